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
package app.editor2;

import app.core.AppSupport;
import app.core.Align;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.Transition;
import app.flag.FlagSymbols;
import app.flag.IconAtlas;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.gfx.Texture;
import app.input.InputAdapter;
import app.input.InputHandler2;
import app.numbers.MathUtil;

import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.A_2;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Holds layout rectangles, hit regions and cached label text as public mutable fields, which the
 * drawing and hit-testing methods read directly.
 */
public final class FlagEditor extends InputAdapter {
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
    public final Transition background = new Transition();
    public final Bits flagPanel = new Bits();
    public SkinState currentState;
    /**
     * The initializer first assigns a fresh SkinState to currentState and then stores its copy
     * here, so both fields start with equal content.
     */
    public SkinState currentStroke = (currentState = new SkinState()).copy();
    public int bonus;
    public int hoverIndex;
    public int activeTool;
    /**
     * Used by findObjectAt as the number of valid entries in the hit arrays; it must stay within
     * their capacity of 200.
     */
    public int dirty2;
    public int selectedFlag;
    /**
     * Number of wrapped empty-state lines that drawLayerPanel reads from emptyMessages, so it must
     * not exceed that array's length of 3.
     */
    public int listRowCount;
    public int sliderRowCount;
    public boolean active;
    public float cornerX;
    public float cornerY;
    public float alphaValue;
    public float animStart;
    public float animTime;
    public Texture backgroundTexture;
    public boolean dirty;
    public InputHandler2 previousInputHandler;
    public int activeHandle = -1;
    public int selectedIndex = -1;
    public int activeButton = 0;
    /**
     * Values 1 through 7 count as placing in isPlacing; hide resets it to 0.
     */
    public int dragMode = 0;
    public float dragRatio = -1.0f;
    public float dragStartY = -1.0f;
    public final float[] currentHsv = new float[3];
    public final float[] currentValues = new float[3];
    public final UiPainter.Rect bounds = new UiPainter.Rect();
    public final UiPainter.Rect backwardRect = new UiPainter.Rect();
    public final UiPainter.Rect bottomBar = new UiPainter.Rect();
    public final UiPainter.Rect cornerRect = new UiPainter.Rect();
    public final UiPainter.Rect closeButton = new UiPainter.Rect();
    public final UiPainter.Rect panelRect = new UiPainter.Rect();
    public final UiPainter.Rect symbolViewport = new UiPainter.Rect();
    public final int[] buttonCodes = new int[6];
    public final UiPainter.Rect eraserRect = new UiPainter.Rect();
    public final UiPainter.Rect[] slotRects = newSlotArray(6);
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
    /**
     * Parallel hit-region arrays: entry k is a rectangle with id hitIds[k], and hitClipped[k]
     * limits it to the symbol viewport.
     */
    public final int[] hitIds = new int[200];
    public final int[] hitLeft = new int[200];
    public final int[] hitTop = new int[200];
    public final int[] hitWidth = new int[200];
    public final int[] hitHeight = new int[200];
    public final boolean[] hitClipped = new boolean[200];
    public final Color tintColor = new Color();
    public final Color layerColor = new Color();
    public String hint = "";
    /**
     * Integer.MIN_VALUE never equals a real rounded value, so the first draw always builds the
     * cached label; hint pairs with lastSizePercent, labelTwo with lastRotation, countText with
     * lastCount.
     */
    public int lastSizePercent = Integer.MIN_VALUE;
    public String labelTwo = "";
    public int lastRotation = Integer.MIN_VALUE;
    public String countText = "";
    public int lastCount = Integer.MIN_VALUE;
    public int lastBrushSize = Integer.MIN_VALUE;
    public final String[] emptyMessages = new String[3];

    /**
     * Draws the symbol grid and, when a layer is current, the rest of its controls. It highlights
     * items whose packed id equals selectedFlag and attaches tooltips through setTooltip.
     */
    public final void drawLayerPanel(k_2 spriteBatch) {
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
                A_2[] a_2Arr = IconAtlas.icons;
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
            UiPainter.drawRegionTexture(spriteBatch, IconAtlas.getIcon(6), rect2.x + UiDraw.dp(12), Align.align(rect2.height, iMax, 2, rect2.y), iMax, iMax, UiPainter.accent);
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
                this.tintColor.set(currentLayerOrNull.fillColor);
                // Alpha is forced to 1 so the swatch shows the colour's hue even when the layer
                // colour is translucent.
                this.tintColor.a = 1.0f;
                UiPainter.drawCircle(f, f2, fMin, this.tintColor, spriteBatch);
            } else if (currentLayerOrNull.hasOutline()) {
                this.tintColor.set(currentLayerOrNull.outlineColor);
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
            UiPainter.drawButton(spriteBatch, this.extraActionBox, LanguageManager.translate("flag_editor_mirror"), IconAtlas.getIcon(8), UiDraw.textColor, true, currentLayerOrNull.flipped, isFlagSelected(packPair(21, 0)), isToolActive(packPair(21, 0)));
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
        if (this.sliderRowCount > 2) {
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
            UiPainter.drawButton(spriteBatch, buttonRects[i10], LanguageManager.translate(buttonLabelKeys[i10]), IconAtlas.getIcon(buttonIconIds[i10]), i10 == 3 ? UiPainter.red : UiDraw.textColor, z2, false, isFlagSelected(iPackPair3) && z2, isToolActive(iPackPair3));
            setTooltip(iPackPair3, LanguageManager.translate(buttonTooltipKeys[i10]));
        }
    }

    /**
     * Draws tile i of the background sheet into the given rectangle, over a 30% black frame one
     * pixel wider on every side; nothing is drawn without a texture.
     */
    public final void drawTilePreview(k_2 spriteBatch, int i, int i2, int i3, int i4, int i5) {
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
            spriteBatch.H(Color.WHITE);
            spriteBatch.D(texture, i2, i3, i4, i5, i6, i7, 144, 94, true);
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
        Bits panel = this.flagPanel;
        if (panel.shown) {
            panel.hide();
        }
        w_2 input = AppSupport.inputHandler;
        if (input.M == this) {
            InputHandler2 previous = this.previousInputHandler;
            input.setInputProcessor(previous == this ? null : previous);
        }
        // Clearing the saved handler keeps a later hide from restoring a stale processor.
        this.previousInputHandler = null;
    }
}
