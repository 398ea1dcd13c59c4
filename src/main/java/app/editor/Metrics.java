/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.editor;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Metrics {

    private Metrics() {
    }

    public static int alignRight(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int below(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int clampAligned(int gap, int size, int max, int min) { return Math.max(min, Math.min(max, UiDraw.dp(gap) + size)); }
    public static float dp(float value) { return UiDraw.dpf(value); }
    public static int maxWithPadding(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int spaceBetween(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
}
