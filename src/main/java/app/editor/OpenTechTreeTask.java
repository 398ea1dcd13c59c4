/*
 * Switches the map screen to the economy view in upgrades build mode and, unless a build is
 * pending, opens the upgrades menu on its tech tree page. Panels are hidden and the Navigator
 * screen and build mode are set first, so they change even when a build is pending or the menu is
 * null. When the current game's player country has a non-empty research queue, the technology
 * whose id heads that queue is looked up for selection.
 */
package app.editor;

import java.util.ArrayList;

import app.ui.BuildMode;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class OpenTechTreeTask implements Runnable {
	public final MapScreen screen;

	public OpenTechTreeTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen;
		CGSUpgradesMenu localCGSUpgradesMenu;
		Technology localTechnology;
		CountryState localCountryState1;
		mapScreen = screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.ECONOMY);
		mapScreen.menu.setBuildMode(BuildMode.eUPGRADES);
		if (!mapScreen.isBuildPending()) {
			localCGSUpgradesMenu = mapScreen.upgradesMenu;
			if (localCGSUpgradesMenu != null) {
				localCGSUpgradesMenu.setCategory(CGSUpgradesMenu.UpgradeCategory.TECH_TREE);
				mapScreen.upgradesMenu.setVisible(true);
				localCGSUpgradesMenu = mapScreen.upgradesMenu;
				LinkTooltips localLinkTooltips = LinkTooltips.instance;
				GameState localGameState = GameState.current;
				if (localGameState != null) {
					CountryState localCountryState = localGameState.playerCountry;
					localCountryState1 = localCountryState;
				} else {
					localCountryState1 = null;
				}
				// Preselect the first technology in the research queue
				if (localCountryState1 != null) {
					ArrayList<String> localArrayList2 = localCountryState1.researchQueue;
					if ((localArrayList2 != null) && (!localArrayList2.isEmpty())) {
						String localTechId = localCountryState1.researchQueue.get(0);
						localTechnology = Technology.getById(localTechId);
					} else {
						localTechnology = null;
					}
				} else {
					localTechnology = null;
				}
				// Selection happens only once the menu reports initialized; a missing game,
				// country or queue entry, or a null lookup result, leaves the menu on its current
				// selection.
				if ((localCGSUpgradesMenu != null) && (localTechnology != null) && (localCGSUpgradesMenu.initialized)) {
					localCGSUpgradesMenu.selectTechnology(localTechnology);
				}
			}
		}
	}
}
