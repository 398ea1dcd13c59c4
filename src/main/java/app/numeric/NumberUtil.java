/*
 * Clamps a value into a range.
 */
package app.numeric;

/**
 * Clamping.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
