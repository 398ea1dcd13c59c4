/*
 * Row arithmetic of the event editor's layout.
 */
package app.editor;

public final class LineGrid {
    private LineGrid() {
    }

    /** The y a line of the given height starts at so that it ends dp(gap) above bottom. */
    public static int align(int gap, int lineHeight, int bottom) {
        return bottom - UiDraw.dp(gap) - lineHeight;
    }
}
