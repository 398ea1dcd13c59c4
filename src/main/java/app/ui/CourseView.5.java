/*
 * Lays out and draws the course-goals panel from top to bottom, moving a running rowY down through
 * three blocks: the two focus-slot buttons, a pairing cell that appears only when both slots hold
 * valid tracks, and a summary list of segment modifiers. While drawing, it also records hit areas
 * in buttonRects and hoverRect and assigns tooltip when the pointer is over an element, so the
 * public fields also carry state for input handling. The summary keeps the rounded value of each
 * segment in deltas and its formatted text in cachedTitles, rebuilding the text only when the
 * value changes. The method returns the total height used below the starting y.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.LazyTexture;
import app.editor.mapmodel.Easing;
import app.editor.mapmodel.UiKit;
import app.core.Align;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class CourseView extends Panel {

    /**
     * Mutable integer rectangle that is reused every frame so layout can be recorded without
     * allocating; a cleared rectangle never contains a point, because contains requires a positive
     * width and height.
     */
    public static final class Rect {
        public int x, y, w, h;

        public void set(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public void clear() {
            x = y = w = h = 0;
        }

        /**
         * Both edges are inclusive, so x=10 with w=20 accepts px from 10 through 30, including
         * points exactly on x + w.
         */
        public boolean contains(int px, int py) {
            return w > 0 && h > 0 && px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    /**
     * A slot whose segment equals this value is drawn as selected, with a 2dp border in the
     * segment colour, and it gets no hover fill.
     */
    public int selectedIndex = 0;
    public final Rect[] cellRects = new Rect[6];

    // The two focus-slot buttons.
    public final Rect[] buttonRects = new Rect[2];

    public final Rect iconRect = new Rect();
    public final Rect[] bandRects = new Rect[3];
    public int scrollPos = 0;

    // Hover target shared by the pairing cell and the summary rows.
    public final Rect hoverRect = new Rect();
    public int dragIndex = -1;
    public int hoverPick = -1;
    public boolean dirty = false;
    public String tooltip = null;

    // per-element colors, to avoid allocations in the draw path
    public final Color bandColor = new Color();
    public final Color fillColor = new Color();
    public final int[][] cellWidths2;
    public final int[][] cellHeights2;
    public final String[] buildHeaderText;
    public final String[] captions;
    public int captionCount;
    public final String[] columnLabels;
    public int labelCount;
    public final String[] columnNames;
    public int nameCount;
    public int hoverColumn;
    public int pressedColumn;
    public int selectedColumn;

    // Last summary value per segment, in whole percent.
    public final int[] deltas;

    /** Formatted percentage per segment, rebuilt only when its value changes. */
    public final String[] cachedTitles;

    // Segment indices of the summary rows, in display order.
    public final int[] cellWidths;
    /**
     * Number of valid leading entries in cellWidths after the last draw; entries past it are left
     * over from earlier frames.
     */
    public int rowCount;

    /** Largest absolute summary value; at least 1. */
    public int maxMagnitude;
    /**
     * Reused buffer for the overflow tooltip; it is cleared with setLength(0) before each use, so
     * its contents last only until the next draw.
     */
    public final StringBuilder scratchBuilder;
    public final String[] choiceLabels;
    public final int[] columnWidths;

    /**
     * Draws the course goals: the two focus slots, the pairing cell below them and the
     * summary of segment modifiers. Returns the height used.
     */
    public final int drawCourseGoals(int x, int y, int w, int panelH, k_2 batch, GameState state) {
        // drawIconRow returns the y below the title row; the 8dp added to it becomes the top of
        // the first slot.
        int rowY = drawIconRow(x, y, w, ImageAssets.accountBalanceIcon, batch,
                LanguageManager.translate("course_goals_title")) + UiKit.dp(8);

        for (int slot = 0; slot < 2; slot++) {
            int pad = UiKit.dp(12);
            // The body is at least 40dp tall, plus 12dp padding above and below, so a short text
            // block gives bh = 40 + 24 = 64dp.
            int bh = Math.max(textHeight() + rowGap() + UiKit.dp(4), UiKit.dp(40)) + 2 * pad;
            int insetX = UiKit.dp(12);
            int seg = InstitutionRules.getFocusSlot(slot, state);
            Rect r = buttonRects[slot];
            // The hit area is rewritten every frame before the hover test, so it always matches
            // what is drawn; each buttonRects element must already exist.
            r.set(x, rowY, w, bh);

            // With bh=64, insetX=12 and dp(1)=1: radius = (64-24)/2 - 5 = 15, cx = x+12+4+15+5 =
            // x+36, and txtX = x+36+15+5+12 = x+68.
            float radius = (bh - 2 * insetX) / 2f - UiKit.dp(5);
            float cx = x + insetX + UiKit.dp(4) + radius + UiKit.dp(5);
            float cy = rowY + bh / 2f;
            int txtX = Math.round(cx + radius + UiKit.dp(5)) + UiKit.dp(12);

            // An empty slot gets a dashed frame, a ring with a plus sign and a free label with a
            // hint, then continue skips all the track-specific drawing.
            if (!InstitutionRules.isValidTrack(seg)) {
                boolean hovered = isPointInArea(r);
                UiKit.fillRect(batch, x, rowY, w, bh, hovered ? UiKit.selectedFill : UiKit.idleFill);
                {
                    // Dashed border around the empty slot.
                    int dt = Math.max(1, UiKit.dp(2));
                    int dash = UiKit.dp(9), gap = UiKit.dp(6), pitch = dash + gap;
                    Color dc = Palette.PALETTE_10;
                    // Dashes step by pitch (9dp dash plus 6dp gap); min trims the last dash so it
                    // stops at the edge, so with w=95 the dash at 90 is 5 long.
                    for (int dx = 0; dx < w; dx += pitch) {
                        int len = Math.min(dash, w - dx);
                        UiKit.fillRect(batch, x + dx, rowY, len, dt, dc); // top
                        UiKit.fillRect(batch, x + dx, rowY + bh - dt, len, dt, dc); // bottom
                    }
                    // Vertical dashes use the same pitch; the right edge is drawn at x + w - dt so
                    // the border stays inside the rectangle.
                    for (int dy = 0; dy < bh; dy += pitch) {
                        int len = Math.min(dash, bh - dy);
                        UiKit.fillRect(batch, x, rowY + dy, dt, len, dc); // left
                        UiKit.fillRect(batch, x + w - dt, rowY + dy, dt, len, dc); // right
                    }
                }
                float radius2 = radius + UiKit.dp(1);
                float lw = Math.max(1.5f, UiKit.scaleLine(2f));
                Color gc = Palette.PALETTE_10;
                fillCircle(cx, cy, radius2, lw, gc, batch);
                // Draw a '+' shape.
                int ex = Math.max(2, UiKit.dp(2));
                // Each arm reaches 45% of the radius from the centre, so radius 15 gives half =
                // round(6.75) = 7 and a 14px cross; ex/2 centres the bar thickness, which is at
                // least 2.
                int half = Math.round(radius * 0.9f / 2f);
                UiKit.fillRect(batch, Math.round(cx) - half, Math.round(cy) - ex / 2, half * 2, ex, gc);
                UiKit.fillRect(batch, Math.round(cx) - ex / 2, Math.round(cy) - half, ex, half * 2, gc);
                int textX2 = MathUtil.fitWidth(x, w, insetX, txtX);
                int bodyH = textHeight() + rowGap() + UiKit.dp(4);
                // Vertically centres the two-line block of label plus hint inside the button.
                int by = rowY + (bh - bodyH) / 2;
                UiKit.drawLabel(txtX, by, gc, batch, ellipsizeText(textX2, UiKit.bodyFont, LanguageManager.translate("course_goal_free")));
                String fw = wrapText(textX2, UiKit.smallFont, LanguageManager.translate("course_goal_free_hint"));
                UiKit.drawHint(txtX, by + rowGap() + UiKit.dp(4), UiKit.hintColor, batch, fw);
                // Tooltip is only assigned here and never reset by this method.
                if (hovered) tooltip = LanguageManager.translate("course_goal_free_hint");

                // Advances past the button plus an 8dp gap, the same step the filled branch takes
                // at its end.
                rowY += bh + UiKit.dp(8);
                continue;
            }
            Color segColor = Palette.paletTeColor(seg);
            boolean on = seg == selectedIndex;
            // hovered excludes the selected slot, so it keeps its normal fill under the pointer.
            boolean hovered = !on && isPointInArea(r);
            UiKit.drawFramedRect(batch, x, rowY, w, bh, hovered ? UiKit.selectedFill : UiKit.idleFill, on ? segColor : UiKit.defaultBorder, on ? UiKit.dp(2) : UiKit.dp(1));
            // A 4dp strip in the segment colour along the left edge.
            UiKit.fillRect(batch, x, rowY, UiKit.dp(4), bh, segColor);

            // While a ramp runs the token shows its progress, otherwise the XP progress.
            int ramp = InstitutionRules.getFocusRamp(slot, state);
            // During a ramp the token fills by the ramp factor and is tinted PALETTE_10; otherwise
            // it shows XP progress in the segment colour.
            float fill = (ramp > 0) ? InstitutionRules.rampFactor(ramp)
                    : InstitutionRules.xpProgress(seg, InstitutionRules.getTrackXp(seg, state));
            drawTokenIcon(cx, cy, radius, fill, seg, ramp > 0 ? Palette.PALETTE_10 : segColor, batch);
            // Available points take priority: the completion badge appears only when no points are
            // pending.
            int stake = InstitutionRules.pointsAvailable(seg, state);
            if (stake > 0) {
                drawPips(batch, Math.round(cx + radius + UiKit.dp(4)),
                        Math.round(cy - radius - UiKit.dp(4)), stake);
            } else if (InstitutionRules.isTrackComplete(seg, state)) {
                drawBadgeIcon(batch, cx, cy, radius);
            }
            // Headline = the track multiplier.
            float mul = InstitutionRules.trackMultiplier(seg, state);
            // The headline shows mul - 1 as a percentage, so a multiplier of 1.25 is formatted
            // from 0.25.
            String head = formatFractionPercent(mul - 1f);
            int rightEdge = x + w - insetX;
            // Fall back to the body font when the header font leaves too little room for the name.
            BitmapFont nameFont = UiKit.headerFont != null ? UiKit.headerFont : UiKit.bodyFont;
            // Switches to the body font when the clamped space to the left of the header-font
            // headline is narrower than the full track label.
            if (MathUtil.clampPos(12, rightEdge - measureTextWidth(nameFont, head), txtX) < measureTextWidth(UiKit.bodyFont, trackLabel(seg)))
                nameFont = UiKit.bodyFont;
            // Width is measured after the font is chosen, so right alignment and nameLimit use the
            // font that is actually drawn.
            int headW = UiKit.textWidth(nameFont, head);
            int rowBlockH = textHeight() + rowGap() + UiKit.dp(4);
            int headY = rowY + (bh - rowBlockH) / 2;
            UiKit.drawFontLabel(batch, nameFont, head, rightEdge - headW, UiKit.textBaselineY(nameFont, rowY, bh), toneColor(mul));

            // The name, ellipsized so it never meets the headline, then the slot tag if it fits.
            String segLabel = LanguageManager.format("course_slot_label", slot + 1);
            int tagW2 = measureTextWidth(UiKit.smallFont, segLabel);
            // The name gets the space between txtX and the headline, less the tag width and a 10dp
            // gap, so the tag can often still fit after it.
            int nameLimit = MathUtil.clampPos(12, rightEdge - headW, txtX);
            BitmapFont tn = UiKit.bodyFont;
            String nm = ellipsizeText(nameLimit - tagW2 - UiKit.dp(10), tn, trackLabel(seg));
            UiKit.drawLabel(txtX, headY, UiKit.textColor, batch, nm);
            // tagW holds the width of the ellipsized name, not of the tag.
            int tagW = UiKit.textWidth(UiKit.bodyFont, nm);
            // Offsets headY by the difference between the body cap height and fontCapHeight() so
            // the smaller tag lines up with the name.
            int baseline = Math.round(UiKit.bodyFont.getCapHeight() - fontCapHeight()) + headY;
            // Draws the tag only if enough room remains: with nameLimit 200 and a 150-wide name,
            // 40 is left after the 10dp gap, so a 45-wide tag is skipped.
            if (nameLimit - tagW - UiKit.dp(10) >= tagW2)
                UiKit.drawHint(UiKit.dp(8) + (txtX + tagW), baseline, UiKit.hintColor, batch, segLabel);
            // Status line, wrapped under the title.
            String stat = ramp > 0 ? LanguageManager.format("course_ramp_left", Integer.valueOf(ramp))
                    : getCourseStatusText(seg, state);
            // The status wraps to the same limit as the name and sits one text row below it.
            String sh = wrapText(nameLimit, UiKit.smallFont, stat);
            int statusY = headY + rowGap() + UiKit.dp(4);
            UiKit.drawHint(txtX, statusY, ramp > 0 ? Palette.PALETTE_10 : UiKit.hintColor, batch, sh);

            // The second term is needed because hovered is always false for the selected slot, yet
            // that slot still shows its tooltip.
            if (hovered || (on && isPointInArea(r))) {
                StringBuilder tip = new StringBuilder()
                        .append(trackTitle(seg)).append("\n")
                        .append(multiplierText(mul, seg)).append("\n");
                String tail;
                // The last tooltip line is either the ramp countdown with an hourglass icon or the
                // development line with an insights icon.
                if (ramp > 0) {
                    StringBuilder rampTip = new StringBuilder()
                            .append(TextMarkup.colorTag(Palette.PALETTE_10, ImageAssets.hourglassIcon));
                    tail = Easing.appendFormatted("course_ramp_left", new Object[]{ramp}, rampTip);
                } else {
                    tail = TextMarkup.colorPrefix(ImageAssets.insightsIcon) + devLineText(seg, state);
                }
                tooltip = tip.append(tail).toString();
            }
            rowY += bh + UiKit.dp(8);
        }

        // Pairing cell below the slots: union or conflict of the two chosen tracks.
        {
            int bp = UiKit.dp(12);
            int seg1 = InstitutionRules.getFocusSlot(0, state);
            int seg2 = InstitutionRules.getFocusSlot(1, state);
            // The full cell needs both slots filled; otherwise a one-row hint box is drawn.
            if (InstitutionRules.isValidTrack(seg1) && InstitutionRules.isValidTrack(seg2)) {
                int bh = textHeight() + rowGap() + UiKit.dp(6) + 2 * bp;
                boolean unite = InstitutionRules.areRivals(seg1, seg2);
                // Conflict reads red (opposite of a compatible union).
                Color ac = unite ? Palette.PALETTE_8 : Palette.PALETTE_9;
                UiKit.drawFramedRect(batch, x, rowY, w, bh, UiKit.idleFill, ac, UiKit.dp(1));
                UiKit.fillRect(batch, x, rowY, UiKit.dp(4), bh, ac);
                int iconR = UiKit.dp(14);
                // Token radius is capped at 14dp and shrinks with the cell; the middle badge is at
                // least 9dp, or 72% of the token radius.
                float cr = Math.min(iconR, (bh - 2 * bp) / 2f - UiKit.dp(2));
                float ar = Math.max(UiKit.dp(9), cr * 0.72f);
                float cxA = x + bp + UiKit.dp(4) + cr;
                float cyA = rowY + bh / 2f;
                // Centres are chained: token A, a 6dp gap, the badge, a 6dp gap, then token B.
                float cxMid = cxA + cr + UiKit.dp(6) + ar;
                float cxB = cxMid + ar + UiKit.dp(6) + cr;
                // The connector runs between the token rims and is drawn before the tokens and
                // badge, which cover its ends.
                UiKit.drawLine(cxA + cr, cyA, cxB - cr, cyA, Math.max(2f, UiKit.scaleLine(2.5f)), ac, batch);
                drawTokenIcon(cxA, cyA, cr, -1f, seg1, null, batch);
                drawTokenIcon(cxB, cyA, cr, -1f, seg2, null, batch);
                drawCircleWithOutline(cxMid, cyA, ar, ac, batch);
                // The icon is 1.35 times the badge radius and centred on cxMid.
                int asz = Math.round(ar * 1.35f);
                int gcon = unite ? ImageAssets.linkIcon : ImageAssets.trendingDownIcon;
                LazyTexture badge = Easing.drawWithColor(gcon, Palette.PALETTE_20, batch, gcon);
                float halfSize = asz / 2f;
                badge.drawAt(batch, Math.round(cxMid - halfSize), Math.round(cyA - halfSize), asz, asz);
                batch.H(Color.WHITE);

                // Text starts 12dp to the right of the second token.
                int tx = Math.round(cxB + cr) + UiKit.dp(12);
                int txtX = MathUtil.fitWidth(x, w, bp, tx);
                int bodyH2 = textHeight() + rowGap() + UiKit.dp(6);
                int by2 = y2Center(rowY, bh, bodyH2);
                if (unite) {
                    String unionTitle = LanguageManager.format("course_union_title", courseName(state));
                    UiKit.drawLabel(tx, by2, UiKit.textColor, batch,
                            ellipsizeText(txtX, UiKit.bodyFont, unionTitle));
                    // Flat table with 6 entries per row: seg1=2 and seg2=4 read index 16, while
                    // the swapped order reads 26, so slot order picks the entry; -1 and 0 are the
                    // fallbacks.
                    int uc1 = InstitutionRules.areRivals(seg1, seg2) ? InstitutionRules.unionEffectIds[seg1 * 6 + seg2] : -1;
                    int up = InstitutionRules.areRivals(seg1, seg2) ? InstitutionRules.unionEffectValues[seg1 * 6 + seg2] : 0;
                    StringBuilder ut = new StringBuilder()
                            .append(LanguageManager.format(InstitutionRules.courseFxKey(uc1),
                                    formatSignedPercent(InstitutionRules.adjustValue(uc1, up)))).append(" \u00b7 ");
                    String power = Easing.appendFormatted("course_union_power", new Object[]{Math.round(5.0F)}, ut);
                    String uw = wrapText(txtX, UiKit.smallFont, power);
                    UiKit.drawHint(tx, by2 + rowGap() + UiKit.dp(6), Palette.PALETTE_8, batch, uw);
                    // hoverRect is shared by this cell and every summary row, so after drawing it
                    // holds only the last area set.
                    hoverRect.set(x, rowY, w, bh);
                    if (isPointInArea(hoverRect))
                        tooltip = "[H]" + TextMarkup.colorTag(Palette.PALETTE_8, ImageAssets.linkIcon)
                                + unionTitle + "\n"
                                + TextMarkup.linkMarkup(power, true);
                } else {
                    String confT = ellipsizeText(txtX, UiKit.bodyFont, LanguageManager.translate("course_name_conflict"));
                    UiKit.drawLabel(tx, by2, Palette.PALETTE_9, batch, confT);
                    // If seg1's opposite is seg2, seg1 is the loser; otherwise seg2 is. The
                    // penalty comes from the loser's spent nodes, scaled by 100 and rounded.
                    int loser = InstitutionRules.oppositeTrack(seg1) == seg2 ? seg1 : seg2;
                    int winner = loser == seg1 ? seg2 : seg1;
                    String confL = LanguageManager.format("course_conflict_line", trackLabel(loser), trackLabel(winner), Math.round(InstitutionRules.penaltyFor(InstitutionRules.countSpentNodes(loser, state)) * 100f));
                    String cw = wrapText(txtX, UiKit.smallFont, confL);
                    UiKit.drawHint(tx, by2 + rowGap() + UiKit.dp(6), UiKit.textColor, batch, cw);
                    hoverRect.set(x, rowY, w, bh);
                    if (isPointInArea(hoverRect))
                        tooltip = TextMarkup.colorTag(Palette.PALETTE_9, ImageAssets.trendingDownIcon)
                                + TextMarkup.linkMarkup(confL, false);
                }
                // No gap is added after the cell; the 18dp before the summary supplies the
                // spacing.
                rowY += bh;
            } else {
                // Single-row hint box while fewer than two tracks are chosen.
                int bh = textHeight() + bp + bp;
                // A one-text-row box with padding, filled with pairFill.
                UiKit.drawFramedRect(batch, x, rowY, w, bh, UiKit.pairFill, UiKit.defaultBorder, UiKit.dp(1));
                String ph = wrapText(w - bp - bp, UiKit.smallFont, LanguageManager.translate("course_pair_hint"));
                UiKit.drawHint(x + bp, UiKit.textBaselineY(UiKit.smallFont, rowY, bh), UiKit.hintColor, batch, ph);
                rowY += bh;
            }
        }

        // Course summary: every segment with a non-zero modifier, positives first.
        rowY += UiKit.dp(18);
        // Height left in the panel below this point, less 8dp; for panelH 600 with 250 used, that
        // is 342. A non-positive panelH gives 0, which keeps the fixed capacity of 12.
        int sBudget = panelH > 0 ? (panelH - (rowY - y)) - UiKit.dp(8) : 0;

        int count = 0;
        int maxAbs = 1;
        // Scans segments 6 to 32, so deltas and cachedTitles need at least 33 entries and
        // cellWidths at least 27.
        for (int i = 6; i < 33; i++) {
            int v = Math.round(InstitutionRules.segmentModifier(i, state) * 100f);
            // Rebuild the cached text only when the value changes.
            if (v != deltas[i] || v != 0 && cachedTitles[i] == null) {
                deltas[i] = v;
                cachedTitles[i] = (v != 0)
                        ? formatSignedPercent(InstitutionRules.adjustValue(i, v))
                        : null;
            }
            // Only non-zero segments are listed; maxAbs starts at 1, so the later bar ratio never
            // divides by zero.
            if (v != 0) {
                cellWidths[count] = i;
                maxAbs = Math.max(maxAbs, Math.abs(v));
                count++;
            }
        }
        // Insertion sort: positives before negatives, larger magnitude first within each sign.
        for (int i = 1; i < count; i++) {
            int idx = cellWidths[i];
            int j = i - 1;
            while (j >= 0) {
                int prev = deltas[cellWidths[j]];
                boolean prevPos = prev > 0, idxPos = deltas[idx] > 0;
                // Shift when the signs match and the earlier magnitude is smaller, or when the new
                // entry is positive and the earlier one is not.
                boolean shift = (prevPos == idxPos)
                        ? Math.abs(prev) < Math.abs(deltas[idx])
                        : idxPos;
                if (!shift) break;
                cellWidths[j + 1] = cellWidths[j];
                j--;
            }
            cellWidths[j + 1] = idx;
        }
        rowCount = count;
        maxMagnitude = maxAbs;

        int boxY = drawIconRow(x, rowY, w, ImageAssets.insightsIcon, batch,
                LanguageManager.translate("course_summary_title")) + UiKit.dp(8);
        // Box capacity in rows; with a height budget it holds as many rows as fit, at least 3.
        int capacity = 12;
        int pad = UiKit.dp(12);
        // Icon size is the text height, capped at 16dp.
        int rowH = Math.min(UiKit.dp(16), textHeight());
        int barH = Math.max(2, UiKit.dp(3));
        int slot = MathUtil.cellPitch(8, textHeight(), barH);
        int listRows = rowCount;
        if (sBudget > 0)
            capacity = Math.max(3, (Easing.remainingSpace(14, textHeight(), sBudget) - pad * 2) / slot);
        boolean overflow = listRows > capacity;
        // On overflow the last row is kept for the "more" line: 15 rows with capacity 12 show 11
        // and report 4 more.
        if (overflow) listRows = capacity - 1;
        // An empty list gets one text line plus padding; otherwise each row, including the "more"
        // line, takes one slot, plus padding less 4dp.
        int listH = listRows == 0 && !overflow ? textHeight() + pad + pad
                : (listRows + (overflow ? 1 : 0)) * slot + pad + pad - UiKit.dp(4);
        UiKit.drawFramedRect(batch, x, boxY, w, listH, UiKit.idleFill, UiKit.defaultBorder, UiKit.dp(1));
        if (rowCount == 0) {
            String none = wrapText(w - 2 * pad, UiKit.smallFont, LanguageManager.translate("course_summary_none"));
            UiKit.drawHint(x + pad, UiKit.textBaselineY(UiKit.smallFont, boxY, listH), UiKit.hintColor, batch, none);
        }
        // Rows: segment icon, magnitude bar, title and right-aligned percentage.
        else {
            int row = boxY + pad - UiKit.dp(2);
            int rightEdge = x + w - pad;
            // The percentage column is reserved at the width of the sample "+100%".
            int numW4 = measureTextWidth(UiKit.smallFont, "+100%");
            int iconX = x + pad;
            int textX = UiKit.dp(8) + (iconX + rowH);
            int titleRight = rightEdge - numW4;
            // The bar is at most 260dp, and never longer than the space up to the title column.
            int barMax = Math.min(UiKit.dp(260), titleRight - UiKit.dp(10) - textX);
            boolean negDrawn = false;
            for (int r = 0; r < listRows; r++, row += slot) {
                int i = cellWidths[r];
                int val = deltas[i];
                // A divider goes above the first negative row, but only if positive rows come
                // before it.
                if (val < 0 && !negDrawn) {
                    if (r > 0)
                        UiKit.fillRect(batch, iconX, row - UiKit.dp(1), w - 2 * pad, Math.max(1, UiKit.dp(1)), UiKit.defaultBorder);
                    negDrawn = true;
                }
                Color c = val >= 0 ? Palette.PALETTE_8 : Palette.PALETTE_9;
                int barPad = slot - barH - UiKit.dp(3);
                // Length scales with |val| / maxMagnitude and is at least 4dp: val -10, max 40,
                // barMax 200 gives 50.
                int filled = Math.max(UiKit.dp(4), Math.round(Math.min(1f, Math.abs(val) / (float) maxMagnitude) * barMax));
                // The shared bandColor takes the row colour at 0.75 alpha without allocating.
                bandColor.set(c.r, c.g, c.b, 0.75f);
                UiKit.fillRect(batch, textX, row + barPad - UiKit.dp(1), filled, barH, bandColor);
                int gicon = Palette.regimeLabelIdForIndex(i);
                LazyTexture icon = Easing.drawWithColor(gicon, c, batch, gicon);
                int iconY = Align.centerIn(barPad, rowH, 2, row);
                icon.drawAt(batch, iconX, UiKit.dp(1) + iconY, rowH, rowH);
                batch.H(Color.WHITE);
                int titleBaseline = UiKit.textBaselineY(UiKit.smallFont, row, barPad);
                String p4 = cachedTitles[i];
                UiKit.drawRightAligned(batch, UiKit.smallFont, p4, rightEdge, titleBaseline, c);
                String fullTitle = getLegendLabel(i);
                BitmapFont titleFont = UiKit.smallFont;
                String title = wrapText(titleRight - UiKit.dp(10) - textX, titleFont, fullTitle);
                UiKit.drawHint(textX, titleBaseline, UiKit.textColor, batch, title);
                hoverRect.set(x, row, w, slot);
                // The tooltip appears only when wrapping changed the title, and then shows the
                // full title with its percentage.
                if (!title.equals(fullTitle) && isPointInArea(hoverRect))
                    tooltip = TextMarkup.linkMarkup(com.esotericsoftware.kryonet.a_2.i(fullTitle, " ", p4), val >= 0);
            }
            if (overflow) {
                // The rows that did not fit are listed in the tooltip of the 'N more' line.
                int more = rowCount - listRows;
                // Lists the hidden rows in sorted order, each with a gain or loss prefix, its
                // label and percentage, closed by "[]".
                StringBuilder mt2 = scratchBuilder;
                mt2.setLength(0);
                for (int r = listRows; r < rowCount; r++) {
                    int i2 = cellWidths[r];
                    if (mt2.length() > 0) mt2.append('\n');
                    mt2.append(deltas[i2] >= 0 ? UiKit.prefix(UiKit.gainPrefix) : UiKit.prefix(UiKit.lossPrefix));
                    mt2.append(getLegendLabel(i2));
                    mt2.append(' ');
                    mt2.append(cachedTitles[i2]);
                    mt2.append("[]");
                }
                String mh = wrapText(w - 2 * pad, UiKit.smallFont, LanguageManager.format("course_summary_more", more));
                UiKit.drawHint(textX, UiKit.textBaselineY(UiKit.smallFont, row, slot - UiKit.dp(2)), UiKit.hintColor, batch, mh);
                hoverRect.set(x, row, w, slot);
                if (isPointInArea(hoverRect)) tooltip = mt2.toString();
            }
        }

        // Height from the starting y to the bottom of the summary box.
        return boxY + listH - y;
    }
}
