/*
 * What the ultimatum dialog hands its demand to (the map screen).
 */
package app.editor;

public final class DemandHandler {
    public final MapScreen screen;

    public DemandHandler(MapScreen screen) {
        this.screen = screen;
    }
}
