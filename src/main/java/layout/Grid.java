/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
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
