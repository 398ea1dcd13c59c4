/*
 * Stateless helpers: centring, a list read from its end, and message builders.
 */
package platform;

import java.util.List;

/**
 * Shared helpers.
 */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Integer division truncates toward zero, so outer 100, inner 40, div 2, origin 10 gives 40.
     */
    public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static StringBuilder concat(long value, String prefix, String suffix) { return new StringBuilder(prefix).append(value).append(suffix); }
    /**
     * n counts from the end: 1 gives the last element, and n of 0 or above the size throws
     * IndexOutOfBoundsException.
     */
    public static Object fromEnd(List<?> list, int n) { return list.get(list.size() - n); }
    /**
     * Returns all of sb's text, including anything appended before this call.
     */
    public static String joinSuffix(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
}
