/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.core;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Placement {

  private Placement() {
  }

  public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
  public static int middle(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
