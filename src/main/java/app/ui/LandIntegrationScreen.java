/*
 * Builds and draws a fixed-layout side panel for choosing land regions to integrate and paying for
 * them. The constructor computes every vertical offset once and creates the row, toggle and button
 * actors. drawContent then repaints the header, the cost or treasury box, four penalty cells, up
 * to five region rows with slot meters, the action buttons and a colour legend. Each frame it
 * copies current region ids into rowRegionIds and records hit rectangles in rectBounds, rectKinds
 * and rectIndices. Callers fill landData and call refreshButtons so the select-all and clear
 * buttons match the current selection.
 */
package app.ui;

import app.core.Outlined;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.ScreenContext;
import app.editor.UiDraw;
import app.core.Align;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;

import java.util.ArrayList;
import app.util.MathUtil;

/**
 * Colour constants, layout offsets fixed at construction, row actors and the per-frame rectangle
 * tables all live on the instance and are shared between the constructor, drawContent, addRect and
 * refreshButtons.
 */
public final class LandIntegrationScreen extends Panel {
    /**
     * Each palette colour passes two hex strings to UiDraw.themedColor, which picks the variant
     * that is used; GOLD, BLUE and GREEN are also the legend colours for the three row states.
     */
    public static final Color GOLD = UiDraw.themedColor("b8791aff", "f2b447ff");
    public static final Color BLUE = UiDraw.themedColor("1f7fa6ff", "4fc3f7ff");
    public static final Color GREEN = UiDraw.themedColor("2d6b3fff", "56c169ff");
    public static final Color RED = UiDraw.themedColor("991b1bff", "e06a60ff");
    public static final Color WARM_GREY = UiDraw.themedColor("8e8676ff", "77736cff");
    public static final Color PANEL = UiDraw.themedColor("d2c8b8ff", "3a3835ff");
    public static final Color MUTED = UiDraw.themedColor("7a7262ff", "8a867eff");

    /**
     * One mutable Color that drawContent overwrites for the action label, so no colour is
     * allocated each frame; it must not be held across calls.
     */
    public static final Color SCRATCH = new Color();
    public final ScreenContext context;

    /**
     * Horizontal inset of every block inside the panel; drawContent adds it to this.x to get the
     * left edge of all content.
     */
    public final int padX;
    public final int contentWidth;
    public final int headerHeight;
    public final int boxHeight;
    /**
     * Height of one region row, covering the check box line, the gap and the slot meter below it;
     * rows are laid end to end at this step.
     */
    public final int rowStride;
    /**
     * Number of region rows drawn, from 1 to 5; the constructor lowers it when the panel would not
     * fit the screen height.
     */
    public int visibleRows = 5;

    /**
     * These tops are offsets from the panel's own y, so drawContent adds this.y to use them.
     */
    public final int treasuryTop;
    public final int statsTop;
    public final int regionsTop;
    /**
     * Not final because the constructor moves these rows up when it hides list rows.
     */
    public int landListY;
    public int actionRowY;
    public int trailingRowY;

    public final ToggleButton landList;
    public final IntegrateLandButton selectAllButton;
    public final ActionButton clearButton;
    public final ToggleButton closeButton;
    /**
     * Exactly five row actors are made, matching the maximum of visibleRows; drawContent reuses
     * them in order for the regions it shows.
     */
    public final BaseActor[] rowWidgets = new BaseActor[5];
    /**
     * Region id shown by each row actor, or -1 when that row is empty; drawContent rebuilds it on
     * every drawn frame.
     */
    public final int[] rowRegionIds = new int[5];

    /**
     * Replaced or mutated by the caller; drawContent reads it each frame and never changes it.
     */
    public LandState landData = new LandState();
    /**
     * Long.MIN_VALUE makes the first comparison in drawContent always differ, so the treasury text
     * is formatted on first use and then only when the value changes.
     */
    public long lastTreasury = Long.MIN_VALUE;
    public String treasuryText = "";

    /**
     * Each rectangle takes four ints in rectBounds in the order x, y, width, height.
     */
    private static final int RECT_STRIDE = 4;
    /**
     * Upper bound on rectangles per frame; drawContent adds at most 15 (one treasury box, four
     * stat cells, five rows and five controls), so this limit is not reached.
     */
    private static final int MAX_HALOS = 24;
    public final int[] rectBounds = new int[RECT_STRIDE * MAX_HALOS];
    public final int[] rectKinds = new int[MAX_HALOS];
    public final int[] rectIndices = new int[MAX_HALOS];
    /**
     * Count of valid entries in the three rectangle arrays; it is reset to 0 only when drawContent
     * runs past its early return.
     */
    public int rectCount;

    /**
     * The panel is anchored to the right edge of the screen; its height grows with the stacked
     * sections and is then limited by the screen height.
     */
    public LandIntegrationScreen(ScreenContext context) {
        this.context = context;
        final int w = MathUtil.clampSize(24, UiDraw.screenWidth, UiDraw.dp(340));
        final int ph = UiDraw.screenHeight;
        final int y = UiDraw.dp(16);
        this.padX = UiDraw.dp(14);
        // Content width is the panel width with the horizontal padding removed on both sides.
        this.contentWidth = LayoutMath.subtractProduct(14, 2, w);

        this.headerHeight = MathUtil.capSpan(20, smallLineHeight(), UiDraw.dp(40));

        final int treasuryInnerPadding = UiDraw.dp(10);
        // Space the treasury box needs in its empty state: top padding, a label line, a gap, a
        // large-font line, a gap and the footer strip.
        final int treasuryBoxReservedHeight =
                treasuryInnerPadding
                        + lineHeight()
                        + UiDraw.dp(4)
                        + largeLineHeight()
                        + UiDraw.dp(8)
                        + footerHeight();

        final int statsPaddingTop = UiDraw.dp(10);
        // Space needed by the penalty block inside the box, built from the stats top padding and
        // label lines by LayoutMath.multiplyAddOffset.
        final int statsLabelReservedHeight =
                LayoutMath.multiplyAddOffset(6, lineHeight(), 2,
                        statsPaddingTop + smallLineHeight() + UiDraw.dp(6));

        // The box takes whichever of the two reservations is taller, so neither its empty nor its
        // selected content spills out.
        this.boxHeight = Math.max(
                treasuryBoxReservedHeight,
                footerHeight() + statsLabelReservedHeight
        );

        // Height of the penalty section: caption line, gap, value line at least dp(18) tall, a
        // one-dp gap and the label line, matching the cell height drawContent uses.
        final int regionHeaderBlockHeight =
                lineHeight()
                        + UiDraw.dp(6)
                        + Math.max(
                        UiDraw.dp(18),
                        smallLineHeight()
                )
                        + UiDraw.dp(1)
                        + lineHeight();

        // Row stride adds the meter track (at least 4 px), the check box line (at least dp(16))
        // and two gaps, and then passes the sum through capSpan.
        this.rowStride = MathUtil.capSpan(9, Math.max(4, UiDraw.dp(6))
                + Math.max(Math.max(UiDraw.dp(16), lineHeight()), lineHeight()) + UiDraw.dp(8) + UiDraw.dp(7), UiDraw.dp(42));

        final int listHeaderHeight = lineHeight() + UiDraw.dp(10);
        // The list block always reserves five rows here; rows are removed below only when the
        // height check fails.
        final int landListBlockHeight = listHeaderHeight
                + 5 * rowStride;
        final int toggleHeight = MathUtil.capSpan(24, smallLineHeight(), UiDraw.dp(46));
        final int actionButtonHeight = MathUtil.capSpan(18, lineHeight(), UiDraw.dp(34));
        final int footerReservedHeight = lineHeight() + UiDraw.dp(12);

        // Sections are stacked top to bottom: each top is derived from the one above and that
        // block's height through minSpan.
        this.treasuryTop = UiDraw.dp(12) + headerHeight;
        this.statsTop = MathUtil.minSpan(14, boxHeight, treasuryTop);
        this.regionsTop = MathUtil.minSpan(14, regionHeaderBlockHeight, statsTop);

        this.landListY = MathUtil.minSpan(12, landListBlockHeight, regionsTop);
        this.actionRowY = MathUtil.minSpan(8, toggleHeight, landListY);
        this.trailingRowY = MathUtil.minSpan(12, actionButtonHeight, actionRowY);

        // h is the panel height needed for all five rows plus the footer legend.
        int h = MathUtil.minSpan(6, footerReservedHeight, trailingRowY);
        // Lowest allowed bottom: the screen height less the top margin y and a bottom margin of
        // dp(16).
        final int maxBodyBottomY = ph - y - UiDraw.dp(16);
        this.visibleRows = 5;
        // Если окно не помещается по высоте, прячем нижние ряды списка.
        if (h > maxBodyBottomY) {
            final int overflow = h - maxBodyBottomY;
            // Rows to hide are rounded up and at most four, so one row always stays; for example
            // an overflow of 50 with rowStride 40 gives (50 + 39) / 40 = 2 hidden rows,
            // visibleRows 3 and a shift of 80.
            final int hiddenRows = Math.min(4, (overflow + rowStride - 1) / rowStride);
            final int delta = hiddenRows * rowStride;
            this.visibleRows = 5 - hiddenRows;
            // Every section below the list moves up by the same amount, so the buttons stay
            // directly under the last visible row.
            this.landListY -= delta;
            this.actionRowY -= delta;
            this.trailingRowY -= delta;
            // Even after the shift, the height never goes past the allowed bottom.
            h = Math.min(maxBodyBottomY, h - delta);
        }
        final int x = UiDraw.screenWidth - w - UiDraw.dp(10);


        final ArrayList<BaseActor> children = new ArrayList<>();
        // All five row actors are created whatever visibleRows is; drawContent later moves, sizes
        // or disables them each frame.
        for (int i = 0; i < rowWidgets.length; i++) {
            // -1 marks a row that shows no region until the first draw fills it.
            rowRegionIds[i] = -1;
            final TechNodeButton row = new TechNodeButton(this, padX, regionsTop + listHeaderHeight + i * rowStride, contentWidth, rowStride, i);
            rowWidgets[i] = row;
            children.add(row);
        }

        // ToggleButton id 0 is the wide confirm button that drawContent paints with the cost
        // label.
        landList = new ToggleButton(this, padX, landListY, contentWidth, toggleHeight, 0);
        children.add(landList);

        final int buttonGap = UiDraw.dp(8);
        // The clear button takes all the width left after the select-all button and the gap, so
        // the two together span contentWidth.
        final int actionButtonWidth = MathUtil.trimSpan(8, contentWidth, 2);
        selectAllButton = new IntegrateLandButton(this, padX, actionRowY, actionButtonWidth, actionButtonHeight);
        children.add(selectAllButton);

        clearButton = new ActionButton(this, padX + actionButtonWidth + buttonGap, actionRowY, contentWidth - actionButtonWidth - buttonGap, actionButtonHeight);
        children.add(clearButton);

        // The close button is a square sized from the header height, kept dp(8) from the right
        // edge and centred in the header with a dp(2) offset.
        final int close = MathUtil.shrinkSpan(12, headerHeight, UiDraw.dp(28));
        closeButton = new ToggleButton(this, w - close - UiDraw.dp(8), (headerHeight - close) / 2 + UiDraw.dp(2), close, close, 1);
        children.add(closeButton);

        // Opened and then hidden, so the panel exists and its buttons are set from the empty
        // landData before it is first shown.
        openPanel(x, y, w, h, children, false, true);
        refreshButtons();
        setVisible(false);
    }

    /**
     * Limits a value to 0..1, for example -0.2 becomes 0, 0.4 stays 0.4 and 1.7 becomes 1; the
     * meter uses it so slot counts above the total never draw past the track.
     */
    public static float clamp01(final float value) {
        return (value < 0.0F) ? 0.0F : ((value > 1.0F) ? 1.0F : value);
    }

    /**
     * Draws one legend entry: a square swatch centred on the text line, then the label cut to the
     * width left after the swatch and a dp(10) gap.
     */
    public static void drawStateLegend(final int x, final int y, final int width, final Color color, final SpriteBatch batch, final String text) {
        final int swatch = MathUtil.shrinkSpan(4, lineHeight(), UiDraw.dp(9));
        UiDraw.fillRect(batch, x, y + (lineHeight() - swatch) / 2, swatch, swatch, color);
        final String label = UiDraw.fitText(UiDraw.baseFont, text, width - swatch - UiDraw.dp(10));
        UiDraw.drawText(x + swatch + UiDraw.dp(5), UiDraw.baselineY(UiDraw.baseFont, y, lineHeight()), UiDraw.textColor, batch, label);
    }

    /**
     * Paints the whole panel each frame and rebuilds the hit rectangles and rowRegionIds; it
     * returns early, changing nothing, while inactive or before both fonts exist.
     */
    @Override
    public final void drawContent(final SpriteBatch batch) {
        // These locals alias fields under other names: windowHeight is headerHeight,
        // regionsHeaderHeight is treasuryTop and windowWidth is the close button actor.
        final int listBottomY = this.trailingRowY;
        final BaseActor cancelButton = this.clearButton;
        final BaseActor confirmButton = this.selectAllButton;
        final int regionsHeaderHeight = this.treasuryTop;
        final int windowHeight = this.headerHeight;
        final BaseActor windowWidth = this.closeButton;

        if (!this.isActive() || UiDraw.smallFont == null || UiDraw.baseFont == null) {
            return;
        }
        UiDraw.drawPanelBackground(batch, this.x, this.y, this.width, this.height);

        // Rectangles are gathered from scratch on every drawn frame in the order they are painted.
        rectCount = 0;
        final int headerPadding = UiDraw.innerPad(UiDraw.dp(4));
        UiDraw.fillPanel(batch, this.x + headerPadding, this.y + headerPadding, this.width - 2 * headerPadding, windowHeight - headerPadding, UiDraw.accentColor);
        // Gold rule drawn along the bottom edge of the header.
        UiDraw.fillRect(batch, this.x + headerPadding, this.y + windowHeight, this.width - 2 * headerPadding, Math.max(2, UiDraw.dp(3)), GOLD);

        final String countryTitle = LanguageManager.translate("land_integration_menu_title");
        // The title width leaves room for the close button on both sides so the centred text never
        // runs under it.
        UiDraw.drawCenteredText(batch, countryTitle, this.x + this.width / 2, this.y + headerPadding / 2 + windowHeight / 2, this.width - 2 * windowWidth.width - UiDraw.dp(24), UiDraw.titleColor);

        // fades is the larger of the close button's animated value and 1 when its smooth flag is
        // set; it scales the value 0.06 + 0.16 * fades passed to batch.G before the white square
        // behind the icon is drawn.
        final float fades = Math.max(windowWidth.getAnimatedValue(), windowWidth.smooth ? 1 : 0);
        batch.setColor(1,1,1, 0.06f + 0.16f * fades);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, windowWidth.x, windowWidth.y, windowWidth.width, windowWidth.width);
        batch.setColor(Color.WHITE);
        final LazyTexture closeIcon = ImageManager.getImage(ImageAssets.closeIcon);
        if (closeIcon != null) {
            // The icon takes 62% of the button side and is centred, for example a 28 px button
            // gives a 17 px icon offset by 5 px.
            final int s = Math.round(windowWidth.width * 0.62f);
            batch.setColor(UiDraw.tintFor(UiDraw.titleColor, ImageAssets.closeIcon));
            closeIcon.drawAtSize(batch, windowWidth.x + (windowWidth.width - s) / 2, windowWidth.y + (windowWidth.width - s) / 2, s, s);
            batch.setColor(Color.WHITE);
        }

        final int treasuryX = this.x + this.padX;
        final int treasuryY = this.y + regionsHeaderHeight;

        final LandState data = this.landData;

        final int statsX = treasuryX;
        UiDraw.drawBorderedBox(batch, treasuryX, treasuryY, this.contentWidth, this.boxHeight, UiDraw.fillColor, UiDraw.borderColor, Math.max(1, UiDraw.dp(1)));
        final int footerHeight = footerHeight();
        final int textPadding = UiDraw.dp(12);
        // The footer strip sits at the bottom of the box; a one-pixel rule is drawn at its top
        // edge.
        final int footerTopY = treasuryY + this.boxHeight - footerHeight;
        UiDraw.fillRect(batch, statsX + textPadding, footerTopY, this.contentWidth - 2 * textPadding, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor);

        // With no selection the box shows a title, two icon hint lines and the treasury; with a
        // selection it shows the cost, ratio and the affordability footer.
        if (!data.hasSelection()) {
            final int stateY = treasuryY + UiDraw.dp(10);
            final String priceTitle = UiDraw.fitText(UiDraw.smallFont, LanguageManager.translate("land_integration_empty_title"), this.contentWidth - 2 * textPadding);
            UiDraw.drawSmallText(statsX + textPadding, UiDraw.baselineY(UiDraw.smallFont, stateY, smallLineHeight()), UiDraw.brightText, batch, priceTitle);

            final int hintY = MathUtil.minSpan(6, smallLineHeight(), stateY);
            drawIconRow(ImageAssets.ringTexture, statsX + textPadding, hintY, this.contentWidth - 2 * textPadding, batch, LanguageManager.translate("land_integration_empty_brush"));
            final int hintY2 = MathUtil.minSpan(6, lineHeight(), hintY);
            drawIconRow(ImageAssets.houseTexture, statsX + textPadding, hintY2, this.contentWidth - 2 * textPadding, batch, LanguageManager.translate("land_integration_empty_fill"));

            final int treasuryRowY = UiDraw.baselineY(UiDraw.baseFont, footerTopY, footerHeight);
            UiDraw.drawText(statsX + textPadding, treasuryRowY, UiDraw.textColor, batch, LanguageManager.translate("land_integration_treasury"));
            // The treasury string is only formatted again when the value changes, using the
            // lastTreasury cache.
            if (data.treasury != this.lastTreasury) {
                this.lastTreasury = data.treasury;
                this.treasuryText = UiDraw.formatInteger(data.treasury);
            }
            // The treasury amount is right-aligned at the inner right padding of the box.
            UiDraw.drawText(treasuryX + this.contentWidth - textPadding - measureWidth(UiDraw.baseFont, this.treasuryText), treasuryRowY, UiDraw.brightText, batch, this.treasuryText);
        } else {
            // enoughCash is true when the treasury is at least the cost, and it colours the coin,
            // the cost and the footer.
            final boolean enoughCash = data.canAfford();

            final int selectedTopY = treasuryY + UiDraw.dp(10);
            UiDraw.drawText(statsX + textPadding, UiDraw.baselineY(UiDraw.baseFont, selectedTopY, lineHeight()), UiDraw.textColor, batch, LanguageManager.translate("land_integration_selected"));

            final float distanceFactor = data.distanceFactor;
            // The distance note appears only for a factor above 1.01, shown rounded, and only when
            // it fits beside the "selected" label with a dp(8) gap; otherwise it is left out.
            if (distanceFactor > 1.01F) {
                final String distanceNote = LanguageManager.format("land_integration_far_note", String.valueOf(Math.round(distanceFactor)));
                final int farWidth = measureWidth(UiDraw.baseFont, distanceNote);
                final int windowAvailableWidth = measureWidth(UiDraw.baseFont, LanguageManager.translate("land_integration_selected"));
                if (farWidth <= this.contentWidth - 2 * textPadding - windowAvailableWidth - UiDraw.dp(8)) {
                    UiDraw.drawText(MathUtil.placeWithin(treasuryX, this.contentWidth, textPadding, farWidth), UiDraw.baselineY(UiDraw.baseFont, selectedTopY, lineHeight()), RED, batch, distanceNote);
                }
            }

            final int costY = MathUtil.minSpan(4, lineHeight(), selectedTopY);
            // Falls back to the small font when no large font exists; the later branches compare
            // costFont with UiDraw.largeFont to choose the matching draw call.
            final BitmapFont costFont = (UiDraw.largeFont != null) ? UiDraw.largeFont : UiDraw.smallFont;
            final String costText = UiDraw.formatInteger(data.cost);
            final int costWidth = measureWidth(costFont, costText);
            // The coin size is the small line height held between dp(14) and dp(20).
            final int coinSize = Math.max(UiDraw.dp(14), Math.min(UiDraw.dp(20), smallLineHeight()));
            final int costTextX = MathUtil.placeWithin(treasuryX, this.contentWidth, textPadding, costWidth);
            final int coinX = MathUtil.clampAtLeast(5, costTextX, coinSize);
            final LazyTexture coinIcon = ImageManager.getImage(ImageAssets.goldIcon);
            if (coinIcon != null) {
                batch.setColor(UiDraw.tintFor(enoughCash ? UiDraw.highlightColor : RED, ImageAssets.goldIcon));
                coinIcon.drawAtSize(batch, coinX, costY + (largeLineHeight() - coinSize) / 2, coinSize, coinSize);
                batch.setColor(Color.WHITE);
            }
            final int costTextY = UiDraw.baselineY(costFont, costY, largeLineHeight());
            final Color costColor = enoughCash ? UiDraw.brightText : RED;
            if (costFont == UiDraw.largeFont) {
                UiDraw.drawLargeText(costTextX, costTextY, costColor, batch, costText);
            } else {
                UiDraw.drawSmallText(costTextX, costTextY, costColor, batch, costText);
            }
            // The ratio text is drawn at the left padding and cut to the width computed from the
            // coin's x, so it stays clear of the coin and the cost.
            final String mulText = UiDraw.fitText(costFont, UiDraw.formatRatio(data.ratio), MathUtil.clampAtLeast(10, coinX, statsX + textPadding));
            if (costFont == UiDraw.largeFont) {
                UiDraw.drawLargeText(statsX + textPadding, costTextY, UiDraw.brightText, batch, mulText);
            } else {
                UiDraw.drawSmallText(statsX + textPadding, costTextY, UiDraw.brightText, batch, mulText);
            }

            final int treasuryRowY = footerTopY;
            // When the treasury is short, the footer shows a red warning icon and the missing
            // amount, cost minus treasury; otherwise it shows the treasury with treasuryDays.
            if (!enoughCash) {
                final int warningSize = MathUtil.shrinkSpan(1, lineHeight(), UiDraw.dp(12));
                final LazyTexture warningIcon = ImageManager.getImage(ImageAssets.warningIcon);
                if (warningIcon != null) {
                    batch.setColor(UiDraw.tintFor(RED, ImageAssets.warningIcon));
                    warningIcon.drawAtSize(batch, statsX + textPadding, treasuryRowY + (footerHeight - warningSize) / 2, warningSize, warningSize);
                    batch.setColor(Color.WHITE);
                }
                final long deficit = data.cost - data.treasury;
                final String short1 = LanguageManager.format("land_integration_short", UiDraw.formatInteger(deficit));
                UiDraw.drawText(statsX + textPadding + warningSize + UiDraw.dp(6), UiDraw.baselineY(UiDraw.baseFont, treasuryRowY, footerHeight), RED, batch,
                        UiDraw.fitText(UiDraw.baseFont, short1, this.contentWidth - 2 * textPadding - warningSize - UiDraw.dp(6)));
            } else {
                UiDraw.drawText(statsX + textPadding, UiDraw.baselineY(UiDraw.baseFont, treasuryRowY, footerHeight), UiDraw.textColor, batch,
                        UiDraw.fitText(UiDraw.baseFont, LanguageManager.format("land_integration_treasury_days", UiDraw.formatInteger(data.treasury), String.valueOf(data.treasuryDays)), this.contentWidth - 2 * textPadding));
            }
        }

        // Kind 0 covers the whole treasury box.
        addRect(0, 0, treasuryX, treasuryY, this.contentWidth, this.boxHeight);

        // statsHeight is the content width, used here as the width of the penalty row.
        final int statsHeight = this.contentWidth;
        final int statsTopY = this.y + this.statsTop;
        final String statsTitle = UiDraw.fitText(UiDraw.baseFont, LanguageManager.translate("land_integration_penalty_caption"), statsHeight);
        UiDraw.drawText(statsX, UiDraw.baselineY(UiDraw.baseFont, statsTopY, lineHeight()), UiDraw.textColor, batch, statsTitle);

        final int labelY = statsTopY + lineHeight() + UiDraw.dp(6);
        // Four equal cells; the last cell takes the remainder, for example a width of 302 gives
        // three cells of 75 and a last one of 77.
        final int cellWidth = statsHeight / 4;

        // A positive population penalty is built on a builder that starts with '-', and a zero or
        // negative one shows "0%"; the value turns red only when positive.
        drawStatRow(statsX, labelY, cellWidth, ImageAssets.peopleIcon, batch,
                (data.penaltyPercent > 0) ? Outlined.appendWithSuffix(data.penaltyPercent, "%",
                        new StringBuilder().append('-')) : "0%", LanguageManager.translate("stats_tab_population"), data.penaltyPercent > 0);
        final int penX = statsX + cellWidth;

        drawStatRow(penX, labelY, cellWidth, ImageAssets.receiptIcon, batch,
                (data.bonusPercent > 0) ? Outlined.appendWithSuffix(data.bonusPercent, "%",
                        new StringBuilder().append('+')) : "0%", LanguageManager.translate("st_management"), data.bonusPercent > 0);
        final int payoutX = statsX + cellWidth * 2;

        // Happiness change shows as "-N" when positive and "0" otherwise.
        drawStatRow(payoutX, labelY, cellWidth, ImageAssets.gaugeTexture, batch,
                data.happinessChange > 0 ? "-" + data.happinessChange
                        : "0", LanguageManager.translate("stats_tab_happiness"), data.happinessChange > 0);
        final int ownedX = statsX + cellWidth * 3;
        // Uprising chance is always shown with a percent suffix and no sign, and is red when above
        // zero.
        drawStatRow(ownedX, labelY, statsHeight - cellWidth * 3, ImageAssets.campaignIcon, batch,
                Outlined.appendWithSuffix(data.uprisingChance, "%",
                        new StringBuilder()), LanguageManager.translate("land_integration_penalty_uprising"), data.uprisingChance > 0);
        // Высота ячейки: строка значения и строка подписи.
        final int statsColHeight = Math.max(UiDraw.dp(18), smallLineHeight()) + UiDraw.dp(1) + lineHeight();
        // Kind 1 rectangles carry the cell index 0..3 as their id.
        addRect(1, 0, statsX, labelY, cellWidth, statsColHeight);
        addRect(1, 1, penX, labelY, cellWidth, statsColHeight);
        addRect(1, 2, payoutX, labelY, cellWidth, statsColHeight);
        addRect(1, 3, ownedX, labelY, statsHeight - cellWidth * 3, statsColHeight);

        final int listHeight = this.contentWidth;
        final int listTopY = this.y + this.regionsTop;
        UiDraw.drawText(statsX, UiDraw.baselineY(UiDraw.baseFont, listTopY, lineHeight()), UiDraw.brightText, batch, LanguageManager.translate("land_integration_regions"));
        final int rowTopY = listTopY + lineHeight() + UiDraw.dp(10);

        // Divider drawn dp(3) above the first row.
        UiDraw.fillRect(batch, statsX, rowTopY - UiDraw.dp(3), listHeight, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor);
        // Cleared first so a region dropped from the list since the last frame no longer maps to a
        // row.
        for (int i = 0; i < this.rowRegionIds.length; i++) {
            this.rowRegionIds[i] = -1;
        }

        int ri = 0;
        int y0 = rowTopY;
        final boolean fullyPaid = data.canAfford();
        // Walks regions in order until the visible row count is used up; null entries are skipped
        // and do not use a row actor.
        for (int idx = 0; idx < data.regions.size() && ri < this.visibleRows; idx++) {
            final RegionInfo s0 = data.regions.get(idx);
            if (s0 == null) {
                continue;
            }
            final int yEnd = this.rowStride;
            // partial means the region still has free slots; only such rows accept input, get the
            // hover tint and show a check box.
            final boolean partial = s0.freeSlots() > 0;
            final BaseActor row = rowWidgets[ri];
            row.x = statsX;
            row.y = y0;
            row.width = listHeight;
            row.height = yEnd;
            row.interactive = partial;
            this.rowRegionIds[ri] = s0.regionId;
            // Hover strength is the row's animated value, or 1 when its smooth flag is set, and is
            // always 0 for rows without free slots.
            final float rowHover = partial ? Math.max(row.getAnimatedValue(), row.smooth ? 1 : 0) : 0.0F;
            if (rowHover > 0.01F) {
                batch.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, rowHover);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, statsX - UiDraw.dp(4), y0, listHeight + UiDraw.dp(8), yEnd);
                batch.setColor(Color.WHITE);
            }

            final int checkboxSize = Math.max(Math.max(UiDraw.dp(16), lineHeight()), lineHeight());
            final int rowTextY = y0 + UiDraw.dp(8);
            final int baseY = UiDraw.baselineY(UiDraw.baseFont, rowTextY, checkboxSize);
            final int boxSize = Math.max(UiDraw.dp(16), lineHeight());
            final int largeY = statsX + boxSize + UiDraw.dp(8);
            if (partial) {
                final int boxX = statsX;
                final int boxY = Outlined.centeredOffset(checkboxSize, boxSize, 2, rowTextY);
                final int s = Math.max(1, UiDraw.dp(2));
                // A row counts as filled when assigned slots reach the free slots less a tolerance
                // of one per hundred, at least 1; for example 300 free needs 297 assigned and 50
                // free needs 49.
                final boolean filled = s0.freeSlots() > 0 && s0.assignedSlots >= s0.freeSlots() - Math.max(1, s0.freeSlots() / 100);
                // partiallySelected covers rows with some slots assigned but below that threshold;
                // they get a bar across an outlined box.
                final boolean partiallySelected = !filled && s0.assignedSlots > 0;
                // Check box accents, like the meter and the badge, are green only when the whole
                // selection is affordable, not per row.
                final Color accent = fullyPaid ? GREEN : RED;
                if (filled) {
                    UiDraw.fillRect(batch, boxX, boxY, boxSize, boxSize, accent);
                    final LazyTexture check = ImageManager.getImage(ImageAssets.checkIcon);
                    if (check != null) {
                        final int mark = boxSize - UiDraw.dp(2);
                        batch.setColor(UiDraw.tintFor(UiDraw.lighten(accent), ImageAssets.checkIcon));
                        check.drawAtSize(batch, boxX + (boxSize - mark) / 2, boxY + (boxSize - mark) / 2, mark, mark);
                        batch.setColor(Color.WHITE);
                    }
                } else {
                    UiDraw.fillRect(batch, boxX, boxY, boxSize, boxSize, partiallySelected ? accent : MUTED);
                    UiDraw.fillRect(batch, boxX + s, boxY + s, boxSize - 2 * s, boxSize - 2 * s, UiDraw.fillColor);
                    if (partiallySelected) {
                        final int inset = Math.max(3, boxSize / 4);
                        UiDraw.fillRect(batch, boxX + inset, boxY + boxSize / 2 - s / 2 - 1, boxSize - 2 * inset, s + 1, accent);
                    }
                }
            } else {
                // Rows with no free slots show a blue hourglass in place of the check box.
                final LazyTexture waiting = ImageManager.getImage(ImageAssets.hourglassIcon);
                if (waiting != null) {
                    final int inset = UiDraw.dp(1);
                    batch.setColor(UiDraw.tintFor(BLUE, ImageAssets.hourglassIcon));
                    waiting.drawAtSize(batch, statsX + inset, Outlined.centeredOffset(checkboxSize, boxSize, 2, rowTextY) + inset,
                            boxSize - UiDraw.dp(2), boxSize - UiDraw.dp(2));
                    batch.setColor(Color.WHITE);
                }
            }

            String badge;
            Color valueColor;
            boolean afford = false;
            int coinSize = 0;
            // Badge choice: assigned slots show "assigned of free", a row with free slots but none
            // assigned shows its price with a coin (red if the treasury is below the price), and a
            // full row shows its run ticks, never negative, in blue.
            if (s0.assignedSlots > 0) {
                badge = LanguageManager.format("land_integration_row_selected", UiDraw.formatInteger(s0.assignedSlots), UiDraw.formatInteger(s0.freeSlots()));
                valueColor = fullyPaid ? GREEN : RED;
            } else if (partial) {
                afford = true;
                badge = UiDraw.formatInteger(s0.price);
                valueColor = data.treasury >= s0.price ? UiDraw.brightText : RED;
                coinSize = MathUtil.shrinkSpan(2, lineHeight(), UiDraw.dp(11));
            } else {
                badge = LanguageManager.format("land_integration_row_running", String.valueOf(Math.max(0, s0.runTicks)));
                valueColor = BLUE;
            }
            final int badgeWidth = measureWidth(UiDraw.baseFont, badge);
            // The badge is right-aligned to the row's right edge.
            final int badgeWidth2 = statsX + listHeight;
            final int badgeTextX = badgeWidth2 - badgeWidth;

            int midX = largeY;
            // An iconId of -1, the default, means no emblem; the name then starts right after the
            // check box.
            if (s0.iconId >= 0) {
                final int emblemSize = MathUtil.shrinkSpan(1, lineHeight(), UiDraw.dp(10));
                // Emblems are 1.5 times as wide as tall, for example 10 high and 15 wide.
                final int emblemWidth = Math.round(emblemSize * 1.5F);
                final int emblemX = largeY;
                final int emblemY = Outlined.centeredOffset(checkboxSize, emblemSize, 2, rowTextY);
                if (ImageManager.getImage(s0.iconId) != null) {
                    final int emblemFrame = Math.max(1, UiDraw.dp(1));
                    batch.setColor(Color.WHITE);
                    UiDraw.drawIconWithBorder(batch, s0.iconId, emblemX - emblemFrame, emblemY - emblemFrame, emblemWidth + 2 * emblemFrame, emblemSize + 2 * emblemFrame, null, UiDraw.accentColor, emblemFrame);
                }
                midX = emblemX + emblemWidth + UiDraw.dp(7);
            }
            // The name must end before the badge, and before the coin and its dp(4) gap when the
            // price badge is shown.
            final int nameRightLimit = MathUtil.clampAtLeast(10, (badgeTextX) - (afford ? UiDraw.dp(4) + coinSize : 0), midX);
            // The name always gets at least dp(40) of width.
            final String name = UiDraw.fitText(UiDraw.baseFont, s0.regionName, Math.max(UiDraw.dp(40), nameRightLimit));
            UiDraw.drawText(midX, baseY, partial ? UiDraw.brightText : UiDraw.textColor, batch, name);
            UiDraw.drawText(badgeTextX, baseY, valueColor, batch, badge);
            if (afford) {
                final LazyTexture coin = ImageManager.getImage(ImageAssets.goldIcon);
                if (coin != null) {
                    batch.setColor(UiDraw.tintFor(UiDraw.highlightColor, ImageAssets.goldIcon));
                    coin.drawAtSize(batch, badgeTextX - coinSize - UiDraw.dp(4), Outlined.centeredOffset(checkboxSize, coinSize, 2, rowTextY), coinSize, coinSize);
                    batch.setColor(Color.WHITE);
                }
            }

            // The slot meter sits dp(7) below the check box line, and labels are placed from its
            // right end leftwards.
            final int meterTopY = rowTextY + checkboxSize + UiDraw.dp(7);
            final int meterTrackHeight = Math.max(4, UiDraw.dp(6));
            final int meterCentreY = meterTopY + meterTrackHeight / 2;
            int labelsRightX = statsX + listHeight;
            // A ratePercent of -1, the default, hides the rate label and its icon.
            if (s0.ratePercent >= 0) {
                final String pct = LayoutMath.concatIntString(s0.ratePercent, "%");
                final int pctX = labelsRightX - measureWidth(UiDraw.baseFont, pct);
                // Space is reserved for the widest "100%" so the icon keeps the same x whatever
                // the percentage.
                final int pctSlotX = labelsRightX - measureWidth(UiDraw.baseFont, "100%");
                final int iconSize = MathUtil.shrinkSpan(3, lineHeight(), UiDraw.dp(10));
                // At 80% or more the rate is red; from 25% it is bright with a gold icon; below
                // that it uses the normal text colour.
                final boolean alert = s0.ratePercent >= Math.round(80.0F);
                final boolean warning = s0.ratePercent >= Math.round(25.0F);
                final Color pctColor = alert ? RED : (warning ? UiDraw.brightText : UiDraw.textColor);
                final Color iconColor = alert ? RED : (warning ? GOLD : UiDraw.textColor);
                labelsRightX = MathUtil.clampAtLeast(3, pctSlotX, iconSize);
                final LazyTexture infectionFlag = ImageManager.getImage(ImageAssets.campaignIcon);
                if (infectionFlag != null) {
                    batch.setColor(UiDraw.tintFor(iconColor, ImageAssets.campaignIcon));
                    infectionFlag.drawAtSize(batch, labelsRightX, meterCentreY - iconSize / 2, iconSize, iconSize);
                    batch.setColor(Color.WHITE);
                }
                UiDraw.drawText(pctX, UiDraw.baselineY(UiDraw.baseFont, meterCentreY - lineHeight() / 2, lineHeight()), pctColor, batch, pct);
                // labelsRightX now marks the end of the meter space, left of the rate icon plus a
                // dp(8) gap.
                labelsRightX -= UiDraw.dp(8);
            }
            // A scale factor above 1.01 adds a red "×N" label; the width of "×99" is reserved so
            // the meter does not change length as N changes.
            if (s0.scaleFactor > 1.01F) {
                final String mult = "×" + Math.round(s0.scaleFactor);
                final int marginX = labelsRightX - measureWidth(UiDraw.baseFont, "×99");
                final int paddingY = labelsRightX - measureWidth(UiDraw.baseFont, mult);
                UiDraw.drawText(paddingY, UiDraw.baselineY(UiDraw.baseFont, meterCentreY - lineHeight() / 2, lineHeight()), RED, batch, mult);
                labelsRightX = marginX - UiDraw.dp(8);
            }
            final int meterX = largeY;
            // The meter keeps at least dp(24) width however many labels sit to its right.
            final int meterWidth = Math.max(UiDraw.dp(24), labelsRightX - meterX);
            // The divisor is at least 1, so a region with zero total slots gives empty segments
            // and no division by zero.
            final float scale = Math.max(1.0F, s0.totalSlots);
            UiDraw.fillRect(batch, meterX, meterTopY, meterWidth, meterTrackHeight, PANEL);
            // Segments are laid left to right from one budget: used (grey), reserved (blue),
            // assigned (green or red) and the free slots not yet assigned (translucent gold), each
            // limited to the width left. For example width 100, total 10, used 4, reserved 3,
            // assigned 2 gives 40, 30, 20 and then round(30) - 20 = 10.
            int segment = Math.round(meterWidth * clamp01(s0.usedSlots / scale));
            int cursor = meterWidth - segment;
            final int reserved = Math.min(cursor, Math.round(meterWidth * clamp01(s0.reservedSlots / scale)));
            cursor -= reserved;
            final int assignedLen = Math.min(cursor, Math.round(meterWidth * clamp01(s0.assignedSlots / scale)));
            cursor -= assignedLen;
            final int occupied = Math.min(Math.max(0, Math.round(meterWidth * clamp01(s0.freeSlots() / scale)) - assignedLen), cursor);
            if (segment > 0) {
                UiDraw.fillRect(batch, meterX, meterTopY, segment, meterTrackHeight, WARM_GREY);
            }
            if (reserved > 0) {
                UiDraw.fillRect(batch, meterX + segment, meterTopY, reserved, meterTrackHeight, BLUE);
            }
            if (assignedLen > 0) {
                UiDraw.fillRect(batch, meterX + segment + reserved, meterTopY, assignedLen, meterTrackHeight, fullyPaid ? GREEN : RED);
            }
            if (occupied > 0) {
                batch.setColor(GOLD.r, GOLD.g, GOLD.b, 0.55F);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, meterX + segment + reserved + assignedLen, meterTopY, occupied, meterTrackHeight);
                batch.setColor(Color.WHITE);
            }

            // Kind 2 rectangles carry the region id, not the row index, as their id.
            addRect(2, s0.regionId, statsX, y0, listHeight, yEnd);
            y0 += yEnd;
            ri++;
        }
        // Row actors past the last drawn row get zero size and are deactivated so they take no
        // input.
        for (int i = ri; i < this.rowWidgets.length; i++) {
            final BaseActor row = rowWidgets[i];
            row.width = 0;
            row.height = 0;
            row.setActive(false);
        }
        // An empty list shows a placeholder; when rows were cut off, a line gives the number of
        // list entries not drawn.
        if (data.regions.isEmpty()) {
            UiDraw.drawText(statsX, UiDraw.baselineY(UiDraw.baseFont, y0 + UiDraw.dp(4), lineHeight()), UiDraw.textColor, batch,
                    LanguageManager.translate("land_integration_no_regions"));
        } else if (ri < data.regions.size()) {
            UiDraw.drawText(statsX, UiDraw.baselineY(UiDraw.baseFont, y0 + UiDraw.dp(2), lineHeight()), UiDraw.textColor, batch,
                    LanguageManager.format("land_integration_and_more", String.valueOf(data.regions.size() - ri)).trim());
        }

        // The confirm button looks enabled only with a non-empty, affordable selection.
        final boolean actionReady = data.hasSelection() && data.canAfford();
        final int bx = landList.x;
        final int y3 = landList.y;
        final int btnWidth = landList.width;
        final int btnHeight = landList.height;
        // When enabled and its smooth flag is set it is drawn dp(2) lower with a fixed shadow of
        // 0.18; when only enabled the shadow scales with its animated value; when disabled there
        // is none.
        final boolean lift = landList.smooth && actionReady;
        final int btnH = lift ? UiDraw.dp(2) : 0;
        final Color fill = actionReady ? UiDraw.confirmColor : UiDraw.disabledColor;
        UiDraw.drawBorderedBox(batch, bx, y3 + btnH, btnWidth, btnHeight, fill, UiDraw.accentColor, UiDraw.dp(3));
        UiDraw.drawGlow(actionReady ? 1.0F : 0.5F, bx, y3 + btnH, btnWidth, btnHeight, UiDraw.innerPad(UiDraw.dp(3)), fill, batch);
        final float contactShadow = lift ? 0.18F : (actionReady ? 0.10F * landList.getAnimatedValue() : 0.0F);
        if (contactShadow > 0.005F) {
            batch.setColor(0,0,0, contactShadow);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx + UiDraw.dp(3), y3 + btnH + UiDraw.dp(3), btnWidth - UiDraw.dp(6), btnHeight - UiDraw.dp(6));
            batch.setColor(Color.WHITE);
        }
        final String actionLabel = data.hasSelection()
                ? LanguageManager.format("land_integration_confirm", UiDraw.formatInteger(data.cost))
                : LanguageManager.translate("land_integration_confirm_empty");
        // The label keeps the title colour but passes an alpha of 0.78 when the button is
        // disabled.
        SCRATCH.set(UiDraw.titleColor.r, UiDraw.titleColor.g, UiDraw.titleColor.b, actionReady ? 1.0F : 0.78F);
        UiDraw.drawCenteredText(batch, actionLabel, bx + btnWidth / 2, Align.center(btnHeight, 2, y3, btnH), btnWidth - UiDraw.dp(20), SCRATCH);

        drawToggleRow(batch, confirmButton, LanguageManager.translate("land_integration_select_all"));
        drawToggleRow(batch, cancelButton, LanguageManager.translate("paint_clear"));

        final int noteWidth = this.contentWidth;
        final int noteTopY = this.y + listBottomY;
        UiDraw.fillRect(batch, statsX, noteTopY, noteWidth, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor);
        final int noteTextY = noteTopY + UiDraw.dp(6);
        // The legend splits the width into thirds with the remainder on the last entry, for
        // example 301 gives 100, 100 and 101.
        final int third = noteWidth / 3;
        drawStateLegend(statsX, noteTextY, third, GOLD, batch, LanguageManager.translate("land_integration_state_unpaid"));
        drawStateLegend(statsX + third, noteTextY, third, BLUE, batch, LanguageManager.translate("land_integration_state_running"));
        drawStateLegend(statsX + 2 * third, noteTextY, noteWidth - 2 * third, GREEN, batch, LanguageManager.translate("land_integration_state_selected"));

        // Kinds 3 to 7 are the legend strip, confirm button, select-all button, clear button and
        // close button, each with id 0.
        addRect(3, 0, statsX, this.y + listBottomY, noteWidth, lineHeight() + UiDraw.dp(12));
        addRect(4, 0, bx, y3, btnWidth, btnHeight);
        addRect(5, 0, confirmButton.x, confirmButton.y, confirmButton.width, confirmButton.height);
        addRect(6, 0, cancelButton.x, cancelButton.y, cancelButton.width, cancelButton.height);
        addRect(7, 0, windowWidth.x, windowWidth.y, windowWidth.width, windowWidth.height);
    }

    /**
     * Draws an icon at least dp(12) square, centred on one text line, with the label after a dp(7)
     * gap; the label width is width less the icon and gap because the x terms cancel.
     */
    public static void drawIconRow(final int id, final int x, final int y, final int width, final SpriteBatch batch, final String text) {
        final int size = Math.max(UiDraw.dp(12), lineHeight());
        final LazyTexture icon = ImageManager.getResolved(id);
        if (icon != null) {
            batch.setColor(UiDraw.tintFor(UiDraw.iconTint, id));
            icon.drawAtSize(batch, x, y + (lineHeight() - size) / 2, size, size);
            batch.setColor(Color.WHITE);
        }
        // The label is cut to width minus the icon size and the dp(7) gap.
        final String label = UiDraw.fitText(UiDraw.baseFont, text, width - (x + size + UiDraw.dp(7) - x));
        UiDraw.drawText(x + size + UiDraw.dp(7), UiDraw.baselineY(UiDraw.baseFont, y, lineHeight()), UiDraw.textColor, batch, label);
    }

    /**
     * Draws one stat cell: value line on top and label line below. The icon is shown only when the
     * value, icon and gap fit in width less dp(4); otherwise the value starts at x with no icon.
     */
    public static void drawStatRow(final int x, final int y, final int width, final int id, final SpriteBatch batch, final String value, final String label, final boolean accent) {
        // h is the value line height, at least dp(18); the label line starts dp(1) below it.
        final int h = Math.max(UiDraw.dp(18), smallLineHeight());
        final int icon = Math.max(UiDraw.dp(14), Math.min(UiDraw.dp(18), smallLineHeight()));
        final Color tone = accent ? RED : UiDraw.textColor;
        final int innerWidth = width - UiDraw.dp(4);
        final boolean inline = measureWidth(UiDraw.smallFont, value) + icon + UiDraw.dp(5) <= innerWidth;
        final LazyTexture img = inline ? ImageManager.getResolved(id) : null;
        if (img != null) {
            batch.setColor(UiDraw.tintFor(tone, id));
            img.drawAtSize(batch, x, y + (h - icon) / 2, icon, icon);
            batch.setColor(Color.WHITE);
        }
        final int stringX = inline ? (x + icon + UiDraw.dp(5)) : x;
        final String shownValue = UiDraw.fitText(UiDraw.smallFont, value, (x + innerWidth) - stringX);
        UiDraw.drawSmallText(stringX, UiDraw.baselineY(UiDraw.smallFont, y, h), tone, batch, shownValue);
        final String title = UiDraw.fitText(UiDraw.baseFont, label, width - UiDraw.dp(6));
        UiDraw.drawText(x, UiDraw.baselineY(UiDraw.baseFont, y + h + UiDraw.dp(1), lineHeight()), UiDraw.textColor, batch, title);
    }

    /**
     * Paints a button from its actor's bounds and state. Disabled buttons get the plain border, no
     * glow and dim text; enabled buttons get the accent border, and when the smooth flag is set
     * they are drawn dp(1) lower with full glow, or else glow scaled by the animated value.
     */
    public static void drawToggleRow(final SpriteBatch batch, final BaseActor w, final String label) {
        // Despite its name, fillY holds the actor's x.
        final int fillY = w.x, y = w.y, fillWidth = w.width, fillHeight = w.height;
        final boolean enabled = w.interactive;
        final boolean hov = enabled && w.smooth;
        final int hov0 = hov ? UiDraw.dp(1) : 0;
        final float g = enabled ? w.getAnimatedValue() : 0.0F;
        UiDraw.drawBorderedBox(batch, fillY, y + hov0, fillWidth, fillHeight, UiDraw.cardFill, enabled ? UiDraw.accentColor : UiDraw.borderColor, UiDraw.dp(2));
        if (g > 0.01F || hov) {
            batch.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, hov ? 1.0F : g);
            final int i = UiDraw.innerPad(UiDraw.dp(2));
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, fillY + i, y + hov0 + i, fillWidth - 2 * i, fillHeight - 2 * i);
            batch.setColor(Color.WHITE);
        }
        final String text = UiDraw.fitText(UiDraw.baseFont, label, fillWidth - UiDraw.dp(12));
        UiDraw.drawCenteredLabel(fillY + fillWidth / 2, Align.center(fillHeight, 2, y, hov0), enabled ? UiDraw.brightText : UiDraw.dimText, batch, text);
    }

    /**
     * Height of the footer strip in the treasury box: one text line plus dp(12); the constructor
     * and drawContent must agree on it.
     */
    public static int footerHeight() {
        return lineHeight() + UiDraw.dp(12);
    }

    /**
     * Records one hit rectangle with a kind and id; it is dropped when the table is full or when
     * the width or height is zero or negative, so zero-size rows never register.
     */
    public final void addRect(final int kind, final int id, final int rx, final int ry, final int rw, final int rh) {
        if (rectCount >= MAX_HALOS || rw <= 0 || rh <= 0) {
            return;
        }
        final int k = rectCount * 4;
        rectBounds[k] = rx;
        rectBounds[k + 1] = ry;
        rectBounds[k + 2] = rw;
        rectBounds[k + 3] = rh;
        rectKinds[rectCount] = kind;
        rectIndices[rectCount] = id;
        rectCount++;
    }

    /**
     * Updates button input state from landData; it does nothing while the buttons are not yet
     * built, which is the case only inside the constructor before they are created.
     */
    public final void refreshButtons() {
        if (selectAllButton == null) {
            return;
        }
        final LandState data = landData;
        // Select-all turns off when there are no slots or the selection is within one per hundred
        // of the maximum, at least 1; for example with 200 slots it stops at 198 selected.
        final boolean nearMax = data.maxSlots > 0 && data.selectedCount >= data.maxSlots - Math.max(1, data.maxSlots / 100);
        selectAllButton.interactive = data.maxSlots > 0 && !nearMax;
        // Clear is active only while something is selected.
        clearButton.interactive = landData.hasSelection();
    }

    /** Back: does what the close button does (the panel hides and the painting ends). */
    @Override
    public final boolean isBlocking() {
        closeButton.act();
        return true;
    }

    /**
     * Line heights round the font's height up; when no font exists, they fall back to a fixed dp
     * size so constructor layout still works.
     */
    public static int lineHeight() {
        return UiDraw.baseFont != null ? (int) Math.ceil(UiDraw.baseFont.getLineHeight()) : UiDraw.dp(13);
    }

    public static int smallLineHeight() {
        return UiDraw.smallFont != null ? (int) Math.ceil(UiDraw.smallFont.getLineHeight()) : UiDraw.dp(17);
    }

    public static int largeLineHeight() {
        return UiDraw.largeFont != null ? (int) Math.ceil(UiDraw.largeFont.getLineHeight()) : UiDraw.dp(21);
    }

    /**
     * Returns the text width rounded up, or 0 for a null font or a null or empty string; it
     * measures with the shared UiDraw.layout, so that object's width is replaced on each call.
     */
    public static int measureWidth(final BitmapFont font, final String text) {
        if (font == null || text == null || text.isEmpty()) {
            return 0;
        }
        UiDraw.layout.setText(font, text);
        return (int) Math.ceil(UiDraw.layout.width);
    }

    /**
     * Plain data holder for the current selection, filled by the caller; canAfford and
     * hasSelection are the only rules drawContent and refreshButtons derive from it.
     */
    public static final class LandState {
                                   public int slotCount; public double ratio;
                                   public int selectedCount; public long cost;
                                   public long treasury;
                                   public int treasuryDays;
                                   public int penaltyPercent;
                                   public int bonusPercent;
                                   public int happinessChange;
                                   public int uprisingChance;
                                   public int maxSlots;
                                   /**
                                    * Starts at 1, which keeps the far note hidden until a factor
                                    * above 1.01 is set.
                                    */
                                   public float distanceFactor = 1.0F;
        public final ArrayList<RegionInfo> regions = new ArrayList<>();

        /**
         * True for equal values, so a cost exactly matching the treasury is affordable.
         */
        public final boolean canAfford() { return treasury >= cost; }
        public final boolean hasSelection() { return selectedCount > 0; }
        /** The confirm button's names for the two rules above. */
        public final boolean isAvailable() { return canAfford(); }
        public final boolean hasLand() { return hasSelection(); }
    }

    /**
     * Slot counts for one region row; freeSlots derives the free count from them, and iconId and
     * ratePercent use -1 to hide the emblem and the rate label.
     */
    public static final class RegionInfo {
                                   public int regionId;
        public String regionName = "";
                                   public int iconId = -1;
                                   public int totalSlots;
                                   public int usedSlots;
                                   public int reservedSlots;
                                   public int assignedSlots;
                                   public long price;
                                   public int runTicks;
                                   public float scaleFactor = 1.0F;
                                   public int ratePercent = -1;

        /**
         * Free slots are the total less used and reserved, never below zero; for example 10 - 4 -
         * 3 = 3, while 10 - 8 - 3 gives 0.
         */
        public final int freeSlots() {
            final int free = totalSlots - usedSlots - reservedSlots;
            return free <= 0 ? 0 : free;
        }
    }
}
