/*
 * Easing curves and the small interpolation, clamping and layout steps that animations and the AI
 * share. Curves that FadeEffect already has are handed on to it. Nothing here keeps state.
 */
package app.editor;

import app.draw.LazyTexture;
import app.effects.FadeEffect;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Easing and interpolation helpers.
 */
public final class Easing {

    private Easing() {
    }

    public static String appendFormatted(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
    public static String formatInto(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
    public static String appendLocalizedOne(String key, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).toString(); }
    public static float approachDown(float dt, float speed, float value, float target) { return Math.max(target, value - dt * speed); }
    public static float stepDown(float dt, float speed, float value, float target) { return Math.max(target, value - dt * speed); }
    public static float approachUp(float dt, float speed, float value, float target) { return Math.min(target, value + dt * speed); }
    public static float stepUp(float dt, float speed, float value, float target) { return Math.min(target, value + dt * speed); }
    /** a * b * c + d. */
    public static float blendRange(float a, float b, float c, float d) { return a * b * c + d; }
    public static float curve(float a, float b, float c, float d) { return a * b * c + d; }
    /** (outer - inner) / div + origin + shift. */
    public static int centerWithin(int outer, int inner, int div, int origin, int shift) { return (outer - inner) / div + origin + shift; }
    /** dp(gap) + size within min..max (min wins when the bounds cross). */
    public static int clampAligned(int gap, int size, int max, int min) { return Math.max(min, Math.min(max, UiDraw.dp(gap) + size)); }
    public static float clampFloatSum(float a, float b, float max, float min) { return Math.max(min, Math.min(max, a + b)); }
    public static int clampInt(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    /** a / b within min..max. */
    public static float clampQuotient(float a, float b, float max, float min) { return Math.max(min, Math.min(max, a / b)); }
    public static float remap(float a, float b, float max, float min) { return clampQuotient(a, b, max, min); }
    public static int clampedRadius(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaleStep(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /** a * b * c * d. */
    public static float combine(float a, float b, float c, float d) { return a * b * c * d; }
    public static float mapRange(float a, float b, float c, float d) { return a * b * c * d; }
    /** (c - a * b) * d; with b = 2, c = 3 and d = t * t this is smoothstep. */
    public static float cubic(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float ease(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float smoothCurve(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float weightedMix(float a, float b, float c, float d) { return (c - a * b) * d; }
    /** (span - dp(gap)) / div + origin. */
    public static int divideOffset(int gap, int span, int div, int origin) { return (span - UiDraw.dp(gap)) / div + origin; }
    /** Sets the batch colour and returns the image with that id. */
    public static LazyTexture drawWithColor(int id, Color color, SpriteBatch batch, int imageId) { return LayoutMath.drawWithColor(id, color, batch, imageId); }
    public static LazyTexture tinted(int id, Color color, SpriteBatch batch, int imageId) { return LayoutMath.drawWithColor(id, color, batch, imageId); }
    public static float easeOut(float t) { return FadeEffect.easeOut(t); }
    public static float easeOutBackParam(float t) { return FadeEffect.easeOutBack(t); }
    public static float saturate(float t) { return FadeEffect.saturate(t); }
    /** base + a * b, capped at max. */
    public static float easeValue(float a, float b, float base, float max) { return Math.min(max, a * b + base); }
    public static float ramp(float a, float b, float base, float max) { return Math.min(max, a * b + base); }
    public static float scaleClamped(float a, float b, float base, float max) { return Math.min(max, a * b + base); }
    /** d - a * b * c. */
    public static float falloff(float a, float b, float c, float d) { return d - a * b * c; }
    /** max(min, from - dp(gap) - to). */
    public static int fillRemainder(int gap, int from, int to, int min) { return Math.max(min, from - UiDraw.dp(gap) - to); }
    public static int fitWidth(int gap, int from, int to, int min) { return Math.max(min, from - UiDraw.dp(gap) - to); }
    /** span - dp(gap) * count. */
    public static int insetWidth(int gap, int count, int span) { return span - UiDraw.dp(gap) * count; }
    public static int subtractProduct(int gap, int count, int span) { return span - UiDraw.dp(gap) * count; }
    public static float interpolate(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float shiftWithin(float a, float b, float t, float c) { return (a - b) * t + c; }
    /** a * b + c + d. */
    public static float lerpClamped(float a, float b, float c, float d) { return a * b + c + d; }
    public static int multiplyAddOffset(int gap, int size, int index, int origin) { return (UiDraw.dp(gap) + size) * index + origin; }
    /** to - dp(gap) - size. */
    public static int remainingSpace(int gap, int size, int to) { return to - UiDraw.dp(gap) - size; }
    /** (a * b + c) * d. */
    public static float scaleAffine(float a, float b, float c, float d) { return (a * b + c) * d; }
    /** (a + b - c) / d; with b = d and c = 1 this divides a by d rounding up. */
    public static int scaleIndex(int a, int b, int c, int d) { return (a + b - c) / d; }
    public static int solveLinearDivide(int gap, int gaps, int total, int count) { return (total - gap * gaps) / count; }
    public static int splitWidth(int gap, int gaps, int total, int count) { return (total - gap * gaps) / count; }
    public static int solveScaled(int n, int k, int gap, int total, int count) { return (total - (n - k) * gap) / count; }
    /** (outer - inner) / div + origin + shift. */
    public static int sumOffsets(int outer, int inner, int div, int origin, int shift) { return (outer - inner) / div + origin + shift; }
    public static String withSign(long value, StringBuilder sb) { return sb.append(value).toString(); }
}
