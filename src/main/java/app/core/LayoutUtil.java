/*
 * Stateless layout helpers: centring, a percentage of a length, and a stack read from its end.
 */
package app.core;

import java.util.List;

/**
 * Layout helpers.
 */
public final class LayoutUtil {

  private LayoutUtil() {
  }

  public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int start(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static Object fromEnd(List<?> list, int n) { return list.get(list.size() - n); }
  /** round(length * percent / 100) + origin. */
  public static int percentOf(float length, float percent, int origin) { return Math.round(length * percent / 100f) + origin; }
}
