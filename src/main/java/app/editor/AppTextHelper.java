/*
 * Text and icon helpers of the government menu: a translated line with one value, a number with
 * a suffix, and an icon sprite tinted for drawing.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class AppTextHelper {
    private AppTextHelper() {
    }

    public static String format(String key, Object value) {
        return LanguageManager.format(key, value);
    }

    public static String formatWithSuffix(int value, String suffix) {
        return value + suffix;
    }

    /** The icon's sprite with the batch tinted by the colour (tinted per icon) for the next draw. */
    public static LazyTexture iconSprite(int iconId, Color tint, SpriteBatch batch, int tintIcon) {
        batch.setColor(UiDraw.iconColor(tint, tintIcon));
        return ImageManager.getImage(iconId);
    }
}
