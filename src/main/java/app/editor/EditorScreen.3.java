/*
 * Draws the event editor's option list and its header strip. Each option gets a header row with a
 * summary, an effects line, and move and delete buttons. An expanded option also gets a body with
 * its text, tooltip, weight, an effects table, visibility conditions and add buttons. Every
 * interactive element is registered with the shared WidgetPanel under a string key plus an integer
 * index, so that pair identifies it for hover and tooltips. Both drawing methods take a starting y
 * and return the y just below what they drew, so calls stack vertically. drawOptions also writes
 * the effect-table column geometry into instance fields as it lays out each expanded option.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import app.editor2.IconFont;
import app.editor2.TextInputDialog;
import app.editor2.UiRegion;
import app.editor2.WidgetPanel;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventOption;
import events.EventSummary;
import app.core.Align;
import ru.nortarex.david.cgs.game.LanguageManager;
import screens.BaseScreen;
import util.MathUtil;

import java.util.ArrayList;

public final class EditorScreen extends BaseScreen
{

    public static final Color HIGHLIGHT_COLOR = UiDraw.accentColor;

    public static final Color DISABLED_COLOR = UiDraw.deleteButtonColor;

    public static final Color buttonColor = UiDraw.defaultButtonColor;

    public final UiRegion bounds;

    public boolean canScroll;

    public int cursor;

    public final TextInputDialog labelRenderer;

    public final WidgetPanel widgets;

    public int contentLeft;

    public int contentWidth;

    public int viewHeight;

    public final EffectTextResolver effectContext;

    public int effectColumnX;

    public int effectColumnWidth;

    public int amountColumnX;

    public int effectRowOffset;

    public int argColumnX;

    public int argColumnWidth;

    public int hoverColumn;

    public int dragStartY2;

    public int delX;

    public int delWidth;

    public int conditionRow;
    public int layoutIndex;

    public String language;

    public int rowTop;

    public int editHeight;

    public int buttonWidth2;
    public static final Color SAVE_COLOR = UiDraw.addButtonColor;

    public int cachedEventCount;
    public int cachedStateVersion;
    public int activeCell;

    public final ArrayList actionRows;
    public int lastWidth;
    public int dragIndex2;
    public int areaX;
    public int hoverIndex;

    /**
     * Resets the body font scale to 1 before measuring, so the header height comes from unscaled
     * glyphs. The label is shifted right past the icon slot only when the panel has an icon font.
     * Returns the y below the header plus a scaled 16 gap.
     */
    public final int drawHeader(int x, int y, int width, k_2 batch, String title) {
        UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
        boolean hasIcon = widgets.hasFont();
        // Clamps the icon size between scaled 14 and scaled 18 around the panel line height. For
        // example, a line height of 25 with identity scaling gives max(14, min(18, 25)) = 18.
        int iconSize = Math.max(UiDraw.scaled(14), Math.min(UiDraw.scaled(18), WidgetPanel.lineHeight()));
        int labelX = x + UiDraw.scaled(14) + (hasIcon ? UiDraw.scaled(10) + iconSize : 0);
        GlyphLayout label = UiDraw.layout;
        BitmapFont uiFont = UiDraw.bodyFont;
        Color highlightColor = UiDraw.secondaryTextColor;
        label.f(uiFont, title, highlightColor, MathUtil.remaining(14, x + width, labelX), 8);

        // The same height drives the panel fill and the 3-wide accent strip on the left edge, so
        // the two always line up.
        int headerHeight = UiDraw.scaled(20) + (int)label.e;
        UiDraw.fillRect(batch, x, y, width, headerHeight, UiDraw.panelColor);
        UiDraw.fillRect(batch, x, y, UiDraw.scaled(3), headerHeight, HIGHLIGHT_COLOR);

        if(hasIcon) {
            float iconCenterX = x + UiDraw.scaled(14) + iconSize / 2.0F;
            // The icon's vertical centre is the label's top offset (scaled 10) plus half the cap
            // height, which aligns it with the label drawn at y + scaled 10 below.
            float iconCenterY = y + UiDraw.scaled(10) + UiDraw.bodyFont.getCapHeight() / 2.0F;
            Color iconColor = UiDraw.iconColor;
            widgets.drawIcon(batch, IconFont.header, iconCenterX, iconCenterY, iconSize, iconColor);
        }

        UiDraw.bodyFont.draw(batch, label, (float)labelX, (float)(y + UiDraw.scaled(10)));
        return y + headerHeight + UiDraw.scaled(16);
    }

    /**
     * Returns the y below the trailing "add option" button. Only the option at cursor is expanded
     * unless canScroll is set, in which case every option is expanded.
     */
    public final int drawOptions(k_2 batch, Event event, int topY) {
        int x = this.contentLeft;
        int w = this.contentWidth;
        int rowH = getTitleHeight();
        int rowTallBasis = UiDraw.scaled(48);
        int lineHeight = getHeaderLineHeight();
        int rowTall = MathUtil.paddedAtLeast(18, WidgetPanel.lineHeight() + lineHeight, rowTallBasis);
        // Keeps cursor inside the list. With 3 options and cursor 5 it becomes 2; with no options
        // it becomes 0, through max(0, -1).
        if(cursor >= event.options.size()) {
            cursor = Math.max(0, event.options.size() - 1);
        }

        int y = topY;

        // Botón global expandir/colapsar todas.
        if(event.options.size() > 1) {
            String glabel = LanguageManager.get(canScroll ? "eved_opt_collapse" : "eved_opt_expand_all");
            String gico = canScroll ? IconFont.collapse : IconFont.expand;
            // The toggle is right-aligned by subtracting its measured width from the right edge,
            // and is registered at index 0 under "opt_expand_all".
            int gh = MathUtil.paddedAtLeast(12, WidgetPanel.lineHeight(), UiDraw.scaled(30));
            int gw = widgets.computeRowWidth(gh, gico, glabel);
            widgets.drawSelectable(0, x + w - gw, y, gw, gh, buttonColor, batch, "opt_expand_all", gico, glabel, true);
            y = MathUtil.advance(10, gh, y);
        }

        for(int i = 0; i < event.options.size(); ++i) {
            EventOption opt = event.options.get(i);

            boolean expanded = this.canScroll || i == this.cursor;


            boolean head = widgets.isHovered(i, "opt_head");
            // Cabecera: expand/collapse · texto · ↑ ↓ ✕.
            UiDraw.fillRect(batch, x, y, w, rowTall, expanded ? UiDraw.selectedRowColor : head ? UiDraw.hoverRowColor : UiDraw.panelColor);
            UiDraw.strokeRect(x, y, w, rowTall, 1, UiDraw.borderColor, batch);
            if(expanded) {
                UiDraw.fillRect(batch, x, y, UiDraw.scaled(4), rowTall, UiDraw.accentBarColor);
            }
            // Registers the whole header as a hover region keyed by the option index, which the
            // tooltip at the end of the header uses.
            widgets.addRegion(i, "opt_head", 0, x, y, w, rowTall);

            int btn = MathUtil.paddedAtMost(4, rowH, UiDraw.scaled(30));
            int by = Align.center(rowTall, btn, 2, y);
            int rightEdge = x + w;
            // bx is the left edge of the three-button cluster. Both text lines are cut to bx - cx
            // - scaled 8, so they never run under the buttons.
            int bx = LayoutMath.subtractProduct(8, 3, rightEdge - btn * 3);

            int cx = UiDraw.scaled(14) + x;
            if(widgets.hasFont()) {
                int sz = MathUtil.insetAtMost(16, rowTall, UiDraw.scaled(22));
                String ic = expanded ? IconFont.collapse : IconFont.expand;
                widgets.drawIcon(batch, ic, (float)cx + (float)sz / 2.0F, (float)y + (float)rowTall / 2.0F, sz, UiDraw.optionIconColor);
                cx = MathUtil.advance(10, sz, cx);
            }

            // Uses the raw text for the editing language and falls back to opt.text.get() when it
            // is null or empty.
            String atext = opt.text.getRaw(this.language);
            if(atext == null || atext.isEmpty()) {
                atext = opt.text.get();
            }

            // The option number is shown 1-based. For example, option index 1 with text "Accept"
            // becomes the "eved_opt_n" string formatted with "2", followed by "  ·  Accept".
            String summary = LanguageManager.format("eved_opt_n", indexToString(i + 1)) + ( atext != null && !atext.isEmpty() ? "  ·  " + atext : "" );
            float capH = UiDraw.bodyFont != null ? UiDraw.bodyFont.getCapHeight() : (float)UiDraw.scaled(7);
            float rowC = (float)rowTall;
            int gap = UiDraw.scaled(2);
            int lh1 = getHeaderLineHeight();
            // Centres the two-line block vertically in the row. For example, with rowTall 48, lh1
            // 20, gap 2 and capH 10, blockH is 32 and textTopY is y + 8.
            float blockH = (float)lh1 + (float)gap + capH;
            int textTopY = y + Math.round((rowC - blockH) / 2.0F);
            UiDraw.headingFont.getData().setScale(1.0F, 1.0F);
            // Newlines are flattened before truncation, so the summary stays on a single header
            // line.
            summary = UiDraw.truncate(UiDraw.headingFont, summary.replace('\n', ' '), bx - cx - UiDraw.scaled(8), "…");
            UiDraw.drawText(cx, textTopY, UiDraw.textColor, batch, summary);

            String reqs;
            if(opt.effects != null && !opt.effects.isEmpty()) {
                ArrayList parts = new ArrayList<>();
                for(int k = 0; k < opt.effects.size(); ++k) {
                    Effect eff = opt.effects.get(k);
                    // "none" solo se lista cuando es el único efecto.
                    if(eff != null && (!"none".equals(eff.type) || opt.effects.size() <= 1)) {
                        parts.add(EventSummary.describe(eff, this.effectContext));
                    }
                }
                if(parts.isEmpty()) {
                    reqs = LanguageManager.get("evsum_no_effects");
                } else {
                    reqs = EventSummary.join("  ·  ", parts);
                }
            } else {
                reqs = LanguageManager.get("evsum_no_effects");
            }

            // A gated option gets its condition count prepended. For example, two conditions give
            // the "eved_opt_gated" string formatted with "2", then "  ·  " and the effects text.
            if(!opt.visibleIf.isEmpty()) {
                reqs = LanguageManager.format("eved_opt_gated", indexToString(opt.visibleIf.size())) + "  ·  " + reqs;
            }

            UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
            UiDraw.drawSmallText(cx, textTopY + getHeaderLineHeight() + UiDraw.scaled(2), UiDraw.secondaryTextColor, batch, WidgetPanel.ellipsize(bx - cx - UiDraw.scaled(8), reqs));
            if(head) {
                // The drawn line is ellipsized, so the full effects text is offered only as the
                // hover tooltip.
                widgets.setTooltip(i, "opt_head", reqs);
            }

            boolean fontUp = widgets.hasFont();
            int rbase = LayoutMath.subtractProduct(6, 2, MathUtil.remaining(8, rightEdge, btn * 3));
            // Up is disabled on the first option and down on the last.
            widgets.drawSelectable(i, rbase, by, btn, btn, buttonColor, batch, "opt_up", IconFont.arrowUp, fontUp ? "" : "^", i > 0);
            widgets.setTooltip(i, "opt_up", LanguageManager.get("eved_help_opt_up"));
            widgets.drawSelectable(i, rbase + btn + UiDraw.scaled(6), by, btn, btn, buttonColor, batch, "opt_down", IconFont.arrowDown, fontUp ? "" : "v", i < event.options.size() - 1);
            widgets.setTooltip(i, "opt_down", LanguageManager.get("eved_help_opt_down"));
            // Delete is disabled while only one option exists, and its tooltip switches to explain
            // why.
            widgets.drawSelectable(i, rbase + 2 * (btn + UiDraw.scaled(6)), by, btn, btn, DISABLED_COLOR, batch, "opt_del", IconFont.delete, fontUp ? "" : "×", event.options.size() > 1);
            widgets.setTooltip(i, "opt_del", LanguageManager.get(event.options.size() > 1 ? "eved_help_opt_del" : "eved_opt_last"));

            y += rowTall;

            // A collapsed option only adds a scaled 8 gap and skips the body.
            if(!expanded) {
                y += UiDraw.scaled(8);
                continue;
            }

            // Cuerpo expandido.
            int rowBottom = y;
            int bodyX = x + UiDraw.scaled(18);
            int bodyW = w - UiDraw.scaled(18);
            y += UiDraw.scaled(12);

            // Texto del botón.
            StringBuilder textLabel = new StringBuilder();
            MathUtil.appendLabel("eved_opt_text", "  [", textLabel);
            WidgetPanel.drawLabel(batch, Align.finish(this.language, "]", textLabel), bodyX, y);
            y += WidgetPanel.labelHeight();
            String val = opt.text.getRaw(this.language);
            // Only null counts as missing here, so an empty string is shown as it is. The summary
            // above treats empty as missing instead.
            boolean missing = val == null;
            widgets.drawPlainRow(i, bodyX, y, bodyW, rowH, batch, "opt_text", missing ? LanguageManager.get("eved_empty") : val, missing);
            y = MathUtil.advance(10, rowH, y);

            // Tooltip + peso.
            int weightW = MathUtil.paddedAtLeast(12, WidgetPanel.textWidth(LanguageManager.get("eved_opt_weight")), UiDraw.scaled(150));
            int tipW = bodyW - weightW - UiDraw.scaled(10);
            StringBuilder tooltipLabel = new StringBuilder();
            MathUtil.appendLabel("eved_opt_tooltip", "  [", tooltipLabel);
            WidgetPanel.drawLabel(batch, Align.finish(this.language, "]", tooltipLabel), bodyX, y);
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_opt_weight"), bodyX + tipW + UiDraw.scaled(10), y);
            y += WidgetPanel.labelHeight();
            String tooltip = opt.tooltip.getRaw(this.language);
            missing = tooltip == null;
            widgets.drawPlainRow(i, bodyX, y, tipW, rowH, batch, "opt_tooltip", missing ? LanguageManager.get("eved_empty") : tooltip, missing);
            widgets.setTooltip(i, "opt_tooltip", LanguageManager.get("eved_help_opt_tooltip"));
            // The weight always has a value, so it is never drawn with the missing flag.
            widgets.drawPlainRow(i, bodyX + tipW + UiDraw.scaled(10), y, weightW, rowH, batch, "opt_weight", formatNumber(opt.aiWeight), false);
            widgets.setTooltip(i, "opt_weight", LanguageManager.get("eved_help_opt_weight"));
            y += rowH + UiDraw.scaled(18);

            // Efectos.
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_eff_list"), bodyX, y);
            y = MathUtil.advance(2, WidgetPanel.labelHeight(), y);
            if(opt.effects.isEmpty()) {
                UiDraw.drawSmallText(bodyX, y, UiDraw.secondaryTextColor, batch, MathUtil.translateWithScale(UiDraw.bodyFont, 1.0F, 1.0F, "eved_eff_empty"));
                y = MathUtil.advance(8, WidgetPanel.lineHeight(), y);
            } else {
                int cgap = UiDraw.scaled(6);
                int delW = getTitleHeight();
                this.delWidth = delW;
                this.effectRowOffset = 0;
                // Splits the usable width into effect type 40%, argument 32% and target taking the
                // remainder in dragStartY2, so rounding leftovers go to the target column. For
                // example, usable 500 gives 200, 160 and 140.
                int usable = bodyW - delW - cgap * 3;
                float usableF = (float)usable;
                this.effectColumnWidth = (int)(0.4F * usableF);
                this.argColumnWidth = (int)(usableF * 0.32F);
                this.dragStartY2 = usable - this.effectColumnWidth - this.argColumnWidth;
                this.effectColumnX = bodyX;
                // amountColumnX sits flush against the effect column with no gap, while argColumnX
                // adds one gap after it.
                this.amountColumnX = bodyX + this.effectColumnWidth;
                this.argColumnX = this.amountColumnX + cgap;
                this.hoverColumn = this.argColumnX + this.argColumnWidth + cgap;
                this.delX = bodyX + bodyW - delW;
                // The column header row is drawn only when the option has at least one effect.
                y = drawTableRow(batch, y, bodyX, LanguageManager.get("eved_col_effect"), this.argColumnX, LanguageManager.get("eved_col_amount"), this.hoverColumn, LanguageManager.get("eved_col_target"), this.delX, null, this.delX);
            }

            for(int j = 0; j < opt.effects.size(); ++j) {
                Effect eff = opt.effects.get(j);
                EffectType.Definition et = EffectType.find(eff.type);
                // Packs the option and effect indices into one widget index. For example, option 2
                // and effect 5 give 2005, which stays unique while each option has fewer than 1000
                // effects.
                int oi = i * 1000 + j;
                // An unknown effect type shows its raw type string.
                String effLabel = et != null ? et.displayName() : String.valueOf(eff.type);
                widgets.drawPlainRow(oi, this.effectColumnX, y, this.effectColumnWidth, rowH, batch, "eff_type", effLabel, false);
                if(widgets.isHovered(oi, "eff_type")) {
                    widgets.setTooltip(oi, "eff_type", EventSummary.describe(eff, this.effectContext));
                }
                String cargo = et == null ? "" : EventSummary.formatArgument(eff, et, this.effectContext);
                // The argument cell is empty for an unknown type and shows an em dash for a type
                // that takes no argument.
                if(et != null && et.argKind == EffectType.CategoryKind.NONE_ARG) {
                    cargo = "—";
                }
                widgets.drawPlainRow(oi, this.argColumnX, y, this.argColumnWidth, rowH, batch, "eff_arg", cargo, false);
                // The target cell uses the remainder width computed for the table header.
                drawRow(batch, "eff_target", oi, this.hoverColumn, y, this.dragStartY2, rowH, eff.target);
                widgets.setTooltip(oi, "eff_target", LanguageManager.get("eved_help_eff_target"));
                // Effect deletion is always enabled, unlike option deletion.
                widgets.drawSelectable(oi, this.delX, y, this.delWidth, rowH, buttonColor, batch, "eff_del", IconFont.remove, widgets.hasFont() ? "" : "×", true);
                widgets.setTooltip(oi, "eff_del", LanguageManager.get("eved_help_row_delete"));
                y += rowH + UiDraw.scaled(6);
            }

            String addEff = LanguageManager.get("eved_eff_add");
            int addEffW = Math.max(UiDraw.scaled(170), widgets.computeRowWidth(rowH, null, addEff));
            // Both add buttons in the body are keyed by the option index i, so they act on that
            // option.
            widgets.drawHighlighted(i, bodyX, y, addEffW, rowH, SAVE_COLOR, batch, "eff_add", addEff);
            y = MathUtil.advance(20, rowH, y);

            // visible_if + condiciones (con botón añadir).
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_opt_visible_if"), bodyX, y);
            y = MathUtil.advance(2, WidgetPanel.labelHeight(), y);
            // drawConditions returns the y below the conditions, or below the given empty message
            // when the list is empty.
            y = drawConditions(batch, opt.visibleIf, "ocond", i, bodyX, y, bodyW, true, LanguageManager.get("eved_opt_visible_empty"));
            String addc = LanguageManager.get("eved_cond_add");
            int addcW = Math.max(UiDraw.scaled(190), widgets.computeRowWidth(rowH, null, addc));
            widgets.drawHighlighted(i, bodyX, y, addcW, rowH, buttonColor, batch, "ocond_add", addc);
            widgets.setTooltip(i, "ocond_add", LanguageManager.get("eved_help_opt_visible"));
            y += rowH + UiDraw.scaled(16);

            // Raíl vertical.
            int barX = x + UiDraw.scaled(6);
            // The rail is at least 1 unit thick and runs from the header bottom to scaled 8 above
            // the current body end.
            UiDraw.fillRect(batch, barX, rowBottom, Math.max(1, UiDraw.scaled(2)), y - rowBottom - UiDraw.scaled(8), UiDraw.borderColor);

            y += UiDraw.scaled(4);
        }

        String addOpt = LanguageManager.get("eved_opt_add");
        int addOptW = Math.max(UiDraw.scaled(200), widgets.computeRowWidth(rowH, null, addOpt));
        // A single "add option" button follows all options, registered at index 0.
        widgets.drawHighlighted(0, x, y, addOptW, rowH, SAVE_COLOR, batch, "opt_add", addOpt);
        return MathUtil.advance(20, rowH, y);
    }


}
