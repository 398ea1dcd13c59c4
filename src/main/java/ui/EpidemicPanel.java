/*
 * The epidemic panel: how the player's cure effort is split between the economy, diplomacy and
 * quarantine rows (shares of CountryState.epidemicCure*). The wheel over a row moves its share in
 * steps of 0.05, at most one step per STEP_MILLIS (scrollLimiter).
 */
package ui;

import app.editor.UiDraw;

public final class EpidemicPanel extends Popup {
    public static final long STEP_MILLIS = 80L;
    public static final int ROWS = 3;

    /** Lets one wheel step through per STEP_MILLIS. */
    public static final class Limiter {
        private long next;

        public boolean tryAcquire(int permits) {
            long now = System.currentTimeMillis();
            if (now < next) return false;
            next = now + STEP_MILLIS * Math.max(1, permits);
            return true;
        }
    }

    public final Limiter scrollLimiter = new Limiter();
    public int selectedRow = -1;
    public boolean dragging;
    public int rowHeight = UiDraw.dp(56);
    public int headerHeight = UiDraw.dp(48);

    /** A share is kept between 0 and 1. */
    public static float clampShare(float share) {
        return Math.max(0.0F, Math.min(1.0F, share));
    }

    public int toPanelX(int screenX) {
        return screenX - x;
    }

    public int toPanelY(int screenY) {
        return screenY - y;
    }

    /** The row at a point in panel coordinates, or -1. */
    public int rowAt(int panelX, int panelY) {
        if (panelX < 0 || panelX > width || panelY < headerHeight) return -1;
        int row = (panelY - headerHeight) / rowHeight;
        return row < ROWS ? row : -1;
    }

    @Override
    public void touchDown(int px, int py) {
        mouseX = toPanelX(px);
        mouseY = toPanelY(py);
        selectedRow = rowAt(toPanelX(px), toPanelY(py));
        dragging = selectedRow >= 0;
    }

    @Override
    public void touchUp(int px, int py) {
        dragging = false;
        super.touchUp(px, py);
    }
}
