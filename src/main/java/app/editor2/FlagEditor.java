/*
 * Shows and drives an interactive flag editor: open() rasterizes the flag for a country key,
 * restores a cached edit state or seeds a new one from the flag's dominant colors, resets all tool
 * state, starts a rise transition and takes input focus. The working SkinState in currentState is
 * changed by layer operations, base-source changes and value edits routed through activeButton.
 * Each change snapshots the state first and pushes the snapshot to history only when the state
 * really changed. Static helpers handle texture and pixmap reuse, near-color collection, packed
 * ids and color comparison. Cached states, palettes and base flags are shared across instances
 * through static maps keyed by the upper-cased flag key.
 */
package app.editor2;

import app.core.Platform;
import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.editor.UiDraw;
import app.effects.Transition;
import app.flag.FlagRasterizer;
import app.flag.IconAtlas;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.graphics.Color;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.Graphics;
import app.editor.LayoutMath;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.util.MathUtil;
import app.ui.Tooltip;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.flag.FlagSymbols;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import app.flag.UiPainter.Rect;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import app.layout.Spacing;
import com.badlogic.gdx.backends.android.w_2;
import app.core.Layout;
import app.input.InputAdapter;
import app.flag.SkinState.Layer;
import graphics.ImageWriter;
import app.editor.GameContext;
import com.badlogic.gdx.backends.android.b_2;
import java.io.ByteArrayOutputStream;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Flag editor screen with base, symbols and paint tabs.
 */
public final class FlagEditor extends InputAdapter {

    /**
     * Catches every Throwable, so a missing or failing sound system never interrupts an edit
     * action.
     */
    public static void playSound(SoundManager.SoundEffect effect) {
        try {
            SoundManager.instance().play(effect);
        } catch (Throwable ignored) {
        }
    }

    public final ColorPicker flagPanel = new ColorPicker();
    public final Transition background = new Transition();

    public String flagKey = "";
    public String subtitle = "";
    public Listener2 listener;
    public boolean active;
    public boolean hasMapColor;
    public SkinState baseFlag;

    /** Live edited state. */
    public SkinState currentState;
    /** Copy of the state as it was when the editor opened. */
    public SkinState currentStroke = (currentState = new SkinState()).copy();
    public final ArrayList<SkinState> undoStack = new ArrayList<SkinState>();
    public final ArrayList<SkinState> redoStack = new ArrayList<SkinState>();
    public SkinState previewState;
    public int previewIndex = -1;
    public long lastTapTime;

    /**
     * Indexed by editMode, so the order must stay base, symbols, paint.
     */
    public static final String[] TAB_NAMES = {
            "flag_editor_tab_base", "flag_editor_tab_symbols", "flag_editor_tab_paint"};

    /**
     * Parallel to CELL_SIZE_LABELS: index 3 pairs step 6 with the label "x6".
     */
    public static final int[] GRID_STEPS = {1, 2, 3, 6};

    public static final float[] SNAP_X_STEPS = {0.5f, 0.25f, 0.75f, 1f / 6f, 5f / 6f, 1f / 3f, 2f / 3f, 0.22f, 0.375f};
    public static final float[] SNAP_Y_STEPS = {0.5f, 0.25f, 0.75f, 1f / 3f, 2f / 3f, 0.27f};
    public int selectedIndex = -1;     // selected layer
    /**
     * Selects where setSelectedValue writes: 0 to 3 is a palette slot, 4 the layer index, 5 the
     * layer flags, 6 the brush color, 7 the state seed, and -1 nothing.
     */
    public int activeButton = 0;
    /**
     * Despite the name, setEditMode copies this into activeButton when the symbols tab opens;
     * open() resets it to 4, which routes values to the selected layer's index.
     */
    public int brushSize = 4;
    public boolean gridVisible;
    public int brushSize2 = 0;         // paint tool: 0 brush, 1 eraser, 2 fill, 3 picker
    public int toolOption = 0;
    public int brushSize3 = 2;
    public int brushAlpha = 0;
    public int brushColor = 0x111111FF;
    public int mouseX = -1;
    public int cellCount;
    public int previewWidth;
    public int previewHeight;
    public float centerX;
    public float centerY;
    public float animTime;
    public float centerX2;
    public float centerY2;
    public float animStart;
    public float animEnd;
    public float hue;
    public int layerCount;
    public int layerCount2;
    public boolean layoutDirty;
    public int cellCount2;

    public float alphaValue;
    public String hexText;
    public final UiPainter.Rect[] anchorRects = newSlotArray(9);

    public final FlagRasterizer mainRenderer = new FlagRasterizer();
    public final FlagRasterizer glowRenderer = new FlagRasterizer();
    public final FlagRasterizer shadowRenderer = new FlagRasterizer();
    public final FlagRasterizer panelRenderer = new FlagRasterizer();
    public final FlagRasterizer fillTool = new FlagRasterizer();

    public final Random random = new Random();

    public boolean canReset;
    public Pixmap canvasPixmap;
    public int[] pixelBuffer;
    public Pixmap maskPixmap;
    public Pixmap swatchTexture;

    public boolean compactLayout;
    public final int[] lastColors = new int[4];

    public long drawTime = -1L;
    public int anchor;

    public Texture backgroundTexture;

    /**
     * Parallel arrays of four start options; the name and tooltip at the same index belong
     * together.
     */
    public static final String[] flagStartNames = {
            "flag_editor_start_current", "flag_editor_start_original", "flag_editor_start_photo", "flag_editor_start_draft"};
    public static final String[] flagStartTips = {
            "flag_editor_start_current_tt", "flag_editor_start_original_tt", "flag_editor_start_photo_tt", "flag_editor_start_draft_tt"};
    /**
     * Indexed by brushSize2, the current paint tool.
     */
    public static final String[] TOOL_NAMES = {
            "flag_editor_tool_brush", "flag_editor_tool_eraser", "flag_editor_tool_fill", "flag_editor_tool_picker"};
    public static final String[] TOOL_TOOLTIPS = {
            "flag_editor_tool_brush_tt", "flag_editor_tool_eraser_tt", "flag_editor_tool_fill_tt", "flag_editor_tool_picker_tt"};
    public static final String[] CELL_SIZE_LABELS = {"x1", "x2", "x3", "x6"};

    public boolean gridHover;
    public int editCount;
    public int rampMax;
    public int rampMin;
    public String nextTitle;

    public final float[] hsv = new float[3];
    public final float[] currentHsv = new float[3];
    public final float[] currentValues = new float[3];
    public final int[] layerKinds = new int[12];

    public final String[] cellLabelKeys = new String[6];
    public int layerTopY;
    public int rowWidth;
    public final int[] actionStates = new int[4];

    public final FlagRasterizer renderer = new FlagRasterizer();
    public final UiPainter.Rect buttonRect = new UiPainter.Rect();

    public boolean editLocked;

    /**
     * Static, so cached entries outlive a single editor and are shared by every instance; open()
     * reads all three maps with the upper-cased flag key.
     */
    public static final LruMap cacheLayers = new LruMap(16, 0.75f, true);

    public static final LruMap cacheColors = new LruMap(16, 0.75f, true);

    public int colorSlotIndex;

    public int hexUpdateCd;

    public int cellSz;

    public String brushLabel = "";
    public int lastBrushSize = Integer.MIN_VALUE;
    public final UiPainter.Rect[] brushSwatchBoxes = newSlotArray(4);

    public String colorNameDialogTitle;

    public int lastAmount = Integer.MIN_VALUE;

    public String colorNamesText = "";
    public int lastColorNumber = Integer.MIN_VALUE;
    public int first;

    public final UiPainter.Rect mapColorButton = new UiPainter.Rect();
    public final UiPainter.Rect cancelBox = new UiPainter.Rect();
    public boolean needsRedraw = true;

    public boolean dirtyPalette = true;
    public boolean dirtyTools = true;

    public int activeSlider = -1;

    public int hex6;

    public final UiPainter.Rect checkbox = new UiPainter.Rect();

    public int colorCount2;

    public int colorCount;

    public Pixmap glowTexture;

    public Pixmap shadowTexture;

    public String thumb = "";
    public float strokeEndX = -1f;

    public final UiPainter.Rect cornerRect = new UiPainter.Rect();
    public final UiPainter.Rect edgeRect = new UiPainter.Rect();

    public int dragMode = 0;

    public final float[] cornersX = new float[4];
    public final float[] anchor2 = new float[2];
    public final float[] anchorHsv = new float[3];

    public final Color tintColor = new Color();
    public final Color layerColor = new Color();

    public final UiPainter.Rect countRect = new UiPainter.Rect();
    public final UiPainter.Rect[] hueRects = newSlotArray(4);

    public final Rect colorSwatchArea = new Rect();

    public int layerRectCount;
    public int layerInset;

    public boolean picking;

    public boolean hasPhoto;

    public int layerStartCell;
    public int drawMode;
    public int eraseMode;

    public float strokeEndY = -1f;

    public final SkinState colorState = new SkinState();
    public final String[] emptyMessages = new String[3];
    public final String[] colorNames = new String[4];
    public final int[] swatchColors = new int[4];

    public String pendingName;
    public int lastSizePercent = Integer.MIN_VALUE;
    public int lastRotation = Integer.MIN_VALUE;

    public String countText = "";
    public int lastCount = Integer.MIN_VALUE;

    public final UiPainter.Rect depsSrcRect = new UiPainter.Rect();
    public final UiPainter.Rect[] gridRects = newSlotArray(22);
    public final UiPainter.Rect depsBox = new UiPainter.Rect();
    public final UiPainter.Rect depsHeaderRect = new UiPainter.Rect();
    public final UiPainter.Rect layerListRect = new UiPainter.Rect();
    public final UiPainter.Rect wheelBox = new UiPainter.Rect();

    public String depsSrc = "";

    public int mode;

    public final UiPainter.Rect expRect = new UiPainter.Rect();
    public final UiPainter.Rect contrastRect = new UiPainter.Rect();
    public final UiPainter.Rect prevRect = new UiPainter.Rect();
    public final UiPainter.Rect depsWheelRect = new UiPainter.Rect();

    public final UiPainter.Rect variantRect = new UiPainter.Rect();
    public final UiPainter.Rect countRect2 = new UiPainter.Rect();
    public final UiPainter.Rect distRect = new UiPainter.Rect();
    public final UiPainter.Rect orderRect = new UiPainter.Rect();
    public final UiPainter.Rect symbolGridBox = new UiPainter.Rect();

    public final UiPainter.Rect[] paletteCells = newSlotArray(24);
    public final UiPainter.Rect noOutlineRect = new UiPainter.Rect();

    public final UiPainter.Rect[] slotRects = newSlotArray(6);
    public final UiPainter.Rect[] symbolRects = newSlotArray(23);
    public final UiPainter.Rect[] footerRects = newSlotArray(2);
    public final UiPainter.Rect[] tabRects = newSlotArray(3);
    public final UiPainter.Rect sliderRect = new UiPainter.Rect();
    public final UiPainter.Rect toolPanelRect = new UiPainter.Rect();
    public final UiPainter.Rect[] toolRects = newSlotArray(4);
    public final UiPainter.Rect undoRect = new UiPainter.Rect();
    public final UiPainter.Rect redoRect = new UiPainter.Rect();
    public final UiPainter.Rect resetRect = new UiPainter.Rect();
    public final UiPainter.Rect[] sizeRects = newSlotArray(4);
    public final UiPainter.Rect layerPanelRect = new UiPainter.Rect();
    public final UiPainter.Rect[] layerRects = newSlotArray(12);
    public final UiPainter.Rect tooltipRect = new UiPainter.Rect();

    /**
     * Fills every slot with its own Rect so layout code can call set() on any index without a null
     * check.
     */
    public static UiPainter.Rect[] newSlotArray(int count) {
        UiPainter.Rect[] rectangles = new UiPainter.Rect[count];
        for (int i = 0; i < count; i++) {
            rectangles[i] = new UiPainter.Rect();
        }
        return rectangles;
    }

    /**
     * b must fit in 8 bits, or its high bits overlap a's; for example packPair(32, 3) gives 8192 |
     * 3 = 8195.
     */
    public static int packPair(int a, int b) {
        return (a << 8) | b;
    }

    /** Writes the pixels into the pixmap and uploads it, reusing the texture when its size still fits. */
    public static Texture ensureTexture(Texture texture, Pixmap pixmap, int[] buffer) {
        FlagRasterizer.writePixels(buffer, pixmap);
        // Reuse needs an exact width and height match, because uploadPixmap always writes the full
        // pixmap from offset 0,0.
        if (texture != null && texture.getTextureData().getWidth() == pixmap.getWidth() && texture.getTextureData().getHeight() == pixmap.getHeight()) {
            uploadPixmap(texture, pixmap);
            return texture;
        }
        if (texture != null) {
            // The old texture is disposed here, so callers must replace their stored reference
            // with the returned one.
            texture.dispose();
        }
        Texture uploaded = new Texture(new PixmapTextureData(pixmap, null, false, false, true));
        uploaded.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return uploaded;
    }

    public static void uploadPixmap(Texture texture, Pixmap pixmap) {
        // Binds first so the sub-image upload targets this texture; the pixel data goes into the
        // existing storage instead of allocating new storage.
        texture.bind();
        AppSupport.primaryStore.glPixelStorei(3317, 1);
        Budget.primaryStore.glTexSubImage2D(texture.glTarget, 0, 0, 0, pixmap.getWidth(), pixmap.getHeight(), pixmap.getGLFormat(), pixmap.getGLType(), pixmap.getPixels());
    }

    /** Marks the index as visited and appends it to the output when its color is close to the given one. */
    public static int collectNearby(int index, int[] buffer, int color, boolean[] visited, int[] output, int outputCount) {
        // The cutoff is inclusive: a distance of exactly 0.14 is still collected. A pixel already
        // visited is skipped, so no index is appended twice; output must have room for every index
        // that can pass.
        if (!visited[index] && !(SkinState.colorDistance(buffer[index], color) > 0.14f)) {
            visited[index] = true;
            output[outputCount++] = index;
        }
        return outputCount;
    }

    public static Pixmap ensurePixmap(Pixmap pixmap, int width, int height) {
        // Returns the same pixmap when the size matches exactly; otherwise the old one is disposed
        // and a caller holding it must switch to the returned one.
        if (pixmap != null && pixmap.getWidth() == width && pixmap.getHeight() == height) {
            return pixmap;
        }
        if (pixmap != null) {
            pixmap.dispose();
        }
        // Each dimension is clamped to at least 1, so a zero or negative size still yields a valid
        // 1-pixel-wide or 1-pixel-tall RGBA8888 pixmap.
        return new Pixmap(Math.max(1, width), Math.max(1, height), Pixmap.Format.RGBA8888);
    }

    /**
     * Distances are compared squared to skip a square root. The radius is 24 units scaled by
     * UiDraw after prepare(), and a point exactly on the edge counts as inside.
     */
    public static boolean isInCircle(float x, float y, int mapX, int mapY) {
        UiDraw.prepare();
        float radius = UiDraw.scale(24f);
        float dx = mapX - x;
        float dy = mapY - y;
        return dx * dx + dy * dy <= radius * radius;
    }

    public static float wrapAngle(float angle) {
        // Java's % keeps the sign of the dividend, so both adjustments below are needed to land in
        // [-180, 180). For example, 540 becomes 180 and then -180, and -190 becomes 170.
        angle %= 360f;
        if (angle >= 180f) {
            angle -= 360f;
        }
        if (angle < -180f) {
            angle += 360f;
        }
        return angle;
    }

    /** True when at most 1/200 of the pixels differ by more than 3 in any color channel. */
    public static boolean colorsSimilar(int[] first, int[] second) {
        // Null arrays or arrays of different length count as not similar, never as equal.
        if (first == null || second == null || first.length != second.length) {
            return false;
        }
        // Integer division: the 384x252 raster (96768 pixels) tolerates 483 mismatches, while
        // arrays shorter than 200 tolerate none.
        int allowedMismatches = first.length / 200;
        int mismatches = 0;
        for (int i = 0; i < first.length; i++) {
            int a = first[i];
            int b = second[i];
            if (a == b) continue;
            // Only the top three bytes are compared; the lowest byte, the alpha in the packed
            // colors used here, is ignored.
            int dr = Math.abs((a >>> 24) - (b >>> 24));
            int dg = Math.abs(((a >>> 16) & 255) - ((b >>> 16) & 255));
            int db = Math.abs(((a >>> 8) & 255) - ((b >>> 8) & 255));
            if (dr > 3 || dg > 3 || db > 3) {
                mismatches++;
                if (mismatches > allowedMismatches) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * OR-ing 255 masks out the low byte, so this is true when the top three bytes match and
     * neither low byte is zero. For example, 0x112233FF and 0x11223380 match, but 0x11223300 never
     * does.
     */
    public static boolean sameHueFamily(int a, int b) {
        return (a | 255) == (b | 255) && (a & 255) != 0 && (b & 255) != 0;
    }

    /**
     * Returns null both when nothing is selected (-1) and when selectedIndex is past the end after
     * layers were removed.
     */
    public final SkinState.Layer currentLayerOrNull() {
        if (selectedIndex < 0 || selectedIndex >= currentState.layers.size()) {
            return null;
        }
        return currentState.layers.get(selectedIndex);
    }

    public final void moveLayer(int op) {
        // op: 0 = forward, 1 = backward, 2 = duplicate, otherwise delete
        SkinState.Layer layer = currentLayerOrNull();
        if (layer == null) return;
        // Snapshot taken before any change, so undo can restore the exact earlier layer order.
        SkinState before = currentState.copy();
        int size = currentState.layers.size();
        switch (op) {
            case 0:
                if (selectedIndex < size - 1) {
                    // Forward swaps with the next list entry and backward with the previous one;
                    // the selection follows the moved layer so repeated presses keep moving it.
                    currentState.layers.set(selectedIndex, currentState.layers.get(selectedIndex + 1));
                    currentState.layers.set(selectedIndex + 1, layer);
                    selectedIndex++;
                }
                break;
            case 1:
                if (selectedIndex > 0) {
                    currentState.layers.set(selectedIndex, currentState.layers.get(selectedIndex - 1));
                    currentState.layers.set(selectedIndex - 1, layer);
                    selectedIndex--;
                }
                break;
            case 2:
                // Duplication stops at 24 layers. The copy is inserted right after the original
                // and becomes the selection.
                if (size < 24) {
                    SkinState.Layer copy = layer.copy();
                    // The copy is offset by 0.06 and capped at 1.05, so a layer at x = 1.02 gets a
                    // copy at 1.05, not 1.08.
                    copy.x = Math.min(1.05f, layer.x + 0.06f);
                    copy.y = Math.min(1.05f, layer.y + 0.06f);
                    currentState.layers.add(selectedIndex + 1, copy);
                    selectedIndex++;
                }
                break;
            default:
                // Delete always clears the selection instead of choosing a neighbor.
                currentState.layers.remove(selectedIndex);
                selectedIndex = -1;
                break;
        }
        // A no-op, such as moving the top layer forward, adds no history entry, yet the click
        // sound and redraw still happen.
        if (!before.sameAs(currentState)) {
            pushHistory(before);
        }
        playSound(SoundManager.SoundEffect.BUTTON_CLICK);
        needsRedraw = true;
    }

    /**
     * kind is always set. A null source keeps the previous source, so only the kind changes.
     */
    public final void setBaseSource(int kind, FlagRasterizer.Pixels source) {
        SkinState before = this.currentState.copy();
        SkinState state = this.currentState;
        state.kind = kind;
        if (source != null) {
            state.parent = source;
        }
        if (!before.sameAs(state)) {
            pushHistory(before);
        }
        // If a palette slot was the edit target, the target moves to the seed (7) when the
        // map-color option is on, otherwise to nothing (-1).
        int target = activeButton;
        if (target >= 0 && target < 4) {
            activeButton = hasMapColor ? 7 : -1;
        }
        needsRedraw = true;
    }

    /**
     * Uses the same conditions as moveLayer, so buttons can be disabled for operations that would
     * change nothing.
     */
    public final boolean canMoveLayer(int op) {
        if (selectedIndex < 0) return false;
        int size = currentState.layers.size();
        switch (op) {
            case 0: return selectedIndex < size - 1;
            case 1: return selectedIndex > 0;
            case 2: return size < 24;
            case 3: return true;
        }
        return true;
    }

    /**
     * Compared before clamping, so an out-of-range request while already in paint mode is clamped
     * to 2 and still resets the target.
     */
    public final void setEditMode(int newMode) {
        if (newMode == editMode) {
            return;
        }
        int clamped = Math.max(0, Math.min(2, newMode));
        editMode = clamped;
        // Each tab picks its own default edit target. Symbols use the stored brushSize value,
        // paint uses the brush color (6), and base uses palette slot 0 for kind 0, otherwise the
        // seed or nothing.
        if (clamped == 1) {
            activeButton = brushSize;
        } else if (clamped == 2) {
            activeButton = 6;
        } else {
            activeButton = currentState.kind != 0 ? (hasMapColor ? 7 : -1) : 0;
        }
        syncHsvFromColor();
    }

    public final void addLayerRect(int kind, int x, int width, int height) {
        // layerRectCount indexes a 12-slot array, so at most 12 rects can be added before the
        // count is reset.
        UiPainter.Rect rect = layerCells[this.layerCount2];
        UiPainter.Rect listRect = this.closeButton;
        int listY = listRect.y;
        rect.set(x, Align.place(listRect.height, height, 2, listY), width, height);
        int count = this.layerCount2;
        layerKinds[count] = kind;
        this.layerCount2 = count + 1;
        // The hit id packs 32 with the layer kind, so kind must fit in 8 bits to stay distinct.
        addHitRegion(packPair(32, kind), rect, false);
    }

    /**
     * The value's meaning depends on activeButton; layer targets are ignored when no layer is
     * selected.
     */
    public final void setSelectedValue(int value) {
        SkinState.Layer selectedLayerx = currentLayerOrNull();
        switch (activeButton) {
            case 4:
                if (selectedLayerx != null) {
                    selectedLayerx.index = value;
                }
                break;
            case 5:
                if (selectedLayerx != null) {
                    selectedLayerx.flags = value;
                }
                break;
            case 6:
                this.brushColor = value;
                // Choosing a color while the eraser (1) or picker (3) is active switches back to
                // the brush. The fill tool keeps its mode.
                if (this.brushSize2 == 1 || this.brushSize2 == 3) {
                    this.brushSize2 = 0;
                }
                // Brush color and seed changes return early, so they do not set needsRedraw here.
                return;
            case 7:
                currentState.seed = value;
                return;
            default:
                // Only slots 0 to 3 write palette colors. Any other value, including -1, changes
                // nothing but still requests a redraw.
                if (activeButton >= 0 && activeButton < 4) {
                    currentState.colors[activeButton] = value;
                    this.dirtyPalette = true;
                }
                break;
        }
        needsRedraw = true;
    }

    /**
     * Drops any preview and keeps the selection valid: past the end it moves to the last layer, or
     * to -1 when no layers remain.
     */
    public final void dropPreview() {
        previewIndex = -1;
        previewState = null;
        if (selectedIndex >= currentState.layers.size()) {
            selectedIndex = currentState.layers.size() - 1;
        }
        // Outside the symbols tab a layer selection has no use, so it is always cleared.
        if (editMode != 1) {
            selectedIndex = -1;
        }
        this.dirtyPalette = true;
        playSound(SoundManager.SoundEffect.BUTTON_CLICK);
        syncHsvFromColor();
        needsRedraw = true;
    }

    /** Same as open (the release menu opens the editor for a released country by this name). */
    public final void openEditor(String key, String name, int colorInt, int hoverColorInt, Color photo, boolean draft, Listener2 listener) {
        open(key, name, colorInt, hoverColorInt, photo, draft, listener);
    }

    /**
     * Every piece of per-session state is reset here, so the editor can be reopened for another
     * flag without stale selections, history or tool settings.
     */
    public final void open(String key, String name, int colorInt, int hoverColorInt, Color photo, boolean draft, Listener2 listener) {
        this.editCount++;
        // The pending title is consumed once; a later open() sees null unless pendingTitle is set
        // again.
        this.nextTitle = this.pendingTitle;
        this.pendingTitle = null;

        // Locale.ROOT keeps the upper-casing independent of the device language, so cache keys
        // match on every locale.
        this.flagKey = key != null ? key.toUpperCase(Locale.ROOT) : "";
        this.subtitle = name == null || name.isEmpty() ? this.flagKey : name;
        this.listener = listener;
        this.hasMapColor = draft;
        // The low byte is forced to 255, making the photo color fully opaque.
        this.defaultColor = photo != null ? Color.rgba8888(photo) | 0xFF : 0x808080FF;

        IconAtlas.loadAtlas();
        // Both rasters are 384x252, so their pixel arrays have equal length and colorsSimilar can
        // compare them.
        this.activeArea = FlagRasterizer.rasterizeFlag(colorInt, 384, 252);
        // A negative hover color or one equal to the main color means no separate hover raster.
        this.hoverPattern = (hoverColorInt < 0 || hoverColorInt == colorInt)
                ? null
                : FlagRasterizer.rasterizeFlag(hoverColorInt, 384, 252);
        // A hover raster nearly identical to the main one is dropped to avoid keeping a duplicate.
        if (this.hoverPattern != null && this.activeArea != null && colorsSimilar(this.hoverPattern.colors, this.activeArea.colors)) {
            this.hoverPattern = null;
        }
        this.currentPart = null;
        this.baseFlag = (SkinState) cacheTitles.get(this.flagKey);
        SkinState cached = (SkinState) cacheLayers.get(this.flagKey);
        int[] cachedPalette = (int[]) cacheColors.get(this.flagKey);
        // A cached state is reused only if the flag still rasterizes to nearly the same pixels as
        // the stored array; otherwise the cache entry is treated as stale.
        boolean restored = cached != null
                && cachedPalette != null
                && activeArea != null
                && colorsSimilar(cachedPalette, this.activeArea.colors);

        if (restored) {
            this.currentState = cached.copy();
        } else {
            // Seed a new state from the dominant colors of the flag.
            SkinState seeded = new SkinState();
            int[] palette = new int[4];
            // Falls back to the hover raster when the main raster is missing. Zero colors found
            // leaves a single default color.
            int quantizedCount = FlagRasterizer.quantizePalette(activeArea != null ? activeArea : hoverPattern, palette, 4);
            if (quantizedCount == 0) {
                palette[0] = defaultColor;
                quantizedCount = 1;
            }
            for (int i = 0; i < 4; i++) {
                int[] colors = seeded.colors;
                if (i < quantizedCount) {
                    colors[i] = palette[i];
                } else {
                    // Slots past the quantized count are derived one after another from the
                    // previous slot. For example, with two colors found, slot 2 comes from slot 1
                    // and slot 3 from the new slot 2.
                    int previous = colors[i == 0 ? 0 : i - 1];
                    colors[i] = SkinState.pickColor(previous, null);
                }
            }
            // Three or more colors give variant 2, two give 1, and one gives 0.
            seeded.variant = quantizedCount >= 3 ? 2 : quantizedCount == 2 ? 1 : 0;
            seeded.kind = this.activeArea != null ? 1 : 0;
            this.currentState = seeded;
        }
        // The seed is always overwritten with the default color, even in a restored state.
        this.currentState.seed = this.defaultColor;
        // The reference copy is taken after seeding, so it matches exactly the state shown on
        // open.
        this.currentStroke = this.currentState.copy();
        this.undoStack.clear();
        this.redoStack.clear();

        this.previewState = null;
        this.previewIndex = -1;
        this.editMode = 0;
        this.selectedIndex = -1;
        // The seed (7) becomes the first target only for a draft with a non-zero kind.
        this.activeButton = this.currentState.kind == 0 || !draft ? 0 : 7;
        this.brushSize = 4;
        this.gridVisible = false;
        this.brushSize2 = 0;
        this.brushSize3 = 2;
        this.brushAlpha = 0;
        this.brushColor = 0x111111FF;
        for (int i = 0; i < 3; i++) {
            this.currentHsv[i] = 0f;
            this.currentValues[i] = 0f;
            this.maxValues[i] = 536870911;
        }
        this.picking = false;
        this.hasPhoto = false;
        this.pendingName = null;
        this.dragMode = 0;
        this.cellCount2 = 0;
        this.needsRedraw = true;
        this.dirtyPalette = true;
        this.dirtyTools = true;
        // Labels are 1-based for display: slot 0 is formatted with 1.
        for (int i = 0; i < 4; i++) {
            this.colorNames[i] = LanguageManager.format("flag_editor_color_n", i + 1);
        }
        this.active = true;

        this.background.type = Transition.TransitionType.RISE;
        this.background.start();

        com.badlogic.gdx.backends.android.w_2 input = AppSupport.inputHandler;
        // Remember the handler that had input focus so it can be restored later.
        InputProcessor current = input.getInputProcessor();
        // The editor is never recorded as its own previous handler, so reopening while it already
        // has focus keeps the earlier handler.
        if (current != this) {
            this.previousInputHandler = current;
        }
        // Input focus moves only after all state is reset, so no event reaches a half-initialized
        // editor.
        input.setInputProcessor(this);
        playSound(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    /*
     * Runs a modal flag editor. It holds the edited SkinState with undo and redo stacks, and turns
     * pointer positions into colour, slider and brush changes. It redraws flag previews with
     * FlagRasterizer into cached pixmaps and textures. Edits set dirty flags (needsRedraw,
     * dirtyPalette, dirtyTools), and render rebuilds only what those flags mark before it draws the
     * panels. snapshot must come before a change and flushPending after it, so that one undo step
     * covers the whole change. updatePreviews runs at most once per frame and frees all textures while
     * the editor is not interactive, and commitEdit caches the result under flagKey and hides the
     * editor.
     */

    /**
     * Shared by every editor: commitEdit stores a copy of the finished state here under flagKey,
     * but only when it differs from the baseline held in currentStroke.
     */
    public static final FlagCache cacheTitles = new FlagCache(16, 0.75F, true);
    public int hoverRow;
    public int tooltipOwner;
    public float scrollAmount;
    public int hoverColumn;
    public float cornerX;
    public float cornerY;
    public FlagRasterizer.Pixels currentPart;
    public FlagRasterizer.Pixels activeArea;
    public int pageIndex;
    public FlagRasterizer.Pixels hoverPattern;
    public int pageCount;
    public SkinState draftFlag;
    public int toolMode = 0;
    public int brushShape = 0;
    public final UiPainter.Rect headerRect = new UiPainter.Rect();
    public final UiPainter.Rect toolbarRect = new UiPainter.Rect();
    public final Rect footerRect = new Rect();
    public final UiPainter.Rect bottomBox = new UiPainter.Rect();
    public final int[] slotOrder = new int[6];
    public final UiPainter.Rect[] patternRects = newSlotArray(22);
    public final UiPainter.Rect[] colorRects = newSlotArray(4);
    public final UiPainter.Rect confirmRect = new UiPainter.Rect();
    public final UiPainter.Rect cancelRect = new UiPainter.Rect();
    public final UiPainter.Rect[] swatchRects = newSlotArray(24);
    public final UiPainter.Rect gradientRect = new UiPainter.Rect();
    public final UiPainter.Rect hueBarRect = new UiPainter.Rect();
    public final UiPainter.Rect addRect = new UiPainter.Rect();
    public final UiPainter.Rect removeRect = new UiPainter.Rect();
    public final int[] indexBuffer = new int[200];
    public final float[] cornersY = new float[4];

    // Drag mode 6 is the saturation/value gradient, 7 the hue bar.
    public final void applyPickerPosition(int localX, int localY) {
        // Saturation comes from the horizontal offset inside gradientRect. Value is the inverted,
        // clamped vertical fraction, so the top is brightest: with height 200 and an offset of 50,
        // value becomes 1 - 0.25 = 0.75.
        if (this.dragMode == 6 && this.gradientRect.width > 0) {
            hsv[1] = LayoutMath.clampQuotient(
                    localX - this.gradientRect.x, this.gradientRect.width, 1, 0);
            hsv[2] = 1.0F - Math.max(0F, Math.min(1F,
                    (float) (localY - this.gradientRect.y) / this.gradientRect.height));
        } else if (this.dragMode == 7 && this.hueBarRect.width > 0) {
            // Hue is the horizontal fraction times 360, capped at 359.9 so it stays below a full
            // turn; an offset of 100 on a 200-wide bar gives 180.
            hsv[0] = Math.max(0F, Math.min(359.9F,
                    (float) (localX - this.hueBarRect.x) / this.hueBarRect.width * 360F));
        }
        // Runs for any drag mode, so the colour is rebuilt from hsv even when neither rect
        // matched; OR-ing 0xff sets the alpha byte of the RGBA8888 value to fully opaque.
        tintColor.fromHsv(hsv[0], hsv[1], hsv[2]);
        tintColor.a = 1F;
        setSelectedValue(Color.rgba8888(tintColor) | 0xff);
    }

    public final void adjustSlider(int localX) {
        // Does nothing when there is no current layer, or when activeSlider is at or beyond
        // layerRows.
        SkinState.Layer layer = currentLayerOrNull();
        if (layer == null || activeSlider >= layerRows) return;
        UiPainter.Rect rect = channelRects[activeSlider];
        // The ratio is the pointer offset within the slider track after insets of 14, 28 and a
        // scaled 20, passed through LayoutMath.clampQuotient with bounds 1 and 0.
        float ratio = LayoutMath.clampQuotient(LayoutMath.remainingSpace(14, rect.x, localX),
                MathUtil.innerSpan(28, rect.width, UiDraw.scale(20)), 1, 0);
        if (activeSlider == 0) {
            layer.scale = MathUtil.mapRatio(ratio, 1.25F, 0.05F, 1.30F, 0.05F);
        } else if (activeSlider == 1) {
            // Rotation spans -180 to 180 across the track. Ratio 0.55 gives aim 18 and snap 15,
            // which are within 4, so 15 is used; ratio 0.6 gives aim 36 against snap 30, so the
            // rotation stays 36.
            float aim = ratio * 360F - 180F, snap = Math.round(aim / 15F) * 15F;
            // Snaps to the nearest multiple of 15 degrees when within 4 degrees of it.
            layer.angle = Math.abs(aim - snap) < 4F ? wrapAngle(snap) : aim;
        } else {
            // The variant is linearly interpolated over the symbol's range and rounded; with low
            // 0, high 4 and ratio 0.6 it picks round(2.4) = 2 before encoding.
            int low = FlagSymbols.minSymbolCount(layer.type), high = FlagSymbols.maxSymbolCount(layer.type);
            layer.size = FlagSymbols.clampedSymbolCount(layer.type, Math.round(low + ratio * (high - low)));
        }
        // Marks the canvas for recomposition on the next render.
        needsRedraw = true;
    }

    // Paints the brush into the 192 x 126 mask of the current state.
    public final void drawBrush(int centerX, int centerY, int size) {
        if (currentState.mask == null) return;
        // The eraser writes 0, a fully transparent pixel; otherwise the brush colour is written
        // with its alpha forced opaque.
        int value = brushTool == 1 ? 0 : (brushColor | 0xff);
        // Gives brushSize3 cells per side using Java's truncating division: size 2 gives 0..1,
        // size 3 gives -1..1 and size 4 gives -1..2, so even sizes lean toward positive offsets.
        int start = -(brushSize3 - 1) / 2, end = brushSize3 / 2;
        float center = (start + end) / 2F;
        for (int py = start; py <= end; py++)
            for (int px = start; px <= end; px++) {
                // From size 3 upward, cells outside a disc are skipped. Size 3 keeps all nine
                // cells, because the corner distance 2 is under 1.5² + 0.25 = 2.5; size 4 drops
                // its corners, whose distance 4.5 exceeds 4.25.
                if (brushSize3 >= 3) {
                    float dx = px - center, dy = py - center, radius = brushSize3 / 2F;
                    if (dx * dx + dy * dy > radius * radius + 0.250F) continue;
                }
                // Each cell covers a size by size pixel block that starts at its cell offset times
                // size from the centre; pixels outside the mask are clipped one at a time.
                int startX = centerX + px * size, startY = centerY + py * size;
                for (int y = startY; y < startY + size; y++) {
                    if (y < 0 || y >= 126) continue;
                    int rowStart = y * 192;
                    for (int x = startX; x < startX + size; x++)
                        if (x >= 0 && x < 192) currentState.mask[rowStart + x] = value;
                }
            }
    }

    public final void snapshot() {
        // Captures the state before the edit; flushPending later pushes it as one undo entry.
        draftFlag = currentState.copy();
    }

    public final void syncHsvFromColor() {
        int current = currentColorValue();
        // A zero low byte means no colour (currentColorValue returns 0 for none) or a fully
        // transparent one, so hsv keeps its last values.
        if ((current & 0xff) == 0) return;
        tintColor.set(current);
        tintColor.toHsv(hsv);
        // Replaces a NaN hue with 0 so that the hue bar and later conversions get a number.
        if (Float.isNaN(hsv[0])) hsv[0] = 0F;
    }

    /**
     * Colour value that the active button edits, or 0 when there is none.
     */
    public final int currentColorValue() {
        SkinState.Layer layer = currentLayerOrNull();
        // Buttons 0 to 3 are the four palette colours, 4 the layer stroke, 5 the layer fill (0
        // when the layer has none), 6 the brush colour and 7 currentState.seed.
        return switch (activeButton) {
            case 5 -> layer != null && layer.hasFlags() ? layer.flags : 0;
            case 4 -> layer != null ? layer.index : 0;
            case 6 -> brushColor;
            case 7 -> currentState.seed;
            default -> activeButton >= 0 && activeButton < 4 ? currentState.colors[activeButton] : 0;
        };
    }

    /** Ends the edit without keeping it: hides the editor, then calls the listener's onCancel. */
    public final void cancelEdit() {
        Listener2 callback = listener;
        hide();
        if (callback != null) callback.onCancel();
    }

    public final void commitEdit() {
        // Flushes any pending snapshot first, so it lands in history before the comparison.
        if (draftFlag != null) flushPending();
        SkinState savedState = currentState.copy();
        // The seed is copied from the baseline, so a change to the seed alone does not count as an
        // edit.
        savedState.seed = currentStroke.seed;
        if (!savedState.sameAs(currentStroke)) {
            SkinState cached = currentState.copy();
            // A style 1 flag with a chosen currentPart is cached as style 3, with that pattern as
            // its image; the live state keeps style 1.
            if (cached.kind == 1 && currentPart != null) {
                cached.kind = 3;
                cached.parent = currentPart;
            }
            cacheTitles.put(flagKey, cached);
        }
        // The listener is read before hide() runs, and its onCancel is called once the editor is
        // hidden.
        Listener2 callback = listener;
        hide();
        if (callback != null) callback.onCancel();
    }

    // The preview atlas holds 6 columns of 144 x 94 slots.
    public final void storePreview(int slot, int[] composedPixels) {
        // Rasterises into the single 144 x 94 swatch pixmap, then copies it into the atlas cell;
        // slot 22 lands at column 4, row 3, that is at 576, 282. The atlas has blending off, so
        // the copy overwrites the cell.
        FlagRasterizer.writePixels(composedPixels, swatchTexture);
        maskPixmap.drawPixmap(swatchTexture,
                (slot % 6) * 144,
                (slot / 6) * 94);
    }

    public final void setTooltip(int slot, String text) {
        // Only the element whose slot matches tooltipOwner can set the text, and a null text
        // leaves an earlier one in place; render clears both before the panels draw.
        if (tooltipOwner == slot && text != null) hexText = text;
    }

    public final void flushPending() {
        // Pushes the snapshot only when the state actually changed, so a click that edits nothing
        // leaves no undo entry; the draft is cleared either way.
        if (draftFlag != null && !draftFlag.sameAs(currentState)) pushHistory(draftFlag);
        draftFlag = null;
        needsRedraw = true;
    }

    public final void undo() {
        if (undoStack.isEmpty()) return;
        // The current state moves onto the redo stack, the newest undo entry takes its place, and
        // dropPreview then runs.
        redoStack.add(currentState);
        currentState = undoStack.remove(undoStack.size() - 1);
        dropPreview();
    }

    public final void computeCorners(SkinState.Layer layer) {
        // Each half extent is the symbol's size from FlagSymbols.fillSymbolScale, times half the layer scale
        // times the canvas height, plus a scaled pad of 6, so the box encloses the symbol with a
        // margin.
        float direction = layer.scale * 0.5F, radius = direction * canvasRect.height;
        FlagSymbols.fillSymbolScale(anchor2, layer.type);
        float pad = UiDraw.scaleF(6);
        float symX = anchor2[0], symY = anchor2[1];
        float halfX = symX * radius + pad, halfY = symY * radius + pad;
        float centerX = canvasRect.x + layer.x * canvasRect.width;
        float centerY = canvasRect.y + layer.y * canvasRect.height;
        double angle = Math.toRadians(layer.angle);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);

        // Corners run (-x,-y), (+x,-y), (+x,+y), (-x,+y) in layer space and are rotated about the
        // layer centre; corner 2 is also kept in cornerX and cornerY.
        for (int i = 0; i < 4; i++) {
            float localX = i == 0 || i == 3 ? -halfX : halfX;
            float localY = i < 2 ? -halfY : halfY;
            cornersX[i] = centerX + localX * cos - localY * sin;
            cornersY[i] = centerY + localX * sin + localY * cos;
        }
        cornerX = cornersX[2];
        cornerY = cornersY[2];

        float animationOffset = UiDraw.scaleF(26);
        // Rotates the local point (0, -halfY), the middle of the edge between corners 0 and 1,
        // into canvas space; animStart and animEnd are the same point pushed a further scaled 26
        // out. With rotation 0 these are (cx, cy - halfY) and (cx, cy - halfY - scaled 26).
        this.centerX = centerX + halfY * sin;
        animTime = centerY - halfY * cos;
        animStart = centerX + (halfY + animationOffset) * sin;
        animEnd = centerY - (halfY + animationOffset) * cos;
    }

    public final void updatePreviews(float deltaTime) {
        Graphics graphics = Budget.graphics;
        // The frame id stops this from running twice in one frame; with no graphics the id is -1
        // and the check never skips.
        long currentFrame = graphics != null ? graphics.getFrameId() : -1L;
        if (currentFrame >= 0 && currentFrame == drawTime) return;
        drawTime = currentFrame;
        // The flag panel is advanced here, not in render.
        if (flagPanel.visible) flagPanel.update(deltaTime);
        if (!isInteractive() && (canvasTexture != null || backgroundTexture != null)) {
            // Releases the textures while the editor is not shown; the dirty flags rebuild them.
            if (canvasTexture != null) canvasTexture.dispose();
            if (canvasPixmap != null) canvasPixmap.dispose();
            if (customIcon != null) customIcon.dispose();
            if (glowTexture != null) glowTexture.dispose();
            if (inGamePanel != null) inGamePanel.dispose();
            if (shadowTexture != null) shadowTexture.dispose();
            if (backgroundTexture != null) backgroundTexture.dispose();
            if (maskPixmap != null) maskPixmap.dispose();
            if (swatchTexture != null) swatchTexture.dispose();
            canvasTexture = null;
            canvasPixmap = null;
            customIcon = null;
            glowTexture = null;
            inGamePanel = null;
            shadowTexture = null;
            backgroundTexture = null;
            maskPixmap = null;
            swatchTexture = null;
            // The pixel buffer and the pattern references are cleared along with the textures.
            pixelBuffer = null;
            activeArea = null;
            hoverPattern = null;
            currentPart = null;
            needsRedraw = true;
            dirtyPalette = true;
            dirtyTools = true;
        }
    }

    /**
     * Rebuilds the flag textures that are out of date, then draws the editor panels.
     */
    public final void render(SpriteBatch sb) {
        UiPainter.Rect r = bounds;
        if (!isInteractive()) return;

        // The frame delta is capped at 0.1 s so one long frame cannot overshoot; 0.016 s is used
        // when graphics is missing.
        float delta = Math.min(0.1f, AppSupport.graphics != null ? AppSupport.graphics.getDeltaTime() : 0.016f);
        float target = currentValues[editMode];
        if (dragMode != 9) {
            float prev = currentHsv[editMode];
            // Eases the shown value toward its target by delta * 16 of the remaining gap, about a
            // quarter per frame at 60 fps; the value is held while dragMode is 9.
            currentHsv[editMode] = prev + (target - prev) * Math.min(1f, delta * 16f);
        }
        // Snaps to the target once within 0.5 so the easing ends instead of creeping on; this also
        // applies in drag mode 9.
        if (Math.abs(target - currentHsv[editMode]) < 0.5f) currentHsv[editMode] = target;

        // Layout must run before any rebuild, because the sizes of canvasRect, edgeSlot and
        // bottomBox set the pixmap sizes.
        layoutComponents();
        if (needsRedraw) {
            needsRedraw = false;
            canReset = currentState.isCustomized();
            // The canvas pixmap is at least 16 x 10, so a collapsed layout still yields a valid
            // image; it is recreated only when its size changes.
            int canvasW = Math.max(16, canvasRect.width), canvasH = Math.max(10, canvasRect.height);
            if (canvasPixmap == null || canvasPixmap.getWidth() != canvasW
                    || canvasPixmap.getHeight() != canvasH) {
                if (canvasTexture != null) canvasTexture.dispose();
                if (canvasPixmap != null) canvasPixmap.dispose();
                canvasPixmap = new Pixmap(canvasW, canvasH,
                        Pixmap.Format.RGBA8888);
                canvasTexture = new Texture(new PixmapTextureData(canvasPixmap,
                        null, false, false, true));
                canvasTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
            int[] composedPixels = mainRenderer.composeFlag(currentState, emptyCallback,
                    canvasW, canvasH);
            FlagRasterizer.writePixels(composedPixels, canvasPixmap);
            uploadPixmap(canvasTexture, canvasPixmap);
            // Keeps the composed pixels and their size for later reads without rasterising again.
            this.pixelBuffer = composedPixels;
            this.previewWidth = canvasW;
            this.previewHeight = canvasH;

            // The edge and bottom previews are redrawn with their own renderers and skipped when
            // their slot has zero width.
            if (edgeSlot.width > 0) {
                glowTexture = ensurePixmap(glowTexture, edgeSlot.width, edgeSlot.height);
                customIcon = ensureTexture(customIcon, glowTexture,
                        glowRenderer.composeFlag(currentState, emptyCallback,
                                glowTexture.getWidth(), glowTexture.getHeight()));
            }
            if (bottomBox.width > 0) {
                shadowTexture = ensurePixmap(shadowTexture, bottomBox.width, bottomBox.height);
                inGamePanel = ensureTexture(inGamePanel, shadowTexture,
                        shadowRenderer.composeFlag(currentState, emptyCallback,
                                shadowTexture.getWidth(), shadowTexture.getHeight()));
            }
        }

        // Render flag previews into the 864 x 470 preview atlas.
        if (dirtyPalette || dirtyTools) {
            boolean changed = false;
            // Building the atlas for the first time forces every preview and an upload.
            if (maskPixmap == null) {
                maskPixmap = new Pixmap(864, 470,
                        Pixmap.Format.RGBA8888);
                maskPixmap.setBlending(Pixmap.Blending.None);

                swatchTexture = new Pixmap(144, 94,
                        Pixmap.Format.RGBA8888);
                changed = dirtyPalette = dirtyTools = true;
            }

            boolean colorsChanged = false;
            for (int i = 0; i < 4; i++)
                if (lastColors[i] != currentState.colors[i]) colorsChanged = true;
            // While the picker is dragged, the 22 pattern previews are not rebuilt on each move;
            // dirtyPalette stays set so they are rebuilt after release.
            boolean wheelDragging = dragMode == 6 || dragMode == 7;
            // Operator precedence groups this as (dirty, colours changed and not dragging) or no
            // background texture yet.
            if (dirtyPalette && colorsChanged && !wheelDragging || backgroundTexture == null) {
                changed = true;
                System.arraycopy(this.currentState.colors, 0, this.lastColors, 0, 4);
                // colorState is reused, so its layers, mask and style are reset and each of slots
                // 0 to 21 shows only pattern i in the current four colours.
                colorState.layers.clear();
                colorState.mask = null;
                colorState.kind = 0;
                System.arraycopy(this.currentState.colors, 0, colorState.colors, 0, 4);
                for (int i = 0; i < 22; i++) {
                    colorState.variant = i;
                    storePreview(i, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                            144, 94));
                }
            }
            if (!wheelDragging) dirtyPalette = false;
            if (dirtyTools) {
                changed = true;
                dirtyTools = false;
                // Slots 22 to 24 show the current pattern in styles 1, 2 and 3, slot 24 with
                // hoverPattern as its image, and slot 25 shows the base flag when there is one.
                // The image is reset to null afterwards so later previews don't inherit it.
                colorState.variant = currentState.variant;
                colorState.kind = 1;
                storePreview(22, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.kind = 2;
                storePreview(23, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.kind = 3;
                colorState.parent = hoverPattern;
                storePreview(24, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.parent = null;
                if (baseFlag != null)
                    storePreview(25, this.panelRenderer.composeFlag(baseFlag,
                            this.emptyCallback, 144, 94));
            }
            // The atlas texture is created once; after that it is re-uploaded only when a preview
            // changed.
            if (this.backgroundTexture == null) {
                backgroundTexture = new Texture(
                        new PixmapTextureData(maskPixmap, null, false, false, true));
                backgroundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            } else if (changed) uploadPixmap(backgroundTexture, maskPixmap);
        }
        // Tooltip state is reset before the panels draw, and drawing code calls setTooltip to fill
        // it.
        if (active) UiDraw.resetHover();
        tooltipOwner = 0;
        hexText = null;

        sb.setColor(0, 0, 0, background.alpha() * 0.62F);
        ImageManager.getImage(ImageAssets.pixelImage)
                .draw(sb, 0, 0, UiDraw.width, UiDraw.height);
        sb.setColor(Color.WHITE);
        background.begin(sb);
        // The nested finally blocks keep pushBounds with popBounds and begin with end paired, even
        // if a draw step throws.
        try {
            background.pushBounds(sb, r.x, r.y, r.width, r.height);
            try {
                UiDraw.drawPanel(sb, r.x, r.y, r.width, r.height);
                drawTitleBar(sb);
                drawCanvas(sb);
                drawLayerStack(sb);
                drawTabs(sb);
                drawSidebar(sb);
            } finally {
                background.popBounds(sb);
            }
        } finally {
            background.end(sb);
        }
        // Shows the tooltip only if a draw step set hexText this frame and the flag panel is
        // hidden, offset from the pointer by a scaled 14 and 22.
        if (hexText != null && active && !flagPanel.visible) {
            Tooltip.showAt(sb, hexText, mouseX + UiDraw.scale(14), mouseY + UiDraw.scale(22));
        }
        // The flag panel draws last, so it sits above the editor.
        if (flagPanel.visible) flagPanel.draw(sb);

        sb.setColor(Color.WHITE);
    }

    /*
     * Draws the flag editor's left-hand selector and its layer strip each frame, and keeps a small
     * cache of wrapped message lines. drawSelector paints the start-option tiles, the 22 pattern
     * tiles, the colour swatches and the optional map-colour row, all read from currentState.
     * drawLayerStack paints a row of cells described by layerCells and layerKinds, plus a count label
     * and two preview images. Both methods rely on rectangles and counts held in the fields, so those
     * must be filled before drawing. Every control gets an id from packPair, and the same id is used
     * for the hover check and the tooltip.
     */

    public int startOptionCount;
    public Texture customIcon;
    public Texture inGamePanel;
    public int panelWidth;
    public int panelHeight;
    public float startAnimation;
    public int scrollY;
    public int columnCount;
    public int bonus;
    public String lastWrapText;
    public int lastWrapWidth;
    public int listRowCount;
    /**
     * These starting values use -1 or Integer.MIN_VALUE to mean "none yet", so the first real
     * value always differs from them.
     */
    public int pressedIndex = -1;
    public int listScrollRow = -1;
    public float dragOffset = -1.0F;
    public int mouseY = Integer.MIN_VALUE;
    public final UiPainter.Rect backwardRect = new UiPainter.Rect();
    public final UiPainter.Rect closeButton = new UiPainter.Rect();
    public final int[] startOptionIds = new int[4];
    public final UiPainter.Rect brushRect = new UiPainter.Rect();
    public final UiPainter.Rect eraserRect = new UiPainter.Rect();
    public int countryColorY = -1;
    public String pendingTitle = "";
    /**
     * Starting at Integer.MIN_VALUE forces drawLayerStack to build pendingTitle on the first frame
     * that shows the count.
     */
    public int lastScore = Integer.MIN_VALUE;

    /**
     * Only the first startOptionCount entries of hueRects and startOptionIds are read, and only
     * the first colorCount colour boxes. A larger count than the arrays hold would overrun them.
     */
    public final void drawSelector(SpriteBatch batch) {
        UiPainter.Rect paneRect = this.alphaSlot;

        for (int i = 0; i < startOptionCount; i++) {
            UiPainter.Rect slot = this.hueRects[i];
            int option = startOptionIds[i];
            int startId = packPair(8, option);
            boolean selected;
            float pulse;

            // A start tile is marked selected when currentState.kind matches its option: option 0
            // goes with kind 1 and option 1 with kind 2. Option 2 also needs kind 3 and the same
            // parent object as currentPart, compared by reference. Option 3 is never marked.
            if ((option == 0 && this.currentState.kind == 1) || (option == 1 && this.currentState.kind == 2)) {
                selected = true;
            } else if (option == 2) {
                selected = this.currentState.kind == 3 && this.currentPart != null && this.currentState.parent == this.currentPart;
            } else {
                selected = false;
            }

            UiPainter.drawPanel(batch, slot, selected, this.isFlagSelected(startId));
            int pad = UiDraw.dp(5);
            int previewW = slot.width - pad * 2;
            // The preview height comes from the padded width through a fixed ratio, so every start
            // tile keeps the same aspect whatever the slot width.
            int previewH = Math.round((float) previewW / 1.5238096F);
            int px = slot.x + pad;
            int py = slot.y + pad;

            // When option 2 has no currentPart there is nothing to preview, so a filled box with a
            // centred icon is drawn instead.
            if (option == 2 && this.currentPart == null) {
                tintColor.set(UiDraw.baseColor);
                UiPainter.fillRect(batch, px, py, previewW, previewH, tintColor);
                int bulbSize = Math.min(previewW, previewH) * 3 / 4;
                // While picking, the icon's alpha pulses as 0.45 plus 0.35 times a sine of the
                // clock over 180 ms, so it swings between 0.10 and 0.80 about every 1.13 seconds.
                // Otherwise the alpha stays at full.
                pulse = picking ? (float) Math.sin(System.currentTimeMillis() / 180.0) * 0.35F + 0.45F : 1.0F;
                tintColor.set(UiDraw.glowColor);
                tintColor.a *= pulse;
                TextureRegion bulbTex = IconAtlas.getDigit(9);
                UiPainter.drawRegionTexture(
                        batch,
                        bulbTex,
                        Align.axisOffset(previewW, bulbSize, 2, px),
                        Align.axisOffset(previewH, bulbSize, 2, py),
                        bulbSize,
                        bulbSize,
                        tintColor
                );
            } else {
                // Start options use preview indices from 22 on, right after the 22 pattern tiles
                // (0 to 21). drawSelectionCell relies on the same mapping.
                this.drawTilePreview(batch, option + 22, px, py, previewW, previewH);
            }

            if (selected) {
                UiPainter.drawBadge(batch, slot.maxX() - UiDraw.dp(3), slot.y + UiDraw.dp(3));
            }

            String name = LanguageManager.translate(flagStartNames[option]);
            if (UiDraw.font != null) {
                // The name is cut to the slot width minus 6 dp before it is centred, so the
                // computed x stays inside the slot. It is set on a baseline in the band between
                // the preview's bottom and the slot's bottom.
                name = UiDraw.fitText(UiDraw.font, name, slot.width - UiDraw.dp(6));
                UiDraw.drawText(
                        slot.x + (slot.width - UiPainter.measureText(UiDraw.font, name)) / 2,
                        UiDraw.baselineY(UiDraw.font, py + previewH, slot.maxY() - (py + previewH)),
                        UiDraw.textColor,
                        batch,
                        name
                );
            }

            this.setTooltip(startId, LanguageManager.translate(flagStartTips[option]));
        }

        // The photo message appears only when hasPhoto is set and at least one start tile exists,
        // because its rows are placed under hueRects[0]. A null pendingName gives the failure
        // text.
        if (hasPhoto && startOptionCount > 0 && UiDraw.font != null) {
            UiPainter.Rect tooltip = this.hueRects[0];
            String label = this.pendingName == null ? LanguageManager.translate("flag_editor_photo_failed") : LanguageManager.format("flag_editor_photo_format", this.pendingName);
            // wrapText fills emptyMessages and sets listRowCount, and the loop below draws exactly
            // that many rows. Its cache keeps this cheap when the text and width are the same each
            // frame.
            this.wrapText(paneRect.width - UiDraw.dp(12), label);
            for (int i = 0; i < listRowCount; i++) {
                UiDraw.drawText(paneRect.x, tooltip.maxY() + UiDraw.dp(4) + UiPainter.lineHeightSmall() * i, UiPainter.red, batch, this.emptyMessages[i]);
            }
        }

        for (int i = 0; i < 22; i++) {
            UiPainter.Rect slot = this.gridRects[i];
            // Pattern tiles outside the vertical span of paneRect are skipped, both drawing and
            // tooltip. This keeps scrolled-off tiles from being painted or hovered.
            if (slot.maxY() >= paneRect.y && slot.y <= paneRect.maxY()) {
                int gridId = packPair(9, i);
                // A pattern tile is selected only for kind 0, with variant equal to the tile
                // index.
                boolean selected = this.currentState.kind == 0 && this.currentState.variant == i;
                UiPainter.drawPanel(batch, slot, selected, this.isFlagSelected(gridId));
                int pad = UiDraw.dp(4);
                this.drawTilePreview(batch, i, slot.x + pad, slot.y + pad, slot.width - pad * 2, slot.height - pad * 2);
                if (selected) {
                    UiPainter.drawBadge(batch, slot.maxX() - UiDraw.dp(2), slot.y + UiDraw.dp(2));
                }

                String label;
                // Cases 1 to 21 give each pattern tile its own tooltip key. Index 0 falls through
                // to the solid-pattern key.
                switch (i) {
                    case 1:
                        label = "flag_pattern_bicolor_h";
                        break;
                    case 2:
                        label = "flag_pattern_tricolor_h";
                        break;
                    case 3:
                        label = "flag_pattern_bicolor_v";
                        break;
                    case 4:
                        label = "flag_pattern_tricolor_v";
                        break;
                    case 5:
                        label = "flag_pattern_triband_wide";
                        break;
                    case 6:
                        label = "flag_pattern_pale";
                        break;
                    case 7:
                        label = "flag_pattern_stripes";
                        break;
                    case 8:
                        label = "flag_pattern_nordic";
                        break;
                    case 9:
                        label = "flag_pattern_nordic_bordered";
                        break;
                    case 10:
                        label = "flag_pattern_cross";
                        break;
                    case 11:
                        label = "flag_pattern_saltire";
                        break;
                    case 12:
                        label = "flag_pattern_diagonal";
                        break;
                    case 13:
                        label = "flag_pattern_band_diagonal";
                        break;
                    case 14:
                        label = "flag_pattern_triangle";
                        break;
                    case 15:
                        label = "flag_pattern_triangle_tricolor";
                        break;
                    case 16:
                        label = "flag_pattern_hoist_band";
                        break;
                    case 17:
                        label = "flag_pattern_canton";
                        break;
                    case 18:
                        label = "flag_pattern_quartered";
                        break;
                    case 19:
                        label = "flag_pattern_border";
                        break;
                    case 20:
                        label = "flag_pattern_zigzag";
                        break;
                    case 21:
                        label = "flag_pattern_rays";
                        break;
                    default:
                        label = "flag_pattern_solid";
                }

                this.setTooltip(gridId, LanguageManager.translate(label));
            }
        }

        for (int i = 0; i < colorCount; i++) {
            UiPainter.Rect slot = this.colorBoxes[i];
            int colorId = packPair(10, i);
            // Swatch i is shown active when activeButton equals i, so the colour swatches take
            // activeButton values 0 to 3.
            UiPainter.drawAvatar(
                    batch,
                    slot,
                    this.currentState.colors[i],
                    activeButton == i,
                    this.isFlagSelected(colorId)
            );
            this.setTooltip(colorId, this.colorNames[i]);
        }

        // The map-colour row needs both hasMapColor and a non-negative countryColorY. A layout
        // that leaves countryColorY at -1 hides the row.
        if (hasMapColor && countryColorY >= 0) {
            int mapColorId = packPair(29, 0);
            UiPainter.drawAvatar(
                    batch,
                    this.brushRect,
                    this.currentState.seed,
                    activeButton == 7,
                    this.isFlagSelected(mapColorId)
            );
            if (UiDraw.font != null) {
                int textX = this.brushRect.maxX() + UiDraw.dp(10);
                // The label starts 10 dp right of the swatch and is cut to the width that
                // clampedIndex gives from eraserRect.x and textX, so it does not run into the
                // button drawn in eraserRect.
                UiDraw.drawText(textX, UiDraw.baselineY(UiDraw.font, this.brushRect.y, this.brushRect.height), UiDraw.textColor, batch, UiDraw.fitText(UiDraw.font, LanguageManager.translate("flag_editor_map_color"), MathUtil.clampedIndex(8, this.eraserRect.x, textX)));
            }

            int mapButtonId = packPair(30, 0);
            UiPainter.drawSlider(
                    batch,
                    this.eraserRect,
                    LanguageManager.translate("flag_editor_map_from_flag"),
                    null,
                    UiDraw.textColor,
                    true,
                    false,
                    this.isFlagSelected(mapButtonId),
                    this.isToolActive(mapButtonId)
            );
            this.setTooltip(mapColorId, LanguageManager.translate("flag_editor_map_color_tt"));
            this.setTooltip(mapButtonId, LanguageManager.translate("flag_editor_map_from_flag_tt"));
        }

        // drawEditor runs last, after all selector content, so whatever it paints lands on top.
        if (layoutDirty) {
            drawEditor(batch);
        }
    }

    /**
     * Picks the preview index for the current state so the base layer cell matches the selected
     * tile: kind 1 gives 22 and kind 2 gives 23. Kind 3 gives 24 only when its parent is
     * currentPart, otherwise 22. Any other kind uses the pattern variant.
     */
    public final void drawSelectionCell(SpriteBatch batch, int x, int y, int w, int h) {
        switch (this.currentState.kind) {
            case 1:
                this.drawTilePreview(batch, 22, x, y, w, h);
                break;
            case 2:
                this.drawTilePreview(batch, 23, x, y, w, h);
                break;
            case 3:
                this.drawTilePreview(batch, this.currentState.parent == this.currentPart ? 24 : 22, x, y, w, h);
                break;
            default:
                this.drawTilePreview(batch, this.currentState.variant, x, y, w, h);
                break;
        }
    }

    public final void drawLayerStack(SpriteBatch batch) {
        int gap = UiDraw.dp(16);
        int pad = UiDraw.dp(22);
        UiPainter.Rect buttonRect = this.closeButton;
        // The icon size comes from the button height with the two dp values passed to
        // clampDifferenceAlt. Its x is taken from bonus, and its bounds are then saved in
        // colorSwatchArea.
        int iconSize = LayoutMath.clampDifferenceAlt(18, buttonRect.height, pad, gap);
        UiPainter.drawRegionTexture(
                batch,
                IconAtlas.getDigit(13),
                this.bonus,
                Align.axisOffset(buttonRect.height, iconSize, 2, buttonRect.y),
                iconSize,
                iconSize,
                UiDraw.accentTextColor
        );
        this.colorSwatchArea.set(this.bonus, buttonRect.y, iconSize, buttonRect.height);

        // Only the first layerCount2 entries of layerCells and layerKinds are drawn. Kind 0 is the
        // base cell, kind 255 is the paint cell, and any other kind k shows currentState.layers
        // entry k - 1.
        UiDraw.beginOverlay();
        for (int i = 0; i < this.layerCount2; i++) {
            UiPainter.Rect itemArea = this.layerCells[i];
            int kind = this.layerKinds[i];
            int cellId = packPair(32, kind);
            // Each cell type is selected under its own editMode: 0 for the base, 2 for paint, and
            // 1 for layers. A layer also needs selectedIndex equal to kind - 1, so kind 3 is
            // selected when selectedIndex is 2.
            boolean selected = kind == 0 ? this.editMode == 0 : (kind == 255 ? this.editMode == 2 : this.editMode == 1 && this.selectedIndex == kind - 1);
            UiPainter.drawPanel(batch, itemArea, selected, this.isFlagSelected(cellId));
            int inset = UiDraw.dp(5);

            if (kind == 0) {
                this.drawSelectionCell(batch, itemArea.x + inset, itemArea.y + inset, itemArea.width - inset * 2, itemArea.height - inset * 2);
                this.setTooltip(cellId, LanguageManager.translate("flag_editor_layer_base_tt"));
            } else if (kind == 255) {
                int ringSize = Math.min(itemArea.width, itemArea.height) - inset * 2 - UiDraw.dp(4);
                UiPainter.drawTextureRegion(
                        batch,
                        ImageAssets.ringTexture,
                        itemArea.x + itemArea.width / 2 - ringSize / 2,
                        itemArea.y + itemArea.height / 2 - ringSize / 2,
                        ringSize,
                        UiDraw.textColor
                );
                this.setTooltip(cellId, LanguageManager.translate("flag_editor_layer_paint_tt"));
            } else {
                SkinState.Layer layer = this.currentState.layers.get(kind - 1);
                // A light layer colour (luminance above 0.55) gets the dark backdrop, and any
                // other gets cream, so the symbol stays visible against it.
                boolean dark = SkinState.luminance(layer.index) > 0.55f;
                UiPainter.fillRect(
                        batch,
                        itemArea.x + inset,
                        itemArea.y + inset,
                        itemArea.width - inset * 2,
                        itemArea.height - inset * 2,
                        dark ? UiPainter.dark : UiPainter.cream
                );
                int symbolSize = Math.min(itemArea.width, itemArea.height) - inset * 2 - UiDraw.dp(4);
                layerColor.set(layer.index);
                // Alpha is forced to 1 after copying the layer colour, so the symbol is always
                // drawn opaque whatever alpha layer.index carries.
                layerColor.a = 1f;
                int type = layer.type;
                int size = layer.size;
                IconAtlas.loadAtlas();
                // pick the icon of the same symbol type whose size is closest
                int bestDistance = Integer.MAX_VALUE;
                int bestIndex = 0;
                // The strict less-than keeps the first of equally close sizes. With sizes 8 and 12
                // and a layer size of 10, both are 2 away and the earlier definition wins. If no
                // definition has the layer's type, index 0 is used.
                for (int s = 0; s < 23; s++) {
                    int[] definition = FlagSymbols.symbolTable[s];
                    if (definition[0] == type) {
                        int distance = Math.abs(definition[1] - size);
                        if (distance < bestDistance) {
                            bestIndex = s;
                            bestDistance = distance;
                        }
                    }
                }
                TextureRegion icon = IconAtlas.icons[bestIndex];
                UiPainter.drawRegionTexture(
                        batch,
                        icon,
                        itemArea.x + itemArea.width / 2 - symbolSize / 2,
                        itemArea.y + itemArea.height / 2 - symbolSize / 2,
                        symbolSize,
                        symbolSize,
                        layerColor
                );
                this.setTooltip(cellId, LanguageManager.translate(FlagSymbols.symbolResourceName(layer.type, layer.size)));
            }
        }

        if (columnCount > 0 && layerCount2 > 0 && UiDraw.font != null) {
            // The count label goes after the last cell, stepping back one cell when that last cell
            // is the paint cell (kind 255) and another cell exists.
            UiPainter.Rect lastReable = this.layerCells[layerCount2 - 1 - (this.layerKinds[layerCount2 - 1] == 255 && layerCount2 > 1 ? 1 : 0)];
            // pendingTitle is rebuilt only when columnCount changes, so the same string is reused
            // frame after frame with no new concatenation.
            if (columnCount != lastScore) {
                lastScore = columnCount;
                pendingTitle = "+" + columnCount;
            }

            UiDraw.drawText(lastReable.maxX() + UiDraw.dp(10), UiDraw.baselineY(UiDraw.font, this.closeButton.y, this.closeButton.height), UiDraw.accentTextColor, batch, pendingTitle);
        }

        if (UiDraw.font != null) {
            String inGameText = LanguageManager.translate("flag_editor_in_game");
            int textWidth = UiPainter.measureText(UiDraw.font, inGameText);
            int textX = MathUtil.clampedIndex(12, this.bottomBox.x, textWidth);
            UiDraw.drawText(textX, UiDraw.baselineY(UiDraw.font, this.closeButton.y, this.closeButton.height), UiDraw.accentTextColor, batch, inGameText);
        }

        // The in-game panel and the custom icon previews are drawn after the cells and labels,
        // into bottomBox and edgeSlot.
        this.drawTexturePreview(batch, this.inGamePanel, this.bottomBox);
        this.drawTexturePreview(batch, this.customIcon, this.edgeSlot);
    }

    /**
     * Greedy word wrap into emptyMessages, at most three rows. The row count is left in
     * listRowCount, and the result is cached on the text and width together.
     */
    public final void wrapText(int width, String value) {
        // Null is treated as an empty string, so the cache compare and split below never see null.
        value = value == null ? "" : value;
        if (value.equals(this.lastWrapText) && width == this.lastWrapWidth) {
            return;
        }
        this.lastWrapText = value;
        this.lastWrapWidth = width;
        // The row count is reset before the font check, so with no font the caller draws zero
        // rows, and the same text and width still hit the cache next time.
        this.listRowCount = 0;
        if (UiDraw.font == null) {
            return;
        }
        String[] words = value.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length && this.listRowCount < this.emptyMessages.length; i++) {
            String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            // A word starts a new row only if adding it overflows and the current row is not
            // empty. A single word wider than width stays on a row by itself here.
            if (UiPainter.measureText(UiDraw.font, candidate) > width && line.length() != 0) {
                this.emptyMessages[this.listRowCount++] = line.toString();
                line.setLength(0);
                line.append(words[i]);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Leftover text becomes a new row, cut to width, when a row is still free. If all rows are
        // used it is joined onto the last row and cut. With two words per row, "a b c d e f g h"
        // gives rows "a b", "c d", "e f"; the loop stops holding "g", so the last row becomes "e f
        // g" cut to width, and "h" is never read.
        if (line.length() > 0 && this.listRowCount < this.emptyMessages.length) {
            this.emptyMessages[this.listRowCount++] = UiDraw.fitText(UiDraw.font, line.toString(), width);
        } else if (line.length() > 0 && this.listRowCount == this.emptyMessages.length) {
            this.emptyMessages[this.listRowCount - 1] = UiDraw.fitText(UiDraw.font, this.emptyMessages[this.listRowCount - 1] + " " + line, width);
        }
    }

    /*
     * Draws a full-screen flag editor panel whose state lives in public fields: layout rectangles,
     * per-tab scroll offsets, undo and redo stacks of SkinState, and brush settings. drawTitleBar,
     * drawTabs and drawEditor each paint one band of the screen from rectangles that must already hold
     * their layout. drawTabs clips the active tab page to alphaSlot and chooses drawSelector,
     * drawEditor2 or drawToolPanel by editMode. Each interactive control gets a code from packPair,
     * and that one code drives its hover and active look through isFlagSelected and isToolActive and
     * its tooltip through setTooltip.
     */

    /** Full-screen flag editor. */
    public Texture canvasTexture;
    public int pointerX;
    public int pointerY;
    public float scrollVelocity;
    public float scrollStart;
    public float dragStartX;
    public int pressedCode;
    public float dragLastX;
    public float dragLastY;
    public int brushSize5;
    public int brushRowY;
    public int dragIndex;
    public String prevTitle;
    public int contentHeight;
    public int activeHandle = -1;
    public float dragRatio = -1.0F;
    public final Rect tabBarRect = new Rect();
    public final Rect sectionRect = new Rect();
    public final Rect detailRect = new Rect();

    public final int[] workBuffer = new int[200];
    public String brushSizeText = "";
    public long lastEventTime = -1L;

    /** Draws a round marker with a dark outline at the given point, larger when selected. */
    public final void drawColorDot(SpriteBatch batch, float x, float y, boolean selected) {
        // The selected marker uses a radius of 8.5 scaled units against 7, and is drawn as three
        // stacked circles: a dark ring 2 units wider, a white disc and a gold centre at 42% of the
        // radius.
        float radius = UiDraw.scale(selected ? 8.5f : 7f);
        this.tintColor.set(0f, 0f, 0f, 0.6f);
        UiPainter.drawCircle(x, y, radius + UiDraw.scale(2f), tintColor, batch);
        UiPainter.drawCircle(x, y, radius, Color.WHITE, batch);
        UiPainter.drawCircle(x, y, radius * 0.42f, UiPainter.gold, batch);
    }

    /** Draws the header with the close button, the flag preview and the title. */
    public final void drawTitleBar(SpriteBatch batch) {
        Rect titleBar = backwardRect;
        UiPainter.fillRect(batch, titleBar.x, titleBar.y, titleBar.width, titleBar.height, UiDraw.panelColor);
        // A 3 dp gold line just below the header, starting at maxY.
        UiPainter.fillRect(batch, titleBar.x, titleBar.maxY(), titleBar.width, UiDraw.dp(3), UiPainter.gold);
        int closeCode = packPair(1, 0);
        boolean closeHover = isFlagSelected(closeCode);
        if (closeHover) {
            tintColor.set(1f, 1f, 1f, 0.16f);
            UiPainter.fillRect(batch, deleteRect.x, deleteRect.y, deleteRect.width, deleteRect.height, tintColor);
        }
        // The close icon takes two thirds of the button width but never less than 18 dp, and is
        // centred in the button.
        int closeSize = Math.max(UiDraw.dp(18), deleteRect.width * 2 / 3);
        UiPainter.drawIconFrame(batch, ImageAssets.closeIcon, Align.alignOffset(deleteRect.width, closeSize, 2, deleteRect.x), Align.alignOffset(deleteRect.height, closeSize, 2, deleteRect.y), closeSize, UiDraw.iconFrameColor);
        setTooltip(closeCode, LanguageManager.translate("flag_editor_close_tt"));

        // Preview height follows the large line height, capped at the bar height less 18 dp and
        // never below 18 dp; its width is that height times a fixed factor.
        int logoSize = Math.max(UiDraw.dp(18), Math.min(titleBar.height - UiDraw.dp(18), UiPainter.lineHeightLarge()));
        int logoW = Math.round(logoSize * 1.5238096f);
        int logoX = titleBar.x + UiDraw.dp(16);
        int logoY = Align.alignOffset(titleBar.height, logoSize, 2, titleBar.y);
        tintColor.set(UiPainter.gold.r, UiPainter.gold.g, UiPainter.gold.b, 0.6f);
        // A translucent gold frame one dp larger on every side, drawn before the image so the
        // image covers its middle.
        UiPainter.fillRect(batch, logoX - UiDraw.dp(1), logoY - UiDraw.dp(1), logoW + UiDraw.dp(2), logoSize + UiDraw.dp(2), tintColor);
        // customIcon takes priority over canvasTexture when both exist.
        UiPainter.drawTextureRegion(batch, customIcon != null ? customIcon : canvasTexture, logoX, logoY, logoW, logoSize);

        BitmapFont font = UiDraw.titleFont != null ? UiDraw.titleFont : UiDraw.smallFont;
        if (font == null) {
            // Without any font the title and subtitle are skipped, but the close button and
            // preview are already drawn.
            return;
        }
        int titleY = UiDraw.baselineY(font, titleBar.y, titleBar.height);
        int textX = logoX + logoW + UiDraw.dp(14);
        int rightEdge = deleteRect.x - UiDraw.dp(16);
        String title = prevTitle != null ? prevTitle : LanguageManager.translate("flag_editor_title");
        String rightText = subtitle;
        int separatorGap = UiDraw.dp(26);
        int available = Math.max(UiDraw.dp(40), rightEdge - textX);
        float rightTarget = UiDraw.dp(90);
        // The subtitle is kept at up to 90 dp even when the title is long. With dp equal to 1,
        // available 300, a title 250 wide, gap 26 and subtitle 120: min(120, 90) = 90 beats 300 -
        // 250 - 26 = 24, so the subtitle gets 90.
        int rightWidth = Math.max(Math.min(UiPainter.measureText(font, rightText), (int) rightTarget), available - UiPainter.measureText(font, title) - separatorGap);
        String pageTitle = UiDraw.truncate(font, rightText, rightWidth);
        // The title then gets what is left, at least 40 dp: in that example max(40, 300 - 90 - 26)
        // = 184.
        available = Math.max(UiDraw.dp(40), available - UiPainter.measureText(font, pageTitle) - separatorGap);
        title = UiDraw.truncate(font, title, available);
        UiDraw.drawTextPlain(textX, titleY, UiPainter.gold, batch, title);
        textX += UiPainter.measureText(font, title);
        // The separator is centred in the gap between title and subtitle.
        int separatorX = textX + separatorGap / 2 - Math.max(1, UiDraw.dp(1));
        UiPainter.fillRect(batch, separatorX, titleBar.y + titleBar.height / 4, Math.max(1, UiDraw.dp(2)), titleBar.height / 2, UiPainter.gold);
        textX += separatorGap;
        UiDraw.drawTextPlain(textX, titleY, Color.WHITE, batch, pageTitle);
    }

    /** Draws the tab bar, then the section labels and the active tab page clipped to the list area, then its scroll bar. */
    public final void drawTabs(SpriteBatch batch) {
        // The divider runs along the bottom of the tab row, placed one pixel up from the first tab
        // box's maxY.
        UiPainter.fillRect(batch, tabBarRect.x, rowBoxes[0].maxY() - Math.max(1, UiDraw.dp(1)), tabBarRect.width, Math.max(1, UiDraw.dp(1)), UiDraw.dividerColor);
        for (int row = 0; row < 3; row++) {
            int rowCode = packPair(7, row);
            boolean selected = editMode == row;
            if (selected) {
                UiPainter.fillRect(batch, rowBoxes[row].x, rowBoxes[row].y, rowBoxes[row].width, rowBoxes[row].height, UiDraw.selectedColor);
            } else if (isFlagSelected(rowCode)) {
                UiPainter.fillRect(batch, rowBoxes[row].x, rowBoxes[row].y, rowBoxes[row].width, rowBoxes[row].height, UiDraw.hoverColor);
            }
            Color tabText = selected ? UiDraw.textColor : UiDraw.inactiveColor;
            int tabIconAndGap = UiDraw.dp(14);
            int tabPadding = UiDraw.dp(20);
            int tabIcon = LayoutMath.clampDifferenceAlt(18, rowBoxes[row].height, tabPadding, tabIconAndGap);
            String tabLabel = LanguageManager.translate(TAB_NAMES[row]);
            int remainingWidth = MathUtil.fitSize(18, rowBoxes[row].width, tabIcon);
            int tabTextWidth = remainingWidth - UiDraw.dp(8);
            String shownTabLabel = UiDraw.truncate(UiDraw.smallFont, tabLabel, Math.max(UiDraw.dp(10), tabTextWidth));
            // Tabs narrower than 28 dp of text room show only the icon; the full untruncated label
            // then goes into the tooltip below.
            boolean showTabText = tabTextWidth >= UiDraw.dp(28);
            int tabTextGap = showTabText
                            ? UiDraw.dp(8) + UiPainter.measureText(UiDraw.smallFont, shownTabLabel)
                            : 0;
            int tabContentWidth = tabIcon + tabTextGap;
            // Icon and label are centred as one block, and the icon is raised to leave room for
            // the 3 dp underline of the selected tab.
            int iconX = Align.alignOffset(rowBoxes[row].width, tabContentWidth, 2, rowBoxes[row].x);
            int iconY = rowBoxes[row].y + (rowBoxes[row].height - UiDraw.dp(3) - tabIcon) / 2;
            if (row == 0) {
                UiPainter.drawRegionTexture(batch, IconAtlas.getDigit(11), iconX, iconY, tabIcon, tabIcon, tabText);
            } else if (row == 1) {
                // loadAtlas runs before icons is read, so the array is filled before it is
                // indexed.
                IconAtlas.loadAtlas();
                UiPainter.drawRegionTexture(batch, IconAtlas.icons[Math.max(0, Math.min(IconAtlas.icons.length - 1, 0))], iconX, iconY, tabIcon, tabIcon, tabText);
            } else {
                UiPainter.drawIconFrame(batch, ImageAssets.ringTexture, iconX, iconY, tabIcon, tabText);
            }
            if (showTabText && UiDraw.smallFont != null) {
                UiDraw.drawTextAt(iconX + tabIcon + UiDraw.dp(8), UiDraw.baselineY(UiDraw.smallFont, rowBoxes[row].y, rowBoxes[row].height - UiDraw.dp(3)), tabText, batch, shownTabLabel);
            }
            if (selected) {
                UiPainter.fillRect(batch, rowBoxes[row].x + UiDraw.dp(8), rowBoxes[row].maxY() - UiDraw.dp(3), rowBoxes[row].width - UiDraw.dp(16), UiDraw.dp(3), UiPainter.accent);
            }
            if (!showTabText) {
                setTooltip(rowCode, tabLabel);
            }
        }
        // Flushing first makes everything already batched draw without the clip; the flush in
        // finally draws the clipped page before the scissor test is switched off, even if a draw
        // call throws.
        batch.flush();
        // 3089 is GL_SCISSOR_TEST
        Budget.gl.glEnable(3089);
        // OpenGL measures scissor y from the bottom of the viewport while alphaSlot is measured
        // from the top: with viewport 800, y 100 and height 500, the scissor starts at 800 - 100 -
        // 500 = 200.
        HdpiUtils.glScissor(
                alphaSlot.x,
                UiDraw.viewportHeight - alphaSlot.y - alphaSlot.height,
                alphaSlot.width,
                alphaSlot.height);
        try {
            for (int modeIndex = 0; modeIndex < cellCount; modeIndex++) {
                int modeY = buttonCodes[modeIndex];
                // A row is drawn only if its span from modeY to modeY + contentHeight overlaps the
                // list area; rows fully outside are skipped rather than left to the clip.
                if (contentHeight + modeY >= alphaSlot.y && modeY <= alphaSlot.maxY()) {
                    String modeLabel = LanguageManager.translate(cellLabelKeys[modeIndex]);
                    UiPainter.drawTruncatedText(alphaSlot.x, buttonCodes[modeIndex], alphaSlot.width - UiDraw.dp(12), contentHeight - UiDraw.dp(4), batch, modeLabel);
                }
            }
            if (editMode == 0) {
                drawSelector(batch);
            } else if (editMode == 1) {
                drawEditor2(batch);
            } else {
                drawToolPanel(batch);
            }
        } finally {
            batch.flush();
            Budget.gl.glDisable(3089);
        }
        // A range of zero or less means the page fits, so no scroll bar is drawn.
        float maxScroll = currentSliderRange();
        if (maxScroll <= 0f) {
            return;
        }
        int scrollbarX = alphaSlot.maxX() - UiDraw.dp(5);
        int maxTop = alphaSlot.height;
        // Thumb length is the visible fraction of the list times the track, at least 24 dp; the
        // long product avoids int overflow. For a 400 track and a 1600 content height: 400 * 400 /
        // 1600 = 100.
        int scrollbarY = Math.max(UiDraw.dp(24), (int) ((long) maxTop * maxTop / Math.max(1, maxValues[editMode])));
        int freeSpace = maxTop - scrollbarY;
        // The thumb offset moves through the track space it does not cover: with 300 free and this
        // tab scrolled halfway through its range, it sits 150 from the top.
        int scrollbarWidth = freeSpace > 0 ? Math.round(currentHsv[editMode] / maxScroll * freeSpace) : 0;
        UiPainter.fillRect(batch, scrollbarX, alphaSlot.y, UiDraw.dp(4), maxTop, UiDraw.dividerColor);
        UiPainter.fillRect(batch, scrollbarX, alphaSlot.y + scrollbarWidth, UiDraw.dp(4), scrollbarY, UiDraw.sliderColor);
    }

    /** Draws the paint tab: tools, brush size, cell size, brush color, palette and the clear button. */
    public final void drawToolPanel(SpriteBatch batch) {
        for (int tool = 0; tool < 4; tool++) {
            Rect toolButton = actionRects[tool];
            int toolCode = packPair(25, tool);
            // Only the picker uses an atlas icon; the other tools pass a texture, and the picker
            // passes -1 as its texture.
            TextureRegion toolIcon = tool == 3 ? IconAtlas.getDigit(3) : null;
            int texture = tool == 0 ? ImageAssets.ringTexture
                    : tool == 1 ? ImageAssets.arrowTexture
                    : tool == 2 ? ImageAssets.houseTexture
                    : -1;
            String toolName = LanguageManager.translate(TOOL_NAMES[tool]);
            UiPainter.drawListItem(batch, toolButton, toolName, toolIcon, texture, brushSize2 == tool, isFlagSelected(toolCode), isToolActive(toolCode));
            setTooltip(toolCode, LanguageManager.translate(TOOL_TOOLTIPS[tool]));
        }
        BitmapFont font = UiDraw.font;
        Rect[] opsBoxes = this.brushSwatchBoxes;
        int widthBox = brushBoxA.height;
        if (font != null) {
            String opsLabel = LanguageManager.translate("flag_editor_brush_size");
            // Labels are aligned to the rows of the size buttons: brushSize5 is the brush size
            // row's top and brushRowY the cell size row's top.
            UiDraw.drawText(alphaSlot.x, UiDraw.baselineY(UiDraw.font, brushSize5, widthBox), UiDraw.textColor, batch, opsLabel);
            UiDraw.drawText(alphaSlot.x, UiDraw.baselineY(UiDraw.font, brushRowY, opsBoxes[0].height), UiDraw.textColor, batch, LanguageManager.translate("flag_editor_cell_size"));
        }
        // Brush size only applies to the brush and eraser tools; for fill and picker both buttons
        // and the number are drawn disabled.
        boolean smallBrush = this.brushSize2 == 0 || this.brushSize2 == 1;
        int size = packPair(26, 0);
        int smallBox = packPair(26, 1);
        // Minus is enabled above size 1 and plus below 16, so the drawn buttons keep the size
        // within 1 to 16.
        UiPainter.drawSlider(batch, brushBoxA, null, null, UiDraw.textColor, smallBrush && this.brushSize3 > 1, false, isFlagSelected(size), isToolActive(size));
        UiPainter.drawCross(batch, brushBoxA, false, smallBrush && this.brushSize3 > 1 ? UiDraw.textColor : UiDraw.disabledColor);
        UiPainter.drawSlider(batch, brushBoxB, null, null, UiDraw.textColor, smallBrush && this.brushSize3 < 16, false, isFlagSelected(smallBox), isToolActive(smallBox));
        UiPainter.drawCross(batch, brushBoxB, true, smallBrush && this.brushSize3 < 16 ? UiDraw.textColor : UiDraw.disabledColor);
        UiPainter.fillRect(batch, brushBoxC.x, brushBoxC.y, brushBoxC.width, brushBoxC.height, UiDraw.selectedColor);
        // The number string is rebuilt only when the size changes, so a steady size reuses one
        // String across frames.
        if (this.brushSize3 != lastBrushSize) {
            lastBrushSize = this.brushSize3;
            brushSizeText = String.valueOf(this.brushSize3);
        }
        BitmapFont smallFont = UiDraw.smallFont;
        if (smallFont != null) {
            String numberText = brushSizeText;
            UiDraw.drawTextAt(brushBoxC.x + (brushBoxC.width - UiPainter.measureText(smallFont, numberText)) / 2, UiDraw.baselineY(UiDraw.smallFont, brushBoxC.y, brushBoxC.height), smallBrush ? UiDraw.textColor : UiDraw.disabledColor, batch, numberText);
        }
        for (int cell = 0; cell < 4; cell++) {
            int cellCode = packPair(27, cell);
            UiPainter.drawListItem(batch, opsBoxes[cell], CELL_SIZE_LABELS[cell], null, -1, brushAlpha == cell, isFlagSelected(cellCode), isToolActive(cellCode));
            setTooltip(cellCode, LanguageManager.translate("flag_editor_cell_size_tt"));
        }
        // The brush color swatch goes on the row whose label key matches, at its right edge, 6 dp
        // shorter than the row height and 1 dp below its top.
        for (int slot = 0; slot < cellCount; slot++) {
            if ("flag_editor_brush_color".equals(cellLabelKeys[slot])) {
                int swatchSize = contentHeight - UiDraw.dp(6);
                int swatchX = MathUtil.fitSize(12, alphaSlot.x + alphaSlot.width, swatchSize);
                int swatchOffset = buttonCodes[slot] + UiDraw.dp(1);
                colorSwatchArea.set(swatchX, swatchOffset, swatchSize, swatchSize);
                Rect previewSwatch = this.colorSwatchArea;
                UiPainter.drawAvatar(batch, previewSwatch, brushColor, false, false);
            }
        }
        drawPalette(batch);
        int clearCode = packPair(28, 0);
        boolean clearable = canReset;
        String clearText = LanguageManager.translate("flag_editor_clear_paint");
        TextureRegion clearIcon = IconAtlas.getDigit(5);
        Color clearColor = UiPainter.red;
        // Hover highlight is shown only while canReset is true, matching the disabled look of the
        // clear button.
        boolean clearArmed = isFlagSelected(clearCode) && clearable;
        boolean clearing = isToolActive(clearCode);
        UiPainter.drawSlider(batch, brushPreviewBox, clearText, clearIcon, clearColor, clearable, false, clearArmed, clearing);
    }

    /*
     * Draws the flag editor panel each frame: the base colour swatches, the default colour, extra
     * colour slots, the custom colour controls with a saturation/value square and hue bar, labelled
     * slider rows, framed texture previews, and the canvas with either a pixel grid or the selected
     * symbol's outline, handles and guide lines, followed by a hint line at the bottom. The rectangles
     * in the field block are read here, so they must be laid out before any draw method runs. Each
     * control is identified by a code from packPair; the same code drives both its selected look and
     * its tooltip. The tintColor and layerColor fields are scratch colours that are overwritten in
     * turn, so each one must be used before it is set again.
     */
    public boolean dirty;
    public int hoverCode;
    public int slotCount;
    public boolean showNoOutline;
    public int scrollOffset;
    public int maxScroll;
    public int footerHeight;
    public int headerHeight;
    public int defaultColor = -2139062017;

    // Editor state.
    public int selectedLayerIndex = -1;
    public int pendingIndex = -1;
    public int panelMode = 0;
    /**
     * Fractions of the canvas width (layerList) and height (hexBuffer) at which gold guide lines
     * are drawn; a negative value such as this initial -1 means no line is drawn.
     */
    public float layerList = -1.0F;
    public float hexBuffer = -1.0F;
    public int lastCode = Integer.MIN_VALUE;

    // Rectangles for the current frame.
    public final UiPainter.Rect defaultToolbarRect = new UiPainter.Rect();
    public final UiPainter.Rect paletteRect = new UiPainter.Rect();
    public final UiPainter.Rect visibleRect = new UiPainter.Rect();
    public final UiPainter.Rect colorRect = new UiPainter.Rect();
    public final UiPainter.Rect hueWheelRect = new UiPainter.Rect();
    public final UiPainter.Rect hexRect = new UiPainter.Rect();
    public final UiPainter.Rect pickerRect = new UiPainter.Rect();
    /**
     * There are three rows, so the index passed to drawSliderRow must be 0, 1 or 2.
     */
    public final UiPainter.Rect[] sliderRows = newSlotArray(3);
    public final UiPainter.Rect listArea = new UiPainter.Rect();
    public final UiPainter.Rect[] extraCells = newSlotArray(9);

    /**
     * Draws the colour panel from top to bottom. Each swatch is highlighted when it shares a hue
     * family with the current colour, and marked when its packPair code is selected.
     */
    public final void drawEditor(SpriteBatch batch) {
        int current = currentColorValue();
        // While the panel is in mode 5 with a disabled layer selected, hue-family highlights are
        // turned off and the no-outline circle gains an accent ring instead.
        boolean locked = panelMode == 5 && currentLayerOrNull() != null && !currentLayerOrNull().isEnabled();
        // Base color palette.
        for (int i = 0; i < 24; i++) {
            UiPainter.Rect cell = paletteCells[i];
            // Skips cells that lie wholly above or below alphaSlot, so scrolled-away swatches
            // are not drawn.
            if (cell.maxY() < alphaSlot.y || cell.y > alphaSlot.maxY()) {
                continue;
            }
            int code = packPair(11, i);
            int color = SkinState.COLORS_FULL[i];
            boolean matches = !locked && sameHueFamily(current, color);
            UiPainter.drawAvatar(batch, cell, color, matches, isFlagSelected(code));
        }
        // No-outline choice.
        if (showNoOutline) {
            int code = packPair(14, 0);
            boolean selected = isFlagSelected(code);
            float centerX = noOutlineRect.x + noOutlineRect.width / 2f;
            float centerY = noOutlineRect.y + noOutlineRect.height / 2f;
            // The circle is kept dp(2.5) inside the smaller side of its rectangle. When it is
            // selected and not locked, it grows by dp(1).
            float radius = Math.min(noOutlineRect.width, noOutlineRect.height) / 2f - UiDraw.dp(2.5f);
            if (selected && !locked) {
                radius += UiDraw.dp(1f);
            }
            if (locked) {
                UiPainter.drawCircleOutline(centerX, centerY, radius + UiDraw.dp(3.5f), radius + UiDraw.dp(1.5f), UiPainter.accent, batch);
            }
            UiPainter.drawCircleOutline(centerX, centerY, radius, radius - Math.max(1.5f, UiDraw.dp(2f)), UiDraw.outlineColor, batch);
            // 0.7071 is about cos 45°, so the red slash runs from one point on the circle at 45°
            // to the opposite one. For a radius of 20 the ends sit 14.1 px from the centre on each
            // axis.
            float lineOffset = radius * 0.7071f;
            UiDraw.drawLine(centerX - lineOffset, centerY + lineOffset, centerX + lineOffset, centerY - lineOffset, Math.max(1.5f, UiDraw.dp(2f)), UiPainter.red, batch);
            batch.setColor(Color.WHITE);
            setTooltip(code, LanguageManager.translate("flag_editor_no_outline"));
        }
        int code = packPair(12, 0);
        boolean active2 = !locked && sameHueFamily(current, defaultColor);
        boolean selected = isFlagSelected(code);
        UiPainter.drawAvatar(batch, colorRect, defaultColor, active2, selected);
        float centerX = colorRect.x + colorRect.width / 2f;
        float centerY = colorRect.y + colorRect.height / 2f;
        // The centre dot contrasts with the swatch: black when the luminance of defaultColor is
        // above 0.6, white otherwise.
        UiPainter.drawCircle(centerX, centerY, Math.max(1.5f, colorRect.width * 0.12f),
                SkinState.luminance(defaultColor) > 0.6f ? Color.BLACK : Color.WHITE, batch);
        setTooltip(code, LanguageManager.translate("flag_editor_country_color_tt"));
        // Extra palette slots.
        for (int i = 0; i < visibleColorCount; i++) {
            int code2 = packPair(13, i);
            UiPainter.Rect cell = slotRects[i];
            int color = slotColors[i];
            boolean active3 = !locked && sameHueFamily(current, color);
            boolean active4 = isFlagSelected(code2);
            UiPainter.drawAvatar(batch, cell, color, active3, active4);
        }
        // Hue wheel and hex field.
        int code3 = packPair(15, 0);
        Color textColor = UiDraw.textColor;
        boolean fill = customPanelOpen;
        boolean active5 = isFlagSelected(code3);
        boolean selected3 = isToolActive(code3);
        UiPainter.drawSlider(batch, hueWheelRect, "", null, textColor, true, fill, active5, selected3);
        float size = Math.min(hueWheelRect.height * 0.3f, UiDraw.dp(9f));
        float centerX3 = (float) hueWheelRect.x + UiDraw.dp(9f) + size;
        float centerY3 = (float) hueWheelRect.y + hueWheelRect.height / 2f;
        float outer = size * 0.45f;
        // Twelve 30° hue segments form a small wheel. Each arc sweeps 31°, so it overlaps the next
        // one by a degree.
        for (int i = 0; i < 12; i++) {
            Color hueColor = UiPainter.tmpColor;
            float hue = i * 30f;
            hueColor.fromHsv(hue, 0.85f, 0.95f);
            hueColor.a = 1f;
            UiDraw.drawArc(centerX3, centerY3, size, outer, hue - 90f, 31f, hueColor, batch);
        }
        BitmapFont font = UiDraw.font;
        if (font != null) {
            int labelX = Math.round(UiDraw.dp(7f) + (centerX3 + size));
            String label = LanguageManager.translate("flag_editor_custom");
            // The label is cut to fit the space from just past the wheel to 6 units before the
            // rectangle's right edge.
            String fitted = UiDraw.fitText(font, label, Spacing.beforeEnd(6, hueWheelRect.maxX(), labelX));
            UiDraw.drawText(labelX, UiDraw.textBaseline(font, hueWheelRect.y, hueWheelRect.height), UiDraw.textColor, batch, fitted);
        }
        int code4 = packPair(16, 0);
        Color color = UiDraw.textColor;
        boolean fill2 = isFlagSelected(code4);
        boolean selected4 = isToolActive(code4);
        UiPainter.drawSlider(batch, hexRect, "HEX", null, color, true, false, fill2, selected4);
        setTooltip(code4, LanguageManager.translate("flag_editor_hex_tt"));
        // Saturation/value square and hue bar.
        if (customPanelOpen) {
            UiPainter.Rect pickArea = gradientRect;
            if (pickArea.width > 0) {
                float hue = hsv[0];
                // fromHsv returns tintColor itself, so topColor is the same object. The first
                // gradient must therefore be drawn before tintColor is set to opaque black for the
                // darkening overlay.
                Color topColor = tintColor.fromHsv(hue, 1f, 1f);
                topColor.a = 1f;
                layerColor.set(1f, 1f, 1f, 1f);
                UiPainter.drawGradientQuad(batch, pickArea.x, pickArea.y, pickArea.width, pickArea.height, layerColor, topColor, topColor, layerColor);
                layerColor.set(0f, 0f, 0f, 0f);
                tintColor.set(0f, 0f, 0f, 1f);
                UiPainter.drawGradientQuad(batch, pickArea.x, pickArea.y, pickArea.width, pickArea.height, layerColor, layerColor, tintColor, tintColor);
                // Saturation runs left to right and value runs downward from full at pickArea.y.
                // For example, s=0.25 and v=0.8 on a 200x100 square put the marker 50 px right of
                // x and 20 px below y.
                float markerX = (float) pickArea.x + hsv[1] * (float) pickArea.width;
                float markerY = (float) pickArea.y + (1f - hsv[2]) * (float) pickArea.height;
                UiPainter.drawCircleOutline(markerX, markerY, UiDraw.dp(7f), UiDraw.dp(5f), Color.BLACK, batch);
                UiPainter.drawCircleOutline(markerX, markerY, UiDraw.dp(5.5f), UiDraw.dp(3.5f), Color.WHITE, batch);
                UiPainter.Rect hueArea = hueBarRect;
                // Six 60° gradient segments cover 0..360. Each is drawn 0.5 px wider than its step
                // so neighbouring segments touch.
                float step = (float) hueArea.width / 6f;
                for (int i = 0; i < 6; i++) {
                    float startX = (float) hueArea.x + step * (float) i;
                    Color startColor = tintColor.fromHsv((float) i * 60f, 1f, 1f);
                    startColor.a = 1f;
                    Color endColor = layerColor.fromHsv((float) (i + 1) * 60f, 1f, 1f);
                    endColor.a = 1f;
                    UiPainter.drawGradientQuad(batch, startX, hueArea.y, step + 0.5f, hueArea.height, startColor, endColor, endColor, startColor);
                }
                // The marker is placed at hue/360 of the bar width; a hue of 180 on a 300-wide bar
                // lands about 150 px from x. A 5-px black bar with a narrower white bar inside it
                // outlines the position.
                int markerPixelX = Align.fractionToPixel(hsv[0] / 360f, hueArea.width, hueArea.x);
                UiPainter.fillRect(batch, markerPixelX - UiDraw.scaledPx(2), hueArea.y - UiDraw.scaledPx(3), UiDraw.scaledPx(5), hueArea.height + UiDraw.scaledPx(6), Color.BLACK);
                UiPainter.fillRect(batch, markerPixelX - UiDraw.scaledPx(1), hueArea.y - UiDraw.scaledPx(2), Math.max(1, UiDraw.scaledPx(3)), hueArea.height + UiDraw.scaledPx(4), Color.WHITE);
            }
        }
    }

    /**
     * Draws one slider row: a label on the left, valueText right-aligned, and a track filled up to
     * fraction with a round knob. Nothing is drawn when the row is off screen or no font is
     * loaded.
     */
    public final void drawSliderRow(SpriteBatch batch, int index, String label, String valueText, float fraction) {
        UiPainter.Rect row = channelRects[index];
        if (row.maxY() < alphaSlot.y || row.y > alphaSlot.maxY() || UiDraw.font == null) {
            return;
        }
        int code = packPair(22, index);
        // The row stays highlighted while its knob is being dragged, even if its code is not
        // selected.
        boolean draggingRow = dragMode == 5 && activeSlider == index;
        boolean selected = isFlagSelected(code) || draggingRow;
        if (selected) {
            UiPainter.fillRect(batch, row.x, row.y, row.width, row.height, UiDraw.highlightColor);
        }
        int textY = row.y + UiDraw.scaledPx(4);
        UiDraw.drawText(row.x + UiDraw.scaledPx(8), textY, UiDraw.textColor, batch, label);
        int labelWidth = UiPainter.measureText(UiDraw.font, valueText);
        UiDraw.drawText(Spacing.beforeEnd(8, row.maxX(), labelWidth), textY, UiDraw.outlineColor, batch, valueText);
        int trackX = row.x + UiDraw.scaledPx(14);
        int trackW = Spacing.shrink(28, row.width, UiDraw.scaledPx(20));
        int trackY = row.y + UiDraw.scaledPx(4) + UiPainter.lineHeightSmall() + UiDraw.scaledPx(10);
        int trackH = Math.max(3, UiDraw.scaledPx(4));
        int trackTop = trackY - trackH / 2;
        UiPainter.fillRect(batch, trackX, trackTop, trackW, trackH, UiDraw.trackColor);
        // fraction is clamped to 0..1 before scaling. With trackW 200, a fraction of 0.375 fills
        // 75 px and 1.4 fills all 200.
        int fillWidth = Math.round(trackW * Math.max(0f, Math.min(1f, fraction)));
        UiPainter.fillRect(batch, trackX, trackTop, fillWidth, trackH, UiPainter.accent);
        float knobX = trackX + fillWidth;
        // The knob grows from dp(8) to dp(9) while dragged. Its shadow is drawn first, dp(1)
        // larger and shifted by dp(1), so it shows around the knob.
        float knobR = UiDraw.dp(draggingRow ? 9f : 8f);
        Color shadow = tintColor;
        shadow.set(0f, 0f, 0f, 0.35f);
        UiPainter.drawCircle(knobX, trackY + UiDraw.dp(1f), knobR + UiDraw.dp(1f), shadow, batch);
        UiPainter.drawCircle(knobX, trackY, knobR, UiDraw.knobColor, batch);
        UiPainter.drawCircleOutline(knobX, trackY, knobR, knobR - Math.max(1f, UiDraw.dp(1.5f)), UiPainter.accent, batch);
    }

    /**
     * Draws a texture with a translucent dark border one pixel wider on every side.
     */
    public final void drawTexturePreview(SpriteBatch batch, Texture texture, UiPainter.Rect rectangle) {
        tintColor.set(0f, 0f, 0f, 0.35f);
        UiPainter.fillRect(batch, rectangle.x - 1, rectangle.y - 1, rectangle.width + 2, rectangle.height + 2, tintColor);
        UiPainter.drawTextureRegion(batch, texture, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Draws the canvas area: a dark edge, two offset translucent shadows, the canvas texture and a
     * faint frame. It then adds the grid or the symbol outline depending on editMode, and finishes
     * with the hint text.
     */
    public final void drawCanvas(SpriteBatch batch) {
        UiPainter.fillRect(batch, edgeSlot.x, edgeSlot.y, edgeSlot.width, edgeSlot.height, UiPainter.dark);
        Color color = tintColor;
        color.set(0f, 0f, 0f, 0.35f);
        // color is the same object as tintColor, so each color.set call changes what the following
        // fillRect draws.
        UiPainter.fillRect(batch, canvasRect.x + UiDraw.scaledPx(4), canvasRect.y + UiDraw.scaledPx(6),
                canvasRect.width, canvasRect.height, tintColor);
        color.set(0f, 0f, 0f, 0.2f);
        UiPainter.fillRect(batch, canvasRect.x + UiDraw.scaledPx(2), canvasRect.y + UiDraw.scaledPx(3),
                canvasRect.width, canvasRect.height, tintColor);
        UiPainter.drawTextureRegion(batch, canvasTexture, canvasRect.x, canvasRect.y, canvasRect.width, canvasRect.height);
        color.set(1f, 1f, 1f, 0.14f);
        UiPainter.drawFrame(canvasRect.x - 1, canvasRect.y - 1, canvasRect.width + 2, canvasRect.height + 2, 1, tintColor, batch);
        if (editMode == 2) {
            // Pixel grid over the 192x126 canvas, shown only when its cells are large enough.
            int step = GRID_STEPS[brushAlpha];
            // With step 2 and a 384-px canvas, each grid cell is 384/192·2 = 4 px, which is below
            // 7 at a dp scale of 1, so no grid is drawn. At a width of 960 each cell is 10 px and
            // the grid appears.
            if (canvasRect.width / 192.0F * step >= UiDraw.dp(7f)) {
                color.set(0f, 0f, 0f, 0.16f);
                // Each line position is given by the column index times the canvas width, scaled
                // against 192 columns and offset by the left edge.
                for (int xCell = step; xCell < 192; xCell += step) {
                    UiPainter.fillRect(batch, LayoutMath.roundQuotientOffset(canvasRect.width * xCell, 192.0F, canvasRect.x), canvasRect.y, 1, canvasRect.height, tintColor);
                }
                for (int yCell = step; yCell < 126; yCell += step) {
                    UiPainter.fillRect(batch, canvasRect.x, LayoutMath.roundQuotientOffset(canvasRect.height * yCell, 126.0F, canvasRect.y), canvasRect.width, 1, tintColor);
                }
            }
            UiDraw.resetState();
        } else {
            // Outlines are drawn only in mode 1 with a layer selected. Any other mode that is not
            // 2 draws no overlay.
            SkinState.Layer selected = editMode == 1 ? currentLayerOrNull() : null;
            if (selected != null) {
                // Outline of the selected symbol with its size and rotation handles.
                computeCorners(selected);
                color.set(0f, 0f, 0f, 0.6f);
                float borderWidth = Math.max(3f, UiDraw.dp(3.5f));
                float lineWidth = Math.max(1.2f, UiDraw.dp(1.5f));
                // Each side joins corner i to corner (i+1)%4, so the last side closes the shape
                // from corner 3 back to 0. This wide dark pass comes first so the thin white pass
                // drawn over it looks outlined.
                for (int i = 0; i < 4; i++) {
                    UiDraw.drawLine(cornersX[i], cornersY[i], cornersX[(i + 1) % 4], cornersY[(i + 1) % 4], borderWidth, tintColor, batch);
                }
                // Draws the segment from (centerX, animTime) to (animStart, animEnd); the rotation
                // handle is drawn at that far end.
                UiDraw.drawLine(centerX, animTime, animStart, animEnd, borderWidth, tintColor, batch);
                for (int i = 0; i < 4; i++) {
                    UiDraw.drawLine(cornersX[i], cornersY[i], cornersX[(i + 1) % 4], cornersY[(i + 1) % 4], lineWidth, Color.WHITE, batch);
                }
                UiDraw.drawLine(centerX, animTime, animStart, animEnd, lineWidth, Color.WHITE, batch);
                batch.setColor(Color.WHITE);
                // A handle is active while it is being dragged (dragMode 2 for size, 3 for
                // rotation), or when the pointer is over the canvas code and inside that handle's
                // circle.
                boolean sizeActive = dragMode == 2
                        || hoverCode == packPair(31, 0) && isInCircle(cornerX, cornerY, mouseX, mouseY);
                boolean rotateActive = dragMode == 3
                        || hoverCode == packPair(31, 0) && isInCircle(animStart, animEnd, mouseX, mouseY);
                drawColorDot(batch, cornerX, cornerY, sizeActive);
                drawColorDot(batch, animStart, animEnd, rotateActive);
                // The handle name is shown only on hover, not during a drag. If both handles are
                // hovered, the rotation label wins because it is assigned last.
                if (sizeActive && dragMode == 0) {
                    hexText = LanguageManager.translate("flag_editor_size");
                }
                if (rotateActive && dragMode == 0) {
                    hexText = LanguageManager.translate("flag_editor_rotation");
                }
                if (dragMode == 1) {
                    Color amber = UiPainter.gold;
                    tintColor.set(amber.r, amber.g, amber.b, 0.85f);
                    int thick = Math.max(1, UiDraw.scaledPx(1));
                    // During drag mode 1, each guide line is drawn only when its fraction is
                    // non-negative.
                    if (snapGuideX >= 0f) {
                        UiPainter.fillRect(batch, Align.fractionToPixel(snapGuideX, canvasRect.width, canvasRect.x), canvasRect.y, thick, canvasRect.height, tintColor);
                    }
                    if (snapGuideY >= 0f) {
                        UiPainter.fillRect(batch, canvasRect.x, Align.fractionToPixel(snapGuideY, canvasRect.height, canvasRect.y), canvasRect.width, thick, tintColor);
                    }
                }
            }
        }
        BitmapFont font = UiDraw.font;
        if (font != null) {
            UiDraw.resetState();
            String hint;
            // The hint depends on editMode first. Any mode other than 0 and 1 is then split by
            // brushSize2, and tools other than 2 and 3 get the paint hint.
            if (editMode == 0) {
                hint = LanguageManager.translate("flag_editor_hint_base");
            } else if (editMode == 1) {
                hint = currentLayerOrNull() == null
                        ? LanguageManager.translate("flag_editor_hint_symbols_empty")
                        : LanguageManager.translate("flag_editor_hint_symbols_touch");
            } else if (brushSize2 == 2) {
                hint = LanguageManager.translate("flag_editor_hint_fill");
            } else if (brushSize2 == 3) {
                hint = LanguageManager.translate("flag_editor_hint_picker");
            } else {
                hint = LanguageManager.translate("flag_editor_hint_paint_touch");
            }
            // The hint is cut to fit within the edge width minus 24 scaled pixels.
            String fitted = UiDraw.fitText(font, hint, edgeSlot.width - UiDraw.scaledPx(24));
            // The baseline is set within a band footerHeight tall that ends 6 scaled pixels above
            // the bottom of edgeSlot.
            int baseline = UiDraw.textBaseline(font, edgeSlot.maxY() - footerHeight - UiDraw.scaledPx(6), footerHeight);
            // Centres the text: for a 400-wide edge and a 120-px hint it starts 140 px right of
            // edgeSlot.x.
            UiDraw.drawText(edgeSlot.x + (edgeSlot.width - UiPainter.measureText(font, fitted)) / 2, baseline, UiPainter.light, batch, fitted);
        }
    }

    /*
     * Runs a modal flag editor overlay that draws the panel for the selected flag layer, hit-tests
     * pointer positions against recorded screen regions, and gives input back when it closes.
     * drawLayerPanel paints the symbol grid first. With no current layer it paints an empty-state
     * message and stops; otherwise it paints colour buttons, value sliders, a 3x3 position grid and
     * layer action buttons. Controls are identified by packed ids: isFlagSelected compares them with
     * selectedFlag, and findObjectAt returns them from parallel region arrays. Drawing reuses the
     * shared tintColor and layerColor objects, and re-formats the cached slider labels only when their
     * rounded value changes.
     */

    /**
     * Holds layout rectangles, hit regions and cached label text as public mutable fields, which the
     * drawing and hit-testing methods read directly.
     */

    // Horizontal and vertical anchor positions of the 3x3 position grid.
    public static final float[] colStops = new float[]{0.2f, 0.5f, 0.8f};
    public static final float[] rowStops = new float[]{0.25f, 0.5f, 0.75f};
    /**
     * buttonLabelKeys, buttonIconIds and buttonTooltipKeys are parallel arrays indexed 0 to 3 by
     * the action-button loop, so they must keep the same length and order; index 3 is the one
     * drawn in red.
     */
    public static final String[] buttonLabelKeys = new String[]{"flag_editor_forward", "flag_editor_backward", "flag_editor_duplicate", "flag_editor_delete"};
    public static final int[] buttonIconIds = new int[]{6, 7, 4, 5};
    public static final String[] buttonTooltipKeys = new String[]{"flag_editor_forward_tt", "flag_editor_backward_tt", "flag_editor_duplicate_tt", "flag_editor_delete_tt"};
    public int hoverIndex;
    public int activeTool;
    /**
     * Used by findObjectAt as the number of valid entries in the hit arrays; it must stay within
     * their capacity of 200.
     */
    public int dirty2;
    public int selectedFlag;
    public int sliderRowCount;
    public InputProcessor previousInputHandler;
    public float dragStartY = -1.0f;
    public final UiPainter.Rect bottomBar = new UiPainter.Rect();
    public final UiPainter.Rect panelRect = new UiPainter.Rect();
    public final UiPainter.Rect symbolViewport = new UiPainter.Rect();
    public final UiPainter.Rect[] symbolGridBoxes = newSlotArray(23);
    public final UiPainter.Rect[] actionBoxes = newSlotArray(2);
    public final UiPainter.Rect extraActionBox = new UiPainter.Rect();
    /**
     * Parallel hit-region arrays: entry k is a rectangle with id hitIds[k], and hitClipped[k]
     * limits it to the symbol viewport.
     */
    public final int[] hitIds = new int[200];
    public final int[] hitWidth = new int[200];
    public final boolean[] hitClipped = new boolean[200];
    public String hint = "";
    public String labelTwo = "";

    /**
     * Draws the symbol grid and, when a layer is current, the rest of its controls. It highlights
     * items whose packed id equals selectedFlag and attaches tooltips through setTooltip.
     */
    public final void drawLayerPanel(SpriteBatch spriteBatch) {
        SkinState.Layer currentLayerOrNull = currentLayerOrNull();
        // The design holds at most 24 layers; beyond that symbols can no longer be added.
        boolean z = currentState.layers.size() >= 24;
        // Only cells that overlap the symbol viewport vertically are drawn or given tooltips,
        // which culls cells scrolled out of view.
        for (int i = 0; i < 23; i++) {
            UiPainter.Rect rect = symbolGridBoxes[i];
            if (rect.maxY() >= symbolViewport.y && rect.y <= symbolViewport.maxY()) {
                int iPackPair = packPair(19, i);
                // A cell is highlighted when its type matches the layer. For a radial symbol of
                // type 2, the layer size must also equal the table's second column. Hover
                // highlighting is turned off once the design is full.
                UiPainter.drawPanel(spriteBatch, rect, (currentLayerOrNull != null && currentLayerOrNull.type == FlagSymbols.symbolTable[i][0] && (!FlagSymbols.isRadialSymbol(currentLayerOrNull.type) || currentLayerOrNull.type != 2 || currentLayerOrNull.size == FlagSymbols.symbolTable[i][1])), isFlagSelected(iPackPair) && !z);
                // The icon is a square whose side is the cell width minus 16dp; for example, a
                // 64-pixel cell with 1dp equal to 1 pixel gives a 48-pixel icon.
                int iDp = rect.width - UiDraw.dp(16);
                this.tintColor.set(z ? UiDraw.selectedColor : UiDraw.normalColor);
                IconAtlas.loadAtlas();
                TextureRegion[] a_2Arr = IconAtlas.icons;
                // The clamped index stays inside the atlas, so a cell index past the last icon
                // reuses the last icon instead of throwing.
                UiPainter.drawRegionTexture(spriteBatch, a_2Arr[Math.max(0, Math.min(a_2Arr.length - 1, i))], Align.align(rect.width, iDp, 2, rect.x), Align.align(rect.height, iDp, 2, rect.y), iDp, iDp, this.tintColor);
                setTooltip(iPackPair, z ? LanguageManager.format("flag_editor_symbols_full", 24) : LanguageManager.translate(FlagSymbols.symbolResourceName(FlagSymbols.symbolTable[i][0], FlagSymbols.symbolTable[i][1])));
            }
        }
        // With no current layer, only the empty-state message is drawn and the method returns
        // before any slider or button that needs a layer.
        if (currentLayerOrNull == null) {
            UiPainter.Rect rect2 = emptyRect;
            UiPainter.fillRect(spriteBatch, rect2.x, rect2.y, rect2.width, rect2.height, UiDraw.emptyColor);
            // The icon is two small lines tall, clamped to 18dp to 26dp; a small line height of
            // 11dp gives 22dp.
            int iMax = Math.max(UiDraw.dp(18), Math.min(UiDraw.dp(26), UiPainter.lineHeightSmall() * 2));
            UiPainter.drawRegionTexture(spriteBatch, IconAtlas.getDigit(6), rect2.x + UiDraw.dp(12), Align.align(rect2.height, iMax, 2, rect2.y), iMax, iMax, UiPainter.accent);
            int iOffsetFor = MathUtil.offsetFor(12, rect2.x, iMax) + UiDraw.dp(12);
            int i2 = iOffsetFor;
            wrapText((rect2.maxX() - UiDraw.dp(12)) - iOffsetFor, LanguageManager.translate("flag_editor_symbols_empty"));
            // Vertically centres the block of listRowCount lines inside the empty rect.
            int i3 = rect2.y + ((rect2.height - (UiPainter.lineHeightSmall() * listRowCount)) / 2);
            for (int i4 = 0; i4 < listRowCount; i4++) {
                String str = emptyMessages[i4];
                UiDraw.drawText(i2, (UiPainter.lineHeightSmall() * i4) + i3, UiDraw.textColor, spriteBatch, str);
            }
            return;
        }
        // Button 0 shows the fill colour and button 1 the outline; each shows as pressed when
        // activeButton is 4 or 5 respectively.
        for (int i5 = 0; i5 < 2; i5++) {
            UiPainter.Rect rect3 = actionBoxes[i5];
            UiPainter.drawButton(spriteBatch, rect3, "", null, UiDraw.textColor, true, activeButton == (i5 == 0 ? 4 : 5), isFlagSelected(packPair(20, i5)), isToolActive(packPair(20, i5)));
            // The swatch radius is the smaller of 30% of the button height and 10dp; its centre
            // sits 10dp plus one radius from the button's left edge.
            float fMin = Math.min(rect3.height * 0.3f, UiDraw.dpf(10.0f));
            float f = rect3.x + UiDraw.dpf(10.0f) + fMin;
            float f2 = rect3.y + (rect3.height / 2.0f);
            if (i5 == 0) {
                this.tintColor.set(currentLayerOrNull.index);
                // Alpha is forced to 1 so the swatch shows the colour's hue even when the layer
                // colour is translucent.
                this.tintColor.a = 1.0f;
                UiPainter.drawCircle(f, f2, fMin, this.tintColor, spriteBatch);
            } else if (currentLayerOrNull.hasFlags()) {
                this.tintColor.set(currentLayerOrNull.flags);
                this.tintColor.a = 1.0f;
                UiPainter.drawCircleOutline(f, f2, fMin, fMin * 0.55f, this.tintColor, spriteBatch);
            } else {
                // A layer without an outline gets a thin ring in outlineColor, at least 1.5 pixels
                // or 2dp wide.
                UiPainter.drawCircleOutline(f, f2, fMin, fMin - Math.max(1.5f, UiDraw.dpf(2.0f)), UiDraw.outlineColor, spriteBatch);
            }
            // A ring at 25% alpha, white or black depending on UiDraw.blinkOn, is drawn over the
            // swatch.
            this.layerColor.set(UiDraw.blinkOn() ? 1.0f : 0.0f, UiDraw.blinkOn() ? 1.0f : 0.0f, UiDraw.blinkOn() ? 1.0f : 0.0f, 0.25f);
            UiPainter.drawCircleOutline(f, f2, fMin, fMin - 1.0f, this.layerColor, spriteBatch);
            if (UiDraw.font != null) {
                // The label starts 8dp right of the swatch edge and is fitted to the space left
                // before the button's right side.
                int iRound = Math.round(UiDraw.dpf(8.0f) + (f + fMin));
                String strFitText = UiDraw.fitText(UiDraw.font, LanguageManager.translate(i5 == 0 ? "flag_editor_fill" : "flag_editor_outline"), MathUtil.availableWidth(6, rect3.maxX(), iRound));
                UiDraw.drawText(iRound, UiDraw.textY(UiDraw.font, rect3.y, rect3.height), UiDraw.textColor, spriteBatch, strFitText);
            }
        }
        // The mirror button is drawn only when layout has given it a nonzero width; it shows as
        // pressed while the layer is flipped.
        if (this.extraActionBox.width > 0) {
            UiPainter.drawButton(spriteBatch, this.extraActionBox, LanguageManager.translate("flag_editor_mirror"), IconAtlas.getDigit(8), UiDraw.textColor, true, currentLayerOrNull.flipped, isFlagSelected(packPair(21, 0)), isToolActive(packPair(21, 0)));
        }
        drawEditor(spriteBatch);
        String strTranslate = LanguageManager.translate("flag_editor_size");
        int iRound2 = Math.round(currentLayerOrNull.scale * 100.0f);
        if (iRound2 != this.lastSizePercent) {
            this.lastSizePercent = iRound2;
            this.hint = LayoutMath.concatIntString(iRound2, "%");
        }
        // Maps scale 0.05 to 0 and 1.30 to 1; scale 1.0 gives 0.95 / 1.25 = 0.76.
        drawSliderRow(spriteBatch, 0, strTranslate, this.hint, (currentLayerOrNull.scale - 0.05f) / 1.25f);
        String strTranslate2 = LanguageManager.translate("flag_editor_rotation");
        int iRound3 = Math.round(wrapAngle(currentLayerOrNull.angle));
        if (iRound3 != this.lastRotation) {
            this.lastRotation = iRound3;
            this.labelTwo = LayoutMath.concatIntString(iRound3, "\u00b0");
        }
        // Maps a wrapped angle of -180 to 0 and 180 to 1; an angle of 90 gives 270 / 360 = 0.75.
        drawSliderRow(spriteBatch, 1, strTranslate2, this.labelTwo, (wrapAngle(currentLayerOrNull.angle) + 180.0f) / 360.0f);
        // The count slider is shown only when layout has allotted a third slider row.
        if (this.layerRows > 2) {
            int iMinSymbolCount = FlagSymbols.minSymbolCount(currentLayerOrNull.type);
            int iMaxSymbolCount = FlagSymbols.maxSymbolCount(currentLayerOrNull.type);
            String strTranslate3 = LanguageManager.translate("flag_editor_count");
            int iClampedSymbolCount = FlagSymbols.clampedSymbolCount(currentLayerOrNull.type, currentLayerOrNull.size);
            if (iClampedSymbolCount != this.lastCount) {
                this.lastCount = iClampedSymbolCount;
                this.countText = String.valueOf(iClampedSymbolCount);
            }
            // Math.max(1, ...) avoids dividing by zero when min equals max; with min 3, max 8 and
            // count 5 the fraction is 2 / 5 = 0.4.
            drawSliderRow(spriteBatch, 2, strTranslate3, this.countText, (float) (FlagSymbols.clampedSymbolCount(currentLayerOrNull.type, currentLayerOrNull.size) - iMinSymbolCount) / Math.max(1, iMaxSymbolCount - iMinSymbolCount));
        }
        drawSelectionCell(spriteBatch, this.extraCell.x, this.extraCell.y, this.extraCell.width, this.extraCell.height);
        // Index of the grid anchor the layer currently sits on, or -1 if none.
        int i6 = -1;
        // Anchor k uses column colStops[k % 3] and row rowStops[k / 3], within 0.02 in each axis;
        // anchor 5 is (0.8, 0.5).
        int i7 = 0;
        while (true) {
            if (i7 >= 9) {
                break;
            }
            if (Math.abs(currentLayerOrNull.x - colStops[i7 % 3]) < 0.02f && Math.abs(currentLayerOrNull.y - rowStops[i7 / 3]) < 0.02f) {
                i6 = i7;
                break;
            }
            i7++;
        }
        for (int i8 = 0; i8 < 9; i8++) {
            UiPainter.Rect rect4 = anchorRects[i8];
            int iPackPair2 = packPair(23, i8);
            float fDp = rect4.x + (rect4.width / 2.0f);
            float f3 = rect4.y + (rect4.height / 2.0f);
            // The dot radius is the larger of 3dp and 16% of the cell's shorter side, enlarged 1.3
            // times when that anchor is selected. A dark halo 1.5dp wider sits under it, and the
            // anchor the layer occupies is drawn gold.
            float fMax = Math.max(UiDraw.dpf(3.0f), Math.min(rect4.width, rect4.height) * 0.16f);
            if (isFlagSelected(iPackPair2)) {
                fMax *= 1.3f;
            }
            this.tintColor.set(0.0f, 0.0f, 0.0f, 0.55f);
            UiPainter.drawCircle(fDp, f3, UiDraw.dpf(1.5f) + fMax, this.tintColor, spriteBatch);
            UiPainter.drawCircle(fDp, f3, fMax, i8 == i6 ? UiPainter.gold : Color.WHITE, spriteBatch);
        }
        if (UiDraw.font != null) {
            UiDraw.drawText(this.extraCell.x, this.extraCell.maxY() + UiDraw.dp(4), UiDraw.outlineColor, spriteBatch, UiDraw.fitText(UiDraw.font, LanguageManager.translate("flag_editor_position"), this.extraCell.width + UiDraw.dp(8)));
        }
        for (int i9 = 0; i9 < 9; i9++) {
            setTooltip(packPair(23, i9), LanguageManager.translate("flag_editor_position_tt"));
        }
        // Each action button is enabled by canMoveLayer for its index, and its selection highlight
        // appears only when enabled.
        for (int i10 = 0; i10 < 4; i10++) {
            int iPackPair3 = packPair(24, i10);
            boolean z2 = canMoveLayer(i10);
            UiPainter.drawButton(spriteBatch, buttonRects[i10], LanguageManager.translate(buttonLabelKeys[i10]), IconAtlas.getDigit(buttonIconIds[i10]), i10 == 3 ? UiPainter.red : UiDraw.textColor, z2, false, isFlagSelected(iPackPair3) && z2, isToolActive(iPackPair3));
            setTooltip(iPackPair3, LanguageManager.translate(buttonTooltipKeys[i10]));
        }
    }

    /**
     * Draws tile i of the background sheet into the given rectangle, over a 30% black frame one
     * pixel wider on every side; nothing is drawn without a texture.
     */
    public final void drawTilePreview(SpriteBatch spriteBatch, int i, int i2, int i3, int i4, int i5) {
        if (this.backgroundTexture == null) {
            return;
        }
        this.tintColor.set(0.0f, 0.0f, 0.0f, 0.3f);
        UiPainter.fillRect(spriteBatch, i2 - 1, i3 - 1, i4 + 2, i5 + 2, this.tintColor);
        // The texture is a sheet of 144x94 tiles, six per row.
        int i6 = (i % 6) * 144;
        // Tile 8 lies at column 2 and row 1, so its source origin is (288, 94).
        int i7 = (i / 6) * 94;
        Texture texture = this.backgroundTexture;
        if (texture != null) {
            spriteBatch.setColor(Color.WHITE);
            spriteBatch.draw(texture, i2, i3, i4, i5, i6, i7, 144, 94, false, true);
        }
    }

    public final boolean isPlacing() {
        int i = this.dragMode;
        return i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 6 || i == 7;
    }

    /**
     * Returns the id of the topmost region containing the point, or 0 when none does. Bounds are
     * half-open, so a point on a region's right or bottom edge falls outside it.
     */
    public final int findObjectAt(int i, int i2) {
        // Topmost region first; clipped regions count only inside the symbol viewport.
        for (int i3 = this.dirty2 - 1; i3 >= 0; i3--) {
            int[] iArr = this.hitLeft;
            if (i >= iArr[i3]) {
                int[] iArr2 = this.hitTop;
                if (i2 >= iArr2[i3] && i < iArr[i3] + this.hitWidth[i3] && i2 < iArr2[i3] + this.hitHeight[i3] && (!this.hitClipped[i3] || this.symbolViewport.contains(i, i2))) {
                    return this.hitIds[i3];
                }
            }
        }
        return 0;
    }

    public final boolean isFlagSelected(int i) {
        return this.selectedFlag == i;
    }

    /**
     * True while the editor is shown, and also while the background transition reports that it is
     * running.
     */
    public final boolean isInteractive() {
        return this.active || this.background.isRunning();
    }

    public final boolean isVisible() {
        return this.active;
    }

    /**
     * Does nothing if already hidden. Otherwise it clears drag and tool state and closes the flag
     * panel. It hands input back to the saved processor only if this editor is the current one,
     * and uses null instead of handing input back to itself.
     */
    public final void hide() {
        if (!this.active) {
            return;
        }
        this.active = false;
        this.background.stop();
        this.dragMode = 0;
        this.activeTool = 0;
        ColorPicker panel = this.flagPanel;
        if (panel.visible) {
            panel.hide();
        }
        w_2 input = AppSupport.inputHandler;
        if (input.getInputProcessor() == this) {
            InputProcessor previous = this.previousInputHandler;
            input.setInputProcessor(previous == this ? null : previous);
        }
        // Clearing the saved handler keeps a later hide from restoring a stale processor.
        this.previousInputHandler = null;
    }

    /*
     * Computes the on-screen layout of a flag editor: layoutComponents recalculates every rectangle in
     * one pass from the screen size, text metrics and editor state, and registers each interactive
     * rectangle under a packed pair of ids. The fixed frame is placed first: a top strip, the bottom
     * button bar, a side panel with three tabs, and the preview canvas with its layer bar. The content
     * of the tab chosen by editMode is then stacked downward from a scrolled top. The content height
     * found in one pass is saved in maxValues, and the next pass uses it to clamp scrolling, so the
     * layout must be rerun whenever layers, hasMapColor or editMode change.
     */

    /**
     * Keeps editor state and all layout rectangles in public mutable fields; the rectangle objects are
     * final and reused, so each layout pass overwrites them in place.
     */

    public boolean showInitialButton;
    public boolean showHint2;
    public int layerRows;
    public int symbolY;
    public int brushBoxD;
    /**
     * Number of layers that did not fit in the layer bar during the last layout.
     */
    public int collapsedLayerCount;
    public int detectHeight;
    public final UiPainter.Rect deleteRect = new UiPainter.Rect();
    public final UiPainter.Rect centerButtonBox = new UiPainter.Rect();
    public final UiPainter.Rect sideButtonBox = new UiPainter.Rect();
    public final UiPainter.Rect randomButton = new UiPainter.Rect();
    /**
     * The three tab buttons across the top of the side panel.
     */
    public final Rect[] rowBoxes = newSlotArray(3);
    /**
     * Per-tab content height from the previous layout; the large initial values keep the first
     * pass from clamping scroll from above.
     */
    public final int[] maxValues = {0x1FFFFFFF, 0x1FFFFFFF, 0x1FFFFFFF};
    public final UiPainter.Rect[] optionRects = newSlotArray(6);
    public final Rect brushBoxC = new Rect();
    /**
     * Its length, minus two reserved slots, caps how many layer cells the bar shows.
     */
    public final UiPainter.Rect[] layerCells = newSlotArray(12);
    public String statusText = "";

    /**
     * Rebuilds everything in a fixed order: frame, bottom bar, side panel, preview and layer bar,
     * then the active tab. Later steps read rectangles set earlier, for example the panel height
     * needs bottomBar.y and the preview width needs gridBox.x, so the blocks cannot be reordered.
     * currentState must be non-null because its layer list is always read.
     */
    public final void layoutComponents() {
        dirty2 = 0;
        int sw = UiDraw.screenWidth;
        int sh = UiDraw.screenHeight;
        // The margin scales with the smaller screen side but stays between dp(6) and dp(26); at a
        // density where dp(n) is n, a 1920x1080 screen gives 1080 / 28 = 38, which is capped to
        // 26.
        int margin = Math.max(UiDraw.dp(6), Math.min(UiDraw.dp(26), Math.min(sw, sh) / 28));
        int fullW = Math.min(UiDraw.dp(1240), sw - margin * 2);
        int fullH = Math.min(UiDraw.dp(820), sh - margin * 2);
        // Centers the frame; integer division puts any odd leftover pixel on the right and bottom.
        int boundsX = (sw - fullW) / 2;
        int boundsY = (sh - fullH) / 2;
        bounds.set(boundsX, boundsY, fullW, fullH);
        int pad = UiDraw.scaleInset(4);
        int backwardH = MathUtil.maxWithPadding(18, UiPainter.lineHeightLarge(), UiDraw.dp(46));
        backwardRect.set(bounds.x + pad, bounds.y + pad, bounds.width - pad * 2, backwardH);
        int bottomH = MathUtil.maxWithPadding(32, UiPainter.lineHeightMedium(), UiDraw.dp(58));
        bottomBar.set(bounds.x + pad, bounds.maxY() - pad - bottomH, bounds.width - pad * 2, bottomH);
        headerHeight = UiPainter.lineHeightSmall() + UiDraw.dp(12);
        int gap = UiDraw.dp(16);
        int contentTop = backwardRect.maxY() + UiDraw.dp(3);
        int barTop = bottomBar.y;
        int deleteSize = MathUtil.maxWithPadding(12, UiPainter.lineHeightMedium(), UiDraw.dp(32));
        // A square button at the right end of the top strip, vertically centered in it.
        deleteRect.set(backwardRect.maxX() - deleteSize - UiDraw.dp(10), Align.center(backwardH, deleteSize, 2, backwardRect.y), deleteSize, deleteSize);
        registerHitArea(packPair(1, 0), deleteRect, false);

        // Bottom bar: two square icon buttons and "random" on the left, "cancel" and "save" on the right.
        int iconSize = Math.max(UiDraw.dp(38), UiPainter.lineHeightMedium() + UiDraw.dp(16));
        int buttonY = Align.center(bottomH, iconSize, 2, bottomBar.y);
        centerButtonBox.set(bottomBar.x + gap, buttonY, iconSize, iconSize);
        sideButtonBox.set(centerButtonBox.maxX() + UiDraw.dp(6), buttonY, iconSize, iconSize);
        String randomLabel = LanguageManager.translate("flag_editor_random");
        int randomW = MathUtil.maxWithPadding(52, UiPainter.measureText(UiDraw.labelFont, randomLabel), UiDraw.dp(120));
        randomButton.set(sideButtonBox.maxX() + UiDraw.dp(14), buttonY, randomW, iconSize);
        String saveLabel = LanguageManager.translate("flag_editor_save");
        int saveW = MathUtil.maxWithPadding(56, UiPainter.measureText(UiDraw.boldFont, saveLabel), UiDraw.dp(150));
        cornerRect.set(bottomBar.maxX() - gap - saveW, buttonY, saveW, iconSize);
        String cancelLabel = LanguageManager.translate("flag_editor_cancel");
        int cancelW = MathUtil.maxWithPadding(36, UiPainter.measureText(UiDraw.labelFont, cancelLabel), UiDraw.dp(110));
        cancelBox.set(MathUtil.leftOf(10, cornerRect.x, cancelW), buttonY, cancelW, iconSize);
        // Right limit for the left-hand button group; a shown map color button moves this limit
        // further left.
        int utilityRight = cancelBox.x - UiDraw.dp(10);
        int mapW;
        if (hasMapColor) {
            String mapLabel = LanguageManager.translate("flag_editor_map_color");
            mapW = UiDraw.dp(24) + UiPainter.measureText(UiDraw.labelFont, mapLabel) + iconSize;
            // Fall back to an icon-only button when the label does not fit.
            if (MathUtil.addWithGap(10, randomButton.maxX(), mapW) > utilityRight)
                mapW = iconSize;
            utilityRight = LayoutMath.leftOfWithGap(10, mapW, utilityRight);
        } else {
            mapW = 0;
        }
        // If the random label would run into the right-hand buttons, the button is shortened to
        // end at the limit, but never narrower than a square icon.
        if (randomButton.maxX() > utilityRight) {
            randomButton.width = Math.max(iconSize, utilityRight - randomButton.x);
        }
        // This must follow the shrink above, because the button is placed from the random button's
        // final width; without a map color the rectangle is zeroed, and the registration below
        // still receives it at zero size.
        if (hasMapColor)
            mapColorButton.set(UiDraw.dp(10) + randomButton.maxX(), buttonY, mapW, iconSize);
        else
            mapColorButton.set(0, 0, 0, 0);

        // Top strip, bottom bar, tabs and preview pass false as the last argument, while all tab
        // content below passes true.
        registerHitArea(packPair(2, 0), centerButtonBox, false);
        registerHitArea(packPair(3, 0), sideButtonBox, false);
        registerHitArea(packPair(4, 0), randomButton, false);
        registerHitArea(packPair(33, 0), mapColorButton, false);
        registerHitArea(packPair(5, 0), cancelBox, false);
        registerHitArea(packPair(6, 0), cornerRect, false);

        // Side panel with three tabs and a scrollable content area below them.
        int sideW = Math.max(UiDraw.dp(300), Math.min(UiDraw.dp(430), Math.round(bounds.width * 0.36F)));
        int gaps3 = gap * 3;
        if (bounds.width - sideW - gaps3 < UiDraw.dp(320)) {
            sideW = MathUtil.clampRemainder(320, bounds.width - gaps3, UiDraw.dp(220));
        }
        int sideX = bounds.maxX() - pad - gap - sideW;
        int panelTop = contentTop + gap;
        int panelH = MathUtil.leftOf(10, barTop, panelTop);
        gridBox.set(sideX, panelTop, sideW, panelH);
        int tabH = MathUtil.maxWithPadding(18, UiPainter.lineHeightMedium(), UiDraw.dp(40));
        // The third tab takes the remainder of the integer division, so the tabs always span the
        // panel; a 361-pixel panel gives 120, 120 and 121.
        int tabW = gridBox.width / 3;
        for (int i = 0; i < 3; i++) {
            rowBoxes[i].set(i * tabW + gridBox.x, gridBox.y, i == 2 ? gridBox.width - tabW * 2 : tabW, tabH);
            registerHitArea(packPair(7, i), rowBoxes[i], false);
        }
        // The content area below the tabs; every tab's content is positioned inside it and
        // scrolled against its height.
        alphaSlot.set(gridBox.x, UiDraw.dp(12) + gridBox.y + tabH, gridBox.width, MathUtil.clampRemainder(12, gridBox.height - tabH, UiDraw.dp(40)));

        // Flag preview on the left, with the layer bar beneath it.
        int previewX = bounds.x + pad + gap;
        int previewRight = gridBox.x - UiDraw.dp(18);
        int layerBarH = MathUtil.maxWithPadding(24, UiPainter.lineHeightSmall(), UiDraw.dp(42));
        int previewH = MathUtil.leftOf(10, MathUtil.leftOf(10, barTop, layerBarH), panelTop);
        edgeSlot.set(previewX, panelTop, previewRight - previewX, previewH);
        detectHeight = UiPainter.lineHeightSmall() + UiDraw.dp(14);
        int availW = edgeSlot.width - UiDraw.dp(56);
        int availH = edgeSlot.height - UiDraw.dp(40) - detectHeight;
        // The canvas width is the smaller of the slot width and the available height times the
        // width-to-height ratio; the height is then derived from the width so the ratio holds,
        // with dp(80) and dp(52) as minimums.
        int canvasW = Math.max(UiDraw.dp(80), Math.min(availW, Math.round(availH * 1.5238096F)));
        int canvasH = Math.max(UiDraw.dp(52), Math.round(canvasW / 1.5238096F));
        int canvasX = Align.center(edgeSlot.width, canvasW, 2, edgeSlot.x);
        int canvasTop = UiDraw.dp(20) + edgeSlot.y;
        // Centered in the available height below dp(20); when the minimum height exceeds availH,
        // the offset stays 0 instead of going negative.
        canvasRect.set(canvasX, Math.max(0, (availH - canvasH) / 2) + canvasTop, canvasW, canvasH);
        registerHitArea(packPair(31, 0), edgeSlot, false);
        // The layer bar sits dp(10) below the preview slot and spans its width.
        closeButton.set(edgeSlot.x, UiDraw.dp(10) + edgeSlot.maxY(), edgeSlot.width, layerBarH);
        int barH = closeButton.height;
        int toggleH = Math.max(UiDraw.dp(20), Math.min(barH - UiDraw.dp(10), UiDraw.dp(34)));
        int toggleW = Math.round(toggleH * 1.5238096F);
        int smallH = Math.max(UiDraw.dp(10), Math.min(toggleH - UiDraw.dp(8), UiDraw.dp(16)));
        int smallW = Math.round(smallH * 1.5238096F);
        // A toggle sits at the bar's right end with a smaller box to its left, and room for the
        // translated in-game label is left of that; the layer cells must end before cellsRight.
        edgeRect.set(closeButton.maxX() - toggleW - UiDraw.dp(2), Align.center(barH, toggleH, 2, closeButton.y), toggleW, toggleH);
        bottomBox.set(MathUtil.leftOf(12, edgeRect.x, smallW), Align.center(barH, smallH, 2, closeButton.y), smallW, smallH);
        int inGameW = UiPainter.measureText(UiDraw.labelFont, LanguageManager.translate("flag_editor_in_game"));
        int cellsRight = MathUtil.leftOf(12, bottomBox.x, inGameW) - UiDraw.dp(18);
        int labelW = LayoutMath.clampDifferenceAlt(18, barH, UiDraw.dp(22), UiDraw.dp(16));
        // scrollY takes the bar's left edge, and the cells start after a label column of width
        // labelW.
        scrollY = closeButton.x;
        int cellX = UiDraw.dp(10) + scrollY + labelW;
        int cellH = barH - UiDraw.dp(6);
        int cellW = MathUtil.scaledCapped(cellH, 1.25F, UiDraw.dp(44));
        int cellStep = UiDraw.dp(6) + cellW;
        // Slots needed: one per layer, one leading cell, and a reset cell when canReset is set.
        int slotCount = currentState.layers.size() + 1 + (canReset ? 1 : 0);
        // dp(6) is added back because the last cell needs no trailing gap; 300 pixels of room with
        // a 50-pixel step fit 6 cells, and at least one cell is always assumed.
        int fit = Math.max(1, (UiDraw.dp(6) + (cellsRight - cellX)) / cellStep);
        layerCount2 = 0;
        // Never more layers than layerCells holds after two slots are reserved.
        int shown = Math.min(currentState.layers.size(), layerCells.length - 2);
        if (slotCount > fit) {
            // Leave room for the "new" cell, the overflow cell and the optional reset cell.
            shown = Math.min(shown, Math.max(0, fit - 2 - (canReset ? 1 : 0)));
        }
        // Example: 8 layers, canReset set and fit 6 give slotCount 10, so shown = min(8, 6 - 2 -
        // 1) = 3 and 5 layers are collapsed.
        columnCount = collapsedLayerCount = currentState.layers.size() - shown;
        // Index 0 is drawn first, layers use 1 to shown, and the reset cell uses 255; when layers
        // are collapsed, one step is skipped to keep the overflow cell's spot free.
        drawStroke(0, cellX, cellW, cellH);
        int cursor = cellX + cellStep;
        for (int i = 1; i <= shown; i++) {
            drawStroke(i, cursor, cellW, cellH);
            cursor += cellStep;
        }
        if (collapsedLayerCount > 0)
            cursor += cellStep;
        if (canReset)
            drawStroke(255, cursor, cellW, cellH);

        // Clamps only the active tab's scroll values, using the content height saved by the
        // previous layout; the loop with continue touches index editMode alone.
        float maxScroll = Math.max(0, maxValues[editMode] - alphaSlot.height);
        for (int i = 0; i < 3; i++) {
            if (i != editMode)
                continue;
            if (currentValues[i] > maxScroll)
                currentValues[i] = maxScroll;
            if (currentValues[i] < 0.0F)
                currentValues[i] = 0.0F;
            if (currentHsv[i] > maxScroll)
                currentHsv[i] = maxScroll;
            if (currentHsv[i] < 0.0F)
                currentHsv[i] = 0.0F;
        }
        // Tab content is laid out relative to the scrolled top of the content area.
        int top = alphaSlot.y - Math.round(currentHsv[editMode]);
        int cx = alphaSlot.x;
        int available = alphaSlot.width - UiDraw.dp(12);
        // Per-pass counters and markers are reset before the tab content is built.
        cellCount = 0;
        layoutDirty = false;
        countryColorY = -1;
        int mode = editMode;
        if (mode == 0) {
            int optionGap = UiDraw.dp(8);
            startOptionCount = 0;
            // Options 0, 1 and 3 appear only when their source exists, and option 2 always does,
            // so one to four options are packed; hueRects are filled by position while each hit
            // area carries the option id.
            if (activeArea != null)
                startOptionIds[startOptionCount++] = 0;
            if (hoverPattern != null)
                startOptionIds[startOptionCount++] = 1;
            startOptionIds[startOptionCount++] = 2;
            if (baseFlag != null)
                startOptionIds[startOptionCount++] = 3;
            queuePending(top, "flag_editor_start_from");
            int headerH = headerHeight;
            int optionW = LayoutMath.solveLinearDivide(optionGap, 3, available, 4);
            // The thumbnail height is the option width minus a dp(10) inset, divided by the same
            // ratio as the canvas.
            int thumbH = Math.round((optionW - UiDraw.dp(10)) / 1.5238096F);
            int optionH = UiDraw.dp(4) + UiPainter.lineHeightSmall() + UiDraw.dp(10) + thumbH;
            for (int i = 0; i < startOptionCount; i++) {
                hueRects[i].set(MathUtil.gridPosition(optionW, optionGap, i, cx), top + headerH, optionW, optionH);
                registerHitArea(packPair(8, startOptionIds[i]), hueRects[i], true);
            }
            int photoLines;
            // With hasPhoto set, listRowCount is read right after wrapText as the message's line
            // count, and at least one line is reserved; otherwise no space is added.
            if (hasPhoto) {
                String photoError = pendingName != null
                    ? LanguageManager.format("flag_editor_photo_format", pendingName)
                    : LanguageManager.translate("flag_editor_photo_failed");
                wrapText(available, photoError);
                photoLines = Math.max(1, listRowCount);
            } else {
                photoLines = 0;
            }
            int photoH = photoLines > 0 ? UiDraw.dp(6) + UiPainter.lineHeightSmall() * photoLines : 0;
            int patternHeader = MathUtil.addWithGap(18, optionH + photoH, headerH);
            queuePending(top + patternHeader, "flag_editor_pattern");
            int patternTop = patternHeader + headerHeight;
            int cols;
            // The column count steps down with the panel width: 6 from 400 dp, 5 from 330 dp,
            // otherwise 4.
            if (available >= UiDraw.dp(400))
                cols = 6;
            else if (available >= UiDraw.dp(330))
                cols = 5;
            else
                cols = 4;
            int patternGap = UiDraw.dp(6);
            int patternW = LayoutMath.solveScaled(cols, 1, patternGap, available, cols);
            int patternH = UiDraw.dp(8) + Math.round((patternW - UiDraw.dp(8)) / 1.5238096F);
            for (int i = 0; i < 22; i++) {
                gridRects[i].set(MathUtil.gridPosition(patternW, patternGap, i % cols, cx), MathUtil.gridPosition(patternH, patternGap, i / cols, top + patternTop), patternW, patternH);
                registerHitArea(packPair(9, i), gridRects[i], true);
            }
            // (cols + 21) / cols rounds 22 patterns up to whole rows: 4 columns give 25 / 4 = 6
            // rows, and 6 columns give 27 / 6 = 4.
            int sectionEnd = MathUtil.addWithGap(18, (patternH + patternGap) * ((cols + 21) / cols) - patternGap, patternTop);
            SkinState state = currentState;
            // Only kind 0 states have layer colors; colorBoxes has four slots, so the loop below
            // relies on the count staying at or below four.
            int layerColorCount = state.kind == 0 ? FlagSymbols.symbolLayerCount(state.variant) : 0;
            colorCount = layerColorCount;
            int current = activeButton;
            // Keeps activeButton on something that exists: 0 to 3 must be below the color count
            // and 7 needs the map color. Otherwise it falls back to the first color, then the map
            // color, then -1; for example, 3 with two colors becomes 0.
            if (current < 4 && current >= layerColorCount || current >= 4 && current != 7)
                activeButton = layerColorCount > 0 ? 0 : hasMapColor ? 7 : -1;
            if (activeButton == 7 && !hasMapColor)
                activeButton = layerColorCount > 0 ? 0 : -1;
            int scrollTarget;
            // scrollTarget is where the one-shot jump lands: the end of the pattern grid when
            // there is no map color, or the country color header when there is one.
            if (layerColorCount <= 0 && !hasMapColor) {
                scrollTarget = sectionEnd;
            } else {
                int colorsEnd;
                if (layerColorCount > 0) {
                    queuePending(top + sectionEnd, "flag_editor_colors");
                    int colorsTop = headerHeight + sectionEnd;
                    int swatch = MathUtil.maxWithPadding(18, UiPainter.lineHeightMedium(), UiDraw.dp(38));
                    for (int i = 0; i < colorCount; i++) {
                        colorBoxes[i].set(LayoutMath.multiplyAddOffset(10, swatch, i, cx), top + colorsTop, swatch, swatch);
                        registerHitArea(packPair(10, i), colorBoxes[i], true);
                    }
                    colorsEnd = MathUtil.addWithGap(10, swatch, colorsTop);
                    // Extra spacing before the country color header when both sections are
                    // present.
                    if (hasMapColor)
                        colorsEnd += UiDraw.dp(8);
                } else {
                    colorsEnd = sectionEnd;
                }
                if (hasMapColor) {
                    queuePending(top + colorsEnd, "flag_editor_country_color");
                    int countryTop = headerHeight + colorsEnd;
                    int boxSize = MathUtil.maxWithPadding(18, UiPainter.lineHeightSmall(), UiDraw.dp(34));
                    int rowY = top + countryTop;
                    brushRect.set(cx, rowY, boxSize, boxSize);
                    registerHitArea(packPair(29, 0), brushRect, true);
                    // Set only in this branch; otherwise it stays -1 from the reset above.
                    countryColorY = rowY;
                    String fromFlagText = LanguageManager.translate("flag_editor_map_from_flag");
                    // The from-flag button is right-aligned and never wider than half the content
                    // width.
                    int fromFlagW = Math.min(available / 2, UiDraw.dp(28) + UiPainter.measureText(UiDraw.labelFont, fromFlagText));
                    eraserRect.set(cx + available - fromFlagW, rowY, fromFlagW, boxSize);
                    registerHitArea(packPair(30, 0), eraserRect, true);
                    sectionEnd = UiDraw.dp(12) + boxSize + countryTop;
                    scrollTarget = colorsEnd;
                } else {
                    // Without a map color, sectionEnd moves to the end of the color row so the
                    // toolbar follows it.
                    scrollTarget = sectionEnd;
                    sectionEnd = colorsEnd;
                }
                // The toolbar is laid out only while a color or the map color is selected, and the
                // value it returns is added to the content end.
                if (activeButton >= 0)
                    sectionEnd += layoutToolbar(cx, available, top + sectionEnd, false);
            }
            // The content height plus bottom padding goes into scrollOffset and, at the end of the
            // method, into maxValues[0].
            int total = scrollOffset = UiDraw.dp(12) + sectionEnd;
            // One-shot jump: the flag is cleared, and the scroll value becomes scrollTarget,
            // limited to the largest scroll the content allows.
            if (showInitialButton) {
                showInitialButton = false;
                currentValues[0] = Math.min(scrollTarget, Math.max(0, total - alphaSlot.height));
            }
        } else if (mode == 1) {
            queuePending(top, "flag_editor_add_symbol");
            int headerH = headerHeight;
            int cols;
            // Six columns from 370 dp, otherwise five.
            if (available >= UiDraw.dp(370))
                cols = 6;
            else
                cols = 5;
            int symbolGap = UiDraw.dp(6);
            int symbolSize = LayoutMath.solveScaled(cols, 1, symbolGap, available, cols);
            for (int i = 0; i < 23; i++) {
                int step = symbolSize + symbolGap;
                symbolGridBoxes[i].set(i % cols * step + cx, i / cols * step + (top + headerH), symbolSize, symbolSize);
                registerHitArea(packPair(19, i), symbolGridBoxes[i], true);
            }
            // (cols + 22) / cols rounds 23 symbols up to whole rows, so five columns give 27 / 5 =
            // 5 rows.
            int symbolsEnd = MathUtil.addWithGap(18, (symbolSize + symbolGap) * ((cols + 22) / cols) - symbolGap, headerH);
            SkinState.Layer layer = currentLayerOrNull();
            // With no selected layer, only a message box follows, sized from listRowCount lines,
            // and layerRows is 0 so no slider rows are registered.
            if (layer == null) {
                int lines = Math.max(1, listRowCount);
                int emptyH = UiDraw.dp(28) + UiPainter.lineHeightSmall() * lines;
                emptyRect.set(cx, top + symbolsEnd, available, emptyH);
                int end = MathUtil.addWithGap(12, emptyRect.height, symbolsEnd);
                layerRows = 0;
                scrollOffset = end;
            } else {
                int tool = activeButton;
                // Tool 4 or 5 is kept; any other value is replaced by brushSize.
                if (tool != 4 && tool != 5)
                    activeButton = brushSize;
                queuePending(top + symbolsEnd, "flag_editor_selected");
                int selectedTop = headerHeight + symbolsEnd;
                int actionH = MathUtil.maxWithPadding(20, UiPainter.lineHeightSmall(), UiDraw.dp(36));
                int type = layer.type;
                // Layer types 5, 6 and 20 get a third action button, which takes whatever width
                // the first two leave.
                boolean hasExtraAction = type == 5 || type == 6 || type == 20;
                int actionCount = hasExtraAction ? 3 : 2;
                int actionW = LayoutMath.solveScaled(actionCount, 1, UiDraw.dp(8), available, actionCount);
                int actionY = top + selectedTop;
                actionBoxes[0].set(cx, actionY, actionW, actionH);
                actionBoxes[1].set(UiDraw.dp(8) + (cx + actionW), actionY, actionW, actionH);
                registerHitArea(packPair(20, 0), actionBoxes[0], true);
                registerHitArea(packPair(20, 1), actionBoxes[1], true);
                if (hasExtraAction) {
                    extraActionBox.set(LayoutMath.multiplyAddOffset(8, actionW, 2, cx), actionY, available - (UiDraw.dp(8) + actionW) * 2, actionH);
                    registerHitArea(packPair(21, 0), extraActionBox, true);
                } else {
                    extraActionBox.set(0, 0, 0, 0);
                }
                int afterActions = MathUtil.addWithGap(10, actionH, selectedTop);
                int cursorY = layoutToolbar(cx, available, top + afterActions, activeButton == 5) + afterActions;
                int sliderH = UiDraw.dp(30) + UiPainter.lineHeightSmall();
                // Radial symbols get a third slider row, which is always full width.
                layerRows = FlagSymbols.isRadialSymbol(layer.type) ? 3 : 2;
                // From 300 dp the first two sliders share a row; narrower panels stack them and
                // move cursorY down one row.
                boolean wide = available >= UiDraw.dp(300);
                int halfW = MathUtil.splitWithGap(10, available, 2);
                int sliderY = top + cursorY;
                channelRects[0].set(cx, sliderY, wide ? halfW : available, sliderH);
                if (wide) {
                    channelRects[1].set(UiDraw.dp(10) + (cx + halfW), sliderY, available - halfW - UiDraw.dp(10), sliderH);
                } else {
                    cursorY = MathUtil.addWithGap(2, sliderH, cursorY);
                    channelRects[1].set(cx, top + cursorY, available, sliderH);
                }
                int slidersEnd = MathUtil.addWithGap(2, sliderH, cursorY);
                if (layerRows > 2) {
                    channelRects[2].set(cx, top + slidersEnd, available, sliderH);
                    slidersEnd = MathUtil.addWithGap(2, sliderH, slidersEnd);
                }
                for (int i = 0; i < layerRows; i++)
                    registerHitArea(packPair(22, i), channelRects[i], true);
                // 3x3 anchor pad with four placement buttons to its right.
                int anchorTop = UiDraw.dp(12) + slidersEnd;
                // The pad width is 32 percent of the content width clamped to 90 to 128 dp, and
                // its height uses the canvas ratio.
                int padW = Math.max(UiDraw.dp(90), Math.min(UiDraw.dp(128), available * 32 / 100));
                int padH = Math.round(padW / 1.5238096F);
                int padY = top + anchorTop;
                extraCell.set(cx, padY, padW, padH);
                for (int i = 0; i < 9; i++) {
                    // Multiplying before dividing spreads the rounding across cells: a 100-pixel
                    // pad gives columns starting at 0, 33 and 66, each 33 wide.
                    anchorRects[i].set(i % 3 * padW / 3 + cx, i / 3 * padH / 3 + padY, padW / 3, padH / 3);
                    registerHitArea(packPair(23, i), anchorRects[i], true);
                }
                int buttonsX = UiDraw.dp(12) + (cx + padW);
                int buttonsW = available - padW - UiDraw.dp(12);
                // Buttons are at least one text line tall, or half the pad height minus the gap,
                // so two rows fill the pad.
                int buttonH = Math.max(MathUtil.maxWithPadding(16, UiPainter.lineHeightSmall(), UiDraw.dp(32)), (padH - UiDraw.dp(8)) / 2);
                int buttonW = MathUtil.splitWithGap(8, buttonsW, 2);
                buttonRects[0].set(buttonsX, padY, buttonW, buttonH);
                int secondX = UiDraw.dp(8) + (buttonsX + buttonW);
                // The right column's width comes from the leftover width rather than from buttonW.
                int secondW = buttonsW - buttonW;
                buttonRects[1].set(secondX, padY, secondW - UiDraw.dp(8), buttonH);
                int secondRowY = padY + buttonH;
                buttonRects[2].set(buttonsX, UiDraw.dp(8) + secondRowY, buttonW, buttonH);
                buttonRects[3].set(UiDraw.dp(8) + (buttonsX + buttonW), UiDraw.dp(8) + secondRowY, secondW - UiDraw.dp(8), buttonH);
                for (int i = 0; i < 4; i++)
                    registerHitArea(packPair(24, i), buttonRects[i], true);
                int padBlock = UiPainter.lineHeightSmall() + padH;
                // The content ends below the taller of the two button rows and the pad with its
                // label line.
                int total = scrollOffset = MathUtil.addWithGap(14, MathUtil.maxWithPadding(8, buttonH * 2, UiDraw.dp(8) + padBlock), anchorTop);
                // One-shot scroll toward the selected-layer section: it only moves forward, never
                // past the start of that section, and never past the content's scroll limit.
                if (showHint2) {
                    showHint2 = false;
                    int overflow = total - alphaSlot.height;
                    float target = Math.min(symbolsEnd, UiDraw.dp(8) + overflow);
                    if (target > currentValues[1])
                        currentValues[1] = Math.min(target, Math.max(0, scrollOffset - alphaSlot.height));
                }
            }
        } else {
            queuePending(top, "flag_editor_tools");
            int headerH = headerHeight;
            int toolH = MathUtil.maxWithPadding(44, UiPainter.lineHeightSmall(), UiDraw.dp(60));
            int toolGap = UiDraw.dp(6);
            int toolW = LayoutMath.solveLinearDivide(toolGap, 3, available, 4);
            for (int i = 0; i < 4; i++) {
                int step = toolW + toolGap;
                // The fourth tool button takes the remaining width, so the row fills the content
                // width exactly.
                actionRects[i].set(i * step + cx, top + headerH, i == 3 ? available - step * 3 : toolW, toolH);
                registerHitArea(packPair(25, i), actionRects[i], true);
            }
            int afterTools = MathUtil.addWithGap(16, toolH, headerH);
            int rowH = MathUtil.maxWithPadding(18, UiPainter.lineHeightSmall(), UiDraw.dp(34));
            int rowY = top + afterTools;
            // The y of this row is kept in symbolY, and the preset row's y in brushBoxD.
            symbolY = rowY;
            int right = cx + available;
            // The row is built right to left: brushBoxB at the right edge, a dp(48) brushBoxC
            // before it, and brushBoxA before that; brushBoxC gets no hit area.
            brushBoxB.set(right - rowH, rowY, rowH, rowH);
            brushBoxC.set(brushBoxB.x - UiDraw.dp(48), rowY, UiDraw.dp(48), rowH);
            brushBoxA.set(brushBoxC.x - rowH, rowY, rowH, rowH);
            registerHitArea(packPair(26, 0), brushBoxA, true);
            registerHitArea(packPair(26, 1), brushBoxB, true);
            int presetTop = UiDraw.dp(10) + rowH + afterTools;
            int presetY = brushBoxD = top + presetTop;
            // Preset boxes are sized from the width of the text x6 and right-aligned as a block of
            // four.
            int presetW = MathUtil.maxWithPadding(20, UiPainter.measureText(UiDraw.labelFont, "x6"), UiDraw.dp(40));
            for (int i = 0; i < 4; i++) {
                brushSwatchBoxes[i].set(right - (4 - i) * presetW, presetY, presetW, rowH);
                registerHitArea(packPair(27, i), brushSwatchBoxes[i], true);
            }
            int afterPresets = MathUtil.addWithGap(18, rowH, presetTop);
            // Forced to 6 on this tab before the color toolbar is laid out.
            activeButton = 6;
            queuePending(top + afterPresets, "flag_editor_brush_color");
            int colorTop = afterPresets + headerHeight;
            int previewTop = MathUtil.addWithGap(6, layoutToolbar(cx, available, top + colorTop, false), colorTop);
            brushPreviewBox.set(cx, top + previewTop, available, rowH);
            registerHitArea(packPair(28, 0), brushPreviewBox, true);
            scrollOffset = UiDraw.dp(12) + rowH + previewTop;
        }
        // Saves this pass's content height for the scroll clamp at the start of the next pass.
        maxValues[editMode] = scrollOffset;
    }

    /*
     * Handles keyboard, scroll and pointer input for a flag editor working on a SkinState, and lays
     * out the palette and toolbar as clickable regions. Layout fills the shared Rect fields and
     * appends each region to the parallel hit arrays, counted by dirty2. The input handlers read those
     * rects (canvasRect, edgeRect, alphaSlot) to map pointer positions. Edits go through recordAction
     * or commitState, which push copies of currentState onto undoStack (capped at MAX_UNDOS) and clear
     * redoStack. Handlers return false while inactive or while flagPanel is visible, so other input
     * handlers can take the event.
     */

    // Flag editor input handling: toolbar layout, keyboard and scroll handling,
    // undo history and hit-region bookkeeping.

    /**
     * Capacity of the parallel hit arrays; addHitRegion silently drops regions once dirty2 reaches
     * it.
     */
    private static final int HIT_CAPACITY = 200;

    /**
     * Sizes slotColors, buttonCodes and slotRects, so layerCount must not exceed it when the
     * toolbar lays out slots.
     */
    static final int MAX_LAYERS = 6;

    /**
     * pushHistory removes the oldest snapshot once the undo list grows past this.
     */
    private static final int MAX_UNDOS = 60;
    /**
     * Repeated edits of the same kind on the same selection merge into one undo step while each
     * follows within this gap; arrow presses 500 ms apart merge, presses 800 ms apart do not.
     */
    private static final long UNDO_GAP_MS = 700L;

    /**
     * editMode values; they also index the rows of currentValues and maxValues, so they must stay
     * in 0..2.
     */
    private static final int PANEL_KEEP = 0;
    private static final int PANEL_EDGE = 1;
    private static final int PANEL_SIZE = 2;
    /**
     * Passed as a bound to stepClamped whenever brushSize3 is stepped by key or scroll.
     */
    private static final int BRUSH_SIZES = 16;
    public boolean customPanelOpen;
    /**
     * Holds the fractional scroll left over between events, so small wheel or trackpad deltas
     * still add up to whole brush-size steps.
     */
    public float scrollAccumulator;
    public boolean toolbarLaidOut;
    public int visibleColorCount;
    public int counter;
    public long lastActionTime;
    public int editMode = PANEL_KEEP;
    public final int[] slotColors = new int[MAX_LAYERS];
    /**
     * Integer.MIN_VALUE means no previous stroke point; otherwise anchorX and anchor hold the last
     * snapped cell painted.
     */
    public int anchorX = Integer.MIN_VALUE;
    public final int[] buttonCodes = new int[MAX_LAYERS];
    /**
     * Parallel arrays that share one index: hitX holds the handle, hitLeft and hitTop the
     * position, cellColors the width, hitHeight the height, and cellFilled the clip flag.
     */
    public final int[] hitX = hitIds;
    public final int[] hitLeft = new int[HIT_CAPACITY];
    public final int[] hitTop = new int[HIT_CAPACITY];
    public final int[] cellColors = hitWidth;
    public final int[] hitHeight = new int[HIT_CAPACITY];
    public final boolean[] cellFilled = hitClipped;

    // Lays out the palette grid and the toolbar row below it; returns the height used.
    public final int layoutToolbar(int left, int width, int top, boolean withNoOutline) {
        toolbarLaidOut = true;
        showNoOutline = withNoOutline;
        int gap = UiDraw.dp(4);
        // Fits 12 cells and 11 gaps across the width, clamped to 18–30 dp; at 1 px per dp, width
        // 400 gives (400-44)/12 = 29, and width 600 gives 46, capped to 30.
        int cell = Math.max(UiDraw.dp(18), Math.min(UiDraw.dp(30), (width - gap * 11) / 12));
        int pitch = gap + cell;
        for (int i = 0; i < 24; i++) {
            Rect[] cells = paletteCells;
            // 24 cells in two rows of 12, so cell 13 sits in column 1 of row 1.
            cells[i].set(i % 12 * pitch + left, i / 12 * pitch + top, cell, cell);
            addHitRegion(packPair(11, i), cells[i], true);
        }
        // The toolbar row starts two pitches below the grid top, plus 2 dp.
        int rowY = UiDraw.dp(2) + (2 * pitch + top);
        int buttonHeight = MathUtil.padded(12, UiPainter.lineHeight(), cell);
        int buttonY = Layout.centered(buttonHeight, cell, 2, rowY);
        Rect noOutline = noOutlineRect;
        int x;
        // The optional no-outline button takes the first slot and shifts the rest by one pitch;
        // when absent, its rect is zeroed so a rect from an earlier layout does not remain.
        if (withNoOutline) {
            noOutline.set(left, buttonY, cell, cell);
            addHitRegion(packPair(14, 0), noOutline, true);
            x = left + pitch;
        } else {
            noOutline.set(0, 0, 0, 0);
            x = left;
        }
        Rect color = colorRect;
        color.set(x, buttonY, cell, cell);
        addHitRegion(packPair(12, 0), color, true);
        x += pitch;
        int hexMinWidth = UiDraw.dp(46);
        int hexWidth = MathUtil.padded(22, UiPainter.textWidth(UiDraw.font, "HEX"), hexMinWidth);
        Rect hex = hexRect;
        // The hex button is right-aligned to the row's end, and the custom button is placed left
        // of it.
        hex.set(left + width - hexWidth, rowY, hexWidth, buttonHeight);
        addHitRegion(packPair(16, 0), hex, true);
        String customLabel = LanguageManager.get("flag_editor_custom");
        int half = width / 2;
        int labelWidth = UiPainter.textWidth(UiDraw.font, customLabel) + buttonHeight;
        // The custom button grows with its label but never takes more than half the row.
        int customWidth = Math.min(half, UiDraw.dp(20) + labelWidth);
        int customX = MathUtil.leftOf(6, hex.x, customWidth);
        Rect custom = hueWheelRect;
        custom.set(customX, rowY, customWidth, buttonHeight);
        addHitRegion(packPair(15, 0), custom, true);
        // Reset before counting, so it reports only the slots that fit in this layout.
        visibleColorCount = 0;
        // Color slots fill the row until they would reach the custom button
        for (int i = 0; i < layerCount && x + cell <= custom.x - UiDraw.dp(8); i++) {
            Rect[] slots = slotRects;
            slots[i].set(x, buttonY, cell, cell);
            addHitRegion(packPair(13, i), slots[i], true);
            x += pitch;
            visibleColorCount++;
        }
        int y = MathUtil.below(8, buttonHeight, rowY);
        boolean open = customPanelOpen;
        Rect bar = hueBarRect;
        Rect gradient = gradientRect;
        // The gradient and hue bar exist only while the custom panel is open; when it is closed
        // they are zeroed, and addHitRegion skips zero-size rects.
        if (open) {
            // Gradient height is a third of the width, clamped to 90–140 dp; at 1 px per dp, width
            // 360 gives 120.
            int gradientHeight = Math.max(UiDraw.dp(90), Math.min(UiDraw.dp(140), width / 3));
            gradient.set(left, y, width, gradientHeight);
            addHitRegion(packPair(17, 0), gradient, true);
            int barY = UiDraw.dp(10) + gradientHeight + y;
            bar.set(left, barY, width, UiDraw.dp(18));
            addHitRegion(packPair(18, 0), bar, true);
            y = MathUtil.below(8, UiDraw.dp(18), barY);
        } else {
            gradient.set(0, 0, 0, 0);
            bar.set(0, 0, 0, 0);
        }
        int height = y - top;
        // The height used includes an 8 dp bottom margin.
        return UiDraw.dp(8) + height;
    }

    public final float sliderRange() {
        // Largest scroll offset for the current row: content extent minus visible panel height,
        // never negative; an extent of 500 with a panel of 300 allows 200.
        return Math.max(0, maxValues[editMode] - alphaSlot.height);
    }

    @Override
    public final boolean keyDown(int key) {
        // Returning false lets other handlers receive the key.
        if (!active || flagPanel.visible) return false;
        // While placing, every key is swallowed.
        if (isPlacing()) return true;

        boolean ctrl = Platform.input.isKeyPressed(129)
            || Platform.input.isKeyPressed(130)
            || Platform.input.isKeyPressed(63);
        boolean shift = Platform.input.isKeyPressed(59)
            || Platform.input.isKeyPressed(60);
        SkinState.Layer selected = currentLayerOrNull();
        // Only the two keys that break fall through to the closing logic below; every other key
        // returns true inside the switch, so keys the editor does not use are still consumed.
        switch (key) {
            case 4:
            case 111:
                break;
            // These four keys set brushSize2 to 0..3, but only in size mode.
            case 30:
                if (editMode == PANEL_SIZE) brushSize2 = 0;
                return true;
            case 33:
                if (editMode == PANEL_SIZE) brushSize2 = 1;
                return true;
            case 35:
                if (editMode == PANEL_SIZE) brushSize2 = 2;
                return true;
            case 37:
                if (editMode == PANEL_SIZE) brushSize2 = 3;
                return true;
            case 54:
                // Undo needs the modifier alone; adding shift makes the same key redo.
                if (ctrl) {
                    if (shift) redo();
                    else undo();
                }
                return true;
            case 53:
                if (ctrl) redo();
                return true;
            case 66:
            case 160:
                commitEdit();
                return true;
            case 32:
                // This layer move runs only when canMoveLayer allows it.
                if (ctrl && selected != null && editMode == PANEL_EDGE
                    && canMoveLayer(2)) {
                    moveLayer(2);
                }
                return true;
            case 67:
            case 112:
                if (selected != null && editMode == PANEL_EDGE) {
                    moveLayer(3);
                }
                return true;
            case 71:
            case 72: {
                int dir = key == 72 ? 1 : -1;
                if (editMode == PANEL_SIZE) {
                    brushSize3 = MathUtil.stepClamped(brushSize3, dir, BRUSH_SIZES, 1);
                } else if (selected != null && editMode == PANEL_EDGE) {
                    recordAction(1);
                    // 0.9259259 is 1/1.08, so one step up then one down restores the scale unless
                    // the 0.05–1.3 clamp cut in.
                    selected.scale = Math.max(0.05f,
                        Math.min(1.3f, selected.scale * (dir > 0 ? 1.08f : 0.9259259f)));
                    needsRedraw = true;
                }
                return true;
            }
            case 19:
            case 20:
            case 21:
            case 22:
                if (selected != null && editMode == PANEL_EDGE) {
                    // The nudge is in pixels, converted to a fraction of the canvas size; on a
                    // 384-wide canvas with shift, x moves by 10/384 ≈ 0.026, and the max(1) guards
                    // a canvas that has zero size before layout.
                    float step = shift ? 10f : 1f;
                    recordAction(2);
                    Rect r = canvasRect;
                    if (key == 21) selected.x -= step / Math.max(1, r.width);
                    if (key == 22) selected.x += step / Math.max(1, r.width);
                    if (key == 19) selected.y -= step / Math.max(1, r.height);
                    if (key == 20) selected.y += step / Math.max(1, r.height);
                    needsRedraw = true;
                }
                return true;
            default:
                return true;
        }
        // Back / Escape: close the custom panel, else deselect the layer, else leave the editor
        if (customPanelOpen) {
            customPanelOpen = false;
        } else if (selected != null && editMode == PANEL_EDGE) {
            selectedIndex = -1;
        } else {
            exportAndClose();
        }
        return true;
    }

    @Override
    public final boolean keyTyped(char character) {
        // Typed characters are consumed only while the editor is active and the panel is hidden.
        return active && !flagPanel.visible;
    }

    @Override
    public final boolean keyUp(int key) {
        return active && !flagPanel.visible;
    }

    // Snapshots the state unless the same kind of edit on the same selection continues shortly after the last one.
    public final void recordAction(int kind) {
        long now = System.currentTimeMillis();
        // A new snapshot is taken when the kind or the selection changes, or when the gap has
        // passed.
        if (activeHandle != selectedIndex + kind * 100
            || now - lastActionTime > UNDO_GAP_MS) {
            pushHistory(currentState.copy());
            // Set after pushHistory, because pushHistory resets activeHandle to -1.
            activeHandle = kind * 100 + selectedIndex;
        }
        // Refreshed on every call, so a steady run of edits keeps merging as long as each arrives
        // within the gap.
        lastActionTime = now;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        if (!active) return false;
        // Stored for scrolled and isToolActive, which hit-test at the last pointer position.
        mouseX = screenX;
        mouseY = screenY;
        return true;
    }

    // Paints at the pointer, snapped to the grid step, interpolating from the previous point.
    public final void applyPointerStroke(int px, int py) {
        int step = GRID_STEPS[brushAlpha];
        Rect r = canvasRect;
        // Maps the pointer onto a 192 by 126 grid; on a 384-wide canvas, offset 100 gives cell 50,
        // and with step 3 floorDiv snaps it to 48. Offset -1 snaps to -3 rather than 0.
        int cellX = (int) Math.floor(
            (float) (px - r.x) / Math.max(1, r.width) * 192.0f);
        int snappedX = Math.floorDiv(cellX, step) * step;
        Rect r2 = canvasRect;
        int cellY = (int) Math.floor(
            (float) (py - r2.y) / Math.max(1, r2.height) * 126.0f);
        int snappedY = Math.floorDiv(cellY, step) * step;
        // The first point of a stroke paints a single brush.
        if (anchorX == Integer.MIN_VALUE) {
            drawBrush(snappedX, snappedY, step);
        } else {
            // Later points fill the gap by stepping along the longer axis. From (0,0) to (6,3)
            // with step 3, dx=2, dy=1 and gap=2, so (3,3) and then (6,3) are painted; the previous
            // point is not painted again.
            int dx = (snappedX - anchorX) / step;
            int dy = (snappedY - anchor) / step;
            int gap = Math.max(Math.abs(dx), Math.abs(dy));
            for (int i = 1; i <= gap; i++) {
                drawBrush(Math.round(dx * i / (float) gap) * step + anchorX,
                    Math.round(dy * i / (float) gap) * step + anchor, step);
            }
        }
        anchorX = snappedX;
        anchor = snappedY;
        needsRedraw = true;
    }

    public final void commitState(int encoded) {
        // Snapshot first and push it only if the state changed, so a no-op commit keeps the redo
        // list.
        SkinState before = currentState.copy();
        // The low byte is forced to 0xff before the value is stored.
        setSelectedValue(encoded | 0xff);
        if (!before.sameAs(currentState)) pushHistory(before);
        // The HSV view is resynced after the history push.
        syncHsvFromColor();
    }

    public final boolean isToolActive(int tool) {
        // True only when the tool is selected, no drag is in progress, and the pointer is over
        // that tool.
        return activeTool == tool && dragMode == 0
            && findObjectAt(mouseX, mouseY) == tool;
    }

    public final void pushHistory(SkinState snapshot) {
        ArrayList<SkinState> undoStack = this.undoStack;
        undoStack.add(snapshot);
        if (undoStack.size() > MAX_UNDOS) {
            undoStack.remove(0);
        }
        // Any new edit makes the redo list invalid.
        redoStack.clear();
        // Resetting this forces the next recordAction to take its own snapshot.
        activeHandle = -1;
    }

    public final void redo() {
        ArrayList<SkinState> redoStack = this.redoStack;
        if (redoStack.isEmpty()) return;
        // The current state moves onto the undo list before the redo state replaces it.
        undoStack.add(currentState);
        currentState = redoStack.remove(redoStack.size() - 1);
        dropPreview();
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        if (!active || flagPanel.visible) return false;
        if (isPlacing()) return true;
        // Layout runs first so the rects match the current pointer position.
        layoutComponents();
        // Over the slider panel, scrolling moves the current row's offset within 0..sliderRange.
        if (alphaSlot.contains(mouseX, mouseY)) {
            int row = editMode;
            float range = sliderRange();
            currentValues[row] = MathUtil.applyScroll(amountY,
                UiDraw.dp(64), currentValues[row], range, 0f);
            return true;
        }
        if (edgeRect.contains(mouseX, mouseY) && amountY != 0.0f) {
            // Clamped to ±4 units, so one large scroll event cannot jump far.
            float units = Math.max(-4f, Math.min(4f, amountY));
            if (editMode == PANEL_SIZE) {
                // Subtracted so that scrolling up grows the size; three deltas of -0.4 accumulate
                // to 1.2, giving step 1 with 0.2 carried over. The int cast truncates toward zero.
                float accumulated = scrollAccumulator - units;
                scrollAccumulator = accumulated;
                int step = (int) accumulated;
                if (step != 0) {
                    scrollAccumulator = accumulated - step;
                    brushSize3 = MathUtil.stepClamped(brushSize3, step, BRUSH_SIZES, 1);
                }
                return true;
            }
            SkinState.Layer layer = editMode == PANEL_EDGE
                ? currentLayerOrNull() : null;
            if (layer != null) {
                recordAction(1);
                layer.scale = Math.max(0.05f, Math.min(1.3f,
                    layer.scale * (float) Math.pow(1.08, -units)));
                needsRedraw = true;
            }
        }
        // Scrolls elsewhere are still consumed.
        return true;
    }

    // Records a clickable region; clipped regions outside the slider panel's rows are skipped.
    public final void addHitRegion(int handle, Rect rect, boolean clipToPanel) {
        // Regions are dropped when the arrays are full or the rect is empty.
        if (dirty2 < HIT_CAPACITY && rect.width > 0 && rect.height > 0) {
            if (clipToPanel) {
                int bottom = rect.maxY();
                Rect panel = alphaSlot;
                // Only vertical overlap with alphaSlot is checked; a region entirely above or
                // below the panel is skipped.
                if (bottom <= panel.y || rect.y >= panel.maxY()) return;
            }
            int index = dirty2;
            hitX[index] = handle;
            hitLeft[index] = rect.x;
            hitTop[index] = rect.y;
            cellColors[index] = rect.width;
            hitHeight[index] = rect.height;
            cellFilled[index] = clipToPanel;
            dirty2 = index + 1;
        }
    }

    /*
     * Touch input for a flag editor that works on a SkinState in three edit modes: mode 1 moves,
     * scales and rotates layers, mode 2 paints on a 192x126 pixel grid, and mode 0 picks a background
     * pattern region by touch. touchDown hit-tests the press and records the gesture it starts in
     * dragMode, usually after pushUndo so a whole gesture is undone as one step. touchDragged then
     * dispatches on dragMode to move, scale, rotate, paint, slide or scroll. Canvas positions are
     * fractions of canvasRect, and layer math multiplies x by the 192/126 aspect so both axes use
     * height units. Both handlers ignore input while inactive or while flagPanel is visible.
     */

    /**
     * All gesture state lives in public fields shared by the two handlers: touchDown sets up a gesture
     * and touchDragged continues it until dragMode is cleared by the next press.
     */

    // Horizontal snap guides for dragged layers, as fractions of the canvas width.
    public static final float[] SNAP_X = {0.5F, 0.25F, 0.75F, 0.16666667F, 0.8333333F, 0.33333334F, 0.6666667F, 0.22F,
            0.375F};
    // Vertical snap guides for dragged layers, as fractions of the canvas height.
    public static final float[] SNAP_Y = {0.5F, 0.25F, 0.75F, 0.33333334F, 0.6666667F, 0.27F};
    /**
     * touchDown sets this to true whenever a touch selects a layer other than the current one, and
     * never clears it.
     */
    public boolean selectionChanged;
    public int tickCount;
    public int touchStartY;
    /**
     * Raw hit code of the current press, with the area type above bit 8 and an index in the low
     * byte. It is reset to 0 for canvas touches and once a drag turns into a scroll.
     */
    public int touchTarget;
    public float grabOffsetX;
    public float grabOffsetY;
    public float scaleHandleX;
    public float scaleHandleY;
    public float rotateHandleX;
    public float rotateHandleY;
    public int pendingAction;
    public int pressedButton = -1;
    /**
     * Color the color controls edit: a background region index from FlagSymbols.regionAt, or
     * layerColorTarget once a layer is picked.
     */
    public int colorTarget = 0;
    public int layerColorTarget = 4;
    public int brushTool = 0;
    public int brushStyle = 0;
    public final FlagRasterizer.Callback rasterOptions = new FlagRasterizer.Callback() {};
    /**
     * Guide the dragged layer last snapped to, or -1 for none; both are reset on every move.
     */
    public float snapGuideX = -1.0F;
    public float snapGuideY = -1.0F;
    public final UiPainter.Rect previewRect = new UiPainter.Rect();
    public final int[] colorChannels = new int[6];
    public final FlagRasterizer rasterizer = new FlagRasterizer();
    /**
     * Scratch buffer that getExtents overwrites during scale drags.
     */
    public final float[] extents = new float[2];

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning false leaves the event unconsumed while the editor is inactive or the picker
        // covers it.
        if (!active || flagPanel.visible) {
            return false;
        }
        // Extra fingers and busy states are consumed but ignored, so a gesture in progress is left
        // untouched.
        if (pointer > 0 || isBusy()) {
            return true;
        }
        mouseX = screenX;
        mouseY = screenY;
        clearPressed();
        touchStartY = screenY;
        int hit = activeTool = hitTest(screenX, screenY);
        // A press that starts no gesture leaves dragMode 0, so touchDragged does nothing for it.
        dragMode = 0;
        // The upper bits of a hit identify the touched area, the low byte its index.
        int hitType = hit >>> 8;
        if (hitType == 31) {
            activeTool = 0;
            int mode = editMode;
            SoundManager.Sound click = SoundManager.Sound.BUTTON_CLICK;
            UiPainter.Rect canvas = canvasRect;
            if (mode == 2) {
                if (canvas.contains(screenX, screenY)) {
                    int tool;
                    // Button 1 always uses tool 1, whatever brushSize2 holds.
                    if (button == 1) {
                        tool = 1;
                    } else {
                        tool = brushSize2;
                    }
                    if (tool == 3) {
                        // Eyedropper: take the color under the finger.
                        setBrushColor(brushColor = sampleColor((float) (screenX - canvas.x) / canvas.width,
                                (float) (screenY - canvas.y) / canvas.height) | 0xff);
                        // The eyedropper acts once: the tool reverts to 0 after a sample, and the
                        // sampled color has its low byte forced to 0xff.
                        brushSize2 = 0;
                        onSelectionChanged();
                        playSound(click);
                    } else {
                        // The undo snapshot comes first. Pixels are then replaced by a copy, or by
                        // a new 192*126 = 24192 array, so the edit never writes into the array
                        // that existed before the snapshot.
                        pushUndo();
                        SkinState state = currentState;
                        int[] pixels = state.mask;
                        state.mask = pixels == null ? new int[24192] : pixels.clone();
                        if (tool == 2) {
                            // Flood fill on the 192x126 pixel grid.
                            float fx = (float) (screenX - canvas.x) / canvas.width;
                            float fy = (float) (screenY - canvas.y) / canvas.height;
                            // Example: a touch at the canvas center gives fx=fy=0.5, so px=96,
                            // py=63 and start=63*192+96=12192. A touch on the right or bottom edge
                            // gives 192 or 126, clamped to 191 or 125.
                            int px = Math.max(0, Math.min(191, (int) (fx * 192)));
                            int py = Math.max(0, Math.min(125, (int) (fy * 126)));
                            // Matching reads the composited render of the whole flag rather than
                            // state.pixels, so fill borders follow what is shown, while the fill
                            // color is written into state.pixels.
                            int[] rendered = rasterizer.render(currentState, rasterOptions, 192, 126);
                            int start = py * 192 + px;
                            int target = rendered[start];
                            int fill = brushColor | 0xff;
                            // The fill is skipped when the touched color is already within 0.01 of
                            // the fill color.
                            if (!(SkinState.colorDistance(target, fill) < 0.01F)) {
                                int[] queue = new int[24192];
                                boolean[] visited = new boolean[24192];
                                queue[0] = start;
                                visited[start] = true;
                                int[] statePixels = currentState.mask;
                                int queued = 1;
                                // Breadth-first fill: head walks the queue while enqueueFill
                                // appends neighbours and returns the new length. The col and row
                                // checks keep left and right neighbours from wrapping onto the
                                // next row and keep up and down neighbours inside the grid.
                                for (int head = 0; head < queued; head++) {
                                    int index = queue[head];
                                    statePixels[index] = fill;
                                    int col = index % 192;
                                    int row = index / 192;
                                    if (col > 0) {
                                        queued = enqueueFill(index - 1, rendered, target, visited, queue, queued);
                                    }
                                    if (col < 191) {
                                        queued = enqueueFill(index + 1, rendered, target, visited, queue, queued);
                                    }
                                    if (row > 0) {
                                        queued = enqueueFill(index - 192, rendered, target, visited, queue, queued);
                                    }
                                    if (row < 125) {
                                        queued = enqueueFill(index + 192, rendered, target, visited, queue, queued);
                                    }
                                }
                                needsRedraw = true;
                            }
                            // finishEdit runs whether or not any pixel changed.
                            finishEdit();
                        } else {
                            brushTool = tool;
                            dragMode = 4;
                            anchorX = Integer.MIN_VALUE;
                            paintAt(screenX, screenY);
                        }
                    }
                }
            } else {
                SkinState.Layer selected;
                if (mode == 1) {
                    selected = getSelectedLayer();
                } else {
                    selected = null;
                }
                // Handles are tested before the canvas and the layers, so they respond even
                // outside canvasRect. When both handles are in reach, the scale handle wins.
                if (selected != null) {
                    updateHandles(selected);
                    if (isNearHandle(scaleHandleX, scaleHandleY, screenX, screenY)) {
                        pushUndo();
                        dragMode = 2;
                        return true;
                    }
                    if (isNearHandle(rotateHandleX, rotateHandleY, screenX, screenY)) {
                        pushUndo();
                        dragMode = 3;
                        return true;
                    }
                }
                // Outside the canvas, layer mode drops the selection and nothing else happens.
                if (!canvas.contains(screenX, screenY)) {
                    if (editMode == 1) {
                        selectedIndex = -1;
                    }
                } else {
                    float fx = (float) (screenX - canvas.x) / canvas.width;
                    float fy = (float) (screenY - canvas.y) / canvas.height;
                    UiDraw.ensureMetrics();
                    // 10dp as a fraction of canvas height, the unit layer coordinates use after
                    // the aspect correction.
                    float tolerance = (float) UiDraw.dp(10) / Math.max(1, canvas.height);
                    // Topmost layer first.
                    for (int i = currentState.layers.size() - 1; i >= 0; i--) {
                        SkinState.Layer layer = currentState.layers.get(i);
                        float halfScale = layer.scale * 0.5F;
                        // Layers with zero or negative scale can never be hit.
                        if (!(halfScale <= 0.0F)) {
                            // 1.5238096 is the canvas aspect ratio, 192 / 126.
                            float dx = (fx - layer.x) * 1.5238096F;
                            float dy = fy - layer.y;
                            double angle = Math.toRadians(layer.angle);
                            float cos = (float) Math.cos(angle);
                            float sin = (float) Math.sin(angle);
                            int symbol = layer.type;
                            float[] symbolExtents = FlagRasterizer.TEMP_EXTENTS;
                            FlagSymbols.getExtents(symbolExtents, symbol);
                            float pad = tolerance / halfScale;
                            // Rotating (dx, dy) by minus the layer rotation gives the touch in the
                            // layer's own axes. Dividing by halfScale turns it into symbol units,
                            // which are compared with the symbol extents widened by the tolerance
                            // in the same units.
                            if (Math.abs((dy * sin + dx * cos) / halfScale) <= symbolExtents[0] + pad
                                    && Math.abs((dy * cos + -dx * sin) / halfScale) <= symbolExtents[1] + pad) {
                                if (selectedIndex != i) {
                                    selectionChanged = true;
                                }
                                selectedIndex = i;
                                // Hitting a layer from another mode switches to layer mode and
                                // points the color controls at the layer color.
                                if (editMode != 1) {
                                    setEditMode(1);
                                }
                                colorTarget = layerColorTarget;
                                pushUndo();
                                dragMode = 1;
                                // The grab offset keeps the layer from jumping, so its center
                                // stays at the same distance from the finger.
                                grabOffsetX = fx - layer.x;
                                grabOffsetY = fy - layer.y;
                                playSound(click);
                                return true;
                            }
                        }
                    }
                    // No layer was hit. Layer mode deselects. Mode 0 picks the background region
                    // under the touch, but only for backgroundType 0 and only when the index is
                    // inside the pattern's region count.
                    if (editMode == 1) {
                        selectedIndex = -1;
                    } else {
                        SkinState state = currentState;
                        if (state.kind == 0) {
                            int region = FlagSymbols.regionAt(fx * 1.5238096F, fy, state.variant, 1.5238096F);
                            if (region >= 0 && region < FlagSymbols.regionCount(currentState.variant)) {
                                colorTarget = region;
                                onSelectionChanged();
                                playSound(click);
                            }
                        }
                    }
                }
            }
            return true;
        }
        if (hitType == 22) {
            pushUndo();
            dragMode = 5;
            // The low byte of the hit code is the slider number. The undo snapshot above covers
            // the whole slide.
            activeSlider = activeTool & 0xff;
            dragSlider(screenX);
            return true;
        }
        // Any other hit only arms a possible scroll: dragMode 8 waits for enough movement, and it
        // is set only when there is room to scroll.
        if (hitType != 17 && hitType != 18) {
            if (alphaSlot.contains(screenX, screenY) && getMaxScroll() > 0.0F) {
                dragMode = 8;
                scrollStart = currentHsv[editMode];
            }
            return true;
        }
        pushUndo();
        // Hit types 17 and 18 start color pad drags 6 and 7, with the undo snapshot taken before
        // the first change.
        dragMode = hitType == 17 ? 6 : 7;
        dragColorPad(screenX, screenY);
        return true;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        // These are the same guards as in touchDown, so a drag never acts on a press that
        // touchDown refused.
        if (active && !flagPanel.visible) {
            if (pointer > 0) {
                return true;
            }
            mouseX = screenX;
            mouseY = screenY;
            int mode = dragMode;
            UiPainter.Rect canvas = canvasRect;
            switch (mode) {
                case 1:
                    {
                        // Move the selected layer, snapping to the guide lines.
                        SkinState.Layer layer = getSelectedLayer();
                        if (layer == null) {
                            break;
                        }
                        // Subtracting the grab offset gives the new layer center as canvas
                        // fractions.
                        float fx = (float) (screenX - canvas.x) / canvas.width - grabOffsetX;
                        float fy = (float) (screenY - canvas.y) / canvas.height - grabOffsetY;
                        snapGuideX = -1.0F;
                        snapGuideY = -1.0F;
                        // 7dp as a canvas fraction on each axis.
                        float snapX = (float) UiDraw.dp(7) / Math.max(1, canvas.width);
                        float snapY = (float) UiDraw.dp(7) / Math.max(1, canvas.height);
                        float[] guidesX = SNAP_X;
                        // Guides are tried in array order and the first one within reach wins. For
                        // example, with snapX=0.03 and fx=0.52, the layer snaps to 0.5 and
                        // snapGuideX records 0.5.
                        for (int i = 0; i < 9; i++) {
                            float guide = guidesX[i];
                            if (Math.abs(fx - guide) < snapX) {
                                snapGuideX = guide;
                                fx = guide;
                                break;
                            }
                        }
                        float[] guidesY = SNAP_Y;
                        for (int i = 0; i < 6; i++) {
                            float guide = guidesY[i];
                            if (Math.abs(fy - guide) < snapY) {
                                snapGuideY = guide;
                                fy = guide;
                                break;
                            }
                        }
                        // Clamping to -0.1..1.1 lets a layer sit partly off the canvas without
                        // being lost.
                        layer.x = Math.max(-0.1F, Math.min(1.1F, fx));
                        layer.y = Math.max(-0.1F, Math.min(1.1F, fy));
                        needsRedraw = true;
                        break;
                    }
                case 2:
                    {
                        // Scale the selected layer by the distance from its center.
                        SkinState.Layer layer = getSelectedLayer();
                        if (layer == null) {
                            break;
                        }
                        float left = canvas.x;
                        float centerX = layer.x * canvas.width + left;
                        float top = canvas.y;
                        float centerY = layer.y * canvas.height + top;
                        float dx = screenX - centerX;
                        float dy = screenY - centerY;
                        // Distance from the finger to the layer center, in screen pixels.
                        float distance = (float) Math.sqrt(dy * dy + dx * dx);
                        int symbol = layer.type;
                        float[] symbolExtents = this.extents;
                        FlagSymbols.getExtents(symbolExtents, symbol);
                        float extentX = symbolExtents[0];
                        float extentY = symbolExtents[1];
                        float diagonal = (float) Math.sqrt(extentY * extentY + extentX * extentX);
                        // The distance, less 6dp times about √2, is divided by the diagonal of the
                        // symbol extents, floored at 1 and doubled. LayoutMath.sizeFraction then
                        // converts it into the scale using canvas height. Example: distance 200,
                        // diagonal 1 and dpFloat(6)=12 give (200-16.97)*2 ≈ 366.
                        layer.scale = LayoutMath.sizeFraction(
                                Math.max(1.0F, (distance - UiDraw.dpFloat(6.0F) * 1.4142F) / diagonal) * 2.0F,
                                Math.max(1, canvas.height), 1.3F, 0.05F);
                        needsRedraw = true;
                        break;
                    }
                case 3:
                    {
                        // Rotate the selected layer, snapping near multiples of 15 degrees.
                        SkinState.Layer layer = getSelectedLayer();
                        if (layer == null) {
                            break;
                        }
                        float left = canvas.x;
                        float centerX = layer.x * canvas.width + left;
                        float top = canvas.y;
                        // Adding 90 makes straight up read as 0: a finger directly above the
                        // center gives atan2 of -90 degrees, and -90 plus 90 is 0.
                        float angle = normalizeAngle((float) Math.toDegrees(
                                Math.atan2(screenY - (layer.y * canvas.height + top), screenX - centerX)) + 90.0F);
                        // Example: 47 degrees rounds to 45 and is within 4, so it snaps to 45. 52
                        // also rounds to 45 but is 7 away, so it stays 52.
                        float snapped = Math.round(angle / 15.0F) * 15.0F;
                        layer.angle = Math.abs(angle - snapped) < 4.0F ? normalizeAngle(snapped) : angle;
                        needsRedraw = true;
                        break;
                    }
                case 4:
                    paintAt(screenX, screenY);
                    break;
                case 5:
                    dragSlider(screenX);
                    break;
                case 6:
                case 7:
                    dragColorPad(screenX, screenY);
                    break;
                case 8:
                    // Movement within 8dp of the press keeps the touch a possible tap.
                    if (Math.abs(screenY - touchStartY) <= UiDraw.dp(8)) {
                        break;
                    }
                    // Moved far enough: start scrolling.
                    dragMode = 9;
                    // Clearing touchTarget cancels the tap on whatever was pressed. The case then
                    // falls through, so the same event already scrolls in case 9.
                    activeTool = 0;
                case 9:
                    {
                        float maxScroll = getMaxScroll();
                        // Upward finger travel, touchStartY - screenY, raises the offset from
                        // where the drag began, clamped by clampScroll against maxScroll. The
                        // offset and the target are set to the same value.
                        float offset = LayoutMath.clampScroll(scrollStart, touchStartY - screenY, maxScroll, 0.0F);
                        int currentMode = editMode;
                        currentHsv[currentMode] = offset;
                        currentValues[currentMode] = offset;
                        break;
                    }
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /*
     * Handles touch release in a flag editor and turns it into edits of the SkinState held in
     * currentState. A tap is handled only when the release lands on the same control the press
     * selected. The control code carries the action in its upper bits and an argument in its low byte.
     * Before each change, an edit copies currentState and then passes that copy to pushHistory. The
     * preview pixel buffer supplies colors for new layers and for the map color. exportAndClose
     * compares the result with the state held on entry, renders it, fills the static caches and
     * reports to Listener2.
     */

    /**
     * Редактор флажка. Состояние флажка правится через SkinState,
     * растр для превью и результата строит FlagRasterizer.
     */
	/**
	 * Row positions for the same grid, picked by arg / 3.
	 */
	public static final float[] alphaOffsets = { 0.25f, 0.5f, 0.75f };

	public boolean hintVisible;
	public boolean expandedView;
	public int rowOffset;
	public float animPhase;
	public float animAlpha;
	public SkinState presetState;
	public boolean pickingImage;
	public boolean pickFailed;
	public String pickMessage;
	public int scrollX;
	/**
	 * Has no overrides; composeFlag receives it during export.
	 */
	public final RenderContextHolder emptyCallback = new RenderContextHolder() {};
	public final UiPainter.Rect bounds = new UiPainter.Rect();
	public final UiPainter.Rect bottomRect = new UiPainter.Rect();
	public final UiPainter.Rect canvasRect = new UiPainter.Rect();
	public final UiPainter.Rect gridBox = new UiPainter.Rect();
	public final Rect alphaSlot = symbolViewport;
	public final UiPainter.Rect edgeSlot = new UiPainter.Rect();
	public final UiPainter.Rect[] colorBoxes = newSlotArray(4);
	public final UiPainter.Rect[] channelRects = newSlotArray(3);
	public final UiPainter.Rect extraCell = new UiPainter.Rect();
	public final UiPainter.Rect[] buttonRects = newSlotArray(4);
	public final UiPainter.Rect emptyRect = new UiPainter.Rect();
	public final UiPainter.Rect[] actionRects = newSlotArray(4);
	public final Rect brushBoxA = new Rect();
	public final UiPainter.Rect brushBoxB = new UiPainter.Rect();
	public final UiPainter.Rect brushPreviewBox = new UiPainter.Rect();

	@Override
	public final boolean touchUp(final int x, final int y, final int pointer, final int b) {
		// Returning false leaves the event unconsumed while the editor is inactive or the color
		// panel is open.
		if (!this.active || this.flagPanel.visible) {
			return false;
		}

		// Releases from any finger but the first are consumed and ignored.
		if (pointer > 0) {
			return true;
		}

		this.mouseX = x;
		this.mouseY = y;
		// The drag state is cleared before branching, so every path leaves dragMode at 0.
		final int previousMode = this.dragMode;
		this.dragMode = 0;
		this.dragRatio = -1.0f;
		this.dragStartY = -1.0f;

		// Modes 1 to 5 only commit the pending change. Modes 6 and 7 also record the resulting
		// color among the recent colors. Mode 9 only clears the tool. Any other mode, including 0,
		// is handled as a tap.
		if (previousMode == 1 || previousMode == 2 || previousMode == 3 || previousMode == 4 || previousMode == 5) {
			this.flushPending();
			this.activeTool = 0;
			return true;
		}

		if (previousMode == 6 || previousMode == 7) {
			this.flushPending();
			this.addRecentColor(this.currentColorValue());
			this.activeTool = 0;
			return true;
		}

		if (previousMode == 9) {
			this.activeTool = 0;
			return true;
		}

		// Действие срабатывает, только если палец отпущен над той же кнопкой.
		this.layoutComponents();
		final int tool = this.activeTool;
		this.activeTool = 0;

		if (tool == 0 || this.findObjectAt(x, y) != tool) {
			return true;
		}

		// For example, tool 0x0703 runs action 7 (setTab) with arg 3.
		final int arg = tool & 0xFF;
		final SoundManager.SoundEffect sound = SoundManager.SoundEffect.BUTTON_CLICK;

		// Actions that end with break play the click at the bottom. Those that return earlier
		// either play it themselves or stay silent.
		switch (tool >>> 8) {

			case 1:
			case 5: {
				playSound(sound);
				this.cancelEdit();
				return true;
			}

			case 2: {
				this.undo();
				return true;
			}

			case 3: {
				this.redo();
				return true;
			}

			// Builds a new random flag, then keeps the current seed so the map color does not
			// change.
			case 4: // случайный флаг
			{
				final SkinState oldState = this.currentState.copy();
				final Random rnd = this.random;
				final int baseColor = this.defaultColor;
				final SkinState randomState = new SkinState();
				randomState.kind = 0;
				randomState.variant = SkinState.pickWeighted(rnd, SkinState.VARIANT_WEIGHTS);
				final int colorCount = FlagSymbols.symbolLayerCount(randomState.variant);
				// Palettes alternate from slot to slot, starting with a random one.
				boolean useFirst = rnd.nextBoolean();
				final int[] colors = randomState.colors;

				// Цвета чередуются между двумя палитрами, повторы по возможности избегаются.
				for (int slot = 0; slot < 4; slot++) {
					final int[] palette = useFirst ? SkinState.PALETTE_FIRST : SkinState.PALETTE_SECOND;
					int attempts = 0;
					int color;

					pick:
					while (true) {
						color = palette[rnd.nextInt(palette.length)];
						attempts++;

						// The limit is checked before the duplicate test, so the twelfth draw is
						// kept even if it repeats an earlier slot.
						if (attempts >= 12) {
							break;
						}

						for (int other = 0; other < slot; other++) {
							if (colors[other] == color) {
								continue pick;
							}
						}

						break;
					}

					colors[slot] = color;
					useFirst = !useFirst;
				}

				// Иногда подмешиваем цвет по умолчанию вместо цвета той же яркости.
				if (baseColor != 0 && rnd.nextFloat() < 0.45f) {
					final boolean baseBright = SkinState.luminance(baseColor) > 0.55f;
					int slot = 0;

					// Only the first slot whose brightness class matches the default color is
					// considered. If the default color is within 0.35 of any other slot, that slot
					// keeps its color. If no slot matches the class, nothing is replaced.
					while (slot < colorCount) {
						if ((SkinState.luminance(colors[slot]) > 0.55f) != baseBright) {
							slot++;
							continue;
						}

						boolean tooClose = false;

						for (int other = 0; other < colorCount; other++) {
							if (other != slot && SkinState.colorDistance(colors[other], baseColor | 0xFF) < 0.35f) {
								tooClose = true;
							}
						}

						if (!tooClose) {
							colors[slot] = 0xFF | baseColor;
						}

						break;
					}
				}

				final float symbolChance;

				// These values set the chance that the flag gets any symbol.
				switch (randomState.variant) {
					case 0:
					case 6:
					case 14:
					case 16:
					case 17:
					case 19:
						symbolChance = 0.9f;
						break;
					case 7:
					case 8:
					case 9:
					case 11:
					case 21:
						symbolChance = 0.15f;
						break;
					default:
						symbolChance = 0.5f;
						break;
				}

				if (rnd.nextFloat() < symbolChance) {
					final float[] params = new float[3];
					FlagSymbols.fillSymbolParams(params, randomState.variant);
					final ArrayList<Layer> layers = randomState.layers;

					// With 3 stars, x is 0.3, 0.5 and 0.7. With 2 stars, x is 0.38 and 0.62. Every
					// star is centred at y 0.5.
					if (randomState.variant == 2 && rnd.nextFloat() < 0.35f) {
						final int starCount = rnd.nextBoolean() ? 3 : 2;
						final int starColor = SkinState.pickColor(colors[1], rnd);

						for (int n = 0; n < starCount; n++) {
							final Layer star = new Layer();
							star.type = 2;
							star.size = 5;
							star.scale = 0.26f;
							star.x = starCount == 3 ? n * 0.2f + 0.3f : n * 0.24f + 0.38f;
							star.y = 0.5f;
							star.index = starColor;
							layers.add(star);
						}
					} else {
						final Layer symbol = new Layer();
						final int[] kind = SkinState.SYMBOL_KINDS[SkinState.pickWeighted(rnd, SkinState.SYMBOL_WEIGHTS)];
						symbol.type = kind[0];
						symbol.size = kind[1];
						symbol.x = params[0];
						symbol.y = params[1];
						// The base scale is multiplied by a random factor from 0.85 to 1.15. Types
						// 12 and 13 are then enlarged by 1.3 but never beyond 1.0.
						final float scale = symbol.scale = (rnd.nextFloat() * 0.3f + 0.85f) * params[2];

						if (symbol.type == 13 || symbol.type == 12) {
							symbol.scale = Math.min(1.0f, scale * 1.3f);
						}

						// The symbol color is derived from the background color under the symbol's
						// position. That color is found with x scaled by the same factor that is
						// passed as the last argument.
						symbol.index = SkinState.pickColor(
								colors[FlagSymbols.colorIndexAt(symbol.x * 1.5238096f, symbol.y, randomState.variant, 1.5238096f)],
								rnd);

						if (rnd.nextFloat() < 0.15f) {
							symbol.flags = SkinState.pickColor(symbol.index, null);
						}

						layers.add(symbol);
					}
				}

				randomState.seed = this.currentState.seed;
				this.currentState = randomState;
				this.selectedIndex = -1;
				// The pre-change copy is pushed after the new state is installed. This ordering is
				// the pattern every action here follows.
				this.pushHistory(oldState);

				if (this.editMode == 0) {
					this.activeButton = 0;
				}

				this.dirtyPalette = true;
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 6: {
				playSound(sound);
				this.exportAndClose();
				return true;
			}

			case 7: {
				this.setTab(arg);
				break;
			}

			case 8: {
				if (arg == 0) {
					this.beginImport(1, null);
					break;
				}

				if (arg == 1) {
					this.beginImport(2, null);
					break;
				}

				if (arg == 2) {
					// Guards against opening a second picker while one is pending.
					if (this.pickingImage) {
						break;
					}

					final b_2 application = AppSupport.platformConfig;
					GameContext game = null;

					if (application != null && application.getApplicationListener() instanceof GameContext) {
						game = (GameContext) application.getApplicationListener();
					}

					final PlatformFileChooser chooser = game != null ? game.fileChooser : null;

					// Without a chooser, the failure flag is set with no message and nothing is
					// opened.
					if (chooser == null) {
						this.pickFailed = true;
						this.pickMessage = null;
						break;
					}

					this.pickingImage = true;
					this.pickFailed = false;
					// The callback receives the editCount value from the moment the picker was
					// launched.
					final int session = this.editCount;
					chooser.pickImage(new ImagePickCallback(this, session));
					break;
				}

				if (arg != 3 || this.baseFlag == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				final int seed = this.currentState.seed;
				this.currentState = this.baseFlag.copy();
				// The current seed (map color) is kept unless hasMapColor is set, in which case
				// the preset's seed is taken.
				this.currentState.seed = this.hasMapColor ? this.baseFlag.seed : seed;
				this.selectedIndex = -1;
				this.pushHistory(oldState);
				this.dirtyPalette = true;
				this.needsRedraw = true;
				break;
			}

			case 9: {
				final SkinState oldState = this.currentState.copy();
				final SkinState state = this.currentState;
				state.kind = 0;
				state.variant = arg;

				// Changing the variant is recorded in history only when the state actually
				// differs.
				if (!oldState.sameAs(state)) {
					this.pushHistory(oldState);
				}

				// An activeButton outside the new variant's color layers resets to 0, except 7,
				// which is kept. For example, 3 becomes 0 for a variant with 2 layers.
				this.activeButton = this.activeButton < 0
						|| this.activeButton >= FlagSymbols.symbolLayerCount(arg) ? (this.activeButton == 7 ? 7 : 0) : this.activeButton;
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 10: {
				this.activeButton = arg;
				this.syncHsvFromColor();
				break;
			}

			case 11: {
				this.commitState(SkinState.COLORS_FULL[arg]);
				break;
			}

			case 12: {
				this.commitState(this.defaultColor);
				break;
			}

			case 13: {
				// Slots at or beyond layerCount hold no recent color, so taps on them do nothing.
				if (arg < this.layerCount) {
					this.commitState(this.slotColors[arg]);
				}
				break;
			}

			case 14: // убрать второй цвет выбранного слоя
			{
				final Layer layer = this.currentLayerOrNull();

				if (layer != null && layer.hasFlags()) {
					final SkinState oldState = this.currentState.copy();
					layer.flags = 0;
					this.pushHistory(oldState);
					this.needsRedraw = true;
				}
				break;
			}

			case 15: {
				this.customPanelOpen = !this.customPanelOpen;
				this.syncHsvFromColor();
				break;
			}

			case 16: {
				final int cellEditColor = this.editCount;
				final int editButton = this.activeButton;
				final int color = this.currentColorValue();
				// A fully transparent color opens the dialog as -1, and -1 >>> 8 & 0xFFFFFF
				// formats as "#FFFFFF". 0x336699FF gives "#336699".
				final int initialAlpha = (color & 255) == 0 ? -1 : color;

				// The callback receives the editCount and activeButton values current at the
				// moment the dialog opens.
				this.flagPanel.open(
						LanguageManager.translate("flag_editor_hex_title"),
						String.format(Locale.ROOT, "#%06X", (int) (initialAlpha >>> 8 & 16777215L)),
						new ColorInputCallback(this, cellEditColor, editButton));
				break;
			}

			case 19: // добавить новый слой выбранного типа
			{
				// No more than 24 layers can be added.
				if (this.currentState.layers.size() >= 24) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				final Layer layer = new Layer();
				final int[] grid = FlagSymbols.symbolTable[arg];
				layer.type = grid[0];
				layer.size = grid[1];
				final float[] params = this.anchorHsv;

				if (this.currentState.kind == 0) {
					FlagSymbols.fillSymbolParams(params, this.currentState.variant);
				} else {
					params[0] = 0.5f;
					params[1] = 0.5f;
					params[2] = 0.42f;
				}

				layer.x = params[0];
				layer.y = params[1];
				layer.scale = params[2];

				if (layer.type == 13 || layer.type == 12) {
					layer.scale = Math.min(1.3f, layer.scale * 1.5f);
				}

				if (layer.type == 3 || layer.type == 17) {
					layer.scale = Math.max(layer.scale, 0.5f);
				}

				// Сдвигаем новый слой, пока он лежит поверх уже существующего.
				int i18 = 0;

				// The loop rescans the layers after each nudge and stops at 6 nudges or once a
				// full scan finds no layer within 0.03. For example, a layer at (0.5, 0.5) on top
				// of an existing one moves to (0.58, 0.56).
				while (i18 < 6) {
					int i19 = 0;

					while (true) {
						if (i19 < this.currentState.layers.size()) {
							final Layer other = this.currentState.layers.get(i19);

							if (Math.abs(other.x - layer.x) < 0.03f && Math.abs(other.y - layer.y) < 0.03f) {
								layer.x = Math.min(0.92f, layer.x + 0.08f);
								layer.y = Math.min(0.9f, layer.y + 0.06f);
								++i18;
								break;
							}

							++i19;
							continue;
						}

						i18 = 6;
						break;
					}
				}

				// The layer's color is derived from the preview pixel under its final position. If
				// there is no preview, the first flag color is used.
				layer.index = SkinState.pickColor(this.colorAt(layer.x, layer.y), null);
				this.currentState.layers.add(layer);
				// The new layer is selected, and the editor switches to control 4 with the grid
				// shown.
				this.selectedIndex = this.currentState.layers.size() - 1;
				this.activeButton = 4;
				this.brushSize = 4;
				this.gridVisible = true;
				this.pushHistory(oldState);
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 20: {
				// arg 0 selects 4, and any other arg selects 5. brushSize keeps the choice so
				// action 32 can restore it.
				final int i2 = arg == 0 ? 4 : 5;
				this.activeButton = i2;
				this.brushSize = i2;
				this.syncHsvFromColor();
				break;
			}

			case 21: {
				final Layer b2 = this.currentLayerOrNull();
				if (b2 == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				b2.flipped = !b2.flipped;
				this.pushHistory(oldState);
				this.needsRedraw = true;
				break;
			}

			case 23: {
				final Layer b2 = this.currentLayerOrNull();
				if (b2 == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				// arg must be 0 to 8. For example, arg 5 gives x 0.8 and y 0.5. History is
				// recorded only if the position changed.
				b2.x = colStops[arg % 3];
				b2.y = alphaOffsets[arg / 3];

				if (!oldState.sameAs(this.currentState)) {
					this.pushHistory(oldState);
				}

				this.needsRedraw = true;
				break;
			}

			case 24: {
				if (this.canMoveLayer(arg)) {
					this.moveLayer(arg);
				}
				break;
			}

			case 25: {
				this.brushSize2 = arg;
				break;
			}

			case 26: {
				// arg 0 steps down and any other arg steps up. The bounds 16 and 1 are passed to
				// clampStep.
				this.brushSize3 = MathUtil.clampStep(this.brushSize3, arg == 0 ? -1 : 1, 16, 1);
				break;
			}

			case 27: {
				this.brushAlpha = arg;
				break;
			}

			case 28: {
				// Clearing the mask is possible only while canReset is set.
				if (!this.canReset) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				this.currentState.mask = null;
				this.pushHistory(oldState);
				this.needsRedraw = true;
				break;
			}

			case 29: {
				this.activeButton = 7;
				this.syncHsvFromColor();
				break;
			}

			case 30: {
				final int[] pixels = this.pixelBuffer;
				if (pixels == null) {
					break;
				}

				final int[] palette = new int[1];
				final FlagRasterizer.Pixels areas = new FlagRasterizer.Pixels(this.previewWidth, this.previewHeight, pixels);

				// Reduces the preview to one dominant color. When none is found, the state is left
				// as it is.
				if (FlagRasterizer.quantizePalette(areas, palette, palette.length) == 0) {
					break;
				}

				final SkinState oldState14 = this.currentState.copy();
				this.currentState.seed = palette[0] | 255;

				if (!oldState14.sameAs(this.currentState)) {
					this.pushHistory(oldState14);
				}

				this.activeButton = 7;
				this.syncHsvFromColor();
				break;
			}

			// arg 0 opens tab 0 and 255 opens tab 2. Any other value selects layer arg - 1, so the
			// argument is 1-based.
			case 32: {
				if (arg == 0) {
					this.setTab(0);
				} else if (arg == 255) {
					this.setTab(2);
				} else {
					this.selectedIndex = arg - 1;
					this.gridVisible = true;
					this.setTab(1);
					this.activeButton = this.brushSize;
					this.syncHsvFromColor();
				}
				break;
			}

			case 33: {
				this.setTab(0);
				this.activeButton = 7;
				this.syncHsvFromColor();
				this.hintVisible = true;
				break;
			}

			// Unknown actions are consumed silently.
			default:
				return true;
		}

		playSound(sound);
		return true;
	}

	/**
	 * Keeps up to six recent custom colors, newest first. Colors are made opaque before the
	 * comparison. The first 24 entries of COLORS_FULL and the default color are never recorded.
	 */
	public final void addRecentColor(final int rgba) {
		final int color = rgba | 255;
		final int[] array = SkinState.COLORS_FULL;

		for (int i = 0; i < 24; ++i) {
			if (array[i] == color) {
				return;
			}
		}

		if (color == this.defaultColor) {
			return;
		}

		int recentIndex = -1;

		// If the color appears more than once, the last match wins.
		for (int i = 0; i < this.layerCount; ++i) {
			if (this.slotColors[i] == color) {
				recentIndex = i;
			}
		}

		// A new color grows the list by one until it is full. When full, it overwrites the oldest
		// slot during the shift.
		if (recentIndex < 0) {
			if (this.layerCount < this.slotColors.length) {
				++this.layerCount;
			}

			recentIndex = this.layerCount - 1;
		}

		// Shifts entries down one place, which moves an existing color to the front. For example,
		// [A,B,C] plus B gives [B,A,C].
		for (int i = recentIndex; i > 0; --i) {
			this.slotColors[i] = this.slotColors[i - 1];
		}

		this.slotColors[0] = color;
	}

	/**
	 * Maps normalized coordinates to a clamped preview pixel. With a width of 100, x 1.0 gives
	 * 100, which is clamped to 99. Without a preview, it returns the first flag color.
	 */
	public final int colorAt(final float x, final float y) {
		if (this.pixelBuffer != null && this.previewWidth > 0) {
			final int pixelX = Math.max(0, Math.min(this.previewWidth - 1, (int) (x * (float) this.previewWidth)));
			final int pixelY = Math.max(0, Math.min(this.previewHeight - 1, (int) (y * (float) this.previewHeight)));
			return this.pixelBuffer[pixelY * this.previewWidth + pixelX];
		} else {
			return this.currentState.colors[0];
		}
	}

	public final void exportAndClose() {
		// A pending draft is committed first so that the comparison below includes it.
		if (this.draftFlag != null) {
			this.flushPending();
		}

		final Listener2 target = this.listener;
		final SkinState result = this.currentState.copy();
		// The seed is copied from the entry state so that parametersChanged ignores it. The map
		// color is judged separately, and only when hasMapColor is set.
		result.seed = this.currentStroke.seed;
		final boolean parametersChanged = !result.sameAs(this.currentStroke);
		final boolean colorChanged = this.hasMapColor && this.currentState.seed != this.currentStroke.seed;

		// If nothing changed, the editor closes and the listener receives onCancel.
		if (!parametersChanged && !colorChanged) {
			this.hide();

			if (target != null) {
				target.onCancel();
			}

			return;
		}

		// Картинку рисуем только если слои правились.
		Pixmap rgba = null;
		byte[] png = null;

		if (parametersChanged) {
			// The raster is built only when the layers changed. A change to the map color alone
			// sends a null bitmap and PNG.
			rgba = new Pixmap(384, 252, Pixmap.Format.RGBA8888);
			final int[] preview = this.renderer.composeFlag(this.currentState, this.emptyCallback, 384, 252);
			FlagRasterizer.writePixels(preview, rgba);

			final ImageWriter.Encoder encoder = new ImageWriter.Encoder(65536);

			try {
				encoder.flipY = false;
				final ByteArrayOutputStream encoded = new ByteArrayOutputStream(65536);
				encoder.write(encoded, rgba);
				png = encoded.toByteArray();
			} catch (final Exception writeError) {
				AppSupport.platformConfig.error("CGSFlagEditorDialog", "Could not encode the flag: " + writeError);
			} finally {
				encoder.dispose();
			}

			// Кеши хранят состояние и растр для следующего входа.
			final SkinState storedState = this.currentState.copy();

			// A kind 1 state is stored as kind 3 with activeArea as its parent, but only when an
			// area exists.
			if (storedState.kind == 1 && this.activeArea != null) {
				storedState.kind = 3;
				storedState.parent = this.activeArea;
			}

			cacheLayers.put(this.flagKey, storedState);
			FlagEditor.cacheColors.put(this.flagKey, preview.clone());
			FlagEditor.cacheTitles.remove(this.flagKey);
		}

		String mapColor = null;

		if (colorChanged) {
			mapColor = String.format(Locale.ROOT, "#%06X", (int) (this.currentState.seed >>> 8 & 16777215L));
		}

		// The editor is hidden before the listener is notified.
		this.hide();

		if (target != null) {
			target.onConfirm(rgba, png, mapColor);
		} else if (rgba != null) {
			rgba.dispose();
		}
	}

	/**
	 * Adds entries to the parallel arrays buttonCodes and cellLabelKeys. Entries beyond their six
	 * slots are silently dropped.
	 */
	public final void queuePending(final int code, final String packedPoint) {
		if (this.cellCount >= this.buttonCodes.length) {
			return;
		}

		this.cellLabelKeys[this.cellCount] = packedPoint;
		this.buttonCodes[this.cellCount++] = code;
	}

	/**
	 * On confirm, the bitmap and PNG are null unless the layers changed, and the PNG is also null
	 * if encoding failed. The color is a "#RRGGBB" string, or null when the map color is
	 * unchanged. The receiver takes over the bitmap.
	 */
	public interface Listener2 {
		void onCancel();

		void onConfirm(final Pixmap b2, final byte[] signature, final String finalColor);
	}

    // ---- The names the editor's layout, drawing and touch code call the members above by ----

    public static void playSound(SoundManager.Sound sound) {
        playSound((SoundManager.SoundEffect) sound);
    }

    public final void registerHitArea(int handle, Rect rect, boolean clipToPanel) {
        addHitRegion(handle, rect, clipToPanel);
    }

    /** One cell of the layer row (kind 0 base, 1.. layers, 255 paint) at x. */
    public final void drawStroke(int kind, int x, int width, int height) {
        addLayerRect(kind, x, width, height);
    }

    public static int enqueueFill(int index, int[] buffer, int color, boolean[] visited, int[] output, int outputCount) {
        return collectNearby(index, buffer, color, visited, output, outputCount);
    }

    public final void pushUndo() {
        snapshot();
    }

    public final void finishEdit() {
        flushPending();
    }

    public final SkinState.Layer getSelectedLayer() {
        return currentLayerOrNull();
    }

    public final void updateHandles(SkinState.Layer layer) {
        computeCorners(layer);
    }

    public static boolean isNearHandle(float x, float y, int pointerX, int pointerY) {
        return isInCircle(x, y, pointerX, pointerY);
    }

    public static float normalizeAngle(float angle) {
        return wrapAngle(angle);
    }

    public final float getMaxScroll() {
        return sliderRange();
    }

    public final float currentSliderRange() {
        return sliderRange();
    }

    public final void dragSlider(int x) {
        adjustSlider(x);
    }

    public final void dragColorPad(int x, int y) {
        applyPickerPosition(x, y);
    }

    public final void paintAt(int x, int y) {
        applyPointerStroke(x, y);
    }

    public final int sampleColor(float x, float y) {
        return colorAt(x, y);
    }

    public final boolean isBusy() {
        return isPlacing();
    }

    public final int hitTest(int x, int y) {
        return findObjectAt(x, y);
    }

    public final void setTab(int tab) {
        setEditMode(tab);
    }

    public final void setLayerColor(int kind, FlagRasterizer.Pixels source) {
        setBaseSource(kind, source);
    }

    /** Starts the base from another source kind; the source image, when there is one, is kept. */
    public final void beginImport(int kind, FlagRasterizer.Pixels source) {
        setBaseSource(kind, source);
    }

    public final void drawEditor2(SpriteBatch batch) {
        drawLayerPanel(batch);
    }

    /** The colour controls of the paint tab (the same toolbar the other tabs draw). */
    public final void drawPalette(SpriteBatch batch) {
        drawEditor(batch);
    }

    /** Forgets the control a previous press armed, before a new press is hit-tested. */
    public final void clearPressed() {
        activeTool = 0;
    }

    /** The colour being edited changed (a region or the picked colour): the colour controls follow it. */
    public final void onSelectionChanged() {
        syncHsvFromColor();
        needsRedraw = true;
    }

    public final void setBrushColor(int color) {
        brushColor = color;
        if (activeButton == 6) syncHsvFromColor();
        needsRedraw = true;
    }

    /** The bottom bar: undo and redo, random flag, the map colour when offered, cancel and save. */
    public final void drawSidebar(SpriteBatch batch) {
        Rect bar = bottomBar;
        UiPainter.fillRect(batch, bar.x, bar.y, bar.width, bar.height, UiDraw.panelColor);
        UiPainter.fillRect(batch, bar.x, bar.y, bar.width, Math.max(1, UiDraw.dp(1)), UiDraw.dividerColor);
        drawBarButton(batch, centerButtonBox, packPair(2, 0), "", ImageAssets.arrowBackIcon, !undoStack.isEmpty(),
                "flag_editor_backward_tt", UiDraw.secondaryButtonColor);
        drawBarButton(batch, sideButtonBox, packPair(3, 0), "", ImageAssets.arrowForwardIcon, !redoStack.isEmpty(),
                "flag_editor_forward_tt", UiDraw.secondaryButtonColor);
        drawBarButton(batch, randomButton, packPair(4, 0), LanguageManager.translate("flag_editor_random"), -1, true,
                null, UiDraw.secondaryButtonColor);
        if (hasMapColor && mapColorButton.width > 0) {
            String label = mapColorButton.width > mapColorButton.height ? LanguageManager.translate("flag_editor_map_color") : "";
            drawBarButton(batch, mapColorButton, packPair(33, 0), label, -1, true, "flag_editor_map_color_tt",
                    UiDraw.secondaryButtonColor);
        }
        drawBarButton(batch, cancelBox, packPair(5, 0), LanguageManager.translate("flag_editor_cancel"), -1, true, null,
                UiDraw.secondaryButtonColor);
        drawBarButton(batch, cornerRect, packPair(6, 0), LanguageManager.translate("flag_editor_save"), -1, true, null,
                UiPainter.accent);
    }

    private void drawBarButton(SpriteBatch batch, Rect rect, int code, String label, int icon, boolean enabled, String tooltipKey,
            Color color) {
        if (rect.width <= 0) return;
        boolean hovered = enabled && isFlagSelected(code);
        UiPainter.drawButton(batch, rect, label, color, enabled, hovered, enabled && isToolActive(code));
        if (icon >= 0) {
            int size = Math.min(rect.width, rect.height) * 3 / 5;
            UiPainter.drawIconFrame(batch, icon, rect.x + (rect.width - size) / 2, rect.y + (rect.height - size) / 2, size,
                    enabled ? UiDraw.iconFrameColor : UiDraw.disabledButtonColor);
        }
        if (tooltipKey != null) setTooltip(code, LanguageManager.translate(tooltipKey));
    }
}
