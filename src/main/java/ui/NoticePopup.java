/*
 * A notice with a row of buttons along its bottom; hoveredButton is the one under the pointer.
 */
package ui;

import app.editor.UiDraw;

public final class NoticePopup extends Popup {
    public int buttonCount = 1;
    public int buttonHeight = UiDraw.dp(44);
    public int hoveredButton = -1;

    public int buttonAt(int px, int py) {
        if (!contains(px, py) || py < y + height - buttonHeight || buttonCount <= 0) return -1;
        int w = width / buttonCount;
        return Math.min(buttonCount - 1, (px - x) / Math.max(1, w));
    }
}
