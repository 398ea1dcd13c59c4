/*
 * Lays out and draws the diplomacy panel for the selected country, showing either its military
 * alliance or its economic union depending on bitmaskTarget. drawDiplomacyPanel stacks sections
 * from top to bottom. Each sub-draw returns the height it used, and the next section starts that
 * far down plus a dp(22) gap, so the method can return the total height below oy. The same method
 * also works as a measuring pass: drawing is skipped while batch is null, and while measuring is
 * set it records scroll targets and the span of one expanded row. It reads leader references,
 * member and war lists, averaged mood factors and pending rule overrides from fields; a pending
 * override wins over the leader's stored value.
 */
package app.ui;

import app.draw.ImageAssets;
import core.FlagAtlas;
import core.GameScreen;
import app.editor.UiDraw;
import core.UiUtil;
import app.core.Align;
import app.editor.LayoutMath;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.Country;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;

/**
 * Diplomacy panel: the military alliance view and the economic union view of the selected country.
 */
public final class AllianceView extends HudBase {

    /**
     * Accent colour for active or positive values, such as a chosen doctrine name or a trade stat
     * above zero.
     */
    public static final Color HIGHLIGHT_COLOR = UiDraw.ACCENT;
    /**
     * Default colour for body text, for icons with no state, and for values of zero or below.
     */
    public static final Color textColor = UiDraw.TEXT;
    public static final String[] glyphTable = new String[256];
    public float scrollOffset;
    public int contentHeight;
    /** Selected country; nothing but a hint is drawn while it is null. */
    public Country boundUnion;
    /** Leader of the selected country's military alliance. */
    public Country allianceLeader;
    /** Leader of the selected country's economic union. */
    public Country centerNationTarget;
    /** Whether the doctrine choices are expanded. */
    public boolean doctrineExpanded;
    public boolean showDetails;
    public boolean dirty;
    /** Whether the mood causes are expanded. */
    public boolean causesExpanded;
    public long lastUpdateTime;
    public int pressedButton;
    public int pressedRow;
    /** Mood factor from relations. */
    public int hoverIndex;
    public boolean compactLayout;
    /** Mood factor from the union discount. */
    public int avgTrade;
    /** Mood factor from trade. */
    public int avgMilitary;
    public int scrollMax;
    /** Mood factor from the leader fund. */
    public int avgInfluence;
    public String statusText;
    public boolean pendingRefresh;
    public int hoverSection;
    public int dragStartY;
    public int dragStartScroll;
    public int visibleHeight;
    public String tooltipText;
    public BitmapFont titleFont;
    public String selectedCountryId;
    public String hoverCountryId;
    public GameScreen.Listener listener;
    public int panelLeft;
    public int panelTop;
    public long lastClickTime;
    public int panelHeight;
    public int frameCount = 0;
    /** Set while a layout pass records section positions. */
    public boolean measuring = false;
    public final int[] barLengths = new int[9];
    /** 1 shows the economic union, anything else the military alliance. */
    public int bitmaskTarget = 0;
    /**
     * Offset from the panel top (oy) to the lend-lease section in the alliance view; it starts at
     * -1 and is written here only during a measuring pass.
     */
    public int allianceScrollTarget = -1;
    /**
     * Offset from oy to the resources section in the economic view; it starts at -1 and is written
     * here only while measuring.
     */
    public int econScrollTarget = -1;
    /** Rule row whose editor is open. */
    public int activeId = 0;
    public final HashSet<String> markedNames = new HashSet<>();
    /** Selected statistics period. */
    public int activeTab = 0;
    /**
     * Id of the expandable row whose expanded span a measuring pass copies into dropTop and
     * dropBottom; 14 matches the mood-causes toggle and 10 the doctrine-options toggle.
     */
    public int bestScore = 0;
    /**
     * Top and bottom, in panel coordinates, of the expanded content of the row named by bestScore;
     * both stay -1 until a measuring pass records them.
     */
    public int dropTop = -1;
    public int dropBottom = -1;
    public int selectedCandidate = -1;
    public int pageIndex = 0;
    public int pageCount = 1;
    public long lastRefreshTime = 0L;
    /**
     * Pending union discount percent, shown instead of the union leader's econUnionDiscount; any
     * negative value means there is no override.
     */
    public int discountOverride = -1;
    /**
     * Pending union tariff percent, used instead of econUnionTariff when zero or above.
     */
    public int tariffOverride = -1;
    /**
     * Integer.MIN_VALUE, not -1, marks "no override" here, because subsidies are shown signed and
     * a negative percentage must still be a valid override.
     */
    public int subsidiesOverride = Integer.MIN_VALUE;
    /**
     * Pending fund mode: 1 draws the need key, 2 the leader key, any other non-negative value the
     * equal key; negative falls back to econUnionFundMode.
     */
    public int fundModeOverride = -1;
    /**
     * Pending common-market switch: 1 means on, 0 or any other non-negative value means off, and a
     * negative value uses the leader's econUnionCommonMarket.
     */
    public int commonMarketOverride = -1;
    /**
     * Pending obligation rule: 1 means war for all, another non-negative value means defensive
     * only, and a negative value asks the alliance leader.
     */
    public int mandatoryWarOverride = -1;
    public final String[] tabLabels = new String[3];
    public int[] sectionHeights = new int[8];
    public final String[] factorLabels = new String[4];
    /**
     * Captions of the four trade statistics; rewritten on every call before the stat grid is
     * wrapped and drawn.
     */
    public final String[] statLabels = new String[4];
    public final Color[] statColors = new Color[4];
    /**
     * Alliance member list, handed unchanged to drawMemberList in the alliance view.
     */
    public final ArrayList allianceMembers = new ArrayList<>();
    /**
     * Economic union member list, passed both to computeAverages for the mood section and to
     * drawMemberList.
     */
    public final ArrayList econLines = new ArrayList<>();
    /**
     * Holds WarEntry objects, cast one by one when the wars section is drawn; the section is
     * skipped while this list is empty.
     */
    public final ArrayList warEntries = new ArrayList<>();
    /**
     * When the selected country has no alliance leader, a non-empty list still brings the
     * lend-lease section into the panel.
     */
    public final ArrayList lendLeaseEntries = new ArrayList<>();
    /**
     * When the selected country has no union leader, a non-empty list still brings the resources
     * section into the economic view.
     */
    public final ArrayList milTargets = new ArrayList<>();
    /**
     * Scratch array reused for the three period labels of the trade grid, so it is overwritten on
     * every call.
     */
    public final String[] buttonLabels = new String[3];
    public final int[] optionValues = new int[3];
    public final int[] statValues = new int[4];
    public final String[] statTexts = new String[4];
    public final HashMap tabCache = new HashMap<>();

    /** A war of the alliance against another country. */
    public static final class WarEntry {
        /**
         * Enemy country id, looked up in state.countries; entries whose id is not found are not
         * drawn.
         */
        public String countryId;
        /**
         * False gives the row a join-war button; true gives a call button, but only when callCount
         * is above zero.
         */
        public boolean joined;
        /**
         * Count shown on the call button through the alliance_btn_call format; zero or less leaves
         * a joined war without a button.
         */
        public int callCount;
        public final ArrayList participants = new ArrayList<>();
        /**
         * Inserted into the alliance_war_row text under the enemy name; it defaults to empty so
         * that format always gets a string.
         */
        public String description = "";
    }

    public static final class ClickArea {
        public int x;
        public int y;
        public int width;
        public int height;
        public int action;
        public int argument;
        public String key;
        public boolean enabled;
    }

    public interface Callback {
        void accept(String countryName);
    }

    /**
     * Draws the panel at (ox, oy) with width panelWidth and returns the height used, bottom - oy.
     * With a null batch the drawing branches are skipped but every height is still summed, so a
     * caller can measure before drawing or scrolling. Section order in the code is screen order.
     * Each section header, section body and list returns its own height, and the running y is
     * always that bottom plus dp(22). When no country is selected, only the wrapped hint is drawn
     * and its height is returned.
     */
    public final int drawDiplomacyPanel(k_2 batch, GameState state, int ox, int oy, int panelWidth) {
        Country selected = boundUnion;
        if (selected == null) {
            return drawWrappedText(ox, oy, panelWidth, textColor, batch,
                    LanguageManager.translate("dip_select_country"));
        }
        int bottom;
        // bitmaskTarget equal to 1 picks the economic union view; every other value falls through
        // to the military alliance view in the else branch.
        if (bitmaskTarget == 1) {
            Country leader = centerNationTarget;
            // A null union leader means the selected country belongs to no union, so only the
            // empty panel, the candidate list and possibly the resources section are laid out.
            if (leader != null) {
                // Reference comparison: true only when the selected country object is itself the
                // union leader. The flag is handed to the rule editors, the member list and the
                // buttons.
                boolean isLeader = leader == selected;
                int y = oy + drawFactionRow(batch, state, ox, oy, panelWidth, 1);
                ArrayList members = econLines;
                // The mood section appears only when computeAverages returns a value above zero
                // for the union members; otherwise y stays at the bottom of the faction row.
                if (computeAverages(state, members, centerNationTarget, 1) > 0) {
                    int sectionTop = UiDraw.dp(22) + y;
                    String moodTitle = LanguageManager.translate("alliance_mood_sec");
                    int contentTop = sectionTop + drawSectionHeader(ox, sectionTop, panelWidth,
                            ImageAssets.handshakeStatIcon, -1, batch, moodTitle);
                    // Section 8 is opened here and closed by endSection with the final bottom,
                    // which includes the expanded causes when they are shown.
                    beginSection(batch, 8, ox, contentTop, panelWidth);
                    int inset = UiDraw.dp(14);
                    int innerX = ox + inset;
                    int innerWidth = panelWidth - inset * 2;
                    int tallyY = UiDraw.dp(14) + contentTop;
                    int tallyBottom = drawMoodTally(batch, innerX, tallyY, innerWidth) + tallyY;
                    int causesTop = UiDraw.dp(10) + tallyBottom;
                    drawSeparator(batch, innerX, causesTop, innerWidth);
                    // The causes toggle is row id 14, the same number bestScore is compared with
                    // below; causesExpanded decides whether the factor block follows.
                    int causesBottom = causesTop + drawMemberRow(ox, causesTop, panelWidth, 14, batch,
                            LanguageManager.translate("alliance_mood_causes"), causesExpanded);
                    if (causesExpanded) {
                        int factorsY = UiDraw.dp(4) + causesBottom;
                        if (batch != null) {
                            // The icon is centred on the small text line: a line height of 20 and
                            // an icon of 16 put the icon 2 px below factorsY.
                            int factorIcon = iconSize();
                            drawIcon(batch, ImageAssets.accountTreeIcon, innerX,
                                    (smallLineHeight() - factorIcon) / 2 + factorsY, factorIcon, textColor);
                            String factorsLabel = UiDraw.ellipsize(UiDraw.smallFont,
                                    LanguageManager.translate("alliance_mood_factors"),
                                    innerWidth - factorIcon - UiDraw.dp(8), "...");
                            UiDraw.drawSmallText(UiDraw.dp(8) + (innerX + factorIcon), factorsY, textColor, batch,
                                    factorsLabel);
                        }
                        int rowY = LayoutMath.sumPadded(8, smallLineHeight(), factorsY);
                        // Bar scale: largest factor rounded up to a multiple of ten, at least 20.
                        int scale = (Math.max(Math.max(20, Math.abs(hoverIndex)), Math.abs(this.avgMilitary)) + 9)
                                / 10 * 10;
                        // Counts the factor rows actually drawn, so a single neutral line can
                        // stand in when every factor is zero.
                        int factorCount;
                        // Each factor row is drawn only for a non-zero value, and its returned
                        // height moves rowY down for the next row.
                        if (hoverIndex != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth, ImageAssets.handshakeStatIcon,
                                    LanguageManager.translate("alliance_mood_relations"), hoverIndex, scale);
                            factorCount = 1;
                        } else {
                            factorCount = 0;
                        }
                        if (avgTrade != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth, ImageAssets.percentIcon,
                                    LanguageManager.translate("alliance_mood_discount"), avgTrade, scale);
                            factorCount++;
                        }
                        int trade = this.avgMilitary;
                        // The trade icon follows the sign of the factor: trending down below zero,
                        // trending up above it.
                        if (trade != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth,
                                    trade < 0 ? ImageAssets.trendingDownIcon : ImageAssets.trendingUpIcon,
                                    LanguageManager.translate("alliance_mood_trade"), this.avgMilitary, scale);
                            factorCount++;
                        }
                        if (this.avgInfluence != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth,
                                    ImageAssets.accountBalanceWalletIcon,
                                    LanguageManager.translate("alliance_mood_fund_leader"), this.avgInfluence, scale);
                            factorCount++;
                        }
                        // Only when none of the four factors was drawn does the neutral line with
                        // a check icon take their place; otherwise rowY already marks the bottom.
                        int factorsBottom = factorCount == 0
                                ? rowY + drawHeaderRow(innerX, rowY, innerWidth, ImageAssets.checkIcon, textColor, batch,
                                LanguageManager.translate("alliance_mood_neutral")) : rowY;
                        int ruleY = UiDraw.dp(10) + factorsBottom;
                        // The rule line always shows the fixed value -20, passed through
                        // formatSigned into the alliance_mood_rule text.
                        int ruleBottom = ruleY + drawHeaderRow(innerX, ruleY, innerWidth, ImageAssets.gavelIcon,
                                textColor, batch, LanguageManager.format("alliance_mood_rule", formatSigned(-20)));
                        int noteY = UiDraw.dp(6) + ruleBottom;
                        int noteBottom = noteY + drawHeaderRow(innerX, noteY, innerWidth, ImageAssets.globeIcon,
                                textColor, batch, LanguageManager.translate("alliance_mood_tariff_note"));
                        // dp(12) of padding closes the expanded causes block, and that bottom is
                        // what endSection and the measured span receive.
                        causesBottom = UiDraw.dp(12) + noteBottom;
                        // During a measuring pass, the span from the causes toggle to the end of
                        // its expanded content is recorded when bestScore names this row.
                        if (measuring && bestScore == 14) {
                            dropTop = causesTop;
                            dropBottom = causesBottom;
                        }
                    }
                    endSection(8, contentTop, causesBottom);
                    // Net effect: y becomes causesBottom, so the trade section starts below the
                    // mood section.
                    y = causesBottom - sectionTop + sectionTop;
                }
                int tradeTop = UiDraw.dp(22) + y;
                String tradeTitle = LanguageManager.translate("econ_sec_trade");
                int tradeContent = tradeTop + drawSectionHeader(ox, tradeTop, panelWidth, ImageAssets.tradeIcon, -1,
                        batch, tradeTitle);
                String monthLabel = LanguageManager.translate("econ_period_month");
                String[] periodLabels = buttonLabels;
                periodLabels[0] = monthLabel;
                periodLabels[1] = LanguageManager.translate("econ_period_year");
                periodLabels[2] = LanguageManager.translate("econ_period_all");
                int[] periodIcons = {ImageAssets.timerIcon, ImageAssets.autorenewIcon, ImageAssets.eduIcon};
                int period = activeTab;
                String[] optionLabels;
                // The period grid marks activeTab as selected. Its option width is first measured
                // from the same three labels, and the grid's height is added to reach the stat
                // cells.
                int periodBottom = tradeContent + drawOptionGrid(batch, ox, tradeContent, panelWidth,
                        optionLabels = buttonLabels, periodIcons, 3, period, 46,
                        measureOptionWidth(panelWidth, optionLabels, 3, true, 3, false), scaledGap(1));
                int statsTop = UiDraw.dp(10) + periodBottom;
                String boughtLabel = LanguageManager.translate("econ_stat_bought");
                String[] labels = statLabels;
                labels[0] = boughtLabel;
                labels[1] = LanguageManager.translate("econ_stat_sold");
                labels[2] = LanguageManager.translate("econ_stat_tariff");
                labels[3] = LanguageManager.translate("econ_stat_fund");
                int gap = UiDraw.dp(8);
                // Four stat cells fit in one row on panels at least dp(560) wide; narrower panels
                // start with two columns.
                int columns = panelWidth >= UiDraw.dp(560) ? 4 : 2;
                int maxLines;
                int cellWidth;
                // Falls back to two columns when a caption would need more than two lines.
                while (true) {
                    cellWidth = UiUtil.solveScaled(columns, 1, gap, panelWidth, columns);
                    maxLines = 1;
                    for (int i = 0; i < 4; i++) {
                        String label = labels[i];
                        maxLines = Math.max(maxLines, wrapText(cellWidth - UiDraw.dp(20), label).size());
                    }
                    if (maxLines <= 2 || columns <= 2) {
                        break;
                    }
                    columns = 2;
                }
                // The caption area holds at most two lines and every cell gets the same height, so
                // cells in one grid row line up even when only one caption wraps.
                int captionLines = Math.min(2, maxLines);
                int captionPad = UiDraw.dp(12);
                int captionHeight = smallLineHeight() * captionLines + captionPad;
                int valueTop = UiDraw.dp(6) + captionHeight;
                int valueBottom = largeLineHeight() + valueTop;
                int cellHeight = UiDraw.dp(10) + valueBottom;
                // Cell i sits at column i % columns and row i / columns; with two columns, cell 3
                // is at column 1 of row 1.
                for (int i = 0; i < 4; i++) {
                    int cellX = LayoutMath.gridOrigin(cellWidth, gap, i % columns, ox);
                    int cellY = LayoutMath.gridOrigin(cellHeight, gap, i / columns, statsTop);
                    // Cell positions are computed on every pass, but the stat lookup and all
                    // drawing happen only when a batch is present.
                    if (batch != null) {
                        // Maps caption index to stat kind: bought is 0, sold is 1, tariff is 3 and
                        // fund is 2, so the tariff and fund kinds are swapped relative to the
                        // caption order. The value is read for the selected country and the chosen
                        // period.
                        int statKind = i == 0 ? 0 : i == 1 ? 1 : i == 2 ? 3 : 2;
                        long value = AllianceHelper.getEconStat(boundUnion, statKind, activeTab);
                        fillRect(batch, cellX, cellY, cellWidth, cellHeight, UiDraw.PANEL_BG);
                        Color border = UiDraw.BORDER;
                        UiDraw.drawBorder(cellX, cellY, cellWidth, cellHeight, UiDraw.dp(1), border, batch);
                        String label = labels[i];
                        List lines = wrapText(cellWidth - UiDraw.dp(20), label);
                        for (int line = 0; line < lines.size() && line < captionLines; line++) {
                            String text = (String) lines.get(line);
                            // On the last allowed caption line, when more wrapped lines remain,
                            // this line and only the next one are joined with a space and
                            // shortened to the cell width; any lines beyond those are dropped.
                            if (line == captionLines - 1 && lines.size() > captionLines) {
                                text = UiDraw.fitText(UiDraw.smallFont,
                                        a_2.b(text, " ").append((String) lines.get(line + 1)).toString(),
                                        cellWidth - UiDraw.dp(20));
                            }
                            int textX = UiDraw.dp(10);
                            int textY = UiDraw.dp(12) + cellY;
                            UiDraw.drawText(textX + cellX, smallLineHeight() * line + textY, textColor, batch, text);
                        }
                        String valueText = UiDraw.formatNumber(value);
                        int captionTop = UiDraw.dp(12) + cellY;
                        int captionEnd = smallLineHeight() * captionLines + captionTop;
                        int valueY = UiDraw.dp(6) + captionEnd;
                        int minIcon = UiDraw.dp(18);
                        // The stat icon tracks the main font's line height through
                        // LayoutMath.atLeastPadded, with dp(18) passed as the minimum.
                        int statIcon = LayoutMath.atLeastPadded(8, lineHeight(UiDraw.mainFont), minIcon);
                        drawIcon(batch, getTierColorId(i), UiDraw.dp(10) + cellX,
                                (lineHeight(UiDraw.mainFont) - statIcon) / 2 + valueY, statIcon,
                                value > 0L ? UiDraw.POSITIVE : textColor);
                        BitmapFont font = UiDraw.mainFont;
                        UiDraw.drawString(batch, font,
                                UiDraw.ellipsize(font, valueText, LayoutMath.spaceLeft(28, cellWidth, statIcon), "..."),
                                LayoutMath.sumPadded(18, cellX, statIcon), valueY,
                                value > 0L ? HIGHLIGHT_COLOR : textColor);
                    }
                }
                // Net result: statsTop + rows * (cellHeight + gap) - gap, where rows = (columns +
                // 3) / columns is 1 for four columns and 2 for two. Example: statsTop 300,
                // cellHeight 90, gap 8, two columns gives 300 + 196 - 8 = 488.
                int statsBottom = (cellHeight + gap) * ((columns + 3) / columns) + (statsTop - tradeTop) - gap + tradeTop;
                int rulesTop = UiDraw.dp(22) + statsBottom;
                String rulesTitle = LanguageManager.translate("econ_sec_rules");
                int rulesContent = rulesTop + drawSectionHeader(ox, rulesTop, panelWidth, ImageAssets.descriptionIcon, -1,
                        batch, rulesTitle);
                beginSection(batch, 7, ox, rulesContent, panelWidth);
                int inset = UiDraw.dp(14);
                int marketOverride = this.commonMarketOverride;
                // A pending override of 0 or more takes precedence; only a negative override reads
                // the leader's stored common-market flag.
                boolean commonMarket = marketOverride >= 0 ? marketOverride == 1
                        : centerNationTarget.econUnionCommonMarket;
                int marketBottom = rulesContent + drawItemRow(batch, ox, rulesContent, panelWidth, 3,
                        LanguageManager.translate("econ_market"),
                        LanguageManager.translate(commonMarket ? "econ_on" : "econ_off"));
                // Rule rows carry ids 3 to 6. When activeId matches a row, its editor from
                // drawRulesSection is inserted directly beneath it, and every following row shifts
                // down by the editor's height.
                int discountY = activeId == 3
                        ? marketBottom + drawRulesSection(batch, ox, marketBottom, panelWidth, 3, isLeader) : marketBottom;
                int lineX = ox + inset;
                int lineWidth = panelWidth - inset * 2;
                drawSeparator(batch, lineX, discountY, lineWidth);
                int discountValue = this.discountOverride;
                // A negative override means none, so the leader's discount is shown; for example,
                // an override of 15 shows "15%" whatever the stored value is.
                int discount = discountValue < 0 ? centerNationTarget.econUnionDiscount : discountValue;
                int tariffY = discountY + drawItemRow(batch, ox, discountY, panelWidth, 4,
                        LanguageManager.translate("econ_row_discount"), UiUtil.join(discount, "%"));
                if (activeId == 4) {
                    tariffY += drawRulesSection(batch, ox, tariffY, panelWidth, 4, isLeader);
                }
                drawSeparator(batch, lineX, tariffY, lineWidth);
                int tariffValue = this.tariffOverride;
                int tariff = tariffValue < 0 ? centerNationTarget.econUnionTariff : tariffValue;
                int fundY = tariffY + drawItemRow(batch, ox, tariffY, panelWidth, 5,
                        LanguageManager.translate("econ_row_tariff"), UiUtil.join(tariff, "%"));
                if (activeId == 5) {
                    fundY += drawRulesSection(batch, ox, fundY, panelWidth, 5, isLeader);
                }
                drawSeparator(batch, lineX, fundY, lineWidth);
                int fundMode = this.fundModeOverride;
                if (fundMode < 0) {
                    fundMode = centerNationTarget.econUnionFundMode;
                }
                int rulesBottom = fundY + drawItemRow(batch, ox, fundY, panelWidth, 6,
                        LanguageManager.translate("econ_row_fund"),
                        LanguageManager.translate(fundMode != 1 ? fundMode != 2 ? "econ_fund_equal" : "econ_fund_leader"
                        : "econ_fund_need"));
                if (activeId == 6) {
                    rulesBottom += drawRulesSection(batch, ox, rulesBottom, panelWidth, 6, isLeader);
                }
                endSection(7, rulesContent, rulesBottom);
                // rulesTop is subtracted and added back, so the members list starts dp(22) below
                // rulesBottom.
                int membersY = UiDraw.dp(22) + (rulesBottom - rulesTop + rulesTop);
                int membersBottom = membersY + drawMemberList(batch, state, ox, membersY, panelWidth, 1, isLeader, members);
                int candidatesY = UiDraw.dp(22) + membersBottom;
                int candidatesBottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 1);
                int resourcesY = UiDraw.dp(22) + candidatesBottom;
                // Records how far below oy the resources section starts, so a caller can scroll
                // straight to it after measuring.
                if (measuring) {
                    econScrollTarget = resourcesY - oy;
                }
                int resourcesBottom = resourcesY + drawResourcesSection(batch, state, ox, resourcesY, panelWidth);
                int buttonsY = UiDraw.dp(22) + resourcesBottom;
                bottom = buttonsY + drawButtons(batch, ox, buttonsY, panelWidth, 1, isLeader);
            } else {
                // No union: an empty-state panel with mode 1 stands in for the faction row, the
                // rules and the member list.
                int y = oy + drawEmptyPanel(batch, ox, oy, panelWidth, 1);
                int candidatesY = UiDraw.dp(22) + y;
                bottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 1);
                // Even without a union, the resources section is added when milTargets holds
                // entries.
                if (!milTargets.isEmpty()) {
                    int resourcesY = UiDraw.dp(22) + bottom;
                    if (measuring) {
                        econScrollTarget = resourcesY - oy;
                    }
                    bottom = resourcesY + drawResourcesSection(batch, state, ox, resourcesY, panelWidth);
                }
            }
        } else {
            // The selected country's own lend-leases; a null list counts the same as an empty one
            // in hasLendLeases.
            List<Country.LendLease> lendLeases = selected.lendLeases;
            boolean hasLendLeases = lendLeases != null && !lendLeases.isEmpty();
            Country leader = allianceLeader;
            if (leader != null) {
                // True only when the selected country is the alliance leader itself; this decides
                // first-pick, cooldown and cost text, and which rows can be edited.
                boolean isLeader = leader == boundUnion;
                int y = oy + drawFactionRow(batch, state, ox, oy, panelWidth, 0);
                ArrayList wars = warEntries;
                if (!wars.isEmpty()) {
                    int sectionTop = UiDraw.dp(22) + y;
                    String warsTitle = LanguageManager.translate("alliance_sec_wars");
                    int contentTop = sectionTop + drawSectionHeader(ox, sectionTop, panelWidth, ImageAssets.swordsIcon,
                            wars.size(), batch, warsTitle);
                    beginSection(batch, 0, ox, contentTop, panelWidth);
                    FlagAtlas flags = state.flagAtlas;
                    int inset = UiDraw.dp(14);
                    int rowY = contentTop;
                    int shown = 0;
                    // Entries whose enemy is missing from state.countries are skipped without
                    // taking up a row, so shown counts only the drawn rows.
                    for (int i = 0; i < wars.size(); i++) {
                        WarEntry entry = (WarEntry) wars.get(i);
                        Country enemy = (Country) state.countries.get(entry.countryId);
                        if (enemy != null) {
                            int nextShown = shown + 1;
                            // Separators go only between visible rows, never above the first one.
                            if (shown > 0) {
                                drawSeparator(batch, ox + inset, rowY, panelWidth - inset * 2);
                            }
                            int warRowHeight = rowHeight();
                            String tooltip;
                            String buttonLabel;
                            Color buttonColor;
                            int buttonKind;
                            // Three cases: not yet joined gives a join button (kind 5); joined
                            // with pending calls gives a call button (kind 6) showing the count;
                            // joined with no calls gives no button and a width of zero.
                            if (!entry.joined) {
                                buttonLabel = LanguageManager.translate("alliance_btn_join_war");
                                tooltip = LanguageManager.format("alliance_tt_join_war", enemy.getLocalizedName());
                                buttonColor = UiDraw.WAR_BUTTON;
                                buttonKind = 5;
                            } else {
                                int calls = entry.callCount;
                                if (calls > 0) {
                                    buttonLabel = LanguageManager.format("alliance_btn_call", calls);
                                    tooltip = LanguageManager.translate("alliance_tt_call");
                                    buttonColor = UiDraw.CALL_BUTTON;
                                    buttonKind = 6;
                                } else {
                                    buttonKind = 0;
                                    buttonColor = null;
                                    buttonLabel = null;
                                    tooltip = null;
                                }
                            }
                            int buttonWidth;
                            if (buttonLabel != null) {
                                // The button is capped at a third of the panel. Example:
                                // panelWidth 600 caps it at 200, while a 24-wide icon and a
                                // 140-wide label with dp(32) padding would ask for 196 + dp(32) -
                                // 32.
                                int maxButton = panelWidth / 3;
                                int labelWidth = textWidth(buttonLabel);
                                int paddedLabel = UiDraw.dp(32) + labelWidth;
                                buttonWidth = Math.min(maxButton, buttonIconWidth(buttonKind) + paddedLabel);
                            } else {
                                buttonWidth = 0;
                            }
                            int flagWidth = UiDraw.dp(34);
                            int flagHeight = UiDraw.dp(23);
                            int flagX = ox + inset;
                            int nameX = UiDraw.dp(12) + (flagX + flagWidth);
                            int rightEdge = ox + panelWidth - inset;
                            // The name column runs from just right of the flag to the right inset,
                            // minus the button and a dp(12) gap when a button is present.
                            int nameWidth = rightEdge - (buttonWidth > 0 ? UiDraw.dp(12) + buttonWidth : 0) - nameX;
                            if (batch != null) {
                                drawFlag(flagX, Align.centered(warRowHeight, flagHeight, 2, rowY), flagWidth, flagHeight,
                                        AllianceHelper.flagOf(flags, entry.countryId), batch);
                                int textY = centeredTextY(rowY, warRowHeight);
                                BitmapFont font = UiDraw.mainFont;
                                String enemyName = enemy.getLocalizedName();
                                float maxWidth = nameWidth;
                                UiDraw.drawString(batch, font, UiDraw.ellipsize(font, enemyName, maxWidth, "..."), nameX,
                                        textY, UiDraw.TITLE);
                                // The details line sits one large line height plus dp(2) below the
                                // name and is fitted to the same width as the name.
                                String details = LanguageManager.format("alliance_war_row", entry.description);
                                String detailsText = UiDraw.fitText(UiDraw.smallFont, details, maxWidth);
                                int detailsY = largeLineHeight() + textY;
                                UiDraw.drawText(nameX, UiDraw.dp(2) + detailsY, textColor, batch, detailsText);
                            }
                            if (buttonLabel != null) {
                                // The button is centred vertically in the row and passes the enemy
                                // id, so the press is tied to that war.
                                drawActionButton(rightEdge - buttonWidth, (warRowHeight - buttonHeight()) / 2 + rowY,
                                        buttonWidth, buttonHeight(), buttonKind, buttonColor, batch, buttonLabel,
                                        entry.countryId, tooltip, true);
                            }
                            rowY += warRowHeight;
                            shown = nextShown;
                        }
                    }
                    endSection(0, contentTop, rowY);
                    // y becomes the bottom of the last war row drawn.
                    y = rowY - sectionTop + sectionTop;
                }
                int doctrineTop = UiDraw.dp(22) + y;
                String doctrineTitle = LanguageManager.translate("alliance_sec_doctrine");
                int doctrineContent = doctrineTop + drawSectionHeader(ox, doctrineTop, panelWidth,
                        ImageAssets.doctrineIcon, -1, batch, doctrineTitle);
                beginSection(batch, 1, ox, doctrineContent, panelWidth);
                int inset = UiDraw.dp(14);
                // Doctrine ids 1 to 4 are the selectable ones; the leader's current value goes
                // through hasDoctrine before any name or icon is chosen.
                int doctrine = allianceLeader.allianceDoctrine;
                boolean hasDoctrine = AllianceHelper.hasDoctrine(doctrine);
                // Cohesion is shown as a whole percentage, e.g. a ratio of 0.756 becomes
                // round(75.6) = 76.
                int cohesion = Math.round(AllianceHelper.cohesionRatio(allianceLeader.allianceCohesion) * 100.0F);
                int padding = UiDraw.dp(14);
                // The doctrine icon spans two main-font lines, but never less than dp(24).
                int doctrineIconSize = Math.max(UiDraw.dp(24), lineHeight(UiDraw.mainFont) * 2);
                int iconX = ox + padding;
                int textX = UiDraw.dp(12) + (iconX + doctrineIconSize);
                int right = ox + panelWidth;
                int textRight = right - padding;
                int availableWidth = textRight - textX;
                String badge;
                if (hasDoctrine) {
                    badge = LanguageManager.format("alliance_doctrine_active", cohesion);
                } else {
                    badge = null;
                }
                int badgeWidth;
                if (badge != null) {
                    int badgeTextWidth = UiDraw.measureWidth(UiDraw.smallFont, badge);
                    badgeWidth = UiDraw.dp(18) + badgeTextWidth;
                } else {
                    badgeWidth = 0;
                }
                String firstKey = "alliance_doctrine_first";
                int effectsHeight;
                // The effects text is measured first with a null batch, because the block height
                // is needed whether or not anything is drawn. The same text is drawn for real
                // further down when a batch exists.
                if (hasDoctrine) {
                    effectsHeight = drawDoctrineEffects(null, doctrine, textX, 0, availableWidth);
                } else {
                    effectsHeight = drawWrappedText(textX, 0, availableWidth, textColor, null,
                            LanguageManager.translate(isLeader ? "alliance_doctrine_first" : "alliance_doctrine_not_leader"));
                }
                int headerPad = UiDraw.dp(14);
                // Block height is the name line plus dp(14), plus the effects height with
                // LayoutMath.sumPadded padding of 4, plus dp(12) more below.
                int headerHeight = LayoutMath.sumPadded(4, largeLineHeight() + headerPad, effectsHeight);
                int blockHeight = UiDraw.dp(12) + headerHeight;
                if (batch != null) {
                    int rowTop = UiDraw.dp(14) + doctrineContent;
                    // Icon by doctrine: 2 gives swords, 3 groups, 4 bolt, and any other active
                    // value a shield. With no doctrine the generic doctrine icon is shown in the
                    // plain text colour.
                    drawIcon(batch, hasDoctrine
                            ? doctrine != 2
                            ? doctrine != 3 ? doctrine != 4 ? ImageAssets.shieldIcon : ImageAssets.boltIcon
                            : ImageAssets.groupsIcon
                            : ImageAssets.swordsIcon : ImageAssets.doctrineIcon,
                            iconX, lineHeight(UiDraw.mainFont) / 2 + rowTop - doctrineIconSize / 2, doctrineIconSize,
                            hasDoctrine ? UiDraw.DOCTRINE_ACTIVE : textColor);
                    String doctrineName = LanguageManager.translate(hasDoctrine ? AllianceHelper.doctrineNameKey(doctrine)
                            : "alliance_doctrine_none");
                    BitmapFont font = UiDraw.mainFont;
                    // The name is shortened so it never runs into the cohesion badge, leaving a
                    // dp(10) gap when the badge is present.
                    UiDraw.drawString(batch, font, UiDraw.ellipsize(font, doctrineName,
                            availableWidth - (badgeWidth > 0 ? UiDraw.dp(10) + badgeWidth : 0), "..."), textX, rowTop,
                            hasDoctrine ? HIGHLIGHT_COLOR : textColor);
                    if (badge != null) {
                        int badgeLine = smallLineHeight();
                        int badgeHeight = UiDraw.dp(4) + badgeLine;
                        drawBadge(textRight - badgeWidth, lineHeight(UiDraw.mainFont) / 2 + rowTop - badgeHeight / 2,
                                badgeWidth, badgeHeight, UiDraw.BADGE_BG, UiDraw.BADGE_TEXT, batch, badge);
                    }
                    int nameBottom = largeLineHeight() + rowTop;
                    int effectsY = UiDraw.dp(4) + nameBottom;
                    if (hasDoctrine) {
                        drawDoctrineEffects(batch, doctrine, textX, effectsY, availableWidth);
                    } else {
                        drawWrappedText(textX, effectsY, availableWidth, textColor, batch,
                                LanguageManager.translate(!isLeader ? "alliance_doctrine_not_leader" : firstKey));
                    }
                }
                int optionsTop = doctrineContent + blockHeight;
                // A leader with no doctrine sees the options straight away with no toggle row;
                // everyone else must expand them through the toggle.
                boolean canPickFirst = isLeader && !hasDoctrine;
                boolean showOptions = canPickFirst || doctrineExpanded;
                int daysLeft;
                if (isLeader && hasDoctrine) {
                    // Days left in a yearly cooldown. Example: day 500 with the doctrine set on
                    // day 300 gives 365 - 200 = 165; a value of zero or below means the doctrine
                    // can be changed.
                    daysLeft = 365 - (state.day - allianceLeader.allianceDoctrineDay);
                } else {
                    daysLeft = 0;
                }
                int optionsY;
                // Toggle row id 10: non-leaders see the "all doctrines" label, and a leader sees
                // either the days left or the change label.
                if (!canPickFirst) {
                    drawSeparator(batch, ox + inset, optionsTop, panelWidth - inset * 2);
                    optionsY = drawMemberRow(ox, optionsTop, panelWidth, 10, batch,
                            !isLeader ? LanguageManager.translate("alliance_doctrine_all")
                            : daysLeft > 0
                            ? LanguageManager.format("alliance_doctrine_cooldown_left", Integer.valueOf(daysLeft))
                            : LanguageManager.translate("alliance_doctrine_change"), showOptions) + optionsTop;
                } else {
                    optionsY = optionsTop;
                }
                if (showOptions) {
                    // Lists doctrines 1 to 4 and skips the one already in force.
                    for (int option = 1; option < 5; option++) {
                        if (option != doctrine) {
                            drawSeparator(batch, ox + inset, optionsY, panelWidth - inset * 2);
                            int optionInset = UiDraw.dp(14);
                            // Non-leaders get a fixed reason key, so they never get a choose
                            // button; for a leader, any non-null reason from
                            // SetAllianceDoctrineAction also hides it.
                            String blockReason = isLeader
                                    ? SetAllianceDoctrineAction.blockReason(state, boundUnion, option)
                                    : "alliance_doctrine_not_leader";
                            boolean canChoose = isLeader && blockReason == null;
                            String chooseLabel;
                            if (canChoose) {
                                chooseLabel = LanguageManager.translate("alliance_doctrine_choose");
                            } else {
                                chooseLabel = null;
                            }
                            int buttonWidth;
                            if (chooseLabel != null) {
                                int maxButton = panelWidth / 3;
                                int labelWidth = textWidth(chooseLabel);
                                int paddedLabel = UiDraw.dp(32) + labelWidth;
                                buttonWidth = Math.min(maxButton, buttonIconWidth(4) + paddedLabel);
                            } else {
                                buttonWidth = 0;
                            }
                            int minIcon = UiDraw.dp(20);
                            int optionIconSize = LayoutMath.sizeFor(2, lineHeight(UiDraw.mainFont) * 2, minIcon);
                            int optionIconX = ox + optionInset;
                            int optionTextX = UiDraw.dp(12) + (optionIconX + optionIconSize);
                            int optionRight = right - optionInset;
                            int optionTextWidth = optionRight - (buttonWidth > 0 ? UiDraw.dp(12) + buttonWidth : 0)
                                    - optionTextX;
                            // Each option's effects are measured before drawing for the same
                            // reason as the current doctrine: the row height must be known in the
                            // measuring pass too.
                            int optionEffects = drawDoctrineEffects(null, option, optionTextX, 0, optionTextWidth);
                            int optionPad = UiDraw.dp(12);
                            int optionContent = LayoutMath.sumPadded(3, largeLineHeight() + optionPad, optionEffects);
                            int optionHeight = UiDraw.dp(10) + optionContent;
                            // With a choose button, LayoutMath.atLeastPadded is given the small
                            // button height, padding 16 and the text height to size the row.
                            if (canChoose) {
                                optionHeight = LayoutMath.atLeastPadded(16, smallButtonHeight(), optionHeight);
                            }
                            if (batch != null) {
                                int rowTop = UiDraw.dp(12) + optionsY;
                                drawIcon(batch, option != 2
                                        ? option != 3 ? option != 4 ? ImageAssets.shieldIcon : ImageAssets.boltIcon
                                        : ImageAssets.groupsIcon : ImageAssets.swordsIcon,
                                        optionIconX, lineHeight(UiDraw.mainFont) / 2 + rowTop - optionIconSize / 2,
                                        optionIconSize, UiDraw.DOCTRINE_ICON);
                                String optionName = UiDraw.ellipsize(UiDraw.mainFont,
                                        LanguageManager.translate(AllianceHelper.doctrineNameKey(option)), optionTextWidth,
                                        "...");
                                UiDraw.drawString(batch, UiDraw.mainFont, optionName, optionTextX, rowTop, HIGHLIGHT_COLOR);
                                int nameBottom = largeLineHeight() + rowTop;
                                drawDoctrineEffects(batch, option, optionTextX, UiDraw.dp(3) + nameBottom, optionTextWidth);
                            }
                            if (canChoose) {
                                // The small button carries code 4 with the option id as its
                                // argument, which identifies the doctrine to pick.
                                drawSmallButton(batch, optionRight - buttonWidth,
                                        (optionHeight - smallButtonHeight()) / 2 + optionsY, buttonWidth,
                                        smallButtonHeight(), chooseLabel, false, 4, option, null,
                                        LanguageManager.translate("alliance_doctrine_pick"));
                            }
                            optionsY += optionHeight;
                        }
                    }
                    String note;
                    // Footer note: non-leaders are told why they cannot choose, and a leader whose
                    // cooldown has run out sees the change cost. A leader still in cooldown or
                    // picking a first doctrine gets no note.
                    if (!isLeader) {
                        note = LanguageManager.translate("alliance_doctrine_not_leader");
                    } else if (hasDoctrine && daysLeft <= 0) {
                        note = LanguageManager.format("alliance_doctrine_cost",
                                AllianceHelper.doctrineChangeCost(boundUnion));
                    } else {
                        note = null;
                    }
                    if (note != null) {
                        int noteX = ox + inset;
                        int noteWidth = panelWidth - inset * 2;
                        drawSeparator(batch, noteX, optionsY, noteWidth);
                        int noteY = UiDraw.dp(10) + optionsY;
                        int noteBottom = noteY + drawWrappedText(noteX, noteY, noteWidth, textColor, batch, note);
                        optionsY = UiDraw.dp(8) + noteBottom;
                    }
                    // In a measuring pass, the span from the toggle row down to the end of the
                    // options is recorded when bestScore names row 10.
                    if (measuring && bestScore == 10) {
                        dropTop = optionsTop;
                        dropBottom = optionsY;
                    }
                }
                endSection(1, doctrineContent, optionsY);
                // Subtracting and adding doctrineTop leaves optionsY, so the charter starts dp(22)
                // below the doctrine section.
                int charterTop = UiDraw.dp(22) + (optionsY - doctrineTop + doctrineTop);
                String charterTitle = LanguageManager.translate("alliance_sec_charter");
                int charterContent = charterTop + drawSectionHeader(ox, charterTop, panelWidth,
                        ImageAssets.descriptionIcon, -1, batch, charterTitle);
                beginSection(batch, 2, ox, charterContent, panelWidth);
                int charterInset = UiDraw.dp(14);
                int warOverride = this.mandatoryWarOverride;
                // A pending override of 0 or more wins; a negative one reads
                // isAllianceMandatoryWar from the leader.
                boolean mandatoryWar = warOverride >= 0 ? warOverride == 1 : allianceLeader.isAllianceMandatoryWar();
                int obligationBottom = charterContent + drawItemRow(batch, ox, charterContent, panelWidth, 1,
                        LanguageManager.translate("alliance_row_obligation"),
                        LanguageManager.translate(mandatoryWar ? "alliance_obl_all" : "alliance_obl_defensive"));
                // Charter rows are ids 1 and 2; a matching activeId opens that row's editor
                // beneath it, as in the economic rules.
                int subsidiesY = activeId == 1
                        ? obligationBottom + drawRulesSection(batch, ox, obligationBottom, panelWidth, 1, isLeader)
                        : obligationBottom;
                drawSeparator(batch, ox + charterInset, subsidiesY, panelWidth - charterInset * 2);
                int subsidiesValue = this.subsidiesOverride;
                // formatSigned keeps the sign visible, so a value of 5 reads with a plus and -5
                // with a minus, followed by "%".
                int subsidies = subsidiesValue == Integer.MIN_VALUE ? allianceLeader.getAllianceSubsidiesPercent()
                        : subsidiesValue;
                int charterBottom = subsidiesY + drawItemRow(batch, ox, subsidiesY, panelWidth, 2,
                        LanguageManager.translate("alliance_row_subsidies"), formatSigned(subsidies) + "%");
                if (activeId == 2) {
                    charterBottom += drawRulesSection(batch, ox, charterBottom, panelWidth, 2, isLeader);
                }
                endSection(2, charterContent, charterBottom);
                int membersY = UiDraw.dp(22) + (charterBottom - charterTop + charterTop);
                int membersBottom = membersY + drawMemberList(batch, state, ox, membersY, panelWidth, 0, isLeader,
                        allianceMembers);
                int candidatesY = UiDraw.dp(22) + membersBottom;
                int candidatesBottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 0);
                int lendLeaseY = UiDraw.dp(22) + candidatesBottom;
                // Records where the lend-lease section starts relative to oy, for scrolling to it
                // after a measuring pass.
                if (measuring) {
                    allianceScrollTarget = lendLeaseY - oy;
                }
                int lendLeaseBottom = lendLeaseY + drawLendLeaseSection(batch, state, ox, lendLeaseY, panelWidth);
                int buttonsY = UiDraw.dp(22) + lendLeaseBottom;
                bottom = buttonsY + drawButtons(batch, ox, buttonsY, panelWidth, 0, isLeader);
            } else {
                int y = oy + drawEmptyPanel(batch, ox, oy, panelWidth, 0);
                int candidatesY = UiDraw.dp(22) + y;
                bottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 0);
                // With no alliance, the lend-lease section still appears when either the panel's
                // own entries or the selected country's lend-leases exist.
                if (!lendLeaseEntries.isEmpty() || hasLendLeases) {
                    int lendLeaseY = UiDraw.dp(22) + bottom;
                    if (measuring) {
                        allianceScrollTarget = lendLeaseY - oy;
                    }
                    bottom = lendLeaseY + drawLendLeaseSection(batch, state, ox, lendLeaseY, panelWidth);
                }
            }
        }
        // Height of everything laid out, measured from the panel top that was passed in.
        return bottom - oy;
    }
}
