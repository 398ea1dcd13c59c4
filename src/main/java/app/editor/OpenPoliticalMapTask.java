/*
 * Hides the map screen's panels, switches the Navigator to the political view and reports a
 * "nav_map" UI click to the tutorial manager.
 */
package app.editor;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class OpenPoliticalMapTask implements Runnable {
	public final MapScreen screen;

	public OpenPoliticalMapTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = this.screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.POLITICAL);
		TutorialManager.getInstance().onClickEvent("nav_map", Analytics.EventCategory.CLICK_UI);
	}
}
