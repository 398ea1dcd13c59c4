/*
 * The map screen as the diplomacy panel keeps it (one of the collaborators its constructor takes).
 */
package app.editor;

public final class NextListener {
    public final MapScreen screen;

    public NextListener(MapScreen screen) {
        this.screen = screen;
    }
}
