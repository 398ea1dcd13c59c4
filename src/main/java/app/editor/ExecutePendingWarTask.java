/*
 * Sends a proxy war action for the slot and target chosen on the map screen, then clears that
 * pending choice.
 */
package app.editor;

import ru.nortarex.david.cgs.game.actions.ProxyWarAction;

public final class ExecutePendingWarTask implements Runnable {
	public final MapScreen screen;

	public ExecutePendingWarTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		MapScreen mapScreen;
		mapScreen = screen;
		if ((mapScreen.busy) && (mapScreen.activeSlot != -1)) {
			int selId = mapScreen.selectedId;
			if (selId != -1) {
				// The action reads activeSlot and selectedId before they are reset below, so the
				// reset must stay after the send; nothing happens unless busy is set and both ids
				// differ from -1.
				mapScreen.sendAction(new ProxyWarAction(0, mapScreen.playerColorKey, mapScreen.activeSlot, mapScreen.selectedId));
				mapScreen.busy = false;
				mapScreen.activeSlot = -1;
				mapScreen.selectedId = -1;
				mapScreen.menu.setSelection(-1, null, null);
			}
		}
	}
}
