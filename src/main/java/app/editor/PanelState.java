/*
 * The saved state of the country screen's panels, as a field type of that screen (nothing is read).
 */
package app.editor;

public final class PanelState {
}
