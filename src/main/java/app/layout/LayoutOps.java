/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.layout;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class LayoutOps {

    private LayoutOps() {
    }

    public static int columnWidth(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int roundScaled(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int spanEnd(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
}
