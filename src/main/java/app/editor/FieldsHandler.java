/*
 * The map screen as the diplomacy panel keeps it (one of the collaborators its constructor takes).
 */
package app.editor;

public final class FieldsHandler {
    public final MapScreen screen;

    public FieldsHandler(MapScreen screen) {
        this.screen = screen;
    }
}
