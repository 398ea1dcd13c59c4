/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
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
