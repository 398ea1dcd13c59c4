/*
 * Run by the diplomacy panel when an espionage or intel view opens: the map redraws its
 * selection for the new view.
 */
package app.editor;

public final class ClickHandler implements Runnable {
    public final MapScreen screen;

    public ClickHandler(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.refreshSelection(true);
    }
}
