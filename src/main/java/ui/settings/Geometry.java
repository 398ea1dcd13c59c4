/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package ui.settings;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Geometry {

    private Geometry() {
    }

    public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /** The alignment helpers reached as Geometry.Align. */
    public static class Align extends app.core.Align {
    }
}
