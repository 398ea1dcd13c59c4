/*
 * Forwards input actions directly to the owning map screen's sendAction, exactly as
 * InputActionForwarder does.
 */
package app.editor;

import ru.nortarex.david.cgs.game.InputAction;

public final class InputActionForwarderAlt {
	public final MapScreen screen;

	public InputActionForwarderAlt(MapScreen screen) {
		this.screen = screen;
	}

	public final void forward(InputAction action) {
		screen.sendAction(action);
	}
}
