/*
 * Stateless string helpers: concatenation on a caller's builder and a pre-sized builder.
 */
package app.core;

import app.editor.LayoutMath;

/**
 * String helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  public static String concat(Object a, String b, StringBuilder sb) { return sb.append(a).append(b).toString(); }
  public static String concat(String a, String b, String c) { return a + b + c; }
  /** A builder of the given capacity starting with c. */
  public static StringBuilder newBuilder(int capacity, char c) { return LayoutMath.o(capacity, c); }
}
