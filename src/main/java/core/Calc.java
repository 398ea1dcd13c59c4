/*
 * Stateless layout helpers for the screens: centring, steps and sizes of boxes in pixels.
 */
package core;

/**
 * Layout arithmetic shared by the screens.
 */
public final class Calc {

    private Calc() {
    }

    public static int center(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static String concat(Object a, String b, StringBuilder sb) { return sb.append(a).append(b).toString(); }
}
