/*
 * Assigns the given string, as is, to an element's image override and marks the layout editor
 * dirty.
 */
package app.editor;

import events.EventElement;

public final class ImageOverrideListener implements LayoutEditorScreen.StringConsumer {
	public final LayoutEditorScreen editor;
	public final EventElement element;

	public ImageOverrideListener(LayoutEditorScreen editor, EventElement element) {
		this.editor = editor;
		this.element = element;
	}

	@Override
	public void accept(String value) {
		element.imageOverride = value;
		editor.dirty = true;
	}
}
