/*
 * Stateless integer helpers: centring and rounding up a scaled size.
 */
package app.editor;

/**
 * Integer layout arithmetic.
 */
public final class IntMath {

    private IntMath() {
    }

    public static int centerIn(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /** (a + b - c) / d, which rounds a / d up when b = d and c = 1. */
    public static int scaledSize(int a, int b, int c, int d) { return (a + b - c) / d; }
}
