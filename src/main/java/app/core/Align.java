/*
 * Alignment constants (libGDX's Align, which this class extends) and the static helpers that
 * screens use to centre a box inside another, to step past a drawn icon, and to build short
 * strings and log lines on a caller's StringBuilder. Nothing here keeps state.
 */
package app.core;

import app.editor.UiDraw;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import java.util.List;

/**
 * Alignment flags and layout helpers shared by the screens.
 */
public class Align extends com.badlogic.gdx.utils.Align {

  /** The alignment flags in libGDX's declaration order. */
  public static final int[] values = {center, top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight};

  // Centring: (outer - inner) / div + origin, so an inner box of 20 in an outer of 100 starting at
  // 10 with div 2 lands at 50.

  public static int align(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int alignCenter(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int alignOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int axisOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerStart(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerX(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerY(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centered(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int fitPosition(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int offset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int place(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int position(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }

  /** The middle of a span plus a press offset: size / div + origin + pressed. */
  public static int alignY(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }

  // Icon steps: the batch colour is reset to the given one after an icon is drawn, and the pen
  // moves past the icon and a dp(gap) space.

  public static int advance(int gap, int size, int pos, Color color, Batch batch) { batch.setColor(color); return UiDraw.dp(gap) + size + pos; }
  public static int advancePast(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }
  public static int afterIcon(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }
  public static int drawIconAndAdvance(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }

  // Scaled positions: round(a * b + c), e.g. a fraction of a length from a start.

  public static int advanceY(float a, float b, float c) { return Math.round(a * b + c); }
  public static int fractionToPixel(float a, float b, float c) { return Math.round(a * b + c); }
  public static int interpolate(float a, float b, float c) { return Math.round(a * b + c); }
  public static int offset(float a, float b, float c) { return Math.round(a * b + c); }
  public static int offsetAlong(float a, float b, float c) { return Math.round(a * b + c); }
  public static int offsetByFraction(float a, float b, float c) { return Math.round(a * b + c); }
  public static int scaleFraction(float a, float b, float c) { return Math.round(a * b + c); }
  public static int scaled(float a, float b, float c) { return Math.round(a * b + c); }
  public static int scaledOffset(float a, float b, float c) { return Math.round(a * b + c); }

  /** round(a * b + c), like the other scaled positions. */
  public static int b(float a, float b, float c) { return Math.round(a * b + c); }

  // Ratios: a / b * c + d.

  public static float headScale(float a, float b, float c, float d) { return a / b * c + d; }
  public static float mix(float a, float b, float c, float d) { return a / b * c + d; }
  public static float scaleAdd(float a, float b, float c, float d) { return a / b * c + d; }
  public static float scaleOffset(float a, float b, float c, float d) { return a / b * c + d; }

  // Strings: value and suffix appended to the caller's builder, whose whole text is returned.

  public static String appendAndBuild(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendCountWithSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendIntSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendNumber(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendPart(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendPath(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendValue(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendWithSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String concatInto(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String finish(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String formatWithSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String join(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String joinWithSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendNumberSuffix(StringBuilder sb, long value, String suffix) { return sb.append(value).append(suffix).toString(); }
  public static String buildWithLong(StringBuilder sb, long value, String suffix) { return sb.append(value).append(suffix).toString(); }

  public static String concat(String a, String b, String c) { return a + b + c; }
  public static String concat(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String concat(StringBuilder sb, Object value, String suffix) { return sb.append(value).append(suffix).toString(); }
  /** A builder holding prefix, value and suffix, for the caller to extend. */
  public static StringBuilder concat(long value, String prefix, String suffix) { return new StringBuilder(prefix).append(value).append(suffix); }
  public static String join(String a, String b, String c) { return a + b + c; }
  public static String formatWithPrefix(int value, String prefix) { return prefix + value; }
  public static String prefixedInt(int value, String prefix) { return prefix + value; }
  public static String withSign(int value, String sign) { return sign + value; }
  public static String normalizeLabel(String label) { return label.trim(); }

  public static StringBuilder builderOf(String text) { return new StringBuilder(text); }
  public static StringBuilder toBuilder(String text) { return new StringBuilder(text); }
  /** A builder holding prefix, value and separator, for the caller to finish. */
  public static StringBuilder openTag(long value, String prefix, String separator) { return new StringBuilder(prefix).append(value).append(separator); }
  public static StringBuilder startCountedMessage(long value, String prefix, String separator) { return new StringBuilder(prefix).append(value).append(separator); }

  /** The element n places from the end (1 is the last). */
  public static Object fromEnd(List<?> list, int n) { return list.get(list.size() - n); }

  // Log lines: the suffix is appended to the builder and its whole text is logged under tag.

  public static void appendAndLog(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
  public static void logLine(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
  public static void logMessage(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
  public static void logWithSuffix(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
}
