/*
 * Builds keys for notices.
 */
package app.core;

/**
 * Key helpers.
 */
public final class KeyUtil {

  private KeyUtil() {
  }

  /** Key helpers reached as KeyUtil.Align. */
  public static final class Align {
    /** prefix followed by the number, e.g. course_points:2. */
    public static String pointsLabel(int value, String prefix) { return prefix + value; }
  }
}
