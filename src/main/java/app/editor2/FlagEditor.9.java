/*
 * Touch input for a flag editor that works on a SkinState in three edit modes: mode 1 moves,
 * scales and rotates layers, mode 2 paints on a 192x126 pixel grid, and mode 0 picks a background
 * pattern region by touch. touchDown hit-tests the press and records the gesture it starts in
 * dragMode, usually after pushUndo so a whole gesture is undone as one step. touchDragged then
 * dispatches on dragMode to move, scale, rotate, paint, slide or scroll. Canvas positions are
 * fractions of canvasRect, and layer math multiplies x by the 192/126 aspect so both axes use
 * height units. Both handlers ignore input while inactive or while flagPanel is visible.
 */
package app.editor2;

import app.flag.FlagRasterizer;
import app.flag.FlagSymbols;
import app.flag.SkinState;
import app.flag.UiPainter;
import java.util.ArrayList;
import java.util.Random;
import app.game.SoundManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import x.h_2;

/**
 * All gesture state lives in public fields shared by the two handlers: touchDown sets up a gesture
 * and touchDragged continues it until dragMode is cleared by the next press.
 */
public final class FlagEditor extends h_2 {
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
    public int sliderIndex;
    public float grabOffsetX;
    public float grabOffsetY;
    public boolean active;
    public float scaleHandleX;
    public float scaleHandleY;
    public float scrollStart;
    public float rotateHandleX;
    public float rotateHandleY;
    public float animTime;
    public FlagRasterizer.Pixels currentPart;
    public int pendingAction;
    public int hoverIndex;
    public final ColorPicker flagPanel = new ColorPicker();
    public SkinState currentState;
    public final ArrayList<SkinState> undoStack = new ArrayList<>();
    public int pressedButton = -1;
    /**
     * Values 0, 1 and 2 are handled. The value also indexes scrollOffsets and scrollTargets, so it
     * must stay below 3.
     */
    public int editMode = 0;
    public int selectedIndex = -1;
    /**
     * Color the color controls edit: a background region index from FlagSymbols.regionAt, or
     * layerColorTarget once a layer is picked.
     */
    public int colorTarget = 0;
    public int layerColorTarget = 4;
    /**
     * Tool for canvas presses in paint mode: 2 flood fills, 3 samples a color and then reverts to
     * 0, and any other value becomes brushTool for a stroke.
     */
    public int paintTool = 0;
    public int brushTool = 0;
    public int brushSize = 2;
    public int brushStyle = 0;
    public int brushColor = 286331391;
    public final Random random = new Random();
    public final FlagRasterizer.Callback rasterOptions = new FlagRasterizer.Callback() {};
    public int mouseX = -1;
    public int mouseY = -1;
    /**
     * 0 idle, 1 move layer, 2 scale, 3 rotate, 4 paint stroke, 5 slider, 6 and 7 color pads (hit
     * types 17 and 18), 8 possible scroll, 9 scrolling.
     */
    public int dragMode = 0;
    /**
     * Guide the dragged layer last snapped to, or -1 for none; both are reset on every move.
     */
    public float snapGuideX = -1.0F;
    public float snapGuideY = -1.0F;
    /**
     * Sentinel reset at each stroke start, so the first paintAt has no previous paint position.
     */
    public int lastPaintIndex = Integer.MIN_VALUE;
    /**
     * One scroll position per edit mode.
     */
    public final float[] scrollOffsets = new float[3];
    public final float[] scrollTargets = new float[3];
    public final UiPainter.Rect headerRect = new UiPainter.Rect();
    public final UiPainter.Rect toolbarRect = new UiPainter.Rect();
    public final UiPainter.Rect paletteRect = new UiPainter.Rect();
    public final UiPainter.Rect sliderRect = new UiPainter.Rect();
    public final UiPainter.Rect previewRect = new UiPainter.Rect();
    public final UiPainter.Rect canvasRect = new UiPainter.Rect();
    public final UiPainter.Rect scrollArea = new UiPainter.Rect();
    public final UiPainter.Rect footerRect = new UiPainter.Rect();
    public final int[] colorChannels = new int[6];
    public final UiPainter.Rect[] colorBoxes = newRects(4);
    public final UiPainter.Rect confirmRect = new UiPainter.Rect();
    public final UiPainter.Rect cancelRect = new UiPainter.Rect();
    public final UiPainter.Rect[] actionRects = newRects(4);
    public final FlagRasterizer rasterizer = new FlagRasterizer();
    public boolean needsRedraw = true;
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
        int hit = touchTarget = hitTest(screenX, screenY);
        // A press that starts no gesture leaves dragMode 0, so touchDragged does nothing for it.
        dragMode = 0;
        // The upper bits of a hit identify the touched area, the low byte its index.
        int hitType = hit >>> 8;
        if (hitType == 31) {
            touchTarget = 0;
            int mode = editMode;
            SoundManager.Sound click = SoundManager.Sound.BUTTON_CLICK;
            UiPainter.Rect canvas = canvasRect;
            if (mode == 2) {
                if (canvas.contains(screenX, screenY)) {
                    int tool;
                    // Button 1 always uses tool 1, whatever paintTool holds.
                    if (button == 1) {
                        tool = 1;
                    } else {
                        tool = paintTool;
                    }
                    if (tool == 3) {
                        // Eyedropper: take the color under the finger.
                        setBrushColor(brushColor = sampleColor((float) (screenX - canvas.x) / canvas.width,
                                (float) (screenY - canvas.y) / canvas.height) | 0xff);
                        // The eyedropper acts once: the tool reverts to 0 after a sample, and the
                        // sampled color has its low byte forced to 0xff.
                        paintTool = 0;
                        onSelectionChanged();
                        playSound(click);
                    } else {
                        // The undo snapshot comes first. Pixels are then replaced by a copy, or by
                        // a new 192*126 = 24192 array, so the edit never writes into the array
                        // that existed before the snapshot.
                        pushUndo();
                        SkinState state = currentState;
                        int[] pixels = state.pixels;
                        state.pixels = pixels == null ? new int[24192] : pixels.clone();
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
                                int[] statePixels = currentState.pixels;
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
                            lastPaintIndex = Integer.MIN_VALUE;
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
                            double angle = Math.toRadians(layer.rotation);
                            float cos = (float) Math.cos(angle);
                            float sin = (float) Math.sin(angle);
                            int symbol = layer.symbol;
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
                        if (state.backgroundType == 0) {
                            int region = FlagSymbols.regionAt(fx * 1.5238096F, fy, state.pattern, 1.5238096F);
                            if (region >= 0 && region < FlagSymbols.regionCount(currentState.pattern)) {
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
            sliderIndex = touchTarget & 0xff;
            dragSlider(screenX);
            return true;
        }
        // Any other hit only arms a possible scroll: dragMode 8 waits for enough movement, and it
        // is set only when there is room to scroll.
        if (hitType != 17 && hitType != 18) {
            if (scrollArea.contains(screenX, screenY) && getMaxScroll() > 0.0F) {
                dragMode = 8;
                scrollStart = scrollOffsets[editMode];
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
                        int symbol = layer.symbol;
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
                        layer.rotation = Math.abs(angle - snapped) < 4.0F ? normalizeAngle(snapped) : angle;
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
                    touchTarget = 0;
                case 9:
                    {
                        float maxScroll = getMaxScroll();
                        // Upward finger travel, touchStartY - screenY, raises the offset from
                        // where the drag began, clamped by clampScroll against maxScroll. The
                        // offset and the target are set to the same value.
                        float offset = LayoutMath.clampScroll(scrollStart, touchStartY - screenY, maxScroll, 0.0F);
                        int currentMode = editMode;
                        scrollOffsets[currentMode] = offset;
                        scrollTargets[currentMode] = offset;
                        break;
                    }
                default:
                    break;
            }
            return true;
        }
        return false;
    }
}
