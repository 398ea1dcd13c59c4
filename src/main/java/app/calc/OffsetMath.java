/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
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
