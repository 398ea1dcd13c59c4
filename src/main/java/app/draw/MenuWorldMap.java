/*
 * Keeps one bundled world map loaded in shared static state and lets the player paint its land in
 * their colour. pickNextMap deals a key from a shuffled deck built from the JSON pool. It loads
 * the relief as a texture, copies the political image into basePixmap and a paintable maskPixmap,
 * counts land pixels and extracts one region per colour. Each frame, drawMenuMap places the map,
 * records the rectangle in mapX/mapY/mapW/mapH and draws it through drawMapLayer. Touch handling
 * uses that rectangle in paintStroke, paintCircle and territoryColorAt. startPageTurn moves the
 * current layers into the previous* fields, deals a new map and gives both region lists delays,
 * and introProgress at 0 or above then drives the staggered transition.
 */
package app.draw;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.editor.LayoutMath;
import app.editor.ScenarioFileResolver;
import app.editor.UiDraw;

import app.core.Budget;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonReader;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import app.util.MathUtil;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.g_2;

/**
 * The homepage world map: a bundled relief image drawn as the menu background, with a political layer that
 * the player paints over in their own colour. Each new map is dealt at random from the bundled pool and can
 * be brought in with a staggered page turn over the previous one.
 */
public final class MenuWorldMap {

    /** One bundled map: its key plus the relief (base) and political (mask) image file names. */
    public static final class MapSpec {
        /**
         * key identifies the map in the deck and in the conquered set; base and mask are file
         * names that pickNextMap resolves under images/bg/.
         */
        public final String key, base, mask;
        /** The key under the name the title menu's sweep tally stores. */
        public final String id;

        public MapSpec(String key, String base, String mask) {
            this.key = key;
            this.id = key;
            this.base = base;
            this.mask = mask;
        }
    }

    /** The bundled map pool, read once from images/bg/menu_maps.json. */
    public static final ArrayList<MapSpec> mapPool = new ArrayList<MapSpec>();
    /** Current shuffled deal of map keys. A fresh map is dealt from the end of this deck; it is reshuffled once
     *  empty, so every pass shows each bundled world once before any map repeats. */
    public static final ArrayList<String> mapKeys = new ArrayList<String>();

    /** Keys of the bundled maps the player has conquered, read lazily from the saved preferences. */
    public static final LinkedHashSet<String> conqueredKeys = new LinkedHashSet<String>();
    /**
     * Guards loadConqueredKeys so the preferences are read at most once, even when the read fails.
     */
    public static boolean conqueredLoaded = false;

    /** Player sweep fraction at which a map counts as mostly painted. */
    private static final float CONQUER_THRESHOLD = 0.90f;

    public static Texture bgTexture;                                // bundled relief base
    /**
     * Kept unpainted, so page turns and hotspot extraction always see the original region colours.
     */
    public static Pixmap basePixmap;                                  // CPU copy of the political image
    /**
     * paintCircle edits its pixels in place and re-uploads them to maskTexture; countPixels reads
     * it.
     */
    public static Pixmap maskPixmap;                                  // copy of the political image that the player paints
    /**
     * GPU copy of maskPixmap, bound as u_owner for the shader and filtered nearest so region
     * colours are not blended at borders.
     */
    public static Texture maskTexture;

    /**
     * Compared with the last key of a freshly shuffled deck, so a new pass never opens on the map
     * already shown.
     */
    public static String currentKey;                                   // key of the loaded map
    /** The current map's spec. */
    public static MapSpec currentMap;
    /**
     * Packed as 0xRRGGBB. While it is 0, paintCircle paints nothing and countPixels and
     * isMostlyPainted report no progress. pickNextMap resets it to 0 for every new map.
     */
    public static int playerColor; // RGB of the colour the player paints with (0 = none chosen yet)

    // Where the map was last drawn this frame (set by drawMenuMap); used to map a touch back to a map pixel.
    public static int mapX, mapY, mapW, mapH;
    public static int viewX, viewY, viewW, viewH;

    // Opaque pixels of the paint mask, and how many of them carry the player's colour.
    public static long totalPixels;
    /**
     * Set by countPixels and then raised by paintCircle by the number of pixels each brush stamp
     * changed.
     */
    public static long conqueredPixels;

    public static float shaderTime;

    /**
     * Created on the first drawMapLayer call that finds it null. It is kept even when compilation
     * fails, and its compiled flag then keeps it out of use.
     */
    public static ShaderProgram menuShader;
    /**
     * Because it is set before the attempt, a failed load is never retried and every later draw
     * takes the plain-texture path.
     */
    public static boolean shaderFailed;                                // set once loading the shader has been attempted

    public static final class Pulse {
        public float amount;
    }

    // Province colour highlighted by the map shader (0 = none).
    public static int hoverColor = 0;
    /**
     * Cleared whenever a map is loaded or cleared.
     */
    public static final ArrayList<int[]> trail = new ArrayList<int[]>();

    static {
        new Color();
    }

    /**
     * Reset to 9 whenever a new map is loaded.
     */
    public static float progressSpeed = 9f;
    public static int scale = 1;
    public static float bgPanSpeed = 10f;
    // Page-turn transition: -1 = not transitioning; from 0 upwards the old map's regions fade out and the new
    // map's regions rise in, each after its own delay.
    public static float introProgress = -1f;
    // Horizontal point (0..1) the page-turn stagger spreads out from.
    public static float reliefCenter = 0.5f;

    /** One same-coloured region of a political map. */
    public static final class Hotspot {
        public int color; // RGB of this region
        // Bounding box as fractions of the map (0..1).
        public float minX, minY, maxX, maxY;
        /**
         * Set by assignDelays and measured in the same units as t in drawMenuMap, so a region with
         * delay 0.3 starts moving at t = 0.3.
         */
        public float delay; // start delay of this region within a page turn
    }

    public static float zoomFactor = 1f;
    public static float restOffset = 0f;

    // Regions of the outgoing map during a page turn.
    public static ArrayList<Hotspot> previousHotspots;
    // Regions of the currently shown map (so the new map can be staggered in over the old one).
    public static ArrayList<Hotspot> hotspots;
    /**
     * Drives the slow sway and breathing zoom in drawMenuMap and is only read here.
     */
    public static float animTime;
    public static float tileSize = 20.8f;
    public static boolean dragging = false;
    /**
     * Integer.MIN_VALUE marks that no stroke is in progress, so paintStroke stamps a single circle
     * instead of interpolating from an old point.
     */
    public static int lastDragX = Integer.MIN_VALUE, lastDragY = Integer.MIN_VALUE;

    /**
     * Reset to 0 for each map; isMostlyPainted subtracts it from totalPixels to get the
     * denominator.
     */
    public static long mapStartTime;

    /** Paint brush radius in mask pixels. */
    public static int brushRadius() {
        // Without a mask, a fixed radius of 8 is returned.
        if (maskPixmap == null) return 8;
        // Example: a 2048-pixel-wide mask gives 2048/46 = 44 pixels; masks narrower than 184
        // pixels are held at the minimum of 4.
        int r = Math.max(4, maskPixmap.getWidth() / 46);
        // When platformConfig is set, the radius grows by half, so 44 becomes 66.
        return AppSupport.platformConfig != null ? Math.round(r * 1.5f) : r;
    }

    /**
     * Takes over bgTexture in startPageTurn and is disposed at the start of the next page turn;
     * clearMap leaves it alone, so a running transition keeps its outgoing layer.
     */
    public static Texture previousBg;                               // old relief, faded out during the page turn
    public static Texture previousMap;                              // old political layer, faded out in the same phase

    /** Number of bundled maps whose key is in the conquered set. */
    public static int conqueredCount() {
        // Both loaders return early once loaded, so this works even before any map has been dealt.
        loadMapPool();
        loadConqueredKeys();
        int conquered = 0;
        // Only keys present in the current pool count; keys in the preferences that match no
        // bundled map are ignored.
        for (MapSpec s : mapPool)
            if (conqueredKeys.contains(s.key)) conquered++;
        return conquered;
    }

    /** Recounts the opaque pixels of the paint mask and those of them that exactly match the player colour. */
    public static void countPixels() {
        // Both counts are zeroed first, so a missing mask reports 0 of 0.
        totalPixels = conqueredPixels = 0;
        if (maskPixmap == null) return;
        ByteBuffer px = maskPixmap.getPixels();
        Pixmap pix = maskPixmap;
        // Reads four bytes per pixel in R, G, B, A order, matching the RGBA8888 format pickNextMap
        // creates the mask in.
        int total = pix.getWidth() * pix.getHeight();
        for (int i = 0; i < total; i++) {
            int o = i * 4;
            int r = px.get(o) & 0xFF;
            int g = px.get(o + 1) & 0xFF;
            int b = px.get(o + 2) & 0xFF;
            if ((r | g | b) == 0)
                continue; // black = no land
            totalPixels++;
            // Only an exact match counts; a pixel one step off the player colour is land but not
            // conquered.
            if (playerColor != 0 && ((r << 16) | (g << 8) | b) == playerColor)
                conqueredPixels++;
        }
        // Leaves the buffer position at 0 for the next reader of getPixels.
        px.rewind();
    }

    /** Disposes the loaded map's textures and pixmaps and forgets the current map. */
    public static void clearMap() {
        // Each resource is nulled after disposal, so a second call and the null checks in
        // drawMenuMap never touch a disposed object.
        if (bgTexture != null) {
            bgTexture.dispose();
            bgTexture = null;
        }
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (maskPixmap != null) {
            maskPixmap.dispose();
            maskPixmap = null;
            colorMap = null;
        }
        if (basePixmap != null) {
            basePixmap.dispose();
            basePixmap = null;
        }
        currentKey = null;
        currentMap = null;
        trail.clear();
        hoverColor = 0;
    }

    /** Draws the world map covering the screen with its aspect preserved, with a slow sway, and during a page
     *  turn the staggered region transition. Returns false when no map could be loaded. */
    public static boolean drawMenuMap(SpriteBatch batch, float a, float cam, float bobY, float wW, float wH) {
        // The map loads lazily on the first frame. If the pool is empty or loading fails, the
        // textures stay null, false is returned, and the load is tried again next frame.
        if (bgTexture == null) pickNextMap();
        if (bgTexture == null || maskTexture == null) return false;
        int W = UiDraw.screenWidth, Hh = UiDraw.screenHeight;
        float zoomCinematic = zoomFactor;
        float maxZoomCinematic = MathUtil.interpolate4(zoomCinematic, 2.0f, 3.0f, zoomCinematic * zoomCinematic);
        // The sine term moves between 0 and 1, so fit swings slowly between its base and base plus
        // the first term; at rate 0.045, one cycle takes about 140 units of animTime.
        float fit = (maxZoomCinematic * 0.048f + 0.012f) * (float) (Math.sin(animTime * 0.045f) * 0.5 + 0.5)
                + (0.495f * maxZoomCinematic + 1.005f);
        float hoverDx = LayoutMath.scaleAffine(maxZoomCinematic, 0.088f, 0.012f, (float) W);
        float hoverDy = LayoutMath.scaleAffine(maxZoomCinematic, 0.061f, 0.009f, (float) Hh);
        // Two sines with unrelated rates and phases make the sway irregular; their weights sum to
        // 1, so the offset stays within plus or minus hoverDx.
        float hoverX = (float) (Math.sin(animTime * 0.048f) * 0.68 + Math.sin(animTime * 0.019f + 1.7) * 0.32) * hoverDx;
        float hoverY = (float) (Math.sin(animTime * 0.031f + 2.1) * 0.64 + Math.sin(animTime * 0.013f + 0.6) * 0.36) * hoverDy;
        float wH2 = LayoutMath.scaleAffine(wW, 2.0f, (float) W, fit);
        float whH = LayoutMath.scaleAffine(wH, 2.0f, (float) Hh, fit);
        float ar = (float) bgTexture.getTextureData().getWidth() / bgTexture.getTextureData().getHeight();
        int dw, dh;
        // Cover fit: when the box is relatively narrower than the image, height decides and the
        // width overflows. Example: ar 2.0 and a 1000x800 box give 1.25 < 2, so dh = 800 and dw =
        // 1600, cropping the sides.
        if (wH2 / whH < ar) {
            dh = (int) Math.ceil(whH);
            dw = (int) Math.ceil(whH * ar);
        } else {
            dw = (int) Math.ceil(wH2);
            dh = (int) Math.ceil(wH2 / ar);
        }
        int dx = (int) MathUtil.lerpOffset(cam, 0.35f, (W - dw) / 2f, hoverX);
        int dy = (int) MathUtil.lerpOffset(bobY, 0.25f, (Hh - dh) / 2f, hoverY);
        // Recorded every frame because paintCircle and territoryColorAt convert touches back to
        // mask pixels with exactly this rectangle. A touch handled before the first draw finds
        // mapW 0 and does nothing.
        mapX = dx;
        mapY = dy;
        mapW = dw;
        mapH = dh;
        // Nothing in this class advances introProgress or sets it back to -1. While it is 0 or
        // above, this branch runs every frame and the hover highlight is not drawn.
        float t = introProgress;
        if (t >= 0f) {
            // intro reaches 1 at t = 1.55, so intro * 1.55 below is t capped at 1.55 and is
            // compared directly with each region's delay.
            float intro = Math.min(1f, t / 1.55f);
            if (bgTexture != null) {
                // The whole new relief is drawn first at alpha a, and the regions are layered on
                // top of it.
                batch.setColor(1f, 1f, 1f, a);
                batch.draw(bgTexture, dx, dy, dw, dh, 0, 0, bgTexture.getTextureData().getWidth(), bgTexture.getTextureData().getHeight(), false, true);
                batch.setColor(Color.WHITE);
            }
            if (bgTexture != null && maskTexture != null) {
                if (hotspots != null) {
                    for (Hotspot h : hotspots) {
                        // u covers 0.4 units of t, so a region with delay 0.3 starts at t = 0.3
                        // and has fully arrived at t = 0.7.
                        float u = (intro * 1.55f - h.delay) / 0.4f;                // 0..1 "has arrived" driver
                        if (u <= 0f) continue;                                 // not started yet
                        // Cubic ease-out: u = 0.5 gives k = 1 - 0.125 = 0.875, so regions cover
                        // most of their motion early.
                        float k = u >= 1f ? 1f : 1f - (float) Math.pow(1f - u, 3.0);          // ease-out (gentle settle)
                        float sx = (h.maxX - h.minX) * dw, sy = (h.maxY - h.minY) * dh;
                        // Regions grow from 88% to full size as k goes from 0 to 1.
                        float grow = 0.12f * k + 0.88f;
                        float ww = sx * grow, hh = sy * grow;
                        float dx0 = MathUtil.blendPosition(sx, ww, 0.5f, h.minX * dw + dx);
                        float dy0 = MathUtil.blendPosition(sy, hh, 0.5f, h.minY * dh + dy);
                        // Alpha reaches full at k = 2/3, before the size settles. Hover is 0, the
                        // region's own colour is the reveal colour, and dissolve is off.
                        drawMapLayer(batch, bgTexture, maskTexture, a * Math.min(1f, k * 1.5f)
                                , dx0, dy0, ww, hh, 0, h.color, false, h.minX, h.minY, h.maxX, h.maxY);
                    }
                }
            }
            // The old map dissolves region by region.
            if (previousBg != null) {
                // Old regions are drawn after the incoming ones, so the new map shows through only
                // where old regions have faded or shrunk.
                if (previousHotspots != null) {
                    for (Hotspot h : previousHotspots) {
                        // Outgoing regions fade over 0.42 units of t after their delay; before
                        // that (v <= 0) they are drawn whole at full alpha.
                        float v = (intro * 1.55f - h.delay) / (0.42f); // own fade rate
                        if (v >= 1f) continue;                                                  // fully faded — draw nothing
                        float us = (h.maxX - h.minX) * dw, vs = (h.maxY - h.minY) * dh;
                        float odx = h.minX * dw + dx, ody = h.minY * dh + dy;
                        if (v <= 0f) {
                            drawMapLayer(batch, previousBg, previousMap, a, odx, ody, us, vs, 0, h.color, true, h.minX, h.minY, h.maxX, h.maxY);
                            continue;
                        }
                        float k = 1f - v;
                        // Shrinks toward 90% as k falls from 1 to 0.
                        float oww = us * (0.90f + 0.10f * k), ohh = vs * (0.90f + 0.10f * k);            // slight shrink while fading
                        // Example: v = 0.5 gives k = 0.5 and alpha a * 0.25.
                        float alpha = a * k * k;                                               // quadratic fade
                        // Nearly invisible regions are skipped, because each drawMapLayer call
                        // with the shader flushes the batch.
                        if (alpha <= 0.01f) continue;
                        float odx0 = MathUtil.blendPosition(us, oww, 0.5f, odx), ody0 = MathUtil.blendPosition(vs, ohh, 0.5f, ody);
                        drawMapLayer(batch, previousBg, previousMap, alpha, odx0, ody0, oww, ohh, 0, h.color, true, h.minX, h.minY, h.maxX, h.maxY);
                    }
                }
            }
            batch.setColor(Color.WHITE);
            return true;
        }
        // Outside a page turn, the whole map is one layer with hoverColor highlighted, no reveal
        // colour and dissolve off.
        drawMapLayer(batch, bgTexture, maskTexture, a, dx, dy, dw, dh, hoverColor, 0, false, 0, 0, 1, 1);
        batch.setColor(Color.WHITE);
        return true;
    }

    /** Draws the (u0,v0)-(u1,v1) part of a map layer at the given rectangle, flipped vertically. The menu_map
     *  shader (loaded on first use) combines it with the paint mask; without the shader or the mask the plain
     *  texture is drawn. */
    public static void drawMapLayer(SpriteBatch batch, Texture base, Texture mask, float a, float x, float y,
                                    float w, float h, int hoverCol, int revealCol, boolean dissolve,
                                    float u0, float v0, float u1, float v1) {
        if (base == null) return;
        ShaderProgram shader = menuShader;
        if (shader != null) {
            // A shader that exists but did not compile is skipped for this call.
            if (!shader.isCompiled()) shader = null;
        } else if (!shaderFailed) {
            shaderFailed = true;
            try {
                ShaderProgram.pedantic = false;
                Files.FileType internal = Files.FileType.Internal;
                // Both stages are read from internal assets; the vertex stage is the ink_banner
                // one.
                String vert = new g_2(Budget.fileHandler.c, "shaders/ink_banner.vert", internal)
                        .readString(null);
                String frag = new g_2(Budget.fileHandler.c, "shaders/menu_map.frag", internal)
                        .readString(null);
                shader = new ShaderProgram(vert, frag);
                menuShader = shader;
                if (!shader.isCompiled()) {
                    // The compile log goes to the info channel. menuShader keeps the failed
                    // shader, so the compiled check above skips it on later calls.
                    Budget.platformConfig.log("MenuWorldMap", "menu_map: " + menuShader.getLog());
                    shader = null;
                }
            } catch (Exception e) {
                AppSupport.platformConfig.error("MenuWorldMap", "menu_map failed to load", e);
                shader = null;
            }
        } else {
            shader = null;
        }
        // The source rectangle in texels comes from the 0..1 region box; the full map is 0,0 to
        // 1,1.
        int su = Math.round(u0 * base.getTextureData().getWidth()), sv = Math.round(v0 * base.getTextureData().getHeight());
        int sw = MathUtil.wrapOffset(u1 - u0, base.getTextureData().getWidth(), 1);
        int sh = MathUtil.wrapOffset(v1 - v0, base.getTextureData().getHeight(), 1);
        // Both the shader and a mask are needed. The outgoing layer has no mask when creating
        // previousMap failed, and it then draws plain.
        if (shader != null && mask != null) {
            batch.flush();                                               // paint sprites before the shader takes over
            mask.bind(1);                                                // u_owner = the paint mask
            // Switching back to unit 0 keeps the batch's own base texture binding on unit 0.
            AppSupport.primaryStore.glActiveTexture(33984);              // GL_TEXTURE0
            batch.setShader(shader);
            shader.setUniformi("u_owner", 1);
            // Size of one mask texel in texture coordinates, guarded against zero-sized masks.
            shader.setUniformf("u_texel", 1f / Math.max(1, mask.getTextureData().getWidth()), 1f / Math.max(1, mask.getTextureData().getHeight()));
            // Packed 0xRRGGBB ints are split into 0..1 components; a colour of 0 arrives as black.
            shader.setUniformf("u_hover", ((hoverCol >> 16) & 0xFF) / 255f, ((hoverCol >> 8) & 0xFF) / 255f,
                    (hoverCol & 0xFF) / 255f);
            shader.setUniformf("u_player", ((playerColor >> 16) & 0xFF) / 255f, ((playerColor >> 8) & 0xFF) / 255f,
                    (playerColor & 0xFF) / 255f);
            shader.setUniformf("u_mask", ((revealCol >> 16) & 0xFF) / 255f, ((revealCol >> 8) & 0xFF) / 255f,
                    (revealCol & 0xFF) / 255f);
            // A region colour is never black, so 0 means no region, and this flag tells the shader
            // whether u_mask holds a colour.
            shader.setUniformf("u_maskOn", revealCol == 0 ? 0f : 1f);
            shader.setUniformf("u_paintAll", dissolve ? 1f : 0f);
            shader.setUniformf("u_time", shaderTime);
            batch.setColor(1f, 1f, 1f, a);
            // Drawn flipped vertically around the rectangle centre with no rotation, the same as
            // the fallback path, so both paths are oriented alike.
            batch.draw(base, x, y, w / 2f, h / 2f, w, h, 1f, 1f, 0f, su, sv, sw, sh, false, true);   // flipY
            batch.flush();                                               // draw with the shader while it's bound
            // Restoring the default shader keeps later batch draws unaffected.
            batch.setShader(null);
        } else {
            batch.setColor(1f, 1f, 1f, a);
            batch.draw(base, x, y, w / 2f, h / 2f, w, h, 1f, 1f, 0f, su, sv, sw, sh, false, true);
        }
    }

    /** True once the player's colour covers at least CONQUER_THRESHOLD of the map's land. */
    public static boolean isMostlyPainted() {
        // painted is at least 1, so the division is defined. Example: 10000 land pixels,
        // mapStartTime 0 and 9000 painted give 0.9, which meets the threshold.
        long total = totalPixels;
        if (total > 0 && playerColor != 0) {
            long painted = Math.max(1L, total - mapStartTime);
            if ((totalPixels > 0 ? Math.min(1f, (float) conqueredPixels / painted) : 0f) >= CONQUER_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /** Deals the next map from the shuffled deck and loads its relief, political image and paint mask. */
    public static void pickNextMap() {
        loadMapPool();
        MapSpec chosen = null;
        if (!mapPool.isEmpty()) {
            // A deck that is empty at the start of a pass is rebuilt from the whole pool.
            if (mapKeys.isEmpty()) {
                mapKeys.clear();                                             // fresh pass: every bundled map once
                for (MapSpec s : mapPool) mapKeys.add(s.key);
                // Fisher-Yates shuffle: each position, from the end down, swaps with a uniformly
                // chosen index at or below it.
                for (int i = mapKeys.size() - 1; i > 0; i--) {               // shuffle so the order differs each pass
                    int j = (int) (Math.random() * (i + 1));
                    String t = mapKeys.get(i);
                    mapKeys.set(i, mapKeys.get(j));
                    mapKeys.set(j, t);
                }
                // Dealing takes from the end, so swapping the current map's key to the front
                // pushes it to the very end of the pass.
                if (mapKeys.size() > 1 && currentKey != null
                        && mapKeys.get(mapKeys.size() - 1).equals(currentKey)) { // don't open a new pass on the current map
                    String t = mapKeys.get(mapKeys.size() - 1);
                    mapKeys.set(mapKeys.size() - 1, mapKeys.get(0));
                    mapKeys.set(0, t);
                }
            }
            String key = mapKeys.remove(mapKeys.size() - 1);                 // deal the next map
            for (MapSpec s : mapPool) if (s.key.equals(key)) { chosen = s; break; }
            // A key with no matching spec falls back to the first pooled map.
            if (chosen == null) chosen = mapPool.get(0);
        }
        if (chosen == null) return;                                    // no bundled map pool found
        clearMap();                                                    // evict the old map
        currentMap = chosen;
        currentKey = chosen.key;
        // The player picks a colour again for each map; until then, nothing can be painted.
        playerColor = 0;
        try {
            // Any failure below is caught, logged and cleared, leaving the textures null so
            // drawMenuMap returns false and retries.
            bgTexture = new Texture(findAsset("images/bg/" + chosen.base));
            bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);                                 // linear
            Pixmap mp = new Pixmap(findAsset("images/bg/" + chosen.mask));
            // The political image is redrawn into a fresh RGBA8888 pixmap with blending off. Its
            // bytes then follow the four-byte layout that countPixels, extractHotspots and
            // paintCircle index, whatever format the file had.
            basePixmap = new Pixmap(mp.getWidth(), mp.getHeight(), Pixmap.Format.RGBA8888);
            basePixmap.setBlending(Pixmap.Blending.None);
            basePixmap.drawPixmap(mp, 0, 0);
            mp.dispose();
            // The paint mask starts as a copy of the political image.
            maskPixmap = new Pixmap(basePixmap.getWidth(), basePixmap.getHeight(), Pixmap.Format.RGBA8888);
            maskPixmap.setBlending(Pixmap.Blending.None);
            maskPixmap.drawPixmap(basePixmap, 0, 0);
            colorMap = maskPixmap;
            maskTexture = new Texture(maskPixmap);
            maskTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);                               // nearest
            // Counted while playerColor is still 0, so conqueredPixels starts at 0.
            countPixels();
            // Regions are taken from the unpainted copy.
            hotspots = extractHotspots(basePixmap);
            mapStartTime = 0L;
            progressSpeed = 9f;
            trail.clear();
            hoverColor = 0;
        } catch (Exception e) {
            AppSupport.platformConfig.error("MenuWorldMap", "could not load map " + chosen.key, e);
            clearMap();
        }
    }

    /** Reads the persisted comma-separated set of conquered map keys, once. */
    public static void loadConqueredKeys() {
        // The flag is set before the read, so a failing read is not repeated.
        if (conqueredLoaded) return;
        conqueredLoaded = true;
        try {
            // Stored as one comma-separated string under "conquered"; empty entries from stray
            // commas are dropped.
            String raw = Budget.platformConfig.getPreferences("CGS_MenuMap")
                    .getString("conquered", "");
            for (String s : raw.split(",")) {
                String k = s.trim();
                if (!k.isEmpty()) conqueredKeys.add(k);
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("MenuWorldMap", "could not read the sweep tally", e);
        }
    }

    /** Loads the map pool from images/bg/menu_maps.json, once.
     *  Example: {"maps":[{"key":"Whig","relief":"Bump Whig.jpg","political":"Political Whig.png","scenario":"Whig"}]} */
    public static void loadMapPool() {
        // Loads only while the pool is empty, so a missing or unreadable file is tried again on
        // every call.
        if (!mapPool.isEmpty()) return;
        try {
            FileHandle file = findAsset("images/bg/menu_maps.json");
            if (!file.exists()) return;
            JsonValue maps = new JsonReader().parse(file).get("maps");
            if (maps == null) return;
            // Walks the maps array through its child and next links.
            for (JsonValue entry = maps.child; entry != null; entry = entry.next) {
                String key = entry.getString("key", null);
                String relief = entry.getString("relief", null);
                String political = entry.getString("political", null);
                // Entries lacking any of key, relief or political are skipped.
                if (key != null && relief != null && political != null) {
                    entry.getString("scenario", key);
                    mapPool.add(new MapSpec(key, relief, political));
                }
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("MenuWorldMap", "could not read the map pool", e);
        }
    }

    /** Starts a page turn: the current map becomes the outgoing layer and the next map is dealt in, its regions
     *  staggered outward from screen column x. Ignored while a page turn is already running. */
    public static void startPageTurn(int x) {
        if (introProgress >= 0f) return;
        int W = UiDraw.screenWidth;
        // Example: a tap at x = 270 on a 1080-wide screen gives 0.25.
        reliefCenter = W > 0 ? (float) x / W : 0.5f;
        // Textures left over from an earlier page turn are freed before being replaced.
        if (previousBg != null) {
            previousBg.dispose();
            previousBg = null;
        }
        if (previousMap != null) {
            previousMap.dispose();
            previousMap = null;
        }
        previousHotspots = null;
        previousBg = bgTexture;
        try {
            // The outgoing political layer is built from the unpainted basePixmap, so the player's
            // paint leaves with the old map. On any failure, previousMap stays null and the old
            // relief draws without the shader.
            previousMap = new Texture(basePixmap);
            previousMap.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);                               // nearest
        } catch (Exception e) {
            previousMap = null;
        }
        previousHotspots = extractHotspots(basePixmap);
        // Ownership of the relief has passed to previousBg, so bgTexture is nulled to keep
        // clearMap inside pickNextMap from disposing it.
        bgTexture = null;
        // The mask texture is freed here; clearMap inside pickNextMap frees the pixmaps.
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        // Outgoing delays must be set before pickNextMap replaces hotspots, and incoming delays
        // after it; both use the reliefCenter set above.
        assignDelays(previousHotspots, true);
        pickNextMap();
        assignDelays(hotspots, false);
        // Setting 0 switches drawMenuMap into its transition branch.
        introProgress = 0f;
    }

    // The names the title menu (MainMenuScreen, MenuInputHandler) uses for the state above.
    /** The bundled maps ("regions" of the sweep) and the keys of those conquered. */
    public static final ArrayList<MapSpec> regions = mapPool;
    public static final LinkedHashSet<String> conquered = conqueredKeys;
    /** Points of the current paint stroke. */
    public static final ArrayList<int[]> cells = trail;
    /** One pulse queued per paint tap that changed pixels. */
    public static final ArrayList<Pulse> pulses = new ArrayList<Pulse>();
    /** The map just painted over (set when its page turn starts); regionCaptured tells the menu once. */
    public static MapSpec currentRegion;
    public static boolean regionCaptured;
    /** The paint mask (maskPixmap), where the menu counts the pixels of the colour picked. */
    public static Pixmap colorMap;
    /** Frames since the player picked a colour. */
    public static int selectionTicks;
    /** Screen area the menu covers (its logo and panel), set by the menu's layout. */
    public static int areaX, areaY, areaW, areaH;

    public static void ensureLoaded() { loadMapPool(); }
    public static void loadConquered() { loadConqueredKeys(); }
    public static int colorAt(int x, int y) { return territoryColorAt(x, y); }
    public static int sampleColor(int x, int y) { return territoryColorAt(x, y); }
    /** A mostly painted map counts as captured: the menu adds it to the tally, then the next map turns in. */
    public static void beginTransition(int x) {
        if (introProgress >= 0f) return;
        currentRegion = currentMap;
        regionCaptured = currentRegion != null;
        startPageTurn(x);
        // The page turn disposed the painted mask; the background's coverage count reads the new one.
        WorldMapRenderer.mask = maskPixmap;
    }

    /** RGB of the paint-mask pixel under a screen point, or 0 when the point is off the map. */
    public static int territoryColorAt(int x, int y) {
        if (maskPixmap != null && mapW > 0 && mapH > 0) {
            float tx = (float) (x - mapX) / mapW, ty = (float) (y - mapY) / mapH;
            // Half-open range: points on the right or bottom edge count as off the map.
            if (!(tx < 0f) && !(tx >= 1f) && !(ty < 0f) && !(ty >= 1f)) {
                Pixmap pix = maskPixmap;
                // getPixel packs RGBA8888 as 0xRRGGBBAA, so shifting out the alpha byte leaves RGB
                // in the same form as playerColor and hotspot colours.
                return pix.getPixel((int) (tx * pix.getWidth()), (int) (ty * pix.getHeight())) >>> 8 & 0xFFFFFF;
            }
        }
        return 0;
    }

    /** Groups the opaque pixels of a political map by exact RGB and returns one bounding box per colour,
     *  skipping colours too rare to be a real region. */
    public static ArrayList<Hotspot> extractHotspots(Pixmap src) {
        ArrayList<Hotspot> out = new ArrayList<Hotspot>();
        if (src == null) return out;
        int w = src.getWidth(), h = src.getHeight();
        java.util.HashMap<Integer, int[]> stats = new java.util.HashMap<Integer, int[]>();
        ByteBuffer px = src.getPixels();
        // Per colour: min x, min y, max x, max y, pixel count.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int o = (y * w + x) * 4;
                int r = px.get(o) & 0xFF, g = px.get(o + 1) & 0xFF, b = px.get(o + 2) & 0xFF;
                if ((r | g | b) == 0) continue;                              // black = no land
                int key = (r << 16) | (g << 8) | b;
                int[] s = stats.get(key);
                if (s == null)
                    stats.put(key, new int[]{x, y, x, y, 1});
                else {
                    if (x < s[0]) s[0] = x;
                    if (y < s[1]) s[1] = y;
                    if (x > s[2]) s[2] = x;
                    if (y > s[3]) s[3] = y;
                    s[4]++;
                }
            }
        px.rewind();
        // Example: a 2048x1024 map gives 2097152 * 0.00002 = 41 pixels; maps under 600000 pixels
        // use the floor of 12.
        long minFill = Math.max(12, (long) (w * h * 0.00002));
        // HashMap order is unspecified, so the region order can differ between runs.
        for (java.util.Map.Entry<Integer, int[]> e : stats.entrySet()) {
            int[] s = e.getValue();
            if (s[4] < minFill) // too few pixels to be a region
                continue;
            Hotspot spot = new Hotspot();
            spot.color = e.getKey();
            spot.minX = s[0] / (float) w;
            spot.minY = s[1] / (float) h;
            // Max edges get +1 so the box includes the last pixel; a one-pixel region in column 0
            // of a 100-wide map spans 0.00 to 0.01.
            spot.maxX = (s[2] + 1) / (float) w;
            spot.maxY = (s[3] + 1) / (float) h;
            out.add(spot);
        }
        return out;
    }

    /** Paints from the last painted screen position to (x,y) in steps of about half a brush radius, so a fast
     *  swipe leaves a continuous mark. */
    public static void paintStroke(int x, int y) {
        long burst = 0;
        if (lastDragX != Integer.MIN_VALUE) {
            float dx = x - lastDragX, dy = y - lastDragY;
            double dist = Math.sqrt(dy * dy + dx * dx);
            // Brush radius in screen pixels: a map drawn 1600 wide over a 2048-pixel mask with
            // radius 66 gives about 51.
            float rTex = (maskPixmap != null && mapW > 0) ? ((float) mapW / maskPixmap.getWidth()) * brushRadius()
                    : 16f;
            // Stamps fall about half a screen radius apart, with at least 1 and at most 24 of
            // them; a 300-pixel swipe with a 51-pixel radius gives 300/25.5 = 11 steps.
            int steps = (int) Math.min(24, Math.max(1, dist / Math.max(2f, rTex * 0.5f)));
            // Stamping starts at i = 1, because the previous end point was already painted by the
            // last call.
            for (int i = 1; i <= steps; i++)
                burst += paintCircle((int) (lastDragX + dx * i / (float) steps),
                        (int) (lastDragY + dy * i / (float) steps));
        } else {
            burst = paintCircle(x, y);
        }
        // Remembered so the next call continues the stroke from here.
        lastDragX = x;
        lastDragY = y;
        if (burst <= 0) return;
        Math.max(1L, Math.round(Math.sqrt(burst) * 0.35));
    }

    /** Paints one brush circle at a screen point: every opaque mask pixel inside it that isn't already the
     *  player colour becomes the player colour. Returns how many pixels changed. */
    public static long paintCircle(int x, int y) {
        // Nothing is painted without a mask and its texture, a drawn map rectangle and a chosen
        // player colour.
        if (maskPixmap == null || maskTexture == null || mapW <= 0 || mapH <= 0 || playerColor == 0) return 0;
        float tx = (x - mapX) / (float) mapW, ty = (y - mapY) / (float) mapH;
        if (tx < 0 || tx >= 1 || ty < 0 || ty >= 1) return 0;          // outside the map
        int pw = maskPixmap.getWidth(), ph = maskPixmap.getHeight();
        // The screen fraction scales to mask pixels, and the radius is in mask pixels, so the
        // brush's screen size follows the map's zoom.
        int cx = (int) (tx * pw), cy = (int) (ty * ph);
        int r = brushRadius();
        int x0 = Math.max(0, cx - r), x1 = Math.min(pw - 1, cx + r);
        int y0 = Math.max(0, cy - r), y1 = Math.min(ph - 1, cy + r);
        if (x1 < x0 || y1 < y0) return 0;
        // The byte copies are written into the buffer, while the int copies are compared against
        // the unsigned reads.
        byte pr = (byte) ((playerColor >> 16) & 0xFF), pg = (byte) ((playerColor >> 8) & 0xFF),
                pb = (byte) (playerColor & 0xFF);
        int mr = (playerColor >> 16) & 0xFF, mg = (playerColor >> 8) & 0xFF, mb = playerColor & 0xFF;
        ByteBuffer px = maskPixmap.getPixels();
        long n = 0, rr = (long) r * r;
        for (int yy = y0; yy <= y1; yy++) {
            long dy = yy - cy;
            for (int xx = x0; xx <= x1; xx++) {
                long dx = xx - cx;
                // Squared distance is compared with r squared in longs, so the corners of the box
                // are skipped and a disc is painted.
                if (dx * dx + dy * dy > rr) continue;
                int o = (yy * pw + xx) * 4;
                int ir = px.get(o) & 0xFF, ig = px.get(o + 1) & 0xFF, ib = px.get(o + 2) & 0xFF;
                // Black pixels are never painted, so sea can't be claimed and totalPixels keeps a
                // fixed denominator.
                if ((ir | ig | ib) == 0) continue;
                // Pixels already in the player colour are skipped, so n counts only real changes
                // and conqueredPixels never counts a pixel twice.
                if (ir == mr && ig == mg && ib == mb) continue;
                px.put(o, pr);
                px.put(o + 1, pg);
                px.put(o + 2, pb);
                n++;
            }
        }
        px.rewind();
        if (n > 0) {
            // The whole pixmap is uploaded once per stamp rather than once per pixel.
            maskTexture.draw(maskPixmap, 0, 0);                         // push the changed mask live
            conqueredPixels += n;
        }
        return n;
    }

    /** Resolves an asset path, falling back to the same path under "assets/". */
    public static FileHandle findAsset(String path) {
        // The plain path is tried first; the "assets/" form is returned whenever the plain path
        // doesn't exist.
        FileHandle file = ScenarioFileResolver.resolveFile(path);
        return !file.exists() ? ScenarioFileResolver.resolveFile("assets/" + path) : file;
    }

    /** Gives each region a page-turn delay growing with its horizontal distance from reliefCenter, plus a little
     *  randomness; incoming regions start later than outgoing ones. */
    public static void assignDelays(ArrayList<Hotspot> list, boolean outgoing) {
        if (list == null) return;
        for (Hotspot spot : list) {
            // Horizontal distance between the region's centre, as a map fraction, and
            // reliefCenter, as a screen fraction.
            float dist = Math.abs((spot.minX + spot.maxX) * 0.5f - reliefCenter);
            float base;
            float jitter;
            float spread;
            if (outgoing) {
                base = dist * 0.55f;
                jitter = (float) Math.random();
                spread = 0.06f;
            } else {
                // Example: a region 0.4 away gets 0.22 plus up to 0.06 when outgoing, and 0.35
                // plus up to 0.05 when incoming, so new regions rise about 0.13 after old ones at
                // that distance start to fade.
                base = dist * 0.55f + 0.13f;
                jitter = (float) Math.random();
                spread = 0.05f;
            }
            spot.delay = jitter * spread + base;
        }
    }
}
