/*
 * Hides the map screen's panels and switches to the military view; unless a build is pending, it
 * then shows the build queue and reports a "nav_military" tutorial click.
 */
package app.editor;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class OpenMilitaryTask implements Runnable {
	public final MapScreen screen;

	public OpenMilitaryTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.MILITARY);
		if (!mapScreen.isBuildPending()) {
			mapScreen.buildQueue.setVisible(true);
			TutorialManager.getInstance().onClickEvent("nav_military", Analytics.EventCategory.CLICK_UI);
		}
	}
}
