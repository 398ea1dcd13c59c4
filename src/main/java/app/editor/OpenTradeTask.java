/*
 * Hides the panels, switches to the deposits view and, unless a build is pending, shows the info
 * panel when present and reports a "nav_trade" tutorial click.
 */
package app.editor;

import app.ui.Panel;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class OpenTradeTask implements Runnable {
	public final MapScreen screen;

	public OpenTradeTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = screen;
		mapScreen.hidePanels();
		Navigator.getInstance().setScreen(Navigator.ScreenType.DEPOSITS);
		// Cleared before the pending-build check, so opening the view marks deposits as seen even
		// when nothing else is shown.
		Navigator.getInstance().depositsUnseen = false;
		if (!mapScreen.isBuildPending()) {
			Panel infoPanel = mapScreen.infoPanel;
			if (infoPanel != null) {
				infoPanel.setVisible(true);
			}
			TutorialManager.getInstance().onClickEvent("nav_trade", Analytics.EventCategory.CLICK_UI);
		}
	}
}
