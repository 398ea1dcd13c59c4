/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package app.core;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Centering {

  private Centering() {
  }

  public static int center(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
  public static int middle(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}
