/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.num;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class NumberOps {

    private NumberOps() {
    }

    public static float fallTo(float dt, float speed, float value, float target) { return Math.max(target, value - dt * speed); }
    public static float riseTo(float dt, float speed, float value, float target) { return Math.min(target, value + dt * speed); }
    public static int fitOffset(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static float lerpSpan(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static int paddedSize(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
}
