/*
 * The match's message log: it scrolls by drag, wheel and fling, and follows new lines (autoScroll)
 * until the player scrolls it; a locked log does not scroll.
 */
package ui;

import app.ui.TitledPanel;

public final class LogPanel extends TitledPanel {
    public float scroll, maxScroll, scrollVelocity;
    public boolean dragging, flinging, locked;
    public boolean autoScroll = true;

    public LogPanel() {
        super("log_title");
    }

    public void stopAutoScroll() {
        autoScroll = false;
        flinging = false;
    }

    @Override
    public boolean onDragged(int dx, int dy) {
        if (locked) return false;
        dragging = true;
        stopAutoScroll();
        scroll = Math.max(0, Math.min(maxScroll, scroll - dy));
        return true;
    }
}
