/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.calc;

/**
 * Layout arithmetic shared by the screens.
 */
public final class OffsetMath {

    private OffsetMath() {
    }

    public static int centered(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
