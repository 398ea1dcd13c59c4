/*
 * Draws soft glows, graded outlines and tinted blurred rectangles around UI rectangles on the
 * given batch. The cheap effects stretch the single-pixel image into stacked rects. The richer
 * ones draw the shadowBlur image through a tint shader that getTintShader builds once and caches
 * in static fields. drawPulseGlow varies alpha and elevation over time and passes them to
 * drawShaderGlow, which draws two nine-patch frames or, with no shader, falls back to
 * drawGlowLayers. Every drawing method leaves the batch color white.
 */
package app.effects;

import app.editor.LayoutMath;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.core.Budget;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;

import app.util.MathUtil;

public final class UiEffects {

    /**
     * Cached result of getTintShader; null until the first successful build.
     */
    public static ShaderProgram tintShader;
    /**
     * Set once a build fails, so later calls return null at once instead of retrying.
     */
    public static boolean shaderFailed;
    public static final long startNanos = System.nanoTime();

    public static void drawGlow(float alpha, int x, int y, int w, int h, int elevation,
                                Color color, SpriteBatch batch) {
        // A null color draws nothing; otherwise the color's own alpha scales the caller's alpha.
        if (color == null) return;
        drawGlowLayers(batch, x, y, w, h, color.r, color.g, color.b, alpha * color.a, elevation);
    }

    /** A round glow of the given radius centred on (x, y): the shader rect drawShaderRect draws. */
    public static void drawGlow(float x, float y, float radius, float alpha, Color color, SpriteBatch batch) {
        drawShaderRect(x, y, radius, alpha, color, batch);
    }

    /** A soft drop shadow or glow around the rectangle (drawShaderGlow). */
    public static void drawShadow(SpriteBatch batch, int x, int y, int w, int h, float r, float g, float b, float alpha,
                                  int elevation) {
        drawShaderGlow(batch, x, y, w, h, r, g, b, alpha, elevation);
    }

    /** A pulsing soft glow (drawPulseGlow). */
    public static void drawSoftGlow(SpriteBatch batch, int x, int y, int w, int h, float r, float g, float b, float alpha,
                                    int elevation, float speed, float intensity) {
        drawPulseGlow(batch, x, y, w, h, r, g, b, alpha, elevation, speed, intensity);
    }

    /** drawGlow under the name the language screen calls it by. */
    public static void glow(float alpha, int x, int y, int w, int h, int elevation, Color color, SpriteBatch batch) {
        drawGlow(alpha, x, y, w, h, elevation, color, batch);
    }

    public static void drawGlowLayers(SpriteBatch batch, int x, int y, int w, int h, float r, float g, float b,
                                      float alpha, int elevation) {
        alpha = Curves.saturate(alpha);
        if (batch == null || alpha <= 0.004f || elevation <= 0 || w <= 0 || h <= 0) return;
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        // Every layer uses the same alpha, so overlaps build up: the rect itself is covered six
        // times and the outermost ring once, which fades the edge outward.
        float soft = alpha * 0.3f;
        int layers = 6;
        // Stacked translucent rects, widest first, fake a soft glow without a shader.
        for (int i = layers; i >= 1; i--) {
            // Integer division spreads the growth: elevation 12 gives 12, 10, 8, 6, 4, 2 pixels,
            // while elevation 3 gives 3, 2, 2, 1, 0, 0, the zeros raised to 1 by the max.
            int grow = Math.max(1, elevation * i / layers);
            batch.setColor(r, g, b, soft);
            pixel.drawAtSize(batch, x - grow, y - grow, w + grow * 2, h + grow * 2);
        }
        batch.setColor(Color.WHITE);
    }

    public static void drawShaderGlow(SpriteBatch batch, int x, int y, int w, int h,
                                      float r, float g, float b, float alpha, float elevation) {
        alpha = Curves.saturate(alpha);
        // The fade factor is applied before the cutoff test, so a fully faded glow is skipped.
        float finalAlpha = Curves.popFadeAmount() * alpha;
        if (batch == null || finalAlpha <= 0.004f || elevation <= 0 || w <= 0 || h <= 0) return;
        ShaderProgram shader = getTintShader();
        // Without the shader, the layered-rect glow stands in, with the elevation rounded to whole
        // pixels.
        if (shader == null) {
            drawGlowLayers(batch, x, y, w, h, r, g, b, finalAlpha, Math.round(elevation));
            return;
        }
        LazyTexture nine = ImageManager.getImage(ImageAssets.shadowBlur);
        if (nine == null) return;
        nine.ensureLoaded();
        // Each side must be at least 4 pixels so drawNinePatchFrame's 2-pixel centre strip,
        // starting one pixel before the midpoint, fits.
        if (nine.width < 4) return;
        nine.ensureLoaded();
        if (nine.height < 4) return;
        // Flushing first means whatever was already queued is drawn before the shader is switched.
        batch.flush();
        batch.setShader(shader);
        // A wide, faint frame sits under a narrow, stronger one: for elevation 10 and full alpha,
        // a 26-pixel band at 0.38 under a 10-pixel band at 0.72.
        drawNinePatchFrame(batch, nine, x, y, w, h, elevation * 2.6f, r, g, b, finalAlpha * 0.38f);
        drawNinePatchFrame(batch, nine, x, y, w, h, elevation, r, g, b, finalAlpha * 0.72f);
        batch.setColor(Color.WHITE);
        Curves.applyFade(batch);
    }

    public static void drawPulseGlow(SpriteBatch batch, int x, int y, int w, int h,
                                     float r, float g, float b, float alpha, int elevation,
                                     float speed, float intensity) {
        float nowSec = getElapsedSeconds();
        // Rescales by 2x - 1, so a pulse of 0 to 1 swings from -1 to 1.
        float pulse = Curves.pulse(nowSec, speed) * 2f - 1f;
        intensity = Curves.saturate(intensity);
        float pulseAlpha = LayoutMath.scaleAffine(intensity, pulse, 1f, alpha);
        // With intensity 1 and elevation 10, the elevation ranges from 6.6 at pulse -1 to 13.4 at
        // pulse 1, never below 1.
        float pulseElevation = Math.max(1f, (intensity * 0.34f * pulse + 1f) * elevation);
        drawShaderGlow(batch, x, y, w, h, r, g, b, pulseAlpha, pulseElevation);
    }

    public static void drawOutline(float alpha, int x, int y, int w, int h, int weight,
                                   Color color, SpriteBatch batch) {
        if (batch == null || color == null || w <= 0 || h <= 0) return;
        float finalAlpha = Curves.saturate(color.a * alpha);
        if (finalAlpha <= 0.004f) return;
        int maxWeight = Math.max(1, weight);
        // Skipped when the bands would meet across the rect: weight 3 needs both sides larger than
        // 6.
        if (maxWeight * 2 >= h || maxWeight * 2 >= w) return;
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        for (int i = 0; i < maxWeight; i++) {
            // Alpha falls linearly inward: for weight 4 the rings get 1, 0.75, 0.5 and 0.25 of it.
            float band = 1f - (float) i / (float) maxWeight;
            batch.setColor(color.r, color.g, color.b, band * finalAlpha);
            pixel.drawAtSize(batch, x + i, y + i, w - 2 * i, 1);
            pixel.drawAtSize(batch, x + i, MathUtil.offsetIndex(y, h, i, 1), w - 2 * i, 1);
            pixel.drawAtSize(batch, x + i, y + i, 1, h - 2 * i);
            pixel.drawAtSize(batch, MathUtil.offsetIndex(x, w, i, 1), y + i, 1, h - 2 * i);
        }
        batch.setColor(Color.WHITE);
    }

    // Draws the corners and stretched edges of a nine-patch around the rect, leaving the inside empty.
    public static void drawNinePatchFrame(SpriteBatch batch, LazyTexture nine, int x, int y, int w, int h,
                                          float elevation, float r, float g, float b, float alpha) {
        if (elevation <= 0f) return;
        nine.ensureLoaded();
        int tw = nine.width;
        nine.ensureLoaded();
        int th = nine.height;
        // Halving splits the texture into corner quadrants; the right and bottom pieces take tw -
        // cw and th - ch, so odd sizes lose no pixel.
        int cw = tw / 2;
        int ch = th / 2;
        // Dividing by 0.64 brightens before clamping: 0.72 becomes 1.125 and clamps to 1, while
        // 0.38 becomes about 0.59.
        alpha /= 0.64f;
        alpha = Curves.saturate(alpha);
        batch.setColor(r, g, b, alpha);
        nine.drawSubRegion(x - elevation, y - elevation, elevation, elevation, 0, 0, cw, ch, batch);
        nine.drawSubRegion(x + w, y - elevation, elevation, elevation, cw, 0, tw - cw, ch, batch);
        nine.drawSubRegion(x - elevation, y + h, elevation, elevation, 0, ch, cw, th - ch, batch);
        nine.drawSubRegion(x + w, y + h, elevation, elevation, cw, ch, tw - cw, th - ch, batch);
        // Edges stretch a 2-pixel strip from the texture centre along the full side, keeping the
        // blur profile across the edge.
        nine.drawSubRegion(x, y - elevation, w, elevation, cw - 1, 0, 2, ch, batch);
        nine.drawSubRegion(x, y + h, w, elevation, cw - 1, ch, 2, th - ch, batch);
        nine.drawSubRegion(x - elevation, y, elevation, h, 0, ch - 1, cw, 2, batch);
        nine.drawSubRegion(x + w, y, elevation, h, cw, ch - 1, tw - cw, 2, batch);
    }

    public static void drawShaderRect(float x, float y, float radius, float alpha, Color color, SpriteBatch batch) {
        if (batch == null || color == null || radius <= 1f) return;
        alpha = Curves.saturate(alpha * color.a);
        float finalAlpha = Curves.popFadeAmount() * alpha;
        if (finalAlpha <= 0.004f) return;
        ShaderProgram shader = getTintShader();
        // Unlike drawShaderGlow, there is no fallback: without the shader nothing is drawn.
        if (shader == null) return;
        LazyTexture nine = ImageManager.getImage(ImageAssets.shadowBlur);
        batch.flush();
        batch.setShader(shader);
        batch.setColor(color.r, color.g, color.b, finalAlpha);
        // The square of side 2r is centred on (x, y), so x and y name the centre, not a corner.
        float size = radius * 2f;
        nine.draw(batch, x - radius, y - radius, size, size, true);
        batch.setColor(Color.WHITE);
        Curves.applyFade(batch);
    }

    public static void drawShaderRoundRect(float x, float y, float w, float h, float alpha, float r, Color color, SpriteBatch batch) {
        if (batch == null || color == null || w <= 0f || h <= 0f) return;
        alpha = Curves.saturate(color.a * alpha);
        float finalAlpha = Curves.popFadeAmount() * alpha;
        if (finalAlpha <= 0.004f) return;
        ShaderProgram shader = getTintShader();
        if (shader == null) return;
        LazyTexture nine = ImageManager.getImage(ImageAssets.shadowBlur);
        if (nine == null) return;
        batch.flush();
        batch.setShader(shader);
        batch.setColor(color.r, color.g, color.b, finalAlpha);
        // The image grows by r on every side: a 100 by 40 rect with r 8 draws 116 by 56 from (x -
        // 8, y - 8).
        nine.draw(batch, x - r, y - r, w + 2f * r, h + 2f * r, true);
        batch.setColor(Color.WHITE);
        Curves.applyFade(batch);
    }

    public static float getElapsedSeconds() {
        // Nanoseconds to seconds: 2,500,000,000 elapsed gives 2.5.
        return (System.nanoTime() - startNanos) / 1_000_000_000f;
    }

    // Lazily compiles a shader that keeps the texture's alpha but paints it in the vertex color.
    public static ShaderProgram getTintShader() {
        // Returns the cached value unchanged once built, or null when an earlier build failed.
        ShaderProgram s = tintShader;
        if (s == null && !shaderFailed) {
            String vert =
                    "attribute vec4 a_position;\n" +
                            "attribute vec4 a_color;\n" +
                            "attribute vec2 a_texCoord0;\n" +
                            "uniform mat4 u_projTrans;\n" +
                            "varying vec4 v_color;\n" +
                            "varying vec2 v_texCoords;\n" +
                            "void main() {\n" +
                            "   v_color = a_color;\n" +
                            "   v_texCoords = a_texCoord0;\n" +
                            "   gl_Position = u_projTrans * a_position;\n" +
                            "}\n";
            // The GL_ES guard supplies the default float precision that GLSL ES fragment shaders
            // require, leaving desktop GLSL untouched.
            String frag =
                    "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
                            "varying vec4 v_color;\n" +
                            "varying vec2 v_texCoords;\n" +
                            "uniform sampler2D u_texture;\n" +
                            "void main() {\n" +
                            "   float a = texture2D(u_texture, v_texCoords).a;\n" +
                            "   gl_FragColor = vec4(v_color.rgb, a * v_color.a);\n" +
                            "}\n";
            s = new ShaderProgram(vert, frag);
            // On failure the message is logged, the object disposed and the flag set, so no later
            // call rebuilds.
            if (!s.isCompiled()) {
                Budget.platformConfig.log("UiFx", "tint shader failed: " + s.getLog());
                s.dispose();
                shaderFailed = true;
                return null;
            }
            tintShader = s;
        }
        return s;
    }
}
