/*
 * The map screen as the diplomacy panel keeps it (one of the collaborators its constructor takes).
 */
package app.editor;

public final class FocusHandler {
    public final MapScreen screen;

    public FocusHandler(MapScreen screen) {
        this.screen = screen;
    }
}
