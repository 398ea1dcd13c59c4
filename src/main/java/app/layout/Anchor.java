/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.layout;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Anchor {

    private Anchor() {
    }

    public static int alignEdge(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
