/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.util;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class GridMath {

    private GridMath() {
    }

    public static int gridHeight(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int paddedSize(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
}
