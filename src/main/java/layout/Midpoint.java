/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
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
