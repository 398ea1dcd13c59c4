/*
 * Stateless float helpers used by the market prices.
 */
package editor;

/**
 * Float arithmetic.
 */
public final class FloatMath {

    private FloatMath() {
    }

    public static float curve(float a, float b, float c, float d) { return a * b * c + d; }
    public static float mix(float a, float b, float c, float d) { return (a * b + c) * d; }
}
