/*
 * The map screen's panels as input sees them: a root panel (the HUD) and the overlay panels
 * stacked over it (last added on top). It shares its lists with a TouchRouter, the router the UI
 * kit reaches as UiDraw.touchRouter, so a panel pushed through either is seen by both.
 */
package engine;

import java.util.ArrayList;

import app.game.TouchRouter;
import app.ui.Panel;

public final class PanelStack {
    /** The mouse button of the last press that reached the panels. */
    public static int lastButton;

    public final TouchRouter router = new TouchRouter();
    public final ArrayList<Panel> panels = new ArrayList<>();
    public Panel root;

    public PanelStack() {
        router.layers = panels;
    }

    public void setRoot(Panel root) {
        this.root = root;
        router.rootLayer = root;
    }

    /** Hover: marks the actors under the point; true when the UI covers it. */
    public boolean mouseMoved(int x, int y) {
        return router.handleTouch(x, y);
    }

    /** True when a visible overlay panel covers the point. */
    public boolean hitsPanel(int x, int y) {
        return router.isPointBlocked(x, y);
    }

    /** True while a popup layer is up, so the root takes no touches. */
    public boolean isBlocked() {
        return router.hasActiveLayer();
    }
}
