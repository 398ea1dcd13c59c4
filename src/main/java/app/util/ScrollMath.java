/*
 * Stateless scroll helper: the offset moves by amount * step and stays within min..max.
 */
package app.util;

/**
 * Scroll arithmetic.
 */
public final class ScrollMath {

    private ScrollMath() {
    }

    public static float applyScroll(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float clampScroll(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float scrollClamp(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
}
