/*
 * Draws the detail panel for one selected course and returns how much vertical space it used. A
 * single pass lays out and paints, top to bottom: the course card (progress track, title, slot
 * pill, description and the right-hand action column with costs), an optional strip for swapping
 * one of two occupied slots, a grid of statistic cells, three skill tiles, and a captioned icon
 * strip. Each block's bottom edge becomes the next block's top. While drawing, the pass saves the
 * hit rectangles of clickable areas in instance fields for other code to use. Every hover test
 * that matches overwrites tooltip, so the last matching area in drawing order sets the tooltip.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import app.core.Layout;
import app.draw.Sprite;
import app.draw.Sprites;
import app.draw.SpriteId;
import app.editor.UiKit;
import app.editor.Easing;
import app.effects.UiEffects;
import app.effects.FadeEffect;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * The fields are per-view state shared between frames. drawCourseSlot reads selectedIndex,
 * actionPending, pressed, scrollable, viewportRect and scrollOffset. It writes buttonRect,
 * actionButtons, statsRect, nodeRects and barRect, rebuilds the parallel column* and cached*
 * arrays, and may set tooltip.
 */
public final class CourseView extends HudBase {

    public static final Color tmpColor = new Color();

    /** Скролл. */
    public float scrollOffset;

    /** Индекс выбранного курса. */
    public int selectedIndex = 0;

    /** true → открыта полоса замены занятого слота. */
    public boolean actionPending = false;

    /** true → первое нажатие на «Снять фокус» — ждём подтверждения. */
    public boolean pressed = false;

    public long focusTime = 0L;

    public long animStart = 0L;

    /** Видимая область прокрутки. */
    public final Rect viewportRect = new Rect();

    /**
     * When false, the skill tiles are laid out with a visible height of 0 instead of one computed
     * from viewportRect and scrollOffset.
     */
    public boolean scrollable = true;

    public final Rect frameRect = new Rect();

    public final Rect[] tabRects = new Rect[6];

    /** Основная кнопка действия карточки. */
    public final Rect buttonRect = new Rect();

    /** Кнопки замены одного из двух слотов. */
    public final Rect[] actionButtons = new Rect[2];

    /** Прямоугольник блока статистики. */
    public final Rect statsRect = new Rect();

    /** Прямоугольники трёх плиток. */
    public final Rect[] nodeRects = new Rect[3];

    public final Rect[] columnRects = new Rect[9];

    public final int[] columnSpans = new int[9];

    public int focusIndex = 0;

    /** Прямоугольник полосы иконок. */
    public final Rect barRect = new Rect();

    /** Временный прямоугольник для проверки наведения. */
    public final Rect cursorRect = new Rect();

    public int dragY = 0;

    public boolean dirty = false;

    public boolean changed = false;

    /** Текст подсказки, заполняется при наведении. */
    public String tooltip = null;

    public final Color fillColor = new Color();

    public final int[][] cellIndices;

    public final int[][] cellCounts;

    public final String[][] cellTexts;

    public final String[] lineCache;

    public final String[] titleCache;

    public final String[] labelCache;

    public final String[] noteCache;

    public int statusLineCount;

    public int anchorA;

    public int anchorB;

    public final String[] buildHeaderText;

    /** Подписи ячеек статистики. */
    public final String[] columnTitles;

    /** Значения ячеек статистики. */
    public final String[] columnValues;

    /** Пояснения ячеек статистики. */
    public final String[] columnLabels;

    /** Подсказки ячеек статистики. */
    public final String[] bodyText;

    /** Цвета значений статистики. */
    public final Color[] cachedFills;

    /** Цвета пояснений статистики (null — обычный цвет текста). */
    public final Color[] cachedBorders;

    /**
     * Per-icon x offset from the panel's left edge, read for each of the toolbarLayout[0] icons
     * after layoutRows has run with toolbarLayout.
     */
    public final int[] iconOffsetX;

    /**
     * Per-icon row number, not pixels: it is multiplied by the row pitch (chipHeight plus dp 6)
     * and added to the strip's top.
     */
    public final int[] iconOffsetY;

    /** Раскладка полосы иконок; [0] — число иконок. */
    public final int[] toolbarLayout;

    /**
     * Mutable integer rectangle whose origin is at the top-left. The same instances are
     * overwritten with set on every frame, so a stored Rect always reflects the most recent draw.
     */
    public static final class Rect {
        public int x;
        public int y;
        public int width;
        public int height;

        public final void clear() {
            x = 0;
            y = 0;
            width = 0;
            height = 0;
        }

        /**
         * Both edges are inclusive, so a rect at x 10 with width 20 accepts px from 10 to 30. A
         * width or height of zero or less never contains any point.
         */
        public final boolean contains(int px, int py) {
            int w = this.width;
            if (w > 0) {
                int h = height;
                if (h > 0) {
                    int left = x;
                    if (px >= left && px <= left + w) {
                        int top = y;
                        if (py >= top && py <= top + h) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holder for the result of computeLayout. The drawing pass builds one and passes it unchanged
     * to each of the three drawNode calls. offsets has one more slot than columns and rows.
     */
    public static final class TreeLayout {
        public int count;
        public final int[] offsets = new int[10];
        public final int[] columns = new int[9];
        public final int[] rows = new int[9];
    }

    /** Рисует карточку выбранного курса: трек, кнопки действий, статистику, плитки и полосу иконок. Возвращает занятую высоту. */
    public final int drawCourseSlot(k_2 batch, CountryState country, int lx, int ly, int cw) {
        // The selected index is read once here and drives every InstitutionRules lookup and
        // palette choice below.
        int index = this.selectedIndex;
        int pad = UiKit.dp(12);
        int panelGap = UiKit.dp(12);
        int minCardH = UiKit.dp(80);
        int titleH = titleHeight();
        int headerH = UiKit.dp(4) + titleH;
        // Card height is the larger of the minimum and the chip row plus header, plus two gaps.
        // With a dp scale of 1, chipHeight 20 and titleHeight 24: headerH is 28, max(80, 48) is
        // 80, and adding 24 gives 104.
        int courseCardH = Math.max(minCardH, chipHeight() + headerH) + panelGap + panelGap;

        // ── Карточка курса — одна на полную ширину. ──
        Color pc = Palette.paletteColor(index);
        // A non-negative slot means the course occupies a focus slot (it is a goal). Slot numbers
        // shown to the player are slot + 1.
        int slot = InstitutionRules.focusSlotOf(index, country);
        boolean active = slot >= 0;
        Color separator = UiKit.separatorColor;
        UiKit.drawFrame(batch, lx, ly, cw, courseCardH, UiKit.borderColor, separator, UiKit.dp(1));

        // Цветная полоса цвета курса сверху.
        UiKit.fillRect(batch, lx, ly, cw, UiKit.dp(4), pc);

        // ── Визуал трека: дуга прогресса XP + эмблема уровня. ──
        float trackSize = Math.min(UiKit.dp(36), (courseCardH - pad * 2) / 2.0F - UiKit.dp(8));
        // trackSize acts as a radius, capped at dp 36 and shrunk for short cards. For a 104-high
        // card with pad 12, (104 - 24) / 2 - 8 = 32. The track centre sits just right of the
        // padding and halfway down the card, shifted dp 2 below the colour bar.
        float trackCx = UiKit.dp(6) + (lx + pad) + trackSize + UiKit.dp(8);
        float trackCy = courseCardH / 2.0F + (UiKit.dp(2) + ly);
        float glowSize = trackSize * 2.3F;
        UiEffects.drawShaderRect(trackCx, trackCy, glowSize, UiKit.isDark() ? 0.35f : 0.22f, pc, batch);
        // Unspent points take priority: the pulsing badge is drawn when any points are free, and
        // the completion icon is drawn only when none are free and the track is complete.
        int unspent = InstitutionRules.pointsAvailable(index, country);
        drawSlot(trackCx, trackCy, trackSize,
                InstitutionRules.xpProgress(index, InstitutionRules.getTrackXp(index, country)), index,
                active ? pc : UiKit.itemColor, batch);
        if (unspent > 0) {
            // «Свободное очко навыка» — пульсирующий бейдж на углу.
            float badgeOffset = trackSize * 0.78f;
            float badgeX = trackCx + badgeOffset;
            float badgeY = trackCy - badgeOffset;
            float badgeSize = trackSize * 1.1f;
            Color badge = Palette.PALETTE_10;
            float badgeAlpha = UiKit.isDark() ? 0.75f : 0.55f;
            // The same pulse value feeds both the badge size and its alpha, so the two change
            // together.
            float pulse = FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.45f);
            UiEffects.drawShaderRect(badgeX, badgeY, Easing.scaleAffine(pulse, 0.08f, 0.92f, badgeSize),
                    Easing.scaleAffine(pulse, 0.35f, 0.65f, badgeAlpha), badge, batch);
            // The badge shows the count of unspent points, offset slightly right of and above the
            // glow centre.
            drawLevelBadge(batch, UiKit.dp(4) + Math.round(badgeX), Math.round(badgeY) - UiKit.dp(2), unspent);
        } else if (InstitutionRules.isTrackComplete(index, country)) {
            drawBadgeIcon(batch, trackCx, trackCy, trackSize);
        }
        // Hover-tooltip для всей зоны трека.
        int trackHitX = Math.round(trackCx - trackSize - UiKit.dp(8));
        // The hover box is the track's square (2 × trackSize) padded by dp 8 on every side.
        // cursorRect is reused as scratch for each hover test below, so its contents after this
        // call belong to the last test.
        int trackHitY = Math.round(trackCy - trackSize - UiKit.dp(8));
        float trackDiameter = trackSize * 2.0F;
        int trackHitW = Math.round(UiKit.dp(16) + trackDiameter);
        int trackHitH = Math.round(trackDiameter + UiKit.dp(16));
        Rect hitRect = cursorRect;
        hitRect.set(trackHitX, trackHitY, trackHitW, trackHitH);
        if (isPointInArea(hitRect)) {
            tooltip = courseName(index, country);
        }

        // ── Правая колонка действий (cap 280). ──
        int labelWidth = Math.min(Math.max(UiKit.dp(200), cw / 4), UiKit.dp(280));

        // ── Левая колонка: заголовок + капсула слота + описание. ──
        int trackRight = Math.round(trackCx + trackSize + UiKit.dp(8));
        // The left text column starts dp 16 right of the track's hover area. The right action
        // column is labelWidth wide: cw / 4 kept between dp 200 and dp 280, so for cw 1000 it is
        // 250. It is flush with the right padding at rbx.
        int lcx = UiKit.dp(16) + trackRight;
        int rightEdge = lx + cw;
        int rbx = rightEdge - pad - labelWidth;
        int lcw = MathUtil.clamp(16, rbx, lcx);
        String cardTitle = courseTitle(index);
        String lvlStr = active
                        ? LanguageManager.format("course_slot_label", slot + 1)
                        : LanguageManager.translate("course_chip_not_goal");
        int lvlTextW = measureTextWidth(UiKit.smallFont, lvlStr);
        int lvlPillW = UiKit.dp(14) + lvlTextW;
        BitmapFont titleFont;
        // The large font is chosen only when the full title, a dp 12 gap and the slot pill fit in
        // lcw. Otherwise bold is used, or the default font when bold is absent.
        if (UiKit.largeFont != null
                && UiKit.dp(12) + (measureTextWidth(UiKit.largeFont, cardTitle) + lvlPillW) <= lcw) {
            titleFont = UiKit.largeFont;
        } else {
            titleFont = UiKit.boldFont != null ? UiKit.boldFont : UiKit.defaultFont;
        }
        // The title is ellipsized to leave room for the pill and gap, so the pill check below
        // usually passes.
        String headerLabel = ellipsize(lcw - lvlPillW - UiKit.dp(12), titleFont, cardTitle);
        int headerY = Math.round((titleHeight() - titleFont.getLineHeight()) / 2f);
        int titleBlockH = titleHeight() + headerY;
        int lineGap = UiKit.dp(4);
        // textTop centres the title block, a gap and one caption line vertically on the track
        // centre, so the text stays level with the track.
        int textTop = Math.round(trackCy - (fontCapHeight() + (lineGap + titleBlockH)) / 2f);
        int thY = textTop + headerY;
        Color accent = UiKit.accentColor;
        UiKit.drawText(batch, titleFont, headerLabel, lcx, thY, accent);

        // Капсула слота: если курс — цель, цвета курса, иначе — серая.
        int titleW = UiKit.measureText(titleFont, headerLabel);
        // The pill is drawn only when this check against lcw passes. When it fails, only the title
        // appears and the pill tooltip cannot trigger.
        if (MathUtil.clampSpan(12, titleW, lvlPillW) <= lcw) {
            int capsH = rowBaseHeight() + UiKit.dp(2);
            int capsX = UiKit.dp(12) + (titleW + lcx);
            int capsY = Math.round(titleFont.getCapHeight() / 2f) + thY - capsH / 2;
            if (active) {
                UiKit.drawFrame(batch, capsX, capsY, lvlPillW, capsH, pc, pc, UiKit.dp(1));
                UiKit.drawLabel(UiKit.dp(7) + capsX, UiKit.centerText(UiKit.smallFont, capsY, capsH), Palette.PALETTE_20, batch, lvlStr);
            } else {
                UiKit.drawFrame(batch, capsX, capsY, lvlPillW, capsH, UiKit.disabledColor, separator, UiKit.dp(1));
                UiKit.drawLabel(UiKit.dp(7) + capsX, UiKit.centerText(UiKit.smallFont, capsY, capsH), UiKit.textColor, batch, lvlStr);
            }
            // Hovering the pill overrides a tooltip set by the track area, because it is tested
            // later.
            hitRect.set(capsX, capsY, lvlPillW, capsH);
            if (isPointInArea(hitRect)) {
                tooltip = LanguageManager.translate(active ? "course_is_goal" : "course_not_goal");
            }
        }

        // Описание курса — одна строка под заголовком.
        String instText = LanguageManager.translate("inst_" + InstitutionRules.trackName(index) + "_desc");
        // The description is clipped to a single line of width lcw.
        String instFit = clipText(lcw, UiKit.smallFont, instText);
        int subY = UiKit.dp(4) + (titleHeight() + textTop);
        Color textColor = UiKit.textColor;
        UiKit.drawLabel(lcx, subY, textColor, batch, instFit);
        hitRect.set(lcx, subY, lcw, chipHeight());
        if (isPointInArea(hitRect)) {
            // If nothing was clipped, the tooltip is just the course's tooltip text. If the line
            // was shortened, the full description comes first on its own line so no text is lost.
            tooltip = instFit.equals(instText) ? LanguageManager.translate(InstitutionRules.instTooltipKey(index))
                    : com.badlogic.gdx.scenes.scene2d.actions.a_2.b(instText, "\n")
                    .append(LanguageManager.translate(InstitutionRules.instTooltipKey(index))).toString();
        }

        // Правые кнопки действий (прижаты к правому краю).
        int innerTop = UiKit.dp(2) + ly;
        // The inner area starts dp 2 below the card top to skip the colour bar. The action
        // controls are positioned within it.
        int innerH = courseCardH - UiKit.dp(2);
        int infoSlotH = statusStripH();
        Rect button = buttonRect;
        // For a course that is already a goal, removal takes two steps. The button shows the
        // confirm label in danger colour while pressed is true, and the plain remove label
        // otherwise.
        if (InstitutionRules.focusSlotOf(index, country) >= 0) {
            // Снять активный курс (двухступенчато, с подтверждением).
            button.set(rbx, Layout.alignRow(innerH, infoSlotH, 2, innerTop), labelWidth, infoSlotH);
            if (pressed) {
                drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_remove_confirm"),
                            UiKit.dangerColor, true, null);
            } else {
                drawButton(batch, button, LanguageManager.translate("course_btn_remove_goal"));
            }
        } else {
            GovernmentForm form = country.currentForm;
            // If the current government form forbids the course, the right column shows only a
            // lock icon and a reason, with no cost or button.
            if (!InstitutionRules.isFormAllowed(form, index)) {
                // В этой государственной форме курс недоступен.
                String ftRestricted = LanguageManager.format("focus_forbidden_tt",
                                      form != null ? form.getLocalizedName() : "");
                int size = Math.min(UiKit.dp(16), chipHeight());
                String ftText = clipText(labelWidth - size - UiKit.dp(6), UiKit.smallFont, ftRestricted);
                int ftW = measureTextWidth(UiKit.smallFont, ftText);
                int blockY = (innerH - chipHeight()) / 2 + innerTop;
                int tY = UiKit.centerText(UiKit.smallFont, innerTop, innerH);
                batch.H(UiKit.tintFor(textColor, SpriteId.LOCK));
                Sprite lockIcon = Sprites.getImage(SpriteId.LOCK);
                // The reason text is right-aligned to the column's edge, and the lock icon sits dp
                // 6 to its left, vertically centred on the text's cap height.
                int ftX = rbx + labelWidth - ftW;
                lockIcon.drawAtSize(
                    batch,
                    ftX - size - UiKit.dp(6),
                    Math.round((UiKit.smallFont.getCapHeight() - size) / 2f) + tY,
                    size,
                    size);
                batch.H(Color.WHITE);
                UiKit.drawLabel(ftX, tY, textColor, batch, ftText);
                hitRect.set(rbx, blockY, labelWidth, chipHeight());
                // The full reason becomes a tooltip only when the visible text was clipped.
                if (!ftText.equals(ftRestricted) && isPointInArea(hitRect)) tooltip = ftRestricted;
            } else {
                long bpCost = InstitutionRules.upkeepCost(index, country);
                long goldCost = InstitutionRules.goldCost(index, country);
                // Affording the course needs both enough diplomacy points and enough gold. The
                // cost values below are coloured per resource, independently of this combined
                // flag.
                boolean canAfford = country.getDiplomacyPoints() >= bpCost
                                    && country.getGold() >= goldCost;
                // With no free slot, the swap button is drawn enabled regardless of cost.
                // Affordability is enforced per slot in the swap strip instead.
                boolean hasFreeSlot = InstitutionRules.findFreeFocusSlot(country) >= 0;
                // stackBoxH vertically centres the button plus a dp 5 gap and one cost line inside
                // the inner area.
                int stackBoxH = Math.round((innerH - infoSlotH - UiKit.dp(5) - fontCapHeight()) / 2f) + innerTop;
                button.set(rbx, stackBoxH, labelWidth, infoSlotH);
                if (hasFreeSlot) {
                    drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_make_goal"),
                                UiKit.pendingColor, canAfford,
                                canAfford ? null : LanguageManager.translate("focus_cant_afford"));
                } else {
                    drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_swap"),
                                UiKit.warnColor, true, null);
                }
                // Стоимость: две пары «иконка + число» — ДД и золото, по центру под кнопкой.
                {
                    int iconSpan = MathUtil.divideSpan(3, chipHeight(), UiKit.dp(10));
                    int dipTextOffset = UiKit.dp(3) + iconSpan;
                    int goldOffset = MathUtil.clampSpan(10,
                            UiKit.measureText(UiKit.smallFont, UiKit.formatCurrency(bpCost)) + dipTextOffset, iconSpan);
                    int goldTextOffset = UiKit.dp(3) + goldOffset;
                    // px centres the pair of icon-plus-number groups (diplomacy, then gold) under
                    // the button, using the measured widths of both formatted costs.
                    int px = (labelWidth - (UiKit.measureText(UiKit.smallFont, UiKit.formatCurrency(goldCost)) + goldTextOffset)) / 2 + rbx;
                    int py = UiKit.dp(5) + (stackBoxH + infoSlotH);
                    int iconSize = MathUtil.divideSpan(3, chipHeight(), UiKit.dp(10));
                    int iconY = Math.round((fontCapHeight() - iconSize) / 2f) + py;
                    batch.H(UiKit.tintFor(UiKit.ringColor, SpriteId.DIPLOMACY));
                    Sprites.getImage(SpriteId.DIPLOMACY).drawAtSize(batch, px, iconY, iconSize, iconSize);
                    Color iconWhite = Color.WHITE;
                    int xc = Layout.drawIconAt(3, iconSize, px, iconWhite, batch);
                    String dipStr = UiKit.formatCurrency(bpCost);
                    // Each cost number turns PALETTE_9 when the country lacks that specific
                    // resource; otherwise it uses the accent colour.
                    UiKit.drawValue(xc, py, country.getDiplomacyPoints() >= bpCost ? accent : Palette.PALETTE_9, batch, dipStr);
                    int goldX = MathUtil.clampSpan(10, UiKit.measureText(UiKit.smallFont, dipStr), xc);
                    batch.H(UiKit.tintFor(UiKit.emblemColor, SpriteId.GOLD));
                    Sprites.getImage(SpriteId.GOLD).drawAtSize(batch, goldX, iconY, iconSize, iconSize);
                    int goldValueX = Layout.drawIconAt(3, iconSize, goldX, iconWhite, batch);
                    String goldStr = UiKit.formatCurrency(goldCost);
                    UiKit.drawValue(goldValueX, py, country.getGold() < goldCost ? Palette.PALETTE_9 : accent, batch, goldStr);
                }
            }
        }

        // ── Полоса замены одного из двух занятых слотов. ──
        int selectorStartY = ly + courseCardH;
        // The swap strip appears only when all four conditions hold: it has been requested, the
        // course is not a goal, no focus slot is free, and the form allows the course. Otherwise
        // statistics start directly below the card.
        if (actionPending && InstitutionRules.focusSlotOf(index, country) < 0
                && InstitutionRules.findFreeFocusSlot(country) < 0
                && InstitutionRules.isFormAllowed(country.currentForm, index)) {
            int szY = UiKit.dp(8) + selectorStartY;
            int ssH = statusStripH();
            int ssGap = UiKit.dp(10);
            // The two replace buttons split the width equally around the gap: with cw 1000 and a
            // gap of 10, each is 495 wide.
            int ssW = (cw - ssGap) / 2;
            long bpCost = InstitutionRules.upkeepCost(index, country);
            long goldCost = InstitutionRules.goldCost(index, country);
            boolean pick = country.getDiplomacyPoints() >= bpCost
                               && country.getGold() >= goldCost;
            // bwPicked records the hovered slot, but only when the swap is affordable. With no
            // hover it stays -1 and a generic hint is shown instead of a preview.
            int bwPicked = -1;
            for (int s = 0; s < 2; s++) {
                Rect sr = actionButtons[s];
                sr.set(MathUtil.offsetAt(ssW, ssGap, s, lx), szY, ssW, ssH);
                int tid = InstitutionRules.getFocusSlot(s, country);
                // A slot holding an invalid track id is labelled "-".
                String instName = InstitutionRules.isValidTrack(tid) ? courseTitle(tid) : "-";
                String cap = LanguageManager.format("course_btn_replace", instName);
                drawEntry(batch, sr, cap, UiKit.warnColor, pick,
                            pick ? null : LanguageManager.translate("focus_cant_afford"));
                if (pick && isPointInArea(sr)) bwPicked = s;
            }
            int hY = MathUtil.clampSpan(6, ssH, szY);
            if (bwPicked >= 0) {
                // The preview shows the change each swap would cause. A multiplier of 1.15 minus 1
                // gives 0.15, formatted as a percentage for the course and for its opposite track.
                float prevPrimary = InstitutionRules.previewMultiplier(country, bwPicked, index, index);
                int oppId = InstitutionRules.oppositeTrack(index);
                float prevOpp = InstitutionRules.previewMultiplier(country, bwPicked, index, oppId);
                String prev = LanguageManager.format("course_preview",
                                                       courseTitle(index) + " " + formatFractionPercent(prevPrimary - 1f)
                                                       + ", " + courseTitle(oppId) + " " + formatFractionPercent(prevOpp - 1f));
                prev = clipText(cw, UiKit.smallFont, prev);
                UiKit.drawLabel(lx, hY, UiKit.accentColor, batch, prev);
            } else {
                String hint = clipText(cw, UiKit.smallFont, LanguageManager.translate("course_full_hint"));
                UiKit.drawLabel(lx, hY, UiKit.textColor, batch, hint);
            }
            // The statistics block starts below the strip's caption line instead of below the
            // card.
            selectorStartY = hY + chipHeight();
        }

        // ════════════ СТАТИСТИКА КУРСА (под блоком курса) ════════════
        int statY = UiKit.dp(10) + selectorStartY;

        boolean isPrimary = InstitutionRules.focusSlotOf(index, country) >= 0;
        float tpMult = InstitutionRules.trackMultiplier(index, country);
        int unsp = InstitutionRules.pointsAvailable(index, country);
        int res = InstitutionRules.countSpentNodes(index, country);
        int tempo = InstitutionRules.getTrackTempo(index, country);
        // Темп в тысячных: 1000 + доля от 6000, не больше 2000.
        int tempoPx = (int) ((tempo <= 0 ? 0 : Math.min(6000, tempo)) * 1000L / 6000) + 1000;
        // Negative means there is no next free node, which selects the "no next reform" caption
        // below.
        int nextLk = InstitutionRules.firstFreeNode(index, country);

        // Ячейка — сила курса.
        String[] titles = columnTitles;
        titles[0] = LanguageManager.translate("course_stat_power");
        float powerEffect;
        // Courses 2 and 4 show the inverse effect, course 3 shows half, and the rest show it
        // directly. With tpMult 1.25: course 0 gives 0.25, course 3 gives 0.125, and courses 2 and
        // 4 give 0.8 − 1 = −0.2.
        if (index != 2) {
            if (index == 3) {
                powerEffect = (tpMult - 1.0F) * 0.5F;
            } else if (index != 4) {
                powerEffect = tpMult - 1.0F;
            } else {
                powerEffect = 1.0F / tpMult - 1.0F;
            }
        } else {
            powerEffect = 1.0F / tpMult - 1.0F;
        }
        String[] values = columnValues;
        values[0] = formatFractionPercent(powerEffect);
        Color[] fills = cachedFills;
        fills[0] = toneColor(tpMult);
        String[] labels = columnLabels;
        labels[0] = localizeCached("inst_" + InstitutionRules.trackName(index) + "_effect");
        Color[] borders = cachedBorders;
        borders[0] = null;
        String[] tips = bodyText;
        tips[0] = headerText(index) + "\n" + describeBonus(tpMult, index)
                + "\n[S]" + LanguageManager.translate(InstitutionRules.instTooltipKey(index));

        // Ячейка — штраф противоположному курсу (только у цели).
        int n;
        // The drag cell exists only for goals. n is the index of the next cell, so every later
        // cell shifts by one and the total count is 4 or 5.
        if (isPrimary) {
            int oppId = InstitutionRules.oppositeTrack(index);
            // The penalty is a fraction turned into a rounded whole percentage, shown with a
            // leading minus.
            int pen = Math.round(InstitutionRules.penaltyFor(res) * 100.0F);
            titles[1] = LanguageManager.translate("course_stat_drag");
            values[1] = com.esotericsoftware.kryonet.a_2.g(pen, "-", "%");
            Color dragColor = fills[1] = Palette.PALETTE_9;
            labels[1] = courseTitle(oppId);
            borders[1] = null;
            tips[1] = IconGuide.coloredIcon(dragColor, SpriteId.DRAG)
                    + IconGuide.highlight(LanguageManager.format("course_drag_note", courseTitle(oppId), pen), false);
            n = 2;
        } else {
            n = 1;
        }

        // Ячейка — свободные очки.
        String pointsText = pointsNote(index, country);
        titles[n] = LanguageManager.translate("course_stat_points");
        values[n] = String.valueOf(unsp);
        fills[n] = unsp > 0 ? Palette.PALETTE_10 : UiKit.accentColor;
        labels[n] = pointsText;
        // For a course that is not a goal, the points note is drawn in PALETTE_9 instead of the
        // normal text colour.
        borders[n] = isPrimary ? null : Palette.PALETTE_9;
        tips[n] = courseName(index, country);

        // Ячейка — темп.
        int tempoRow = n + 1;
        String deeds = LanguageManager.translate("inst_" + InstitutionRules.trackName(index) + "_deeds");
        titles[tempoRow] = LanguageManager.translate("course_stat_tempo");
        values[tempoRow] = formatMultiplier(tempoPx);
        // The tempo value is highlighted at 1050 or above, meaning at least 5% over the 1000 base.
        fills[tempoRow] = tempoPx >= 1050 ? Palette.PALETTE_8 : UiKit.accentColor;
        labels[tempoRow] = deeds;
        borders[tempoRow] = null;
        StringBuilder tempoTip = new StringBuilder().append(IconGuide.icon(SpriteId.TEMPO));
        tips[tempoRow] = Easing.formatInto("course_tempo_tt", new Object[]{
                tempoPx >= 1050 ? IconGuide.highlight(formatMultiplier(tempoPx), true) : formatMultiplier(tempoPx), deeds},
                tempoTip);

        // Ячейка — реформы.
        int reformRow = n + 2;
        StringBuilder reformTip = new StringBuilder().append(IconGuide.icon(SpriteId.REFORMS));
        String reformsHeld = Easing.formatInto("course_reforms_held",
                new Object[]{res, InstitutionRules.maxLevel(index)}, reformTip);
        titles[reformRow] = LanguageManager.translate("course_stat_reforms");
        values[reformRow] = res + "/" + InstitutionRules.maxLevel(index);
        fills[reformRow] = UiKit.accentColor;
        // The reform caption has three cases. A non-goal course with reforms shows a dormant
        // percentage. Otherwise, the next free reform is named if one exists, else a "no next
        // reform" text is shown.
        if (!isPrimary && res > 0) {
            // The dormant percentage is 50 for countries that are not tracked. Otherwise it is the
            // synergy of the two current focus slots (at war or not) times 100, rounded.
            int halfF = Math.round((!InstitutionRules.isTrackedCountry(country) ? 0.5F
                    : InstitutionRules.synergyValue(country, country.focusSlot0, country.focusSlot1,
                            InstitutionRules.isAtWar(country))) * 100.0F);
            labels[reformRow] = LanguageManager.format("course_stat_dormant", halfF);
            Color dormantColor = borders[reformRow] = Palette.PALETTE_10;
            StringBuilder dormantTip = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(reformsHeld, "\n")
                    .append(IconGuide.coloredIcon(dormantColor, SpriteId.DORMANT));
            tips[reformRow] = Easing.formatInto("course_dormant_note", new Object[]{halfF}, dormantTip);
        } else if (nextLk >= 0) {
            String nextReform = labels[reformRow] = LanguageManager.translate(InstitutionRules.reformKey(index, nextLk));
            borders[reformRow] = null;
            StringBuilder lookTip = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(reformsHeld, "\n")
                    .append(IconGuide.icon(SpriteId.NEXT_REFORM));
            tips[reformRow] = Easing.formatInto("course_look_line", new Object[]{nextReform}, lookTip);
        } else {
            labels[reformRow] = LanguageManager.translate("course_stat_no_look");
            borders[reformRow] = null;
            tips[reformRow] = reformsHeld;
        }
        int count = n + 3;

        // Колонок — сколько влезает при минимальной ширине, но не меньше двух.
        int mcols = Math.max(UiKit.dp(150), chipHeight() * 9);
        int colCount;
        // Starting from the cell count, columns are removed while each would be narrower than
        // mcols, but never below 2. With 5 cells, cw 900 and mcols 200: 900 / 5 = 180 is too
        // narrow, 900 / 4 = 225 fits, so 4 columns.
        for (colCount = count; colCount > 2 && cw / colCount < mcols; colCount--) {
        }
        int rowCount = Easing.scaleIndex(count, colCount, 1, colCount);
        int perRow = Easing.scaleIndex(count, rowCount, 1, rowCount);
        BitmapFont valueFont = UiKit.boldFont;
        if (valueFont == null) {
            valueFont = UiKit.defaultFont;
        }
        int textPad = UiKit.dp(12);
        // Если пояснение не помещается справа от значения — раскладка в столбик.
        boolean stacked = false;
        // If any note cannot fit beside its value in its own cell (full width divided by that
        // row's cell count, minus padding), every cell switches to stacked layout. This keeps the
        // row heights uniform.
        for (int j = 0; j < count && !stacked; j++) {
            int cellTextW = cw / Math.min(perRow, count - j / perRow * perRow) - textPad * 2;
            int valueW = UiKit.dp(8) + measureTextWidth(valueFont, values[j]);
            String note = labels[j];
            if (note != null && measureTextWidth(UiKit.smallFont, note) > cellTextW - valueW) {
                stacked = true;
            }
        }
        float valueLine = UiKit.dp(3) + chipHeight();
        float noteLine;
        if (stacked) {
            noteLine = fontCapHeight() + (float) (UiKit.dp(3) + fallbackLineHeight());
        } else {
            BitmapFont bold = UiKit.boldFont;
            noteLine = bold != null ? bold.getCapHeight() : fallbackLineHeight() * 0.7F;
        }
        // Each row is dp 10 padding, the title line, the value line, the note line, and dp 10
        // more. The note line is taller in stacked mode.
        int perLH = UiKit.dp(10) + (Math.round(valueLine + noteLine) + UiKit.dp(10));
        int statH = MathUtil.addProduct(1, rowCount - 1, rowCount * perLH);
        statsRect.set(lx, statY, cw, statH);
        UiKit.drawFrame(batch, lx, statY, cw, statH, UiKit.borderColor, UiKit.separatorColor, UiKit.dp(1));
        for (int j = 0; j < count; j++) {
            int ri = j / perRow;
            int ci = j % perRow;
            // fc is the number of cells in this row. A shorter last row spreads its cells across
            // the full width.
            int fc = Math.min(perRow, count - ri * perRow); // колонок в этом ряду
            int cColW = cw / fc;
            int stX = ci * cColW + lx;
            int sY = Easing.multiplyAddOffset(1, perLH, ri, statY);
            if (ci > 0) {
                UiKit.fillRect(batch, stX, UiKit.dp(8) + sY, Math.max(1, UiKit.dp(1)), perLH - UiKit.dp(16), UiKit.separatorColor);
            }
            if (ri > 0 && ci == 0) {
                UiKit.fillRect(batch, UiKit.dp(8) + lx, sY - UiKit.dp(1), cw - UiKit.dp(16), Math.max(1, UiKit.dp(1)), UiKit.separatorColor);
            }
            // The last cell in a row absorbs the remainder of the integer division. For cw 1000
            // and 3 cells: 333, 333, then 1000 − 666 = 334.
            if (ci == fc - 1) cColW = rightEdge - stX;
            int cellPad = UiKit.dp(12);
            int cxi = stX + cellPad;
            int cwi = cColW - cellPad * 2;
            int cyi = UiKit.dp(10) + sY;
            String lab = clipText(cwi, UiKit.smallFont, titles[j]);
            Color labelColor = UiKit.textColor;
            UiKit.drawLabel(cxi, cyi, labelColor, batch, lab);
            int valY = UiKit.dp(3) + (chipHeight() + cyi);
            BitmapFont f = UiKit.boldFont;
            if (f == null) {
                f = UiKit.defaultFont;
            }
            String valueText = ellipsize(cwi, f, values[j]);
            UiKit.drawText(batch, f, valueText, cxi, valY, fills[j]);
            String noteSource = labels[j];
            if (noteSource != null) {
                Color noteColor = borders[j];
                if (noteColor == null) {
                    noteColor = labelColor;
                }
                if (stacked) {
                    String note = clipText(cwi, UiKit.smallFont, noteSource);
                    int noY = fallbackLineHeight() + valY;
                    UiKit.drawLabel(cxi, UiKit.dp(3) + noY, noteColor, batch, note);
                } else {
                    int vW = UiKit.measureText(f, valueText);
                    int nOff = UiKit.dp(8) + vW;
                    String note = clipText(cwi - nOff, UiKit.smallFont, noteSource);
                    BitmapFont bold = UiKit.boldFont;
                    // An inline note starts dp 8 after the ellipsized value. It is shifted so its
                    // cap height lines up with the value font's cap height.
                    UiKit.drawLabel(cxi + nOff,
                            Math.round((bold != null ? bold.getCapHeight() : fallbackLineHeight() * 0.7F) - fontCapHeight()) + valY,
                            noteColor, batch, note);
                }
            }
            // The whole cell, including padding, is the hover area for its tooltip. Cells with a
            // null tip are skipped.
            hitRect.set(stX, sY, cColW, perLH);
            if (tips[j] != null && isPointInArea(hitRect)) {
                tooltip = tips[j];
            }
        }

        // Полоса умений: 3 плитки курса — в ряд, либо столбиком при узкой панели.
        int bars = statY + statH + UiKit.dp(14);
        // Passing null asks layoutRows only for the height. legendH is used as one bound for the
        // tiles' visible height.
        int legendH = UiKit.dp(8) + layoutRows(cw, null);
        int visH;
        if (scrollable) {
            Rect view = viewportRect;
            // The visible height is the distance from the tiles' scrolled top to the viewport's
            // bottom, passed through MathUtil.clamp together with legendH.
            visH = MathUtil.clamp(8, view.y + view.height - (Math.round(scrollOffset) + bars), legendH);
        } else {
            visH = 0;
        }
        int nodeGap = UiKit.dp(18);
        // narrowPaneW is the width of one tile when three share the row. Tiles sit side by side
        // only when each gets at least dp 250; otherwise they stack at full width.
        int narrowPaneW = Easing.solveLinearDivide(nodeGap, 2, cw, 3);
        int minPaneW = UiKit.dp(250);
        Rect[] nodes = nodeRects;
        if (narrowPaneW >= minPaneW) {
            TreeLayout lay = computeLayout(index, narrowPaneW, visH);
            int vhMax = 0;
            for (int i = 0; i < 3; i++) {
                int csx = MathUtil.offsetAt(narrowPaneW, nodeGap, i, lx);
                // Side by side, the row takes the height of the tallest tile.
                int nh = drawNode(batch, country, index, i, csx, bars, narrowPaneW, lay);
                nodes[i].set(csx, bars, narrowPaneW, nh);
                vhMax = Math.max(vhMax, nh);
            }
            bars += vhMax;
        } else {
            // Одна колонка при тесной панели: плитки в столбик.
            TreeLayout lay = computeLayout(index, cw, 0);
            for (int i = 0; i < 3; i++) {
                int nh = drawNode(batch, country, index, i, lx, bars, cw, lay);
                nodes[i].set(lx, bars, cw, nh);
                // When stacked, a gap follows each tile except the last, so the next block starts
                // right under the third tile.
                bars = nh + (i < 2 ? nodeGap : 0) + bars;
            }
        }

        // ── Полоса иконок с подписями. ──
        int toolY = UiKit.dp(8) + bars;
        int[] layout = toolbarLayout;
        // layoutRows fills toolbarLayout, and slot 0 is the icon count. When it is zero, the strip
        // is skipped and barRect keeps its previous value.
        int rBox = layoutRows(cw, layout);
        int iconCount = layout[0];
        if (iconCount != 0) {
            barRect.set(lx, toolY, cw, rBox);
            Color courseColor = Palette.paletteColor(index);
            int isx = Math.max(UiKit.dp(14), chipHeight());
            int spritePitch = UiKit.dp(6) + chipHeight();
            float iconW = isx;
            float spriteR = iconW * 0.42f;
            for (int i = 0; i < iconCount; i++) {
                int iconX = lx + iconOffsetX[i];
                int iconY = iconOffsetY[i] * spritePitch + toolY;
                float centerX = iconW / 2f + iconX;
                float centerY = spritePitch / 2f + iconY;
                // The icon index selects a fixed marker style. Indices 0–8 are drawn shapes or the
                // lock icon, 9 uses EXTRA_TOOL, and any higher index uses GENERIC_TOOL.
                switch (i) {
                case 0:
                    drawCircleWithOutline(centerX, centerY, spriteR, courseColor, batch);
                    break;
                case 1: {
                    float glowR = spriteR * 2.4f;
                    Color ring = Palette.PALETTE_10;
                    UiEffects.drawShaderRect(centerX, centerY, glowR, UiKit.isDark() ? 0.5f : 0.35f, ring, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR, ring, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(3), UiKit.strokeColor, batch);
                    break;
                }
                case 2:
                    drawCircleWithOutline(centerX, centerY, spriteR, courseColor, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(2), UiKit.strokeColor, batch);
                    break;
                case 3:
                    drawCircleWithOutline(centerX, centerY, spriteR, Palette.PALETTE_12, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(2), UiKit.disabledColor, batch);
                    break;
                case 4: {
                    float outerR = UiKit.dp(3) + spriteR;
                    Color ring = Palette.PALETTE_10;
                    drawCircleWithOutline(centerX, centerY, outerR, ring, batch);
                    drawCircleWithOutline(centerX, centerY, UiKit.dp(3) + spriteR - Math.max(1.5f, UiKit.dpFloat(2.0f)), UiKit.strokeColor, batch);
                    drawRing(centerX, centerY, (UiKit.dp(3) + spriteR) * 0.62f, ring, batch);
                    break;
                }
                case 5: {
                    int sz = Math.round(spriteR * 2.0f);
                    batch.H(UiKit.tintFor(UiKit.textColor, SpriteId.LOCK));
                    Sprite icon = Sprites.getImage(SpriteId.LOCK);
                    float half = sz / 2f;
                    icon.drawAtSize(batch, Math.round(centerX - half), Math.round(centerY - half), sz, sz);
                    batch.H(Color.WHITE);
                    break;
                }
                case 6:
                    drawCircleOutline(centerX, centerY, UiKit.dp(1) + spriteR, Math.max(1.2f, UiKit.dpFloat(1.5f)), courseColor, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(3), courseColor, batch);
                    break;
                case 7:
                    drawMarker(centerX, centerY, UiKit.dp(1) + spriteR, courseColor, batch);
                    break;
                case 8:
                    drawCircleWithOutline(centerX, centerY, Math.max(UiKit.dp(3), chipHeight() / 5f), Palette.PALETTE_9, batch);
                    break;
                default: {
                    int sid;
                    if (i == 9) {
                        sid = SpriteId.EXTRA_TOOL;
                    } else {
                        sid = SpriteId.GENERIC_TOOL;
                    }
                    int spr = Math.round(spriteR * 2.0f);
                    Sprite im = Easing.drawWithColor(sid, UiKit.accentColor, batch, sid);
                    float half = spr / 2f;
                    im.drawAtSize(batch, Math.round(centerX - half), Math.round(centerY - half), spr, spr);
                    batch.H(Color.WHITE);
                    break;
                }
                }
                String lab = getIconLabel(i);
                // Each caption starts dp 6 right of its icon box and is centred vertically in the
                // row pitch.
                UiKit.drawLabel(UiKit.dp(6) + (iconX + isx), UiKit.centerText(UiKit.smallFont, iconY, spritePitch), UiKit.textColor, batch, lab);
            }
            toolY += rBox;
        }
        // The returned height runs from ly to the bottom of the last block drawn. It includes the
        // icon strip only when it had icons.
        return toolY - ly;
    }
}
