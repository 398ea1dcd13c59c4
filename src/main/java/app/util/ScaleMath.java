/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.util;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class ScaleMath {

    private ScaleMath() {
    }

    public static int addScaled(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int remainingScaled(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int scaleRound(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int splitScaled(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
}
