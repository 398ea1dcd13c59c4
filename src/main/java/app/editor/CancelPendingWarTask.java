/*
 * Drops any pending war choice on the map screen: busy off, slot and target ids back to -1, and
 * the menu selection cleared when a menu exists.
 */
package app.editor;

import ru.nortarex.david.cgs.menus.MainMenu;

public final class CancelPendingWarTask implements Runnable {
	public final MapScreen screen;

	public CancelPendingWarTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen = screen;
		mapScreen.busy = false;
		mapScreen.activeSlot = -1;
		mapScreen.selectedId = -1;
		MainMenu localMainMenu = mapScreen.menu;
		if (localMainMenu != null) {
			localMainMenu.setSelection(-1, null, null);
		}
	}
}
