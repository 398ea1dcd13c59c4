/*
 * The diplomacy panel's action forwarder as the map screen hands it in: its actions go through
 * the map screen (to the match, or to the host in multiplayer).
 */
package app.editor;

public final class ActionHandler extends MapScreen.InputActionForwarderAlt {
    public ActionHandler(MapScreen screen) {
        super(screen);
    }
}
