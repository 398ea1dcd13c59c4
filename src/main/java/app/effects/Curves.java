/*
 * Easing and fade helpers for the effects; the fade stack and the curves live in FadeEffect, and
 * these hand on to it.
 */
package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Effect curves.
 */
public final class Curves {

    private Curves() {
    }

    public static float saturate(float v) { return FadeEffect.saturate(v); }
    public static float clamp01(float v) { return FadeEffect.saturate(v); }
    public static float ease(float t) { return FadeEffect.easeOut(t); }
    public static float revealEase(float t) { return FadeEffect.easeInOutCubic(t); }
    public static float pulse(float time, float frequency) { return FadeEffect.pulse(time, frequency); }
    public static float popFadeAmount() { return FadeEffect.popFadeAmount(); }
    public static void applyFade(SpriteBatch batch) { FadeEffect.applyFade(batch); }
    /** Puts the batch back on its default shader after an effect drew with its own. */
    public static void resetBatch(SpriteBatch batch) { batch.setShader(null); }
}
