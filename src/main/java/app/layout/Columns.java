/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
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
