/*
 * On confirmation, starts recording on the owner's bitmap, clears every row of its bounding box,
 * then rebuilds the view.
 */
package app.editor;

import app.cyrito.TileBitmap;
import app.editor2.ConfirmDialog;

/**
 * Ignored when the selection changed before the dialog was confirmed.
 */
public final class RebuildListener implements ConfirmDialog.ConfirmListener {
	public final FormableEditor owner;
	public final FormableEditor.FormableEntry expected;

	public RebuildListener(FormableEditor owner, FormableEditor.FormableEntry expected) {
		this.owner = owner;
		this.expected = expected;
	}

	@Override
	public void onConfirm() {
		FormableEditor self = owner;
		// The check compares references, so an equal but distinct entry still counts as a changed
		// selection.
		if (self.selectedEntry() != expected) return;
		self.bitmap.startRecording();
		TileBitmap b = self.bitmap;
		// An empty bitmap skips the clear. Stale bounds are recomputed first, because the loop
		// uses minX..maxX and minY..maxY inclusively.
		if (b.count != 0) {
			if (b.boundsDirty) b.updateBounds();
			for (int row = b.minY; row <= b.maxY; row++) {
				b.fillRange(row, b.minX, b.maxX, false, null);
			}
		}
		self.rebuildView();
	}

	@Override
	public void onCancel() {
	}
}
