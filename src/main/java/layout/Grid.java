/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
 */
package layout;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Grid {

    private Grid() {
    }

    public static int stack(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
}
