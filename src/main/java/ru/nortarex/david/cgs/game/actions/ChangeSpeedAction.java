/*
 * Sets gs.speed to the requested value as given, with no range check; the acting playerId is
 * stored but execute never reads it.
 */
package ru.nortarex.david.cgs.game.actions;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

public class ChangeSpeedAction extends InputAction {
    public int newSpeed;

    public ChangeSpeedAction() {}
    public ChangeSpeedAction(int pid, int ns) { playerId = pid; newSpeed = ns; }

    @Override
    public String describe() { return "Change play speed to " + newSpeed; }

    @Override
    public void execute(GameState gs) { gs.speed = newSpeed; }
}
