/*
 * Founds a bloc of one kind with the typed name by inviting the target (AllianceInviteAction).
 */
package app.ui;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;

/**
 * Turns a confirmed bloc name into an AllianceInviteAction from the local player to the chosen
 * country, carrying the bloc kind and that name, queued on the view.
 */
public final class CreateAllianceCallback implements AllianceView.Callback {
    public final AllianceView view;
    public final String targetName;
    public final int kind;
    public final CountryState target;

    public CreateAllianceCallback(AllianceView view, String targetName, int kind, CountryState target) {
        this.view = view;
        this.targetName = targetName;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(String name) {
        // The target's own name is preferred; targetName is used only when no CountryState was
        // given.
        view.queueAction(new AllianceInviteAction(GameState.current().localPlayerId,
                target != null ? target.getName() : targetName, kind, name));
    }
}
