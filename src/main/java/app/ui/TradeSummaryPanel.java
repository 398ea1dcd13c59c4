/*
 * Shows a collapsible HUD panel that tallies the trade contracts involving the player's country
 * into one row per resource, with one row per counterparty deal under each, and a buy/sell totals
 * block on top. updateAnimation calls refreshTrades every half second; refreshTrades hashes the
 * live contracts and re-tallies the ledger only when that hash changes, bumping
 * ledger.sampleCount. drawContent, pressAt and containsPoint each call rebuild and then layout:
 * rebuild turns the ledger into pooled TradeRow objects when sampleCount or the viewport hash has
 * moved, and layout turns their heights into panel, list and scroll geometry. The touch handlers
 * keep a press target token between press and release so only a tap that starts and ends on the
 * same spot toggles the panel or opens a country.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.UiMetrics;
import app.editor.WarManager;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.game.TouchRouter;
import app.layout.Anchor;
import app.util.MathUtil;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

/**
 * HUD panel summarising the trade contracts that touch the player's country: one row per
 * traded resource with its buy and sell amounts, followed by one row per counterparty deal.
 * The header arrow collapses or expands the list; tapping a deal whose counterparty is known
 * hands that country to the map screen's panel.
 *
 * <p>The data comes from the live {@code CountryState.tradeContracts} of all countries and is
 * only re-tallied when {@link TradeLedger#tradeStateHash} changes.
 */
public final class TradeSummaryPanel extends Panel {

    /** Padding between the header bar and the panel's outer edge, in scaled pixels. */
    private static final int HEADER_GAP = 3;

    /** Header button height, in px. */
    public static int buttonHeight() {
        // The height follows the big font as well as the scale, so a font change resizes the
        // header without any other code changing.
        int base = UiDraw.scale(34);
        return MathUtil.maxPadded(14, bigLineHeight(), base);
    }

    /** Big-font line height (title font), in px. */
    public static int bigLineHeight() {
        // Before the font is loaded the height is estimated from the scale factors, so layout can
        // run early; for example uiScale 1 and fontScale 1.5 give round(27.0) = 27.
        if (UiDraw.bigFont != null) return (int) Math.ceil(UiDraw.bigFont.getLineHeight());
        return Math.round(18f * UiDraw.uiScale * UiDraw.fontScale);
    }

    /** Small-font line height, in px. */
    public static int lineHeight() {
        // Same fallback as the big font with a 14 px base; uiScale 1 and fontScale 1.5 give 21.
        if (UiDraw.smallFont != null) return (int) Math.ceil(UiDraw.smallFont.getLineHeight());
        return Math.round(14f * UiDraw.uiScale * UiDraw.fontScale);
    }

    /**
     * Panel width, in px: 22 small-font line heights but at least 290 scaled px, capped at
     * 36% of the screen width (the cap itself never below 200 scaled px).
     */
    public static int panelWidth() {
        // Example at scale 1 with lineHeight 14 on a 1000 px screen: byChars 308, minW 290, maxW
        // 360, so the width is 308. When 36% of the screen is below minW, the cap wins and the
        // panel can be narrower than 290 scaled px.
        int byChars = lineHeight() * 22;
        int minW = UiDraw.scale(290);
        int maxW = Math.max(UiDraw.scale(200), UiDraw.screenWidth * 36 / 100);
        return Math.min(Math.max(minW, byChars), maxW);
    }

    /**
     * The player's live {@link ru.nortarex.david.cgs.game.CountryState}, or {@code null} when there
     * is no game or it has finished.
     */
    public static ru.nortarex.david.cgs.game.CountryState activeGame() {
        ru.nortarex.david.cgs.game.GameState g = ru.nortarex.david.cgs.game.GameState.current;
        // Every draw and input entry point checks this, so the panel goes inert and stops
        // consuming input once the game is gone or finished.
        return (g != null && !g.gameOver) ? g.playerCountry : null;
    }

    /** Reusable display-row pool (avoids per-rebuild allocation). */
    public final ArrayList<TradeRow> rowPool = new ArrayList<>();

    /** Current display rows (rebuilt from ledger). */
    public final ArrayList<TradeRow> rows = new ArrayList<>();

    /** The trade-data source: a pure tally of the live {@code tradeContracts} plus the totals. */
    public final TradeLedger ledger = new TradeLedger();

    // Change tracking
    public int lastTradesVersion = -1;
    /**
     * Viewport hash of the last rebuild, compared with the fresh one in rebuild; updateAnimation
     * zeroes it after five idle seconds so the next rebuild runs again.
     */
    public int lastStateHash = 0;

    /** Map screen hook used to resolve counterparties and open them; may be null. */
    public MapScreen.Owner owner;

    /** Countdown to the next trade rescan, in seconds. */
    public float refreshTimer = 0f;
    /** Seconds since the last rebuild. */
    public float idleTime = 0f;

    /** Top edge in screen px; {@code -1} = use the default top inset. */
    public int savedScrollY = -1;
    /** Bottom limit in screen px; a value not below the top uses the default bottom. */
    public int bottomLimit = -1;

    // Panel layout
    public int panelX;
    /**
     * Panel rectangle written by layout and mirrored into the base-class bounds; every hit test
     * reads these, so layout must run before hit testing.
     */
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * listTop is the first pixel under the header button; listHeight is zero whenever the list is
     * collapsed or empty, which disables list hit tests and scrolling.
     */
    public int listTop;
    public int listHeight;

    // Scroll
    public float scrollY = 0;
    /**
     * Largest scrollY allowed, recomputed by layout; zero means nothing to scroll.
     */
    public float maxScroll = 0;
    /**
     * Only decays in updateAnimation; scrolling itself moves scrollY directly.
     */
    public float scrollVelocity = 0;
    /**
     * Pointer y of the previous drag event, so each drag event scrolls by the delta since the last
     * one.
     */
    public int lastDragY;

    // Touch and dragging
    public boolean pressed;
    /**
     * pressed is set only by a press inside the panel; dragged marks a press that moved past the
     * threshold, which cancels its tap action.
     */
    public boolean dragged;
    /**
     * True when a press started in a scrollable list, letting onDragged move scrollY.
     */
    public boolean scrolling;
    /**
     * -1 means no press is recorded, which makes isDragBeyondThreshold report false.
     */
    public int dragStartX = -1;
    public int dragStartY = -1;

    /** Stable token stored as {@link #pressedTarget} when the press lands on the header arrow. */
    public static final Object TAB_TOGGLE_TOKEN = new Object();

    /** What the current press landed on: {@link #TAB_TOGGLE_TOKEN}, a row's key, or null. */
    public Object pressedTarget;

    // Reusable helpers
    public final Color tmpColor = new Color();

    /** Total height of all rows, in px. */
    public int contentHeight;

    /** Header tooltip text, rebuilt with the rows. Null until the first rebuild. */
    public String headerText = null;

    /** When true the list is collapsed and only the header is shown. */
    public boolean detailsMode = false;

    /** Widest signed amount text among the current rows, in px. */
    public int maxValueWidth = 0;

    /** Widest gold price text among the current rows, in px. */
    public int maxFooterWidth = 0;

    /** Formatted summary labels (set in rebuild()). */
    public String buyText = "", sellText = "";

    /** Pre-wrapped lines for the empty-state message. */
    public final ArrayList<String> emptyLines = new ArrayList<>();

    // ---------- Constructor ----------

    public TradeSummaryPanel() {
        super();
        configure(0, 0, 1, 1, new ArrayList<>(), false, false);
        // The panel rises into place, and drawContent widens the scissor while this transition is
        // still running.
        transition.type = Transition.TransitionType.RISE;
        // detailsMode true means collapsed; compact screens and screens narrower than 1100 scaled
        // px start with only the header showing.
        detailsMode = UiDraw.isCompactScreen() || UiDraw.screenWidth < UiDraw.scale(1100);
    }

    // ---------- Text helpers ----------

    /** Two-line block: a small caption in the text colour and a value line in the given colour below it. */
    public static void drawPairRow(int x, int y, int w, Color c, SpriteBatch batch, String t, String c2) {
        // The caption is wrapped in the small font while the value is truncated with an ellipsis
        // in the big font, and the value sits one small line plus 2 scaled px lower; summaryHeight
        // counts exactly this pair height.
        String fit1 = UiDraw.wrapText(UiDraw.smallFont, t, w);
        UiDraw.drawText(x, y, UiDraw.textColor, batch, fit1);
        String fit2 = UiDraw.truncateText(UiDraw.bigFont, c2, w, "...");
        UiDraw.drawSubText(x, y + lineHeight() + UiDraw.scale(2), c, batch, fit2);
    }

    /** Width of {@code s} in the small font as measured by the shared glyph layout, in px. */
    public static int measureLayoutWidth(String s) {
        // Measuring overwrites the shared UiDraw.glyphLayout, so other code holding that layout
        // sees its text replaced. A null string or missing font yields 0, which puts right-aligned
        // text flush against its edge.
        if (s != null && UiDraw.smallFont != null) {
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.smallFont, s);
            return (int) Math.ceil(layout.width);
        }
        return 0;
    }

    /** Width of {@code s} in the small font, in px. */
    public static int measureText(String s) {
        // Amounts are measured with this method and gold prices with measureLayoutWidth; rebuild
        // and the draw methods use the same method for each column, so the widest-text maxima line
        // up with the alignment done at draw time.
        if (s != null) {
            BitmapFont font = UiDraw.smallFont;
            if (font != null) {
                return UiDraw.textWidth(font, s);
            }
        }
        return 0;
    }

    // ---------- Row data ----------

    /** Mutable display row; rows are pooled so rebuilds do not allocate. */
    public static final class TradeRow {
        // Content
        public int rowKind;          // 0 = resource, 1 = contract
        /**
         * Resource icon id for kind 0 rows; for kind 1 rows the flag id, or -1 when no flag was
         * found, in which case drawTradeRow fills the slot with the country colour.
         */
        public int iconId;
        public String label;
        public String subText;       // signed amount (contract rows only)
        public String priceText;     // gold value text
        public String sellValue, buyValue;
        public boolean highlighted;  // contract row is a purchase
        /** Unique per-row key, never recycled when the row is repositioned by the rebuild. */
        public final Object key = new Object();
        /** The counterparty this row acts on; null when the country could not be resolved. */
        public NationInfo item;
        // Layout
        public int rowHeight;
        /**
         * rowY is measured from the top of the row area, which starts under the summary block, and
         * is accumulated by rebuild.
         */
        public int rowY;
    }

    // ---------- Layout geometry ----------

    public final void layout() {
        int inset = UiDraw.scale(HEADER_GAP);
        panelWidth = panelWidth();
        panelX = MathUtil.fitWidth(12, UiDraw.screenWidth - panelWidth, 0);

        // The top comes from savedScrollY when set; otherwise the platform top inset is used.
        int top = savedScrollY >= 0 ? savedScrollY : UiDraw.getTopInset();
        // The bottom limit is honoured only when it lies below the top; otherwise the panel may
        // reach down to 140 scaled px above the screen bottom.
        int architectureBottom = bottomLimit > top
                ? bottomLimit : UiDraw.screenHeight - UiDraw.scale(140);
        // Clamped to 0 so a top below the bottom limit does not produce a negative height.
        int maxHeight = Math.max(0, architectureBottom - top);

        int headerH = buttonHeight() + inset * 2;
        boolean empty = ledger.entries.isEmpty();
        int contentH;
        // Collapsed shows only the header; empty reserves at least one text line even before
        // emptyLines is filled; otherwise the summary block, all rows and a 6 scaled px bottom pad
        // are reserved.
        if (detailsMode) {
            contentH = 0;
        } else if (empty) {
            contentH = UiDraw.scale(10) + Math.max(1, emptyLines.size()) * lineHeight() + UiDraw.scale(10);
        } else {
            contentH = summaryHeight() + contentHeight + UiDraw.scale(6);
        }
        int desiredHeight = headerH + contentH;
        // The header is always shown even if maxHeight is smaller. Example: headerH 40, desired
        // 500, maxHeight 300 gives 300; with maxHeight 20 it gives 40.
        int actualHeight = Math.max(headerH, Math.min(desiredHeight, maxHeight));

        panelHeight = actualHeight;
        panelY = top;

        listTop = panelY + inset + buttonHeight();
        // The list runs from listTop to the bottom inset; it is zero when collapsed or empty,
        // matching what drawContent draws.
        listHeight = (!detailsMode && !empty)
                ? Math.max(0, panelY + panelHeight - inset - listTop) : 0;

        if (listHeight > 0) {
            int contentTotal = summaryHeight() + contentHeight;
            // Example: summary 80 + rows 400 + pad 6 with listHeight 200 gives maxScroll 286.
            maxScroll = Math.max(0, contentTotal + UiDraw.scale(6) - listHeight);
        } else {
            maxScroll = 0;
        }
        // Re-clamped on every layout because the content can shrink after a rebuild, leaving an
        // old scrollY past the new end.
        scrollY = Math.max(0f, Math.min(maxScroll, scrollY));

        // Publish the panel's bounds to the base class.
        x = panelX;
        y = panelY;
        width = panelWidth;
        height = panelHeight;
    }

    // ---------- Actual rendering ----------

    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isActive() || activeGame() == null) return;

        // rebuild must come first: layout reads contentHeight and emptyLines, which rebuild sets.
        rebuild();
        layout();

        UiDraw.drawPanelFrame(batch, panelX, panelY, panelWidth, panelHeight);

        int inset = UiDraw.scale(HEADER_GAP);
        int bh = buttonHeight();
        int bx = panelX + inset;
        int by = panelY + inset;
        int bw = panelWidth - inset * 2;
        UiDraw.drawHeaderBar(batch, bx, by, bw, bh, UiDraw.iconBorderColor);

        // Chevron toggle is anchored at the header's right edge.
        if (headerText == null) {
            LanguageManager.get("trade_summary_tip_header");
        }
        int arrowMinSize = UiDraw.scale(22);
        int arrowGap = UiDraw.scale(10);
        // The arrow size is fitted to the header height less a 10 scaled px gap, with a 22 scaled
        // px minimum.
        int arrowSize = UiMetrics.fitSize(6, bigLineHeight(), bh - arrowGap, arrowMinSize);
        int arrowRightMargin = UiDraw.scale(6);
        int titleRight = bx + bw - arrowSize - arrowRightMargin;
        // While the arrow is pressed and the press has not turned into a drag, the arrow is drawn
        // shifted by 1 scaled px to look pushed in.
        boolean tabHot = pressedTarget == TAB_TOGGLE_TOKEN && !dragged;
        int arrowPress = tabHot ? UiDraw.scale(1) : 0;
        Color header = tmpColor;
        header.set(Color.WHITE);
        header.a = 0.72f;
        // ax and ay mark the arrow's centre; the draw below offsets by half the size.
        int ax = Anchor.alignEdge(arrowSize, 2, titleRight, arrowPress);
        int ay = Anchor.alignEdge(bh, 2, by, arrowPress);
        // The drawn arrow is kept at or under 14 scaled px even when the hit area is larger.
        int arrowDraw = MathUtil.clampSize(4, arrowSize, UiDraw.scale(14));
        boolean expanded = detailsMode;
        LazyTexture arrowImg = ImageManager.getImage(ImageAssets.chevronRightIcon);
        if (arrowImg != null && arrowDraw > 0) {
            batch.setColor(UiDraw.tintColor(header, ImageAssets.chevronRightIcon));
            int half = arrowDraw / 2;
            // The right-pointing chevron is turned 90 degrees when detailsMode is true and -90
            // degrees otherwise, so it flips on each toggle.
            float rotation = expanded ? 90f : -90f;
            arrowImg.ensureLoaded();
            int textureW = arrowImg.width;
            arrowImg.ensureLoaded();
            // Rotation origin (half, half) turns the image about its centre, and the position is
            // offset by half so (ax, ay) stays the visual centre.
            arrowImg.drawRegion(batch, ax - half, ay - half, half, half, arrowDraw, arrowDraw, 1f, 1f, rotation, 0, textureW, arrowImg.height,
                    true);
            // The batch colour is reset so later draws are not tinted.
            batch.setColor(Color.WHITE);
        }

        int padH = UiDraw.scale(10);
        int tx = bx + padH;
        // The title can only run as far as the left edge of the arrow.
        int availW = UiMetrics.availableWidth(8, titleRight, tx, UiDraw.scale(20));
        String title = UiDraw.wrapText(UiDraw.bigFont,
                LanguageManager.get("trade_summary_title"),
                availW);
        int textY = UiDraw.textY(UiDraw.bigFont, by, bh);
        UiDraw.drawTitleText(tx, textY, Color.WHITE, batch, title);

        // Collapsed: nothing below the header is drawn.
        if (detailsMode) return;

        // The empty message is drawn under the header using the lines wrapped in rebuild, with no
        // scissor and no scrolling.
        if (ledger.entries.isEmpty()) {
            int textX = panelX + UiDraw.scale(10);
            int textPad = UiDraw.scale(10);
            int textStartY = panelY + inset + bh + textPad;
            for (int i = 0; i < emptyLines.size(); i++) {
                String line = emptyLines.get(i);
                UiDraw.drawText(textX, textStartY + i * lineHeight(), UiDraw.textColor, batch, line);
            }
            return;
        }
        if (listHeight <= 0) return;

        int listX = panelX + UiDraw.scale(10);
        // Rows give up 8 scaled px on the right for the scroll bar only when there is something to
        // scroll.
        int scrollbarW = maxScroll > 0 ? UiDraw.scale(8) : 0;
        int listW = panelX + panelWidth - UiDraw.scale(10) - scrollbarW - listX;

        // Scissor to the list area, padded while the transition is still running.
        Transition t = transition;
        // While the rise transition runs, the clip is padded by 20 scaled px so moving content is
        // not cut at the list edges.
        int clipPad = (t != null && t.progress() < 1f) ? UiDraw.scale(20) : 0;
        // Flushing first keeps already batched header draws from being clipped by the scissor.
        batch.flush();
        AppSupport.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // GL scissor coordinates start at the bottom-left, so y is flipped: screenHeight 1000,
        // listTop 100, listHeight 300 give 600.
        ParcelZipUtil.setScissor(panelX - clipPad, UiDraw.screenHeight - listTop - listHeight - clipPad,
                panelWidth + clipPad * 2, listHeight + clipPad * 2);
        // The finally block disables the scissor even if a row draw throws, so later HUD drawing
        // is not clipped.
        try {
            // The summary scrolls with the rows and is drawn only while some of it is still below
            // listTop.
            int summaryY = listTop - (int) scrollY;
            if (summaryY + summaryHeight() > listTop) {
                drawSummary(batch, summaryY);
            }
            // Same row origin as rowAt, so what is drawn and what is hit stay in step.
            int dy = listTop + summaryHeight() - (int) scrollY;
            for (int i = 0; i < rows.size(); i++) {
                TradeRow row = rows.get(i);
                int rowYGlobal = dy + row.rowY;
                int rowH = row.rowHeight;
                // Rows fully above or below the list are skipped; partly visible rows are drawn
                // and clipped by the scissor.
                if (rowYGlobal + rowH < listTop || rowYGlobal > listTop + listHeight) continue;
                if (row.rowKind == 0) {
                    drawItemRow(batch, row, listX, rowYGlobal, listW);
                } else {
                    drawTradeRow(batch, row, listX, rowYGlobal, listW);
                }
            }
        } finally {
            // Clipped draws must be submitted before the scissor is turned off, or they would draw
            // unclipped.
            batch.flush();
            AppSupport.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }

        // Scroll bar on the panel's inner edge.
        if (maxScroll <= 0 || listHeight <= 0) return;
        // The bar sits 10 scaled px in from the panel's right edge and is 4 scaled px wide, inside
        // the 8 px reserved for it.
        int scrollbarX = ((panelX + panelWidth) - UiDraw.scale(3)) - UiDraw.scale(7);
        // Example: listHeight 200 and maxScroll 300 give a ratio of 0.4 and an 80 px thumb, never
        // under 20 scaled px.
        float thumbRatio = (float)listHeight / (listHeight + maxScroll);
        int thumbH = Math.max(UiDraw.scale(20), (int)(listHeight * thumbRatio));
        // With scrollY 150 of 300 the thumb sits halfway along the free track: 0.5 × (200 − 80) =
        // 60 px below listTop.
        int thumbY = listTop + (int)((scrollY / maxScroll) * (listHeight - thumbH));
        UiDraw.drawRect(batch, scrollbarX, listTop, UiDraw.scale(4), listHeight, UiDraw.trackColor);
        UiDraw.drawRect(batch, scrollbarX, thumbY, UiDraw.scale(4), thumbH, UiDraw.thumbColor);
    }

    /**
     * Draw one resource row: tinted resource icon, label, the buy/sell amounts and, when only
     * one side is traded, a right-aligned gold value.
     */
    public final void drawItemRow(SpriteBatch batch, TradeRow row, int bx, int by, int bw) {
        int iconPad = UiDraw.scale(6);
        // The icon fits the row less 6 scaled px and is capped at 22 scaled px.
        int iconSz = Math.min(row.rowHeight - iconPad, UiDraw.scale(22));
        // Tint the resource icon with its resource colour.
        batch.setColor(CGSUpgradesMenu.resourceColor(row.iconId));
        LazyTexture img = ImageManager.getImage(row.iconId);
        int iy = Align.alignCenter(row.rowHeight, iconSz, 2, by);
        img.drawAtSize(batch, bx, iy, iconSz, iconSz);
        batch.setColor(Color.WHITE);
        // Gold value right-aligned at the row's right edge, amounts right-aligned left of it.
        int ty = UiDraw.textY(UiDraw.smallFont, by, row.rowHeight);
        // Columns from the right: the gold value ends at unitRight, and amounts end at sellRight,
        // leaving the widest price plus 10 scaled px between; drawTradeRow uses the same math so
        // both row kinds line up.
        int yX = bx + bw;
        int yPad = Math.max(UiDraw.scale(10), Math.round(lineHeight() * 0.8f));
        int unitRight = yX - yPad - UiDraw.scale(6);
        int sellRight = unitRight - maxFooterWidth - UiDraw.scale(10);
        int vX;
        // rebuild sets priceText only when at most one side is traded, so this branch shows one
        // amount plus its gold value.
        if (row.priceText != null) {
            // Whichever side exists is shown, bought amounts in the negative colour and sold
            // amounts in the positive colour.
            String rate = row.buyValue != null ? row.buyValue : row.sellValue;
            // "G" suffix: right-aligned to unitRight.
            UiDraw.drawText(unitRight - measureLayoutWidth(row.priceText), ty, UiDraw.textColor, batch, row.priceText);
            // vX becomes the amount's left edge and bounds the label below.
            vX = sellRight - measureText(rate);
            UiDraw.drawValueText(vX, ty, row.buyValue != null ? UiDraw.negativeColor : UiDraw.positiveColor, batch, rate);
        } else {
            // Both sides traded: sell right-aligned, buy to the left of it.
            int sellR = measureText(row.sellValue);
            int buyR = measureText(row.buyValue);
            int sellX = sellRight - sellR;
            vX = MathUtil.offsetLeft(8, sellX, buyR);
            UiDraw.drawValueText(sellX, ty, UiDraw.positiveColor, batch, row.sellValue);
            UiDraw.drawValueText(vX, ty, UiDraw.negativeColor, batch, row.buyValue);
        }
        int labelX = bx + iconSz + UiDraw.scale(8);
        // The label may use the space between the icon and the leftmost amount.
        int labelW = UiMetrics.availableWidth(8, vX, labelX, UiDraw.scale(20));
        String label = UiDraw.wrapText(UiDraw.bigFont, row.label, labelW);
        UiDraw.drawTitleText(labelX, UiDraw.textY(UiDraw.bigFont, by, row.rowHeight), UiDraw.accentColor, batch, label);
    }

    /** One contract row: counterparty flag, name, signed amount, gold value and, when it can be opened, a chevron. */
    public final void drawTradeRow(SpriteBatch batch, TradeRow row, int bx, int by, int bw) {
        // Only rows whose counterparty resolved to a NationInfo can be opened, and only they get
        // the accent label and the chevron.
        boolean clickable = row.item != null;
        boolean pressedRow = false;
        int highlightX = bx - UiDraw.scale(4);
        int highlightW = UiDraw.scale(8) + bw;
        // The highlight shows only while this row's key is the press target and the press has not
        // become a drag.
        if (clickable && pressedTarget == row.key && !dragged) {
            pressedRow = true;
        }
        // Highlight the row while it is being pressed.
        if (pressedRow) {
            Color accent = tmpColor;
            accent.set(UiDraw.highlightColor);
            accent.a = pressedRow ? 1f : 0f;
            // The highlight spans 4 scaled px past both sides of the row and leaves 1 scaled px
            // free at the top and bottom.
            UiDraw.drawRect(batch, highlightX, UiDraw.scale(1) + by, highlightW, row.rowHeight - UiDraw.scale(2), tmpColor);
        }
        int flagX = UiDraw.scale(12) + bx;
        // The flag keeps a 3:2 shape: its height follows the small line height and its width is
        // 1.5 times that.
        int flagH = MathUtil.clampSize(2, lineHeight(), UiDraw.scale(12));
        int flagW = Math.round(MathUtil.clampSize(2, lineHeight(), UiDraw.scale(12)) * 1.5f);
        int flagY = Align.alignCenter(row.rowHeight, flagH, 2, by);
        Color iconSlotFallback;
        // With a flag found, the generic fallback colour is used; with none, the slot is filled
        // with the counterparty's own colour when it is known.
        if (row.iconId >= 0) {
            iconSlotFallback = UiDraw.fallbackColor;
        } else {
            NationInfo playerObj = row.item;
            iconSlotFallback = (playerObj != null) ? playerObj.color : UiDraw.fallbackColor;
        }
        UiDraw.drawIconSlot(batch, row.iconId, flagX, flagY, flagW, flagH, iconSlotFallback, UiDraw.iconBorderColor, Math.max(1, UiDraw.scale(1)));
        int ty = UiDraw.textY(UiDraw.smallFont, by, row.rowHeight);
        int rightEdge = bx + bw;
        // Same column positions as drawItemRow, so prices and amounts align with the resource rows
        // above.
        int priceRight = rightEdge - Math.max(UiDraw.scale(10), Math.round(lineHeight() * 0.8f)) - UiDraw.scale(6);
        int amountRight = rightEdge - Math.max(UiDraw.scale(10), Math.round(lineHeight() * 0.8f)) - UiDraw.scale(6)
                - maxFooterWidth - UiDraw.scale(10);

        // Right-aligned gold value.
        String price = row.priceText;
        Color pc = UiDraw.textColor;
        UiDraw.drawText(priceRight - measureLayoutWidth(price), ty, pc, batch, price);

        // Right-aligned signed amount: red for purchases, green for sales.
        String amount = row.subText;
        // highlighted is the purchase flag, so bought amounts are shown in the negative colour and
        // sold amounts in the positive colour.
        UiDraw.drawValueText(amountRight - measureText(amount), ty, row.highlighted ? UiDraw.negativeColor : UiDraw.positiveColor, batch, amount);

        int labelX = UiDraw.scale(6) + (flagX + flagW);
        // Labels stop left of the widest amount in the whole list, so every label ends at the same
        // x whatever its own amount's width.
        int labelW = UiMetrics.availableWidth(8, amountRight - maxValueWidth, labelX, UiDraw.scale(20));
        String label = UiDraw.wrapText(UiDraw.smallFont, row.label, labelW);
        UiDraw.drawText(labelX, ty, clickable ? UiDraw.accentColor : pc, batch, label);

        if (clickable) {
            // The chevron is sized from the small line height, 10 scaled px at least, and sits at
            // the row's right edge.
            int ach = MathUtil.scaledSize(lineHeight(), 0.8f, UiDraw.scale(10));
            int acy = Align.alignCenter(row.rowHeight, ach, 2, by);
            batch.setColor(UiDraw.tintColor(UiDraw.thumbColor, ImageAssets.chevronRightIcon));
            ImageManager.getImage(ImageAssets.chevronRightIcon).drawAtSize(batch, rightEdge - ach, acy, ach, ach);
            batch.setColor(Color.WHITE);
        }
    }

    /** Draw the buy/sell totals block that sits above the rows. */
    public final void drawSummary(SpriteBatch batch, int by) {
        int bx = panelX + UiDraw.scale(10);
        // lineW is the inner width the columns and separator span.
        int lineW = UiMetrics.innerWidth(10, 2, panelWidth);
        int summaryY = UiDraw.scale(10) + by;
        // The row is split into two halves; the buy column loses 6 scaled px to keep a gap before
        // the sell column.
        int half = lineW / 2;
        int columnW = half - UiDraw.scale(6); // half the row width minus a small center gap
        // Buy column (left): red value text while anything is bought.
        Color buyColor = ledger.minTime > 0 ? UiDraw.negativeColor : UiDraw.textColor;
        drawPairRow(bx, summaryY, columnW, buyColor, batch, LanguageManager.get("trade_summary_buy"), buyText);
        // Sell column (right): green value text while anything is sold.
        Color sellColor = ledger.maxTime > 0 ? UiDraw.positiveColor : UiDraw.textColor;
        drawPairRow(bx + half, summaryY, lineW - half, sellColor, batch, LanguageManager.get("trade_summary_sell"), sellText);
        // "Per year" caption under both columns.
        int pairH = lineHeight() + UiDraw.scale(2) + bigLineHeight();
        int footerY = MathUtil.addScaled(4, pairH, summaryY);
        String footerLbl = UiDraw.wrapText(UiDraw.smallFont, LanguageManager.get("trade_summary_per_year"), lineW);
        UiDraw.drawText(bx, footerY, UiDraw.textColor, batch, footerLbl);
        // Thin separator under the caption.
        int sepY = MathUtil.addScaled(2, lineHeight(), footerY);
        int sepH = Math.max(1, UiDraw.scale(1));
        UiDraw.drawRect(batch, bx, sepY, lineW, sepH, UiDraw.trackColor);
    }

    // ---------- Rebuild & accessors ----------

    /** Rebuild display rows only when the trade data or the rendered inputs change. */
    public final void rebuild() {
        // Make sure the ledger has been filled at least once.
        if (lastTradesVersion < 0) refreshTrades();
        // The hash mixes both line heights, the panel width and orientation with factor 31, so a
        // font, size or rotation change invalidates the rows.
        int viewportHash = bigLineHeight() * 31;
        viewportHash = (lineHeight() + viewportHash) * 31;
        viewportHash = (panelWidth() + viewportHash) * 31;
        viewportHash = ((UiDraw.isLandscape() ? 1 : 0) + viewportHash) * 31;
        int stateHash = viewportHash;
        // With a platform config present, the scale is synced and the hash shifts by one.
        if (AppSupport.platformConfig != null) {
            UiDraw.syncScale();
            stateHash += 1;
        }
        // No work when the ledger has not been re-tallied since the last rebuild and the viewport
        // is unchanged.
        boolean sameSnapshot = lastTradesVersion == ledger.sampleCount
                && lastStateHash == stateHash;
        if (sameSnapshot) return;

        // All current rows go back to the pool and are reused by obtainRow, so a rebuild reuses
        // objects instead of allocating.
        rowPool.addAll(rows);
        rows.clear();
        // Maxima restart at zero because they are gathered over the new rows only.
        maxValueWidth = 0;
        maxFooterWidth = 0;
        ArrayList<TradeLedger.TradeSummary> entries = ledger.entries;
        int yCursor = 0;
        for (int i = 0; i < entries.size(); i++) {
            TradeLedger.TradeSummary e = entries.get(i);

            // Resource groups are separated by 8 scaled px; the first group starts at 0.
            if (i > 0) yCursor += UiDraw.scale(8);

            TradeRow row = obtainRow();
            row.rowKind = 0;

            int iconId;
            // Any failure of the icon lookup, including a LinkageError, falls back to the generic
            // resource icon so one bad resource does not stop the rebuild.
            try {
                iconId = CGSUpgradesMenu.resourceIconId(e.resource);
            } catch (Exception | LinkageError ignored) {
                iconId = ImageAssets.resourceIcon;
            }
            row.iconId = iconId;
            row.label = DeleteConfirmCallback.labelFor(e.resource);

            // Buy/Sell totals.
            if (e.buyAmount > 0) {
                StringBuilder sb = new StringBuilder("-");
                row.buyValue = MathUtil.formatSigned(e.buyAmount, sb);
            }
            if (e.sellAmount > 0) {
                StringBuilder sb = new StringBuilder("+");
                row.sellValue = MathUtil.formatSigned(e.sellAmount, sb);
            }
            // Only one side traded: show the gold value next to it.
            if (row.buyValue == null || row.sellValue == null) {
                row.priceText = UiDraw.formatGold(e.buyValue + e.sellValue) + " G";
                maxFooterWidth = Math.max(maxFooterWidth, measureLayoutWidth(row.priceText));
                maxValueWidth = Math.max(maxValueWidth, measureText(row.buyValue != null ? row.buyValue : row.sellValue
                ));
            }
            row.rowY = yCursor;
            // Resource rows follow the big font with a 28 scaled px base.
            int rh = MathUtil.maxPadded(10, bigLineHeight(), UiDraw.scale(28));
            row.rowHeight = rh;
            yCursor += rh;
            rows.add(row);

            for (int j = 0; j < e.groups.size(); j++) {
                TradeLedger.TradeGroup g = e.groups.get(j);
                TradeRow ro = obtainRow();
                ro.rowKind = 1;
                ro.highlighted = g.buying;
                String cpName = g.partner;
                NationInfo gp = null;
                MapScreen.Owner ow = owner;
                // The counterparty is resolved by name through the map screen's world; without an
                // owner, world or name it stays null and the row cannot be opened.
                if (ow != null) {
                    WarManager w = ow.screen.world;
                    if (w != null && cpName != null) gp = w.findPlayerByName(cpName);
                }
                ro.item = gp;
                // Unresolved countries still get a readable label from the localized country name.
                ro.label = gp != null ? gp.getDisplayName() : LanguageManager.countryName(g.partner
                );
                NationInfo identity = ro.item;
                int flagIconId;
                // A failed flag lookup leaves -1, and drawTradeRow then fills the slot with a
                // plain colour.
                try {
                    flagIconId = identity != null
                            ? CountryFlagManager.getInstance().findFlagId(identity.tag, identity.color)
                            : -1;
                } catch (Exception | LinkageError ignored) {
                    flagIconId = -1;
                }
                ro.iconId = flagIconId;
                // Purchases read "-amount" and sales "+amount".
                StringBuilder sb = new StringBuilder(g.buying ? "-" : "+");
                ro.subText = MathUtil.formatSigned(g.amount, sb);
                ro.priceText = UiDraw.formatGold(g.value) + " G";
                // Tooltip text; the results are not kept.
                Tooltip.iconTag(row.iconId);
                LanguageManager.format(g.buying ? "trade_summary_tip_buy" : "trade_summary_tip_sell", ro.label,
                        row.label, UiDraw.formatGold(g.amount), UiDraw.formatGold(g.value), String.valueOf(g.count));
                // Contract rows feed the same maxima as resource rows, so both kinds share one
                // column layout.
                maxValueWidth = Math.max(maxValueWidth, measureText(ro.subText));
                maxFooterWidth = Math.max(maxFooterWidth, measureLayoutWidth(ro.priceText));
                ro.rowY = yCursor;
                int baseHeight;
                // Contract rows use a 36 scaled px base with a platform config and 24 without,
                // each also bounded by the small line height.
                if (AppSupport.platformConfig != null) {
                    UiDraw.syncScale();
                    baseHeight = 36;
                } else {
                    baseHeight = 24;
                }
                ro.rowHeight = MathUtil.maxPadded(10, lineHeight(), UiDraw.scale(baseHeight));
                yCursor += ro.rowHeight;
                rows.add(ro);
            }
        }
        // Total row height; layout adds the summary height and uses it for panel height and
        // maxScroll.
        contentHeight = yCursor;
        headerText = Tooltip.iconTag(ImageAssets.paymentsIcon) + LanguageManager.get("trade_summary_tip_header");
        // Example: minTime 1500 gives "-" + formatGold(1500) + " G"; a zero total shows "0 G" with
        // no sign.
        buyText = ledger.minTime > 0 ? "-" + UiDraw.formatGold(ledger.minTime) + " G" : "0 G";
        sellText = ledger.maxTime > 0 ? "+" + UiDraw.formatGold(ledger.maxTime) + " G" : "0 G";
        // Wrap the empty-state message to the panel's inner width.
        String emptyText = LanguageManager.get("trade_summary_empty");
        // The wrap width comes from panelWidth(), not the field, so it is right even before layout
        // has run.
        int wrapW = UiMetrics.innerWidth(10, 2, panelWidth());
        emptyLines.clear();
        if (emptyText != null && !emptyText.isEmpty() && UiDraw.smallFont != null && wrapW > 0) {
            final int len = emptyText.length();
            int start = 0;
            // Greedy word wrap: each line grows one character at a time until the measured width
            // exceeds wrapW.
            while (start < len) {
                // Skip leading spaces on the next line.
                while (start < len && emptyText.charAt(start) == ' ') start++;
                if (start >= len) break;
                // end starts one past start and lastFit is set to it, so every line takes at least
                // one character even if that character alone is too wide; this keeps the loop
                // moving.
                int end = start + 1;
                int lastFit = end; // longest prefix end that still fits
                int lastWordEnd = -1; // last position where a space ends a valid word
                while (end <= len) {
                    GlyphLayout layout = UiDraw.glyphLayout;
                    layout.setText(UiDraw.smallFont, emptyText.substring(start, end));
                    if (layout.width > wrapW) break;
                    // Record the last position that ends at a space (word boundary).
                    if (end < len && emptyText.charAt(end) == ' ') lastWordEnd = end;
                    lastFit = end++;
                }
                // The whole remainder fit, so it becomes the last line.
                if (lastFit >= len) {
                    // The rest fits on one line.
                    emptyLines.add(emptyText.substring(start));
                    break;
                }
                // Break at the last complete word if one exists, otherwise at the last fitting char.
                int breakAt = lastWordEnd > start ? lastWordEnd : lastFit;
                emptyLines.add(emptyText.substring(start, breakAt));
                start = breakAt;
            }
        } else if (emptyText != null && !emptyText.isEmpty()) {
            // No font or zero-width wrap: keep the message as one line.
            emptyLines.add(emptyText);
        }
        // The snapshot is recorded last, so a rebuild that throws part-way is retried on the next
        // call.
        lastTradesVersion = ledger.sampleCount;
        lastStateHash = stateHash;
        idleTime = 0f;
    }

    /** Reset and return a pre-allocated row from the pool. */
    public final TradeRow obtainRow() {
        TradeRow r;
        // Rows are popped from the end of the pool, which avoids shifting the list.
        if (rowPool.isEmpty()) {
            r = new TradeRow();
        } else {
            r = rowPool.remove(rowPool.size() - 1);
        }
        // Reset object state before use.
        r.rowKind = 0;
        r.iconId = -1;
        r.label = "";
        r.subText = null;
        r.priceText = null;
        r.sellValue= null;
        r.buyValue=null;r.
        highlighted= false;
        r.item = null;
        r.rowHeight = 0;
        r.rowY = 0;
        return r;
    }

    // ---------- Hit-testing ----------

    public final boolean isInHeaderButton(int mx, int my) {
        int inset = UiDraw.scale(HEADER_GAP);
        // The header band covers the top inset and the button, but not the inset below it.
        return mx >= panelX && mx <= panelX + panelWidth && my >= panelY && my <= panelY + inset
            + buttonHeight();
    }

    public final boolean isInListArea(int mx, int my) {
        // No list area while collapsed or empty, so no row is hit and no scroll starts.
        if (listHeight <= 0) return false;
        return mx >= panelX && mx <= panelX + panelWidth
            && my >= listTop && my <= listTop + listHeight;
    }

    /** Contract row under (mx, my), or null. */
    public final TradeRow rowAt(int mx, int my) {
        if (!isInListArea(mx, my)) return null;
        // Same origin as in drawContent, so the row hit matches the row drawn under the pointer.
        int dy = listTop + summaryHeight() - (int) scrollY;
        for (int i = 0; i < rows.size(); i++) {
            TradeRow row = rows.get(i);
            // Only contract rows are hot.
            if (row.rowKind != 1) continue;
            int y1 = dy + row.rowY;
            // The bottom edge is exclusive, so a point on a shared boundary hits only the lower
            // row.
            if (my >= y1 && my < y1 + row.rowHeight) return row;
        }
        return null;
    }

    public final boolean isInPanel(int mx, int my) {
        // Edges are inclusive, one pixel wider than the drawn area.
        return mx >= panelX && mx <= panelX + panelWidth
            && my >= panelY && my <= panelY + panelHeight;
    }

    public final boolean isDragBeyondThreshold(int mx, int my) {
        // Without a recorded press start, movement never counts as a drag.
        if (dragStartX < 0) return false;
        int dx = mx - dragStartX;
        int dy = my - dragStartY;
        int thr = UiDraw.scale(10);
        // Squared distances avoid a square root: with a threshold of 10, dx 6 and dy 8 give 100,
        // which is not above 100, so the gesture is still a tap.
        return dx * dx + dy * dy > thr * thr;
    }

    /** Whether a visible panel registered after this one currently blocks input. */
    public final boolean isOtherPanelActive() {
        TouchRouter router = UiDraw.touchRouter;
        if (router != null) {
            ArrayList<Panel> panels = router.layers;
            if (panels != null) {
                boolean seenSelf = false;
                // Only panels after this one in the router's list count, and only when they are
                // visible and blocking input.
                for (int i = 0; i < panels.size(); i++) {
                    Panel panel = panels.get(i);
                    if (panel == this) {
                        seenSelf = true;
                    } else if (seenSelf && panel != null && panel.visible && panel.blocksInput()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------- Content height helpers ----------

    /** Height of the summary block above the rows, shared by the hit test and the draw. */
    public static int summaryHeight() {
        // The sum mirrors drawSummary's layout: top pad, caption and value pair, gap, caption line
        // with its spacing, then 5 scaled px under the separator.
        int sum = 0;
        sum += UiDraw.scale(10);
        sum += lineHeight() + UiDraw.scale(2) + bigLineHeight();
        sum += UiDraw.scale(4);
        sum = MathUtil.addScaled(2, lineHeight(), sum);
        sum += UiDraw.scale(5);
        return sum;
    }

    // ---------- Scroll ----------

    @Override
    public final boolean onScroll(float amountY) {
        // layout runs first so maxScroll matches the current content before the scroll is applied.
        if (!visible || activeGame() == null || isOtherPanelActive()) return false;
        layout();
        if (!isInPanel(Budget.volatileCounterI, Budget.volatileCounterJ)) return false;
        // Scrolling is applied only when there is content to scroll, but the event is still
        // consumed whenever the pointer is over the panel.
        if (maxScroll > 0f) {
            // Each scroll unit moves 60 px, clamped between 0 and maxScroll.
            scrollY = MathUtil.scrollBy(amountY, 60f, scrollY, maxScroll, 0f);
        }
        return true;
    }

    // ---------- Drag ----------

    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!visible || !pressed) return false;
        clearPress();

        // Once the finger moves past the threshold, the press target is dropped so the release
        // neither toggles nor opens anything.
        if (isDragBeyondThreshold(screenX, screenY)) {
            dragged = true;
            pressedTarget = null;
        }

        // Vertical scroll while dragging.
        if (scrolling) {
            // Moving the finger up scrolls the content down: lastDragY 300 and screenY 280 add 20
            // to scrollY.
            scrollY += lastDragY - screenY;
            scrollY = Math.max(0, Math.min(maxScroll, scrollY));
            lastDragY = screenY;
        }
        return true;
    }

    // ---------- Touch ----------

    @Override
    public final boolean pressAt(int screenX, int screenY) {
        // Press state is cleared first so a press outside the panel leaves no stale target behind.
        pressed = false;
        dragged = false;
        scrolling = false;
        pressedTarget = null;
        if (!visible || activeGame() == null || isOtherPanelActive()) return false;
        // Rows and geometry are refreshed before hit testing so the press matches what was just
        // drawn.
        rebuild();
        layout();

        int mx = screenX;
        int my = screenY;
        if (!isInPanel(mx, my)) return false;

        pressed = true;
        dragStartX = mx;
        dragStartY = my;

        // The header takes priority; a press there never starts a scroll.
        if (isInHeaderButton(mx, my)) {
            pressedTarget = TAB_TOGGLE_TOKEN;
            return true;
        }
        TradeRow row = rowAt(mx, my);
        // Only rows that can be opened become press targets.
        if (row != null && row.item != null) pressedTarget = row.key;
        // A press in the list starts a scroll when there is something to scroll.
        if (isInListArea(mx, my) && maxScroll > 0) {
            scrolling = true;
            lastDragY = my;
        }
        return true;
    }

    @Override
    public final boolean onTouchUp(int screenX, int screenY) {
        boolean wasPressed = pressed;
        int mx = screenX;
        int my = screenY;
        // Movement past the threshold counts as a drag even when no drag event arrived between
        // press and release.
        boolean wasDragged = dragged || isDragBeyondThreshold(mx, my);
        Object pt = pressedTarget;

        // All press state is cleared before any early return, so the next gesture starts clean.
        pressed = false;
        dragged = false;
        scrolling = false;
        pressedTarget = null;
        dragStartY = -1;
        dragStartX = -1;
        if (!wasPressed || !visible) return false;
        layout();

        // Drags perform no action and are consumed only when released inside the panel.
        if (wasDragged) return isInPanel(mx, my);
        // The toggle fires only when the release is still on the header; scroll goes back to the
        // top because the content height changes.
        if (pt == TAB_TOGGLE_TOKEN && isInHeaderButton(mx, my)) {
            detailsMode = !detailsMode;
            scrollY = 0;
            SoundManager.SoundEffect clickSound = SoundManager.SoundEffect.TAB_SWITCH;
            // Sounds play only when both the platform config and the audio handler exist.
            if (AppSupport.platformConfig != null && AppSupport.audioHandler != null) {
                SoundManager.instance().play(clickSound);
            }
            return true;
        }

        // A contract row with a known counterparty opens that country.
        TradeRow row = rowAt(mx, my);
        // Press and release must land on the same row: its key must equal the press target
        // recorded in pressAt.
        if (row != null && row.key == pt && row.item != null && owner != null) {
            SoundManager.SoundEffect sound = SoundManager.SoundEffect.SELECT;
            if (AppSupport.platformConfig != null && AppSupport.audioHandler != null) {
                SoundManager.instance().play(sound);
            }
            MapScreen.Owner ow = owner;
            NationInfo target = row.item;
            MapScreen s = ow.screen;
            // The counterparty is handed to the map screen's conference panel, which is then
            // shown; nothing happens if that panel is missing.
            DeleteConfirmCallback pan = s.conferencePanel;
            if (pan != null && target != null) {
                pan.onSelect(target);
                s.conferencePanel.setVisible(true);
            }
            return true;
        }
        return isInPanel(mx, my);
    }

    // ---------- HUD plumbing ----------

    @Override
    public final boolean containsPoint(int mx, int my) {
        if (!visible || activeGame() == null || isOtherPanelActive()) return false;
        // rebuild and layout run so the answer reflects the current size, since the panel height
        // follows its content.
        rebuild();
        layout();
        return isInPanel(mx, my);
    }

    @Override
    public final void updateAnimation(float delta) {
        super.updateAnimation(delta);
        // While hidden, leftover scroll velocity is dropped and no refreshing is done.
        if (!visible) {
            scrollVelocity = 0f;
            return;
        }

        // Long frames are capped at 0.1 s so the timers and damping do not jump.
        delta = Math.min(delta, 0.1f);
        isOtherPanelActive();
        // The trades are re-tallied every half second, and at once while the ledger has never been
        // filled.
        if ((refreshTimer -= delta) <= 0f || lastTradesVersion < 0) {
            refreshTimer = 0.5f;
            refreshTrades();
        }

        // After 5 seconds without a rebuild, force the next one.
        idleTime += delta;

        // After five seconds without a rebuild, the stored hash is zeroed so the next rebuild runs
        // again, unless the fresh hash is itself zero.
        if (idleTime >= 5f) {
            lastStateHash = 0;
        }

        // Decay the leftover scroll velocity.
        scrollVelocity = FadeEffect.damp(scrollVelocity, 0, 0.018f, delta);
    }

    /** Re-tally the live trade contracts into {@link #ledger} when they have changed. */
    public final void refreshTrades() {
        ru.nortarex.david.cgs.game.GameState g = ru.nortarex.david.cgs.game.GameState.current;
        TradeLedger l = ledger;
        ru.nortarex.david.cgs.game.CountryState player = activeGame();
        ConcurrentHashMap<?, ru.nortarex.david.cgs.game.CountryState> counterparties = g != null
                ? g.countryMap : null;
        // Without a player, the ledger is emptied once; sampleCount moves only when there was
        // something to clear or no data yet, so rows are not rebuilt on every tick.
        if (player == null) {
            if (!l.hasData || !l.entries.isEmpty()) {
                l.entries.clear();
                l.maxTime = 0;
                l.minTime = 0;
                l.hasData = true;
                l.totalValue = 0;
                l.sampleCount++;
            }
            return;
        }
        long h;
        ArrayList<TradeLedger.TradeSummary> fresh;
        long[] totals;
        try {
            // The contract hash is stored in ledger.totalValue; an unchanged hash skips the whole
            // tally.
            h = TradeLedger.tradeStateHash(player, counterparties);
            if (l.hasData && h == l.totalValue) return;
            fresh = new ArrayList<>();
            // Indices 0 and 1 become ledger.minTime and ledger.maxTime below.
            totals = new long[3];
            // The player's own contracts are tallied with null for the last two arguments; each
            // other country's contracts are tallied with the player's name and that country's
            // name.
            TradeLedger.accumulateTrades(fresh, totals, player.tradeContracts, null, null);
            if (counterparties != null) {
                String pn = player.getName();
                for (ru.nortarex.david.cgs.game.CountryState es : counterparties.values()) {
                    if (es == null || es == player) continue;
                    List<ru.nortarex.david.cgs.game.CountryState.TradeContract> mine = es.tradeContracts;
                    if (mine == null || mine.isEmpty()) continue;
                    TradeLedger.accumulateTrades(fresh, totals, es.tradeContracts, pn, es.getName());
                }
            }
        } catch (RuntimeException broken) {
            return;
        }

        // Summaries are sorted, and then each summary's deals, so the display order stays stable
        // between rebuilds.
        Collections.sort(fresh, TradeLedger.summaryOrder);
        for (int i = 0; i < fresh.size(); i++) {
            Collections.sort(fresh.get(i).groups, TradeLedger.groupOrder);
        }

        // The ledger is replaced only after a full successful tally, so it never holds a partial
        // result.
        l.entries.clear();
        l.entries.addAll(fresh);
        l.minTime = totals[0];
        l.maxTime = totals[1];
        l.totalValue = h;
        l.hasData = true;
        // Bumping sampleCount is what tells rebuild that the rows are out of date.
        l.sampleCount++;
    }
}
