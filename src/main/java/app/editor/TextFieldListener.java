/*
 * Stores the value confirmed in a text dialog into one element's text under a fixed key, then
 * marks the layout editor dirty.
 */
package app.editor;

import app.editor2.TextInputDialog;
import events.EventElement;

public final class TextFieldListener implements TextInputDialog.ConfirmListener {
	public final LayoutEditorScreen editor;
	public final EventElement element;
	public final String key;

	public TextFieldListener(LayoutEditorScreen editor, EventElement element, String key) {
		this.editor = editor;
		this.element = element;
		this.key = key;
	}

	@Override
	public void onConfirm(String newValue) {
		element.text.set(key, newValue);
		editor.dirty = true;
	}
}
