/*
 * Clamps a value into a range.
 */
package app.math;

/**
 * Clamping.
 */
public final class ScalarMath {

    private ScalarMath() {
    }

    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
