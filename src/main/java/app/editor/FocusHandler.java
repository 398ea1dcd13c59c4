/*
 * The map screen as the diplomacy panel keeps it (one of the collaborators its constructor takes).
 */
package app.editor;

public final class FocusHandler implements Runnable {
    public final MapScreen screen;

    public FocusHandler(MapScreen screen) {
        this.screen = screen;
    }

    /** The panel's ultimatum button: opens the ultimatum to the panel's nation. */
    @Override
    public void run() {
        if (screen.activePanel != null) screen.openUltimatum(screen.activePanel.selectedNation);
    }
}
