/*
 * An alliance view's confirmed bloc operation on the player's bloc of one kind (0 military, 1
 * economic): kind 0 leaves it, 1 disbands it; kind 2 sets the doctrine the id names.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;

public final class AllianceTask implements Runnable {
    public final AllianceView view;
    public final int id;
    public final int kind;

    public AllianceTask(AllianceView view, int id, int kind) {
        this.view = view;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public void run() {
        int player = GameState.getInstance().localPlayerId;
        switch (kind) {
            case 0:
                view.queueAction(new AllianceMembershipAction(player, id, AllianceMembershipAction.OP_LEAVE, null, null));
                break;
            case 1:
                view.queueAction(new AllianceMembershipAction(player, id, AllianceMembershipAction.OP_DISBAND, null, null));
                break;
            default:
                view.queueAction(new SetAllianceDoctrineAction(player, id));
                break;
        }
    }
}
