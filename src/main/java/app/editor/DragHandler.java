/*
 * The map screen as the diplomacy panel keeps it (one of the collaborators its constructor takes).
 */
package app.editor;

public final class DragHandler {
    public final MapScreen screen;

    public DragHandler(MapScreen screen) {
        this.screen = screen;
    }
}
