/*
 * Clamps effect progress to 0..1 through FadeEffect.saturate.
 */
package app.effects;

/**
 * Effect maths.
 */
public final class EffectMath {

    private EffectMath() {
    }

    public static float saturate(float v) { return FadeEffect.saturate(v); }
}
