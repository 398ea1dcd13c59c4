/*
 * Hides the panels, switches to the diplomacy view and, unless a build is pending, shows the
 * active panel for the confirmed nation and may start the own-diplomacy tutorial.
 */
package app.editor;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class OpenDiplomacyTask implements Runnable {
	public final MapScreen screen;

	public OpenDiplomacyTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.DIPLOMACY);
		if (!mapScreen.isBuildPending()) {
			// With no confirmed colour or no world, the panel keeps whatever nation it held
			// before.
			if (mapScreen.confirmedId != -1 && mapScreen.world != null) {
				NationInfo info = mapScreen.world.getPlayerByColor(mapScreen.confirmedId);
				mapScreen.activePanel.setNation(info);
			}
			mapScreen.activePanel.setVisible(true);
			TutorialManager.getInstance().onClickEvent("nav_diplomacy", Analytics.EventCategory.CLICK_UI);
			// DIPLOMACY_OWN is queued, and labels turned on, only while it is not yet completed
			// and either no tutorial is active or INTRO is done.
			if ((!TutorialManager.getInstance().isActive() || TutorialManager.getInstance().completedSteps.contains("INTRO")) && !TutorialManager.getInstance().completedSteps.contains("DIPLOMACY_OWN")) {
				mapScreen.showLabels = true;
				TutorialManager.getInstance().queueTutorial("DIPLOMACY_OWN");
			}
		}
	}
}
