/*
 * Declines the pending bloc request. It clears GameState.pendingAlliance, passes the cooldown and
 * current day to AllianceHelper.setCooldown for the requesting country, and logs the decision.
 */
package app.editor;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import com.badlogic.gdx.Gdx;

public final class DeclineBlocRequest implements Runnable {
	public final MapScreen screen; public final String countryId; public final int cooldown;
	public DeclineBlocRequest(MapScreen screen, String countryId, int cooldown) { this.screen = screen; this.countryId = countryId; this.cooldown = cooldown; }
	@Override public void run() {
		GameState.getInstance().pendingAlliance = null;
		GameState g = GameState.getInstance();
		CountryState c = g.countries.get(countryId);
		// An unknown countryId skips only the cooldown. The request is still cleared and the
		// decline still logged.
		if (c != null) AllianceHelper.setCooldown(c, cooldown, g.day);
		Gdx.app.log("Diplomacy", "Player declined bloc request from " + countryId);
	}
}
