/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package app.text;

import app.editor.UiDraw;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Layout arithmetic shared by the screens.
 */
public final class TextLayout {

    private TextLayout() {
    }

    public static int advance(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    /** Sets the font scale and returns the translated key. */
    public static String scaledTranslation(BitmapFont font, float scaleX, float scaleY, String key) {
        font.getData().setScale(scaleX, scaleY);
        return LanguageManager.translate(key);
    }
}
