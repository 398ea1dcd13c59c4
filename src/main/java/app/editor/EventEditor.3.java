/*
 * Draws the event editor's right-hand panel every frame in one of three states: a guided empty
 * card when the store has no events, a centered pick hint when events exist but none is selected,
 * or the full editor for the selected event. The full editor lays out a header with buttons placed
 * right to left, an id row with an enabled checkbox and a validation badge, a two-line summary
 * that is rebuilt only when the selection or the revision counter changes, five tab cards, and a
 * scissored tab area whose drawn height drives scroll clamping and the scrollbar. Every clickable
 * element is registered in the shared widget panel under an index and a name, and its tooltip is
 * set with the same pair. The layout fields must be filled before render runs, because render only
 * reads them.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.core.AlignMath;
import app.core.AppSupport;
import app.editor2.IconFont;
import app.editor2.WidgetPanel;
import app.math.MathUtil;
import app.screen.BaseScreen;
import app.util.ParcelZipUtil;
import events.Condition;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventOption;
import events.EventStore;
import events.EventSummary;
import events.EventValidator;
import events.VariableRegistry;
import events.VariableStore;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;

/**
 * Редактор событий: пустые состояния, шапка выбранного события, сводка
 * и вкладки (текст, триггер, условия, варианты, проверка).
 */
public final class EventEditor extends BaseScreen {
    /**
     * Aliases for shared UI colors, so the buttons and the empty-state cards all use one palette.
     */
    public static final Color SAVE_COLOR = UiDraw.saveColor;
    public static final Color HIGHLIGHT_COLOR = UiDraw.accentColor;
    public static final Color DISABLED_COLOR = UiDraw.dangerColor;
    public static final Color BUTTON_COLOR = UiDraw.buttonColor;
    /** Ключи подписей вкладок. */
    public static final String[] TAB_KEYS = {"eved_tab_text", "eved_tab_trigger", "eved_tab_conditions", "eved_tab_options",
            "eved_tab_check"};
    /** Глифы вкладок, в том же порядке, что и {@link #TAB_KEYS}. */
    public static final String[] TAB_ICONS = {IconFont.TEXT, IconFont.TRIGGER, IconFont.CONDITIONS, IconFont.OPTIONS,
            IconFont.CHECK};
    /** Ключи подсказок вкладок. */
    public static final String[] HELP_TAB_KEYS = {"eved_help_tab_0", "eved_help_tab_1", "eved_help_tab_2", "eved_help_tab_3",
            "eved_help_tab_4"};
    /** Цвет полосы, если у события не задан свой. */
    public static final Color DEFAULT_ACCENT_COLOR = new Color(0.55F, 0.42F, 0.22F, 1.0F);
    /**
     * Layout geometry in pixels. render only reads these fields and never computes them, so they
     * must be set before the first frame.
     */
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int listRowHeight;
    public int buttonHeight;
    public int editLeft;
    public int editTop;
    public int editWidth;
    public int footerY;
    public int editHeight;
    public int headerY;
    public int headerHeight;
    public int idRowHeight;
    public int tabY;
    public int tabHeight;
    public int contentLeft;
    public int contentTop;
    public int contentWidth;
    public int contentHeight;
    public int summaryX;
    public int summaryY;
    public int summaryWidth;
    public int summaryHeight;
    public int hoverIndex;
    public int pressIndex;
    public int pressX;
    public int pressY;
    // ====== ДАННЫЕ И СОСТОЯНИЕ ===============================================
    public EventStore document = new EventStore();
    /** Индекс выбранного события. */
    public int selectedIndex;
    /** Индекс открытой вкладки. */
    public int selectedTab;
    /** Счётчик правок: при его смене пересчитывается сводка. */
    public int revision;
    /** Язык редактирования. */
    public String language;
    /** Результаты проверок событий. */
    public ArrayList issues;
    /** Состояние тестового мира для вкладки проверки. */
    public final VariableStore checkState;
    /** Первая строка сводки: цель и триггер. */
    public String infoMessage;
    /** Вторая строка сводки: условия и связи с другими событиями. */
    public String chainMessage;
    /**
     * Cache keys for infoMessage and chainMessage: the summary is rebuilt only when either differs
     * from selectedIndex or revision.
     */
    public int cachedIndex;
    public int cachedRevision;
    /**
     * scrollY is clamped into the range 0 to maxScrollY at the end of every render, and maxScrollY
     * is recomputed there from the height of the drawn tab content.
     */
    public float scrollY;
    public float maxScrollY;
    public float scrollVelocity;
    /** Общий менеджер виджетов. */
    public final WidgetPanel widgets;
    public int frameCounter;
    /**
     * Passed as the TextResolver to the EventSummary calls when they build target and condition
     * text.
     */
    public final SummaryContext effectContext;
    public int[] visibleOrder;

    // ====== ЭКРАН =============================================================
    public final void render(com.badlogic.gdx.graphics.g2d.k_2 batch) {
        // Local alias of effectContext, used for the target summary, the conditions summary and
        // the readable text on the conditions tab.
        EventSummary.TextResolver context = effectContext;
        UiDraw.drawPanel(batch, editLeft, editTop, editWidth, editHeight);

        Event selected = getSelectedEvent();
        final Color BTN = BUTTON_COLOR;
        final Color ACCENT = HIGHLIGHT_COLOR;
        WidgetPanel dw = widgets;

        // With no selected event, the branch depends on whether the store is empty. Both
        // sub-branches return early, so nothing from the event editor below is drawn.
        if (selected == null) {
            if (document.events.isEmpty()) {
                // Пустой каталог: заголовок, пояснение, три шага и кнопки «Создать» / «Импорт».
                final int padM = 60;
                // Card width comes from the panel width and a scaled 640 cap. align with divisor 2
                // centers the card horizontally inside the edit panel.
                int cardW = MathUtil.clampSize(padM, editWidth, UiDraw.scale(640));
                int cardX = AlignMath.align(editWidth, cardW, 2, editLeft);
                int iconH = UiDraw.scale(46);
                int rowH = UiDraw.scale(34);
                int cardH = MathUtil.rowStep(16, WidgetPanel.getLineHeight(), rowH);
                int btnH = buttonHeight;
                // мерим: иконка + крупный заголовок + абзац + три шага + кнопки + зазоры
                UiDraw.font.getData().setScale(1f, 1f);
                UiDraw.layout.f(UiDraw.font, LanguageManager.translate(
                        "eved_empty_body"), UiDraw.textColor, cardW, 1);
                int bodyH = (int) Math.ceil(UiDraw.layout.e);
                // contentH adds up the title line, the icon block (only when the icon font exists,
                // matching the draw path), the body, three step cards, a gap and the button row.
                // It is used only to center the stack vertically.
                int contentH = MathUtil.advance(10,
                        getLabelLineHeight() + (dw.hasFont() ? UiDraw.scale(14) + iconH : 0), bodyH);
                contentH = MathUtil.advance(22, cardH * 3 + (UiDraw.scale(22) + contentH), btnH);
                // If the stack is taller than the panel, the halved difference is negative and
                // Math.max keeps a scaled 20 px top margin. Example: editHeight 600 and contentH
                // 400 give an offset of 100; contentH 700 gives -50, which becomes scale(20).
                int cardY = editTop + Math.max(UiDraw.scale(20), (editHeight - contentH) / 2);
                int centerX = cardX + cardW / 2;
                // cardY moves past the icon only when the icon is drawn, which keeps the layout
                // consistent with the contentH measurement above.
                if (dw.hasFont()) {
                    dw.drawGlyph(batch, IconFont.EMPTY, centerX, cardY + iconH / 2f, iconH, UiDraw.iconColor);
                    cardY = MathUtil.advance(14, iconH, cardY);
                }
                String emptyTitle = MathUtil.styledText(UiDraw.titleFont, 1f, 1f,
                        "eved_empty_title");
                // The title is centered by subtracting half of its measured width from the center
                // x.
                UiDraw.drawText(centerX - UiDraw.measureWidth(UiDraw.titleFont, emptyTitle) / 2,
                        cardY, UiDraw.labelColor, batch, emptyTitle);
                cardY = MathUtil.advance(10, getLabelLineHeight(), cardY);
                UiDraw.layout.f(UiDraw.font, LanguageManager.translate("eved_empty_body"),
                        UiDraw.textColor, cardW, 1);
                UiDraw.font.draw(batch, UiDraw.layout, cardX, cardY);
                cardY = MathUtil.advance(22, bodyH, cardY);
                // три нумерованных шага
                String[] steps = {"eved_empty_step1", "eved_empty_step2", "eved_empty_step3"};
                String[] stepGlyphs = {IconFont.TEXT, IconFont.TRIGGER, IconFont.OPTIONS};
                // Each step card is filled cardH minus scale(6) tall, leaving a gap below it. A
                // square badge of side cardH minus scale(16) is centered in the filled part and
                // shows the 1-based step number.
                for (int i = 0; i < 3; i++) {
                    UiDraw.fillRect(batch, cardX, cardY, cardW, cardH - UiDraw.scale(6), UiDraw.panelColor);
                    int badge = cardH - UiDraw.scale(16);
                    UiDraw.fillRect(batch, cardX + UiDraw.scale(8),
                            cardY + (cardH - UiDraw.scale(6) - badge) / 2, badge, badge, ACCENT);
                    UiDraw.drawLabel(cardX + UiDraw.scale(8) + badge / 2, Layout.divideOffset(6, cardH, 2, cardY),
                            UiDraw.shade(ACCENT), batch, indexToString(i + 1));
                    // Text starts to the right of the badge. When the icon font exists, it is
                    // pushed further right past a glyph of at most scale(16) or one line height.
                    int tx = MathUtil.advance(8, cardX, badge) + UiDraw.scale(12);
                    if (dw.hasFont()) {
                        int glyphSize = Math.min(UiDraw.scale(16), WidgetPanel.getLineHeight());
                        dw.drawGlyph(batch, stepGlyphs[i], tx + glyphSize / 2f, cardY + (cardH - UiDraw.scale(6)) / 2f,
                                glyphSize, UiDraw.iconColor);
                        tx = MathUtil.advance(8, glyphSize, tx);
                    }
                    String line = LanguageManager.translate(steps[i]);
                    // The step text is ellipsized to the space between tx and the card's right
                    // edge, less 10 px of padding.
                    line = WidgetPanel.ellipsize(cardX + cardW - UiDraw.scale(10) - tx, line);
                    UiDraw.drawPlain(tx, UiDraw.verticalCenter(UiDraw.font, cardY, cardH - UiDraw.scale(6)), UiDraw.labelColor, batch, line);
                    // Advancing by the full cardH includes the scale(6) gap that was left unfilled
                    // below each card.
                    cardY += cardH;
                }
                // «Создать» (шире) и «Импорт…» рядом.
                cardY += UiDraw.scale(16);
                int gap = UiDraw.scale(10);
                // The create button takes three fifths of the width left after the gap, using
                // integer math. Example: cardW 640 and gap 10 give (630*3)/5 = 378 for create and
                // 640 - 378 - 10 = 252 for import.
                int primaryW = (cardW - gap) * 3 / 5;
                // Both buttons are registered under index 1 with the names "new" and "import". The
                // tooltip call below must use the same index and name to attach to the import
                // button.
                dw.drawSelectable(1, cardX, cardY, primaryW, btnH, SAVE_COLOR, batch,
                        "new", IconFont.NEW, LanguageManager.translate("eved_create_first"), true);
                dw.drawSelectable(1, cardX + primaryW + gap, cardY, cardW - primaryW - gap, btnH, BTN,
                        batch, "import", IconFont.IMPORT, LanguageManager.translate("eved_import_from"), true);
                dw.setTooltip(1, "import", LanguageManager.translate("eved_help_import"));
                // Return early so the editor sections below never run without a selected event.
                return;
            }
            // События есть, но ни одно не выбрано.
            int centerX = editWidth / 2 + editLeft;
            int centerY = editHeight / 2 + editTop;
            int iconSize = UiDraw.scale(40);
            if (dw.hasFont()) {
                // The icon's center sits one label line plus half an icon above centerY, so the
                // icon ends just above the headline.
                dw.drawGlyph(batch, IconFont.SELECT, centerX, centerY - getLabelLineHeight() - iconSize / 2f,
                        iconSize, UiDraw.iconColor);
            }
            String headline = MathUtil.styledText(UiDraw.titleFont, 1f, 1f,
                    "eved_no_events");
            UiDraw.drawText(centerX - UiDraw.measureWidth(UiDraw.titleFont, headline) / 2,
                    centerY - getLabelLineHeight() / 2, UiDraw.labelColor, batch, headline);
            UiDraw.font.getData().setScale(1f, 1f);
            int hintW = MathUtil.clampSize(60, editWidth, UiDraw.scale(520));
            String emptyHint = LanguageManager.translate("eved_pick_hint");
            UiDraw.layout.f(UiDraw.font, emptyHint, UiDraw.textColor, hintW, 1);
            // The hint block is centered by starting half of hintW left of center. Its top is half
            // a label line plus scale(6) below centerY, which places it under the headline.
            UiDraw.font.draw(batch, UiDraw.layout, centerX - hintW / 2f,
                    getLabelLineHeight() / 2f + centerY + UiDraw.scale(6));
            return;
        }

        // ===================== РЕДАКТОР ВЫБРАННОГО СОБЫТИЯ ====================
        int contentX = contentLeft;
        int contentW = contentWidth;
        int headerTop = headerY;

        // ===== ЗАГОЛОВОК ДЕТАЛИ =====
        int hdrH = getTitleHeight();
        int rowY = AlignMath.align(headerHeight, hdrH, 2, headerTop);
        int gap = UiDraw.scale(6);
        int right = contentX + contentW;
        // x starts at the right edge of the content area and moves left as the delete, duplicate
        // and preview buttons are placed. Its final value is the left edge of preview, which
        // limits the title width.
        int x = right;

        {
            // The delete button is hdrH plus scale(6) wide and sits flush at the right edge.
            // Without the icon font its label falls back to "×". It is keyed by selectedIndex,
            // while duplicate and preview are keyed by 0.
            int dupW = UiDraw.scale(6) + hdrH;
            x -= dupW;
            String dupLabel = dw.hasFont() ? "" : "×";
            dw.drawSelectable(selectedIndex, x, rowY, dupW, hdrH, DISABLED_COLOR, batch, "delete", IconFont.DELETE, dupLabel, true);
            dw.setTooltip(selectedIndex, "delete", LanguageManager.translate("eved_help_delete"));
        }
        {
            String dup = LanguageManager.translate("eved_duplicate");
            int dupW = dw.computeRowWidth(hdrH, IconFont.DUPLICATE, dup);
            // Each later button is placed one gap left of the previous one. Its width comes from
            // computeRowWidth, based on its icon and translated label.
            x -= dupW + gap;
            dw.drawSelectable(0, x, rowY, dupW, hdrH, BTN, batch, "duplicate", IconFont.DUPLICATE, dup, true);
            dw.setTooltip(0, "duplicate", LanguageManager.translate("eved_help_duplicate"));
        }
        {
            String pv = LanguageManager.translate("eved_preview");
            int pvW = dw.computeRowWidth(hdrH, IconFont.PREVIEW, pv);
            x -= pvW + gap;
            dw.drawSelectable(0, x, rowY, pvW, hdrH, ACCENT, batch, "preview", IconFont.PREVIEW, pv, true);
            dw.setTooltip(0, "preview", LanguageManager.translate("eved_help_preview"));
        }

        // Цветовая полоса события слева от заголовка
        UiDraw.fillRect(batch, contentX, headerTop + UiDraw.scale(3),
                UiDraw.scale(5), headerHeight - UiDraw.scale(6), parseHexColor(selected.accentColor, DEFAULT_ACCENT_COLOR));

        // The title starts after the bar plus a scale(12) gap.
        int titleX = contentX + UiDraw.scale(5) + UiDraw.scale(12);
        // titleMaxW is bounded by the preview button's left edge. When it is no more than
        // scale(40), the title is skipped entirely instead of being reduced to a bare ellipsis.
        int titleMaxW = MathUtil.clampMax(16, x, titleX);
        if (titleMaxW > UiDraw.scale(40)) {
            UiDraw.titleFont.getData().setScale(1f, 1f);
            String title = UiDraw.truncate(UiDraw.titleFont, selected.listLabel(), titleMaxW, "…");
            UiDraw.drawText(titleX, UiDraw.verticalCenter(UiDraw.titleFont, headerTop, headerHeight),
                    selected.enabled ? UiDraw.labelColor : UiDraw.mutedColor, batch, title);
        }

        // ===== СТРОКА ИДЕНТИФИКАТОРА + ВКЛ/ВЫКЛ + БЕЙДЖ =====
        int idRowY = headerTop + headerHeight + UiDraw.scale(4);
        UiDraw.font.getData().setScale(1f, 1f);
        // An id that is null or empty is shown as "?".
        String idShown = selected.id == null || selected.id.isEmpty() ? "?" : selected.id;
        // Width is the text width plus 12, capped at the larger of scale(60) and a third of the
        // span from titleX to the right edge. Example: a span of 900 caps the width at 300, so a
        // 400-wide id is cut to 300 and ellipsized to 292.
        int idW = Math.min(UiDraw.scale(12) + WidgetPanel.measureTextWidth(idShown),
                Math.max(UiDraw.scale(60), (right - titleX) / 3));
        // The region starts scale(4) left of the text so the hover fill pads it. It must be added
        // before isHovered is queried on the same frame.
        dw.addRegion(1, "edit_id", 0, titleX - UiDraw.scale(4), idRowY, idW, idRowHeight);
        boolean idHover = dw.isHovered(1, "edit_id");
        if (idHover) {
            UiDraw.fillRect(batch, titleX - UiDraw.scale(4), idRowY, idW, idRowHeight, UiDraw.fieldColor);
        }
        String shown = WidgetPanel.ellipsize(idW - UiDraw.scale(8), idShown);
        UiDraw.drawPlain(titleX, UiDraw.verticalCenter(UiDraw.font, idRowY, idRowHeight),
                idHover ? UiDraw.labelColor : UiDraw.textColor, batch, shown);
        dw.setTooltip(1, "edit_id", LanguageManager.translate("eved_help_id"));
        int badgeX;
        {
            // The enabled checkbox block starts scale(14) to the right of the id box.
            int enabledX = titleX + (UiDraw.scale(14) + idW);
            int h = idRowHeight;
            String en = LanguageManager.translate(selected.enabled ? "eved_enabled" : "eved_disabled");
            boolean on = selected.enabled;
            UiDraw.font.getData().setScale(1f, 1f);
            int minBox = UiDraw.scale(14);
            int boxSize = Layout.clampDifferenceAlt(8, h, UiDraw.scale(18), minBox);
            // The clickable width covers the box, an 8 px gap, the label and 6 px of trailing
            // space, so clicking the label toggles the flag too.
            int enabledW =
                    WidgetPanel.measureTextWidth(en) + (UiDraw.scale(8) + boxSize) + UiDraw.scale(6);
            dw.addRegion(selectedIndex, "toggle_enabled_detail", 0, enabledX, idRowY, enabledW, h);
            dw.drawCheckBox(batch, enabledX, AlignMath.align(h, boxSize, 2, idRowY), boxSize, on,
                    dw.isHovered(selectedIndex, "toggle_enabled_detail"));
            UiDraw.drawPlain(UiDraw.scale(8) + (enabledX + boxSize),
                    UiDraw.verticalCenter(UiDraw.font, idRowY, h), UiDraw.labelColor, batch, en);
            // The validation badge is placed after the enabled block. Its tooltip key follows the
            // current state, so the help text describes the click's effect.
            badgeX = MathUtil.advance(14, enabledW, enabledX);
            dw.setTooltip(selectedIndex, "toggle_enabled_detail", LanguageManager.translate(selected.enabled ? "eved_help_row_on" : "eved_help_row_off"));
        }

        // Бейдж валидации — рядом с ID/флагом
        int severity = getIssueSeverity(selectedIndex);
        if (severity >= 0) {
            int order = selectedIndex;
            // issues is refreshed by validateEvents before counting, and only messages whose order
            // equals the selected index are counted.
            validateEvents();
            int c = 0;
            for (int j = 0; j < issues.size(); j++) {
                if (((EventValidator.ValidationMessage) issues.get(j)).order == order) {
                    c++;
                }
            }
            String label = LanguageManager.format("eved_issues_n", indexToString(c));
            String glyph = severity == 0 ? IconFont.ERROR : IconFont.WARNING;
            // The badge width is the natural row width, limited to the space left before the right
            // edge, but never below idRowHeight.
            int badgeW = Math.min(dw.computeRowWidth(idRowHeight, glyph, label), Math.max(idRowHeight, right - badgeX));
            glyph = severity == 0 ? IconFont.ERROR : IconFont.WARNING;
            Color fill = severity == 0 ? UiDraw.errorColor : UiDraw.warnColor;
            dw.drawEntry(batch, "event_issues", badgeX, idRowY, badgeW, idRowHeight, glyph, fill, label);
            // The full issue description is built only while the badge is hovered, not on every
            // frame.
            if (dw.isHovered(0, "event_issues")) {
                dw.setTooltip(0, "event_issues", describeIssues(selectedIndex));
            }
        }

        // ===== TRIGGER / READABLE PREVIEW =====
        UiDraw.fillRect(batch, summaryX, summaryY, summaryWidth, summaryHeight, UiDraw.panelColor);
        UiDraw.drawFrame(summaryX, summaryY, summaryWidth, summaryHeight, 1, UiDraw.gridColor, batch);
        dw.addRegion(0, "summary", 0, summaryX, summaryY, summaryWidth, summaryHeight);
        // Сводка пересчитывается только при смене события или после правки.
        if (cachedIndex != selectedIndex || cachedRevision != revision) {
            cachedIndex = selectedIndex;
            cachedRevision = revision;
            // Line one is the target and trigger joined by a middle dot. A disabled event gets the
            // translated disabled marker in front.
            String readable = EventSummary.targetSummary(selected, context) + "  ·  " + EventSummary.triggerSummary(selected);
            if (!selected.enabled) {
                readable = LanguageManager.translate("evsum_disabled") + "  ·  " + readable;
            }
            infoMessage = readable;
            String conditionsText = EventSummary.conditionsText(selected.conditions, selected.conditionsAll, context);
            String linkText;
            // Link text is gathered only when the store exists and the event has a non-empty id,
            // because references are looked up by id. Otherwise linkText stays empty.
            if (document != null && selected.id != null && !selected.id.isEmpty()) {
                ArrayList firedBy = new ArrayList();
                ArrayList awaitedBy = new ArrayList();
                // References from effects go to firedBy, and all others go to awaitedBy. Labels
                // are deduplicated, so an event referring in several places is listed once. Null
                // references or null events are skipped.
                for (EventStore.EventReference ref : document.referencesTo(selected.id)) {
                    if (ref == null || ref.event == null) {
                        continue;
                    }
                    String label = ref.event.listLabel();
                    if (ref.fromEffect) {
                        if (!firedBy.contains(label)) {
                            firedBy.add(label);
                        }
                    } else if (!awaitedBy.contains(label)) {
                        awaitedBy.add(label);
                    }
                }
                // fires lists the targets of this event's own "trigger_event" effects whose
                // trimmed textArg is non-empty. An id not found in the store is shown as "[!] "
                // plus the raw id.
                ArrayList fires = new ArrayList();
                if (selected.options != null) {
                    for (int i = 0; i < selected.options.size(); i++) {
                        EventOption option = selected.options.get(i);
                        if (option == null || option.effects == null) {
                            continue;
                        }
                        for (int j = 0; j < option.effects.size(); j++) {
                            Effect effect = option.effects.get(j);
                            if (effect == null || !"trigger_event".equals(effect.type)) {
                                continue;
                            }
                            String target = effect.textArg == null ? "" : effect.textArg.trim();
                            if (target.isEmpty()) {
                                continue;
                            }
                            Event targetEvent = document.byId(target);
                            String targetLabel = targetEvent == null ? "[!] " + target : targetEvent.listLabel();
                            if (!fires.contains(targetLabel)) {
                                fires.add(targetLabel);
                            }
                        }
                    }
                }
                // Non-empty groups are joined in a fixed order: fired by, fires, awaited by. Empty
                // groups contribute nothing.
                ArrayList links = new ArrayList();
                if (!firedBy.isEmpty()) {
                    links.add(LanguageManager.format("evsum_fired_by", EventSummary.join(", ", firedBy)));
                }
                if (!fires.isEmpty()) {
                    links.add(LanguageManager.format("evsum_fires", EventSummary.join(", ", fires)));
                }
                if (!awaitedBy.isEmpty()) {
                    links.add(LanguageManager.format("evsum_awaited_by", EventSummary.join(", ", awaitedBy)));
                }
                linkText = EventSummary.join("  ·  ", links);
            } else {
                linkText = "";
            }
            // Without links, chainMessage is the conditions text alone. Otherwise the conditions
            // and links are combined with the same middle-dot separator.
            chainMessage = !linkText.isEmpty()
                    ? com.esotericsoftware.kryonet.a_2.i(conditionsText, "  ·  ", linkText) : conditionsText;
        }
        UiDraw.font.getData().setScale(1f, 1f);
        boolean hasFont = dw.hasFont();
        // The glyph box is one line height, kept between scale(12) and scale(16). Example: line
        // heights of 14, 10 and 20 give 14, 12 and 16.
        int glyphBox = Math.max(UiDraw.scale(12), Math.min(UiDraw.scale(16), WidgetPanel.getLineHeight()));
        // The text is indented past the glyph only when the icon font is available.
        int infoX = summaryX + UiDraw.scale(10) + (hasFont ? glyphBox + UiDraw.scale(8) : 0);
        int infoW = MathUtil.clampMax(10, summaryX + summaryWidth, infoX);
        float textH = UiDraw.font.getCapHeight();
        // The two lines are centered as a block one line height plus a cap height tall. Example:
        // summaryHeight 60, line height 20 and cap 12 give round(28 / 2) = 14 px of top offset.
        int infoY = summaryY + Math.round((summaryHeight - (WidgetPanel.getLineHeight() + textH)) / 2f);
        if (hasFont) {
            dw.drawGlyph(batch, IconFont.TRIGGER, summaryX + UiDraw.scale(10) + glyphBox / 2f, infoY + textH / 2f, glyphBox, UiDraw.iconColor);
        }
        String plainInfo = WidgetPanel.ellipsize(infoW, infoMessage);
        // The first line turns to the warning color when the event is disabled, matching the
        // disabled prefix.
        UiDraw.drawPlain(infoX, infoY, selected.enabled ? UiDraw.labelColor : UiDraw.warnColor, batch, plainInfo);
        infoY += WidgetPanel.getLineHeight();
        if (hasFont) {
            dw.drawGlyph(batch, IconFont.CONDITIONS, summaryX + UiDraw.scale(10) + glyphBox / 2f, infoY + textH / 2f, glyphBox, UiDraw.iconColor);
        }
        plainInfo = WidgetPanel.ellipsize(infoW, chainMessage);
        UiDraw.drawPlain(infoX, infoY, UiDraw.textColor,
                batch, plainInfo);
        // The tooltip shows both lines untruncated.
        if (dw.isHovered(0, "summary")) {
            dw.setTooltip(0, "summary", infoMessage + "\n" + chainMessage);
        }

        // ===== FIXED TAB CARDS =====
        int tabCount = TAB_KEYS.length;
        int tabGap = UiDraw.scale(6);
        int tabW = Layout.solveLinearDivide(tabCount, 1, tabGap, contentWidth, tabCount);
        for (int i = 0; i < tabCount; i++) {
            int tabPosX = MathUtil.stepOffset(tabW, tabGap, i, contentLeft);
            // Only the conditions tab (index 2) and the options tab (index 3) show a count beneath
            // the label; the other tabs get null.
            String sub = i == 2 ? indexToString(selected.conditions.size()) : null;
            if (i == 3) {
                sub = indexToString(selected.options.size());
            }
            int tabTop = tabY;
            int tabRowH = tabHeight;
            String icon = TAB_ICONS[i];
            String tabLabel = LanguageManager.translate(TAB_KEYS[i]);
            boolean active = selectedTab == i;
            dw.drawToggleRow(batch, "tab", i, tabPosX, tabTop, tabW, tabRowH, icon, tabLabel, sub, active);
            dw.setTooltip(i, "tab", LanguageManager.translate(HELP_TAB_KEYS[i]));
        }

        // ===== ОБЛАСТЬ ВКЛАДКИ =====
        batch.flush();
        AppSupport.primaryStore.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        ParcelZipUtil.setScissor(contentLeft, UiDraw.screenHeight - contentTop - contentHeight, contentWidth, contentHeight);
        // Tells the widget panel the visible content bounds while the tab content is drawn.
        dw.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
        // Tab content starts scrollY above contentTop, so scrolling moves everything up inside the
        // scissor.
        int tabLimitY = contentTop - (int) scrollY;

        int contentLimitY;
        // Each branch returns or computes the bottom y of what it drew. Tab 0 and any out-of-range
        // selectedTab fall through to the text tab.
        switch (selectedTab) {
            case 1 -> contentLimitY = drawTriggerTab(batch, selected, tabLimitY);
            case 2 -> {
                // Режим AND/OR, список условий и их читаемая сводка.
                int secX = contentLeft, secW = contentWidth, rowH = getTitleHeight();

                // Conditions tab: an explanation paragraph, an ALL/ANY mode pair, the condition
                // list, an add button, the readable summary and a hint, each placed below the y
                // returned by the previous step.
                int ly = drawParagraph(secX, tabLimitY, secW, batch, LanguageManager.translate("eved_cond_explain"));
                WidgetPanel.drawFieldLabel(batch, LanguageManager.translate("eved_cond_mode"), secX, ly);
                ly = WidgetPanel.getRowHeight() + ly;
                // The two mode cells share the name "cond_mode": index 1 is ALL and index 0 is
                // ANY. The active cell follows conditionsAll, and the second cell starts modeW
                // plus scale(8) to the right.
                int modeW = MathUtil.split(8, secW, 2);
                dw.drawCell(batch, "cond_mode", 1, secX, ly, modeW, rowH,
                        LanguageManager.translate("eved_cond_mode_all"),
                        selected.conditionsAll, ACCENT);
                dw.setTooltip(1, "cond_mode", LanguageManager.translate("eved_help_cond_all"));
                dw.drawCell(batch, "cond_mode", 0, UiDraw.scale(8) + (secX + modeW), ly, modeW, rowH,
                        LanguageManager.translate("eved_cond_mode_any"),
                        !selected.conditionsAll, ACCENT);
                dw.setTooltip(0, "cond_mode", LanguageManager.translate("eved_help_cond_any"));
                ly += UiDraw.scale(18) + rowH;

                // -1 is passed as the list's index argument. The returned y is where the add
                // button goes.
                ly = drawConditionList(batch, selected.conditions, "cond",
                        -1, secX, ly, secW, selected.conditionsAll,
                        LanguageManager.translate("eved_cond_empty"));
                String add = LanguageManager.translate("eved_cond_add");
                // The add button is at least scale(190) wide, or wider if its label needs more
                // room.
                dw.drawHighlighted(-1, secX,
                        ly, Math.max(UiDraw.scale(190), dw.computeRowWidth(rowH, null, add)),
                        rowH, SAVE_COLOR, batch, "cond_add", add);
                ly = MathUtil.advance(18, rowH, ly);

                // The readable sentence is shown only for a non-empty list. It starts with the
                // "eved_cond_reads" text and a space, then the same conditions text used in the
                // summary.
                if (!selected.conditions.isEmpty()) {
                    StringBuilder summary = new StringBuilder();
                    MathUtil.appendKeyed("eved_cond_reads", " ", summary);
                    String text = summary.append(EventSummary.conditionsText(selected.conditions, selected.conditionsAll, context)).toString();
                    UiDraw.font.getData().setScale(1f, 1f);
                    com.badlogic.gdx.graphics.g2d.d_2 info = UiDraw.layout;
                    info.f(UiDraw.font, text, UiDraw.labelColor,
                            secW - UiDraw.scale(28), 8);
                    // The box is the wrapped text height plus 18 px of padding. The text is inset
                    // 16 px, clearing the 3 px accent stripe, and 9 px down.
                    int h = UiDraw.scale(18) + (int) info.e;
                    UiDraw.fillRect(batch, secX, ly, secW, h, UiDraw.panelColor);
                    UiDraw.fillRect(batch, secX, ly, UiDraw.scale(3), h, ACCENT);
                    UiDraw.font.draw(batch, info, secX + UiDraw.scale(16), ly + UiDraw.scale(9));
                    ly += h + UiDraw.scale(12);
                }
                UiDraw.font.getData().setScale(1f, 1f);
                com.badlogic.gdx.graphics.g2d.d_2 hint = UiDraw.layout;
                hint.f(UiDraw.font, LanguageManager.translate("eved_cond_hint"), UiDraw.textColor, secW, 8);
                UiDraw.font.draw(batch, hint, secX, ly);
                // The tab ends after the hint plus a 20 px gap.
                contentLimitY = MathUtil.advance(20, (int) hint.e, ly);
            }
            case 3 -> contentLimitY = drawOptionsTab(batch, selected, tabLimitY);
            case 4 -> {
                // Проверка: проходят ли условия события и какие варианты видны.
                int secX = contentLeft, secW = contentWidth;
                int rowH = getTitleHeight();
                // The event's conditions are tested with null as the state argument. An option
                // counts as visible when its visibleIf list passes with true as the mode flag.
                boolean topOk = Condition.testAll(selected.conditions, null, selected.conditionsAll);
                ArrayList visibleOptions = new ArrayList();
                for (int i = 0; i < selected.options.size(); i++) {
                    if (Condition.testAll(selected.options.get(i).visibleIf, null, true)) {
                        visibleOptions.add(selected.options.get(i));
                    }
                }
                // A disabled event always shows the failure styling, with the "check_off" text
                // instead of fail.
                boolean ok = topOk && selected.enabled;
                int y2 = tabLimitY;
                int rowH0 = UiDraw.scale(46);
                int rowH1 = MathUtil.rowStep(22, getHeaderLineHeight(), rowH0);
                UiDraw.fillRect(batch, secX, y2, secW, rowH1,
                        ok ? UiDraw.passFill : UiDraw.failFill);
                UiDraw.fillRect(batch, secX, y2, UiDraw.scale(4), rowH1,
                        ok ? UiDraw.passColor : UiDraw.errorColor);
                int tx = secX + UiDraw.scale(16);
                if (dw.hasFont()) {
                    int gS = MathUtil.clampSize(16, rowH1, UiDraw.scale(24));
                    dw.drawGlyph(batch, ok ? IconFont.CHECK : IconFont.ERROR, tx + gS / 2f, y2 + rowH1 / 2f, gS,
                            ok ? UiDraw.passColor : UiDraw.errorColor);
                    tx = MathUtil.advance(12, gS, tx);
                }
                String status = !selected.enabled
                        ? LanguageManager.translate("eved_check_off")
                        : LanguageManager.translate(ok ? "eved_check_pass" : "eved_check_fail");
                UiDraw.captionFont.getData().setScale(1f, 1f);
                // The status is truncated to the width right of the glyph, less 12 px.
                status = UiDraw.truncate(UiDraw.captionFont, status,
                        MathUtil.clampMax(12, secX + secW, tx), "…");
                UiDraw.drawSmall(tx, UiDraw.verticalCenter(UiDraw.captionFont, y2, rowH1), UiDraw.labelColor, batch, status);
                y2 = MathUtil.advance(10, rowH1, y2);

                UiDraw.font.getData().setScale(1f, 1f);
                com.badlogic.gdx.graphics.g2d.d_2 expl = UiDraw.layout;
                expl.f(UiDraw.font, LanguageManager.translate("eved_check_hint"), UiDraw.textColor, secW, 8);
                UiDraw.font.draw(batch, expl, secX, y2);
                y2 = MathUtil.advance(12, (int) expl.e, y2);

                // Кнопки «выполнить условия» и «сбросить» для тестового состояния.
                int smallW = dw.computeRowWidth(rowH, IconFont.RESET, LanguageManager.translate("eved_check_reset"));
                int bigW = dw.computeRowWidth(rowH, IconFont.SATISFY, LanguageManager.translate("eved_check_satisfy"));
                dw.drawSelectable(0, secX, y2, bigW, rowH, ACCENT, batch, "check_satisfy",
                        IconFont.SATISFY, LanguageManager.translate("eved_check_satisfy"), true);
                dw.setTooltip(0, "check_satisfy", LanguageManager.translate("eved_help_check_satisfy"));
                dw.drawSelectable(0, secX + bigW + UiDraw.scale(8), y2, smallW, rowH, BTN, batch,
                        "check_reset", IconFont.RESET, LanguageManager.translate("eved_check_reset"), true);
                dw.setTooltip(0, "check_reset", LanguageManager.translate("eved_help_check_reset"));
                y2 += rowH;

                y2 += UiDraw.scale(22);
                ArrayList vars = collectReferencedVars(selected);
                // drawSectionHeader returns its own height, which is added to y2.
                y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_world"));

                if (vars.isEmpty()) {
                    UiDraw.drawPlain(secX, y2, UiDraw.textColor, batch,
                            MathUtil.styledText(UiDraw.font, 1f, 1f,
                                    "eved_check_no_vars"));
                    y2 = MathUtil.advance(8, WidgetPanel.getLineHeight(), y2);
                }

                // The label column takes 55% of the width, and the value column takes the rest.
                int labelW = (int) (secW * 0.55F);
                for (int i = 0; i < vars.size(); i++) {
                    String key = (String) vars.get(i);
                    VariableRegistry.VariableDef def = VariableRegistry.lookup(key);
                    // Variables without a registry entry are skipped, but the row stripe still
                    // alternates on the list index i, so a skipped entry can leave two adjacent
                    // rows the same shade.
                    if (def == null) {
                        continue;
                    }
                    UiDraw.fillRect(batch, secX, y2, labelW, rowH, i % 2 == 0 ? UiDraw.evenRow : UiDraw.oddRow);
                    UiDraw.font.getData().setScale(1f, 1f);
                    String lbl = WidgetPanel.ellipsize(labelW - UiDraw.scale(20), def.label());
                    UiDraw.drawPlain(secX + UiDraw.scale(10), UiDraw.verticalCenter(UiDraw.font, y2, rowH), UiDraw.labelColor, batch, lbl);

                    String val;
                    // Numbers are formatted by the definition from checkState's float. Strings
                    // show the translated empty text when blank. The "government" key is mapped
                    // through governmentName and the "tag" key through resolveAlias.
                    if (!def.isString()) {
                        val = def.format(checkState.getFloat(key));
                    } else {
                        val = checkState.getString(key);
                        if (val.isEmpty()) {
                            val = LanguageManager.translate("eved_empty");
                        } else if ("government".equals(key)) {
                            val = EffectType.governmentName(val);
                        } else if ("tag".equals(key)) {
                            val = resolveAlias(val);
                        }
                    }
                    dw.drawPlainRow(i, secX + labelW, y2,
                            secW - labelW, rowH, batch, "check_var", val, false);
                    y2 = MathUtil.advance(4, rowH, y2);
                }

                // For each event this one can fire, the row is marked by whether checkState has
                // its id toggled.
                ArrayList fired = collectFiredEvents(selected);
                if (!fired.isEmpty()) {
                    y2 += UiDraw.scale(12);
                    y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_history"));
                    for (int i = 0; i < fired.size(); i++) {
                        String id = (String) fired.get(i);
                        boolean did = checkState.isToggled(id);
                        String labelOfId = formatEventLabel(id);
                        dw.drawRow(i, secX, y2, secW, rowH, batch, "check_fired", labelOfId, did);
                        y2 = MathUtil.advance(4, rowH, y2);
                    }
                }

                // The event's own conditions are followed by one section for each option that has
                // a non-empty visibleIf list, titled with the 1-based option number.
                y2 += UiDraw.scale(22);
                y2 = drawConditions(batch, LanguageManager.translate("eved_tab_conditions"), selected.conditions, selected.conditionsAll, secX, y2, secW);

                for (int i = 0; i < selected.options.size(); i++) {
                    EventOption option = selected.options.get(i);
                    if (!option.visibleIf.isEmpty()) {
                        y2 = drawConditions(batch,
                                LanguageManager.format("eved_opt_n", indexToString(i + 1)) + " — " + LanguageManager.translate("eved_opt_visible_if"),
                                option.visibleIf, true, secX, y2, secW);
                    }
                }

                y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_visible_options"));
                UiDraw.font.getData().setScale(1f, 1f);

                // When no option is visible, a single warning line is drawn. Otherwise every
                // option is listed, and hidden ones are muted with the check icon off.
                if (visibleOptions.isEmpty()) {
                    UiDraw.drawPlain(secX, y2, UiDraw.warnColor, batch,
                            LanguageManager.translate("eved_check_no_options"));
                    y2 = MathUtil.advance(6, WidgetPanel.getLineHeight(), y2);
                } else {
                    for (int i = 0; i < selected.options.size(); i++) {
                        EventOption option = selected.options.get(i);
                        boolean show = visibleOptions.contains(option);
                        // Option text is taken in the editing language and falls back to the
                        // default text when null or empty. If it is still empty, only the option
                        // number is shown.
                        String optionText = option.text.getRaw(language);
                        if (optionText == null || optionText.isEmpty()) {
                            optionText = option.text.get();
                        }
                        Color textColour = show ? UiDraw.labelColor : UiDraw.mutedColor;
                        int xx = drawCheckIcon(batch, show, secX + UiDraw.scale(6), y2, textColour);
                        UiDraw.drawPlain(xx, y2, textColour, batch,
                                LanguageManager.format("eved_opt_n", String.valueOf(i + 1))
                                        + (optionText == null || optionText.isEmpty() ? "" : ":  " + optionText));
                        y2 = MathUtil.advance(4, WidgetPanel.getLineHeight(), y2);
                    }
                }
                // 24 px of padding at the bottom so the last row is not flush with the clip edge.
                contentLimitY = y2 + UiDraw.scale(24);
            }
            default -> contentLimitY = drawTextTab(batch, selected, tabLimitY);
        }

        // The batch is flushed while the scissor is still on so the tab draws stay clipped. The
        // clip offset is reset and the scissor is turned off.
        dw.clipOffset = 0;
        batch.flush();
        AppSupport.primaryStore.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        // Because tabLimitY already includes -scrollY, the difference is the full content height,
        // independent of scroll. Example: 1500 px of content in a 700 px area gives a maxScrollY
        // of 800.
        int rightRailContentHeight = contentLimitY - tabLimitY;
        maxScrollY = Math.max(0, rightRailContentHeight - contentHeight);
        // The clamp takes effect from the next frame, since this frame already drew with the old
        // scrollY. This matters when switching to a shorter tab.
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // The scrollbar sits scale(6) right of the content area and spans its height.
        drawScrollBar(scrollY, maxScrollY, this.contentLeft + this.contentWidth + UiDraw.scale(6),
                this.contentTop, this.contentHeight, rightRailContentHeight, batch);
    }

}
