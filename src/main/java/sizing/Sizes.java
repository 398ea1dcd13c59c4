/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp, except stackOffset's, which callers pass already scaled.
 */
package sizing;

import app.editor.UiDraw;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Sizes {

    private Sizes() {
    }

    public static int advance(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int clamp(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /** Sets the font scale and returns the translated key. */
    public static String scaledText(BitmapFont font, float scaleX, float scaleY, String key) {
        font.getData().setScale(scaleX, scaleY);
        return LanguageManager.translate(key);
    }
    public static int splitWidth(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int stackOffset(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /** min(dp(gap) + size, max). */
    public static int withPadding(int gap, int size, int max) { return Math.min(UiDraw.dp(gap) + size, max); }
}
