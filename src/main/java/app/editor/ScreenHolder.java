/*
 * Wraps one EditorScreen reference in an immutable field.
 */
package app.editor;

public final class ScreenHolder {
	public final EditorScreen screen;

	public ScreenHolder(EditorScreen screen) {
		this.screen = screen;
	}
}
