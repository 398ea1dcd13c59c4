/*
 * Builds and draws a full-screen editor for one EventLayout of an EventStore. The screen has an
 * element list on the left, a live preview canvas in the middle, a property inspector on the right
 * and a toolbar at the bottom, plus an optional pick-list overlay and a fading status message. The
 * constructor finds or creates the layout, gathers option drafts for the preview, then builds the
 * projection and the pixel geometry; resize repeats those last two steps. Every render clears and
 * refills the hit regions of elementsPanel while drawing, so the regions always match the most
 * recently drawn frame. Edits set dirty, and save sanitizes the layout and writes the whole store.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import app.core.GlState;
import app.util.MathUtil;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.TextInputDialog;
import app.editor2.WidgetPanel;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.UiHelper;
import app.util.ParcelZipUtil;
import events.Event;
import events.EventElement;
import events.EventLayout;
import events.EventOption;
import events.EventStore;
import events.WindowRenderer;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every pixel field below uses a top-down y axis: computeLayout puts the title area at small y and
 * anchors the bottom bar at screenH minus its height.
 */
public final class LayoutEditorScreen extends ScreenAdapter {

    /**
     * Passed to GlState.setClearColor at the start of every render.
     */
    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.1f, 1f);
    /**
     * Fill colours by role, as used below: BLUE marks the selected cell in a choice row, GREEN the
     * Add and Save buttons, RED delete, GREY secondary buttons, ORANGE reset and the unsaved
     * label, PURPLE the template buttons, LIGHT_BLUE selection outlines and resize handles.
     */
    public static final Color BLUE_COLOR = Color.valueOf("2c6fa5ff");
    public static final Color GREEN_COLOR = Color.valueOf("2b823eff");
    public static final Color RED_COLOR = Color.valueOf("a03b3bff");
    public static final Color GREY_COLOR = Color.valueOf("55504aff");
    public static final Color ORANGE_COLOR = Color.valueOf("b26b23ff");
    public static final Color PURPLE_COLOR = Color.valueOf("5a3f80ff");
    public static final Color LIGHT_BLUE_COLOR = Color.valueOf("4da3ffff");
    public final GameContext game;
    /**
     * The scenario whose directory is both the save target and the base path the preview uses to
     * resolve images.
     */
    public final ScenarioData layoutEditor;
    public final EventStore layoutStore;
    /**
     * The layout being edited; indices into its elements list serve as the selection value and as
     * the ids of the "row", "elem", "up", "down" and "del" regions.
     */
    public final EventLayout layout;
    /**
     * Null when eventId is not in the store; the preview then gets a null card and the constructor
     * falls back to placeholder options.
     */
    public final Event event;
    public final int index;
    /**
     * Draws the inspector, list and toolbar widgets and collects their hit regions; render clears
     * those regions at the start of each frame and again when the overlay is open.
     */
    public final WidgetPanel elementsPanel = new WidgetPanel();
    public final WindowRenderer layoutCanvas = new WindowRenderer();
    /**
     * These four dialogs are the ones anyDialogActive checks; render ticks them every frame and
     * paints them last so they sit above everything else.
     */
    public final NumberInputDialog inspectorPanel = new NumberInputDialog();
    public final TextInputDialog stylePanel = new TextInputDialog();
    public final ConfirmDialog textPanel = new ConfirmDialog();
    public final ColorPicker colorPanel = new ColorPicker();
    /**
     * The game's shared batch rather than a new one, which is why dispose releases nothing.
     */
    public final SpriteBatch camera;
    public Matrix4 projection;
    /**
     * Rectangles in pixels, all filled by computeLayout from the current screen size; they are
     * stale until computeLayout runs again after a resize.
     */
    public int dragMode, leftPanelX, leftPanelY, leftPanelWidth, leftPanelHeight, elementsListX, elementsListY, elementsListWidth, elementsListHeight;
    public int canvasPanelX, canvasPanelY, canvasPanelWidth, canvasPanelHeight;
    public int inspectorX, inspectorY, inspectorWidth, inspectorHeight, inspectorContentX, inspectorContentY, inspectorContentWidth, inspectorContentHeight;
    public int bottomBarY, bottomBarHeight;
    public int canvasX, canvasY, canvasWidth, canvasHeight;
    /**
     * -1 means the window itself is selected and the inspector shows window properties; otherwise
     * it is an index into layout.elements. drawInspector and removeElement both keep it in range.
     */
    public int selectedElement = -1;
    /**
     * Pixel offset of the element list, clamped in render to the range 0..elementScrollMax.
     */
    public float elementScroll;
    public float elementScrollMax;
    public boolean showGrid = true;
    public boolean snapToGrid = true;
    public boolean showHidden = true;
    /**
     * Set by edits and by creating a missing layout; only a successful save clears it; while true
     * the bottom bar shows the unsaved label.
     */
    public boolean dirty;
    public boolean overlayOpen = false;
    public String overlayTitle = "";
    /**
     * render casts every entry to OverlayItem, so only OverlayItem objects may be placed here.
     */
    public ArrayList overlayItems = new ArrayList();
    /**
     * Handler given to openOverlay together with the items.
     */
    public StringConsumer onConfirm;
    public float overlayScroll;
    public float overlayMaxScroll;
    public int overlayX, overlayY, overlayWidth, overlayHeight, overlayListX, overlayListY, overlayListWidth, overlayListHeight;
    /**
     * showStatus sets the text and a 2.2 second timer; render counts the timer down and fades the
     * box out during its last 0.4 seconds.
     */
    public String statusMessage;
    public float statusTimer;
    /**
     * Clamped by drawInspector once the height of the current content is known.
     */
    public float inspectorScroll;
    public float inspectorScrollMax;
    public int dragHandle = -1;
    /**
     * Options shown by the preview canvas; render hands them to layoutCanvas again on every frame.
     */
    public final ArrayList elementsDraft = new ArrayList();
    public int pressX, pressY;
    public float dragStartX, dragStartY, dragStartW, dragStartH, dragStartScroll;

    /**
     * The dirty argument carries unsaved state across into this screen; creating a missing layout
     * forces it to true.
     */
    public LayoutEditorScreen(GameContext game, ScenarioData scenario, EventStore store, String layoutId, String eventId,
                              int index, boolean dirty) {

        // computeLayout reads the shared static UiDraw size, so that size must be set before
        // computeLayout is called at the end of the constructor.
        UiDraw.screenWidth = AppSupport.graphics.getWidth();
        UiDraw.screenHeight = AppSupport.graphics.getHeight();
        this.game = game;
        this.layoutEditor = scenario;
        this.layoutStore = store;
        this.index = index;
        this.dirty = dirty;
        this.camera = this.game.batch;

        // An unknown layoutId is not an error: a default layout is created under a free id with a
        // localized name, appended to the store, and marked dirty so that the next save writes it.
        EventLayout foundLayout = store.layoutById(layoutId);
        if (foundLayout == null) {
            foundLayout = EventLayout.createDefault(store.freeLayoutId("layout"),
                    LanguageManager
                            .translate("evla_new_name"));
            store.layouts.add(foundLayout);
            this.dirty = true;
        }

        this.layout = foundLayout;
        this.event = store.byId(eventId);
        this.elementsDraft.clear();
        // addAll adds the event's own EventOption objects rather than copies, so the preview
        // always reflects the event's current option data.
        if (this.event != null && this.event.options != null && !this.event.options.isEmpty()) {
            this.elementsDraft.addAll(this.event.options);
        } else {
            // With no event, or an event without options, two placeholder options are made,
            // formatted from "evla_ph_option" with "1" and "2" in the current language, so that an
            // options element still has something to show.
            for (int optionIndex = 0; optionIndex < 2; ++optionIndex) {
                EventOption option = new EventOption();
                option.text.set(GameSettings.getInstance().language, LanguageManager
                        .format("evla_ph_option", String.valueOf(optionIndex + 1)));
                this.elementsDraft.add(option);
            }
        }

        // The projection is built from the live backbuffer size, then computeLayout derives every
        // rectangle from the UiDraw size set above.
        this.updateProjection();
        this.computeLayout();
    }

    /**
     * Both edges are inclusive: with x=10 and width=20, px values 10 through 30 match, which is 21
     * pixels.
     */
    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Limits value to the range min..1; for example (1.3, 0.05) gives 1.0 and (0.01, 0.05) gives
     * 0.05. Nothing here checks that min is not above 1.
     */
    public static float clampFraction(float value, float min) {
        return value < min ? min : (value > 1.0F ? 1.0F : value);
    }

    /**
     * Reports whether any of the four dialogs is showing; the colour picker exposes visible where
     * the other three expose active.
     */
    /** Same as anyDialogActive: input goes to the open dialog. */
    public static boolean isInputBlocked(LayoutEditorScreen screen) {
        return anyDialogActive(screen);
    }

    public static boolean anyDialogActive(LayoutEditorScreen screen) {
        return screen.inspectorPanel.active || screen.stylePanel.active || screen.textPanel.active || screen.colorPanel.visible;
    }

    /**
     * Fraction fields such as widthPct and element.x are passed to LayoutMath.appendRoundedFloat
     * with a factor of 100 and a "%" suffix on a fresh builder.
     */
    public static String formatPercent(float value) {
        return LayoutMath.appendRoundedFloat(value, 100.0F, new StringBuilder(), "%");
    }

    /**
     * Открывает NumberInputDialog для ввода целого/дробного значения поля inspector'а.
     */
    public final void addNumberField(String key, float initial, FloatConsumer apply) {
        // A field without its own "evla_field_<key>" translation falls back to the generic
        // "eved_pick_value" title.
        String titleKey = LanguageManager.hasKey("evla_field_" + key) ? "evla_field_" + key : "eved_pick_value";
        String title = LanguageManager.translate(titleKey);
        // Whole numbers are preset without decimals and other values with two decimals under
        // Locale.US, so the decimal separator is a dot: 3.0 becomes "3" and 0.5 becomes "0.50".
        String presetStr = (initial == Math.floor(initial)) ? String.valueOf((long) initial) : String.format(java.util.Locale.US, "%.2f", initial);
        // The listener parses the text the user confirms and passes it to apply; cancelling does
        // not call apply.
        inspectorPanel.open(title, presetStr, "0", new FloatFieldListener(apply));
    }

    /**
     * Must be rerun after every change of UiDraw.screenWidth or screenHeight; the constructor,
     * show and resize all call it.
     */
    public final void computeLayout() {
        int screenW = UiDraw.screenWidth;
        int screenH = UiDraw.screenHeight;
        // margin separates every panel, and top reserves the strip where render draws the title at
        // scaled(24).
        int margin = UiDraw.scaled(12);
        int top = UiDraw.scaled(48);
        this.bottomBarHeight = UiDraw.scaled(58);
        // The bottom bar sits one margin above the bottom edge; the side panels and canvas panel
        // all end one margin above the bar.
        this.bottomBarY = screenH - this.bottomBarHeight - margin;
        this.leftPanelX = margin;
        this.leftPanelY = top;
        // 20% of the screen width, clamped to 210..280 scaled pixels; at scale 1 a 1280 px screen
        // gives 256 and a 1920 px screen is capped at 280.
        this.leftPanelWidth = Math.max(UiDraw.scaled(210), Math.min(UiDraw.scaled(280), (int) ((float) screenW * 0.2F)));
        this.leftPanelHeight = this.bottomBarY - top - margin;
        this.elementsListX = this.leftPanelX + UiDraw.scaled(8);
        // The list starts 74 below the panel top, leaving space for the header and for the Add
        // button that render places at +40 with height 28.
        this.elementsListY = this.leftPanelY + UiDraw.scaled(74);
        this.elementsListWidth = this.leftPanelWidth - UiDraw.scaled(16);
        this.elementsListHeight = this.leftPanelHeight - UiDraw.scaled(84);
        // 26% of the width, clamped to 260..360 scaled; at scale 1 a 1280 px screen gives 332
        // after truncation.
        this.inspectorWidth = Math.max(UiDraw.scaled(260), Math.min(UiDraw.scaled(360), (int) ((float) screenW * 0.26F)));
        this.inspectorHeight = this.leftPanelHeight;
        this.inspectorX = screenW - margin - this.inspectorWidth;
        this.inspectorY = top;
        this.inspectorContentX = this.inspectorX + UiDraw.scaled(8);
        // The 40-pixel offset clears the inspector header drawn at +10.
        this.inspectorContentY = this.inspectorY + UiDraw.scaled(40);
        this.inspectorContentWidth = this.inspectorWidth - UiDraw.scaled(16);
        this.inspectorContentHeight = this.inspectorHeight - UiDraw.scaled(50);
        this.canvasPanelX = this.leftPanelX + this.leftPanelWidth + margin;
        this.canvasPanelY = top;
        // The canvas panel takes the width left between the two side panels; at scale 1 on
        // 1280x720 it runs from x 280 to 924, that is 644 wide.
        this.canvasPanelWidth = this.inspectorX - margin - this.canvasPanelX;
        this.canvasPanelHeight = this.leftPanelHeight;
        // The preview keeps the screen's proportions, so the canvas shows the layout as it would
        // appear full screen; Math.max(1, …) prevents a division by zero on a zero height.
        float aspect = (float) UiDraw.screenWidth / (float) Math.max(1, UiDraw.screenHeight);
        // Fits by width first and switches to fitting by height when the result is too tall. On
        // 1280x720 at scale 1: 620 wide gives round(620/1.778) = 349 high, below the 566
        // available, so the width fit is kept.
        int fitWidth = this.canvasPanelWidth - UiDraw.scaled(24);
        int fitHeight = Math.round((float) fitWidth / aspect);
        if (fitHeight > this.canvasPanelHeight - UiDraw.scaled(24)) {
            fitHeight = this.canvasPanelHeight - UiDraw.scaled(24);
            fitWidth = Math.round((float) fitHeight * aspect);
        }

        // A floor of 80x60 scaled pixels applies even when the panel is smaller than that.
        this.canvasWidth = Math.max(UiDraw.scaled(80), fitWidth);
        this.canvasHeight = Math.max(UiDraw.scaled(60), fitHeight);
        this.canvasX = MathUtil.alignInside(this.canvasPanelWidth, this.canvasWidth, 2, this.canvasPanelX);
        this.canvasY = MathUtil.alignInside(this.canvasPanelHeight, this.canvasHeight, 2, this.canvasPanelY);
        // The overlay size is bounded by UiHelper.clampPanelSize against the screen, and the
        // overlay is then centred.
        this.overlayWidth = UiHelper.clampPanelSize(60, screenW, UiDraw.scaled(520));
        this.overlayHeight = UiHelper.clampPanelSize(80, screenH, UiDraw.scaled(560));
        this.overlayX = (screenW - this.overlayWidth) / 2;
        this.overlayY = (screenH - this.overlayHeight) / 2;
        this.overlayListX = this.overlayX + UiDraw.scaled(14);
        this.overlayListWidth = this.overlayWidth - UiDraw.scaled(28);
        this.overlayListY = this.overlayY + UiDraw.scaled(52);
        // The list stops 62 above the overlay bottom, because the Cancel button drawn in render
        // takes the bottom 50 pixels (36 high plus a 14 margin).
        this.overlayListHeight = this.overlayHeight - UiDraw.scaled(52) - UiDraw.scaled(62);
    }

    /**
     * Out-of-range indices are ignored without marking dirty. The selection follows the removal:
     * with [A,B,C] and C selected, removing A leaves C selected at index 1, and removing the
     * selected element clears the selection to -1.
     */
    public final void removeElement(int index) {
        if (index >= 0 && index < this.layout.elements.size()) {
            this.layout.elements.remove(index);
            if (this.selectedElement == index) {
                this.selectedElement = -1;
            } else if (this.selectedElement > index) {
                --this.selectedElement;
            }

            // Keeps the selection inside the shortened list even when it was already out of range
            // before the call.
            if (this.selectedElement >= this.layout.elements.size()) {
                this.selectedElement = this.layout.elements.size() - 1;
            }

            this.dirty = true;
        }
    }

    /**
     * Shows window properties when selectedElement is -1, otherwise the fields of the selected
     * element. Each control registers with elementsPanel under a string key ("win_w", "el_x", …)
     * and a slot index, and rowY accumulates the drawn height so the scroll range fits the
     * content.
     */
    public final void drawInspector(SpriteBatch batch) {
        UiDraw.drawPanel(batch, this.inspectorX, this.inspectorY, this.inspectorWidth, this.inspectorHeight);
        // Resets a selection left stale by list changes before it is used as an index.
        if (this.selectedElement >= this.layout.elements.size()) {
            this.selectedElement = -1;
        }

        UiDraw.headerFont.getData().setScale(1.0F, 1.0F);
        String header = this.selectedElement >= 0
                ? this.layout.elements.get(this.selectedElement).kindLabel()
                : LanguageManager.translate("evla_window");
        UiDraw.drawHeader(this.inspectorX + UiDraw.scaled(10), this.inspectorY + UiDraw.scaled(10), UiDraw.textColor, batch, header);
        // Queued drawing is flushed before the GL state changes and again before it is restored,
        // so only the rows in between are clipped by the setScissor rectangle.
        batch.flush();
        AppSupport.primaryStore.glEnable(3089);
        // The y passed here is measured from the bottom: with content y 88, height 540 and a 720
        // px screen it is 720-88-540 = 92.
        ParcelZipUtil.setScissor(this.inspectorContentX, UiDraw.screenHeight - this.inspectorContentY - this.inspectorContentHeight, this.inspectorContentWidth, this.inspectorContentHeight);
        this.elementsPanel.setBounds(this.inspectorContentX, this.inspectorContentY, this.inspectorContentWidth, this.inspectorContentHeight);
        // Scrolling moves every row up by inspectorScroll; contentTop is kept so that the content
        // height can be measured at the end.
        int contentTop = this.inspectorContentY - (int) this.inspectorScroll;
        int rowY = contentTop;
        if (this.selectedElement < 0) {
            int left = this.inspectorContentX;
            int fullWidth = this.inspectorContentWidth - UiDraw.scaled(6);
            int fieldHeight = UiDraw.scaled(28);
            int rowGap = UiDraw.scaled(8);
            // Two-column rows place the second cell at left + halfWidth + scaled(6), and three-
            // and four-column rows use UiHelper.computeCellWidth the same way.
            int halfWidth = UiHelper.computeCellWidth(6, fullWidth, 2);
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_name"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            this.elementsPanel.drawPlainRow(0, left, rowY, fullWidth, fieldHeight, batch, "win_name", this.layout.name, false);
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_size"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            StringBuilder widthText = new StringBuilder();
            UiHelper.appendLabel("evla_w", " ", widthText);
            // Size and centre are stored as fractions and shown through formatPercent; min size
            // and border width are appended as raw numbers.
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "win_w",
                    widthText.append(formatPercent(this.layout.widthPct)).toString(), false);
            StringBuilder heightText = new StringBuilder();
            UiHelper.appendLabel("evla_h", " ", heightText);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "win_h",
                    heightText.append(formatPercent(this.layout.heightPct)).toString(), false);
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_center"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "win_cx",
                    (new StringBuilder())
                            .append("X ").append(formatPercent(this.layout.centerXPct))
                            .toString(), false);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "win_cy",
                    (new StringBuilder())
                            .append("Y ").append(formatPercent(this.layout.centerYPct))
                            .toString(), false);
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_min_size"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            StringBuilder minWidthText = new StringBuilder();
            UiHelper.appendLabel("evla_w", " ", minWidthText);
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "win_minw",
                    minWidthText.append(this.layout.minWidth).toString(), false);
            StringBuilder minHeightText = new StringBuilder();
            UiHelper.appendLabel("evla_h", " ", minHeightText);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "win_minh",
                    minHeightText.append(this.layout.minHeight).toString(), false);
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_frame"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            int thirdWidth = UiHelper.computeCellWidth(12, fullWidth, 3);

            // One cell per EventLayout.STYLES entry; the highlighted cell is the one whose name
            // equals layout.windowStyle, and its label comes from "evla_style_" plus that name.
            for (int style = 0; style < EventLayout.STYLES.length; ++style) {
                int cellX = LayoutMath.stepOffset(6, thirdWidth, style, left);
                this.elementsPanel.drawCell(batch, "win_style", style, cellX, rowY, thirdWidth, fieldHeight,
                        LanguageManager.translate("evla_style_" + EventLayout.STYLES[style]),
                        EventLayout.STYLES[style].equals(this.layout.windowStyle), BLUE_COLOR);
            }

            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_colors"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            // Each swatch receives a fallback colour and a localized label alongside the stored
            // colour value.
            this.elementsPanel.drawHexSwatch(batch, "win_bg", left, rowY, halfWidth, fieldHeight, this.layout.bgColor, UiDraw.defaultBgColor,
                    LanguageManager.translate("evla_default"));
            this.elementsPanel.drawHexSwatch(batch, "win_border", left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, this.layout.borderColor, UiDraw.defaultBorderColor,
                    LanguageManager.translate("evla_default"));
            rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
            StringBuilder borderWidthText = new StringBuilder();
            UiHelper.appendLabel("evla_border_w", " ", borderWidthText);
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "win_borderw",
                    borderWidthText.append(this.layout.borderWidth).toString(), false);
            StringBuilder vignetteText = new StringBuilder();
            UiHelper.appendLabel("evla_vignette", " ", vignetteText);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "win_vignette",
                    LayoutMath.appendRoundedFloat(this.layout.vignette, 100.0F, vignetteText, "%"), false);
            rowY += fieldHeight + rowGap;
            this.elementsPanel.drawRow(0, left, rowY, fullWidth, fieldHeight, batch, "win_accent", LanguageManager.translate("evla_accent_bar"), this.layout.accentBar);
            rowY += fieldHeight + rowGap;
            // "win_reset" is the only orange control in the window section.
            this.elementsPanel.drawHighlighted(0, left, rowY, fullWidth, fieldHeight, ORANGE_COLOR, batch, "win_reset",
                    LanguageManager.translate("evla_reset_default"));
            rowY += fieldHeight + rowGap;
            UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
            // The hint wraps to fullWidth, and its laid-out height then advances rowY so that
            // wrapped lines count toward the scroll range.
            UiDraw.glyphLayout.setText(UiDraw.bodyFont, LanguageManager.translate("evla_window_hint"), UiDraw.hintColor, fullWidth, 8, true);
            UiDraw.bodyFont.draw(batch, UiDraw.glyphLayout, (float) left, (float) rowY);
            rowY = UiHelper.nextRowY(16, (int) UiDraw.glyphLayout.height, rowY);
        } else {
            // From here on every field reads from this one element, and every key starts with
            // "el_".
            EventElement element = this.layout.elements.get(this.selectedElement);
            int left = this.inspectorContentX;
            int fullWidth = this.inspectorContentWidth - UiDraw.scaled(6);
            int fieldHeight = UiDraw.scaled(28);
            int rowGap = UiDraw.scaled(8);
            int halfWidth = UiHelper.computeCellWidth(6, fullWidth, 2);
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_kind"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_kind", element.kindLabel(), false);
            // The visibility toggle shares a row with the kind label; render's list dot shows the
            // same visible flag.
            this.elementsPanel.drawRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_visible", LanguageManager.translate("evla_visible"), element.visible);
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_rect"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_x",
                    (new StringBuilder())
                            .append("X ").append(formatPercent(element.x))
                            .toString(), false);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_y",
                    (new StringBuilder())
                            .append("Y ").append(formatPercent(element.y))
                            .toString(), false);
            rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
            StringBuilder widthText = new StringBuilder();
            UiHelper.appendLabel("evla_w", " ", widthText);
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_w",
                    widthText.append(formatPercent(element.w)).toString(), false);
            StringBuilder heightText = new StringBuilder();
            UiHelper.appendLabel("evla_h", " ", heightText);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_h",
                    heightText.append(formatPercent(element.h)).toString(), false);
            rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
            int thirdWidth = UiHelper.computeCellWidth(12, fullWidth, 3);
            // Fit width, centre horizontally and duplicate are three grey actions in one row; the
            // third cell's x comes from LayoutMath.stepOffset with column index 2.
            this.elementsPanel.drawHighlighted(0, left, rowY, thirdWidth, fieldHeight, GREY_COLOR, batch, "el_full_w",
                    LanguageManager.translate("evla_fit_w"));
            this.elementsPanel.drawHighlighted(0, left + thirdWidth + UiDraw.scaled(6), rowY, thirdWidth, fieldHeight, GREY_COLOR, batch, "el_center_h",
                    LanguageManager.translate("evla_center_h"));
            this.elementsPanel.drawHighlighted(0, LayoutMath.stepOffset(6, thirdWidth, 2, left), rowY, thirdWidth, fieldHeight, GREY_COLOR, batch, "el_duplicate",
                    LanguageManager.translate("evla_duplicate"));
            rowY += fieldHeight + rowGap;
            WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_box"), left, rowY);
            rowY += WidgetPanel.getRowHeight();
            this.elementsPanel.drawHexSwatch(batch, "el_bg", left, rowY, halfWidth, fieldHeight, element.bgColor, UiDraw.defaultBgColor,
                    LanguageManager.translate("evla_none"));
            this.elementsPanel.drawHexSwatch(batch, "el_border", left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, element.borderColor, UiDraw.disabledColor,
                    LanguageManager.translate("evla_none"));
            rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
            StringBuilder borderWidthText = new StringBuilder();
            UiHelper.appendLabel("evla_border_w", " ", borderWidthText);
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_borderw",
                    borderWidthText.append(element.borderWidth).toString(), false);
            StringBuilder paddingText = new StringBuilder();
            UiHelper.appendLabel("evla_padding", " ", paddingText);
            this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_padding",
                    paddingText.append(element.padding).toString(), false);
            rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
            StringBuilder accentBarText = new StringBuilder();
            UiHelper.appendLabel("evla_accent_bar", " ", accentBarText);
            this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_accentbar",
                    accentBarText.append(element.accentBar).toString(), false);
            this.elementsPanel.drawHexSwatch(batch, "el_accentcolor", left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, element.accentColor, UiDraw.defaultAccentColor,
                    LanguageManager.translate("evla_default"));
            rowY += fieldHeight + rowGap;
            // The text style section is shared by text-type elements, "options" and "divider"; the
            // sections below are added only for one specific kind.
            if (element.isText() || "options".equals(element.kind) || "divider".equals(element.kind)) {
                WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_text_style"), left, rowY);
                rowY += WidgetPanel.getRowHeight();
                int fontCellWidth = UiHelper.computeCellWidth(18, fullWidth, 4);
                // The cell index is the stored font value, so element.font 0..3 lines up with S,
                // M, L and XL.
                String[] fontLabels = new String[]{"S", "M", "L", "XL"};

                for (int font = 0; font < fontLabels.length; ++font) {
                    int cellX = LayoutMath.stepOffset(6, fontCellWidth, font, left);
                    this.elementsPanel.drawCell(batch, "el_font", font, cellX, rowY, fontCellWidth, fieldHeight, fontLabels[font], element.font == font, BLUE_COLOR);
                }

                rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
                int alignCellWidth = UiHelper.computeCellWidth(12, fullWidth, 3);
                String[] alignLabels = new String[]{LanguageManager.translate("evla_align_left"), LanguageManager.translate("evla_align_center"), LanguageManager.translate("evla_align_right")};

                for (int align = 0; align < 3; ++align) {
                    int cellX = LayoutMath.stepOffset(6, alignCellWidth, align, left);
                    this.elementsPanel.drawCell(batch, "el_align", align, cellX, rowY, alignCellWidth, fieldHeight, alignLabels[align], element.align == align, BLUE_COLOR);
                }

                rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
                StringBuilder fontScaleText = new StringBuilder();
                UiHelper.appendLabel("evla_font_scale", " ", fontScaleText);
                this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_fontscale",
                        fontScaleText
                                .append(element.fontScale == Math.floor(element.fontScale) ? String.valueOf((long) element.fontScale) : String.format(Locale.US, "%.2f", element.fontScale))
                                .toString(), false);
                this.elementsPanel.drawHexSwatch(batch, "el_textcolor", left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, element.textColor, UiDraw.textColor,
                        LanguageManager.translate("evla_default"));
                rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
                this.elementsPanel.drawRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_shadow", LanguageManager.translate("evla_shadow"), element.shadow);
                this.elementsPanel.drawRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_wrap", LanguageManager.translate("evla_wrap"), element.wrap);
                rowY += fieldHeight + rowGap;
            }

            // A null raw text for the current language shows the localized "eved_empty"
            // placeholder, and the last argument flags the row as a placeholder.
            if ("text".equals(element.kind)) {
                WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_own_text"), left, rowY);
                rowY += WidgetPanel.getRowHeight();
                String rawText = element.text.getRaw(GameSettings.getInstance().language);
                this.elementsPanel.drawPlainRow(0, left, rowY, fullWidth, fieldHeight, batch, "el_text", rawText == null ? LanguageManager.translate("eved_empty") : rawText, rawText == null);
                rowY += fieldHeight + rowGap;
            }

            if ("image".equals(element.kind)) {
                WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_image"), left, rowY);
                rowY += WidgetPanel.getRowHeight();
                int fitCellWidth = UiHelper.computeCellWidth(12, fullWidth, 3);
                String[] fitLabels = new String[]{LanguageManager.translate("evla_fit_cover"), LanguageManager.translate("evla_fit_contain"), LanguageManager.translate("evla_fit_stretch")};

                for (int fit = 0; fit < 3; ++fit) {
                    int cellX = LayoutMath.stepOffset(6, fitCellWidth, fit, left);
                    this.elementsPanel.drawCell(batch, "el_fit", fit, cellX, rowY, fitCellWidth, fieldHeight, fitLabels[fit], element.fit == fit, BLUE_COLOR);
                }

                rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
                // An empty or null override means the image comes from the event slot; when an
                // override is set neither slot cell is highlighted and the row below shows the
                // override value itself.
                boolean fromEvent = element.imageOverride == null || element.imageOverride.isEmpty();
                int slotWidth = UiHelper.computeCellWidth(6, fullWidth, 2);
                this.elementsPanel.drawCell(batch, "el_imgslot", 0, left, rowY, slotWidth, fieldHeight,
                        LanguageManager
                                .translate("evla_slot_main"),
                        fromEvent && element.imageSlot == 0, BLUE_COLOR);
                this.elementsPanel.drawCell(batch, "el_imgslot", 1, left + slotWidth + UiDraw.scaled(6), rowY, slotWidth, fieldHeight,
                        LanguageManager
                                .translate("evla_slot_second"),
                        fromEvent && element.imageSlot == 1, BLUE_COLOR);
                // Both slot cells share the "el_imgslot" key and differ only by slot index, and
                // the tooltip is attached to index 1.
                this.elementsPanel.setTooltip(1, "el_imgslot", LanguageManager.translate("evla_slot_hint"));
                rowY += UiDraw.scaled(4) + fieldHeight;
                this.elementsPanel.drawPlainRow(0, left, rowY, fullWidth, fieldHeight, batch, "el_imgoverride",
                        fromEvent ? LanguageManager.translate("evla_image_from_event") : element.imageOverride,
                        fromEvent);
                this.elementsPanel.setTooltip(0, "el_imgoverride", LanguageManager.translate("evla_override_hint"));
                rowY += fieldHeight + rowGap;
            }

            // A columns or height value of 0 or less means automatic: the row shows "evla_auto"
            // and is flagged like a placeholder.
            if ("options".equals(element.kind)) {
                WidgetPanel.drawHeaderText(batch, LanguageManager.translate("evla_options"), left, rowY);
                rowY += WidgetPanel.getRowHeight();
                this.elementsPanel.drawRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_horizontal", LanguageManager.translate("evla_horizontal"), element.horizontal);
                this.elementsPanel.setTooltip(0, "el_horizontal", LanguageManager.translate("evla_horizontal_hint"));
                StringBuilder gapText = new StringBuilder();
                UiHelper.appendLabel("evla_gap", " ", gapText);
                this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_gap",
                        gapText.append(element.gap).toString(), false);
                rowY = UiHelper.nextRowY(4, fieldHeight, rowY);
                StringBuilder columnsText = new StringBuilder();
                UiHelper.appendLabel("evla_opt_columns", " ", columnsText);
                this.elementsPanel.drawPlainRow(0, left, rowY, halfWidth, fieldHeight, batch, "el_optcols",
                        columnsText
                                .append(element.optionColumns <= 0 ? LanguageManager.translate("evla_auto") : String.valueOf(element.optionColumns))
                                .toString(), element.optionColumns <= 0);
                this.elementsPanel.setTooltip(0, "el_optcols", LanguageManager.translate("evla_opt_columns_hint"));
                StringBuilder optionHeightText = new StringBuilder();
                UiHelper.appendLabel("evla_opt_height", " ", optionHeightText);
                this.elementsPanel.drawPlainRow(0, left + halfWidth + UiDraw.scaled(6), rowY, halfWidth, fieldHeight, batch, "el_optheight",
                        optionHeightText
                                .append(element.optionHeight <= 0 ? LanguageManager.translate("evla_auto") : String.valueOf(element.optionHeight))
                                .toString(), element.optionHeight <= 0);
                this.elementsPanel.setTooltip(0, "el_optheight", LanguageManager.translate("evla_opt_height_hint"));
                rowY += fieldHeight + UiDraw.scaled(4);
                int optionCellWidth = UiHelper.computeCellWidth(12, fullWidth, 3);
                String[] optionAlignLabels = new String[]{LanguageManager.translate("evla_opt_align_top"), LanguageManager.translate("evla_opt_align_mid"), LanguageManager.translate("evla_opt_align_bottom")};

                for (int align = 0; align < 3; ++align) {
                    int cellX = LayoutMath.stepOffset(6, optionCellWidth, align, left);
                    this.elementsPanel.drawCell(batch, "el_optalign", align, cellX, rowY, optionCellWidth, fieldHeight, optionAlignLabels[align], element.optionAlign == align, BLUE_COLOR);
                }

                this.elementsPanel.setTooltip(1, "el_optalign", LanguageManager.translate("evla_opt_align_hint"));
                rowY += fieldHeight + UiDraw.scaled(6);
                // An unboxed hint line; rowY then moves by WidgetPanel.getLineHeight rather than
                // by a field height.
                UiDraw.drawText(left, rowY,
                        UiDraw.hintColor, batch,
                        UiHelper.localizeFit(UiDraw.bodyFont, 1.0F, 1.0F, "evla_opt_colors"));
                rowY = UiHelper.nextRowY(3, WidgetPanel.getLineHeight(), rowY);
                this.elementsPanel.drawHexSwatch(batch, "el_optcolor", left, rowY, optionCellWidth, fieldHeight, element.optionColor, UiDraw.defaultAccentColor,
                        LanguageManager.translate("evla_from_accent"));
                this.elementsPanel.drawHexSwatch(batch, "el_optborder", left + optionCellWidth + UiDraw.scaled(6), rowY, optionCellWidth, fieldHeight, element.optionBorderColor, UiDraw.disabledColor,
                        LanguageManager.translate("evla_none"));
                // The option text swatch falls back to white, unlike the other text colours, which
                // fall back to UiDraw.textColor.
                this.elementsPanel.drawHexSwatch(batch, "el_opttext", LayoutMath.stepOffset(6, optionCellWidth, 2, left), rowY, optionCellWidth, fieldHeight, element.optionTextColor, Color.WHITE,
                        LanguageManager.translate("evla_default"));
                rowY += fieldHeight + rowGap;
            }

            // Extra space after the last row so it can scroll fully above the bottom edge of the
            // content area.
            rowY += UiDraw.scaled(16);
        }

        // viewHeight is reset after every clipped section, as is also done after the element list
        // and the overlay list in render.
        this.elementsPanel.viewHeight = 0;
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        // Example: 800 px of content in a 540 px area gives inspectorScrollMax 260; when content
        // shrinks below the area the maximum becomes 0 and the scroll snaps back to 0.
        int contentHeight = rowY - contentTop;
        this.inspectorScrollMax = Math.max(0, contentHeight - this.inspectorContentHeight);
        if (this.inspectorScroll > this.inspectorScrollMax) {
            this.inspectorScroll = this.inspectorScrollMax;
        }

        if (this.inspectorScroll < 0.0F) {
            this.inspectorScroll = 0.0F;
        }

        // The scrollbar is drawn after the clip is removed, so it stays visible along the right
        // edge of the content.
        if (this.inspectorScrollMax > 0.0F) {
            int barX = this.inspectorContentX + this.inspectorContentWidth - UiDraw.scaled(3);
            UiDraw.fillRect(batch, barX, this.inspectorContentY, UiDraw.scaled(3),
                    this.inspectorContentHeight, UiDraw.scrollTrackColor);
            // The thumb is proportional to the visible share, with a minimum of 30 scaled:
            // 540/800*540 gives 364. With scroll 130 out of 260 it sits 130/260*(540-364) = 88 px
            // down the track.
            int thumbHeight = Math.max(UiDraw.scaled(30), (int) ((float) this.inspectorContentHeight / (float) contentHeight * (float) this.inspectorContentHeight));
            UiDraw.fillRect(batch, barX, this.inspectorContentY + (int) (this.inspectorScroll / Math.max(1.0F, this.inspectorScrollMax) * (float) (this.inspectorContentHeight - thumbHeight)),
                    UiDraw.scaled(3), thumbHeight, UiDraw.scrollThumbColor);
        }
    }

    /**
     * The scroll is reset for every new list; items must be OverlayItem objects because render
     * casts them.
     */
    public final void openOverlay(String title, ArrayList items, StringConsumer handler) {
        this.overlayOpen = true;
        this.overlayTitle = title;
        this.overlayItems = items;
        this.onConfirm = handler;
        this.overlayScroll = 0.0F;
    }

    /**
     * The layout is sanitized before the whole store is written to the scenario directory. dirty
     * and the status message change only when save reports success, so a failed save stays marked
     * unsaved.
     */
    public final void save() {
        this.layout.sanitize();
        if (this.layoutStore.save(this.layoutEditor.directory)) {
            this.dirty = false;
            this.showStatus(LanguageManager
                    .translate("eved_saved"));
        }
    }

    public final void showStatus(String msg) {
        this.statusMessage = msg;
        // 2.2 seconds of display; the last 0.4 of them form the fade in render.
        this.statusTimer = 2.2F;
    }

    /**
     * Rounds to the nearest 0.01 when snapping is on, for example 0.237 becomes 0.24; the float
     * result is only approximately a multiple of 0.01.
     */
    public final float snapValue(float value) {
        return !this.snapToGrid ? value : (float) Math.round(value / 0.01F) * 0.01F;
    }

    /**
     * Reads the backbuffer size straight from AppSupport.graphics and replaces the matrix instead
     * of updating it, so any earlier reference to projection keeps the old values.
     */
    public final void updateProjection() {
        int width = AppSupport.graphics.getWidth();
        int height = AppSupport.graphics.getHeight();
        this.projection = new Matrix4();
        this.projection.setToOrtho2D(0, 0, width, (float) height);
        this.projection.val[5] = -2.0f / (float) height;
        this.projection.val[13] = 1.0f;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void show() {
        // Geometry is recomputed first, since the screen size may have changed while another
        // screen was showing, and then a new EditorInputProcessor bound to this screen takes over
        // input.
        this.computeLayout();
        AppSupport.inputHandler.setInputProcessor(new EditorInputProcessor(this));
    }

    @Override
    public final void render(float delta) {
        // Per frame, in order: advance the timers, draw the background, title, element list,
        // canvas, inspector and bottom bar, then the overlay, the status box and finally the
        // dialogs, so later items cover earlier ones.
        GlState.setClearColor(BACKGROUND_COLOR);
        BackgroundManager.getInstance().update(delta);
        this.inspectorPanel.tick(delta);
        this.stylePanel.update(delta);
        this.textPanel.update(delta);
        this.colorPanel.update(delta);
        if (this.statusTimer > 0.0F) {
            // The timer may go below zero; the status box treats any value at or below 0 as
            // hidden.
            this.statusTimer -= delta;
        }

        this.camera.setProjectionMatrix(this.projection);
        this.camera.begin();
        BackgroundManager.getInstance().draw(this.camera, 1.0F);
        UiDraw.drawTopBar(this.camera, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.scaled(30));
        // Regions are rebuilt from scratch on each frame, so a control only has a hit region while
        // it is drawn at its current position.
        this.elementsPanel.regions.clear();
        this.elementsPanel.viewHeight = 0;
        this.elementsPanel.tooltipText = null;
        UiDraw.titleFont.getData().setScale(1.0F, 1.0F);
        StringBuilder titleBuilder = new StringBuilder();
        // The title reads as the localized "evla_title" label, a dash, then the layout name.
        UiHelper.appendLabel("evla_title", " — ", titleBuilder);
        String titleText = titleBuilder.append(this.layout.name).toString();
        UiDraw.drawCenteredText(UiDraw.screenWidth / 2, UiDraw.scaled(24), Color.WHITE, this.camera, titleText);
        UiDraw.drawPanel(this.camera, this.leftPanelX, this.leftPanelY, this.leftPanelWidth, this.leftPanelHeight);
        UiDraw.drawHeader(this.leftPanelX + UiDraw.scaled(10), this.leftPanelY + UiDraw.scaled(10), UiDraw.textColor, this.camera,
                UiHelper.localizeFit(UiDraw.headerFont, 1.0F, 1.0F, "evla_elements"));
        int addButtonHeight = UiDraw.scaled(28);
        this.elementsPanel.drawHighlighted(0, this.leftPanelX + UiDraw.scaled(8), this.leftPanelY + UiDraw.scaled(40),
                this.leftPanelWidth - UiDraw.scaled(16), addButtonHeight, GREEN_COLOR, this.camera, "add",
                LanguageManager.translate("evla_add"));
        int rowHeight = UiDraw.scaled(34);
        List<EventElement> elements = this.layout.elements;
        // Each row takes rowHeight plus a 3 px gap: 10 elements at scale 1 need 370 px, and any
        // excess over elementsListHeight becomes scrollable.
        this.elementScrollMax = Math.max(0, elements.size() * (UiDraw.scaled(3) + rowHeight) - this.elementsListHeight);
        if (this.elementScroll > this.elementScrollMax) {
            this.elementScroll = this.elementScrollMax;
        }

        if (this.elementScroll < 0.0F) {
            this.elementScroll = 0.0F;
        }

        this.camera.flush();
        AppSupport.primaryStore.glEnable(3089);
        ParcelZipUtil.setScissor(this.elementsListX, UiDraw.screenHeight - this.elementsListY - this.elementsListHeight, this.elementsListWidth, this.elementsListHeight);
        this.elementsPanel.setBounds(this.elementsListX, this.elementsListY, this.elementsListWidth, this.elementsListHeight);

        for (int row = 0; row < elements.size(); ++row) {
            EventElement element = elements.get(row);
            int rowY = LayoutMath.stepOffset(3, rowHeight, row, this.elementsListY) - (int) this.elementScroll;
            // Rows entirely outside the list area are skipped, so they get no drawing and no hit
            // region, even though the clip would hide them anyway.
            if (rowY + rowHeight >= this.elementsListY && rowY <= this.elementsListY + this.elementsListHeight) {
                boolean selected = row == this.selectedElement;
                Color rowColor = selected ? UiDraw.selectedRowColor
                        : this.elementsPanel.isHovered(row, "row") ? UiDraw.hoverRowColor : UiDraw.defaultBgColor;
                UiDraw.drawRow(this.camera, this.elementsListX, rowY, this.elementsListWidth, rowHeight, rowColor);
                this.elementsPanel.addRegion(row, "row", 0, this.elementsListX, rowY, this.elementsListWidth, rowHeight);
                if (selected) {
                    UiDraw.drawOutline(this.camera, this.elementsListX, rowY, this.elementsListWidth,
                            rowHeight, LIGHT_BLUE_COLOR);
                }

                int dotSize = UiDraw.scaled(10);
                // The "vis" region is wider than the 10 px dot so that the dot is easier to hit.
                this.elementsPanel.addRegion(row, "vis", 0, this.elementsListX + UiDraw.scaled(2), rowY, dotSize + UiDraw.scaled(10), rowHeight);
                UiDraw.fillRect(this.camera, this.elementsListX + UiDraw.scaled(7),
                        MathUtil.alignInside(rowHeight, dotSize, 2, rowY), dotSize, dotSize, element.visible ? GREEN_COLOR : UiDraw.hiddenColor);
                UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
                String kindLabel = element.kindLabel();
                // 92 scaled pixels are kept free for the dot on the left and the three buttons on
                // the right.
                String shownLabel = WidgetPanel.ellipsize(this.elementsListWidth - UiDraw.scaled(92), kindLabel);
                UiDraw.drawText(this.elementsListX + UiDraw.scaled(24), UiDraw.centerTextY(UiDraw.bodyFont, rowY, rowHeight), element.visible ? UiDraw.textColor : UiDraw.hiddenColor, this.camera, shownLabel);
                int smallButtonWidth = UiDraw.scaled(20);
                // Up, down and delete are right-aligned and keyed by row index, so each row's
                // buttons are told apart by their index.
                int upX = this.elementsListX + this.elementsListWidth - smallButtonWidth * 3 - UiDraw.scaled(8);
                this.elementsPanel.drawHighlighted(row, upX, rowY + UiDraw.scaled(4), smallButtonWidth, rowHeight - UiDraw.scaled(8), GREY_COLOR, this.camera, "up", "^");
                int downX = this.elementsListX + this.elementsListWidth - smallButtonWidth * 2 - UiDraw.scaled(5);
                this.elementsPanel.drawHighlighted(row, downX, rowY + UiDraw.scaled(4), smallButtonWidth, rowHeight - UiDraw.scaled(8), GREY_COLOR, this.camera, "down", "v");
                int deleteX = this.elementsListX + this.elementsListWidth - smallButtonWidth - UiDraw.scaled(2);
                this.elementsPanel.drawHighlighted(row, deleteX, rowY + UiDraw.scaled(4), smallButtonWidth, rowHeight - UiDraw.scaled(8), RED_COLOR, this.camera, "del", "×");
            }
        }

        this.elementsPanel.viewHeight = 0;
        this.camera.flush();
        AppSupport.primaryStore.glDisable(3089);
        UiDraw.fillRect(this.camera, this.canvasPanelX, this.canvasPanelY, this.canvasPanelWidth, this.canvasPanelHeight, UiDraw.canvasBgColor);
        UiDraw.drawOutline(this.camera, this.canvasPanelX, this.canvasPanelY, this.canvasPanelWidth, this.canvasPanelHeight, UiDraw.defaultBorderColor);
        UiDraw.fillRect(this.camera, this.canvasX, this.canvasY, this.canvasWidth, this.canvasHeight, new Color(0.09f, 0.1f, 0.13f, 1f));
        UiDraw.drawOutline(this.camera, this.canvasX, this.canvasY, this.canvasWidth, this.canvasHeight, UiDraw.disabledColor);
        // The preview renderer is reconfigured on every frame from the current layout, event and
        // drafts, with no session, placeholders on, and an empty base path when the scenario has
        // no directory.
        this.layoutCanvas.style = this.layout;
        this.layoutCanvas.card = this.event;
        this.layoutCanvas.session = null;
        this.layoutCanvas.basePath = this.layoutEditor.directory == null ? "" : this.layoutEditor.directory;
        this.layoutCanvas.options.clear();
        if (this.elementsDraft != null) {
            this.layoutCanvas.options.addAll(this.elementsDraft);
        }

        this.layoutCanvas.showPlaceholders = true;
        this.layoutCanvas.showHidden = this.showHidden;
        // layout runs with the canvas rectangle before draw; the window rectangle and the element
        // bounds read below are taken from the renderer after this call.
        this.layoutCanvas.layout(this.canvasX, this.canvasY, this.canvasWidth, this.canvasHeight);
        int[] canvasBounds = new int[]{this.canvasX, this.canvasY, this.canvasWidth, this.canvasHeight};
        this.layoutCanvas.draw(this.camera, canvasBounds, -1, -1, 0.0F);
        // The whole canvas is registered as "stage" before the element and handle regions that lie
        // on top of it.
        this.elementsPanel.addRegion(0, "stage", 0, this.canvasX, this.canvasY, this.canvasWidth, this.canvasHeight);
        if (this.showGrid) {
            int windowX = this.layoutCanvas.windowX;
            int windowY = this.layoutCanvas.windowY;
            int windowWidth = this.layoutCanvas.windowWidth;
            int windowHeight = this.layoutCanvas.windowHeight;
            Color gridColor = new Color(1.0F, 1.0F, 1.0F, 0.07F);

            // Nine lines in each direction at tenths of the window: a 500 px wide window gets
            // vertical lines at 50, 100 … 450, with brighter centre lines added after the loop.
            for (int line = 1; line < 10; ++line) {
                UiDraw.fillRect(this.camera, windowX + windowWidth * line / 10, windowY, 1, windowHeight, gridColor);
                UiDraw.fillRect(this.camera, windowX, windowY + windowHeight * line / 10, windowWidth, 1, gridColor);
            }

            Color centerLineColor = new Color(1.0F, 1.0F, 1.0F, 0.16F);
            UiDraw.fillRect(this.camera, windowX + windowWidth / 2, windowY, 1, windowHeight, centerLineColor);
            UiDraw.fillRect(this.camera, windowX, windowY + windowHeight / 2, windowWidth, 1, centerLineColor);
        }

        for (int elementIndex = 0; elementIndex < elements.size(); ++elementIndex) {
            int[] bounds = this.layoutCanvas.getElementBounds(elementIndex);
            // An element for which the renderer returns no bounds gets neither an outline nor an
            // "elem" region.
            if (bounds != null) {
                Color outlineColor = elementIndex == this.selectedElement ? LIGHT_BLUE_COLOR : new Color(1.0F, 1.0F, 1.0F, 0.22F);
                UiDraw.drawOutline(this.camera, bounds[0], bounds[1], bounds[2], bounds[3], outlineColor);
                this.elementsPanel.addRegion(elementIndex, "elem", 0, bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }

        if (this.selectedElement >= 0) {
            int[] bounds = this.layoutCanvas.getElementBounds(this.selectedElement);
            if (bounds != null) {
                // Each handle is drawn as a square 2×handleSize across and registered as "handle"
                // with index 0..7 over a square twice that size, which makes it easier to grab.
                int handleSize = UiDraw.scaled(5);

                // eight resize handles: corners and edge midpoints, clockwise from top-left
                for (int handle = 0; handle < 8; ++handle) {
                    int handleX = 0;
                    int handleY = 0;
                    switch (handle) {
                        case 0:
                            handleX = bounds[0];
                            handleY = bounds[1];
                            break;
                        case 1:
                            handleX = bounds[0] + bounds[2] / 2;
                            handleY = bounds[1];
                            break;
                        case 2:
                            handleX = bounds[0] + bounds[2];
                            handleY = bounds[1];
                            break;
                        case 3:
                            handleX = bounds[0] + bounds[2];
                            handleY = bounds[1] + bounds[3] / 2;
                            break;
                        case 4:
                            handleX = bounds[0] + bounds[2];
                            handleY = bounds[1] + bounds[3];
                            break;
                        case 5:
                            handleX = bounds[0] + bounds[2] / 2;
                            handleY = bounds[1] + bounds[3];
                            break;
                        case 6:
                            handleX = bounds[0];
                            handleY = bounds[1] + bounds[3];
                            break;
                        case 7:
                            handleX = bounds[0];
                            handleY = bounds[1] + bounds[3] / 2;
                    }

                    int[] handlePoint = new int[]{handleX, handleY};
                    UiDraw.fillRect(this.camera, handlePoint[0] - handleSize, handlePoint[1] - handleSize, handleSize * 2, handleSize * 2, Color.WHITE);
                    UiDraw.drawOutline(this.camera, handlePoint[0] - handleSize, handlePoint[1] - handleSize, handleSize * 2, handleSize * 2, LIGHT_BLUE_COLOR);
                    this.elementsPanel.addRegion(handle, "handle", 0, handlePoint[0] - handleSize * 2, handlePoint[1] - handleSize * 2,
                            handleSize * 4, handleSize * 4);
                }
            }
        }

        // The inspector is drawn after the canvas and before the bottom bar, and it clips its own
        // content.
        this.drawInspector(this.camera);
        int barMargin = UiDraw.scaled(12);
        int barWidth = UiDraw.screenWidth - barMargin * 2;
        UiDraw.drawPanel(this.camera, barMargin, this.bottomBarY, barWidth, this.bottomBarHeight);
        int buttonWidth = UiDraw.scaled(150);
        int buttonHeight = UiDraw.scaled(36);
        // MathUtil.alignInside places the buttons within the bar height.
        int buttonY = MathUtil.alignInside(this.bottomBarHeight, buttonHeight, 2, this.bottomBarY);
        int buttonX = barMargin + UiDraw.scaled(10);
        // The three toggles and two template buttons run left to right, each 6 scaled pixels after
        // the previous one.
        this.elementsPanel.drawRow(0, buttonX, buttonY, UiDraw.scaled(120), buttonHeight, this.camera, "grid",
                LanguageManager.translate("evla_grid"), this.showGrid);
        buttonX += UiDraw.scaled(126);
        this.elementsPanel.drawRow(0, buttonX, buttonY, UiDraw.scaled(120), buttonHeight, this.camera, "snap",
                LanguageManager.translate("evla_snap"), this.snapToGrid);
        buttonX += UiDraw.scaled(126);
        this.elementsPanel.drawRow(0, buttonX, buttonY, UiDraw.scaled(140), buttonHeight, this.camera, "hidden",
                LanguageManager.translate("evla_show_hidden"), this.showHidden);
        buttonX += UiDraw.scaled(146);
        this.elementsPanel.drawHighlighted(0, buttonX, buttonY, UiDraw.scaled(150), buttonHeight, PURPLE_COLOR,
                this.camera, "tpl_save",
                LanguageManager.translate("evla_tpl_save"));
        this.elementsPanel.setTooltip(0, "tpl_save", LanguageManager.translate("evla_tpl_save_hint"));
        buttonX += UiDraw.scaled(156);
        this.elementsPanel.drawHighlighted(0, buttonX, buttonY, UiDraw.scaled(150), buttonHeight, PURPLE_COLOR,
                this.camera, "tpl_load",
                LanguageManager.translate("evla_tpl_load"));
        this.elementsPanel.setTooltip(0, "tpl_load", LanguageManager.translate("evla_tpl_load_hint"));
        // The unsaved label follows the last template button.
        if (this.dirty) {
            String unsavedText = UiHelper.localizeFit(UiDraw.bodyFont, 1.0F, 1.0F, "eved_unsaved");
            UiDraw.drawText(buttonX + UiDraw.scaled(156), UiDraw.centerTextY(UiDraw.bodyFont, buttonY, buttonHeight), ORANGE_COLOR, this.camera,
                    unsavedText);
        }

        // Back sits 12 from the bar's right edge and Save 10 to the left of Back: (R-2w-22)+w
        // leaves a 10 px gap before R-w-12.
        buttonX = barMargin + barWidth - buttonWidth * 2 - UiDraw.scaled(22);
        this.elementsPanel.drawHighlighted(0, buttonX, buttonY, buttonWidth, buttonHeight, GREEN_COLOR, this.camera, "save",
                LanguageManager.translate("eved_save"));
        buttonX = barMargin + barWidth - buttonWidth - UiDraw.scaled(12);
        this.elementsPanel.drawHighlighted(0, buttonX, buttonY, buttonWidth, buttonHeight, GREY_COLOR, this.camera, "back",
                LanguageManager.translate("eved_back"));
        // Clearing the regions here removes every hit region registered so far in this frame, so
        // only the overlay items and Cancel can be hit while the overlay is open; a full-screen
        // pixel image dims everything behind it.
        if (this.overlayOpen) {
            this.elementsPanel.regions.clear();
            this.camera.setColor(0.0F, 0.0F, 0.0F, 0.7F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(this.camera, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
            this.camera.setColor(Color.WHITE);
            UiDraw.drawPanel(this.camera, this.overlayX, this.overlayY, this.overlayWidth, this.overlayHeight);
            UiDraw.headerFont.getData().setScale(1.0F, 1.0F);
            UiDraw.drawTitle(this.overlayX + this.overlayWidth / 2, this.overlayY + UiDraw.scaled(26), UiDraw.textColor, this.camera, this.overlayTitle);
            int itemHeight = UiDraw.scaled(38);
            ArrayList items = this.overlayItems;
            // The same clamp as for the element list, with 38 px items and 3 px gaps.
            this.overlayMaxScroll = Math.max(0, items.size() * (UiDraw.scaled(3) + itemHeight) - this.overlayListHeight);
            if (this.overlayScroll > this.overlayMaxScroll) {
                this.overlayScroll = this.overlayMaxScroll;
            }

            if (this.overlayScroll < 0.0F) {
                this.overlayScroll = 0.0F;
            }

            this.camera.flush();
            AppSupport.primaryStore.glEnable(3089);
            ParcelZipUtil.setScissor(this.overlayListX, UiDraw.screenHeight - this.overlayListY - this.overlayListHeight, this.overlayListWidth, this.overlayListHeight);
            this.elementsPanel.setBounds(this.overlayListX, this.overlayListY, this.overlayListWidth, this.overlayListHeight);

            for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
                OverlayItem item = (OverlayItem) items.get(itemIndex);
                int itemY = LayoutMath.stepOffset(3, itemHeight, itemIndex, this.overlayListY) - (int) this.overlayScroll;
                if (itemY + itemHeight >= this.overlayListY && itemY <= this.overlayListY + this.overlayListHeight) {
                    Color itemColor = this.elementsPanel.isHovered(itemIndex, "ov_item") ? UiDraw.hoverRowColor : UiDraw.defaultBgColor;
                    UiDraw.drawRow(this.camera, this.overlayListX, itemY, this.overlayListWidth, itemHeight, itemColor);
                    this.elementsPanel.addRegion(itemIndex, "ov_item", 0, this.overlayListX, itemY, this.overlayListWidth, itemHeight);
                    UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
                    boolean hasSubtitle = item.subtitle != null && !item.subtitle.isEmpty();
                    String labelText = WidgetPanel.ellipsize(this.overlayListWidth - UiDraw.scaled(24), item.label);
                    // With a subtitle the label moves up to +4 and the subtitle goes at +21;
                    // without one the label sits at +10.
                    UiDraw.drawText(this.overlayListX + UiDraw.scaled(10), itemY + (hasSubtitle ? UiDraw.scaled(4) : UiDraw.scaled(10)),
                            UiDraw.textColor, this.camera, labelText);
                    if (hasSubtitle) {
                        UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
                        String subtitleText = WidgetPanel.ellipsize(this.overlayListWidth - UiDraw.scaled(24), item.subtitle);
                        UiDraw.drawText(this.overlayListX + UiDraw.scaled(10), itemY + UiDraw.scaled(21), UiDraw.hintColor,
                                this.camera, subtitleText);
                    }
                }
            }

            this.elementsPanel.viewHeight = 0;
            this.camera.flush();
            AppSupport.primaryStore.glDisable(3089);
            int cancelHeight = UiDraw.scaled(36);
            // Cancel is anchored 14 above the overlay bottom, inside the 62 px that computeLayout
            // keeps free below the list.
            int cancelY = this.overlayY + this.overlayHeight - cancelHeight - UiDraw.scaled(14);
            this.elementsPanel.drawHighlighted(0, this.overlayX + UiDraw.scaled(14), cancelY,
                    this.overlayWidth - UiDraw.scaled(28), cancelHeight, GREY_COLOR, this.camera, "ov_cancel",
                    LanguageManager.translate("btn_cancel"));
        }

        if (this.statusMessage != null && !(this.statusTimer <= 0.0F)) {
            // Full opacity until the last 0.4 s, then linear: a timer of 0.2 gives alpha 0.5.
            float alpha = Math.min(1.0F, this.statusTimer / 0.4F);
            UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
            UiDraw.glyphLayout.setText(UiDraw.bodyFont, this.statusMessage);
            // The box width is the measured text width plus 28 scaled pixels, and the box is
            // centred just above the bottom bar.
            int boxWidth = (int) UiDraw.glyphLayout.width + UiDraw.scaled(28);
            int boxHeight = UiDraw.scaled(34);
            int boxX = (UiDraw.screenWidth - boxWidth) / 2;
            int boxY = this.bottomBarY - boxHeight - UiDraw.scaled(10);
            // The UiDraw colours are copied before their alpha is changed, so the shared colour
            // objects stay unmodified.
            Color col = new Color(UiDraw.statusBoxColor);
            col.a *= alpha;
            UiDraw.fillRect(this.camera, boxX, boxY, boxWidth, boxHeight, col);
            col = new Color(UiDraw.statusColor);
            col.a = alpha;
            UiDraw.drawCenteredLabel(boxX + boxWidth / 2, boxY + boxHeight / 2, col, this.camera, this.statusMessage);
        }

        // The dialogs are drawn last and therefore appear above the overlay and the status box.
        this.inspectorPanel.paint(this.camera);
        this.stylePanel.render(this.camera);
        this.textPanel.draw(this.camera);
        this.colorPanel.draw(this.camera);
        this.camera.end();
    }

    @Override
    public final void resize(int width, int height) {
        // Updates the shared UiDraw size before projection and geometry are rebuilt, in the same
        // order as the constructor.
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        this.updateProjection();
        this.computeLayout();
    }

    /**
     * One row of the pick-list overlay; a null or empty subtitle gives a single-line row with the
     * label moved down.
     */
    public static final class OverlayItem {

        public final String key;
        public final String label;
        public final String subtitle;

        public OverlayItem(String key, String label, String subtitle) {
            this.key = key;
            this.label = label;
            this.subtitle = subtitle;
        }
    }

    /**
     * Receives the chosen value of an overlay; openOverlay stores it as onConfirm.
     */
    public interface StringConsumer {

        void accept(String value);
    }

    /**
     * Takes the number parsed by FloatFieldListener from the dialog text.
     */
    public interface FloatConsumer {

        void accept(float value);
    }
}
