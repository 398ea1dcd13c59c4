/*
 * Parses dialog text into a whole, non-negative value stored on an Effect and marks the editor
 * modified; cancelling does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.Effect;

public final class EventDelayListener implements NumberInputDialog.Listener2 {
	public final EventEditor screen;
	public final Effect valueHolder;

	public EventDelayListener(EventEditor screen, Effect valueHolder) {
		this.screen = screen;
		this.valueHolder = valueHolder;
	}

	@Override
	public final void onCancel() {
	}

	@Override
	public final void onSubmit(String rawText) {
		try {
			String cleaned = rawText.trim().replace(',', '.');
			float parsed = Float.parseFloat(cleaned);
			// A comma works as the decimal point, and the fraction is truncated toward zero before
			// clamping: "3,7" stores 3.0 and "-2.5" stores 0. Unparsable text is ignored without
			// marking anything modified.
			this.valueHolder.value = Math.max(0.0f, (int) parsed);
			this.screen.markModified();
		} catch (Exception ignored) {
		}
	}
}
