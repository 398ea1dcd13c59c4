/*
 * The war layer over the map: the pending war with its gates (whether the map and the cities take
 * taps), the listener its buttons report to, the route it shows and the panel that reflects it.
 */
package app.ui;

import java.util.HashSet;

import app.editor.WarManager;

public final class MapLayer {
    public static final class Gate {
        public boolean isOpen;
    }

    public interface ActionListener {
        void onAction(int code, boolean fromUser);
    }

    /** The war's route: the tiles it runs to. */
    public static final class Route {
        public final HashSet<Long> to = new HashSet<>();
    }

    /** The panel that shows the layer's state (flags 5: a route is up). */
    public interface StatePanel {
        void update(int flags, boolean animate);
    }

    public final Gate mapGate = new Gate();
    public final Gate cityGate = new Gate();
    public WarManager.War pendingWar;
    public ActionListener listener;
    public StatePanel panel;
    public Route route;
    public boolean showRoute;
    public boolean interactive = true;

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        mapGate.isOpen = cityGate.isOpen = interactive;
    }

    /** The war's state changed: the layer's panel shows it again. */
    public void refreshCity(WarManager.War war) {
        pendingWar = war;
        new OverlayRefresher(this).run();
    }
}
