/*
 * Stateless number helpers for the screens: clamping, steps, centring, random spreads and short
 * number texts. Spacing arguments named gap are unscaled and go through UiDraw.dp.
 */
package app.util;

import app.editor.UiDraw;
import com.badlogic.gdx.Application;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Number helpers.
 */
public final class Numbers {

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private Numbers() {
    }

    /**
     * Appends to the caller's builder and returns its whole content, so the builder must be empty
     * or hold only a wanted prefix; the appended text stays in it afterwards.
     */
    public static String appendLong(long value, StringBuilder sb) { return sb.append(value).toString(); }
    /**
     * Rounds value times scale to the nearest whole number, so 0.756 with scale 100 and suffix "%"
     * gives "76%".
     */
    public static String appendRoundedFloat(float value, float scale, StringBuilder sb, String suffix) { return sb.append(Math.round(value * scale)).append(suffix).toString(); }
    /**
     * The key is replaced by its LanguageManager translation before the suffix is added.
     */
    public static String appendTranslated(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    /**
     * Span minus the scaled gap, but never below min.
     */
    public static int atLeast(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static float blend(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * Span minus the scaled gap, capped at max; the next four methods use the same formula.
     */
    public static int boundedSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clamp(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clampSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int fitWidth(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int fitWithin(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /**
     * Splits span into count equal cells with count - 1 scaled gaps between them; with span 100, a
     * scaled gap of 10 and count 3, (100 - 20) / 3 gives 26 after integer division, and count 0
     * throws ArithmeticException.
     */
    public static int cellWidth(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    /**
     * Integer division truncates, so 7 / 2 contributes 3.
     */
    public static int center(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
    /**
     * Clamps a + b into [min, max]; if min exceeds max, min wins because it is applied last, and a
     * + b can overflow int.
     */
    public static int clampInt(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    public static int stepClamp(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    /**
     * Slot start at pitch size + gap from origin, with gap used as given and not through
     * UiDraw.dp; size 40, gap 8, index 2 and origin 10 give 106.
     */
    public static int fitStep(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int slotPosition(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /**
     * Only the exception's message is logged; a null message is appended as "null".
     */
    public static void logException(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }
    /**
     * Position just past an item of size at pos, plus the scaled gap.
     */
    public static int offset(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int stack(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int stackOffset(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    /** (outer - inner) / div + origin + pressed. */
    public static int pressedOffset(int outer, int inner, int div, int origin, int pressed) { return (outer - inner) / div + origin + pressed; }
    /** A random value in [-offset, range - offset). */
    public static double randomSpread(double range, double offset) { return Math.random() * range - offset; }
    /**
     * Space left before edge after the scaled gap and size; it can be negative.
     */
    public static int remaining(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spanBetween(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * Rounded scaled value, floored at min.
     */
    public static int scaleSize(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static float scaledRange(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * Count scaled gaps added to base.
     */
    public static int scaledSum(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    /**
     * Float form of clampInt, keeping a + b within [min, max].
     */
    public static float scrollBy(float a, float b, float max, float min) { return Math.max(min, Math.min(max, a + b)); }
    /** (spacing + width) * index + start. */
    public static float tabX(float spacing, float width, int index, float start) { return (spacing + width) * index + start; }
}
