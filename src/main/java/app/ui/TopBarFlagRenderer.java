/*
 * Draws the selected image as a waving flag. Each draw call finds the selected image, sizes it and
 * turns it into a smaller baked texture, kept until the image or target size changes. It then
 * fills shared static grids with a wave-deformed mesh and sends three vertex batches: a drop
 * shadow, the cloth with a fading border, and an optional shading overlay on the same mesh.
 * setActiveIndex restarts a 0.6 second fade-in and drops the baked resources.
 */
package app.ui;

import app.core.AppSupport;
import app.effects.FadeEffect;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.Easing;
import app.editor.Metrics;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import app.util.MathUtil;

import java.util.Arrays;

public final class TopBarFlagRenderer {

    /**
     * Fixed at construction; draw measures the wave animation's elapsed seconds from here.
     */
    public final long startTime;
    public int activeIndex = -1;
    /**
     * Reset by setActiveIndex and read by draw to time the 0.6 second switch transition.
     */
    public long switchTime;

    /**
     * The loaded texture the current bake was made from; draw compares it with the live texture to
     * detect a change that needs a rebake.
     */
    public Texture sourceTexture;
    public Texture bakedTexture;
    /**
     * Owned by this renderer together with bakedTexture, which wraps it; both are disposed in
     * clearCache.
     */
    public Pixmap bakedPixmap;
    public int bakedWidth;
    public int bakedHeight;
    // Set once a bake attempt fails or is not possible, so the raw texture is drawn without
    // retrying every frame until the flag or its baked size changes.
    public boolean bakeFailed;

    private static final int MIN_SEGMENTS = 8;
    private static final int MAX_SEGMENTS = 40;

    /**
     * These arrays are static and shared by every instance: draw fills them and buildEdgeVertices
     * reads them, so one draw must finish before another starts. Each holds one entry per column
     * boundary, up to MAX_SEGMENTS + 1.
     */
    public static final float[] xPositions = new float[MAX_SEGMENTS + 1];
    public static final float[] progress = new float[MAX_SEGMENTS + 1];
    /**
     * Column-major grid of vertical positions: column i (0..segments) across the flag, row j
     * (0..10) down it, stored at i * 11 + j.
     */
    public static final float[] gridValues = new float[(MAX_SEGMENTS + 1) * 11];
    public static final float[] topColors = new float[MAX_SEGMENTS + 1];
    public static final float[] bottomColors = new float[MAX_SEGMENTS + 1];
    /**
     * Not final, because draw replaces it with a larger array when a frame needs more floats than
     * it holds.
     */
    public static float[] vertices = new float[3200];

    public TopBarFlagRenderer() {
        startTime = System.nanoTime();
        switchTime = startTime;
    }

    /**
     * Selecting the index already active does nothing, so the fade-in is not restarted. Otherwise
     * the transition clock restarts and the old bake is released so the next draw rebakes.
     */
    public void setActiveIndex(int index) {
        if (index == activeIndex) return;
        activeIndex = index;
        switchTime = System.nanoTime();
        clearCache();
        bakeFailed = false;
    }

    /**
     * Uses the same rule as draw: width over height, never below 1, and 1.5 when the height is not
     * positive. Returns 0 when nothing is selected or the image has no texture.
     */
    public float getAspectRatio() {
        if (activeIndex < 0) return 0;
        LazyTexture source = ImageManager.getImage(activeIndex);
        if (source == null) return 0;
        source.ensureLoaded();
        if (source.texture == null) return 0;
        source.ensureLoaded();
        float aspect;
        if (source.height > 0) {
            source.ensureLoaded();
            float sourceWidth = source.width;
            source.ensureLoaded();
            aspect = sourceWidth / source.height;
        } else {
            aspect = 1.5f;
        }
        return Math.max(1f, aspect);
    }

    public static float gridValue(int i, int j) {
        return gridValues[i * 11 + j];
    }

    /**
     * Rounds, then clamps to 0..255, e.g. 255.6 gives 256, which is clamped to 255, and -0.4
     * rounds to 0.
     */
    public static int clampByte(double value) {
        long rounded = Math.round(value);
        if (rounded < 0) return 0;
        if (rounded > 255) return 255;
        return (int) rounded;
    }

    // Area-averages an RGBA8888 pixmap down to (dstW x dstH). Colors are weighted by each source
    // pixel's alpha so transparent pixels do not darken the result; the output alpha is the
    // area-weighted mean alpha.
    public static Pixmap downscalePixmap(Pixmap src, int dstW, int dstH) {
        Pixmap s = src;
        int srcW = s.getWidth();
        int srcH = s.getHeight();
        Pixmap dst = new Pixmap(dstW, dstH, Format.RGBA8888);
        dst.setBlending(Blending.None);
        // Each destination pixel covers a scaleX by scaleY box of source pixels. Source pixels
        // partly inside the box count by the fraction of their area that overlaps.
        float scaleX = srcW / (float) dstW;
        float scaleY = srcH / (float) dstH;
        for (int dy = 0; dy < dstH; dy++) {
            float y0 = dy * scaleY;
            float y1 = y0 + scaleY;
            int sy0 = (int) y0;
            // ceil takes in a partly covered last row, and the min keeps it inside the source.
            int sy1 = Math.min(srcH, (int) Math.ceil(y1));
            for (int dx = 0; dx < dstW; dx++) {
                float x0 = dx * scaleX;
                float x1 = x0 + scaleX;
                int sx0 = (int) x0;
                int sx1 = Math.min(srcW, (int) Math.ceil(x1));
                // Example, 3x1 to 2x1, scaleX 1.5: dest pixel 0 covers source 0 fully (weight 1)
                // and source 1 half (weight 0.5). With source 0 opaque red and source 1 fully
                // transparent, red = 255*1*1/1 = 255 and alpha = 1/1.5*255 = 170.
                double productWeightSum = 0, colorWeightSum = 0, redWeightedSum = 0;
                double greenWeightedSum = 0, blueWeightedSum = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    float heightWeight = Math.min(sy + 1f, y1) - Math.max(sy, y0);
                    if (heightWeight <= 0) continue;
                    for (int sx = sx0; sx < sx1; sx++) {
                        float widthWeight = Math.min(sx + 1f, x1) - Math.max(sx, x0);
                        if (widthWeight <= 0) continue;
                        double areaWeight = widthWeight * heightWeight;
                        int pixel = s.getPixel(sx, sy);
                        // Pixels are read as RGBA8888 ints: red in the top byte, alpha in the
                        // lowest.
                        double alpha = (pixel & 0xFF) / 255.0;
                        redWeightedSum = (pixel >>> 24 & 0xFF) * alpha * areaWeight + redWeightedSum;
                        greenWeightedSum = (pixel >>> 16 & 0xFF) * alpha * areaWeight + greenWeightedSum;
                        colorWeightSum += areaWeight;
                        productWeightSum = alpha * areaWeight + productWeightSum;
                        blueWeightedSum = (pixel >>> 8 & 0xFF) * alpha * areaWeight + blueWeightedSum;
                    }
                }
                int outputPixel;
                if (productWeightSum > 0 && colorWeightSum > 0) {
                    int avgRed = clampByte(redWeightedSum / productWeightSum);
                    int avgGreen = clampByte(greenWeightedSum / productWeightSum);
                    int avgBlue = clampByte(blueWeightedSum / productWeightSum);
                    int avgAlpha = clampByte(productWeightSum / colorWeightSum * 255.0);
                    outputPixel = avgRed << 24 | avgGreen << 16 | avgBlue << 8 | avgAlpha;
                } else {
                    outputPixel = 0;
                }
                dst.drawPixel(dx, dy, outputPixel);
            }
        }
        return dst;
    }

    /**
     * Only the baked texture and pixmap are disposed. The source texture belongs to the loaded
     * image, so it is only forgotten here.
     */
    public void clearCache() {
        if (bakedTexture != null) {
            bakedTexture.dispose();
            bakedTexture = null;
        }
        if (bakedPixmap != null) {
            bakedPixmap.dispose();
            bakedPixmap = null;
        }
        sourceTexture = null;
        bakedHeight = 0;
        bakedWidth = 0;
    }

    // Wave phase at a point along the flag (progress) and down it (offsetRatio).
    public static float wavePhase(float progress, float offsetRatio, float offset) {
        // Phase falls behind further down the flag (larger offsetRatio) and less at the free end.
        // Example: progress 1, offsetRatio 1 gives (1 - 1 * 1.35 * 0.3) = 0.595 before scaling and
        // adding offset. At progress 0 and offsetRatio 0 it is just offset.
        return (progress - (0.65f * progress + 0.35f) * ((offsetRatio * 0.35f * offsetRatio + offsetRatio) * 0.3f))
                * 10.053097f + offset;
    }

    // Writes one quad (x, y, color, u, v per corner) into vertices at p and returns the next offset.
    public static int putQuad(int p, float x1, float y1, float c1, float u1, float v1, float x2, float y2, float c2, float u2, float v2, float x3, float y3, float c3, float u3, float v3, float x4, float y4, float c4, float u4, float v4) {
        vertices[p++] = x1; vertices[p++] = y1; vertices[p++] = c1; vertices[p++] = u1; vertices[p++] = v1;
        vertices[p++] = x2; vertices[p++] = y2; vertices[p++] = c2; vertices[p++] = u2; vertices[p++] = v2;
        vertices[p++] = x3; vertices[p++] = y3; vertices[p++] = c3; vertices[p++] = u3; vertices[p++] = v3;
        vertices[p++] = x4; vertices[p++] = y4; vertices[p++] = c4; vertices[p++] = u4; vertices[p++] = v4;
        return p;
    }

    // Builds the cloth mesh plus a thin border that fades from the top colors to the bottom colors
    // around it; returns the number of floats written.
    public static int buildEdgeVertices(int segments) {
        int p = 0;
        int s;
        float t0, t1, x0, x1, tc0, tc1, bc0, bc1;
        // Border width is one density-scaled unit but never thinner than 0.75.
        float thickness = Math.max(0.75f, Metrics.dp(1f));
        for (s = 1; s <= segments; s++) {
            int j = s - 1;
            t0 = progress[j]; t1 = progress[s];
            tc0 = topColors[j]; tc1 = topColors[s];
            bc0 = bottomColors[j]; bc1 = bottomColors[s];
            x0 = xPositions[j]; x1 = xPositions[s];
            // Ten cloth quads per column strip. u follows progress across the flag and v follows
            // the row, so the texture stretches over the whole grid.
            for (int k = 1; k <= 10; k++) {
                float prevU = (k - 1) / 10f, u = k / 10f;
                p = putQuad(p, x0, gridValue(j, k-1), tc0, t0, prevU, x0, gridValue(j, k), tc0, t0, u, x1, gridValue(s, k), tc1, t1, u, x1, gridValue(s, k-1), tc1, t1, prevU);
            }
            float edgeThickness = gridValue(j, 0) - thickness;
            float midThickness = gridValue(s, 0) - thickness;
            float farThickness = gridValue(j, 10) + thickness;
            float thicknessTop = gridValue(s, 10) + thickness;
            // Border strips above row 0 and below row 10 use v 0 and 1, which repeats the
            // texture's edge rows. Their outer vertices take the bottom colors, so the strip fades
            // outward.
            p = putQuad(p, x0, edgeThickness, bc0, t0, 0, x0, gridValue(j, 0), tc0, t0, 0, x1, gridValue(s, 0), tc1, t1, 0, x1, midThickness, bc1, t1, 0);
            p = putQuad(p, x0, gridValue(j, 10), tc0, t0, 1, x0, farThickness, bc0, t0, 1, x1, thicknessTop, bc1, t1, 1, x1, gridValue(s, 10), tc1, t1, 1);
        }
        float firstThickness = gridValue(0, 0) - thickness;
        float firstMiddleThickness = gridValue(0, 10) + thickness;
        float lastThickness = gridValue(segments, 0) - thickness;
        float lastMiddleThickness = gridValue(segments, 10) + thickness;
        t0 = progress[0]; t1 = progress[segments];
        tc0 = topColors[0]; bc0 = bottomColors[0]; tc1 = topColors[segments]; bc1 = bottomColors[segments];
        x0 = xPositions[0]; x1 = xPositions[segments];
        float outerX0 = x0 - thickness;
        float outerX1 = x1 + thickness;
        // Left and right border columns, ten quads each, placed thickness beyond the first and
        // last column boundaries.
        for (s = 1; s <= 10; s++) {
            int j = s - 1;
            float prevV = j / 10f, vv = s / 10f;
            p = putQuad(p, outerX0, gridValue(0, j), bc0, t0, prevV, outerX0, gridValue(0, s), bc0, t0, vv, x0, gridValue(0, s), tc0, t0, vv, x0, gridValue(0, j), tc0, t0, prevV);
            p = putQuad(p, x1, gridValue(segments, j), tc1, t1, prevV, x1, gridValue(segments, s), tc1, t1, vv, outerX1, gridValue(segments, s), bc1, t1, vv, outerX1, gridValue(segments, j), bc1, t1, prevV);
        }
        // Four corner quads close the gaps between the side borders and the top and bottom ones.
        // In total 12 * segments + 24 quads, e.g. 8 segments give 120 quads, or 2400 floats.
        p = putQuad(p, outerX0, firstThickness, bc0, t0, 0, outerX0, gridValue(0, 0), bc0, t0, 0, x0, gridValue(0, 0), tc0, t0, 0, x0, firstThickness, bc0, t0, 0);
        p = putQuad(p, outerX0, gridValue(0, 10), bc0, t0, 1, outerX0, firstMiddleThickness, bc0, t0, 1, x0, firstMiddleThickness, bc0, t0, 1, x0, gridValue(0, 10), tc0, t0, 1);
        p = putQuad(p, x1, lastThickness, bc1, t1, 0, x1, gridValue(segments, 0), tc1, t1, 0, outerX1, gridValue(segments, 0), bc1, t1, 0, outerX1, lastThickness, bc1, t1, 0);
        p = putQuad(p, x1, gridValue(segments, 10), tc1, t1, 1, x1, lastMiddleThickness, bc1, t1, 1, outerX1, lastMiddleThickness, bc1, t1, 1, outerX1, gridValue(segments, 10), bc1, t1, 1);
        return p;
    }

    public void draw(SpriteBatch batch, int x, int y, int size, float flutter, float yOffset) {
        // Both clocks are read before the early returns, so the animation stays tied to wall time
        // even when nothing is drawn.
        float elapsed = (System.nanoTime() - startTime) / 1000000000f;
        float transitionElapsed = (System.nanoTime() - switchTime) / 1000000000f;

        if (activeIndex < 0) return;
        LazyTexture selected = ImageManager.getImage(activeIndex);
        if (selected == null) return;
        selected.ensureLoaded();
        if (selected.texture == null) return;

        float baseHeight = size;
        // Width is capped at 1.6 times the size, shrinking the height to keep the aspect. Example,
        // size 20: aspect 2 wants width 40, over 32, so the flag is 32 by 16. Aspect 1.2 gives 24
        // by 20.
        int maxFlagWidth = Math.round(baseHeight * 1.6f);
        selected.ensureLoaded();
        float aspect;
        if (selected.height > 0) {
            selected.ensureLoaded();
            float sourceWidth = selected.width;
            selected.ensureLoaded();
            aspect = sourceWidth / selected.height;
        } else {
            aspect = 1.5f;
        }
        float flagAspect = Math.max(1f, aspect);
        float flagWidth = baseHeight * flagAspect;
        float widthLimit = maxFlagWidth;
        float flagHeight;
        if (flagWidth > widthLimit) {
            flagHeight = widthLimit / flagAspect;
            flagWidth = widthLimit;
        } else {
            flagHeight = baseHeight;
        }

        selected.ensureLoaded();
        Texture source = selected.texture;
        // Ratio of backbuffer pixels to logical pixels, at least 1, and 1 when graphics are
        // unavailable or report a non-positive width.
        float hiDPIscale = AppSupport.graphics == null || AppSupport.graphics.getWidth() <= 0 ? 1f
                : Math.max(1f, AppSupport.graphics.getBackBufferWidth() / (float) AppSupport.graphics.getWidth());
        int desiredWidth = MathUtil.roundQuotientOffset(flagWidth, hiDPIscale, 1);
        int desiredHeight = MathUtil.roundQuotientOffset(flagHeight, hiDPIscale, 1);

        // Rebake when the image's texture changed or the existing bake's size no longer matches
        // the wanted size, which is capped at the source size because the bake only ever shrinks.
        if (sourceTexture != source || (bakedTexture != null &&
                (bakedWidth != Math.min(desiredWidth, source.getTextureData().getWidth()) ||
                        bakedHeight != Math.min(desiredHeight, source.getTextureData().getHeight())))) {
            clearCache();
            bakeFailed = false;
        }
        if (bakedTexture == null && !bakeFailed) {
            Pixmap preBake = null;
            boolean ownsPreBake = false;
            try {
                TextureData data = source.getTextureData();
                // Pixels come from the texture's file, loaded here and owned, or from a live
                // in-memory pixmap, which is only borrowed and not disposed below.
                if (data instanceof FileTextureData && ((FileTextureData) data).getFileHandle() != null
                        && ((FileTextureData) data).getFileHandle().exists()) {
                    preBake = new Pixmap(((FileTextureData) data).getFileHandle());
                    ownsPreBake = true;
                } else if (data instanceof PixmapTextureData && ((PixmapTextureData) data).consumePixmap() instanceof Pixmap
                        && !((PixmapTextureData) data).consumePixmap().isDisposed()) {
                    preBake = ((PixmapTextureData) data).consumePixmap();
                }

                // With no readable pixels the raw texture is drawn instead.
                if (preBake == null) {
                    bakeFailed = true;
                } else {
                    Pixmap prePixels = preBake;
                    int bakeWidth = Math.min(desiredWidth, prePixels.getWidth());
                    int bakeHeight = Math.min(desiredHeight, prePixels.getHeight());
                    // An RGBA8888 copy with blending off keeps source alpha exactly, which the
                    // notch test and the downscale both rely on.
                    Pixmap bigPixmap = new Pixmap(prePixels.getWidth(), prePixels.getHeight(), Format.RGBA8888);
                    Pixmap pixels = bigPixmap;
                    Pixmap scaled;
                    try {
                        bigPixmap.setBlending(Blending.None);
                        bigPixmap.drawPixmap(preBake, 0, 0);
                        int width = pixels.getWidth();
                        int height = pixels.getHeight();
                        // Example, 64 by 40: the notch may be at most 4 pixels (limit 5, and
                        // reaching the limit is rejected).
                        int cornerLimit = Math.max(1, Math.min(width, height) / 8);
                        // A fully transparent square notch at a corner is filled with the colors of
                        // the column just past it.
                        for (int corner = 0; corner < 4; corner++) {
                            boolean flipX = corner == 1 || corner == 3;
                            boolean flipY = corner == 2 || corner == 3;
                            int stepX = flipX ? -1 : 1;
                            int stepY = flipY ? -1 : 1;
                            int cornerX = flipX ? width - 1 : 0;
                            int cornerY = flipY ? height - 1 : 0;
                            int notch = 0;
                            // Counts fully transparent pixels along the corner's own row, moving
                            // inward.
                            while (notch < cornerLimit
                                    && (pixels.getPixel(stepX * notch + cornerX, cornerY) & 0xff) == 0) {
                                notch++;
                            }
                            if (notch == 0 || notch >= cornerLimit) continue;
                            int edgeX = stepX * notch + cornerX;
                            if ((pixels.getPixel(edgeX, cornerY) & 0xff) == 0) continue;
                            // A notch counts only when the pixel past it on the row and the pixel
                            // at the same depth on the corner column are both non-transparent, and
                            // the whole square is transparent.
                            if ((pixels.getPixel(cornerX, stepY * notch + cornerY) & 0xff) == 0) continue;
                            boolean clear = true;
                            for (int row = 0; row < notch && clear; row++) {
                                for (int col = 0; col < notch; col++) {
                                    if ((pixels.getPixel(stepX * col + cornerX, stepY * row + cornerY) & 0xff) != 0) {
                                        clear = false;
                                        break;
                                    }
                                }
                            }
                            if (clear) {
                                for (int row = 0; row < notch; row++) {
                                    int rowY = stepY * row + cornerY;
                                    int fill = pixels.getPixel(edgeX, rowY);
                                    for (int col = 0; col < notch; col++) {
                                        bigPixmap.drawPixel(stepX * col + cornerX, rowY, fill);
                                    }
                                }
                            }
                        }
                        scaled = downscalePixmap(bigPixmap, bakeWidth, bakeHeight);
                    } finally {
                        bigPixmap.dispose();
                    }
                    bakedPixmap = scaled;
                    // Filter and wrap modes are set to 2 for both axes.
                    bakedTexture = new Texture(new PixmapTextureData(scaled, null, false, false, true));
                    bakedTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    bakedTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    // Recording the source and size lets the check above reuse this bake on later
                    // frames.
                    sourceTexture = source;
                    bakedWidth = bakeWidth;
                    bakedHeight = bakeHeight;
                }
            } catch (RuntimeException e) {
                clearCache();
                bakeFailed = true;
                if (AppSupport.platformConfig != null) {
                    AppSupport.platformConfig.error("TopBarFlag", "flag bake failed, drawing the texture as it is", e);
                }
            } finally {
                // Only a pixmap loaded from file here is disposed. A borrowed one stays with its
                // texture data.
                if (ownsPreBake && preBake != null) preBake.dispose();
            }
        }
        Texture source2 = bakedTexture != null ? bakedTexture : source;
        // Transition progress over 0.6 seconds since the last switch. It shapes the width, alpha
        // and border fade.
        float switchProgress = FadeEffect.smooth(FadeEffect.clamp01(transitionElapsed / 0.6f));
        float targetWidth = Easing.scaleAffine(switchProgress, 0.9f, 0.1f, flagWidth);
        float targetAlpha = MathUtil.lerpBlend(1f, switchProgress, 1.7f, 1f);
        float flutterAmplitude = targetAlpha * (1f + 0.3f * FadeEffect.clamp01(flutter));
        float uiScale = Metrics.dp(1f);
        float targetY = MathUtil.lerpBlend(baseHeight, flagHeight, 0.5f,
                Math.round(FadeEffect.clamp01(yOffset) * uiScale) + y);
        // Once 0.6 seconds have passed, the border fade below uses exactly 1.
        if (!(transitionElapsed < 0.6f)) switchProgress = 1f;
        float topBarWidth = Math.max(2f, Metrics.dp(3f));
        // About one segment per max(2, dp(3)) of width, clamped to 8..40. Example: width 60 with
        // dp(3) = 3 gives 20 segments.
        int segments = Math.max(MIN_SEGMENTS, Math.min(MAX_SEGMENTS, Math.round(targetWidth / topBarWidth)));
        // Quad count is segments for the shadow, 12 * segments + 24 for buildEdgeVertices, and 20
        // floats each. The larger of the two fits under this bound.
        int vertexCount = (segments * 2 + segments * 10 + 24) * 20;
        if (vertices.length < vertexCount) vertices = new float[vertexCount];

        // A slow sine in -1..1 that drives the wave amplitude and the overlay shading.
        float surfaceVibration = (float) Math.sin(1.5079645f * elapsed);
        float amplitude = Easing.scaleAffine(surfaceVibration, 0.25f, 1f, Metrics.dp(4.056f) * flutterAmplitude);
        // Wave phase offset swings between about 0.588 and 1.212 over time.
        float phase = (float) Math.sin(1.0555751f * elapsed + 0.6f) * 0.312f + 0.9f;
        float crestHeight = Metrics.dp(0.936f) * flutterAmplitude;
        float thickness = Metrics.dp(1.6f);
        float edgeFade = 0.25f + 0.75f * switchProgress;

        for (int i = 0; i <= segments; i++) {
            float ratio = i / (float) segments;
            // Grows from 0.25 at the first column to 1 at the last, so wave depth builds toward
            // the free end.
            float thicknessRate = (float) Math.pow(ratio, 1.1) * 0.75f + 0.25f;
            // The ratio factor makes the warp zero at the first column.
            float warp = crestHeight * ratio
                    * (float) Math.sin((2.4f * ratio - 0.42f * elapsed) * 6.2831855f + 1.3f);
            xPositions[i] = x + ratio * targetWidth
                    - MathUtil.scaleAffine((float) Math.cos(wavePhase(ratio, 0.5f, phase)),
                    0.5f, 0.5f, 0.45f * amplitude * ratio);
            progress[i] = ratio;
            for (int j = 0; j <= 10; j++) {
                float vRatio = j / 10f;
                float stretch = 0.6f + 0.4f * vRatio;
                float localThickness = (0.8f + 0.4f * vRatio) * thicknessRate *
                        (float) Math.sin(wavePhase(ratio, vRatio, phase));
                // Each grid point is its row's share of the height plus the vertical offset,
                // pushed by the wave and warp. The thickness * ratio^2 term sags the far end more,
                // and lower rows more.
                gridValues[i * 11 + j] = stretch * (thickness * ratio * ratio)
                        + (vRatio * flagHeight + targetY - amplitude * localThickness + warp);
            }
        }

        LazyTexture whiteImage = ImageManager.getImage(ImageAssets.pixelImage);
        whiteImage.ensureLoaded();
        Texture whiteRegion = whiteImage.texture;
        // Shadow opacity follows the border fade, reaching 0.32 when the transition ends.
        float shadowOpacity = edgeFade * 0.32f;
        float shadowColor = Color.toFloatBits(0f, 0f, 0f, shadowOpacity);
        // Drop shadow offset from the cloth to the right and down.
        float shadowOffsetX = Metrics.dp(3f);
        float shadowOffsetY = Metrics.dp(2f);

        int verticesAdded = 0;
        for (int i = 1; i <= segments; i++) {
            int j = i - 1;
            // One quad per strip using only rows 0 and 10. Sampling the white pixel at its center
            // (0.5, 0.5) makes the color come only from the vertex color.
            verticesAdded = putQuad(verticesAdded, xPositions[j] + shadowOffsetX, gridValue(j, 0) + shadowOffsetY, shadowColor, 0.5f, 0.5f,
                    xPositions[j] + shadowOffsetX, gridValue(j, 10) + shadowOffsetY, shadowColor, 0.5f, 0.5f,
                    xPositions[i] + shadowOffsetX, gridValue(i, 10) + shadowOffsetY, shadowColor, 0.5f, 0.5f,
                    xPositions[i] + shadowOffsetX, gridValue(i, 0) + shadowOffsetY, shadowColor, 0.5f, 0.5f);
        }
        batch.draw(whiteRegion, vertices, 0, verticesAdded);

        // Cloth vertices are white at the fade alpha and the border's outer edge is fully
        // transparent, so the border fades out.
        float topColor = Color.toFloatBits(1f, 1f, 1f, edgeFade);
        float bottomColor = Color.toFloatBits(1f, 1f, 1f, 0f);
        Arrays.fill(topColors, 0, segments + 1, topColor);
        Arrays.fill(bottomColors, 0, segments + 1, bottomColor);
        batch.draw(source2, vertices, 0, buildEdgeVertices(segments));

        LazyTexture volumeImage = ImageManager.getImage(ImageAssets.flagVolumeIcon);
        if (volumeImage != null) {
            volumeImage.ensureLoaded();
            if (volumeImage.texture != null) {
                // Shade ranges from 0.84 to 1 times edgeFade as the vibration moves. The bottom
                // colors stay transparent.
                float shade = Math.min(1f, edgeFade * (0.92f + 0.08f * surfaceVibration));
                Arrays.fill(topColors, 0, segments + 1, Color.toFloatBits(1f, 1f, 1f, shade));
                volumeImage.ensureLoaded();
                // The mesh is rebuilt because the top colors changed, and the overlay is drawn on
                // the same shape as the cloth.
                batch.draw(volumeImage.texture, vertices, 0, buildEdgeVertices(segments));
            }
        }
    }
}
