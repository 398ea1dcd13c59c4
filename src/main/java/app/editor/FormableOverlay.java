/*
 * Draws a two-colour overlay over the cells of a SpanMask, showing which cells both grids assign
 * to the current id and which they do not. startMaskBuild records the geometry and hands
 * rasterization to a single worker thread. The worker writes per-texel counts into a reused byte
 * buffer, copies them into a bitmap and publishes the result under stateLock with a generation
 * token. draw runs on the render thread: it consumes that result, uploads it to maskTexture and
 * schedules the next build with throttling and backoff. It then renders either through
 * TerritoryRenderer with a fill shader at scale 1 or as a culled textured quad with a fallback
 * shader, while releaseResources bumps the generation so results of builds already in flight are
 * dropped.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.SpanMask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Overlay for the formable territory of a {@link SpanMask}. The mask is rasterized into a
 * luminance-alpha {@link Pixmap} on a background thread and uploaded to a {@link Texture}.
 */
public final class FormableOverlay implements Disposable {

    /**
     * Program that draw takes at most once for the fill pass and then clears; if it is not
     * compiled it is disposed and the fill fragment source is compiled instead.
     */
    public static ShaderProgram spareShader;

    /**
     * Fill colour for texels where most covered cells are held in both grids by the current id;
     * sent as u_heldColor by both drawing paths.
     */
    public static final Color heldColor = Theme.pairColor("2e8b3eff", "4fc45cff");
    /**
     * Fill colour for mask texels that are mostly not held; sent as u_missColor by both drawing
     * paths.
     */
    public static final Color missColor = Theme.pairColor("c9502aff", "f07a4aff");
    /**
     * Colour blended in along the inner edge of the mask; also copied into the first three entries
     * of rimRgba each fill-pass frame.
     */
    public static final Color rimColor = Theme.pairColor("fff6dcff", "fff6dcff");
    /**
     * Colour painted where the mask's inside value fades out; its alpha scales how strongly the
     * wash shows.
     */
    public static final Color washColor = Theme.pairColor("1c1b1973", "1c1b1973");

    /**
     * Used only when zoom is 1; when it reports a drawn frame, the textured-quad path is skipped
     * for that frame.
     */
    public TerritoryRenderer territory;
    /**
     * Fallback program compiled lazily in draw; shaderFailed stops further attempts after one
     * failed compile, after which the fallback path draws nothing.
     */
    public ShaderProgram shader;
    public boolean shaderFailed;
    /**
     * Program for the territory pass; fillShaderFailed is set on a failed compile or on any throw
     * while drawing and is never cleared by reset, so the pass stays off for the life of this
     * object.
     */
    public ShaderProgram fillShader;
    public boolean fillShaderFailed;
    /**
     * Scratch arrays refilled on every fill-pass frame and passed to drawTerritory: rimRgba holds
     * the rim rgb with alpha 0.95, washRgba the wash colour unchanged.
     */
    public final float[] rimRgba = new float[4];
    public final float[] washRgba = new float[4];

    /**
     * Mask being shown; draw does nothing while it is null. regionId is handed to the worker as
     * rid, the id both grids must hold for a cell to count as held.
     */
    public SpanMask region;
    public int regionId = -1;
    /**
     * Downsampling factor of the last started build, in grid cells per texel side; also scales the
     * quad size, and only a value of 1 enables the fill pass.
     */
    public int zoom = 1;
    /**
     * Compared against maskHash to force a rebuild; the value captured at build start travels with
     * the result, so a change made during a build still differs afterwards.
     */
    public long lastHash = Long.MIN_VALUE;
    /**
     * Set by the worker when a build throws; draw turns it into one more failure count on the
     * render thread.
     */
    public volatile boolean dirty;
    /**
     * Failed builds and uploads since the last success; drives the backoff in draw and is zeroed
     * by a successful upload or by reset.
     */
    public int failCount;
    /**
     * Time the last build was started, used by the one-second throttle and by the backoff.
     */
    public long lastBuildMillis;
    /**
     * Last id passed to logError; volatile because both the worker and the render thread log.
     */
    public volatile int lastErrorCode = Integer.MIN_VALUE;

    /**
     * The fields below are owned by the render thread and describe what maskTexture currently
     * holds; maskRegion, maskZoom and maskHash are compared with live values to decide whether a
     * rebuild is needed.
     */
    public Texture maskTexture;
    public int maskRegion = -1;
    public int maskZoom = -1;
    public long maskHash = Long.MIN_VALUE;
    public boolean maskFlag;
    public IntSet maskLabels;
    public TerritoryRenderer.Holder maskMeta;
    /**
     * Grid cell of the texture's first texel and the texture size in texels, all set when a build
     * starts, not when its result is uploaded.
     */
    public int originX;
    public int originY;
    public int maskWidth;
    public int maskHeight;
    /**
     * Bitmap of the last consumed result, kept so startMaskBuild can reuse it when the next
     * texture has the same size; startMaskBuild takes it and leaves null.
     */
    public Pixmap currentMask;

    /**
     * Volatile copies written only after a successful upload and read by the worker: if hash,
     * serial and rid all match, the worker skips the pixel copy and marks the result as same
     * content. The ids are set to -1 on failure or release, so the next build always copies.
     */
    public volatile long maskHashCache;
    public volatile int maskRegionId = -1;
    public volatile int maskZoomCache = -1;
    /**
     * Rasterization scratch buffer passed between builds; the worker takes it with getAndSet so
     * only one holder owns it, and gives it back only while the generation is unchanged.
     */
    public final AtomicReference<byte[]> bufferRef = new AtomicReference<>();
    /**
     * True from just before a build is queued until its worker finishes; draw starts no build
     * while it is set, so at most one build runs at a time.
     */
    public final AtomicBoolean building = new AtomicBoolean();
    /**
     * Bumped by releaseResources; a build whose captured token no longer matches neither publishes
     * its result nor returns its buffer, and draw drops any result carrying an older token.
     */
    public final AtomicInteger generation = new AtomicInteger();
    public ExecutorService buildExecutor;

    /**
     * Hand-off from the worker to draw, guarded by stateLock. Only the newest result is kept: the
     * worker disposes an unconsumed pendingMask before replacing it, and draw takes the mask,
     * labels and meta by nulling them.
     */
    public final Object stateLock = new Object();
    public Pixmap pendingMask;
    public int pendingRegionId;
    public int pendingZoom;
    public int pendingGeneration;
    public long pendingLastHash;
    public long pendingMaskHash;
    public boolean pendingFlag;
    public IntSet pendingLabels;
    public TerritoryRenderer.Holder pendingMeta;
    public boolean pendingSameRegion;

    /**
     * Keeps the lowest coverage seen for an id. Id -1 and coverage 64, the start value in
     * buildOutline, are ignored, and an absent id reads as 64, so the first real coverage is
     * always stored. For example, coverages 12, 5 and 9 for id 7 leave 5.
     */
    public static void addSpan(IntIntMap spans, int id, int coverage) {
        if (id == -1 || coverage >= 64) return;
        if (coverage < spans.get(id, 64)) {
            spans.put(id, coverage);
        }
    }

    /**
     * Builds per-id minimum edge coverage for the outline metadata. It classifies cells in a
     * window around the mask and computes each cell's 8-neighbour step distance to the nearest
     * boundary. It then walks each row in runs of equal id in each grid and keeps, for every id,
     * the smallest coverage seen in any of its runs. Returns null when the window is empty or too
     * large.
     */
    public static TerritoryRenderer.Holder buildOutline(SpanMask mask,
                                                        IntGrid colorGrid,
                                                        IntGrid ownerGrid) {
        // Both grids are read at the same coordinates, so only the area they both cover is used.
        int gridW = Math.min(colorGrid.width, ownerGrid.width);
        int gridH = Math.min(colorGrid.height, ownerGrid.height);

        // The window is the mask bounds grown by 64 cells on each side and clipped to the grid; 64
        // is also the coverage cap used below.
        int margin = 64;
        int minX = Math.max(0, mask.minValue - margin);
        int minY = Math.max(0, mask.minStart - margin);
        int maxX = Math.min(gridW - 1, mask.maxEnd + margin);
        int maxY = Math.min(gridH - 1, mask.maxStart + margin);
        if (maxX < minX || maxY < minY) return null;

        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        // Caps the window at 4,194,304 cells, that is 2048 by 2048, to bound the two byte arrays;
        // the product is taken as long so it cannot overflow.
        final int MAX_CELLS = 4_194_304;
        if ((long) width * height > MAX_CELLS) return null;

        // 0 = outside the mask, 1 = defined cell of the mask, 2 = undefined cell of the mask
        byte[] cls = new byte[width * height];
        // Spans are read as triples of row, first column and end column (exclusive), clipped to
        // the window; base already subtracts minX, so base + x indexes the row directly.
        for (int i = 0; i < mask.spans.length; i += 3) {
            int y = mask.spans[i];
            if (y < minY || y > maxY) continue;
            int start = Math.max(minX, mask.spans[i + 1]);
            int end = Math.min(maxX + 1, mask.spans[i + 2]);
            int base = (y - minY) * width - minX;
            for (int x = start; x < end; x++) {
                // A mask cell counts as defined only if neither grid holds -1 there.
                boolean defined = colorGrid.get(x, y) != -1 && ownerGrid.get(x, y) != -1;
                cls[base + x] = (byte) (defined ? 1 : 2);
            }
        }

        // Seeds the distance field with 255 for cells away from any boundary and 0 for boundary
        // and undefined cells. A defined cell is on the boundary when any of its 8 neighbours is
        // not defined, and an outside cell when any neighbour is not outside, so the boundary
        // forms on both sides of the mask edge.
        byte[] distanceField = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int i = row + x;
                byte c = cls[i];
                boolean onBoundary = false;
                if (c != 2) {
                    // Neighbours beyond the window are skipped, so the window edge itself never
                    // counts as a boundary.
                    outer:
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = y + dy;
                        if (ny < 0 || ny >= height) continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            if (nx < 0 || nx >= width) continue;
                            byte n = cls[ny * width + nx];
                            if (c == 1 ? (n != 1) : (n != 0)) {
                                onBoundary = true;
                                break outer;
                            }
                        }
                    }
                }
                distanceField[i] = (byte) (c != 2 && !onBoundary ? 255 : 0);
            }
        }
        // Forward pass of a two-pass sweep: each nonzero cell takes the minimum of itself and its
        // left, upper-left, upper and upper-right neighbours plus one. Zero cells are skipped and
        // stay as sources.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int i = row + x;
                int v = distanceField[i] & 0xFF;
                if (v == 0) continue;
                if (x > 0) v = Math.min(v, (distanceField[i - 1] & 0xFF) + 1);
                if (y > 0) {
                    int above = i - width;
                    v = Math.min(v, (distanceField[above] & 0xFF) + 1);
                    if (x > 0) v = Math.min(v, (distanceField[above - 1] & 0xFF) + 1);
                    if (x + 1 < width) v = Math.min(v, (distanceField[above + 1] & 0xFF) + 1);
                }
                distanceField[i] = (byte) Math.min(v, 255);
            }
        }
        // Backward pass over the mirrored neighbours; after both passes each cell holds its step
        // count to the nearest zero cell, capped at 255. For example, a cell three diagonal steps
        // from a boundary ends at 3.
        for (int y = height - 1; y >= 0; y--) {
            int row = y * width;
            for (int x = width - 1; x >= 0; x--) {
                int i = row + x;
                int v = distanceField[i] & 0xFF;
                if (v == 0) continue;
                if (x + 1 < width) v = Math.min(v, (distanceField[i + 1] & 0xFF) + 1);
                if (y + 1 < height) {
                    int below = i + width;
                    v = Math.min(v, (distanceField[below] & 0xFF) + 1);
                    if (x + 1 < width) v = Math.min(v, (distanceField[below + 1] & 0xFF) + 1);
                    if (x > 0) v = Math.min(v, (distanceField[below - 1] & 0xFF) + 1);
                }
                distanceField[i] = (byte) Math.min(v, 255);
            }
        }

        // Per row, pending0 and pending1 track the current run of equal ids in colorGrid and
        // ownerGrid and the lowest coverage in that run; when the id changes the run is flushed
        // through addSpan.
        IntIntMap spans = new IntIntMap();
        for (int y = 0; y < height; y++) {
            int pending0Id = -1;
            int pending0Cov = 64;
            int pending1Id = -1;
            int pending1Cov = 64;

            int row = y * width;
            for (int x = 0; x < width; x++) {
                int i = row + x;
                // Undefined cells give coverage 0; otherwise the distance plus one, capped at 64,
                // so a boundary cell gives 1 and a cell 63 or more steps away gives 64, which
                // addSpan ignores.
                int coverage = cls[i] == 2
                        ? 0
                        : Math.min(64, (distanceField[i] & 0xFF) + 1);

                int id0 = colorGrid.get(minX + x, minY + y);
                int id1 = ownerGrid.get(minX + x, minY + y);

                // Runs are flushed before the minimum is updated, so the cell that starts a new
                // run counts only toward the new id.
                if (id0 != pending0Id) {
                    addSpan(spans, pending0Id, pending0Cov);
                    pending0Id = id0;
                    pending0Cov = 64;
                }
                if (id1 != pending1Id) {
                    addSpan(spans, pending1Id, pending1Cov);
                    pending1Id = id1;
                    pending1Cov = 64;
                }

                if (coverage < pending0Cov) pending0Cov = coverage;
                if (coverage < pending1Cov) pending1Cov = coverage;
            }
            // Flushes the last run of each grid, so no run ever crosses into the next row.
            addSpan(spans, pending0Id, pending0Cov);
            addSpan(spans, pending1Id, pending1Cov);
        }
        return new TerritoryRenderer.Holder(spans);
    }

    /**
     * Drops the mask, textures and pending results and clears the failure count; the shaders and
     * the executor stay until dispose.
     */
    /** The formables panel's names: clear drops the shown mask, invalidate the built texture. */
    public final void clear() {
        reset();
    }

    public final void invalidate() {
        releaseResources();
    }

    public final void reset() {
        region = null;
        regionId = -1;
        lastHash = Long.MIN_VALUE;
        releaseResources();
        failCount = 0;
    }

    /**
     * Logs at most once per id in a row: a repeat of the last id is dropped, so a build that keeps
     * failing for the same mask is reported once until another id is logged. Without a platform
     * config nothing is logged, but the id is still recorded.
     */
    public final void logError(int rid, String details, Throwable t) {
        int code = rid;
        if (lastErrorCode == code) return;
        lastErrorCode = code;
        b_2 l = AppSupport.platformConfig;
        if (l == null) return;
        String prefix = "FormableOverlay";
        if (t != null) l.error(prefix, details, t);
        else l.error(prefix, details);
    }

    /**
     * Runs on the render thread each frame in three steps: consume a finished build, schedule the
     * next one, then draw the current texture. At scale 1 the fill pass through TerritoryRenderer
     * is tried first, and the culled textured quad is the fallback.
     */
    public final void draw(SpriteBatch batch,
                           OrthographicCamera camera,
                           float worldTop,
                           WarManager state) {
        if (region == null) return;

        Pixmap completed;
        int r, z;
        long cacheHash, mHash;
        int completedToken;
        boolean isSameContent;
        boolean maskChanged;
        IntSet labels;
        TerritoryRenderer.Holder meta;
        // Reads the whole hand-off under the lock so all the values come from one build; nulling
        // the mask, labels and meta means each result is consumed once.
        synchronized (stateLock) {
            completed = pendingMask;
            pendingMask = null;
            r = pendingRegionId;
            z = pendingZoom;
            cacheHash = pendingLastHash;
            mHash = pendingMaskHash;
            completedToken = pendingGeneration;
            isSameContent = pendingSameRegion;
            maskChanged = pendingFlag;
            labels = pendingLabels;
            pendingLabels = null;
            meta = pendingMeta;
            pendingMeta = null;
        }

        if (completed != null) {
            SpanMask m = region;
            // A result is dropped if releaseResources ran after its build started or if the mask
            // now shown has a different serial.
            boolean stale = completedToken != generation.get();
            boolean regionMissing = m == null;
            boolean owned = m != null && m.serial == r;
            if (stale || regionMissing || !owned) {
                completed.dispose();
            } else {
                // Same content: the worker left the bitmap unwritten, so nothing is uploaded. The
                // recorded values are refreshed only if the existing texture already belongs to
                // the same region and zoom.
                if (isSameContent) {
                    if (maskTexture != null && maskRegion == r && maskZoom == z) {
                        maskHash = cacheHash;
                        maskLabels = labels;
                        maskMeta = meta;
                        maskFlag = maskChanged;
                        failCount = 0;
                    }
                    // The consumed bitmap is kept for reuse by the next build; the previously kept
                    // one is disposed unless it is the same object.
                    if (currentMask != null && currentMask != completed) currentMask.dispose();
                    currentMask = completed;
                } else {
                    // Flushes first so quads already batched against the old texture contents are
                    // drawn before those contents change.
                    if (batch != null) batch.flush();
                    boolean uploaded = false;
                    try {
                        // Reuses the texture in place when the size matches. Unpack alignment 1 is
                        // needed because luminance-alpha rows are 2 bytes per texel, so an odd
                        // width gives rows that are not 4-byte aligned.
                        if (maskTexture != null
                                && maskTexture.getTextureData().getWidth() == completed.getWidth()
                                && maskTexture.getTextureData().getHeight() == completed.getHeight()) {
                            AppSupport.primaryStore.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
                            maskTexture.draw(completed, 0, 0);
                        } else {
                            // On a size change the texture is replaced, and filter and wrap modes
                            // are set on the new one.
                            if (maskTexture != null) maskTexture.dispose();
                            maskTexture = new Texture(completed);
                            maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                            maskTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                        }
                        uploaded = true;
                    } catch (Throwable t) {
                        int errRid = region != null ? region.serial : -1;
                        String msg = "Mask upload failed ("
                                + completed.getWidth() + "x" + completed.getHeight() + ")";
                        logError(errRid, msg, t);
                    }
                    // On success, records what the texture now holds and publishes the volatile
                    // copies the worker uses for its same-content test.
                    if (uploaded) {
                        if (currentMask != null && currentMask != completed) currentMask.dispose();
                        currentMask = completed;
                        maskRegion = r;
                        maskZoom = z;
                        maskHash = cacheHash;
                        maskFlag = maskChanged;
                        maskLabels = labels;
                        maskMeta = meta;
                        maskHashCache = mHash;
                        maskZoomCache = z;
                        maskRegionId = r;
                        failCount = 0;
                    } else {
                        // After a failed upload the texture is dropped and the cached ids are
                        // cleared, so the next build cannot be treated as same content and skip
                        // its pixel copy; the bitmap is still kept for reuse.
                        if (maskTexture != null) {
                            maskTexture.dispose();
                            maskTexture = null;
                        }
                        maskRegionId = -1;
                        maskZoomCache = -1;
                        if (currentMask != null && currentMask != completed) currentMask.dispose();
                        currentMask = completed;
                        failCount++;
                    }
                }
            }
        }

        SpanMask current = region;
        // A new build is considered only while no build is in flight.
        if (current != null && state != null && !building.get()) {
            // A worker failure reported through dirty is counted here, on the thread that owns
            // failCount.
            if (dirty) {
                dirty = false;
                failCount++;
            }
            // Rebuilds when there is no texture, the texture belongs to another mask, or its
            // recorded values no longer match the live ones.
            boolean needsBuild =
                    maskTexture == null
                            || maskRegion != current.serial
                            || maskZoom != regionId
                            || maskHash != lastHash;
            if (needsBuild) {
                long now = System.currentTimeMillis();
                // After failures the gap between attempts grows 1 s, 2 s, 4 s, 8 s, then 16 s:
                // failCount 3 gives 1000 << 2 = 4000 ms, and failCount 6 or more gives 1000 << 5 =
                // 32000, capped to 16000.
                if (failCount > 0) {
                    // exponential backoff after failures, capped at 16 s
                    long backoff = Math.min(16000, 1000L << Math.min(failCount - 1, 5));
                    if (now - lastBuildMillis >= backoff) {
                        startMaskBuild(current, state, now);
                    }
                } else if (maskTexture == null || maskRegion != current.serial) {
                    startMaskBuild(current, state, now);
                } else if (now - lastBuildMillis >= 1000L) {
                    startMaskBuild(current, state, now);
                }
            }
        }

        // Draws only a texture made for the mask now shown.
        Texture texture = maskTexture;
        if (texture == null || region == null || maskRegion != region.serial) return;

        // The fill pass runs only when the texture has one texel per grid cell.
        if (zoom == 1) {
            TerritoryRenderer tr = territory;
            boolean drewTerritory = false;
            if (!fillShaderFailed && tr != null && camera != null && tr.isFrameReady()) {
                ShaderProgram fillShader = this.fillShader;
                // On first use, takes the spare program if it compiled, otherwise assembles and
                // compiles the fill fragment source; a null result marks the pass as failed so it
                // is not retried.
                if (fillShader == null && !fillShaderFailed) {
                    ShaderProgram fsSpare = spareShader;
                    spareShader = null;
                    if (fsSpare != null && fsSpare.isCompiled()) {
                        fillShader = fsSpare;
                        this.fillShader = fillShader;
                    } else {
                        if (fsSpare != null) fsSpare.dispose();
                        StringBuilder effectFs = new StringBuilder(1600);
                        // The derivatives extension and the precision lines are emitted only under
                        // GL ES, where fwidth needs that extension.
                        effectFs.append("#ifdef GL_ES\n")
                                .append("#extension GL_OES_standard_derivatives : enable\n")
                                .append("#ifdef GL_FRAGMENT_PRECISION_HIGH\n")
                                .append("precision highp float;\n")
                                .append("#else\n")
                                .append("precision mediump float;\n")
                                .append("#endif\n")
                                .append("#endif\n");
                        // main below relies on cgsCell, cgsOutsideMask and cgsTerritory from this
                        // shared source.
                        effectFs.append(ShaderLoader.commonShaderSource);
                        // cgsFormableColor treats land above 0.5 as inside, with an fwidth-based
                        // smoothstep for antialiasing. A held share above 0.5 picks the held
                        // colour over the miss colour, the wash fades in where inside drops, and a
                        // band just inside the 0.5 line blends toward the rim colour and alpha.
                        // For example, land 1.0 with held 0.8 gives share 0.8 and a held fill at
                        // alpha 0.46.
                        effectFs.append("uniform float u_stencilOnly;\n")
                                .append("uniform vec3 u_heldColor;\n")
                                .append("uniform vec3 u_missColor;\n")
                                .append("uniform vec3 u_rimColor;\n")
                                .append("uniform vec4 u_washColor;\n")
                                .append("uniform float u_fillAlpha;\n")
                                .append("uniform float u_rimAlpha;\n")
                                .append("vec4 cgsFormableColor(vec4 t, float alphaMul) {\n")
                                .append("    float held = t.r;\n")
                                .append("    float land = min(1.0, held + t.a);\n")
                                .append("    float d = max(fwidth(land), 0.0001);\n")
                                .append("    float aa = d * 0.75;\n")
                                .append("    float inside = smoothstep(0.5 - aa, 0.5 + aa, land);\n")
                                .append("    float share = held / max(land, 0.0001);\n")
                                .append("    float ds = max(fwidth(share), 0.0001) * 0.75;\n")
                                .append("    float heldMix = smoothstep(0.5 - ds, 0.5 + ds, share);\n")
                                .append("    vec3 fill = mix(u_missColor, u_heldColor, heldMix);\n")
                                .append("    float fa = u_fillAlpha * inside;\n")
                                .append("    float wa = u_washColor.a * (1.0 - inside);\n")
                                .append("    float base = fa + wa;\n")
                                .append("    vec3 under = base > 0.0001 ? (fill * fa + u_washColor.rgb * wa) / base : fill;\n")
                                .append("    float rimBand = max(d * 3.0, 0.02);\n")
                                .append("    float rim = inside * (1.0 - smoothstep(0.0, rimBand, land - 0.5));\n")
                                .append("    vec3 col = mix(under, u_rimColor, rim);\n")
                                .append("    float a = mix(base, u_rimAlpha, rim) * alphaMul;\n")
                                .append("    return vec4(col, a);\n")
                                .append("}\n")
                                .append("void main() {\n")
                                .append("    if (u_stencilOnly > 0.5) {\n")
                                .append("        gl_FragColor = vec4(0.0);\n")
                                .append("        return;\n")
                                .append("    }\n")
                                .append("    vec2 g = cgsCell();\n")
                                .append("    if (cgsOutsideMask(g)) discard;\n")
                                .append("    float found;\n")
                                .append("    float unowned;\n")
                                .append("    gl_FragColor = cgsFormableColor(cgsTerritory(g, 1.0, found, unowned), 1.0);\n")
                                .append("}\n");
                        fillShader = ShaderLoader.compileShader("FormableOverlay", effectFs.toString());
                        this.fillShader = fillShader;
                        fillShaderFailed = fillShader == null;
                    }
                }

                // The colour and alpha values match the fallback path's constants so both paths
                // look the same.
                if (fillShader != null) {
                    float fillAlpha = 0.46f;
                    float rimAlpha = 0.95f;
                    Color rim = rimColor;
                    float [] rimRgb = this.rimRgba;
                    rimRgb[0] = rim.r;
                    rimRgb[1] = rim.g;
                    rimRgb[2] = rim.b;
                    rimRgb[3] = rimAlpha;
                    Color wash = washColor;
                    float [] washRgb = this.washRgba;
                    washRgb[0] = wash.r;
                    washRgb[1] = wash.g;
                    washRgb[2] = wash.b;
                    washRgb[3] = wash.a;

                    float savedBatchPackedColor = batch.getPackedColor();
                    batch.flush();
                    batch.setShader(fillShader);
                    // A throw from the uniforms or from drawTerritory turns this pass off for good
                    // and falls through to the textured quad in the same frame, because
                    // drewTerritory stays false.
                    try {
                        ShaderLoader.setUniformVec3(fillShader, "u_heldColor",
                                heldColor.r, heldColor.g, heldColor.b);
                        ShaderLoader.setUniformVec3(fillShader, "u_missColor",
                                missColor.r, missColor.g, missColor.b);
                        ShaderLoader.setUniformVec3(fillShader, "u_rimColor",
                                rim.r, rim.g, rim.b);
                        ShaderLoader.setUniformFloat(fillShader, "u_fillAlpha",
                                fillAlpha);
                        ShaderLoader.setUniformFloat(fillShader, "u_rimAlpha",
                                rimAlpha);
                        ShaderLoader.setUniformVec4(fillShader, "u_washColor",
                                wash.r, wash.g, wash.b, wash.a);
                        drewTerritory = tr.drawTerritory(
                                camera,
                                fillShader,
                                texture,
                                originX, originY,
                                maskFlag,
                                rimRgba,
                                ShaderLoader.RED,
                                3.0f,
                                maskLabels,
                                washRgba,
                                maskMeta);
                    } catch (Throwable t) {
                        AppSupport.platformConfig.error("FormableOverlay", "Drawing through the country fills failed", t);
                        fillShaderFailed = true;
                    } finally {
                        batch.setShader(null);
                        batch.setPackedColor(savedBatchPackedColor);
                    }
                }
            }
            // Skips the quad when the territory pass drew this frame.
            if (drewTerritory) return;
        }

        // Fallback program built once: a plain position, colour and texture-coordinate vertex
        // stage and a fragment stage that applies the same colouring to the mask texture sample.
        if (shader == null && !shaderFailed) {
            String vs =
                    "attribute vec4 a_position;\n"
                            + "attribute vec4 a_color;\n"
                            + "attribute vec2 a_texCoord0;\n"
                            + "uniform mat4 u_projTrans;\n"
                            + "varying vec4 v_color;\n"
                            + "varying vec2 v_texCoords;\n"
                            + "void main() {\n"
                            + "    v_color = a_color;\n"
                            + "    v_texCoords = a_texCoord0;\n"
                            + "    gl_Position = u_projTrans * a_position;\n"
                            + "}";
            StringBuilder fs = new StringBuilder(1900);
            // Here t is the mask texel: its luminance, read as t.r, holds the scaled count of held
            // cells from the even buffer bytes, and t.a the count of other mask cells, so their
            // sum is the masked share of the texel. Samples outside 0..1 are zeroed because the
            // culled quad can extend past the texture, and v_color.a scales the final alpha.
            fs.append("#ifdef GL_ES\n")
                    .append("#extension GL_OES_standard_derivatives : enable\n")
                    .append("#ifdef GL_FRAGMENT_PRECISION_HIGH\n")
                    .append("precision highp float;\n")
                    .append("#else\n")
                    .append("precision mediump float;\n")
                    .append("#endif\n")
                    .append("#endif\n")
                    .append("varying vec4 v_color;\n")
                    .append("varying vec2 v_texCoords;\n")
                    .append("uniform sampler2D u_texture;\n")
                    .append("uniform vec3 u_heldColor;\n")
                    .append("uniform vec3 u_missColor;\n")
                    .append("uniform vec3 u_rimColor;\n")
                    .append("uniform vec4 u_washColor;\n")
                    .append("uniform float u_fillAlpha;\n")
                    .append("uniform float u_rimAlpha;\n")
                    .append("vec4 cgsFormableColor(vec4 t, float alphaMul) {\n")
                    .append("    float held = t.r;\n")
                    .append("    float land = min(1.0, held + t.a);\n")
                    .append("    float d = max(fwidth(land), 0.0001);\n")
                    .append("    float aa = d * 0.75;\n")
                    .append("    float inside = smoothstep(0.5 - aa, 0.5 + aa, land);\n")
                    .append("    float share = held / max(land, 0.0001);\n")
                    .append("    float ds = max(fwidth(share), 0.0001) * 0.75;\n")
                    .append("    float heldMix = smoothstep(0.5 - ds, 0.5 + ds, share);\n")
                    .append("    vec3 fill = mix(u_missColor, u_heldColor, heldMix);\n")
                    .append("    float fa = u_fillAlpha * inside;\n")
                    .append("    float wa = u_washColor.a * (1.0 - inside);\n")
                    .append("    float base = fa + wa;\n")
                    .append("    vec3 under = base > 0.0001 ? (fill * fa + u_washColor.rgb * wa) / base : fill;\n")
                    .append("    float rimBand = max(d * 3.0, 0.02);\n")
                    .append("    float rim = inside * (1.0 - smoothstep(0.0, rimBand, land - 0.5));\n")
                    .append("    vec3 col = mix(under, u_rimColor, rim);\n")
                    .append("    float a = mix(base, u_rimAlpha, rim) * alphaMul;\n")
                    .append("    return vec4(col, a);\n")
                    .append("}\n")
                    .append("void main() {\n")
                    .append("    vec4 t = texture2D(u_texture, v_texCoords);\n")
                    .append("    if (v_texCoords.x < 0.0 || v_texCoords.y < 0.0 || v_texCoords.x > 1.0 || v_texCoords.y > 1.0)\n")
                    .append("        t = vec4(0.0);\n")
                    .append("    gl_FragColor = cgsFormableColor(t, v_color.a);\n")
                    .append("}");
            ShaderProgram sp = new ShaderProgram(vs, fs.toString());
            // A failed compile is logged and the flag blocks further attempts, so later frames
            // draw nothing on this path.
            if (!sp.isCompiled()) {
                AppSupport.platformConfig.error("FormableOverlay", "Shader compilation failed:\n" + sp.getLog());
                sp.dispose();
                shaderFailed = true;
            } else {
                shader = sp;
            }
        }
        if (shader == null) return;

        // The texture spans maskWidth * zoom by maskHeight * zoom cells; world y grows upward from
        // worldTop, so the texture's bottom edge lies at worldTop - originY - h.
        float w = maskWidth * zoom;
        float h = maskHeight * zoom;
        float drx = originX;
        float dry = worldTop - originY - h;

        // The quad is cut to the camera's visible band, clipped in x to 0 and the region width;
        // nothing is drawn when that band is empty.
        float cameraVisRadius = MathUtil.clampRadius(camera.zoom, camera.viewportWidth, 0.85f, 8.0f);
        float cameraVisHalf = camera.zoom * camera.viewportWidth + 8.0f;
        float cullXMin = Math.max(0.0f, camera.position.x - cameraVisRadius);
        float cullXMax = Math.min(region.width, camera.position.x + cameraVisRadius);
        float cullYMin = camera.position.y - cameraVisHalf;
        float cullYMax = camera.position.y + cameraVisHalf;
        if (cullXMax <= cullXMin || cullYMax <= cullYMin) return;

        float savedBatchPC = batch.getPackedColor();
        try {
            batch.flush();
            batch.setShader(shader);
            shader.setUniformf("u_heldColor", heldColor.r, heldColor.g, heldColor.b);
            shader.setUniformf("u_missColor", missColor.r, missColor.g, missColor.b);
            shader.setUniformf("u_rimColor", rimColor.r, rimColor.g, rimColor.b);
            shader.setUniformf("u_fillAlpha", 0.46f);
            shader.setUniformf("u_rimAlpha", 0.95f);
            Color wash = washColor;
            ShaderLoader.setUniformVec4(shader, "u_washColor",
                    wash.r, wash.g, wash.b, wash.a);
            batch.setColor(Color.WHITE);

            // Texture coordinates of the cut rectangle: u grows with x from drx, and v is flipped
            // so v 0 is the texture's top row. For example, drx 100, w 200 and cullXMin 150 give
            // u1 = 0.25.
            float cullWidth = cullXMax - cullXMin;
            float cullHeight = cullYMax - cullYMin;
            float cullU1 = (cullXMin - drx) / w;
            float cullV1 = (dry + h - cullYMin) / h;
            float cullU2 = (cullXMax - drx) / w;
            float cullV2 = (dry + h - cullYMax) / h;

            batch.draw(texture,
                    cullXMin, cullYMin,
                    cullWidth, cullHeight,
                    cullU1, cullV1,
                    cullU2, cullV2);
            // Flushes so the quad is drawn with this program before the batch is reset in the
            // finally block.
            batch.flush();
        } finally {
            batch.setShader(null);
            batch.setPackedColor(savedBatchPC);
        }
    }

    /**
     * Starts one asynchronous rebuild for region. It sizes the texture from the mask bounds plus a
     * 10-cell margin and picks a downsampling factor so neither side exceeds the axis limit. It
     * then prepares a bitmap, records the geometry draw uses and queues rasterization on the
     * single worker thread. Called from draw only while building is false; the worker clears the
     * flag when done.
     */
    public final void startMaskBuild(SpanMask region, WarManager state, long nowMillis) {
        IntGrid colorGrid = state.colorGrid;
        IntGrid ownerGrid = state.ownerGrid2;
        // Without both grids nothing is built and lastBuildMillis is untouched, so draw tries
        // again on the next frame.
        if (colorGrid == null || ownerGrid == null) return;

        int rect_w = region.width;
        int rect_h = region.height;
        if (region.minValue < 0) return;

        // Longest texture side allowed: 1024 when a platform config exists, otherwise the value
        // ShaderLoader reports.
        final int MAX_AXIS = AppSupport.platformConfig == null
                ? ShaderLoader.maxTextureSize() : 1024;
        // The bounds grow by 10 cells on each side; the upper bounds are inclusive, hence + 11,
        // and the result is clipped to the region size.
        int offsetX = Math.max(0, region.minValue - 10);
        int offsetY = Math.max(0, region.minStart - 10);
        int sideWidth = Math.min(rect_w, region.maxEnd + 11) - offsetX;
        int sideHeight = Math.min(rect_h, region.maxStart + 11) - offsetY;
        if (sideWidth <= 0 || sideHeight <= 0) return;

        // Ceiling division picks the smallest factor that fits: a 2500-cell side with limit 1024
        // gives (2500 + 1023) / 1024 = 3, and any side up to 1024 gives 1.
        int dsScale = Math.max(1, (Math.max(sideWidth, sideHeight) + MAX_AXIS - 1) / MAX_AXIS);
        int texWidth = IntMath.scaledSize(sideWidth, dsScale, 1, dsScale);
        int texHeight = IntMath.scaledSize(sideHeight, dsScale, 1, dsScale);

        // Recorded before any failure can occur, so the backoff is measured from this attempt.
        lastBuildMillis = nowMillis;

        // The kept bitmap is reused only if it already has the target size; either way currentMask
        // is cleared, because this build now owns it.
        Pixmap pixmap = currentMask;
        currentMask = null;
        if (pixmap != null && (pixmap.getWidth() != texWidth || pixmap.getHeight() != texHeight)) {
            pixmap.dispose();
            pixmap = null;
        }
        if (pixmap == null) {
            try {
                pixmap = new Pixmap(texWidth, texHeight, Pixmap.Format.LuminanceAlpha);
                pixmap.setBlending(Pixmap.Blending.None);
            } catch (Throwable allocFail) {
                failCount++;
                logError(region.serial, "Mask allocation failed ("
                                + texWidth + "x" + texHeight + ")", allocFail);
                return;
            }
        }

        Pixmap pm = pixmap;
        // The geometry is recorded now, before the result exists; draw uses the texture only when
        // maskRegion matches, and the next build replaces these values.
        originX = offsetX;
        originY = offsetY;
        zoom = dsScale;
        maskWidth = texWidth;
        maskHeight = texHeight;
        // Captures regionId, lastHash and the generation for the worker, so changes made later on
        // the render thread do not affect this build.
        int rid = regionId;
        long lastHash = this.lastHash;
        int buildId = generation.get();
        // Set before queueing so draw cannot start a second build in the meantime.
        building.set(true);
        try {
            Executor exec;
            // The executor is created lazily under this object's monitor, the same lock dispose
            // uses to shut it down.
            synchronized (this) {
                if (buildExecutor == null) {
                    buildExecutor = Executors.newSingleThreadExecutor(
                            new NamedThreadFactory(0));
                }
                exec = buildExecutor;
            }
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    boolean storedFresh = false;
                    try {
                        // Two bytes per texel, the held count followed by the other count, which
                        // is the bitmap's luminance-alpha layout.
                        int byteLength = texWidth * texHeight * 2;
                        byte[] buf = bufferRef.getAndSet(null);
                        if (buf == null || buf.length != byteLength) buf = new byte[byteLength];
                        boolean[] hasEnemy = new boolean[]{false};
                        IntSet maskLabels = new IntSet();
                        long hash = rasterizeMask(buf, texWidth, texHeight, region, colorGrid, ownerGrid,
                                rid, offsetX, offsetY, dsScale, hasEnemy, maskLabels);

                        // Outline metadata is built only at full resolution, the only scale at
                        // which the fill pass runs.
                        TerritoryRenderer.Holder meta = dsScale == 1
                                ? buildOutline(region, colorGrid, ownerGrid) : null;
                        // Compares against what the last successful upload recorded; a match means
                        // the texture already shows these bytes, so the pixel copy is skipped.
                        boolean isSameContent = region.serial == maskRegionId && rid == maskZoomCache && hash == maskHashCache;

                        if (!isSameContent) {
                            // clear resets position and limit so put writes from the start and
                            // readers see the whole buffer; the Buffer casts keep the calls bound
                            // to the Buffer methods on older runtimes.
                            ByteBuffer dest = pm.getPixels();
                            ((Buffer) dest).clear();
                            dest.put(buf, 0, byteLength);
                            ((Buffer) dest).clear();
                        }

                        // Publishes only if no release happened since the build started; an
                        // unconsumed older result is disposed because only the newest is kept.
                        synchronized (stateLock) {
                            if (buildId == generation.get()) {
                                if (pendingMask != null) pendingMask.dispose();
                                pendingMask = pm;
                                pendingRegionId = region.serial;
                                pendingZoom = rid;
                                pendingLastHash = lastHash;
                                pendingMaskHash = hash;
                                pendingSameRegion = isSameContent;
                                pendingFlag = hasEnemy[0];
                                pendingLabels = maskLabels;
                                pendingMeta = meta;
                                pendingGeneration = buildId;
                                storedFresh = true;
                            }
                        }
                        // The buffer is offered back for the next build only while the generation
                        // still holds.
                        if (buildId == generation.get()) bufferRef.set(buf);
                    } catch (Throwable t) {
                        // Failures set dirty, which draw turns into a failure count, instead of
                        // touching failCount from this thread.
                        dirty = true;
                        logError(region.serial, "Mask build failed: " + t, null);
                    } finally {
                        // The bitmap is disposed unless it was handed to draw, and building is
                        // cleared on every exit, failures included.
                        if (!storedFresh) pm.dispose();
                        building.set(false);
                    }
                }
            });
        } catch (Throwable rejection) {
            // If queueing throws, no worker will run, so the flag, the bitmap and the failure
            // count are handled here.
            building.set(false);
            pm.dispose();
            failCount++;
            logError(region.serial,
                    "Could not queue the mask build: " + rejection, null);
        }
    }

    /**
     * Counts mask cells per texel in two channels (cells owned by {@code rid} in both grids,
     * and all other cells), scales the counts to 0..255 and returns a hash of the result.
     */
    public static long rasterizeMask(byte[] buf,
                                     int texWidth,
                                     int texHeight,
                                     SpanMask region,
                                     IntGrid colorGrid,
                                     IntGrid ownerGrid,
                                     int rid,
                                     int offsetX,
                                     int offsetY,
                                     int dsScale,
                                     boolean[] outHasEnemy,
                                     IntSet outLabels) {
        // Only the first byteLength bytes are cleared and used; startMaskBuild always passes a
        // buffer of exactly that size.
        int byteLength = texWidth * texHeight * 2;
        Arrays.fill(buf, 0, byteLength, (byte) 0);
        boolean hasEnemy = false;
        int lastId0 = Integer.MIN_VALUE;
        int lastId1 = Integer.MIN_VALUE;
        for (int i = 0; i < region.spans.length; i += 3) {
            int y = region.spans[i];
            if (y < 0 || y >= colorGrid.height || y >= ownerGrid.height) continue;
            // Integer division maps each cell to its texel, and cells mapping outside the texture
            // are skipped.
            int ty = (y - offsetY) / dsScale;
            if (ty < 0 || ty >= texHeight) continue;
            // The flat index uses colorGrid's width for both grids.
            int rowStart = y * colorGrid.width;
            int end = Math.min(region.spans[i + 2], Math.min(colorGrid.width, ownerGrid.width));
            int texRow = ty * texWidth;
            for (int x = region.spans[i + 1]; x < end; x++) {
                int tx = (x - offsetX) / dsScale;
                if (tx < 0 || tx >= texWidth) continue;
                int idx = rowStart + x;
                // Held means both grids hold rid at the cell; its count goes to the even byte of
                // the texel, every other mask cell to the odd byte.
                boolean isSameRegion = colorGrid.getFlat(idx) == rid && ownerGrid.getFlat(idx) == rid;
                int ci = ((tx + texRow) << 1) + (isSameRegion ? 0 : 1);
                int count = buf[ci];
                // the counter saturates at 0xFF
                if (count != -1) buf[ci] = (byte) (count + 1);
                // A -1 in either grid sets the flag that outHasEnemy reports.
                if (colorGrid.getFlat(idx) == -1 || ownerGrid.getFlat(idx) == -1) hasEnemy = true;
                // Ids are added only when they differ from the previous cell, which skips repeated
                // adds along runs; -1 is never added.
                if (colorGrid.getFlat(idx) != lastId0) {
                    lastId0 = colorGrid.getFlat(idx);
                    if (lastId0 != -1) outLabels.add(lastId0);
                }
                if (ownerGrid.getFlat(idx) != lastId1) {
                    lastId1 = ownerGrid.getFlat(idx);
                    if (lastId1 != -1) outLabels.add(lastId1);
                }
            }
        }
        // The second pass scales each count against the dsScale * dsScale cells a texel covers,
        // rounding to nearest, and mixes each nonzero byte's index and value into the hash. With
        // dsScale 2 and count 3, (765 + 2) / 4 = 191; at dsScale 1 any nonzero count becomes 255.
        long hash = 0xcbf29ce484222325L;
        int fs2 = dsScale * dsScale;
        for (int i = 0; i < byteLength; i++) {
            int count = buf[i] & 0xFF;
            if (count == 0) continue;
            int enemyCheck = 255;
            if (fs2 > 1) enemyCheck = Math.min(255, (count * 255 + fs2 / 2) / fs2);
            buf[i] = (byte) enemyCheck;
            hash = (hash ^ i + ((long) enemyCheck << 32)) * 0x100000001b3L;
        }
        if (outHasEnemy.length > 0) outHasEnemy[0] = hasEnemy;
        // The -1 flag is folded into the hash, so two masks with equal bytes but a different flag
        // hash differently.
        if (hasEnemy) hash = (hash ^ 0x5DEECE66DL) * 0x100000001b3L;
        return hash;
    }

    /**
     * Bumps the generation first so in-flight builds are ignored, then frees the texture, the kept
     * bitmap, the scratch buffer and any pending result, and clears the recorded texture state so
     * draw rebuilds. building is left alone; a running worker clears it itself.
     */
    public final void releaseResources() {
        generation.incrementAndGet();

        // Clearing the cached ids makes the next build copy its pixels.
        maskRegionId = -1;
        maskZoomCache = -1;
        bufferRef.set(null);

        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (currentMask != null) {
            currentMask.dispose();
            currentMask = null;
        }
        // Pending fields are cleared under the same lock the worker publishes with.
        synchronized (stateLock) {
            if (pendingMask != null) {
                pendingMask.dispose();
                pendingMask = null;
            }
            pendingLabels = null;
            pendingMeta = null;
        }
        maskRegion = -1;
        maskZoom = -1;
        maskHash = Long.MIN_VALUE;
        maskFlag = false;
        maskLabels = null;
        maskMeta = null;
    }

    /**
     * Frees everything reset frees, then both shaders, then stops the worker with shutdownNow,
     * which also drops queued tasks; a result from a build still running is ignored because reset
     * bumped the generation.
     */
    @Override
    public final void dispose() {
        reset();
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
        if (fillShader != null) {
            fillShader.dispose();
            fillShader = null;
        }
        synchronized (this) {
            if (buildExecutor != null) {
                buildExecutor.shutdownNow();
                buildExecutor = null;
            }
        }
    }
}
