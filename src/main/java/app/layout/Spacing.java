/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.layout;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Spacing {

    private Spacing() {
    }

    public static int beforeEnd(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int shrink(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int centered(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
}
