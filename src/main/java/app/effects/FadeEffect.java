/*
 * Provides easing curves for animation timing and a nested alpha-fade stack for a SpriteBatch batch.
 * pushFade multiplies the requested alpha by the enclosing level, stores it in fadeStack and
 * switches the batch to a lazily compiled shader whose u_fade uniform scales fragment alpha.
 * popFade unwinds one level, either reapplying the outer value or dropping the shader. All stack
 * state is static and shared, so every push that returns true needs exactly one popFade on the
 * same batch.
 */
package app.effects;

import app.core.Budget;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class FadeEffect {

	public static ShaderProgram shader;
	public static boolean shaderFailed;

	/**
	 * Holds up to eight nested levels; each entry already includes every outer level's factor, so
	 * the top entry alone is the effective alpha.
	 */
	public static final float[] fadeStack = new float[8];
	public static int fadeDepth;
	public static SpriteBatch activeBatch;

	public static float inverseLerpClamped(float alpha0, float alpha1, float value) {
		// Equal endpoints would divide by zero, so this becomes a hard step: below alpha0 gives 0,
		// otherwise 1. Otherwise, for example (0, 2, 1), the normalised 0.5 goes through
		// smoothStep.
		if (alpha1 == alpha0) return value < alpha0 ? 0f : 1f;
		return smoothStep((value - alpha0) / (alpha1 - alpha0));
	}

	public static float clampRange(float value, float min, float max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	public static float saturate(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
	
	public static float easeOut(float x) {
		float k = 1f - saturate(x);
		return MathUtil.subtractProduct(k, k, k, 1f);
	}

	public static float easeInOutCubic(float x) {
		x = saturate(x);
		if (x < 0.5f) return MathUtil.product(x, 4f, x, x);
		// The second half mirrors the first: for x = 0.75, x becomes 0.5 and the result is 1 -
		// 0.125 / 2 = 0.9375.
		x = -2f * x + 2f;
		return 1f - x * x * x / 2f;
	}
	
	public static float easeInOutParam(float t, float split) {
		t = saturate(t);
		// Keeping split inside [0.01, 0.99] stops both t / split and the (1 - split) divisor from
		// being zero; with split 0.18 and t 0.59 the second branch gets x = 0.5 and returns 1 -
		// 0.125 = 0.875.
		split = clampRange(split, 0.01f, 0.99f);
		if (t <= split) {
			return easeOut(t / split);
		} else {
			float x = (t - split) / (1f - split);
			return 1f - easeInCubic(x);
		}
	}

	public static float easeOutBack(float x) {
		x = saturate(x); x -= 1f;
		final float k1 = 1.70158f;
		return MathUtil.productPlus(x, k1, x, 2.70158f * x * x * x + 1);
	}
	
	public static float easeOutBackParam(float t, float backStrength) {
		t = saturate(t); t -= 1f;
		final float c1 = 1.70158f * backStrength;
		return MathUtil.productPlus(c1, t, t, (c1 + 1f) * t * t * t + 1f);
	}

	public static float easeInCubic(float x) {
		x = saturate(x);
		return x * x * x;
	}

	public static float smoothStep (float t) {
        t = saturate(t);
        return MathUtil.scaledDifference(t, 2f,3f, t * t);
	}

	public static float damp(float from, float to, float halflife, float deltaTime) {
		if (halflife <= 0f) return to;
		// alpha halves with each halflife of elapsed time: deltaTime equal to halflife gives 0.5,
		// twice the halflife gives 0.25. A non-positive halflife snaps straight to the target.
		float alpha = (float)Math.pow(0.5, deltaTime / halflife);
		return MathUtil.blend(from, to, alpha, to);
	}

	public static float pulse(float timeNanos, float frequencyHz) {
		float sin01 = (float)Math.sin(timeNanos * frequencyHz * Math.PI * 2d) * 0.5f + 0.5f;
		return sin01;
	}
	
	public static boolean pushFade(SpriteBatch batch, float target) {
		if (batch == null) return false;
		float alpha = target;
		alpha = saturate(alpha);
		// Nested fades multiply: a 0.5 request inside a 0.8 level stores 0.4.
		if (fadeDepth > 0) alpha *= fadeStack[fadeDepth - 1];
		// A nearly opaque result, a full stack or a failed shader pushes nothing and returns
		// false, so the caller must not call popFade in those cases.
		if (alpha >= 0.995f || fadeDepth >= fadeStack.length) return false;
		ShaderProgram fadeShader = fadeShader(); if (fadeShader == null) return false;
		fadeStack[fadeDepth++] = alpha; beginFade(batch, fadeShader, alpha); 
		return true;
	}

	public static void popFade(final SpriteBatch batch) {
		if (fadeDepth <= 0) return;
		if (batch == null) return;
		fadeDepth--;
		// Leaving a nested level reapplies the outer stored alpha; leaving the last one flushes
		// and passes a null shader to K so later drawing is unfaded.
		if (fadeDepth > 0) beginFade(batch, fadeShader(), fadeStack[fadeDepth - 1]); else {
			batch.flush(); batch.setShader((ShaderProgram)null); activeBatch = null;
		}
	}
	
	// The names the panels call some of the helpers above by.
	public static float clamp01(float v) { return saturate(v); }
	/** One-argument form: the amount held to 0..1. */
	public static float damp(float v) { return saturate(v); }
	public static float ease(float x) { return easeOut(x); }
	public static float easeInOut(float x) { return easeInOutCubic(x); }
	public static float easeIn(float x) { return easeInCubic(x); }
	public static float smooth(float t) { return smoothStep(t); }
	public static boolean pushAlpha(SpriteBatch batch, float target) { return pushFade(batch, target); }
	public static void popAlpha(SpriteBatch batch) { popFade(batch); }
	public static float currentAlpha() { return popFadeAmount(); }
	/** A 0..1 sine wave: pulse under the name the splash screen uses. */
	public static float oscillate(float time, float frequencyHz) { return pulse(time, frequencyHz); }
	// begin/end bracket a whole screen's drawing: end pops only the level that begin pushed.
	private static final boolean[] begunStack = new boolean[8];
	private static int begunDepth;
	public static void begin(SpriteBatch batch, float alpha) {
		boolean pushed = pushFade(batch, alpha);
		if (begunDepth < begunStack.length) begunStack[begunDepth++] = pushed;
	}
	public static void end(SpriteBatch batch) {
		if (begunDepth > 0 && begunStack[--begunDepth]) popFade(batch);
	}

	// Reads the innermost fade amount without removing it from the stack.
	public static float popFadeAmount() { return fadeDepth > 0 ? fadeStack[fadeDepth - 1] : 1f; }

	public static void applyFade(final SpriteBatch batch) {
		if (batch == null) return;
		if (fadeDepth <= 0) {
			batch.setShader((ShaderProgram)null);
			return;
		}
		ShaderProgram fadeShader = fadeShader();
		beginFade(batch, fadeShader, fadeStack[fadeDepth - 1]);
	}

	public static void beginFade(final SpriteBatch batch, final ShaderProgram fadeShader, float alpha) {
		if (fadeShader == null) return;
		batch.flush(); batch.setShader(fadeShader); fadeShader.bind();
		fadeShader.setUniformf("u_fade", alpha); activeBatch = batch;
	}

	/**
	 * Compiles once and caches the result; a failed compile is logged, disposed and remembered in
	 * shaderFailed, so later calls return null at once without retrying.
	 */
	public static ShaderProgram fadeShader() {
		if (shader != null) return shader;
		if (shaderFailed) return null;
		String vert = 	"attribute vec4 a_position;\n" +
						"attribute vec4 a_color;\n" +
						"attribute vec2 a_texCoord0;\n" +
						"uniform mat4 u_projTrans;\n" +
						"varying vec4 v_color;\n" +
						"varying vec2 v_texCoords;\n" +
						"void main() {\n" +
						"   v_color = a_color;\n" +
						"   v_color.a = v_color.a * (255.0/254.0);\n" +
						"   v_texCoords = a_texCoord0;\n" +
						"   gl_Position = u_projTrans * a_position;\n" +
						"}\n";
		String frag = 	"#ifdef GL_ES\n" +
						"#define LOWP lowp\n" +
						"precision mediump float;\n" +
						"#else\n" +
						"#define LOWP\n" +
						"#endif\n" +
						"varying LOWP vec4 v_color;\n" +
						"varying vec2 v_texCoords;\n" +
						"uniform sampler2D u_texture;\n" +
						"uniform float u_fade;\n" +
						"void main() {\n" +
						"   vec4 c = v_color * texture2D(u_texture, v_texCoords);\n" +
						"   gl_FragColor = vec4(c.rgb, c.a * u_fade);\n" +
						"}\n";

		ShaderProgram candidate = new ShaderProgram(vert, frag);
		if (!candidate.isCompiled()) {
			Budget.platformConfig.error("BatchFade", "shader failed: " + candidate.getLog());
			candidate.dispose();
			shaderFailed = true;
			return null;
		}
		shader = candidate;
		return shader;
	}
}
