/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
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
