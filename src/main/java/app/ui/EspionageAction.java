/*
 * Starts or stops espionage on the screen's selected nation, recording the click first; nothing
 * happens unless both a nation and a country are selected. Starting checks a diplomacy-point cost
 * and plays a denial sound when the player is short, unless the session waives costs; stopping has
 * no check.
 */
package app.ui;

import app.game.SoundManager;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.CountryState;

/**
 * Toggles espionage against the selected nation; starting it is refused when the
 * player lacks the diplomacy points, unless costs are waived.
 */
public final class EspionageAction implements Runnable
{
	public final DiplomacyPanel3 panel;

	public EspionageAction(final DiplomacyPanel3 panel)
	{
		this.panel = panel;
	}

	@Override
	public final void run()
	{
		TutorialManager.getInstance().onClickEvent("dip_espionage", Analytics.EventCategory.CLICK_UI);
		if (panel.selectedNation == null || panel.country == null)
		{
			return;
		}
		final GameState session = GameState.getInstance();
		final boolean was_espionage = panel.enabled;
		final CountryState player = session.playerCountry;
		final long warCost = Math.max(0, panel.country.calculateTotalStrength());
		// Cost rises by one per 140 strength: strength 7000 gives 4 + 50 = 54, and negative
		// strength counts as 0, so the lowest cost is 4.
		final long dipCost = 4 + warCost / 140;
		if (!was_espionage && player.getDiplomacyPoints() < dipCost && !session.sandboxEnabled)
		{
			SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
			return;
		}
		// resetView runs in both branches; only starting then sets the flag, the caption and the
		// second scroll offset.
		if (!was_espionage) {
			panel.resetView();
			panel.enabled = panel.sabotageActive = true;
			panel.caption = panel.selectedNation.tag;
			panel.scrollOffset2 = 0;
		} else {
			panel.resetView();
		}
		if (panel.clickHandler != null)
		{
			panel.clickHandler.run();
		}
		panel.updateLayout();
		panel.refresh();
	}
}
