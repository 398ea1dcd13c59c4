/*
 * Draws deposit markers over the map for the field held by GameState.current, fading between
 * individual sites when the camera is close and aggregated clusters when it is far. renderMarkers
 * builds a glow texture on first use and keeps it in glowTexture. It culls each marker against the
 * camera rectangle and draws tinted glows through drawGlow with colours from tintFor. It then adds
 * icons from the supplied ToolbarIconRenderer for whichever layer dominates. Tint colours are
 * static and indexed by kind code; kinds with a null colour get no glow but can still get an icon.
 */
package deposits;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;

import app.editor.ToolbarIconRenderer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.GameState;
import app.util.MathUtil;

public final class MapOverlayRenderer {

    public Texture glowTexture;

    /**
     * Built with libGDX's packed RGBA8888 int constructor. Kinds 4, 6 and 7 stay null, and
     * tintFor's null makes the glow loops skip those markers.
     */
    public static final Color[] tintColors = new Color[11];

    public static final int[] drawOrder = {0,1,2,8,9,5,3,10};

    static {
        tintColors[0] = new Color(1285286143);
        tintColors[1] = new Color(589704959);
        tintColors[2] = new Color(11571199);
        tintColors[3] = new Color(-1933164545);
        tintColors[4] = null;
        tintColors[5] = new Color(-397426433);
        tintColors[6] = null;
        tintColors[7] = null;
        tintColors[8] = new Color(-259375873);
        tintColors[9] = new Color(-1483998465);
        tintColors[10] = new Color(-666616577);
    }


    /** Draws a tinted glow: faint halo, contrasting rim, then the core. */
    public static void drawGlow(SpriteBatch batch, Texture tex, Color tint, float alpha, float cx, float cy, float radius) {
        float outer = radius * 1.32f;
        // The halo is 1.32 times the radius at 16% of alpha. Each later quad is smaller and drawn
        // over it, so the core ends up on top.
        batch.setColor(tint.r, tint.g, tint.b, alpha * 0.16f);
        batch.draw(tex, cx - outer, cy - outer, outer * 2f, outer * 2f);

        float inner = radius * 1.16f;
        // Rec. 601 luma picks the rim colour. A tint below 0.30 counts as dark and takes the mix
        // branch; otherwise the rim is the tint scaled to 34%, so grey 0.5 gives luma 0.5 and a
        // rim of 0.17.
        if ((0.299f * tint.r + 0.587f * tint.g + 0.114f * tint.b) < 0.30f) {
            batch.setColor(MathUtil.mix(1f, tint.r, 0.72f, tint.r), MathUtil.mix(1f, tint.g, 0.72f, tint.g), MathUtil.mix(1f, tint.b, 0.72f, tint.b), alpha * 0.85f);
        } else {
            batch.setColor(tint.r * 0.34f, tint.g * 0.34f, tint.b * 0.34f, alpha * 0.85f);
        }
        batch.draw(tex, cx - inner, cy - inner, inner * 2f, inner * 2f);

        batch.setColor(tint.r, tint.g, tint.b, alpha);
        batch.draw(tex, cx - radius, cy - radius, radius * 2f, radius * 2f);
    }

    public static Color tintFor(int kind) {
        // Out-of-range kinds return null, the same answer as a kind with no colour, so callers
        // need only the null check.
        if (kind < 0 || kind >= 11) return null;
        return tintColors[kind];
    }

    public static MapOverlayRenderer instance;

    public final void renderMarkers(SpriteBatch batch, OrthographicCamera cam, float gridHeightPx, ToolbarIconRenderer iconRenderer) {
        GameState state = GameState.current;
        DepositField field = state != null ? state.depositField : null;
        // Nothing is drawn and no texture is created when there is no game, no field or no sites.
        // A field with clusters but zero sites also returns here.
        if (field == null || field.siteCount == 0) return;
        if (batch == null) return;

        Texture tex = glowTexture;
        if (tex == null) {
            // Soft round glow sprite, built once on first draw.
            Pixmap pm = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            pm.setBlending(Pixmap.Blending.None);
            for (int py = 0; py < 64; py++) {
                for (int px = 0; px < 64; px++) {
                    float dx = (px - 31.5f) / 31.5f;
                    float dy = (py - 31.5f) / 31.5f;
                    float dist = (float) (Math.sqrt(dy * dy + dx * dx));
                    // Alpha is 1 inside 78% of the radius and falls to 0 at the edge along a 0.55
                    // power. For example, dist 0.89 gives 0.5^0.55 ≈ 0.683, stored as 174.
                    float alpha = dist <= 0.78f ? 1f : dist >= 1f ? 0f : (float) Math.pow(1f - (dist - 0.78f) / (1f - 0.78f), 0.55);
                    // The alpha byte goes in the low eight bits with the colour bits all set,
                    // matching RGBA8888. Blending was turned off, so setPixel writes the value as
                    // given.
                    pm.drawPixel(px, py, Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) | 0xFFFFFF00);
                }
            }
            tex = glowTexture = new Texture(pm);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The bitmap is released once the texture exists; only the texture is kept.
            pm.dispose();
        }
        if (tex == null) return;

        float hw = MathUtil.clampExtent(cam.viewportWidth, cam.zoom, 0.5f, 64f);
        float hh = MathUtil.clampExtent(cam.viewportHeight, cam.zoom, 0.5f, 64f);
        float cxV = cam.position.x, cyV = cam.position.y;
        // This is the view rectangle in world units. The loops below skip any marker whose box,
        // widened by its radius, lies entirely outside it.
        float left = cxV - hw, right = cxV + hw, bottom = cyV - hh, top = cyV + hh;

        // Blend from site markers (zoomed in) to cluster markers (zoomed out).
        float clusterBlend = (cam.zoom/Math.max(0.25f,ru.nortarex.david.cgs.game.WarBalance.scale) -0.9f) /Math.max(0.001f,1);
        if (clusterBlend < 0) clusterBlend = 0; else if (clusterBlend > 1) clusterBlend = 1;
        float siteBlend = 1f - clusterBlend;

        float fieldMax = field.maxValue;
        // Caps marker size so the largest value divided by zoom never exceeds 21; fieldMax 42 at
        // zoom 1 gives a factor of 0.5. A non-positive max or zoom leaves the factor at 1.
        // sizeScaleFar scales sites and sizeScaleNear scales clusters.
        float sizeScaleFar = (fieldMax <= 0 || cam.zoom <= 0) ? 1f : (fieldMax / cam.zoom > 21 ? 21 / (fieldMax / cam.zoom) : 1f);
        float clusterMax = field.maxClusterValue;
        float sizeScaleNear = (clusterMax <= 0 || cam.zoom <= 0) ? 1f : (clusterMax / cam.zoom > 21 ? 21 / (clusterMax / cam.zoom) : 1f);

        float prevColor = batch.getPackedColor();
        if (siteBlend < 1f) {
            // During the transition both layers draw, each at 0.92 times its share, so cluster
            // glows fade in as site glows fade out.
            float farAlpha = (1f - siteBlend) * 0.92f;
            for (int i = 0; i < field.clusterCount; i++) {
                // The stored y is flipped against gridHeightPx; y 10 on a 500-pixel grid lands at
                // 490.
                float cx = field.clusterX[i], cy = gridHeightPx - field.clusterY[i];
                float radius = field.clusterValue[i] * sizeScaleNear;
                if (cx + radius < left || cx - radius > right) continue;
                if (cy + radius < bottom || cy - radius > top) continue;
                Color tint = tintFor(field.clusterKind[i]);
                if (tint == null) continue;
                drawGlow(batch, tex, tint, farAlpha, cx, cy, radius);
            }
        }
        if (siteBlend > 0f) {
            float sh = 0.92f * siteBlend;
            for (int i = 0; i < field.siteCount; i++) {
                float cx = field.siteX[i], cy = gridHeightPx - field.siteY[i];
                float radius = field.siteRadius[i] * sizeScaleFar;
                if (cx + radius < left || cx - radius > right) continue;
                if (cy + radius < bottom || cy - radius > top) continue;
                Color tint = tintFor(field.siteKind[i]);
                if (tint == null) continue;
                drawGlow(batch, tex, tint, sh, cx, cy, radius);
            }
        }
        batch.setColor(Color.WHITE);

        if (iconRenderer != null && cam.zoom > 0) {
            // Icons come from one layer only, whichever holds at least half the blend, so sites
            // and clusters never both show icons.
            if (siteBlend < 0.5f) {
                for (int i = 0; i < field.clusterCount; i++) {
                    float cx = field.clusterX[i], cy = gridHeightPx - field.clusterY[i];
                    float radius = field.clusterValue[i] * sizeScaleNear;
                    if (cx + radius < left || cx - radius > right) continue;
                    if (cy + radius < bottom || cy - radius > top) continue;
                    // Markers whose radius divided by zoom is under 9 get no icon. Site icons
                    // below are drawn at 1.15 times their radius.
                    if ((radius / cam.zoom) < 9) continue;
                    iconRenderer.drawIcon(batch, field.clusterKind[i], cx, cy, radius*1f);
                }
            } else {
                for (int i = 0; i < field.siteCount; i++) {
                    float cx = field.siteX[i], cy = gridHeightPx - field.siteY[i];
                    float radius = field.siteRadius[i] * sizeScaleFar;
                    if (cx + radius < left || cx - radius > right) continue;
                    if (cy + radius < bottom || cy - radius > top) continue;
                    if ((radius / cam.zoom) < 9) continue;
                    iconRenderer.drawIcon(batch, field.siteKind[i], cx, cy, radius*1.15f);
                }
            }
        }
        batch.setPackedColor(prevColor);
    }

}
