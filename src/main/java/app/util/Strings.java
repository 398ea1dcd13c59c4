/*
 * Stateless string helpers: builders, concatenation, a logged line, and centring a box.
 */
package app.util;

import com.badlogic.gdx.Application;

/**
 * String helpers.
 */
public final class Strings {

    /**
     * The private constructor keeps the class from being instantiated; every helper is static.
     */
    private Strings() {
    }

    /**
     * The value and suffix stay in the caller's builder, and the returned text includes anything
     * it already held.
     */
    public static String appendInt(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
    public static StringBuilder builder(String text) { return new StringBuilder(text); }
    /**
     * Integer division truncates; for example outer 100, inner 40, div 2 and origin 10 give 40.
     */
    public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static String concat(Object a, String b, StringBuilder sb) { return sb.append(a).append(b).toString(); }
    public static String concat(String a, String b, String c) { return a + b + c; }
    /**
     * The suffix stays appended to the caller's builder after the line is logged under the tag.
     */
    public static void logLine(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
    public static String prefixed(Object value, String prefix) { return prefix + value; }
}
