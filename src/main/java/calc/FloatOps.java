/*
 * Stateless float helpers used by army movement.
 */
package calc;

/**
 * Float arithmetic.
 */
public final class FloatOps {

    private FloatOps() {
    }

    public static float lerp(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float product(float a, float b, float c, float d) { return a * b * c * d; }
}
