/*
 * Connects a confirm dialog to two charm actions: confirming runs the place action, and cancelling
 * runs the delete action.
 */
package app.editor;

import app.editor2.ConfirmDialog;
import ru.nortarex.david.cgs.menus.DeleteCharmAction;
import ru.nortarex.david.cgs.menus.PlaceCharmAction;

public final class RunnablePairCallback implements ConfirmDialog.ConfirmListener {
	public final DeleteCharmAction deleteAction;
	public final PlaceCharmAction placeAction;

	public RunnablePairCallback(DeleteCharmAction deleteAction, PlaceCharmAction placeAction) {
		this.deleteAction = deleteAction;
		this.placeAction = placeAction;
	}

	@Override
	public final void onConfirm() {
		this.placeAction.run();
	}

	@Override
	public final void onCancel() {
		this.deleteAction.run();
	}
}
