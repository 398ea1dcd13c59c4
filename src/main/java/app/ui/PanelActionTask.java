/*
 * Each run makes at most one onAction call, chosen by the action code fixed at construction. It
 * does nothing when the layer has no listener.
 */
package app.ui;

/** MapLayer -- forwards to the listener: 0 -> (1, true); 1 -> (2, true) while cityGate is open; 2 -> (3, true); other -> (0, false). */
public final class PanelActionTask implements Runnable {
    public final int action;
    public final MapLayer screen;
    public PanelActionTask(MapLayer screen, int action) { this.action = action; this.screen = screen; }

    @Override public void run() {
        switch (action) {
            case 0:
                if (screen.listener != null) screen.listener.onAction(1, true);
                break;
            case 1:
                // Action 1 is the only gated case, and a closed cityGate means no call is made.
                if (screen.cityGate.isOpen && screen.listener != null) screen.listener.onAction(2, true);
                break;
            case 2:
                if (screen.listener != null) screen.listener.onAction(3, true);
                break;
            default:
                // Any code outside 0..2, including negatives, sends (0, false).
                if (screen.listener != null) screen.listener.onAction(0, false);
                break;
        }
    }
}
