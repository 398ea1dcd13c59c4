/*
 * Draws one frame of the event editor. It lays out a header bar with back, list/tree toggle,
 * undo/redo, a problem counter and save. Below it shows either a tree view or a filterable event
 * list with search, filter buttons, bottom buttons and a detail panel, then overlays, a fading
 * toast and modal dialogs. Each frame starts by turning a changed revision into an undo snapshot.
 * It then rebuilds the WidgetPanel hit regions and tooltip from scratch, so a clickable area
 * exists only in the frame that drew it. The layout fields are only read by render.
 */
package app.editor;

import app.core.Align;
import app.core.GlHolder;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.IconFont;
import app.editor2.NumberInputDialog;
import app.editor2.TextInputDialog;
import app.editor2.WidgetPanel;
import app.math.MathUtil;
import app.ui.OptionDialog;
import app.util.ScissorUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;
import events.Event;
import events.EventStore;
import events.EventSummary;
import events.EventTrigger;
import java.util.ArrayList;
import java.util.HashMap;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Редактор событий - отдельный экран.
 */
public final class EventEditor extends app.BaseScreen {

    public static final Color BACKGROUND_COLOR = new Color(0.04F, 0.04F, 0.1F, 1.0F);
    public static final Color SAVE_COLOR       = UiDraw.accentColor;
    public static final Color BUTTON_COLOR     = UiDraw.controlColor;
    /**
     * Indexed by filter mode: 0 all, 1 enabled, 2 disabled, 3 events with problems, matching the
     * order of filterCounts.
     */
    public static final String[] FILTER_LABELS = {"eved_filter_all", "eved_filter_on", "eved_filter_off", "eved_filter_problems"};
    public static final String[] FILTER_LABELS_SHORT = {"eved_filter_all", "eved_filter_on_short", "eved_filter_off_short", "eved_filter_problems"};
    /**
     * Undo depth cap; pushing the 41st snapshot drops the oldest one at index 0.
     */
    private static final int MAX_UNDO = 40;

    // Верхняя полоса.
    public int headerX;
    public int headerY;
    public int headerWidth;
    public int headerHeight;
    // Область содержимого.
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    // Поле поиска.
    public int searchY;
    public int searchHeight;
    // Полоса фильтров.
    public int filterRowY;
    public int filterRowHeight;
    // Список событий.
    public int listAreaX;
    public int listAreaTop;
    public int listAreaWidth;
    public int listAreaHeight;
    // Кнопки под списком.
    public int bottomButtonsY;
    public int bottomButtonsHeight;
    public int detailX;
    public int detailY;
    public int detailWidth;
    public int detailHeight;
    public Matrix4 projection;
    public int detailColumnX;
    public int detailColumnWidth;
    public int detailRowHeight;
    /**
     * The live document being edited; currentState and the undo and redo stacks hold copies of it,
     * never this instance.
     */
    public EventStore document = new EventStore();
    /**
     * Index into document.events, not into entries, so a row is highlighted as selected only while
     * its event passes the current filter.
     */
    public int selectedIndex;
    /**
     * Chooses the accent-coloured "save" button with the save icon when true, and the plain
     * "saved" state when false.
     */
    public boolean dirty;
    /**
     * Holds EventStore snapshots, oldest first, capped at MAX_UNDO; render disables the undo
     * button while it is empty.
     */
    public final ArrayList undoStack;
    public final ArrayList redoStack;
    /**
     * Bumping this number marks the document as changed; render compares it with lastStateVersion
     * to snapshot undo state and with cachedStateVersion to rebuild row texts.
     */
    public int revision;
    public int lastStateVersion;
    // Дерево вместо плоского списка.
    public boolean treeMode;
    public String searchText;
    public int filterMode;
    public final ArrayList entries;   // индексы событий, прошедших фильтр
    /**
     * Keyed by event index; its size is the count shown on the problems filter, so an event with
     * several issues still counts once.
     */
    public final HashMap<Integer, Integer> issueMap;
    public int errorCount;
    public int warningCount;
    public int treeCursor;
    /**
     * Pixels the list is scrolled down, kept within 0..listScrollMax each frame after the list
     * height is known.
     */
    public float listScroll;
    public float listScrollMax;
    public float treeScroll;
    public float treeScrollMax;
    public final WidgetPanel widgets;
    public final NumberInputDialog numberDialog;
    public final TextInputDialog textDialog;
    public final ConfirmDialog confirmDialog;
    public final ColorPicker colorPicker;
    public final OptionDialog optionDialog;
    public boolean pickerOpen;
    public String toastText;
    /**
     * Seconds the toast stays visible; it counts down each frame and the toast is hidden once it
     * reaches zero.
     */
    public float toastTime;
    /**
     * Reused colour objects, so the toast fade changes alpha without allocating a Color every
     * frame.
     */
    public final Color toastFill;
    public final Color toastTextTint;
    /**
     * Four slots, refilled each list frame: total, enabled, disabled and events with issues.
     */
    public final int[] filterCounts;
    // Кэш для оптимизации
    public final ArrayList rowTimeTexts;
    public final ArrayList rowScopeTexts;
    public final ArrayList rowFlagTags;   // тег страны для флага (null, если область не страны)
    /**
     * Revision and event count the row caches were built for; a change in either triggers a
     * rebuild.
     */
    public int cachedStateVersion;
    public int cachedEventCount;
    public final EventIndexLookup effectContext;
    public final ScenarioData scenario;
    public final com.badlogic.gdx.graphics.g2d.k_2 batch;
    /**
     * Snapshot of the document at lastStateVersion; it is pushed onto undoStack when the next
     * revision arrives, so undo restores the state before the latest edit.
     */
    public EventStore currentState;

    @Override public final void render(float delta) {
        GlState.clear(BACKGROUND_COLOR);
        BackgroundManager.getInstance().update(delta);

        // An edit detected by a new revision pushes the previous snapshot, takes a fresh copy and
        // empties redo. Any new edit therefore discards redo history. The first change only
        // creates a snapshot, because currentState starts out null.
        if (revision != lastStateVersion) {
            lastStateVersion = revision;
            if (currentState != null) { undoStack.add(currentState); if (undoStack.size() > MAX_UNDO) undoStack.remove(0); }
            currentState = document.copy();
            redoStack.clear();
        }
        numberDialog.tick(delta);
        textDialog.update(delta);
        confirmDialog.update(delta);
        colorPicker.update(delta);
        optionDialog.layout();
        // Hover time builds up only while something is hovered, presumably so tooltips can appear
        // after a delay.
        if (widgets.hoveredId != null) widgets.hoverTime += delta;
        if (toastTime > 0) toastTime -= delta;

        batch.J(projection);
        batch.g();
        BackgroundManager.getInstance().render(batch, 1f);
        UiDraw.drawBackdrop(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.dp(30));

        // Hit regions, view height and tooltip are cleared before anything registers, so regions
        // from the last frame can never catch input.
        widgets.regions.clear();
        widgets.viewHeight = 0;
        widgets.tooltipText = null;
        UiDraw.drawPanel(batch, headerX, headerY, headerWidth, headerHeight);

        validateEvents();
        int sidePad = UiDraw.dp(10);
        int gap = UiDraw.dp(8);

        // Header controls share one row height that depends on the title height and the header
        // height minus padding; rowTop then centres that row vertically in the header.
        int rowHeight = LayoutMath.clampAligned(4, getTitleHeight(), headerHeight - UiDraw.dp(14), UiDraw.dp(34));
        int rowTop = Align.center(headerHeight, rowHeight, 2, headerY);

        boolean iconsReady = widgets.hasFont();
        String homeLabel   = LanguageManager.translate("eved_back");
        String listLabel   = LanguageManager.translate("eved_view_list");
        String treeLabel2  = LanguageManager.translate("eved_tree");
        String saveLabel   = LanguageManager.translate(dirty ? "eved_save" : "eved_saved");
        String titleLabel  = LanguageManager.translate(treeMode ? "eved_tree_title" : "eved_title");

        // With 2 errors and 1 warning the badge gets the formatted two-number label, the short
        // form is "3", and the icon and colour are the error ones. Errors win over warnings, and
        // the OK icon is shown only when both are zero.
        int problemCount  = warningCount + errorCount;
        String problemsBadge = problemCount == 0
        ? LanguageManager.translate("eved_problems_none")
        : LanguageManager.format("eved_problems_n", indexToString(errorCount), indexToString(warningCount));
        String problemsTight = problemCount == 0 ? "" : indexToString(problemCount);
        String problemsGlyph = errorCount > 0 ? IconFont.ERROR : (warningCount > 0 ? IconFont.WARNING : IconFont.OK);
        Color problemsColor  = errorCount > 0 ? UiDraw.errorColor : (warningCount > 0 ? UiDraw.warningColor : UiDraw.okColor);

        int backWidth = widgets.computeRowWidth(rowHeight, IconFont.BACK, homeLabel);
        // Both view toggles use the wider of the list and tree widths plus padding, so the pair
        // stays the same size whichever mode is active.
        int viewButtonWidth = Math.max(widgets.computeRowWidth(rowHeight, IconFont.LIST, listLabel),
        widgets.computeRowWidth(rowHeight, IconFont.TREE, treeLabel2)) + UiDraw.dp(10);
        // When the icon font is available, undo and redo are square icon buttons of rowHeight;
        // otherwise they are sized to their text labels.
        int undoButtonWidth = iconsReady ? rowHeight : widgets.computeRowWidth(rowHeight, null, LanguageManager.translate("eved_undo"));
        int redoButtonWidth = iconsReady ? rowHeight : widgets.computeRowWidth(rowHeight, null, LanguageManager.translate("eved_redo"));
        int problemsWidth = widgets.computeRowWidth(rowHeight, problemsGlyph, problemsBadge);
        int saveButtonWidth = Math.max(widgets.computeRowWidth(rowHeight, IconFont.SAVE, LanguageManager.translate("eved_save")),
        widgets.computeRowWidth(rowHeight, IconFont.SAVED, LanguageManager.translate("eved_saved")));

        UiDraw.titleFont.getData().K(1, 1);
        int titleWidth = UiDraw.textWidth(UiDraw.titleFont, titleLabel);
        UiDraw.bodyFont.getData().K(1, 1);
        UiDraw.layout.c(UiDraw.bodyFont, scenario.title);
        int subtitleWidth = (int) Math.ceil(UiDraw.layout.d);

        // Пока полоса не влезает, по очереди убираем: подзаголовок, подпись счётчика проблем,
        // подписи кнопок «список | дерево», подпись кнопки «в меню».
        boolean subtitleFits  = true;
        boolean problemsShort = false;
        boolean viewShort     = false;
        boolean backShort     = false;

        // The header width is measured from left to right: back, title with optional subtitle, two
        // view buttons, undo, redo, problems, save and padding. Each pass that does not fit drops
        // one element, in the order of the comment above. Without the icon font only the subtitle
        // can go, so the header may still overflow. Five passes are enough to try every reduction
        // and measure once more.
        for (int step = 0; step < 5; step++) {
            int centreWidth = MathUtil.sum(16, sidePad + backWidth, titleWidth)
            + (subtitleFits ? UiDraw.dp(14) + subtitleWidth : 0);
            int viewRight = viewButtonWidth * 2 + (UiDraw.dp(24) + centreWidth);
            int undoLeft = UiDraw.dp(4) + viewRight;
            int doubleGap = gap * 2;
            int totalBarWidth = UiDraw.dp(4) + (undoLeft + doubleGap + undoButtonWidth)
            + redoButtonWidth + doubleGap + problemsWidth
            + gap + saveButtonWidth
            + sidePad;
            if (totalBarWidth <= headerWidth) break;
            if (subtitleFits) { subtitleFits = false; }
            else if (!problemsShort && iconsReady) { problemsWidth = widgets.computeRowWidth(rowHeight, problemsGlyph, problemsTight); problemsShort = true; }
            else if (!viewShort && iconsReady)     { viewButtonWidth = UiDraw.dp(8) + rowHeight; viewShort = true; }
            else if (!backShort && iconsReady)     { backWidth = rowHeight; backShort = true; }
        }

        // Controls are placed from both edges inward: back at the left, then save flush right,
        // problems a gap to its left, redo two gaps further, undo dp(4) left of redo, and the view
        // pair left of undo.
        int cursorX = headerX + sidePad;
        widgets.drawSelectable(0, cursorX, rowTop, backWidth, rowHeight, BUTTON_COLOR, batch, "back",
        IconFont.BACK, backShort ? "" : homeLabel, true);
        widgets.setTooltip(0, "back", LanguageManager.translate("eved_help_back"));
        cursorX += backWidth + UiDraw.dp(16);

        int saveOriginX = MathUtil.rightAligned(headerX, headerWidth, sidePad, saveButtonWidth);
        if (dirty) widgets.drawSelectable(0, saveOriginX, rowTop, saveButtonWidth, rowHeight, SAVE_COLOR, batch, "save",
        IconFont.SAVE, saveLabel, true);
        else  widgets.drawSelectable(0, saveOriginX, rowTop, saveButtonWidth, rowHeight, BUTTON_COLOR, batch, "save",
        IconFont.SAVED, saveLabel, true);
        widgets.setTooltip(0, "save", LanguageManager.translate(dirty ? "eved_help_save" : "eved_help_save_clean"));
        int statusOriginX = saveOriginX - (gap + problemsWidth);
        widgets.drawEntry(batch, "problems", statusOriginX, rowTop, problemsWidth, rowHeight,
        problemsGlyph, problemsColor, problemsShort ? problemsTight : problemsBadge);
        // When the problems label is shortened to a bare number, its tooltip adds the full error
        // and warning text after a newline, so that information is still reachable.
        widgets.setTooltip(0, "problems",
        problemsShort && problemCount > 0
        ? LayoutMath.appendLocalizedOne("eved_help_problems",
        com.badlogic.gdx.scenes.scene2d.actions.a_2.b(problemsBadge, "\n"))
        : LanguageManager.translate("eved_help_problems"));

        int redoOriginX = statusOriginX - (gap * 2 + redoButtonWidth);
        widgets.drawSelectable(0, redoOriginX, rowTop, redoButtonWidth, rowHeight, BUTTON_COLOR, batch, "redo",
        IconFont.REDO, iconsReady ? "" : LanguageManager.translate("eved_redo"), !redoStack.isEmpty());
        widgets.setTooltip(0, "redo", LanguageManager.translate("eved_help_redo"));
        int undoOriginX = redoOriginX - (UiDraw.dp(4) + undoButtonWidth);
        widgets.drawSelectable(0, undoOriginX, rowTop, undoButtonWidth, rowHeight, BUTTON_COLOR, batch, "undo",
        IconFont.UNDO, iconsReady ? "" : LanguageManager.translate("eved_undo"), !undoStack.isEmpty());
        widgets.setTooltip(0, "undo", LanguageManager.translate("eved_help_undo"));
        // The view toggles are placed to the left of undoOriginX, leaving room for two buttons
        // plus two gaps.
        int startX = LayoutMath.remainingSpace(4, viewButtonWidth * 2 + gap * 2, undoOriginX);
        widgets.drawToggleRow(batch, "view", 0, startX, rowTop, viewButtonWidth, rowHeight, IconFont.LIST, viewShort ? "" : listLabel, null, !treeMode);
        widgets.setTooltip(0, "view", LanguageManager.translate("eved_help_list"));
        int treeButtonX = UiDraw.dp(4) + (startX + viewButtonWidth);
        widgets.drawToggleRow(batch, "view", 1, treeButtonX, rowTop, viewButtonWidth, rowHeight, IconFont.TREE, viewShort ? "" : treeLabel2, null, treeMode);
        widgets.setTooltip(1, "view", LanguageManager.translate("eved_help_tree"));
        // The title gets whatever space is left between the back button and the view toggles minus
        // dp(24). It is drawn, cut with an ellipsis, only if more than dp(40) remain; the subtitle
        // appears only if it survived the fit loop and another dp(40) is left after the title.
        int summaryWidth = startX - UiDraw.dp(24) - cursorX;
        if (summaryWidth > UiDraw.dp(40)) {
            String titleShown = UiDraw.truncate(UiDraw.titleFont, titleLabel, summaryWidth, "\u2026");
            UiDraw.drawTitleText(cursorX, UiDraw.baselineY(UiDraw.titleFont, headerY, headerHeight), UiDraw.textColor, batch, titleShown);
            int titleWidthDrawn = UiDraw.textWidth(UiDraw.titleFont, titleShown);
            int leftoverSpace  = summaryWidth - titleWidthDrawn - UiDraw.dp(14);
            if (subtitleFits && leftoverSpace > UiDraw.dp(40)) {
                String subtitleShown = UiDraw.clipText(UiDraw.bodyFont, scenario.title, leftoverSpace);
                UiDraw.drawSubtitleText(UiDraw.dp(14) + (cursorX + titleWidthDrawn),
                UiDraw.baselineY(UiDraw.bodyFont, headerY, headerHeight), UiDraw.mutedTextColor, batch, subtitleShown);
            }
        }

        // ── Содержимое: дерево или список ──
        if (treeMode) {
            drawTreeView(batch);
        } else {
            UiDraw.drawPanel(batch, contentX, contentY, contentWidth, contentHeight);
            // Recomputes entries from the search text and filter mode before the list below reads
            // it.
            filterEvents();

            int searchX = listAreaX;
            int searchTop = searchY;
            int searchWidth  = listAreaWidth;
            int searchH = searchHeight;
            String searchValue = searchText;
            String searchDisplay = LanguageManager.translate("eved_search");

            // The whole search box is one hit region, so hover and click work anywhere inside it,
            // not only on the text.
            widgets.addRegion(0, "list_search", 0, searchX, searchTop, searchWidth, searchH);
            boolean searchEmpty  = searchValue == null || searchValue.isEmpty();
            UiDraw.fillRect(batch, searchX, searchTop, searchWidth, searchH,
            widgets.isHovered(0, "list_search") ? UiDraw.hoverColor : UiDraw.controlColor);
            UiDraw.strokeRect(batch, searchX, searchTop, searchWidth, searchH, UiDraw.borderColor);

            // The search icon is kept between dp(12) and dp(18) and shrinks with the box. The text
            // start then moves past the icon plus a gap, and only when the icon font was drawn.
            int searchGlyphSize = Math.max(UiDraw.dp(12), Math.min(searchH - UiDraw.dp(12), UiDraw.dp(18)));
            int glyphX = UiDraw.dp(8) + searchX;
            if (widgets.hasFont()) {
                widgets.drawGlyph(batch, IconFont.SEARCH, searchGlyphSize / 2f + glyphX,
                searchH / 2f + searchTop, searchGlyphSize, UiDraw.mutedTextColor);
                glyphX = MathUtil.sum(6, searchGlyphSize, glyphX);
            }

            UiDraw.smallFont.getData().K(1, 1);
            String searchInput = searchEmpty ? searchDisplay : searchValue;
            String drawn = WidgetPanel.ellipsize(
            searchX + searchWidth - glyphX - UiDraw.dp(8), searchInput);
            UiDraw.drawSmallText(glyphX, UiDraw.baselineY(UiDraw.smallFont, searchTop, searchH),
            searchEmpty ? UiDraw.mutedTextColor : UiDraw.textColor, batch, drawn);
            widgets.setTooltip(0, "list_search", LanguageManager.translate("eved_help_search"));
            // The clear button is a square dp(8) smaller than the search box, inset dp(4) from the
            // right and top edges, drawn over the box.
            if (!searchText.isEmpty()) {
                int buttonSize = searchHeight - UiDraw.dp(8);
                int buttonX = listAreaX + listAreaWidth - buttonSize - UiDraw.dp(4);
                int buttonY = UiDraw.dp(4) + searchY;
                widgets.drawSelectable(0, buttonX, buttonY, buttonSize, buttonSize, BUTTON_COLOR, batch, "list_search_clear",
                IconFont.CLEAR, widgets.hasFont() ? "" : "x", true);
            }
            // ── полоса фильтров ──
            validateEvents();
            int enabledCount = 0;
            for (int i = 0; i < document.events.size(); i++) if (document.events.get(i).enabled) enabledCount++;
            int[] counts = filterCounts;
            counts[0] = document.events.size();
            counts[1] = enabledCount;
            counts[2] = document.events.size() - enabledCount;
            counts[3] = issueMap.size();

            int conditionPad = UiDraw.dp(4);
            // The list width is split into four equal filter buttons separated by three
            // conditionPad gaps; each button's x comes from its index f.
            int headerButtonWidth = LayoutMath.solveLinearDivide(conditionPad, 3, listAreaWidth, 4);
            for (int f = 0; f < 4; f++) {
                int filterX = MathUtil.cellX(headerButtonWidth, conditionPad, f, listAreaX);
                boolean issuesBtn = f == 3 && widgets.hasFont();     // счётчик проблем значком. иначе - обычная текстовая пометка.
                String filterIcon = issuesBtn ? IconFont.WARNING : null;
                String filterText = issuesBtn ? indexToString(counts[f]) : LanguageManager.translate(FILTER_LABELS_SHORT[f]);
                String filterBadge = issuesBtn ? null : indexToString(counts[f]);
                boolean filterActive = filterMode == f;
                widgets.drawToggleRow(batch, "list_filter", f,
                filterX, filterRowY, headerButtonWidth, filterRowHeight,
                filterIcon, filterText, filterBadge,
                filterActive);
                widgets.setTooltip(f, "list_filter", LanguageManager.translate(FILTER_LABELS[f]));
            }

            // For example, 10 entries with a row step of 40 give 400 px; in a 300 px list area
            // that allows 100 px of scroll. When the list is shorter than the area, the maximum
            // stays 0 and the list is pinned to the top.
            int gridStepY = UiDraw.dp(4) + getRowHeight();            // шаг строк списка
            int wholeListHeight    = entries.size() * gridStepY;
            listScrollMax = Math.max(0, wholeListHeight - listAreaHeight);
            if (listScroll > listScrollMax) listScroll = listScrollMax;
            if (listScroll < 0) listScroll = 0;

            // An empty entries list shows "list empty" when the document has no events at all, and
            // "nothing found" when events exist but the filter or search hides them all.
            if (entries.isEmpty()) {
                UiDraw.smallFont.getData().K(1, 1);
                String empty = document.events.isEmpty()
                ? LanguageManager.translate("eved_list_empty")
                : LanguageManager.translate("eved_nothing_found");
                UiDraw.layout.f(UiDraw.smallFont, empty, UiDraw.mutedTextColor, listAreaWidth - UiDraw.dp(20), 1);
                UiDraw.smallFont.draw(batch, UiDraw.layout, UiDraw.dp(10) + listAreaX, UiDraw.dp(30) + listAreaTop);
            } else {
                // Строки сводки пересобираются только при изменении документа.
                if (cachedStateVersion != revision ||
                cachedEventCount   != document.events.size()) {
                    cachedStateVersion = revision;
                    cachedEventCount   = document.events.size();
                    rowTimeTexts.clear();
                    rowScopeTexts.clear();
                    rowFlagTags.clear();
                    for (int i = 0; i < document.events.size(); i++) {
                        EventTrigger trigger = document.events.get(i).trigger;
                        rowTimeTexts.add(EventSummary.timeWindowText(trigger));
                        // Для стран показываем страну: одна - имя, несколько - "имя  +2".
                        String scopeText; String flagKey;
                        // Only the TAGS scope with a non-empty tag list gets a country name and
                        // flag. With several tags, the first tag's resolved name is followed by
                        // the count of the remaining ones. Every other scope uses scopeLabel and
                        // records a null flag tag.
                        if ("TAGS".equals(trigger.scope) && trigger.countryTags != null && !trigger.countryTags.isEmpty()) {
                            String first = trigger.countryTags.get(0);
                            scopeText = resolveAlias(first);
                            if (trigger.countryTags.size() > 1) {
                                scopeText = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(scopeText, "  +")
                                .append(trigger.countryTags.size() - 1).toString();
                            }
                            flagKey   = first;
                        } else {
                            scopeText = trigger.scopeLabel();
                            flagKey   = null;
                        }
                        rowScopeTexts.add(scopeText);
                        rowFlagTags.add(flagKey);
                    }
                }

                // Pending draws are flushed before and after the GL state change and the clipping
                // set by ScissorUtil, so only the rows drawn in between are confined to the list
                // area. The y passed there turns the top-based list rectangle into a bottom-origin
                // one.
                batch.flush();
                GlHolder.gl.glEnable(3089);
                ScissorUtil.setScissor(
                listAreaX,
                UiDraw.screenHeight - listAreaTop - listAreaHeight,
                listAreaWidth,
                listAreaHeight
                );

                // Регистрируем только видимые строки для hit-test
                widgets.setBounds(listAreaX, listAreaTop, listAreaWidth, listAreaHeight);
                // Each row's y is its filtered position times the row step, offset by the scroll.
                // Hit regions use the event index, so clicks map back to document.events whatever
                // the filter order.
                for (int idx = 0; idx < entries.size(); idx++) {
                    int eventIndex = (Integer) entries.get(idx);
                    int rowTopY  = idx * gridStepY + listAreaTop - (int) listScroll;
                    int rowBottomY = getRowHeight() + rowTopY;

                    // Строки вне видимой области пропускаем.
                    if (rowBottomY < listAreaTop || rowTopY > listAreaTop + listAreaHeight) continue;

                    Event e = document.events.get(eventIndex);
                    int rowH = getRowHeight();
                    boolean isSelected = eventIndex == selectedIndex;
                    boolean highlighted  = widgets.isHovered(eventIndex, "row");

                    // Colour priority is selection, then hover, then alternating colours by
                    // filtered position, so the stripes stay regular after filtering.
                    Color rowColor = isSelected ? UiDraw.selectedRowColor
                    : highlighted   ? UiDraw.hoverColor
                    : (idx % 2 == 0 ? UiDraw.rowColorEven : UiDraw.rowColorOdd);
                    UiDraw.fillRect(batch, listAreaX, rowTopY, listAreaWidth, rowH, rowColor);

                    widgets.addRegion(eventIndex, "row", 0, listAreaX, rowTopY, listAreaWidth, rowH);
                    if (isSelected) UiDraw.fillRect(batch, listAreaX, rowTopY, UiDraw.dp(4), rowH, UiDraw.selectionMarkerColor);

                    // Чекбокс вкл/выкл
                    int checkboxWidth = UiDraw.dp(36);
                    int checkboxX  = UiDraw.dp(6) + listAreaX;
                    boolean enabled = e.enabled;

                    widgets.addRegion(eventIndex, "toggle_enabled", 0, checkboxX, rowTopY, checkboxWidth, rowH);
                    int checkSize = UiDraw.dp(14);
                    int boxSize   = LayoutMath.clampDifferenceAlt(8, rowH, UiDraw.dp(20), checkSize);
                    // The checkbox is centred in a dp(36)-wide hit column; the max(0, …) keeps it
                    // from starting left of the column if the box is wider than the column.
                    int cx = Math.max(0, (checkboxWidth - boxSize) / 2) + checkboxX;
                    int cy = Align.center(rowH, boxSize, 2, rowTopY);
                    widgets.drawCheckBox(batch, cx, cy, boxSize, enabled,
                    widgets.isHovered(eventIndex, "toggle_enabled"));
                    widgets.setTooltip(eventIndex, "toggle_enabled",
                    LanguageManager.translate(e.enabled ? "eved_help_row_on" : "eved_help_row_off"));

                    // Значок проблем у правого края.
                    int issueRight = listAreaX + listAreaWidth - UiDraw.dp(8);
                    {
                        // A negative severity means no issues; 0 is shown as an error, any other
                        // non-negative value as a warning. When a badge is drawn, issueRight moves
                        // left past it plus dp(4), so the title and summary text stop before the
                        // badge.
                        int sev = getIssueSeverity(eventIndex);
                        if (sev >= 0) {
                            int minBadge   = UiDraw.dp(28);
                            int badgeSize  = MathUtil.atLeastPadded(12, WidgetPanel.getLineHeight(), minBadge);
                            int badgeX     = issueRight - badgeSize;
                            int badgeY     = Align.center(rowH, badgeSize, 2, rowTopY);
                            widgets.addRegion(eventIndex, "row_issues", 0, badgeX, badgeY, badgeSize, badgeSize);

                            float half = badgeSize / 2f;
                            float bcx  = badgeX + half, bcy = badgeY + half;
                            int   glyph = Math.min(badgeSize - UiDraw.dp(8), UiDraw.dp(20));
                            if (widgets.hasFont()) {
                                widgets.drawGlyph(batch, sev == 0 ? IconFont.ERROR : IconFont.WARNING, bcx, bcy,
                                glyph, sev == 0 ? UiDraw.errorColor : UiDraw.warningColor);
                            } else {
                                UiDraw.smallFont.getData().K(1, 1);
                                UiDraw.drawCenteredText((int) bcx, (int) bcy, sev == 0 ? UiDraw.errorColor : UiDraw.warningColor, batch, "!");
                            }
                            // The issue description is built only while the badge is hovered, so
                            // rows that are not hovered skip that work.
                            if (widgets.isHovered(eventIndex, "row_issues")) {
                                widgets.setTooltip(eventIndex, "row_issues", describeIssues(eventIndex));
                            }
                            issueRight = badgeX - UiDraw.dp(4);
                        }
                    }

                    // Название + сводка
                    int prefixWidth = MathUtil.sum(6, listAreaX, checkboxWidth);
                    int textLeft     = UiDraw.dp(6) + prefixWidth;
                    // The text area never drops below dp(40), even if the issue badge leaves less
                    // room; the text may then run under the badge.
                    int textWidth    = Math.max(UiDraw.dp(40), issueRight - textLeft);

                    // Two text lines in one row are a height to centre, not magic numbers
                    BitmapFont smallFont = UiDraw.smallFont;
                    float eventLineH   = smallFont != null ? smallFont.getCapHeight() : UiDraw.dp(7);
                    int   headerLineH  = getHeaderLineHeight();
                    // The two-line block (headline height, dp(2) spacing and the small font's cap
                    // height) is centred vertically in the row. The summary line starts dp(2)
                    // below the headline.
                    int   headlineY    = LayoutMath.roundQuotientOffset(
                    rowH - Math.round(UiDraw.dp(2) + headerLineH + eventLineH), 2f, rowTopY);
                    UiDraw.bodyFont.getData().K(1, 1);
                    String headline = UiDraw.truncate(UiDraw.bodyFont, e.listLabel(), textWidth, "\u2026");
                    UiDraw.drawBodyText(textLeft, headlineY,
                    e.enabled ? UiDraw.textColor : UiDraw.disabledTextColor,
                    batch, headline);
                    int bodyY = UiDraw.dp(2) + (getHeaderLineHeight() + headlineY);

                    // The guard prevents an out-of-range read if an event index is at or beyond
                    // the cached lists.
                    if (eventIndex < rowTimeTexts.size()) {
                        UiDraw.smallFont.getData().K(1, 1);
                        String scope   = (String) rowTimeTexts.get(eventIndex);
                        String optionScope = (String) rowScopeTexts.get(eventIndex);
                        String flagTag = (String) rowFlagTags.get(eventIndex);
                        Color  bodyColor = UiDraw.mutedTextColor;

                        int scopeWidth = WidgetPanel.measureTextWidth(scope);
                        int sepWidth   = WidgetPanel.measureTextWidth("  ·  ");
                        // If the time text, separator and at least dp(40) for the scope cannot
                        // fit, only the time text is shown, ellipsized; otherwise time, separator,
                        // optional flag and the scope are drawn one after another from the advance
                        // position.
                        if (UiDraw.dp(40) + (scopeWidth + sepWidth) > textWidth) {
                            UiDraw.drawSmallText(textLeft, bodyY, bodyColor, batch,
                            WidgetPanel.ellipsize(textWidth, scope));
                        } else {
                            UiDraw.drawSmallText(textLeft, bodyY, bodyColor, batch, scope);
                            int advance = textLeft + scopeWidth;
                            UiDraw.drawSmallText(advance, bodyY, bodyColor, batch, "  ·  ");
                            advance += sepWidth;
                            // флаг страны перед её именем
                            if (flagTag != null) {
                                BitmapFont capFont = UiDraw.smallFont;
                                int capHeight;
                                if (capFont != null) {
                                    capHeight = Math.round(capFont.getCapHeight());
                                } else {
                                    capHeight = UiDraw.dp(8);
                                }
                                // The flag uses a 3:2 aspect ratio: a height of 12 gives a width
                                // of 18. Its centre is aligned with the middle of the cap height
                                // of the summary text. The advance then moves past the flag plus a
                                // gap before the scope name is drawn.
                                int flagHeight = MathUtil.scaledAtLeast(capHeight, 1.45f, UiDraw.dp(9));
                                int flagWidth  = flagHeight * 3 / 2;
                                drawFlag(advance, capHeight / 2 + bodyY - flagHeight / 2, flagWidth, flagHeight, batch, flagTag);
                                advance = MathUtil.sum(6, flagWidth, advance);
                            }
                            UiDraw.drawSmallText(advance, bodyY, bodyColor, batch,
                            WidgetPanel.ellipsize(textLeft + textWidth - advance, optionScope));
                        }
                    }

                    if (highlighted) {
                        widgets.setTooltip(eventIndex, "row",
                        e.id + "\n" + EventSummary.targetSummary(e, effectContext)
                        + "\n" + EventSummary.triggerSummary(e));
                    }
                }
                widgets.viewHeight = 0;

                batch.flush();
                GlHolder.gl.glDisable(3089);

                // The scroll bar sits dp(3) outside the list's right edge, after clipping is
                // turned off, so it is not cut by the list clip.
                drawScrollBar(listScroll, listScrollMax,
                UiDraw.dp(3) + (listAreaX + listAreaWidth),
                listAreaTop, listAreaHeight, wholeListHeight, batch);
            }
            // ── кнопки под списком ──
            int halfButton = ((listAreaWidth - UiDraw.dp(8)) * 3 / 5);
            widgets.drawSelectable(0, listAreaX, bottomButtonsY, halfButton, bottomButtonsHeight,
            SAVE_COLOR, batch, "new", IconFont.ADD,
            LanguageManager.translate("eved_new_event"), true);
            widgets.setTooltip(0, "new", LanguageManager.translate("eved_help_new"));

            widgets.drawSelectable(0, UiDraw.dp(8) + (listAreaX + halfButton), bottomButtonsY,
            listAreaWidth - halfButton - UiDraw.dp(8), bottomButtonsHeight, BUTTON_COLOR, batch, "import",
            IconFont.IMPORT, LanguageManager.translate("eved_import"), true);
            widgets.setTooltip(0, "import", LanguageManager.translate("eved_help_import"));

            // ── панель редактирования выбранного события ──
            renderDetail(batch);
        }

        // ── оверлей выбора ──
        if (pickerOpen) {
            widgets.regions.clear();        // чтобы не цеплялись за поля формы ниже.
            drawPickerOverlay(batch);
        }

        // ── всплывающее уведомление ──
        if (toastText != null && !(toastTime <= 0)) {
            // The toast stays fully opaque until its last 0.4 s and then fades linearly; with 0.2
            // s left, fade is 0.5. The fill's own alpha is scaled by fade, while the text alpha is
            // set to fade directly.
            final float fade = Math.min(1f, toastTime / 0.4f);

            UiDraw.smallFont.getData().K(1, 1);
            int w = UiDraw.screenWidth - UiDraw.dp(40);
            // The toast box is the text width plus dp(32), capped at the screen width minus
            // dp(40). It is centred horizontally and placed near the bottom using the
            // bottom-alignment helper, minus dp(18).
            int ww = WidgetPanel.measureTextWidth(toastText), bw = Math.min(w, UiDraw.dp(32) + ww);
            int bh = MathUtil.atLeastPadded(16, WidgetPanel.getLineHeight(), UiDraw.dp(34));
            int bx = (UiDraw.screenWidth - bw) / 2, by = MathUtil.bottomAligned(12, UiDraw.screenHeight, bh) - UiDraw.dp(18);
            toastFill.set(UiDraw.toastBackground);
            toastFill.a *= fade;
            UiDraw.fillRect(batch, bx, by, bw, bh, toastFill);
            toastTextTint.set(UiDraw.toastTextColor);
            toastTextTint.a = fade;
            UiDraw.drawCenteredText(bw / 2 + bx, bh / 2 + by, toastTextTint, batch,
            WidgetPanel.ellipsize(bw - UiDraw.dp(20), toastText));
        }
        widgets.drawTooltip(batch);        // подсказка рисуется первой - диалог поверх неё
        // Dialogs are drawn last and in a fixed order, so each later one appears above the earlier
        // ones and above the list, header and toast.
        if (optionDialog.isShowing()) optionDialog.draw(batch);
        numberDialog.paint(batch);
        textDialog.render(batch);
        confirmDialog.draw(batch);
        colorPicker.draw(batch);
        batch.u();
    }
}
