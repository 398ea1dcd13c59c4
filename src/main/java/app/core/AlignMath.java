/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.core;

/**
 * Layout arithmetic shared by the screens.
 */
public final class AlignMath {

  private AlignMath() {
  }

  public static int align(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int offset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  /** round(from + (to - from) * t). */
  public static int lerp(int from, float t, int to) { return Math.round(from + (to - from) * t); }
}
