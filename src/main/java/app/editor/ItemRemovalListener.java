/*
 * Removes a map editor's pending item once the user confirms, then recomputes the scroll range and
 * clamps the offset into it; cancelling does nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class ItemRemovalListener implements ConfirmDialog.ConfirmListener {
	public final MapEditor scroll;

	public ItemRemovalListener(MapEditor scroll) {
		this.scroll = scroll;
	}

	@Override
	public void onConfirm() {
		MapEditor self = scroll;
		self.pendingItems.remove(self.pendingItem);
		self.pendingItem = null;
		self.dirty = true;
		// One row beyond the items is counted; e.g. 4 items with height 30 and gap 10 give 5 * 40
		// = 200, minus viewHeight.
		int total = self.pendingItems.size() + 1;
		self.scrollMax = Math.max(0, total * (self.itemHeight + self.itemGap) - self.viewHeight);
		self.scrollOffset = Math.max(0, Math.min(self.scrollOffset, self.scrollMax));
	}

	@Override
	public void onCancel() {
	}
}
