/*
 * Keeps an optional deposit overlay for the editor map. setVisible arms a request with a short
 * delay; update counts the delay down, then snapshots the two map layers and the terrain types and
 * hands them to a daemon worker; draw shows whatever field the worker last published. Only one
 * build runs at a time, because update returns while building is set and the worker clears it only
 * after writing preview. A failed or empty build publishes null, which draw treats as nothing to
 * show.
 */
package app.cyrito;

import app.core.Budget;
import deposits.DepositField;
import deposits.ManualDeposits;
import deposits.MapOverlayRenderer;
import deposits.TerrainManager;
import deposits.TerrainType;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.ByteGrid;
import app.editor.EditorScreen2;
import app.editor.GridGraph;
import app.editor.NativeGridPool;
import app.editor.ScenarioData;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Фоновый предпросмотр месторождений пула в редакторе.
 * <p>
 * {@code update} по запросу копирует слои карты и в отдельном потоке строит
 * {@link DepositField}; {@code draw} рисует его точки поверх карты.
 * Результат хранится в одном {@code volatile} поле {@code preview}.
 */
public final class DepositPreview {

    public final EditorScreen2.Host owner;

    public DepositPreview(EditorScreen2.Host owner) { this.owner = owner; }

    public boolean visible;

    /** The built field, or {@code null} (nothing built yet, or nothing to build). */
    public volatile DepositField preview;
    public volatile boolean building;
    /** Set when a rebuild is pending; consumed by the next build. */
    public boolean ready = true;
    /**
     * Seconds left before a pending build may start; update subtracts each frame's delta until it
     * reaches zero or below.
     */
    public float delay;

    public boolean isVisible() { return visible; }

    public void setVisible(boolean on) {
        if (visible == on) return;
        visible = on;
        // Turning the preview on re-arms a build, so the field is rebuilt from the current layers
        // each time it is shown; turning it off keeps the last field but draw skips it.
        if (on) { ready = true; delay = 0.45F; } /* wait a moment before building */
    }

    /** Draws the preview sites as discs tinted by their kind, each over a dark outline. */
    public void draw(SpriteBatch b, float dx, float dy, float k) {
        DepositField f = preview;
        if (!visible || f == null || f.siteCount == 0) return;
        final int dot = ImageAssets.dotIcon;
        for (int i = 0, n = f.siteCount; i < n; i++) {
            Color col = MapOverlayRenderer.tintFor(f.siteKind[i]);
            // Kinds with no tint are not drawn at all.
            if (col == null) continue;
            float cx = dx + f.siteX[i] * k, cy = dy + f.siteY[i] * k;
            // Radius grows with the site's value, capped at 2.5. With value 1 and scaled returning
            // its argument, r = 3.5 + 2.2 = 5.7, so the disc is drawn 11 pixels wide and its
            // outline 13.
            float r = UiDraw.scaled(3.5F) + Math.min(2.5F, f.siteValue[i]) * UiDraw.scaled(2.2F);
            // Outline pass, one pixel larger on each side and drawn first so the coloured disc
            // lands on top of it.
            b.setColor(0F, 0F, 0F, 0.55F);
            ImageManager.getImage(dot).drawAtSize(b, (int) (cx - r - 1F), (int) (cy - r - 1F),
                (int) (r * 2F + 2F), (int) (r * 2F + 2F));
            b.setColor(col.r, col.g, col.b, 0.9F);
            ImageManager.getImage(dot).drawAtSize(b, (int) (cx - r), (int) (cy - r),
                (int) (r * 2F), (int) (r * 2F));
        }
        b.setColor(Color.WHITE);
    }

    /** Starts a background rebuild when one is pending, the delay has run out and both
     *  map layers and the terrain type list are available. */
    public void update(float delta) {
        if (!visible || building || !ready) return;
        if (delay > 0F) { delay -= delta; return; } // idle beat before (re)building
        final EditorScreen2 s = owner.screen;
        final Pixmap p = s.mapLayers[1], mask = s.mapLayers[0];
        @SuppressWarnings("unchecked") final ArrayList list = s.terrainTypes;
        // Returns without consuming the request, so the build is retried on later frames until
        // both layers and a non-empty type list exist.
        if (p == null || mask == null || list == null || list.isEmpty()) return;
        ready = false; // consume this request; re-armed when the preview is shown again
        building = true;
        /* the worker builds from copies of the layers and disposes them */
        final Pixmap p1e = new Pixmap(p.getWidth(), p.getHeight(), Pixmap.Format.RGBA8888);
        p1e.setBlending(Pixmap.Blending.None); p1e.drawPixmap(p, 0, 0);
        final Pixmap mtm = new Pixmap(mask.getWidth(), mask.getHeight(), Pixmap.Format.RGBA8888);
        mtm.setBlending(Pixmap.Blending.None); mtm.drawPixmap(mask, 0, 0);
        @SuppressWarnings("unchecked") final TerrainType[] types = (TerrainType[]) list.toArray(new TerrainType[0]);
        final ScenarioData sc = s.scenario;
        final String directory = sc.directory;
        final ManualDeposits settings = s.depositSettings;
        Thread thread = new Thread(new Runnable() { @Override public void run() {
            System.currentTimeMillis();
            GridGraph bm = null;
            TerrainManager mgr = new TerrainManager();
            DepositField built = null;
            // If loading the terrain from the copy fails, built stays null and null is published,
            // clearing any earlier preview.
            try {
                /* built on its own TerrainManager from the copied layers */
                if (mgr.loadFromMemory(p1e, types)) {
                    bm = toColorBitmap(mtm);
                    built = DepositField.build(mgr, null, bm, directory, mtm.getWidth(), mtm.getHeight(), settings, false);
                }
            } catch (Throwable th) {
                Budget.platformConfig.log("DepositPreview", "preview build failed: " + th);
            } finally {
                // Always returns the manager's native grid buffer to NativeGridPool and disposes
                // both layer copies, even after a failure.
                ByteGrid grid = mgr.typeGrid;
                if (grid != null) {
                    ByteBuffer buffer = grid.buffer;
                    if (buffer != null) {
                        NativeGridPool.free(buffer);
                    }
                    mgr.typeGrid = null;
                }
                mgr.loaded = false;
                p1e.dispose();
                mtm.dispose();
            }
            // preview is written before building is cleared, so the next update cannot start
            // another build before this result is visible.
            preview = built;
            System.currentTimeMillis();
            building = false;
        }}, "deposit-preview");
        // Daemon, so a running build does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Packs the pixmap's pixels as 0xRRGGBB rows into a {@link GridGraph}. */
    public static GridGraph toColorBitmap(Pixmap mtm) {
        int w = mtm.getWidth(), h = mtm.getHeight();
        int[][] bm = new int[h][w];
        final ByteBuffer buf = mtm.getPixels();
        final Pixmap.Format f = mtm.getFormat();
        // RGBA8888 and RGB888 are read straight from the buffer at 4 or 3 bytes per pixel; any
        // other format takes the per-pixel path below.
        final int bpp = f == Pixmap.Format.RGBA8888 ? 4 : (f == Pixmap.Format.RGB888 ? 3 : 0);
        final int base = buf.position();
        for (int y = 0; y < h; y++) {
            int[] row = bm[y];
            for (int x = 0; x < w; x++) {
                int cr, cg, cb;
                if (bpp != 0) {
                    int o = base + (y * w + x) * bpp;
                    // Only red, green and blue are kept and alpha is dropped: bytes 0x12, 0x34,
                    // 0x56 give 0x123456.
                    cr = buf.get(o) & 0xFF; cg = buf.get(o + 1) & 0xFF; cb = buf.get(o + 2) & 0xFF;
                } else {
                    int p = mtm.getPixel(x, y);
                    // The per-pixel value is unpacked with red in the top byte; its lowest byte is
                    // ignored.
                    cr = (p >>> 24) & 0xFF; cg = (p >>> 16) & 0xFF; cb = (p >>> 8) & 0xFF;
                }
                row[x] = (cr << 16) | (cg << 8) | cb;
            }
        }
        return GridGraph.fromBitmap(bm, w, h);
    }

    public boolean isShown() {
        return isVisible();
    }

    public void setShown(boolean on) {
        setVisible(on);
    }
}
