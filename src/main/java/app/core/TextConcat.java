/*
 * Stateless string helpers that append to a caller's StringBuilder and return its whole text.
 */
package app.core;

/**
 * String helpers.
 */
public final class TextConcat {

  private TextConcat() {
  }

  public static String concat(Object a, String b, StringBuilder sb) { return sb.append(a).append(b).toString(); }
  public static StringBuilder joinParts(long value, String prefix, String suffix) { return new StringBuilder(prefix).append(value).append(suffix); }
  public static String padStart(Object value, String prefix) { return prefix + value; }
}
