/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package layout;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Midpoint {

    private Midpoint() {
    }

    public static int of(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
