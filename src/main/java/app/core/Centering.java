/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through UiDraw.dp.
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
