/*
 * Maps values to the 0..1 fractions that bars are drawn from.
 */
package editor;

/**
 * Value scales.
 */
public final class Scales {

    private Scales() {
    }

    /** A 0..100 value as a fraction, kept within 0..1. */
    public static float toFraction(float value) { return Math.max(0f, Math.min(1f, value / 100f)); }
}
