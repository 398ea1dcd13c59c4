/*
 * Plays a logo intro lasting TOTAL_LENGTH seconds, then hands control to nextScreen. The
 * constructor builds the projection and tries to compile a custom shader. render advances one
 * clock and derives every effect from elapsed time alone, so no per-effect state is kept: the
 * accent line, additive glows, the separator sweep, the logo itself and rising ash specks. A key
 * press, a touch or the clock running out all go through finish, which switches screens once. hide
 * disposes the shader, so if the screen is shown again it draws the fallback logo.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.backends.android.t_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import app.core.Budget;
import app.core.GlState;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.util.MathUtil;
import com.badlogic.gdx.backends.android.g_2;

public final class SplashScreen extends ScreenAdapter {

    /**
     * Timeline marks in seconds of elapsed time. Each phase comes from these through progress, so
     * moving one mark shifts only its own phase.
     */
    private static final float LOGO_START_DELAY = 0.16f;
    private static final float LOGO_REVEAL_END = 1.08f;
    private static final float SHINE_IN = 1.16f;
    private static final float SHINE_OUT = 1.86f;
    private static final float PULSE_IN = 1.08f;
    private static final float CLOSE_START = 2.16f;
    private static final float TOTAL_LENGTH = 2.70f;
    private static final float BACKGROUND_R = 0.024f;
    private static final float BACKGROUND_G = 0.020f;
    private static final float BACKGROUND_B = 0.019f;

    private static final Color ACCENT_RED = new Color(1.0f, 0.20f, 0.13f, 1.0f);
    private static final Color ACCENT_ORANGE = new Color(1.0f, 0.55f, 0.26f, 1.0f);
    private static final Color ACCENT_PEACH = new Color(1.0f, 0.86f, 0.68f, 1.0f);
    private static final Color ACCENT_AMBER = new Color(1.0f, 0.52f, 0.22f, 1.0f);

    private final GameContext game;
    private final ScreenAdapter nextScreen;
    /**
     * The batch comes from the game context and is shared. render restores normal alpha blending,
     * white colour and the default shader before end, so the next user of the batch finds it in
     * its usual state.
     */
    private final SpriteBatch batch;

    private ShaderProgram splashShader;
    private Matrix4 projection;
    /**
     * Set only when compilation succeeded. render checks it together with splashShader to choose
     * the shaded draw or the fallback draw.
     */
    private boolean shaderReady = false;
    private float elapsed = 0f;
    /**
     * Guards finish so the screen switch happens once, even if input and the timeout both fire.
     */
    private boolean finished = false;

    public SplashScreen(GameContext game, ScreenAdapter nextScreen) {
        this.game = game;
        this.nextScreen = nextScreen;
        this.batch = game.batch;

        if (projection == null) projection = new Matrix4();
        // Falls back to the window size while UiDraw has no design size yet.
        float sw = UiDraw.designWidth > 0 ? UiDraw.designWidth : AppSupport.graphics.getWidth();
        float sh = UiDraw.designHeight > 0 ? UiDraw.designHeight : AppSupport.graphics.getHeight();
        projection.setToOrtho2D(0, 0, sw, sh);

        try {
            t_2 files = Budget.fileHandler;
            // Any failure while reading or compiling the shader is caught below and leaves
            // shaderReady false, so render draws the fallback logo instead of failing.
            String vertex = new g_2(files.c, "shaders/splash.vert", FileType.Internal).readString(null);
            String fragment = new g_2(files.c, "shaders/splash.frag", FileType.Internal).readString(null);
            // This is a static libGDX flag, so it also affects every ShaderProgram created later.
            // With it off, setting a uniform that the shader lacks does not throw.
            ShaderProgram.pedantic = false;
            splashShader = new ShaderProgram(vertex, fragment);
            if (splashShader.isCompiled()) {
                shaderReady = true;
                Budget.platformConfig.log("SplashScreen", "Splash shader compiled successfully");
            } else {
                Budget.platformConfig.log("SplashScreen", "Shader compile error:\n" + splashShader.getLog());
                shaderReady = false;
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("SplashScreen", "Failed to load splash shader", e);
            shaderReady = false;
        }
    }

    @Override
    public void show() {
        AppSupport.inputHandler.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                finish();
                return true;
            }

            @Override
            public boolean touchDown(int x, int y, int pointer, int button) {
                finish();
                return true;
            }
        });
    }

    @Override
    public void render(float delta) {
        // Each step is capped at 0.0333 s, so a long stall moves the timeline by at most that much
        // instead of skipping whole phases.
        elapsed += Math.min(delta, 0.033333335f);
        // Once time runs out, nothing more is drawn this frame.
        if (elapsed >= TOTAL_LENGTH) {
            finish();
            return;
        }

        GlState.clearColor(BACKGROUND_R, BACKGROUND_G, BACKGROUND_B, 1.0f);

        LazyTexture logo = ImageManager.getImage(ImageAssets.fullLogoStudio);
        // Until the logo texture is available, frames show only the cleared background.
        if (logo == null) return;
        logo.ensureLoaded();
        if (logo.texture == null) return;

        // reveal eases out the logo reveal. At elapsed 0.5, progress is 0.34/0.92 ≈ 0.37, fade is
        // 0.63 and reveal ≈ 1 - 0.40 = 0.60. It is 0 before 0.16 s and 1 after 1.08 s.
        float fade = 1.0f - FadeEffect.saturate(progress(elapsed, LOGO_START_DELAY, LOGO_REVEAL_END));
        float reveal = 1.0f - fade * fade;
        float shinePhase = progress(elapsed, SHINE_IN, SHINE_OUT);
        // progress clamps, so shinePhase is 0 both before the window and at its start. This flag
        // marks the real window.
        boolean shineActive = elapsed >= SHINE_IN && elapsed <= SHINE_OUT;
        float exitPhase = progress(elapsed, CLOSE_START, TOTAL_LENGTH);
        float entrance = FadeEffect.smoothStep(progress(elapsed, 0.0f, 0.22f));
        // Master alpha: it fades in over the first 0.22 s and falls off with a cubic ease from
        // CLOSE_START to 0 at the end.
        float opacity = entrance * (1.0f - FadeEffect.easeInCubic(exitPhase));
        float pulse = FadeEffect.easeInOutParam(progress(elapsed, 1.0600001f, 1.53f), 0.1f);
        float baseScale = 1.045f - 0.045f * FadeEffect.easeOut(progress(elapsed, 0.0f, 1.15f));
        // The logo starts 4.5% oversize and settles to 1.0 over 1.15 s. It adds a small pulse bump
        // and grows by up to 5% while fading out.
        float scale = baseScale + 0.014f * pulse + 0.05f * FadeEffect.easeInCubic(exitPhase);

        logo.ensureLoaded();
        float texW = logo.width;
        logo.ensureLoaded();
        float texH = logo.height;
        float screenW = UiDraw.designWidth > 0 ? UiDraw.designWidth : AppSupport.graphics.getWidth();
        float screenH = UiDraw.designHeight > 0 ? UiDraw.designHeight : AppSupport.graphics.getHeight();
        // Width is the larger of the scaled minimum and 30% of the screen, capped at 86%. Height
        // follows the texture aspect; above 42% of screen height it is capped and the width is
        // recomputed. Example: on a 1000x600 screen with scaled(320) under 300, logoW is 300, and
        // a 2:1 texture gives logoH 150, under the 252 limit.
        float logoW = Math.min(Math.max(UiDraw.scaled(320), screenW * 0.30f), screenW * 0.86f);
        float logoH = logoW * texH / texW;
        if (logoH > screenH * 0.42f) {
            logoH = screenH * 0.42f;
            logoW = logoH * texW / texH;
        }
        float drawW = logoW * scale;
        float drawH = logoH * scale;
        float lx = (screenW - drawW) * 0.5f;
        float ly = (screenH - drawH) * 0.5f;
        // Baseline for the accent line and the horizon glow, 4.7% of the drawn height from ly.
        float lineY = ly + drawH * 0.047f;

        batch.setProjectionMatrix(projection);
        batch.begin();
        // Additive blending (destination factor GL_ONE), so line and glow layers brighten what
        // lies under them instead of covering it.
        batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        float lineIn = 1.0f - FadeEffect.smoothStep(progress(elapsed, 0.55f, 1.15f));
        // The line fades in over 0.02–0.14 s and back out over 0.55–1.15 s. The product is its
        // envelope.
        float lineIntro = lineIn * FadeEffect.smoothStep(progress(elapsed, 0.02f, 0.14f));
        float lineAlpha = lineIntro * opacity;
        Color warmLineColor = ACCENT_PEACH;
        Color hotLineColor = ACCENT_ORANGE;
        if (lineAlpha > 0.01f) {
            float lineGrowth = FadeEffect.easeOut(progress(elapsed, 0.02f, 0.36f));
            float lineWidth = drawW * lineGrowth;
            if (lineWidth >= 1.0f) {
                LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
                float lineHeight = Math.max(1.0f, drawH * 0.008f);
                if (pixel != null) {
                    batch.setColor(1.0f, 0.72f, 0.55f, lineAlpha * 0.75f);
                    pixel.draw(batch, lx, lineY - lineHeight * 0.5f, lineWidth, lineHeight, false);
                    batch.setColor(Color.WHITE);
                }
                UiEffects.drawShaderRoundRect(lx, lineY - lineHeight, lineWidth, lineHeight * 2.0f, lineAlpha * 0.5f, drawH * 0.05f, hotLineColor, batch);
                float tailAlpha = FadeEffect.easeInOutParam(progress(elapsed, 0.02f, 0.4f), 0.75f) * opacity;
                if (tailAlpha > 0.01f) {
                    UiEffects.drawShaderRect(lx + lineWidth, lineY, drawH * 0.26f, tailAlpha * 0.85f, warmLineColor, batch);
                }
            }
        }

        if (opacity > 0.01f) {
            float shimmer = FadeEffect.smoothStep(progress(elapsed, 1.08f, 1.58f)) * 0.07f;
            // Sum of a base, the reveal, the pulse and a small oscillation that ramps in after
            // 1.08 s, all scaled by opacity.
            float logoGlow = (0.06f + 0.26f * reveal + 0.45f * pulse + FadeEffect.oscillate(elapsed, 0.4f) * shimmer) * opacity;
            UiEffects.drawShaderRoundRect(lx + drawW * 0.01f, ly, drawW * 0.375f, drawH, logoGlow, drawH * 0.30f, ACCENT_RED, batch);

            // Driven by reveal rather than time, so this orange patch lights up while reveal
            // passes from 0.42 to 0.57.
            float skull = FadeEffect.smoothStep(progress(reveal, 0.42f, 0.57f));
            UiEffects.drawShaderRoundRect(lx + drawW * 0.42f, ly + drawH * 0.096f, drawW * 0.42700002f, drawH * 0.34500003f, skull * (0.20f * logoGlow), drawH * 0.07f, ACCENT_ORANGE, batch);

            float horizonThickness = drawH * 0.013f;
            UiEffects.drawShaderRoundRect(lx, lineY - horizonThickness * 0.5f, drawW, horizonThickness, logoGlow * 0.55f, drawH * 0.09f, ACCENT_RED, batch);

            float logoRise = FadeEffect.smoothStep(progress(elapsed, 0.16f, 0.26f));
            float fullAlpha = (1.0f - FadeEffect.smoothStep(progress(elapsed, 0.86f, 1.08f))) * logoRise;
            if (fullAlpha > 0.01f) {
                // The separator sweeps across as reveal goes from 0 to 1. x runs from -0.032 to
                // 1.032 of drawW, so the sweep starts and ends just past the edges. Its top t2 and
                // bottom b2 change as x crosses the windows near 0.41 and 0.87.
                float x = -0.032f + 1.064f * reveal;
                float k1 = FadeEffect.inverseLerpClamped(0.36499998f, 0.45499998f, x);
                float k2 = FadeEffect.inverseLerpClamped(0.827f, 0.917f, x);
                float t1 = 0.97f - 0.48900002f * k1;
                float t2 = MathUtil.smoothBlend(0.087f, t1, k2, t1);
                float b1 = 0.02f + 0.036000002f * k1;
                float b2 = MathUtil.smoothBlend(0.0069999993f, b1, k2, b1);
                float separatorWidth = Math.max(2.0f, drawW * 0.006f);
                UiEffects.drawShaderRoundRect(lx + drawW * x - separatorWidth * 0.5f, ly + drawH * b2, separatorWidth, drawH * (t2 - b2), fullAlpha * 0.5f * opacity, drawH * 0.16f, warmLineColor, batch);
            }
        }

        batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Outside the shine window -1 is sent, a value progress never returns. Inside the window
        // the uniform carries the 0..1 phase.
        float glowProgress = shineActive ? shinePhase : -1.0f;
        if (shaderReady && splashShader != null) {
            // setShader comes first so the program is bound when the uniforms are set. Keep that
            // order for any new uniform.
            batch.setShader(splashShader);
            splashShader.setUniformf("u_reveal", reveal);
            splashShader.setUniformf("u_shine", glowProgress);
            splashShader.setUniformf("u_glow", FadeEffect.smoothStep(progress(elapsed, PULSE_IN, LOGO_REVEAL_END + 0.6f)) * FadeEffect.oscillate(elapsed, 0.45f));
            splashShader.setUniformf("u_aspect", drawH > 0.0f ? drawW / drawH : 1.0f);
            batch.setColor(1.0f, 1.0f, 1.0f, opacity);
            logo.draw(batch, lx, ly, drawW, drawH, false);
            batch.setColor(Color.WHITE);
            batch.setShader(null);
        } else {
            // Without the shader, the logo simply fades in over the reveal window.
            float staticOpacity = FadeEffect.smoothStep(progress(elapsed, LOGO_START_DELAY, LOGO_REVEAL_END)) * opacity;
            batch.setColor(1.0f, 1.0f, 1.0f, staticOpacity);
            logo.draw(batch, lx, ly, drawW, drawH, false);
            batch.setColor(Color.WHITE);
        }

        batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE, GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        if (opacity > 0.01f && elapsed >= LOGO_START_DELAY) {
            LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
            if (pixel != null) {
                for (int i = 0; i < 20; i++) {
                    // hash gives each speck fixed values per channel (the second argument), so
                    // specks repeat exactly across frames. r sets a speck's delay, its horizontal
                    // position and its band.
                    float r = hash(i, 1);
                    float delay = LOGO_START_DELAY + r * 0.9200001f;
                    float ash = elapsed - delay;
                    if (ash <= 0.0f) continue;
                    float startFrac;
                    float endFrac;
                    // The thresholds on r choose one of three height bands. A speck's base height
                    // is a hashed fraction of drawH between endFrac and startFrac.
                    if (r < 0.385f) {
                        startFrac = 0.94f;
                        endFrac = 0.03f;
                    } else if (r < 0.847f) {
                        startFrac = 0.441f;
                        endFrac = 0.096f;
                    } else {
                        startFrac = 0.067f;
                        endFrac = 0.026999999f;
                    }
                    float rise = (0.35f + 0.90f * hash(i, 3)) * ash * drawH * 0.34f;
                    float x = MathUtil.offsetWobble((float) Math.sin(1.7f * ash + i), drawH, 0.03f, lx + drawW * r);
                    float y = ly + drawH * (endFrac + (startFrac - endFrac) * hash(i, 2)) + rise;
                    // Alpha fades with age: saturate(1.35 - ash*0.62) reaches 0 at ash ≈ 2.18 s.
                    // Specks below 0.008 alpha are skipped.
                    float a = (0.45f + 0.55f * hash(i, 5)) * (opacity * 0.30f) * FadeEffect.saturate(1.35f - ash * 0.62f);
                    if (a <= 0.008f) continue;
                    float size = Math.max(1.0f, drawH * (0.008f + 0.010f * hash(i, 4)));
                    batch.setColor(ACCENT_AMBER.r, ACCENT_AMBER.g, ACCENT_AMBER.b, a);
                    pixel.draw(batch, x, y, size, size, false);
                }
                batch.setColor(Color.WHITE);
            }
        }

        batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // Stores the size in UiDraw's static design size, which render and the constructor read,
        // then rebuilds the projection from it.
        UiDraw.designWidth = width;
        UiDraw.designHeight = height;
        if (projection == null) projection = new Matrix4();
        float sw = UiDraw.designWidth > 0 ? UiDraw.designWidth : AppSupport.graphics.getWidth();
        float sh = UiDraw.designHeight > 0 ? UiDraw.designHeight : AppSupport.graphics.getHeight();
        projection.setToOrtho2D(0, 0, sw, sh);
    }

    @Override
    public void hide() {
        // Once the shader is released here, a later show falls back to the unshaded logo.
        dispose();
    }

    @Override
    public void dispose() {
        if (splashShader != null) {
            splashShader.dispose();
            splashShader = null;
            shaderReady = false;
        }
    }

    private void finish() {
        if (finished) return;
        finished = true;
        game.setScreen(nextScreen);
    }

    public static float progress(float t, float start, float end) {
        // An empty or reversed range acts as a step at end: progress(1, 2, 2) is 0 and progress(2,
        // 2, 2) is 1. Otherwise the fraction is clamped, e.g. progress(1.5, 1, 2) = 0.5.
        if (end <= start) return t >= end ? 1.0f : 0.0f;
        return FadeEffect.saturate((t - start) / (end - start));
    }

    public static float hash(int a, int b) {
        // Int overflow wraps in Java, so every input gives a defined result. The masked bits
        // divided by the mask yield a value in 0..1, always the same for the same (a, b).
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 16777215) / 16777215.0f;
    }
}
