/*
 * Builds and draws a glowing overlay for a set of selected map cells. Each cell is a packed long
 * with x in the high 32 bits and y in the low 32 bits. updateSelection turns the selection into an
 * alpha mask bitmap and texture. It either rebuilds the mask fully or patches only the rectangle
 * that onCellTouched marked since the last update, then keeps the territory renderer's cell
 * classification in step. drawOverlay reads that texture: it tries the territory renderer with a
 * lazily compiled overlay shader, and when that path is unavailable, throws or declines, it draws
 * the visible part of the mask with the standalone mask shader. onCellTouched records dirty bounds
 * and counts, updateSelection consumes and clears them, and reset or dispose release the bitmap,
 * texture and shaders.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.core.Budget;
import app.core.LongList;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.MathUtil;
import app.util.ScalarOps;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntSet;

/**
 * Draws the paint selection as a pulsing glow (optionally with a dashed
 * lattice) from an alpha coverage mask of the selected map cells. When a
 * territory renderer is ready the selection is drawn through it; otherwise a
 * standalone mask shader draws the visible part of the mask.
 */
public final class PaintSelectionOverlay implements Disposable {

    /**
     * Vertex shader for the fallback path: it forwards vertex colour and texture coordinates and
     * transforms the position by u_projTrans; the mask fragment shader uses v_color.a as its alpha
     * multiplier.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoords;\n" +
            "void main() {\n" +
            "    v_color = a_color;\n" +
            "    v_texCoords = a_texCoord0;\n" +
            "    gl_Position = u_projTrans * a_position;\n" +
            "}";

    // Fallback fragment shader: coverage comes from the mask's alpha, the glow
    // and the optional lattice are computed in map coordinates.
    private static final String MASK_SHADER =
            "#ifdef GL_ES\n"
            + "#extension GL_OES_standard_derivatives : enable\n"
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "#endif\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform vec2 u_maskOrigin;\n"
            + "uniform vec2 u_maskSize;\n"
            + "uniform vec3 u_glowColor;\n"
            + "uniform float u_time;\n"
            + "uniform float u_fillAlpha;\n"
            + "uniform float u_rimAlpha;\n"
            + "uniform float u_lattice;\n"
            + "const float CELL = 20.0;\n"
            + "const float DASH_MID = 10.0;\n"
            + "const float DASH_HALF = 4.0;\n"
            + "const float STROKE = 1.3;\n"
            + "const float DOT = 1.7;\n"
            + "const float LATTICE_AVG = 0.16;\n"
            + "vec4 cgsSelectionColor(float c, vec2 p, float alphaMul) {\n"
            + "    float d = max(fwidth(c), 0.0001);\n"
            + "    float aa = d * 0.75;\n"
            + "    float fill = smoothstep(0.5 - aa, 0.5 + aa, c);\n"
            + "    float rimBand = max(d * 2.5, 0.02);\n"
            + "    float rim = fill * (1.0 - smoothstep(0.0, rimBand, c - 0.5));\n"
            + "    float pulse = 0.82 + 0.18 * sin(u_time * 3.4);\n"
            + "    vec3 col = mix(u_glowColor, mix(u_glowColor, vec3(1.0), 0.55), rim);\n"
            + "    float a = (u_fillAlpha * fill + u_rimAlpha * rim) * pulse * alphaMul;\n"
            + "    float px = max(fwidth(p.x), 0.0001);\n"
            + "    if (u_lattice > 0.5) {\n"
            + "        vec2 q = mod(p, CELL);\n"
            + "        vec2 e = min(q, CELL - q);\n"
            + "        float dh = length(vec2(max(abs(q.x - DASH_MID) - DASH_HALF, 0.0), e.y));\n"
            + "        float dv = length(vec2(e.x, max(abs(q.y - DASH_MID) - DASH_HALF, 0.0)));\n"
            + "        float dist = min(min(dh, dv) - STROKE, length(e) - DOT);\n"
            + "        float ink = 1.0 - smoothstep(-0.6 * px, 0.6 * px, dist);\n"
            + "        ink = mix(ink, LATTICE_AVG, smoothstep(0.9, 2.2, px));\n"
            + "        ink *= fill * (1.0 - rim);\n"
            + "        col = mix(col, u_glowColor * 0.30, ink);\n"
            + "        a = mix(a, 0.95 * pulse * alphaMul, ink);\n"
            + "    }\n"
            + "    return vec4(col, a);\n"
            + "}\n"
            + "void main() {\n"
            + "    float c = texture2D(u_texture, v_texCoords).a;\n"
            + "    vec2 p = u_maskOrigin + v_texCoords * u_maskSize - 0.5;\n"
            + "    gl_FragColor = cgsSelectionColor(c, p, v_color.a);\n"
            + "}";

    /**
     * Fallback mask shader, compiled on the first fallback draw; it stays null for good once
     * shaderFailed is set.
     */
    public ShaderProgram shader;
    /**
     * Texture uploaded from mask. releaseMasks nulls it whenever the bitmap is reallocated, so a
     * surviving texture always matches the bitmap's size.
     */
    public Texture maskTexture;
    /**
     * Alpha-format bitmap with one coverage byte per mask texel, sized maskWidth / cellSize by
     * maskHeight / cellSize, each at least 1.
     */
    public Pixmap mask;
    // Mask origin and size in map cells; each mask texel covers cellSize x cellSize map cells.
    public int maskX, maskY, maskWidth, maskHeight, cellSize = 1;
    /**
     * maskStale makes the next updateSelection rebuild and re-upload the whole mask.
     * needsFullRebuild asks it to recount the dirty texels, which onCellTouched cannot patch by
     * itself when cellSize is above 1.
     */
    public boolean maskStale = true, needsFullRebuild;
    // Bounds (in mask texels) of the cells touched since the last update.
    public boolean boundsSet;
    /**
     * These bounds are only meaningful while boundsSet is true; updateSelection clears boundsSet
     * once it has handled that rectangle.
     */
    public int minCellX, maxCellX, minCellY, maxCellY;
    // Territory renderer bookkeeping: cells classified by the renderer and
    // newly painted cells waiting for the incremental check.
    public final IntSet cellIndex = new IntSet();
    /**
     * Packed keys painted through onCellTouched while cellsChanged is true; updateSelection hands
     * them to classifyCells and empties the list by setting size to 0.
     */
    public final LongList pendingKeys = new LongList();
    /**
     * cellsChanged stays true while incremental classification is tracked and is cleared when
     * classifyCells returns -1; needsRefresh is set when it returns 1.
     */
    public boolean cellsChanged, needsRefresh;
    /**
     * region is the renderer drawn through and classified against; lastRegion is the one cellIndex
     * was last rebuilt for, so a different renderer forces a full reclassification.
     */
    public TerritoryRenderer region, lastRegion;
    /**
     * Revision of lastRegion read at the last full reclassification; a changed revision also
     * forces a full one.
     */
    public int lastVersion;
    /**
     * Number of selected cells the mask reflects, kept current by onCellTouched. -1 never equals a
     * non-empty set's size, so it guarantees a rebuild on the next update.
     */
    public int selectionCount = -1;
    /**
     * shaderFailed stops further compile attempts for the mask shader; hasMask records whether the
     * last update left a texture to draw.
     */
    public boolean shaderFailed, hasMask;
    /**
     * Overlay shader for the territory path, taken from cachedShader or compiled on first use;
     * overlayFailed disables that path after a failed compile or a throwing draw.
     */
    public ShaderProgram overlayShader;
    public boolean overlayFailed;
    /**
     * Tint for drawTerritory, refilled on every territory draw rather than allocated each frame.
     */
    public final float[] shaderColor = new float[4];

    /**
     * Prebuilt overlay shader shared across instances. The first instance that needs one takes it
     * and clears this field, so a single instance owns and disposes it.
     */
    public static ShaderProgram cachedShader;

    /**
     * Copies the selection's packed cell keys into an array, skipping null
     * entries.
     */
    public static long[] toLongArray(Set<Long> cells) {
        // A PixelSet supplies its own array, bypassing the generic loop.
        if (cells instanceof PixelSet) {
            return ((PixelSet) cells).toLongArray();
        }
        // Sized from size(). The loop grows it by doubling, with a floor of 16, if iteration
        // yields more non-null keys than that. The trim after the loop shrinks it when nulls were
        // skipped.
        long[] result = new long[cells.size()];
        int count = 0;
        for (Long key : cells) {
            if (key == null) {
                continue;
            }
            if (count == result.length) {
                result = Arrays.copyOf(result, Math.max(16, count * 2));
            }
            result[count++] = key;
        }
        if (count != result.length) {
            result = Arrays.copyOf(result, count);
        }
        return result;
    }

    /**
     * Disposes and nulls both objects, so the next updateSelection has to allocate new ones; once
     * both are null, further calls do nothing.
     */
    public final void releaseMasks() {
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (mask != null) {
            mask.dispose();
            mask = null;
        }
    }

    /**
     * Paint [cells] (packed long keys) into [target], where each mask texel
     * covers cellSize x cellSize map cells and its alpha is the covered share
     * of them. Returns the painted bounds as {minX, minY, maxX, maxY} in mask
     * texels, or null if nothing was in bounds.
     */
    public static int[] paintCellsIntoMask(Pixmap target, long[] cells, int maskX, int maskY, int cellSize) {
        if (target == null) {
            return null;
        }
        Pixmap pm = target;
        int w = pm.getWidth();
        int h = pm.getHeight();
        int shift = cellSize;
        // Number of map cells one texel covers, for example 16 for cellSize 4; the floor of 1
        // keeps the division below away from zero.
        int subCount = Math.max(1, cellSize * cellSize);
        // Per-texel counts are bytes, so they saturate at 255 and are read back with & 0xff as
        // unsigned.
        byte[] coverage = new byte[w * h];
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (long key : cells) {
            // Unpacks x from the high word and y from the low word; key (5L << 32) | 7 gives x 5,
            // y 7.
            int pixelX = (int) (key >> 32);
            int pixelY = (int) (key & 0xffffffffL);
            int maskCellX = (pixelX - maskX) / shift;
            int maskCellY = (pixelY - maskY) / shift;
            // Keys outside the mask are skipped and do not widen the returned bounds.
            if (maskCellX < 0 || maskCellY < 0 || maskCellX >= w || maskCellY >= h) {
                continue;
            }
            int index = maskCellY * w + maskCellX;
            int v = coverage[index] & 0xff;
            if (v < 255) {
                coverage[index] = (byte) (v + 1);
            }
            if (maskCellX < minX) minX = maskCellX;
            if (maskCellX > maxX) maxX = maskCellX;
            if (maskCellY < minY) minY = maskCellY;
            if (maskCellY > maxY) maxY = maskCellY;
        }
        // Alpha masks take the coverage byte directly; RGBA masks get white
        // with the coverage as alpha.
        java.nio.ByteBuffer pixels = target.getPixels();
        ((Buffer) pixels).clear();
        boolean alphaOnly = target.getFormat() == Pixmap.Format.Alpha;
        for (int index = 0; index < coverage.length; index++) {
            int v = coverage[index] & 0xff;
            // Rounded share of covered cells: cellSize 2 (subCount 4) with 3 cells covered gives
            // (2 + 765) / 4 = 191. Zero stays fully transparent, and subCount 1 maps straight to
            // 255.
            int alpha = v == 0 ? 0
                    : subCount <= 1 ? 255 : Math.min(255, (subCount / 2 + v * 255) / subCount);
            if (alphaOnly) {
                pixels.put(index, (byte) alpha);
            } else {
                // Four bytes per texel, with alpha last, so the byte offset is index * 4.
                int base = index * 4;
                pixels.put(base, (byte) 255);
                pixels.put(base + 1, (byte) 255);
                pixels.put(base + 2, (byte) 255);
                pixels.put(base + 3, (byte) alpha);
            }
        }
        ((Buffer) pixels).clear();
        // The bounds keep their start values when no key fell inside the mask, and that is how the
        // null result arises.
        return maxX < minX || maxY < minY ? null : new int[]{minX, minY, maxX, maxY};
    }

    /**
     * Draws maskTex over the rectangle originX, originY, originW, originH in the glow colour r, g,
     * b. It returns early when the territory renderer reports success. regionCameraX and
     * regionCameraY become u_maskOrigin, so the fallback lattice lines up with map cells;
     * stencilOnly and pulseCells reach only the territory path.
     */
    public final void drawOverlay(SpriteBatch batch, OrthographicCamera camera, Texture maskTex, float originX, float originY,
                             float originW, float originH, float r, float g, float b, float fillAlpha,
                             float rimAlpha, float timeSeconds, boolean drawLattice, int regionCameraX,
                             int regionCameraY, boolean stencilOnly,
                             IntSet pulseCells) {
        // Both paths sample this texture, so without it nothing is drawn.
        if (maskTex == null) {
            return;
        }
        // Wrap the time into one pulse period (the shader uses sin(3.4 * t)).
        final float pulsePeriod = 1.8479958F;
        // pulsePeriod is 2π / 3.4 ≈ 1.848. For example, t = 5.0 becomes ≈ 1.304, which keeps the
        // value sent to the shader small however long the app runs.
        timeSeconds %= pulsePeriod;
        // % gives NaN for NaN or infinite input and a negative result for negative input; both are
        // mapped back into [0, pulsePeriod).
        if (Float.isNaN(timeSeconds) || Float.isInfinite(timeSeconds)) {
            timeSeconds = 0f;
        } else if (timeSeconds < 0f) {
            timeSeconds += pulsePeriod;
        }
        TerritoryRenderer countries = region;
        boolean drawnAsTerritory = false;
        // The territory path needs a ready frame, a camera, no earlier failure, and a rectangle
        // whose size matches the texture's width and height within 0.01. Any other size always
        // goes to the fallback.
        if (!overlayFailed && countries != null && camera != null && countries.isFrameReady()
                && !(Math.abs(originW - maskTex.getTextureData().getWidth()) > 0.01f)
                && !(Math.abs(originH - maskTex.getTextureData().getHeight()) > 0.01f)) {
            // Preferred path: draw the selection through the territory renderer
            // with the overlay shader; a failed compile falls back to the mask
            // shader below.
            ShaderProgram overlay = overlayShader;
            if (overlay == null && !overlayFailed) {
                // The shared prebuilt shader is taken and the static field cleared, so no other
                // instance adopts the same object. A prebuilt shader that fails the check is
                // disposed, and the shader is compiled here instead.
                ShaderProgram prebuilt = cachedShader;
                cachedShader = null;
                if (prebuilt != null && prebuilt.isCompiled()) {
                    overlay = prebuilt;
                    overlayShader = prebuilt;
                } else {
                    if (prebuilt != null) {
                        prebuilt.dispose();
                    }
                    // Same cgsSelectionColor as MASK_SHADER, but coverage comes from the territory
                    // lookup's alpha at cell g, offset by half a cell. u_stencilOnly outputs
                    // transparent black instead.
                    overlay = ShaderLoader.compileShader("PaintSelectionOverlay",
                            "#ifdef GL_ES\n"
                            + "#extension GL_OES_standard_derivatives : enable\n"
                            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                            + "precision highp float;\n"
                            + "#else\n"
                            + "precision mediump float;\n"
                            + "#endif\n"
                            + "#endif\n"
                            + ShaderLoader.commonShaderSource
                            + "uniform float u_stencilOnly;\n"
                            + "uniform vec3 u_glowColor;\n"
                            + "uniform float u_time;\n"
                            + "uniform float u_fillAlpha;\n"
                            + "uniform float u_rimAlpha;\n"
                            + "uniform float u_lattice;\n"
                            + "const float CELL = 20.0;\n"
                            + "const float DASH_MID = 10.0;\n"
                            + "const float DASH_HALF = 4.0;\n"
                            + "const float STROKE = 1.3;\n"
                            + "const float DOT = 1.7;\n"
                            + "const float LATTICE_AVG = 0.16;\n"
                            + "vec4 cgsSelectionColor(float c, vec2 p, float alphaMul) {\n"
                            + "    float d = max(fwidth(c), 0.0001);\n"
                            + "    float aa = d * 0.75;\n"
                            + "    float fill = smoothstep(0.5 - aa, 0.5 + aa, c);\n"
                            + "    float rimBand = max(d * 2.5, 0.02);\n"
                            + "    float rim = fill * (1.0 - smoothstep(0.0, rimBand, c - 0.5));\n"
                            + "    float pulse = 0.82 + 0.18 * sin(u_time * 3.4);\n"
                            + "    vec3 col = mix(u_glowColor, mix(u_glowColor, vec3(1.0), 0.55), rim);\n"
                            + "    float a = (u_fillAlpha * fill + u_rimAlpha * rim) * pulse * alphaMul;\n"
                            + "    float px = max(fwidth(p.x), 0.0001);\n"
                            + "    if (u_lattice > 0.5) {\n"
                            + "        vec2 q = mod(p, CELL);\n"
                            + "        vec2 e = min(q, CELL - q);\n"
                            + "        float dh = length(vec2(max(abs(q.x - DASH_MID) - DASH_HALF, 0.0), e.y));\n"
                            + "        float dv = length(vec2(e.x, max(abs(q.y - DASH_MID) - DASH_HALF, 0.0)));\n"
                            + "        float dist = min(min(dh, dv) - STROKE, length(e) - DOT);\n"
                            + "        float ink = 1.0 - smoothstep(-0.6 * px, 0.6 * px, dist);\n"
                            + "        ink = mix(ink, LATTICE_AVG, smoothstep(0.9, 2.2, px));\n"
                            + "        ink *= fill * (1.0 - rim);\n"
                            + "        col = mix(col, u_glowColor * 0.30, ink);\n"
                            + "        a = mix(a, 0.95 * pulse * alphaMul, ink);\n"
                            + "    }\n"
                            + "    return vec4(col, a);\n"
                            + "}\n"
                            + "void main() {\n"
                            + "    if (u_stencilOnly > 0.5) {\n"
                            + "        gl_FragColor = vec4(0.0);\n"
                            + "        return;\n"
                            + "    }\n"
                            + "    vec2 g = cgsCell();\n"
                            + "    if (cgsOutsideMask(g)) discard;\n"
                            + "    float found;\n"
                            + "    float unowned;\n"
                            + "    float c = cgsTerritory(g, 1.0, found, unowned).a;\n"
                            + "    gl_FragColor = cgsSelectionColor(c, g - 0.5, 1.0);\n"
                            + "}\n");
                    // A failed compile yields null here. overlayFailed then sends later draws
                    // straight to the mask shader instead of recompiling every frame.
                    overlayShader = overlay;
                    overlayFailed = overlay == null;
                }
            }
            if (overlay != null) {
                int cameraX = Math.round(originX);
                // Measures the mask's top edge down from mapHeight: mapHeight 1000, originY 200
                // and originH 300 give cameraY 500.
                int cameraY = Math.round(countries.mapHeight - originY - originH);
                // Same formula as the shader's pulse, so the tint passed to drawTerritory
                // brightens and dims in step with it.
                float pulse = MathUtil.sin(3.4f * timeSeconds) * 0.18f + 0.82f;
                float[] tint = shaderColor;
                tint[0] = ScalarOps.offsetLerp(1f, r, 0.55f, r);
                tint[1] = ScalarOps.offsetLerp(1f, g, 0.55f, g);
                tint[2] = ScalarOps.offsetLerp(1f, b, 0.55f, b);
                // Alpha is capped at 1 before pulsing: fillAlpha 0.4 and rimAlpha 0.8 give 1.0 *
                // pulse, which swings between 0.64 and 1.0.
                tint[3] = Math.min(1f, fillAlpha + rimAlpha) * pulse;
                // The value read here is handed back in the finally block after drawing.
                float packed = batch.getPackedColor();
                // Flushing first draws the already batched sprites before the overlay shader
                // replaces the current one.
                batch.flush();
                batch.setShader(overlay);
                try {
                    ShaderLoader.setUniformVec3(overlay, "u_glowColor", r, g, b);
                    ShaderLoader.setUniformFloat(overlay, "u_time", timeSeconds);
                    ShaderLoader.setUniformFloat(overlay, "u_fillAlpha", fillAlpha);
                    ShaderLoader.setUniformFloat(overlay, "u_rimAlpha", rimAlpha);
                    ShaderLoader.setUniformFloat(overlay, "u_lattice", drawLattice ? 1f : 0f);
                    // Only a true result skips the fallback; false leaves drawnAsTerritory unset,
                    // so the mask shader draws the same frame.
                    drawnAsTerritory = countries.drawTerritory(camera, overlay,
                            maskTex, cameraX, cameraY, stencilOnly,
                            tint, ShaderLoader.BLACK, 2f, pulseCells, null, null);
                } catch (Throwable error) {
                    // Any throwable disables this path for all later frames, and this frame still
                    // falls through to the mask shader.
                    AppSupport.platformConfig.error("PaintSelectionOverlay",
                            "Drawing through the country fills failed", error);
                    overlayFailed = true;
                } finally {
                    // The finally block runs even after a throw, so the batch is never left bound
                    // to the overlay shader.
                    batch.setShader(null);
                    batch.setPackedColor(packed);
                }
            }
        }
        if (drawnAsTerritory) {
            return;
        }

        // Compiled once on demand; on failure the log, dispose and shaderFailed flag stop a retry
        // every frame.
        if (shader == null && !shaderFailed) {
            shader = new ShaderProgram(VERTEX_SHADER, MASK_SHADER);
            if (!shader.isCompiled()) {
                Budget.platformConfig.error("PaintSelectionOverlay", "Shader compilation failed:\n" + shader.getLog());
                shader.dispose();
                shader = null;
                shaderFailed = true;
            }
        }
        if (shader == null || camera == null) {
            return;
        }

        // Only draw the part of the selection that overlaps the screen.
        float visibleX = camera.viewportWidth;
        float visibleY = camera.zoom;
        float margin = ScalarOps.scaleOffset(visibleX, visibleY, 0.5f, 8f);
        float marginY = ScalarOps.scaleOffset(camera.viewportHeight, visibleY, 0.75f, 8f);
        // Intersects the mask rectangle with a window of ±margin horizontally and ±marginY
        // vertically around camera.a.a and camera.a.b. An empty intersection means there is
        // nothing to draw.
        float left = Math.max(originX, camera.position.x - margin);
        float right = Math.min(originX + originW, camera.position.x + margin);
        float bottom = Math.max(originY, camera.position.y - marginY);
        float top = Math.min(originY + originH, camera.position.y + marginY);
        if (right <= left || top <= bottom) {
            return;
        }
        // Maps the clipped rectangle back into texture space, with v measured from the rectangle's
        // top: originY 0, originH 100 and bottom 25 give v1 0.75, and top 75 gives v2 0.25.
        float u1 = (left - originX) / originW;
        float v1 = (originY + originH - bottom) / originH;
        float u2 = (right - originX) / originW;
        float v2 = (originY + originH - top) / originH;

        batch.flush();
        batch.setShader(shader);
        shader.setUniformf("u_glowColor", r, g, b);
        shader.setUniformf("u_time", timeSeconds);
        shader.setUniformf("u_fillAlpha", fillAlpha);
        shader.setUniformf("u_rimAlpha", rimAlpha);
        shader.setUniformf("u_lattice", drawLattice ? 1f : 0f);
        // The shader adds v_texCoords * u_maskSize to u_maskOrigin to get the map position the
        // lattice is computed from.
        shader.setUniformf("u_maskOrigin", regionCameraX, regionCameraY);
        shader.setUniformf("u_maskSize", originW, originH);
        float packed = batch.getPackedColor();
        batch.setColor(Color.WHITE);
        batch.draw(maskTex, left, bottom, right - left, top - bottom, u1, v1, u2, v2);
        // Flushing before unbinding makes the quad render with the mask shader rather than
        // whatever shader follows.
        batch.flush();
        batch.setShader(null);
        batch.setPackedColor(packed);
    }

    /**
     * Marks the mask for a full rebuild. Setting selectionCount to -1 makes updateSelection treat
     * any non-empty selection as changed.
     */
    public final void invalidate() {
        maskStale = true;
        selectionCount = -1;
    }

    /** The selection changed as a whole (a technology's tiles added or removed): rebuild the mask. */
    public final void refresh() {
        invalidate();
    }

    /**
     * Records one cell change between updates. A touch before a valid mask exists, or outside it,
     * cannot be patched and falls back to invalidate. Otherwise it writes the texel now when
     * cellSize is 1 or flags a recount, widens the dirty rectangle, and adjusts selectionCount to
     * match the set.
     */
    public final void onCellTouched(int pixelX, int pixelY, boolean painted) {
        if (maskTexture == null || maskStale
                || pixelX < maskX || pixelY < maskY
                || pixelX >= maskX + maskWidth
                || pixelY >= maskY + maskHeight) {
            invalidate();
            return;
        }
        // Queue newly painted cells for the incremental territory check.
        if (painted && cellsChanged) {
            // Only painted cells are queued for classification; erased cells are not.
            pendingKeys.add(MapScreen.packIntPair(pixelX, pixelY));
        }
        int maskCellX = (pixelX - maskX) / cellSize;
        int maskCellY = (pixelY - maskY) / cellSize;
        if (cellSize == 1) {
            // One mask texel per map cell: update it directly. Coarser masks
            // get their coverage recomputed on the next update.
            mask.drawPixel(maskCellX, maskCellY, painted ? 0xffffffff : 0x00000000);
        } else {
            needsFullRebuild = true;
        }
        if (!boundsSet) {
            minCellX = maxCellX = maskCellX;
            minCellY = maxCellY = maskCellY;
            boundsSet = true;
        } else {
            if (maskCellX < minCellX) minCellX = maskCellX;
            if (maskCellX > maxCellX) maxCellX = maskCellX;
            if (maskCellY < minCellY) minCellY = maskCellY;
            if (maskCellY > maxCellY) maxCellY = maskCellY;
        }
        // A touch that leaves a cell in the state it already had still moves the count, so it
        // drifts from the set's size and the next update rebuilds the whole mask.
        selectionCount += painted ? 1 : -1;
    }

    /**
     * Returns to the empty state: frees the bitmap and texture, forgets the dirty rectangle and
     * the classification, and forces the next non-empty update to start from scratch.
     */
    public final void reset() {
        releaseMasks();
        maskStale = true;
        boundsSet = false;
        needsFullRebuild = false;
        selectionCount = -1;
        hasMask = false;
        cellIndex.clear();
        cellsChanged = needsRefresh = false;
        lastRegion = null;
        pendingKeys.size = 0;
    }

    public final void updateSelection(int appWidth, int appHeight, Set cells) {
        // An empty selection clears hasMask so nothing is drawn; resources are freed only if a
        // texture existed.
        if (cells.isEmpty()) {
            hasMask = false;
            if (maskTexture != null) {
                reset();
            }
            return;
        }
        // A size that differs from the count onCellTouched maintained means the dirty rectangle
        // cannot describe the change, so the whole mask is rebuilt.
        if (selectionCount != cells.size()) {
            maskStale = true;
        }
        long[] selectionKeys = null;
        boolean maskChanged = false;
        if (maskStale) {
            maskChanged = true;
            selectionKeys = toLongArray(cells);
            int keyCount = selectionKeys.length;
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = -1, bottom = -1;
            for (int index = 0; index < keyCount; index++) {
                long key = selectionKeys[index];
                int pixelX = (int) (key >> 32);
                int pixelY = (int) (key & 0xffffffffL);
                if (pixelX < left) {
                    left = pixelX;
                }
                if (pixelX > right) {
                    right = pixelX;
                }
                if (pixelY < top) {
                    top = pixelY;
                }
                if (pixelY > bottom) {
                    bottom = pixelY;
                }
            }
            // Reached only when no keys were found, for example a set of nulls. The method then
            // returns without touching the mask, and maskStale stays true.
            if (right < left || bottom < top) {
                return;
            }
            // When the new bounds fit inside the current mask, its origin and bitmap are reused
            // and only repainted.
            boolean preserveOrigin = mask != null && left >= maskX && top >= maskY
                    && right < maskX + maskWidth && bottom < maskY + maskHeight;
            if (!preserveOrigin) {
                // Otherwise the old area is merged in, so a reallocated mask never shrinks.
                if (mask != null) {
                    left = Math.min(left, maskX);
                    top = Math.min(top, maskY);
                    right = Math.max(right, maskX + maskWidth - 1);
                    bottom = Math.max(bottom, maskY + maskHeight - 1);
                }
                int margin = 10;
                int originStep = 256;
                // The origin snaps down to a 256-cell step after a 10-cell margin. left 300 gives
                // maskX 256; right 700 gives (710 / 256 + 1) * 256 - 1 = 767, clamped to appWidth
                // - 1, so maskWidth is 512.
                maskX = Math.max(0, ((left - margin) / originStep) * originStep);
                maskY = Math.max(0, ((top - margin) / originStep) * originStep);
                int boundsRight = Math.min(appWidth - 1, (((right + margin) / originStep) + 1) * originStep - 1);
                int boundsBottom = Math.min(appHeight - 1, (((bottom + margin) / originStep) + 1) * originStep - 1);
                releaseMasks();
                maskWidth = boundsRight - maskX + 1;
                maskHeight = boundsBottom - maskY + 1;
                // With a maximum texture size of 4096 and maskWidth 10000, cellSize goes 1, 2, 4,
                // because 10000 / 2 = 5000 still exceeds it; the mask is then 2500 texels wide.
                int maxTextureSize = ShaderLoader.maxTextureSize();
                cellSize = 1;
                // Coarsen the mask until it fits the maximum texture size.
                while (maskWidth / cellSize > maxTextureSize || maskHeight / cellSize > maxTextureSize) {
                    cellSize *= 2;
                }
                int maskCellWidth = Math.max(1, maskWidth / cellSize);
                int maskCellHeight = Math.max(1, maskHeight / cellSize);
                try {
                    // Single-channel alpha mask.
                    mask = new Pixmap(maskCellWidth, maskCellHeight, Pixmap.Format.Alpha);
                    // No blending, so fill and drawPixel overwrite texels instead of mixing with
                    // what is there.
                    mask.setBlending(Pixmap.Blending.None);
                } catch (Throwable error) {
                    AppSupport.platformConfig.error("PaintSelectionOverlay",
                            "Mask allocation failed (" + maskCellWidth + "x" + maskCellHeight + ")", error);
                    releaseMasks();
                    return;
                }
            }
            if (mask != null) {
                // Coarse masks get counted coverage; full-resolution masks are cleared and each
                // selected cell is set to 255.
                if (cellSize > 1) {
                    paintCellsIntoMask(mask, selectionKeys, maskX, maskY, cellSize);
                } else {
                    mask.setColor(0f, 0f, 0f, 0f);
                    mask.fill();
                    Pixmap pixmap = mask;
                    int width = pixmap.getWidth();
                    int height = pixmap.getHeight();
                    java.nio.ByteBuffer pixels = mask.getPixels();
                    ((Buffer) pixels).clear();
                    for (int index = 0; index < keyCount; index++) {
                        long key = selectionKeys[index];
                        // The mask holds one byte per texel, so the byte index is maskCellY *
                        // width + maskCellX.
                        int maskCellX = (int) (key >> 32) - maskX;
                        int maskCellY = (int) (key & 0xffffffffL) - maskY;
                        if (maskCellX < 0 || maskCellX >= width || maskCellY < 0 || maskCellY >= height) {
                            continue;
                        }
                        pixels.put(maskCellY * width + maskCellX, (byte) 255);
                    }
                }
                AppSupport.primaryStore.glPixelStorei(3317, 1);
                if (maskTexture == null) {
                    try {
                        maskTexture = new Texture(mask);
                        maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        maskTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    } catch (Throwable error) {
                        AppSupport.platformConfig.error("PaintSelectionOverlay",
                                "Mask allocation failed (" + mask.getWidth() + "x" + mask.getHeight() + ")", error);
                        releaseMasks();
                        return;
                    }
                } else {
                    // Re-upload the whole mask into the existing texture.
                    maskTexture.draw(mask, 0, 0);
                }
                // The mask is marked current and the count synced only after a successful upload.
                maskStale = false;
                selectionCount = keyCount;
            }
        } else if (boundsSet) {
            // Same selection size and a valid mask: only refresh the texels
            // touched since the last update.
            if (needsFullRebuild) {
                // Recounts every map cell under each dirty texel. cellSize 4 gives an area of 16,
                // and 5 painted cells give (8 + 1275) / 16 = 80, written as 0xffffff00 | 80.
                int maskCellArea = cellSize * cellSize;
                // Uses PixelSet's containsKey when the set is one, otherwise Set.contains.
                PixelSet selectedPixels = cells instanceof PixelSet ? (PixelSet) cells : null;
                for (int maskCellY = minCellY; maskCellY <= maxCellY; maskCellY++) {
                    for (int maskCellX = minCellX; maskCellX <= maxCellX; maskCellX++) {
                        int startX = maskX + maskCellX * cellSize;
                        int startY = maskY + maskCellY * cellSize;
                        int paintedCount = 0;
                        for (int pixelY = startY; pixelY < startY + cellSize; pixelY++) {
                            for (int pixelX = startX; pixelX < startX + cellSize; pixelX++) {
                                long key = MapScreen.packIntPair(pixelX, pixelY);
                                if (selectedPixels != null ? selectedPixels.containsKey(key) : cells.contains(key)) {
                                    paintedCount++;
                                }
                            }
                        }
                        int coverage = paintedCount <= 0 ? 0x00000000 : maskCellArea <= 1 ? 0xffffffff
                                : 0xffffff00 | Math.min(255, (maskCellArea / 2 + paintedCount * 255) / maskCellArea);
                        mask.drawPixel(maskCellX, maskCellY, coverage);
                    }
                }
            }
            if (mask != null && maskTexture != null) {
                // Clamps the dirty rectangle to the bitmap and copies it into a temporary bitmap
                // of the same format. That piece is uploaded at its offset, so only the changed
                // region is sent, and the copy is then disposed.
                int left = Math.max(0, minCellX), top = Math.max(0, minCellY);
                int right = Math.min(mask.getWidth() - 1, maxCellX), bottom = Math.min(mask.getHeight() - 1, maxCellY);
                if (right >= left && bottom >= top) {
                    int width = right - left + 1;
                    int height = bottom - top + 1;
                    Pixmap subMask = new Pixmap(width, height, mask.getFormat());
                    subMask.setBlending(Pixmap.Blending.None);
                    subMask.drawPixmap(mask, 0, 0, left, top, width, height);
                    AppSupport.primaryStore.glPixelStorei(3317, 1);
                    maskTexture.draw(subMask, left, top);
                    subMask.dispose();
                }
            }
        }
        if (needsFullRebuild) {
            needsFullRebuild = false;
        }
        // The dirty rectangle has been consumed, so the next touch starts a new one.
        boundsSet = false;
        hasMask = maskTexture != null;

        // Keep the territory renderer's cell classification in step with the
        // selection: incrementally for newly painted cells, otherwise from scratch.
        TerritoryRenderer territoryRegion = region;
        // Without a renderer there is nothing to classify against, so any tracked state and queued
        // keys are dropped.
        if (territoryRegion == null) {
            cellsChanged = false;
            lastRegion = null;
            pendingKeys.size = 0;
            return;
        }
        int revision;
        // The revision is read under the renderer's lock and compared with lastVersion below.
        synchronized (territoryRegion.lock) {
            revision = territoryRegion.revision;
        }
        // The mask is unchanged and both the renderer and its revision match the last full pass,
        // so only the queued painted cells need classifying.
        if (!maskChanged && territoryRegion == lastRegion && revision == lastVersion) {
            if (cellsChanged && pendingKeys.size > 0) {
                int outcome = territoryRegion.classifyCells(
                        pendingKeys.items, pendingKeys.size, cellIndex);
                if (outcome == -1) {
                    cellsChanged = false;
                } else if (outcome == 1) {
                    needsRefresh = true;
                }
            }
            // Queued keys are cleared in every case, so a key is never classified twice.
            pendingKeys.size = 0;
            return;
        }
        // Full pass: the index is cleared and every selected key is reclassified.
        pendingKeys.size = 0;
        cellIndex.clear();
        cellsChanged = true;
        needsRefresh = false;
        // Reuses the keys gathered by a rebuild this call instead of converting the set again.
        if (selectionKeys == null) {
            selectionKeys = toLongArray(cells);
        }
        int outcome = territoryRegion.classifyCells(
                selectionKeys, selectionKeys.length, cellIndex);
        if (outcome == -1) {
            cellsChanged = false;
        } else if (outcome == 1) {
            needsRefresh = true;
        }
        // Remembers which renderer and revision this classification belongs to, for the
        // incremental check next time.
        lastRegion = territoryRegion;
        lastVersion = revision;
    }

    @Override
    public final void dispose() {
        releaseMasks();
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
        if (overlayShader != null) {
            overlayShader.dispose();
            overlayShader = null;
        }
    }
}
