/*
 * Starts or stops intelligence on the selected nation like the espionage toggle, but at a lower
 * cost, with no waiver for free actions, and starting also sets intelRequested.
 */
package app.ui;

import app.game.SoundManager;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.CountryState;

/**
 * Toggles intelligence operations against the selected nation; starting them is
 * refused when the player lacks the diplomacy points.
 */
public final class IntelAction implements Runnable
{
	public final DiplomacyPanel3 panel;

	public IntelAction(final DiplomacyPanel3 panel)
	{
		this.panel = panel;
	}

	@Override
	public final void run()
	{
		TutorialManager.getInstance().onClickEvent("dip_intel", Analytics.EventCategory.CLICK_UI);
		if (panel.selectedNation == null || panel.country == null)
		{
			return;
		}
		final GameState session = GameState.getInstance();
		final boolean was_intel = panel.intelActive;
		final CountryState player = session.playerCountry;

		final long warCost = Math.max(0, panel.country.calculateTotalStrength());
		// The base cost is computed in longs first, then scaled by 0.8 and truncated: strength
		// 7000 gives 54 × 0.8 = 43.2, so 43.
		final long dipCost = (long) ((4 + warCost / 140) * .8f);
		if (!was_intel && player.getDiplomacyPoints() < dipCost)
		{
			SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
			return;
		}

		// The handler is read once, before resetView, and run after the new state is written.
		final Runnable clickHandler = panel.clickHandler;
		if (!was_intel)
		{
			panel.resetView();
			panel.finished = true;
			panel.intelActive = true;
			panel.caption = panel.selectedNation.tag;
			panel.scrollOffset2 = 0;
			if (clickHandler != null)
			{
				clickHandler.run();
			}
		} else {
			panel.resetView();
			if (clickHandler != null)
			{
				clickHandler.run();
			}
		}
		panel.updateLayout();
		panel.refresh();
	}
}
