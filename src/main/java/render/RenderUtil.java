/*
 * Small drawing helpers for the institution tree: a tooltip line formatted from a language key,
 * an icon fetched with the batch tinted for it, and a rounded point offset along a radius.
 */
package render;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class RenderUtil {

    private RenderUtil() {
    }

    /** Appends the formatted text of key to builder and returns the whole tooltip. */
    public static String formatTooltip(String key, Object[] args, StringBuilder builder) {
        return builder.append(LanguageManager.format(key, args)).toString();
    }

    /** Sets the batch colour to the icon's tint and returns the icon image. */
    public static LazyTexture tintedIcon(int id, Color color, SpriteBatch batch, int imageId) {
        batch.setColor(UiDraw.iconTint(color, id));
        return ImageManager.getImage(imageId);
    }

    /** base + radius * factor, rounded. */
    public static int roundOffset(float radius, float factor, float base) {
        return Math.round(radius * factor + base);
    }
}
