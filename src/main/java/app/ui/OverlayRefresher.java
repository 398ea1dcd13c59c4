/*
 * Updates the overlay's panel, if it exists, with flags 5 when a route is shown and its to is
 * non-empty, and with 0 otherwise.
 */
package app.ui;

public final class OverlayRefresher implements Runnable {
    public final MapLayer overlay;

    public OverlayRefresher(MapLayer overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        if (overlay.panel != null) {
            int flags = 0;
            if (overlay.showRoute && overlay.route != null && !overlay.route.to.isEmpty()) {
                flags = 5;
            }
            overlay.panel.update(flags, true);
        }
    }
}
