/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.base;

/**
 * Layout arithmetic shared by the screens.
 */
public final class MathSupport {

    private MathSupport() {
    }

    public static int scaleRound(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
}
