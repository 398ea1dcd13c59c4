/*
 * Builds a right-aligned, scrollable panel of diplomacy buttons, plus static helpers for related
 * tooltip text and numbers. The constructor first works out every row's y position from scaled
 * sizes and sums them into contentHeight. It then clamps the panel to the screen, which gives
 * maxScroll. Next it creates each button with its colour, icon, label, tooltip string and click
 * task, and collects them all in one list. It hands that list to openPanel and finally calls
 * refreshButtons(false). Many buttons share one row and rectangle, and some start hidden. The
 * static methods build a living-standard tooltip, format a multiplier, sum a layout height and
 * total an alliance bloc's strength.
 */
package app.ui;

import app.core.TextConcat;
import app.draw.ImageAssets;
import app.editor.ActionHandler;
import app.editor.ClickHandler;
import app.editor.DragHandler;
import app.editor.FieldsHandler;
import app.editor.FocusHandler;
import app.editor.MiscActionTask;
import app.editor.NextListener;
import app.editor.UiDraw;
import app.effects.SmoothPoint;
import app.stats.RankingService;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameSession;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MathUtil2;
import ui.cell.Button;
import ui.cell.TextButton;
import ui.cell.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Diplomacy panel for managing relationships with a country.
 * Shows all possible diplomatic actions and options.
 */
public final class DiplomacyPanel3 extends Panel {

    // ===== Button color constants =====
    public static final Color colorGold = Color.valueOf("d4af37ff");
    /** Olive button colour used for alliance actions. */
    public static final Color OLIVE = Color.valueOf("57624dff");
    /** Blue button colour (used for Puppet, etc.). */
    public static final Color BLUE = Color.valueOf("1e3a8aff");
    /** Purple button colour used for espionage. */
    public static final Color colorPurple = Color.valueOf("4c1d95ff");
    /** Forest green button colour. */
    public static final Color FOREST_GREEN = Color.valueOf("2d6a4fff");
    /** Muted green for "improve relations" and diplomatic agreements. */
    public static final Color GREEN = Color.valueOf("1b8a4eff");
    /** Neutral colour used for the pact button. */
    public static final Color NEUTRAL = UiDraw.colorText;
    /** Theme-aware muted brown (worsen relations, ultimatum). */
    public static final Color GREY_BROWN = UiDraw.themedColor("665a47ff", "b0acb8ff");
    /** Theme-aware maroon for government/revolution-themed buttons. */
    public static final Color MAROON = UiDraw.themedColor("7a1f4bff", "8f2c5bff");

    public CountryStatsPanel gameScreen;
    public GameSession session;
    /**
     * Handlers passed to the constructor are stored once and are final, so the panel keeps the
     * same collaborators for its whole life.
     */
    public final ActionHandler actionHandler;
    public final ClickHandler clickHandler;
    public final NextListener onNextListener;
    public final FocusHandler focusHandler;

    /**
     * The drag handler is stored under the name actionRow. dragOverlay is built in the constructor
     * but never added to the widget list given to openPanel.
     */
    public final FieldsHandler fieldsArea;
    public final DragHandler actionRow;
    public final Button dragOverlay;

    public int cachedLeft = Integer.MIN_VALUE;

    // ================================================================
    //  UI State
    // ================================================================

    public int cachedHeight = Integer.MIN_VALUE;
    public int anchorY2 = Integer.MIN_VALUE;
    public int cachedLayoutWidth = Integer.MIN_VALUE;

    public final String[] buttonLabels = new String[2];

    public BitmapFont font = null;
    // ================================================================
    //  State
    // ================================================================

    public boolean enabled = false;

    public String caption = null;
    public boolean compact = false;
    public boolean clickPending = false;

    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    public int dragHandle = 0;
    public float dragStartX = -1;
    public float fadeAlpha = -1f;

    public int f_used = 50;
    public int artilleryBudget = 20;
    public int f_limit = 20;

    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public int hoverIndex = 0;
    public final SmoothPoint indicatorPosition = new SmoothPoint();

    public int tabHeight = 0;

    public int ai = 0;

    /** Maximum scroll offset of the content (pixels). */
    public float maxScroll = 0;

    /** Total content height of the panel (pixels). */
    public int contentHeight = 0;

    public String tooltipText2 = null;
    public String hoverKey = null;

    public float fadeTarget = 0f;

    public int cooldownFrames = 0;

    public int lastClick = -1;

    /**
     * Each button is created exactly once in the constructor. Several are placed at identical
     * coordinates (for example, eight use relationsRowY), and some of those start with visible set
     * to false.
     */
    public final TextButton declareWarButton;
    public final TextButton ultimatumButton;
    public final TextButton financeButton;
    public final TextButton improveRelationsButton;
    public final TextButton worsenRelationsButton;
    public final TextButton allianceButton;
    public final TextButton cedeLandButton;
    public final TextButton transferReservesButton;
    public final TextButton agreementsButton;
    public final TextButton puppetButton;
    public final TextButton proxyWarButton;
    public final TextButton linkButton;
    public final TextButton vassalTakeButton;
    public final TextButton vassalGiveButton;
    public final TextButton espionageButton;
    public final TextButton intelButton;
    public final TextButton supportButton;
    public final TextButton regimeChangeButton;
    public final TextButton uprisingButton;
    public final TextButton pulloutButton;
    public final TextButton pactButton;
    public final TextButton callAlliesButton;
    public final TextButton callWarAlliesButton;
    public final TextButton econInviteButton;
    public final TextButton lendLeaseButton;
    public final TextButton internalPoliticsButton;
    public final TextButton statsToggleButton;
    public final TextButton formablesButton;
    public final TextButton releaseCountryButton;
    public final TextButton budgetButton;

    // ================================================================
    //  Constructor
    // ================================================================

    public DiplomacyPanel3(ActionHandler actionHandler,
                           ClickHandler clickHandler,
                           NextListener onNextListener,
                           FocusHandler focus,
                           FieldsHandler fieldsHandler,
                           DragHandler actionRow) {
        // The collaborators are assigned before any button is built, because every task below
        // receives this panel.
        this.actionHandler = actionHandler;
        this.clickHandler = clickHandler;
        this.onNextListener = onNextListener;
        this.focusHandler = focus;
        this.fieldsArea = fieldsHandler;
        this.actionRow = actionRow;
        // ----- Measure content height for scroll bounds -----
        final int screenW = UiDraw.screenWidth;
        // Sizes go through UiDraw.scale so the layout follows the display scale. The worked
        // numbers in later comments assume a scale that returns its argument unchanged.
        final int pad = UiDraw.scale(32);
        // The panel is at most 480 wide but always leaves 60 of screen width free. On a 400-wide
        // screen this gives min(480, 340) = 340, so the inner width cw is 340 - 2*32 = 276.
        final int panelW = Math.min(UiDraw.scale(480), screenW - UiDraw.scale(60));
        final int cw = panelW - pad * 2;

        final int btnH = UiDraw.scale(56);
        final int rowGap = UiDraw.scale(16);
        int statusH = UiDraw.scale(44);
        int statusGap = UiDraw.scale(3);
        int financeGap = UiDraw.scale(32);
        int statsCardH = UiDraw.scale(200);

        // Rows start below the status bar and the statistics card
        final int warRowY = UiDraw.scale(16) + statsCardH + (statusGap + rowGap + (pad + statusH));
        // Each later row is one button height plus one gap further down (56 + 16 = 72). The
        // finance row also gets financeGap, so it lands at 311 + 72 + 32 = 415. After that,
        // relations is at 487, puppet 559, espionage 631, support 703, pact 775 and allies 847.
        final int rowStep = btnH + rowGap;
        final int financeRowY = financeGap + (warRowY + rowStep);
        final int relationsRowY = financeRowY + rowStep;
        final int puppetRowY = relationsRowY + rowStep;
        final int espionageRowY = puppetRowY + rowStep;
        final int supportRowY = espionageRowY + rowStep;
        final int pactRowY = supportRowY + rowStep;
        final int alliesRowY = pactRowY + rowStep;

        // Total scrollable height is the last row's bottom plus padding: 847 + 56 + 32 = 935 at
        // unit scale. Adding or moving a row means updating this chain of row positions.
        contentHeight = alliesRowY + btnH + pad;

        // Right-aligns the panel with a margin of 16. On a 400-wide screen with panelW 340, x =
        // 400 - 340 - 16 = 44.
        final int panelX = screenW - panelW - UiDraw.scale(16);
        final int panelYTop = UiDraw.topBarHeight();
        // Available height is everything below the top bar, minus a bottom margin of 20.
        final int ph = UiDraw.screenHeight - panelYTop - UiDraw.scale(20);

        // The panel is only as tall as its content or the available space, whichever is smaller.
        // With ph 700 and content 935, visibleH is 700 and maxScroll is 235. With ph 1000,
        // visibleH is 935 and maxScroll is 0, so there is nothing to scroll.
        final int visibleH = Math.min(contentHeight, ph);
        maxScroll = Math.max(0, contentHeight - visibleH);

        // Collects every button in creation order. This list alone is what openPanel receives, and
        // the wrapping loop only walks this list.
        final ArrayList<Widget> actions = new ArrayList<>();

        int zoneW = UiDraw.scale(8);

        // Covers the status bar strip at the top of the content, starting zoneW to the right of
        // the padding and narrowed by the same amount. It is modal and filled with the panel
        // colour.
        dragOverlay = new Button(zoneW + pad, pad, cw - zoneW, statusH, UiDraw.colorPanel, "");
        dragOverlay.setFillColor(UiDraw.panelFill);
        dragOverlay.modal = true;

        // Row 1: Declare War | Ultimatum
        int gap = UiDraw.scale(16);
        // Splits the row into a wide button and a square icon button btnH wide. At cw 276: narrowW
        // is 220, the war button is 204 wide, and the ultimatum starts at 32 + 204 + 16 = 252 and
        // ends at 308, which is exactly pad + cw.
        int narrowW = cw - btnH;
        int warBtnW = narrowW - gap;
        int ultW = btnH; // Square button for icon
        declareWarButton = new TextButton(pad, warRowY, warBtnW, btnH,
                LanguageManager.translate("dip_declare_war"),
                UiDraw.colorAccent, Color.WHITE,
                new DeclareWarTask(this));
        declareWarButton.icon = ImageAssets.warIcon;
        declareWarButton.centered = true;
        // The label comes from the constructor argument. The text field gets a second, tt_-keyed
        // string, and the same pattern repeats for most buttons below.
        declareWarButton.text = LanguageManager.translate("tt_dip_war");
        actions.add(declareWarButton);
        // An empty label leaves only the icon on this square button. Its only words come from the
        // text field.
        ultimatumButton = new TextButton(pad + warBtnW + gap, warRowY, ultW, btnH, "",
                GREY_BROWN, Color.WHITE, new UltimatumClickAction(this));
        ultimatumButton.icon = ImageAssets.ultimatumIcon;
        ultimatumButton.text = LanguageManager.translate("dip_btn_ultimatum_tt");
        actions.add(ultimatumButton);

        // Full width. Unlike the other buttons, its text colour is UiDraw.colorMuted rather than
        // white.
        financeButton = new TextButton(pad, financeRowY, cw, btnH,
                LanguageManager.translate("dip_finance"),
                colorGold, UiDraw.colorMuted,
                new FinanceClickHandler(this));
        financeButton.icon = ImageAssets.menuMoneyIcon;
        financeButton.centered = true;
        financeButton.text = LanguageManager.translate("tt_dip_finance");
        actions.add(financeButton);

        // Row 1: Increase Relations + Decrease Relations.
        int relGap = UiDraw.scale(12);
        // Two equal halves separated by relGap. At cw 276: (276 - 12) / 2 = 132, and the second
        // half starts at 32 + 132 + 12 = 176. When cw - relGap is odd, integer division drops one
        // pixel at the right edge.
        int halfW = (cw - relGap) / 2;
        improveRelationsButton = new TextButton(pad, relationsRowY, halfW, btnH,
                LanguageManager.translate("dip_improve_rel"),
                GREEN, Color.WHITE,
                new DiplomacyActionTask(this, 22));
        improveRelationsButton.icon = ImageAssets.diploHeartIcon;
        improveRelationsButton.centered = true;
        actions.add(improveRelationsButton);
        worsenRelationsButton = new TextButton(pad + halfW + relGap, relationsRowY, halfW, btnH,
                LanguageManager.translate("dip_worsen_rel"),
                GREY_BROWN, Color.WHITE,
                new DiplomacyActionTask(this, 23));
        worsenRelationsButton.icon = ImageAssets.rivalsIcon;
        worsenRelationsButton.centered = true;
        actions.add(worsenRelationsButton);
        // Uses the same y as the improve/worsen pair, and all three start visible. What shows on
        // this row is left to the visible flags and later refreshes.
        allianceButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_alliance"),
                OLIVE, Color.WHITE, new DiplomacyActionTask(this, 24));
        allianceButton.icon = ImageAssets.allianceIcon;
        allianceButton.centered = true;
        allianceButton.text = LanguageManager.translate("tt_dip_ally");
        actions.add(allianceButton);

        // Full-width: Cede Land (hidden by default)
        cedeLandButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_cede_land"),
                FOREST_GREEN, Color.WHITE, new DiplomacyActionTask(this, 25));
        cedeLandButton.icon = ImageAssets.unionIcon;
        cedeLandButton.centered = true;
        cedeLandButton.text = LanguageManager.translate("tt_dip_cede_land");
        cedeLandButton.visible = false;
        actions.add(cedeLandButton);
        // Full-width: Transfer Reserves (hidden by default)
        transferReservesButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_transfer_reserves"),
                colorGold, Color.WHITE, new DiplomacyActionTask(this, 26));
        transferReservesButton.icon = ImageAssets.paymentsIcon;
        transferReservesButton.centered = true;
        transferReservesButton.text = LanguageManager.translate("tt_dip_transfer_reserves");
        transferReservesButton.visible = false;
        actions.add(transferReservesButton);
        // Full-width: Diplomatic Agreements
        agreementsButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_diplomatic_agreements"),
                GREEN, Color.WHITE, new DiplomacyActionTask(this, 27));
        agreementsButton.icon = ImageAssets.handshakeStatIcon;
        agreementsButton.centered = true;
        agreementsButton.text = LanguageManager.translate("tt_dip_diplomatic_agreements");
        actions.add(agreementsButton);

        int puppetGap = UiDraw.scale(16);
        // Same wide-plus-square split as the war row, so the proxy-war square ends flush with the
        // right padding.
        int puppetW = narrowW - puppetGap;
        puppetButton = new TextButton(pad, puppetRowY, puppetW, btnH,
                LanguageManager.translate("dip_puppet"),
                BLUE, Color.WHITE, new DiplomacyActionTask(this, 0));
        puppetButton.icon = ImageAssets.handshakeIcon;
        puppetButton.centered = true;
        puppetButton.text = LanguageManager.translate("tt_dip_puppet");
        actions.add(puppetButton);
        proxyWarButton = new TextButton(puppetW + pad + puppetGap, puppetRowY, ultW, btnH, "",
                UiDraw.colorAccent, Color.WHITE, new DiplomacyActionTask(this, 1));
        proxyWarButton.icon = ImageAssets.proxyWarIcon;
        proxyWarButton.text = LanguageManager.translate("proxy_war_tooltip");
        actions.add(proxyWarButton);
        // Occupies the whole puppet row but starts hidden. It has no label or tooltip string, only
        // its icon.
        linkButton = new TextButton(pad, puppetRowY, cw, btnH, "", BLUE, Color.WHITE,
                new DiplomacyActionTask(this, 2));
        linkButton.icon = ImageAssets.linkIcon;
        linkButton.centered = true;
        linkButton.wrapping = true; // Long text that needs wrapping
        linkButton.visible = false;
        actions.add(linkButton);
        // Half-width: Take / Give land (hidden by default)
        int gap3 = UiDraw.scale(16);
        // The take/give halves use a gap of 16 here rather than the 12 used on the relations row.
        // At cw 276 each half is 130 wide.
        int halfW3 = (cw - gap3) / 2;
        vassalTakeButton = new TextButton(pad, puppetRowY, halfW3, btnH,
                LanguageManager.translate("dip_vassal_take_land"),
                UiDraw.colorAccent, Color.WHITE, new DiplomacyActionTask(this, 3));
        vassalTakeButton.text = LanguageManager.translate("tt_dip_vassal_take_land");
        vassalTakeButton.icon = ImageAssets.mapStatIcon;
        vassalTakeButton.centered = true;
        vassalTakeButton.visible = false;
        actions.add(vassalTakeButton);
        vassalGiveButton = new TextButton(pad + halfW3 + gap3, puppetRowY, halfW3, btnH,
                LanguageManager.translate("dip_vassal_give_land"),
                FOREST_GREEN, Color.WHITE, new DiplomacyActionTask(this, 4));
        vassalGiveButton.text = LanguageManager.translate("tt_dip_vassal_give_land");
        vassalGiveButton.icon = ImageAssets.mapStatIcon;
        vassalGiveButton.centered = true;
        vassalGiveButton.visible = false;
        actions.add(vassalGiveButton);
        int espionageGap = UiDraw.scale(16);
        int espionageW = narrowW - espionageGap;
        // Repeats the wide-plus-square split. The intel square reuses ultW, so its width stays
        // equal to btnH.
        espionageButton = new TextButton(pad, espionageRowY, espionageW, btnH,
                LanguageManager.translate("dip_espionage"),
                colorPurple, Color.WHITE, new EspionageAction(this));
        espionageButton.icon = ImageAssets.sabotageIcon;
        espionageButton.centered = true;
        espionageButton.text = LanguageManager.translate("tt_dip_espionage");
        actions.add(espionageButton);
        // Square intel button next to espionage
        intelButton = new TextButton(pad + espionageW + espionageGap, espionageRowY, ultW, btnH, "",
                colorPurple, Color.WHITE, new IntelAction(this));
        intelButton.icon = ImageAssets.menuVisibilityIcon;
        intelButton.text = LanguageManager.translate("dip_intel_tt");
        actions.add(intelButton);
        // Support, regime change, uprising and pull out all share this one rectangle. Only pull
        // out starts hidden.
        supportButton = new TextButton(pad, supportRowY, cw, btnH,
                LanguageManager.translate("dip_support"),
                FOREST_GREEN, Color.WHITE, new DiplomacyActionTask(this, 5));
        supportButton.icon = ImageAssets.paymentsIcon;
        supportButton.centered = true;
        supportButton.text = LanguageManager.translate("tt_dip_support");
        actions.add(supportButton);
        // Regime Change / Uprising / Pull Out share the support row
        regimeChangeButton = new TextButton(pad, supportRowY, cw, btnH,
                LanguageManager.translate("dip_regime_change"),
                MAROON, Color.WHITE, new DiplomacyActionTask(this, 6));
        regimeChangeButton.icon = ImageAssets.accountBalanceIcon;
        regimeChangeButton.centered = true;
        regimeChangeButton.text = LanguageManager.translate("tt_dip_regime_change");
        actions.add(regimeChangeButton);
        uprisingButton = new TextButton(pad, supportRowY, cw, btnH,
                LanguageManager.translate("dip_uprising"),
                MAROON, Color.WHITE, new DiplomacyActionTask(this, 7));
        uprisingButton.icon = ImageAssets.fireIcon;
        uprisingButton.centered = true;
        uprisingButton.wrapping = true; // Long text that needs wrapping
        uprisingButton.text = LanguageManager.translate("tt_dip_uprising");
        actions.add(uprisingButton);
        pulloutButton = new TextButton(pad, supportRowY, cw, btnH,
                LanguageManager.translate("dip_pullout"),
                MAROON, Color.WHITE, new DiplomacyActionTask(this, 8));
        pulloutButton.icon = ImageAssets.allianceIcon;
        pulloutButton.centered = true;
        pulloutButton.wrapping = true;
        pulloutButton.visible = false;
        actions.add(pulloutButton);
        // Uses NEUTRAL, which is UiDraw.colorText read when the class loads.
        pactButton = new TextButton(pad, pactRowY, cw, btnH,
                LanguageManager.translate("dip_pact"),
                NEUTRAL, Color.WHITE, new DiplomacyActionTask(this, 9));
        pactButton.icon = ImageAssets.diploTruceIcon;
        pactButton.centered = true;
        pactButton.text = LanguageManager.translate("tt_dip_pact");
        actions.add(pactButton);
        // Both allies buttons use the dip_call_allies label. They differ in task code, colour and
        // icon, and the second starts hidden.
        callAlliesButton = new TextButton(pad, alliesRowY, cw, btnH,
                LanguageManager.translate("dip_call_allies"),
                OLIVE, Color.WHITE, new DiplomacyActionTask(this, 10));
        callAlliesButton.icon = ImageAssets.allianceIcon;
        callAlliesButton.centered = true;
        callAlliesButton.text = LanguageManager.translate("tt_dip_call_allies");
        callAlliesButton.wrapping = true;
        actions.add(callAlliesButton);
        callWarAlliesButton = new TextButton(pad, alliesRowY, cw, btnH,
                LanguageManager.translate("dip_call_allies"),
                UiDraw.colorAccent, Color.WHITE, new DiplomacyActionTask(this, 11));
        callWarAlliesButton.icon = ImageAssets.decoSwordsIcon;
        callWarAlliesButton.centered = true;
        callWarAlliesButton.wrapping = true;
        callWarAlliesButton.visible = false;
        actions.add(callWarAlliesButton);
        // The economic invite and lend-lease buttons are also stacked on the relations row and
        // start hidden.
        econInviteButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_econ_invite"),
                colorGold, Color.WHITE, new DiplomacyActionTask(this, 12));
        econInviteButton.icon = ImageAssets.goldIcon;
        econInviteButton.centered = true;
        econInviteButton.wrapping = true;
        econInviteButton.visible = false;
        actions.add(econInviteButton);
        lendLeaseButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_lendlease"),
                FOREST_GREEN, Color.WHITE, new DiplomacyActionTask(this, 13));
        lendLeaseButton.icon = ImageAssets.tankBadgeIcon;
        lendLeaseButton.centered = true;
        lendLeaseButton.wrapping = true;
        lendLeaseButton.text = LanguageManager.translate("tt_dip_lendlease");
        lendLeaseButton.visible = false;
        actions.add(lendLeaseButton);
        // Icon tiles: Internal Politics, Statistics, Formables, Release Country, Budget
        int politicsW = UiDraw.scale(44);
        int politicsH = UiDraw.scale(56);
        internalPoliticsButton = new TextButton(0, 0, politicsW, politicsH, "",
                Color.CLEAR, Color.WHITE, new DiplomacyActionTask(this, 14));
        // hasKey guards the lookup. A missing key falls back to a fixed English string instead of
        // whatever translate returns.
        internalPoliticsButton.text = LanguageManager.hasKey("dip_internal_politics") ?
                LanguageManager.translate("dip_internal_politics") : "Internal Politics";
        actions.add(internalPoliticsButton);

        int statsW = UiDraw.scale(44);
        int statsH = UiDraw.scale(56);
        statsToggleButton = new TextButton(0, 0, statsW, statsH, "",
                Color.CLEAR, Color.WHITE, new DiplomacyActionTask(this, 15));
        statsToggleButton.text = LanguageManager.hasKey("tt_stats_toggle") ?
                LanguageManager.translate("tt_stats_toggle") : "Toggle Statistics";
        actions.add(statsToggleButton);
        int formW = UiDraw.scale(44);
        int formH = UiDraw.scale(56);
        formablesButton = new TextButton(0, 0, formW, formH, "",
                Color.CLEAR, Color.WHITE, new DiplomacyActionTask(this, 16));
        formablesButton.text = LanguageManager.hasKey("dip_formables_btn") ?
                LanguageManager.translate("dip_formables_btn") : "Formable Nations";
        actions.add(formablesButton);
        int releaseW = UiDraw.scale(44);
        int releaseH = UiDraw.scale(56);
        releaseCountryButton = new TextButton(0, 0, releaseW, releaseH, "",
                Color.CLEAR, Color.WHITE, new DiplomacyActionTask(this, 17));
        releaseCountryButton.text = LanguageManager.hasKey("dip_release_country") ?
                LanguageManager.translate("dip_release_country") : "Release Country";
        actions.add(releaseCountryButton);
        int budgetW = UiDraw.scale(44);
        int budgetH = UiDraw.scale(56);
        budgetButton = new TextButton(0, 0, budgetW, budgetH, "", Color.CLEAR,
                Color.WHITE, new MiscActionTask(3));
        // If tt_budget_tab is missing, the text falls back to another translation key instead of a
        // literal.
        budgetButton.text = LanguageManager.hasKey("tt_budget_tab") ?
                LanguageManager.translate("tt_budget_tab") : LanguageManager.translate("budget_nav_tab");
        actions.add(budgetButton);

        // Every text button wraps its label
        for (Widget a : actions) {
            // Forces wrapping on every TextButton in the list, which makes the per-button wrapping
            // lines above redundant. dragOverlay is not in the list and is left unchanged.
            if (a instanceof TextButton tb && !tb.wrapping) tb.wrapping = true;
        }

        // The panel gets visibleH, not contentHeight, as its height. The hidden part of the
        // content is what maxScroll measures.
        openPanel(panelX, panelYTop, panelW, visibleH, actions, false, true);
        // Runs last, so every final button field is already assigned and the panel is already
        // opened when it executes.
        refreshButtons(false);
    }

    /**
     * Tooltip text for a country's living standard: level, world rank,
     * comparison with the player, goods coverage hint and strike state.
     */
    public static String livingStandardText(CountryState cs, CountryState player) {
        // The level from MathUtil2.levelOf feeds both the tint and the translated level name. A
        // strike also affects the tint, through relationColor.
        int lvl = MathUtil2.levelOf(cs.livingStandard);
        Color lsColor = relationColor(lvl, cs.isOnStrike());
        StringBuilder sb = new StringBuilder("[H]");
        sb.append(cs.getLocalizedName()).append("\n");
        // Line 1 — current LS, two-color (label neutral, value tinted)
        sb.append(Tooltip.colorTag(lsColor, ImageAssets.workerIcon))
                .append(LanguageManager.translate("evt_var_living_standard"))
                .append('\t').append(coloredText(LanguageManager.translate(MathUtil2.levelName(lvl)), lsColor));
        // LS rank vs. all ranked countries
        RankingService rs = GameState.current().ranking();
        // The rank line appears only when the country has a rank greater than zero. The total is
        // the size of rankedCountries.
        if (rs.hasRank(cs) && rs.rankOf(cs) > 0) {
            sb.append("\n")
                    .append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(LanguageManager.format("ls_world_rank",
                            rs.rankOf(cs), ((List<?>) rs.rankedCountries).size()));
        }
        // Comparison with the player
        if (player != null && player != cs) {
            // A difference under 1.5 counts as equal. For example, 12.0 vs 10.0 gives delta 2.0,
            // which selects trendingUpIcon and dip_ls_better. 11.0 vs 10.0 gives 1.0, which
            // selects arrowForwardIcon and dip_ls_equal.
            float delta = cs.livingStandard - player.livingStandard;
            int dIcon = Math.abs(delta) < 1.5f ? ImageAssets.arrowForwardIcon
                    : delta > 0 ? ImageAssets.trendingUpIcon : ImageAssets.trendingDownIcon;
            // The key uses the same three-way choice as the icon above, so the two always agree.
            String dKey = Math.abs(delta) < 1.5f ? "dip_ls_equal"
                    : delta > 0 ? "dip_ls_better" : "dip_ls_worse";
            sb.append("\n")
                    .append(Tooltip.colorTag(UiDraw.colorTrend, dIcon))
                    .append(LanguageManager.translate(dKey));
            // Added only inside the comparison branch, so it is skipped when player is null or is
            // the same country.
            sb.append("\n[S][I:-1] ")
                    .append(LanguageManager.translate("tt_ls_marker_you"));
        }
        // Goods coverage hint when coverage is known and below half
        float gc = cs.goodsCoverage;
        // A negative coverage is treated as unknown and adds nothing. For example, 0.3 adds the
        // hint, while 0.5 and above do not.
        if (gc >= 0 && gc < 0.5f) {
            sb.append("\n")
                    .append(Tooltip.colorPrefix(ImageAssets.paidIcon))
                    .append(coloredText(LanguageManager.translate("ls_goods_partner_hint"), UiDraw.colorHint));
        }
        // The strike line comes last and is also reflected in the tint chosen at the top.
        if (cs.isOnStrike()) {
            sb.append("\n").append(Tooltip.colorTag(UiDraw.colorStrike, ImageAssets.warningIcon))
                    .append(Tooltip.linkMarkup(LanguageManager.translate("evt_var_on_strike"), false));
        }
        return sb.toString();
    }

    /**
     * Formats a multiplier with two decimal places; the value is rounded
     * to hundredths first to avoid floating-point artifacts.
     */
    public static String formatMultiplier(float f) {
        // Rounds to whole hundredths first. 1.05f * 100 is slightly below 105 as a float, but
        // Math.round gives 105, so i is 1 and fr is 5.
        int xi = Math.round(f * 100);
        int i = xi / 100, fr = Math.abs(xi % 100);
        // Fractions below 10 go through padStart with "0", as in 105 giving fr 5. Values of 10 to
        // 99 are used as they are.
        String frStr = (fr < 10 ? TextConcat.padStart(fr, "0") : String.valueOf(fr));
        String out = TextConcat.joinParts(i, "x", ".").append(frStr).toString();
        // Turns the value into its offset from 1.00 in hundredths before alignment formatting. For
        // example, 126 becomes 26, 100 becomes 0 and 80 becomes -20.
        xi -= 100;
        return Tooltip.formatByAlignment(out, xi);
    }

    public static int computeLayoutHeight() {
        // Title line, body line and fixed spacing
        int y1 = getTitleLineHeight();
        int y2 = UiDraw.scale(2) + y1;
        int y3 = getBodyLineHeight() + y2;
        int y4 = UiDraw.scale(4) + y3;
        int y5 = UiDraw.scale(7) + y4;
        return UiDraw.scale(8) + y5;
    }

    /**
     * Total strength of a country's alliance bloc: the sum over all allied
     * countries sharing its alliance leader. A country outside an alliance,
     * or without a leader, counts alone.
     */
    public static int calculateAllianceStrength(CountryState cs, ConcurrentHashMap countries) {
        // A non-ally, or an ally whose leader name is null, returns only its own strength.
        if (!cs.isAlly()) return cs.calculateTotalStrength();
        String leader = cs.getAllianceLeaderName();
        if (leader == null) return cs.calculateTotalStrength();
        int total = 0;
        // The raw map's values are cast to CountryState without a check. Any other value type
        // would throw ClassCastException during the loop.
        for (CountryState ally : (Collection<CountryState>) countries.values()) {
            if (!ally.isAlly()) continue;
            // Matches on the leader name. cs itself counts only through its own entry in the map.
            // For example, allies led by "A" with strengths 10, 20 and 30, plus one led by "B"
            // with 50, give 60 when the leader is "A".
            if (leader.equals(ally.getAllianceLeaderName()))
                total += ally.calculateTotalStrength();
        }
        return total;
    }

}
