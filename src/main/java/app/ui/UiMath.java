/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.ui;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class UiMath {

    private UiMath() {
    }

    public static int addPadded(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static float approach(float dt, float speed, float value, float target) { return value < target ? Math.min(target, value + dt * speed) : Math.max(target, value - dt * speed); }
    public static int halfPadded(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int insetMin(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int padMax(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int rowY(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
}
