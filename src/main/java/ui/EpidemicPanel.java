/*
 * The epidemic panel as the map's input sees it: the treatment panel (app.ui.EpidemicTreatmentPanel,
 * the map screen's sharedState) that is drawn, with the pointer in its coordinates. Its three bars
 * are the shares of the player's cure effort (CountryState.epidemicCure*: economy, diplomacy,
 * quarantine): a press or drag on a bar sets its share from the height, the wheel over a bar
 * moves it in steps of 0.05, at most one step per STEP_MILLIS (scrollLimiter). A tap on its close
 * button or outside the panel closes it. sync keeps shown and the treatment panel's active in step.
 */
package ui;

import app.ui.EpidemicTreatmentPanel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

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
    /** The panel that is drawn; its geometry is in unscaled screen units. */
    public EpidemicTreatmentPanel panel;
    private boolean wasActive;

    /** A share is kept between 0 and 1. */
    public static float clampShare(float share) {
        return Math.max(0.0F, Math.min(1.0F, share));
    }

    public int toPanelX(int screenX) {
        return panel != null ? panel.unscaleX(screenX) : screenX - x;
    }

    public int toPanelY(int screenY) {
        return panel != null ? panel.unscaleY(screenY) : screenY - y;
    }

    /** The bar at a point in panel coordinates, or -1. */
    public int rowAt(int panelX, int panelY) {
        return panel != null ? panel.rowAt(panelX, panelY) : -1;
    }

    /** Opening or closing on either side is taken over by the other (each frame, before input). */
    public void sync() {
        if (panel == null) return;
        if (panel.active != wasActive) {
            shown = panel.active;
        } else if (shown != panel.active) {
            panel.active = shown;
            if (!shown) panel.transition.hide();
        }
        wasActive = panel.active;
        panel.mouseX = mouseX;
        panel.mouseY = mouseY;
    }

    /** A press or drag on a bar sets that cure share from the height (rounded to 0.05). */
    private void setShare(int row, int panelY) {
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null || panel.sectionHeight <= 0) return;
        float share = clampShare(Math.round((1f - (panelY - panel.rowsY) / (float) panel.sectionHeight) * 20f) / 20f);
        if (row == 0) player.epidemicCureEconomy = share;
        else if (row == 1) player.epidemicCureDiplomacy = share;
        else player.epidemicCureQuarantine = share;
    }

    @Override
    public boolean contains(int px, int py) {
        if (panel == null) return false;
        int ux = toPanelX(px), uy = toPanelY(py);
        return ux >= panel.contentX && ux <= panel.contentX + panel.panelWidth
                && uy >= panel.contentY && uy <= panel.contentY + panel.panelHeight && !panel.isHovered(ux, uy);
    }

    @Override
    public void touchDown(int px, int py) {
        mouseX = toPanelX(px);
        mouseY = toPanelY(py);
        selectedRow = rowAt(mouseX, mouseY);
        dragging = selectedRow >= 0;
        if (dragging) setShare(selectedRow, mouseY);
    }

    @Override
    public void touchDragged(int px, int py) {
        mouseX = toPanelX(px);
        mouseY = toPanelY(py);
        if (dragging) setShare(selectedRow, mouseY);
    }

    @Override
    public void touchUp(int px, int py) {
        boolean wasDragging = dragging;
        dragging = false;
        selectedRow = -1;
        if (!wasDragging) super.touchUp(px, py);
    }
}
