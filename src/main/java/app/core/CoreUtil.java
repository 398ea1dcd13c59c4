/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
 */
package app.core;

/**
 * Layout arithmetic shared by the screens.
 */
public final class CoreUtil {

  private CoreUtil() {
  }

  public static String appendAndBuild(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
}
