/*
 * A clickable actor whose act always plays a click and, when the owning screen has a context,
 * clears that map screen's selection state.
 */
package app.ui;

import app.editor.MapScreen;
import app.game.SoundManager;
import ui.cell.BaseActor;

/** Button that plays a click and resets the map screen's selection. */
public final class ActionButton extends BaseActor {

	public final LandIntegrationScreen owner;

	public ActionButton(LandIntegrationScreen owner, int x, int y, int w, int h) {
		super(x, y, w, h, true, true);
		this.owner = owner;
	}

	@Override
	public final void act() {
		SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
		if (owner.context != null) {
			MapScreen mapScreen = owner.context.outer;
			mapScreen.selectedItems.clear();
			mapScreen.markedItems.clear();
			mapScreen.selectionOverlay.reset();
			mapScreen.selectionDirty = true;
			mapScreen.refreshSelection(true);
		}
	}
}
