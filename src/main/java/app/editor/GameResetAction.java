/*
 * Wipes the government registry, then rebuilds the session state and zeroes both timers.
 */
package app.editor;

import ru.nortarex.david.cgs.game.GovernmentForm;

/** Confirm action that resets the government registry and the owning game session. */
public final class GameResetAction implements app.editor2.ConfirmDialog.ConfirmListener {
	public GameResetAction(GameSession game) { this.game = game; }
	public final GameSession game;
	@Override public void onConfirm() {
		GovernmentForm.resetRegistry();
		game.resetState();
		game.catalog = game.createState();
		game.toastTimer = 0;
		game.fadeAmount = 0;
		// Refresh runs last so it sees the new state and the zeroed timers.
		game.refresh();
	}
	@Override public void onCancel() {}
}
