/*
 * Writes a color string into the element field chosen by a property key, then marks the layout
 * editor dirty.
 */
package app.editor;

import events.EventElement;

public final class ColorPropertyListener implements LayoutEditorScreen.StringConsumer {
	public final String property;
	public final LayoutEditorScreen editor;
	public final EventElement element;

	public ColorPropertyListener(LayoutEditorScreen editor, EventElement element, String property) {
		this.editor = editor;
		this.property = property;
		this.element = element;
	}

	@Override
	public void accept(String value) {
		String p = property;
		// Comparing with the constant on the left means a null property does not throw.
		if ("el_bg".equals(p)) {
			element.bgColor = value;
		} else if ("el_border".equals(p)) {
			element.borderColor = value;
		} else if ("el_textcolor".equals(p)) {
			element.textColor = value;
		} else if ("el_accentcolor".equals(p)) {
			element.accentColor = value;
		} else if ("el_optborder".equals(p)) {
			element.optionBorderColor = value;
		} else if ("el_opttext".equals(p)) {
			element.optionTextColor = value;
		} else {
			// Any key not matched above, null included, writes optionColor.
			element.optionColor = value;
		}
		editor.dirty = true;
	}
}
