/*
 * Draws parts of a diplomacy HUD panel and supplies screen rectangles for tutorial highlights.
 * drawFocusBlock paints the focus block: a header with the diplomacy-point count, two focus slot
 * boxes and a footer line. While drawing, it records its geometry in public int fields and sets
 * tooltipText for whatever the pointer is over. getTutorialRect turns a tutorial key into a
 * rectangle, using either a button's current bounds or row and card positions held in fields.
 * Those position fields start at 0, and the lookups treat 0 as not laid out yet, so layout has to
 * run before a lookup returns a row or card area.
 */
package app.ui;

import app.core.TextFormat;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor.Widgets.ClickListener;
import app.editor.Widgets.DragHandler;
import app.editor.Widgets.InputHandler;
import app.geom.Rect;
import app.math.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;

/**
 * Panel state shared by drawing and tutorial lookups: the shown country, laid-out coordinates kept
 * as public ints, hover tooltip text and the action buttons; panelX, visible and getPanelWidth
 * come from HudBase.
 */
public final class DiplomacyPanel3 extends HudBase {
    public static final Color ACTIVE_COLOR = UiDraw.TEXT_PRIMARY;
    public static final Color neutralColor = UiDraw.TEXT_MUTED;
    public static final Color colorBronze = UiDraw.themeColor("8c661aff", "d9a633ff");
    public static final Color BORDER_COLOR = UiDraw.BORDER;
    public static final Color SAPPHIRE = UiDraw.themeColor("1e3a8aff", "7ba3dcff");
    public CountryState country;
    public int cityCount;
    public InputHandler inputHandler;
    public String statusText;
    public int dragStartX = Integer.MIN_VALUE;
    public int dragStartY = Integer.MIN_VALUE;
    public int scrollIndex = 0;
    public String caption = null;
    public boolean compact = false;
    public float fadeAlpha = -1.0F;
    public int listMarginX = 20;
    public int listMarginY = 20;
    public int cardsTopY = 0;
    public int militaryCardY = 0;
    public final ArrayList<int[]> hitRects = new ArrayList<>();
    public int subTab = 0;
    public int tabRowY = 0;
    public int managementTabX = 0;
    public int armyTabX = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    public int pointsRowY = 0;
    public int workersRowY = 0;
    public int exhaustionRowY = 0;
    public int wellbeingRowY = 0;
    public int contentHeight = 0;
    public int pointsRowHeight = 0;
    public int rowX = 0;
    public int rowWidth = 0;
    public int armyOffset = 0;
    public int blockX = 0;
    public int blockY = 0;
    public int blockW = 0;
    public int slotY = 0;
    public int deathCount = 0;
    public int lastPanelStamp = 0;
    /**
     * Two slots, one per focus slot; drawFocusBlock stores each slot box's left x here on every
     * draw.
     */
    public final int[] pendingCost = new int[2];
    /**
     * drawFocusBlock only assigns this when something is hovered and never clears it, so a value
     * from an earlier hover stays until other code resets it.
     */
    public String tooltipText = null;
    public float scrollOffset = 0.0F;
    public String tooltipText2 = null;
    public Color accentColor = UiDraw.ACCENT;
    public final ClickListener clickListener;
    public final DragHandler dragHandler;
    public final TextButton declareWarButton;
    public final TextButton ultimatumButton;
    public final TextButton financeButton;
    public final TextButton relationsButton;
    public final TextButton tradeButton;
    public final TextButton allianceButton;
    public final TextButton peaceButton;
    public final TextButton espionageButton;
    public final TextButton intelButton;
    public final TextButton embassyButton;
    public final TextButton guaranteeButton;
    public final TextButton closeButton;
    public final TextButton budgetButton;

    /** Screen area of the element a tutorial step with the given key points at, or null if it is not shown. */
    public final Rect getTutorialRect(String key) {
        // Buttons are read as BaseActor so that their public x, y, width, height and visible
        // fields can be used directly; each button case returns current bounds only when the
        // button exists and is visible, otherwise it breaks to the final null.
        BaseActor espionage = this.espionageButton;
        BaseActor finance = financeButton;
        BaseActor budget = budgetButton;
        BaseActor declareWar = declareWarButton;
        BaseActor intel = intelButton;
        BaseActor ultimatum = ultimatumButton;
        // Height factor for the exhaustion row while the shown country has a pending land
        // integration; for example, a rowHeight() of 30 becomes a 60-pixel rectangle.
        int landMultiplier = 2;
        // A hidden panel answers null for every key, even when fields still hold positions from an
        // earlier draw.
        if (!visible) {
            return null;
        }
        switch (key) {
            // Both espionage keys point at the same button, so the waiting step and the action
            // step highlight the same area.
            case "dip_espionage_wait":
            case "dip_espionage":
                if (espionage != null && espionage.visible) {
                    float left = espionage.x;
                    float top = espionage.y;
                    float width = espionage.width;
                    float height = espionage.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_finance":
                if (finance != null && finance.visible) {
                    float left = finance.x;
                    float top = finance.y;
                    float width = finance.width;
                    float height = finance.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_exhaustion":
            case "dip_rev_risk":
                // The row position stays 0 until layout sets it; the > 0 test keeps a lookup from
                // returning a rectangle at the panel top before the row exists.
                if (this.exhaustionRowY > 0) {
                    float left = rowX;
                    float top = this.exhaustionRowY;
                    float width = rowWidth;
                    CountryState shown = this.country;
                    int height = rowHeight();
                    // the row is twice as tall while a land integration is pending
                    int multiplier = shown == null || !shown.hasPendingLandIntegration() ? 1 : landMultiplier;
                    return new Rect(left, top, width, height * multiplier);
                }
                break;
            case "dip_tab_army":
                {
                    CountryState shown = this.country;
                    // Tabs count as present only when the shown country is the player's own, which
                    // is checked by comparing names, and once the tab row has a positive y.
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && tabRowY > 0) {
                        float left = this.armyTabX;
                        float top = tabRowY;
                        float width = tabWidth;
                        float height = tabHeight;
                        return new Rect(left, top, width, height);
                    }
                    break;
                }
            case "dip_budget":
                if (budget != null && budget.visible) {
                    float left = budget.x;
                    float top = budget.y;
                    float width = budget.width;
                    float height = budget.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_cons":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && cardsTopY > 0) {
                        // Management cards form a column inset dp(32) from both panel sides, each
                        // dp(56) tall, with dp(16) gaps: tax first at cardsTopY, then cons,
                        // social, science and military spending. If dp returns its argument
                        // unchanged, they start at cardsTopY + 0, 72, 144, 216 and 288.
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        int step = UiDraw.dp(16) + cardH;
                        // cons is the second card, one step of gap plus card height below
                        // cardsTopY.
                        float top = cardsTopY + step;
                        float height = UiDraw.dp(56);
                        return new Rect(cardX, top, cardW, height);
                    }
                    break;
                }
            case "dip_wellbeing":
                if (wellbeingRowY > 0) {
                    float left = rowX;
                    float top = wellbeingRowY;
                    float width = rowWidth;
                    // Unlike the points and workers rows, the wellbeing height comes from
                    // wellbeingHeight() and not from pointsRowHeight.
                    float height = wellbeingHeight();
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_points":
                if (pointsRowY > 0) {
                    float left = rowX;
                    float top = pointsRowY;
                    float width = rowWidth;
                    int lineHeight = pointsRowHeight;
                    // Points and workers rows share one height, pointsRowHeight plus dp(8) of
                    // padding; for example, a 20-pixel line gives a 28-pixel rectangle.
                    float height = UiDraw.dp(8) + lineHeight;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_social":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // social is the third card, two steps down.
                        float top = (UiDraw.dp(16) + cardH) * 2 + cardsTopY;
                        float height = UiDraw.dp(56);
                        return new Rect(cardX, top, cardW, height);
                    }
                    break;
                }
            case "dip_workers":
                if (this.workersRowY > 0) {
                    float left = rowX;
                    float top = this.workersRowY;
                    float width = rowWidth;
                    int lineHeight = pointsRowHeight;
                    float height = UiDraw.dp(8) + lineHeight;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_science":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // science is the fourth card, three steps down.
                        float top = (UiDraw.dp(16) + cardH) * 3 + cardsTopY;
                        float height = UiDraw.dp(56);
                        return new Rect(cardX, top, cardW, height);
                    }
                    break;
                }
            case "dip_mil_spending":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName())) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int tab = this.subTab;
                        // On sub tab 0 the military spending card is the fifth management card,
                        // four steps down. On sub tab 1 its y comes from militaryCardY, and any
                        // other tab value gives null.
                        if (tab == 0 && cardsTopY > 0) {
                            int cardH = UiDraw.dp(56);
                            float top = (UiDraw.dp(16) + cardH) * 4 + cardsTopY;
                            float height = UiDraw.dp(56);
                            return new Rect(cardX, top, cardW, height);
                        }
                        if (tab == 1 && militaryCardY > 0) {
                            float top = militaryCardY;
                            float height = UiDraw.dp(56);
                            return new Rect(cardX, top, cardW, height);
                        }
                    }
                    break;
                }
            // Justifying and declaring war both highlight the declare-war button.
            case "dip_justify_war":
            case "dip_declare_war":
                if (declareWar != null && declareWar.visible) {
                    float left = declareWar.x;
                    float top = declareWar.y;
                    float width = declareWar.width;
                    float height = declareWar.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_intel":
                if (intel != null && intel.visible) {
                    float left = intel.x;
                    float top = intel.y;
                    float width = intel.width;
                    float height = intel.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_tax":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // tax is the first card and sits exactly at cardsTopY.
                        float top = cardsTopY;
                        return new Rect(cardX, top, cardW, cardH);
                    }
                    break;
                }
            case "dip_ultimatum":
                if (ultimatum != null && ultimatum.visible) {
                    float left = ultimatum.x;
                    float top = ultimatum.y;
                    float width = ultimatum.width;
                    float height = ultimatum.height;
                    return new Rect(left, top, width, height);
                }
                break;
            case "dip_tab_management":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && tabRowY > 0) {
                        float left = managementTabX;
                        float top = tabRowY;
                        float width = tabWidth;
                        float height = tabHeight;
                        return new Rect(left, top, width, height);
                    }
                    break;
                }
            case "dip_spending":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().player.getName()) && this.subTab == 0
                            && cardsTopY > 0) {
                        // Unlike the single-card cases, this one also requires sub tab 0.
                        int pad = UiDraw.dp(32);
                        int cardH = UiDraw.dp(56);
                        int step = UiDraw.dp(16) + cardH;
                        float left = panelX + pad;
                        float top = cardsTopY + step;
                        float width = getPanelWidth() - pad * 2;
                        // One rectangle covers the four cards from cons through military spending.
                        // If dp is the identity, top is cardsTopY + 72 and height is 56 + 216 =
                        // 272, which ends at cardsTopY + 344, the bottom of the fifth card.
                        float height = UiDraw.dp(56) + step * 3;
                        return new Rect(left, top, width, height);
                    }
                    break;
                }
            default:
                break;
        }
        // Unknown keys, and known keys whose element is absent, hidden or not laid out, all end
        // here.
        return null;
    }

    /**
     * Draws a divider dp(2) below y in compact layout, or dp(8) below it otherwise. cityCount gets
     * a y just below the divider's centre line, and the return value is y plus getRowHeight, where
     * the next row starts. The top offset and the returned row height both depend on the compact
     * flag, so callers must pass the same flag they use for layout.
     */
    public final int drawHeader(k_2 batch, int x, int y, int width, boolean useCompactLayout) {
        int cellCenterY = (useCompactLayout ? UiDraw.dp(2) : UiDraw.dp(8)) + y;
        UiDraw.drawDivider(batch, x, cellCenterY, width);
        int lineY1 = UiDraw.separatorHeight() / 2 + cellCenterY;
        // Half the separator height finds its centre, and Math.max(1, dp(2)) / 2 adds at most a
        // pixel more; for example, dp(2) = 2 adds 1, while a result of 1 adds 0 after integer
        // division.
        cityCount = Math.max(1, UiDraw.dp(2)) / 2 + lineY1;
        return getRowHeight(useCompactLayout) + y;
    }

    public final int drawFocusBlock(k_2 batch, int x, int y, int w, CountryState country,
            int px, int py) {
        boolean compactLayout = isLowInfluence();
        // isLowInfluence chooses the compact variant, which takes getSectionHeight for the whole
        // block instead of randomOffsetSum. The same flag later shrinks the slot boxes and turns
        // their contents into one line.
        int blockH = compactLayout ? getSectionHeight() : randomOffsetSum();
        // The block's height and position are kept in fields after each draw; slotY, deathCount,
        // lastPanelStamp and pendingCost below get the slot geometry the same way.
        armyOffset = blockH;
        blockX = x;
        blockY = y;
        blockW = w;
        // Hover tests here use inclusive bounds on all four edges, so a pointer exactly on the
        // right or bottom edge still counts as inside.
        boolean fhov = px >= x && px <= x + w && py >= y && py <= y + blockH;
        Color panelColor = UiDraw.PANEL_COLOR;
        Color border = BORDER_COLOR;
        Color bronze = colorBronze;
        Color frame = fhov ? bronze : border;
        // Hovering swaps the frame to colorBronze and thickens it from dp(1) to dp(2).
        UiDraw.drawFramedRect(batch, x, y, w, blockH, panelColor, frame, fhov ? UiDraw.dp(2) : UiDraw.dp(1));
        int pad = UiDraw.dp(10);
        int ix = x + pad;
        int iw = w - pad * 2;
        int hy = UiDraw.dp(8) + y;
        int headerH = getCellHeight();
        String pts = LanguageManager.format("focus_points", UiDraw.formatNumber(country.getDiplomacyPoints()));
        int phSz = UiDraw.dp(13);
        int ptsW;
        int ptsH;
        // Without a bold font the points text measures 0 by 0, so the header reserves only the
        // icon's width and the text is centred as if it had no height.
        if (UiDraw.boldFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.boldFont, pts);
            ptsW = UiDraw.textWidth(UiDraw.boldFont, pts);
            ptsH = (int) layout.height;
        } else {
            ptsW = 0;
            ptsH = 0;
        }
        // iconBlock is the width kept at the right edge for the handshake icon and the points
        // text; the title label gets the rest of the inner width, reduced by hdrTextW's inset.
        int iconBlock = MathUtil.spanWidth(4, phSz, ptsW);
        int rightEdge = ix + iw;
        int rightAx = rightEdge - iconBlock;
        int hdrTextW = MathUtil.insetWidth(10, iw - iconBlock, UiDraw.dp(40));
        String title = LanguageManager.translate("focus_block_title");
        drawIconLabel(ix, hy, hdrTextW, ImageAssets.accountBalanceIcon, batch, title);
        // The icon and the points text are both vertically centred on the middle of the title line
        // that starts at hy.
        int ptsBaseline = getTitleLineHeight() / 2 + hy;
        batch.H(SAPPHIRE);
        // Any exception while fetching or drawing the handshake icon is swallowed, so a missing
        // image skips the icon and the rest of the block still draws.
        try {
            ImageManager.getImage(ImageAssets.handshakeIcon).draw(batch, rightAx, ptsBaseline - phSz / 2, phSz, phSz);
        } catch (Exception ignored) {
        }
        batch.H(Color.WHITE);
        // Points text starts dp(4) to the right of the icon.
        int ptsTextX = UiDraw.dp(4) + (rightAx + phSz);
        int ptsTextY = ptsBaseline - ptsH / 2;
        Color active = ACTIVE_COLOR;
        UiDraw.drawTextAt(ptsTextX, ptsTextY, active, batch, pts);
        // The points tooltip area spans from the icon's left edge to the block's inner right edge,
        // at header height; a slot hover assigned later in the same draw would replace it.
        boolean phov = px >= rightAx && px <= rightEdge && py >= hy && py <= hy + headerH;
        if (phov) {
            tooltipText = LanguageManager.translate("focus_points_tt");
        }
        int ladderGap = UiDraw.dp(8);
        // Two equal columns share the inner width minus one gap, and integer division drops any
        // odd pixel; for example, iw = 301 and a gap of 8 give (301 - 8) / 2 = 146 per box.
        int ladderW = (iw - ladderGap) / 2;
        int ladderH;
        if (compactLayout) {
            int bodyH = getBodyLineHeight() + UiDraw.dp(6);
            // In compact layout a box is one body line tall plus dp(12) of padding in total.
            ladderH = UiDraw.dp(6) + bodyH;
        } else {
            ladderH = randomOffsetSumB();
        }
        int courseTop = hy + headerH + UiDraw.dp(4);
        slotY = courseTop;
        deathCount = ladderH;
        lastPanelStamp = ladderW;
        boolean boxesHovered = false;
        Color neutral = neutralColor;
        // Exactly two focus slots are drawn, indices 0 and 1. boxesHovered collects whether either
        // one is under the pointer, so the block-wide tooltip can yield to it.
        for (int s = 0; s < 2; s++) {
            int bx = MathUtil.columnX(ladderW, ladderGap, s, ix);
            pendingCost[s] = bx;
            // The slot's track comes from InstitutionRules, and isValidTrack decides whether the
            // box draws as occupied or as an empty placeholder.
            int track = InstitutionRules.getFocusSlot(s, country);
            boolean occupied = InstitutionRules.isValidTrack(track);
            boolean hov = px >= bx && px <= bx + ladderW && py >= courseTop && py <= courseTop + ladderH;
            boxesHovered |= hov;
            Color tcol = Colors.paletteColor(track);
            Color fill = hov ? UiDraw.HOVER_COLOR : UiDraw.CELL_COLOR;
            // Occupied boxes are framed in their track's palette colour, empty ones in the plain
            // border colour.
            UiDraw.drawFramedRect(batch, bx, courseTop, ladderW, ladderH, fill, occupied ? tcol : border, UiDraw.dp(1));
            int tx = UiDraw.dp(8) + bx;
            int tw = MathUtil.insetWidth(16, ladderW, UiDraw.dp(10));
            // An empty slot shows one fitted line in compact layout. In full layout it shows a
            // numbered slot label (s + 1, so 1 or 2) above a "+ " prompt truncated with an
            // ellipsis.
            if (!occupied) {
                if (compactLayout) {
                    String et = fitText(tw, LanguageManager.translate("focus_slot_empty"), false);
                    UiDraw.drawSmallText(tx, UiDraw.centerBaseline(UiDraw.smallFont, courseTop, ladderH), Colors.PALETTE_10, batch, et);
                } else {
                    int titleH = getTitleLineHeight();
                    int titleGap = UiDraw.dp(3) + titleH;
                    // The label and prompt are treated as one block of title line, dp(3) gap and
                    // small line, and that block is centred in the box height.
                    int summaryBaseline = LayoutMath.centerOffset(ladderH - (getSmallLineHeight() + titleGap), 2.0F, courseTop);
                    UiDraw.drawText(tx, summaryBaseline, neutral, batch,
                            fitText(tw, LanguageManager.format("course_slot_label", s + 1), true));
                    String choose = UiDraw.truncate(UiDraw.smallFont, LayoutMath.appendTranslated("focus_slot_choose", new StringBuilder("+ ")), tw,
                            "\u2026");
                    int chooseY = getTitleLineHeight() + summaryBaseline;
                    UiDraw.drawSmallTextAt(tx, UiDraw.dp(3) + chooseY, Colors.PALETTE_10, batch, choose);
                }
                if (hov) {
                    tooltipText = LanguageManager.translate("focus_hint_empty");
                }
            } else {
                // A dp(3) stripe in the track colour marks the left edge of an occupied slot.
                UiDraw.fillRect(batch, bx, courseTop, UiDraw.dp(3), ladderH, tcol);
                int spendable = InstitutionRules.pointsAvailable(track, country);
                int activeNodes = InstitutionRules.countSpentNodes(track, country);
                // The badge shows spendable points as a signed value when any are ready; otherwise
                // it shows how many nodes are already spent.
                String cost = spendable > 0 ? TextFormat.signed(spendable, "+") : String.valueOf(activeNodes);
                // Badge background follows that same priority: PALETTE_10 for ready points, then
                // the track colour for spent nodes, then the panel colour. The text goes neutral
                // only when both counts are zero or less.
                Color costBg = spendable > 0 ? Colors.PALETTE_10 : activeNodes > 0 ? tcol : UiDraw.PANEL_COLOR;
                Color costFg = spendable <= 0 && activeNodes <= 0 ? neutral : Colors.PALETTE_20;
                float mult = InstitutionRules.trackMultiplier(track, country);
                // The effect text is built from the multiplier minus one; for example, a
                // trackMultiplier of 1.2 passes about 0.2 to formatEffect.
                String efText = CourseView.formatEffect(mult - 1.0F);
                int rampLeft = InstitutionRules.getFocusRamp(s, country);
                if (compactLayout) {
                    String tight = fitText(tw, CourseView.trackName(track) + " " + cost + " " + efText, false);
                    UiDraw.drawSmallText(tx, UiDraw.centerBaseline(UiDraw.smallFont, courseTop, ladderH), spendable > 0 ? Colors.PALETTE_10 : active, batch, tight);
                } else {
                    int costY = UiDraw.dp(7) + courseTop;
                    int badgeW;
                    if (UiDraw.boldFont != null) {
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.boldFont, cost);
                        // The badge is the cost text's width plus dp(8) of padding, right-aligned
                        // inside the box through alignRight; with no bold font it is zero wide.
                        badgeW = (int) layout.width + UiDraw.dp(8);
                    } else {
                        badgeW = 0;
                    }
                    int badgeX = MathUtil.alignRight(6, bx + ladderW, badgeW);
                    int badgeY = costY - UiDraw.dp(1);
                    int titleH = getTitleLineHeight();
                    UiDraw.fillRect(batch, badgeX, badgeY, badgeW, UiDraw.dp(2) + titleH, costBg);
                    UiDraw.drawTextCentered(badgeW / 2 + badgeX, getTitleLineHeight() / 2 + costY, costFg, batch, cost);
                    int glyph = UiDraw.dp(12);
                    int sidx = Colors.shortLabelIdForIndex(track);
                    LayoutMath.tintedIcon(sidx, tcol, batch, sidx).draw(batch, tx, (getTitleLineHeight() - glyph) / 2 + costY, glyph, glyph);
                    batch.H(Color.WHITE);
                    String trackName = CourseView.trackName(track);
                    // The track name gets the space between the icon and the badge, minus dp(8),
                    // but never less than dp(10), so a wide badge does not push its width to zero
                    // or below.
                    String nameText = fitText(Math.max(UiDraw.dp(10), badgeX - tx - glyph - UiDraw.dp(8)), trackName, true);
                    UiDraw.drawText(UiDraw.dp(4) + (glyph + tx), UiDraw.centerBaseline(UiDraw.boldFont, costY, getTitleLineHeight()), active, batch, nameText);
                    int titleBottom = getTitleLineHeight() + costY;
                    int infoTop = UiDraw.dp(3) + titleBottom;
                    BitmapFont smallFont = UiDraw.smallFont;
                    float barW = tw;
                    String effect = UiDraw.truncate(smallFont, efText, barW, "\u2026");
                    UiDraw.drawSmallTextAt(tx, infoTop, CourseView.effectColor(mult), batch, effect);
                    int barY = getBodyLineHeight() + infoTop + UiDraw.dp(6);
                    int barH = UiDraw.dp(4);
                    UiDraw.fillRect(batch, tx, barY, tw, barH, UiDraw.TRACK_COLOR);
                    // while a ramp is running the bar shows its progress, otherwise the track's experience
                    int fillW = Math.round(barW * (rampLeft > 0 ? InstitutionRules.rampFactor(rampLeft)
                            : InstitutionRules.xpProgress(track, InstitutionRules.getTrackXp(track, country))));
                    // Example: a bar width of 130 and a ramp factor of 0.5 give a fill of 65
                    // pixels. A result of 0 skips the fill, leaving only the TRACK_COLOR
                    // background bar.
                    if (fillW > 0) {
                        UiDraw.fillRect(batch, tx, barY, fillW, barH, rampLeft > 0 ? Colors.PALETTE_10 : tcol);
                    }
                }
                // The slot tooltip opens with the track's colour tag and name, then the effect
                // description. Optional lines follow in a fixed order, status, then points ready,
                // then ramp turns left, and each is added only when its value is present or
                // positive.
                if (hov) {
                    int hIcon = Colors.shortLabelIdForIndex(track);
                    String tt = "[H]" + Tooltip.colorTag(Colors.paletteColor(track), hIcon) + CourseView.trackName(track) + "\n"
                            + CourseView.effectDescription(mult, track);
                    String status = CourseView.statusLine(track, country);
                    if (status != null) {
                        tt = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n").append(Tooltip.colorPrefix(ImageAssets.insightsIcon)).append(status)
                                .toString();
                    }
                    if (spendable > 0) {
                        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n");
                        int readyIcon = ImageAssets.autoAwesomeIcon;
                        StringBuilder withIcon = builder.append(Tooltip.colorTag(Colors.PALETTE_10, readyIcon));
                        tt = LayoutMath.appendFormatted("course_points_ready", new Object[]{spendable}, withIcon);
                    }
                    if (rampLeft > 0) {
                        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n");
                        int rampIcon = ImageAssets.hourglassIcon;
                        StringBuilder withIcon = builder.append(Tooltip.colorTag(Colors.PALETTE_10, rampIcon));
                        tt = LayoutMath.appendFormatted("course_ramp_left", new Object[]{rampLeft}, withIcon);
                    }
                    tooltipText = tt;
                }
            }
        }
        BitmapFont boldFont = UiDraw.boldFont;
        int ladderBottom = courseTop + ladderH;
        int blockBottom = y + blockH;
        // The footer baseline is centred in the space between the bottom of the slot boxes and the
        // bottom of the block.
        int gy = UiDraw.centerBaseline(boldFont, ladderBottom, blockBottom - ladderBottom);
        String oh = LanguageManager.translate("focus_open");
        BitmapFont openFont = UiDraw.boldFont;
        int ohW;
        if (openFont != null) {
            ohW = UiDraw.textWidth(openFont, oh);
        } else {
            ohW = 0;
        }
        // The "focus_open" label is right-aligned against the inner right edge; with no bold font
        // its width counts as 0 and it starts at that edge.
        UiDraw.drawTextAt(rightEdge - ohW, gy, bronze, batch, oh);
        // The footer text prefers the total of ready points across tracks. Only when none are
        // ready does it show CourseView.summary, in the active colour if any focus slot is counted
        // and neutral otherwise.
        int readyTotal = InstitutionRules.countAllPoints(country);
        String slim;
        Color slimColor;
        if (readyTotal > 0) {
            slim = LanguageManager.format("course_points_ready", readyTotal);
            slimColor = Colors.PALETTE_10;
        } else {
            slim = CourseView.summary(country);
            slimColor = InstitutionRules.countFocusSlots(country) > 0 ? active : neutral;
        }
        // The summary is fitted to the width left of the open label, minus dp(12), with a floor of
        // dp(20).
        UiDraw.drawText(ix, gy, slimColor, batch, fitText(Math.max(UiDraw.dp(20), iw - ohW - UiDraw.dp(12)), slim, true));
        // The generic block tooltip applies only inside the frame and away from both slot boxes
        // and the points area, so the more specific tooltips win.
        if (fhov && !boxesHovered && !phov) {
            tooltipText = LanguageManager.translate("focus_block_tt");
        }
        // Returns the block's bottom edge, y plus the height chosen at the start, so a caller can
        // stack the next element below it.
        return blockBottom;
    }
}
