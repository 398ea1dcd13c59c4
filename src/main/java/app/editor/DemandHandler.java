/*
 * What the ultimatum dialog hands its demand to (the map screen).
 */
package app.editor;

public final class DemandHandler {
    public final MapScreen screen;

    public DemandHandler(MapScreen screen) {
        this.screen = screen;
    }

    /** Sends the ultimatum's action through the map screen (to the match, or to the host). */
    public void sendAction(ru.nortarex.david.cgs.game.InputAction action) {
        screen.sendAction(action);
    }
}
