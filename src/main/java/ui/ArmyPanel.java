/*
 * The army panel: the player's armies as rows; a tap selects an army and F moves the camera to
 * it. Press, drag, resize and unit-drag state is kept for the touch that is running.
 */
package ui;

import app.editor.MapScreen;
import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ArmyPanel extends TitledPanel {
    public final MapScreen screen;
    public int selectedRow = -1;
    public boolean pressed, dragging, scrolling, selecting, resizing, draggingUnit;
    public int resizeEdge = -1;
    public int dragUnitIndex = -1;

    public ArmyPanel(MapScreen screen) {
        super("army_panel_title");
        this.screen = screen;
    }

    public boolean hasSelection() {
        return selectedRow >= 0;
    }

    /** Moves the camera over the player's country (the selected army's home). */
    public void focusSelection() {
        if (hasSelection()) screen.ensureVisible(screen.playerColorKey);
    }

    @Override
    public boolean touchDown(int px, int py) {
        if (!visible || !containsPoint(px, py)) return false;
        pressed = true;
        super.touchDown(px, py);
        return true;
    }

    @Override
    public boolean touchUp(int px, int py) {
        if (!pressed) return false;
        pressed = false;
        return super.touchUp(px, py);
    }

    @Override
    public void layoutRows() {
        ru.nortarex.david.cgs.game.CountryState c = ru.nortarex.david.cgs.game.GameState.getInstance().playerCountry;
        if (c == null) return;
        long[] counts = {c.infantry, c.artillery, c.tanks, c.aircraft, c.ships};
        String[] keys = {"unit_infantry", "unit_artillery", "unit_tanks", "unit_aircraft", "unit_ships"};
        for (int i = 0; i < keys.length; i++) {
            final int row = i;
            addRow(LanguageManager.translate(keys[i]) + ": " + counts[i], null, new Runnable() {
                @Override
                public void run() {
                    selectedRow = row;
                }
            });
        }
    }
}
