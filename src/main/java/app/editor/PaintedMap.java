/*
 * Renders a painted map background as a pyramid of square tiles that are baked on the GPU.
 * loadSources reads the bundle's images and settings into a PaintedSources, and create turns them
 * into a PaintedMap, which uploads them as textures, compiles the bake shader and then always
 * frees the images. Each frame, update must run before draw. On its first call update bakes every
 * level-0 tile, then picks an active level for the view, bakes that level's missing visible tiles
 * nearest-first within drawLimit, and evicts old ones into a texture pool. draw paints the level-0
 * tiles and, over them, the finest ready tile for each active-level cell. All tiles live in one
 * map keyed by level, x and y.
 */
package app.editor;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;

import app.render2.TextureLoader;
import ru.nortarex.david.cgs.game.GameSettings;
import app.util.MathUtil;

import java.nio.IntBuffer;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.LongMap;
import app.core.Budget;
import com.badlogic.gdx.backends.android.g_2;

/**
 * Painted map background. The painted sources are uploaded once; the map is cut into square
 * tiles per level, and each tile is baked on the GPU into its own texture by the painted_bake
 * shader. Level 0 covers the whole map with the largest tiles, finer levels are baked on demand
 * around the view and drawn over it.
 */
public final class PaintedMap implements Disposable {

    private static final String TAG = "PaintedMap";

    /** Terrain material names; they also name the shader uniforms and the terrain texture files. */
    public static final String[] TERRAINS = {"desert", "grass", "forest", "mountain", "snow"};
    /**
     * The core plus a 4-texel halo on each side gives the 512 texture: 504 + 2 * 4 = 512.
     */
    private static final float TREG_WORLD = 504f; // texels covering the core of a tile
    private static final float TILE_TEX = 512f;   // texture size of a tile including the 4px halo

    /** Source images and settings read from a map's painted bundle before any GPU resource is made. */
    public static final class PaintedSources {

        public String path;
        public float canonicalWidth;
        public float offsetX;
        public float offsetY;
        public float sdfRangeCells;
        public float depthRangeCells;
        public Pixmap baseSource;
        public Pixmap fieldsSource;
        public Pixmap splatSource;
        /** Detail atlas shared by every terrain. */
        public Pixmap detailSource;
        public final Pixmap[] terrainSources = new Pixmap[TERRAINS.length];

        /**
         * Each image is released once and its field nulled, so a second call does nothing. This
         * lets both loadSources and create call it on every exit path.
         */
        public final void disposeSources() {
            if (baseSource != null) baseSource.dispose();
            if (fieldsSource != null) fieldsSource.dispose();
            if (splatSource != null) splatSource.dispose();
            if (detailSource != null) detailSource.dispose();
            baseSource = fieldsSource = splatSource = detailSource = null;
            for (int i = 0; i < terrainSources.length; i++) {
                if (terrainSources[i] != null) terrainSources[i].dispose();
                terrainSources[i] = null;
            }
        }
    }

    /** One cached tile; a level-L tile covers rootTileSize / 2^L map units. */
    public static final class Tile {

        /**
         * Packs level << 56 | x << 28 | y, the same key update and draw rebuild for lookups. For
         * example, level 2, x 3, y 5 gives (2 << 56) | (3 << 28) | 5.
         */
        public final long key;
        public final int level;
        public final int x;
        public final int y;
        public Texture texture;
        /**
         * Set only after the tile has been baked and its mipmaps generated. Until then draw skips
         * the tile and update queues it again.
         */
        public boolean ready;
        /**
         * The frame counter value when the tile was last visible or drawn. Eviction removes tiles
         * with the smallest values first and never removes a tile touched in the current frame.
         */
        public long lastFrame;

        public Tile(long key, int level, int x, int y) {
            this.key = key;
            this.level = level;
            this.x = x;
            this.y = y;
        }
    }

    public final float mapWidth;
    public final float mapHeight;
    public final String mapPath;
    /** Canonical source width per map unit; 1 when the bundle does not declare one. */
    public final float texelScale;
    public final float offsetX;
    public final float offsetY;
    public final float sdfRange;
    public final float depthRange;
    /** Side of a level-0 tile in map units. */
    public final float rootTileSize;

    /**
     * Multiplies the zoom in levelFor. A larger factor makes texels look bigger on screen and so
     * picks a coarser level: 1.6 on low-end devices, 1.3 otherwise.
     */
    public final float detailFactor;

    public final boolean lowEnd;
    /** Number of resident finer-level tiles above which the oldest are evicted. */
    public int tileBudget;
    /** Most tile textures kept for reuse after eviction. */
    public int poolLimit = 8;

    /** Most tiles baked in one frame. */
    public final int drawLimit;

    /**
     * Finest level levelFor may return. update switches it between baseLevelCap and highLevelCap
     * when the high-detail mode changes.
     */
    public int levelCap;

    /**
     * Level cap computed with the 0.004 texel threshold in the constructor.
     */
    public final int baseLevelCap;

    /**
     * Level cap computed with the threshold divided by detailFactor. It is never below
     * baseLevelCap, because its loop continues from where the first loop stopped.
     */
    public final int highLevelCap;

    public final Texture[] terrainTextures = new Texture[TERRAINS.length];
    /**
     * Mean RGB of each terrain in 0..1, sent to the bake shader as u_mean<Terrain>.
     */
    public final float[][] terrainMeans = new float[TERRAINS.length][3];

    public Texture baseTexture;
    public Texture fieldsTexture;
    public Texture splatTexture;
    public Texture detailTexture;
    /** Anisotropy currently applied to the tile textures. */
    public float scaleFactor = 1f;

    public boolean highDetail;
    /** Second detail factor used in high-detail mode, 0 otherwise. */
    public float extraDetailFactor;

    public final LongMap<Tile> tiles = new LongMap<>();
    public final Array<Texture> texturePool = new Array<>();
    public Mesh quadMesh;
    public ShaderProgram shader;
    public int bakeFramebuffer;
    /**
     * Four vertices of four floats each: clip-space x and y, then map x and y for the bake shader.
     */
    public final float[] quadVertices = new float[16];
    /**
     * Scratch space for glGetIntegerv queries. The viewport query needs four of its slots.
     */
    public final IntBuffer intBuffer = BufferUtils.newIntBuffer(16);

    public final Matrix4 viewMatrix = new Matrix4();
    public final Vector3 corner = new Vector3();

    /**
     * neededTiles, bakedTiles and evictable are cleared and refilled on each use, so no per-frame
     * lists are allocated.
     */
    public final Array<Tile> neededTiles = new Array<>(false, 64);

    public final Array<Tile> bakedTiles = new Array<>(false, 64);
    public final Array<Tile> evictable = new Array<>(false, 64);
    /**
     * -1 until the first update picks a level. levelFor only holds on to the current level when it
     * is not negative.
     */
    public int activeLevel = -1;
    public long frame;
    /**
     * Becomes true once all level-0 tiles have been baked. draw does nothing before that.
     */
    public boolean baked;
    public boolean ready;
    /** Visible map area of the current frame, with a small margin. */
    public float viewMinX;
    public float viewMinY;
    public float viewMaxX;
    public float viewMaxY;

    public PaintedMap(PaintedSources src, float mapWidth, float mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.mapPath = src.path;
        // A missing or zero canonicalWidth falls back to 1.
        this.texelScale = src.canonicalWidth > 0f ? src.canonicalWidth / mapWidth : 1f;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.sdfRange = src.sdfRangeCells;
        this.depthRange = src.depthRangeCells;
        // Level 0 splits the longer side into four tiles. A 4096 x 2048 map gets 1024-unit root
        // tiles: 4 x 2 tiles at level 0 and 16 x 8 at level 2.
        this.rootTileSize = Math.max(mapWidth, mapHeight) / 4f;
        this.lowEnd = hasLogger();
        this.tileBudget = lowEnd ? 28 : 64;
        this.drawLimit = lowEnd ? 2 : 6;
        this.detailFactor = lowEnd ? 1.6f : 1.3f;
        // Deepest level whose texels are still coarser than the threshold.
        int levels = 0;
        while (levels < 9 && rootTileSize / ((1 << levels) * TREG_WORLD)
                > 1f / Math.max(1e-6f, texelScale) * 0.004f) {
            levels++;
        }
        this.levelCap = levels;
        this.baseLevelCap = levels;
        // High-detail mode may go further, continuing from the base cap.
        float highThreshold = 1f / detailFactor * 0.004f;
        while (levels < 10 && rootTileSize / ((1 << levels) * TREG_WORLD)
                > 1f / Math.max(1e-6f, texelScale) * highThreshold) {
            levels++;
        }
        this.highLevelCap = levels;

        try {
            uploadTextures(src);
            compileBake();
        } catch (RuntimeException ex) {
            // Release whatever was already uploaded before passing the failure on.
            dispose();
            throw ex;
        }
        // Set last, so update and draw stay inert unless both the upload and the compile
        // succeeded.
        this.ready = true;
    }

    /**
     * Builds the map from loaded sources, or returns null when the sources are
     * absent or the build fails. The sources are always disposed here.
     */
    public static PaintedMap create(PaintedSources src, float mapWidth, float mapHeight) {
        if (src == null) {
            return null;
        }
        try {
            // Any Throwable from construction, not only RuntimeException, leads to the null
            // result.
            return new PaintedMap(src, mapWidth, mapHeight);
        } catch (Throwable throwable) {
            Gdx.app.error(TAG, "Painted background unavailable, using the classic one: " + throwable);
        } finally {
            // The images are needed only while the constructor uploads them. Releasing them here
            // covers both success and failure, so callers must not reuse src afterwards.
            src.disposeSources();
        }
        return null;
    }

    /** Loads the painted bundle of a map, or returns null when it is disabled, absent or unreadable. */
    public static PaintedSources loadSources(String mapPath) {
        if (mapPath == null) return null;
        // Starts true, so the background stays on if reading the settings fails.
        boolean enabled = true;
        try {
            enabled = GameSettings.getInstance().paintedMapStyle;
        } catch (Throwable ignored) {
            // Settings unavailable: the painted background stays enabled.
        }
        if (!enabled) return null;

        PaintedSources src = new PaintedSources();
        try {
            FileHandle meta = ScenarioFileResolver.resolveFile(mapPath + "bg_painted.json");
            boolean twoGb = hasLogger();
            FileHandle baseSrc = resolveSources(mapPath, "bg_painted.png", twoGb);
            FileHandle fieldsSrc = resolveSources(mapPath, "bg_painted_fields.png", twoGb);
            FileHandle splatSrc = resolveSources(mapPath, "bg_painted_splat.png", twoGb);
            AndroidFileHandle detailSrc = new g_2(Budget.fileHandler.c,
                    "images/maps/painted_detail.png", Files.FileType.Internal);

            // Returning here needs no cleanup, because no image has been decoded yet.
            if (!meta.exists() || !baseSrc.exists() || !fieldsSrc.exists() || !splatSrc.exists() || !detailSrc.exists()) return null;
            JsonValue json = new JsonReader().parse(meta);
            // Only bundle format 2 is accepted. Other versions return before any image is decoded.
            if (json.getInt("version", 0) != 2) {
                Gdx.app.log(TAG, "Unknown painted format in " + mapPath + ", using the classic background");
                return null;
            }

            src.path = mapPath;
            src.canonicalWidth = json.getFloat("canonicalWidth", 0f);
            float[] painterOffset = readOffset(json);
            src.offsetX = painterOffset[0];
            src.offsetY = painterOffset[1];
            // Defaults when the bundle omits them: 8 cells for the SDF range and 48 for the depth
            // range.
            src.sdfRangeCells = json.getFloat("sdfRangeCells", 8f);
            src.depthRangeCells = json.getFloat("depthRangeCells", 48f);

            src.baseSource = new Pixmap(baseSrc);
            src.fieldsSource = new Pixmap(fieldsSrc);
            src.splatSource = new Pixmap(splatSrc);
            src.detailSource = new Pixmap(detailSrc);
            for (int i = 0; i < TERRAINS.length; i++) {
                AndroidFileHandle mat = Budget.fileHandler.c("images/maps/painted/terrain_" + TERRAINS[i] + ".png");
                if (!mat.exists()) {
                    // An incomplete terrain set is not usable.
                    src.disposeSources();
                    return null;
                }
                src.terrainSources[i] = new Pixmap(mat);
            }
        } catch (Throwable throwable) {
            Gdx.app.error(TAG, "Painted sources of " + mapPath + " unreadable: " + throwable);
            // Releases whatever was decoded before the failure, so the partly filled src is never
            // returned.
            src.disposeSources();
            return null;
        }
        return src;
    }

    /** Whether the application instance is available. */
    public static boolean hasLogger() {
        try {
            Gdx.app.getClass();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The bundle's "mapOffsetPx", or zero when it is missing. */
    public static float[] readOffset(JsonValue json) {
        JsonValue offset = json.get("mapOffsetPx");
        if (offset == null || offset.size < 2) return new float[]{0f, 0f};
        return new float[]{offset.getFloat(0), offset.getFloat(1)};
    }

    /** One empty 512x512 RGBA tile texture, written by the bake shader. */
    public static Texture createTileTexture() {
        Texture texture = new Texture(new GLOnlyTextureData(512, 512, 0, 6408, 6408, 5121));
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * Resolves a source PNG: the folder named by "sources" in the bundle meta replaces the map
     * folder when present, and with {@code twoGb} a "_mobile" variant is preferred when it exists.
     */
    public static FileHandle resolveSources(String folder, String name, boolean twoGb) {
        try {
            // The meta file is read again on every call, once for each of the three sources.
            FileHandle meta = ScenarioFileResolver.resolveFile(folder + "bg_painted.json");
            if (meta.exists()) {
                String sources = new JsonReader().parse(meta).getString("sources", null);
                if (sources != null && !sources.isEmpty()) {
                    // A trailing slash is added when missing, so "x" and "x/" both resolve to
                    // "x/<name>".
                    folder = sources.endsWith("/") ? sources : sources + "/";
                }
            }
        } catch (Throwable ignored) {
            // Unreadable meta: the map folder is used.
        }
        if (twoGb) {
            // Removes the four-character ".png" and appends "_mobile.png". For example,
            // "bg_painted_fields.png" becomes "bg_painted_fields_mobile.png".
            FileHandle mobile = ScenarioFileResolver.resolveFile(new StringBuilder().append(folder)
                    .append(name.substring(0, name.length() - 4)).append("_mobile.png").toString());
            if (mobile.exists()) return mobile;
        }
        // With no mobile variant, or without twoGb, the plain name in the chosen folder is used.
        return ScenarioFileResolver.resolveFile(folder + name);
    }

    /**
     * Uploads one source image as a texture, first downscaled bilinearly to at most
     * {@code maxSide} on either side.
     */
    public static Texture createTexture(int maxSide, Pixmap source, boolean mipmaps) {
        Pixmap gdx2DPixmap = source;
        int width = gdx2DPixmap.getWidth(), height = gdx2DPixmap.getHeight();
        Pixmap scaled = source;
        Pixmap maskDownscaled = null;
        // The aspect ratio is kept by using the tighter of the two ratios. For example, 8192 x
        // 4096 with maxSide 4096 gives a scale of 0.5 and an image of 4096 x 2048. Math.max keeps
        // at least one pixel on each side.
        if (width > maxSide || height > maxSide) {
            float scale = Math.min(maxSide / (float) width, maxSide / (float) height);
            int scaledWidth = Math.max(1, (int) (width * scale));
            int scaledHeight = Math.max(1, (int) (height * scale));
            maskDownscaled = new Pixmap(scaledWidth, scaledHeight, source.getFormat());
            maskDownscaled.setFilter(Pixmap.Filter.BiLinear);
            maskDownscaled.setBlending(Pixmap.Blending.None);
            maskDownscaled.drawPixmap(gdx2DPixmap, 0, 0, width, height, 0, 0, scaledWidth, scaledHeight);
            scaled = maskDownscaled;
        }
        try {
            Texture texture = new Texture(new PixmapTextureData(scaled, scaled.getFormat(), mipmaps, false, false));
            if (mipmaps) {
                texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
                try {
                    float aniso = GLTexture.getMaxAnisotropicFilterLevel();
                    if (aniso > 1f) {
                        texture.setAnisotropicFilter(Math.min(8f, aniso));
                    }
                } catch (Throwable ignored) {
                    // Anisotropic filtering unsupported.
                }
            } else {
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
            return texture;
        } finally {
            // Only the temporary downscaled copy is freed here. The caller's source is left
            // untouched and stays owned by PaintedSources.
            if (maskDownscaled != null) maskDownscaled.dispose();
        }
    }

    /**
     * Bakes the listed tiles into their textures through the bake framebuffer.
     * Render state is saved and restored around the bake.
     */
    public final void renderTiles(Array<Tile> list) {
        // An empty list returns before any GL state is read or changed.
        if (list.size == 0) return;

        GL20 gl = Gdx.gl;
        gl.glGetIntegerv(36006, intBuffer); // GL_FRAMEBUFFER_BINDING
        int previousFb = intBuffer.get(0);
        gl.glGetIntegerv(2978, intBuffer); // GL_VIEWPORT
        int x = intBuffer.get(0), y = intBuffer.get(1), w = intBuffer.get(2), h = intBuffer.get(3);
        boolean scissor = gl.glIsEnabled(3089);
        boolean blend = gl.glIsEnabled(3042);
        boolean depth = gl.glIsEnabled(2929);
        boolean stencil = gl.glIsEnabled(2960);
        boolean cull = gl.glIsEnabled(2884);
        // Each of these capabilities that was on is turned off for the bake and turned back on in
        // the finally block, even when a bake throws.
        if (scissor) gl.glDisable(3089);
        if (blend) gl.glDisable(3042);
        if (depth) gl.glDisable(2929);
        if (stencil) gl.glDisable(2960);
        if (cull) gl.glDisable(2884);

        Array<Tile> done = bakedTiles;
        done.clear();
        Array.ArrayIterator<Tile> tileIterator = list.iterator();
        while (tileIterator.hasNext()) {
            Tile tile = tileIterator.next();
            // Every tile gets a texture before the framebuffer is bound. A pooled texture is used
            // when one is available, and a new one is created otherwise.
            if (tile.texture == null) {
                tile.texture = texturePool.size > 0 ? texturePool.pop() : createTileTexture();
            }
        }

        try {
            gl.glBindFramebuffer(36160, bakeFramebuffer);
            bindUniforms();
            Array.ArrayIterator<Tile> bakeIterator = list.iterator();
            while (bakeIterator.hasNext()) {
                Tile tile = bakeIterator.next();
                gl.glFramebufferTexture2D(36160, 36064, 3553, tile.texture.getTextureObjectHandle(), 0);
                gl.glViewport(0, 0, 512, 512);
                float size = tileSize(tile.level);
                // Texture space is 504 texels across the tile's core, and the 4-texel halo extends
                // the baked square past the core. For a level-0 root tile of 1024 units, texel =
                // 2.032 units, halo = 8.13 units, and the quad spans 1040.25 units starting 8.13
                // units before the tile's corner.
                float texel = size / TREG_WORLD;
                float halo = 4f * texel;
                float left = tile.x * size - halo;
                float bottom = tile.y * size - halo;
                float span = TILE_TEX * texel;
                float right = left + span;
                float top = span + bottom;
                // Scaled by texelScale so the shader gets the texel size in canonical source
                // units.
                setFloatUniform("u_texel", texel * texelScale);
                setQuadVertex(0, -1f, -1f, left, bottom);
                setQuadVertex(1, 1f, -1f, right, bottom);
                setQuadVertex(2, 1f, 1f, right, top);
                setQuadVertex(3, -1f, 1f, left, top);
                quadMesh.setVertices(quadVertices, 0, quadVertices.length);
                quadMesh.render(shader, 6);
                // A tile is recorded only after it has been drawn. If a later tile throws, the
                // earlier ones still keep their textures but are never marked ready.
                done.add(tile);
            }
            // Detaches the last tile so no tile texture stays attached to the bake framebuffer
            // after the bake.
            gl.glFramebufferTexture2D(36160, 36064, 3553, 0, 0);
        } finally {
            gl.glBindFramebuffer(36160, previousFb);
            gl.glViewport(x, y, w, h);
            if (scissor) gl.glEnable(3089);
            if (blend) gl.glEnable(3042);
            if (depth) gl.glEnable(2929);
            if (stencil) gl.glEnable(2960);
            if (cull) gl.glEnable(2884);
            gl.glActiveTexture(33984);
        }

        // Mipmaps and filtering are applied after the caller's framebuffer and state are restored,
        // and only to tiles that were actually drawn.
        Array.ArrayIterator<Tile> doneIterator = done.iterator();
        while (doneIterator.hasNext()) {
            Tile tile = doneIterator.next();
            tile.texture.bind();
            gl.glGenerateMipmap(3553);
            tile.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            tile.texture.setAnisotropicFilter(anisotropy());
            tile.ready = true;
            // Stamped with the current frame so a tile that has just been baked is not evicted in
            // the same update.
            tile.lastFrame = frame;
        }
        done.clear();
    }

    /** Binds the source textures to their units and sets the bake shader's uniforms. */
    public final void bindUniforms() {
        shader.bind();
        // Terrain i uses texture unit 4 + i, so the five terrains take units 4 to 8 after the four
        // map sources on 0 to 3. compileBake's check for nine units follows from this layout.
        for (int i = 0; i < TERRAINS.length; i++) {
            terrainTextures[i].bind(4 + i);
            setIntUniform(4 + i, "u_" + TERRAINS[i]);
            // Builds names such as "u_meanDesert" from the terrain names.
            String mean = "u_mean" + Character.toUpperCase(TERRAINS[i].charAt(0)) + TERRAINS[i].substring(1);
            int meanLoc = shader.fetchUniformLocation(mean, false);
            // Uniforms whose lookup returns a negative location are skipped, so a shader that
            // lacks one still bakes.
            if (meanLoc >= 0) {
                float[] m = terrainMeans[i];
                shader.bind();
                Gdx.gl20.glUniform3f(meanLoc, m[0], m[1], m[2]);
            }
        }
        detailTexture.bind(3);
        splatTexture.bind(2);
        fieldsTexture.bind(1);
        baseTexture.bind(0);
        setIntUniform(0, "u_base");
        setIntUniform(1, "u_fields");
        setIntUniform(2, "u_splat");
        setIntUniform(3, "u_detail");

        int loc = shader.fetchUniformLocation("u_mapSize", false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform2f(loc, mapWidth, mapHeight);
        }
        loc = shader.fetchUniformLocation("u_offset", false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform2f(loc, offsetX, offsetY);
        }
        // Both sizes come from the uploaded textures, which may be smaller than the images after
        // downscaling in createTexture.
        float baseSourceWidth = baseTexture.getTextureData().getWidth();
        float baseSourceHeight = baseTexture.getTextureData().getHeight();
        float baseTexelX = 1f / baseTexture.getTextureData().getWidth();
        float baseTexelY = 1f / baseTexture.getTextureData().getHeight();
        loc = shader.fetchUniformLocation("u_baseSize", false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform4f(loc, baseSourceWidth, baseSourceHeight, baseTexelX, baseTexelY);
        }
        float sourceFieldsWidth = fieldsTexture.getTextureData().getWidth();
        float sourceFieldsHeight = fieldsTexture.getTextureData().getHeight();
        float fieldTexelX = 1f / fieldsTexture.getTextureData().getWidth();
        float fieldTexelY = 1f / fieldsTexture.getTextureData().getHeight();
        loc = shader.fetchUniformLocation("u_fieldSize", false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform4f(loc, sourceFieldsWidth, sourceFieldsHeight, fieldTexelX, fieldTexelY);
        }
        setFloatUniform("u_cells", texelScale);
        setFloatUniform("u_sdfRange", sdfRange);
        setFloatUniform("u_depthRange", depthRange);
    }

    /** Compiles the bake shader and sets up the quad mesh and the tile framebuffer; throws when unusable. */
    public final void compileBake() {
        GL20 gl = Gdx.gl;
        gl.glGetIntegerv(34930, intBuffer); // GL_MAX_TEXTURE_IMAGE_UNITS
        // Nine units are needed for the four map sources plus the five terrains bound in
        // bindUniforms.
        if (intBuffer.get(0) < 9) {
            throw new IllegalStateException("the bake needs 9 texture units, the GPU has " + intBuffer.get(0));
        }
        Files.FileType internal = Files.FileType.Internal;
        String vert = new g_2(Budget.fileHandler.c, "shaders/painted_bake.vert", internal).readString(null);
        String frag = new g_2(Budget.fileHandler.c, "shaders/painted_bake.frag", internal).readString(null);
        shader = new ShaderProgram(vert, frag);
        // A compile failure throws, and the constructor then disposes what it had uploaded.
        if (!shader.isCompiled()) {
            throw new IllegalStateException("painted_bake did not compile: " + shader.getLog());
        }
        quadMesh = new Mesh(false, 4, 0,
                new VertexAttribute[]{new VertexAttribute(1, 2, "a_position"), new VertexAttribute(32, 2, "a_world")});

        bakeFramebuffer = Gdx.gl.glGenFramebuffer();
        // Validate the attachment once with a first tile texture, which then goes into the pool.
        Texture probe = createTileTexture();
        Gdx.gl.glGetIntegerv(36006, intBuffer);
        int previousFb = intBuffer.get(0);
        Gdx.gl.glBindFramebuffer(36160, bakeFramebuffer);
        Gdx.gl.glFramebufferTexture2D(36160, 36064, 3553, probe.getTextureObjectHandle(), 0);
        int status = Gdx.gl.glCheckFramebufferStatus(36160);
        Gdx.gl.glFramebufferTexture2D(36160, 36064, 3553, 0, 0);
        // The previous binding is restored before the status is judged, so a failure leaves the
        // caller's framebuffer bound.
        Gdx.gl.glBindFramebuffer(36160, previousFb);
        if (status != 36053) { // GL_FRAMEBUFFER_COMPLETE
            probe.dispose();
            throw new IllegalStateException("tile framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        texturePool.add(probe);
    }

    public final void setQuadVertex(int i, float px, float py, float wx, float wy) {
        // Vertex i occupies floats 4i to 4i + 3, in the layout of the mesh's two 2-float
        // attributes.
        int j = i * 4;
        quadVertices[j] = px;
        quadVertices[j + 1] = py;
        quadVertices[j + 2] = wx;
        quadVertices[j + 3] = wy;
    }

    /**
     * Draws the ready level-0 tiles in view, then over them, for each cell of the active level,
     * the finest ready tile that covers it.
     */
    public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // After dispose, and before update has baked level 0, nothing is drawn.
        if (!ready || !baked) return;

        float worldTileSize = tileSize(0);
        // The view bounds are converted to a range of tile indices and clamped to the grid. Cells
        // outside the map are never looked up.
        int firstX = Math.max(0, (int) Math.floor(viewMinX / worldTileSize));
        int lastX = Math.min(countX(0) - 1, (int) Math.floor(viewMaxX / worldTileSize));
        int firstY = Math.max(0, (int) Math.floor(viewMinY / worldTileSize));
        int lastY = Math.min(countY(0) - 1, (int) Math.floor(viewMaxY / worldTileSize));
        for (int ty = firstY; ty <= lastY; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                // Key: level in the top byte, x from bit 28, y below.
                Tile tile = tiles.get(((long) 0 << 56) | ((long) tx << 28) | ty);
                if (tile == null || !tile.ready) continue;
                drawTile(batch, tile, tx * worldTileSize, ty * worldTileSize, worldTileSize);
            }
        }

        // Level 0 already covers the map, so the overlay pass runs only for finer active levels.
        int baked = activeLevel;
        if (baked <= 0) return;

        float detailTileSize = tileSize(baked);
        firstX = Math.max(0, (int) Math.floor(viewMinX / detailTileSize));
        lastX = Math.min(countX(baked) - 1, (int) Math.floor(viewMaxX / detailTileSize));
        firstY = Math.max(0, (int) Math.floor(viewMinY / detailTileSize));
        lastY = Math.min(countY(baked) - 1, (int) Math.floor(viewMaxY / detailTileSize));
        for (int ty = firstY; ty <= lastY; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                // Searches from the active level toward coarser ones. For active level 4 and cell
                // (13, 6), level 3 is checked at (6, 3) and level 2 at (3, 1). A coarser parent
                // therefore fills in while the finer tile is still waiting to bake, and drawTile
                // draws only the part of it inside this cell.
                for (int lv = baked; lv >= 1; lv--) {
                    int shift = baked - lv;
                    Tile tile = tiles.get(((long) lv << 56) | ((long) (tx >> shift) << 28) | (ty >> shift));
                    if (tile == null || !tile.ready) continue;
                    tile.lastFrame = frame; // a drawn tile counts as used
                    drawTile(batch, tile, tx * detailTileSize, ty * detailTileSize, detailTileSize);
                    break;
                }
            }
        }
    }

    /** Draws the part of a tile inside the given square, clipped to the map. */
    public final void drawTile(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, Tile tile, float wx, float wy, float sizeWorld) {
        // Clipping keeps edge tiles, which may extend past the map, from drawing outside it.
        float left = Math.max(0f, wx), bottom = Math.max(0f, wy);
        float right = Math.min(mapWidth, wx + sizeWorld), top = Math.min(mapHeight, wy + sizeWorld);
        if (right <= left || top <= bottom) return;

        float corecells = tileSize(tile.level);
        float coreWorldX = tile.x * corecells, coreWorldY = tile.y * corecells;
        // Map units to texture coordinates: the 504-texel core sits inside a 4-texel halo of the 512 texture.
        float scale = TREG_WORLD / corecells / TILE_TEX;
        batch.draw(tile.texture, left, bottom, right - left, top - bottom,
                MathUtil.remap(left, coreWorldX, scale, 4f / TILE_TEX),
                MathUtil.remap(bottom, coreWorldY, scale, 4f / TILE_TEX),
                MathUtil.remap(right, coreWorldX, scale, 4f / TILE_TEX),
                MathUtil.remap(top, coreWorldY, scale, 4f / TILE_TEX));
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * The level whose texels match the zoom scaled by {@code factor}, held at the active level
     * while it stays close to it, and capped at the level cap.
     */
    public final int levelFor(float zoom, float factor) {
        // tilePixels is the on-screen size of a 504-texel tile. ratio is how many such sizes the
        // root tile spans, and its base-2 logarithm is the fractional level.
        float tilePixels = Math.max(1e-6f, zoom * factor) * TREG_WORLD;
        float ratio = rootTileSize / tilePixels;
        float exactLevel;
        if (ratio <= 1f) {
            exactLevel = 0f;
        } else {
            exactLevel = (float) (Math.log(ratio) / Math.log(2.0));
        }
        // The small bias keeps an exact integer from rounding up. For example, a root of 1024 at
        // zoom 0.5 and factor 1.3 gives ratio ≈ 3.126, an exact level ≈ 1.64, and so level 2.
        int wanted = (int) Math.ceil(exactLevel - 0.0001f);
        int current = activeLevel;
        // Hysteresis: the current level is kept while the exact level lies in (current - 1.15,
        // current + 0.15]. With current 2, an exact level of 1.64 keeps 2, while 2.2 switches to
        // 3.
        int level = current >= 0 && exactLevel > current - 1f - 0.15f && exactLevel <= current + 0.15f
                ? current : wanted;
        return Math.max(0, Math.min(levelCap, level));
    }

    /**
     * Per-frame update: applies setting changes, bakes the level-0 tiles once, picks the active
     * level for the camera's view, bakes its missing tiles nearest first and evicts stale ones.
     */
    public final void update(OrthographicCamera camera, float zoom) {
        if (!ready) {
            return;
        }
        float anisotropy = anisotropy();
        // A settings change is applied to every existing and pooled tile texture, so the level
        // does not depend on when a tile was baked.
        if (anisotropy != scaleFactor) {
            scaleFactor = anisotropy;
            LongMap.Values<Tile> values = tiles.values();
            while (values.hasNext()) {
                GLTexture texture = values.next().texture;
                if (texture != null) {
                    texture.setAnisotropicFilter(anisotropy);
                }
            }
            Array.ArrayIterator<Texture> pooled = texturePool.iterator();
            while (pooled.hasNext()) {
                pooled.next().setAnisotropicFilter(anisotropy);
            }
        }
        // Low-end devices never enter high-detail mode.
        boolean high = !lowEnd && GameSettings.getInstance().graphicsQuality >= 3;
        if (high) {
            // Budget sized to the number of tiles that cover the screen.
            float screenWidth = Math.max(1, Gdx.graphics.getWidth());
            // The budget is clamped to 64..320. For example, a 1920 x 1080 screen gives ceil(8.21
            // * 9.97 * 1.2) = 99.
            tileBudget = Math.max(64,
                    Math.min(320,
                    (int) Math.ceil((Math.max(1, Gdx.graphics.getHeight()) * 1.06f / 0.7f / 226.79999f + 1f)
                    * (screenWidth * 1.06f / 226.79999f + 1f) * 1.2f)));
        }
        // Only a change of mode resets the cap, the pool limit and the budget. In high mode the
        // budget is recomputed every frame above.
        if (high != highDetail) {
            highDetail = high;
            extraDetailFactor = high ? 1f : 0f;
            levelCap = high ? highLevelCap : baseLevelCap;
            poolLimit = high ? 16 : 8;
            if (!high) {
                tileBudget = 64;
            }
        }
        // Incremented before any tile is touched, so lastFrame == frame means "used in this
        // update".
        frame += 1L;
        Array<Tile> needed = neededTiles;
        needed.clear();
        // On the first update every level-0 tile is created and baked in one call. drawLimit does
        // not apply here, because draw needs the full level-0 layer.
        if (!baked) {
            int columns = countX(0);
            int rows = countY(0);
            for (int ty = 0; ty < rows; ty++) {
                for (int tx = 0; tx < columns; tx++) {
                    long key = ((long) 0 << 56) | ((long) tx << 28) | ty;
                    Tile tile = tiles.get(key);
                    if (tile == null) {
                        tile = new Tile(key, 0, tx, ty);
                        tiles.put(key, tile);
                    }
                    needed.add(tile);
                }
            }
            renderTiles(needed);
            baked = true;
            needed.clear();
        }

        // Bounds of the view: the unprojected screen corners.
        Matrix4 matrix = viewMatrix;
        Vector3 point = corner;
        float minX;
        float maxX;
        float maxY;
        float minY;
        try {
            matrix.set(camera.combined);
            matrix.inv();
            minX = Float.MAX_VALUE;
            maxX = -Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;
            minY = Float.MAX_VALUE;
            // Bits 0 and 1 of i select the x and y signs, giving the corners (-1, -1), (1, -1),
            // (-1, 1) and (1, 1).
            for (int i = 0; i < 4; i++) {
                float cornerY = -1f;
                float cornerX = (i & 1) == 0 ? -1f : 1f;
                if ((i & 2) != 0) {
                    cornerY = 1f;
                }
                point.set(cornerX, cornerY, 0f);
                point.mul(matrix);
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }
        } catch (RuntimeException ex) {
            // If the transform throws, the whole map is treated as visible.
            maxX = mapWidth;
            maxY = mapHeight;
            minX = 0f;
            minY = 0f;
        }
        // Each side grows by 3% of the view span. A view of 0..1000 becomes -30..1030, so tiles
        // just off screen are already baked when they come into view.
        float marginX = (maxX - minX) * 0.03f;
        float marginY = (maxY - minY) * 0.03f;
        viewMinX = minX - marginX;
        viewMaxX = maxX + marginX;
        viewMinY = minY - marginY;
        viewMaxY = maxY + marginY;

        int level = levelFor(zoom, detailFactor);
        float extra = extraDetailFactor;
        // In high-detail mode, from level 3 up, the level computed with factor 1 is used if it is
        // finer, since a smaller factor yields a higher level.
        if (extra > 0f && level >= 3) {
            level = Math.max(level, levelFor(zoom, extra));
        }
        // Step back to coarser levels until the visible tiles fit the budget.
        for (; level > 0; level--) {
            float size = tileSize(level);
            int firstX = Math.max(0, (int) Math.floor(viewMinX / size));
            int lastX = Math.min(countX(level) - 1, (int) Math.floor(viewMaxX / size));
            int firstY = Math.max(0, (int) Math.floor(viewMinY / size));
            int lastY = Math.min(countY(level) - 1, (int) Math.floor(viewMaxY / size));
            int visible = lastX >= firstX && lastY >= firstY ? (lastY - firstY + 1) * (lastX - firstX + 1) : 0;
            // A level fits when its visible cells are at most the budget minus 4. Otherwise the
            // next coarser level is tried, down to level 0.
            if (visible <= tileBudget - 4) {
                break;
            }
        }
        activeLevel = level;
        if (level == 0) {
            // At level 0 nothing more is baked and no eviction runs this frame.
            return;
        }
        float size = tileSize(level);
        int firstX = Math.max(0, (int) Math.floor(viewMinX / size));
        int lastX = Math.min(countX(level) - 1, (int) Math.floor(viewMaxX / size));
        int firstY = Math.max(0, (int) Math.floor(viewMinY / size));
        int lastY = Math.min(countY(level) - 1, (int) Math.floor(viewMaxY / size));
        float centerX = (viewMinX + viewMaxX) * 0.5f;
        float centerY = (viewMinY + viewMaxY) * 0.5f;
        for (int ty = firstY; ty <= lastY; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                // Same key layout as in draw, with the operands in a different order.
                long key = ty | ((long) level << 56 | (long) tx << 28);
                Tile tile = tiles.get(key);
                if (tile == null) {
                    tile = new Tile(key, level, tx, ty);
                    tiles.put(key, tile);
                }
                // Every visible cell is stamped, even when not ready, so it is not evicted while
                // in view.
                tile.lastFrame = frame;
                if (!tile.ready) {
                    needed.add(tile);
                }
            }
        }
        if (needed.size > 0) {
            // Insertion sort by distance to the view centre, so the nearest tiles bake first.
            for (int i = 1; i < needed.size; i++) {
                Tile tile = needed.get(i);
                float dx = (tile.x + 0.5f) * size - centerX;
                float dy = (tile.y + 0.5f) * size - centerY;
                float distance = dy * dy + dx * dx;
                int j;
                for (j = i - 1; j >= 0; j--) {
                    Tile other = needed.get(j);
                    float otherX = (other.x + 0.5f) * size - centerX;
                    float otherY = (other.y + 0.5f) * size - centerY;
                    if (!(otherY * otherY + otherX * otherX > distance)) {
                        break;
                    }
                    needed.set(j + 1, needed.get(j));
                }
                needed.set(j + 1, tile);
            }
            // Tiles beyond drawLimit stay not ready and are collected again on the next update, so
            // a large view fills in over several frames.
            if (needed.size > drawLimit) {
                needed.truncate(drawLimit);
            }
            renderTiles(needed);
        }

        // Only finer-level tiles holding a texture count against the budget. Level-0 tiles always
        // stay.
        int resident = 0;
        LongMap.Values<Tile> values = tiles.values();
        while (values.hasNext()) {
            Tile tile = values.next();
            if (tile.level > 0 && tile.texture != null) {
                resident++;
            }
        }
        Array<Tile> stale = evictable;
        stale.clear();
        if (resident > tileBudget) {
            LongMap.Values<Tile> candidates = tiles.values();
            while (candidates.hasNext()) {
                Tile tile = candidates.next();
                if (tile.level > 0 && tile.texture != null && tile.lastFrame < frame) {
                    stale.add(tile);
                }
            }
        }
        // Oldest lastFrame first. Since only tiles not touched this frame were collected, the
        // visible ones survive even when the budget is still exceeded.
        stale.sort((first, second) -> Long.compare(first.lastFrame, second.lastFrame));
        // When resident is within the budget, stale is empty and the count is zero or negative, so
        // the loop is skipped.
        int evictCount = Math.min(stale.size, resident - tileBudget);
        for (int i = 0; i < evictCount; i++) {
            Tile tile = stale.get(i);
            tiles.remove(tile.key);
            Texture texture = tile.texture;
            if (texture != null) {
                // Textures are recycled for later bakes up to poolLimit and disposed beyond it.
                if (texturePool.size < poolLimit) {
                    texturePool.add(texture);
                } else {
                    texture.dispose();
                }
                tile.texture = null;
            }
        }
        // Drop texture-less tiles not used this frame once the map grows large.
        if (tiles.size > tileBudget * 3) {
            stale.clear();
            LongMap.Values<Tile> candidates = tiles.values();
            while (candidates.hasNext()) {
                Tile tile = candidates.next();
                if (tile.texture == null && tile.lastFrame < frame) {
                    stale.add(tile);
                }
            }
            // Removal happens after the scan, so the map is never changed while it is being
            // iterated.
            Array.ArrayIterator<Tile> removed = stale.iterator();
            while (removed.hasNext()) {
                tiles.remove(removed.next().key);
            }
        }
        stale.clear();
    }

    public final void setFloatUniform(String name, float value) {
        int loc = shader.fetchUniformLocation(name, false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform1f(loc, value);
        }
    }

    public final void setIntUniform(int i, String name) {
        int loc = shader.fetchUniformLocation(name, false);
        if (loc >= 0) {
            shader.bind();
            Gdx.gl20.glUniform1i(loc, i);
        }
    }

    /** Anisotropic filter level for tile textures: 1 unless enabled in the settings and not low-end. */
    public final float anisotropy() {
        if (!lowEnd && GameSettings.getInstance().anisotropicFiltering) {
            try {
                // The device maximum is clamped to 1..8. A failed query gives 1.
                return Math.max(1f, Math.min(8f, GLTexture.getMaxAnisotropicFilterLevel()));
            } catch (Throwable ignored) {
                return 1f;
            }
        }
        return 1f;
    }

    /** Side of a tile of the given level in map units. */
    public final float tileSize(int level) {
        // Each level halves the side. For example, a 1024-unit root gives 256 units at level 2.
        return rootTileSize / (1 << level);
    }

    public final int countX(int level) {
        // The small bias keeps an exact fit from adding an empty column. A 4096-wide map with
        // 256-unit tiles gives 16 columns, not 17, and every level has at least one.
        return Math.max(1, (int) Math.ceil(mapWidth / tileSize(level) - 0.0001f));
    }

    public final int countY(int level) {
        return Math.max(1, (int) Math.ceil(mapHeight / tileSize(level) - 0.0001f));
    }

    /** Uploads the source images and computes each terrain's mean colour from every 4th texel. */
    public final void uploadTextures(PaintedSources src) {
        int maxSide = TextureLoader.getMaxTextureSize();
        if (lowEnd) {
            // Low-end devices cap every source texture at 2048 per side.
            maxSide = Math.min(maxSide, 2048);
        }
        (baseTexture = createTexture(maxSide, src.baseSource, true)).setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        (fieldsTexture = createTexture(maxSide, src.fieldsSource, false)).setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        (splatTexture = createTexture(maxSide, src.splatSource, false)).setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        (detailTexture = createTexture(maxSide, src.detailSource, true)).setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        for (int i = 0; i < TERRAINS.length; i++) {
            Pixmap[] sources = src.terrainSources;
            Pixmap source = sources[i];
            float[] mean = terrainMeans[i];
            double red = 0.0;
            int samples = 0;
            double green = 0.0;
            double blue = 0.0;
            // Samples every 4th texel in both directions, so a 100 x 100 image gives 625 samples.
            // The packed value is read with red in the top byte. Math.max avoids division by zero
            // for an empty image.
            for (int py = 0; py < source.getHeight(); py += 4) {
                for (int px = 0; px < source.getWidth(); px += 4) {
                    int rgba = source.getPixel(px, py);
                    red += (double) (rgba >>> 24 & 0xff);
                    green += (double) (rgba >>> 16 & 0xff);
                    blue += (double) (rgba >>> 8 & 0xff);
                    samples++;
                }
            }
            double count = Math.max(1, samples);
            mean[0] = (float) (red / count / 255.0);
            mean[1] = (float) (green / count / 255.0);
            mean[2] = (float) (blue / count / 255.0);
            Texture texture = createTexture(maxSide, sources[i], true);
            terrainTextures[i] = texture;
            texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
    }

    @Override
    public final void dispose() {
        // Cleared first, so update and draw return early during and after release.
        ready = false;
        LongMap.Values<Tile> values = tiles.values();
        while (values.hasNext()) {
            Texture texture = values.next().texture;
            if (texture != null) {
                texture.dispose();
            }
        }
        tiles.clear();
        Array.ArrayIterator<Texture> pooled = texturePool.iterator();
        while (pooled.hasNext()) {
            pooled.next().dispose();
        }
        texturePool.clear();
        if (baseTexture != null) baseTexture.dispose();
        if (fieldsTexture != null) fieldsTexture.dispose();
        if (splatTexture != null) splatTexture.dispose();
        if (detailTexture != null) detailTexture.dispose();
        detailTexture = null;
        splatTexture = null;
        fieldsTexture = null;
        baseTexture = null;
        // Entries are nulled as they are freed, so a second dispose frees nothing twice.
        for (int i = 0; i < terrainTextures.length; i++) {
            if (terrainTextures[i] != null) {
                terrainTextures[i].dispose();
            }
            terrainTextures[i] = null;
        }
        if (shader != null) {
            shader.dispose();
        }
        if (quadMesh != null) {
            quadMesh.dispose();
        }
        shader = null;
        quadMesh = null;
        int framebuffer = bakeFramebuffer;
        if (framebuffer != 0) {
            // The framebuffer id is cleared even when the delete throws, so it is never deleted
            // twice.
            try {
                Gdx.gl.glDeleteFramebuffer(framebuffer);
            } catch (Throwable ignored) {
                // No GL context left to release it from.
            }
            bakeFramebuffer = 0;
        }
    }
}
