/*
 * Small text and layout helpers of the diplomacy panels.
 */
package app.editor;

import app.ui.Tooltip;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class UiText {
    private UiText() {
    }

    /** Appends the translation of key and the suffix to sb and returns the whole text. */
    public static String appendTranslation(String key, String suffix, StringBuilder sb) {
        return sb.append(LanguageManager.translate(key)).append(suffix).toString();
    }

    public static String appendFormatted(String key, Object[] args, StringBuilder sb) {
        return sb.append(LanguageManager.format(key, args)).toString();
    }

    /** value kept between min and size less the gap. */
    public static int clampRange(int gap, int size, int value, int min) {
        return Math.max(min, Math.min(size - UiDraw.dp(gap), value));
    }

    public static String colorBySign(String text, int value) {
        return Tooltip.colorBySign(text, value);
    }
}
