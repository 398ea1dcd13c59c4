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

import app.core.Align;
import app.core.AppSupport;
import app.editor.UiDraw;
import app.effects.Transition;
import app.flag.FlagRasterizer;
import app.flag.IconAtlas;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.game.SoundManager;
import app.gfx.Bitmap2;
import app.gfx.Texture;
import app.texture.TextureData2;
import app.ui.InputAdapter;
import app.ui.InputHandler;

import com.badlogic.gdx.graphics.Color;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import ru.nortarex.david.cgs.game.LanguageManager;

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

    public interface Listener2 {
        void onConfirm(Bitmap2 pixmap, byte[] png, String countryId);

        void onCancel();
    }

    public final ColorPicker flagPanel = new ColorPicker();
    public final Transition background = new Transition();

    public String flagKey = "";
    public String subtitle = "";
    public Listener2 listener;
    public InputHandler previousInputHandler;
    public boolean active;
    public int defaultColor = 0x808080FF;

    public FlagRasterizer.Pixels activeArea;
    public FlagRasterizer.Pixels hoverPattern;
    public FlagRasterizer.Pixels currentPart;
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

    public static final float[] colStops = {0.20f, 0.50f, 0.80f};
    public static final float[] alphaOffsets = {0.25f, 0.50f, 0.75f};

    public static final float[] SNAP_X_STEPS = {0.5f, 0.25f, 0.75f, 1f / 6f, 5f / 6f, 1f / 3f, 2f / 3f, 0.22f, 0.375f};
    public static final float[] SNAP_Y_STEPS = {0.5f, 0.25f, 0.75f, 1f / 3f, 2f / 3f, 0.27f};

    public int editMode = 0;           // 0 base, 1 symbols, 2 paint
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
    public int mouseY = -1;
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
    public float dragRatio;
    public float hue;
    public int layerCount;
    public int layerCount2;
    public boolean layoutDirty;
    public int cellCount2;

    public float alphaValue;
    public String hexText;
    public final int[] slotColors = new int[6];

    public final FlagRasterizer.RenderContext emptyCallback = new FlagRasterizer.RenderContext() {
    };
    public final UiPainter.Rect[] anchorRects = newSlotArray(9);

    /**
     * These parallel arrays share one fixed capacity of 200 entries, so a layout must not record
     * more entries than that.
     */
    public final int[] hitX = new int[200];
    public final int[] hitLeft = new int[200];
    public final int[] hitTop = new int[200];
    public final int[] cellColors = new int[200];
    public final int[] hitHeight = new int[200];
    public final boolean[] cellFilled = new boolean[200];

    public final FlagRasterizer mainRenderer = new FlagRasterizer();
    public final FlagRasterizer glowRenderer = new FlagRasterizer();
    public final FlagRasterizer shadowRenderer = new FlagRasterizer();
    public final FlagRasterizer panelRenderer = new FlagRasterizer();
    public final FlagRasterizer fillTool = new FlagRasterizer();

    public final Random random = new Random();

    public boolean canReset;
    public Bitmap2 canvasPixmap;
    public int[] pixelBuffer;
    public Bitmap2 maskPixmap;
    public Bitmap2 swatchTexture;

    public boolean compactLayout;
    public final float[] lastColors = new float[4];

    public long drawTime = -1L;
    public int anchor;

    public Texture backgroundTexture;
    public Texture customIcon;
    public Texture inGamePanel;
    public Texture canvasTexture;

    /**
     * Parallel arrays of four start options; the name and tooltip at the same index belong
     * together.
     */
    public static final String[] flagStartNames = {
            "flag_editor_start_current", "flag_editor_start_original", "flag_editor_start_photo", "flag_editor_start_draft"};
    public static final String[] flagStartTips = {
            "flag_editor_start_current_tt", "flag_editor_start_original_tt", "flag_editor_start_photo_tt", "flag_editor_start_draft_tt"};
    /**
     * Indexed by the moveLayer op code: 0 forward, 1 backward, 2 duplicate, 3 delete, matching the
     * label and tooltip keys below.
     */
    public static final int[] buttonIconIds = {6, 7, 4, 5};
    public static final String[] buttonLabelKeys = {
            "flag_editor_forward", "flag_editor_backward", "flag_editor_duplicate", "flag_editor_delete"};
    public static final String[] buttonTooltipKeys = {
            "flag_editor_forward_tt", "flag_editor_backward_tt", "flag_editor_duplicate_tt", "flag_editor_delete_tt"};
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
    public final UiPainter.Rect[] channelRects = newSlotArray(3);
    public final int[] maxValues = {536870911, 536870911, 536870911};

    public final String[] cellLabelKeys = new String[6];
    public int layerTopY;
    public int rowWidth;
    public final int[] buttonCodes = new int[6];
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

    public static final LruMap cacheTitles = new LruMap(16, 0.75f, true);

    public int colorSlotIndex;

    public int hexUpdateCd;

    public int cellSz;

    public String brushLabel = "";
    public int lastBrushSize = Integer.MIN_VALUE;
    public final UiPainter.Rect[] brushSwatchBoxes = newSlotArray(4);
    public final UiPainter.Rect brushPreviewBox = new UiPainter.Rect();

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

    public Bitmap2 glowTexture;

    public Bitmap2 shadowTexture;

    public String thumb = "";
    public float strokeEndX = -1f;

    public final UiPainter.Rect cornerRect = new UiPainter.Rect();
    public final UiPainter.Rect edgeRect = new UiPainter.Rect();
    public final UiPainter.Rect canvasRect = new UiPainter.Rect();

    public int dragMode = 0;

    public final UiPainter.Rect edgeSlot = new UiPainter.Rect();

    public final float[] cornersX = new float[4];
    public final float[] anchor2 = new float[2];
    public final float[] anchorHsv = new float[3];

    public final Color tintColor = new Color();
    public final Color layerColor = new Color();

    public final UiPainter.Rect countRect = new UiPainter.Rect();
    public final UiPainter.Rect[] hueRects = newSlotArray(4);

    public final UiPainter.Rect colorSwatchArea = new UiPainter.Rect();

    public String pendingTitle;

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
    public final UiPainter.Rect[] actionRects = newSlotArray(4);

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
    public static Texture ensureTexture(Texture texture, Bitmap2 pixmap, int[] buffer) {
        FlagRasterizer.writePixels(buffer, pixmap);
        // Reuse needs an exact width and height match, because uploadPixmap always writes the full
        // pixmap from offset 0,0.
        if (texture != null && texture.base.getWidth() == pixmap.data.width && texture.base.getHeight() == pixmap.data.height) {
            uploadPixmap(texture, pixmap);
            return texture;
        }
        if (texture != null) {
            // The old texture is disposed here, so callers must replace their stored reference
            // with the returned one.
            texture.dispose();
        }
        Texture uploaded = new Texture(new TextureData2(pixmap, null, false, false, true));
        uploaded.setFilter(2, 2);
        return uploaded;
    }

    public static void uploadPixmap(Texture texture, Bitmap2 pixmap) {
        // Binds first so the sub-image upload targets this texture; the pixel data goes into the
        // existing storage instead of allocating new storage.
        texture.bind();
        AppSupport.primaryStore.glPixelStorei(3317, 1);
        AppSupport.primaryStore.glTexSubImage2D(texture.id, 0, 0, 0, pixmap.data.width, pixmap.data.height, pixmap.getGLFormat(), pixmap.getGLType(), pixmap.getPixels());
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

    public static Bitmap2 ensurePixmap(Bitmap2 pixmap, int width, int height) {
        // Returns the same pixmap when the size matches exactly; otherwise the old one is disposed
        // and a caller holding it must switch to the returned one.
        if (pixmap != null && pixmap.data.width == width && pixmap.data.height == height) {
            return pixmap;
        }
        if (pixmap != null) {
            pixmap.dispose();
        }
        // Each dimension is clamped to at least 1, so a zero or negative size still yields a valid
        // 1-pixel-wide or 1-pixel-tall RGBA8888 pixmap.
        return new Bitmap2(Math.max(1, width), Math.max(1, height), Bitmap2.PixelFormat.RGBA8888);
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
            state.source = source;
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
        UiPainter.Rect rect = layerRects[this.layerRectCount];
        UiPainter.Rect listRect = this.layerListRect;
        int listY = listRect.y;
        rect.set(x, Align.place(listRect.height, height, 2, listY), width, height);
        int count = this.layerRectCount;
        layerKinds[count] = kind;
        this.layerRectCount = count + 1;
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
    public final void cancelEdit() {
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
        InputHandler current = input.M;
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
}
