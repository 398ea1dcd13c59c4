/*
 * Passes each input action, unchanged and in the same call, to the owning map screen's sendAction
 * method.
 */
package app.editor;

import ru.nortarex.david.cgs.game.InputAction;

public final class InputActionForwarder {
	public final MapScreen screen;

	public InputActionForwarder(MapScreen screen) {
		this.screen = screen;
	}

	public final void forward(InputAction action) {
		screen.sendAction(action);
	}
}
