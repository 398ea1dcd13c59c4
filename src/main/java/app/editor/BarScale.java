/*
 * The living-standard bar's scale: a standard's place along the bar (0 to 100 spread evenly).
 */
package app.editor;

public final class BarScale {
    private BarScale() {
    }

    public static float fraction(float livingStandard) {
        return Math.max(0f, Math.min(1f, livingStandard / 100f));
    }
}
