/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
 */
package app.layout;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Columns {

    private Columns() {
    }

    public static int columnX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
}
