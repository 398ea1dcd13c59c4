/*
 * Stateless text helpers: translated, formatted and numeric text appended to a caller's builder,
 * and a few layout steps.
 */
package app.editor;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Every append helper appends to the caller's builder and returns its whole text, so anything
     * already in it comes back too.
     */
    public static String appendFormatted(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
    public static String appendLocalizedOne(String key, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).toString(); }
    /**
     * Math.round of a float gives an int: value 0.256, scale 100 and suffix "%" append "26" then
     * "%".
     */
    public static String appendRoundedFloat(float value, float scale, StringBuilder sb, String suffix) { return sb.append(Math.round(value * scale)).append(suffix).toString(); }
    public static String appendSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
    public static String appendTranslated(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    /**
     * Integer division truncates toward zero: outer 100, inner 30, div 2, origin 10 gives 35 + 10
     * = 45; a wider inner gives a negative offset.
     */
    public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /**
     * The quotient is rounded before the offset is added: 7 / 2 = 3.5 rounds to 4, plus offset 1
     * gives 5.
     */
    public static int divideAndAdd(float value, float divisor, int offset) { return Math.round(value / divisor) + offset; }
    /**
     * A null value concatenates as the text "null".
     */
    public static String prefixed(Object value, String prefix) { return prefix + value; }
    public static String withNumber(Object value, String prefix) { return prefix + value; }
    public static String replaceAppend(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
    public static String withSuffix(Object value, String suffix) { return value + suffix; }
}
