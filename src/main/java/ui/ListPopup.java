/*
 * A scrolling list popup: rows of rowHeight under its top, scrolled by scroll; hoveredIndex is the
 * row under the pointer.
 */
package ui;

import java.util.ArrayList;

import app.editor.UiDraw;

public final class ListPopup extends Popup {
    public final ArrayList<String> items = new ArrayList<>();
    public int rowHeight = UiDraw.dp(40);
    public float scrollY;
    public int hoveredIndex = -1;

    public int itemAt(int px, int py) {
        if (!contains(px, py)) return -1;
        int i = (int) ((py - y + scrollY) / rowHeight);
        return i >= 0 && i < items.size() ? i : -1;
    }

    public void scroll(float amount) {
        float max = Math.max(0, items.size() * rowHeight - height);
        scrollY = Math.max(0, Math.min(max, scrollY + amount * rowHeight));
    }
}
