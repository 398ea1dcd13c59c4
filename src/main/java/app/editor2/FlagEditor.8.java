/*
 * Handles keyboard, scroll and pointer input for a flag editor working on a SkinState, and lays
 * out the palette and toolbar as clickable regions. Layout fills the shared Rect fields and
 * appends each region to the parallel hit arrays, counted by dirty2. The input handlers read those
 * rects (canvasRect, edgeRect, alphaSlot) to map pointer positions. Edits go through recordAction
 * or commitState, which push copies of currentState onto undoStack (capped at MAX_UNDOS) and clear
 * redoStack. Handlers return false while inactive or while flagPanel is visible, so other input
 * handlers can take the event.
 */
package app.editor2;

import app.core.Layout;
import app.core.Platform;
import app.editor.UiDraw;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.flag.UiPainter.Rect;
import app.input.BaseInputHandler;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import java.util.ArrayList;

import ru.nortarex.david.cgs.game.LanguageManager;

// Flag editor input handling: toolbar layout, keyboard and scroll handling,
// undo history and hit-region bookkeeping.
public final class FlagEditor extends BaseInputHandler {
    /**
     * Capacity of the parallel hit arrays; addHitRegion silently drops regions once dirty2 reaches
     * it.
     */
    private static final int HIT_CAPACITY = 200;

    /**
     * Sizes slotColors, buttonCodes and slotRects, so colorCount must not exceed it when the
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

    /**
     * Snap steps in canvas cells, indexed by brushAlpha, so brushAlpha must stay within 0..3.
     */
    public static final int[] GRID_STEPS = {1, 2, 3, 6};
    public boolean customPanelOpen;
    /**
     * Holds the fractional scroll left over between events, so small wheel or trackpad deltas
     * still add up to whole brush-size steps.
     */
    public float scrollAccumulator;
    public int colorCount;
    public boolean toolbarLaidOut;
    public int activeTool;
    public int visibleColorCount;
    public boolean showNoOutline;
    public int anchor;
    public boolean active;
    public float alphaValue;
    public int counter;
    public long lastActionTime;
    /**
     * Number of used entries in the hit arrays; addHitRegion writes at this index and then
     * advances it.
     */
    public int dirty2;
    public final FlagPanel flagPanel = new FlagPanel();
    public SkinState currentState;
    public final ArrayList<SkinState> undoStack = new ArrayList<SkinState>();
    public final ArrayList<SkinState> redoStack = new ArrayList<SkinState>();
    /**
     * Key of the edit being merged, kind * 100 + selectedIndex; -1 matches no edit, so the next
     * recordAction always takes a snapshot.
     */
    public int activeHandle = -1;
    public int editMode = PANEL_KEEP;
    public int selectedIndex = -1;
    public int brushSize2 = 0;
    public int brushSize3 = 2;
    public int brushAlpha = 0;
    public final int[] slotColors = new int[MAX_LAYERS];
    public int mouseX = -1;
    public int mouseY = -1;
    public int dragMode = 0;
    /**
     * Integer.MIN_VALUE means no previous stroke point; otherwise anchorX and anchor hold the last
     * snapped cell painted.
     */
    public int anchorX = Integer.MIN_VALUE;
    /**
     * Scroll offset of the slider panel for each editMode row, bounded by sliderRange.
     */
    public final float[] currentValues = new float[3];
    public final Rect bounds = new Rect();
    public final Rect bottomRect = new Rect();
    public final Rect centerButtonBox = new Rect();
    public final Rect mapColorButton = new Rect();
    public final Rect edgeRect = new Rect();
    public final Rect canvasRect = new Rect();
    public final Rect closeButton = new Rect();
    public final Rect gridBox = new Rect();
    public final Rect alphaSlot = new Rect();
    public final Rect[] rowBoxes = newSlotArray(3);
    /**
     * Content extent of each slider row; sliderRange subtracts the panel height from it.
     */
    public final int[] maxValues = {536870911, 536870911, 536870911};
    public final int[] buttonCodes = new int[MAX_LAYERS];
    public final Rect[] hueRects = newSlotArray(4);
    public final Rect[] gridRects = newSlotArray(22);
    public final Rect[] colorBoxes = newSlotArray(4);
    public final Rect[] paletteCells = newSlotArray(24);
    public final Rect noOutlineRect = new Rect();
    public final Rect colorRect = new Rect();
    public final Rect[] slotRects = newSlotArray(MAX_LAYERS);
    public final Rect hueWheelRect = new Rect();
    public final Rect hexRect = new Rect();
    public final Rect gradientRect = new Rect();
    public final Rect hueBarRect = new Rect();
    public final Rect[] channelRects = newSlotArray(3);
    public final Rect extraCell = new Rect();
    public final Rect[] anchorRects = newSlotArray(9);
    public final Rect emptyRect = new Rect();
    public final Rect brushBoxA = new Rect();
    /**
     * Parallel arrays that share one index: hitX holds the handle, hitLeft and hitTop the
     * position, cellColors the width, hitHeight the height, and cellFilled the clip flag.
     */
    public final int[] hitX = new int[HIT_CAPACITY];
    public final int[] hitLeft = new int[HIT_CAPACITY];
    public final int[] hitTop = new int[HIT_CAPACITY];
    public final int[] cellColors = new int[HIT_CAPACITY];
    public final int[] hitHeight = new int[HIT_CAPACITY];
    public final boolean[] cellFilled = new boolean[HIT_CAPACITY];
    public boolean needsRedraw = true;
    public final Color tintColor = new Color();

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
        for (int i = 0; i < colorCount && x + cell <= custom.x - UiDraw.dp(8); i++) {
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
        cancelEdit();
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
}
