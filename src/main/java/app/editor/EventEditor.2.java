/*
 * Draws the parts of a script-event editor screen: a condition table, an image field with preview
 * and buttons, a modal picker overlay, and a numeric range field. Each drawing method takes a y
 * position and returns the y just below what it drew, so callers can stack sections down the
 * screen. Clickable parts are registered with the shared WidgetPanel by a numeric id and a string
 * name, and most also get a translated help text. The picker overlay takes all of its state from
 * fields: pendingActions holds every Choice, clipboard holds the indices of the rows to show,
 * expandedIds holds the picked keys, and glowAmount is the scroll offset.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.d_2;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.math.Matrix4;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import events.Condition;
import events.Effect;
import events.Event;
import events.EventImageCache;
import events.EventStore;
import events.EventSummary;
import events.VariableRegistry;
import gfx.ImageHandle;
import ru.nortarex.david.cgs.game.LanguageManager;
import screens.BaseScreen;
import sizing.Sizes;
import support.GlContext;
import support.Helpers;
import ui.DialogState;
import app.editor2.IconFont;
import ui.InputState;
import ui.ScrollState;
import app.editor2.WidgetPanel;
import app.util.ParcelZipUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Редактор скриптовых событий.
 */
public final class EventEditor extends BaseScreen {

    public static final Color SAVE_COLOR = UiDraw.accent;
    public static final Color HIGHLIGHT_COLOR = UiDraw.highlight;
    public static final Color buttonColor = UiDraw.buttonFill;

    /**
     * Internal operator keys; drawConditionRows measures the display symbol of each one to size
     * the operator column.
     */
    public static final String[] COMPARISON_OPERATORS = {"gte", "gt", "lte", "lt", "eq", "neq"};

    // Column layout of the condition table, computed in drawConditionRows.
    public int condVarX;
    public int condVarWidth;
    public int condOpX;
    public int condOpWidth;
    public int listX;
    public int condValueX;
    public int listY;
    public int condValueWidth;
    public int listWidth;
    public int condScopeX;
    public int listHeight;
    public int condScopeWidth;
    public int condDeleteX;
    public int condDeleteWidth;
    public int formX;
    public int formY;
    public int formWidth;
    public int formHeight;
    public int headerHeight;
    public int footerHeight;
    public int toolbarX;
    public int toolbarY;
    public int viewHeight;
    public int toolbarWidth;
    public int graphTop;
    public int toolbarHeight;
    public int graphWidth;
    public int sidebarX;
    public int dropdownX;
    public Matrix4 projection;
    public int dropdownWidth;
    public int graphInnerTop;
    public int cursorX;
    public int sidebarWidth;
    public int cursorY;
    public int previewX;
    public int previewY;
    public int previewWidth;
    public int previewHeight;
    public int scrollAreaY;
    public int scrollAreaHeight;
    public EventStore document = new EventStore();
    public int selectedEvent;
    public int hoveredEvent;
    public boolean dirty;
    public final ArrayList undoStack;
    public final ArrayList redoStack;
    public int selectedTab;
    public final ScrollState scrollArea;
    public String modulePath;
    public String fileName;
    public String statusMessage;
    public int statusTimer;
    public final ArrayList eventList;
    public int editingRow;
    public int focusedField;
    public float scrollY;
    public float maxScrollY;
    /**
     * Vertical scroll offset of the picker list in pixels, clamped by drawPickerOverlay to the
     * range 0 to contentHeight.
     */
    public float glowAmount;
    /**
     * Largest allowed picker scroll offset, recomputed on every overlay draw; it is 0 when every
     * row fits.
     */
    public float contentHeight;
    public final WidgetPanel widgets;
    public final InputState inputState;
    public final DialogState dialogState;
    public String overlayTitle;
    /**
     * All picker entries, headers included; clipboard rows index into this list.
     */
    public ArrayList pendingActions;
    public boolean multiSelect;
    /**
     * Keys of the entries ticked in multi-select mode; the size sets the confirm button label and
     * an empty set disables that button.
     */
    public final HashSet expandedIds;
    /**
     * Search text of the picker; when empty, a translated placeholder is shown in muted colour
     * instead.
     */
    public String hintText;
    /**
     * Integer indices into pendingActions, in display order, of the picker rows currently listed.
     */
    public final ArrayList clipboard;
    /**
     * Optional note shown under the search box; an empty string hides the note and leaves the list
     * at full height.
     */
    public String footerText;
    public int overlayMode;
    public final EffectContext effectContext;
    public final GameApp appContext;
    public final EditorPrefs layoutConfig;
    public final k_2 batch;
    public EventStore currentState;

    /**
     * One picker row: a null key marks a section header drawn in upper case, color adds a left
     * stripe, tag adds a label cell, and a non-empty hint adds a muted second line.
     */
    public static final class Choice {
        public Color color;
        public String tag;
        public final String key;
        public final String label;
        public final String hint;

        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
    }

    public static final class EffectEntry {
        public final Effect effect;

        public EffectEntry(Effect effect) {
            this.effect = effect;
        }
    }

    /**
     * Returns the y just below the table. With no conditions it draws only the wrapped emptyHint.
     * Otherwise it sets the column fields, draws a header row, then one row of widgets per
     * condition. A join word ("and" when matchAll, else "or") sits in a left-hand column between
     * rows.
     */
    public final int drawConditionRows(k_2 batch, List<Condition> conditions, String idPrefix, int eventIndex, int x,
            int y, int width, boolean matchAll, String emptyHint) {
        int condH = getTitleHeight();
        // Empty case: the hint is wrapped to the full width, and y moves down by the value read
        // from layout.e plus dp(12).
        if (conditions.isEmpty()) {
            UiDraw.font.getData().K(1f, 1f);
            d_2 layout = UiDraw.layout;
            layout.f(UiDraw.font, emptyHint, UiDraw.mutedText, width, 8);
            UiDraw.font.draw(batch, layout, x, y);
            y += (int) layout.e;
            return y + UiDraw.dp(12);
        }

        // The join word's column width comes from its measured text plus padding via
        // Sizes.withPadding with a cap of dp(44); the table starts dp(6) to its right.
        String pass = LanguageManager.translate(matchAll ? "evsum_join_and" : "evsum_join_or");
        int passLabelCap = UiDraw.dp(44);
        int passW = Sizes.withPadding(18, WidgetPanel.measureTextWidth(pass), passLabelCap);
        int tableX = x + passW + UiDraw.dp(6);
        int tableW = width - passW - UiDraw.dp(6);
        int condPad = UiDraw.dp(6);
        // The delete column is as wide as a row is tall, so the delete button fills a square cell.
        condDeleteWidth = getTitleHeight();
        int maxOpTextWidth = 0;
        for (String op : COMPARISON_OPERATORS) {
            maxOpTextWidth = Math.max(maxOpTextWidth, WidgetPanel.measureTextWidth(EventSummary.operatorSymbol(op)));
        }
        int opMin = UiDraw.dp(64);
        // Operator column width follows the widest operator symbol plus padding, bounded by dp(64)
        // and dp(170), so every symbol fits whatever condition is shown.
        int opW = LayoutMath.clampWithPadding(22, maxOpTextWidth, UiDraw.dp(170), opMin);
        condOpWidth = opW;
        int delW = condDeleteWidth;
        // The free width goes 40% to the variable, 26% to the value and the rest to the scope column.
        int avail = tableW - delW - opW - condPad * 4;
        condVarWidth = (int) (0.4f * avail);
        condValueWidth = (int) (avail * 0.26f);
        condScopeWidth = avail - condVarWidth - condValueWidth;
        condVarX = tableX;
        condOpX = condVarWidth + tableX + condPad;
        condValueX = condOpX + opW + condPad;
        condScopeX = condValueX + condValueWidth + condPad;
        // The delete column is right-aligned to the table edge rather than placed after the scope
        // column, so any rounding slack lands before it.
        condDeleteX = tableW + tableX - delW;
        // drawTableRow returns the y where the first condition row starts.
        int head = drawTableRow(batch, y, tableX, LanguageManager.translate("eved_col_what"), condOpX,
                LanguageManager.translate("eved_col_compare"), condValueX, LanguageManager.translate("eved_col_value"),
                condScopeX, LanguageManager.translate("eved_col_whose"), condDeleteX);

        for (int row = 0; row < conditions.size(); row++) {
            Condition c = conditions.get(row);
            VariableRegistry.VariableDef def = VariableRegistry.find(c.var);
            // Widget ids stay distinct across events and rows only while an event has fewer than
            // 1000 conditions; for example, event 2 row 5 gets id 2005.
            int widgetId = eventIndex * 1000 + row;
            // The join word only goes between rows, so a single condition shows none. It is
            // vertically centred against the current row.
            if (row > 0) {
                int passCap = UiDraw.dp(20);
                int h = Sizes.withPadding(4, WidgetPanel.getLineHeight(), passCap);
                int passY = Helpers.centerIn(condH, h, 2, head);
                UiDraw.fillRect(batch, x, passY, passW, h, UiDraw.panelFill);
                UiDraw.font.getData().K(1f, 1f);
                UiDraw.drawCentered(x + passW / 2, passY + h / 2, UiDraw.mutedText, batch, pass);
            }

            // Known variables show their display name; unknown ones show c.var through
            // String.valueOf, so a null var still yields text.
            widgets.textField(widgetId, condVarX, head, condVarWidth, condH, batch, idPrefix.concat("_var"),
                    def != null ? def.displayName() : String.valueOf(c.var), false);
            widgets.setHelp(widgetId, idPrefix.concat("_var"), LanguageManager.translate("eved_help_cond_var"));
            widgets.button(widgetId, condOpX, head, condOpWidth, condH, buttonColor, batch, idPrefix.concat("_op"),
                    EventSummary.operatorSymbol(c.op));
            widgets.setHelp(widgetId, idPrefix.concat("_op"), LanguageManager.translate("eved_help_cond_op"));
            // For the "event_fired" variable the value is the event label from formatEventLabel;
            // every other variable is formatted by EventSummary.valueText.
            String val = def != null && "event_fired".equals(def.key)
                    ? formatEventLabel(c.textValue)
                    : EventSummary.valueText(c, def, effectContext);
            widgets.textField(widgetId, condValueX, head, condValueWidth, condH, batch, idPrefix.concat("_value"), val,
                    false);
            drawRow(batch, idPrefix.concat("_scope"), widgetId, condScopeX, head, condScopeWidth, condH, c.scope);
            widgets.setHelp(widgetId, idPrefix.concat("_scope"), LanguageManager.translate("eved_help_cond_scope"));
            // When icons are unavailable, "×" is passed as the button text so the delete button
            // still shows a visible mark.
            widgets.iconButton(widgetId, condDeleteX, head, condDeleteWidth, condH, buttonColor, batch,
                    idPrefix.concat("_del"), IconFont.delete, widgets.iconsAvailable() ? "" : "×", true);
            widgets.setHelp(widgetId, idPrefix.concat("_del"), LanguageManager.translate("eved_help_row_delete"));
            // Each row advances y by the row height plus a dp(6) gap.
            head = UiDraw.dp(6) + condH + head;
        }
        return head + UiDraw.dp(8);
    }

    /**
     * Draws a labelled image slot: a preview box on the left and three stacked buttons (pick,
     * import, clear) on the right. row selects the image: 1 reads event.image2 and any other value
     * reads event.image. row is also the widget id, so two slots on one screen stay distinct.
     * Returns the y below the preview box.
     */
    public final int drawImageField(k_2 batch, Event event, int row, String label, int x, int y, int width, int pad) {
        WidgetPanel.drawHeaderText(batch, label, x, y);
        y += WidgetPanel.getRowHeight();
        int smallPad = UiDraw.dp(6);
        // The button column takes half the width and the preview the rest; each is bounded by
        // clampLessPadding with its own limits.
        int buttonsW = LayoutMath.clampLessPadding(12, width / 2, UiDraw.dp(230), UiDraw.dp(130));
        int previewW = LayoutMath.clampLessPadding(12, width - buttonsW, UiDraw.dp(280), UiDraw.dp(120));
        // The preview is 16:9, but never shorter than three button heights plus two gaps, so the
        // stacked buttons never run past it; for example, a 240 px preview is at least 135 px
        // tall.
        int previewH = Math.max(previewW * 9 / 16, smallPad * 2 + pad * 3);
        String imageName = row == 1 ? event.image2 : event.image;
        UiDraw.fillRect(batch, x, y, previewW, previewH, UiDraw.panelFill);

        // A null handle, whether from no name or a failed load, takes the placeholder branch
        // below.
        ImageHandle image = EventImageCache.loadImage(layoutConfig.moduleDir, imageName);
        if (image != null) {
            // Fits the image inside the box keeping its aspect ratio. Example: 1024×512 into
            // 240×135 gives scale min(0.234, 0.264) = 0.234, so 240×120, centred with no
            // horizontal offset.
            float sc = Math.min((float) previewW / image.texture.getWidth(), (float) previewH / image.texture.getHeight());
            int drawW = Math.round(image.texture.getWidth() * sc);
            int drawH = Math.round(image.texture.getHeight() * sc);
            batch.H(Color.WHITE);
            // The height argument is passed negated, and the y comes from
            // LayoutMath.centeredBottom so that the image is centred in the box.
            batch.B(image, x + (previewW - drawW) / 2, LayoutMath.centeredBottom(previewH, drawH, 2, y, drawH), drawW,
                    -drawH);
        } else {
            // No image: an optional icon sits just above the centre and the translated "none" text
            // sits below it. Without icons the text moves back to the centre.
            int imgSize = UiDraw.dp(28);
            if (widgets.iconsAvailable()) {
                widgets.drawIcon(batch, IconFont.image,
                        x + previewW / 2f,
                        y + previewH / 2f - WidgetPanel.getLineHeight() / 2f - UiDraw.dp(4),
                        imgSize, UiDraw.placeholderIcon);
            }
            String noneText = Sizes.scaledText(UiDraw.font, 1f, 1f, "eved_image_none");
            UiDraw.drawCentered(x + previewW / 2, y + previewH / 2
                            + (widgets.iconsAvailable() ? imgSize / 2 + UiDraw.dp(2) : 0),
                    UiDraw.mutedText, batch, noneText);
        }
        UiDraw.strokeRect(batch, x, y, previewW, previewH, UiDraw.borderColor);

        int btnX = x + previewW + UiDraw.dp(12);
        // The buttons take all the width from dp(12) past the preview to the right edge of the
        // field.
        int btnW = x + width - btnX;
        widgets.iconButton(row, btnX, y, btnW, pad, HIGHLIGHT_COLOR, batch, "pick_image", IconFont.image,
                LanguageManager.translate("eved_image_pick"), true);
        widgets.iconButton(row, btnX, y + pad + smallPad, btnW, pad, buttonColor, batch, "import_image",
                IconFont.importFile, LanguageManager.translate("eved_image_import"), true);
        // The clear button goes in the third slot of the pad-high, smallPad-spaced stack.
        int clearY = Sizes.stackOffset(pad, smallPad, 2, y);
        // Clear is disabled when the name is null or empty, since there is nothing to remove.
        boolean hasImage = imageName != null && !imageName.isEmpty();
        widgets.iconButton(row, btnX, clearY, btnW, pad, buttonColor, batch, "clear_image", IconFont.delete,
                LanguageManager.translate("eved_image_clear"), hasImage);
        // Only slot 1 gets a help text, and only on its pick button.
        if (row == 1) widgets.setHelp(1, "pick_image", LanguageManager.translate("eved_help_image2"));
        return y + previewH;
    }

    /**
     * Draws the modal picker over the whole screen. The parts are a dimmed backdrop, a dialog box,
     * the title, a search box with a match count, an optional footer note, the scrolling list
     * clipped with a scissor rectangle, and the cancel and confirm buttons. Inside the dialog,
     * dropdownWidth is the list's left x and cursorX is its width.
     */
    public final void drawPickerOverlay(k_2 batch) {
        // A full-screen pixel image drawn at 70% black alpha dims everything behind the dialog;
        // the colour is reset to white afterwards so later draws are not tinted.
        batch.G(0f, 0f, 0f, 0.7f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.H(Color.WHITE);
        UiDraw.drawDialog(batch, viewHeight, graphTop, graphWidth, dropdownX);

        UiDraw.titleFont.getData().K(1f, 1f);
        // The title is cut with "…" to fit dp(40) less than the dialog width, then centred
        // horizontally.
        String title = UiDraw.truncate(UiDraw.titleFont, overlayTitle, graphWidth - UiDraw.dp(40), "…");
        UiDraw.drawTitle(viewHeight + (graphWidth - UiDraw.textWidth(UiDraw.titleFont, title)) / 2,
                graphTop + UiDraw.dp(26) - Math.round(UiDraw.titleFont.getCapHeight() / 2f),
                UiDraw.textColor, batch, title);
        int searchH = UiDraw.dp(30);
        int searchY = graphTop + UiDraw.dp(52);
        UiDraw.fillRect(batch, dropdownWidth, searchY, cursorX, searchH, UiDraw.buttonFill);
        UiDraw.strokeRect(batch, dropdownWidth, searchY, cursorX, searchH, UiDraw.borderColor);

        UiDraw.font.getData().K(1f, 1f);
        boolean empty = hintText.isEmpty();
        int textX = dropdownWidth + UiDraw.dp(8);
        if (widgets.iconsAvailable()) {
            int iconW = Sizes.clamp(10, searchH, UiDraw.dp(18));
            widgets.drawIcon(batch, IconFont.search, textX + iconW / 2f, searchY + searchH / 2f, iconW,
                    UiDraw.mutedText);
            textX = Sizes.advance(6, iconW, textX);
        }
        String shown = empty ? LanguageManager.translate("eved_pick_search")
                : Helpers.joinSuffix(hintText, "_", new StringBuilder());
        String ellipsized = WidgetPanel.ellipsize(dropdownWidth + cursorX - UiDraw.dp(60) - textX, shown);
        UiDraw.drawLabel(textX, UiDraw.centerBaseline(UiDraw.font, searchY, searchH),
                empty ? UiDraw.mutedText : UiDraw.textColor, batch, ellipsized);

        // Section headers (entries without a key) are not counted.
        int matchingCount = 0;
        for (int i = 0; i < clipboard.size(); i++) {
            // Each clipboard value is an Integer index, unboxed to look up the Choice in
            // pendingActions.
            Choice item = (Choice) pendingActions.get((Integer) clipboard.get(i));
            if (item.key != null) matchingCount++;
        }

        UiDraw.font.getData().K(1f, 1f);
        UiDraw.drawRightAligned(dropdownWidth + cursorX - UiDraw.dp(8), searchY + UiDraw.dp(8), UiDraw.mutedText,
                batch, String.valueOf(matchingCount));
        // By default the list runs from graphInnerTop with height cursorY. A footer note pushes
        // the top down and shrinks the height by its box height plus dp(6).
        int listY = graphInnerTop;
        int listBottom = cursorY;
        if (!footerText.isEmpty()) {
            UiDraw.font.getData().K(1f, 1f);
            d_2 layout = UiDraw.layout;
            layout.f(UiDraw.font, footerText, UiDraw.mutedText, cursorX - UiDraw.dp(16), 8);
            int fH = (int) layout.e;
            int fH0 = UiDraw.dp(12) + fH;
            int fY0 = searchY + searchH;
            UiDraw.fillRounded(batch, dropdownWidth, fY0 + UiDraw.dp(6), cursorX, fH0, UiDraw.panelFill);
            UiDraw.font.draw(batch, layout, dropdownWidth + UiDraw.dp(8), fY0 + UiDraw.dp(12));
            listY = Sizes.advance(6, fH0, listY);
            listBottom = LayoutMath.shrinkBy(6, fH0, listBottom);
        }

        int rowCap = UiDraw.dp(40);
        int rowH = Sizes.withPadding(12, WidgetPanel.getLineHeight() * 2, rowCap);
        int rowCount = clipboard.size();
        // Example: rowH 40 and dp(3) of 3 make 43 per row; 10 rows is 430, and a 300 px list
        // leaves 130 px of scroll.
        contentHeight = Math.max(0, (UiDraw.dp(3) + rowH) * rowCount - listBottom);
        // Clamping here keeps the offset valid after filtering shrinks the list, so the view never
        // scrolls past the last row.
        if (glowAmount > contentHeight) glowAmount = contentHeight;
        if (glowAmount < 0f) glowAmount = 0f;

        // The batch is flushed first so that nothing drawn before this point is clipped by the
        // scissor.
        batch.flush();
        // 3089 = GL_SCISSOR_TEST
        GlContext.gl.glEnable(3089);
        // The scissor y is measured from the bottom of the screen, so the top-based list position
        // is flipped with screenHeight − listY − height.
        ParcelZipUtil.setScissor(dropdownWidth, UiDraw.screenHeight - listY - listBottom, cursorX, listBottom);
        widgets.setClip(dropdownWidth, listY, cursorX, listBottom);

        for (int row = 0; row < clipboard.size(); row++) {
            int actionIndex = (Integer) clipboard.get(row);
            Choice item = (Choice) pendingActions.get(actionIndex);
            // Row top is laid out with a 3 px gap per row and then shifted up by the scroll
            // offset.
            int rowYpos = LayoutMath.rowTop(3, rowH, row, listY) - (int) glowAmount;
            // Rows wholly outside the visible band are skipped, which saves draw calls and keeps
            // hit areas from being registered off-screen.
            if (rowYpos + rowH < listY || rowYpos > listY + listBottom) continue;

            // Header rows get no background, hit area or checkbox, so they cannot be hovered or
            // picked.
            if (item.key == null) {
                UiDraw.font.getData().K(1f, 1f);
                UiDraw.drawLabel(dropdownWidth + UiDraw.dp(4), rowYpos + UiDraw.dp(12), UiDraw.mutedText, batch,
                        item.label.toUpperCase(Locale.ROOT));
                continue;
            }

            // Picked state only exists in multi-select mode; in single-select mode rows show only
            // hover.
            boolean picked = multiSelect && expandedIds.contains(item.key);
            boolean hovered = widgets.isHovered(actionIndex, "ov_item");
            Color bgColor = picked ? UiDraw.selectedRow :
                    hovered ? UiDraw.hoveredRow : UiDraw.rowFill;
            UiDraw.fillRounded(batch, dropdownWidth, rowYpos, cursorX, rowH, bgColor);
            // The hit area uses the action index, not the visible row number, so a click still
            // maps to the same Choice after filtering.
            widgets.registerArea(actionIndex, "ov_item", 0, dropdownWidth, rowYpos, cursorX, rowH);
            int contentX = dropdownWidth + UiDraw.dp(10);

            if (item.color != null) {
                UiDraw.fillRect(batch, dropdownWidth, rowYpos, UiDraw.dp(4), rowH, item.color);
                contentX = dropdownWidth + UiDraw.dp(12);
            }

            // The checkbox shifts the text right of it; when picked it is filled with the accent
            // colour and shows a check icon in that colour's contrast colour.
            if (multiSelect) {
                int chkSize = UiDraw.dp(18);
                int chkX = dropdownWidth + UiDraw.dp(10);
                int chkY = Helpers.centerIn(rowH, chkSize, 2, rowYpos);
                UiDraw.fillRect(batch, chkX, chkY, chkSize, chkSize, picked ? UiDraw.accent : UiDraw.buttonFill);
                UiDraw.drawOutline(chkX, chkY, chkSize, chkSize, Math.max(1, UiDraw.dp(1)),
                        picked ? UiDraw.accent : UiDraw.mutedText, batch);
                if (picked) widgets.drawIcon(batch, IconFont.check, chkX + chkSize / 2f,
                        chkY + chkSize / 2f, chkSize - UiDraw.dp(2), UiDraw.contrastColor(UiDraw.accent));
                contentX = chkX + chkSize + UiDraw.dp(10);
            }
            if (item.tag != null) {
                contentX = drawLabelCell(contentX, rowYpos, rowH, batch, item.tag);
                contentX += UiDraw.dp(8);
            }

            UiDraw.font.getData().K(1f, 1f);
            // With a hint, two lines are centred together but never start less than dp(4) from the
            // row top; without one, the single label is centred.
            boolean twoLines = item.hint != null && !item.hint.isEmpty();
            int maxW = dropdownWidth + cursorX - contentX - UiDraw.dp(12);
            int textY = rowYpos + (twoLines ? Math.max(UiDraw.dp(4), (rowH - WidgetPanel.getLineHeight() * 2) / 2)
                    : (rowH - WidgetPanel.getLineHeight()) / 2);
            UiDraw.drawLabel(contentX, textY, UiDraw.textColor, batch, WidgetPanel.ellipsize(maxW, item.label));
            if (twoLines) UiDraw.drawLabel(contentX, textY + WidgetPanel.getLineHeight(), UiDraw.mutedText, batch,
                    WidgetPanel.ellipsize(maxW, item.hint));
        }
        widgets.viewHeight = 0;
        // Flushing before the scissor is disabled makes sure the list rows are actually clipped.
        batch.flush();
        GlContext.gl.glDisable(3089);

        // With no matching rows, a translated "nothing found" message is drawn in place of the
        // list.
        if (clipboard.isEmpty()) {
            UiDraw.font.getData().K(1f, 1f);
            d_2 layout = UiDraw.layout;
            layout.f(UiDraw.font, LanguageManager.translate("eved_nothing_found"), UiDraw.mutedText, cursorX, 1);
            UiDraw.font.draw(batch, layout, dropdownWidth, graphInnerTop + UiDraw.dp(30));
        }

        int btnH = UiDraw.dp(38);
        int btnY = graphTop + dropdownX - btnH - UiDraw.dp(14);
        // In multi-select mode the cancel and confirm buttons split the width. In single-select
        // mode cancel alone spans the dialog less dp(28), and picking a row is what chooses.
        if (multiSelect) {
            int btnW = Sizes.splitWidth(42, graphWidth, 2);
            widgets.button(0, viewHeight + UiDraw.dp(14), btnY, btnW, btnH, buttonColor, batch, "ov_cancel",
                    LanguageManager.translate("btn_cancel"));
            int confirmX = Sizes.advance(28, viewHeight, btnW);
            // The confirm label is formatted with the picked count, and the button is disabled
            // while nothing is picked.
            widgets.iconButton(0, confirmX, btnY, btnW, btnH, SAVE_COLOR, batch, "ov_confirm",
                    null, LanguageManager.format("eved_import_do", indexToString(expandedIds.size())),
                    !expandedIds.isEmpty());
        } else {
            widgets.button(0, viewHeight + UiDraw.dp(14), btnY, graphWidth - UiDraw.dp(28), btnH, buttonColor, batch,
                    "ov_cancel", LanguageManager.translate("btn_cancel"));
        }
    }

    /**
     * Draws a min–max pair of text fields separated by a dash. A value of 0 means no limit: it
     * shows the translated "any" text, and the last textField argument is true.
     */
    public final void drawRangeField(k_2 batch, String idMin, String idMax, int x, int y, int width, int height,
            int minVal, int maxVal) {
        int dashW = WidgetPanel.measureTextWidth("—");
        int dashCell = UiDraw.dp(16) + dashW;
        // The first field gets half of the width left after the dash cell. The second field takes
        // the remainder, so odd widths lose nothing. Example: width 201 and dash cell 26 give
        // fields of 87 and 88.
        int half = (width - dashCell) / 2;
        widgets.textField(0, x, y, half, height, batch, idMin,
                minVal == 0 ? LanguageManager.translate("eved_any") : String.valueOf(minVal), minVal == 0);
        UiDraw.font.getData().K(1f, 1f);
        x += half;
        UiDraw.drawCentered(x + dashCell / 2, y + height / 2, UiDraw.mutedText, batch, "—");
        x += dashCell;
        half = width - half - dashCell;
        widgets.textField(0, x, y, half, height, batch, idMax,
                maxVal == 0 ? LanguageManager.translate("eved_any") : String.valueOf(maxVal), maxVal == 0);
    }

}
