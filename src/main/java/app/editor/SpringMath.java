/*
 * Stateless spring helper.
 */
package app.editor;

/**
 * Spring arithmetic.
 */
public final class SpringMath {

    private SpringMath() {
    }

    public static float scaleAffine(float a, float b, float c, float d) { return (a * b + c) * d; }
}
