/*
 * Accepts a naval invasion request but carries it out no more: execution only logs that the action
 * is ignored, and no game state changes. The constructor still stores player, colour keys, power
 * and click position, so existing senders can build it.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class NavalInvasionAction
		extends InputAction {
	public int playerColorKey;
	public int targetColorKey;
	public float power;
	public int clickX;
	public int clickY;

	public NavalInvasionAction() {
	}

	public NavalInvasionAction(int playerId, int playerColorKey, int targetColorKey, float power,
			int clickX, int clickY) {
		this.playerId = playerId;
		this.playerColorKey = playerColorKey;
		this.targetColorKey = targetColorKey;
		this.power = power;
		this.clickX = clickX;
		this.clickY = clickY;
	}

	@Override
	public String describe() {
		// The text marks the action as retired, whatever fields it holds.
		return "NavalInvasion(RETIRED, ignored)";
	}

	@Override
	public void execute(GameState gs) {
		AppSupport.platformConfig.log("InputAction",
				"NavalInvasion ignored (landings are prepared operations now)");
	}
}
