/*
 * Placement of a label inside a button that is pushed down by an offset.
 */
package app.editor;

public final class UiLayout {
    private UiLayout() {
    }

    /** Start of inner centred in outer (divided by div) from origin, moved by offset. */
    public static int centerWithOffset(int outer, int inner, int div, int origin, int offset) {
        return (outer - inner) / div + origin + offset;
    }
}
