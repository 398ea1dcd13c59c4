/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package layout;

import app.editor.UiDraw;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Rows {

    private Rows() {
    }

    public static int advance(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
}
