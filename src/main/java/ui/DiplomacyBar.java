/*
 * The diplomacy bar: a vertical strip of three entries; moving over an entry selects it, and
 * confirming asks through confirmDialog before the entry's action runs.
 */
package ui;

import app.editor.UiDraw;
import app.editor2.ConfirmDialog;

public final class DiplomacyBar extends Popup {
    public static final int ENTRIES = 3;

    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    /** Each entry's title and the action confirming it runs. */
    public final String[] titles = new String[ENTRIES];
    public final Runnable[] actions = new Runnable[ENTRIES];
    public boolean interactive = true;
    public int selectedIndex = -1;
    public int hoveredIndex = -1;
    /** 0 outside, 1 the title strip, 2 the entries. */
    public int hoverRegion;
    public int entryHeight = UiDraw.dp(48);

    public void select(int index) {
        selectedIndex = index < 0 || index >= ENTRIES ? -1 : index;
    }

    public int regionAt(int px, int py) {
        if (!contains(px, py)) return 0;
        return py < y + entryHeight ? 1 : 2;
    }

    public int indexAt(int px, int py) {
        if (regionAt(px, py) != 2) return -1;
        int i = (py - y - entryHeight) / entryHeight;
        return i >= 0 && i < ENTRIES ? i : -1;
    }

    /** Asks before the entry's action runs. */
    public void showConfirm(final int index) {
        if (index < 0 || index >= ENTRIES || actions[index] == null) return;
        confirmDialog.show(titles[index] != null ? titles[index] : "", "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                actions[index].run();
                close();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void touchUp(int px, int py) {
        int i = indexAt(px, py);
        if (i >= 0) {
            select(i);
            showConfirm(i);
        } else {
            super.touchUp(px, py);
        }
    }
}
