/*
 * Sets the acting country's target war economy percentage, clamped to 0..100. If the clamped value
 * equals the current target, the action returns early and logs nothing. Otherwise the target is
 * stored, and a line with the country name is logged when platformConfig exists.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class SetWarEconomyAction extends InputAction {

	public int percent;

	public SetWarEconomyAction() {
	}

	public SetWarEconomyAction(int player, int percent) {
		this.playerId = player;
		this.percent = percent;
	}

	@Override
	public void execute(GameState state) {
		CountryState c = resolveSourceCountry(state);
		if (c == null) return;

		int p = Math.max(0, Math.min(100, percent));
		if (c.targetWarEconomy == p) return;
		
		c.targetWarEconomy = p;

		if (AppSupport.platformConfig != null) {
			AppSupport.platformConfig.log("SetWarEconomyAction",
				c.getName() + " war economy -> " + p + "%");
		}
	}

	@Override
	public String describe() {
		return "SetWarEconomy(" + percent + "%)";
	}
}
