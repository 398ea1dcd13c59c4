/*
 * Passes each government action, unchanged, straight to the owning map screen's sendAction method.
 */
package app.editor;

import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class GovernmentActionForwarder {
	public final MapScreen screen;

	public GovernmentActionForwarder(MapScreen screen) {
		this.screen = screen;
	}

	public final void forward(GovernmentAction action) {
		screen.sendAction(action);
	}
}
