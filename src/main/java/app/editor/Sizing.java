/*
 * Icon sizing of the event editor: an icon fills its row less dp(gap), capped at max and kept at
 * least min.
 */
package app.editor;

public final class Sizing {
    private Sizing() {
    }

    public static int fit(int gap, int span, int max, int min) {
        return Math.max(min, Math.min(span - UiDraw.dp(gap), max));
    }
}
