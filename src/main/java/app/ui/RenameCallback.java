/*
 * Renames the player's bloc of one kind with the typed name (AllianceMembershipAction rename).
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;

public final class RenameCallback implements AllianceView.Callback {
    public final AllianceView view;
    public final int kind;

    public RenameCallback(AllianceView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void accept(String name) {
        view.queueAction(new AllianceMembershipAction(GameState.current().localPlayerId, kind,
                AllianceMembershipAction.OP_RENAME, null, name));
    }
}
