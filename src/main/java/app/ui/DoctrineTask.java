/*
 * Runnable that builds an action for allianceId from the current player's country and passes it to
 * the owning AllianceView's queue. The country id is read at run time.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;

// Queues an alliance action: kind 0 and 1 send membership codes 0 and 2, any other kind
// sets the alliance doctrine.
public final class DoctrineTask implements Runnable {
    public final int kind;
    public final AllianceView owner;
    public final int allianceId;

    public DoctrineTask(AllianceView view, int allianceId, int kind) {
        this.kind = kind;
        this.owner = view;
        this.allianceId = allianceId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                owner.queueAction(new AllianceMembershipAction(
                        GameState.get().localPlayerId, allianceId, 0, null, null));
                return;
            case 1:
                owner.queueAction(new AllianceMembershipAction(
                        GameState.get().localPlayerId, allianceId, 2, null, null));
                return;
            default:
                AllianceView view = owner;
                view.queueAction(new SetAllianceDoctrineAction(GameState.get().localPlayerId, allianceId));
                // Only the doctrine branch clears the view's cooldownPending flag, and it does so
                // after the action is queued. The membership branches leave the flag unchanged.
                view.cooldownPending = false;
        }
    }
}
