/*
 * Stateless float helpers for selection overlay tints and margins.
 */
package app.util;

/**
 * Float arithmetic.
 */
public final class ScalarOps {

    private ScalarOps() {
    }

    public static float offsetLerp(float a, float b, float t, float c) { return (a - b) * t + c; }
    /** max(min, a * b * c). */
    public static float scaleOffset(float a, float b, float c, float min) { return Math.max(min, a * b * c); }
}
