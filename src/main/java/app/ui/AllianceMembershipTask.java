/*
 * Runnable that, when run, builds an AllianceMembershipAction naming memberName in allianceId and
 * hands it to the owning AllianceView's queue.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;

// Queues an alliance membership action: kind 0 sends action code 1, any other kind sends code 3.
public final class AllianceMembershipTask implements Runnable {
    public final int kind;
    public final AllianceView owner;
    public final int allianceId;
    public final String memberName;

    public AllianceMembershipTask(AllianceView view, int allianceId, String memberName, int kind) {
        this.kind = kind;
        this.owner = view;
        this.allianceId = allianceId;
        this.memberName = memberName;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The country id is read from GameState when run() executes, not when the task is
                // built.
                owner.queueAction(new AllianceMembershipAction(
                        GameState.get().localPlayerId, allianceId, 1, memberName, null));
                return;
            default:
                owner.queueAction(new AllianceMembershipAction(
                        GameState.get().localPlayerId, allianceId, 3, memberName, null));
        }
    }
}
