/*
 * Stateless helpers for screens: formatted text and layout arithmetic.
 */
package editor;

import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * UI helpers.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /** The width from x to right, but at least min and at most want. */
    public static int clampWidth(int right, int x, int want, int min) { return Math.max(min, Math.min(right - x, want)); }
    public static String format(String key, Object arg) { return LanguageManager.format(key, arg); }
    public static String formatInto(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
    public static String join(Object value, String suffix) { return value + suffix; }
    public static int minusPadding(int gap, int count, int span) { return span - UiDraw.dp(gap) * count; }
    public static int solveScaled(int n, int k, int gap, int total, int count) { return (total - (n - k) * gap) / count; }
    /** bottom - dp(gap) - top. */
    public static int spaceBelow(int gap, int top, int bottom) { return bottom - UiDraw.dp(gap) - top; }
    public static int stackHeight(int gap, int size, int index, int origin) { return (UiDraw.dp(gap) + size) * index + origin; }
}
