/*
 * Wraps one EditorSelectScreen reference in an immutable field.
 */
package app.editor;

public final class ScreenHolder {
	public final EditorSelectScreen screen;

	public ScreenHolder(EditorSelectScreen screen) {
		this.screen = screen;
	}
}
