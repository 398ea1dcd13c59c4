/*
 * Draws a full-screen flag editor panel whose state lives in public fields: layout rectangles,
 * per-tab scroll offsets, undo and redo stacks of SkinState, and brush settings. drawTitleBar,
 * drawTabs and drawEditor each paint one band of the screen from rectangles that must already hold
 * their layout. drawTabs clips the active tab page to alphaSlot and chooses drawSelector,
 * drawEditor2 or drawToolPanel by editMode. Each interactive control gets a code from packPair,
 * and that one code drives its hover and active look through isFlagSelected and isToolActive and
 * its tooltip through setTooltip.
 */
package app.editor2;

import app.core.Align;
import app.core.GlAccess;
import app.draw.ImageAssets;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.flag.FlagRasterizer;
import app.flag.IconAtlas;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.flag.UiPainter.Rect;
import app.gfx.FlagImage;
import app.math.MathUtil;
import app.render.ScissorUtil;
import app.ui.BasePanel;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.A_2;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;

import ru.nortarex.david.cgs.game.LanguageManager;

/** Full-screen flag editor. */
public final class FlagEditor extends BasePanel {
    /**
     * Translation keys for the three tabs, indexed by editMode (0, 1, 2), in the same order
     * drawTabs chooses icons and pages.
     */
    public static final String[] TAB_NAMES = {
            "flag_editor_tab_base", "flag_editor_tab_symbols", "flag_editor_tab_paint"
    };
    /**
     * Parallel to TOOL_TOOLTIPS: index i is both the label and the tooltip key of tool i, and
     * brushSize2 holds the selected index.
     */
    public static final String[] TOOL_NAMES = {
            "flag_editor_tool_brush", "flag_editor_tool_eraser", "flag_editor_tool_fill",
            "flag_editor_tool_picker"
    };
    public static final String[] TOOL_TOOLTIPS = {
            "flag_editor_tool_brush_tt", "flag_editor_tool_eraser_tt",
            "flag_editor_tool_fill_tt", "flag_editor_tool_picker_tt"
    };
    /**
     * Labels for the four cell-size buttons; brushAlpha holds the selected index, 0 to 3.
     */
    public static final String[] CELL_SIZE_LABELS = {"x1", "x2", "x3", "x6"};

    /**
     * Number of labelled rows in the current page; only the first cellCount entries of buttonCodes
     * and cellLabelKeys are read.
     */
    public int cellCount;
    public FlagImage canvasTexture;
    public FlagImage customIcon;
    public int pointerX;
    public int pointerY;
    public float scrollVelocity;
    public float scrollStart;
    public boolean canReset;
    public float dragStartX;
    public int pressedCode;
    public float dragStartY;
    public float dragLastX;
    public float dragLastY;
    public boolean hasMapColor;
    public FlagRasterizer.Pixels activeArea;
    public int brushSize5;
    public int brushRowY;
    public String pendingName;
    public int dragIndex;
    public int listHeight;
    public String prevTitle;
    public int contentHeight;
    public String subtitle = "";
    public SkinState currentState;
    /**
     * Field initializers run in order, so currentState is assigned a fresh SkinState here and
     * currentStroke starts as a copy of it rather than the same instance.
     */
    public SkinState currentStroke = (currentState = new SkinState()).copy();
    public final ArrayList<SkinState> undoStack = new ArrayList<>();
    public final ArrayList<SkinState> redoStack = new ArrayList<>();
    /**
     * -1 means no entry is selected.
     */
    public int selectedIndex = -1;
    public int editMode = 0;
    public int activeHandle = -1;
    public int activeButton = 0;
    /**
     * Selected paint tool index; 0 and 1 are the only values that enable the brush size buttons in
     * drawToolPanel.
     */
    public int brushSize2 = 0;
    /**
     * Brush size; drawToolPanel enables the minus button only above 1 and the plus button only
     * below 16.
     */
    public int brushSize3 = 2;
    public int brushAlpha = 0;
    public int brushColor = 286331391;
    public int mouseY = -1;
    public int dragMode = 0;
    public float dragRatio = -1.0F;
    /**
     * Scroll offset per tab, indexed by editMode, so each tab keeps its own position; drawTabs
     * reads it to place the scroll thumb.
     */
    public final float[] hsv = new float[3];

    public final Rect backwardRect = new Rect();
    public final Rect footerRect = new Rect();
    public final Rect closeButton = new Rect();
    public final Rect deleteRect = new Rect();
    public final Rect cornerRect = new Rect();
    public final Rect randomButton = new Rect();
    public final Rect mapColorButton = new Rect();
    public final Rect cancelBox = new Rect();
    public final Rect bottomBar = new Rect();
    public final Rect panelRect = new Rect();
    public final Rect tabBarRect = new Rect();
    public final Rect alphaSlot = new Rect();
    public final Rect[] rowBoxes = newRects(3);
    /**
     * Y position of each labelled row, read by drawTabs for its labels and by drawToolPanel to
     * place the brush color swatch.
     */
    public final int[] buttonCodes = new int[6];
    /**
     * Translation key of each labelled row; drawToolPanel also matches it against a fixed key to
     * find the brush color row.
     */
    public final String[] cellLabelKeys = new String[6];
    public final Rect sectionRect = new Rect();
    public final Rect[] optionRects = newRects(3);
    public final Rect detailRect = new Rect();
    public final Rect[] actionRects = newRects(4);
    public final Rect brushBoxA = new Rect();
    public final Rect brushBoxB = new Rect();
    public final Rect brushBoxC = new Rect();
    public final Rect[] brushSwatchBoxes = newRects(4);
    public final Rect brushPreviewBox = new Rect();

    public final int[] workBuffer = new int[200];
    /**
     * Scratch color reused by several draw methods; each sets it right before use, so its value
     * after a call carries no meaning.
     */
    public final Color tintColor = new Color();
    public String brushSizeText = "";
    /**
     * MIN_VALUE differs from any brush size the buttons allow, so the first drawToolPanel call
     * always builds brushSizeText.
     */
    public int lastBrushSize = Integer.MIN_VALUE;
    public long lastEventTime = -1L;
    /**
     * Scratch rectangle overwritten by both the map color swatch and the brush color swatch each
     * time they are drawn.
     */
    public final Rect colorSwatchArea = new Rect();

    /** Draws the bottom action row: undo, redo, random, map color, cancel and save. */
    public final void drawEditor(k_2 batch) {
        Rect footer = this.footerRect;
        // A divider line at least one pixel thick, so it stays visible when dp(1) rounds down to
        // zero.
        UiPainter.fillRect(batch, footer.x, footer.y, footer.width, Math.max(1, UiDraw.dp(1)), UiDraw.dividerColor);
        int undoCode = packPair(2, 0);
        int redoCode = packPair(3, 0);
        int randomCode = packPair(4, 0);
        int cancelCode = packPair(5, 0);
        int saveCode = packPair(6, 0);
        // Undo and redo are drawn enabled only while their stacks hold entries; they have icons
        // but no text, so their meaning comes from the tooltips set at the end.
        UiPainter.drawSlider(batch, deleteRect, null, IconAtlas.getDigit(0), UiDraw.textColor, !undoStack.isEmpty(), false, isFlagSelected(undoCode), isToolActive(undoCode));
        UiPainter.drawSlider(batch, cornerRect, null, IconAtlas.getDigit(1), UiDraw.textColor, !redoStack.isEmpty(), false, isFlagSelected(redoCode), isToolActive(redoCode));
        UiPainter.drawSlider(batch, randomButton, LanguageManager.translate("flag_editor_random"), IconAtlas.getDigit(2), UiDraw.textColor, true, false, isFlagSelected(randomCode), isToolActive(randomCode));
        if (hasMapColor) {
            int mapCode = packPair(33, 0);
            boolean mapTool = isToolActive(mapCode);
            // The map color button is drawn as selected only on the first tab while activeButton
            // is 7.
            boolean mapEditing = editMode == 0 && activeButton == 7;
            Rect r = mapColorButton;
            UiPainter.drawSlider(batch, r, null, null, UiDraw.textColor, true, mapEditing, isFlagSelected(mapCode), mapTool);
            // While isToolActive is true for this button, its swatch and text move down one dp
            // together.
            int dy = mapTool ? UiDraw.dp(1) : 0;
            int swatchSize = MathUtil.clampWidth(12, r.height, UiDraw.dp(16));
            String text = LanguageManager.translate("flag_editor_map_color");
            // The label is shown only when the button is wider than tall, and is cut to the width
            // left after the swatch and 24 dp of padding; otherwise the swatch is drawn alone.
            String shown = r.width > r.height ? UiDraw.truncate(UiDraw.font, text, r.width - swatchSize - UiDraw.dp(24)) : "";
            int gap = shown.isEmpty() ? 0 : UiDraw.dp(8);
            int textWidth = UiPainter.measureText(UiDraw.font, shown);
            // Centres swatch, gap and text as one group: for a 200 wide button with a 16 swatch, 8
            // gap and 80 text, left = x + (200 - 104) / 2 = x + 48.
            int left = r.x + (r.width - swatchSize - gap - textWidth) / 2;
            int color = Align.alignOffset(r.height, swatchSize, 2, r.y + dy);
            colorSwatchArea.set(left, color, swatchSize, swatchSize);
            Rect swatch = this.colorSwatchArea;
            // The swatch shows currentState.seed, so it follows the state being edited rather than
            // the brush color.
            UiPainter.drawAvatar(batch, swatch, currentState.seed, false, false);
            if (!shown.isEmpty() && UiDraw.font != null) {
                int textY = UiDraw.baselineY(UiDraw.font, r.y + dy, r.height);
                String drawShown = shown;
                UiDraw.drawText(left + swatchSize + gap, textY, UiDraw.textColor, batch, drawShown);
            }
            setTooltip(mapCode, LanguageManager.translate("flag_editor_map_color_tt"));
        }
        UiPainter.drawSlider(batch, cancelBox, LanguageManager.translate("flag_editor_cancel"), null, UiDraw.textColor, true, false, isFlagSelected(cancelCode), isToolActive(cancelCode));
        UiPainter.drawButton(batch, bottomBar, LanguageManager.translate("flag_editor_save"), UiDraw.saveColor, true, isFlagSelected(saveCode), isToolActive(saveCode));
        setTooltip(undoCode, LanguageManager.translate("flag_editor_undo_tt"));
        setTooltip(redoCode, LanguageManager.translate("flag_editor_redo_tt"));
        setTooltip(randomCode, LanguageManager.translate("flag_editor_random_tt"));
    }

    /** Draws a round marker with a dark outline at the given point, larger when selected. */
    public final void drawColorDot(k_2 batch, float x, float y, boolean selected) {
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
    public final void drawTitleBar(k_2 batch) {
        Rect titleBar = backwardRect;
        UiPainter.fillRect(batch, titleBar.x, titleBar.y, titleBar.width, titleBar.height, UiDraw.panelColor);
        // A 3 dp gold line just below the header, starting at maxY.
        UiPainter.fillRect(batch, titleBar.x, titleBar.maxY(), titleBar.width, UiDraw.dp(3), UiPainter.gold);
        int closeCode = packPair(1, 0);
        boolean closeHover = isFlagSelected(closeCode);
        if (closeHover) {
            tintColor.set(1f, 1f, 1f, 0.16f);
            UiPainter.fillRect(batch, closeButton.x, closeButton.y, closeButton.width, closeButton.height, tintColor);
        }
        // The close icon takes two thirds of the button width but never less than 18 dp, and is
        // centred in the button.
        int closeSize = Math.max(UiDraw.dp(18), closeButton.width * 2 / 3);
        UiPainter.drawIconFrame(batch, ImageAssets.closeIcon, Align.alignOffset(closeButton.width, closeSize, 2, closeButton.x), Align.alignOffset(closeButton.height, closeSize, 2, closeButton.y), closeSize, UiDraw.iconFrameColor);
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
        int rightEdge = closeButton.x - UiDraw.dp(16);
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
    public final void drawTabs(k_2 batch) {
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
        GlAccess.gl.glEnable(3089);
        // OpenGL measures scissor y from the bottom of the viewport while alphaSlot is measured
        // from the top: with viewport 800, y 100 and height 500, the scissor starts at 800 - 100 -
        // 500 = 200.
        ScissorUtil.setScissor(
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
            GlAccess.gl.glDisable(3089);
        }
        // A range of zero or less means the page fits, so no scroll bar is drawn.
        float maxScroll = currentSliderRange();
        if (maxScroll <= 0f) {
            return;
        }
        int scrollbarX = alphaSlot.maxX() - UiDraw.dp(5);
        int maxTop = alphaSlot.height;
        // Thumb length is the visible fraction of the list times the track, at least 24 dp; the
        // long product avoids int overflow. For a 400 track and listHeight 1600: 400 * 400 / 1600
        // = 100.
        int scrollbarY = Math.max(UiDraw.dp(24), (int) ((long) maxTop * maxTop / Math.max(1, listHeight)));
        int freeSpace = maxTop - scrollbarY;
        // The thumb offset moves through the track space it does not cover: with 300 free and this
        // tab scrolled halfway through its range, it sits 150 from the top.
        int scrollbarWidth = freeSpace > 0 ? Math.round(hsv[editMode] / maxScroll * freeSpace) : 0;
        UiPainter.fillRect(batch, scrollbarX, alphaSlot.y, UiDraw.dp(4), maxTop, UiDraw.dividerColor);
        UiPainter.fillRect(batch, scrollbarX, alphaSlot.y + scrollbarWidth, UiDraw.dp(4), scrollbarY, UiDraw.sliderColor);
    }

    /** Draws the paint tab: tools, brush size, cell size, brush color, palette and the clear button. */
    public final void drawToolPanel(k_2 batch) {
        for (int tool = 0; tool < 4; tool++) {
            Rect toolButton = actionRects[tool];
            int toolCode = packPair(25, tool);
            // Only the picker uses an atlas icon; the other tools pass a texture, and the picker
            // passes -1 as its texture.
            A_2 toolIcon = tool == 3 ? IconAtlas.getDigit(3) : null;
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
        A_2 clearIcon = IconAtlas.getDigit(5);
        Color clearColor = UiPainter.red;
        // Hover highlight is shown only while canReset is true, matching the disabled look of the
        // clear button.
        boolean clearArmed = isFlagSelected(clearCode) && clearable;
        boolean clearing = isToolActive(clearCode);
        UiPainter.drawSlider(batch, brushPreviewBox, clearText, clearIcon, clearColor, clearable, false, clearArmed, clearing);
    }

}
