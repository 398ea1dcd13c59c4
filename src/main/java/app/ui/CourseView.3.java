/*
 * Lays out and draws a course card. The card has a round icon chip with title and step line,
 * wrapped effect rows with optional war or peace badges, a status note and, depending on the block
 * reason, a revoke or adopt button. drawCard runs the same layout arithmetic whether or not it
 * draws, so calling it with focused false only measures the card height. Wrapped label,
 * description and note lines are cached in per-instance arrays keyed on width or text. Between
 * calls the instance keeps hover tooltip text, the button and status rectangles, and the slot
 * whose revoke confirmation is showing.
 */
package app.ui;

import app.editor.Easing;
import app.editor.ScreenCallback;
import app.editor.UiKit;
import app.gfx.Icon;
import app.gfx.SpriteId;
import app.gfx.Sprites;
import app.layout.Input2;
import app.layout.Layout;
import app.math.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

// Drawing and row layout for course cards: header chip, effect rows, status note and action button.
public final class CourseView extends HudBase {
    public ScreenCallback screenHost;

    /**
     * Slot whose revoke button is in its confirm state; while it equals the drawn slot, drawCard
     * shows the confirm entry instead of the plain revoke button; -1 matches no slot.
     */
    public int lastFocus = -1;

    public final Rect scrollContent = new Rect();

    public final Rect[] pairRects = new Rect[2];

    public final Rect detailRect = new Rect();

    /**
     * Filled only on a focused draw, when an adopt or revoke button is laid out; it keeps that
     * button's area from the last such draw.
     */
    public final Rect buttonRect = new Rect();

    /**
     * Covers the status note as two small-text lines tall, and is tested against the pointer to
     * decide on a tooltip.
     */
    public final Rect statusRect = new Rect();

    public boolean hovered = false;

    /**
     * Set to the full status note when its second wrapped line was cut off and is hovered;
     * drawCard never clears it.
     */
    public String tooltipText = null;

    /**
     * Scratch colour reused for each effect row's background tint, so no Color is allocated per
     * frame.
     */
    public final Color rowTint = new Color();

    public final Color fadedTextColor = new Color();

    /**
     * Scratch colour shared by the focused card background and, later in the same call, dimmed
     * effect values; each use sets it again before reading.
     */
    public final Color cardTint = new Color();

    public final int[][] rowHeights;

    public final int[][] cellWidths;

    public final String[][] cellLines;

    /**
     * Optional per-effect label overrides indexed by effect number; a null entry falls back to
     * getLegendLabel of the effect target.
     */
    public final String[] effectLabels;

    /**
     * Optional per-effect value text; a null entry falls back to the adjusted percentage formatted
     * with a sign.
     */
    public final String[] effectValues;

    public int rowCount;

    /**
     * First wrapped line for each effect label; both line arrays stay null for labels that fit,
     * which drawCard reads as "draw on one line".
     */
    public final String[] labelLine1;

    public final String[] labelLine2;

    /**
     * Wrapped course description, only index 0 used, filled only when the card is a look course at
     * the time the width cache is rebuilt.
     */
    public final String[] descLine1;

    public final String[] descLine2;

    /**
     * Body width the label and description wrap cache was built for; a different width rebuilds
     * the cache.
     */
    public int cachedWidth;

    public final String[] noteLine1;

    public final String[] noteLine2;

    /**
     * Status text and wrap width that noteLine1 and noteLine2 were built from; the note is wrapped
     * again only when either changes.
     */
    public String cachedNote;

    public int cachedNoteWidth;

    public int hoverSlot;

    public final int[] slotIds;

    public final Color[] slotColors;

    /**
     * Scratch array for translated course names in prerequisite and rival notes; its length caps
     * how many prerequisites are read.
     */
    public final String[] nameBuffer;

    public final int[] slotIndexes;

    // Lays out one course card and draws it when focused is set; returns the card height.
    public final int drawCard(k_2 batch, CountryState state, int focusSlot, int slot,
                              int left, int top, int width, boolean focused) {
        // Strip is the side margin, a dp(4) edge plus the dp(12) inset, applied on both sides, so
        // the body width bw is width minus twice the strip.
        int inset = UiKit.dp(12);
        int strip = UiKit.dp(4) + inset;
        int bx = left + strip;
        int bw = width - strip * 2;
        // These rule queries fix the card's look: excluded courses are treated as "look" courses,
        // goal nodes as keystones, and blockReason drives the chip colour, status note and button
        // below.
        boolean look = InstitutionRules.isExcluded(focusSlot, slot);
        boolean keystone = InstitutionRules.isGoalNode(focusSlot, slot);
        int revoked = InstitutionRules.blockReason(state, focusSlot, slot);
        int slotted = InstitutionRules.focusSlotOf(focusSlot, state);
        Color accent = Palette.paletTable(focusSlot);

        int nameH = lineHeight();
        int gap = UiKit.dp(2);
        int metaH = bodyLineHeight();
        int header = nameH + gap + metaH;
        // Header block height: title line, a dp(2) gap and a body line, framed by the strip above
        // and below, less dp(4).
        int cardH = strip + header + strip - UiKit.dp(4);

        if (focused) {
            Color panel = UiKit.panelColor;
            // The card fill blends the panel colour toward the accent, 16% on a dark theme and 12%
            // on a light one; the thin line after it underlines the header.
            cardTint.set(panel).lerp(accent, UiKit.isDarkTheme() ? 0.16f : 0.12f);
            UiKit.fillRect(batch, left + UiKit.dp(2), top + UiKit.dp(2), width - UiKit.dp(4),
                cardH - UiKit.dp(2), cardTint);
            UiKit.fillRect(batch, left + UiKit.dp(2), top + cardH - UiKit.dp(1), width - UiKit.dp(4),
                Math.max(1, UiKit.dp(1)), UiKit.lineColor);

            // Round chip with the course icon at the left of the header
            float half = header / 2.0f;
            float cx = bx + half;
            float cy = cardH / 2.0f + top;
            float radius = half - UiKit.dp(2);
            boolean available = revoked == 0;
            Color chip = UiKit.lineColor;
            // Chip colour: the accent when the block reason is 0 or 2, the highlight colour for 1,
            // and the line colour for any other reason.
            if (available || revoked == 2) {
                chip = accent;
            } else if (revoked == 1) {
                chip = Palette.highlightColor;
            }
            // Look chips use the full radius; keystones shrink to 86% to leave room for the outer
            // ring drawn just below, and other chips to 82%.
            float chipR = look ? radius : (keystone ? 0.86f : 0.82f) * radius;
            if (keystone) {
                fillCircle(cx, cy, radius, Math.max(1.2f, UiKit.dpf(1.5f)), chip, batch);
            }
            drawBar(batch, look, cx, cy, chipR, chip);
            // The inner bar is inset by dp(2), scaled by 1.41 for look chips, and filled with the
            // accent only when available; otherwise the panel colour leaves a hollow ring.
            drawBar(batch, look, cx, cy, chipR - UiKit.dp(2) * (look ? 1.41f : 1.0f), available ? accent : panel);
            // The chip icon comes from the course's first effect target, or -1 when it has no
            // effects.
            int iconId = Palette.regimeLabelIdForIndex(InstitutionRules.effectCount(focusSlot, slot) > 0
                ? InstitutionRules.effectTarget(focusSlot, slot, 0) : -1);
            int iconSize = Math.round(chipR * 1.1f);
            Icon chipIcon = Easing.tinted(iconId, available ? Palette.onAccentColor
                : revoked == 1 ? Palette.highlightColor : revoked == 2 ? accent : UiKit.iconColor, batch, iconId);
            float iconHalf = iconSize / 2.0f;
            chipIcon.draw(batch, Math.round(cx - iconHalf), Math.round(cy - iconHalf), iconSize, iconSize);
            batch.H(Color.WHITE);

            int textX = UiKit.dp(12) + (bx + header);
            int right = bx + bw;
            int textW = right - textX;
            int lineH = lineHeight();
            // Centres the title line, a dp(2) gap and the step line vertically within the header
            // height.
            int textY = (cardH - (bodyLineHeight() + UiKit.dp(2) + lineH)) / 2 + top;
            String tag = chipLabel(focusSlot, slot);
            int tagSpace;
            if (tag != null) {
                int tagW = measureTextWidth(UiKit.smallFont, tag) + UiKit.dp(12);
                int tagH = baseSpacing();
                int tagX = right - tagW;
                int tagY = (lineHeight() - tagH) / 2 + textY;
                Color tagColor = Palette.highlightColor;
                UiKit.fillFramedRect(batch, tagX, tagY, tagW, tagH, panel, tagColor, UiKit.dp(1));
                UiKit.drawSmallText(UiKit.dp(6) + tagX, UiKit.centerTextY(UiKit.smallFont, tagY, tagH),
                    tagColor, batch, tag);
                // When a tag chip is shown, its width plus dp(8) is taken from the title's width
                // so the elided title never runs under the tag.
                tagSpace = UiKit.dp(8) + tagW;
            } else {
                tagSpace = 0;
            }
            String title = elideText(textW - tagSpace, UiKit.bodyFont,
                LanguageManager.translate(InstitutionRules.reformKey(focusSlot, slot)));
            UiKit.drawTitleText(textX, textY, UiKit.textColor, batch, title);
            // The step line names the branch, one per 14 slots, so slot 17 falls in branch 1, and
            // shows the 0-based step index plus one out of 9.
            String step = LanguageManager.format("course_reform_step",
                LanguageManager.translate(InstitutionRules.branchKey(focusSlot, slot / 14)),
                InstitutionRules.stepIndex(focusSlot, slot) + 1, 9);
            String stepText = fitText(textW, UiKit.smallFont, step);
            int stepY = lineHeight() + textY;
            UiKit.drawSmallText(textX, UiKit.dp(2) + stepY, UiKit.mutedTextColor, batch, stepText);
        }

        int fillerH = MathUtil.stack(10, cardH, top);
        int swatchSize = Math.min(UiKit.dp(18), lineHeight());
        // The wrap width is never narrower than the width of "+100%", so a label can't be squeezed
        // below the space a value needs.
        int condW = measureTextWidth(UiKit.bodyFont, "+100%");
        int descX = UiKit.dp(10) + (bx + swatchSize);
        int wrapWidth = MathUtil.atLeast(16, bw - swatchSize - UiKit.dp(10), condW);
        // The wrap cache is rebuilt only when the body width changes; labels that fit within
        // wrapWidth keep both lines null and are later drawn on one line with fitText.
        if (cachedWidth != bw) {
            cachedWidth = bw;
            for (int r = 0; r < effectLabels.length; r++) {
                labelLine1[r] = null;
                labelLine2[r] = null;
                if (effectLabels[r] != null && measureTextWidth(UiKit.bodyFont, effectLabels[r]) > wrapWidth) {
                    wrapText(UiKit.bodyFont, effectLabels[r], wrapWidth, false, labelLine1, labelLine2, r);
                }
            }
            descLine1[0] = null;
            descLine2[0] = null;
            if (look) {
                String note = LanguageManager.translate(InstitutionRules.reformKey(focusSlot, slot) + "_desc");
                wrapText(UiKit.smallFont, note, bw, false, descLine1, descLine2, 0);
            }
        }
        // For look cards the description takes one or two small lines, and the y cursor advances
        // by that height even when not drawing, so the measured height matches the drawn one.
        if (look) {
            if (focused) {
                if (descLine1[0] != null) {
                    UiKit.drawSmallText(bx, fillerH, UiKit.textColor, batch,
                         descLine1[0]);
                }
                if (descLine2[0] != null) {
                    UiKit.drawSmallText(bx, bodyLineHeight() + fillerH, UiKit.textColor, batch,
                         descLine2[0]);
                }
            }
            fillerH = MathUtil.stack(10,
                bodyLineHeight() * (descLine2[0] != null ? 2 : 1), fillerH);
        }

        boolean wartime = InstitutionRules.isAtWar(state);
        int effects = InstitutionRules.effectCount(focusSlot, slot);
        int rowH = Math.max(lineHeight(), swatchSize);
        int sliderW = baseSpacing();
        for (int ei = 0; ei < effects; ei++) {
            int key = InstitutionRules.effectTarget(focusSlot, slot, ei);
            int pct = InstitutionRules.effectValue(focusSlot, slot, ei);
            // The flag table reserves four entries per course and 42 courses per focus slot; for
            // example focusSlot 1, slot 3 and effect 2 read index (45 << 2) + 2 = 182. Flag 1
            // marks a war-only effect and 2 a peace-only effect.
            int cond = InstitutionRules.effectFlags[((focusSlot * 42 + slot) << 2) + ei];
            String condKey = cond == 1 ? "course_cond_war"
                : cond == 2 ? "course_cond_peace" : null;
            String condLabel = condKey != null ? LanguageManager.translate(condKey) : null;
            boolean wrappedCond = labelLine2[ei] != null;
            // Row span is one row, plus a body line when the label wrapped, plus a badge of
            // baseSpacing height and a dp(3) gap when there is a condition. For example, with rowH
            // 20, a wrapped label and a 16-pixel badge the span is 20+20+3+16 before dp scaling.
            int valueOffset = wrappedCond ? lineHeight() + rowH : rowH;
            int rowSpan = valueOffset + (condLabel != null ? UiKit.dp(3) + sliderW : 0);
            if (focused) {
                // A condition that does not match the current war state dims the row
                boolean active = cond == 0 || (cond == 1) == wartime;
                Color hue = pct >= 0 ? Palette.positiveColor : Palette.negativeColor;
                // The tint alpha is 0.08 on dark and 0.06 on light themes, halved for inactive
                // rows; for example 0.06 becomes 0.03.
                rowTint.set(hue.r, hue.g, hue.b, (UiKit.isDarkTheme() ? 0.08f : 0.06f) * (active ? 1f : 0.5f));
                UiKit.fillRect(batch, bx - UiKit.dp(6), fillerH - UiKit.dp(3), UiKit.dp(12) + bw,
                    UiKit.dp(6) + rowSpan, rowTint);

                int icon = Palette.regimeLabelIdForIndex(key);
                batch.H(UiKit.iconTint(icon, hue, active ? 1f : 0.55f));
                Sprites.get(icon).draw(
                    batch, bx, Layout.centered(rowH, swatchSize, 2, fillerH), swatchSize, swatchSize);
                Color white = Color.WHITE;
                batch.H(white);

                Color text = UiKit.textColor;
                // Inactive rows draw text at 60% of the text alpha through a scratch colour, and
                // the value below does the same with cardTint.
                Color textC = active ? text : fadedTextColor.set(text.r, text.g, text.b, text.a * 0.6f);
                int rowTextY = UiKit.centerTextY(UiKit.bodyFont, fillerH, rowH);
                if (wrappedCond) {
                    UiKit.drawBodyText(descX, rowTextY, textC, batch, labelLine1[ei]);
                    UiKit.drawBodyText(descX, lineHeight() + rowTextY, textC, batch, labelLine2[ei]);
                } else {
                    String plate = effectLabels[ei];
                    if (plate == null) plate = getLegendLabel(key);
                    UiKit.drawBodyText(descX, rowTextY, textC, batch,
                         fitText(wrapWidth, UiKit.bodyFont, plate));
                }
                String magnitude = effectValues[ei] != null
                    ? effectValues[ei] : formatSignedPercent(InstitutionRules.adjustValue(key, pct));
                Color valueC = active ? hue : cardTint.set(hue.r, hue.g, hue.b, hue.a * 0.6f);
                UiKit.drawTextRight(batch, UiKit.bodyFont, magnitude, bx + bw, rowTextY, valueC);

                if (condLabel != null) {
                    int condGlyph = cond == 1 ? SpriteId.war
                        : cond == 2 ? SpriteId.peace : -1;
                    // With a war or peace glyph, the text in the badge starts after the glyph plus
                    // a dp(4) gap; without one it starts after the dp(6) padding only.
                    int condInset = UiKit.dp(6) + (condGlyph >= 0 ? sliderW - UiKit.dp(6) + UiKit.dp(4) : 0);
                    int condTextW = measureTextWidth(UiKit.smallFont, condLabel);
                    int badgeW = condInset + condTextW + UiKit.dp(6);
                    int badgeY = fillerH + valueOffset + UiKit.dp(3);
                    UiKit.fillFramedRect(batch, descX, badgeY, badgeW, sliderW,
                        active ? UiKit.badgeColor : UiKit.badgeDimColor,
                        active ? UiKit.mutedTextColor : UiKit.lineColor, UiKit.dp(1));
                    int tx = UiKit.dp(6) + descX;
                    if (condGlyph >= 0) {
                        int ig = sliderW - UiKit.dp(6);
                        Color ic = active ? text : UiKit.mutedTextColor;
                        Easing.tinted(condGlyph, ic, batch, condGlyph)
                                .draw(batch, tx, UiKit.dp(3) + badgeY, ig, ig);
                        tx = Layout.afterIcon(4, ig, tx, white, batch);
                    }
                    UiKit.drawSmallText(tx, UiKit.centerTextY(UiKit.smallFont, badgeY, sliderW),
                         active ? text : UiKit.mutedTextColor, batch, condLabel);
                }
            }
            // The y cursor advances on every effect, drawn or not, so a measuring pass returns the
            // same height as a drawing pass.
            fillerH = MathUtil.stack(8, rowSpan, fillerH);
        }

        int stateY = UiKit.dp(2) + fillerH;
        Color status = UiKit.mutedTextColor;
        String stateText = null;
        int stateIcon = -1;
        boolean stateDot = false;
        // Picks the status note, its colour and its marker from the block reason. Each case also
        // sets an icon, or, for conflicts, a ring dot.
        switch (revoked) {
            case 0:
                stateIcon = SpriteId.reform;
                // An adopted course that canRemove refuses gets only the "held" note; the button
                // switch below checks the same condition and leaves out the revoke button.
                if (InstitutionRules.isAdopted(state, focusSlot, slot)
                    && !InstitutionRules.canRemove(focusSlot,
                        InstitutionRules.getTrackTree(focusSlot, state), slot)) {
                    stateText = LanguageManager.translate("course_revoke_held");
                    break;
                }
                if (slotted >= 0) {
                    stateText = LanguageManager.translate("course_reform_active");
                    status = Palette.positiveColor;
                    break;
                }
                if (look) {
                    stateText = LanguageManager.format("course_look_dormant", courseLabel(focusSlot));
                    status = Palette.highlightColor;
                    break;
                }
                // Without a tracked country the dormant note shows 50%; otherwise it shows the
                // synergy of both focus slots under the current war state, rounded to a whole
                // percent.
                float theta = 0.50f;
                if (InstitutionRules.isTrackedCountry(state)) {
                    theta = InstitutionRules.synergyValue(state, state.focusSlot0,
                        state.focusSlot1, InstitutionRules.isAtWar(state));
                }
                int pct = Math.round(theta * 100f);
                stateText = LanguageManager.format("course_reform_dormant", pct);
                status = Palette.highlightColor;
                break;
            case 2: {
                String detail = getCourseStatusText(focusSlot, state);
                stateText = LanguageManager.translate("course_reform_need_point")
                    + (detail != null ? " \u00b7 ".concat(detail) : "");
                stateIcon = SpriteId.point;
                break;
            }
            case 3: {
                String[] names = nameBuffer;
                int shown = 0;
                // Reads prerequisite bits from lowest to highest; bun &= bun - 1 clears the lowest
                // set bit each time. For example, mask 0b1010 names course 1 and then course 3.
                // With no bits set, no note is shown.
                long bun = InstitutionRules.prereqMask(focusSlot, slot);
                while (bun != 0 && shown < names.length) {
                    int prev = Long.numberOfTrailingZeros(bun);
                    names[shown++] = LanguageManager.translate(
                         InstitutionRules.reformKey(focusSlot, prev));
                    bun &= bun - 1;
                }
                // Three or more prerequisites name only the first three found; fewer pick the
                // two-name or one-name message.
                if (shown >= 3) stateText = LanguageManager.format("course_reform_need_any",
                    names[0], names[1], names[2]);
                else if (shown == 2) stateText = LanguageManager.format("course_reform_need_either", names[0], names[1]);
                else if (shown == 1) stateText = LanguageManager.format("course_reform_need", names[0]);
                stateIcon = SpriteId.lock;
                break;
            }
            case 4:
                stateText = LanguageManager.format("course_look_taken",
                    LanguageManager.translate(InstitutionRules.reformKey(focusSlot,
                        InstitutionRules.takenLook(focusSlot, state))));
                status = Palette.negativeColor;
                stateIcon = SpriteId.lock;
                break;
            case 5: {
                // The note is left out when nextChoice returns a negative index; the colour and
                // lock icon are still set.
                int taken = InstitutionRules.nextChoice(focusSlot,
                    InstitutionRules.getTrackTree(focusSlot, state), slot);
                if (taken >= 0) stateText = LanguageManager.format("course_choice_taken",
                    LanguageManager.translate(InstitutionRules.reformKey(focusSlot, taken)));
                status = Palette.negativeColor;
                stateIcon = SpriteId.lock;
                break;
            }
            default:
                if (InstitutionRules.hasConflictMask(focusSlot, slot)) {
                    // Name up to two rival courses, leaving this one out
                    long rivals = InstitutionRules.conflictMask(focusSlot, slot)
                        & ~(1L << slot);
                    int shown = 0;
                    String[] names = nameBuffer;
                    while (rivals != 0 && shown < 2) {
                        int prev = Long.numberOfTrailingZeros(rivals);
                        names[shown++] = LanguageManager.translate(
                             InstitutionRules.reformKey(focusSlot, prev));
                        rivals &= rivals - 1;
                    }
                    stateText = shown >= 2
                        ? LanguageManager.format("course_choice_note2", names[0], names[1])
                        : LanguageManager.format("course_choice_note", names[0]);
                    status = Palette.highlightColor;
                    stateDot = true;
                } else if (look) {
                    stateText = LanguageManager.translate("course_look_note");
                    status = Palette.highlightColor;
                    stateIcon = SpriteId.look;
                } else if (keystone) {
                    stateText = LanguageManager.translate("course_keystone_note");
                    status = Palette.highlightColor;
                    stateIcon = SpriteId.keystone;
                }
                break;
        }
        if (stateText != null) {
            // The note icon is at most dp(16) and no taller than a body line; the note wraps into
            // what is left of the body width after the icon and a dp(8) gap.
            int iSize = Math.min(UiKit.dp(16), bodyLineHeight());
            int stateWrapW = bw - iSize - UiKit.dp(8);
            // The note is wrapped again only when its text or width changed. The tooltip check
            // below reads noteLine2, so it relies on this wrap.
            if (!stateText.equals(cachedNote) || cachedNoteWidth != stateWrapW) {
                cachedNote = stateText;
                cachedNoteWidth = stateWrapW;
                wrapText(UiKit.smallFont, stateText, stateWrapW, false, noteLine1, noteLine2, 0);
            }
            if (focused) {
                if (stateDot) {
                    drawRingMark(iSize / 2f + bx, bodyLineHeight() / 2f + stateY,
                        iSize * 0.5f, status, batch);
                } else if (stateIcon >= 0) {
                    Easing.tinted(stateIcon, status, batch, stateIcon)
                            .draw(batch, bx, (bodyLineHeight() - iSize) / 2 + stateY,
                                iSize, iSize);
                    batch.H(Color.WHITE);
                }
                int ty = UiKit.centerTextY(UiKit.smallFont, stateY, bodyLineHeight());
                if (noteLine1[0] != null) {
                    UiKit.drawSmallText(UiKit.dp(8) + (bx + iSize), ty, status, batch,
                         noteLine1[0]);
                }
                if (noteLine2[0] != null) {
                    UiKit.drawSmallText(UiKit.dp(8) + (bx + iSize), bodyLineHeight() + ty, status, batch,
                         noteLine2[0]);
                }
                statusRect.set(bx, stateY, bw, bodyLineHeight() * 2);
                // A cut-off note shows in full as a tooltip while hovered
                if (noteLine2[0] != null && noteLine2[0].endsWith("...")
                        && statusRect.contains(Input2.pointerX, Input2.pointerY)) {
                    tooltipText = stateText;
                }
            }
            // The cursor advances by one or two note lines plus spacing. When there is no note
            // stateY stays put, and the button lands right after the effects.
            stateY = MathUtil.stack(10,
                bodyLineHeight() * (noteLine2[0] != null ? 2 : 1), stateY);
        }

        int btnH = randomOffset();
        int anchorY;
        switch (revoked) {
            case 0:
                if (InstitutionRules.isAdopted(state, focusSlot, slot)
                    && !InstitutionRules.canRemove(focusSlot,
                        InstitutionRules.getTrackTree(focusSlot, state), slot)) {
                    // No button is laid out, so the card ends dp(6) above the cursor, the same as
                    // the default case.
                    anchorY = stateY - UiKit.dp(6);
                    break;
                }
                // Revoking costs half the upkeep but at least 20 points, and half the gold cost
                // but at least 500; for example upkeep 30 gives 20 and gold 1600 gives 800. Both
                // amounts must be met for the action to be enabled.
                long ideaCost = Math.max(20L, InstitutionRules.upkeepCost(focusSlot, state) / 2L);
                long warrant = Math.max(500L, InstitutionRules.goldCost(focusSlot, state) / 2L);
                boolean affordable = state.getDiplomacyPoints() >= ideaCost
                    && state.getGold() >= warrant;
                if (focused) {
                    buttonRect.set(bx, stateY, bw, btnH);
                    // The first press is expected to set lastFocus to this slot, so the next draw
                    // shows the danger-coloured confirm entry, disabled with a reason when
                    // unaffordable.
                    if (lastFocus == slot) {
                        drawEntry(batch, buttonRect,
                             LanguageManager.translate("course_btn_revoke_confirm"),
                            UiKit.dangerColor, affordable,
                            affordable ? null
                                : LanguageManager.translate("focus_cant_afford"));
                    } else {
                        drawButton(batch, buttonRect,
                             LanguageManager.translate("course_btn_revoke"));
                    }
                }
                anchorY = MathUtil.stack(5, btnH, stateY);
                if (focused) {
                    String cost = LanguageManager.format("course_revoke_price",
                        UiKit.formatNumber(ideaCost),
                        UiKit.formatNumber(warrant));
                    String txt = fitText(bw, UiKit.smallFont, cost);
                    UiKit.drawSmallText(bx, anchorY,
                         affordable ? UiKit.mutedTextColor : Palette.negativeColor, batch, txt);
                }
                // The price line is counted into the height even when not drawn, so measured and
                // drawn heights stay equal.
                anchorY += bodyLineHeight();
                break;
            case 1:
            case 2:
                if (focused) {
                    buttonRect.set(bx, stateY, bw, btnH);
                    // Both reasons 1 and 2 show an adopt button, but it is enabled only for reason
                    // 1; reason 2 shows the missing-point message as its disabled reason.
                    boolean freeAdopt = revoked == 1;
                    drawEntry(batch, buttonRect, LanguageManager.translate(
                        look ? "course_btn_adopt_look" : "course_btn_adopt"),
                        UiKit.accentColor, freeAdopt,
                        freeAdopt ? null : LanguageManager.translate("course_reform_need_point"));
                }
                anchorY = stateY + btnH;
                break;
            default:
                anchorY = stateY - UiKit.dp(6);
                break;
        }
        // The returned height runs from top to the last laid-out element plus the bottom strip, so
        // the caller can stack the next card at top plus this value.
        return anchorY + strip - top;
    }
}
