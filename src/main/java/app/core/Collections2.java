/*
 * Stateless helpers: centring a box, joining three strings and reading a list from its end.
 */
package app.core;

import java.util.List;

/**
 * Small shared helpers.
 */
public final class Collections2 {

  private Collections2() {
  }

  public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static String concat(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
  public static Object fromEnd(List<?> list, int n) { return list.get(list.size() - n); }
}
