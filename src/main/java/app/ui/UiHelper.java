/*
 * Layout sums of the layout editor, whose first argument is a gap in dp, and its labels.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class UiHelper {
    private UiHelper() {
    }

    /** A panel size: max, but no more than the screen less the gap. */
    public static int clampPanelSize(int gap, int screen, int max) {
        return Math.min(screen - UiDraw.dp(gap), max);
    }

    /** The width of each of count cells with the gap between them. */
    public static int computeCellWidth(int gap, int width, int count) {
        return (width - UiDraw.dp(gap) * (count - 1)) / count;
    }

    public static void appendLabel(String key, String suffix, StringBuilder sb) {
        sb.append(LanguageManager.translate(key)).append(suffix);
    }

    public static int nextRowY(int gap, int height, int y) {
        return UiDraw.dp(gap) + height + y;
    }

    /** The translation of key, to be drawn in font scaled by scaleX and scaleY. */
    public static String localizeFit(BitmapFont font, float scaleX, float scaleY, String key) {
        return LanguageManager.translate(key);
    }
}
