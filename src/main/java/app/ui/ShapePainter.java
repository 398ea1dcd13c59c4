/*
 * Builds the colours, icons and procedural glow textures used to draw tech-tree nodes and pill
 * shapes. The branch helpers map a branch string to a colour, icon id or translation key, with
 * anything other than "Military" or "Politics" falling back to economy. The disc and glow
 * primitives share two textures that are created on first use and kept in static fields, so every
 * caller reuses the same 128×128 images. getTechState keeps a per-node cache in techStates that
 * grows on demand and fills each slot once from ImageManager's id sets.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Arrays;

public final class ShapePainter {
    // ═══ Теплая дизайн-палитра ═══
    public static final Color COLOR_ECONOMY = UiDraw.colorFromHex("9c7500ff", "e8c547ff");
    public static final Color COLOR_MILITARY = UiDraw.colorFromHex("a3312aff", "e0685dff");
    public static final Color COLOR_POLITICS = UiDraw.colorFromHex("2b5c9cff", "7aa7e6ff");
    public static final Color colorEconomy = COLOR_ECONOMY;
    public static final Color colorMilitary = COLOR_MILITARY;
    public static final Color colorPolitics = COLOR_POLITICS;
    public static final Color COLOR_GREEN = UiDraw.colorFromHex("2d7a45ff", "5cc27aff");
    public static final Color COLOR_SLOT_A = Palette.PALETTE_12;
    public static final Color COLOR_SLOT_B = Palette.PALETTE_10;
    public static final Color COLOR_PANEL = UiDraw.colorFromHex("e4dccde8", "121110eb");
    public static final Color COLOR_LIGHT = UiDraw.colorFromHex("fbf7eeff", "2e2b27ff");
    public static final Color COLOR_SHADOW = UiDraw.colorFromHex("9e927e38", "ffffff12");
    public static final Color COLOR_HIGHLIGHT = UiDraw.colorFromHex("f3ede2d9", "181715d9");
    /**
     * Created lazily by the first drawDisc or drawGlowRing call with the hard-edged variant;
     * drawRoundedRect relies on it through drawDisc.
     */
    public static Texture glowCircleTexture;
    public static Texture softGlowTexture;
    public static ShaderProgram ringShader;
    public static boolean initialized;
    /**
     * Per-node cache read by getTechState; -1 marks a slot whose state has not been computed yet.
     */
    public static int[] techStates = new int[0];

    // ═══ Branch helpers ═══

    public static Color branchColor(String branch) {
        // The comparison ignores case and a null branch matches neither test, so null and unknown
        // names get the economy colour.
        if ("Military".equalsIgnoreCase(branch)) return COLOR_MILITARY;
        if ("Politics".equalsIgnoreCase(branch)) return COLOR_POLITICS;
        return COLOR_ECONOMY;
    }

    /**
     * Evaluates a cubic Bezier with the Bernstein weights and writes x to out[0] and y to out[1],
     * so out needs at least two slots. At t = 0 the result is p0 and at t = 1 it is p3; at t = 0.5
     * the weights are 0.125, 0.375, 0.375 and 0.125.
     */
    public static void cubicBezierPoint(float t, float p0x, float p0y,
                                        float p1x, float p1y,
                                        float p2x, float p2y,
                                        float p3x, float p3y, float[] out) {
        float omt = 1f - t;
        float b0 = omt * omt * omt;
        float b1 = 3 * omt * omt * t;
        float b2 = 3 * omt * t * t;
        float b3 = t * t * t;
        out[0] = b0 * p0x + b1 * p1x + b2 * p2x + b3 * p3x;
        out[1] = b0 * p0y + b1 * p1y + b2 * p2y + b3 * p3y;
    }

    public static int branchIconId(String branch) {
        if ("Military".equalsIgnoreCase(branch)) return ImageAssets.strengthIcon;
        if ("Politics".equalsIgnoreCase(branch)) return ImageAssets.accountBalanceIcon;
        return ImageAssets.menuAttachMoneyIcon;
    }

    public static String branchNameKey(String branch) {
        if ("Military".equalsIgnoreCase(branch)) return "tech_branch_name_military";
        if ("Politics".equalsIgnoreCase(branch)) return "tech_branch_name_politics";
        return "tech_branch_name_economy";
    }

    // ═══ Primitives ═══

    public static void drawGlowRing(float cx, float cy, float radius, float alpha, Color color, SpriteBatch batch) {
        // Radii of half a pixel or less, a missing colour or zero alpha draw nothing; the colour's
        // own alpha is multiplied by the alpha argument.
        if (radius <= 0.5f || color == null || alpha <= 0f) return;
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        if (glowCircleTexture == null) glowCircleTexture = createGlowTexture(true);
        batch.draw(glowCircleTexture,
                cx - radius, cy - radius, radius * 2f, radius * 2f);
        batch.setColor(Color.WHITE);
    }

    public static void drawDisc(float cx, float cy, float radius, Color color, SpriteBatch batch) {
        // The colour is used as given, so its own alpha decides visibility; fully transparent
        // colours are skipped.
        if (radius <= 0.5f || color == null || color.a <= 0f) return;
        batch.setColor(color);
        if (glowCircleTexture == null) glowCircleTexture = createGlowTexture(true);
        batch.draw(glowCircleTexture,
                cx - radius, cy - radius, radius * 2f, radius * 2f);
        batch.setColor(Color.WHITE);
    }

    public static void drawSoftGlowRing(float cx, float cy, float radius, float alpha, Color color, SpriteBatch batch) {
        // Needs a radius above 1 and clamps the combined alpha to 1, so alpha arguments above 1
        // can brighten the glow only up to full opacity.
        if (radius <= 1f || color == null || alpha <= 0f) return;
        batch.setColor(color.r, color.g, color.b, Math.min(1f, color.a * alpha));
        if (softGlowTexture == null) softGlowTexture = createGlowTexture(false);
        batch.draw(softGlowTexture,
                cx - radius, cy - radius, radius * 2f, radius * 2f);
        batch.setColor(Color.WHITE);
    }

    // Tech node state (0, 1 or 2), cached per node id
    public static int getTechState(int dbNodeId) {
        // Negative ids always report state 0 without touching the cache.
        if (dbNodeId < 0) return 0;
        if (dbNodeId >= techStates.length) {
            // Grows to the larger of id+1 and the loaded entry count, so for an empty cache, id 5
            // and 3 entries the array becomes 6 long, and with 10 entries it becomes 10. New slots
            // start at -1 and old values are copied over.
            int need = dbNodeId + 1;
            int loaded;
            synchronized (ImageManager.lock) {
                loaded = ImageManager.entries.size();
            }
            int newSize = Math.max(need, loaded);
            int[] expanded = new int[newSize];
            Arrays.fill(expanded, -1);
            System.arraycopy(techStates, 0, expanded, 0, techStates.length);
            techStates = expanded;
        }
        int state = techStates[dbNodeId];
        if (state < 0) {
            // Pinned ids give 0, otherwise ids in iconIds give 1 and all others 2; the result is
            // stored so later calls skip the set lookups.
            state = ImageManager.pinnedIds.contains(dbNodeId) ? 0
                    : ImageManager.iconIds.contains(dbNodeId) ? 1 : 2;
            techStates[dbNodeId] = state;
        }
        return state;
    }

    // ═══ Draw methods ═══

    public static void drawNodeRing(SpriteBatch batch, int dbNodeId, float cx, float cy, float size, Color color) {
        // Sizes of 1 or less draw nothing; the icon is drawn as a square of side size centred on
        // (cx, cy).
        if (size <= 1f) return;
        LazyTexture icon = LayoutMath.drawWithColor(dbNodeId, color, batch, dbNodeId);
        float half = size / 2f;
        icon.draw(batch, cx - half, cy - half, size, size, true);
        batch.setColor(Color.WHITE);
    }

    public static void drawRoundedRect(float x, float y, float w, float h, Color c, SpriteBatch batch) {
        if (w <= 0 || h <= 0 || c == null || c.a <= 0f) return;
        // Draws a pill whose end caps are discs of radius h/2. If w is not wider than h, only a
        // single centred disc of diameter h is drawn. For w = 100 and h = 20, the caps are centred
        // at x+10 and x+90 and a solid strip 80 wide fills the gap between them.
        float radius = h / 2f;
        if (w <= h) {
            drawDisc(x + w / 2f, y + radius, radius, c, batch);
            return;
        }
        drawDisc(x + radius, y + radius, radius, c, batch);
        drawDisc(x + w - radius, y + radius, radius, c, batch);
        batch.setColor(c);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        pixel.draw(batch, x + radius, y, w - h, h, true);
        batch.setColor(Color.WHITE);
    }

    public static void drawRoundedBorder(SpriteBatch batch, float x, float y, float w, float h,
                                         Color fill, Color border, float bw) {
        // The fill is inset by bw on every side; when 2·bw reaches w or h the inner size drops to
        // zero or below and only the border is drawn.
        drawRoundedRect(x, y, w, h, border, batch);
        drawRoundedRect(x + bw, y + bw, w - 2 * bw, h - 2 * bw, fill, batch);
    }

    // ═══ Procedural textures ═══

    public static Texture createGlowTexture(boolean hardEdge) {
        // Produces a white 128×128 texture whose alpha holds a circular mask; with blending off,
        // each pixel's alpha is written directly. The centre is 63.5 and the radius 64.
        int sz = 128;
        Pixmap pm = new Pixmap(sz, sz, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        float cx = (sz - 1) / 2f, cy = cx, radius = sz / 2f;
        float edge = radius - 1.5f;

        for (int y = 0; y < sz; y++)
            for (int x = 0; x < sz; x++) {
                float dx = x - cx, dy = y - cy;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float a;
                if (hardEdge) {
                    // Hard mode ramps alpha over about 1.4 px around edge = 62.5: a distance of
                    // 62.5 gives 0.5, 61.8 or less gives 1, and 63.2 or more gives 0.
                    a = Math.max(0f, Math.min(1f, (edge - dist) / 1.4f + 0.5f));
                } else {
                    float nd = Math.min(1f, dist / radius);
                    // Soft mode takes one minus a smoothstep of the normalised distance and
                    // squares it: the centre is 1, half the radius gives 0.25, and the rim gives
                    // 0.
                    float t2 = 1f - nd * nd * (3f - 2f * nd);
                    a = t2 * t2;
                }
                // RGB stays fully white and only the low byte, the alpha in RGBA8888, varies, so
                // callers tint the texture through the batch colour.
                pm.drawPixel(x, y, 0xFFFFFF00 | Math.round(a * 255f));
            }

        Texture tex = new Texture(new PixmapTextureData(pm, null, true, false, true));
        tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        return tex;
    }
}
