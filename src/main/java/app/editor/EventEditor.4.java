/*
 * Draws two editor pages for an event, scenario text and looks and then trigger rules, and
 * prepares the screen when it is shown. Both draw methods take a starting y and return the y below
 * their last widget, so the caller can stack pages and measure scrolling. The scenario page keeps
 * per-language translation counts in bounds2 and recomputes them only when the document revision
 * or the edited language changes. Widgets are registered on the shared WidgetPanel by string ids
 * and indices, and the icon font is loaded lazily in e() and released in dispose().
 */
package app.editor;

import android.content.res.AssetManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import app.core.AppSupport;
import app.core.StringUtil;
import app.draw.CountryFlagManager;
import app.editor2.IconFont;
import app.editor2.IconFontData;
import app.editor2.TextInputDialog;
import app.editor2.WidgetPanel;
import app.util.MathUtil;
import events.Event;
import events.EventLayout;
import events.EventStore;
import events.EventTranslations;
import events.EventTrigger;
import events.VariableRegistry;
import events.VariableStore;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class EventEditor extends x.n_2 {

    /**
     * Holds the same Color object as Theme.ACCENT, not a copy, so changing either one changes
     * both; buttonColor shares Theme.SURFACE in the same way.
     */
    public static final Color HIGHLIGHT_COLOR = Theme.ACCENT;

    public static final Color buttonColor = Theme.SURFACE;
    /**
     * Fallback accent for parseHexColor when the event's accentColor cannot be used.
     */
    public static final Color defaultAccentColor = new Color(0.55F, 0.42F, 0.22F, 1.0F);

    /** Label keys of the trigger scopes, in the order of {@link EventTrigger#SCOPES}. */
    public static final String[] SCOPE_LABELS;

    /** Help text keys of the trigger scopes, in the order of {@link EventTrigger#SCOPES}. */
    public static final String[] SCOPE_HELP_KEYS;

    public int screenWidth;
    public int screenHeight;
    public int headerHeight;
    public int listAreaWidth;
    public int footerHeight;
    public int contentTop;
    public int contentHeight;
    public int scrollY;
    public int contentLeft;
    public int contentWidth;
    public EditorPrefs importSource;
    public int maxScrollY;
    public int listScrollY;

    /**
     * The event document being edited; countTranslated and layoutFor read from it rather than from
     * the single event passed to the draw methods.
     */
    public EventStore document = new EventStore();

    /**
     * Compared with activeCell to decide whether the cached translation counts in bounds2 are
     * stale, so any edit that changes translations needs to change this value.
     */
    public int revision;

    /** Language whose title and description are being edited. */
    public String language;
    /**
     * Made the active VariableRegistry store each time e() runs, but initialized only on the first
     * run.
     */
    public final VariableStore checkState;
    /** Whether {@link #checkState} has been initialized. */
    public boolean dragging;

    /**
     * Shared with the widget panel in e(); dispose() frees only its BitmapFont.
     */
    public final IconFont fonts;
    public final WidgetPanel widgets;
    public final TextInputDialog labelRenderer;
    public final Color backdropColor;
    public int cachedStateVersion;

    /** Cached translation coverage counts for {@link #language}. */
    public int[] bounds2;
    /** Revision and language that {@link #bounds2} was computed for. */
    public int activeCell;
    public String cachedLang;
    public final EditorPrefs layoutConfig;

    // ------------------------------------------------------------------ scenario editor

    public final int drawScenarioEditor(com.badlogic.gdx.graphics.g2d.k_2 batch, Event event, int y0) {
        // Both draw methods lay out against contentLeft and contentWidth, so those fields must be
        // set before drawing.
        final int left = contentLeft, w = contentWidth;
        final int bh = getTitleHeight(), gap = Theme.dp(10), gapBig = Theme.dp(24);
        int y = y0;

        // ---- Language of the text ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_text"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_language"), left, y);
        y += WidgetPanel.labelHeight();
        final String[] tl = GameSettings.LANGUAGES;
        final int rowH = MathUtil.rowHeight(12, WidgetPanel.lineHeight(), Theme.dp(28));
        int iconSize = Layout.boxSize(2, WidgetPanel.lineHeight(), Theme.dp(14), Theme.dp(10));
        int cellW = 0;
        // Every language cell gets the width of the widest name, so the grid stays even; the loop
        // assumes GameSettings.LANGUAGES has at least 13 entries.
        for (int i = 0; i < 13; i++) cellW = Math.max(cellW, WidgetPanel.textWidth(tl[i]));
        cellW = cellW + iconSize + Theme.dp(28);
        int x = left;
        for (int i = 0; i < 13; i++) {
            // A row wraps only when a cell would overflow and is not already first in its row, so
            // a cell wider than w still gets its own row instead of an endless wrap.
            if (x > left && x + cellW > left + w) {
                y = MathUtil.advance(6, rowH, y);
                x = left;
            }
            // A language counts as translated when either the title or the description has a raw
            // entry for it.
            boolean translated = event.title.getRaw(tl[i]) != null || event.description.getRaw(tl[i]) != null;
            boolean active = tl[i].equals(language);
            // A translated language gets an empty button label because its name and mark are drawn
            // by hand below, next to each other.
            widgets.toggleButton(batch, "lang", i, x, y, cellW, rowH, translated ? "" : tl[i], active, HIGHLIGHT_COLOR);
            if (translated) {
                Color fg = active ? Theme.textOn(HIGHLIGHT_COLOR) : Theme.TEXT;
                // Centers name plus gap plus icon inside the cell: with cellW 100, cw 40, a 4px
                // gap and iconSize 20, ix is x + 18, the icon is centered at x + 72 and ends at x
                // + 82.
                int cw = WidgetPanel.textWidth(tl[i]), ix = x + (cellW - (Theme.dp(4) + cw + iconSize)) / 2;
                Theme.drawText(ix, Theme.textY(Theme.font, y, rowH), fg, batch, tl[i]);
                // With no icons available a bullet character stands in for the check mark at the
                // same position.
                if (widgets.hasIcons()) widgets.drawIcon(batch, IconFont.CHECK, Theme.dp(4) + (ix + cw) + iconSize / 2.0F, y + rowH / 2.0F, iconSize, active ? fg : Theme.SUCCESS);
                else Theme.drawText(Theme.dp(4) + (ix + cw), Theme.textY(Theme.font, y, rowH), fg, batch, "\u2022");
            }
            x = MathUtil.advance(6, cellW, x);
        }
        y += rowH + Theme.dp(8);

        // ---- Translation machinery ----
        if (activeCell != revision || !language.equals(cachedLang)) {
            bounds2 = EventTranslations.countTranslated(document, language);
            activeCell = revision;
            cachedLang = language;
        }
        int[] chars = bounds2;
        String trFile = LanguageManager.translate("eved_tr_file");
        // The file button is capped at half the width so the coverage text always keeps the rest,
        // less a 12dp gap.
        final int xlsBtnWidth = Math.min(widgets.buttonWidth(bh, IconFont.FILE, trFile), w / 2);
        widgets.iconButton(0, left + w - xlsBtnWidth, y, xlsBtnWidth, bh, buttonColor, batch, "translate_file", IconFont.FILE, trFile, true);
        widgets.setHelp(0, "translate_file", LanguageManager.translate("eved_help_translate"));
        Theme.font.getData().K(1.0F, 1.0F);
        String trText = LanguageManager.format("eved_tr_coverage", language, formatIndex(chars[0]), formatIndex(chars[1]));
        trText = WidgetPanel.ellipsize(w - xlsBtnWidth - Theme.dp(12), trText);
        // The coverage line turns to the success color once the first count reaches the second.
        Theme.drawText(left, Theme.textY(Theme.font, y, bh), chars[0] >= chars[1] ? Theme.SUCCESS : Theme.TEXT_DIM, batch, trText);

        // ---- Fields of the active language ----
        y = MathUtil.advance(4, bh + gap, y);
        StringBuilder titleLabel = new StringBuilder();
        MathUtil.appendText("eved_title_field", "  [", titleLabel);
        WidgetPanel.label(batch, StringUtil.concat(language, "]", titleLabel), left, y);
        y += WidgetPanel.labelHeight();
        String titleRaw = event.title.getRaw(language);
        // When the language has no title, the placeholder text is shown and the last flag is true
        // exactly in that case.
        widgets.textField(0, left, y, w, bh, batch, "edit_title",
                titleRaw != null ? titleRaw : LanguageManager.translate("eved_empty"),
                titleRaw == null);
        y += bh + gap;

        StringBuilder descLabel = new StringBuilder();
        MathUtil.appendText("eved_desc_field", "  [", descLabel);
        WidgetPanel.label(batch, StringUtil.concat(language, "]", descLabel), left, y);
        y += WidgetPanel.labelHeight();
        String descRaw = event.description.getRaw(language);
        Theme.font.getData().K(1.0F, 1.0F);
        // Theme.textLayout is one shared object reused for the description, the id hint and the
        // trigger hint, so each use lays it out again just before drawing it.
        com.badlogic.gdx.graphics.g2d.d_2 dl = Theme.textLayout;
        dl.f(Theme.font, descRaw != null ? descRaw : LanguageManager.translate("eved_empty"),
                descRaw != null ? Theme.TEXT : Theme.TEXT_DIM, w - Theme.dp(20), 8);
        // The description box height comes from the laid-out text through Layout.clampExtent with
        // the 96dp and 260dp limits, so long text does not grow the box without bound.
        int descFieldHeight = Layout.clampExtent(20, (int) dl.e, Theme.dp(260), Theme.dp(96));
        // The description is not a textField: a hit area, fill, border and wrapped text are drawn
        // by hand, and the fill switches to the focused surface while "edit_desc" has focus.
        widgets.hitArea(0, "edit_desc", 0, left, y, w, descFieldHeight);
        Theme.fillRect(batch, left, y, w, descFieldHeight, widgets.isFocused(0, "edit_desc") ? Theme.SURFACE_FOCUSED : Theme.SURFACE);
        Theme.strokeRect(batch, left, y, w, descFieldHeight, Theme.BORDER);
        Theme.font.draw(batch, dl, left + Theme.dp(10), y + Theme.dp(10));
        y += descFieldHeight + gapBig;

        // ---- Illustrations ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_images"));
        int imageY = y;
        int imageGap = Theme.dp(28);
        // Side-by-side image fields from 760dp up; each column starts at imageY and y continues
        // below the taller one.
        if (w >= Theme.dp(760)) {
            int halfW = (w - imageGap) / 2;
            int rightY = drawImageField(batch, event, 0, LanguageManager.translate("eved_image"), left, imageY, halfW, bh);
            int leftY = drawImageField(batch, event, 1, LanguageManager.translate("eved_image2"), left + halfW + imageGap, imageY, halfW, bh);
            y = Math.max(rightY, leftY);
        } else {
            y = drawImageField(batch, event, 0, LanguageManager.translate("eved_image"), left, imageY, w, bh);
            // Narrow layout stacks the second image field under the first, one gap apart.
            y = drawImageField(batch, event, 1, LanguageManager.translate("eved_image2"), left, y + gap, w, bh);
        }
        y += gapBig;

        // ---- Look ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_look"));
        int cy = y;
        // Below 700dp the Look and Service sections use one full-width column and place their
        // second item under the first; colW set here is reused by the Service section.
        boolean narrow = w < Theme.dp(700);
        int colGap = Theme.dp(28);
        int colW = narrow ? w : (w - colGap) / 2;
        WidgetPanel.label(batch, LanguageManager.translate("eved_accent"), left, cy);
        cy += WidgetPanel.labelHeight();
        int swatchW = Math.max(Theme.dp(56), bh * 2);
        // An accentColor that parseHexColor cannot use falls back to defaultAccentColor.
        final Color currentAccent = parseHexColor(event.accentColor, defaultAccentColor);
        Theme.fillRect(batch, left, cy, swatchW, bh, currentAccent);
        Theme.strokeRect(batch, left, cy, swatchW, bh, Theme.BORDER);
        // The swatch and the change button register under the same "pick_accent" id, so tapping
        // either opens the same picker.
        widgets.hitArea(0, "pick_accent", 0, left, cy, swatchW, bh);
        String changeText = LanguageManager.translate("eved_change");
        int changeW = widgets.buttonWidth(bh, IconFont.PALETTE, changeText);
        widgets.iconButton(1, left + swatchW + Theme.dp(8), cy, changeW, bh, buttonColor, batch, "pick_accent", IconFont.PALETTE, changeText, true);
        int rightColX = narrow ? left : left + colW + colGap;
        // In the wide layout the layout picker sits at the section top in the right column; narrow
        // puts it below the accent row.
        int afterLookY = narrow ? cy + bh + gap : y;
        WidgetPanel.label(batch, LanguageManager.translate("eved_layout"), rightColX, afterLookY);
        afterLookY += WidgetPanel.labelHeight();
        EventLayout currentLayout = document.layoutFor(event);
        String layoutEditText = LanguageManager.translate("eved_layout_edit");
        // The edit button is capped at half the column, and the picker field takes what is left
        // minus an 8dp gap, right-aligned with it.
        int layoutEditW = Math.min(widgets.buttonWidth(bh, IconFont.EDIT, layoutEditText), colW / 2);
        int layoutPickW = colW - layoutEditW - Theme.dp(8);
        // A null layout shows the built-in label with the placeholder flag set.
        String layoutName = currentLayout != null ? currentLayout.name : LanguageManager.translate("eved_layout_builtin");
        widgets.textField(0, rightColX, afterLookY, layoutPickW, bh, batch, "pick_layout",
                layoutName, currentLayout == null);
        widgets.iconButton(0, rightColX + colW - layoutEditW, afterLookY, layoutEditW, bh, HIGHLIGHT_COLOR, batch, "edit_layout", IconFont.EDIT, layoutEditText, true);
        y = afterLookY + bh + gapBig;

        // ---- Service ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_service"));
        int serviceY = y;
        WidgetPanel.label(batch, LanguageManager.translate("eved_id"), left, y);
        y += WidgetPanel.labelHeight();
        widgets.textField(0, left, y, colW, bh, batch, "edit_id", event.id, false);
        widgets.setHelp(0, "edit_id", LanguageManager.translate("eved_help_id"));
        y += bh;
        Theme.font.getData().K(1.0F, 1.0F);
        dl.f(Theme.font, LanguageManager.translate("eved_id_hint"), Theme.TEXT_DIM, colW, 8);
        Theme.font.draw(batch, dl, left, y + Theme.dp(6));
        y += Theme.dp(6) + (int) dl.e;

        // The comment takes the second column when there is room, else goes below the id hint.
        int commentX = narrow ? left : left + colW + colGap;
        // In the narrow layout the comment needs y after the id hint, so it must come after that
        // hint is measured.
        int commentY = narrow ? y + gap : serviceY;
        WidgetPanel.label(batch, LanguageManager.translate("eved_comment"), commentX, commentY);
        String comment = event.comment;
        // Null and empty comments both show the placeholder.
        boolean commentEmpty = comment == null || comment.isEmpty();
        int commentRowY = commentY + WidgetPanel.labelHeight();
        widgets.textField(0, commentX, commentRowY, colW, bh, batch, "edit_comment",
                commentEmpty ? LanguageManager.translate("eved_empty") : event.comment,
                commentEmpty);
        // Continues below whichever column ends lower, the id with its hint or the comment field.
        y = Math.max(y, commentY + WidgetPanel.labelHeight() + bh);
        y += gapBig;
        return y;
    }

    // ------------------------------------------------------------------ trigger editor

    public final int drawTriggerEditor(com.badlogic.gdx.graphics.g2d.k_2 batch, Event event, int y0) {
        final int left = contentLeft, w = contentWidth;
        final int bh = getTitleHeight(), gap = Theme.dp(10), gapBig = Theme.dp(24);
        final int halfW = (w - gapBig) / 2;
        EventTrigger trigger = event.trigger;
        // Trigger widgets use halfW columns separated by gapBig throughout, matching the labels
        // drawn above them.
        int y = drawHeader(left, y0, w, batch, LanguageManager.translate("eved_trg_explain"));

        // ---- Scope: what the tags mean ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_trg_scope"));
        int scopeY = y;
        int scopeW = MathUtil.columnWidth(18, w, 4);
        for (int i = 0; i < EventTrigger.SCOPES.length; i++) {
            int bx = Layout.gridX(6, scopeW, i, left);
            String label = LanguageManager.translate(SCOPE_LABELS[i]);
            // Compares SCOPES[i] with trigger.scope, so a null scope leaves every button inactive;
            // SCOPE_LABELS and SCOPE_HELP_KEYS must be at least as long as SCOPES.
            boolean active = EventTrigger.SCOPES[i].equals(trigger.scope);
            widgets.toggleButton(batch, "trg_scope", i, bx, scopeY, scopeW, bh, label, active, HIGHLIGHT_COLOR);
            widgets.setHelp(i, "trg_scope", LanguageManager.translate(SCOPE_HELP_KEYS[i]));
        }
        y = MathUtil.advance(14, bh, scopeY);

        // ---- Tag lists; the include list exists only for the TAGS scope ----
        int chipH = MathUtil.rowHeight(12, WidgetPanel.lineHeight(), Theme.dp(28));
        String addTag = LanguageManager.translate("eved_trg_add_country");
        // Both add buttons share this width, never under 150dp.
        int addTagW = Math.max(Theme.dp(150), widgets.buttonWidth(chipH, null, addTag));
        // The include list and its add button appear only for the "TAGS" scope; the exclude list
        // below is always drawn, so its y depends on the scope.
        if ("TAGS".equals(trigger.scope)) {
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_tags"), left, y);
            y += WidgetPanel.labelHeight();
            int afterList = drawOptionList(batch, trigger.countryTags, "trg_tag", left, y, w);
            // The include add button uses the highlight color and the exclude add button the plain
            // button color.
            widgets.button(0, left, afterList, addTagW, chipH, HIGHLIGHT_COLOR, batch, "trg_tag_add", addTag);
            y = MathUtil.advance(14, chipH, afterList);
        }
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_exclude"), left, y);
        y += WidgetPanel.labelHeight();
        int afterList = drawOptionList(batch, trigger.excludeTags, "trg_excl", left, y, w);
        widgets.button(0, left, afterList, addTagW, chipH, buttonColor, batch, "trg_excl_add", addTag);
        y = afterList + chipH + gapBig;

        // ---- When can it happen (year / day window) ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_when"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_years"), left, y);
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_days"), left + halfW + gapBig, y);
        y += WidgetPanel.labelHeight();
        drawRangeField(batch, "trg_year_from", "trg_year_to", left, y, halfW, bh, trigger.startYear, trigger.endYear);
        drawRangeField(batch, "trg_day_from", "trg_day_to", left + halfW + gapBig, y, halfW, bh, trigger.startDay, trigger.endDay);
        y += bh + gapBig;

        // ---- How often / how likely ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_how_often"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_interval"), left, y);
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_chance"), left + halfW + gapBig, y);
        y += WidgetPanel.labelHeight();
        widgets.textField(0, left, y, halfW, bh, batch, "trg_interval",
                LanguageManager.format("eved_days_n", formatIndex(trigger.checkIntervalDays)),
                false);
        widgets.setHelp(0, "trg_interval", LanguageManager.translate("eved_help_trg_interval"));
        widgets.textField(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_chance",
                formatNumber(trigger.chancePercent) + "%", false);
        widgets.setHelp(0, "trg_chance", LanguageManager.translate("eved_help_trg_chance"));
        y += bh + gap;
        widgets.checkbox(0, left, y, halfW, bh, batch, "trg_repeatable",
                LanguageManager.translate("eved_trg_repeatable"), trigger.repeatable);
        widgets.setHelp(0, "trg_repeatable", LanguageManager.translate("eved_help_trg_repeatable"));
        widgets.checkbox(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_global_once",
                LanguageManager.translate("eved_trg_global_once"), trigger.globalOnce);
        widgets.setHelp(0, "trg_global_once", LanguageManager.translate("eved_help_trg_global_once"));
        y += bh + gap;
        // Cooldown and max-fires rows exist only for repeatable triggers, which shifts everything
        // below them.
        if (trigger.repeatable) {
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_cooldown"), left, y);
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_max_fires"), left + halfW + gapBig, y);
            y += WidgetPanel.labelHeight();
            widgets.textField(0, left, y, halfW, bh, batch, "trg_cooldown",
                    LanguageManager.format("eved_days_n", formatIndex(trigger.cooldownDays)),
                    false);
            widgets.textField(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_max_fires",
                    trigger.maxFires == 0 ? LanguageManager.translate("eved_unlimited") : String.valueOf(trigger.maxFires),
                    trigger.maxFires == 0);
            y += bh + gap;
        }
        Theme.font.getData().K(1.0F, 1.0F);
        com.badlogic.gdx.graphics.g2d.d_2 hint = Theme.textLayout;
        hint.f(Theme.font, LanguageManager.translate("eved_trg_hint"), Theme.TEXT_DIM, w, 8);
        Theme.font.draw(batch, hint, left, y + Theme.dp(2));
        y += (int) hint.e + gapBig;

        // ---- How it shows ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_display"));
        widgets.checkbox(0, left, y, halfW, bh, batch, "trg_pause",
                LanguageManager.translate("eved_trg_pause"), trigger.pauseGame);
        widgets.setHelp(0, "trg_pause", LanguageManager.translate("eved_help_trg_pause"));
        widgets.checkbox(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_silent",
                LanguageManager.translate("eved_trg_silent"), trigger.silent);
        widgets.setHelp(0, "trg_silent", LanguageManager.translate("eved_help_trg_silent"));
        y += bh + gapBig;
        return y;
    }

    @Override
    public final void dispose() {
        IconFont iconFont = fonts;
        BitmapFont font = iconFont.font;
        if (font != null) {
            font.dispose();
            iconFont.font = null;
        }
    }

    @Override
    public final void e() {
        // Load the icon font once.
        IconFont iconFont = fonts;
        // The font is generated only while the field is null, so repeated calls to e() reuse it
        // until dispose() runs.
        if (iconFont.font == null) {
            com.badlogic.gdx.graphics.g2d.freetype.b_2 generator = null;
            try {
                com.badlogic.gdx.backends.android.t_2 files = AppSupport.files;
                AssetManager assets = files.c;
                com.badlogic.gdx.backends.android.g_2 file = new com.badlogic.gdx.backends.android.g_2(assets,
                        "MaterialIcons-Regular.ttf", x.d_2.a_2.Internal);
                // Generation happens only when file.i() returns true; otherwise the font stays
                // null without any log entry.
                if (file.i()) {
                    generator = new com.badlogic.gdx.graphics.g2d.freetype.b_2(file);
                    com.badlogic.gdx.graphics.g2d.freetype.b_2.b_3 parameter = new com.badlogic.gdx.graphics.g2d.freetype.b_2.b_3();
                    parameter.h = IconFont.GLYPHS;
                    // Scaled by screen density with a floor of 8: density 2 gives 56, while
                    // density 0.25 gives 7 and is raised to 8; the same value is stored in
                    // iconFont.size.
                    parameter.a = Math.max(8, Math.round(Theme.density * 28.0F));
                    parameter.b = Color.WHITE;
                    parameter.l = 2;
                    parameter.m = 2;
                    parameter.j = true;
                    iconFont.font = generator.D(parameter, new IconFontData());
                    iconFont.size = parameter.a;
                }
            } catch (Exception e) {
                AppSupport.app.i("EditorGlyphs", "Icon font unavailable: " + e.getMessage());
                iconFont.font = null;
            } finally {
                // The generator is always disposed, whether or not generation succeeded, while the
                // generated font is kept.
                if (generator != null) {
                    generator.dispose();
                }
            }
        }
        // Runs on every call, even when the font is null, so the panel always holds the current
        // IconFont.
        widgets.iconFont = fonts;
        computeLayout();
        // A new input handler bound to this editor replaces the current one each time the screen
        // is shown.
        AppSupport.input.setInputProcessor(new EditorInputHandler(this));
        // The dragging flag guards a one-time initialize(), so the variable store keeps its values
        // across later calls.
        if (!dragging) {
            checkState.initialize();
            dragging = true;
        }
        VariableRegistry.current = checkState;
        try {
            // A failure to load flags is logged and does not stop the screen from opening.
            CountryFlagManager.getInstance().load(layoutConfig.basePath + "flags");
        } catch (Exception e) {
            AppSupport.app.j("EventsEditorScreen", "Failed to load scenario flags", e);
        }
    }
}
