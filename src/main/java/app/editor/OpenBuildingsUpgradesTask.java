/*
 * Hides the map screen's panels, switches the Navigator to the economy view and, unless a build is
 * pending, opens the upgrades menu on its buildings page.
 */
package app.editor;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class OpenBuildingsUpgradesTask implements Runnable {
	public final MapScreen screen;

	public OpenBuildingsUpgradesTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.ECONOMY);
		if (!mapScreen.isBuildPending()) {
			CGSUpgradesMenu localCGSUpgradesMenu = mapScreen.upgradesMenu;
			if (localCGSUpgradesMenu != null) {
				localCGSUpgradesMenu.setCategory(CGSUpgradesMenu.UpgradeCategory.BUILDINGS);
				mapScreen.upgradesMenu.setVisible(true);
			}
			// The tutorial click and the ECONOMY tutorial are queued even when the upgrades menu
			// is null, but never while a build is pending.
			TutorialManager.getInstance().onClickEvent("nav_upgrades", Analytics.EventCategory.CLICK_UI);
			TutorialManager.getInstance().queueTutorial("ECONOMY");
		}
	}
}
