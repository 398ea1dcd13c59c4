/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.layout;

/**
 * Layout arithmetic shared by the screens.
 */
public final class CenterMath {

    private CenterMath() {
    }

    public static int offset(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
