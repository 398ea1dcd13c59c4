/*
 * Static layout helpers: centring, grid steps, clamped sizes, column widths and the icon step that
 * resets the batch colour, plus a few string and log helpers that the same screens share. Spacing
 * arguments named gap are unscaled and go through UiDraw.dp. Nothing here keeps state.
 */
package app.core;

import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.editor.LayoutMath;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.List;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Layout arithmetic for the screens.
 */
public final class Layout {

  private Layout() {
  }

  // Centring: (outer - inner) / div + origin.

  public static int align(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int alignCenter(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int alignRow(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centerY(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int centered(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int place(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }

  // Icon steps: the batch colour is reset after the icon, and the pen moves past it and dp(gap).

  public static int advance(int gap, int size, int pos, Color color, Batch batch) { batch.setColor(color); return UiDraw.dp(gap) + size + pos; }
  public static int advanceWithColor(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }
  public static int afterIcon(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }
  public static int drawIcon(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }
  public static int drawIconAt(int gap, int size, int pos, Color color, Batch batch) { return advance(gap, size, pos, color, batch); }

  /** Sets the batch colour and returns the image with that id. */
  public static LazyTexture icon(int id, Color color, SpriteBatch batch, int imageId) { return LayoutMath.drawWithColor(id, color, batch, imageId); }

  // Clamped sizes; the bounds come as (max, min), and min wins when they cross.

  /** dp(gap) + size within min..max. */
  public static int boxSize(int gap, int size, int max, int min) { return Math.max(min, Math.min(max, UiDraw.dp(gap) + size)); }
  public static int clampAligned(int gap, int size, int max, int min) { return boxSize(gap, size, max, min); }
  public static int clampExtent(int gap, int size, int max, int min) { return boxSize(gap, size, max, min); }
  /** size - dp(gap) within min..max. */
  public static int clampDifferenceAlt(int gap, int size, int max, int min) { return Math.max(min, Math.min(max, size - UiDraw.dp(gap))); }
  public static int clampToScreen(int gap, int size, int max, int min) { return clampDifferenceAlt(gap, size, max, min); }
  public static int fitIconSize(int gap, int size, int max, int min) { return clampDifferenceAlt(gap, size, max, min); }
  /** a - b within min..max. */
  public static int clampDifference(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a - b)); }
  /** from - dp(gap) - to, at least min. */
  public static int spaceBetween(int gap, int from, int to, int min) { return Math.max(min, from - UiDraw.dp(gap) - to); }
  /** to - dp(gap) - size. */
  public static int remainingSpace(int gap, int size, int to) { return to - UiDraw.dp(gap) - size; }

  // Steps and divisions.

  /** (dp(gap) + size) * index + origin. */
  public static int gridX(int gap, int size, int index, int origin) { return (UiDraw.dp(gap) + size) * index + origin; }
  public static int multiplyAddOffset(int gap, int size, int index, int origin) { return gridX(gap, size, index, origin); }
  public static int stackOffset(int gap, int size, int index, int origin) { return gridX(gap, size, index, origin); }
  /** (span - dp(gap)) / div + origin. */
  public static int divideOffset(int gap, int span, int div, int origin) { return (span - UiDraw.dp(gap)) / div + origin; }
  public static int nextCellX(int gap, int span, int div, int origin) { return divideOffset(gap, span, div, origin); }
  /** (total - gap * gaps) / count. */
  public static int solveLinearDivide(int gap, int gaps, int total, int count) { return (total - gap * gaps) / count; }
  /** (total - (n - k) * gap) / count: the cell width of n cells with n - k gaps between them. */
  public static int solveLinearDivide(int n, int k, int gap, int total, int count) { return (total - (n - k) * gap) / count; }
  public static int solveScaled(int n, int k, int gap, int total, int count) { return (total - (n - k) * gap) / count; }
  /** round(a * b + c). */
  public static int blend(float a, float b, float c) { return Math.round(a * b + c); }
  public static int scaledOffset(float a, float b, float c) { return Math.round(a * b + c); }
  /** round(a / b) + c. */
  public static int halfOffset(float a, float b, int c) { return Math.round(a / b) + c; }
  /** value + delta within min..max. */
  public static float scrollBy(float value, float delta, float max, float min) { return Math.max(min, Math.min(max, value + delta)); }

  /** The element n places from the end (1 is the last). */
  public static Object elementFromEnd(List<?> list, int n) { return list.get(list.size() - n); }

  // Strings built on the caller's builder; the whole text is returned.

  public static String appendAndBuild(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String formatWithSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static String appendFormatted(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
  public static String appendLocalizedOne(String key, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).toString(); }
  public static String prefixCount(int value, String prefix) { return prefix + value; }
  public static String prefixInt(int value, String prefix) { return prefix + value; }

  /** Appends the exception's message to the builder and logs the whole text under tag. */
  public static void logException(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }
}
