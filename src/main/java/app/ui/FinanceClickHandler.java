/*
 * Button handler that starts financing the selected nation. It logs the click, then does nothing
 * unless both the screen's country and selectedNation are set. It refuses, with a red message and
 * a denied sound, when warManager.hasBorder holds for the pair or when gold is below the
 * integration cost. Otherwise it builds a FinanceAction, passes it to the screen's action handler
 * or executes it directly when there is no handler, then plays a sound, shows the turn count and
 * refreshes the screen.
 */
package app.ui;

import app.editor.MapScreen;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.actions.FinanceAction;

public final class FinanceClickHandler implements Runnable {
	public final DiplomacyPanel3 screen;

	public FinanceClickHandler(DiplomacyPanel3 screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		TutorialManager.getInstance().onClickEvent("dip_finance", Analytics.EventCategory.CLICK_UI);
		DiplomacyPanel3 panel = this.screen;
		if (panel.country != null && panel.selectedNation != null) {
			GameState state = GameState.getInstance();
			if (state.warManager.hasBorder(panel.selectedId, panel.selectedNation.id)) {
				panel.showMessage(LanguageManager.translate("dip_war_status"), Color.RED);
				SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
			} else {
				// The same cost is checked against gold here and then carried by the action.
				long cost = panel.getIntegrationCost();
				if (state.playerCountry.getGold() < cost) {
					panel.showMessage(LanguageManager.translate("dip_msg_no_gold"), Color.RED);
					SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
				} else {
					// weaker countries need more turns of funding
					float strengthFactor = (float) Math.max(1, 8 - panel.country.calculateTotalStrength() / 15);
					int scaled = (int) (EpochManager.getInstance().getSpeedMultiplier() * strengthFactor);
					// With a speed multiplier of 3 and a factor of 5, scaled is 15 and turns is 5;
					// the result is never below one turn.
					int turns = Math.max(1, scaled / 3);
					FinanceAction action = new FinanceAction(0, panel.selectedNation.name, cost, turns);
					MapScreen.ActionHandler handler = panel.actionHandler;
					// A screen without a handler applies the action to the game state immediately.
					if (handler != null) {
						handler.forward(action);
					} else {
						action.execute(state);
					}

					SoundManager.getInstance().play(SoundManager.SoundEffect.COINS);
					panel.showMessage(LanguageManager.format("dip_msg_financed", turns), Color.GREEN);
					panel.refresh();
				}
			}
		}
	}
}
