/*
 * Joins an ally's war once confirmed: the enemy and the ally are named; the action goes through
 * the diplomacy panel's forwarder (or runs at once without one).
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;

public final class JoinAllianceTask implements Runnable {
    public final DiplomacyPanel3 panel;
    public final GameState state;
    public final String allyName;
    public final String enemyName;
    public final int kind;

    public JoinAllianceTask(DiplomacyPanel3 panel, GameState state, String enemyName, String allyName, int kind) {
        this.panel = panel;
        this.state = state;
        this.allyName = allyName;
        this.enemyName = enemyName;
        this.kind = kind;
    }

    @Override
    public void run() {
        JoinAllyWarAction action = new JoinAllyWarAction(state.localPlayerId, enemyName, allyName);
        if (panel.actionHandler != null) panel.actionHandler.forward(action);
        else action.execute(state);
    }
}
