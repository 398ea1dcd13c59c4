/*
 * Stateless maths helpers for screens: clamping, easing towards a target, scrolling and sizes.
 */
package app.util;

import app.editor.UiDraw;

/**
 * Maths helpers.
 */
public final class MathHelper {

    private MathHelper() {
    }

    /**
     * Steps value towards target by dt * speed and stops on it: dt 0.016 at speed 100 from 10
     * towards 12 gives 11.6, and the next step gives 12 rather than 13.2.
     */
    public static float approach(float dt, float speed, float value, float target) { return value < target ? Math.min(target, value + dt * speed) : Math.max(target, value - dt * speed); }
    /**
     * Integer division truncates toward zero: outer 45, inner 20, div 2 and origin 0 give 12; a
     * div of zero throws ArithmeticException.
     */
    public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /**
     * When min is above max the outer Math.max wins, so clamp(5, 10, 3) returns 10.
     */
    public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    public static int fitSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static float interpolate(float a, float b, float t, float c) { return (a - b) * t + c; }
    /** d - a * b * c. */
    public static float mulSub(float a, float b, float c, float d) { return d - a * b * c; }
    public static int scaleFor(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    public static int scaleValue(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static float scroll(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
}
