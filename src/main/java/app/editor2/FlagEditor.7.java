/*
 * Computes the on-screen layout of a flag editor: layoutComponents recalculates every rectangle in
 * one pass from the screen size, text metrics and editor state, and registers each interactive
 * rectangle under a packed pair of ids. The fixed frame is placed first: a top strip, the bottom
 * button bar, a side panel with three tabs, and the preview canvas with its layer bar. The content
 * of the tab chosen by editMode is then stacked downward from a scrolled top. The content height
 * found in one pass is saved in maxValues, and the next pass uses it to clamp scrolling, so the
 * layout must be rerun whenever layers, hasMapColor or editMode change.
 */
package app.editor2;

import base.InputAdapter;
import app.core.Align;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.flag.FlagRasterizer;
import app.flag.FlagSymbols;
import app.flag.SkinState;
import app.flag.UiPainter;
import ru.nortarex.david.cgs.game.LanguageManager;
import util.MathUtil;

/**
 * Keeps editor state and all layout rectangles in public mutable fields; the rectangle objects are
 * final and reused, so each layout pass overwrites them in place.
 */
public final class FlagEditor extends InputAdapter {
    public boolean showInitialButton;
    public boolean showHint2;
    public int cellCount;
    public int startOptionCount;
    public int colorCount;
    public boolean layoutDirty;
    public boolean canReset;
    public int layerRows;
    public float animTime;
    public boolean hasMapColor;
    public FlagRasterizer.Pixels activeArea;
    public FlagRasterizer.Pixels hoverPattern;
    public int symbolY;
    public int brushBoxD;
    public SkinState baseFlag;
    public boolean hasPhoto;
    public String pendingName;
    public int layerCount2;
    /**
     * Number of layers that did not fit in the layer bar during the last layout.
     */
    public int collapsedLayerCount;
    public int scrollY;
    public int detectHeight;
    public int listRowCount;
    /**
     * Content height of the current tab from the last layout, copied into maxValues at the end of
     * the pass.
     */
    public int scrollOffset;
    public int headerHeight;
    public int drawTime;
    public SkinState currentState;
    public int activeHandle = -1;
    /**
     * Selected tab, 0 to 2; it indexes the three-entry arrays currentHsv, currentValues and
     * maxValues, so any other value fails in layoutComponents.
     */
    public int editMode = 0;
    /**
     * Rewritten per tab: in tab 0 it is 0 to 3 for a layer color, 7 for the map color, or -1; tab
     * 1 forces brushSize unless it is 4 or 5; tab 2 always sets 6.
     */
    public int activeButton = 0;
    public int brushSize = 4;
    /**
     * Per-tab scroll amounts; the entry for editMode is subtracted from the content area's y to
     * get the top of the tab content.
     */
    public final float[] currentHsv = new float[3];
    /**
     * A second set of per-tab scroll values, clamped together with currentHsv and moved by the
     * one-shot showInitialButton and showHint2 jumps.
     */
    public final float[] currentValues = new float[3];
    public final UiPainter.Rect bounds = new UiPainter.Rect();
    public final UiPainter.Rect backwardRect = new UiPainter.Rect();
    public final UiPainter.Rect bottomBar = new UiPainter.Rect();
    public final UiPainter.Rect deleteRect = new UiPainter.Rect();
    public final UiPainter.Rect centerButtonBox = new UiPainter.Rect();
    public final UiPainter.Rect sideButtonBox = new UiPainter.Rect();
    public final UiPainter.Rect randomButton = new UiPainter.Rect();
    public final UiPainter.Rect mapColorButton = new UiPainter.Rect();
    public final UiPainter.Rect cancelBox = new UiPainter.Rect();
    public final UiPainter.Rect cornerRect = new UiPainter.Rect();
    public final UiPainter.Rect edgeSlot = new UiPainter.Rect();
    public final UiPainter.Rect canvasRect = new UiPainter.Rect();
    public final UiPainter.Rect closeButton = new UiPainter.Rect();
    public final UiPainter.Rect gridBox = new UiPainter.Rect();
    public final UiPainter.Rect alphaSlot = new UiPainter.Rect();
    /**
     * The three tab buttons across the top of the side panel.
     */
    public final UiPainter.Rect[] rowBoxes = newSlotArray(3);
    public final UiPainter.Rect edgeRect = new UiPainter.Rect();
    public final UiPainter.Rect bottomBox = new UiPainter.Rect();
    /**
     * Per-tab content height from the previous layout; the large initial values keep the first
     * pass from clamping scroll from above.
     */
    public final int[] maxValues = {0x1FFFFFFF, 0x1FFFFFFF, 0x1FFFFFFF};
    public final int[] buttonCodes = new int[6];
    public final UiPainter.Rect[] hueRects = newSlotArray(4);
    /**
     * Ids of the start options that are present, packed from index 0; startOptionCount says how
     * many are valid.
     */
    public final int[] startOptionIds = new int[4];
    public final UiPainter.Rect[] gridRects = newSlotArray(22);
    public final UiPainter.Rect[] colorBoxes = newSlotArray(4);
    public final UiPainter.Rect brushRect = new UiPainter.Rect();
    public final UiPainter.Rect eraserRect = new UiPainter.Rect();
    /**
     * Y of the country color row, or -1 when this pass did not lay that row out.
     */
    public int countryColorY = -1;
    public final UiPainter.Rect[] optionRects = newSlotArray(6);
    public final UiPainter.Rect[] symbolGridBoxes = newSlotArray(23);
    public final UiPainter.Rect[] actionBoxes = newSlotArray(2);
    public final UiPainter.Rect extraActionBox = new UiPainter.Rect();
    public final UiPainter.Rect[] channelRects = newSlotArray(3);
    public final UiPainter.Rect extraCell = new UiPainter.Rect();
    public final UiPainter.Rect[] anchorRects = newSlotArray(9);
    public final UiPainter.Rect[] buttonRects = newSlotArray(4);
    public final UiPainter.Rect emptyRect = new UiPainter.Rect();
    public final UiPainter.Rect[] actionRects = newSlotArray(4);
    public final UiPainter.Rect brushBoxA = new UiPainter.Rect();
    public final UiPainter.Rect brushBoxB = new UiPainter.Rect();
    public final UiPainter.Rect brushBoxC = new UiPainter.Rect();
    public final UiPainter.Rect[] brushSwatchBoxes = newSlotArray(4);
    public final UiPainter.Rect brushPreviewBox = new UiPainter.Rect();
    /**
     * Its length, minus two reserved slots, caps how many layer cells the bar shows.
     */
    public final UiPainter.Rect[] layerCells = newSlotArray(12);
    public String statusText = "";
    public long lastEventTime = -1L;

    /**
     * Rebuilds everything in a fixed order: frame, bottom bar, side panel, preview and layer bar,
     * then the active tab. Later steps read rectangles set earlier, for example the panel height
     * needs bottomBar.y and the preview width needs gridBox.x, so the blocks cannot be reordered.
     * currentState must be non-null because its layer list is always read.
     */
    public final void layoutComponents() {
        drawTime = 0;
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
        collapsedLayerCount = currentState.layers.size() - shown;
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
}
