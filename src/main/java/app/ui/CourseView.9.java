/*
 * Draws the player country's course screen. It has a header with a close button, gold and
 * diplomacy totals, a flag and the regime and name texts. Below that are six track cells and a
 * scissor-clipped scrolling body with the goals and the course tree, then a scrollbar and a popup
 * for one focused reform. Every frame clears all hit rectangles and refills them while drawing, so
 * input code reads the rects of the last drawn frame. A tooltip is collected during drawing and
 * drawn last. The bitmasks and the popup text arrays keep state between frames, so only changes
 * trigger an animation or a rebuild.
 */
package app.ui;

import app.core.Centering;
import app.core.GlContext;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.DiplomacyController;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.math.MathUtil;
import app.util.ParcelZipUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class CourseView extends HudBase {
    /**
     * Pixels the body is shifted up: the content top is cursorRect.y minus this rounded value, and
     * the scrollbar thumb position is derived from scrollOffset / maxScroll.
     */
    public float scrollOffset;
    /**
     * Recomputed each frame as contentHeight minus the view height, floored at zero, so a short
     * body gives 0 and no scrollbar is drawn.
     */
    public float maxScroll;
    public int contentHeight;
    public BitmapFont font;
    /**
     * Track cell (0..5) drawn as selected; it also chooses the track whose effects the reform
     * popup reads.
     */
    public int selectedIndex = 0;
    /**
     * Index into cellButtons of the reform whose popup is open, or -1; the popup is dropped
     * through resetCardFocus when that button is empty or scrolled fully out of view.
     */
    public int focusIndex2 = -1;
    public boolean dragging = false;
    public boolean dragMoved = false;
    public int pressedIndex = -1;
    public long pressTime = 0L;
    // Visible area of the scrolling content.
    public final Rect cursorRect = new Rect();
    // Goals and course tree side by side instead of stacked.
    public boolean scrollable = true;
    /**
     * Set every frame at the right end of the header, vertically centred in it.
     */
    public final Rect cardRect = new Rect(); // close button
    /**
     * One rect per track cell, set by the slot loop; like every Rect array here, each element must
     * already hold a Rect, because drawContent calls clear() on all of them.
     */
    public final Rect[] cellRects = new Rect[6];
    public final Rect[] buttonRects = new Rect[2];
    public final Rect iconRect = new Rect();
    public final Rect[] actionButtons = new Rect[2];
    /**
     * Reform buttons; their indices are what focusIndex2 and the popup lookups use as the reform
     * index.
     */
    public final Rect[] cellButtons = new Rect[42];
    /**
     * Holds the popup bounds after they are clamped to the screen, and stays empty on frames
     * without a popup.
     */
    public final Rect clampScroll = new Rect(); // reform detail popup
    public final Rect barRect = new Rect();
    public final Rect actionButton = new Rect();
    public final Rect[] bandRects = new Rect[3];
    public final Rect[] iconRects = new Rect[9];
    public final int[] iconStates = new int[9];
    public int drawnCount = 0;
    public final Rect buttonRect = new Rect();
    public final Rect extraButton = new Rect(); // header title area with tooltip
    public int dragIndex = -1;
    public boolean scrollDragging = false;
    /**
     * Reset at the start of each frame; the last writer in the frame wins, and it is drawn and
     * cleared at the end of the content section.
     */
    public String tooltip = null;
    /**
     * Scratch color shared by the portrait border, the dimmed regime text and the selected gauge
     * track; every use sets it first, so no value carries over.
     */
    public final Color bandColor = new Color();
    public final int[][] cellStates;
    public final int[][] cellWidths2;
    // Effect labels and values shown in the popup of the focused reform.
    public final String[] buildHeaderText;
    /**
     * Parallel to buildHeaderText: signed percent values, with null past the focused reform's
     * effect count.
     */
    public final String[] captions;
    // Reform the popup caches were built for.
    public int focusIndex;
    public final String[] slotLabels;
    public final String[] slotTooltips;
    public int activeIndex;
    public final String[] slotDescriptions;
    /**
     * At each frame start hoverNode takes the previous frame's hoverCourse and hoverCourse is
     * reset to -1, so hoverNode always lags one frame behind.
     */
    public int hoverCourse;
    public int hoverNode;
    /**
     * Last seen unlocked-node mask per track, compared with the new mask to find bits set since
     * the previous frame.
     */
    public final long[] bitmasks;
    /**
     * Stays false until the first content frame has recorded the masks, so nodes already unlocked
     * when the screen opens are not animated.
     */
    public boolean animating;
    /**
     * animX is the track and animOnY the highest newly unlocked bit index; animStart is the
     * wall-clock start time in milliseconds.
     */
    public int animX;
    public int animOnY;
    public long animStart;
    public final int[] nodeOrder;
    public final int[] nodeRows;
    public final int[] nodeColumns;
    /**
     * Two-float scratch buffer that transformPoint writes into when mapping scissor corners.
     */
    public final float[] corner;

    /**
     * Integer rectangle used for layout and hit tests; zero width or height means empty.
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
         * Edges are inclusive on both sides: a rect at x=10 with width 20 accepts px from 10 to
         * 30. An empty rect never matches.
         */
        public final boolean contains(int px, int py) {
            return width > 0 && height > 0
                    && px >= x && px <= x + width
                    && py >= y && py <= y + height;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public final void drawContent(SpriteBatch batch) {
        // Returns before the clearing below, so while hidden the hit rects keep the values of the
        // last drawn frame.
        if (!isShown()) {
            return;
        }

        // Null when there is no game or no player country; the header then shows only a generic
        // title and the content section is skipped.
        final CountryState country = GameState.current != null ? GameState.current.playerCountry : null;
        this.tooltip = null;

        // Hit areas are rebuilt on every frame.
        cardRect.clear();
        for (Rect r : cellRects)    r.clear();
        for (Rect r : buttonRects)  r.clear();
        for (Rect r : actionButtons) r.clear();
        for (Rect r : cellButtons)  r.clear();
        iconRect.clear();
        barRect.clear();
        clampScroll.clear();
        actionButton.clear();
        buttonRect.clear();
        for (Rect r : bandRects)    r.clear();
        for (Rect r : iconRects)    r.clear();
        drawnCount = 0;

        final int fullW = width, fullH = height;

        // ===================== HEADER ===========================================
        final int titleH = MathUtil.growAtLeast(20, bodyMaxWidth(), UiDraw.dp(52));
        // Shift the hover index before any cell can set hoverCourse again this frame.
        this.hoverNode = this.hoverCourse; this.hoverCourse = -1;
        UiDraw.fillPanel(batch, 0, 0, fullW, titleH, UiDraw.panelBg);
        UiDraw.fillRect(batch, 0, titleH, fullW, UiDraw.dp(3), Palette.PALETTE_11);

        final String closeText = LanguageManager.translate("menu_close");
        int closeH = MathUtil.growAtLeast(12, rowHeight(), UiDraw.dp(32));
        // Button width is the text width plus dp(40), at least dp(132), but never more than a
        // third of the screen: with fullW 900 it caps at 300.
        int closeW = Math.min(fullW / 3,
                Math.max(UiDraw.dp(132), UiDraw.dp(40) + UiDraw.textWidth(UiDraw.mainFont, closeText)));
        cardRect.set(fullW - closeW - UiDraw.dp(10), (titleH - closeH) / 2, closeW, closeH);
        drawEntry(batch, cardRect, closeText, UiDraw.buttonColor, true, null);

        final int leftPad = UiDraw.dp(18);
        // Moves left as header items are placed from the right, and bounds the space left for the
        // regime and name texts.
        int rightEdge = cardRect.x - UiDraw.dp(16);

        // Gold and diplomacy points, right-aligned before the close button.
        if (country != null && UiDraw.mainFont != null) {
            final int scale = UiDraw.dp(16);
            final String goldText = UiDraw.formatNumber(
                    country.getGold());

            final int headerY = UiDraw.centerBaseline(UiDraw.mainFont, 0, titleH);

            // Laid out right to left: gold text ends at rightEdge, its icon sits scale plus dp(5)
            // before it, and the diplomacy text ends dp(20) before the gold icon area.
            final int goldTextX = rightEdge - UiDraw.textWidth(UiDraw.mainFont, goldText);
            UiDraw.drawStrongText(goldTextX, headerY, Color.WHITE, batch, goldText);

            // The gold icon is tinted with the palette color; the tint is reset to white before
            // the next text and icon.
            batch.setColor(Palette.PALETTE_11);
            LazyTexture goldTex = ImageManager.getImage(
                    ImageAssets.goldIcon
            );

            final int goldEdge = goldTextX - scale;
            final int iconX = goldEdge - UiDraw.dp(5);
            final int iconY = (titleH - scale) / 2;

            goldTex.drawAtSize(batch, iconX, iconY, scale, scale);

            final String diplomacyText = UiDraw.formatNumber(
                    country.getDiplomacyPoints()
            );

            final int diploTextX = goldEdge - UiDraw.dp(20) - UiDraw.textWidth(UiDraw.mainFont, diplomacyText);
            UiDraw.drawStrongText(diploTextX, headerY, Color.WHITE, batch, diplomacyText);

            batch.setColor(Color.WHITE);

            LazyTexture diploTex = ImageManager.getImage(
                    ImageAssets.handshakeIcon
            );

            final int diploEdge = diploTextX - scale;
            final int diploIconX = diploEdge - UiDraw.dp(5);

            diploTex.drawAtSize(batch, diploIconX, iconY, scale, scale);

            // Leaves dp(24) between the diplomacy block and the country texts.
            rightEdge = diploEdge - UiDraw.dp(24);
        }

        final BitmapFont headerFont = UiDraw.titleFont != null ? UiDraw.titleFont : UiDraw.mainFont;
        final int headerY = UiDraw.centerBaseline(headerFont, 0, titleH);

        if (country == null) {
            final String lbl = clipText(rightEdge - leftPad, headerFont, LanguageManager.translate("course_title"));
            UiDraw.drawText(leftPad, headerY, Color.WHITE, batch, lbl);
        } else {
            // Portrait height is titleH minus dp(20), limited by bodyMaxWidth and at least dp(20);
            // width keeps a 3:2 ratio, so 30 high gives 45 wide.
            final int portraitH = Math.max(UiDraw.dp(20), Math.min(titleH - UiDraw.dp(20), bodyMaxWidth()));
            final int portraitW = portraitH * 3 / 2;
            final int portraitY = (titleH - portraitH) / 2;

            bandColor.set(Palette.PALETTE_11.r, Palette.PALETTE_11.g, Palette.PALETTE_11.b, 0.55f);

            // Any exception from the lookup, or a missing controller, leaves -1 and leads to the
            // placeholder below.
            int slotIdx = -1;
            if (DiplomacyController.instance != null) {
                try {
                    slotIdx = DiplomacyController.instance.findSlot(country.getName());
                } catch (Exception ignored) {
                    slotIdx = -1;
                }
            }

            if (slotIdx >= 0) {
                batch.setColor(Color.WHITE);
                // The flag is drawn one dp larger on each side so bandColor forms a border around
                // it.
                UiDraw.drawFlag(
                        batch,
                        slotIdx,
                        leftPad - UiDraw.dp(1),
                        portraitY - UiDraw.dp(1),
                        UiDraw.dp(2) + portraitW,
                        UiDraw.dp(2) + portraitH,
                        null,
                        bandColor,
                        UiDraw.dp(1)
                );
                batch.setColor(Color.WHITE);
            } else {
                // Without a flag slot, a bordered box with a tinted flag icon centred in it stands
                // in the portrait area.
                UiDraw.fillRect(
                        batch,
                        leftPad - UiDraw.dp(1),
                        portraitY - UiDraw.dp(1),
                        UiDraw.dp(2) + portraitW,
                        UiDraw.dp(2) + portraitH,
                        bandColor
                );

                UiDraw.fillRect(
                        batch,
                        leftPad,
                        portraitY,
                        portraitW,
                        portraitH,
                        UiDraw.panelBg
                );

                final int imgW = MathUtil.shrinkAtLeast(8, portraitH, UiDraw.dp(10));
                final int imgX = Centering.center(portraitW, imgW, 2, leftPad);
                final int imgY = Centering.center(portraitH, imgW, 2, portraitY);

                batch.setColor(UiDraw.iconTint(Palette.PALETTE_11, ImageAssets.flagIcon));
                final LazyTexture flagTex = ImageManager.getImage(ImageAssets.flagIcon);
                flagTex.drawAtSize(batch, imgX, imgY, imgW, imgW);

                batch.setColor(Color.WHITE);
            }

            final int leftX = MathUtil.addScaled(14, portraitW, leftPad);
            final String regimeFull = regimeLabel(country);
            final String nameFull = country.getLocalizedName();
            final int columnGap = UiDraw.dp(26);

            // Width between the portrait and rightEdge, never below dp(40).
            final int availableW = Math.max(UiDraw.dp(40), rightEdge - leftX);
            final int desiredNameW = Math.min(measureTextWidth(headerFont, nameFull), UiDraw.dp(90));
            // The name keeps at least its own width capped at dp(90), and more if the regime
            // leaves room. Example: available 500, regime 200, gap 26 gives 274, so a 150-wide
            // name fits unclipped.
            final int nameBudget = Math.max(desiredNameW,
                    availableW - measureTextWidth(headerFont, regimeFull) - columnGap);

            final String nameDraw = clipText(nameBudget, headerFont, nameFull);

            final int slotCount = InstitutionRules.countFocusSlots(country);

            // With any focus slots, the regime uses fitText in the palette color; otherwise it is
            // clipped and drawn in 60% white.
            boolean floatingHeader = slotCount > 0;

            final String regimeDraw = floatingHeader
                    ? fitText(
                    Math.max(
                            UiDraw.dp(40),
                            availableW - measureTextWidth(headerFont, nameDraw) - columnGap
                    ),
                    headerFont,
                    regimeFull
            )
                    : clipText(
                    Math.max(
                            UiDraw.dp(40),
                            availableW - measureTextWidth(headerFont, nameDraw) - columnGap
                    ),
                    headerFont,
                    regimeFull
            );

            if (floatingHeader) {
                UiDraw.drawFontText(batch, headerFont, regimeDraw, leftX, headerY, Palette.PALETTE_11);
            } else {
                bandColor.set(1.0f, 1.0f, 1.0f, 0.60f);
                UiDraw.drawText(leftX, headerY, bandColor, batch, regimeDraw);
            }

            // Each style is measured with the width function that matches how it was fitted, so
            // the divider and name start right after it.
            final int regimeW = floatingHeader ? UiDraw.textWidth(headerFont, regimeDraw) : measureTextWidth(headerFont, regimeDraw);
            final int gapCX = leftX + regimeW + columnGap / 2;

            // Divider between regime and country name.
            UiDraw.fillRect(
                    batch,
                    gapCX - Math.max(1, UiDraw.dp(1)),
                    titleH / 4,
                    Math.max(1, UiDraw.dp(2)),
                    titleH / 2,
                    Palette.PALETTE_11
            );

            final int nameLeftX = leftX + regimeW + columnGap;

            UiDraw.drawText(nameLeftX, headerY, Color.WHITE, batch, nameDraw);

            final int hintW = measureTextWidth(headerFont, nameDraw);

            // Spans from the portrait to the end of the name over the full header height; hovering
            // it shows the unclipped regime and name.
            extraButton.set(
                    leftPad,
                    0,
                    hintW + nameLeftX - leftPad,
                    titleH
            );

            if (hitsArea(extraButton)) {
                tooltip = LanguageManager.translate("hud_course_tt") + "\n" + regimeFull + " | " + nameFull;
            }
        }

        // ===================== CONTENT ==============================================================

        if (country != null && UiDraw.mainFont != null && UiDraw.smallFont != null) {
            // Remember newly unlocked nodes to animate them.
            for (int index = 0; index < 6; index++) {
                long mask = InstitutionRules.getTrackTree(index, country);

                // Bits set now but not last frame. With several new bits only the highest is kept:
                // added 0b1010 gives 63 - 60 = 3. If several tracks change, the last one wins.
                long added = mask & (~bitmasks[index]);

                if (animating && added != 0) {
                    animX = index;
                    animOnY = 63 - Long.numberOfLeadingZeros(added);
                    animStart = System.currentTimeMillis();
                }

                bitmasks[index] = mask;
            }

            // Set only after the loop, so the first pass just records the masks.
            animating = true;

            final int slotGap = UiDraw.dp(16);
            final int cellY = UiDraw.dp(10) + (UiDraw.dp(3) + titleH);
            final int cellH = MathUtil.growAtLeast(24, rowHeight(), UiDraw.dp(44));
            final int innerW = fullW - slotGap * 2;
            final int cellGap = UiDraw.dp(8);
            // Letterbox: derive the widest cell that fits; if even that is too
            // narrow to carry an icon plus caption, fall back to icon-only cells.
            final int cellW = LayoutMath.divideEvenly(cellGap, 5, innerW, 6);
            final boolean cellInline = cellW >= UiDraw.dp(118);
            final GovernmentForm paket = country.currentForm;

            for (int slot = 0; slot < 6; slot++) {
                final Rect cr = cellRects[slot];
                // Cells sit in a grid starting slotGap from the left, cellW wide and cellGap
                // apart.
                cr.set(MathUtil.gridPosition(cellW, cellGap, slot, slotGap), cellY, cellW, cellH);

                final boolean isSelected = slot == selectedIndex;
                // A track counts as a goal when it occupies any focus slot.
                final boolean isGoal = InstitutionRules.focusSlotOf(slot, country) >= 0;
                // Tracks the current government form forbids are drawn dimmed.
                final boolean available = InstitutionRules.isFormAllowed(paket, slot);
                // The selected cell never uses the hover fill.
                final boolean hovered = !isSelected && hitsArea(cr);
                final Color slotColor = Palette.paletteColor(slot);

                if (isSelected) {
                    // The pointer sits centred under the selected cell's bottom edge.
                    drawPointer(cr.width / 2 + cr.x, cr.y + cr.height, UiDraw.dp(8), slotColor, batch);
                }

                final Color cellFill = isSelected ? slotColor : hovered ? UiDraw.hoverFill : UiDraw.cellFill;
                final Color cellStroke = isSelected || isGoal ? slotColor : UiDraw.border;
                UiDraw.drawBox(batch, cr.x, cr.y, cr.width, cr.height, cellFill, cellStroke, UiDraw.dp(1));

                // Goal tracks get a colored top strip.
                if (isGoal && !isSelected) {
                    UiDraw.fillRect(batch, cr.x, cr.y, cr.width, UiDraw.dp(4), slotColor);
                }

                final Color iconCol = isSelected ? Palette.PALETTE_20
                        : (available ? UiDraw.textColor : UiDraw.disabledText);
                final int iconSize = MathUtil.shrinkAtMost(18, cellH, UiDraw.dp(22));
                // Disallowed tracks show the lock icon instead of their own.
                final int iconId = available ? Palette.shortLabelIdForIndex(slot)
                        : ImageAssets.lockStatIcon;
                // Content + caption centered as a group inside the cell.
                final int labelW = cellInline
                        ? UiDraw.dp(8) + (isSelected ? UiDraw.textWidth(UiDraw.mainFont, captionFor(slot))
                        : measureTextWidth(UiDraw.mainFont, captionFor(slot))) : 0;
                final int wholeW = iconSize + labelW;
                // Centres icon plus caption, capping the group at the cell width minus dp(20),
                // with a left inset of at least dp(10). Example: cell 200, group 150 gives an
                // offset of 25.
                final int iconX = Math.max(UiDraw.dp(10),
                        (cr.width - Math.min(wholeW, cr.width - UiDraw.dp(20))) / 2) + cr.x;
                final int iconCenterY = LayoutMath.centerLine(5, cr.height, 2, cr.y);
                LayoutMath.drawWithColor(iconId, isSelected ? Palette.PALETTE_20 : available ? slotColor : UiDraw.disabledIcon, batch, iconId).drawAtSize(batch, iconX, iconCenterY - iconSize / 2, iconSize, iconSize);
                batch.setColor(Color.WHITE);
                if (cellInline) {
                    final int labelX = UiDraw.dp(8) + (iconX + iconSize);
                    final int labelBase = UiDraw.centerBaseline(UiDraw.mainFont, cr.y, cr.height - UiDraw.dp(5));
                    if (isSelected) {
                        UiDraw.drawStrongText(labelX, labelBase, iconCol, batch,
                                fitText(cr.x + cr.width - UiDraw.dp(10) - labelX, UiDraw.mainFont, captionFor(slot)));
                    } else {
                        UiDraw.drawLabel(labelX, labelBase, iconCol, batch,
                                clipText(cr.x + cr.width - UiDraw.dp(10) - labelX, UiDraw.mainFont, captionFor(slot)));
                    }
                }

                // Slim progress gauge at the cell's bottom.
                final int reformsDone = InstitutionRules.countSpentNodes(slot, country);
                final int bx = UiDraw.dp(8) + cr.x;
                final int bw = cr.width - UiDraw.dp(16);
                final int by = cr.y + cr.height - UiDraw.dp(8);
                final int barH = Math.max(2, UiDraw.dp(3));
                if (isSelected) {
                    bandColor.set(Palette.PALETTE_20.r, Palette.PALETTE_20.g, Palette.PALETTE_20.b, 0.28f);
                    UiDraw.fillRect(batch, bx, by, bw, barH, bandColor);
                } else {
                    UiDraw.fillRect(batch, bx, by, bw, barH, UiDraw.trackColor);
                }
                // Progress ratio capped at 1 and scaled to the bar: 3 of 6 reforms on a 184-wide
                // bar fills 92.
                final int fill = Math.round(Math.min(1f, reformsDone / (float) InstitutionRules.maxLevel(slot)) * bw);
                if (fill > 0) {
                    UiDraw.fillRect(batch, bx, by, fill, barH,
                            isSelected ? Palette.PALETTE_20 : slotColor);
                }

                // Badge with the number of points ready to spend on this track.
                final int freePicks = InstitutionRules.pointsAvailable(slot, country);
                if (freePicks > 0) {
                    // Badge anchored dp(4) inside the cell's top-right corner.
                    drawReadyBadge(batch, cr.x + cr.width - UiDraw.dp(4), UiDraw.dp(4) + cr.y, freePicks);
                }

                // The selected cell shows its tooltip only while the pointer is over it.
                if (hovered || (isSelected && hitsArea(cr))) {
                    final StringBuilder tt = new StringBuilder(headerTextFor(slot))
                            .append('\n').append(effectText(InstitutionRules.trackMultiplier(slot, country), slot))
                            .append('\n').append(MenuScreen2.iconTag(ImageAssets.accountTreeIcon))
                            .append(LanguageManager.format("course_reforms_held", reformsDone, InstitutionRules.maxLevel(slot)));
                    if (isGoal) tt.append('\n')
                            .append(MenuScreen2.coloredIconTag(slotColor,
                                    ImageAssets.flagIcon))
                            .append(LanguageManager.translate("course_is_goal"));
                    if (freePicks > 0) tt.append('\n')
                            .append(MenuScreen2.coloredIconTag(Palette.PALETTE_10,
                                    ImageAssets.autoAwesomeIcon))
                            .append(LanguageManager.format("course_points_ready", freePicks));
                    if (!available) tt.append('\n')
                            .append(MenuScreen2.coloredIconTag(UiDraw.disabledText,
                                    ImageAssets.lockStatIcon))
                            .append(LanguageManager.format("focus_forbidden_tt", paket != null ? paket.getLocalizedName() : ""));
                    this.tooltip = tt.toString();
                }
            }

            // ===================== SCROLLING BODY ==========================================================
            final int continentY = UiDraw.dp(14) + (cellY + cellH);
            final int viewH = LayoutMath.fillRemainder(10, fullH, continentY, UiDraw.dp(60));
            cursorRect.set(slotGap, continentY, innerW, viewH);
            // Side-by-side layout needs a view at least dp(960) wide and compact mode off.
            scrollable = cursorRect.width >= UiDraw.dp(960) && !UiDraw.isCompactMode();
            int viewW = cursorRect.width - UiDraw.dp(14);

            // Flush before enabling the scissor so sprites already queued are not clipped.
            batch.flush();
            // GL_SCISSOR_TEST
            GlContext.gl.glEnable(3089);
            int scissorX = cursorRect.x, scissorY = cursorRect.y, scissorW = cursorRect.width, scissorH = cursorRect.height;

            // Under a view transform both corners are mapped, with floor for the minimum and ceil
            // for the maximum so partial pixels stay covered; negative sizes clamp to 0.
            if (viewTransform.isActive()) {
                float[] p = corner;
                transformPoint(scissorX, scissorY, p);
                int minX = (int) Math.floor(p[0]);
                int minY = (int) Math.floor(p[1]);

                transformPoint(scissorX + scissorW, scissorY + scissorH, p);
                scissorW = Math.max(0, (int) Math.ceil(p[0]) - minX);
                scissorH = Math.max(0, (int) Math.ceil(p[1]) - minY);

                scissorX = minX;
                scissorY = minY;
            }

            // GL scissor Y counts from the bottom: screen height 1080, y 100 and height 600 give
            // 380.
            int scissorGlY = UiDraw.screenHeight - scissorY - scissorH;
            ParcelZipUtil.setScissor(scissorX, scissorGlY, scissorW, scissorH);

            final int scrolledTop = cursorRect.y - Math.round(scrollOffset);
            int cardsBottom;
            if (scrollable) {
                // Goals column is 26% of the view, clamped to dp(290)..dp(410): viewW 1200 at one
                // pixel per dp gives 312.
                final int warnW = Math.max(UiDraw.dp(290), Math.min(UiDraw.dp(410), Math.round(viewW * 0.26f)));
                final int warnGap = UiDraw.dp(20);
                final int treeLeft = cursorRect.x + warnW + warnGap;
                final int treeW = viewW - warnW - warnGap;

                // Goals on the left, the course tree beside them.
                final int warnBottom = drawCourseGoals(cursorRect.x, scrolledTop, warnW,
                        cursorRect.height, batch, country);
                final int curveBottom = drawCourseSlot(batch, country, treeLeft, scrolledTop, treeW);
                cardsBottom = Math.max(warnBottom, curveBottom);
            } else {
                final int warnBottom = drawCourseGoals(cursorRect.x, scrolledTop, viewW, 0, batch, country);
                final int curveBottom = drawCourseSlot(batch, country,
                        cursorRect.x, UiDraw.dp(18) + (scrolledTop + warnBottom), viewW);
                cardsBottom = MathUtil.addScaled(18, warnBottom, curveBottom);
            }

            // Flush while the scissor is still on, so the queued body sprites are clipped before
            // it is disabled.
            batch.flush();
            GlContext.gl.glDisable(3089);

            contentHeight = UiDraw.dp(8) + cardsBottom;
            // Example: contentHeight 1500 with a 600-high view allows 900 pixels of scroll.
            maxScroll = Math.max(0, contentHeight - cursorRect.height);
            updateScrollLimits();

            if (maxScroll > 0 && cursorRect.height > 0) {
                int sbx = cursorRect.x + cursorRect.width - UiDraw.dp(5);
                int sbW = UiDraw.dp(4);
                int sbH = cursorRect.height;
                // Thumb height is sbH squared over contentHeight, at least dp(24), with long math
                // so the square cannot overflow: 600 * 600 / 1500 = 240.
                int thumbH = Math.max(UiDraw.dp(24), (int) (((long) sbH * (long) sbH) / (long) Math.max(1, contentHeight)));
                // Thumb travel is the track height minus the thumb height: offset 450 of 900 with
                // 360 travel puts it 180 down.
                int thumbY = cursorRect.y + ((sbH - thumbH > 0) ? Math.round((scrollOffset / maxScroll) * (sbH - thumbH)) : 0);

                UiDraw.fillRect(batch, sbx, cursorRect.y, sbW, sbH, UiDraw.border);
                UiDraw.fillRect(batch, sbx, thumbY, sbW, thumbH, UiDraw.thumbColor);
            }

            int totIdx = focusIndex2;

            if (totIdx >= 0) {
                int selIdx = selectedIndex;
                Rect nr = cellButtons[totIdx];

                // Drop the popup when its reform button was not laid out this frame or lies
                // entirely outside the view.
                if (nr.width <= 0 || nr.height <= 0 || nr.y + nr.height < cursorRect.y || nr.y > cursorRect.y + cursorRect.height) {
                    resetCardFocus();
                } else {
                    // Rebuild the effect texts only when the focused reform changes, not every
                    // frame.
                    if (focusIndex != totIdx) {
                        // Rebuild the effect lines of the focused reform.
                        int cnt = InstitutionRules.effectCount(selIdx, totIdx);

                        // Fills to the array length: effects beyond it are left out, and slots
                        // past cnt are nulled so lines from a previous reform vanish.
                        for (int i = 0; i < buildHeaderText.length; i++) {
                            if (i < cnt) {
                                int eIdx = InstitutionRules.effectTarget(selIdx, totIdx, i);
                                buildHeaderText[i] = getLegendLabel(eIdx);
                                captions[i] = formatSignedPercent(InstitutionRules.adjustValue(eIdx, InstitutionRules.effectValue(selIdx, totIdx, i)));
                            } else {
                                buildHeaderText[i] = null;
                                captions[i] = null;
                            }
                        }
                        focusIndex = totIdx;
                        activeIndex = -1;
                    }

                    final int sw = width, sh = height;

                    // Popup width is needW clamped between dp(440) and the screen-based cap;
                    // because the cap is applied last, it wins when it is smaller than dp(440).
                    final int wpanelMax = MathUtil.shrinkAtMost(24, sw, UiDraw.dp(640));
                    final int wpanelMin = UiDraw.dp(440);
                    final int iconSize = Math.min(UiDraw.dp(18), rowHeight());

                    // Title line width.
                    int contentW = UiDraw.dp(12) + (textBlockHeight() + (UiDraw.dp(2) + rowHeight()))
                            + measureTextWidth(UiDraw.mainFont, LanguageManager.translate(InstitutionRules.reformKey(selIdx, totIdx)));

                    // Subtitle line width.
                    String sub = reformSubtitle(selIdx, totIdx);
                    if (sub != null) {
                        contentW = MathUtil.addScaled(24, measureTextWidth(UiDraw.smallFont, sub), contentW);
                    }

                    // Effect lines with a "+N%" value.
                    int pctVisualW = measureTextWidth(UiDraw.mainFont, "+100%");
                    for (String building : buildHeaderText) {
                        if (building == null) continue;

                        int lineW = iconSize + UiDraw.dp(10) +
                                measureTextWidth(UiDraw.mainFont, building) +
                                UiDraw.dp(16) + pctVisualW;

                        contentW = Math.max(contentW, lineW);
                    }

                    int needW = UiDraw.dp(4) + LayoutMath.paddedWidth(4, UiDraw.dp(12), 2, contentW);
                    int popW = Math.min(wpanelMax, Math.max(wpanelMin, needW));
                    // The first call, with the last argument false, supplies popH for placement;
                    // the second call below draws into the box.
                    int popH = drawCard(batch, country, selIdx, totIdx, 0, 0, popW, false);

                    // The popup opens dp(10) right of the button, raised by a third of its height;
                    // if it would pass the right margin, it is placed on the left of the button
                    // instead.
                    int tx = UiDraw.dp(10) + (nr.x + nr.width);
                    int ty = UiDraw.dp(4) + nr.y - popH / 3;

                    if (tx + popW > sw - UiDraw.dp(12)) {
                        tx = MathUtil.placeLeftOf(10, nr.x, popW);
                    }

                    int popX = Math.max(UiDraw.dp(12), Math.min(sw - UiDraw.dp(12) - popW, tx));
                    // Clamped to dp(12) screen margins and never above the top of the view.
                    int popY = Math.max(cursorRect.y, Math.min(sh - UiDraw.dp(12) - popH, ty));

                    clampScroll.set(popX, popY, popW, popH);

                    // Drop shadow.
                    batch.setColor(0, 0, 0, UiDraw.isDarkTheme() ? 0.45f : 0.22f);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(
                            batch, UiDraw.dp(4) + popX, UiDraw.dp(5) + popY,
                            popW, popH);
                    batch.setColor(Color.WHITE);

                    Color pnlFill = UiDraw.cellFill;
                    Color pnlStroke = Palette.paletteColor(selIdx);
                    int pnlBorder = UiDraw.dp(2);

                    UiDraw.drawBox(batch, popX, popY, popW, popH, pnlFill, pnlStroke, pnlBorder);
                    drawCard(batch, country, selIdx, totIdx, popX, popY, popW, true);

                }
            }

            // Drawn last, after the scissor is off, so the tooltip sits above all content and is
            // not clipped.
            if (tooltip != null) {
                MenuScreen2.drawTooltip(batch, tooltip, null);
                tooltip = null;
            }
        }
    }
}
