/*
 * Layout sums whose first argument is a gap in dp, as in MathUtil.
 */
package app.editor;

public final class UiMetrics {
    private UiMetrics() {
    }

    /** size plus the gap, but no more than the room and no less than min. */
    public static int fitSize(int gap, int size, int room, int min) {
        return Math.max(min, Math.min(room, size + UiDraw.dp(gap)));
    }

    /** The width from start to edge, less the gap and a reserve. */
    public static int availableWidth(int gap, int edge, int start, int reserve) {
        return edge - start - UiDraw.dp(gap) - reserve;
    }

    /** width less count gaps. */
    public static int innerWidth(int gap, int count, int width) {
        return width - UiDraw.dp(gap) * count;
    }
}
