/*
 * Country template panel of the map editor: a launcher button opens a list of saved country
 * fragments, with tools to save countries, import another scenario's countries, filter, search,
 * select entries and merge them into the political map. layout() must run before any hit-testing,
 * so render and handleTouchDown both call it first. Selection and option changes only set
 * previewDirty; update() then rebuilds a kept, added and removed preview, which drawPreviewOverlay
 * places over the map using the view stored by setMapView. Saving and importing run on background
 * threads while busy is set, which freezes the preview and blocks most input.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonReader;
import app.editor.EditorScreen2;
import app.editor.LayoutMath;
import app.editor.ActivityBridge;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import app.editor.TextSetterCallback;
import app.editor.UiDraw;
import app.editor2.IconFont;
import com.badlogic.gdx.files.FileHandle;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import app.util.ScaleMath;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * ═══════════════════════════════════════════════════════════════════════
 * CountryPoolPanel
 * ═══════════════════════════════════════════════════════════════════════
 *
 * The country-template library: save map fragments, browse them, and merge any
 * number of them into the world map.
 */
public final class CountryPoolPanel {
    public static final Color PANEL_BORDER = UiDraw.themeColor("4f4a3fff", "626267ff");
    public static final Color PANEL_BG = UiDraw.themeColor("1e1b14da", "0b0b10ea");
    /**
     * Tints for the preview overlay: ADDED_COLOR is also used for the blink slider fill and the
     * detail card's box, REMOVED_COLOR for the removed-pixel layer. The text colours below colour
     * the legend counts, the new-country count and the layer warning in the status line.
     */
    public static final Color ADDED_COLOR = new Color(0.35F, 1.0F, 0.45F, 1.0F);
    public static final Color REMOVED_COLOR = new Color(1.0F, 0.33F, 0.3F, 1.0F);
    public static final Color ADDED_TEXT = UiDraw.themeColor("1f7a3aff", "4ade80ff");
    public static final Color REMOVED_TEXT = UiDraw.themeColor("a11d1dff", "f87171ff");
    public static final Color NEW_COUNTRY_TEXT = UiDraw.themeColor("1f5f8bff", "7dd3fcff");
    public static final Color WARNING_TEXT = UiDraw.themeColor("8a5a12ff", "fbbf24ff");

    // ── Geometry ──────────────────────────────────────────────────────
    public int viewX, viewWidth, viewHeight;
    /**
     * Screen rectangles for the launcher button and every panel control. layout() rewrites all of
     * them from UiDraw.scaled sizes on each render and each touch-down, so they only hold after a
     * layout() call. viewX, viewWidth and viewHeight come from setMapView instead.
     */
    public int btnX, btnY, btnSize;
    public int panelX, panelY, panelW, panelH;
    public int closeX, closeY, closeSize;
    public int tbY, tbH, tbW, saveOneX, saveAllX, importX;
    public int frY, frH, srcFilterX, srcFilterW, searchX, searchW, selAllX, selAllW;
    public int listX, listY, listW, listH, rowHeight;
    public int statusY, statusH;
    public int optY, optH, modeBtnX, modeBtnW, seaBtnX, seaBtnW;
    public int sliderTop, sliderBlockH, sliderLabelY, sliderX, sliderY, sliderW, sliderH;
    public int bottomY, applyH, applyX, applyW, cancelX, cancelW;
    /**
     * Map view transform copied in by setMapView; drawPreviewLayer combines pan, zoom and the
     * current map size to place the preview textures over the map.
     */
    public float mapPanX;
    public float mapPanY;
    /**
     * Pointer y and list scroll at the moment a list press started, recorded by handleTouchDown
     * for both the country list and the scenario picker.
     */
    public float dragStartY;
    public float dragStartScroll;

    // ── State ─────────────────────────────────────────────────────────
    public CyriTo library;
    /**
     * Preview result from update(): pixel counts, the new-country count and the per-layer bounds.
     * Null means no preview, which hides the overlay and the legend.
     */
    public CyriTo.Workspace workspace;
    /**
     * GPU copies of the three preview layers, in order kept, added and removed pixels, paired with
     * the workspace's minBounds, maxBounds and sizeBounds.
     */
    public Texture previewSource;
    public Texture previewWork;
    public Texture previewSize;
    /**
     * When false only the launcher button is drawn and hit-tested.
     */
    public boolean open = false;
    /**
     * 0 shows the country list, 1 the scenario picker opened by IMPORT; in mode 1 layout() sizes
     * and scrolls by scenarios instead of filtered.
     */
    public int mode = 0;
    /**
     * Uids in the order they were picked; collectSelected keeps that order, so it fixes each
     * entry's index in the colour array and in the label map.
     */
    public final LinkedHashSet<String> selectedUids = new LinkedHashSet<>();
    /**
     * Null lists every source; otherwise only entries whose sourceName, or sourceId when the name
     * is empty, equals it. filterText is the substring search applied in applyFilter.
     */
    public String filterSource = null;
    public String filterText = "";
    /**
     * Rebuilt by applyFilter; row indexes in touch handling and hoverRow refer to this list, not
     * to library.entries.
     */
    public final ArrayList<CyriTo.Entry> filtered = new ArrayList<>();
    /**
     * Access-ordered, so each lookup during render marks a thumbnail as recently used and the
     * least recently drawn one is evicted first.
     */
    public final ThumbnailCache thumbnails = new ThumbnailCache(16, 0.75F, true);
    /**
     * Uids whose thumbnail rendering returned null or threw, so render does not retry them every
     * frame; emptied by disposeThumbnails and trimmed per entry on delete.
     */
    public final HashSet<String> badThumbs = new HashSet<>();
    /**
     * Entry last toggled in the list; the detail card falls back to it when no row is hovered.
     * Cleared by a touch outside the panel.
     */
    public String toggleUid = null;
    /**
     * True: pixels carrying a selected country's colour outside its template are cleared on apply
     * (REPLACE BORDERS); false: templates only add land.
     */
    public boolean replace = true;
    /**
     * The user's sea-lock choice; it only takes effect while the editor has a sea mask, so every
     * use also tests host.editor.hasSeaMask.
     */
    public boolean lockToSea = true;
    /**
     * Set by anything that changes the preview; update() rebuilds on the next frame in which busy
     * is false.
     */
    public boolean previewDirty = false;
    public float animTime = 0.0F;
    /**
     * Volatile because the background import and export tasks receive this panel and run on their
     * own threads while render reads these fields for the progress overlay.
     */
    public volatile boolean busy = false;
    public volatile String busyMessage = "";
    public volatile float busyProgress = 0.0F;
    /**
     * Shown in the status line until toastUntil, a System.currentTimeMillis deadline set by
     * showToast.
     */
    public String toastMessage = "";
    public long toastUntil = 0L;
    /**
     * Refilled on each IMPORT press, with the open scenario left out; handleTouchUp indexes into
     * it when a picker row is released.
     */
    public final ArrayList<ScenarioData> scenarios = new ArrayList<>();
    public float mapCurrentWidth = 1.0F;
    public float mapCurrentHeight = 1.0F;
    public float mapZoom = 1.0F;
    /**
     * Scroll offset in pixels; layout() clamps it to 0..maxScroll, where maxScroll is the content
     * height of the active list minus its visible height.
     */
    public float listScroll = 0.0F;
    public float maxScroll = 0.0F;
    /**
     * 0 idle, 1 a press in the country or scenario list that is resolved on release, 2 dragging
     * the blink slider knob.
     */
    public int dragging = 0;
    /**
     * Row pressed on touch-down, or -1; handleTouchUp acts on it only while dragging is 1 and then
     * resets both fields.
     */
    public int dragIndex = -1;
    public int hoverRow = -1;
    /**
     * hoverBtn ids as render reads them: 1 launcher, 2 close, 3 SAVE, 4 SAVE ALL, 5 IMPORT, 6
     * source filter, 7 search, 8 ALL, 9 mode, 10 sea lock, 11 apply, 12 clear.
     */
    public int hoverBtn = -1;
    /**
     * Slider value in 0..1 that scales both preview pulses; at 0 the added and removed layers stay
     * at the 0.15 alpha floor.
     */
    public float blinkIntensity = 1.0F;
    /**
     * Passed to CyriTo.SeaLock.create and buildLabelMap in both the preview and the apply
     * path.
     */
    public final PoolMapContext mapContext = new PoolMapContext(this);
    public final EditorScreen2.Host host;

    public CountryPoolPanel(EditorScreen2.Host host) {
        this.host = host;
    }

    /** Returns the translation of key, or the fallback when no translation exists. */
    public static String localizeOr(String key, String en) {
        // A translation equal to the key itself, or null, counts as missing; a missing
        // editor_pool_title therefore yields the English fallback COUNTRY POOL.
        String s = LanguageManager.translate(key);
        return s != null && !s.equals(key) ? s : en;
    }

    /** Uploads a preview bitmap into a texture and frees the bitmap. */
    public static Texture wrapTexture(Pixmap bmp) {
        if (bmp == null) {
            return null;
        }
        // The bitmap is disposed right after upload, so callers must drop their reference to it,
        // as update() does; a null bitmap gives a null texture, which the overlay checks before
        // drawing.
        Texture tex = new Texture(bmp);
        tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        bmp.dispose();
        return tex;
    }

    /** Shortens text with a trailing ellipsis until it fits maxWidth at the given font scale. */
    public static String ellipsize(String text, int maxWidth, float scale) {
        if (text == null) {
            return "";
        }
        // The shared font scale is set here and left set, so callers measure and draw at the same
        // scale and reset it to 1 themselves.
        UiDraw.font.getData().setScale(scale, scale);
        GlyphLayout glyphs = UiDraw.layout;
        glyphs.setText(UiDraw.font, text);
        float width = glyphs.width;
        float limit = maxWidth;
        // Text that already fits comes back unchanged, with no ellipsis added.
        if (width <= limit) {
            return text;
        }
        // Each pass measures the shortened text with the ellipsis appended and stops at the first
        // version that fits; if the loop ends with two characters or fewer left, the text is
        // returned without an ellipsis.
        while (text.length() > 2) {
            text = com.esotericsoftware.kryonet.a_2.f(1, 0, text);
            GlyphLayout shortened = UiDraw.layout;
            shortened.setText(UiDraw.font, text + "\u2026");
            if (shortened.width <= limit) {
                text = com.esotericsoftware.kryonet.a_2.h(text, "\u2026");
                break;
            }
        }
        return text;
    }

    /** Draws a texture scaled to fit inside the given box, centered and fully visible. */
    public static void drawThumbnailFit(SpriteBatch batch, Texture tex, int x, int y, int w, int h) {
        // Uniform scale from the tighter axis: a 200×100 texture in a 100×66 box gives s =
        // min(0.5, 0.66) = 0.5, drawn 100×50 and centred in the box.
        float s = Math.min((float) w / tex.getTextureData().getWidth(), (float) h / tex.getTextureData().getHeight());
        int dw = ScaleMath.scaleRound(tex.getTextureData().getWidth(), s, 2);
        int dh = ScaleMath.scaleRound(tex.getTextureData().getHeight(), s, 2);
        batch.setColor(Color.WHITE);
        batch.draw(tex, (w - dw) / 2 + x, Align.centerOffset(h, dh, 2, y),
                dw, dh, 0, 0, tex.getTextureData().getWidth(), tex.getTextureData().getHeight(), false, true);
    }

    /**
     * Icon and label are centred as one group: startX = x + (w − (textW + iconW)) / 2, where iconW
     * is 20 scaled pixels only when an icon font is given. The icon font is left at scale 0.6; the
     * text font is reset to 1.
     */
    public static void drawToolButton(SpriteBatch b, BitmapFont icFont, int x, int y, int w,
                                      int h, String icon, String label, Color fill, Color fg) {
        UiDraw.drawRoundRect(b, x, y, w, h, fill, UiDraw.borderColor, UiDraw.scaled(2));
        UiDraw.font.getData().setScale(0.78F, 0.78F);
        GlyphLayout glyphs = UiDraw.layout;
        glyphs.setText(UiDraw.font, label);
        int textW = (int) glyphs.width;
        int textH = (int) glyphs.height;
        int iconW = icFont != null ? UiDraw.scaled(20) : 0;
        int startX = (w - (textW + iconW)) / 2 + x;
        if (icFont != null) {
            icFont.getData().setScale(0.6F, 0.6F);
            icFont.setColor(fg);
            IconFont.drawCenteredHorizontally(b, icFont, icon, startX, h / 2.0F + y);
            icFont.setColor(Color.WHITE);
        }
        UiDraw.drawText(startX + iconW, Align.centerOffset(h, textH, 2, y), fg, b, label);
        UiDraw.font.getData().setScale(1.0F, 1.0F);
    }

    /**
     * Callers pass hover as selected, so the fill is highlight while hovered, else buttonFill when
     * active, else idleFill; the label is always white and centred.
     */
    public static void drawToggleButton(SpriteBatch b, int x, int y, int w, int h, String label,
                                        boolean selected, boolean active, float fontScale) {
        UiDraw.drawRoundRect(b, x, y, w, h, selected ? UiDraw.highlight : (active ? UiDraw.buttonFill : UiDraw.idleFill),
                UiDraw.borderColor, UiDraw.scaled(2));
        UiDraw.font.getData().setScale(fontScale, fontScale);
        UiDraw.drawCenteredText(w / 2 + x, h / 2 + y, Color.WHITE, b, label);
        UiDraw.font.getData().setScale(1.0F, 1.0F);
    }

    /** Pulse level between 0.12 and 1 with a period of 2.6 seconds. */
    public static float hueCycle(float sec) {
        // The modulo keeps the sign of sec, so a negative phase is shifted up by one. At phase 0
        // the cosine term is 1 and the result is 0.12; at phase 0.5 (sec 1.3 or 3.9) it is −1 and
        // the result reaches 1.
        float phase = sec % 2.6F / 2.6F;
        return MathUtil.lerp(0.12F, 1.0F, 0.5F - MathUtil.cosDeg((phase < 0.0F ? phase + 1.0F : phase) * 360.0F) * 0.5F);
    }

    /** Compact "1.2M" / "48.0k" formatting for large pixel counts. */
    public static String formatCount(int v) {
        // Examples: 1234567 gives 1.2M, 48000 gives 48.0k, 999 stays 999. Locale.US keeps a dot as
        // the decimal mark in every UI language.
        if (v >= 1000000) return String.format(Locale.US, "%.1fM", Float.valueOf(v / 1E06F));
        if (v >= 1000)    return String.format(Locale.US, "%.1fk", Float.valueOf(v / 1000.0F));
        return String.valueOf(v);
    }

    /**
     * Edges are inclusive, so a rectangle of width w accepts w + 1 columns and px = rx + rw still
     * hits.
     */
    public static boolean contains(int px, int py, int rx, int ry, int rw, int rh) {
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    /**
     * Finishes a press begun in handleTouchDown. A list press with a row index either starts a
     * scenario import (picker mode) or toggles that entry's selection; a slider drag just ends.
     * Returns true when a press was in progress, otherwise whether the release lies on the open
     * panel or the visible launcher, so releases over the map pass through.
     */
    public final boolean handleTouchUp(int x, int y) {
        boolean consumed = dragging != 0;
        if (dragging == 1 && dragIndex >= 0) {
            if (mode == 1) {
                // Scenario pick: take every country of the chosen scenario.
                if (dragIndex < scenarios.size()) {
                    ScenarioData sc = scenarios.get(dragIndex);
                    if (!busy && sc != null) {
                        // busy is raised before the thread starts, so the next frame already
                        // blocks input and shows the overlay; mode returns to the list so the
                        // overlay covers the country panel.
                        busy = true;
                        busyMessage = sc.title;
                        busyProgress = 0.0F;
                        mode = 0;
                        CyriTo lib = library;
                        // The library reference is captured on this thread and handed to the task
                        // together with this panel.
                        Thread t = new Thread(new RegionImportTask(this, sc, lib),
                                "cgs-country-pool-import");
                        t.start();
                    }
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                }
            } else if (dragIndex < filtered.size()) {
                CyriTo.Entry e = filtered.get(dragIndex);
                toggleUid = e.uid;
                // remove returns false when the uid was not selected, so one tap adds it and the
                // next removes it; re-adding puts it at the end of the selection order.
                if (!selectedUids.remove(toggleUid)) selectedUids.add(e.uid);
                previewDirty = true;
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            }
        }
        // Reset on every release, slider drags included, so a stale row cannot fire on a later
        // release.
        dragging = 0;
        dragIndex = -1;
        if (consumed) return true;

        boolean insidePanel = false;
        if (open) {
            insidePanel = contains(x, y, panelX, panelY, panelW, panelH);
        } else if (!host.isLocked()) {
            insidePanel = contains(x, y, btnX, btnY, btnSize, btnSize);
        }
        return insidePanel;
    }

    /**
     * Rebuilds the preview when previewDirty is set, waiting while a background task runs. The old
     * preview is freed first, so an empty selection leaves none. buildLabelMap marks which
     * template covers each cell of the affected area; every cell is then compared with the live
     * map, classified, and three layers are rendered and uploaded.
     */
    public final void update(float d) {
        animTime += d;
        if (!previewDirty || busy) return;
        disposePreview();
        // Cleared before building, so an empty or failed build is not retried every frame; only a
        // new change sets it again.
        previewDirty = false;

        ArrayList<CyriTo.Entry> sel = collectSelected();
        if (sel.isEmpty()) return;

        // Masking applies only when the user wants it and the scenario has a sea mask; the SEA
        // LOCK button and the apply path follow the same rule.
        boolean applyMask = lockToSea && host.editor.hasSeaMask;
        CyriTo lib = library;
        PoolMapContext context = mapContext;
        // The apply path also starts from assignColors, then replaces a colour with the one a
        // newly created country actually received.
        int[] colors = assignColors(sel);
        boolean replaceBorders = replace;
        CyriTo.Workspace tmp = null;
        if (lib != null && !sel.isEmpty() && context != null) {
            Pixmap map = host.editor.mapPixmaps[0];
            if (map != null && colors.length >= sel.size()) {
                Pixmap raw = map;
                int mapWidth = raw.getWidth();
                int mapHeight = raw.getHeight();
                int size = sel.size();
                // Only counters[1] is used: the number of selected tags with no existing country,
                // or whose country colour does not parse; it becomes the new-country figure in the
                // legend.
                int[] counters = {0, 0};
                for (int n = 0; n < size; n++) {
                    String tag = sel.get(n).tag;
                    EditorScreen2.CountryData country = host.editor.findCountry(tag);
                    if ((country == null ? -1 : CyriTo.parseHexColor(country.color)) < 0) {
                        counters[1]++;
                    }
                }
                CyriTo.SeaLock seaLock = CyriTo.SeaLock.create(context, applyMask);
                int[] area = new int[4];
                // labels holds one short per cell of the area, row-major with width area[2]: 0
                // where no template covers the cell, otherwise the 1-based index into sel and
                // colors. area receives x, y, width and height in map pixels.
                short[] labels = CyriTo.buildLabelMap(sel, lib, context, area, colors, seaLock,
                        replaceBorders, mapWidth, mapHeight);
                // A null label map leaves tmp null, so no preview is published.
                if (labels != null) {
                    tmp = new CyriTo.Workspace();
                    tmp.newCountries = counters[1];
                    // A map pixel outside every template only counts as removed when it carries
                    // one of these colours.
                    HashSet<Integer> used = new HashSet<>();
                    for (int n = 0; n < size; n++) {
                        used.add(0xffffff & colors[n]);
                    }
                    int areaX = area[0];
                    int areaY = area[1];
                    int areaW = area[2];
                    int areaH = area[3];
                    // Map pixels are RGBA ints, row-major over the full map width, so pixel >>> 8
                    // is the RGB part: 0x3366CCFF gives 0x3366CC.
                    IntBuffer buffer = CyriTo.pixels(map);
                    // Per-cell layer: 0 untouched, 1 kept, 2 added, 3 removed; renderLayer reads
                    // it to pick each layer's cells.
                    byte[] kinds = new byte[areaW * areaH];
                    // Per layer (kept, added, removed): min x, min y, max x, max y.
                    int[][] bounds = new int[3][];
                    for (int n = 0; n < 3; n++) {
                        bounds[n] = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
                    }
                    for (int row = 0; row < areaH; row++) {
                        int mapY = areaY + row;
                        // Index of the area's left edge within this map row; base + col then
                        // addresses the cell's pixel.
                        int base = mapY * mapWidth + areaX;
                        int rowStart = row * areaW;
                        for (int col = 0; col < areaW; col++) {
                            int cell = rowStart + col;
                            int label = labels[cell];
                            int pixel = buffer.get(base + col);
                            boolean blank = CyriTo.isBlankPixel(pixel);
                            int rgb = pixel >>> 8;
                            int kind;
                            // label-- turns the 1-based label into a colors index. A covered cell
                            // is kept when it already shows the target colour and is not blank;
                            // otherwise it counts as added, blank cells included.
                            if (label != 0) {
                                label--;
                                int target = colors[label] & 0xffffff;
                                if (!blank && rgb == target) {
                                    tmp.keptPixels++;
                                    kind = 1;
                                } else {
                                    tmp.addedPixels++;
                                    kind = 2;
                                }
                            } else {
                                // Uncovered cells are skipped in add-only mode, when blank, when
                                // their colour belongs to no selected entry, or when the sea lock
                                // protects that map position; the rest are cells apply would
                                // clear.
                                if (!replaceBorders || blank || !used.contains(rgb)
                                        || seaLock != null && seaLock.blocks(areaX + col, mapY)) {
                                    continue;
                                }
                                tmp.removedPixels++;
                                kind = 3;
                            }
                            kinds[cell] = (byte) kind;
                            // Bounds are relative to the area (col and row, not map coordinates);
                            // a layer with no cells keeps MAX_VALUE and -1.
                            int[] box = bounds[kind - 1];
                            if (col < box[0]) {
                                box[0] = col;
                            }
                            if (row < box[1]) {
                                box[1] = row;
                            }
                            if (col > box[2]) {
                                box[2] = col;
                            }
                            if (row > box[3]) {
                                box[3] = row;
                            }
                        }
                    }
                    // Layer 1 (kept) fills minBounds, layer 2 (added) maxBounds and layer 3
                    // (removed) sizeBounds; drawPreviewLayer later reads each as map-pixel x, y,
                    // width and height.
                    tmp.sourceMap = CyriTo.renderLayer(tmp.minBounds, bounds[0], kinds, (byte) 1, labels, colors,
                            buffer, areaX, areaY, areaW, mapWidth, true);
                    tmp.workMap = CyriTo.renderLayer(tmp.maxBounds, bounds[1], kinds, (byte) 2, labels, colors,
                            buffer, areaX, areaY, areaW, mapWidth, true);
                    tmp.resultMap = CyriTo.renderLayer(tmp.sizeBounds, bounds[2], kinds, (byte) 3, labels, colors,
                            buffer, areaX, areaY, areaW, mapWidth, false);
                }
            }
        }
        // The workspace and textures are published only after the build has finished, so render
        // never sees a half-built preview.
        if (tmp != null) {
            workspace = tmp;
            previewSource = wrapTexture(tmp.sourceMap);
            previewWork   = wrapTexture(tmp.workMap);
            previewSize   = wrapTexture(tmp.resultMap);
            // wrapTexture already disposed the bitmaps; drop the references.
            tmp.sourceMap = null;
            tmp.workMap = null;
            tmp.resultMap = null;
        }
    }

    /** Frees the preview images (CPU bitmap + GPU texture for each layer). */
    public final void disposePreview() {
        // Bitmaps still attached to the workspace are freed here; after update() they are already
        // null, so normally only the three textures are released.
        if (workspace != null) {
            if (workspace.sourceMap != null) { workspace.sourceMap.dispose(); workspace.sourceMap = null; }
            if (workspace.workMap != null)   { workspace.workMap.dispose();   workspace.workMap = null; }
            if (workspace.resultMap != null) { workspace.resultMap.dispose(); workspace.resultMap = null; }
            workspace = null;
        }
        if (previewSource != null) { previewSource.dispose(); previewSource = null; }
        if (previewWork != null)   { previewWork.dispose();   previewWork = null; }
        if (previewSize != null)   { previewSize.dispose();   previewSize = null; }
    }

    /** Dims the panel and shows the progress of a running import or export. */
    public final void drawBusyOverlay(SpriteBatch b) {
        // Only the panel rectangle is dimmed; meanwhile handleTouchDown swallows every press
        // inside the panel, and only the close button still reacts.
        UiDraw.fillRect(b, panelX, panelY, panelW, panelH, new Color(0.0F, 0.0F, 0.0F, 0.55F));
        int barW = panelW - UiDraw.scaled(60);
        int barH = UiDraw.scaled(14);
        int bx = UiDraw.scaled(30) + panelX;
        int by = panelH / 2 + panelY;
        UiDraw.font.getData().setScale(0.9F, 0.9F);
        String msg = ellipsize(busyMessage, barW, 0.9F);
        UiDraw.drawCenteredText(panelW / 2 + panelX, by - UiDraw.scaled(16), Color.WHITE, b, msg);
        UiDraw.drawRoundRect(b, bx, by, barW, barH, UiDraw.barColor, UiDraw.borderColor, UiDraw.scaled(2));
        float track = barW - UiDraw.scaled(4);
        // busyProgress is clamped to 0..1 before scaling to the inner track (bar width minus 4
        // scaled pixels): at 0.25 on a 400-pixel track, 100 pixels fill, and nothing is drawn at
        // 0.
        int filled = Math.max(0, Math.round(MathUtil.clamp(busyProgress, 0.0F, 1.0F) * track));
        if (filled > 0) {
            UiDraw.fillRect(b, UiDraw.scaled(2) + bx, UiDraw.scaled(2) + by, filled, barH - UiDraw.scaled(4),
                    UiDraw.buttonFill);
        }
        UiDraw.font.getData().setScale(1.0F, 1.0F);
    }

    /**
     * A card beside the panel for the hovered (or last toggled) entry: its picture,
     * title, where the country sits on its source map and its stats.
     */
    public final void drawDetailCard(SpriteBatch b) {
        // Shown only in list mode while idle; the hovered row wins, then the last toggled entry if
        // the current filter still lists it.
        CyriTo.Entry e = null;
        if (mode == 0 && !busy) {
            if (hoverRow >= 0 && hoverRow < filtered.size()) e = filtered.get(hoverRow);
            else if (toggleUid != null) {
                for (CyriTo.Entry c : filtered) if (c.uid.equals(toggleUid)) { e = c; break; }
            }
        }
        if (e == null) return;

        // Only reads the cache; the card never renders a thumbnail itself, so without one it shows
        // an empty frame and no bounding box.
        Texture tex = thumbnails.get(e.uid);
        int cw = UiDraw.scaled(300);
        int th = UiDraw.scaled(150);
        int boxH = UiDraw.scaled(96);
        int contentH = ScaleMath.addScaled(8, UiDraw.scaled(34) + th, boxH);
        int ch = UiDraw.scaled(52) + contentH;
        int cx = UiDraw.scaled(8) + (panelX + panelW);
        // Placed right of the panel; if that would come within 90 scaled pixels of the screen's
        // right edge it moves over the panel's right side instead, and it is pulled up to stay
        // above the bottom margin.
        if (cx + cw > UiDraw.screenWidth - UiDraw.scaled(90)) cx = panelX + panelW - cw - UiDraw.scaled(8);
        int cy = listY;
        if (cy + ch > UiDraw.screenHeight - UiDraw.scaled(10)) {
            cy = LayoutMath.fitOffset(10, UiDraw.screenHeight, ch, UiDraw.scaled(10));
        }

        UiDraw.drawRoundRect(b, cx, cy, cw, ch, PANEL_BG, PANEL_BORDER, UiDraw.scaled(2));
        String language = GameSettings.getInstance().language;
        // Any language code starting with RU, in any case, picks the Russian display name.
        boolean isRu = language != null && language.toUpperCase(Locale.ROOT).startsWith("RU");
        UiDraw.font.getData().setScale(1.0F, 1.0F);
        String title = ellipsize(e.getDisplayName(isRu), cw - UiDraw.scaled(20), 1.0F);
        UiDraw.drawText(UiDraw.scaled(10) + cx, UiDraw.scaled(8) + cy, Color.WHITE, b, title);

        int py = UiDraw.scaled(34) + cy;
        UiDraw.fillRect(b, UiDraw.scaled(8) + cx, py, cw - UiDraw.scaled(16), th, new Color(0.0F, 0.0F, 0.0F, 0.28F));
        if (tex != null) {
            drawThumbnailFit(b, tex, UiDraw.scaled(14) + cx, UiDraw.scaled(6) + py,
                    cw - UiDraw.scaled(28), th - UiDraw.scaled(12));
        }

        // The source map in miniature, with the country's bounding box tinted on it.
        int my = UiDraw.scaled(8) + (py + th);
        // Scale that fits the entry's source map into the box; loadLibrary keeps mapW and mapH at
        // 1 or more, so the division never sees zero. A 4000×2000 source in a 284×96 box gives s =
        // min(0.071, 0.048) = 0.048, about 192×96.
        float s = Math.min((float) (cw - UiDraw.scaled(16)) / e.mapW, (float) boxH / e.mapH);
        int mw = ScaleMath.scaleRound(e.mapW, s, 8);
        int mh = ScaleMath.scaleRound(e.mapH, s, 8);
        int mx = Align.centerOffset(cw, mw, 2, cx);
        UiDraw.fillRect(b, mx, my, mw, mh, new Color(0.0F, 0.0F, 0.0F, 0.35F));
        if (tex != null) {
            // The country's bounding box (bx, by, bw, bh in source-map pixels) is scaled by the
            // same s, and the thumbnail texture is stretched over it after the ADDED_COLOR
            // components are passed to the batch.
            int bx = Align.scaledOffset(e.bx, s, mx);
            int by = Align.scaledOffset(e.by, s, my);
            int bw = ScaleMath.scaleRound(e.bw, s, 2);
            int bh = ScaleMath.scaleRound(e.bh, s, 2);
            b.setColor(ADDED_COLOR.r, ADDED_COLOR.g, ADDED_COLOR.b, 1.0F);
            b.draw(tex, bx, by, bw, bh, 0, 0, tex.getTextureData().getWidth(), tex.getTextureData().getHeight(), false, true);
            b.setColor(Color.WHITE);
        }
        UiDraw.drawFrame(mx, my, mw, mh, UiDraw.scaled(1), PANEL_BORDER, b);

        UiDraw.font.getData().setScale(0.74F, 0.74F);
        int textY = UiDraw.scaled(8) + (my + mh);
        StringBuilder sub = new StringBuilder();
        sub.append(e.tag.toUpperCase(Locale.ROOT));
        if (e.sourceName != null && !e.sourceName.isEmpty()) {
            sub.append("  \u00b7  ");
            sub.append(e.sourceName);
        }
        if (e.sourceYear > 0) {
            sub.append("  \u00b7  ");
            sub.append(e.sourceYear);
        }
        UiDraw.drawText(UiDraw.scaled(10) + cx, textY, UiDraw.secondaryText, b,
                ellipsize(sub.toString(), cw - UiDraw.scaled(20), 0.74F));
        // For example 48000 pixels from a 4000×2000 map reads 48.0k px · 4000×2000.
        String info = formatCount(e.pixels) + " px  \u00b7  " + e.mapW + "\u00d7" + e.mapH;
        UiDraw.drawText(UiDraw.scaled(10) + cx, UiDraw.scaled(15) + textY, UiDraw.subText, b, info);
        UiDraw.font.getData().setScale(1.0F, 1.0F);
    }

    /**
     * Draws the preview layers over the map: unchanged pixels in white, removed
     * pixels pulsing red and added pixels pulsing green. The blink slider scales
     * the pulse.
     */
    public final void drawPreviewOverlay(SpriteBatch b) {
        // Nothing is drawn while the panel is closed, even when a preview exists.
        if (workspace == null || !open) return;

        float pulse = hueCycle(animTime) * blinkIntensity;
        // Offset by 1.3 s, half of hueCycle's 2.6 s period, so removed pixels are brightest while
        // added pixels are dimmest.
        float pulse2 = hueCycle(animTime + 1.3F) * blinkIntensity;

        // Each layer is drawn only when its count is non-zero; the kept layer goes first, drawn
        // twice with alpha values 1 and 0.18, then the removed layer and the added layer on top.
        if (previewSource != null && workspace.keptPixels > 0) {
            b.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            drawPreviewLayer(b, previewSource, workspace.minBounds);
            b.setColor(1.0F, 1.0F, 1.0F, 0.18F);
            drawPreviewLayer(b, previewSource, workspace.minBounds);
        }
        if (previewSize != null && workspace.removedPixels > 0) {
            b.setColor(1.0F, 1.0F, 1.0F, 0.3F);
            drawPreviewLayer(b, previewSize, workspace.sizeBounds);
            // Alpha runs from 0.15 up to 1.0 as the pulse goes from 0 to 1; the blink slider
            // scales the pulse before this.
            b.setColor(REMOVED_COLOR.r, REMOVED_COLOR.g, REMOVED_COLOR.b, pulse2 * 0.85F + 0.15F);
            drawPreviewLayer(b, previewSize, workspace.sizeBounds);
        }
        if (previewWork != null && workspace.addedPixels > 0) {
            float alpha = pulse * 0.85F + 0.15F;
            b.setColor(1.0F, 1.0F, 1.0F, alpha);
            drawPreviewLayer(b, previewWork, workspace.maxBounds);
            b.setColor(ADDED_COLOR.r, ADDED_COLOR.g, ADDED_COLOR.b, alpha);
            drawPreviewLayer(b, previewWork, workspace.maxBounds);
        }
        b.setColor(Color.WHITE);
    }

    /** Places one preview layer (bounds in map pixels) on screen using the map view's offset, pan and zoom. */
    public final void drawPreviewLayer(SpriteBatch b, Texture tex, int[] bounds) {
        // Map coordinates are taken relative to the map centre: with map width 1000, zoom 2 and
        // bounds x 100 the layer starts (100 − 500) × 2 = −800 pixels from the view centre, which
        // already includes viewX and the pan.
        float scale = mapZoom;
        float mapX = viewWidth / 2.0F + viewX + mapPanX;
        float mapY = viewHeight / 2.0F + mapPanY;
        float drawX = (bounds[0] - mapCurrentWidth / 2.0F) * scale + mapX;
        float drawY = (bounds[1] - mapCurrentHeight / 2.0F) * scale + mapY;

        b.draw(tex, drawX, drawY, bounds[2] * scale, bounds[3] * scale, 0, 0,
                tex.getTextureData().getWidth(), tex.getTextureData().getHeight(), false, true);
    }

    /**
     * Draws either the launcher button or the whole panel; layout() runs first, so this frame's
     * rectangles also serve the next touch. Panel order: title and close button, then either the
     * scenario picker, which returns early, or toolbar, filters, list, status and legend, options,
     * slider, footer buttons, detail card, and last the busy overlay on top.
     */
    public final void render(SpriteBatch b, BitmapFont icFont) {
        layout();

        if (!open) {
            // A locked host hides the launcher; both touch handlers ignore it in that state too.
            if (host.isLocked()) return;
            boolean hasItems = library != null && !library.entries.isEmpty();
            Color fill = hoverBtn == 1 ? UiDraw.highlight
                       : (hasItems ? UiDraw.buttonFill : UiDraw.idleFill);
            UiDraw.drawRoundRect(b, btnX, btnY, btnSize, btnSize, fill, UiDraw.borderColor, UiDraw.scaled(4));
            if (icFont != null) {
                icFont.getData().setScale(1.05F, 1.05F);
                GlyphLayout glyphs = UiDraw.layout;
                glyphs.setText(icFont, "\ue80b");
                icFont.setColor(Color.WHITE);
                float size = btnSize;
                IconFont.drawCenteredHorizontally(b, icFont, "\ue80b",
                        com.badlogic.gdx.scenes.scene2d.actions.a_2.a(size, glyphs.width, 2.0F, (float) btnX),
                        size / 2.0F + btnY);
            }
            if (hasItems) {
                UiDraw.font.getData().setScale(0.8F, 0.8F);
                // Badge in the button's top-right corner with the number of saved entries, shown
                // only when the library has any.
                String c = String.valueOf(library.entries.size());
                UiDraw.drawCenteredText(btnX + btnSize - UiDraw.scaled(8), UiDraw.scaled(7) + btnY, Color.WHITE, b, c);
                UiDraw.font.getData().setScale(1.0F, 1.0F);
            }
            if (hoverBtn == 1) {
                UiDraw.font.getData().setScale(0.9F, 0.9F);
                String tip = localizeOr("editor_pool_title", "COUNTRY POOL");
                GlyphLayout glyphs = UiDraw.layout;
                glyphs.setText(UiDraw.font, tip);
                int tw = UiDraw.scaled(16) + (int) glyphs.width;
                int th = UiDraw.scaled(12) + (int) glyphs.height;
                int tx = UiDraw.scaled(8) + (btnX + btnSize);
                int ty = Align.centerOffset(btnSize, th, 2, btnY);
                UiDraw.drawRoundRect(b, tx, ty, tw, th, PANEL_BG, PANEL_BORDER, UiDraw.scaled(2));
                UiDraw.drawText(UiDraw.scaled(8) + tx, UiDraw.scaled(6) + ty, Color.WHITE, b, tip);
                UiDraw.font.getData().setScale(1.0F, 1.0F);
            }
            return;
        }

        // ── Panel drawing ─────────────────────────────────────────────
        UiDraw.drawOverlayPanel(b, panelX, panelY, panelW, panelH);

        int titleH = UiDraw.scaled(34);
        UiDraw.font.getData().setScale(1.05F, 1.05F);
        String title = mode == 1
                ? localizeOr("editor_pool_pick_scenario", "TAKE COUNTRIES FROM\u2026")
                : localizeOr("editor_pool_title", "COUNTRY POOL");
        int titleX = UiDraw.scaled(12) + panelX;
        if (icFont != null) {
            icFont.getData().setScale(0.72F, 0.72F);
            icFont.setColor(UiDraw.textColor);
            UiDraw.layout.setText(icFont, "\ue80b");
            IconFont.drawCenteredHorizontally(b, icFont, "\ue80b",
                    UiDraw.scaled(10) + panelX, titleH / 2.0F + panelY);
            icFont.setColor(Color.WHITE);
            titleX += UiDraw.scaled(24);
        }
        GlyphLayout glyphs = UiDraw.layout;
        glyphs.setText(UiDraw.font, title);
        Color textColor = UiDraw.textColor;
        UiDraw.drawText(titleX, Align.centerOffset(titleH, (int) glyphs.height, 2, panelY), textColor, b, title);

        // Close button.
        UiDraw.drawRoundRect(b, closeX, closeY, closeSize, closeSize,
                hoverBtn == 2 ? UiDraw.highlight : UiDraw.idleFill, UiDraw.borderColor, UiDraw.scaled(2));
        if (icFont != null) {
            icFont.getData().setScale(0.6F, 0.6F);
            glyphs.setText(icFont, "\ue5cd");
            icFont.setColor(Color.WHITE);
            float size = closeSize;
            IconFont.drawCenteredHorizontally(b, icFont, "\ue5cd",
                    com.badlogic.gdx.scenes.scene2d.actions.a_2.a(size, glyphs.width, 2.0F, (float) closeX),
                    size / 2.0F + closeY);
        }
        UiDraw.font.getData().setScale(1.0F, 1.0F);

        // Picker rows are a fixed 42 scaled pixels, the same step handleTouchDown uses to turn a
        // press into a scenario index.
        if (mode == 1) {
            // Scenario picker.
            int top = tbY;
            int height = scenarioListHeight();
            UiDraw.drawRoundRect(b, listX, top, listW, height, Color.valueOf("00000022"), PANEL_BORDER, UiDraw.scaled(1));
            int rowH = UiDraw.scaled(42);
            // The batch is flushed before and after the clip so earlier quads are drawn unclipped
            // and the rows are drawn before clipping is switched off.
            b.flush();
            AppSupport.gl.glEnable(3089);
            // The y is flipped from the panel's top-down coordinates: screenHeight − top − height.
            HdpiUtils.glScissor(listX, UiDraw.screenHeight - top - height, listW, height);
            int startY = top - (int) listScroll;
            for (int i = 0; i < scenarios.size(); i++) {
                ScenarioData sc = scenarios.get(i);
                int rowTop = i * rowH + startY;
                // Rows wholly outside the box are skipped; partly visible rows are drawn and
                // clipped.
                if (rowTop + rowH >= top && rowTop <= top + height) {
                    Color rowBg = hoverRow == i ? UiDraw.rowHighlight
                            : (i % 2 == 0 ? UiDraw.rowEven : UiDraw.rowOdd);
                    UiDraw.fillRow(b, listX + UiDraw.scaled(2), UiDraw.scaled(1) + rowTop,
                            listW - UiDraw.scaled(4), rowH - UiDraw.scaled(3), rowBg);
                    UiDraw.font.getData().setScale(0.92F, 0.92F);
                    String name = ellipsize(sc.title, listW - UiDraw.scaled(90), 0.92F);
                    UiDraw.drawText(UiDraw.scaled(10) + listX, UiDraw.scaled(6) + rowTop, UiDraw.textColor, b, name);
                    UiDraw.font.getData().setScale(0.72F, 0.72F);
                    String meta = new StringBuilder().append(sc.id)
                            .append(sc.year > 0 ? "  \u00b7  " + sc.year : "").toString();
                    UiDraw.drawText(UiDraw.scaled(10) + listX, UiDraw.scaled(24) + rowTop, UiDraw.subText, b, meta);
                }
            }
            b.flush();
            AppSupport.gl.glDisable(3089);
            UiDraw.font.getData().setScale(1.0F, 1.0F);
            UiDraw.font.getData().setScale(0.8F, 0.8F);
            String hint = localizeOr("editor_pool_pick_hint", "Every country of that scenario joins the pool");
            UiDraw.drawCenteredText(panelW / 2 + panelX, panelY + panelH - UiDraw.scaled(24), UiDraw.textColor, b, hint);
            UiDraw.font.getData().setScale(1.0F, 1.0F);
            if (busy) drawBusyOverlay(b);
            return;
        }

        // Top buttons: save country / save scenario / take from scenario.
        drawToolButton(b, icFont, saveOneX, tbY, tbW, tbH, "\ue161",
                localizeOr("editor_pool_save_one", "SAVE"),
                hoverBtn == 3 ? UiDraw.highlight : UiDraw.buttonIdle,
                hoverBtn == 3 ? Color.WHITE : textColor);
        drawToolButton(b, icFont, saveAllX, tbY, tbW, tbH, "\ue39d",
                localizeOr("editor_pool_save_all", "SAVE ALL"),
                hoverBtn == 4 ? UiDraw.highlight : UiDraw.buttonIdle,
                hoverBtn == 4 ? Color.WHITE : textColor);
        drawToolButton(b, icFont, importX, tbY, tbW, tbH, "\ue2c4",
                localizeOr("editor_pool_import", "IMPORT"),
                hoverBtn == 5 ? UiDraw.highlight : UiDraw.buttonFill, Color.WHITE);

        // Source filter + search + select-all.
        String srcLabel = filterSource != null ? filterSource
                : localizeOr("editor_pool_source_all", "ALL SCENARIOS");
        drawToggleButton(b, srcFilterX, frY, srcFilterW, frH,
                ellipsize(srcLabel, srcFilterW - UiDraw.scaled(14), 0.78F),
                hoverBtn == 6, filterSource != null, 0.78F);
        String searchLabel = (filterText == null || filterText.isEmpty())
                ? localizeOr("editor_pool_search", "SEARCH") : filterText;
        drawToolButton(b, icFont, searchX, frY, searchW, frH, "\ue8b6",
                ellipsize(searchLabel, searchW - UiDraw.scaled(30), 0.78F),
                hoverBtn == 7 ? UiDraw.highlight : (filterText.isEmpty() ? UiDraw.idleFill : UiDraw.buttonFill),
                Color.WHITE);
        drawToggleButton(b, selAllX, frY, selAllW, frH,
                localizeOr("editor_pool_select_all", "ALL"),
                hoverBtn == 8, false, 0.78F);

        // ── Country list ──────────────────────────────────────────────
        UiDraw.drawRoundRect(b, listX, listY, listW, listH, Color.valueOf("00000022"), PANEL_BORDER, UiDraw.scaled(1));
        if (filtered.isEmpty()) {
            UiDraw.font.getData().setScale(0.85F, 0.85F);
            // An empty library and a filter that hides everything get different messages.
            String msg = (library == null || library.entries.isEmpty())
                    ? localizeOr("editor_pool_empty",
                            "The pool is empty \u2014 save a country or import a scenario")
                    : localizeOr("editor_pool_empty_filter", "Nothing matches this filter");
            UiDraw.drawCenteredText(listW / 2 + listX, listH / 2 + listY, textColor, b, msg);
            UiDraw.font.getData().setScale(1.0F, 1.0F);
        } else {
            b.flush();
            AppSupport.gl.glEnable(3089);
            HdpiUtils.glScissor(listX, UiDraw.screenHeight - listY - listH, listW, listH);
            String language = GameSettings.getInstance().language;
            boolean isRu = language != null && language.toUpperCase(Locale.ROOT).startsWith("RU");
            // The map size is rounded so it can be compared with each entry's integer source size;
            // a mismatch adds the scaling warning to the row.
            int currentW = Math.round(mapCurrentWidth), currentH = Math.round(mapCurrentHeight);
            int y = listY - (int) listScroll;
            // At most three thumbnails are rendered per frame, spreading the work for a large
            // library over several frames; none are rendered while busy.
            int thumbBudget = 3;
            for (int i = 0; i < filtered.size(); i++) {
                CyriTo.Entry e = filtered.get(i);
                int rowTop = i * rowHeight + y;
                if (rowTop + rowHeight < listY || rowTop > listY + listH) continue;
                boolean selected = selectedUids.contains(e.uid);
                Color rowBg = selected ? UiDraw.rowSelected
                            : (hoverRow == i ? UiDraw.rowHighlight
                            : (i % 2 == 0 ? UiDraw.rowEven : UiDraw.rowOdd));
                UiDraw.fillRow(b, UiDraw.scaled(2) + listX, UiDraw.scaled(1) + rowTop,
                        listW - UiDraw.scaled(4), rowHeight - UiDraw.scaled(3), rowBg);
                float rowY = UiDraw.scaled(1) + rowTop;

                int cx = UiDraw.scaled(8) + listX;
                if (icFont != null) {
                    icFont.getData().setScale(0.72F, 0.72F);
                    icFont.setColor(selected ? UiDraw.buttonFill : UiDraw.mutedText);
                    String ic = selected ? "\ue834" : "\ue835";
                    IconFont.drawCenteredHorizontally(b, icFont, ic,
                            cx, (rowHeight - UiDraw.scaled(3)) / 2.0F + rowY);
                    icFont.setColor(Color.WHITE);
                }

                int tx = UiDraw.scaled(30) + cx;
                int tw = UiDraw.scaled(104);
                int th = UiDraw.scaled(66);
                int ty = Align.centerOffset(rowHeight, th, 2, rowTop);
                UiDraw.fillRect(b, tx, ty, tw, th, new Color(0.0F, 0.0F, 0.0F, 0.2F));
                Texture tex = thumbnails.get(e.uid);
                if (tex == null && thumbBudget > 0 && !busy && !badThumbs.contains(e.uid)) {
                    // Lazy load: at most three thumbnails per frame.
                    try {
                        // Only the texture goes into the cache; the bitmap is disposed right after
                        // upload. A null result and an exception both mark the uid bad so it is
                        // not retried.
                        Pixmap thumb = library.renderThumbnail(e);
                        if (thumb != null) {
                            tex = new Texture(thumb);
                            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                            thumb.dispose();
                            thumbnails.put(e.uid, tex);
                        } else {
                            badThumbs.add(e.uid);
                        }
                    } catch (Exception ex) {
                        AppSupport.app.error("CyriToPanel", "Thumbnail failed for " + e.uid, ex);
                        badThumbs.add(e.uid);
                    }
                    thumbBudget--;
                }
                if (tex != null) {
                    drawThumbnailFit(b, tex, UiDraw.scaled(3) + tx, UiDraw.scaled(3) + ty,
                            tw - UiDraw.scaled(6), th - UiDraw.scaled(6));
                }
                UiDraw.drawFrame(tx, ty, tw, th, UiDraw.scaled(1), PANEL_BORDER, b);

                int tx2 = ScaleMath.addScaled(8, tw, tx);
                UiDraw.font.getData().setScale(0.74F, 0.74F);
                float tf = UiDraw.font.getCapHeight();
                UiDraw.font.getData().setScale(1.0F, 1.0F);
                // Centres a three-line text block vertically in the row: 42 scaled pixels from the
                // first to the third line plus one small-font cap height.
                int ty2 = Math.round((rowHeight - UiDraw.scaled(3)) / 2.0F + rowY - (UiDraw.scaled(42) + tf) / 2.0F);

                int cs = UiDraw.scaled(12);
                // A negative result means the colour did not parse and no swatch is drawn. #3366CC
                // gives channels 0x33/255 = 0.2, 0x66/255 = 0.4 and 0xCC/255 = 0.8.
                int rgb = CyriTo.parseHexColor(e.color);
                if (rgb >= 0) {
                    Color swatch = new Color((rgb >> 16 & 0xFF) / 255.0F,
                            (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, 1.0F);
                    UiDraw.drawRoundRect(b, tx2, Math.round((UiDraw.font.getCapHeight() - cs) / 2.0F) + ty2,
                            cs, cs, swatch, UiDraw.borderColor, UiDraw.scaled(1));
                }

                int textX = UiDraw.scaled(6) + (tx2 + cs);
                int maxTextW = ScaleMath.remainingScaled(36, listX + listW, textX);
                UiDraw.font.getData().setScale(1.0F, 1.0F);
                UiDraw.drawText(textX, ty2, UiDraw.textColor, b,
                        ellipsize(e.getDisplayName(isRu), maxTextW, 1.0F));
                UiDraw.font.getData().setScale(0.74F, 0.74F);
                StringBuilder src = new StringBuilder();
                src.append(e.tag.toUpperCase(Locale.ROOT));
                if (e.sourceName != null && !e.sourceName.isEmpty()) {
                    src.append("  \u00b7  ").append(e.sourceName);
                }
                if (e.sourceYear > 0) src.append("  \u00b7  ").append(e.sourceYear);
                UiDraw.drawText(textX, UiDraw.scaled(24) + ty2, UiDraw.subText, b,
                        ellipsize(src.toString(), maxTextW, 0.74F));

                // Pixel count, plus a warning when the entry was saved from a map of
                // another size and will be scaled on apply.
                String info = formatCount(e.pixels) + " px";
                boolean sameSize = e.mapW == currentW && e.mapH == currentH;
                if (!sameSize) {
                    info = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(info, "  \u00b7  ").append(e.mapW)
                            .append("\u00d7").append(e.mapH).append(" ")
                            .append(localizeOr("editor_pool_will_scale", "(scaled)")).toString();
                }
                String infoLine = ellipsize(info, maxTextW, 0.74F);
                UiDraw.drawText(textX, UiDraw.scaled(42) + ty2,
                        sameSize ? UiDraw.subText : UiDraw.warnText,
                        b, infoLine);

                // Delete icon at the right end; handleTouchDown treats a press in the last 34
                // scaled pixels of a row as delete.
                if (icFont != null) {
                    icFont.getData().setScale(0.58F, 0.58F);
                    icFont.setColor(hoverRow == i ? UiDraw.highlight : UiDraw.mutedText);
                    IconFont.drawCenteredHorizontally(b, icFont, "\ue872",
                            (float) (listX + listW - UiDraw.scaled(28)),
                            (rowHeight - UiDraw.scaled(3)) / 2.0F + rowY);
                    icFont.setColor(Color.WHITE);
                }
            }
            b.flush();
            AppSupport.gl.glDisable(3089);
            UiDraw.font.getData().setScale(1.0F, 1.0F);
            // Scroll bar only when the list overflows. Thumb height is the visible share: listH
            // 560 with maxScroll 200 gives 560/760 ≈ 0.74 and a 412-pixel thumb; at listScroll 100
            // it sits (100/200) × 148 = 74 pixels down.
            if (maxScroll > 0.0F) {
                int sbW = UiDraw.scaled(4);
                int sbX = listX + listW - sbW - UiDraw.scaled(2);
                float viewH = listH;
                float ratio = viewH / (maxScroll + viewH);
                int thumbH = Math.max(UiDraw.scaled(20), (int) (listH * ratio));
                int thumbY = listY + (int) (listScroll / maxScroll * (listH - thumbH));
                UiDraw.fillRect(b, sbX, listY, sbW, listH, new Color(0.0F, 0.0F, 0.0F, 0.15F));
                UiDraw.fillRect(b, sbX, thumbY, sbW, thumbH, UiDraw.idleFill);
            }
        }

        // ── Status line + preview stats ───────────────────────────────
        boolean toasting = System.currentTimeMillis() < toastUntil && !toastMessage.isEmpty();
        // Status priority: an unexpired toast, then the selection count while the editor is on the
        // political or cities layer, then a prompt to switch layers when a preview exists, else
        // the count.
        UiDraw.font.getData().setScale(0.8F, 0.8F);
        if (toasting) {
            String t = ellipsize(toastMessage, panelW - UiDraw.scaled(24), 0.8F);
            UiDraw.drawText(UiDraw.scaled(10) + panelX, UiDraw.scaled(2) + statusY, UiDraw.textColor, b, t);
        } else if (workspace != null && (host.editor.editMode == EditorScreen2.ActionKind.POLITICAL
                    || host.editor.editMode == EditorScreen2.ActionKind.CITIES)) {
            String info = LanguageManager.format("editor_pool_selected_n", selectedUids.size());
            UiDraw.drawText(UiDraw.scaled(10) + panelX, UiDraw.scaled(2) + statusY, UiDraw.textColor, b, info);
        } else if (workspace != null) {
            String t = ellipsize(localizeOr("editor_pool_switch_layer",
                    "Switch to the political layer to see the preview"), panelW - UiDraw.scaled(24), 0.8F);
            UiDraw.drawText(UiDraw.scaled(10) + panelX, UiDraw.scaled(2) + statusY, WARNING_TEXT, b, t);
        } else {
            String sel = LanguageManager.format("editor_pool_selected_n", selectedUids.size());
            UiDraw.drawText(UiDraw.scaled(10) + panelX, UiDraw.scaled(2) + statusY, UiDraw.textColor, b, sel);
        }

        // Preview legend: added, removed and unchanged pixel counts.
        if (workspace != null) {
            // The counts run left to right, each placed after the previous text plus three spaces
            // measured at the same 0.78 scale.
            String s1 = "+" + formatCount(workspace.addedPixels);
            String s2 = "-" + formatCount(workspace.removedPixels);
            String s3 = "=" + formatCount(workspace.keptPixels);
            int sx = UiDraw.scaled(10) + panelX, sy = UiDraw.scaled(20) + statusY;
            UiDraw.font.getData().setScale(0.78F, 0.78F);
            UiDraw.drawText(sx, sy, ADDED_TEXT, b, s1);
            GlyphLayout legend = UiDraw.layout;
            legend.setText(UiDraw.font, s1 + "   ");
            int sx2 = sx + (int) legend.width;
            UiDraw.drawText(sx2, sy, REMOVED_TEXT, b, s2);
            legend.setText(UiDraw.font, s2 + "   ");
            UiDraw.drawText(sx2 + (int) legend.width, sy, UiDraw.subText, b, s3);
            int newCountries = workspace.newCountries;
            if (newCountries > 0) {
                // Countries the map does not have yet; they are created on apply.
                String s4 = LanguageManager.format("editor_pool_new_countries", newCountries);
                legend.setText(UiDraw.font, s4);
                UiDraw.drawText(panelX + panelW - UiDraw.scaled(10) - (int) legend.width, sy,
                        NEW_COUNTRY_TEXT, b, s4);
            }
        }
        UiDraw.font.getData().setScale(1.0F, 1.0F);

        // Mode + sea-lock toggles.
        drawToggleButton(b, modeBtnX, optY, modeBtnW, optH,
                replace ? localizeOr("editor_pool_mode_replace", "REPLACE BORDERS")
                        : localizeOr("editor_pool_mode_add", "ONLY ADD LAND"),
                hoverBtn == 9, replace, 0.76F);
        // Reads ON only while a mask exists, even if lockToSea is true.
        boolean seaOn = lockToSea && host.editor.hasSeaMask;
        drawToggleButton(b, seaBtnX, optY, seaBtnW, optH,
                seaOn ? localizeOr("editor_pool_sea_lock_on", "SEA LOCK ON")
                      : localizeOr("editor_pool_sea_lock_off", "SEA LOCK OFF"),
                hoverBtn == 10, seaOn, 0.76F);

        // Blink-intensity slider: scales how strongly the preview pulses.
        UiDraw.font.getData().setScale(0.76F, 0.76F);
        StringBuilder sliderLabel = new StringBuilder()
                .append(localizeOr("editor_pool_blink_intensity", "BLINK INTENSITY")).append(" (");
        UiDraw.drawText(sliderX, sliderLabelY, UiDraw.textColor, b,
                LayoutMath.appendScaledRounded(blinkIntensity, 100.0F, sliderLabel, "%)"));
        UiDraw.font.getData().setScale(1.0F, 1.0F);
        float value = blinkIntensity;
        boolean knobDragged = dragging == 2;
        UiDraw.drawRoundRect(b, sliderX, sliderY, sliderW, sliderH, UiDraw.barColor, UiDraw.borderColor, UiDraw.scaled(2));
        float barW = sliderW - UiDraw.scaled(4);
        int filled = Math.max(0, Math.round(MathUtil.clamp(value, 0.0F, 1.0F) * barW));
        if (filled > 0) {
            UiDraw.fillRect(b, UiDraw.scaled(2) + sliderX, UiDraw.scaled(2) + sliderY, filled,
                    sliderH - UiDraw.scaled(4), ADDED_COLOR);
        }
        int knobW = UiDraw.scaled(10);
        // The knob travels sliderW − knobW so it stays inside the track; with sliderW 454, knobW
        // 10 and value 0.5 its left edge is 222 pixels in.
        int knobX = Math.round(MathUtil.clamp(value, 0.0F, 1.0F) * (sliderW - knobW)) + sliderX;
        UiDraw.drawRoundRect(b, knobX, sliderY - UiDraw.scaled(3), knobW, UiDraw.scaled(6) + sliderH,
                knobDragged ? UiDraw.highlight : UiDraw.buttonFill, UiDraw.borderColor, UiDraw.scaled(2));

        // Apply button is highlighted only when there is something to apply.
        boolean canApply = !selectedUids.isEmpty() && !busy;
        Color applyFill = !canApply ? UiDraw.idleFill
                : hoverBtn == 11 ? UiDraw.highlight : UiDraw.buttonFill;
        drawToolButton(b, icFont, applyX, bottomY, applyW, applyH, "\ue876",
                localizeOr("editor_pool_apply", "APPLY TO MAP"),
                applyFill, canApply ? Color.WHITE : UiDraw.mutedText);
        drawToggleButton(b, cancelX, bottomY, cancelW, applyH,
                localizeOr("editor_pool_clear", "CLEAR"),
                hoverBtn == 12, false, 0.8F);

        // Drawn after the panel controls; it returns at once while busy.
        drawDetailCard(b);

        if (busy) drawBusyOverlay(b);
    }

    /** Disposes every cached thumbnail and the library's cached bitmaps. */
    public final void disposeThumbnails() {
        // Also forgets failed uids, so render rebuilds thumbnails lazily the next time rows are
        // drawn.
        LinkedHashMap<String, Texture> cache = thumbnails;
        for (Texture tex : cache.values()) {
            if (tex != null) {
                tex.dispose();
            }
        }
        cache.clear();
        badThumbs.clear();
        CyriTo lib = library;
        if (lib != null) {
            HashMap<String, Pixmap> bitmaps = lib.bitmaps;
            for (Pixmap bmp : bitmaps.values()) {
                if (bmp != null) {
                    bmp.dispose();
                }
            }
            bitmaps.clear();
        }
    }

    /**
     * Kept pixels count too, so a selection that is already fully painted still reports changes.
     */
    public final boolean hasPreviewChanges() {
        CyriTo.Workspace ws = workspace;
        return ws != null && ws.keptPixels + ws.addedPixels + ws.removedPixels != 0;
    }

    public final void markPreviewDirty() {
        previewDirty = true;
    }

    /**
     * Recomputes every rectangle top-down: launcher, title row 34, toolbar 32, filter row 28,
     * list, then a footer of status 40, options 28, slider block 46 and buttons 34 plus 26 of
     * gaps, all scaled. With scaled(n) = n and three entries, listOffset is 106, footerH 174 and
     * panelH 106 + 228 + 174 = 508.
     */
    public final void layout() {
        btnSize = UiDraw.scaled(46);
        btnX = UiDraw.scaled(10) + viewX;
        int btnTop = UiDraw.scaled(46) + UiDraw.scaled(78);
        btnY = UiDraw.scaled(8) + btnTop;
        panelW = UiDraw.scaled(470);
        panelX = UiDraw.scaled(10) + viewX;
        panelY = UiDraw.scaled(78);
        rowHeight = UiDraw.scaled(76);
        int titleH = UiDraw.scaled(34);
        tbH = UiDraw.scaled(32);
        tbY = panelY + titleH;
        tbW = ScaleMath.splitScaled(12, panelW - UiDraw.scaled(16), 3);
        saveOneX = UiDraw.scaled(8) + panelX;
        saveAllX = UiDraw.scaled(6) + (saveOneX + tbW);
        importX = UiDraw.scaled(6) + (saveAllX + tbW);
        frH = UiDraw.scaled(28);
        frY = UiDraw.scaled(6) + (tbY + tbH);
        int rowW = panelW - UiDraw.scaled(16);
        float rowWidth = rowW;
        srcFilterW = (int) (0.46F * rowWidth);
        searchW = (int) (rowWidth * 0.32F);
        selAllW = rowW - srcFilterW - searchW - UiDraw.scaled(12);
        srcFilterX = UiDraw.scaled(8) + panelX;
        searchX = UiDraw.scaled(6) + (srcFilterX + srcFilterW);
        selAllX = UiDraw.scaled(6) + (searchX + searchW);
        statusH = UiDraw.scaled(40);
        optH = UiDraw.scaled(28);
        sliderBlockH = UiDraw.scaled(46);
        applyH = UiDraw.scaled(34);
        int footerH = UiDraw.scaled(26) + (statusH + optH + sliderBlockH + applyH);
        listX = UiDraw.scaled(8) + panelX;
        listY = UiDraw.scaled(6) + (frY + frH);
        listW = panelW - UiDraw.scaled(16);
        int listOffset = listY - panelY;
        int maxPanelH = UiDraw.screenHeight - panelY - UiDraw.scaled(20);
        int itemCount = mode == 1 ? scenarios.size() : filtered.size();
        // The list height is the rows' total, at least one row and at most 560 scaled pixels; the
        // panel is limited to the screen height less panelY and a 20-pixel margin, then raised
        // back to at least one row plus header and footer.
        panelH = Math.min(maxPanelH,
                Math.min(Math.max(rowHeight, itemCount * rowHeight), UiDraw.scaled(560)) + listOffset + footerH);
        panelH = Math.max(panelH, rowHeight + listOffset + footerH);
        listH = panelH - listOffset - footerH;
        if (listH < rowHeight) {
            listH = rowHeight;
        }
        // maxScroll uses the active list: ten 76-pixel rows in a 560-pixel list give 760 − 560 =
        // 200, and the current scroll is clamped so a shrinking list never leaves it past the end.
        int step = mode == 1 ? UiDraw.scaled(42) : rowHeight;
        int visibleH = mode == 1 ? scenarioListHeight() : listH;
        maxScroll = Math.max(0.0F, (mode == 1 ? scenarios.size() : filtered.size()) * step - visibleH);
        listScroll = MathUtil.clamp(listScroll, 0.0F, maxScroll);
        statusY = UiDraw.scaled(6) + (listY + listH);
        optY = statusY + statusH;
        int optW = panelW - UiDraw.scaled(16);
        modeBtnW = ScaleMath.splitScaled(6, optW, 2);
        seaBtnW = optW - modeBtnW - UiDraw.scaled(6);
        modeBtnX = UiDraw.scaled(8) + panelX;
        seaBtnX = UiDraw.scaled(6) + (modeBtnX + modeBtnW);
        sliderTop = UiDraw.scaled(8) + (optY + optH);
        sliderLabelY = UiDraw.scaled(14) + sliderTop;
        sliderX = UiDraw.scaled(8) + panelX;
        sliderW = panelW - UiDraw.scaled(16);
        sliderH = UiDraw.scaled(16);
        sliderY = UiDraw.scaled(24) + sliderTop;
        bottomY = UiDraw.scaled(8) + (sliderTop + sliderBlockH);
        // Apply takes 64% of the row width left after the 6-pixel gap; CLEAR gets the rest.
        applyW = (int) ((panelW - UiDraw.scaled(16) - UiDraw.scaled(6)) * 0.64F);
        cancelW = panelW - UiDraw.scaled(16) - UiDraw.scaled(6) - applyW;
        applyX = UiDraw.scaled(8) + panelX;
        cancelX = UiDraw.scaled(6) + (applyX + applyW);
        closeSize = UiDraw.scaled(24);
        closeX = panelX + panelW - closeSize - UiDraw.scaled(8);
        closeY = Align.centerOffset(titleH, closeSize, 2, panelY);
    }

    /** Reads editor_library/library.json into a fresh library and refreshes the list. */
    public final void loadLibrary() {
        // A missing file leaves the new library empty; a parse error is logged and keeps the
        // entries read before it. The new library replaces the old one in both cases, and the list
        // is refiltered.
        CyriTo lib = new CyriTo();
        FileHandle file = ScenarioFileResolver.open("editor_library/library.json");
        if (file.exists()) {
            try {
                JsonValue root = new JsonReader().parse(file);
                if (root != null && (root.isObject() || root.isArray())) {
                    // Each child of the root object is one entry; items without a uid, or with an
                    // empty bounding box, are dropped.
                    for (JsonValue item = root.child; item != null; item = item.next) {
                        CyriTo.Entry e = new CyriTo.Entry();
                        if (!(e.uid = item.getString("uid", "")).isEmpty()) {
                            e.tag = item.getString("tag", "");
                            // Fallbacks chain: nameEn defaults to the tag, nameRu to nameEn, and
                            // sourceName to sourceId.
                            e.nameEn = item.getString("nameEn", e.tag);
                            e.nameRu = item.getString("nameRu", e.nameEn);
                            e.government = item.getString("government", "PRESIDENTIAL_REPUBLIC");
                            e.color = item.getString("color", "#808080");
                            e.sourceId = item.getString("sourceId", "");
                            e.sourceName = item.getString("sourceName", e.sourceId);
                            e.sourceYear = item.getInt("sourceYear", 0);
                            JsonValue saved = item.get("savedAt");
                            // savedAt is only read from a non-null value node; anything else gives
                            // 0.
                            e.savedAt = saved != null && saved.isValue() && !saved.isNull() ? saved.asLong() : 0L;
                            // Source map size is forced to at least 1 because drawDetailCard
                            // divides by it; bw and bh are clamped at 0 and entries with either
                            // still 0 are not added.
                            e.mapW = Math.max(1, item.getInt("mapW", 1));
                            e.mapH = Math.max(1, item.getInt("mapH", 1));
                            e.bx = item.getInt("bx", 0);
                            e.by = item.getInt("by", 0);
                            e.bw = Math.max(0, item.getInt("bw", 0));
                            e.bh = Math.max(0, item.getInt("bh", 0));
                            e.pixels = item.getInt("pixels", 0);
                            e.hasFlag = item.getBoolean("hasFlag", false);
                            if (e.bw > 0 && e.bh > 0) {
                                lib.entries.add(e);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                AppSupport.app.error("CyriTo", "Failed to read editor_library/library.json", ex);
            }
        }
        library = lib;
        applyFilter();
    }

    /**
     * Runs from the toolbar row to the panel's bottom, leaving 46 scaled pixels for the picker
     * hint; render and handleTouchDown use it for the same box.
     */
    public final int scenarioListHeight() {
        return panelY + panelH - tbY - UiDraw.scaled(46);
    }

    /** Rebuilds the visible list from the source filter and the search text. */
    public final void applyFilter() {
        // Cleared first, so a null library gives an empty list. The query " Ger " becomes "ger"
        // and matches a tag or any English or Russian name containing it.
        ArrayList<CyriTo.Entry> list = filtered;
        list.clear();
        if (library == null) {
            return;
        }
        String query = filterText == null ? "" : filterText.trim().toLowerCase(Locale.ROOT);
        for (CyriTo.Entry e : library.entries) {
            if (filterSource != null) {
                String src = e.sourceName != null && !e.sourceName.isEmpty() ? e.sourceName : e.sourceId;
                if (!filterSource.equals(src)) {
                    continue;
                }
            }
            if (!query.isEmpty() && !(e.tag + " " + e.nameEn + " " + e.nameRu).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            list.add(e);
        }
        // Scroll returns to the top because old offsets no longer point at the same rows.
        listScroll = 0.0F;
    }

    /**
     * Picks an RGB colour per entry: the colour of the existing country with the
     * same tag, else the entry's own colour, stepped to a free one when it is
     * invalid, pure white, black or already used.
     */
    public final int[] assignColors(ArrayList<CyriTo.Entry> list) {
        // Every existing country's parseable colour is reserved first, so a colour stepped for a
        // new entry never repeats one of them.
        HashSet<Integer> used = new HashSet<>();
        EditorScreen2.Host h = host;
        ArrayList<EditorScreen2.CountryData> countries = h.editor.countries;
        if (countries != null) {
            for (EditorScreen2.CountryData c : countries) {
                int rgb = CyriTo.parseHexColor(c.color);
                if (rgb >= 0) {
                    used.add(rgb);
                }
            }
        }
        int[] colors = new int[list.size()];
        for (int n = 0; n < list.size(); n++) {
            CyriTo.Entry e = list.get(n);
            EditorScreen2.CountryData existing = h.editor.findCountry(e.tag);
            // A country that already exists keeps its own colour and skips the stepping below.
            if (existing != null) {
                colors[n] = CyriTo.parseHexColor(existing.color) & 0xffffff;
            } else {
                int parsed = CyriTo.parseHexColor(e.color);
                int rgb = parsed & 0xffffff;
                // Candidates are rejected when white, black, near-white (all three channels at 250
                // or more) or already used. An entry colour #000000 is rejected; step 1 adds
                // 10368889 and masks to 24 bits, giving 10368889 if free. After 4096 failed steps
                // grey 0x808080 is used even if taken.
                if (parsed < 0 || rgb == 0xFFFFFF || rgb == 0 || used.contains(rgb)) {
                    // An unparsable colour starts the search from grey.
                    if (parsed < 0) {
                        rgb = 0x808080;
                    }
                    int step = 1;
                    while (true) {
                        if (step > 4096) {
                            rgb = 0x808080;
                            break;
                        }
                        int candidate = 10368889 * step + rgb;
                        int masked = candidate & 0xffffff;
                        if (masked != 0xFFFFFF && masked != 0
                                && ((masked >> 16 & 0xff) < 250 || (masked >> 8 & 0xff) < 250 || (candidate & 0xff) < 250)
                                && !used.contains(masked)) {
                            rgb = masked;
                            break;
                        }
                        step++;
                    }
                }
                colors[n] = rgb;
                // Each chosen colour is reserved, so two selected entries with the same saved
                // colour end up with different ones.
                used.add(rgb);
            }
        }
        return colors;
    }

    /** Snapshots the map and saves the given countries to the library on a background thread. */
    public final void saveCountries(String message, ArrayList<EditorScreen2.CountryData> countries) {
        // Ignored while another task runs; nothing happens without an open scenario and a map
        // pixmap.
        if (busy) {
            return;
        }
        EditorScreen2 editor = host.editor;
        ScenarioData scenario = editor.scenario;
        Pixmap map = editor.mapPixmaps[0];
        if (scenario != null && map != null) {
            Pixmap raw = map;
            // Full copy of the map with blending off, so every pixel including alpha is copied
            // exactly; the export thread reads this snapshot while the editor keeps painting the
            // live map. The task owns it once started; it is disposed here only when no country
            // qualifies.
            Pixmap snapshot = new Pixmap(raw.getWidth(), raw.getHeight(), Pixmap.Format.RGBA8888);
            snapshot.setBlending(Pixmap.Blending.None);
            snapshot.drawPixmap(map, 0, 0);
            ArrayList<CyriTo.Entry> entries = new ArrayList<>();
            for (EditorScreen2.CountryData c : countries) {
                CyriTo.Entry e = new CyriTo.Entry();
                String tag = c.tag;
                // Tags are stored lower-cased; countries with a null or empty tag are skipped.
                String lowerTag = tag == null ? "" : tag.toLowerCase(Locale.ROOT);
                e.tag = lowerTag;
                if (lowerTag.isEmpty()) {
                    continue;
                }
                // uid = "<scenario id>_<tag>", both reduced to [a-z0-9_-].
                StringBuilder uid = new StringBuilder();
                String id = scenario.id;
                String tagPart = "x";
                String idPart;
                // Scenario id "World 1936" and tag "GER" give uid world_1936_ger; an id that
                // cleans to nothing becomes x. Saving the same tag from the same scenario
                // therefore always yields the same uid.
                if (id == null || (idPart = id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_")).isEmpty()) {
                    idPart = "x";
                }
                StringBuilder prefix = uid.append(idPart).append("_");
                String entryTag = e.tag;
                if (entryTag != null) {
                    String cleaned = entryTag.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
                    if (!cleaned.isEmpty()) {
                        tagPart = cleaned;
                    }
                }
                e.uid = prefix.append(tagPart).toString();
                e.nameEn = c.nameEn;
                e.nameRu = c.nameRu;
                e.government = c.government;
                e.color = c.color;
                e.sourceId = scenario.id;
                e.sourceName = scenario.title;
                e.sourceYear = scenario.year;
                entries.add(e);
            }
            if (entries.isEmpty()) {
                snapshot.dispose();
                return;
            }
            // busy is raised before the thread starts, blocking further saves and freezing the
            // preview until the task clears it.
            busy = true;
            busyMessage = message;
            busyProgress = 0.0F;
            String path = scenario.filePath;
            CyriTo lib = library;
            new Thread(new RegionExportTask(this, lib, snapshot, entries, path), "cgs-country-pool-export").start();
        }
    }

    /** Shows a message in the status line for four seconds. */
    public final void showToast(String message) {
        // A later toast replaces the current one and restarts the four seconds.
        toastMessage = message;
        toastUntil = System.currentTimeMillis() + 4000L;
    }

    /** The selected entries, in selection order. */
    public final ArrayList<CyriTo.Entry> collectSelected() {
        // Looks each uid up in library.entries, one scan per selected uid; uids whose entry was
        // deleted are dropped. A null library gives an empty list.
        ArrayList<CyriTo.Entry> list = new ArrayList<>();
        if (library == null) {
            return list;
        }
        for (String uid : selectedUids) {
            CyriTo.Entry found = null;
            for (CyriTo.Entry e : library.entries) {
                if (e.uid.equals(uid)) {
                    found = e;
                    break;
                }
            }
            if (found != null) {
                list.add(found);
            }
        }
        return list;
    }

    /**
     * Stores the view geometry used by drawPreviewLayer and by render's size check; until it is
     * called, zoom 1 and a 1×1 map are assumed.
     */
    public final void setMapView(int viewX, int viewWidth, int viewHeight, float mapCurrentWidth,
                                 float mapCurrentHeight, float mapPanX, float mapPanY, float mapZoom) {
        this.viewX = viewX;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.mapCurrentWidth = mapCurrentWidth;
        this.mapCurrentHeight = mapCurrentHeight;
        this.mapPanX = mapPanX;
        this.mapPanY = mapPanY;
        this.mapZoom = mapZoom;
    }

    /**
     * Dispatches a press by hit-testing in a fixed order and returns whether the panel consumed
     * it. layout() runs first because panelH depends on the list size. Once the panel is open
     * every press inside it returns true, even on empty space, and while busy only the close
     * button reacts.
     */
    public final boolean handleTouchDown(int x, int y) {
        layout();
        SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
        if (!open) {
            // Opening loads the library on first use only, and also closes the tool panel and any
            // unpinned drawer.
            if (!host.isLocked() && contains(x, y, btnX, btnY, btnSize, btnSize)) {
                open = true;
                mode = 0;
                if (library == null) {
                    loadLibrary();
                }
                EditorScreen2 editor = host.editor;
                ScenarioImportPanel toolPanel = editor.toolPanel;
                if (toolPanel != null) {
                    toolPanel.open = false;
                    toolPanel.highlightedPart = -1;
                }
                RefLayerWorkspace drawerPanel = editor.drawerPanel;
                if (drawerPanel != null && drawerPanel.interactionMode == 0) {
                    drawerPanel.expanded = false;
                    drawerPanel.hoveredButton = -1;
                    drawerPanel.interactionMode = 0;
                }
                SoundManager.getInstance().play(click);
                return true;
            }
            return false;
        }
        // A press outside the open panel forgets the toggled entry and returns false, so the map
        // receives it.
        if (!contains(x, y, panelX, panelY, panelW, panelH)) {
            toggleUid = null;
            return false;
        }
        if (contains(x, y, closeX, closeY, closeSize, closeSize)) {
            // Close first leaves the picker; in list mode it closes the panel, but not while a
            // task is running.
            if (mode == 1) {
                mode = 0;
                listScroll = 0.0F;
            } else if (!busy) {
                open = false;
                dragging = 0;
                mode = 0;
            }
            SoundManager.getInstance().play(click);
            return true;
        }
        if (busy) {
            return true;
        }
        if (mode == 1) {
            int top = tbY;
            int height = scenarioListHeight();
            if (contains(x, y, listX, top, listW, height)) {
                dragging = 1;
                dragStartY = y;
                dragStartScroll = listScroll;
                // Row index at 42 scaled pixels per row: a press 50 pixels below top with scroll
                // 40 gives (50 + 40) / 42 = 2. The pick itself happens on release.
                int index = (int) ((y - top + dragStartScroll) / UiDraw.scaled(42));
                dragIndex = index < 0 || index >= scenarios.size() ? -1 : index;
            }
            return true;
        }
        if (contains(x, y, saveOneX, tbY, tbW, tbH)) {
            SoundManager.getInstance().play(click);
            // SAVE uses the country selected in the editor, not the pool's selection.
            EditorScreen2.CountryData current = host.editor.selectedCountry;
            if (current == null) {
                showToast(localizeOr("editor_pool_need_country", "Pick a country in the list first"));
            } else {
                ArrayList<EditorScreen2.CountryData> one = new ArrayList<>();
                one.add(current);
                saveCountries(localizeOr("editor_pool_saving_one", "Saving country\u2026"), one);
            }
            return true;
        }
        if (contains(x, y, saveAllX, tbY, tbW, tbH)) {
            SoundManager.getInstance().play(click);
            ArrayList<EditorScreen2.CountryData> all = host.editor.countries;
            if (all != null && !all.isEmpty()) {
                saveCountries(localizeOr("editor_pool_saving_all", "Saving scenario\u2026"), new ArrayList<>(all));
            } else {
                showToast(localizeOr("editor_pool_nothing_to_save", "This scenario has no countries"));
            }
            return true;
        }
        // IMPORT rebuilds the scenario list each time, leaves out the open scenario by id and
        // switches to the picker; a listing failure is logged and the scenarios gathered so far
        // are shown.
        if (contains(x, y, importX, tbY, tbW, tbH)) {
            SoundManager.getInstance().play(click);
            ArrayList<ScenarioData> list = scenarios;
            list.clear();
            ScenarioData current = host.editor.scenario;
            try {
                for (ScenarioData sc : ScenarioData.listScenarios(true)) {
                    if (current != null) {
                        String id = sc.id;
                        if (id != null && id.equals(current.id)) {
                            continue;
                        }
                    }
                    list.add(sc);
                }
            } catch (Exception ex) {
                AppSupport.app.error("CyriToPanel", "Failed to list scenarios", ex);
            }
            listScroll = 0.0F;
            mode = 1;
            return true;
        }
        if (contains(x, y, srcFilterX, frY, srcFilterW, frH)) {
            SoundManager.getInstance().play(click);
            // Cycles through the distinct sources of the library, then back to "all".
            CyriTo lib = library;
            List<String> sources;
            if (lib == null) {
                sources = new ArrayList<>();
            } else {
                ArrayList<String> found = new ArrayList<>();
                for (CyriTo.Entry e : lib.entries) {
                    String src = e.sourceName != null && !e.sourceName.isEmpty() ? e.sourceName : e.sourceId;
                    if (src != null && !src.isEmpty() && !found.contains(src)) {
                        found.add(src);
                    }
                }
                sources = found;
            }
            // Sources follow first-seen order in library.entries; with sources A and B, presses go
            // all → A → B → all. A filter whose source no longer exists falls back to all.
            if (sources.isEmpty()) {
                filterSource = null;
            } else if (filterSource == null) {
                filterSource = sources.get(0);
            } else {
                int at = sources.indexOf(filterSource);
                filterSource = at >= 0 && at < sources.size() - 1 ? sources.get(at + 1) : null;
            }
            applyFilter();
            return true;
        }
        if (contains(x, y, searchX, frY, searchW, frH)) {
            SoundManager.getInstance().play(click);
            String title = localizeOr("editor_pool_search", "SEARCH");
            String current = filterText;
            // The search text is set later through the PoolSearchSetter callback, not here.
            ActivityBridge setter = new ActivityBridge(this);
            host.editor.textInput.show(title, current == null ? "" : current, "", new TextSetterCallback(setter));
            return true;
        }
        if (contains(x, y, selAllX, frY, selAllW, frH)) {
            SoundManager.getInstance().play(click);
            // Deselects the visible entries when all are selected, else selects them all.
            ArrayList<CyriTo.Entry> list = filtered;
            // An empty list does not count as all selected, so the loop below adds nothing and the
            // press only marks the preview dirty.
            boolean allSelected = !list.isEmpty();
            Set<String> selection = selectedUids;
            for (CyriTo.Entry e : list) {
                if (!selection.contains(e.uid)) {
                    allSelected = false;
                    break;
                }
            }
            if (allSelected) {
                for (CyriTo.Entry e : list) {
                    selection.remove(e.uid);
                }
            } else {
                for (CyriTo.Entry e : list) {
                    selection.add(e.uid);
                }
            }
            previewDirty = true;
            return true;
        }
        if (contains(x, y, listX, listY, listW, listH)) {
            // Same row formula as render: with rowHeight 76 and scroll 100, a press 30 pixels
            // below listY gives (30 + 100) / 76 = 1, the second row. Presses below the last row
            // still start a list press, with no index.
            int index = (int) ((y - listY + listScroll) / rowHeight);
            if (index >= 0 && index < filtered.size()) {
                if (x >= listX + listW - UiDraw.scaled(34)) {
                    // Delete button at the right end of the row.
                    CyriTo.Entry e = filtered.get(index);
                    // Deletion happens on press, without confirmation: selection, cached
                    // thumbnail, cached bitmap, image and flag files and the entry itself go, then
                    // the library is saved and the list refiltered.
                    selectedUids.remove(e.uid);
                    badThumbs.remove(e.uid);
                    Texture tex = thumbnails.remove(e.uid);
                    if (tex != null) {
                        tex.dispose();
                    }
                    CyriTo lib = library;
                    lib.entries.remove(e);
                    Pixmap bmp = lib.bitmaps.remove(e.uid);
                    if (bmp != null) {
                        bmp.dispose();
                    }
                    try {
                        FileHandle image = ScenarioFileResolver.openWritable(e.imagePath());
                        if (image.exists()) {
                            image.delete();
                        }
                        if (e.hasFlag) {
                            FileHandle flag = ScenarioFileResolver.openWritable(e.flagPath());
                            if (flag.exists()) {
                                flag.delete();
                            }
                        }
                    } catch (Exception ex) {
                        // Deleting the files is best effort.
                    }
                    lib.save();
                    applyFilter();
                    previewDirty = true;
                    SoundManager.getInstance().play(click);
                    return true;
                }
                dragIndex = index;
            }
            dragging = 1;
            dragStartY = y;
            dragStartScroll = listScroll;
            return true;
        }
        if (contains(x, y, modeBtnX, optY, modeBtnW, optH)) {
            // Mode and sea toggles only mark the preview dirty; update() rebuilds it on the next
            // frame.
            replace = !replace;
            previewDirty = true;
            SoundManager.getInstance().play(click);
            return true;
        }
        if (contains(x, y, seaBtnX, optY, seaBtnW, optH)) {
            // Without a sea mask the toggle state is left unchanged and a toast gives the reason.
            if (!host.editor.hasSeaMask) {
                showToast(localizeOr("editor_pool_no_sea_mask", "This scenario has no land/sea mask"));
            } else {
                lockToSea = !lockToSea;
                previewDirty = true;
            }
            SoundManager.getInstance().play(click);
            return true;
        }
        // The hit box extends 6 scaled pixels past each end and 8 above and below the bar; the
        // value jumps to the pressed point at once, e.g. 227 pixels into a 454-pixel slider gives
        // 0.5.
        if (contains(x, y, sliderX - UiDraw.scaled(6), sliderY - UiDraw.scaled(8),
                UiDraw.scaled(12) + sliderW, UiDraw.scaled(16) + sliderH)) {
            dragging = 2;
            blinkIntensity = MathUtil.clamp((float) (x - sliderX) / sliderW, 0.0F, 1.0F);
            return true;
        }
        // Apply pushes one undo step, creates missing countries, paints every template into map
        // pixmap 0, loads flags, uploads the map and rebuilds the preview. Nothing happens while
        // busy or without a map pixmap; an empty selection only shows a toast.
        if (contains(x, y, applyX, bottomY, applyW, applyH)) {
            if (!busy) {
                ArrayList<CyriTo.Entry> list = collectSelected();
                if (list.isEmpty()) {
                    showToast(localizeOr("editor_pool_need_selection", "Pick at least one country"));
                } else if (host.editor.mapPixmaps[0] != null) {
                    String undoLabel = localizeOr("editor_pool_undo_apply", "Apply country templates");
                    // The undo step is pushed before any country or pixel changes, so one undo
                    // reverts the whole apply.
                    host.editor.pushUndo(EditorScreen2.ActionKind.POLITICAL, undoLabel);
                    int[] colors = assignColors(list);
                    int created = 0;
                    for (int n = 0; n < list.size(); n++) {
                        CyriTo.Entry e = list.get(n);
                        EditorScreen2.CountryData country = host.editor.findCountry(e.tag);
                        if (country == null) {
                            // Create the country, keeping the entry's names and a unique colour.
                            EditorScreen2 target = host.editor;
                            String tag = e.tag;
                            String nameEn = e.nameEn;
                            String nameRu = e.nameRu;
                            String government = e.government;
                            String hex = String.format("#%06X", Integer.valueOf(colors[n] & 0xffffff));
                            if (tag != null) {
                                // The tag keeps only letters, digits and underscores and is
                                // lower-cased; a country already under the cleaned tag is reused
                                // rather than added twice.
                                String cleanTag = tag.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase(Locale.ROOT);
                                if (!cleanTag.isEmpty()) {
                                    country = target.findCountry(cleanTag);
                                    if (country == null) {
                                        country = new EditorScreen2.CountryData();
                                        country.tag = cleanTag;
                                        if (nameEn == null || nameEn.trim().isEmpty()) {
                                            nameEn = cleanTag.toUpperCase();
                                        }
                                        country.nameEn = nameEn;
                                        if (nameRu == null || nameRu.trim().isEmpty()) {
                                            nameRu = country.nameEn;
                                        }
                                        country.nameRu = nameRu;
                                        if (government == null || government.trim().isEmpty()) {
                                            government = "PRESIDENTIAL_REPUBLIC";
                                        }
                                        country.government = government;
                                        String color = hex.trim();
                                        if (!color.startsWith("#")) {
                                            color = "#".concat(color);
                                        }
                                        ArrayList<EditorScreen2.CountryData> existing = target.countries;
                                        String chosen;
                                        pick: {
                                            // The assigned colour is kept when it is a 7-character
                                            // hex, not white or black, and no country has it
                                            // (compared case-insensitively); otherwise up to 200
                                            // random colours with channels from randomInt(10, 245)
                                            // are tried, with grey #808080 as the last resort.
                                            if (color.length() == 7 && !color.equalsIgnoreCase("#FFFFFF")
                                                    && !color.equalsIgnoreCase("#000000")) {
                                                boolean taken = false;
                                                for (EditorScreen2.CountryData other : existing) {
                                                    String otherColor = other.color;
                                                    if (otherColor != null && otherColor.equalsIgnoreCase(color)) {
                                                        taken = true;
                                                        break;
                                                    }
                                                }
                                                if (!taken) {
                                                    chosen = color.toUpperCase(Locale.ROOT);
                                                    break pick;
                                                }
                                            }
                                            // Up to 200 random colours, then grey.
                                            chosen = "#808080";
                                            for (int attempt = 0; attempt < 200; attempt++) {
                                                String candidate = String.format("#%02X%02X%02X",
                                                        Integer.valueOf(MathUtil.randomInt(10, 245)),
                                                        Integer.valueOf(MathUtil.randomInt(10, 245)),
                                                        Integer.valueOf(MathUtil.randomInt(10, 245)));
                                                if (!candidate.equalsIgnoreCase("#FFFFFF")
                                                        && !candidate.equalsIgnoreCase("#000000")) {
                                                    boolean taken = false;
                                                    for (EditorScreen2.CountryData other : existing) {
                                                        String otherColor = other.color;
                                                        if (otherColor != null && otherColor.equalsIgnoreCase(candidate)) {
                                                            taken = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!taken) {
                                                        chosen = candidate;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        country.color = chosen;
                                        existing.add(country);
                                        target.modified = true;
                                    }
                                }
                            }
                            created++;
                        } else {
                            // An existing country takes the entry's non-blank names and government
                            // but keeps its colour.
                            if (e.nameEn != null && !e.nameEn.trim().isEmpty()) {
                                country.nameEn = e.nameEn;
                            }
                            if (e.nameRu != null && !e.nameRu.trim().isEmpty()) {
                                country.nameRu = e.nameRu;
                            }
                            if (e.government != null && !e.government.trim().isEmpty()) {
                                country.government = e.government;
                            }
                            host.editor.modified = true;
                        }
                        // colors is overwritten with each country's actual colour, so painting
                        // uses the colour the country ended up with, such as a random one picked
                        // above.
                        if (country != null) {
                            int rgb = CyriTo.parseHexColor(country.color);
                            if (rgb >= 0) {
                                colors[n] = rgb;
                            }
                        }
                    }

                    // Paint the templates into the political map.
                    boolean applyMask = lockToSea && host.editor.hasSeaMask;
                    CyriTo lib = library;
                    PoolMapContext context = mapContext;
                    boolean replaceBorders = replace;
                    int changed = 0;
                    if (lib != null && !list.isEmpty() && context != null) {
                        Pixmap map = host.editor.mapPixmaps[0];
                        if (map != null) {
                            Pixmap raw = map;
                            int mapWidth = raw.getWidth();
                            int mapHeight = raw.getHeight();
                            int size = list.size();
                            CyriTo.SeaLock seaLock = CyriTo.SeaLock.create(context, applyMask);
                            int[] area = new int[4];
                            short[] labels = CyriTo.buildLabelMap(list, lib, context, area, colors, seaLock,
                                    replaceBorders, mapWidth, mapHeight);
                            // Same label map and classification rules as update(), so the pixels
                            // painted follow the preview's added and removed layers.
                            if (labels != null) {
                                HashSet<Integer> used = new HashSet<>();
                                for (int n = 0; n < size; n++) {
                                    used.add(colors[n] & 0xffffff);
                                }
                                IntBuffer buffer = CyriTo.pixels(map);
                                for (int row = 0; row < area[3]; row++) {
                                    int base = (area[1] + row) * mapWidth + area[0];
                                    int rowStart = area[2] * row;
                                    for (int col = 0; col < area[2]; col++) {
                                        int label = labels[rowStart + col];
                                        int index = base + col;
                                        int pixel = buffer.get(index);
                                        if (label != 0) {
                                            label--;
                                            // The colour is shifted into RGBA with full alpha:
                                            // 0x3366CC becomes 0x3366CCFF; pixels that already
                                            // match are left alone and not counted.
                                            int targetPixel = (colors[label] & 0xffffff) << 8 | 0xff;
                                            if (pixel != targetPixel) {
                                                buffer.put(index, targetPixel);
                                                changed++;
                                            }
                                        } else if (replaceBorders && !CyriTo.isBlankPixel(pixel)
                                                && used.contains(pixel >>> 8)
                                                && (seaLock == null || !seaLock.blocks(area[0] + col, area[1] + row))) {
                                            // Cleared pixels get -1, every bit set (0xFFFFFFFF).
                                            buffer.put(index, -1);
                                            changed++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Flags come from the library's own flag file when the entry has one and it
                    // exists, else from CyriTo.flagFile(null, tag); entries with neither
                    // keep their current flag.
                    for (CyriTo.Entry e : list) {
                        FileHandle flag;
                        if (e.hasFlag) {
                            flag = ScenarioFileResolver.open(e.flagPath());
                        } else {
                            flag = null;
                        }
                        if (flag == null || !flag.exists()) {
                            flag = CyriTo.flagFile(null, e.tag);
                        }
                        if (flag != null && flag.exists()) {
                            host.editor.loadFlag(flag, e.tag);
                        }
                    }
                    EditorScreen2 editor = host.editor;
                    // The edited pixmap is copied into texture 0 and flagged dirty; previewDirty
                    // makes update() rebuild against the new map, where the applied cells now
                    // count as kept.
                    editor.mapTextures[0].draw(editor.mapPixmaps[0], 0, 0);
                    editor.mapTextureDirty[0] = true;
                    editor.modified = true;
                    editor.onMapChanged();
                    previewDirty = true;
                    // Reports the changed pixel count and the number of entries that had no
                    // matching country.
                    showToast(LanguageManager.format("editor_pool_applied", changed, created));
                    SoundManager.getInstance().play(click);
                }
            }
            return true;
        }
        // The next update() then frees the preview and, with nothing selected, builds none.
        if (contains(x, y, cancelX, bottomY, cancelW, applyH)) {
            selectedUids.clear();
            previewDirty = true;
            SoundManager.getInstance().play(click);
            return true;
        }
        // Any other press inside the panel is consumed, so it does not reach the map.
        return true;
    }

    // ---- the names the map editor's input handler uses

    public final boolean touchDown(int x, int y) {
        return handleTouchDown(x, y);
    }

    public final boolean touchUp(int x, int y) {
        return handleTouchUp(x, y);
    }

    /** The preview shows a selection whose pixels may have changed under it. */
    public final boolean hasPendingChanges() {
        return hasPreviewChanges();
    }

    /** Rebuilds the preview (after the political map was painted). */
    public final void applyChanges() {
        markPreviewDirty();
    }
}
