/*
 * Holds the state of a diplomacy HUD panel as plain public fields, with no methods of its own. It
 * defines shared color constants and two lookup tables that map resource names to asset keys. It
 * keeps cached layout measurements, drag, scroll and fade state, tribute and rate values, and the
 * handler and button objects for input. Any code that reads or writes these fields shares the same
 * mutable state, because nothing here is private or synchronized.
 */
package app.ui;

import app.core.AppSupport;
import app.editor.ClickHandler;
import app.editor.ClickListener;
import app.editor.ConfirmListener;
import app.editor.DragHandler;
import app.editor.HoverHandler;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.ViewContext;
import app.effects.SmoothPoint;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ui.cell.Button;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.HashSet;
import app.core.TextConcat;
import app.draw.ImageAssets;
import app.editor.ActionHandler;
import app.editor.FieldsHandler;
import app.editor.FocusHandler;
import app.editor.MiscActionTask;
import app.editor.NextListener;
import stats.Ranking;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.LivingStandardLevels;
import ru.nortarex.david.cgs.game.LivingStandard;
import ui.cell.Widget;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import app.base.MathSupport;
import app.core.Align;
import app.core.Budget;
import app.draw.CountryFlagManager;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.MapScreen.DialogHost;
import app.editor.InputActionForwarderAlt;
import app.editor.WarManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryModifiers;
import ru.nortarex.david.cgs.game.GoodsSupply;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import java.util.HashMap;
import app.editor.Metrics;
import app.editor.UiKit;
import app.render2.TextEllipsizer;
import app.core.Layout;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Texture;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.TutorialManager;
import app.core.TextFormat;
import app.editor.Widgets.InputHandler;
import com.badlogic.gdx.math.Rectangle;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ui.cell.BaseActor;
import app.editor.UiText;
import app.editor.FormableOverlay;
import app.text.TextLayout;
import app.util.TextJoin;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.actions.SendGiftAction;
import editor.PanelListeners;
import editor.Scales;
import ru.nortarex.david.cgs.game.DiplomacyRules;
import ru.nortarex.david.cgs.game.Region;
import app.editor.Navigator;
import widget.HeaderBar;
import app.editor.TerritoryTable;
import app.editor.PanelContext;
import app.layout.Columns;
import ru.nortarex.david.cgs.menus.MainMenu;
import app.util.Strings;
import controls.Control;
import app.render.ListView;
import editor.Listeners.HoverListener;
import editor.Listeners.ReleaseListener;
import ru.nortarex.david.cgs.game.Texts;
import ru.nortarex.david.cgs.game.DiplomacyMath;
import text.Builders;
import ru.nortarex.david.cgs.game.FormableManager;
import app.editor.BarScale;
import app.editor.PanelWidgets;
import app.editor.TextUtil;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.NonAggressionPactAction;
import ru.nortarex.david.cgs.game.actions.TributeAction;
import ru.nortarex.david.cgs.game.SupportCalc;
import ru.nortarex.david.cgs.game.UprisingHelper;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.game.actions.JustifyWarAction;

/**
 * Declared final, so nothing can subclass it; as a HudBase, it holds the panel state and inherits
 * whatever HudBase supplies.
 */
public final class DiplomacyPanel3 extends Panel {

    /**
     * These aliases point at the same Color objects as UiDraw's constants, and libGDX Color is
     * mutable, so calling set on COLOR_ACTIVE would also change UiDraw.ACTIVE_COLOR.
     */
    public static final Color COLOR_ACTIVE = UiDraw.ACTIVE_COLOR;
    public static final Color COLOR_NEUTRAL_TEXT = UiDraw.NEUTRAL_COLOR;
    /**
     * UiDraw.themed takes two eight-digit RRGGBBAA hex strings and returns one Color built from
     * them; every constant here ends in ff, so each color is fully opaque.
     */
    public static final Color COLOR_MUTED = UiDraw.themed("bfb3a1ff", "56565bff");

    public static final Color COLOR_GREEN = UiDraw.themed("268026ff", "38b038ff");
    public static final Color COLOR_AMBER = UiDraw.themed("8c661aff", "d9a633ff");
    /**
     * Color.valueOf parses a single RRGGBBAA hex string, so these constants have one fixed value
     * whatever UiDraw.themed would pick for the themed ones.
     */
    public static final Color COLOR_GOLD = Color.valueOf("d4af37ff");
    public static final Color COLOR_OLIVE = Color.valueOf("57624dff");
    public static final Color COLOR_NAVY = Color.valueOf("1e3a8aff");
    public static final Color COLOR_PURPLE = Color.valueOf("4c1d95ff");
    public static final Color COLOR_DARK_GREEN = Color.valueOf("2d6a4fff");
    public static final Color COLOR_EMERALD = Color.valueOf("1b8a4eff");

    public static final Color COLOR_BORDER = UiDraw.BORDER_COLOR;
    public static final Color COLOR_NEUTRAL = UiDraw.NEUTRAL;
    public static final Color COLOR_SUBTLE_TEXT = UiDraw.themed("665a47ff", "b0acb8ff");
    public static final Color COLOR_ROW_BACKGROUND = UiDraw.themed("ebe0d1ff", "2d2b28ff");
    public static final Color COLOR_WARNING_BACKGROUND = UiDraw.themed("f2ded9ff", "2e1a1cff");
    public static final Color COLOR_RED = UiDraw.themed("af261eff", "f85858ff");
    public static final Color COLOR_POSITIVE = UiDraw.themed("4a8c3fff", "56c45eff");
    public static final Color COLOR_ORANGE = UiDraw.themed("c47f17ff", "e6a020ff");
    public static final Color COLOR_LINK_BLUE = UiDraw.themed("3b6ea8ff", "5b9ef5ff");
    public static final Color COLOR_GRAY = UiDraw.themed("888888ff", "707070ff");

    public static final Color COLOR_DEEP_BLUE = UiDraw.themed("1e3a8aff", "7ba3dcff");
    public static final Color COLOR_MAROON = UiDraw.themed("7a1f4bff", "8f2c5bff");

    // Resource identifiers, index-aligned with RESOURCE_ASSET_KEYS
    public static final String[] RESOURCE_KEYS = new String[] {"gold", "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium", "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"};

    /**
     * Has 16 entries, matched by index to RESOURCE_KEYS, so a new resource must go at the same
     * index in both arrays. The asset key can't be built by adding a prefix: index 4 maps timber
     * to res_wood and index 12 maps mechParts to res_parts.
     */
    public static final String[] RESOURCE_ASSET_KEYS = new String[] {"res_gold", "res_iron", "res_coal", "res_oil", "res_wood", "res_rubber", "res_aluminum", "res_uranium", "res_copper", "res_steel", "res_fuel", "res_ammo", "res_parts", "res_electronics", "res_trucks", "res_consumer_goods"};

    /**
     * Four bounds in ascending order, from 0 to 100, with gaps of 20, 25 and 55 between neighbors.
     */
    public static final float[] LEVEL_THRESHOLDS = new float[] {0.0F, 20.0F, 45.0F, 100.0F};
    /**
     * These cached bounds start at Integer.MIN_VALUE instead of 0, so an unassigned value stays
     * distinct from a real zero coordinate or size.
     */
    public int barTopMin = Integer.MIN_VALUE;
    public int barTop = Integer.MIN_VALUE;
    public int cachedLeft = Integer.MIN_VALUE;
    public int cachedRight = Integer.MIN_VALUE;
    public int cachedHeight = Integer.MIN_VALUE;
    public int anchorY2 = Integer.MIN_VALUE;
    public int cachedLayoutY = Integer.MIN_VALUE;
    public int cachedLayoutWidth = Integer.MIN_VALUE;

    /**
     * The array reference is final and its length is always 2, but each of its two label slots can
     * still be replaced.
     */
    public final String[] buttonLabels = new String[2];

    public int defaultTier = 1;

    public String title = null;
    /**
     * A maxWidth of -1 and a null title and font are the starting values, before anything is
     * assigned.
     */
    public int maxWidth = -1;
    public BitmapFont font = null;
    public ViewContext viewContext;
    public CountryState playerCountry;
    /**
     * An id of -1 lies outside the non-negative range of a list index, as does the -1 used by
     * focusRow and dragIndex below.
     */
    public int selectedId = -1;
    /**
     * Declared with the raw HashSet type, so the compiler accepts any element type and every read
     * needs a cast.
     */
    public final HashSet contributors = new HashSet<>();
    /*
     * Holds the diplomacy HUD panel's selection state and slider settings. Each setter turns (first
     * minus second) divided by third argument into a percentage, clamps it to 0..100 and snaps it to a
     * multiple of 5 before storing it; most also report a tutorial click event. onScroll shifts the
     * child widgets by the clamped scroll change, and isSelected checks the chosen nation against
     * selectedId.
     */


    public NationInfo selectedNation;
    public String filter = "";
    public int focusRow = -1;
    public ConfirmDialog confirmDialog;
    public ConfirmListener confirmListener;

    /*
     * Keeps the state of a diplomacy panel for one selected nation and turns the player's pending
     * choices into game actions. Every outgoing action takes the same route: it goes through
     * actionHandler when one is set, and otherwise runs directly on the GameState singleton.
     * containsPoint widens hit testing from the panel body to its visible buttons unless the panel is
     * compact. computeRowY places rows from a stored anchor. updateInviteButton sets an invite
     * button's label, colors and tooltip from alliance leadership, war status and eligibility.
     */
    public boolean enabled = false;
    public int scrollOffset2 = 0;
    public String caption = null;
    public PanelHost host;
    public boolean compact = false;
    public int dragIndex = -1;

    public boolean clickPending = false;

    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    public int dragHandle = 0;
    public float fadeAlpha = -1.0F;
    public boolean actionOneSet = false;
    public boolean actionTwoSet = false;
    public int goldTribute = 0;
    public int resourceTribute = 0;
    public boolean actionThreeSet = false;
    public boolean actionFourSet = false;
    public boolean actionFiveSet = false;
    public boolean actionSixSet = false;
    public boolean actionSevenSet = false;
    public boolean actionEightSet = false;
    /**
     * Default rates: tax 50, science 20, and an artillery budget of 20 with a limit of 0.
     */
    public int taxRate = 50;
    public int artilleryLimit = 0;
    public int artilleryBudget = 20;
    public int scienceRate = 20;

    public int maxIconHeight = 50;

    public CountryState focusedCountry;

    public CountryState counterpartNation;

    public CountryRanking ranking;

    /**
     * Final, so the panel keeps one Pressure instance for its whole lifetime; its contents can
     * change but the reference can't.
     */
    public final GovernmentAspects.Pressure budgetModel = new GovernmentAspects.Pressure();

    public int barWidth = 50;

    public int nuclearRowY = 0;

    public int armor = 0;

    public long lastUpdateTime = 0L;

    public int elapsed = 0;
    public final ClickHandler clickHandler;
    public final HoverHandler hoverHandler;
    public int regionX = 0;
    public int activeTab2 = 0;
    public int rowCount = 0;
    public int scrollMax = 0;
    public int listTop = 0;
    public int listHeight = 0;

    /**
     * One SmoothPoint for the panel's lifetime; code updates its state rather than replacing the
     * object.
     */
    public final SmoothPoint indicatorPosition = new SmoothPoint();
    public int armyRowHeight = 0;
    public int dragStartX2 = 0;
    public int armyRowX = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    public int lastTapY = 0;
    public int dealX = 0;
    public int animStep = 0;
    public int dealWidth = 0;
    public int buttonX2 = 0;
    public int dealY = 0;
    public int buttonWidth = 0;
    public int buttonHeight2 = 0;
    public int leverageRowH = 0;
    public int armyX = 0;
    public int armyWidth = 0;
    public int armyOffset = 0;
    public int blockX = 0;
    public int blockY = 0;
    public int blockW = 0;
    public int slotY = 0;
    public int deathCount = 0;
    public int lastPanelStamp = 0;
    /**
     * A final two-element int array: its contents can be overwritten, but its reference and length
     * never change.
     */
    public final int[] pairScratch = new int[2];
    public boolean pendingFlag = false;
    public boolean draggingTaxation = false;
    /**
     * The slider moves in steps of 25 by default.
     */
    public int sliderStep = 25;
    public int dragOriginX = 0;
    public float dragOriginValue = 0.0F;
    public int resourceIndex = 0;
    public final TextButton allianceButton;
    public final TextButton puppetButton;
    public final TextButton toggleButton;
    public final TextButton espionageButton;
    public boolean active = false;

    public final TextButton supportButton;

    public final TextButton regimeChangeButton;
    public final TextButton uprisingButton;

    public boolean finished = false;
    public String tooltipText = null;
    public float scrollVelocity = 0.0F;
    public boolean expanded = false;
    public int activeTab = -1;

    public int contentHeight = 0;

    public int cachedLayoutHeight = 0;
    public String tooltipText2 = null;
    public String headerText;
    public String areaLabel;
    public String detailText;
    public String summaryText;
    public String hoverKey = null;
    public float alpha = 0.0F;
    /**
     * The default accent is the shared UiDraw.DEFAULT_ACCENT object, so changing it in place would
     * change every user of that constant; assigning a new Color to the field avoids this.
     */
    public Color accentColor = UiDraw.DEFAULT_ACCENT;
    public float fadeSpeed = 0.0F;
    public float fadeTarget = 0.0F;
    public int cooldownFrames = 0;

    /**
     * lastClick uses -1 and cachedRegionKey uses Integer.MIN_VALUE as their starting values,
     * matching the conventions above.
     */
    public int lastClick = -1;
    public int cachedRegionKey = Integer.MIN_VALUE;
    /**
     * Fields without an initializer take Java's defaults: false for layoutPending and 0 for the
     * button and panel coordinates.
     */
    public boolean layoutPending;
    public int buttonTop;
    public final TextButton callAlliesButton;
    public final TextButton btnPlus;
    public final TextButton allianceCheck;
    public final TextButton pactButton;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public int buttonHeight3;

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

    /**
     * Diplomacy panel for managing relationships with a country.
     * Shows all possible diplomatic actions and options.
     */


    // ===== Button color constants =====

    /*
     * Drives a diplomacy HUD panel for one selected nation and its CountryState. It turns slider
     * clicks into percentages stepped by 5, and it recolours and relabels action buttons from the
     * player's gold, diplomacy points and the nation's liberty desire. It also measures text and
     * section heights for layout. The layout helpers share mutable state: wrapText caches its last
     * text, width and font and leaves its split lines in buttonLabels. Several cached coordinates use
     * Integer.MIN_VALUE to mean "not yet computed", so moveChildren shifts only the ones already set.
     * Deactivating the panel also hides the linked stats panel and the shared popup.
     */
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
    /** Theme-aware muted brown (worsen relations, ultimatum). */
    public static final Color GREY_BROWN = UiDraw.themedColor("665a47ff", "b0acb8ff");
    /** Theme-aware maroon for government/revolution-themed buttons. */
    public static final Color MAROON = UiDraw.themedColor("7a1f4bff", "8f2c5bff");

    public CountryStatsPanel gameScreen;
    public GameState session;
    /** Top of the panel in screen coordinates, taken from y on each layout. */
    public int panelTop;
    public final NextListener onNextListener;
    public final FocusHandler focusHandler;

    /**
     * The drag handler is stored under the name actionRow. dragOverlay is built in the constructor
     * but never added to the widget list given to openPanel.
     */
    public final FieldsHandler fieldsArea;
    public final DragHandler actionRow;

    public int f_used = 50;
    public int f_limit = 20;

    public int ai = 0;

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
    public final TextButton transferReservesButton;
    public final TextButton agreementsButton;
    public final TextButton proxyWarButton;
    public final TextButton linkButton;
    public final TextButton vassalTakeButton;
    public final TextButton vassalGiveButton;
    public final TextButton intelButton;
    public final TextButton pulloutButton;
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
        final ArrayList<BaseActor> actions = new ArrayList<>();

        int zoneW = UiDraw.scale(8);

        // Covers the status bar strip at the top of the content, starting zoneW to the right of
        // the padding and narrowed by the same amount. It is modal and filled with the panel
        // colour.
        dragOverlay = new HeaderBar(zoneW + pad, pad, cw - zoneW, statusH, UiDraw.colorPanel, "");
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
        // the refresh and the layout show and place it as btnPlus
        btnPlus = econInviteButton;
        lendLeaseButton = new TextButton(pad, relationsRowY, cw, btnH,
                LanguageManager.translate("dip_lendlease"),
                FOREST_GREEN, Color.WHITE, new DiplomacyActionTask(this, 13));
        lendLeaseButton.icon = ImageAssets.tankBadgeIcon;
        lendLeaseButton.centered = true;
        lendLeaseButton.wrapping = true;
        lendLeaseButton.text = LanguageManager.translate("tt_dip_lendlease");
        lendLeaseButton.visible = false;
        actions.add(lendLeaseButton);
        // the refresh shows it (an ally at peace) and the layout places it as allianceCheck
        allianceCheck = lendLeaseButton;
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
        for (BaseActor a : actions) {
            // Forces wrapping on every TextButton in the list, which makes the per-button wrapping
            // lines above redundant. dragOverlay is not in the list and is left unchanged.
            if (a instanceof TextButton tb && !tb.wrapping) tb.wrapping = true;
        }

        // The panel gets visibleH, not contentHeight, as its height. The hidden part of the
        // content is what maxScroll measures.
        openPanel(panelX, panelYTop, panelW, visibleH, actions, false, true);
        // The panel's geometry under the names its layout and drawing parts read.
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        this.panelHeight = height;
        // Runs last, so every final button field is already assigned and the panel is already
        // opened when it executes.
        refreshButtons(false);
    }

    /**
     * Tooltip text for a country's living standard: level, world rank,
     * comparison with the player, goods coverage hint and strike state.
     */
    public static String livingStandardText(CountryState cs, CountryState player) {
        // The level from LivingStandardLevels.levelOf feeds both the tint and the translated level name. A
        // strike also affects the tint, through relationColor.
        int lvl = LivingStandardLevels.levelOf(cs.livingStandard);
        Color lsColor = relationColor(lvl, cs.isOnStrike());
        StringBuilder sb = new StringBuilder("[H]");
        sb.append(cs.getLocalizedName()).append("\n");
        // Line 1 — current LS, two-color (label neutral, value tinted)
        sb.append(Tooltip.colorTag(lsColor, ImageAssets.workerIcon))
                .append(LanguageManager.translate("evt_var_living_standard"))
                .append('\t').append(coloredText(LanguageManager.translate(LivingStandardLevels.levelName(lvl)), lsColor));
        // LS rank vs. all ranked countries
        Ranking rs = GameState.current().ranking();
        // The rank line appears only when the country has a rank greater than zero. The total is
        // the size of rankedCountries.
        if (rs.isRanked(cs) && rs.rankOf(cs) > 0) {
            sb.append("\n")
                    .append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(LanguageManager.format("ls_world_rank",
                            rs.rankOf(cs), ((List<?>) rs.ranking).size()));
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

    /*
     * Provides the diplomacy panel's static helpers, which fall into two groups: actions on the
     * selected nation and layout or drawing helpers. The action helpers read the panel's country,
     * selectedNation and selectedId. They check game rules and diplomacy points, then either forward a
     * DiplomacyAction, open a naming prompt, start map painting, or fill the shared MapScreen board
     * dialog. When an action is refused they show a red message and play the denied sound. The drawing
     * helpers size rows from UiDraw fonts, falling back to scaled constants when a font is missing.
     * They build colour-tagged tooltip strings and draw boxed titles, relation bars and flags.
     */

    /**
     * Panel state lives in public fields that the static helpers read and write through an explicit
     * panel argument. The layout fields (panelX to rowHeight) hold pixel positions, and the slider
     * fields start at 50, 20, 20 and 50.
     */

    /**
     * Both colours come from UiDraw.themeColor, which picks between two RGBA hex variants.
     * drawTitleBox uses this one as the box fill and ACCENT_COLOR for the value text.
     */
    public static final Color LIGHT_TEXT_COLOR = UiDraw.themeColor("f2ded9ff", "2e1a1cff");
    public static final Color ACCENT_COLOR = UiDraw.themeColor("af261eff", "f85858ff");

    /*
     * Handles touches on a diplomacy window and draws its header row. pressAt tests a touch against
     * regions in a fixed order and stops at the first match: the compact window, the header and its
     * corner button, the slider rows for the player's own country or a puppet, the gift slider, the
     * resource arrows and send button, then scrolling in the body, and finally HudBase. Row positions
     * come from fields such as armyBoxY, nuclearRowY and armyRowX, and from the cost and invest
     * bounds, so those must match the drawn layout when a touch arrives. A gift is checked for war,
     * amount, cooldown, diplomacy points and value before a SendGiftAction is forwarded. The remaining
     * methods read game state to give display ratios.
     */
    public CountryRanking cityData;
    public app.editor.MapScreen.InputActionForwarderAlt actionHandler;
    public boolean dirty;
    public int lastTurn = Integer.MIN_VALUE;
    public int selectedTab = 0;
    public float lastFillRatio = -1.0F;
    public int firstSliderValue = 50;
    public int secondSliderValue = 20;
    public int thirdSliderValue = 20;
    public int fourthSliderValue = 50;
    public int pendingCount = 0;
    public final ArrayList<int[]> markedRanges = new ArrayList<>();
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    public int headerY = 0;
    public int listY = 0;
    public int rowHeight = 0;
    public Color messageColor = UiDraw.borderColor;
    public int messageTimer = 0;
    public final TextButton btnExtra;
    public final TextButton btnBack;
    public final TextButton btnInfo;
    public final TextButton btnOptions;

    /**
     * Adds up the panel's vertical layout: the outer padding, one cell, the large font's line
     * height rounded up (scale(28) if that font is not loaded), three spacer gaps and the header
     * block. Because it is static, callers can size the panel before any instance exists.
     */
    public static int measureHeight() {
        int height = UiDraw.scale(6);
        height += getCellHeight();
        height += UiDraw.scale(2);
        BitmapFont largeFont = UiDraw.largeFont;
        height += largeFont != null ? (int) Math.ceil(largeFont.getLineHeight()) : UiDraw.scale(28);
        height += UiDraw.scale(4);
        height += UiDraw.scale(10);
        height += UiDraw.scale(8);
        height += getHeaderHeight();
        return height + UiDraw.scale(6);
    }

    /**
     * The guards need a country, a selected nation and a selected id other than -1. Without any of
     * them the call does nothing and shows no message.
     */
    public static void changeRelations(DiplomacyPanel3 panel, boolean improve) {
        if (panel.country == null || panel.selectedNation == null || panel.selectedId == -1) return;
        GameState gs = GameState.current();
        CountryState player = gs.playerCountry;
        if (player == null) return;

        // The cost depends on the player, the target's rank and the current AI relation, so the
        // price changes as relations move.
        long cost = panel.selectedNation == null ? 0L
                : WarBalance.relationChangeCost(GameState.current().playerCountry, panel.selectedNation.rank,
                        panel.getAiRelation());
        // Diplomacy points are checked before the relation bound. A nation already at 100 with too
        // few points therefore gets the "need diplomacy" message rather than "already max".
        if (player.getDiplomacyPoints() < cost) {
            panel.showMessage(LanguageManager.format("indicator_need_diplomacy", cost), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        int currentRel = panel.getAiRelation();
        
        // Relations are bounded to -100..100. For example, improving at 100 or worsening at -100
        // is refused, while improving at 99 goes ahead.
        if ((improve && currentRel >= 100) || (!improve && currentRel <= -100)) {
            panel.showMessage(LanguageManager.translate(improve ? "dip_rel_already_max" : "dip_rel_already_min"), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        DiplomacyAction action = new DiplomacyAction(
            0,
            improve ? DiplomacyAction.DiplomacyType.IMPROVE_RELATIONS 
                    : DiplomacyAction.DiplomacyType.WORSEN_RELATIONS,
            panel.selectedNation.name,
            cost
        );
        // When an action handler is set, the action is forwarded instead of applied here.
        // Otherwise it runs at once against the current game state.
        app.editor.MapScreen.InputActionForwarderAlt actionHandler = panel.actionHandler;
        if (actionHandler != null) {
            actionHandler.forward(action);
        } else {
            action.execute(gs);
        }
        
        // The success sound, message and refresh always follow, even when the action was only
        // forwarded and has not yet taken effect.
        SoundManager.getInstance().play(SoundManager.SoundEffect.DIPLOMACY_POINT);
        panel.showMessage(LanguageManager.translate(improve ? "dip_msg_rel_improved" : "dip_msg_rel_worsened"), improve ? Color.GREEN : Color.ORANGE);
        panel.refresh();
    }

    /**
     * Maps a tier to a colour. When lowest is set, or the tier is 1 or below, the result is the
     * bad colour; tier 2 gives warn and any higher tier gives good. For example, tierColor(3,
     * false) is good but tierColor(3, true) is bad.
     */
    public static Color tierColor(int tier, boolean lowest) {
        if (!lowest && tier > 1) {
            if (tier == 2) {
                return UiDraw.warnColor;
            }
            return UiDraw.goodColor;
        }
        return UiDraw.badColor;
    }

    /**
     * The type argument is passed to the alliance checks. Type 1 selects the economic-union name
     * strings, and any other value selects the alliance strings.
     */
    public static void inviteToAlliance(DiplomacyPanel3 panel, int type) {
        if (panel.country == null || panel.selectedNation == null) return;
        GameState gs = GameState.current();

        // A war between the selected id and the selected nation blocks any invitation before
        // eligibility is checked.
        if (gs.warManager.isAtWar(panel.selectedId, panel.selectedNation.id)) {
            panel.showMessage(LanguageManager.translate("dip_war_status"), Color.RED);
            return;
        }

        CountryState player = gs.playerCountry;
        if (player == null) return;
        AllianceHelper.AllianceResult result =
            AllianceHelper.checkAllianceEligibility(gs, panel.country, player, type);
        if (!result.allowed) {
            panel.showMessage(LanguageManager.format("dip_invite_refuses", AllianceHelper.describeAllianceReason(result)), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        String selectedName = panel.selectedNation.name;
        // Naming is offered only when neither the player nor the target already has a leader for
        // this alliance type. Otherwise the invite is sent with a null name, as it is when the map
        // screen or its dialog panel is missing.
        boolean leadershipAvailable =
            AllianceHelper.getLeaderName(type, player) == null
            && AllianceHelper.getLeaderName(type, panel.country) == null;
        MapScreen mapScreen = MapScreen.instance;
        if (leadershipAvailable && mapScreen != null && mapScreen.dialogPanel != null) {
            // The default name is the player's localized name formatted into the union string, or
            // the alliance prefix plus a space and that name. NameInputListener is handed the
            // default so it can fall back on it.
            String defaultName = type == 1
                ? LanguageManager.format("econ_union_default_name", player.getLocalizedName())
                : LanguageManager.translate("alliance_default_prefix") + " " + player.getLocalizedName();
            mapScreen.dialogPanel.showTextInput(
                LanguageManager.translate(type == 1 ? "econ_name_prompt" : "alliance_name_prompt"),
                defaultName,
                LanguageManager.translate("alliance_name_hint"),
                new NameInputListener(panel, selectedName, type, defaultName));
        } else {
            panel.sendAllianceInvite(type, selectedName, null);
        }
    }

    /**
     * Works only on a puppet whose puppet master is the player. Any other country returns silently
     * without a message.
     */
    public static void vassalTransfer(DiplomacyPanel3 panel, boolean isOur) {
        if (panel.country == null || panel.selectedNation == null || panel.selectedId == -1) return;
        CountryState player = GameState.current().playerCountry;
        if (player == null) return;
        if (!panel.country.isPuppet()) return;
        if (!player.getName().equals(panel.country.getPuppetMasterName())) return;

        if (player.diplomacyPoints < WarBalance.vassalTransferCost(player)) {
            panel.showMessage(LanguageManager.translate("dip_vassal_msg_no_dp"), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen != null) {
            NationInfo selected = panel.selectedNation;
            String selectedName = selected.name;
            int selectedNationId = selected.id;
            // isOur swaps the two ids. Taking land makes the panel's selected id the recipient and
            // the selected nation the donor; giving reverses them.
            int recipientId = isOur ? panel.selectedId : selectedNationId;
            int donorId = isOur ? selectedNationId : panel.selectedId;
            // Starts map painting for the chosen pair. VassalTransferRunnable receives the nation
            // name and direction to act when painting completes. Without a MapScreen instance
            // nothing happens, even though points were already checked.
            mapScreen.startPainting(
                    recipientId,
                    donorId,
                    isOur ? "vassal_take" : "vassal_give",
                    null,
                    false,
                    new VassalTransferRunnable(panel, selectedName, isOur)
            );
        }
    }

    /**
     * Nothing happens unless a selected nation, a selected id and the map screen's board are all
     * present. The enemy's CountryState must also be found through the war manager and the
     * countries map.
     */
    public static void confirmJustifyWar(DiplomacyPanel3 panel) {
        GameState gs = GameState.current();
        if (panel.selectedNation == null) return;
        int selectedId = panel.selectedId;
        if (selectedId == -1) return;
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null || mapScreen.board == null) return;

        WarManager warManager = gs.warManager;
        // The enemy comes from the selected id via getPlayerByColor. The claimant is the panel's
        // selected nation, looked up by name.
        NationInfo enemy = warManager != null ? warManager.getPlayerByColor(selectedId) : null;
        if (enemy == null) return;
        ConcurrentHashMap countries = gs.countries;
        if (countries == null) return;
        CountryState enemyState = (CountryState) countries.get(enemy.name);
        if (enemyState == null) return;
        CountryState claimant = (CountryState) countries.get(panel.selectedNation.name);
        // A claimant missing from the map counts as territory size 0, which leaves the cost at its
        // minimum.
        long sizeDp = claimant != null ? claimant.getTerritorySize() : 0L;
        float baseCost = 60;
        // Territory adds size/10, capped at 240, to a base of 60; the sum is scaled by 0.8 and
        // truncated. For example, size 1000 gives (100 + 60) × 0.8 = 128, and size 5000 hits the
        // cap, giving (240 + 60) × 0.8 = 240.
        float scaledCost = (int) ((Math.min(240.0F, sizeDp / 10.0F) + baseCost) * 0.8F);
        // The enemy's modifier 19 scales the cost, and the result is rounded and kept at least 1.
        // planningCost is separate: the enemy's diplomacy cost multiplier times 70, so a
        // multiplier of 1.5 gives 105.
        int requiredDp = Math.max(1, Math.round(CountryModifiers.get(19, enemyState) * scaledCost));
        long planningCost = Math.round(enemyState.getDiplomacyCostMultiplier() * 70.0F);

        NationInfo claimantInfo = panel.selectedNation;
        // every change to the dialog's settings is preceded by ensureEditable()
        ConfirmDialog dialog = MapScreen.instance.board;
        dialog.ensureEditable();
        dialog.decorated = true;
        dialog.ensureEditable();
        dialog.accentColor.set(0.9F, 0.12F, 0.12F, 1.0F);
        int warIcon = ImageAssets.warIcon;
        dialog.ensureEditable();
        dialog.iconId = warIcon;
        int decoSwordsIcon = ImageAssets.decoSwordsIcon;
        dialog.ensureEditable();
        dialog.backgroundId = decoSwordsIcon;
        dialog.ensureEditable();
        dialog.maxWidth = 620;
        Color buttonColor = new Color(0.62F, 0.14F, 0.12F, 1.0F);
        dialog.ensureEditable();
        dialog.buttonColor = buttonColor;
        WarComparisonPanel comparison = new WarComparisonPanel(enemy, claimantInfo, requiredDp, planningCost);
        // The panel's filter text becomes the comparison's reason, the number of contributors
        // becomes the block count, and the fill ratio is clamped to 0..1. A null filter becomes an
        // empty reason.
        String reason = panel.filter;
        int blocks = panel.contributors.size();
        float claimable = panel.getFillRatio();
        comparison.reasonText = reason == null ? "" : reason;
        comparison.claimPercent = Math.max(0, blocks);
        comparison.claimShare = Math.max(0.0F, Math.min(1.0F, claimable));
        // Codes 18, 19 and 20 pick which DiplomacyActionTask branch runs for the comparison's
        // confirm, its cancel, and the dialog's own cancel.
        DiplomacyActionTask confirmTask = new DiplomacyActionTask(panel, 18);
        DiplomacyActionTask cancelTask = new DiplomacyActionTask(panel, 19);
        comparison.claimAction = confirmTask;
        comparison.reasonAction = cancelTask;
        dialog.ensureEditable();
        dialog.content = comparison;
        // The condition provider receives the planning cost and enemy state, so the dialog can
        // check diplomacy points against the planning cost.
        DiplomacyPointsCondition condition = new DiplomacyPointsCondition(planningCost, enemyState);
        dialog.ensureEditable();
        dialog.condition = condition;
        String importantText = LanguageManager.translate("jw_confirm");
        // When the translation lookup returns the key itself, the text is treated as missing and
        // the generic OK label is used. Likewise, a null cancel translation falls back to
        // "Cancel".
        String importantLabel = importantText != null && !importantText.equals("jw_confirm")
                ? importantText
                : LanguageManager.translate("menu_ok");
        dialog.show(
                LanguageManager.translate("dip_justify_confirm_title"),
                LanguageManager.format("jw_intro", claimantInfo.getDisplayName()),
                importantLabel,
                LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel",
                new JustifyWarRunnable(panel, claimantInfo),
                new DiplomacyActionTask(panel, 20));
    }

    /**
     * Writes one tooltip row: icon and label, an optional limit column, and the amount rounded
     * with a sign. A row is skipped only when the amount rounds to zero and there is no limit. For
     * example, 0.4 with a limit shows "0", while -2.6 shows -3 in the bad colour.
     */
    public static void appendRelationLine(StringBuilder out, int iconId, String label, float amount,
                                          String limit) {
        if (Math.abs(amount) < 0.5f && limit == null) return;
        out.append(Tooltip.colorPrefix(iconId))
           .append(label).append('\t');
        if (limit != null) out.append("[S]").append(limit).append('\t');
        int rounded = Math.round(amount);
        String shown = rounded > 0
                ? UiDraw.colorTag(UiDraw.goodColor) + "+" + rounded + "[]"
                : (rounded < 0 ? UiDraw.colorTag(UiDraw.badColor) + rounded + "[]" : "0");
        out.append(shown).append("\n");
    }

    /**
     * Compact rows use scale(2) instead of scale(8) of top padding, then add a standard button
     * height and a scale(10) bottom gap.
     */
    public static int buttonRowHeight(boolean compact) {
        int height = UiDraw.scale(compact ? 2 : 8);
        height += UiDraw.buttonHeight();
        return height + UiDraw.scale(10);
    }

    /**
     * This and smallCapHeight round the loaded font's cap height, falling back to scale(10) and
     * scale(7) when no font is loaded.
     */
    public static int bodyCapHeight() {
        BitmapFont bodyFont = UiDraw.bodyFont;
        return bodyFont != null ? Math.round(bodyFont.getCapHeight()) : UiDraw.scale(10);
    }

    public static int smallCapHeight() {
        BitmapFont smallFont = UiDraw.smallFont;
        return smallFont != null ? Math.round(smallFont.getCapHeight()) : UiDraw.scale(7);
    }

    /**
     * Coverage of at least 0.95 is good and at least 0.6 is warn; anything lower, including
     * negative values, is bad.
     */
    public static Color coverageColor(float coverage) {
        return coverage >= 0.95F ? UiDraw.goodColor : coverage >= 0.6F ? UiDraw.warnColor : UiDraw.badColor;
    }

    public static String buildGoodsTooltip(CountryState country) {
        float goodsCoverage = country.goodsCoverage;
        StringBuilder builder = new StringBuilder("[H]");
        builder.append(Tooltip.colorPrefix(Budget.resolveResourceId(GameState.current().currentYear(), "consumerGoods")));
        builder.append(LanguageManager.translate("res_consumer_goods"));
        builder.append('\t');
        // Coverage is clamped at zero before converting to a percentage. For example, 0.734 shows
        // 73 in the warn colour, and -0.2 shows 0 in the bad colour.
        builder.append(colorize(LanguageManager.format("ls_goods_coverage",
                Integer.valueOf(Math.round(Math.max(0.0F, goodsCoverage) * 100.0F))), coverageColor(goodsCoverage)));
        builder.append('\n');
        // The fix kind picks the second line. NONE shows a check mark with the full-supply text,
        // TECH names the light-industry upgrade, and other kinds show their own label key with a
        // warning icon.
        GoodsSupply.Fix fix = country.goodsFix();
        if (fix == GoodsSupply.Fix.NONE) {
            int checkIcon = ImageAssets.checkIcon;
            builder.append(Tooltip.tintedIcon(UiDraw.goodColor, checkIcon));
            builder.append(Tooltip.wrapText(LanguageManager.translate("ls_goods_full"), true));
        } else if (fix == GoodsSupply.Fix.TECH) {
            builder.append(Tooltip.colorPrefix(ImageAssets.scienceIcon));
            builder.append(colorize(LanguageManager.format("ls_goods_need_tech",
                    LanguageManager.translate("upg_light_ind")), UiDraw.warnColor));
        } else {
            builder.append(Tooltip.colorPrefix(ImageAssets.warningIcon));
            builder.append(colorize(LanguageManager.translate(GoodsSupply.labelKey(fix)), UiDraw.warnColor));
        }
        return builder.append("\n[HR]\n[S]").append(LanguageManager.translate("tt_ls_goods")).toString();
    }

    /**
     * Draws a bordered box with a small centred title above a large accent-coloured value. Both
     * texts are shrunk to fit, and font scale is restored afterwards so other text is not
     * affected.
     */
    public static void drawTitleBox(SpriteBatch batch, int x, int y, int width, int height, String title, String value) {
        UiDraw.drawBox(batch, x, y, width, height, LIGHT_TEXT_COLOR, UiDraw.borderColor, UiDraw.scale(2));
        BitmapFont largeFont = UiDraw.largeFont;
        int capHeight = largeFont != null ? Math.round(largeFont.getCapHeight()) : UiDraw.scale(12);
        int titleLineHeight = getTitleLineHeight();
        // Centres the combined title and value block vertically. The block height is the title
        // line height, the large font's cap height and a scale(4) gap.
        int textY = LayoutMath.center(height - (UiDraw.scale(4) + titleLineHeight + capHeight), 2.0F, y);
        if (UiDraw.smallFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.smallFont, title);
            // A title wider than the box minus scale(8) is redrawn at 0.85 scale. It may still
            // overflow if 0.85 is not enough.
            if (layout.width > width - UiDraw.scale(8)) {
                UiDraw.smallFont.getData().setScale(0.85F, 0.85F);
                layout.setText(UiDraw.smallFont, title);
            }
            UiDraw.drawText(width / 2 + x - (int) (layout.width / 2.0F), textY, UiDraw.headingColor, batch, title);
            UiDraw.smallFont.getData().setScale(1.0F, 1.0F);
        }
        if (UiDraw.largeFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.largeFont, value);
            int available = width - UiDraw.scale(10);
            float textWidth = layout.width;
            float availableWidth = available;
            float scale;
            // The value is scaled to fit exactly. For example, a 300 px value in 200 px of room is
            // drawn at scale 0.667.
            if (textWidth > availableWidth) {
                scale = availableWidth / textWidth;
            } else {
                scale = 1.0F;
            }
            if (scale < 1.0F) {
                UiDraw.largeFont.getData().setScale(scale, scale);
            }
            layout.setText(UiDraw.largeFont, value);
            int valueX = width / 2 + x - (int) (layout.width / 2.0F);
            int valueY = getTitleLineHeight() + textY;
            UiDraw.drawTextPlain(valueX, UiDraw.scale(4) + valueY, ACCENT_COLOR, batch, value);
            if (scale < 1.0F) {
                UiDraw.largeFont.getData().setScale(1.0F, 1.0F);
            }
        }
    }

    /**
     * A null form gives just the "form: name" header line. Otherwise the tooltip adds the regime
     * line and the aspects summary with its detail lines.
     */
    public static String buildGovernmentTooltip(String formName, GovernmentForm form) {
        String header = LanguageManager.translate("dip_gov_form") + ": " + formName;
        if (form == null) {
            return header;
        }
        GovernmentAspects.Summary aspects = GovernmentAspects.of(form);
        StringBuilder builder = new StringBuilder("[H]");
        HashMap<GovernmentForm, GovernmentStyle.Entry> styles = GovernmentStyle.entries;
        GameState state = GameState.instance;
        String noMap = null;
        WarManager warManager;
        if (state != null) {
            warManager = state.warManager;
        } else {
            warManager = null;
        }
        // The icon depends on the current map name when a war manager exists, and is looked up
        // with a null map name otherwise.
        int iconId = GovernmentStyle.iconFor(warManager != null ? warManager.label : noMap, form);
        builder.append(Tooltip.tintedIcon(GovernmentStyle.colorFor(form), iconId));
        builder.append(header);
        builder.append("\n");
        builder.append(Tooltip.colorPrefix(RegimeText.iconFor(form.regime)));
        builder.append(RegimeText.nameOf(form.regime));
        builder.append("\n");
        builder.append(Tooltip.colorPrefix(ImageAssets.decoCastleIcon));
        builder.append(RegimeText.aspectsSummary(aspects));
        RegimeText.appendAspects(builder, aspects);
        return builder.toString();
    }

    /**
     * The fill width uses the percent clamped to 0..100, so 40% of a 200 px bar fills 80 px. The
     * colour blend uses the unclamped percent.
     */
    public static void drawRelationBar(float value, int x, int y, int width, int height, int percent, Color fromColor,
            Color toColor, SpriteBatch batch) {
        Color fill = UiDraw.panelFill;
        Color border = UiDraw.borderColor;
        UiDraw.drawBox(batch, x, y, width, height, fill, border, UiDraw.scale(1));
        int filled = (int) (Math.max(0, Math.min(100, percent)) / 100.0F * width);
        batch.setColor(new Color(fromColor).lerp(toColor, percent / 100.0F));
        if (filled > 0) {
            // The fill is inset by scale(1) on each side so it sits inside the border.
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiDraw.scale(1) + x, UiDraw.scale(1) + y,
                    filled - UiDraw.scale(2), height - UiDraw.scale(2));
        }
        batch.setColor(Color.WHITE);
        drawTickMarks(0.0F, value, x, y, width, height, batch);
        int markerWidth = UiDraw.scale(14);
        int markerHeight = UiDraw.scale(8) + height;
        int halfMarker = markerWidth / 2;
        int markerY = y - (markerHeight - height) / 2;
        // The marker is centred on the end of the fill, and its left edge is clamped to stay
        // between x - half and x + width - half. It reaches scale(4) beyond the bar on both edges.
        UiDraw.drawBox(batch, Math.max(x - halfMarker, Math.min(x + width - halfMarker, x + filled - halfMarker)),
                markerY, markerWidth, markerHeight, UiDraw.markerColor, border, UiDraw.scale(1));
    }

    /**
     * 85 and above is good, 50 to 84 is warn, and below 50 is bad.
     */
    public static Color percentColor(int percent) {
        return percent >= 85 ? UiDraw.goodColor : percent >= 50 ? UiDraw.warnColor : UiDraw.badColor;
    }

    /**
     * Returns "?" when the homeland name is null or empty. It returns the raw homeland name when
     * no country with that name exists, and the localized name otherwise.
     */
    public static String homelandDisplayName(CountryState.ConqueredRegion group) {
        String homelandName = group.homelandName;
        if (homelandName != null && !homelandName.isEmpty()) {
            CountryState homeland = GameState.current().countries.get(group.homelandName);
            if (homeland != null) {
                return homeland.getLocalizedName();
            }
            return group.homelandName;
        }
        return "?";
    }

    /**
     * Fits the flag inside width × height while keeping its aspect ratio, then centres it in the
     * box and returns the width actually drawn. For example, a 300 × 150 flag in a 60 × 40 box
     * scales by min(0.2, 0.267) = 0.2, giving 60 × 30.
     */
    public static int drawFlag(int x, int y, int width, int height, NationInfo nation, SpriteBatch batch) {
        LazyTexture flag = null;
        try {
            flag = ImageManager.getImage(CountryFlagManager.getInstance().getFlagId(nation.tag, nation.color));
        } catch (Exception e) {
            // without a flag only the placeholder box is drawn
        }
        int drawHeight;
        int drawWidth;
        if (flag != null) {
            flag.ensureLoaded();
            if (flag.width > 0) {
                flag.ensureLoaded();
                if (flag.height > 0) {
                    flag.ensureLoaded();
                    float scaleX = (float) width / flag.width;
                    flag.ensureLoaded();
                    float scale = Math.min(scaleX, (float) height / flag.height);
                    flag.ensureLoaded();
                    drawWidth = Math.max(1, Math.round(flag.width * scale));
                    flag.ensureLoaded();
                    drawHeight = MathSupport.scaleRound(flag.height, scale, 1);
                    x = Align.center(width, drawWidth, 2, x);
                    y = Align.center(height, drawHeight, 2, y);
                } else {
                    drawWidth = width;
                    drawHeight = height;
                }
            } else {
                // If the flag has a zero width or height, or could not be obtained, the whole box
                // is used, so a placeholder still fills the space.
                drawWidth = width;
                drawHeight = height;
            }
        } else {
            drawWidth = width;
            drawHeight = height;
        }
        // The background rectangle is drawn first so transparent parts of the flag, or a missing
        // flag, show a neutral fill.
        batch.setColor(0.8F, 0.76F, 0.68F, 1.0F);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, drawWidth, drawHeight);
        Color white = Color.WHITE;
        batch.setColor(white);
        if (flag != null) {
            flag.draw(batch, x, y, drawWidth, drawHeight);
        }
        Color nationColor = nation.color;
        // A scale(3) strip in the nation's colour runs along the edge at y + drawHeight, and only
        // when the nation has a colour.
        if (nationColor != null) {
            batch.setColor(nationColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y + drawHeight - UiDraw.scale(3), drawWidth,
                    UiDraw.scale(3));
            batch.setColor(white);
        }
        Color frame = UiDraw.frameColor;
        UiDraw.drawOutline(x, y, drawWidth, drawHeight, UiDraw.scale(1), frame, batch);
        return drawWidth;
    }

    /**
     * The header is one title line and one body line plus scale(8) of padding. measureHeight uses
     * this value.
     */
    public static int getHeaderHeight() {
        int height = getTitleLineHeight();
        height += getBodyLineHeight();
        return UiDraw.scale(8) + height;
    }

    /**
     * The closing "[]" ends the colour tag, so text after it returns to the previous colour.
     */
    public static String colorize(String text, Color color) {
        return UiDraw.colorTag(color) + text + "[]";
    }

    /*
     * Static helpers that draw one HUD panel and measure its parts. They draw label pairs, icon rows,
     * two-column rows, value bars with a marker, percentage bars with threshold marks and a knob,
     * thumbnail buttons, info rows and dividers. Row helpers pass their text through drawLabelPair,
     * fitText or UiKit truncation, so long text is ellipsized to the cell width. Height getters add
     * font line heights and UiKit.px paddings, and fall back to fixed scaled sizes when a font is
     * null, so layout can be measured before fonts exist. drawIconLabel, drawInfoRow and measureText
     * all overwrite UiKit's shared GlyphLayout, so a measurement has to be read right after its own
     * setText call.
     */

    /**
     * All shown methods are static and read none of these instance fields; their output depends only
     * on their arguments and on UiKit's shared fonts, colours and scale.
     */
    public static final Color LABEL_COLOR = UiKit.mutedInk;
    public static final Color colorBlue = UiKit.themed("3359a6ff", "598cf2ff");
    public final TextButton cedeLandButton;
    public int costRow = 0;
    public boolean running;

    public int cellIndex = 0;
    public int armyBoxX = 0;

    /**
     * Draws caption t in the small font and LABEL_COLOR, and value s one title line below it in
     * the main font and the given color. Either may be null, and a missing caption moves the value
     * up to the block top.
     */
    public static void drawLabelPair(int x, int y, int width, int height, Color color, SpriteBatch batch, String t, String s) {
        int block;
        // Block height is title line plus large cap height when both are given, large cap height
        // for a value alone, and small cap height otherwise, which includes a caption alone and
        // both null.
        if (t != null && s != null) block = getTitleLineHeight() + getLargeCapHeight();
        else if (s != null) block = getLargeCapHeight();
        else block = getSmallCapHeight();
        // Center the text block vertically in the cell, keeping a small top margin.
        int top = Math.max(UiKit.px(2), Math.round((height - block) / 2f));
        // With block 30 and height 40, top is round(10/2) = 5, so the caption starts at y+5. When
        // the block is taller than the cell, top becomes px(2) and the text runs past the bottom
        // instead of rising above y.
        if (t != null) UiKit.drawCaption(x, y + top, LABEL_COLOR, batch, fitText(width, t, true));
        if (s != null) {
            // The value line is pushed down by one title line only when a caption occupies the
            // line above.
            int Y = y + top + (t != null ? getTitleLineHeight() : 0);
            UiKit.drawText(x, Y, color, batch, UiKit.truncate(UiKit.mainFont, s, width, "…"));
        }
    }

    public static int getBodyLineHeight() {
        // The line height is rounded up so rows never get shorter than the font needs; px(17) is
        // used until the main font is set.
        return UiKit.mainFont != null ? (int) Math.ceil(UiKit.mainFont.getLineHeight()) : UiKit.px(17);
    }

    /**
     * A negative icon means no icon column, and the whole width goes to the label pair. Otherwise
     * the icon is drawn at the left, and the labels start px(7) to its right.
     */
    public static void drawSplitRow(SpriteBatch batch, int x, int y, int width, int height, int icon, Color tint, String c, String ph, Color FlagNation) {
        if (icon < 0) {
            drawLabelPair(x, y, width, height, FlagNation, batch, c, ph);
            return;
        }
        int minimumIconSize = UiKit.px(12);
        int maximumIconSize = UiKit.px(22);
        int preferredIconSize = MathUtil.shrinkAtMost(6, height, maximumIconSize);
        int labels = getTitleLineHeight() + getLargeCapHeight();
        // The icon size is limited by both the cell-derived preference and the label block height,
        // then raised to at least px(12). For example, a preference of 20 with labels of 28 gives
        // 20, and labels of 10 give 12.
        int iconSize = Math.max(minimumIconSize, Math.min(preferredIconSize, labels));
        TooltipHelpers.drawIcon(batch, icon, x, Layout.align(height, iconSize, 2, y), iconSize, tint);
        int labelX = x + UiKit.px(7) + iconSize;
        // The label column keeps at least px(10) of width even when the icon leaves less, so
        // narrow cells overflow rather than getting a zero or negative width.
        int labelW = Math.max(UiKit.px(10), width - (labelX - x));
        drawLabelPair(labelX, y, labelW, height, FlagNation, batch, c, ph);
    }

    public static int getTitleLineHeight() {
        // Same rounding as getBodyLineHeight but for the small font, with a px(13) fallback.
        return UiKit.smallFont != null ? (int) Math.ceil(UiKit.smallFont.getLineHeight()) : UiKit.px(13);
    }

    // Two label blocks side by side with a vertical separator between them.
    // The right block is optional: without its texts only the left column is drawn.
    public static void drawDoubleRow(SpriteBatch batch, int x, int y, int width, int height, boolean shaded, int icon, Color tintLeft, String c, String ph, Color colorP, int iconP, String cP, String ph2, Color Plane3) {
        // The shaded backdrop uses a theme-dependent colour and covers the whole row before either
        // column is drawn, so the columns sit on top of it.
        if (shaded) {
            if (UiKit.isDarkTheme()) batch.setColor(0.24f, 0.23f, 0.22f, 0.5f);
            else batch.setColor(0.87f, 0.83f, 0.75f, 0.45f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
            batch.setColor(Color.WHITE);
        }
        int gap = UiKit.px(10);
        // Integer halving can drop one pixel at the right edge. Width 210 with gap 10 gives halfW
        // 100, and the right column starts at x+110.
        int halfW = (width - gap) / 2;
        drawSplitRow(batch, x, y, halfW, height, icon, tintLeft, c, ph, colorP);
        // The right column and the separator appear only when cP or ph2 is non-null; iconP on its
        // own does not trigger them.
        if (cP != null || ph2 != null) {
            int rightX = x + halfW;
            // The right column always passes a null icon tint, so only the left icon can be tinted
            // by the caller.
            drawSplitRow(batch, rightX + gap, y, halfW, height, iconP, null, cP, ph2, Plane3);
            batch.setColor(BORDER_COLOR);
            // The 1-pixel separator sits in the middle of the gap and is inset px(4) from the
            // row's top and bottom.
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rightX + gap / 2, y + UiKit.px(4), UiKit.px(1), height - UiKit.px(8));
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Sum of the bar row pieces from drawProgressBar: the taller of the two label lines, px(4) to
     * the bar, px(10) of bar and px(10) of bottom padding. If px(n) returns n and the fallbacks
     * apply, that is 17+4+10+10 = 41.
     */
    public static int getPanelHeight() {
        int body = Math.max(getTitleLineHeight(), getBodyLineHeight());
        int labels = UiKit.px(4) + body;
        int maxIconHeight = UiKit.px(10) + labels;
        return UiKit.px(10) + maxIconHeight;
    }

    /**
     * Draws a caption and right-aligned value on one line, with a horizontal bar below spanning
     * poolSize to ap. The bar shows rawValue clamped to that range and an optional h2 marker, and
     * the method returns y plus getPanelHeight for the next stacked bar.
     */
    public static int drawProgressBar(SpriteBatch batch, int x, int y, int width, int icon, Color tint, String c, String ph, Color mel3, float rawValue, float poolSize, float ap, Color ven, boolean squat, float h2) {
        int barH = UiKit.px(10);

        int leftLabelH = getTitleLineHeight();
        int rightLabelH = getBodyLineHeight();
        int labelH = Math.max(leftLabelH, rightLabelH);
        int anatomyTop = y + labelH + UiKit.px(4);
        // The label row is as tall as the taller of the two fonts, so the caption and value share
        // the baseline UiKit.textTop computes for the main font.
        int labelTop = UiKit.textTop(UiKit.mainFont, y, labelH);

        // label with optional icon
        if (c != null) {
            // fillEndX is where the caption text starts; it moves right past the icon when one is
            // drawn.
            int fillEndX = x;
            if (icon >= 0) {
                int colW = UiKit.px(12);
                int z = getTitleLineHeight();
                int iconSizeEff = Metrics.clampAligned(3, z, labelH, colW);
                // The icon is centred on the small-cap band that ends at the main line's large-cap
                // height, so it lines up with the caption's letters rather than the row top.
                int cy = labelTop + getLargeCapHeight() - getSmallCapHeight() + (getSmallCapHeight() - iconSizeEff) / 2;
                TooltipHelpers.drawIcon(batch, icon, x, cy, iconSizeEff, tint);
                fillEndX = MathUtil.advance(5, iconSizeEff, x);
            }
            int mh = getSmallCapHeight();
            int anatomyBase = labelTop + getLargeCapHeight() - mh;
            // The caption may use only the left half of the bar width, minus the icon column,
            // which leaves the right half for the value text.
            String trim = fitText(width / 2 - (fillEndX - x), c, true);
            UiKit.drawCaption(fillEndX, anatomyBase, LABEL_COLOR, batch, trim);
        }

        // value text, right-aligned
        if (ph != null) {
            // The value is skipped entirely while the main font is null.
            BitmapFont font = UiKit.mainFont;
            if (font != null)
                UiKit.drawRightAligned(batch, font, ph, x + width, labelTop, mel3);
        }

        // bar
        batch.setColor(UiKit.trackFill);
        // The empty track is drawn first across the full width, then the fill over it.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, anatomyTop, width, barH);
        batch.setColor(Color.WHITE);
        // The range is at least 1, so the divisions below never divide by zero even when ap is at
        // most poolSize.
        float layoutH = Math.max(1f, ap - poolSize);
        // rawValue is clamped into [poolSize, ap]. If ap is below poolSize, min gives ap and max
        // then gives poolSize, so v equals poolSize.
        float v = Math.max(poolSize, Math.min(ap, rawValue));
        batch.setColor(ven);
        // In squat mode the fill grows from the centre, to the right for v >= 0 and to the left
        // for negative v. With poolSize -50, ap 50 and v 25, layoutH is 100 and the fill is a
        // quarter of the width right of centre; v = 50 reaches the right edge.
        if (squat) {
            int center = x + width / 2;
            int w = (int) (Math.abs(v) / layoutH * width);
            if (w > 0) {
                if (v >= 0)
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, center, anatomyTop + UiKit.px(1), w, barH - UiKit.px(2));
                else
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, center - w, anatomyTop + UiKit.px(1), w, barH - UiKit.px(2));
            }
            // A px(2) centre line spanning the full bar height marks zero in squat mode.
            batch.setColor(ACTIVE_COLOR);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, center - UiKit.px(1), anatomyTop, UiKit.px(2), barH);
        } else {
            // In normal mode the fill is proportional to the distance from poolSize. With poolSize
            // 0, ap 200, v 50 and width 120, w is 30 pixels starting px(1) inside the left edge.
            int w = (int) ((v - poolSize) / layoutH * width);
            if (w > 0)
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + UiKit.px(1), anatomyTop + UiKit.px(1), MathUtil.shrinkAtLeast(2, w, 0), barH - UiKit.px(2));
        }
        batch.setColor(Color.WHITE);
        // reference marker
        if (h2 > poolSize && h2 < ap) {
            // The marker is drawn only strictly inside the range, so an h2 equal to poolSize or ap
            // shows nothing. It overhangs the bar by px(3) above and below.
            batch.setColor(ACTIVE_COLOR);
            int mx = x + (int) ((h2 - poolSize) / layoutH * width);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, mx - UiKit.px(1), anatomyTop - UiKit.px(3), UiKit.px(2), barH + UiKit.px(6));
            batch.setColor(Color.WHITE);
        }
        // The frame is drawn last so its outline stays on top of the fill and markers.
        UiKit.drawFrame(x, anatomyTop, width, barH, UiKit.px(1), ACTIVE_COLOR, batch);

        return y + getPanelHeight();
    }

    // Percentage bar with a green-to-red fill, marks at 15% and 50%, shaded bounds and a knob.
    public static void drawHealthBar(SpriteBatch batch, int x, int y, int width, int height, int percent, float w) {
        // The knob and the background share the outline colour.
        Color bgColor = UiKit.trackFill;
        Color thumbColor = UiKit.outline;
        Color accentColor = UiKit.knobFill;

        // background
        UiKit.drawBox(batch, x, y, width, height, bgColor, thumbColor, UiKit.px(1));

        // fill (percentage 0..100)
        int clamped = Math.max(0, Math.min(100, percent));
        // Fill width uses the clamped percent, so out-of-range input still fills between 0 and the
        // full width.
        int leftWidth = (int) (width * (clamped / 100f));
        // green -> red gradient by the same percentage
        Color captureLevel = Color.valueOf("91c068ff");
        Color captureColor = Color.valueOf("d44646ff");
        // The fill colour moves from the first colour at percent 0 to the second at percent 100.
        batch.setColor(new Color(captureLevel).lerp(captureColor, percent / 100f));
        // The fill is inset px(1) on every side so it stays inside the box outline.
        if (leftWidth > 0)
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + UiKit.px(1), y + UiKit.px(1), leftWidth - UiKit.px(2), height - UiKit.px(2));

        Color white = Color.WHITE;
        batch.setColor(white);
        // Threshold marks at 15% and 50%, reaching past the bar's top and bottom edges.
        int markW = UiKit.px(2);
        // Marks are px(4) taller than the bar and start px(2) above it. With width 200, they are
        // centred at x+30 and x+100.
        int thumbH = height + UiKit.px(4);
        int markY = y - UiKit.px(2);
        batch.setColor(Color.valueOf("ffffff88"));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + (int) (width * 0.15f) - markW / 2, markY, markW, thumbH);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + (int) (width * 0.5f) - markW / 2, markY, markW, thumbH);
        // Next, drawTickMarks gets w as the lower bound and 100 as the upper, so only the span
        // below w is shaded and its max < 100 branch never runs here.
        batch.setColor(white);

        // shaded area below the lower bound
        drawTickMarks(w, 100f, x, y, width, height, batch);

        // knob
        int gripW = UiKit.px(14);
        int gripH = height + UiKit.px(8);
        // The knob is centred on the end of the fill, then clamped so its centre stays between x
        // and x+width. At 0 percent, gripX is x - gripW/2.
        int gripX = x + leftWidth - gripW / 2;
        gripX = Math.max(x - gripW / 2, Math.min(x + width - gripW / 2, gripX));
        // The knob is px(8) taller than the bar, so this offset makes it overhang by px(4) above
        // and below.
        int gripY = y - (gripH - height) / 2;
        UiKit.drawBox(batch, gripX, gripY, gripW, gripH, accentColor, thumbColor, UiKit.px(1));
    }

    // Percentage bar with a green-to-amber fill, marks at 10%, 25% and 50%, and a knob.
    public static void drawTierBar(SpriteBatch batch, int x, int y, int width, int height, int tierPt) {
        // Same layout as drawHealthBar, without the shaded bounds.
        Color bgColor = UiKit.trackFill;
        Color borderColor = UiKit.outline;
        Color accentColor = UiKit.knobFill;

        UiKit.drawBox(batch, x, y, width, height, bgColor, borderColor, UiKit.px(1));

        int clamped = Math.max(0, Math.min(100, tierPt));
        // tierPt is clamped for the width but not for the colour blend on the next lines.
        int leftWidth = (int) (width * (clamped / 100f));
        Color captureLevel = Color.valueOf("91c068ff");
        Color captureColor = Color.valueOf("d4a017ff");
        batch.setColor(new Color(captureLevel).lerp(captureColor, tierPt / 100f));
        if (leftWidth > 0)
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + UiKit.px(1), y + UiKit.px(1), leftWidth - UiKit.px(2), height - UiKit.px(2));

        // threshold marks at 10%, 25% and 50%
        int markW = UiKit.px(2);
        int thumbH = height + UiKit.px(4);
        int markY = y - UiKit.px(2);
        batch.setColor(Color.valueOf("ffffff88"));
        // With width 200, the three marks are centred at x+20, x+50 and x+100.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + (int) (width * 0.1f) - markW / 2, markY, markW, thumbH);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + (int) (width * 0.25f) - markW / 2, markY, markW, thumbH);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + (int) (width * 0.5f) - markW / 2, markY, markW, thumbH);
        batch.setColor(Color.WHITE);

        int gripW = UiKit.px(14);
        int gripH = height + UiKit.px(8);
        int gripX = x + leftWidth - gripW / 2;
        gripX = Math.max(x - gripW / 2, Math.min(x + width - gripW / 2, gripX));
        int gripY = y - (gripH - height) / 2;
        UiKit.drawBox(batch, gripX, gripY, gripW, gripH, accentColor, borderColor, UiKit.px(1));
    }

    // Shades the parts of the bar below min and above max (both in percent) and marks each bound with a tick.
    public static void drawTickMarks(float min, float max, int x, int y, int width, int height, SpriteBatch batch) {
        // Both bounds are shaded in the caution colour at alpha 0.22 and marked with full-colour
        // ticks.
        Color c = UiKit.caution;
        int inset = UiKit.px(1);
        // The tick is at least 2 pixels wide whatever the UI scale.
        int tickW = Math.max(2, UiKit.px(3));
        int tickTop = y - UiKit.px(3);
        int tickH = UiKit.px(6) + height;
        if (min > 0) {
            // Bounds are percentages of the width, with min capped at 100. Min 30 on width 200
            // puts lx at x+60, and the band from x+inset to lx is shaded.
            int lx = x + (int) (Math.min(100f, min) * width / 100f);
            batch.setColor(c.r, c.g, c.b, 0.22f);
            // Shading is skipped when the bound falls within the left inset, but the tick is still
            // drawn.
            if (lx > x + inset) ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + inset, y + inset, lx - (x + inset), height - inset * 2);
            batch.setColor(c);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, lx - tickW / 2, tickTop, tickW, tickH);
        }
        if (max < 100) {
            // max is floored at 0, and the band runs from rx to the right inner edge.
            int rx = x + (int) (Math.max(0f, max) * width / 100f);
            batch.setColor(c.r, c.g, c.b, 0.22f);
            if (rx < x + width - inset) ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rx, y + inset, (x + width - inset) - rx, height - inset * 2);
            batch.setColor(c);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rx - tickW / 2, tickTop, tickW, tickH);
        }
        batch.setColor(Color.WHITE);
    }

    public static int getSpacing() { return UiKit.px(8); }

    /**
     * Draws a small icon, a truncated label beside it, and a horizontal rule filling the rest of
     * the width. Nothing is drawn when the small font or the text is null.
     */
    public static void drawIconLabel(int x, int y, int width, int icon, SpriteBatch batch, String text) {
        if (UiKit.smallFont == null || text == null) return;
        int size = UiKit.px(13);
        // cy is the vertical middle of one title line; the icon, the text and the rule are all
        // centred on it.
        int cy = y + getTitleLineHeight() / 2;
        Color color = LABEL_COLOR;
        batch.setColor(UiKit.tintForIcon(color, icon));
        // Any exception while resolving or drawing the icon is swallowed, so the label and rule
        // are still drawn without it.
        try {
            LazyTexture sprite = ImageManager.getResolved(icon);
            sprite.drawAtSize(batch, x, cy - size / 2, size, size);
        } catch (Exception ignored) {
        }
        batch.setColor(Color.WHITE);
        int tx = x + size + UiKit.px(6);
        BitmapFont titleFont = UiKit.smallFont;
        int rightX = x + width;
        // The text gets at least px(20) of width even when the row is narrower, so it may run past
        // x+width.
        int textW = Math.max(UiKit.px(20), rightX - tx);
        String shown = UiKit.truncate(titleFont, text, textW, "…");
        GlyphLayout layout = UiKit.layout;
        layout.setText(UiKit.smallFont, shown);
        int gw = UiKit.textWidth(UiKit.smallFont, shown);
        UiKit.drawSmallLabel(tx, cy - (int) layout.height / 2, color, batch, shown);
        // The rule starts px(8) after the measured text and is drawn only when more than px(8)
        // remains.
        int lx = tx + gw + UiKit.px(8);
        int lw = rightX - lx;
        if (lw > UiKit.px(8)) {
            UiKit.drawRule(batch, lx, cy, lw, UiKit.px(1), UiKit.rule, false);
        }
    }

    /**
     * Draws a button tile: background, hover glow, edge strokes, optional selection stripe, the
     * button itself, then its icon fitted into a px(24) box. Nothing is drawn for a null or
     * invisible button.
     */
    public static void drawThumbnail(SpriteBatch batch, TextButton button, int icon, boolean rotated, boolean selected) {
        if (button == null || !button.visible) return;
        int x = button.x, y = button.y, width = button.width, height = button.height;
        float onPct = button.getAnimatedValue();
        batch.setColor(selected ? UiKit.trackFill : UiKit.panelFill);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width + UiKit.px(4), height);
        // hover glow
        if (onPct > 0.01f) {
            // The button's animated value scales the glow alpha up to 0.8; values at or below 0.01
            // draw no glow.
            Color glow = UiKit.glow;
            batch.setColor(glow.r, glow.g, glow.b, 0.8f * onPct);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width + UiKit.px(4), height);
        }
        batch.setColor(UiKit.outline);
        // Strokes go on the top, left and bottom edges only; the fill extends px(4) past the right
        // edge, which gets no stroke.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, UiKit.px(2));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, UiKit.px(2), height);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y + height - UiKit.px(2), width, UiKit.px(2));
        // left edge stripe without leaking over the strokes
        if (selected) {
            // The stripe is inset px(2) from the top and bottom so it stays between the horizontal
            // strokes.
            batch.setColor(UiKit.selection);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y + UiKit.px(2), UiKit.px(3), height - UiKit.px(4));
        }
        batch.setColor(Color.WHITE);
        button.draw(batch, 0, 0);
        int s = UiKit.px(24);
        LazyTexture ir = ImageManager.getResolved(icon);
        ir.ensureLoaded();
        Texture ti = ir.texture;
        ir.ensureLoaded();
        int tw = ir.width;
        ir.ensureLoaded();
        int th = ir.height;
        if (tw > 0 && th > 0) {
            // One scale factor keeps the aspect ratio. A 48x24 texture in a 24 box gets scale 0.5
            // and draws at 24x12, centred in the button.
            float sc = Math.min((float) s / tw, (float) s / th);
            float dw = tw * sc;
            float dh = th * sc;
            float ix = x + (width / 2f) - (dw / 2f);
            float iy = y + (height / 2f) - (dh / 2f);
            // Icon tint: selection color when selected, accent once hover passes half, idle otherwise.
            batch.setColor(selected ? UiKit.selection : onPct > 0.5f ? ACTIVE_COLOR : UiKit.iconIdle);
            // Rotated icons pass half their drawn size as the origin, and an angle of 90 when
            // selected or -90 otherwise.
            if (rotated) {
                boolean flipY = true;
                batch.draw(ti, ix, iy, dw / 2f, dh / 2f, dw, dh, 1, 1, selected ? 90 : -90, 0, 0, tw, th, false, flipY);
            } else {
                batch.draw(ti, ix, iy, dw, dh, 0, 0, tw, th, false, true);
            }
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Draws an optional icon, then "label: " and the value on one line, and returns the x just
     * past the value so callers can continue the line.
     */
    public static int drawInfoRow(int iconId, int startX, int y, SpriteBatch batch, String label, String value) {
        int x = startX;
        if (iconId >= 0) {
            int minSize = UiKit.px(12);
            int iconSize = MathUtil.shrinkAtLeast(2, getBodyLineHeight(), minSize);
            // The icon is at least px(12) and is centred on the large cap height; only the
            // infantry icon gets a tint, others pass null.
            TooltipHelpers.drawIcon(batch, iconId, x, (getLargeCapHeight() - iconSize) / 2 + y, iconSize, iconId == ImageAssets.infantryIcon ? UiKit.infantryTint : null);
            x = MathUtil.advance(6, iconSize, x);
        }
        String labelStr = com.esotericsoftware.kryonet.a_2.h(label, ": ");
        UiKit.drawLabel(x, y, ACTIVE_COLOR, batch, labelStr);
        if (UiKit.mainFont != null) {
            GlyphLayout layout = UiKit.layout;
            layout.setText(UiKit.mainFont, labelStr);
            // The value is moved past the label only when the main font exists; without it the
            // value starts where the label does.
            x += (int) layout.width;
        }
        UiKit.drawText(x, y, ACTIVE_COLOR, batch, value);
        return x + UiKit.textWidth(UiKit.mainFont, value);
    }

    public static int getCellHeight() { return getTitleLineHeight() + UiKit.px(9); }

    public static void drawDivider(SpriteBatch batch, int x, int y, int width) {
        // The rule sits px(8) below y, the middle of a px(16) band.
        int lineY = y + UiKit.px(16) / 2;
        int half = width / 2;
        Color color = UiKit.rule;
        // The two halves differ only in their final flag, and width - half keeps odd widths whole:
        // 101 splits into 50 and 51.
        UiKit.drawRule(batch, x, lineY, half, UiKit.px(1), color, true);
        UiKit.drawRule(batch, x + half, lineY, width - half, UiKit.px(1), color, false);
    }

    public static void drawFittedText(int index, int focusIndex, int x, int maxWidth, int y, SpriteBatch batch, String text) {
        // Slots narrower than px(24) draw nothing at all.
        if (maxWidth < UiKit.px(24)) return;
        if (index == focusIndex) {
            // focused entry: ellipsized and drawn in its state color
            String shown = UiKit.truncate(UiKit.smallFont, text, maxWidth, "…");
            // The focused entry uses the small font and its index's state colour.
            UiKit.drawSmallLabel(x, y, getStateColor(index), batch, shown);
        } else {
            // Other entries are ellipsized through fitText and drawn as captions in LABEL_COLOR.
            String fitted = fitText(maxWidth, text, true);
            UiKit.drawCaption(x, y, LABEL_COLOR, batch, fitted);
        }
    }

    public static Color getStateColor(int index) {
        // Index 0 maps to colorBlue and 1 to the highlight colour; every other index, including
        // negative ones, gets the caution colour.
        if (index == 0) return colorBlue;
        if (index == 1) return UiKit.highlight;
        return UiKit.caution;
    }

    public static String fitText(int maxWidth, String text, boolean useSmallFont) {
        BitmapFont font = useSmallFont ? UiKit.smallFont : UiKit.mainFont;
        // Null text yields an empty string, and a missing font returns the text unshortened.
        if (text == null) return "";
        String result = font != null ? TextEllipsizer.ellipsize(1, font, text, maxWidth) : text;
        return result;
    }

    /**
     * Width of text in the small font, or 0 when that font is null. The GlyphLayout path rounds
     * its width up, while the other path uses UiKit.textWidth.
     */
    public static int measureText(String text, boolean useTextWidth) {
        BitmapFont font = UiKit.smallFont;
        if (font == null) return 0;
        if (useTextWidth) return UiKit.textWidth(font, text);
        GlyphLayout layout = UiKit.layout;
        layout.setText(UiKit.smallFont, text);
        return (int) Math.ceil(layout.width);
    }

    /**
     * Card height stacked from the bottom: px(10), a title line, px(4), a px(14) bar row, px(4)
     * and a body line. With the fallbacks and px(n) = n, that is 10+13+4+14+4+17 = 62.
     */
    public static int getCardHeight() {
        int valueHeight = getBodyLineHeight();
        int firstRow = UiKit.px(4) + valueHeight;
        int barRow = UiKit.px(14) + firstRow;
        int secondRow = UiKit.px(4) + barRow;
        int labels = getTitleLineHeight() + secondRow;
        return UiKit.px(10) + labels;
    }

    /**
     * Section height: px(8) top padding over a cell row, px(4), a body block of line height plus
     * px(6) spacing passed through MathUtil.advance, px(8), a title line and px(8) more.
     */
    public static int getSectionHeight() {
        int topPad = UiKit.px(8);
        int cell = getCellHeight() + topPad;
        int barTop = UiKit.px(4) + cell;
        int lineSpacing = UiKit.px(6);
        int bodyHeight = MathUtil.advance(6, getBodyLineHeight() + lineSpacing, barTop);
        int afterBody = UiKit.px(8) + bodyHeight;
        int title = getTitleLineHeight() + afterBody;
        return UiKit.px(8) + title;
    }

    /**
     * <p>UI-панель дипломатии с вкладками, данными ИИ и действиями.</p>
     */
    /**
     * Keys indexed by resourceIndex. getResourceName falls back to "gold" for any index outside
     * 0..15, and getResourceAmount reads "gold" through getGold rather than by key.
     */
    public static final String[] RESOURCE_NAMES = {
        "gold", "iron", "coal", "oil", "timber",
        "rubber", "aluminum", "uranium", "copper", "steel",
        "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"
    };

    /** <summaryRu>Суммарная высота заголовочного блока.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public static int randomOffsetSum() {
        // Static, so it depends only on dp scaling and font line heights, never on panel size. The
        // fixed paddings add 8+4+8+8 = 28 dp on top of the cell height, one title line and the
        // nested section from randomOffsetSumB. Each dp call is rounded on its own.
        return UiDraw.dp(8) + getCellHeight() + UiDraw.dp(4)
            + randomOffsetSumB() + UiDraw.dp(8)
            + getTitleLineHeight() + UiDraw.dp(8);
    }
    /** <summaryRu>Высота вложенной секции заголовочного блока.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public static int randomOffsetSumB() {
        // The fixed paddings sum to 7+3+6+4+7 = 27 dp, plus one title line and one body line.
        return UiDraw.dp(7) // padding
            + getTitleLineHeight() + UiDraw.dp(3)
            + getBodyLineHeight() + UiDraw.dp(6)
            + UiDraw.dp(4) + UiDraw.dp(7);
    }
    /** <summaryRu>Нужна ли узкая компоновка.</summaryRu>
     *  @return возвращает boolean: true — условие выполнено. */
    public final boolean isLowInfluence() {
        // Узкий режим: левая колонка не вмещает пять строк текста
        // или заголовочный блок выше трети экрана.
        int leftBodyCap = MathUtil.columnWidth(8, LayoutMath.subtractProduct(10, 2, LayoutMath.subtractProduct(32, 2, panelWidth)), 2);
        // The column width is derived from panelWidth through the MathUtil and LayoutMath helpers
        // and compared against the height of five body lines.
        if (leftBodyCap < getBodyLineHeight() * 5) return true;
        // This second check does not use panelWidth at all, so on a short screen the narrow layout
        // is chosen whatever the panel width is.
        int stackedHeaderH = randomOffsetSum();
        if (stackedHeaderH > UiDraw.screenHeight / 3) return true;
        return false;
    }

    /** <summaryRu>Переводит позицию курсора на слайдере в процент (шаг 5).</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param w0 параметр w0.
     *  @param li параметр li.
     *  @param gold параметр gold. */
    public final void setPercent(int mouseX, int w0, int li, boolean gold) {
        int raw = LayoutMath.clampDifference((int) (((float) (mouseX - w0) / li) * 200), 100, 100, -100);
        // Rounds to the nearest multiple of 5. A raw value of 37 gives 7.4, which rounds to 7 and
        // is stored as 35; 38 gives 7.6, stored as 40; -37 gives -7.4, stored as -35.
        int snapped = Math.round(raw / 5f) * 5;
        // The flag selects which tribute field receives the value; the other field keeps its
        // previous setting.
        if (gold) goldTribute = snapped;
        else resourceTribute = snapped;
    }

    /** <summaryRu>Переводит позицию курсора в процент (0…100, шаг 5) и логирует клик.</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param sliderX параметр sliderX.
     *  @param sliderW параметр sliderW. */
    public final void setSocialPercent(int mouseX, int sliderX, int sliderW) {
        // A cursor 120 px into a 200 px slider gives 0.6 × 100 = 60. Positions left or right of
        // the slider clamp to 0 or 100 before the rounding below.
        int p = Math.max(0, Math.min(100, (int) (((float) (mouseX - sliderX) / sliderW) * 100)));
        // For example, 62 becomes 12.4 and is stored as 60, while 63 becomes 12.6 and is stored as
        // 65.
        artilleryBudget = socialSecurityRate = Math.round(p / 5f) * 5;
        // Клик по слайдеру логируется как взаимодействие с UI.
        TutorialManager.getInstance().onClickEvent("dip_social", Analytics.EventCategory.CLICK_UI);
    }

    /** <summaryRu>Переводит позицию курсора в процент (0…100, шаг 5).</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param sliderX параметр sliderX.
     *  @param sliderW параметр sliderW. */
    public final void setInfluencePercent(int mouseX, int sliderX, int sliderW) {
        int p = Math.max(0, Math.min(100, (int) (((float) (mouseX - sliderX) / sliderW) * 100)));
        // Same mapping as setSocialPercent, but it stores into giftAmount and logs nothing.
        // giftAmount also sets the percent label measured in getInvestBounds, so the slider
        // geometry can change after this call.
        giftAmount = Math.round(p / 5f) * 5;
    }

    // При скрытии панели скрываются и связанные окна.
    @Override
    public final void setActive(boolean active) {
        // The base state is updated first. The linked windows are only ever hidden here, so
        // activating the panel leaves them as they were.
        super.setActive(active);
        if (!active) {
            CountryStatsPanel panel = gameScreen;
            if (panel != null) panel.setActive(false);
            // The popup is a shared instance, so hiding this panel hides whatever that instance
            // currently shows.
            PopupPanel popup = PopupPanel.getInstance();
            if (popup != null) popup.setActive(false);
        }
    }
    public String statusText = null;
    public int reservePercent = 20;
    public int rowOffset = 0;
    public long lastTimestamp = 0L;

    public final ArrayList<int[]> rowBounds = new ArrayList<>();

    public final java.util.ArrayList<WarManager.War> entries = new java.util.ArrayList<WarManager.War>();
    public int selectedIndex = -1;
    public int visibleRows = 0;
    public int listScroll = 0;
    public int listScrollMax = 0;
    public int detailScroll = 0;
    public int detailScrollMax = 0;
    public int pendingAmount = 0;
    public int hoverRow = 0;
    /**
     * Written by setInfluencePercent within 0..100 in steps of 5; default 25.
     */
    public int giftAmount = 25;
    public int highlightTimer = 0;
    public final TextButton closeButton;
    public final TextButton backButton;
    public final TextButton tributeButton;
    public final TextButton giftButton;
    public final TextButton demandButton;
    public boolean dragging = false;

    public final void updateIntegrationButtons(CountryState player) {
        final TextButton button = linkButton;

        // Защита: если кнопка не инициализирована — выходим
        if (button == null || this.country == null) return;

        setWidgetsVisible(true);
        // Progress and liberty are read once. The liberty check takes priority, so a nation with
        // liberty 60 and progress 100 still shows the blocked label.
        final float progress = getIntegrationProgressWith(player);
        final float libertyDesire = this.country.getLibertyDesire();
        final Color neutral = neutralColor;
        final Color disabled = DISABLED_BUTTON_COLOR;

        // Текст кнопки по состоянию:
        //   1) liberty ≥ 50 → "недоступно";
        //   2) progress ≥ 100 (готов) → "Включить сейчас";
        //   3) иначе «Инвестировать» с ценой сегмента и % прогресса.
        if (libertyDesire >= 50) {
            // The blocked label shows liberty cut to an int, so 57.9 displays as 57.
            button.text = ru.nortarex.david.cgs.game.LanguageManager.format("dip_vassal_integrate_blocked",
                (int) this.country.getLibertyDesire());
            button.fillColor = disabled;
            button.textColor = neutral;
        } else if (progress >= 100f) {
            button.text = ru.nortarex.david.cgs.game.LanguageManager.translate("dip_vassal_integrate_now");
            button.fillColor = colorGold;
            button.textColor = UiDraw.DARK_TEXT;
        } else {
            // Сегмент: золото + очки дипломатии + прогресс
            final long    influenceSeg = ru.nortarex.david.cgs.game.WarBalance.intelligenceCost(this.country);
            final long    pointsSeg    = ru.nortarex.david.cgs.game.WarBalance.diplomacyCost(player, this.country);
            // Segment progress is round((ratio + 0.5) × 5). A territory size ratio of 1.0 gives
            // 7.5, shown as 8; a ratio of 0.3 gives 4.
            final java.lang.String segT = this.country == null ? "0" : java.lang.String.valueOf(
                Math.round((ru.nortarex.david.cgs.game.WarBalance.territorySizeRatio(player, country) + 0.5f) * 5));
            button.text = ru.nortarex.david.cgs.game.LanguageManager.format(
                "dip_vassal_invest",
                UiDraw.formatNumber(influenceSeg),
                java.lang.String.valueOf(pointsSeg),
                segT);
            // Blue fill with white text only when gold covers influenceSeg and points cover
            // pointsSeg. If either falls short, the disabled colours apply, but the label still
            // shows both prices.
            button.fillColor = (player.getGold() >= influenceSeg && player.diplomacyPoints >= pointsSeg) ? BLUE : disabled;
            button.textColor = (player.getGold() >= influenceSeg && player.diplomacyPoints >= pointsSeg) ? Color.WHITE : neutral;
        }
        // The tooltip is set on every path, including the blocked one.
        button.tooltip = ru.nortarex.david.cgs.game.LanguageManager.translate("tt_dip_vassal_integration");

        // Кнопки договоров зависят только от очков дипломатии.
        final long    treatyCost = ru.nortarex.david.cgs.game.WarBalance.treatyBaseCost(player);
        // The take and give land buttons ignore gold and liberty. They share one flag based on
        // diplomacy points and differ only in their enabled text colour.
        final boolean affordable = player.diplomacyPoints >= treatyCost;
        vassalTakeButton.fillColor = affordable ? UiDraw.BUTTON_FILL : disabled;
        vassalTakeButton.textColor = affordable ? UiDraw.SECONDARY_TEXT : neutral;
        vassalGiveButton.fillColor = affordable ? UiDraw.BUTTON_FILL : disabled;
        vassalGiveButton.textColor = affordable ? UiDraw.ALLY_TEXT : neutral;
    }

    // ── Сдвиг дочерних виджетов и кэшированных координат на dy ──
    @Override
    public final void moveChildren(int dx, int dy) {
        // panelX and panelY follow x and y, which setX and setY move before they call this; a
        // scroll leaves both as they are.
        panelX = x;
        panelY = y;
        // dx is never applied to the cached values below. Each one is shifted by dy only once it
        // holds a real value.
        super.moveChildren(dx, dy);
        // These two treat zero or negative as unset, unlike the MIN_VALUE fields below.
        if (nuclearRowY > 0) nuclearRowY += dy;
        if (elapsed > 0) elapsed += dy;
        if (cachedHeight != Integer.MIN_VALUE) cachedHeight += dy;
        if (anchorY2 != Integer.MIN_VALUE) anchorY2 += dy;
        if (cachedLayoutY != Integer.MIN_VALUE) cachedLayoutY += dy;
        if (cachedLayoutWidth != Integer.MIN_VALUE) cachedLayoutWidth += dy;
        if (barTopMin != Integer.MIN_VALUE) barTopMin += dy;
        if (barTop != Integer.MIN_VALUE) barTop += dy;
        if (cachedLeft != Integer.MIN_VALUE) cachedLeft += dy;
        if (cachedRight != Integer.MIN_VALUE) cachedRight += dy;
        // The side buttons are placed again from the new panelX and panelY rather than shifted.
        // Their right edge lands on panelX, and the stack starts 80 dp below panelY.
        if (btnOk != null) { btnOk.x = panelX - btnOk.width; btnOk.y = panelY + UiDraw.dp(80); }
        // The second button starts 80 + 56 + 16 = 152 dp below panelY. The following ones use
        // LayoutMath.addProduct with counts 2, 3 and 4 from the same 80 dp base.
        if (btnDetails != null) { btnDetails.x = panelX - btnDetails.width; btnDetails.y=panelY+UiDraw.dp(80)+UiDraw.dp(56)+UiDraw.dp(16); }
        if (formablesButton != null) { formablesButton.x = panelX - formablesButton.width; formablesButton.y = LayoutMath.addProduct(16, UiDraw.dp(56), 2, panelY + UiDraw.dp(80)); }
        if (releaseCountryButton != null) { releaseCountryButton.x = panelX - releaseCountryButton.width; releaseCountryButton.y = LayoutMath.addProduct(16, UiDraw.dp(56), 3, panelY + UiDraw.dp(80)); }
        if (budgetButton != null) { budgetButton.x = panelX - budgetButton.width; budgetButton.y = LayoutMath.addProduct(16, UiDraw.dp(56), 4, panelY + UiDraw.dp(80)); }
        placeIconTiles();
    }

    /** <summaryRu>Высота секции уровня зависимости.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int measureTierHeight() {
        // Without a country, the description counts as one line.
        int tierLines = 1;
        if (country != null) {
            int tierIdx = ru.nortarex.david.cgs.game.WarBalance.tierFromLiberty(
                ru.nortarex.david.cgs.game.WarBalance.puppetLiberty(country));
            // Tier index 0 selects the puppet text, 1 the vassal text, and any other value the
            // dominion text.
            String tierDescKey = switch (tierIdx) {
                case 0 -> "dip_tier_puppet_desc";
                case 1 -> "dip_tier_vassal_desc";
                default -> "dip_tier_dominion_desc";
            };
            String tierDesc = ru.nortarex.david.cgs.game.LanguageManager.translate(tierDescKey);
            // The description wraps inside the panel minus 32 dp on each side.
            int tierWrapW = panelWidth - UiDraw.dp(32) * 2;
            // wrapText returns 1 or 2, so this section never grows past two description lines. The
            // call also replaces wrapText's cached text and buttonLabels.
            tierLines = wrapText(tierWrapW, tierDesc);
        }
        // With two description lines the height is 8+10+5+6+4 = 33 dp plus four title line
        // heights; each description line is counted at title line height.
        return UiDraw.dp(8)                                         // padY
            + getTitleLineHeight()                         // titleRow
            + UiDraw.dp(10)                                      // gap
            + UiDraw.dp(5)                                       // gap
            + getTitleLineHeight()                         // controlHeader
            + UiDraw.dp(6)                                       // gap
            + (tierLines * getTitleLineHeight())   // description
            + UiDraw.dp(4);                                       // padY
    }

    public final String getStatusText() {
        return statusText;
    }

    public final long getIntegrationCost() {
        // Базовая стоимость ×1.5; без сильного влияния (< 75) — ещё ×2,
        // затем делится на множитель скорости эпохи.
        if (selectedNation == null || country == null) return 999999L;

        // Reached only with both a nation and a country selected; otherwise the caller gets
        // 999999. The player comes from the global GameState.
        CountryState player = GameState.getInstance().playerCountry;

        // Without a player, influence counts as 0, which selects the doubled price.
        int playerInfluence = player != null && country != null ? country.getInfluence(player.getName()) : 0;

        // Worked example: an influenceCost of 100 becomes 150 after ×1.5 and rounding. Influence
        // 50 is below 75, so ×2 gives 300, and a speed multiplier of 2 gives 150. The result is
        // never below 1.
        return Math.max(1L, (long) (Math.round(ru.nortarex.david.cgs.game.WarBalance.influenceCost(player, country) * 1.5)
            * (playerInfluence >= 75 ? 1 : 2) / EpochManager.getInstance().getSpeedMultiplier()));
    }

    // ── Координата x и ширина области содержимого ──
    public final int[] getBounds() {
        // Same 32 dp side insets as getInfoBounds but with no minimum, so a panel narrower than 64
        // dp yields a negative width.
        int contentW = getWidth() - UiDraw.dp(32) * 2;
        int contentX = panelX + UiDraw.dp(32);
        return new int[]{contentX, contentW};
    }

    /** Разбивает текст не более чем на две строки по ширине; результат кэшируется
     *  по тексту, ширине и шрифту.
     *  @param maxWidth допустимая ширина
     *  @param text исходный текст
     *  @return число строк (1 или 2) */
    public final int wrapText(int maxWidth, String text) {
        BitmapFont bitmap = UiDraw.bodyFont;
        // A cache hit needs non-null text plus the same width and font. It returns the stored
        // count without rebuilding buttonLabels; null text always recomputes.
        if (text != null && text.equals(title) && maxWidth == this.maxWidth && bitmap == font) return defaultTier;
        // The key is stored before measuring, so even the early single-line returns leave a valid
        // cache entry.
        title = text;
        this.maxWidth = maxWidth;
        font = bitmap;
        String raw = text != null ? text : "";
        buttonLabels[0] = raw;
        buttonLabels[1] = null;
        defaultTier = 1;
        // Without a font or a positive width, the text stays on one line unmeasured, and
        // buttonLabels[0] holds the text or an empty string.
        if (bitmap != null && text != null && maxWidth > 0) {
            GlyphLayout gl = UiDraw.glyphLayout;
            gl.setText(bitmap, text);
            if (gl.width <= maxWidth) return 1;
            int idx = -1, safe = 0;
            // Grows the prefix one character at a time and measures each, so a cache miss costs up
            // to one layout per character. safe ends as the longest prefix that fits, and idx as
            // the last space inside it.
            for (int i = 1; i <= text.length(); i++) {
                gl.setText(bitmap, text.substring(0, i));
                if (gl.width > maxWidth) break;
                safe = i;
                if (text.charAt(i - 1) == ' ') idx = i - 1;
            }
            // With no usable space, the break falls after the last character that fits; a space at
            // index 0 counts as unusable.
            if (idx <= 0) idx = safe;
            // When not even the first character fits, the text stays on one line through fitText.
            if (idx <= 0) { buttonLabels[0] = fitText(maxWidth, text, true); return 1; }
            // Example: if "Trade pact offer" fits only up to "Trade pact of", the last space is at
            // index 10, giving "Trade pact" and "offer".
            buttonLabels[0] = text.substring(0, idx).trim();
            // Only the second line passes through fitText at the same width; anything beyond two
            // lines is handled there.
            buttonLabels[1] = fitText(maxWidth, text.substring(idx).trim(), true);
            defaultTier = 2;
            return 2;
        }
        return 1;
    }
    /** <summaryRu>Отношение ИИ выбранной страны к игроку.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int getAiRelation() {
        if (country == null) return 0;
        GameState gs = GameState.getInstance();
        // The stored playerName takes precedence over the player country's name; with neither, the
        // relation is 0.
        String player = gs.selectedCountryName != null ? gs.selectedCountryName : (gs.playerCountry != null ? gs.playerCountry.getName() : null);
        return player == null ? 0 : country.getAiRelation(player);
    }

    /** <summaryRu>Координата x и ширина (не меньше 40dp) информационной области.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int[] getInfoBounds() {
        int ipw = getWidth() - UiDraw.dp(32) * 2;
        // Width is floored at 40 dp. A panel 80 dp wide leaves 16 dp of inset width, which becomes
        // 40 dp and runs past the right inset.
        return new int[]{panelX + UiDraw.dp(32), Math.max(UiDraw.dp(40), ipw)};
    }

    /** <summaryRu>Координата y под кнопкой поддержки.</summaryRu> */
    public final int getCostY() {
        // Needs supportButton already laid out; the cost line sits 12 dp below its bottom edge.
        return supportButton.y + supportButton.height + UiDraw.dp(12);
    }

    public final long getResourceAmount() {
        GameState gs = GameState.getInstance();
        if (gs.playerCountry == null) return 0;
        String res = getResourceName();
        // Returns 0 when there is no player country.
        return "gold".equals(res) ? gs.playerCountry.getGold() : gs.playerCountry.getResourceAmount(res);
    }

    /** <summaryRu>Ключ выбранного ресурса; по умолчанию gold.</summaryRu>
     *  @return возвращает объект String. */
    public final String getResourceName() {
        return (resourceIndex >= 0 && resourceIndex < RESOURCE_NAMES.length) ? RESOURCE_NAMES[resourceIndex] : "gold";
    }
    /** <summaryRu>Координата x и ширина слайдера с учётом подписи процента.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    // Подпись процента измеряется уменьшенным (0.8) шрифтом.
    public final int[] getInvestBounds() {
        int x = panelX;
        int showW = getWidth();
        int showPad = UiDraw.dp(32);
        // The label font is shared, so its scale is set to 0.8 only for measuring and restored to
        // 1 below; leaving it scaled would shrink later labels drawn with it.
        UiDraw.labelFont.getData().setScale(0.8f, 0.8f);
        StringBuilder PCT_SUFFIX = new StringBuilder();
        // The label is built from giftAmount and "%", so the slider shifts whenever the number of
        // digits changes, for example between 5 and 100.
        String lblText = Align.concat(giftAmount, "%", PCT_SUFFIX);
        GlyphLayout lg = UiDraw.glyphLayout; lg.setText(UiDraw.labelFont, lblText);
        int lw = (int)lg.width;
        int rightLabelSpace = lw + UiDraw.dp(8);
        UiDraw.labelFont.getData().setScale(1f, 1f);
        // The slider starts after the 32 dp inset, the label space and 4 dp. Its width removes
        // both insets, the label space and a further 8 dp.
        return new int[]{x + showPad + rightLabelSpace + UiDraw.dp(4), showW - showPad * 2 - rightLabelSpace - UiDraw.dp(8)};
    }

    // ── Строка-снимок текущего состояния панели ──
    public final String describe(boolean selectedTabHasContent) {
        // Values are joined with "|" in a fixed order, and "-" marks no selected nation.
        // isLowInfluence is recomputed on every call.
        return (selectedNation == null ? "-" : selectedNation.tag)
            + "|" + selectedTabHasContent
            + "|" + activeTab2
            + "|" + (country != null && country.isPuppet())
            + "|" + (country != null && country.hasPendingLandIntegration())
            + "|" + isSelected()
            + "|" + isLowInfluence()
            + "|" + selectedIndex;
    }

    /*
     * Draws parts of a diplomacy HUD panel and supplies screen rectangles for tutorial highlights.
     * drawFocusBlock paints the focus block: a header with the diplomacy-point count, two focus slot
     * boxes and a footer line. While drawing, it records its geometry in public int fields and sets
     * tooltipText for whatever the pointer is over. getTutorialRect turns a tutorial key into a
     * rectangle, using either a button's current bounds or row and card positions held in fields.
     * Those position fields start at 0, and the lookups treat 0 as not laid out yet, so layout has to
     * run before a lookup returns a row or card area.
     */

    /**
     * Panel state shared by drawing and tutorial lookups: the shown country, laid-out coordinates kept
     * as public ints, hover tooltip text and the action buttons; panelX, visible and getPanelWidth
     * come from HudBase.
     */
    public static final Color colorBronze = UiDraw.themeColor("8c661aff", "d9a633ff");
    public static final Color SAPPHIRE = UiDraw.themeColor("1e3a8aff", "7ba3dcff");
    public int cityCount;
    public InputHandler inputHandler;
    public float dragStartX = -1.0F;
    public int dragStartY = Integer.MIN_VALUE;
    public int scrollIndex = 0;
    public int listMarginX = 20;
    public int listMarginY = 20;
    public int cardsTopY = 0;
    public int militaryCardY = 0;
    public final ArrayList<int[]> hitRects = new ArrayList<>();
    public int subTab = 0;
    public int tabRowY = 0;
    public int managementTabX = 0;
    public int armyTabX = 0;
    public int pointsRowY = 0;
    public int workersRowY = 0;
    public int exhaustionRowY = 0;
    public int wellbeingRowY = 0;
    public int pointsRowHeight = 0;
    public int rowX = 0;
    public int rowWidth = 0;
    /**
     * Two slots, one per focus slot; drawFocusBlock stores each slot box's left x here on every
     * draw.
     */
    public final int[] pendingCost = new int[2];
    public float scrollOffset = 0.0F;
    public final app.editor.Widgets.ClickListener clickListener;
    public final TextButton relationsButton;
    public final TextButton tradeButton;
    public final TextButton peaceButton;
    public final TextButton embassyButton;
    public final TextButton guaranteeButton;

    /** Screen area of the element a tutorial step with the given key points at, or null if it is not shown. */
    public final Rectangle getTutorialRect(String key) {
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
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_finance":
                if (finance != null && finance.visible) {
                    float left = finance.x;
                    float top = finance.y;
                    float width = finance.width;
                    float height = finance.height;
                    return new Rectangle(left, top, width, height);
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
                    return new Rectangle(left, top, width, height * multiplier);
                }
                break;
            case "dip_tab_army":
                {
                    CountryState shown = this.country;
                    // Tabs count as present only when the shown country is the player's own, which
                    // is checked by comparing names, and once the tab row has a positive y.
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && tabRowY > 0) {
                        float left = this.armyTabX;
                        float top = tabRowY;
                        float width = tabWidth;
                        float height = tabHeight;
                        return new Rectangle(left, top, width, height);
                    }
                    break;
                }
            case "dip_budget":
                if (budget != null && budget.visible) {
                    float left = budget.x;
                    float top = budget.y;
                    float width = budget.width;
                    float height = budget.height;
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_cons":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && cardsTopY > 0) {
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
                        return new Rectangle(cardX, top, cardW, height);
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
                    return new Rectangle(left, top, width, height);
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
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_social":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // social is the third card, two steps down.
                        float top = (UiDraw.dp(16) + cardH) * 2 + cardsTopY;
                        float height = UiDraw.dp(56);
                        return new Rectangle(cardX, top, cardW, height);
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
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_science":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // science is the fourth card, three steps down.
                        float top = (UiDraw.dp(16) + cardH) * 3 + cardsTopY;
                        float height = UiDraw.dp(56);
                        return new Rectangle(cardX, top, cardW, height);
                    }
                    break;
                }
            case "dip_mil_spending":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName())) {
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
                            return new Rectangle(cardX, top, cardW, height);
                        }
                        if (tab == 1 && militaryCardY > 0) {
                            float top = militaryCardY;
                            float height = UiDraw.dp(56);
                            return new Rectangle(cardX, top, cardW, height);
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
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_intel":
                if (intel != null && intel.visible) {
                    float left = intel.x;
                    float top = intel.y;
                    float width = intel.width;
                    float height = intel.height;
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_tax":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && cardsTopY > 0) {
                        int pad = UiDraw.dp(32);
                        int cardX = panelX + pad;
                        int cardW = getPanelWidth() - pad * 2;
                        int cardH = UiDraw.dp(56);
                        // tax is the first card and sits exactly at cardsTopY.
                        float top = cardsTopY;
                        return new Rectangle(cardX, top, cardW, cardH);
                    }
                    break;
                }
            case "dip_ultimatum":
                if (ultimatum != null && ultimatum.visible) {
                    float left = ultimatum.x;
                    float top = ultimatum.y;
                    float width = ultimatum.width;
                    float height = ultimatum.height;
                    return new Rectangle(left, top, width, height);
                }
                break;
            case "dip_tab_management":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && tabRowY > 0) {
                        float left = managementTabX;
                        float top = tabRowY;
                        float width = tabWidth;
                        float height = tabHeight;
                        return new Rectangle(left, top, width, height);
                    }
                    break;
                }
            case "dip_spending":
                {
                    CountryState shown = this.country;
                    if (shown != null && shown.getName().equals(GameState.instance().playerCountry.getName()) && this.subTab == 0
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
                        return new Rectangle(left, top, width, height);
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
    public final int drawHeader(SpriteBatch batch, int x, int y, int width, boolean useCompactLayout) {
        int cellCenterY = (useCompactLayout ? UiDraw.dp(2) : UiDraw.dp(8)) + y;
        UiDraw.drawDivider(batch, x, cellCenterY, width);
        int lineY1 = UiDraw.separatorHeight() / 2 + cellCenterY;
        // Half the separator height finds its centre, and Math.max(1, dp(2)) / 2 adds at most a
        // pixel more; for example, dp(2) = 2 adds 1, while a result of 1 adds 0 after integer
        // division.
        cityCount = Math.max(1, UiDraw.dp(2)) / 2 + lineY1;
        return getRowHeight(useCompactLayout) + y;
    }

    public final int drawFocusBlock(SpriteBatch batch, int x, int y, int w, CountryState country,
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
        batch.setColor(SAPPHIRE);
        // Any exception while fetching or drawing the handshake icon is swallowed, so a missing
        // image skips the icon and the rest of the block still draws.
        try {
            ImageManager.getImage(ImageAssets.handshakeIcon).draw(batch, rightAx, ptsBaseline - phSz / 2, phSz, phSz);
        } catch (Exception ignored) {
        }
        batch.setColor(Color.WHITE);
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
            Color tcol = Palette.paletteColor(track);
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
                    UiDraw.drawSmallText(tx, UiDraw.centerBaseline(UiDraw.smallFont, courseTop, ladderH), Palette.PALETTE_10, batch, et);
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
                    UiDraw.drawSmallTextAt(tx, UiDraw.dp(3) + chooseY, Palette.PALETTE_10, batch, choose);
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
                Color costBg = spendable > 0 ? Palette.PALETTE_10 : activeNodes > 0 ? tcol : UiDraw.PANEL_COLOR;
                Color costFg = spendable <= 0 && activeNodes <= 0 ? neutral : Palette.PALETTE_20;
                float mult = InstitutionRules.trackMultiplier(track, country);
                // The effect text is built from the multiplier minus one; for example, a
                // trackMultiplier of 1.2 passes about 0.2 to formatEffect.
                String efText = CourseView.formatEffect(mult - 1.0F);
                int rampLeft = InstitutionRules.getFocusRamp(s, country);
                if (compactLayout) {
                    String tight = fitText(tw, CourseView.trackName(track) + " " + cost + " " + efText, false);
                    UiDraw.drawSmallText(tx, UiDraw.centerBaseline(UiDraw.smallFont, courseTop, ladderH), spendable > 0 ? Palette.PALETTE_10 : active, batch, tight);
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
                    int sidx = Palette.shortLabelIdForIndex(track);
                    LayoutMath.tintedIcon(sidx, tcol, batch, sidx).draw(batch, tx, (getTitleLineHeight() - glyph) / 2 + costY, glyph, glyph);
                    batch.setColor(Color.WHITE);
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
                        UiDraw.fillRect(batch, tx, barY, fillW, barH, rampLeft > 0 ? Palette.PALETTE_10 : tcol);
                    }
                }
                // The slot tooltip opens with the track's colour tag and name, then the effect
                // description. Optional lines follow in a fixed order, status, then points ready,
                // then ramp turns left, and each is added only when its value is present or
                // positive.
                if (hov) {
                    int hIcon = Palette.shortLabelIdForIndex(track);
                    String tt = "[H]" + Tooltip.colorTag(Palette.paletteColor(track), hIcon) + CourseView.trackName(track) + "\n"
                            + CourseView.effectDescription(mult, track);
                    String status = CourseView.statusLine(track, country);
                    if (status != null) {
                        tt = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n").append(Tooltip.colorPrefix(ImageAssets.insightsIcon)).append(status)
                                .toString();
                    }
                    if (spendable > 0) {
                        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n");
                        int readyIcon = ImageAssets.autoAwesomeIcon;
                        StringBuilder withIcon = builder.append(Tooltip.colorTag(Palette.PALETTE_10, readyIcon));
                        tt = LayoutMath.appendFormatted("course_points_ready", new Object[]{spendable}, withIcon);
                    }
                    if (rampLeft > 0) {
                        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tt, "\n");
                        int rampIcon = ImageAssets.hourglassIcon;
                        StringBuilder withIcon = builder.append(Tooltip.colorTag(Palette.PALETTE_10, rampIcon));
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
            slimColor = Palette.PALETTE_10;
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

    /*
     * Draws a diplomacy HUD panel about another country and turns drag gestures into edits of its deal
     * and budget sliders. The intel box blurs each figure by the player's espionage level, and
     * selectedNation seeds that blur so it stays stable from frame to frame. onDragged is the hub of
     * the file. A pending click moves the whole panel. Otherwise a grabbed handle is resolved once
     * into a vertical scroll or a horizontal slider drag, which sets one action flag and records
     * dragOriginX and dragOriginValue. Later drag events then recompute that slider's value from this
     * origin.
     */
    public static final Color neutralColor = UiDraw.headerColor;
    public static final Color BOX_COLOR = UiDraw.themeColor("ebe0d1ff", "2d2b28ff");
    public int dealTotalWidth = 0;
    public int buttonY = 0;
    public Color panelBorderColor = UiDraw.borderColor;
    public final Control confirmButton;
    public final TextButton cancelButton;

    public final void drawMarker(SpriteBatch batch) {
        // Nothing is drawn when the indicator is hidden or the map screen's clipboard model is not
        // interactive.
        if (formablesButton == null || !formablesButton.visible) return;
        if (MapScreen.instance == null || !MapScreen.instance.clipboardModel.interactive) return;

        float r = UiDraw.scaleFloat(4.5f);
        float cx = formablesButton.x + formablesButton.width - UiDraw.scale(9);
        float cy = formablesButton.y + UiDraw.scale(10);

        // The outline disc is drawn first and is larger by at least 1.5 px, so the smaller filled
        // disc drawn on top leaves only a rim of outline colour.
        UiDraw.drawArc(cx, cy, r + Math.max(1.5f, UiDraw.scaleFloat(2.0f)), 0, 0, 360, UiDraw.outlineColor, batch);
        UiDraw.drawArc(cx, cy, r, 0, 0, 360, FormableOverlay.heldColor, batch);
        batch.setColor(Color.WHITE);
    }

    public final String getTributeTrendKey() {
        int totalGold = goldTribute;
        int totalRes = resourceTribute;
        
        float forecastChange = 0.0f;
        // Positive tribute shares count at full weight and negative ones at half weight, so gold
        // 40 and resource -20 give 0.4 - 0.1 = 0.3 before the drift below.
        forecastChange += (totalRes > 0 ? (float)totalRes / 100.0f * 1.0f : (float)totalRes / 100.0f * 0.5f);
        forecastChange += (totalGold > 0 ? (float)totalGold / 100.0f * 1.0f : (float)totalGold / 100.0f * 0.5f);
        // The constant drift means both shares at zero give -0.2, which reports "down".
        forecastChange -= 0.20f; 

        if (country != null) {
            GameState gs = GameState.get();
            if (gs.playerCountry != null) {
                int playerStr = gs.playerCountry.calculateTotalStrength();
                int countryStr = country.calculateTotalStrength();
                // The +2.0 outweighs any tribute setting: the lowest sum is -0.5 - 0.5 - 0.2 =
                // -1.2, which becomes 0.8, so a stronger country always reports "up".
                if (countryStr > playerStr) forecastChange += 2.0f;
                else if (countryStr * 2 > playerStr) forecastChange += 0.5f;
            }
        }

        // Results within ±0.05 fall through to "hold".
        if (forecastChange > 0.05f) return "dip_tribute_ld_up";
        if (forecastChange < -0.05f) return "dip_tribute_ld_down";
        return "dip_tribute_ld_hold";
    }

    public final void drawInfoPanel(SpriteBatch batch, int x, int width, int padding) {
        // The info box starts 12 scaled px below the filter button.
        int infoY = intelButton.y + intelButton.height + UiDraw.scale(12);
        int panelWidth = width - padding * 2;
        int panelX = x + padding;
        
        CountryState playerState = GameState.get().playerCountry;
        // Treated as a percentage: formatEstimate shows exact figures at 99.5 or more and "?" at 0
        // or less.
        float intelLevel = this.country.getEspionageLevelFrom(playerState.getName());

        int rowHeight = UiDraw.scale(20);
        int headerHeight = UiDraw.scale(28);
        // The height reserves a header, eight row heights and 32 scaled px of spacing.
        int intelHeight = headerHeight + rowHeight * 8 + UiDraw.scale(32);
        int panelPaddingY = UiDraw.scale(16);
        int panelTotalHeight = intelHeight + panelPaddingY;

        // The outer box is drawn before the header strip so the strip and its thinner border sit
        // on top.
        UiDraw.drawPanel(batch, panelX, infoY, panelWidth, panelTotalHeight, BOX_COLOR, UiDraw.borderColor, UiDraw.scale(2));
        UiDraw.drawPanel(batch, panelX, infoY, panelWidth, UiDraw.scale(28), UiDraw.headerFillColor, UiDraw.borderColor, UiDraw.scale(1));

        // The title reads the translated intel label followed by " (N%)", with the level truncated
        // to an int.
        String statusT = TextJoin.appendAndBuild((int) intelLevel, "%)",
                com.badlogic.gdx.scenes.scene2d.actions.a_2.b(TextLayout.scaledTranslation(UiDraw.font, 0.8f, 0.8f, "dip_intel_tt"), " ("));
        com.badlogic.gdx.graphics.g2d.GlyphLayout gl = UiDraw.glyphLayout;
        UiDraw.drawTextCentered(panelX + panelWidth / 2, infoY + UiDraw.scale(14), ACTIVE_COLOR, batch, statusT); UiDraw.font.getData().setScale(1, 1);
        
        int currentY = infoY + UiDraw.scale(32);
        String taxationT = TextLayout.scaledTranslation(UiDraw.font, 0.85f, 0.85f, "ingame_top_res_economy");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, neutralColor, batch, taxationT); UiDraw.font.getData().setScale(1, 1);
        currentY += rowHeight;

        UiDraw.font.getData().setScale(0.8f, 0.8f);
        
        // Workers
        String workersVal = formatEstimate(intelLevel, country.getWorkersCount());
        String workersLblT = UiText.appendTranslation("dip_workers", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, workersLblT);
        gl.setText(UiDraw.font, workersVal);
        // Labels sit 8 scaled px from the left edge; the value's x is taken from the right edge
        // minus gl.d and 8 scaled px, so it grows leftward.
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, workersVal);
        currentY += rowHeight;

        // Taxation (Gold)
        float realGdp = country.getWorkersCount() * country.actualTaxation * 0.00001f;
        long actualTaxation = (long)realGdp;
        String taxVal = formatEstimate(intelLevel, actualTaxation);
        String taxLblT = UiText.appendTranslation("dip_taxation", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, taxLblT);
        gl.setText(UiDraw.font, taxVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, taxVal);
        currentY += rowHeight;

        // Production
        long estGross = Math.max(0L, country.lastGrossGold - actualTaxation);
        String grossVal = formatEstimate(intelLevel, estGross);
        String grossLblT = UiText.appendTranslation("dip_production_label", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, grossLblT);
        gl.setText(UiDraw.font, grossVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, grossVal);
        currentY = TextLayout.advance(8, rowHeight, currentY);

        // Military
        UiDraw.font.getData().setScale(0.85f, 0.85f);
        String militaryT = LanguageManager.translate("dip_army");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, neutralColor, batch, militaryT); UiDraw.font.getData().setScale(1, 1);
        currentY += rowHeight;

        UiDraw.font.getData().setScale(0.8f, 0.8f);
        String totalArmyVal = formatEstimate(intelLevel, country.getMilitaryCount());
        String totalArmyT = UiText.appendTranslation("dip_total_army", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, totalArmyT);
        gl.setText(UiDraw.font, totalArmyVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, totalArmyVal);
        currentY += rowHeight;

        // Unit counts are read by string resource keys, so these must match the keys CountryState
        // stores.
        String infVal = formatEstimate(intelLevel, country.getResourceAmount("infantry"));
        String infT = LanguageManager.translate("dip_intel_infantry");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, infT);
        gl.setText(UiDraw.font, infVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, infVal);
        currentY += rowHeight;

        String artVal = formatEstimate(intelLevel, country.getResourceAmount("artillery"));
        String artT = LanguageManager.translate("dip_intel_artillery");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, artT);
        gl.setText(UiDraw.font, artVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, artVal);
        currentY += rowHeight;

        String tankVal = formatEstimate(intelLevel, country.getResourceAmount("tanks"));
        String tankT = LanguageManager.translate("dip_intel_tanks");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, tankT);
        gl.setText(UiDraw.font, tankVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.width - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, tankVal);

        UiDraw.font.getData().setScale(1, 1);
    }

    public final String getMilitarySpendingTooltip(CountryState state) {
        String spendT = "[H]" + TooltipHelpers.iconTag(ImageAssets.shieldIcon) + LanguageManager.translate("tt_dip_mil_spending");
        // The government form's military floor is rounded, and its line is added only when it
        // rounds above 0.
        int floorTier = java.lang.Math.round(GovernmentAspects.profileFor(state.currentForm).militarism);
        if (floorTier > 0) {
            StringBuilder floorLine = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(spendT, "\n").append(TooltipHelpers.iconTag(ImageAssets.accountBalanceIcon));
            spendT = UiText.appendFormatted("gov_tt_military_floor", new Object[]{floorTier}, floorLine);
        }
        StringBuilder capLine = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(spendT, "\n").append(TooltipHelpers.tintedIconTag(UiDraw.iconTint, ImageAssets.decoShieldIcon));
        // The spending shown is maxIconHeight, the value that slider 7 edits.
        String spending = String.valueOf(maxIconHeight);
        float tierCount = WarBalance.territoryTierCount(state);
        return UiText.appendFormatted("mil_tt_spend_cap",
                new Object[]{spending,
                String.valueOf(java.lang.Math.max(3, java.lang.Math.min(40, (int) (WarBalance.militarySpendingFactor(maxIconHeight) * tierCount + 0.001F))))},
                capLine);
    }

    @Override
    public final boolean onDragged(int x, int y) {
        // Drags are not consumed while the panel is hidden or compact.
        if (!this.visible) return false;
        if (this.compact) return false;
        clearPress();
        if (clickPending) {
            // The panel's new x is clamped so it never leaves the screen horizontally.
            int nx = Math.max(0, Math.min(x - dragOffsetX, UiDraw.screenWidth - getWidth()));
            int ny = UiText.clampRange(44, UiDraw.screenHeight, y - dragOffsetY, 0);
            setX(nx);
            setY(ny);
            return true;
        }

        // A grabbed handle is turned into either a scroll or a slider drag exactly once per
        // gesture.
        if (dragHandle != 0) {
            float dx = x - dragStartX;
            float dy = y - fadeAlpha;
            float threshold = UiDraw.scale(12);
            // A move of more than 12 scaled px that is mostly vertical turns into scrolling, and
            // activeTab starts tracking y from here.
            if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx)) {
                dragHandle = 0;
                expanded = true;
                activeTab = y;
                scrollVelocity = 0;
                return true;
            }
            // Until the move is long enough and mostly horizontal, the event is consumed and
            // dragHandle stays set, so the next event tests again.
            if (!(Math.abs(dx) > threshold) || !(Math.abs(dx) > Math.abs(dy))) {
                return true;
            }

            if (dragHandle != 0) {
                UiDraw.scale(32);
                getWidth();
                UiDraw.scale(28);
                GameState.get();

                // Each branch first sets its value from the pointer position with a setter, then
                // records the origin for the relative updates below.
                if (dragHandle == 1) {
                    actionOneSet = true;
                    int[] bounds = getInfoBounds();
                    setPercent(x, bounds[0], bounds[1], true);
                    dragOriginX = x;
                    dragOriginValue = goldTribute;
                } else if (dragHandle == 2) {
                    actionTwoSet = true;
                    int[] bounds = getInfoBounds();
                    setPercent(x, bounds[0], bounds[1], false);
                    dragOriginX = x;
                    dragOriginValue = resourceTribute;
                } else if (dragHandle == 3) {
                    actionThreeSet = true;
                    int[] bounds = getBounds();
                    setTaxOrConsumption(x, bounds[0], bounds[1], true);
                    dragOriginX = x;
                    dragOriginValue = taxRate;
                } else if (dragHandle == 4) {
                    actionFourSet = true;
                    int[] bounds = getBounds();
                    setTaxOrConsumption(x, bounds[0], bounds[1], false);
                    dragOriginX = x;
                    dragOriginValue = artilleryLimit;
                } else if (dragHandle == 5) {
                    actionFiveSet = true;
                    int[] bounds = getBounds();
                    setSocialPercent(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = artilleryBudget;
                } else if (dragHandle == 6) {
                    actionSixSet = true;
                    int[] bounds = getBounds();
                    setScience(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = scienceRate;
                } else if (dragHandle == 7) {
                    actionSevenSet = true;
                    int[] bounds = getBounds();
                    setMilitary(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = maxIconHeight;
                } else if (dragHandle == 8) {
                    actionEightSet = true;
                    int[] bounds = getBounds();
                    setPolice(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = barWidth;
                } else if (dragHandle == 10) {
                    draggingTaxation = true;
                    int[] bounds = getInvestBounds();
                    setInfluencePercent(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = giftAmount;
                }
            }
            // Clearing the handle stops this branch from running again during the same gesture.
            dragHandle = 0;
        }

        if (actionOneSet || actionTwoSet) {
            int[] bounds = getInfoBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            // A drag across the full bar spans the whole -100..100 range
            float deltaPercent = (dx * 200f) / (float) len;
            boolean isGold = actionOneSet;
            int newVal = Math.round(dragOriginValue + deltaPercent);

            newVal = Math.max(-100, Math.min(100, newVal));
            // Snapping comes after clamping, and since -100 and 100 are multiples of 5 the result
            // stays in range; for example, 37 becomes round(7.4) × 5 = 35.
            newVal = Math.round(newVal / 5f) * 5;
            if (isGold) {
                goldTribute = newVal;
            } else {
                resourceTribute = newVal;
            }
            return true;
        }

        if (actionEightSet) {
            int[] bounds = getBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            // Here the full bar spans 100 points, so a 400 px bar with dx 40 adds 10.
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5; // Snap to multiples of 5
            barWidth = nuclearSpending = newVal;

            // The slider sound plays at most once every 100 ms while dragging.
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime >= 100L) {
                SoundManager.get().play(SoundManager.SoundEffect.UI_SLIDER);
                lastUpdateTime = now;
            }
            return true;
        }

        if (actionThreeSet || actionFourSet || actionFiveSet || actionSixSet || actionSevenSet) {
            int[] bounds = getBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5; // Snap to multiples of 5
            
            // When several flags are set, seven takes priority, then three, four, five and six.
            if (actionSevenSet) {
                maxIconHeight = militarySpending = newVal;
            } else if (actionThreeSet) {
                taxRate = newVal;
            } else if (actionFourSet) {
                artilleryLimit = conscriptionRate = newVal;
            } else if (actionFiveSet) {
                artilleryBudget = socialSecurityRate = newVal;
            } else if (actionSixSet) {
                scienceRate = newVal;
            }

            long now = System.currentTimeMillis();
            if (now - lastUpdateTime >= 100L) {
                SoundManager.get().play(SoundManager.SoundEffect.UI_SLIDER);
                lastUpdateTime = now;
            }
            return true;
        }

        // The gift slider uses the invest bounds and, unlike the budget sliders, plays no sound.
        if (draggingTaxation) {
            int[] bounds = getInvestBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5;
            giftAmount = newVal;
            return true;
        }

        if (expanded && activeTab != -1) {
            // Dragging upward (y decreasing) makes the delta positive and scrolls further down the
            // content.
            float dragDelta = (float) (activeTab - y);
            float oldScroll = scrollOffset;
            scrollOffset += dragDelta;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            // Only the change that survives clamping is applied, so children stop moving at either
            // end of the scroll range.
            float applied = scrollOffset - oldScroll;
            if (applied != 0) {
                moveChildren(0, (int) -applied);
            }
            // The raw delta is kept even when clamping absorbed it.
            scrollVelocity = dragDelta;
            activeTab = y;
            return true;
        }

        // false means no state claimed the drag, so it can pass to other handlers.
        return false;
    }

    /** formatEstimate for fractional counts (workers), truncated to a whole number first. */
    public final String formatEstimate(float intelLevel, float val) {
        return formatEstimate(intelLevel, (long) val);
    }

    public final String formatEstimate(float intelLevel, long val) {
        // Intel of 99.5 or more shows the exact value, and 0 or less shows only "?".
        if (intelLevel >= 99.5f) return UiDraw.formatNumber(val);
        if (intelLevel <= 0) return "?";
        // Jitter range: higher intelLevel -> lower jitter
        java.util.Random r = new java.util.Random(selectedNation.id + (int)intelLevel);
        float range = 1.0f - intelLevel / 100f;
        // The jitter is uniform in [-range, range]; intel 60 gives range 0.4, so a value of 1000
        // shows somewhere between 600 and 1400.
        float jitter = r.nextFloat() * range * 2f - range;
        float magnitude = Math.abs(val);
        // The estimate is built from the magnitude, and the sign is added back as a "-" prefix
        // below.
        long done = (long)(jitter * magnitude + magnitude);
        
        // Below 25% intel the estimate is rounded down to its leading power of ten: 3456 makes p
        // climb 10, 100, 1000 and gives 3000; because p starts at 10, small values round to tens.
        if (intelLevel < 25f) {
            // Round to powers of 10
            long p = 10;
            while (p * 10 < done) p *= 10;
            if (p == 0) p = 1;
            done = (done / p) * p;
            return "~ " + (val < 0 && done > 0 ? "-" : "") + UiDraw.formatNumber(done);
        } else {
            // At 25% intel or more the jittered value is shown without rounding.
            return "~ " + (val < 0 && done > 0 ? "-" : "") + UiDraw.formatNumber(done);
        }
    }

    /** Diplomacy panel: header row, slider and gift touch handling. */
    /**
     * Nothing assigns or reads it: the gift's war check takes the player's id from selectedId.
     */
    public int targetId = -1;
    /**
     * Code of the last row hit in pressAt: 3 to 8 for own sliders, 1 and 2 for puppet rows, 10 for
     * the gift slider.
     */
    public int selectedSlot = 0;
    /**
     * Position of the last touch that hit a row; stays -1 until one does.
     */
    public float mouseX = -1.0F;
    public float mouseY = -1.0F;
    public boolean touchHeld = false;
    public boolean draggingArtillery = false;
    public boolean draggingArtilleryBudget = false;
    public boolean draggingScience = false;
    public boolean draggingMilitary = false;
    public boolean draggingNuclear = false;
    /**
     * Top of the first of the five own-country slider rows used when dragHandle is 0.
     */
    public int armyBoxY = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public int buttonX = 0;
    public int buttonHeight = 0;
    /**
     * Gates every gift control in pressAt: the slider, the resource arrows and the send button.
     */
    public boolean confirmed = false;
    public boolean draggingSocial = false; // dragging giftAmount slider
    /**
     * Touches in the body start scrolling only while this is above 0.
     */
    public float maxScroll = 0.0F;
    public final TextButton btnLeft;
    public final TextButton btnRight;
    public final TextButton btnAction;

    /**
     * Returns true when the touch is consumed. The order of the checks matters, because each
     * region returns as soon as it matches.
     */
    @Override
    public final boolean pressAt(int screenX, int screenY) {
        // Gift controls require this button, and the gift slider counts as a hit row only while
        // the button is also visible.
        BaseActor va = supportButton;
        // A hidden panel refuses the touch before anything is recorded, so lastTouchX and
        // lastTouchY reflect only visible presses.
        if(!visible) return false;
        // The side buttons (course tree, government) run their action on a touch.
        for (TextButton side : new TextButton[]{btnOk, btnDetails}) {
            if (side != null && side.visible && screenX >= side.x && screenX <= side.x + side.width
                    && screenY >= side.y && screenY <= side.y + side.height) {
                side.fireAction();
                return true;
            }
        }
        lastTouchX = screenX;
        lastTouchY = screenY;

        // Window bounds for all hit checks
        int wx = x, wy = y, ww = getWidth();

        // Compact mode: tap to expand
        if(compact) {
            // Any tap inside the whole window expands it and clears pending drag and scroll state.
            // A tap outside returns false so other actors can take it.
            if(screenX >= wx && screenX <= wx + ww && screenY >= wy && screenY <= getHeight() + wy) {
                compact = false;
                clickPending = false;
                expanded = false;
                return true;
            }
            return false;
        }

        int titleH = UiDraw.scale(32);
        // The header is the title band plus a 44px band, both scaled; at scale 1 it covers 76px
        // below wy.
        int headerH = titleH + UiDraw.scale(44);

        // Header: the corner button swallows the tap, the rest starts a window drag
        if(screenX >= wx && screenX <= wx + ww && screenY >= wy && screenY <= wy + headerH) {
            // The corner button is sized and placed exactly like the "+" box in drawHeader, so the
            // two must change together. A touch on it is consumed without starting a drag.
            int arrowS = UiDraw.scale(28), arrowX = wx + ww - arrowS - UiDraw.scale(8), arrowY = wy + UiDraw.scale(8);
            if(screenX >= arrowX && screenX <= arrowX + arrowS && screenY >= arrowY && screenY <= arrowY + arrowS) return true;
            clickPending = true;
            // The offset is kept so the window can follow the finger with the grabbed point held
            // fixed.
            dragOffsetX = screenX - x;
            dragOffsetY = screenY - y;
            return true;
        }

        // Row under the touch: 3..8 own sliders, 1/2 puppet rows, 10 gift slider
        int reach;
        // Without a country there are no rows, and the touch falls through to the later checks.
        if(country == null) reach = 0;
        else {
            GameState state = GameState.current();
            int iconSize = UiDraw.scale(32);
            // Rows span the window width minus an icon-sized inset on each side.
            int touchX = wx + iconSize;
            int touchW = getWidth() - iconSize * 2;
            UiDraw.scale(28);

            if(country.getName().equals(state.playerCountry.getName())) {
                // Each row is a 56px slider plus a 16px gap
                int rowH = UiDraw.scale(56);
                // Example at scale 1 with armyBoxY 100: rows start at 100, 172, 244, 316 and 388,
                // and each is hit for y in [top, top+56). A y of 160 lies in a gap and falls
                // through.
                int rowSpacing = UiDraw.scale(16) + rowH;
                if(activeTab2 == 0) {
                    int r0 = armyBoxY;
                    int r1 = r0 + rowSpacing;
                    int r2 = r1 + rowSpacing;
                    int r3 = r2 + rowSpacing;
                    int r4 = r3 + rowSpacing;

                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r0 && screenY < r0 + UiDraw.scale(56)) reach = 3;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r1 && screenY < r1 + UiDraw.scale(56)) reach = 4;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r2 && screenY < r2 + UiDraw.scale(56)) reach = 5;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r3 && screenY < r3 + UiDraw.scale(56)) reach = 6;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r4 && screenY < r4 + UiDraw.scale(56)) reach = 7;
                    else if(nuclearRowY > 0 && state.playerCountry.nuclearReactorLevel > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= nuclearRowY && screenY < nuclearRowY + UiDraw.scale(56)) reach = 8;
                    else reach = 0;
                } else {
                    // Alternate layout with only the military row at armyRowX, which reports slot
                    // 7 like r4 does.
                    if(armyRowX > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= armyRowX && screenY < armyRowX + UiDraw.scale(56)) reach = 7;
                    else reach = 0;
                }
            } else if(country.getPuppetMasterName() != null && country.getPuppetMasterName().equals(state.playerCountry.getName())) {
                // getInfoBounds gives [left, width]. Each puppet row's band runs from hpH above
                // its y to 2*hpH below it; for example relY 200 and hpH 14 give y from 186 up to
                // 227.
                int[] bounds = getInfoBounds();
                int hpH = UiDraw.scale(14);
                int relY = computeRowY(true), barY = computeRowY(false);
                if(relY > 0 && screenX >= bounds[0] && screenX <= bounds[0] + bounds[1] && screenY >= relY - hpH && screenY < hpH * 2 + relY) reach = 1;
                else if(barY > 0 && screenX >= bounds[0] && screenX <= bounds[0] + bounds[1] && screenY >= barY - hpH && screenY < hpH * 2 + barY) reach = 2;
                else if(confirmed && va != null && va.visible) {
                    int cY = getCostY();
                    int resY = cY + UiDraw.scale(36) + UiDraw.scale(12);
                    int btnH = UiDraw.scale(16);
                    int margin = UiDraw.scale(8);
                    int[] investBounds = getInvestBounds();
                    int bx = investBounds[0], bw = investBounds[1];
                    // The hit box is padded by the margin on every side; with margin 8 it spans x
                    // from bx-8 to bx+bw+8.
                    if(screenX >= bx - margin && screenX <= bx + bw + margin && screenY >= resY - margin && screenY <= resY + btnH + margin) reach = 10;
                    else reach = 0;
                } else reach = 0;
            } else reach = 0;
        }
        // A hit row is recorded and the touch consumed, returning before the drag-start code
        // below.
        if(reach != 0) {
            mouseX = screenX;
            mouseY = screenY;
            selectedSlot = reach;
            dragHandle = reach; dragStartX = screenX; fadeAlpha = screenY;
            return true;
        }

        // Start dragging the own slider under the touch
        if(country != null) {
            GameState state = GameState.current();
            int iconSize = UiDraw.scale(32);
            int touchX = wx + iconSize;
            int touchW = getWidth() - iconSize * 2;
            UiDraw.scale(28);

            if(country.getName().equals(state.playerCountry.getName())) {
                int rowH = UiDraw.scale(56);
                int rowSpacing = UiDraw.scale(16) + rowH;
                if(activeTab2 == 0) {
                    int r0 = armyBoxY;
                    int r1 = r0 + rowSpacing;
                    int r2 = r1 + rowSpacing;
                    int r3 = r2 + rowSpacing;
                    int r4 = r3 + rowSpacing;

                    // Row 0 passes true to setTaxOrConsumption and records taxRate; row 1 passes
                    // false and records artilleryLimit.
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r0 && screenY < r0 + UiDraw.scale(56)) {
                        draggingTaxation = true;
                        int[] bounds = getBounds();
                        setTaxOrConsumption(screenX, bounds[0], bounds[1], true);
                        dragOriginX = screenX;
                        dragOriginValue = taxRate;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r1 && screenY < r1 + UiDraw.scale(56)) {
                        draggingArtillery = true;
                        int[] bounds = getBounds();
                        setTaxOrConsumption(screenX, bounds[0], bounds[1], false);
                        dragOriginX = screenX;
                        dragOriginValue = artilleryLimit;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r2 && screenY < r2 + UiDraw.scale(56)) {
                        draggingArtilleryBudget = true;
                        int[] bounds = getBounds();
                        setSocialPercent(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = artilleryBudget;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r3 && screenY < r3 + UiDraw.scale(56)) {
                        draggingScience = true;
                        int[] bounds = getBounds();
                        setScience(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = scienceRate;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r4 && screenY < r4 + UiDraw.scale(56)) {
                        draggingMilitary = true;
                        int[] bounds = getBounds();
                        setMilitary(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = maxIconHeight;
                        return true;
                    }
                    if(nuclearRowY > 0 && state.playerCountry.nuclearReactorLevel > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= nuclearRowY && screenY < nuclearRowY + UiDraw.scale(56)) {
                        draggingNuclear = true;
                        int[] bounds = getBounds();
                        setPolice(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = barWidth;
                        return true;
                    }
                } else {
                    if(armyRowX > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= armyRowX && screenY < armyRowX + UiDraw.scale(56)) {
                        draggingMilitary = true;
                        int[] bounds = getBounds();
                        setMilitary(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = maxIconHeight;
                        return true;
                    }
                }
            }
        }

        // Gift amount slider
        if(confirmed && va != null) {
            int cY = getCostY();
            int resY = cY + UiDraw.scale(36) + UiDraw.scale(12);
            int btnH = UiDraw.scale(16);
            int margin = UiDraw.scale(8);
            int[] investBounds = getInvestBounds();
            int bx = investBounds[0], bw = investBounds[1];
            if(screenX >= bx - margin && screenX <= bx + bw + margin && screenY >= resY - margin && screenY <= resY + btnH + margin) {
                draggingSocial = true;
                draggingTaxation = true;
                setInfluencePercent(screenX, bx, bw);
                dragOriginX = screenX;
                dragOriginValue = giftAmount;
                return true;
            }
        }

        if(confirmed && confirmed && va != null) {
            // Gift layout: 36px arrows at each end of the cost row, and a 44px send button that
            // starts 80 scaled px below cY (36 + 12 + 16 + 16).
            int sideW = UiDraw.scale(32);
            int bx = this.x + sideW, bw = getWidth() - sideW * 2, cY = getCostY();
            int arrowW2 = UiDraw.scale(36), rowH2 = UiDraw.scale(36);
            SoundManager.SoundEffect clickSnd = SoundManager.SoundEffect.BUTTON_CLICK;

            // Resource selection: ◄ / ►
            if(screenX >= bx && screenX <= bx + arrowW2 && screenY >= cY && screenY <= cY + rowH2) {
                // Stepping back from index 0 wraps to the last resource.
                resourceIndex--; if(resourceIndex < 0) resourceIndex = RESOURCE_NAMES.length - 1;
                SoundManager.getInstance().play(clickSnd); return true;
            }
            if(screenX >= bx + bw - arrowW2 && screenX <= bx + bw && screenY >= cY && screenY <= cY + rowH2) {
                // Stepping past the last resource wraps to index 0.
                resourceIndex++; if(resourceIndex >= RESOURCE_NAMES.length) resourceIndex = 0;
                SoundManager.getInstance().play(clickSnd); return true;
            }
            // Send button at bottom
            int selY = cY + rowH2 + UiDraw.scale(12), sendY = selY + UiDraw.scale(16) + UiDraw.scale(16), sendH = UiDraw.scale(44);
            if(screenX >= bx && screenX <= bx + bw && screenY >= sendY && screenY <= sendY + sendH) {
                if(selectedNation != null && country != null) {
                    GameState gs = GameState.current();
                    // The gift is refused while the player (selectedId) is at war with the
                    // nation; no other check runs in that case.
                    boolean atWar = gs.warManager.isAtWar(selectedId, selectedNation.id);
                    SoundManager.SoundEffect deniedS = SoundManager.SoundEffect.DENIED;
                    if(atWar) {
                        showMessage(LanguageManager.translate("dip_war_status"), Color.RED); SoundManager.getInstance().play(deniedS);
                    } else {
                        double fillR = getResourceAmount();
                        // The amount is giftAmount percent of the stockpile, truncated: 25% of
                        // 1000 gives 250, while 25% of 3 gives 0 and is refused as nothing to
                        // send.
                        long amt = (long)(giftAmount / 100.0 * fillR);
                        if (amt <= 0 || giftAmount <= 0) { showMessage(LanguageManager.translate("dip_msg_nothing_to_send"), Color.RED); SoundManager.getInstance().play(deniedS); return true; }
                        CountryState self = gs.playerCountry;
                        // The cooldown, diplomacy-point and value checks run only when a player
                        // exists. Each refusal shows a red message, plays the denied sound and
                        // consumes the touch.
                        if(self != null) {
                            int cdR = self.giftCooldownRemaining(selectedNation.name, gs.day);
                            if(cdR > 0) { showMessage(LanguageManager.format("dip_gift_cooldown", String.valueOf(cdR)), Color.RED); SoundManager.getInstance().play(deniedS); return true; }
                            long giftDPCost = WarBalance.espionageCost(self, country);
                            if(self.getDiplomacyPoints() < giftDPCost) {
                                showMessage(LanguageManager.format("dip_gift_need_dp", UiDraw.formatAmount(giftDPCost)), Color.RED);
                                SoundManager.getInstance().play(deniedS); return true;
                            }
                            // The value test passes if either the population-ratio bonus or the
                            // influence-based pressure of the scaled amount is positive.
                            long adjAmt = WarBalance.scaleByResource(getResourceName(), amt, ResourceMarket.getInstance());
                            int infl = country.getInfluence(self.getName());
                            if(WarBalance.populationRatioBonus(adjAmt, country) <= 0 && WarBalance.populationPressure(infl, adjAmt, country) <= 0) {
                                showMessage(LanguageManager.translate("dip_gift_too_small"), Color.RED); SoundManager.getInstance().play(deniedS); return true;
                            }
                        }
                        // The action carries the percentage, not amt; amt feeds only the checks
                        // above and the message.
                        SendGiftAction giftAction = new SendGiftAction(0, selectedNation.name, getResourceName(), giftAmount);
                        // The gift goes through the action pipeline when one is set; otherwise it
                        // is executed at once on the current state.
                        if(actionHandler != null) actionHandler.forward(giftAction);
                        else giftAction.execute(GameState.current());
                        if("gold".equals(getResourceName())) SoundManager.getInstance().play(SoundManager.SoundEffect.COINS);
                        else SoundManager.getInstance().play(SoundManager.SoundEffect.PURCHASE);
                        String fAmt = UiDraw.formatAmount(amt);
                        // The label falls back to "?" when resourceIndex is outside the key array.
                        String rLabel = resourceIndex >= 0 && resourceIndex < RESOURCE_KEYS.length ? LanguageManager.translate(RESOURCE_KEYS[resourceIndex]) : "?";
                        showMessage(LanguageManager.format("dip_msg_gift_sent", fAmt, rLabel), Color.GREEN);
                        refresh();
                    }
                }
                // Any touch on the send button is consumed, even when no nation or country is
                // selected.
                return true;
            }
        }
        // Touch in the body of a scrollable panel starts scrolling
        if(maxScroll > 0 && screenX >= wx && screenX <= wx + ww && screenY > wy + headerH && screenY <= getHeight() + wy) {
            expanded = true;
            // Stores the start y for scrolling, and zeroing the velocity clears any scroll speed
            // left over.
            activeTab = screenY;
            scrollVelocity = 0;
        }
        // Parent handles window drag
        if(super.pressAt(screenX, screenY)) return true;
        if(compact) return false;
        return expanded || super.pressAt(screenX, screenY);
    }

    /**
     * A release: the values a slider drag set go out (sendPendingOrders), the drag and the scroll
     * end, and a tap on the own country's tab bar shows that tab from the top.
     */
    @Override
    public final boolean onTouchUp(int x, int y) {
        boolean tap = Math.abs(x - lastTouchX) < UiDraw.dp(14) && Math.abs(y - lastTouchY) < UiDraw.dp(14);
        dragHandle = 0;
        sendPendingOrders();
        expanded = clickPending = draggingTaxation = false;
        activeTab = -1;
        if (tap && selectedNation != null && selectedNation.id == selectedId && tabsY > 0 && y >= tabsY && y <= tabsY + tabHeight) {
            int tab = x >= managementTabX && x <= managementTabX + tabWidth ? 0 : x >= armyTabX && x <= armyTabX + tabWidth ? 1 : -1;
            if (tab >= 0) {
                activeTab2 = tab;
                scrollOffset = 0.0F;
                layoutWidgets();
                TutorialManager.getInstance().onClickEvent(tab == 0 ? "dip_tab_management" : "dip_tab_army", Analytics.EventCategory.CLICK_UI);
                return true;
            }
        }
        // the army tab's war rows open their war, its "open army" button the army overview
        if (tap && selectedNation != null && selectedNation.id == selectedId && activeTab2 == 1 && MapScreen.instance != null) {
            for (int[] row : warRowBounds) {
                if (x >= row[0] && x <= row[0] + row[2] && y >= row[1] && y <= row[1] + row[3] && row[4] >= 0 && row[4] < activeWars.size()) {
                    MapScreen.instance.openWar(activeWars.get(row[4]));
                    return true;
                }
            }
            if (armyButtonWidth > 0 && x >= armyButtonX && x <= armyButtonX + armyButtonWidth && y >= armyButtonY && y <= armyButtonY + armyButtonHeight) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                MapScreen.instance.openArmyOverview();
                return true;
            }
        }
        return super.onTouchUp(x, y);
    }

    /** Integration progress of the shown country when {@code master} is integrating it, else 0. */
    public final float getIntegrationProgress(CountryState master) {
        CountryState country = this.country;
        // Both names must be present and equal; any null yields 0.
        if (country != null && master != null && country.getIntegrationMasterName() != null
                && this.country.getIntegrationMasterName().equals(master.getName())) {
            return this.country.getIntegrationProgress();
        }
        return 0.0F;
    }

    // --- Draw diplomacy row (flag + name + corner button) ---
    public final void drawHeader(SpriteBatch batch, int x, int y, int width, int height) {
        Color fill = ACTIVE_COLOR;
        Color border = UiDraw.borderColor;
        // Frame border is 2 scaled px wide.
        UiDraw.drawBox(batch, x, y, width, height, fill, border, UiDraw.scale(2));
        int pad = UiDraw.scale(5);
        int textX = UiDraw.scale(3) + (x + pad);
        if (this.selectedNation != null) {
            int flagH = UiDraw.scale(26);
            // The flag is fitted inside the header padding, and its drawn width is used to move
            // the name's start to the right.
            int flagW = drawFlagImage(textX, y + pad, flagH, height - pad * 2, this.selectedNation, batch);
            textX = app.editor.LayoutMath.advance(8, Align.center(flagH, flagW, 2, flagW), textX);
        }
        int btnSize = UiDraw.scale(28);
        int btnX = x + width - btnSize - UiDraw.scale(8);
        int btnY = UiDraw.scale(8) + y;
        // The name gets the space from its start to 6px before the corner button; with no room or
        // no font, no name is drawn.
        int textWidth = btnX - textX - UiDraw.scale(6);
        BitmapFont font = UiDraw.font;
        if (font != null && textWidth > 0) {
            NationInfo nation = this.selectedNation;
            if (nation != null) {
                // Names that are too long are cut and end with an ellipsis so they fit.
                String name = UiDraw.ellipsize(font, nation.getDisplayName(), textWidth, "\u2026");
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.font, name);
                // The name is centered vertically by its measured glyph height, then lifted by 2
                // scaled px.
                UiDraw.drawText(textX, Align.center(height, (int) layout.height, 2, y) - UiDraw.scale(2), Color.WHITE, batch, name);
            }
        }
        UiDraw.drawBox(batch, btnX, btnY, btnSize, btnSize, UiDraw.buttonColor, border, UiDraw.scale(2));
        int half = btnSize / 2;
        // The "+" is centered in the button and drawn in the header fill color.
        UiDraw.drawCenteredText(btnX + half, btnY + half, fill, batch, "+");
    }

    /** Share of contributors against the selected nation's member count, capped at 1. */
    public final float getContributorRatio() {
        WarManager warManager = GameState.current().warManager;
        NationInfo nation;
        NationInfo found;
        int required;
        long total;
        if (warManager != null && (nation = this.selectedNation) != null
                && (found = warManager.getPlayerByColor(nation.id)) != null && (required = found.pixels) > 0) {
            // The total is the nation's member count only when the war manager, the selected
            // nation and the lookup are all present and the count is positive; otherwise it is 0
            // and the ratio is 0.
            total = required;
        } else {
            total = 0L;
        }
        if (total > 0L) {
            HashSet contributors = this.contributors;
            if (!contributors.isEmpty()) {
                // Example: 3 contributors of 4 members gives 0.75, while 6 of 4 is capped at 1.0;
                // an empty set gives 0.
                return Math.min(1.0F, (float) contributors.size() / total);
            }
        }
        return 0.0F;
    }

    /*
     * Draws the diplomacy panel once per frame: a framed header with the selected nation's flag and
     * title bar, then a clipped, scrolled content area. For another country the content is a column of
     * ratings; for the player's own country it is resource rows, region and timeline cards, and a
     * two-tab block of budget sliders or an army overview. While drawing, it records layout state that
     * other code reads later: section tops, tab and army-button bounds, war-row bounds and
     * contentHeight for scrolling. It also sets tooltip whenever the mouse is over a row. Popups, side
     * buttons, the scrollbar and toast come after the clipped content, and the tooltip is shown and
     * cleared last.
     */

    /**
     * Holds the current selection, the positions recorded during draw, the budget slider values and
     * the panel's buttons; draw both reads this state and rewrites much of it every frame, so the
     * recorded positions match the last frame drawn.
     */

    public static final Color TEXT = UiDraw.textColor;
    public static final Color MUTED = UiDraw.mutedColor;
    public static final Color POSITIVE = UiDraw.themed("268026ff", "38b038ff");
    public static final Color VASSAL = UiDraw.themed("3359a6ff", "598cf2ff");
    public static final Color gold = UiDraw.themed("8c661aff", "d9a633ff");
    public static final Color DIVIDER = UiDraw.dividerColor;
    public static final Color SECONDARY = UiDraw.secondaryColor;
    public static final Color action = UiDraw.themed("665a47ff", "b0acb8ff");
    public static final Color service = UiDraw.themed("4a8c3fff", "56c45eff");
    public static final Color zone = UiDraw.themed("c47f17ff", "e6a020ff");
    public static final Color diplomaticFlag = UiDraw.themed("3b6ea8ff", "5b9ef5ff");
    public static final Color milMedalHint = UiDraw.themed("888888ff", "707070ff");
    public static final Color milMedalStrong = UiDraw.themed("1e3a8aff", "7ba3dcff");
    /**
     * Set on every expanded, non-hidden frame to the virtual y of the header's lower edge, which
     * is where the clipped content view begins.
     */
    public int contentTop;
    public SubPanel linkedPanel;
    /**
     * Lower edge of the clipped view: contentTop plus the view height left under the header.
     */
    public int contentBottom;
    public CountryState selectedCountry;
    public int topSectionEnd;
    public Region selectedRegion;
    public PanelListeners.PressHandler pressHandler;
    public boolean listDirty;
    public PanelListeners.FlagHandler flagHandler;
    public String pendingKey;
    public String pendingTitle;
    public String pendingText;
    public int contentCursor;
    /**
     * Integer.MIN_VALUE marks a group header with no position; draw skips the war, relations,
     * vassal and leverage headers until a real y has been stored in their field.
     */
    public int warHeaderY = Integer.MIN_VALUE;
    public int relationsHeaderY = Integer.MIN_VALUE;
    public int vassalHeaderY = Integer.MIN_VALUE;
    public int leverageHeaderY = Integer.MIN_VALUE;
    public int tradeHeaderY = Integer.MIN_VALUE;
    public int pactHeaderY = Integer.MIN_VALUE;
    public int actionsHeaderY = Integer.MIN_VALUE;
    /**
     * Group header positions and the fields below up to collapsed are stored state that draw does
     * not read, except where noted.
     */
    public int pageIndex = 1;
    public String filterText = null;
    public BitmapFont cachedFont = null;
    /**
     * -1 means no own country is known, so the own-country layout never appears; otherwise the own
     * layout is used when selectedNation.id equals this value.
     */
    public int playerId = -1;
    public final HashSet expandedIds = new HashSet<>();
    public String searchQuery = "";
    /**
     * sabotageActive or intelActive turns on the progress bar above the espionage button;
     * intelActive chooses the intel labels when both are set.
     */
    public boolean sabotageActive = false;
    /**
     * Read as a percentage: 50 fills half the bar width, and 100 or more switches the fill to the
     * danger color.
     */
    public int operationProgress = 0;
    /**
     * When true, draw hands off to drawCollapsed and returns before any content, side buttons,
     * scrollbar or tooltip are drawn.
     */
    public boolean collapsed = false;
    public int hoveredRow = 0;
    /**
     * The conscription and social security flags decide whether the projected-happiness arrow is
     * repeated beside those rows; the science and military flags are not read in draw.
     */
    public boolean conscriptionChanged = false;
    public boolean socialSecurityChanged = false;
    public boolean scienceChanged = false;
    public boolean militaryChanged = false;
    public int conscriptionRate = 0;
    public int socialSecurityRate = 20;
    public int militarySpending = 50;
    /**
     * Drives the nuclear row's status label: below 10, 10 to 24, 25 to 49, and 50 or more each
     * pick their own label and color.
     */
    public int nuclearSpending = 50;
    /**
     * Only the active tab's top is non-zero: the management tab zeroes militaryTop and the army
     * tab zeroes managementTop. This lets code that reads them tell which tab's rows are on
     * screen.
     */
    public int managementTop = 0;
    public int militaryTop = 0;
    /**
     * Filled once per army-tab frame with one {x, y, width, height, index} array per war row;
     * index points into activeWars from the same frame.
     */
    public final ArrayList<int[]> warRowBounds = new ArrayList<>();
    /**
     * Rebuilt from scratch each army-tab frame with the unfinished, unsuspended wars the player's
     * side fights in.
     */
    public final ArrayList<WarManager.War> activeWars = new ArrayList<>();
    /**
     * Starts at -1 so the first army-tab frame always calls onWarsChanged, even when the player
     * has no wars.
     */
    public int lastWarCount = -1;
    /**
     * Bounds of the "open army" button, set while the army tab is drawn; the management tab sets
     * armyButtonWidth to 0 so the stored box has no width there.
     */
    public int armyButtonX = 0;
    public int armyButtonY = 0;
    public int armyButtonWidth = 0;
    public int armyButtonHeight = 0;
    /**
     * Smoothly moves the underline toward the selected tab; draw retargets it each frame and draws
     * it at its current, possibly mid-animation, position.
     */
    public final SmoothPoint tabIndicator = new SmoothPoint();
    /**
     * Tab bar geometry recorded by draw: both tabs share tabsY, tabWidth and tabHeight, and the
     * army tab starts at the horizontal middle of the inner width.
     */
    public int tabsY = 0;
    /**
     * Row positions from the own-country layout, recorded so that other code can find the
     * diplomacy row, workers row, region stats and timeline card.
     */
    public int diplomacyRowY = 0;
    public int regionStatsY = 0;
    public int timelineY = 0;
    public int regionStatsHeight = 0;
    /**
     * Height of one own-country stat row in the last frame; it equals rowHeight() at that time.
     */
    public int ownRowHeight = 0;
    public int ownSectionX = 0;
    public int ownSectionWidth = 0;
    public int topSectionHeight = 0;
    public boolean supportPopupOpen = false;
    public boolean filterPopupOpen = false;
    public boolean intelActive = false;
    /**
     * Set while rows are drawn when the mouse lies over them. The last assignment in a frame wins,
     * and the end of draw shows it and resets it to null, so it never carries into the next frame.
     */
    public String tooltip = null;
    /**
     * Scroll offset in virtual pixels, taken off every content row's y. A scrollbar appears only
     * when maxScroll is positive, with the thumb placed by scrollY / maxScroll.
     */
    public float scrollY = 0.0F;
    public String footerText = null;
    public String toastText = null;
    /**
     * A toast is drawn only while toastTimer is positive and toastText is non-null.
     */
    public float toastTimer = 0.0F;
    public float toastElapsed = 0.0F;
    public int toastCount = 0;
    public final PanelListeners.ScrollHandler scrollHandler;
    public final PanelListeners.TapHandler tapHandler;
    public final PanelListeners.KeyHandler keyHandler;
    public final PanelListeners.DragHandler dragHandler;
    public final HeaderBar dragOverlay;
    public final TextButton actionButton;

    /**
     * The map's panel stack paints a panel by drawContent: here the panel's draw, given the values
     * the touches set under the names it reads (the scroll, the gift form); the scroll range stays
     * the layout's (its content and buttons).
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        int laidOut = contentHeight;
        scrollY = scrollOffset;
        supportPopupOpen = confirmed;
        diplomacyCancelButtonWidth = giftAmount;
        saveFileActionRowWidth = resourceIndex;
        draw(batch);
        contentHeight = Math.max(laidOut, contentHeight);
    }

    /**
     * Lays out and paints the whole panel and, along the way, updates the layout fields and the
     * tooltip; nothing is drawn and nothing is recorded while the panel is hidden.
     */
    @Override
    public final void draw(SpriteBatch batch) {
        Color secondary = SECONDARY;
        HeaderBar header = this.dragOverlay;
        if (!isShown()) {
            return;
        }
        int x = panelX();
        int y = panelY();
        int width = panelWidth();
        int height = panelHeight();
        int pad = UiDraw.dp(32);
        // A collapsed panel draws only its compact form, so none of the layout fields are
        // refreshed for that frame.
        if (collapsed) {
            drawCollapsed(batch, x, y, width, height);
            return;
        }
        UiDraw.drawPanel(batch, x, y, width, height);
        // Inset frame drawn dp(12) inside the panel edge on every side, so it is dp(24) narrower
        // and shorter than the panel.
        UiDraw.drawInset(batch, UiDraw.dp(12) + x, UiDraw.dp(12) + y, width - UiDraw.dp(24), height - UiDraw.dp(24), UiDraw.dp(16));
        int headerHeight = UiDraw.dp(44);
        int left = x + pad;
        int headerTop = y + pad;
        Color text = TEXT;
        int borderWidth = UiDraw.dp(3);
        int innerWidth = width - pad * 2;
        // Header box spans the inner width between the dp(32) pads and is dp(44) tall, outlined in
        // the text color with a dp(3) border.
        UiDraw.drawBox(batch, left, headerTop, innerWidth, headerHeight, text, text, borderWidth);
        Color accent = UiDraw.accentColor;
        batch.setColor(accent);
        // Corner ornaments of the header box
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left - UiDraw.dp(2), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        LazyTexture topRight = ImageManager.getImage(ImageAssets.pixelImage);
        int right = left + innerWidth;
        // Each corner ornament is a dp(8) square that overhangs the box by dp(2). The right and
        // bottom squares start dp(6) inside the edge, so their outer side ends dp(2) past it
        // (right - 6 + 8 = right + 2).
        topRight.draw(batch, right - UiDraw.dp(6), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        LazyTexture bottomLeft = ImageManager.getImage(ImageAssets.pixelImage);
        int cornerX = left - UiDraw.dp(2);
        int headerBottom = headerTop + headerHeight;
        bottomLeft.draw(batch, cornerX, headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, right - UiDraw.dp(6), headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        Color white = Color.WHITE;
        // Tint goes back to white so the flag and title that follow are not tinted with the accent
        // color.
        batch.setColor(white);
        int titleX = UiDraw.dp(10) + left;
        // With a selected nation the flag sits dp(8) from the header's left edge, centered
        // vertically in the header. The title then starts dp(10) after the end point that flagEnd
        // works out from the flag's width and drawFlag's result.
        if (this.selectedNation != null) {
            int flagHeight = headerHeight - UiDraw.dp(16);
            int flagWidth = UiDraw.dp(34);
            int flagX = UiDraw.dp(8) + left;
            int flagResult = drawFlag(flagX, Align.center(headerHeight, flagHeight, 2, headerTop), flagWidth, flagHeight, this.selectedNation, batch);
            titleX = LayoutMath.flagEnd(flagWidth, flagResult, 2, flagX, flagResult) + UiDraw.dp(10);
        }
        int titleWidth = MathUtil.clampTo(10, right - titleX, UiDraw.dp(40));
        // The header bar takes offsets relative to the panel origin, so the absolute titleX and
        // headerTop are turned into offsets before it is drawn at x, y.
        header.setOffsetX(titleX - x);
        header.setOffsetY(headerTop - y);
        header.setWidth(titleWidth);
        header.setHeight(headerHeight);
        header.draw(batch, x, y);
        int closeSize = UiDraw.dp(28);
        int panelRight = x + width;
        // Close box sits dp(8) in from the panel's top-right corner and is dp(28) square.
        int closeX = panelRight - closeSize - UiDraw.dp(8);
        int closeY = UiDraw.dp(8) + y;
        UiDraw.drawBox(batch, closeX, closeY, closeSize, closeSize, UiDraw.buttonColor, UiDraw.outlineColor, UiDraw.dp(2));
        String symbol = collapsed ? "+" : "\u2014";
        int halfClose = closeSize / 2;
        UiDraw.drawCentered(closeX + halfClose, closeY + halfClose, text, batch, symbol);
        if (collapsed) {
            return;
        }
        // Flush before clipping starts, so the frame and header already batched are painted
        // without the clip rectangle.
        batch.flush();
        int screenWidth = UiDraw.virtualWidth;
        int screenHeight = UiDraw.virtualHeight;
        // Factors that turn virtual layout units into backbuffer pixels; clipping works in real
        // pixels while all layout here uses virtual units.
        float scaleX = (float) AppSupport.graphics.getWidth() / screenWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / screenHeight;
        int viewHeight = height - (headerBottom - y);
        float viewHeightF = viewHeight;
        // Clip the scrolling content to the area below the header
        AppSupport.gl.glEnable(3089);
        // glScissor counts y from the bottom of the framebuffer, while this layout counts down
        // from the top, so the bottom of the view is flipped. Example: virtual height 720,
        // headerBottom 100, viewHeight 500 gives 720 - 100 - 500 = 120 virtual units from the
        // bottom, then scaled by scaleY.
        AppSupport.gl.glScissor((int) (x * scaleX), (int) ((screenHeight - headerBottom - viewHeight) * scaleY), (int) (width * scaleX), (int) (scaleY * viewHeightF));
        contentTop = headerBottom;
        contentBottom = headerBottom + viewHeight;
        contentCursor = 0;
        // Content starts dp(16) under the header and moves up by the scroll offset; every later
        // row is placed relative to this value.
        int rowY = UiDraw.dp(16) + headerBottom - (int) scrollY;
        if (this.selectedNation != null && this.selectedCountry != null) {
            GameState game = GameState.get();
            CountryState player = game.playerCountry;
            int ownId = this.playerId;
            boolean ownCountry;
            // The own-country layout is chosen only when a player id is known and matches the
            // selected nation.
            if (ownId != -1 && this.selectedNation.id == ownId) {
                ownCountry = true;
            } else {
                ownCountry = false;
            }
            float mouseScaleX = (float) AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
            float mouseScaleY = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
            // The mouse is turned into virtual units with the same factors as the layout; input y
            // grows downward, as the layout does.
            int mouseX = (int) (AppSupport.input.getX() / mouseScaleX);
            int mouseY = (int) (AppSupport.input.getY() / mouseScaleY);
            // When the pointer is above the content view or below the panel, mouseY becomes -1 so
            // that no row hover test in the content matches.
            if (mouseY < headerBottom || mouseY > y + height) {
                mouseY = -1;
            }
            Color muted = MUTED;
            String empty = "";
            if (!ownCountry) {
                // Foreign country: ratings card, then stat bars. Each drawStatBar call returns the
                // y where the next bar starts, which keeps the bars in a chain.
                drawRatingsCard(batch, left, rowY, innerWidth, rowHeight(), true, this.selectedCountry, this.selectedNation, player, mouseX, mouseY);
                int cardHeight = rowHeight();
                int relationY = statsGap() + cardHeight + rowY;
                int relation = relationValue();
                // Marker value passed to the relation bar shrinks as the time scale grows: a time
                // scale of 2 gives (int)(70 / 2) = 35, and 0.5 gives 140.
                int relationMarker = (int) (70.0F / EpochManager.get().getTimeScale());
                int relationIcon = ImageAssets.handshakeIcon;
                String relationLabel = LanguageManager.get("dip_relation");
                String relationText = new StringBuilder().append(relation > 0 ? "+" : "").append(relation).toString();
                Color positive = POSITIVE;
                Color neutral = action;
                // Relation color ladder: 70 or more is positive, 25 to 69 secondary, -24 to 24
                // neutral, and -25 or less danger. For example, 40 is secondary and -30 is danger.
                Color relationColor = relation >= 70 ? positive : relation >= 25 ? secondary : relation > -25 ? neutral : UiDraw.dangerColor;
                float relationF = relation;
                int influenceY = drawStatBar(batch, left, relationY, innerWidth, relationIcon, null, relationLabel, relationText, relationColor, relationF, -100.0F, 100.0F,
                        relation >= 70 ? positive : relation >= 25 ? secondary : relation > -25 ? neutral : UiDraw.dangerColor, true, relationMarker);
                int influence = this.selectedCountry.getInfluence(player.getName());
                int required = DiplomacyRules.requiredInfluence(player, this.selectedCountry);
                // The bar maximum is capped at 100. Example: required 150 and influence 120 gives
                // enough = 1 because 120 < 150 is false, the text "120 / 100" and a full bar.
                int displayMax = Math.min(100, required);
                int enough;
                if (influence >= required) {
                    enough = 1;
                } else {
                    enough = 0;
                }
                int nextY = drawStatBar(batch, left, influenceY, innerWidth, ImageAssets.recordVoiceOverIcon, enough != 0 ? positive : UiDraw.influenceColor,
                        LanguageManager.get("dip_influence"), influence + " / " + displayMax,
                        enough != 0 ? positive : neutral, influence, 0.0F, displayMax, enough != 0 ? positive : Color.valueOf("8c40d9ff"),
                        false, -1.0F);
                // Liberty desire is shown only for puppets, on a 0–100 bar with a marker at 50.
                if (this.selectedCountry.isPuppet()) {
                    float libertyDesire = this.selectedCountry.getLibertyDesire();
                    int libertyIcon = ImageAssets.flagIcon;
                    Color alert = UiDraw.alertColor;
                    String libertyLabel = LanguageManager.get("dip_liberty_desire");
                    String libertyText = Align.appendValue((int) libertyDesire, " / 100", new StringBuilder());
                    Color danger = UiDraw.dangerColor;
                    nextY = drawStatBar(batch, left, nextY, innerWidth, libertyIcon, alert, libertyLabel, libertyText, danger, libertyDesire, 0.0F, 100.0F, danger, true, 50.0F);
                }
                CountryState country = this.selectedCountry;
                float livingStandard = country.livingStandard;
                boolean onStrike = country.isOnStrike();
                Color livingColor = livingStandardColor(LivingStandardLevels.levelOf(livingStandard), onStrike);
                Ranking ranking = game.livingStandardRanking();
                String livingLabel = LanguageManager.get("evt_var_living_standard");
                // The world rank is appended to the label only when the country is ranked with a
                // rank above 0; otherwise the plain label is used.
                String livingTitle = ranking.isRanked(this.selectedCountry) && ranking.rankOf(this.selectedCountry) > 0
                        ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(livingLabel, " (")
                        .append(LanguageManager.format("ls_world_rank_short", Integer.valueOf(ranking.rankOf(this.selectedCountry)),
                        Integer.valueOf(ranking.rankedCount()))).append(")").toString() : livingLabel;
                boolean observer = game.observerMode;
                // Marker shows the player's own living standard as a percentage so the two can be
                // compared. Observers have no own country, so -1 is passed instead.
                int afterLiving = drawStatBar(batch, left, nextY, innerWidth, ImageAssets.homeIcon, livingColor, livingTitle,
                        LanguageManager.get(LivingStandardLevels.levelKey(LivingStandardLevels.levelOf(livingStandard))),
                        livingColor, Scales.toFraction(livingStandard) * 100.0F, 0.0F, 100.0F, livingColor, false,
                        !observer ? Scales.toFraction(player.livingStandard) * 100.0F : -1.0F);
                // The living standard tooltip covers the whole bar, from where it starts (nextY)
                // up to but not including where the next row begins.
                if (mouseX >= left && mouseX <= right && (mouseY >= nextY && mouseY < afterLiving)) {
                    tooltip = livingStandardTooltip(this.selectedCountry, !observer ? player : null);
                }
                // The status text also picks the left-hand color: allies keep the positive color,
                // puppets switch to the vassal color, and independents use plain text.
                String statusText = LanguageManager.get("dip_independent");
                if (this.selectedCountry.isAlly()) {
                    statusText = LanguageManager.get("dip_allied");
                } else if (this.selectedCountry.isPuppet()) {
                    statusText = LanguageManager.get("dip_is_puppet");
                    positive = VASSAL;
                } else {
                    positive = text;
                }
                float infamy = this.selectedCountry.getInfamy();
                // Infamy at 28 or more draws the infamy value in the danger color.
                int infamous = infamy >= 28.0F ? 1 : 0;
                GovernmentForm form = this.selectedCountry.currentForm;
                String formName = form != null ? form.getLocalizedName() : empty;
                int rowH = rowHeight();
                drawDoubleRow(batch, left, afterLiving, innerWidth, rowH, true, ImageAssets.personIcon, null, LanguageManager.get("dip_status"), statusText, positive,
                        ImageAssets.navDiplomacyIcon, LanguageManager.get("dip_diplo_pts"),
                        String.valueOf(player.getDiplomacyPoints()), UiDraw.highlightColor);
                int exhaustionY = afterLiving + rowH;
                int exhaustionIcon = ImageAssets.warExhaustionIcon;
                String exhaustionLabel = LanguageManager.get("war_exhaustion");
                StringBuilder builder = new StringBuilder();
                String exhaustionText = Align.appendValue((int) (this.selectedCountry.getWarExhaustion() * 100.0F), "%", builder);
                Color danger = UiDraw.dangerColor;
                drawDoubleRow(batch, left, exhaustionY, innerWidth, rowH, false, exhaustionIcon, null, exhaustionLabel, exhaustionText, danger, ImageAssets.skullIcon,
                        LanguageManager.get("infamy_label"),
                        Align.appendValue((int) infamy, " / 100", new StringBuilder()), infamous != 0 ? danger : text);
                int financeY = exhaustionY + rowH;
                // The government form half has icon -1, so that cell gets no icon; its tooltip is
                // shown only over the right half of the row.
                drawDoubleRow(batch, left, financeY, innerWidth, rowH, true, ImageAssets.accountBalanceIcon, null, LanguageManager.get("dip_finance_cost_label"),
                        UiDraw.formatNumber(getIntegrationCost()) + " " + LanguageManager.get("dip_gold"), neutral, -1,
                        LanguageManager.get("dip_gov_form"), formName, text);
                int middle = innerWidth / 2 + left;
                if (mouseX >= middle && mouseX <= right && mouseY >= financeY && mouseY <= financeY + rowH) {
                    tooltip = governmentTooltip(formName, this.selectedCountry.currentForm);
                }
                int happinessY = financeY + rowH;
                int happinessPercent = this.selectedCountry.getHappinessPercent();
                float goodsCoverage = this.selectedCountry.goodsCoverage;
                // A negative goods coverage means no data: a dash in the muted color, and a "no
                // data" tooltip instead of the goods breakdown.
                String coverageText = goodsCoverage < 0.0F ? "\u2014" : LayoutMath.percent(goodsCoverage, 100.0F, new StringBuilder(), "%");
                drawDoubleRow(batch, left, happinessY, innerWidth, rowH, false, ImageAssets.healingIcon, happinessColor(happinessPercent),
                        LanguageManager.get("stats_tab_happiness"), LayoutMath.join(happinessPercent, "%"),
                        happinessColor(happinessPercent), AppSupport.resolveResourceId(GameState.get().currentYear(), "consumerGoods"),
                        LanguageManager.get("res_consumer_goods"), coverageText,
                        goodsCoverage < 0.0F ? muted : coverageColor(goodsCoverage));
                // The happiness row splits its tooltip at the middle: the left half explains
                // happiness against living standard, and the right half covers goods coverage.
                if (mouseY >= happinessY && mouseY <= happinessY + rowH) {
                    if (mouseX >= left && mouseX <= middle) {
                        tooltip = LanguageManager.get("tt_happiness_vs_living");
                    } else if (mouseX > middle && mouseX <= right) {
                        tooltip = goodsCoverage < 0.0F ? LanguageManager.get("ls_no_data") : goodsTooltip(this.selectedCountry);
                    }
                }
                // The closing separator sits below the happiness row, spaced by MathUtil.below(12,
                // rowH, happinessY). Its end sets contentHeight.
                int separatorY = MathUtil.below(12, rowH, happinessY);
                UiDraw.drawSeparator(batch, left, separatorY, innerWidth);
                // scrollY is added back so the height does not depend on scrolling. Example:
                // separator at 700 while scrolled 200, panel y 50 and separator height 2 gives 2 +
                // 700 + 200 - 50 = 852.
                contentHeight = UiDraw.separatorHeight() + separatorY + (int) scrollY - y;
                footerText = buildFooter(ownCountry);
            } else {
                // Own country: the section start and width are recorded first, so that code
                // reading them has the same bounds as the rows drawn below.
                ownSectionX = left;
                ownSectionWidth = innerWidth;
                // With a top section, rowY moves past it and its section break; without one,
                // topSectionHeight is reset to 0 so an old height does not linger.
                if (hasTopSection()) {
                    rowY = drawSectionBreak(batch, left, drawTopSection(batch, left, rowY, innerWidth, this.selectedCountry, mouseX, mouseY), innerWidth, false);
                } else {
                    topSectionHeight = 0;
                }
                int minTitleHeight = UiDraw.dp(22);
                // Title row height is the text line height padded by 5, but never less than
                // dp(22); the exact rule is in MathUtil.padToMin.
                int titleHeight = MathUtil.padToMin(5, textLineHeight(), minTitleHeight);
                int titleTop;
                if (hasTopSection()) {
                    titleTop = this.topSectionEnd;
                } else {
                    titleTop = rowY;
                }
                BitmapFont font = UiDraw.font;
                int titleBottom = rowY + titleHeight;
                int baseline = UiDraw.textBaseline(font, titleTop, titleBottom - titleTop);
                String yourCountry = LanguageManager.get("dip_your_country");
                UiDraw.drawSmallText(left, glyphHeight() + baseline - glyphDescent(), gold, batch, yourCountry);
                GovernmentForm form = this.selectedCountry.currentForm;
                String formName = form != null ? form.getLocalizedName() : empty;
                if (!formName.isEmpty()) {
                    BitmapFont mainFont = UiDraw.font;
                    if (mainFont != null) {
                        // The government form name is cut with an ellipsis to half the inner width
                        // and right-aligned; its icon sits dp(6) to its left and is sized to fit
                        // the text line.
                        String shortName = UiDraw.ellipsize(mainFont, formName, innerWidth / 2, "\u2026");
                        int nameX = right - UiDraw.textWidth(UiDraw.font, shortName);
                        UiDraw.drawLabel(nameX, baseline, text, batch, shortName);
                        int maxIconSize = UiDraw.dp(14);
                        int iconSize = MathUtil.iconSize(2, textLineHeight(), maxIconSize);
                        int iconX = nameX - iconSize - UiDraw.dp(6);
                        GovernmentIcons.draw(batch, this.selectedCountry.currentForm, iconX, (glyphHeight() - iconSize) / 2.0F + baseline, iconSize, GovernmentIcons.colorOf(this.selectedCountry.currentForm));
                        // The government tooltip covers from the icon to the right edge, across
                        // the title row's height.
                        if (mouseX >= iconX && mouseX <= right && mouseY >= rowY && mouseY <= titleBottom) {
                            tooltip = governmentTooltip(formName, this.selectedCountry.currentForm);
                        }
                    }
                }
                batch.setColor(DIVIDER);
                // Divider of dp(2) under the title; the stats begin dp(10) below it.
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left, titleBottom, innerWidth, UiDraw.dp(2));
                batch.setColor(white);
                int statsTop = UiDraw.dp(10) + titleBottom;
                int rowH = rowHeight();
                ownRowHeight = rowH;
                drawRatingsCard(batch, left, statsTop, innerWidth, rowH, false, this.selectedCountry, this.selectedNation, player, mouseX, mouseY);
                int pointsY = statsTop + rowH;
                // diplomacyRowY is stored before the row is drawn so it matches the y used for the
                // diplomacy points and gold row.
                diplomacyRowY = pointsY;
                drawDoubleRow(batch, left, pointsY, innerWidth, rowH, true, ImageAssets.navDiplomacyIcon, null, LanguageManager.get("dip_diplo_pts"),
                        UiDraw.formatNumber(player.getDiplomacyPoints()), milMedalStrong, ImageAssets.goldIcon, LanguageManager.get("dip_gold"),
                        UiDraw.formatNumber(player.getGold()), UiDraw.goldColor);
                int soldiersY = pointsY + rowH;
                int soldiersIcon = ImageAssets.infantryIcon;
                Color alert = UiDraw.alertColor;
                String soldiersLabel = LanguageManager.get("dip_soldiers_active");
                String soldiersText = UiDraw.formatNumber(player.getMilitaryCount());
                int strengthIcon = ImageAssets.strengthIcon;
                String strengthLabel = LanguageManager.get("mil_strength");
                String strengthText = UiDraw.formatNumber(player.calculateTotalStrength());
                Color highlight = UiDraw.highlightColor;
                drawDoubleRow(batch, left, soldiersY, innerWidth, rowH, false, soldiersIcon, alert, soldiersLabel, soldiersText, text, strengthIcon, strengthLabel, strengthText, highlight);
                // The manpower report appears over the left half of the soldiers row and over the
                // whole workers row below it.
                if (mouseX >= left && (mouseX <= innerWidth / 2 + left && mouseY >= soldiersY && mouseY <= soldiersY + rowH)) {
                    tooltip = player.getManpowerReport();
                }
                int workersY = soldiersY + rowH;
                this.workersRowY = workersY;
                drawDoubleRow(batch, left, workersY, innerWidth, rowH, true, ImageAssets.homeIcon, null, LanguageManager.get("dip_workers"),
                        UiDraw.formatNumber(player.getWorkersCount()), text, ImageAssets.manpowerIcon, LanguageManager.get("mil_manpower"),
                        UiDraw.formatNumber(player.getManpower()), text);
                if (mouseX >= left && mouseX <= right && mouseY >= workersY && mouseY <= workersY + rowH) {
                    tooltip = player.getManpowerReport();
                }
                // Region stats, timeline card and tabs are chained: each draw returns its end,
                // drawSectionBreak adds a break after it, and the nested assignments record
                // regionStatsY and timelineY on the way down to tabsTop.
                int tabsTop = drawSectionBreak(batch, left,
                        drawTimelineCard(batch, left, timelineY = drawSectionBreak(batch, left, drawRegionStats(batch, left, regionStatsY = MathUtil.below(10, rowH, workersY), innerWidth, player, mouseX, mouseY), innerWidth, true),
                        innerWidth, player, mouseX, mouseY), innerWidth, true);
                // Management / army tab bar
                int halfWidth = innerWidth / 2;
                this.tabsY = tabsTop;
                this.tabRowY = tabsTop;
                this.managementTabX = left;
                // middle is both the army tab's left edge and the center of the inner width; the
                // army tab reuses it for the center tick on each war bar.
                int middle = this.armyTabX = left + halfWidth;
                this.tabWidth = halfWidth;
                int tabH = tabHeight = UiDraw.dp(36);
                int managementSelected;
                if (this.activeTab2 == 0) {
                    managementSelected = 1;
                } else {
                    managementSelected = 0;
                }
                // The selected tab is filled with the text color and its label drawn in the accent
                // color; the other tab uses the fill color and plain text.
                UiDraw.drawBox(batch, this.managementTabX, this.tabsY, halfWidth, tabH, managementSelected != 0 ? text : UiDraw.fillColor, text, UiDraw.dp(2));
                // When a translation key is missing, the literal after the colon is used as the
                // tab label.
                String managementLabel = LanguageManager.has("tab_management")
                        ? LanguageManager.get("tab_management")
                        : "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435";
                BitmapFont managementFont = UiDraw.font;
                int managementX = this.managementTabX;
                int quarterWidth = halfWidth / 2;
                int managementTop = this.tabsY;
                UiDraw.drawCenteredText(batch, managementFont, managementLabel, managementX + quarterWidth, tabHeight / 2 + managementTop, managementSelected != 0 ? accent : text);
                int armySelected;
                if (this.activeTab2 == 1) {
                    armySelected = 1;
                } else {
                    armySelected = 0;
                }
                UiDraw.drawBox(batch, this.armyTabX, this.tabsY, halfWidth, tabHeight, armySelected != 0 ? text : UiDraw.fillColor, text, UiDraw.dp(2));
                String armyLabel = LanguageManager.has("tab_army") ? LanguageManager.get("tab_army")
                        : "\u0410\u0440\u043c\u0438\u044f";
                BitmapFont armyFont = UiDraw.font;
                int armyCenterX = this.armyTabX + quarterWidth;
                int armyTop = this.tabsY;
                UiDraw.drawCenteredText(batch, armyFont, armyLabel, armyCenterX, tabHeight / 2 + armyTop, armySelected != 0 ? accent : text);
                int selectedTabX = managementSelected != 0 ? this.managementTabX : this.armyTabX;
                float indicatorX = UiDraw.dp(2) + selectedTabX;
                float indicatorWidth = halfWidth - UiDraw.dp(4);
                SmoothPoint indicator = this.tabIndicator;
                // The indicator is retargeted to the selected tab, inset dp(2) on each side. It is
                // drawn at its current animated position as a dp(3) strip along the tab's lower
                // edge.
                indicator.animateTo(indicatorX, indicatorWidth);
                batch.setColor(highlight);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, (int) indicator.currentX(), this.tabsY + tabHeight - UiDraw.dp(3), (int) indicator.currentWidth(), UiDraw.dp(3));
                batch.setColor(white);
                int sectionTop = MathUtil.below(12, tabHeight, tabsTop);
                int blockHeight = UiDraw.dp(56);
                int spacingBase = UiDraw.dp(56);
                // Slider blocks are dp(72) apart, while each block's hover area is dp(56) tall, so
                // the dp(16) gaps between blocks show no tooltip.
                int rowSpacing = UiDraw.dp(16) + spacingBase;
                if (this.activeTab2 == 0) {
                    // Army tab bounds are cleared so that a press check reading them finds no army
                    // content while the management tab is shown.
                    this.militaryTop = 0;
                    armyButtonWidth = 0;
                    this.managementTop = UiDraw.dp(8) + sectionTop;
                    this.armyBoxY = this.managementTop;
                    this.cardsTopY = this.managementTop;
                    int happinessPercent = player.getHappinessPercent();
                    // The projection uses the slider values, not applied values. Example: current
                    // happiness 62 and projection 0.584 gives Math.round(58.4) = 58, which differs
                    // by at least 1, so the preview counts as changed and uses the loss color.
                    int projected = Math.round(player.projectHappiness01(taxRate, conscriptionRate, socialSecurityRate) * 100.0F);
                    int changed;
                    if (Math.abs(projected - happinessPercent) >= 1) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    Color previewColor = changed == 0 ? muted : projected > happinessPercent ? UiDraw.gainColor : UiDraw.lossColor;
                    String arrowText = LanguageManager.format("dip_happiness_arrow", projected);
                    int taxIcon = ImageAssets.receiptIcon;
                    String taxLabel = LanguageManager.get("dip_taxation");
                    StringBuilder builder = new StringBuilder();
                    String taxText = Align.appendValue(taxRate, "%", builder);
                    // drawInfoRow returns the x where its text ends, so taxTextWidth is the width
                    // of the tax label and value measured from left.
                    int taxTextWidth = drawInfoRow(taxIcon, left, this.managementTop, batch, taxLabel, taxText) - left;
                    int previewX;
                    if (UiDraw.font != null) {
                        String previewText;
                        if (changed != 0) {
                            previewText = LanguageManager.format("dip_happiness_preview", happinessPercent, projected);
                        } else {
                            previewText = LanguageManager.format("dip_happiness_now", happinessPercent);
                        }
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, previewText);
                        int previewEnd = taxTextWidth + (int) layout.width;
                        // Fall back to the short form when the preview does not fit
                        if (UiDraw.dp(12) + previewEnd > innerWidth) {
                            // The long "now → projected" text is replaced by the short arrow form,
                            // or just the current percentage, when it would come within dp(12) of
                            // the inner width.
                            if (changed != 0) {
                                previewText = arrowText;
                            } else {
                                previewText = LayoutMath.join(happinessPercent, "%");
                            }
                            layout.setText(UiDraw.font, previewText);
                        }
                        // The preview is right-aligned, and previewX is kept for the hover test at
                        // the end of this tab.
                        previewX = right - (int) layout.width;
                        UiDraw.drawText(previewX, this.managementTop, previewColor, batch, previewText);
                    } else {
                        // Without a font nothing is measured, so previewX is set to the right edge
                        // and the preview hover area shrinks to that edge.
                        previewX = right;
                    }
                    int taxTop = this.managementTop;
                    int taxSliderY = UiDraw.dp(24) + taxTop;
                    int taxSliderHeight = UiDraw.dp(22);
                    int taxValue = taxRate;
                    Color taxLow = Color.valueOf("91c068ff");
                    Color taxHigh = Color.valueOf("d44646ff");
                    // The tax slider's first argument is the tax tolerance at the current social
                    // security rate, so moving the social security slider changes how the tax
                    // slider is drawn.
                    drawSlider(player.taxToleranceAt(socialSecurityRate), left, taxSliderY, innerWidth, taxSliderHeight, taxValue, taxLow, taxHigh, batch);
                    int conscriptionIcon = ImageAssets.infantryIcon;
                    String conscriptionLabel = LanguageManager.get("dip_conscription");
                    StringBuilder conscriptionBuilder = new StringBuilder();
                    String conscriptionText = Align.appendValue(conscriptionRate, "%", conscriptionBuilder);
                    drawInfoRow(conscriptionIcon, left, this.managementTop + rowSpacing, batch, conscriptionLabel, conscriptionText);
                    // The projected arrow is repeated on the conscription row only when
                    // conscriptionChanged is set and a font exists.
                    if (conscriptionChanged && UiDraw.font != null) {
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, arrowText);
                        UiDraw.drawText(right - (int) layout.width, this.managementTop + rowSpacing, previewColor, batch, arrowText);
                    }
                    int conscriptionTop = this.managementTop + rowSpacing;
                    int conscriptionSliderY = UiDraw.dp(24) + conscriptionTop;
                    int conscriptionSliderHeight = UiDraw.dp(22);
                    int conscriptionValue = conscriptionRate;
                    Color conscriptionLow = Color.valueOf("91c068ff");
                    Color conscriptionHigh = Color.valueOf("1e3a8aff");
                    drawSlider(player.getDraftTolerance(), left, conscriptionSliderY, innerWidth, conscriptionSliderHeight, conscriptionValue, conscriptionLow, conscriptionHigh, batch);
                    int socialIcon = ImageAssets.healingIcon;
                    String socialLabel = LanguageManager.get("cgsdiplomacymenu_socialsecuritylabel");
                    StringBuilder socialBuilder = new StringBuilder();
                    String socialText = Align.appendValue(socialSecurityRate, "%", socialBuilder);
                    int socialBase = this.managementTop;
                    int twoRows = rowSpacing * 2;
                    drawInfoRow(socialIcon, left, socialBase + twoRows, batch, socialLabel, socialText);
                    if (socialSecurityChanged && UiDraw.font != null) {
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, arrowText);
                        UiDraw.drawText(right - (int) layout.width, this.managementTop + twoRows, previewColor, batch, arrowText);
                    }
                    int socialTop = this.managementTop + twoRows;
                    // Social security and science pass a fixed 100 as the first slider argument,
                    // where tax and conscription pass the player's tolerance.
                    drawSlider(100.0F, left, UiDraw.dp(24) + socialTop, innerWidth, UiDraw.dp(22), socialSecurityRate, Color.valueOf("91c068ff"),
                            Color.valueOf("3b82f6ff"), batch);
                    int scienceIcon = ImageAssets.scienceIcon;
                    String scienceLabel = LanguageManager.get("cgsdiplomacymenu_sciencelabel");
                    StringBuilder scienceBuilder = new StringBuilder();
                    String scienceText = Align.appendValue(scienceRate, "%", scienceBuilder);
                    int scienceBase = this.managementTop;
                    int threeRows = rowSpacing * 3;
                    drawInfoRow(scienceIcon, left, scienceBase + threeRows, batch, scienceLabel, scienceText);
                    int scienceTop = this.managementTop + threeRows;
                    drawSlider(100.0F, left, UiDraw.dp(24) + scienceTop, innerWidth, UiDraw.dp(22), scienceRate, Color.valueOf("84ccf7ff"),
                            Color.valueOf("1d4ed8ff"), batch);
                    int militaryIcon = ImageAssets.navMilitaryIcon;
                    String militaryLabel = LanguageManager.get("dip_military_spending");
                    StringBuilder militaryBuilder = new StringBuilder();
                    String militaryText = Align.appendValue(militarySpending, "%", militaryBuilder);
                    int militaryBase = this.managementTop;
                    int fourRows = rowSpacing * 4;
                    drawInfoRow(militaryIcon, left, militaryBase + fourRows, batch, militaryLabel, militaryText);
                    int militaryRowTop = this.managementTop + fourRows;
                    // The military slider also gets the military baseline of the player's
                    // government form.
                    drawMilitarySlider(batch, left, UiDraw.dp(24) + militaryRowTop, innerWidth, UiDraw.dp(22), militarySpending,
                            GovernmentAspects.forForm(player.currentForm).militarism);
                    // This tab's content ends one block height below the fifth row's top; the
                    // closing separator sits dp(4) below that.
                    int blockEnd = this.managementTop + fourRows + blockHeight;
                    int separatorY = UiDraw.dp(4) + blockEnd;
                    UiDraw.drawSeparator(batch, left, separatorY, innerWidth);
                    contentHeight = UiDraw.separatorHeight() + separatorY + (int) scrollY - y;
                    footerText = buildFooter(ownCountry);
                    // Each hover area starts at its row's top and is blockHeight tall. The rows
                    // are tested in order, so a later match would overwrite tooltip, although the
                    // gaps between blocks keep them from overlapping.
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b("[H]"
                                    + Tooltips.icon(ImageAssets.receiptIcon) + LanguageManager.get("tt_dip_tax"), "\n")
                                    .append(Tooltips.icon(ImageAssets.healingIcon));
                            tooltip = LayoutMath.appendFormatted("gov_tt_tax_tolerance",
                                    new Object[]{Math.round(player.taxToleranceAt(socialSecurityRate)), Math.round(player.taxHabitOrLive())},
                                    tipBuilder);
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + rowSpacing;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b("[H]"
                                    + Tooltips.coloredIcon(alert, ImageAssets.infantryIcon) + LanguageManager.get("tt_dip_cons"), "\n")
                                    .append(Tooltips.icon(ImageAssets.healingIcon));
                            tooltip = LayoutMath.appendFormatted("gov_tt_draft_tolerance",
                                    new Object[]{Math.round(player.getDraftTolerance()), Math.round(player.draftHabitOrLive())},
                                    tipBuilder);
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + twoRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = new StringBuilder("[H]").append(Tooltips.icon(ImageAssets.healingIcon))
                                    .append(LanguageManager.has("tt_dip_social_security")
                                    ? LanguageManager.get("tt_dip_social_security")
                                    : "Controls social security funding.").toString();
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + threeRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = Tooltips.icon(ImageAssets.scienceIcon) + LanguageManager.get("cgsdiplomacymenu_sciencetooltip");
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + fourRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = militarySpendingTooltip(player);
                        }
                    }
                    // The preview text hover is tested last, so over the preview it replaces the
                    // tax row tooltip set above.
                    if (mouseX >= previewX && mouseX <= right) {
                        int rowTop = this.managementTop;
                        if (mouseY >= rowTop && mouseY < textLineHeight() + rowTop) {
                            tooltip = Tooltips.icon(ImageAssets.homeIcon)
                                    + LanguageManager.format("tt_happiness_preview", Math.round(projectedHappiness(player)))
                                    + "\n[HR]\n[S]" + LanguageManager.get("tt_happiness_vs_living");
                        }
                    }
                } else {
                    // Army tab: managementTop is zeroed and militaryTop recorded, the reverse of
                    // the management branch.
                    this.managementTop = 0;
                    this.cardsTopY = 0;
                    int militaryStart = this.militaryTop = UiDraw.dp(8) + sectionTop;
                    this.armyRowX = this.militaryTop;
                    int militaryIcon = ImageAssets.navMilitaryIcon;
                    String militaryLabel = LanguageManager.get("dip_military_spending");
                    StringBuilder builder = new StringBuilder();
                    String militaryText = Align.appendValue(militarySpending, "%", builder);
                    drawInfoRow(militaryIcon, left, this.militaryTop, batch, militaryLabel, militaryText);
                    int militaryRowTop = this.militaryTop;
                    drawMilitarySlider(batch, left, UiDraw.dp(24) + militaryRowTop, innerWidth, UiDraw.dp(22), militarySpending, GovernmentAspects.forForm(player.currentForm).militarism);
                    int unitsTop = militaryStart + rowSpacing;
                    int hasArtillery;
                    // Artillery is drawn in color when the factory level is above 0 or the tech
                    // for the upgrade is available; otherwise it is greyed with the hint color.
                    // Tanks follow the same rule.
                    if (player.artilleryFactoryLevel <= 0 && !player.hasTechForUpgrade("artilleryfactory")) {
                        hasArtillery = 0;
                    } else {
                        hasArtillery = 1;
                    }
                    int hasTanks;
                    if (player.tankFactoryLevel <= 0 && !player.hasTechForUpgrade("tankfactory")) {
                        hasTanks = 0;
                    } else {
                        hasTanks = 1;
                    }
                    String infantryName = LanguageManager.get("res_infantry");
                    String artilleryName = LanguageManager.get("res_artillery");
                    String tanksName = LanguageManager.get("res_tanks");
                    int unitIconSize = UiDraw.dp(16);
                    int unitRowHeight = UiDraw.dp(20);
                    // The shared font is scaled to 0.8 for the unit list and set back to 1.0 after
                    // the tanks row. Skipping the reset would shrink all later text that uses this
                    // font.
                    UiDraw.font.getData().setScale(0.8F);
                    Color infantryColor = service;
                    Color disabledColor = milMedalHint;
                    batch.setColor(infantryColor);
                    LazyTexture infantryIcon = ImageManager.getImage(ImageAssets.infantryIcon);
                    // Icons are dp(16) inside dp(20) rows, so they are centered with a dp(2) inset
                    // at the top.
                    int iconInset = (unitRowHeight - unitIconSize) / 2;
                    infantryIcon.draw(batch, left, unitsTop + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String infantryText = infantryName + ": " + UiDraw.formatNumber(player.getInfantry()) + " "
                            + LanguageManager.get("mil_div");
                    GlyphLayout layout = UiDraw.layout;
                    layout.setText(UiDraw.font, infantryText);
                    int labelX = left + unitIconSize;
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, unitsTop), infantryColor, batch, infantryText);
                    int artilleryY = unitsTop + unitRowHeight;
                    Color artilleryColor = zone;
                    batch.setColor(hasArtillery != 0 ? artilleryColor : disabledColor);
                    ImageManager.getImage(ImageAssets.artilleryIcon).draw(batch, left, artilleryY + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String artilleryText = artilleryName + ": " + UiDraw.formatNumber(player.getArtillery()) + " "
                            + LanguageManager.get("mil_bat");
                    layout.setText(UiDraw.font, artilleryText);
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, artilleryY), hasArtillery != 0 ? artilleryColor : disabledColor, batch, artilleryText);
                    int tanksY = artilleryY + unitRowHeight;
                    Color tanksColor = diplomaticFlag;
                    batch.setColor(hasTanks != 0 ? tanksColor : disabledColor);
                    ImageManager.getImage(ImageAssets.tankIcon).draw(batch, left, tanksY + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String tanksText = tanksName + ": " + UiDraw.formatNumber(player.getTanks()) + " " + LanguageManager.get("mil_units");
                    layout.setText(UiDraw.font, tanksText);
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, tanksY), hasTanks == 0 ? disabledColor : tanksColor, batch, tanksText);
                    UiDraw.font.getData().setScale(1.0F);
                    // "Open army" button
                    int buttonTop = UiDraw.dp(8) + (tanksY + unitRowHeight);
                    int minButtonHeight = UiDraw.dp(36);
                    // Button height is the line height padded by 16, with dp(36) as the floor.
                    int buttonHeight = MathUtil.padToMin(16, textLineHeight(), minButtonHeight);
                    this.armyButtonX = left;
                    this.armyButtonY = buttonTop;
                    armyButtonWidth = innerWidth;
                    this.armyButtonHeight = buttonHeight;
                    int hovered;
                    // The hover test uses a half-open range vertically, so the button's last pixel
                    // row already belongs to the content below.
                    if (mouseX >= left && (mouseX <= right && mouseY >= buttonTop && mouseY < buttonTop + buttonHeight)) {
                        hovered = 1;
                    } else {
                        hovered = 0;
                    }
                    UiDraw.drawBox(batch, left, buttonTop, innerWidth, buttonHeight, hovered != 0 ? UiDraw.hoverColor : UiDraw.fillColor, text, UiDraw.dp(2));
                    int buttonPad = UiDraw.dp(10);
                    int armyIconSize = UiDraw.dp(18);
                    int armyIconId = ImageManager.resolveId(ImageAssets.strengthIcon);
                    LazyTexture armyIcon = LayoutMath.tintedTexture(armyIconId, highlight, batch, armyIconId);
                    int armyIconX = left + buttonPad;
                    armyIcon.draw(batch, armyIconX, Align.center(buttonHeight, armyIconSize, 2, buttonTop), armyIconSize, armyIconSize);
                    int arrowSize = UiDraw.dp(22);
                    int arrowX = right - buttonPad - arrowSize;
                    batch.setColor(UiDraw.iconColor(text, ImageAssets.arrowForwardIcon));
                    ImageManager.getImage(ImageAssets.arrowForwardIcon).draw(batch, arrowX, Align.center(buttonHeight, arrowSize, 2, buttonTop), arrowSize, arrowSize);
                    batch.setColor(white);
                    int labelStart = UiDraw.dp(8) + (armyIconX + armyIconSize);
                    String openArmyLabel = LanguageManager.get("mil_open_army");
                    // The label is shortened to fit between the icon and the arrow, leaving a
                    // dp(6) gap before the arrow.
                    String openArmyText = fitText(arrowX - UiDraw.dp(6) - labelStart, openArmyLabel, false);
                    UiDraw.drawText(labelStart, UiDraw.textBaseline(UiDraw.font, buttonTop, buttonHeight), text, batch, openArmyText);
                    if (hovered != 0) {
                        tooltip = LanguageManager.get("mil_tt_open_army");
                    }
                    int afterButton = MathUtil.below(8, buttonHeight, buttonTop);
                    int cardsY = UiDraw.dp(6) + afterButton;
                    // Two stat cards share the inner width with a dp(8) gap, using
                    // MathUtil.columnWidth for the column width.
                    int cardWidth = MathUtil.columnWidth(8, innerWidth, 2);
                    drawStatCard(batch, left, cardsY, cardWidth, UiDraw.dp(56), LanguageManager.get("mil_strength"),
                            UiDraw.formatNumber(player.calculateTotalStrength()));
                    drawStatCard(batch, UiDraw.dp(8) + (left + cardWidth), cardsY, cardWidth, UiDraw.dp(56),
                            LanguageManager.get("mil_manpower"), UiDraw.formatNumber(player.getManpower()));
                    int warsTop = MathUtil.below(14, UiDraw.dp(56), cardsY);
                    // Collect the ongoing wars the player takes part in
                    this.warRowBounds.clear();
                    ArrayList<WarManager.War> wars = activeWars;
                    wars.clear();
                    WarManager warState = GameState.get().warManager;
                    int playerSide;
                    if (warState != null) {
                        // Without a war state, the player side is -1 and no wars are collected.
                        playerSide = warState.playerSideId();
                    } else {
                        playerSide = -1;
                    }
                    if (warState != null && playerSide != -1) {
                        ArrayList allWars = warState.wars;
                        if (allWars != null) {
                            for (WarManager.War war : (ArrayList<WarManager.War>) allWars) {
                                // A war counts when it is neither finished nor suspended and the
                                // player's side is its attacker or its defender.
                                if (!war.ended && !war.paused && (war.from.id == playerSide || war.to.id == playerSide)) {
                                    wars.add(war);
                                }
                            }
                        }
                    }
                    // Only a change in the number of wars calls onWarsChanged; a war replaced by
                    // another in the same frame leaves the count, and so the call, unchanged.
                    if (wars.size() != lastWarCount) {
                        lastWarCount = wars.size();
                        onWarsChanged();
                    }
                    int warIconSize = UiDraw.dp(14);
                    batch.setColor(UiDraw.highlightColor);
                    ImageManager.getImage(ImageAssets.warIcon).draw(batch, left, warsTop, warIconSize, warIconSize);
                    batch.setColor(Color.WHITE);
                    String activeWarsLabel = LanguageManager.get("mil_active_wars");
                    UiDraw.drawSmallText(UiDraw.dp(6) + (left + warIconSize), UiDraw.dp(1) + warsTop, text, batch, activeWarsLabel);
                    int warY = UiDraw.dp(20) + warsTop;
                    if (wars.isEmpty()) {
                        String peaceLabel = LanguageManager.get("mil_at_peace");
                        UiDraw.drawSmallText(left, UiDraw.dp(2) + warY, UiDraw.secondaryColor, batch, peaceLabel);
                        warY = UiDraw.dp(34) + warY;
                    } else {
                        for (int index = 0; index < wars.size(); index++) {
                            WarManager.War war = wars.get(index);
                            int attacking;
                            if (war.from.id == playerSide) {
                                attacking = 1;
                            } else {
                                attacking = 0;
                            }
                            // The bounds are stored before the row is drawn; each row is dp(32)
                            // tall, and index matches the position in activeWars.
                            this.warRowBounds.add(new int[]{left, warY, innerWidth, UiDraw.dp(32), index});
                            String matchup = war.from.getDisplayName().toUpperCase() + " vs " + war.to.getDisplayName().toUpperCase();
                            // The small font is set to 0.9 for the matchup line and 0.8 for the
                            // war goal, then back to 1.0 before the bar is drawn.
                            UiDraw.smallFont.getData().setScale(0.9F);
                            UiDraw.drawSmallText(left, warY, text, batch, matchup);
                            String goal = WarManager.describeWarReason(war);
                            if (goal != null && !goal.isEmpty()) {
                                BitmapFont smallFont = UiDraw.smallFont;
                                if (smallFont != null) {
                                    smallFont.getData().setScale(0.8F);
                                    GlyphLayout goalLayout = UiDraw.layout;
                                    goalLayout.setText(UiDraw.smallFont, goal);
                                    UiDraw.drawSmallText(right - (int) goalLayout.width, warY, muted, batch, goal);
                                }
                            }
                            UiDraw.smallFont.getData().setScale(1.0F);
                            float balance = war.progress;
                            // A side with no strength overrides the stored balance: a defender at
                            // 0 forces +1 and an attacker at 0 forces -1, checked in that order.
                            if (war.to.strength <= 0) {
                                balance = 1.0F;
                            } else if (war.from.strength <= 0) {
                                balance = -1.0F;
                            }
                            float halfBalance = balance / 2.0F;
                            // The player's share of the bar is clamped to 0–1. Example: balance
                            // 0.4 gives 0.2 + 0.5 = 0.7 when attacking and 0.5 - 0.2 = 0.3 when
                            // defending; with an inner width of 400 that is 280 or 120 pixels.
                            float share = Math.max(0.0F, Math.min(1.0F, attacking != 0 ? halfBalance + 0.5F : 0.5F - halfBalance));
                            Color ownColor = (attacking != 0 ? war.from : war.to).color;
                            Color enemyColor = (attacking != 0 ? war.to : war.from).color;
                            int barY = UiDraw.dp(14) + warY;
                            int barHeight = UiDraw.dp(12);
                            batch.setColor(enemyColor);
                            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left, barY, innerWidth, barHeight);
                            batch.setColor(ownColor);
                            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left, barY, (int) (innerWidth * share), barHeight);
                            Color whiteColor = Color.WHITE;
                            batch.setColor(whiteColor);
                            Color outline = UiDraw.outlineColor;
                            UiDraw.drawOutline(left, barY, innerWidth, barHeight, UiDraw.dp(1), outline, batch);
                            batch.setColor(Color.BLACK);
                            // A black dp(2) tick at the horizontal middle marks the even point on
                            // every bar.
                            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, middle - UiDraw.dp(1), barY, UiDraw.dp(2), barHeight);
                            batch.setColor(whiteColor);
                            // The next war row starts below this one's dp(32) height, spaced by
                            // MathUtil.below(6, …).
                            warY = MathUtil.below(6, UiDraw.dp(32), warY);
                        }
                    }
                    float warExhaustion = player.getWarExhaustion();
                    String exhaustionLabel = LanguageManager.get("mil_war_exhaustion");
                    UiDraw.drawSmallText(left, warY, UiDraw.secondaryColor, batch, exhaustionLabel);
                    String exhaustionText = Align.appendValue((int) (warExhaustion * 100.0F), "%", new StringBuilder());
                    if (UiDraw.smallFont != null) {
                        GlyphLayout exhaustionLayout = UiDraw.layout;
                        exhaustionLayout.setText(UiDraw.smallFont, exhaustionText);
                        UiDraw.drawSmallText(right - (int) exhaustionLayout.width, warY, text, batch, exhaustionText);
                    }
                    int exhaustionBarY = UiDraw.dp(14) + warY;
                    int exhaustionBarHeight = UiDraw.dp(8);
                    batch.setColor(UiDraw.fillColor);
                    ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left, exhaustionBarY, innerWidth, exhaustionBarHeight);
                    // The bar color fades from green to red as exhaustion grows: 0.25 gives red
                    // 0.25 and green 0.75. The width is clamped to the inner width.
                    batch.setColor(warExhaustion, 1.0F - warExhaustion, 0.0F, 1.0F);
                    ImageManager.getImage(ImageAssets.pixelImage).draw(batch, left, exhaustionBarY, (int) (Math.max(0.0F, Math.min(1.0F, warExhaustion)) * innerWidth), exhaustionBarHeight);
                    batch.setColor(Color.WHITE);
                    Color barOutline = UiDraw.outlineColor;
                    UiDraw.drawOutline(left, exhaustionBarY, innerWidth, exhaustionBarHeight, UiDraw.dp(1), barOutline, batch);
                    // Section end is placed below the exhaustion label and bar; the separator
                    // drawn there sets contentHeight the same way as in the other branches.
                    int sectionEnd = MathUtil.below(10, UiDraw.dp(14) + exhaustionBarHeight, warY);
                    UiDraw.drawSeparator(batch, left, sectionEnd, innerWidth);
                    contentHeight = UiDraw.separatorHeight() + sectionEnd + (int) scrollY - y;
                    footerText = buildFooter(ownCountry);
                    // Over the military slider block the spending tooltip replaces any earlier
                    // tooltip from this tab.
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.militaryTop;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = militarySpendingTooltip(player);
                        }
                    }
                }
            }
        } else {
            // Without a full selection, only this prompt line is drawn, and contentHeight and
            // footerText keep their last values.
            String selectText = LanguageManager.get("dip_select_country");
            UiDraw.drawText(left, UiDraw.dp(4) + rowY, text, batch, selectText);
        }
        batch.setColor(Color.WHITE);
        // Side buttons are drawn later, outside the clip region
        for (BaseActor actor : children) {
            // The five side buttons are left out here because drawSideButton draws them after
            // clipping ends; drawing them here would clip them and paint them twice.
            if (actor != null && actor.isVisible() && actor != btnOk && actor != btnDetails && actor != this.formablesButton && actor != releaseCountryButton && actor != budgetButton) {
                actor.draw(batch, 0, 0);
            }
        }
        int warHeader = warHeaderY;
        // Each group header is drawn only when its y differs from the Integer.MIN_VALUE sentinel,
        // with its own label key and icon.
        if (warHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_war");
            drawGroupHeader(left, warHeader, innerWidth, ImageAssets.warIcon, batch, label);
        }
        int relationsHeader = relationsHeaderY;
        if (relationsHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_relations");
            drawGroupHeader(left, relationsHeader, innerWidth, ImageAssets.handshakeIcon, batch, label);
        }
        int vassalHeader = vassalHeaderY;
        if (vassalHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("dip_vassal_section");
            drawGroupHeader(left, vassalHeader, innerWidth, ImageAssets.flagIcon, batch, label);
        }
        int leverageHeader = leverageHeaderY;
        if (leverageHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_leverage");
            drawGroupHeader(left, leverageHeader, innerWidth, ImageAssets.navDiplomacyIcon, batch, label);
        }
        // Nuclear spending row, only for the player's own country with a reactor
        if (this.nuclearRowY > 0) {
            CountryState country = this.selectedCountry;
            if (country != null) {
                NationInfo nation = this.selectedNation;
                if (nation != null) {
                    int ownId = this.playerId;
                    // The row needs a known player id that matches the selected nation and a
                    // reactor level above 0; otherwise nothing is drawn even when nuclearRowY is
                    // set.
                    if (ownId != -1 && nation.id == ownId && country.nuclearReactorLevel > 0) {
                        StringBuilder builder = new StringBuilder();
                        MathUtil.appendLabel("dip_nuclear_spending", ": ", builder);
                        String spendingText = Align.appendValue(this.nuclearSpending, "%", builder);
                        int spending = this.nuclearSpending;
                        String statusLabel;
                        Color statusColor;
                        // Status thresholds: spending 5 picks destroy in red, 15 pause in orange,
                        // 30 normal in the secondary color, and 50 or more mass production.
                        if (spending < 10) {
                            statusLabel = LanguageManager.get("nuke_status_destroy");
                            statusColor = Color.RED;
                        } else if (spending < 25) {
                            statusLabel = LanguageManager.get("nuke_status_pause");
                            statusColor = Color.ORANGE;
                        } else if (spending < 50) {
                            statusLabel = LanguageManager.get("nuke_status_normal");
                            statusColor = UiDraw.secondaryColor;
                        } else {
                            statusLabel = LanguageManager.get("nuke_status_mass");
                            statusColor = Color.valueOf("d4a017ff");
                        }
                        // Font scale 0.85 for the spending label and status, set back to 1.0
                        // before the slider is drawn.
                        UiDraw.font.getData().setScale(0.85F);
                        UiDraw.drawText(left, this.nuclearRowY, text, batch, spendingText);
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, statusLabel);
                        batch.setColor(statusColor);
                        UiDraw.drawText(right - (int) layout.width, this.nuclearRowY, statusColor, batch, statusLabel);
                        batch.setColor(Color.WHITE);
                        UiDraw.font.getData().setScale(1.0F);
                        int rowTop = this.nuclearRowY;
                        drawNuclearSlider(batch, left, UiDraw.dp(24) + rowTop, innerWidth, UiDraw.dp(22), this.nuclearSpending);
                        // The mouse position is worked out again here because the earlier values
                        // were local to the selection branch.
                        float mouseScaleX = (float) AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
                        float mouseScaleY = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
                        int mouseX = (int) (AppSupport.input.getX() / mouseScaleX);
                        int mouseY = (int) (AppSupport.input.getY() / mouseScaleY);
                        if (mouseX >= left && mouseX <= right) {
                            int sliderTop = this.nuclearRowY;
                            // The nuclear tooltip area starts at the row's label and is dp(56)
                            // tall, so it includes the slider.
                            if (mouseY >= sliderTop && mouseY <= UiDraw.dp(56) + sliderTop) {
                                String hint = LanguageManager.has("tt_dip_nuke_spending")
                                        ? LanguageManager.get("tt_dip_nuke_spending")
                                        : "Controls nuclear weapon production and maintenance costs. Below 10%: nukes are destroyed. 10-25%: pause production. 25-50%: normal production. 50-100%: mass production.";
                                tooltip = Tooltips.icon(ImageAssets.nuclearWeaponIcon) + hint;
                            }
                        }
                    }
                }
            }
        }
        BaseActor quit = linkButton;
        if (quit != null && quit.isVisible()) {
            // The confirm popup is drawn while the integrate button is visible; the support and
            // filter popups also need their flag set and their button visible.
            drawConfirmPopup(batch, x, y, width, height, pad, headerBottom);
        }
        if (supportPopupOpen) {
            BaseActor support = supportButton;
            if (support != null && support.isVisible()) {
                drawSupportPopup(batch, x, width, pad);
            }
        }
        if (filterPopupOpen) {
            BaseActor filter = this.intelButton;
            if (filter != null && filter.isVisible()) {
                drawFilterPopup(batch, x, width, pad);
            }
        }
        // Progress bar of a running sabotage or intel operation
        if (sabotageActive || intelActive) {
            BaseActor espionage = this.espionageButton;
            if (espionage != null && this.selectedCountry != null) {
                // The progress bar sits dp(22) above the espionage button's stored position and
                // spans the inner width.
                int barX = espionage.x;
                int barY = espionage.y - UiDraw.dp(22);
                int barHeight = UiDraw.dp(10);
                UiDraw.drawBox(batch, barX, barY, innerWidth, barHeight, UiDraw.fillColor, UiDraw.outlineColor, UiDraw.dp(2));
                int progress = this.operationProgress;
                // The fill width is the progress fraction of the inner width, minus a dp(2) inset
                // on each side. Example: 50 with width 400 gives 200, drawn 196 wide.
                int fillWidth = (int) (progress / 100.0F * innerWidth);
                if (fillWidth > 0) {
                    batch.setColor(progress >= 100 ? UiDraw.dangerColor : UiDraw.highlightColor);
                    ImageManager.getImage(ImageAssets.pixelImage)
                            .draw(batch, UiDraw.dp(2) + barX, UiDraw.dp(2) + barY, fillWidth - UiDraw.dp(4), barHeight - UiDraw.dp(4));
                    batch.setColor(Color.WHITE);
                }
                boolean intel = intelActive;
                String progressKey;
                if (intel) {
                    progressKey = "dip_intel_progress";
                } else {
                    progressKey = "dip_sabotage_progress";
                }
                StringBuilder builder;
                String labelKey;
                if (intel) {
                    builder = new StringBuilder();
                    labelKey = "dip_intel_label";
                } else {
                    builder = new StringBuilder();
                    labelKey = "dip_sabotage_label";
                }
                StringBuilder labelBuilder = builder.append(LanguageManager.get(labelKey));
                String label = Align.appendValue(this.operationProgress, "%", labelBuilder);
                // When the translation key for the progress text exists, its formatted text
                // replaces the label built from the label key and the percentage.
                if (LanguageManager.has(progressKey)) {
                    label = LanguageManager.format(progressKey, this.operationProgress);
                }
                UiDraw.font.getData().setScale(0.7F);
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.font, label);
                UiDraw.font.setColor(text);
                // The label is drawn right-aligned to the bar's end, dp(16) above it, at font
                // scale 0.7. The scale and font color are then set back so later text is not
                // affected.
                UiDraw.font.draw(batch, label, barX + innerWidth - layout.width, barY - UiDraw.dp(16));
                UiDraw.font.getData().setScale(1.0F);
                UiDraw.font.setColor(Color.WHITE);
            }
        }
        // Flush while clipping is still on, so queued content is cut to the view; the calls that
        // follow draw outside the clip.
        batch.flush();
        AppSupport.gl.glDisable(3089);
        Panel linked = linkedPanel;
        // The first two side buttons are marked active when the linked panel or the government
        // menu is open.
        boolean linkedOpen = linked != null && linked.isOpen();
        Panel government = GovernmentMenu.instance();
        boolean governmentOpen = government != null && government.isOpen();
        drawSideButton(batch, btnOk, ImageAssets.insightsIcon, true, linkedOpen);
        drawSideButton(batch, btnDetails, ImageAssets.strengthIcon, false, governmentOpen);
        drawSideButton(batch, this.formablesButton, ImageAssets.flagIcon, false, false);
        drawExtraButtons(batch);
        drawSideButton(batch, releaseCountryButton, ImageAssets.trendingUpIcon, false, false);
        drawSideButton(batch, budgetButton, ImageAssets.receiptIcon, false, false);
        drawSideButton(batch, internalPoliticsButton, ImageAssets.accountBalanceIcon, false, false);
        drawSideButton(batch, statsToggleButton, ImageAssets.insightsIcon, false, false);
        // Scrollbar
        if (maxScroll > 0.0F) {
            int barX = panelRight - UiDraw.dp(6);
            int trackHeight = viewHeight - UiDraw.dp(4);
            float scroll = scrollY;
            float max = maxScroll;
            // Thumb height is the track scaled by the share of content on view, never below
            // dp(20). Example: track 496, view 500 and maxScroll 500 gives 248; scrolled 250 puts
            // the thumb (496 - 248) × 0.5 = 124 below the top of the track.
            int thumbHeight = Math.max(UiDraw.dp(20), (int) (trackHeight * (viewHeightF / (viewHeightF + max))));
            int thumbY = UiDraw.dp(2) + headerBottom + (int) ((trackHeight - thumbHeight) * (scroll / max));
            UiDraw.fillRect(batch, barX, UiDraw.dp(2) + headerBottom, UiDraw.dp(4), trackHeight, UiDraw.dividerColor);
            UiDraw.fillRect(batch, barX, thumbY, UiDraw.dp(4), thumbHeight, UiDraw.scrollThumbColor);
        }
        if (toastTimer > 0.0F && toastText != null) {
            drawToast(batch, x, y, width, height);
        }
        // The tooltip is drawn after everything else so it stays on top, then cleared so a later
        // frame shows one only when it is hovered again.
        String tip = tooltip;
        if (tip != null) {
            Tooltips.show(batch, tip);
            tooltip = null;
        }
    }

    /*
     * Draws a diplomacy side panel's rating and area row, and stacks the panel's action buttons into a
     * vertically scrolling column. drawRatingPanel rebuilds its place, area and tooltip strings only
     * when the ranking, the country, the player, the nation or the compact mode changes, and keeps
     * them in instance fields between frames. It also records a hit rectangle and the tooltip for the
     * hovered half of the row. layoutWidgets works out a header height, then walks the button groups
     * top to bottom and sets each button's screen y and each section's anchor. Last, it clamps the
     * scroll offset to the new content height and pins a separate right-hand column that does not
     * scroll.
     */

    /**
     * Every TextButton field may be null, and each is checked before use; layoutWidgets assigns all of
     * their y positions, so their order there fixes the visual order.
     */


    public static final Color RATING_ACTIVE_COLOR = UiDraw.accentColor;
    public static final Color RATING_INACTIVE_COLOR = UiDraw.mutedColor;
    public static final float[] ratingBreakpoints = {0.0F, 20.0F, 45.0F, 100.0F};
    /**
     * pressedIndex and dragIndex act as the vertical limits that clip that clickable rectangle.
     */
    public int pressedIndex;
    public String errorText;
    public int thirdSectionY = Integer.MIN_VALUE;
    public final HashSet markedIds = new HashSet<>();
    public boolean layoutDirty = false;
    public float animationStart = -1.0F;
    public int marginLeft = 20;
    public int marginRight = 20;
    public int minItemHeight = 50;
    public int firstVisibleRow = 0;
    public int lastVisibleRow = 0;
    public final SmoothPoint smoothScroll = new SmoothPoint();
    public int touchStartX = 0;
    public int touchStartY = 0;
    public int touchLastY = 0;
    public int dragDistance = 0;
    public int flingSpeed = 0;
    public Color textColor = UiDraw.defaultTextColor;

    /**
     * Draws the two-cell rating/area row at (x, y, w, h) and updates the hover highlight, the
     * chevron, the hit rectangle and tooltipText from the mouse position. When the ranking is
     * non-null, ranking.getRank(c) gives the place, and a place of 0 or less is treated as "not
     * ranked".
     */
    public final void drawRatingPanel(final SpriteBatch batch, final int x, final int y, final int w, final int h, final boolean selected,
            final CountryState c, final NationInfo nation, final CountryState player, final int mouseX, final int mouseY) {
        final GameState game = GameState.get();
        final CountryRanking ranking = game.getRanking();
        final int nationId;
        if (nation != null) {
            nationId = nation.id;
        } else {
            nationId = -1;
        }
        // The compact-mode flag is part of the cache key, so the strings are rebuilt when the mode
        // toggles.
        final boolean currentDirty = UiDraw.isCompactMode();
        // The rating texts are rebuilt only when one of their inputs changes.
        if (ranking != this.cityData || c != this.focusedCountry || player != this.counterpartNation
                || nationId != this.cachedRegionKey || currentDirty != this.dirty || this.errorText == null) {
            // errorText is null only before the first build, which forces that build; after it,
            // errorText is never null again.
            this.cityData = ranking;
            this.focusedCountry = c;
            this.counterpartNation = player;
            this.cachedRegionKey = nationId;
            this.dirty = currentDirty;
            final int place;
            if (ranking != null) {
                // place stays 0 when there is no ranking, so every later branch guarded by place >
                // 0 can dereference ranking without a null check.
                place = ranking.getRank(c);
            } else {
                place = 0;
            }
            // An em dash stands in for the place when the country is unranked.
            String placeStr = "\u2014";
            if (place > 0) {
                int total = ranking.sortedCountries.size();
                // For example, third of twelve sorted countries formats "rating_place_short" with
                // the arguments "3" and "12".
                placeStr = LanguageManager.format("rating_place_short", String.valueOf(place), String.valueOf(total));
            }

            // Despite its name, errorText holds the formatted place shown in the rating cell.
            this.errorText = placeStr;
            CountryRanking.RankEntry entry = null;
            // footerText is null exactly when the country is unranked; that nullness later serves
            // as the hasRating flag and blocks the left-half tooltip.
            this.footerText = place > 0 ? RatingUtils.buildRatingText(ranking, game.previousRanking, c) : null;
            final TerritoryTable territories = game.territoryTable;
            // nationId is -1 whenever nation is null, so the nationId >= 0 test also guarantees
            // that nation can be dereferenced; a negative regionKey also gives the dash.
            this.areaLabel = nationId >= 0 && territories != null ? UiDraw.formatNumber(territories.getTerritoryValue(nation.id)) : "\u2014";
            // Builds the right-half tooltip: an area line always, and when ranked, a share line
            // plus the icon, name and rank of criterion 3.
            final StringBuilder sb = new StringBuilder(160);
            sb.append("[H]");
            sb.append(LanguageManager.text("dip_area"));
            sb.append('\t');
            sb.append(this.areaLabel);
            if (place > 0) {
                sb.append('\n');
                if (c != null) {
                    entry = ranking.entries.get(c);
                }
                double totalWeight;
                float share;
                // The share is guarded against a missing entry and against a total that is zero or
                // negative, which would make the division meaningless; for example, values[3] = 25
                // and totals[3] = 200 give 0.125.
                if (entry != null && !((totalWeight = ranking.totals[3]) <= 0.0)) {
                    share = (float) (entry.values[3] / totalWeight);
                } else {
                    share = 0.0F;
                }
                sb.append(LanguageManager.format("rating_share", RatingUtils.formatPercent(share)));
                sb.append("\n[I:");
                sb.append(RatingUtils.getRatingPartIcon(3));
                sb.append("] ");
                sb.append(RatingUtils.getRatingPartName(3));
                sb.append('\t');
                sb.append(LanguageManager.format("rating_part_place", String.valueOf(ranking.getCriterionRank(3, c))));
            }

            this.detailText = sb.toString();
        }

        // textW is the width of the left, clickable column; the hover fill, the chevron and
        // buttonHeight3 all use it.
        final int textW = MathUtil.columnWidth(10, w, 2);
        final boolean hasRating = this.footerText != null;
        // The hover fill is drawn only for a ranked country, and only while the pointer is inside
        // the left column; all edges are inclusive.
        if (hasRating && mouseY >= y && mouseY <= y + h && mouseX >= x && mouseX <= x + textW) {
            final Color selectedBack = UiDraw.hoverBackground;
            batch.setColor(selectedBack.r, selectedBack.g, selectedBack.b, selectedBack.a);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, textW, h);
            batch.setColor(Color.WHITE);
        }

        final Color inactiveColor = RATING_INACTIVE_COLOR;
        final Color activeColor = RATING_ACTIVE_COLOR;
        // The rating cell takes the active color only when ranked, while the area cell always uses
        // the active color.
        drawDoubleRow(batch, x, y, w, h, selected, ImageAssets.trophyIcon, null, LanguageManager.text("rating_label"),
                this.errorText, hasRating ? activeColor : inactiveColor, ImageAssets.mapStatIcon,
                LanguageManager.text("dip_area"), this.areaLabel, activeColor);
        if (hasRating) {
            // The chevron is dp(16) but never taller than a body line; it sits right-aligned in
            // the left column with a dp(2) inset and is centered vertically in h.
            final int chevronSize = Math.min(UiDraw.dp(16), getBodyLineHeight());
            batch.setColor(UiDraw.tint(inactiveColor, ImageAssets.chevronRightIcon));
            ImageManager.getImage(ImageAssets.chevronRightIcon).draw(batch, x + textW - chevronSize - UiDraw.dp(2),
                    Align.center(h, chevronSize, 2, y), chevronSize, chevronSize);
            batch.setColor(Color.WHITE);
            // The hit rectangle is the row clipped to [pressedIndex, dragIndex]; for example, y =
            // 100, h = 40, pressedIndex = 120 and dragIndex = 200 give top 120 and height 20. When
            // the ranges do not overlap, the width becomes 0 and the height may be negative.
            final int lineX = Math.max(y, this.pressedIndex);
            final int lineXEnd = Math.min(y + h, this.dragIndex);
            this.buttonX = x;
            this.buttonTop = lineX;
            this.buttonHeight3 = lineXEnd > lineX ? textW : 0;
            this.buttonHeight = lineXEnd - lineX;
        }

        // The left half, including the exact midpoint, shows footerText; an unranked left half
        // leaves the previous tooltip in place, and the right half always shows detailText.
        if (mouseY >= y && mouseY <= y + h && mouseX >= x && mouseX <= x + w) {
            if (mouseX <= w / 2 + x) {
                if (this.footerText != null) {
                    this.tooltipText = this.footerText;
                }
            } else {
                this.tooltipText = this.detailText;
            }
        }

    }

    /**
     * Computes the header height (cached by describe() text), then places three button groups
     * below it in panel coordinates. Each screen y is panelTop + rowY - scrollOffset. A visible
     * button advances rowY by one step of dp(56) + dp(16); a hidden one still receives the current
     * y but takes no space.
     */
    public final void layoutWidgets() {
        this.panelTop = this.y;
        // height is the bottom padding added to contentHeight, and iconSize - maxheight is the
        // dp(16) gap written after a group.
        final int height = UiDraw.dp(32);
        final int scrollMaxheight = UiDraw.dp(56);
        final int maxheight = UiDraw.dp(16);
        final int iconSize = UiDraw.dp(32);
        // selectedNow holds only when the selected nation's id equals selectedId; since selectedId
        // is -1 when unset, it is then false.
        final boolean selectedNow = this.selectedNation != null && this.selectedId != -1 && this.selectedNation.id == this.selectedId;
        final String curr = this.describe(selectedNow);
        int header;
        // The header is reused only when a positive cached height exists and describe(selectedNow)
        // still equals tooltipText2.
        if (this.cachedLayoutHeight > 0 && curr.equals(this.tooltipText2)) {
            header = this.cachedLayoutHeight;
        } else {
            // base adds up to dp(92); a panel without a nation or country only adds dp(4) to it.
            int base = UiDraw.dp(32);
            base = UiDraw.dp(44) + base;
            base = UiDraw.dp(16) + base;
            // There are three header shapes: nothing selected, the full detail view for the nation
            // matching selectedId, and a shorter summary for any other nation.
            if (this.selectedNation != null && this.country != null) {
                if (selectedNow) {
                    int extra;
                    if (!this.hasExtraSection()) {
                        extra = 0;
                    } else {
                        int section = !this.hasExtraSection() ? 0 : this.isCompactSection() ? getCompactSectionHeight() : getFullSectionHeight();
                        // When present, the extra section costs one row height plus either the
                        // compact or the full section height.
                        extra = getRowHeight(false) + section;
                    }
                    int y = base + extra;
                    int spacing = UiDraw.dp(22);
                    y = MathUtil.offsetBy(10, MathUtil.lineSpan(5, getBodyLineHeight(), spacing), y);
                    y = getHeaderHeight() * 4 + y;
                    y = UiDraw.dp(10) + y;
                    final CountryState nc = this.country;
                    // The layout block is counted twice while the country has a pending land
                    // integration.
                    int layoutHeight = computeLayoutHeight() * (nc != null && nc.hasPendingLandIntegration() ? 2 : 1);
                    y = getRowHeight(true) + layoutHeight + y;
                    int measured = measureHeight();
                    y = getRowHeight(true) + measured + y;
                    y = MathUtil.offsetBy(12, UiDraw.dp(36), y);
                    y = UiDraw.dp(8) + y;
                    // Tab 0 and the other tab stack different blocks, so the header height depends
                    // on activeTab2.
                    if (this.activeTab2 == 0) {
                        y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 4, y);
                        y = MathUtil.offsetBy(4, UiDraw.dp(56), y);
                        header = UiDraw.standardButtonHeight() + y;
                    } else {
                        y = MathUtil.offsetBy(16, UiDraw.dp(56), y);
                        y = MathUtil.offsetBy(16, UiDraw.dp(56), y);
                        y = MathUtil.offsetBy(8, UiDraw.dp(20) * 3, y);
                        int gap = UiDraw.dp(36);
                        y = MathUtil.offsetBy(8, MathUtil.lineSpan(16, getBodyLineHeight(), gap), y);
                        int pad = UiDraw.dp(6);
                        y = MathUtil.offsetBy(14, UiDraw.dp(56) + pad, y);
                        y = UiDraw.dp(20) + y;
                        // A negative selectedIndex counts as 0, which reserves a fixed dp(34);
                        // otherwise each row costs dp(32) + dp(6), so 3 rows give dp(114).
                        int sr = Math.max(0, this.selectedIndex);
                        int listHeight;
                        if (sr == 0) {
                            listHeight = UiDraw.dp(34);
                        } else {
                            int rowSize = UiDraw.dp(32);
                            listHeight = sr * (UiDraw.dp(6) + rowSize);
                        }
                        y = y + listHeight;
                        int inset = UiDraw.dp(14);
                        y = MathUtil.offsetBy(10, UiDraw.dp(8) + inset, y);
                        header = UiDraw.standardButtonHeight() + y;
                    }
                } else {
                    // this.country is non-null here because of the outer check; a puppet country
                    // gets one extra panel height.
                    int y = MathUtil.offsetBy(8, getHeaderHeight(), base);
                    y = getPanelHeight() + y;
                    y = getPanelHeight() + y;
                    if (this.country.isPuppet()) {
                        y = y + getPanelHeight();
                    }

                    y = getPanelHeight() + y;
                    y = getHeaderHeight() * 4 + y;
                    y = UiDraw.dp(12) + y;
                    header = UiDraw.standardButtonHeight() + y;
                }
            } else {
                header = UiDraw.dp(4) + base;
            }
        }

        // rowY starts dp(16) below the header and is in panel coordinates, before panelTop and
        // scrolling are applied.
        int rowY = UiDraw.dp(16) + header;
        final int actionRow = getCellHeight();
        // Every anchor is reset, so a section skipped in this pass reads as absent rather than
        // keeping a stale position.
        this.barTopMin = Integer.MIN_VALUE;
        this.cachedRight = Integer.MIN_VALUE;
        this.thirdSectionY = Integer.MIN_VALUE;
        this.cachedHeight = Integer.MIN_VALUE;
        this.cachedLeft = Integer.MIN_VALUE;
        this.anchorY2 = Integer.MIN_VALUE;
        this.cachedLayoutY = Integer.MIN_VALUE;
        this.cachedLayoutWidth = Integer.MIN_VALUE;
        // The first group needs linkButton (integrate) visible and both vassal land buttons
        // present; the take and give halves share one row.
        if (this.linkButton != null && this.linkButton.visible && this.vassalTakeButton != null && this.vassalGiveButton != null) {
            this.cachedHeight = this.panelTop + rowY - (int) this.scrollOffset;
            int diplo = MathUtil.offsetBy(6, actionRow, rowY);
            this.cachedLeft = this.panelTop + diplo - (int) this.scrollOffset;
            diplo = MathUtil.offsetBy(16, this.measureTierHeight(), diplo);
            this.anchorY2 = this.panelTop + diplo - (int) this.scrollOffset;
            int cards = getCardHeight() * 2;
            int titled = getTitleLineHeight() + cards;
            diplo = MathUtil.offsetBy(16, UiDraw.dp(4) + titled, diplo);
            this.cachedLayoutY = this.panelTop + diplo - (int) this.scrollOffset;
            int title = getTitleLineHeight();
            int titlePad = UiDraw.dp(8) + title;
            diplo = MathUtil.offsetBy(14, UiDraw.dp(10) + titlePad, diplo);
            this.linkButton.y = this.panelTop + diplo - (int) this.scrollOffset;
            int buttonStep = scrollMaxheight + maxheight;
            int afterQuit = diplo + buttonStep;
            this.cachedLayoutWidth = this.panelTop + afterQuit - (int) this.scrollOffset;
            int pairRow = MathUtil.offsetBy(8, getTitleLineHeight(), afterQuit);
            int pairY = this.vassalTakeButton.y = this.panelTop + pairRow - (int) this.scrollOffset;
            this.vassalGiveButton.y = pairY;
            // After the pair row, rowY moves past one button step and then a dp(16) gap.
            rowY = iconSize - maxheight + (pairRow + buttonStep);
        }

        // status becomes 1 when any of declareWarButton, callAlliesButton or callWarAlliesButton is
        // visible; that group then gets a heading anchor at barTopMin and one action row.
        int status = this.declareWarButton == null || !this.declareWarButton.visible ? (this.callAlliesButton == null || !this.callAlliesButton.visible ? (this.callWarAlliesButton == null || !this.callWarAlliesButton.visible ? 0 : 1) : 1) : 1;
        if (status != 0) {
            this.barTopMin = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        // declareWarButton and ultimatumButton share a row, and only declareWarButton's visibility
        // advances rowY.
        if (this.declareWarButton != null) {
            this.declareWarButton.y = this.panelTop + rowY - (int) this.scrollOffset;
        }

        if (this.ultimatumButton != null) {
            this.ultimatumButton.y = this.panelTop + rowY - (int) this.scrollOffset;
        }

        if (this.declareWarButton != null && this.declareWarButton.visible) {
            rowY += scrollMaxheight + maxheight;
        }

        if (this.callAlliesButton != null) {
            this.callAlliesButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.callAlliesButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.callWarAlliesButton != null) {
            this.callWarAlliesButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.callWarAlliesButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // A trailing dp(16) gap closes the group, but only if its heading was placed.
        if (status != 0) {
            rowY += iconSize - maxheight;
        }

        // The second group's heading appears when any of these eight buttons is visible;
        // cedeLandButton is placed inside the group but is not part of this test.
        byte state2 = 0;
        if (this.allianceButton != null && this.allianceButton.visible
                || this.btnPlus != null && this.btnPlus.visible
                || this.allianceCheck != null && this.allianceCheck.visible
                || this.transferReservesButton != null && this.transferReservesButton.visible
                || this.pactButton != null && this.pactButton.visible
                || this.puppetButton != null && this.puppetButton.visible
                || this.improveRelationsButton != null && this.improveRelationsButton.visible
                || this.agreementsButton != null && this.agreementsButton.visible) {
            state2 = 1;
        }

        if (state2 != 0) {
            this.cachedRight = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        // The improve and worsen relations buttons share a row, and only improve's visibility
        // advances rowY.
        if (this.improveRelationsButton != null && this.worsenRelationsButton != null) {
            this.worsenRelationsButton.y = this.improveRelationsButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.improveRelationsButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.allianceButton != null) {
            this.allianceButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.allianceButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnPlus != null) {
            this.btnPlus.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnPlus.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.allianceCheck != null) {
            this.allianceCheck.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.allianceCheck.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.cedeLandButton != null) {
            this.cedeLandButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.cedeLandButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.transferReservesButton != null) {
            this.transferReservesButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.transferReservesButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.agreementsButton != null) {
            this.agreementsButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.agreementsButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.pactButton != null) {
            this.pactButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.pactButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        CountryState pc = GameState.get().playerCountry;
        // The nuclear row exists only in the detail view on tab 0 when the player's reactor level
        // is positive; otherwise nuclearRowY is 0, not Integer.MIN_VALUE.
        if (selectedNow && pc != null && pc.nuclearReactorLevel > 0 && this.activeTab2 == 0) {
            this.nuclearRowY = this.panelTop + rowY - (int) this.scrollOffset;
            rowY = MathUtil.offsetBy(56, maxheight, rowY);
        } else {
            this.nuclearRowY = 0;
        }

        // proxyWarButton is placed on the puppet row, and only puppetButton's visibility advances
        // rowY.
        if (this.puppetButton != null) {
            int puppetY = this.puppetButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.proxyWarButton != null) {
                this.proxyWarButton.y = puppetY;
            }

            if (this.puppetButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // Unlike the groups above, the third group puts its dp(16) gap before its heading anchor.
        status = this.financeButton != null && this.financeButton.visible
                || this.supportButton != null && this.supportButton.visible
                || this.regimeChangeButton != null && this.regimeChangeButton.visible
                || this.uprisingButton != null && this.uprisingButton.visible
                || this.pulloutButton != null && this.pulloutButton.visible
                || this.espionageButton != null && this.espionageButton.visible ? 1 : 0;
        if (status != 0) {
            rowY += iconSize - maxheight;
            this.thirdSectionY = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        if (this.financeButton != null) {
            this.financeButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.financeButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.regimeChangeButton != null) {
            this.regimeChangeButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.regimeChangeButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.uprisingButton != null) {
            this.uprisingButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.uprisingButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.pulloutButton != null) {
            this.pulloutButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.pulloutButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.supportButton != null) {
            this.supportButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.supportButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // A confirmed, visible support button reserves dp(164) below it.
        boolean hasPurchaseDetailPanel = this.confirmed && this.supportButton != null && this.supportButton.visible;
        if (hasPurchaseDetailPanel) {
            rowY += UiDraw.dp(164);
        }

        if (this.espionageButton != null) {
            // While enabled or finished, a visible espionage button is pushed down an extra
            // dp(45); intelButton then shares its row.
            if (this.enabled || this.finished) {
                if (this.espionageButton.visible) {
                    rowY += UiDraw.dp(45);
                }
            }

            int espionageY = this.espionageButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.intelButton != null) {
                this.intelButton.y = espionageY;
            }

            if (this.espionageButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // An active, visible intelButton reserves dp(244) below the espionage row.
        if (this.active && this.intelButton != null && this.intelButton.visible) {
            rowY += UiDraw.dp(244);
        }

        this.contentHeight = rowY + height;
        // The visible height runs from panelTop to dp(20) above the screen bottom, and overflow is
        // the largest allowed scroll.
        int visible = UiDraw.screenHeight - this.panelTop - UiDraw.dp(20);
        int overflow = Math.max(0, this.contentHeight - visible);
        // Keep the scroll offset inside the new content height and move the scrolled widgets along.
        if (this.scrollOffset > (float) overflow) {
            // For example, with a visible height of 880 and contentHeight 1200, overflow is 320; a
            // scrollOffset of 400 gives delta 80. The y values set above used the old offset, so
            // the scrolled children move down by the truncated delta, and the fixed right column
            // is skipped.
            float delta = this.scrollOffset - (float) overflow;
            this.scrollOffset = (float) overflow;
            for (BaseActor act : this.children) {
                if (act != null && act != this.btnOk && act != this.btnDetails && act != this.formablesButton && act != this.releaseCountryButton && act != this.budgetButton) {
                    act.y += (int) delta;
                }
            }
        }

        // The side column hangs on the panel's left edge (panelX, as moveChildren places it) and is
        // positioned from panelTop without scrollOffset, so it does not move on scroll; btnOk sits
        // dp(80) below panelTop.
        if (this.btnOk != null) {
            this.btnOk.x = this.panelX - this.btnOk.width;
            this.btnOk.y = UiDraw.dp(80) + this.panelTop;
            this.btnOk.visible = selectedNow;
        }

        // btnDetails sits dp(80) + dp(56) + dp(16) below panelTop, the next slot after btnOk.
        if (this.btnDetails != null) {
            this.btnDetails.x = this.panelX - this.btnDetails.width;
            int detailsY = UiDraw.dp(80) + this.panelTop;
            detailsY = UiDraw.dp(56) + detailsY;
            this.btnDetails.y = UiDraw.dp(16) + detailsY;
            this.btnDetails.visible = selectedNow;
        }

        // formablesButton takes slot 2 of the same multiplyAddOffset series;
        // refreshIndicator(true) decides its state instead of selectedNow.
        if (this.formablesButton != null) {
            this.formablesButton.x = this.panelX - this.formablesButton.width;
            int indicatorTop = UiDraw.dp(80) + this.panelTop;
            this.formablesButton.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 2, indicatorTop);
            this.refreshIndicator(true);
        }

        // releaseCountryButton and budgetButton take slots 3 and 4 of that series, and both are
        // shown only in the detail view.
        if (this.releaseCountryButton != null) {
            this.releaseCountryButton.x = this.panelX - this.releaseCountryButton.width;
            int bribeTop = UiDraw.dp(80) + this.panelTop;
            this.releaseCountryButton.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 3, bribeTop);
            this.releaseCountryButton.visible = selectedNow;
        }

        if (this.budgetButton != null) {
            this.budgetButton.x = this.panelX - this.budgetButton.width;
            int lockedTop = UiDraw.dp(80) + this.panelTop;
            this.budgetButton.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 4, lockedTop);
            this.budgetButton.visible = selectedNow;
        }

        placeIconTiles();
    }

    /**
     * The icon tiles hang on the panel's left edge, where drawSideButton draws them, in the side
     * buttons' slots (dp(80) below the top, a button and a gap apart) and fixed while the content
     * scrolls: the own country's formables, release and budget under its two side buttons, another
     * country's internal politics and statistics.
     */
    public final void placeIconTiles() {
        final boolean own = this.selectedNation != null && this.selectedId != -1 && this.selectedNation.id == this.selectedId;
        final TextButton[] tiles = {internalPoliticsButton, statsToggleButton, formablesButton, releaseCountryButton, budgetButton};
        int slot = own ? 2 : 0;
        for (int i = 0; i < tiles.length; i++) {
            TextButton tile = tiles[i];
            if (tile == null) continue;
            tile.visible = own == (i >= 2);
            if (!tile.visible) continue;
            tile.x = this.x - tile.width;
            tile.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), slot++, UiDraw.dp(80) + this.y);
        }
    }

    /*
     * Draws and manages part of a HUD panel for a country: a row of three stat bars with hover
     * tooltips, an optional land-integration row with a detailed tooltip, a fading banner strip,
     * scrolling and button visibility. drawRegionStats reads a CountryState and writes tooltipText
     * when the pointer is over a bar, so the caller reads that field after drawing. getHeight caps the
     * panel to the screen and stores the leftover content height in maxScroll. scrollIntoView relies
     * on that value to clamp scrollOffset, then moves the scrollable children by the change.
     */

    public PanelContext context;
    public app.editor.Widgets.ConfirmListener audioCue;
    public final HashSet selectedItems = new HashSet<>();
    public int hoverIndex = -1;
    public int armyBoxHeight = 0;
    public int hoverIndex2 = 0;
    public String bannerText = null;
    /**
     * Drives the banner fade-in; 0.35 or more gives full opacity.
     */
    public float bannerTime = 0.0F;
    public Color bannerColor = UiDraw.HIGHLIGHT;

    /**
     * Draws three labelled bars (war exhaustion, revolution risk, infamy) and, while a land
     * integration is pending, a second row with its progress bar. Sets {@link #tooltipText}
     * when the pointer is over a bar. Returns the Y below the drawn block.
     */
    public final int drawRegionStats(SpriteBatch batch, int tx, int y, int panelWidth, CountryState c, int mx, int my) {
        // cellW is the width each of the three columns and their bars gets; Columns.columnX places
        // column col using it and the margin.
        int margin = UiDraw.scale(8);
        int cellW = LayoutMath.solveLinearDivide(margin, 2, panelWidth, 3);
        int labelH = getTitleLineHeight();
        int gap = UiDraw.scale(2);
        int barH = UiDraw.scale(7);
        int barGap = UiDraw.scale(4);

        // Each column stacks a label, a 2 px gap, the value line, a 4 px gap and the bar. At scale
        // 1 with y 100, title height 14 and body height 12, valueY is 116 and barY is 132.
        int labelY = y + labelH;
        int valueY = labelY + gap;
        int barY = valueY + getBodyLineHeight() + barGap;

        // Fractions become whole percents by truncation, so 0.657 gives 65. Infamy is truncated as
        // it is, with no scaling.
        int exhaustPct = (int) (c.getWarExhaustion() * 100f);
        int riskPct = (int) (c.revolutionRisk * 100f);
        int infamyVal = c.getInfamy();
        // The same 28 switches the infamy value colour, picks the danger tooltip key and places
        // the marker on the infamy bar.
        boolean infamyDanger = infamyVal >= 28;
        Color bodyColor = UiDraw.BODY;
        String[] labels = {
            LanguageManager.translate("war_exhaustion"),
            LanguageManager.translate("revolution_risk"),
            LanguageManager.translate("infamy_label"),
        };
        String[] values = {
            LayoutMath.concatIntString(exhaustPct, "%"),
            LayoutMath.concatIntString(riskPct, "%"),
            LayoutMath.concatIntString(infamyVal, " / 100"),
        };
        // These numbers act both as the 0..100 bar fill and as the zero test that picks the value
        // text colour.
        float[] fillVals = {exhaustPct, riskPct, infamyVal};
        // Values at or past their warning level are drawn in the warning colour.
        Color[] valueColors = {
            exhaustPct >= 50 ? UiDraw.WARNING : bodyColor,
            riskPct >= 50 ? UiDraw.WARNING : bodyColor,
            infamyDanger ? UiDraw.WARNING : bodyColor,
        };

        String exhaustTt = LanguageManager
            .format("ingame_tt_war_exhaustion", exhaustPct);
        // Emphasise the first line of the tooltip while there is any exhaustion.
        int paraBreak = exhaustTt.indexOf('\n');

        // Needs a newline after the first character; with no newline, or one at index 0, the
        // tooltip is used unchanged.
        if (exhaustPct > 0 && paraBreak > 0) {
            exhaustTt = TooltipHelpers.emphasize(exhaustTt.substring(0, paraBreak), false)
                + exhaustTt.substring(paraBreak);
        }

        String[] tooltips = {
            exhaustTt,
            LanguageManager.translate("tt_revolution_risk"),
            LanguageManager.translate(infamyDanger ? "infamy_tt_danger" : "infamy_tt"),
        };
        // Only the infamy bar gets a threshold marker.
        float[] thresholds = {-1f, -1f, 28f};

        for (int col = 0; col < 3; col++) {
            int colX = Columns.columnX(cellW, margin, col, tx);
            UiDraw.drawLabel(colX, y, neutralColor, batch,
                fitText(cellW, labels[col], true));

            // A zero value is drawn in ACTIVE_COLOR instead of its warning or body colour.
            UiDraw.drawText(colX, valueY, fillVals[col] > 0 ? valueColors[col] : ACTIVE_COLOR, batch,
                UiDraw.ellipsize(UiDraw.bodyFont, values[col], cellW, "\u2026"));

            batch.setColor(UiDraw.BAR_BACKGROUND);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, colX, barY, cellW, barH);

            // Fill in the value's colour.
            int fillW = (int) (cellW * Math.max(0, Math.min(100, fillVals[col])) / 100f);
            // With cellW 120, 65% exhaustion fills 78 px. Infamy 140 is clamped to 100 and fills
            // all 120 px. A zero value skips the fill draw.
            if (fillW > 0) {
                batch.setColor(valueColors[col]);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, colX, barY, fillW, barH);
            }
            batch.setColor(Color.WHITE);

            // Threshold marker on infamy
            if (thresholds[col] > 0 && thresholds[col] < 100) {
                // With cellW 120 the marker sits at 33 px from colX, because 33.6 is truncated. It
                // is 2 px wide, starts 1 px left of that point and overhangs the bar by 2 px above
                // and below.
                int tx2 = (int) (cellW * thresholds[col] / 100f) + colX;
                batch.setColor(ACTIVE_COLOR);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx2 - UiDraw.scale(1), barY - UiDraw.scale(2),
                    UiDraw.scale(2), barH + UiDraw.scale(4));
                batch.setColor(Color.WHITE);
            }

            // Frame drawn last, over the fill.
            UiDraw.drawFrame(colX, barY, cellW, barH, UiDraw.scale(1), ACTIVE_COLOR, batch);

            // The hover box runs from the label top down to the bar bottom, edges included. A
            // later match overwrites an earlier one, and a miss leaves tooltipText as it was.
            if (mx >= colX && mx <= colX + cellW
                && my >= y && my <= barY + barH) {
                // A zero value passes null as the tone instead of its value colour.
                Color iconTone = fillVals[col] > 0 ? valueColors[col] : null;
                int img = col == 0 ? ImageAssets.warExhaustionIcon
                    : col == 1 ? ImageAssets.campaignIcon
                    : ImageAssets.fireIcon;
                tooltipText = TooltipHelpers.tintedIcon(iconTone, img) + tooltips[col];
            }
        }

        if (c.hasPendingLandIntegration()) {
            // The integration row starts one block height below y, and its bar spans the full
            // panelWidth rather than one column.
            int ly = getBlockHeight() + y;
            int labelY2 = ly + labelH;
            int valueY2 = labelY2 + gap;
            int barY2 = valueY2 + getBodyLineHeight() + barGap;
            // Rounded, unlike the truncated top row, so 0.675 shows as 68.
            int pct = Math.round(c.getLandIntegrationProgress01() * 100f);

            // Highest national unrest, right-aligned; warning colour from 80%.
            float maxUnrest = c.getMaxNationalUnrest();
            if (maxUnrest > 0f) {
                String unrest = LanguageManager.format("land_integration_unrest",
                    String.valueOf(WarBalance.roundPercent(maxUnrest)));
                // The unrest text is cut to at most half the panel width, then right-aligned by
                // subtracting its width from the right edge. It is drawn only when unrest is above
                // zero.
                String shown = UiDraw.ellipsize(UiDraw.bodyFont, unrest, panelWidth / 2, "\u2026");
                int ux = tx + panelWidth - UiDraw.textWidth(UiDraw.bodyFont, shown);
                UiDraw.drawText(ux, valueY2, maxUnrest >= 0.8f ? UiDraw.WARNING : bodyColor, batch, shown);
            }

            UiDraw.drawLabel(tx, ly, neutralColor, batch, fitText(panelWidth,
                LanguageManager.translate("land_integration_label"), true));
            UiDraw.drawText(tx, valueY2, bodyColor, batch, Align.concat(pct, "%", new StringBuilder()));

            // Background for the unfilled remainder; frame on top.
            batch.setColor(UiDraw.BAR_BACKGROUND);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx, barY2, panelWidth, barH);
            // With panelWidth 300 and 68%, the fill is 204 px wide.
            int fillW = (int) (Math.max(0f, Math.min(100f, pct)) * panelWidth / 100f);
            if (fillW > 0) {
                batch.setColor(bodyColor);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx, barY2, fillW, barH);
            }
            batch.setColor(Color.WHITE);
            UiDraw.drawFrame(tx, barY2, panelWidth, barH, UiDraw.scale(1), ACTIVE_COLOR, batch);

            // This tooltip is built after the column loop, so when both hover boxes match, this
            // one wins.
            if (mx >= tx && mx <= tx + panelWidth && my >= ly && my <= barY2 + barH) {
                StringBuilder tt = new StringBuilder();
                int icon = ImageAssets.mapStatIcon;
                tt.append("[H]").append(TooltipHelpers.iconTag(icon))
                    .append(LanguageManager.translate("land_integration_label"))
                    .append('\t').append(Math.round(c.getLandIntegrationProgress01() * 100f))
                    .append("%\n[S]")
                    .append(LanguageManager.translate("land_integration_tt_head")).append("\n");
                // Counts as besieged only when activeEnemies exists and has at least one entry;
                // the flag feeds brigadeCount.
                boolean besieged = c.activeEnemies != null && c.activeEnemies.size > 0;
                float queue = c.getIntegrationQueueCells();
                // One line per unfinished region: its unpaid cost, or its progress while active.
                for (int i = 0; i < c.landIntegrations.size(); i++) {
                    CountryState.ConqueredRegion ci = c.landIntegrations.get(i);
                    // Null or complete regions get neither a line nor an integration note.
                    if (ci == null || ci.isComplete()) continue;
                    float unpaid = CountryState.unpaidCells(ci);
                    int bid;
                    // Unpaid regions list their cost. Only fully paid regions with pending cells
                    // show progress and the brigade count. A paid region with no pending cells
                    // gets only its note.
                    if (unpaid > 0) {
                        tt.append("\n").append(TooltipHelpers.iconTag(ImageAssets.paidIcon))
                            .append(LanguageManager.format("land_integration_tt_region_unpaid",
                                getHomelandName(ci), UiDraw.formatAmount(c.integrationCostForHops(unpaid, ci.hops))));
                    } else if (ci.pendingCells > 0) {
                        // The queue size passed in is never smaller than this region's own pending
                        // cells.
                        bid = WarBalance.brigadeCount(0, ci.pendingCells,
                            Math.max(queue, ci.pendingCells),
                            c.financeLevel, besieged, c.bureaucracyK());
                        tt.append("\n").append(TooltipHelpers.iconTag(ImageAssets.hourglassIcon))
                            .append(LanguageManager.format("land_integration_tt_region_active",
                                getHomelandName(ci), Math.round(ci.progress01() * 100f), bid));
                    }
                    String hook = MainMenu.integrationNote(c, ci);
                    if (hook != null) tt.append("\n[I:-1] ").append(hook);
                }
                if (c.getUnpaidIntegrationCells() > 0) {
                    tt.append("\n[S]").append(TooltipHelpers.iconTag(ImageAssets.campaignIcon))
                        .append(LanguageManager.translate("land_integration_tt_unrest_hint"));
                }
                // Effects of the unintegrated land on population, management and happiness.
                float rational = c.getUnintegratedShare();
                // The zero check avoids dividing by zero. For example, 40 debuff cells over a core
                // of 200 gives 40 × 0.95 / 200 × 100 = 19.
                int popPct = c.coreTerritorySize > 0
                    ? Math.round(c.getIntegrationDebuffCells() * 0.95f
                          / c.coreTerritorySize * 100f)
                    : 0;
                // A multiplier of 1.12 yields 12. A multiplier at or below 1 yields no income
                // line.
                int incomePct = Math.round((WarBalance.spendingMultiplier(rational) - 1f) * 100f);
                // A penalty of 0.3 gives 0.3 / 1.5 × 100 = 20 points.
                int moralePoints = Math.round(c.getIntegrationHappinessPenalty()
                    / 1.5f * 100f);
                // The effects heading appears only when at least one of the three lines below will
                // be written; zero or negative values are left out.
                if (popPct > 0 || incomePct > 0 || moralePoints > 0) {
                    tt.append("\n[H]").append(LanguageManager.translate("land_integration_tt_effects"));
                }
                if (popPct > 0) {
                    tt.append("\n").append(TooltipHelpers.iconTag(ImageAssets.peopleIcon))
                        .append(LanguageManager.translate("stats_tab_population"))
                        .append('\t').append(TooltipHelpers.emphasize("-" + popPct + "%", false));
                }
                if (incomePct > 0) {
                    tt.append("\n").append(TooltipHelpers.iconTag(ImageAssets.globeIcon))
                        .append(LanguageManager.translate("st_management"))
                        .append('\t').append(TooltipHelpers.emphasize("+" + incomePct + "%", false));
                }
                if (moralePoints > 0) {
                    tt.append("\n").append(TooltipHelpers.iconTag(ImageAssets.psychologyIcon))
                        .append(LanguageManager.translate("stats_tab_happiness"))
                        .append('\t').append(TooltipHelpers.emphasize("-" + moralePoints, false));
                }
                tt.append("\n[HR]\n[S]").append(LanguageManager.translate("land_integration_map_hint"));
                tooltipText = tt.toString();
            }
        }

        // Returns y plus one block height, or two when an integration is pending. The pending
        // check is repeated here rather than reused from above.
        return getBlockHeight() * (c.hasPendingLandIntegration() ? 2 : 1) + y;
    }

    /**
     * Clears the enabled, finished and active flags, the running sabotage or intel operation,
     * scrollOffset2 and caption; scrollOffset and tooltipText are left untouched.
     */
    public final void resetHover() {
        enabled = false;
        sabotageActive = intelActive = false;
        finished = false;
        active = false;
        scrollOffset2 = 0;
        caption = null;
    }

    /** Clears the selection and filter text and focuses the given row. */
    public final void resetFilter(int row) {
        selectedItems.clear();
        filter = "";
        this.focusRow = row;
    }

    /**
     * Scrolls so that the named element lies inside the viewport, moving the scrollable
     * children along. Returns whether the offset changed.
     */
    public final boolean scrollIntoView(String name) {
        Rectangle r = hitAreaFor(name);
        // An unknown name has no hit area, so nothing moves and the method returns false.
        if (r == null) return false;
        // At scale 1 the viewport top is y + 76 and the bottom is y + getHeight(). Calling
        // getHeight here also refreshes maxScroll before the clamp below.
        float top = UiDraw.scale(44) + (UiDraw.scale(32) + y);
        float bottom = getHeight() + y;
        int margin = UiDraw.scale(16);
        float old = scrollOffset;
        // Example with top 76 and margin 16: an element at r.y 50 with height 20 lies above the
        // top, so the offset drops by 92 − 50 = 42, taking an old offset of 100 to 58.
        if (r.height > bottom - top - margin * 2) {
            // Taller than the viewport: align its top with the viewport top.
            if (Math.abs(r.y - (top + margin)) <= 1f) return false;
            scrollOffset = old - (top + margin - r.y);
        } else if (r.y < top) {
            scrollOffset = old - (top + margin - r.y);
        } else if (r.y + r.height > bottom) {
            scrollOffset = old + (r.y + r.height - bottom + margin);
        } else {
            return false;
        }
        // Clamping can cancel the move, for example when the offset is already 0 and the element
        // lies above. In that case the method returns false.
        scrollOffset = MathUtil.clamp(scrollOffset, 0f, maxScroll);
        if (scrollOffset == old) return false;
        // The change is truncated to whole pixels. With old 100 and new 58, every scrollable
        // child's y grows by 42.
        int delta = (int) (old - scrollOffset);
        // The fixed buttons are not scrolled.
        for (BaseActor a : children) {
            if (a == null || a == btnOk || a == btnDetails || a == formablesButton
                || a == releaseCountryButton || a == budgetButton) continue;
            a.y += delta;
        }
        placeIconTiles();
        return true;
    }

    /** Panel height, capped to the space left on screen; the rest becomes scroll range. */
    @Override
    public final int getHeight() {
        // Compact mode returns a fixed 40 px and leaves maxScroll at its previous value.
        if (compact) return UiDraw.scale(40);
        // With a screen of 720, y 100 and scale 1, the available height is 600 and the floor is
        // 300. Content of 900 gives maxScroll 300 and a height of 600; content of 200 gives
        // maxScroll 0 and a height of 200.
        int viewport = UiDraw.screenHeight - y - UiDraw.scale(20);
        int floor = UiDraw.scale(300);
        int bh = Math.max(floor, viewport);
        maxScroll = Math.max(0, contentHeight - bh);
        return Math.min(contentHeight, bh);
    }

    /** Draws the banner strip near the bottom of the given area, fading in with {@link #bannerTime}. */
    public final void drawTitleBar(SpriteBatch batch, int tx, int ty, int panelWidth, int panelHeight) {
        int inset = UiDraw.scale(32);
        int headerH = UiDraw.scale(38);
        int panelX = tx + inset;
        int w = panelWidth - inset * 2;
        // The strip is 38 px tall, sits 10 px above the area's bottom edge and is inset 32 px on
        // both sides.
        int panelY = ty + panelHeight - headerH - UiDraw.scale(10);
        // Opacity ramps linearly, so a bannerTime of 0.175 gives 0.5, and it is capped at 1.
        float alpha = Math.min(1f, bannerTime / 0.35f);

        UiDraw.drawPanel(alpha,
            panelX, panelY, w, headerH, UiDraw.scale(2),
            UiDraw.PANEL_BACKGROUND, UiDraw.HIGHLIGHT, batch);

        // Coloured stripe on the left edge.
        batch.setColor(bannerColor.r, bannerColor.g, bannerColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX, panelY, UiDraw.scale(4), headerH);
        batch.setColor(Color.WHITE);

        Color textColor = new Color(bannerColor.r, bannerColor.g, bannerColor.b, alpha);
        // The text is fitted 20 px narrower than the strip, leaving room beside the 4 px stripe,
        // and is centred in the strip.
        String txt = fitText(w - UiDraw.scale(20), bannerText, true);
        UiDraw.drawCenteredText(
            w / 2 + panelX,
            headerH / 2 + panelY,
            textColor,
            batch, txt
        );
    }

    public final void setButtonsVisible(boolean visible) {
        // Each button is null-checked. callWarAlliesButton, allianceCheck, cedeLandButton,
        // transferReservesButton, pulloutButton, the improve and worsen relations buttons and
        // btnDetails are set hidden whatever the argument, and setSecondaryVisible always receives
        // false.
        if (financeButton != null) {
            financeButton.visible = visible;
        }
        if (allianceButton != null) {
            allianceButton.visible = visible;
        }
        if (btnPlus != null) {
            btnPlus.visible = visible;
        }
        if (callWarAlliesButton != null) {
            callWarAlliesButton.visible = false;
        }
        if (allianceCheck != null) {
            allianceCheck.visible = false;
        }
        if (cedeLandButton != null) {
            cedeLandButton.visible = false;
        }
        if (transferReservesButton != null) {
            transferReservesButton.visible = false;
        }
        if (agreementsButton != null) {
            agreementsButton.visible = visible;
        }
        if (puppetButton != null) {
            puppetButton.visible = visible;
        }
        if (proxyWarButton != null) {
            proxyWarButton.visible = visible;
        }
        setSecondaryVisible(false);
        if (declareWarButton != null) {
            declareWarButton.visible = visible;
        }
        if (ultimatumButton != null) {
            ultimatumButton.visible = visible;
        }
        if (espionageButton != null) {
            espionageButton.visible = visible;
        }
        if (intelButton != null) {
            intelButton.visible = visible;
        }
        if (supportButton != null) {
            supportButton.visible = visible;
        }
        if (regimeChangeButton != null) {
            regimeChangeButton.visible = visible;
        }
        if (uprisingButton != null) {
            uprisingButton.visible = visible;
        }
        if (pulloutButton != null) {
            pulloutButton.visible = false;
        }
        if (pactButton != null) {
            pactButton.visible = visible;
        }
        if (improveRelationsButton != null) {
            improveRelationsButton.visible = false;
        }
        if (worsenRelationsButton != null) {
            worsenRelationsButton.visible = false;
        }
        if (btnDetails != null) {
            btnDetails.visible = false;
        }
    }

    public final void setSelectedIndex(int idx) {
        // Only stores the index; nothing else in this class changes with it.
        selectedId = idx;
    }

    /*
     * Draws and updates the diplomacy panel for one selected nation: a resource gift block with a
     * percentage slider and a send button, signed gold and resource tribute sliders, and a transient
     * flash message. setSelectedNation swaps the nation and its CountryState and clears scroll,
     * allocation, hover and row state before calling refresh, so the draw methods always read data for
     * the current selection. drawGiftSection reads diplomacyCancelButtonWidth as the gift percentage
     * and saveFileActionRowWidth as the index into RESOURCE_KEYS. drawTributeSlider reads
     * goldTributePercent or resourceTributePercent, where 0 is centred and ±100 puts the knob at an
     * edge. The draw methods compute previews on every call and change no panel fields.
     */

    public static final Color TEXT_COLOR = UiKit.TEXT;
    public static final Color MUTED_TEXT_COLOR = UiKit.TEXT_MUTED;
    public static final Color GOLD_COLOR = Color.valueOf("d4af37ff");
    public static final Color RESOURCE_COLOR = Color.valueOf("2d6a4fff");
    public static final Color CONFIRM_COLOR = Color.valueOf("1b8a4eff");
    public static final Color FIELD_COLOR = UiKit.themed("ebe0d1ff", "2d2b28ff");
    /**
     * Integer.MIN_VALUE marks "no position" for these hover and press fields;
     * setActionButtonsVisible(false) writes the sentinel back so no stale press survives hidden
     * buttons.
     */
    public int hoverX = Integer.MIN_VALUE;
    public int hoverY = Integer.MIN_VALUE;
    public int pressX = Integer.MIN_VALUE;
    public int pressY = Integer.MIN_VALUE;
    public int pressedButton = Integer.MIN_VALUE;
    /**
     * Compared with the incoming nation's id in setSelectedNation to decide whether resetFilter
     * runs; -1 matches no nation.
     */
    public int selectedNationId = -1;
    public String selectedNationTag = null;
    public float fadeProgress = -1.0F;
    public boolean needsLayout = false;
    public boolean showDetails = false;
    /**
     * Signed tribute percentages: positive values draw the bar right of centre (taking), negative
     * values draw it left (giving).
     */
    public int goldTributePercent = 0;
    public int resourceTributePercent = 0;
    public int government2 = 20;
    public int armyConscripts2 = 20;
    public int civilianTechAllocation = 0;
    public int infantryAllocation = 0;
    public final ArrayList<WarManager.War> diplomacyPanel = new ArrayList<>();
    public int selectedWarId = -1;
    public int diplomacyDivisionWidth = 0;
    public int listOffset = 0;
    /**
     * Used by drawGiftSection as the gift percentage of the available resource (default 25),
     * clamped to 0..100 only when drawing the slider.
     */
    public int diplomacyCancelButtonWidth = 25;
    /**
     * Read by drawGiftSection as the index of the gifted resource in RESOURCE_KEYS.
     */
    public int saveFileActionRowWidth = 0;
    public float diplomacyScrollOffset = 0.0F;
    public float hoverXBuffer = 0.0F;
    public Color hoverXActionRow = UiKit.BORDER;
    public final HoverListener diplomacyAllyButton;
    public final ReleaseListener diplomacyActionsTypeLabel;
    public final editor.Listeners.DragHandler champion;
    public final ListView contentList;
    public final Button relationsTabButton;
    public final Button tradeTabButton;
    public final Button warTabButton;
    public final Button tributeTabButton;
    public final Control decreaseButton;
    public final Control increaseButton;
    public final Button scrollUpButton;
    public final Button scrollDownButton;
    public final Button acceptButton;
    public final Button declineButton;

    // Gift block: resource selector, percentage slider, preview text and the send button.
    public final void drawGiftSection(SpriteBatch batch, int x, int width, int padding) {
        // Layout stacks top to bottom from the gift row: arrow row with summary, slider 12 scaled
        // px below, preview message, then the send button.
        int top = getGiftRowY();
        int innerWidth = width - padding * 2;
        int left = x + padding;
        int arrowWidth = UiKit.scale(36);
        int arrowHeight = UiKit.scale(36);
        int right = left + innerWidth;
        int nextX = right - arrowWidth;
        int mouseX = Budget.volatileCounterI;
        int mouseY = Budget.volatileCounterJ;
        // Hover tests are inclusive on every edge, so a pointer exactly on the border counts as
        // inside.
        boolean prevHovered = mouseX >= left && mouseX <= left + arrowWidth && mouseY >= top && mouseY <= top + arrowHeight;
        boolean nextHovered = mouseX >= nextX && mouseX <= nextX + arrowWidth && mouseY >= top && mouseY <= top + arrowHeight;
        Color buttonFill = UiKit.BUTTON_FILL;
        Color border = UiKit.BORDER;
        UiKit.drawPanel(batch, left, top, arrowWidth, arrowHeight, buttonFill, border, UiKit.scale(2));
        if (prevHovered) {
            // A 15% black overlay inset by 2 scaled px darkens the hovered arrow; the tint is
            // reset to opaque white so later draws are not darkened.
            batch.setColor(0.0F, 0.0F, 0.0F, 0.15F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiKit.scale(2) + left, UiKit.scale(2) + top, arrowWidth - UiKit.scale(4), arrowHeight - UiKit.scale(4));
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        int halfArrow = arrowWidth / 2;
        int centerY = arrowHeight / 2 + top;
        Color textColor = TEXT_COLOR;
        UiKit.drawTextCentered(left + halfArrow, centerY, textColor, batch, "<");
        UiKit.drawPanel(batch, nextX, top, arrowWidth, arrowHeight, buttonFill, border, UiKit.scale(2));
        if (nextHovered) {
            batch.setColor(0.0F, 0.0F, 0.0F, 0.15F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiKit.scale(2) + nextX, UiKit.scale(2) + top, arrowWidth - UiKit.scale(4), arrowHeight - UiKit.scale(4));
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        UiKit.drawTextCentered(nextX + halfArrow, centerY, textColor, batch, ">");
        long available = getSelectedResourceAmount();
        // Gift amount is the percentage of the available stock, truncated toward zero: 25% of 1000
        // gives 250, while 25% of 3 gives 0.75 and so 0, which blocks sending.
        long giftAmount = (long) (diplomacyCancelButtonWidth / 100.0 * available);
        int resourceIndex = saveFileActionRowWidth;
        String resourceName;
        // Both bounds are checked so a negative or too large index shows "?" instead of throwing.
        if (resourceIndex >= 0) {
            String[] keys = RESOURCE_KEYS;
            if (resourceIndex < keys.length) {
                resourceName = LanguageManager.translate(keys[resourceIndex]);
            } else {
                resourceName = "?";
            }
        } else {
            resourceName = "?";
        }
        // Builds the summary as "Name: available (p%)" and appends " = amount" only when the
        // percentage is above zero, e.g. "Iron: 1000 (25% = 250)".
        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(resourceName, ": ").append(UiKit.formatNumber(available))
                .append(" (");
        String percentText = Strings.appendInt(diplomacyCancelButtonWidth, "%", builder);
        String summary = com.esotericsoftware.kryonet.a_2.h(diplomacyCancelButtonWidth > 0
                ? Builders.appendLong(giftAmount, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(percentText, " = ")) : percentText, ")");
        int labelX = UiKit.scale(8) + (left + arrowWidth);
        int labelWidth = nextX - labelX - UiKit.scale(8);
        UiKit.drawPanel(batch, labelX, top, labelWidth, arrowHeight, FIELD_COLOR, border, UiKit.scale(1));
        // The summary and the slider label draw at 0.8 scale; the scale is set back to 1.0
        // afterwards because the font is shared through UiKit.
        UiKit.font.getData().setScale(0.8F, 0.8F);
        UiKit.drawTextCentered(labelWidth / 2 + labelX, centerY, textColor, batch, summary);
        UiKit.font.getData().setScale(1.0F, 1.0F);
        int sliderY = UiKit.scale(12) + (top + arrowHeight);
        int sliderHeight = UiKit.scale(16);
        UiKit.font.getData().setScale(0.8F, 0.8F);
        StringBuilder percentBuilder = new StringBuilder();
        String percentLabel = Strings.appendInt(diplomacyCancelButtonWidth, "%", percentBuilder);
        GlyphLayout layout = UiKit.glyphLayout;
        layout.setText(UiKit.font, percentLabel);
        // The track starts after the measured percent label plus 8 scaled px, so its width shrinks
        // as the label grows from "5%" to "100%".
        int percentWidth = (int) layout.width;
        int percentSpace = UiKit.scale(8) + percentWidth;
        UiKit.drawText(left, sliderHeight / 2 + sliderY - UiKit.scale(2), textColor, batch, percentLabel);
        int trackX = UiKit.scale(4) + (left + percentSpace);
        int trackWidth = innerWidth - percentSpace - UiKit.scale(8);
        int percent = diplomacyCancelButtonWidth;
        UiKit.drawPanel(batch, trackX, sliderY, trackWidth, sliderHeight, UiKit.TRACK, border, UiKit.scale(1));
        float trackWidthF = trackWidth;
        // Fill width is the clamped percentage of the track: 25% of a 300 px track fills 75 px;
        // the fill is skipped at 0 and inset by 1 scaled px on each side.
        int fillWidth = (int) (Math.max(0, Math.min(100, percent)) / 100.0F * trackWidthF);
        if (fillWidth > 0) {
            batch.setColor(CONFIRM_COLOR);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiKit.scale(1) + trackX, UiKit.scale(1) + sliderY, fillWidth - UiKit.scale(2), sliderHeight - UiKit.scale(2));
            batch.setColor(Color.WHITE);
        }
        int knobWidth = UiKit.scale(10);
        int knobHeight = UiKit.scale(20);
        // The knob is centred horizontally on the fill end and vertically on the track: a 20 px
        // knob over a 16 px track starts 2 px above it (before scaling).
        UiKit.drawPanel(batch, trackX + (int) (Math.max(0, Math.min(100, percent)) / 100.0F * trackWidthF) - knobWidth / 2, sliderY - (knobHeight - sliderHeight) / 2, knobWidth,
                knobHeight, UiKit.KNOB, border, UiKit.scale(1));
        UiKit.font.getData().setScale(1.0F, 1.0F);
        int messageY = UiKit.scale(10) + (sliderY + sliderHeight);
        int lineHeight = getSmallLineHeight();
        int messageSpace = UiKit.scale(8) + lineHeight;
        Color mutedColor = MUTED_TEXT_COLOR;
        GameState state = GameState.getInstance();
        CountryState player = state.playerCountry;
        CountryState target;
        int relationGain;
        int influenceGain;
        long cost;
        String message;
        int giftCooldownRemaining;
        // Costs and gains are computed only when both the player and the selected country exist;
        // setSelectedNation sets selectedNation and selectedCountry together, so
        // selectedNation.tag is read here alongside selectedCountry.
        if (player != null && (target = this.selectedCountry) != null) {
            cost = DiplomacyMath.giftCost(player, target);
            giftCooldownRemaining = player.giftCooldownRemaining(selectedNation.tag, state.day);
            long value = DiplomacyMath.giftValue(getSelectedResourceKey(), giftAmount, ResourceMarket.getInstance());
            int influence = this.selectedCountry.getInfluence(player.getName());
            relationGain = DiplomacyMath.relationGain(value, this.selectedCountry);
            influenceGain = DiplomacyMath.influenceGain(influence, value, this.selectedCountry);
            // Message priority: cooldown first, then a diplomacy point shortage, then a zero
            // amount (no message), then the preview when any gain is positive, otherwise a "too
            // small" warning.
            if (giftCooldownRemaining > 0) {
                message = LanguageManager.format("dip_gift_cooldown", String.valueOf(giftCooldownRemaining));
                textColor = UiKit.WARNING;
            } else if (player.getDiplomacyPoints() < cost) {
                message = LanguageManager.format("dip_gift_need_dp", UiKit.formatNumber(cost));
                textColor = UiKit.ERROR;
            } else if (giftAmount <= 0L) {
                textColor = mutedColor;
                message = "";
            } else if (relationGain > 0 || influenceGain > 0) {
                message = LanguageManager.format("dip_gift_preview", String.valueOf(relationGain), String.valueOf(influenceGain),
                        UiKit.formatNumber(cost));
            } else {
                message = LanguageManager.translate("dip_gift_too_small");
                textColor = UiKit.WARNING;
            }
        } else {
            // With no player or target every gain and cost is zero, so the last clause of canSend
            // stays false and the button draws disabled.
            textColor = mutedColor;
            influenceGain = 0;
            relationGain = 0;
            giftCooldownRemaining = 0;
            message = "";
            cost = 0L;
        }
        if (!message.isEmpty()) {
            UiKit.drawTextBlock(left, messageY, textColor, batch, UiKit.wrapText(UiKit.smallFont, message, innerWidth));
        }
        int buttonRowY = messageY + messageSpace;
        int buttonY = UiKit.scale(6) + buttonRowY;
        int buttonHeight = UiKit.scale(44);
        // canSend repeats every check behind the message so the button is enabled only when no
        // warning or error would be shown and the amount is positive.
        boolean canSend = diplomacyCancelButtonWidth > 0 && giftAmount > 0L && selectedNation != null && giftCooldownRemaining == 0 && player != null
                && player.getDiplomacyPoints() >= cost && (relationGain > 0 || influenceGain > 0);
        Color buttonColor = canSend ? CONFIRM_COLOR : DISABLED_BUTTON_COLOR;
        Color labelColor = canSend ? Color.WHITE : mutedColor;
        // Hover highlight is applied only to an enabled button, so a disabled button never reacts
        // to the pointer.
        boolean sendHovered = canSend && (mouseX >= left && mouseX <= right && (mouseY >= buttonY && mouseY <= buttonY + buttonHeight));
        UiKit.drawPanel(batch, left, buttonY, innerWidth, buttonHeight, buttonColor, border, UiKit.scale(2));
        if (sendHovered) {
            batch.setColor(0.0F, 0.0F, 0.0F, 0.15F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiKit.scale(4) + left, UiKit.scale(4) + buttonY, innerWidth - UiKit.scale(8), buttonHeight - UiKit.scale(8));
            // The highlight brightens each channel by 1.4 capped at 1.0 (0.5 becomes 0.7, 0.8
            // becomes 1.0) and draws it as a 2 px line near the button's bottom edge.
            Color highlight = new Color(Math.min(buttonColor.r * 1.4F, 1.0F), Math.min(buttonColor.g * 1.4F, 1.0F),
                    Math.min(buttonColor.b * 1.4F, 1.0F), 1.0F);
            batch.setColor(highlight.r, highlight.g, highlight.b, 1.0F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiKit.scale(4) + left, buttonY + buttonHeight - UiKit.scale(3), innerWidth - UiKit.scale(8), UiKit.scale(2));
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        String sendLabel = LanguageManager.translate("dip_send_gift");
        UiKit.drawTextCentered(innerWidth / 2 + left, buttonHeight / 2 + buttonY, labelColor, batch, sendLabel);
    }

    /** setSelectedNation under the names the map screen's links call it by. */
    public final void setNation(NationInfo nation) {
        setSelectedNation(nation);
    }

    public final void selectNation(NationInfo nation) {
        setSelectedNation(nation);
    }

    public final void setSelectedNation(NationInfo nation) {
        diplomacyScrollOffset = scrollOffset; scrollOffset = 0.0F;
        // The old offset is kept before the fields are zeroed so adjustScroll receives it, and the
        // call runs only when there was a non-zero offset.
        float scroll = diplomacyScrollOffset;
        diplomacyScrollOffset = 0.0F;
        scrollVelocity = 0.0F;
        if (scroll != 0.0F) this.adjustScroll(0, (int) scroll);
        CountryStatsPanel panel = gameScreen;
        if (panel != null) panel.setVisible(false);
        // Row bounds and allocation values belong to the previous nation, so they are cleared
        // before the new one is stored.
        rowBounds.clear();
        infantryAllocation = 0;
        diplomacyDivisionWidth = 0;
        civilianTechAllocation = 0;
        this.selectedNation = nation;
        // The filter is reset when the selection is cleared (passing -1) or the id changes;
        // reselecting the same nation keeps it.
        if (nation == null || selectedNationId != nation.id) resetFilter(nation != null ? nation.id : -1);
        if (nation != null) {
            // The country is looked up by the nation's name in GameState's countries.
            this.selectedCountry = GameState.getInstance().countries.get(nation.name);
            String previousTag = this.selectedNationTag;
            // Hover state is reset only when a previous tag existed and differs from the new one;
            // clearing the selection always resets it.
            if (previousTag != null && !nation.tag.equals(previousTag)) resetHover();
        } else {
            this.selectedCountry = null;
            resetHover();
        }
        // The refresh and the action buttons read the target as selected and country, and the
        // viewer (the player's nation) as selectedId; the own-country layout as playerId.
        this.selected = nation;
        this.country = GameState.getInstance().selectedCountry = this.selectedCountry;
        CountryState viewer = GameState.getInstance().playerCountry;
        setSelectedIndex(viewer != null ? viewer.id : -1);
        this.playerId = selectedId;

        // refresh runs before the flash message is cleared, so any message set during refresh is
        // also removed.
        this.refresh();
        hoverKey = null;
        hoverXBuffer = 0.0F;
    }

    public final void setActionButtonsVisible(boolean visible) {
        // Each button is null-checked before its visibility is set.
        Control decrease = decreaseButton;
        if (decrease != null) decrease.visible = visible;
        Control increase = increaseButton;
        if (increase != null) increase.visible = visible;
        Control confirm = confirmButton;
        if (confirm != null) confirm.visible = visible;
        if (!visible) {
            hoverX = Integer.MIN_VALUE;
            hoverY = Integer.MIN_VALUE;
            pressX = Integer.MIN_VALUE;
            pressY = Integer.MIN_VALUE;
            pressedButton = Integer.MIN_VALUE;
        }
    }

    @Override
    public final int getPanelWidth() {
        // In compact mode the width is capped at 200 scaled px; a smaller panelWidth passes
        // through unchanged.
        return compact ? Math.min(UiKit.scale(200), panelWidth) : panelWidth;
    }

    /**
     * Returns y plus a fixed block height, so callers can stack the gold and resource sliders
     * whether or not a note is drawn.
     */
    public final int drawTributeSlider(SpriteBatch batch, int x, int y, int width, boolean gold, CountryState player) {
        int percent = gold ? goldTributePercent : resourceTributePercent;
        String percentText = Texts.join(percent, "%");
        int percentWidth = UiKit.textWidth(UiKit.font, percentText);
        String label = LanguageManager.translate(gold ? "dip_tribute_gold_label" : "dip_tribute_res_label");
        // The label is ellipsized to the width left after the right-aligned percent text and a 10
        // scaled px gap.
        String fittedLabel = ellipsize(width - percentWidth - UiKit.scale(10), label, false);
        Color textColor = TEXT_COLOR;
        UiKit.drawText(x, y, textColor, batch, fittedLabel);
        UiKit.drawValue(x + width - percentWidth, y, textColor, batch, percentText);
        int labelBottom = getLineHeight() + y;
        int barY = UiKit.scale(4) + labelBottom;
        int barHeight = UiKit.scale(14);
        Color barColor = gold ? GOLD_COLOR : RESOURCE_COLOR;
        Color trackColor = UiKit.TRACK;
        Color border = UiKit.BORDER;
        UiKit.drawPanel(batch, x, barY, width, barHeight, trackColor, border, UiKit.scale(1));
        int center = width / 2;
        float widthF = width;
        // The bar spans -100..100 over the full width, so a fill covers |percent|/200 of it: 50%
        // on a 200 px bar fills 50 px right of the 100 px centre, and the knob sits at 150 px.
        int fillWidth = (int) (Math.abs(percent) / 200.0F * widthF);
        batch.setColor(barColor);
        // The bar grows right from the centre for positive values and left for negative ones.
        if (percent > 0) {
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x + center, UiKit.scale(1) + barY, fillWidth - UiKit.scale(1), barHeight - UiKit.scale(2));
        } else if (percent < 0) {
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, center + x - fillWidth, UiKit.scale(1) + barY, fillWidth - UiKit.scale(1), barHeight - UiKit.scale(2));
        }
        batch.setColor(Color.WHITE);
        int knobWidth = UiKit.scale(10);
        int knobHeight = UiKit.scale(16);
        UiKit.drawPanel(batch, (int) ((percent + 100) / 200.0F * widthF) + x - knobWidth / 2, barY - (knobHeight - barHeight) / 2, knobWidth, knobHeight, UiKit.KNOB, border,
                UiKit.scale(1));
        Color noteColor = MUTED_TEXT_COLOR;
        String note = "";
        CountryState target;
        if (gold && (target = this.selectedCountry) != null) {
            // Integration level is clamped to 0..4 and adds 5% per level, giving a multiplier from
            // 1.0 to 1.2.
            float integrationBonus = Math.min(4, Math.max(0, target.getIntegrationLevel())) * 0.05F + 1.0F;
            if (percent > 0) {
                // Positive gold tribute previews the target's non-negative income times the
                // percentage and the bonus, rounded up: 50% of 1000 at level 4 gives 600.
                note = LanguageManager.format("dip_tribute_flow",
                        UiKit.formatNumber((long) Math.ceil(percent / 100.0F * Math.max(0L, this.selectedCountry.getDynamicGoldIncomePerSec()) * integrationBonus)));
                noteColor = UiKit.GAIN;
            } else if (percent < 0) {
                // Negative gold tribute previews a subsidy from the player's own non-negative
                // income with no integration bonus, rounded up.
                note = LanguageManager.format("dip_tribute_subsidy",
                        UiKit.formatNumber((long) Math.ceil(-percent / 100.0F * Math.max(0L, player.getDynamicGoldIncomePerSec()))));
                noteColor = UiKit.LOSS;
            }
        } else if (!gold) {
            // Resource tribute shows only a sign-based note with no computed amount.
            if (percent > 0) {
                note = LanguageManager.translate("dip_tribute_res_take");
                noteColor = UiKit.GAIN;
            } else if (percent < 0) {
                note = LanguageManager.translate("dip_tribute_res_give");
                noteColor = UiKit.LOSS;
            }
        }
        if (!note.isEmpty()) {
            String wrapped = UiKit.wrapText(UiKit.smallFont, note, widthF);
            // The note starts 18 scaled px below the bar top, 4 px under the bar's 14 px height.
            int noteY = UiKit.scale(14) + barY;
            UiKit.drawTextBlock(x, UiKit.scale(4) + noteY, noteColor, batch, wrapped);
        }
        return getTributeBlockHeight() + y;
    }

    /**
     * Stores the message text, the value 2.0 and the colour in the hover fields, replacing any
     * earlier flash; setSelectedNation clears the text and the 2.0 value.
     */
    public final void flashMessage(String message, Color color) {
        hoverKey = message;
        hoverXBuffer = 2.0F;
        this.hoverXActionRow = color;
    }

    /*
     * Draws the domination section of a diplomacy panel for the viewed country and manages one
     * indicator button. The section has an autonomy track split into three tiers with labels and a
     * description, tribute rows with a trend line, a vassal integration bar and the decree cost.
     * Drawing places rows at the fields cachedHeight, tributeRowY, cachedLayoutY and decreeCostY,
     * which must be set before drawing, and it draws nothing while cachedHeight still holds
     * Integer.MIN_VALUE. Hovering a region writes its tooltip text into caption. refreshIndicator
     * either follows the MapScreen clipboard model's version or, for a few calls after a restart,
     * polls the formable candidates of the player country.
     */
   public static final Color COLOR_BLUE = UiDraw.pickColor("3359a6ff", "598cf2ff");
   public static final Color COLOR_BRONZE = UiDraw.pickColor("8c661aff", "d9a633ff");
   /**
    * Percent positions of the tier boundaries on the autonomy track, giving three segments: 0–20,
    * 20–45 and 45–100.
    */
   public static final float[] DOMINATION_TRACK_BREAKPOINTS = new float[]{0.0F, 20.0F, 45.0F, 100.0F};
   public boolean isOpen;
   public app.editor.MapScreen.ClickListener onClick;
   /**
    * Integer.MIN_VALUE means "layout not computed yet". Of these fields, drawTierPanel only checks
    * cachedHeight, so all of them must be set together.
    */
   public int layoutTopY = Integer.MIN_VALUE;
   public int tributeRowY = Integer.MIN_VALUE;
   public int decreeCostY = Integer.MIN_VALUE;
   /**
    * Nothing fills or reads it: wrapText leaves the wrapped description lines in buttonLabels, and
    * drawTierPanel reads the first linesUsed entries there.
    */
   public final String[] labels = new String[2];
   public int year = 1;
   public int partnerSelectedIndex = -1;
   public String tip = null;
   public float flashTimer = -1.0F;
   public boolean closeAfterDeploy = false;
   public int point = 20;
   public int mainTab = 0;
   public final ArrayList<int[]> rowRects = new ArrayList<>();
   public int nSwap = 0;
   public int playerColorIndex = 0;
   public int panelDepth = 0;
   public int forgiveButtonY = 0;
   public final SmoothPoint propTypeAnim = new SmoothPoint();
   public int slotHeight = 0;
   public int currentY = 0;
   public int forgiveButtonCenterY = 0;
   public int depositScrollOffset = 0;
   public int forgiveness = 0;
   public int forgiveButtonX = 0;
   public int lastYear = 0;
   public int forgiveButtonW = 0;
   public String collapseTip = null;
   public final app.editor.MapScreen.NextListener nextListener;
   public final Button cropCover;
   public final TextButton posToNationButton;
   public final TextButton rowButton;

   // Draws the autonomy tier track, the tribute trend and the vassal integration bar.
   public final void drawTierPanel(SpriteBatch batch, int x, int y, int width, int height, int padding, int minY) {
      // Skips all drawing until layout has set cachedHeight and a country is selected.
      if (this.cachedHeight != Integer.MIN_VALUE && this.country != null) {
         CountryState player = GameState.get().playerCountry;
         if (player == null) {
            return;
         }
         int left = x + padding;
         int trackW = width - padding * 2;
         // Maps the screen pointer into virtual UI units; with a 1920-wide screen and a
         // virtualWidth of 960 the scale is 2, so pointer x 400 becomes 200.
         float scaleX = (float)AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
         float scaleY = (float)AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
         int mouseX = (int)(AppSupport.inputHandler.getX() / scaleX);
         int mouseY = (int)(AppSupport.inputHandler.getY() / scaleY);
         // -1 when the pointer is outside the visible part of the panel
         int hoverY = mouseY < minY || mouseY > y + height ? -1 : mouseY;
         int sectionTop = this.cachedHeight;
         float value = WarBalance.getAutonomy(this.country);
         int tier = WarBalance.getAutonomyTier(value);
         BitmapFont primaryFont = UiDraw.font;
         String tierLabelRaw = LanguageManager.format("dip_tier_autonomy", Math.round(value));
         float trackWF = trackW;
         String tierLabelFitted = UiDraw.ellipsize(primaryFont, tierLabelRaw, trackWF, "…");
         UiDraw.drawHeading(left, sectionTop, ACTIVE_COLOR, batch, tierLabelFitted);
         int trackTop = getTitleLineHeight() + sectionTop;
         int trackY = UiDraw.px(8) + trackTop;
         int trackH = UiDraw.px(10);
         UiDraw.fillRect(batch, left, trackY, trackW, trackH, UiDraw.trackColor);

         for (int i = 0; i < 3; ++i) {
            // Turns the breakpoint percentages into pixels. With trackW 200 and left 10, segment 1
            // runs from round(20*200/100)+10 = 50 to round(45*200/100)+10 = 100.
            int segStart = Math.round(DOMINATION_TRACK_BREAKPOINTS[i] * trackWF / 100.0F) + left;
            int segEnd = Math.round(DOMINATION_TRACK_BREAKPOINTS[i + 1] * trackWF / 100.0F) + left;
            Color tierColor = getStateColor(i);
            // Passes the tier colour with alpha 1 for the active tier and 0.22 for the others, so
            // only the current tier stands out.
            batch.setColor(tierColor.r, tierColor.g, tierColor.b, i == tier ? 1.0F : 0.22F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, segStart, trackY, segEnd - segStart, trackH);
         }

         // Tick marks sit only at the two inner breakpoints, 2 px wide and centred on the
         // boundary.
         for (int i = 1; i < 3; ++i) {
            UiDraw.fillRect(batch, Math.round(DOMINATION_TRACK_BREAKPOINTS[i] * trackWF / 100.0F) + left - UiDraw.px(1), trackY, UiDraw.px(2), trackH, UiDraw.tickColor);
         }

         batch.setColor(Color.WHITE);
         UiDraw.drawFrame(left, trackY, trackW, trackH, UiDraw.px(1), ACTIVE_COLOR, batch);
         // Clamps the value to 0–100 before mapping, then keeps the marker inside the frame. With
         // left 10 and trackW 200, a value of 100 gives valueX 210, which is pulled back to 210 -
         // px(2).
         int valueX = Math.round(Math.max(0.0F, Math.min(100.0F, value)) * trackWF / 100.0F) + left;
         int minMarkerX = UiDraw.px(1) + left;
         int right = left + trackW;
         int markerX = Math.max(minMarkerX, Math.min(right - UiDraw.px(2), valueX));
         UiDraw.fillRect(batch, markerX - UiDraw.px(1), trackY - UiDraw.px(1), UiDraw.px(2), UiDraw.px(2) + trackH, ACTIVE_COLOR);
         UiDraw.drawMarker(markerX, trackY - UiDraw.scaledPx(3.0F), UiDraw.scaledPx(3.5F), 0.0F, ACTIVE_COLOR, batch);
         int labelTop = UiDraw.px(5) + (trackY + trackH);
         if (UiDraw.font != null) {
            int labelPad = UiDraw.px(8);
            int breakPuppetPx = Math.round(trackWF * DOMINATION_TRACK_BREAKPOINTS[1] / 100.0F) + left;
            int breakVassalPx = Math.round(trackWF * DOMINATION_TRACK_BREAKPOINTS[2] / 100.0F) + left;
            String lblPuppet = LanguageManager.get("dip_tier_puppet");
            String lblVassal = LanguageManager.get("dip_tier_vassal");
            String lblDominion = LanguageManager.get("dip_tier_dominion");
            // Each label width is measured with a flag telling whether that tier is the active
            // one.
            int wPuppet = measureText(lblPuppet, tier == 0);
            int wVassal = measureText(lblVassal, tier == 1);
            int wDominion = measureText(lblDominion, tier == 2);
            // Center labels in their segments, keeping them clear of the active label
            int xVassalBtn = Math.max((breakVassalPx - breakPuppetPx - wVassal) / 2 + breakPuppetPx, tier == 0 ? left + wPuppet + labelPad : left);
            // Centres the dominion label in its segment and pushes it past the vassal label when
            // tier is 0 or 1. The outer min then keeps it from running past the right edge.
            int xDominionBtn = Math.min(Math.max((right - breakVassalPx - wDominion) / 2 + breakVassalPx, tier <= 1 ? xVassalBtn + wVassal + labelPad : left), right - wDominion);
            if (tier == 2) {
               // When dominion is active, it keeps its full position and the vassal label is moved
               // left instead, leaving labelPad between them.
               xVassalBtn = Math.min(xVassalBtn, xDominionBtn - labelPad - wVassal);
            }

            // The active label always gets its full measured width. An inactive label is limited
            // to the space before the next label, so fitting can shorten it.
            drawFittedText(0, tier, left, tier == 0 ? wPuppet : xVassalBtn - labelPad - left, labelTop, batch, lblPuppet);
            drawFittedText(1, tier, xVassalBtn, tier == 1 ? wVassal : Math.min(wVassal, xDominionBtn - labelPad - xVassalBtn), labelTop, batch, lblVassal);
            drawFittedText(2, tier, xDominionBtn, tier == 2 ? wDominion : right - xDominionBtn, labelTop, batch, lblDominion);
         }

         // Recomputes the same tier as above to choose the description text key.
         int triggeredTier = WarBalance.getAutonomyTier(WarBalance.getAutonomy(this.country));
         int linesUsed = this.wrapText(trackW, LanguageManager.get(triggeredTier != 0 ? (triggeredTier != 1 ? "dip_tier_dominion_desc" : "dip_tier_vassal_desc") : "dip_tier_puppet_desc"));
         int descYStart = getTitleLineHeight() + labelTop;
         descYStart = UiDraw.px(6) + descYStart;

         for (int i = 0; i < linesUsed; ++i) {
            String line = this.buttonLabels[i];
            UiDraw.drawText(left, getTitleLineHeight() * i + descYStart, ACTIVE_COLOR, batch, line);
         }

         // Builds the tier tooltip only while the pointer is inside the track width and within the
         // section's measured height.
         if (mouseX >= left && mouseX <= right && hoverY >= sectionTop && hoverY < this.measureTierHeight() + sectionTop) {
            StringBuilder tooltip = new StringBuilder(TooltipHelpers.iconTag(ImageAssets.linkIcon));
            tooltip.append(LanguageManager.get("tt_dip_autonomy"));

            for (int i = 0; i < 3; ++i) {
               int tierLow = Math.round(DOMINATION_TRACK_BREAKPOINTS[i]);
               // Tooltip ranges are inclusive integers. Tier 1 shows 20-44, and the last tier's
               // upper bound is fixed at 100.
               int tierHigh = i == 2 ? 100 : Math.round(DOMINATION_TRACK_BREAKPOINTS[i + 1]) - 1;
               tooltip.append("\n[H]");
               String prefix;
               if (i == tier) {
                  int tickImg = ImageAssets.checkIcon;
                  prefix = TooltipHelpers.coloredIconTag(getStateColor(i), tickImg);
               } else {
                  // Inactive tiers get the fixed "[I:-1] " tag instead of the coloured check icon.
                  prefix = "[I:-1] ";
               }

               tooltip.append(prefix);
               if (i == tier) {
                  tooltip.append(UiDraw.colorTag(getStateColor(i)));
               }

               String tierName = LanguageManager.get(i == 0 ? "dip_tier_puppet" : (i == 1 ? "dip_tier_vassal" : "dip_tier_dominion"));
               tooltip.append(tierName);
               tooltip.append(" (").append(tierLow).append('-').append(tierHigh).append(')');
               if (i == tier) {
                  // Closes the colour tag opened above, so only the active tier's name and range
                  // are coloured.
                  tooltip.append("[]");
               }

               tooltip.append("\n[S][I:-1] ").append(LanguageManager.get(i == 0 ? "dip_tier_puppet_desc" : (i == 1 ? "dip_tier_vassal_desc" : "dip_tier_dominion_desc")));
            }

            this.caption = tooltip.toString();
         }

         drawDivider(batch, left, this.measureTierHeight() + this.cachedHeight, trackW);
         // Draws tribute rows twice in a chain. The call with true starts at tributeRowY, its
         // returned y is where the call with false starts, and that call's returned y places the
         // trend line.
         int tributeY = this.drawTributePanel(batch, left, this.drawTributePanel(batch, left, this.tributeRowY, trackW, true, player), trackW, false, player);
         String tribLineRaw = LanguageManager.get(this.getTributeTrendKey());
         // Capitalise the first letter of the trend text
         String tribLineFitted = fitText(trackW, tribLineRaw != null && !tribLineRaw.isEmpty() && Character.isLowerCase(tribLineRaw.charAt(0))
                 ? Character.toUpperCase(tribLineRaw.charAt(0)) + tribLineRaw.substring(1) : tribLineRaw, true);
         String tribLine = this.getTributeTrendKey();
         // A rising trend is shown in the warning colour, a falling one in the good colour, and
         // any other key in the neutral colour.
         Color tribCol = "dip_tribute_ld_up".equals(tribLine) ? UiDraw.warningColor : ("dip_tribute_ld_down".equals(tribLine) ? UiDraw.goodColor : neutralColor);
         UiDraw.drawText(left, tributeY, tribCol, batch, tribLineFitted);
         int vassalSepY = this.tributeRowY;
         int cardsH = getCardHeight() * 2;
         // The divider sits below the two stacked cards and a title line, measured from
         // tributeRowY.
         drawDivider(batch, left, MathUtil.offsetY(4, getTitleLineHeight() + cardsH, vassalSepY), trackW);
         int vassalTop = this.cachedLayoutY;
         float vp = this.getIntegrationProgressWith(player);
         int vTier = WarBalance.getIntegrationTier(vp);
         // Integration at 100 or more counts as merged, which switches the bar from blue to
         // bronze.
         boolean vMerged = vp >= 100.0F;
         UiDraw.drawHeading(left, vassalTop, ACTIVE_COLOR, batch, UiDraw.ellipsize(UiDraw.font, LanguageManager.format("dip_vassal_integration", Math.round(vp), vTier), trackWF, "…"));
         int barH = UiDraw.px(10);
         int barY = UiDraw.px(8) + (getTitleLineHeight() + vassalTop);
         Color barCol = vMerged ? COLOR_BRONZE : COLOR_BLUE;
         UiDraw.fillRect(batch, left, barY, trackW, barH, UiDraw.trackColor);
         // Fill width in pixels after clamping to 0–100. For example vp 37.5 with trackW 200 gives
         // 75; a zero-width fill is skipped.
         int vp100 = Math.round(Math.max(0.0F, Math.min(100.0F, vp)) * trackWF / 100.0F);
         if (vp100 > 0) {
            UiDraw.fillRect(batch, left, barY, vp100, barH, barCol);
         }

         // Draws quarter marks at 25, 50 and 75 percent of the bar.
         for (int i = 1; i < 4; ++i) {
            UiDraw.fillRect(batch, Math.round(trackW * i * 25.0F / 100.0F) + left, barY, UiDraw.px(1), barH, ACTIVE_COLOR);
         }

         UiDraw.drawFrame(left, barY, trackW, barH, UiDraw.px(1), ACTIVE_COLOR, batch);
         if (mouseX >= left && mouseX <= right && hoverY >= vassalTop && hoverY < barY + barH) {
            this.caption = LanguageManager.get("tt_dip_vassal_integration");
         }

         long treatyCost = WarBalance.getDecreeCost(player);
         String costText = fitText(trackW, LanguageManager.format("dip_vassal_decree_cost", UiDraw.formatNumber(treatyCost)), true);
         // Turns the cost text to the warning colour when the player's diplomacy points are below
         // the decree cost.
         Color costCol = player.diplomacyPoints < treatyCost ? UiDraw.warningColor : neutralColor;
         UiDraw.drawText(left, this.decreeCostY, costCol, batch, costText);
      }
   }

   public final void refreshIndicator(boolean restart) {
      if (this.formablesButton == null) {
         return;
      }

      NationInfo forced = this.selectedNation;
      // Hides the indicator and ends any polling when no nation is selected or the selected
      // nation's id does not match selectedId.
      if (forced == null || this.selectedId == -1 || forced.id != this.selectedId) {
         this.formablesButton.visible = false;
         this.cooldownFrames = 0;
         return;
      }

      MapScreen me = MapScreen.instance;
      if (restart) {
         // A restart opens a polling window of four calls.
         this.cooldownFrames = 4;
      }

      // Outside the polling window the indicator follows the clipboard model, updated only when
      // its version changes, so the same version never resets visibility twice.
      if (this.cooldownFrames <= 0 && me != null) {
         FormableTracker gs = me.clipboardModel;
         int ver = gs.version;
         if (ver != this.lastClick) {
            this.lastClick = ver;
            this.formablesButton.visible = gs.showIndicator;
         }

         return;
      }

      // During the window each call uses up one step and shows the indicator only if the player
      // country has formable candidates.
      this.cooldownFrames--;
      CountryState current = GameState.instance != null ? GameState.instance.playerCountry : null;
      boolean shouldShow = false;
      if (current != null) {
         shouldShow = !FormableManager.getInstance().getCandidates(current).isEmpty();
      }

      this.formablesButton.visible = shouldShow;
      // Polling ends early once the indicator is shown, or when the count reaches zero. It then
      // records the current version so that only later version changes override the result. For
      // example, after a restart with no candidates, the calls run with 3, 2, 1 and 0 left, and
      // the last of them stops polling.
      if (shouldShow || this.cooldownFrames <= 0) {
         this.cooldownFrames = 0;
         this.lastClick = me != null ? me.clipboardModel.version : -1;
      }
   }

    /*
     * Draws the living-standard card for one selected country into a batch and, as a side effect,
     * records hover tooltips and the map button's bounds in public fields. renderCard lays the card
     * out from top to bottom by advancing a running y. First comes a title row with the show-on-map
     * button, then a summary line with the level name and a strike, risk or rank badge. Below that are
     * a meter with a threshold marker and an optional target frame, and finally a two-column happiness
     * and consumer-goods row. After each section it tests the mouse against that section's rectangle
     * and builds a tagged tooltip string; later matches overwrite earlier ones, so the last region
     * tested wins.
     */

    /**
     * All state is public and mutable; results of a render, such as the button rectangle and the
     * tooltip, stay in fields after renderCard returns.
     */

    /** Цвета карточки: {@link UiDraw#highlightColor} — активный текст, {@link UiDraw#mutedColor} — неактивный, {@link UiDraw#thinBorderColor} — рамка кнопки. */
    public static final Color ACTIVE_COLOR = UiDraw.highlightColor;
    public static final Color BORDER_COLOR = UiDraw.thinBorderColor;

    public CountryState country;
    /**
     * These planned tax, conscription and social-security percentages go into projectHappiness01
     * on every render. The projected value only appears when one of the first three action flags
     * is set and the projection differs from the current happiness by at least one point.
     */
    public int distributeTax = 50;
    public int distributeConscription = 0;
    public int distributeSocial = 20;

    public int boxWidth = 0;

    public final PanelWidgets.Toggle toggle;
    public final PanelWidgets.Selector selector;
    public final PanelButton firstButton;
    public final PanelButton secondButton;
    public final PanelButton thirdButton;
    public final PanelButton fourthButton;

    // ── Публичный интерфейс ────────────────────────────────────────────────

    public final int renderCard(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int viewX, int y, int paperW,
                                ru.nortarex.david.cgs.game.CountryState selectedCountry,
                                int mx, int my) {

        int screenW = paperW;
        int paperX  = viewX;

        // The returned bottom edge comes from this measured height, not from the running y
        // advanced while drawing, so measureHeight has to match the layout below or the next card
        // will overlap or leave a gap.
        int ph  = measureHeight();

        float ls = selectedCountry.livingStandard;
        // The bucket drives both the card colour and the translated level key shown in the summary
        // line.
        int bucket    = LivingStandardLevels.bucketOf(ls);
        boolean sc    = selectedCountry.isOnStrike();
        Color bucketColor = relationColor(bucket, sc);

        // This horizontal test is used only by the meter tooltip; the other hover regions check
        // their own x ranges.
        boolean inC = mx >= paperX && mx <= paperX + screenW;
        // Позиция страны в мировом рейтинге
        Ranking st = GameState.instance().livingStandardRanking();
        // A country counts as ranked only when it is listed and its rank is positive; this flag
        // picks the rank badge and enables the ranking tooltip.
        boolean hasRank = st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0;

        // ── Заголовок ──────────────────────────────────────────────────────────
        int by = y + UiDraw.scale(6);
        int bh = getCellHeight();

        // Кнопка «показать страну на карте»
        String mapLabel = ru.nortarex.david.cgs.game.LanguageManager.translate("ls_show_on_map");
        // If buttonFont is null, the width stays at scale(0), so the button collapses and the
        // title zone gets the whole paper width.
        int bmw = UiDraw.scale(0);
        if (UiDraw.buttonFont != null) {
            UiDraw.layout.setText(UiDraw.buttonFont, mapLabel);
            // The button is as wide as its label plus scaled padding; for example, a 84 px label
            // at scale 1 gives bmw 100.
            bmw = (int) UiDraw.layout.width + UiDraw.scale(16);
        }
        // Правый край кнопки = правому краю рабочей зоны, ширина — от текста + паддинг
        int bx2 = paperX + screenW - bmw;
        // The button hugs the right edge: with paperX 20, screenW 400 and bmw 100 it spans x 320
        // to 420 and is drawn at the header's y.
        buttonX = bx2; buttonY = by; buttonWidth = bmw; buttonHeight = bh;
        // Заголовок — в зоне левее кнопки.
        int titleZoneW = paperW - bmw;
        // The title zone excludes the button width, so the title label is measured against what is
        // left to its left.
        int maxTitle   = MathUtil.clampWidth(10, titleZoneW, UiDraw.scale(40));
        String title = ru.nortarex.david.cgs.game.LanguageManager.translate("ls_card_title");
        drawIconLabel(paperX, by, maxTitle, ImageAssets.peopleIcon, batch, title);

        // The hit test includes the right edge in x but excludes the bottom edge in y, so a mouse
        // exactly at by + bh is not over the button.
        boolean overlay = mx >= bx2 && mx <= (bx2 + bmw)
                && my >= by && my < (by + bh);
        UiDraw.drawBox(batch, bx2, by, bmw, bh, overlay ? UiDraw.hoverFillColor : UiDraw.panelFillColor, BORDER_COLOR, UiDraw.scale(1));
        UiDraw.drawCentered(bx2 + bmw/2, by + bh/2, overlay ? ACTIVE_COLOR : neutralColor, batch, mapLabel);
        // This tooltip cannot be overwritten by the meter tooltip, because that region starts at
        // summaryY, which is below this row.
        if (overlay) tooltipText = ru.nortarex.david.cgs.game.LanguageManager.translate("tt_ls_show_on_map");
        // ── Заголовок END ─────────────────────────────────────────────────────

        // ── Строка-резюме ─────────────────────────────────────────────────────
        by += bh + UiDraw.scale(2);
        int summaryY = by;

        // Сдвиг по разнице cap-height крупного и мелкого шрифтов
        int titleOff = Math.round(UiDraw.titleFont.getCapHeight() - UiDraw.smallFont.getCapHeight());
        int sumTextY = by + titleOff;

        String lvl = LivingStandardLevels.bucketKey(bucket);
        String lvlTr = ru.nortarex.david.cgs.game.LanguageManager.translate(lvl);
        // The level name gets at most three fifths of the width and the status text at most two
        // fifths, so the two halves of the summary row do not run into each other.
        int levelMaxW = paperW * 3 / 5;
        lvlTr = UiDraw.ellipsize(UiDraw.titleFont, lvlTr, levelMaxW, "…");
        UiDraw.drawTitleText(paperX, by, bucketColor, batch, lvlTr);

        String status; Color statusColor;

        List<ru.nortarex.david.cgs.game.CountryState> all = st.ranking;
        if (sc) {
            // Rounding up means a strike with 0.2 days left still reads as 1 day rather than 0.
            int d = (int) Math.ceil(selectedCountry.strikeDaysLeft);
            StringBuilder sb = new StringBuilder();
            MathUtil.appendKey("ls_strike_badge", " ", sb);
            sb.append(d).append(" ")
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_days"));
            status = sb.toString();
            statusColor = UiDraw.negativeColor;
        } else if (selectedCountry.strikeRisk > 0.05f) {
            // This branch applies only above 5 percent risk: a risk of 0.37 gives 37 in
            // warningColor, while 0.5 or more switches the badge to negativeColor.
            int pct = Math.round(selectedCountry.strikeRisk * 100f);
            status = ru.nortarex.david.cgs.game.LanguageManager.format("ls_strike_risk_short", pct);
            statusColor = selectedCountry.strikeRisk >= 0.5f ? UiDraw.negativeColor : UiDraw.warningColor;
        } else if (hasRank) {
            status = ru.nortarex.david.cgs.game.LanguageManager.format("ls_world_rank", st.rankOf(selectedCountry), all.size());
            // The top tenth gets emphasisColor: rank 3 of 40 gives 30 <= 40, while rank 5 gives 50
            // > 40 and stays ACTIVE_COLOR.
            statusColor = st.rankOf(selectedCountry) * 10 <= all.size() ? UiDraw.emphasisColor : ACTIVE_COLOR;
        } else {
            // An empty status skips both measuring and drawing, so smallTW stays 0 and smallTX
            // falls on the right edge.
            status = "";
            statusColor = neutralColor;
        }

        // Строка справа мелким шрифтом, выровнена по правому краю
        int smallTW = 0;
        if (UiDraw.smallFont != null && !status.isEmpty()) {
            status = fitText(paperW * 2 / 5, status, false);
            UiDraw.layout.setText(UiDraw.smallFont, status);
            smallTW = (int) UiDraw.layout.width;
        }
        // The status text is right-aligned by subtracting its measured width; smallTX also sets
        // the left bound of the strike and rank hover regions further down.
        int smallTX = (paperX + screenW) - smallTW;
        if (!status.isEmpty())
            UiDraw.drawSmallText(smallTX, sumTextY, statusColor, batch, status);
        // ── Строка-резюме END ─────────────────────────────────────────────────────

        // ── Полоска уровня жизни ─────────────────────────────────────────────────
        int sumH = UiDraw.titleFont != null ? (int)Math.ceil(UiDraw.titleFont.getLineHeight()) : UiDraw.scale(28);
        by += sumH + UiDraw.scale(4);
        // The meter sits below the summary line, one title-font line height plus a small gap
        // lower.
        int meterH = UiDraw.scale(10);
        int meterY = by;
        batch.setColor(UiDraw.panelFillColor);
        // The background track always spans the full card width, whatever the living standard.
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, paperX, meterY, screenW, meterH);
        // The filled length is the bar fraction times the width; for example, a fraction of 0.55
        // on a 400 px card gives 220 px. The fill is inset by one scaled pixel at the top, bottom
        // and left.
        int fW = (int)(BarScale.fraction(ls) * (float)screenW);
        // A zero fill draws nothing over the track.
        if (fW > 0) {
            batch.setColor(bucketColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, paperX + UiDraw.scale(1), meterY + UiDraw.scale(1),
                    MathUtil.shrinkAtLeast(2, fW, 0), meterH - UiDraw.scale(2));
        }
        // Маркер порога 40.
        int th40x = paperX + (int)(BarScale.fraction(40f) * (float)screenW);
        batch.setColor(UiDraw.markerColor);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, th40x - UiDraw.scale(1), meterY - UiDraw.scale(3), UiDraw.scale(2), meterH + UiDraw.scale(6));
        batch.setColor(Color.WHITE);

        UiDraw.drawFrame(paperX, meterY, screenW, meterH, UiDraw.scale(1), ACTIVE_COLOR, batch);

        // Only the first three action flags switch the card to projected values; the other flags
        // play no part in this method.
        boolean anySet = actionThreeSet || actionFourSet || actionFiveSet;
        // When an action is chosen, the target is the projected score; otherwise it is the
        // breakdown's own target.
        float tgtLs   = anySet
                ? calcProjectHappinessScore(selectedCountry)
                : selectedCountry.getLivingStandardBreakdown().target;
        // Стрелка-цель видна, если действие выбрано или цель отстоит от текущего уровня на 3 и больше.
        boolean showArrow = anySet || Math.abs(tgtLs - ls) >= 3f;
        if (showArrow) {
            // The target uses the same scale as the fill, so a frame at tgtX lines up with where
            // the fill would end at tgtLs; for example, with ls 42 and a target of 44.5 the gap is
            // 2.5 and no frame is drawn unless an action is set.
            int tgtX = paperX + (int)(BarScale.fraction(tgtLs) * (float)screenW);
            int ARW = UiDraw.scale(4);
            int arrowY = meterY - UiDraw.scale(2);
            Color arrowColor = anySet ? UiDraw.emphasisColor : neutralColor;
            // The frame is moved left by half its scale(4) width so that it is centred on tgtX,
            // and it is taller than the meter so it stands out above and below it.
            UiDraw.drawFrame(tgtX - UiDraw.scale(2), arrowY,
                    ARW, meterH + UiDraw.scale(4), UiDraw.scale(1), arrowColor, batch);
        }
        // This hover region runs from the top of the summary line down to the bottom of the meter
        // across the whole card width, so it also covers the status badge region tested after it.
        if (inC && (my >= summaryY && my <= meterY + meterH)) {

            LivingStandard.Breakdown bd = selectedCountry.getLivingStandardBreakdown();
            float soc = bd.socialWages;
            float cgsl = bd.consumerGoods;
            float warpn = bd.warPenalty;
            float ec = bd.economicCycle;
            float gov = bd.government;

            StringBuilder sb = new StringBuilder();
            // The colour is recomputed from the same living standard and strike state as
            // bucketColor, so the tooltip header matches the meter fill.
            Color livingStandardColor = relationColor(LivingStandardLevels.bucketOf(selectedCountry.livingStandard),
                    selectedCountry.isOnStrike());
            //строка 1 — уровень жизни;
            sb.append("[H]").append(Tooltip.colorTag(livingStandardColor, ImageAssets.workerIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("evt_var_living_standard"))
                    .append('\t')
                    .append(coloredText(String.valueOf(Math.round(selectedCountry.livingStandard)),
                            livingStandardColor))
                    .append(" / 100\n");
            //строка 2 — место страны в мировом рейтинге;
            sb.append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0
                            ? ru.nortarex.david.cgs.game.LanguageManager.format("ls_world_rank",
                                st.rankOf(selectedCountry), all.size())
                            : ru.nortarex.david.cgs.game.LanguageManager.translate("ls_world_rank_pending"))
                    .append("\n");
            //строка 3 — целевой уровень жизни;
            sb.append(Tooltip.colorPrefix(ImageAssets.myLocationIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_target_label"))
                    .append('\t').append(Math.round(bd.target))
                    .append("\n[HR]\n");
            //строка 4 — слагаемые: развитие, счастье, соцзащита;
            appendRelationLine(sb, ImageAssets.factoryIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_term_development"), bd.development,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(50.0F)));
            // The numbers passed to ls_factor_max are only the printed caps; the value in each row
            // comes from the breakdown field passed before them.
            appendRelationLine(sb, ImageAssets.psychologyIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("stats_tab_happiness"), bd.happiness,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(18.0F)));
            appendRelationLine(sb, ImageAssets.healingIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("cgsdiplomacymenu_socialsecuritylabel"), bd.socialSecurity,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(10.0F)));
            //строка 5 — целевая и выплачиваемая соцзащита;
            sb.append("[S]").append("[I:-1] ").append(ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_social_paid",
                            selectedCountry.targetSocialSecurity, Math.round(selectedCountry
                            .effectiveSocialSecurity)))
                    .append("\n");
            //строка 6 — социальные выплаты;
            appendRelationLine(sb, ImageAssets.paidIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("budget_social_wages"), soc,
                    ru.nortarex.david.cgs.game.LanguageManager
                            .format("ls_factor_range", Math.round(8.0F)));
            //строка 7 — потребительские товары: при заметном вкладе или ненулевом спросе;
            if (Math.abs(cgsl) >= 0.5f || selectedCountry.lastGoodsDemand > 0) {
                // The goods rows are skipped only when the contribution is under 0.5 in size and
                // there is no demand; for example, cgsl 0.3 with zero demand hides both rows.
                appendRelationLine(sb,
                        Budget.resolveResourceId(GameState.instance().currentYear(), "consumerGoods"),
                        ru.nortarex.david.cgs.game.LanguageManager.translate("res_consumer_goods"), cgsl,
                        ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                                Math.round(14.0F)));
                // Покрытие спроса на товары
                sb.append("[S]").append("[I:-1] ").append(ru.nortarex.david.cgs.game.LanguageManager
                                .format("ls_goods_coverage",
                                        Math.round(bd.goodsCoverage * 100)));
                // Consumed and demanded amounts are added only when there is demand, so the
                // coverage line never ends in a 0 / 0 pair.
                if (selectedCountry.lastGoodsDemand > 0) {
                    sb.append(": ")
                            .append(UiDraw.formatAmount(selectedCountry.lastGoodsConsumed))
                            .append(" / ")
                            .append(UiDraw.formatAmount(selectedCountry.lastGoodsDemand));
                }
                sb.append("\n");
            }
            //строка 8 — влияние войны
            appendRelationLine(sb, ImageAssets.decoSwordsIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_term_war"), warpn,
                    "0 … -" + Math.round(25.0F));
            //строка 9 -- экономический цикл
            if (Math.abs(ec) >= 0.5f) {
                // The cycle row appears only for a contribution of at least 0.5 in size; its sign
                // picks the up or down icon, and a null range leaves the row without a caption.
                appendRelationLine(sb,
                        ec > 0 ? ImageAssets.trendingUpIcon
                                : ImageAssets.trendingDownIcon,
                        ru.nortarex.david.cgs.game.LanguageManager.translate(
                                WarBalance.cycleZoneName(selectedCountry.getEconomicCycleZone())),
                        ec, null);
            }
            //вклад формы правления
            if (Math.abs(gov) >= 0.5f && selectedCountry.currentForm != null) {
                // A government row needs a current form because the label is that form's localized
                // name.
                appendRelationLine(sb, ImageAssets.accountBalanceIcon,
                        selectedCountry.currentForm.getLocalizedName(), gov, null);
            }
            //последствия уровня жизни: рост населения и выработка рабочих
            sb.append("[H]").append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_effects_title"))
                    .append("\n");

            // A multiplier of 1 or more picks the upward icon, and an exact 1 keeps the upward
            // icon but gets the neutral text colour because the delta is 0.
            float popGrowthMul = LivingStandardLevels.multiplier(selectedCountry.livingStandard, 0.5f, 1.5f);
            int popGrowthIcon = popGrowthMul >= 1f ? ImageAssets.trendingUpIcon : ImageAssets.trendingDownIcon;
            int workersIcon = ImageAssets.workerIcon;

            float popGrowthDelta = popGrowthMul - 1f;
            Color popGrowthColor = popGrowthDelta > 0f
                    ? UiDraw.positiveColor
                    : popGrowthDelta < 0f ? UiDraw.negativeColor : UiDraw.neutralTextColor;
            String popGrowthVal = formatMultiplier(popGrowthMul);
            // The worker figure also multiplies in the strike output multiplier, so during a
            // strike it can drop below what the living standard alone gives.
            float workersMul = LivingStandardLevels.multiplier(selectedCountry.livingStandard, 0.9f, 1.1f)
                    * selectedCountry.getStrikeOutputMul();
            String workersVal = formatMultiplier(workersMul);

            sb.append(Tooltip.colorTag(popGrowthColor, popGrowthIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_pop_growth")).append('\t')
                    .append(popGrowthVal).append("\n")
                    .append(Tooltip.colorPrefix(workersIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_workers")).append('\t')
                    .append(workersVal);
            // При стачке — строка о её последствиях.
            if (selectedCountry.isOnStrike()) {
                // This strike line is added only while the strike is active; it uses the same
                // rounded-up day count as the summary badge.
                sb.append("\n").append(Tooltip.colorTag(UiDraw.negativeColor,
                        ImageAssets.warningIcon))
                        .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager.format("ls_strike_line",
                                        Math.round(35.0F),
                                        (int) Math.ceil(
                                                selectedCountry.strikeDaysLeft)),
                                false));
            }
            com.badlogic.gdx.scenes.scene2d.actions.a_2.d(sb, "\n", "[HR]", "\n", "[S]");
            // The meter tooltip is overwritten right after this by the strike or rank tooltip when
            // the mouse is also over the right part of the summary line.
            tooltipText = TextUtil.appendLocalizedOne(
                    "tt_happiness_vs_living", sb);
        }

        // Тултип стачки/риска на правой части строки-резюме
        if ((sc || selectedCountry.strikeRisk > 0.05f)
                && mx >= smallTX - UiDraw.scale(4) && mx <= paperX + screenW
                && my >= sumTextY && my < sumTextY + getBodyLineHeight()) {
            // This region runs from four scaled pixels left of the status text to the card's right
            // edge, for one body line starting at sumTextY. It applies only during a strike or
            // when risk is above 5 percent.
            StringBuilder sb = new StringBuilder();
            String text;
            if (sc) {
                sb.append("[H]")
                        .append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("alert_strike_title")).append("\n");
                text = TextUtil.appendFormatted("alert_strike_body",
                        new Object[]{(int) Math.ceil(selectedCountry.strikeDaysLeft), Math.round(35.0F)}, sb);
            } else {
                // Outside a strike this branch needs risk above 0.05, so pct is at least 5; for
                // example, 0.62 gives 62 and negativeColor.
                int pct = Math.round(selectedCountry.strikeRisk * 100);
                Color rcol = pct >= 50
                        ? UiDraw.negativeColor : pct > 0
                        ? UiDraw.warningColor : UiDraw.neutralTextColor;
                sb.append("[H]")
                        .append(Tooltip.colorTag(rcol, ImageAssets.whatshotIcon))
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("evt_var_strike_risk")).append('\t')
                        .append(coloredText(pct + "%", rcol)).append("\n");
                text = TextUtil.appendFormatted("tt_strike_risk",
                        new Object[]{40}, sb);
            }
            tooltipText = text;
        } else if (hasRank && mx >= smallTX - UiDraw.scale(4) && mx <= paperX + screenW
                && my >= sumTextY && my < sumTextY + getBodyLineHeight()) {
            // Тултип рейтинга: топ-3 и соседи страны ±2, «…» между кусками.
            StringBuilder sb = new StringBuilder();
            List<ru.nortarex.david.cgs.game.CountryState> wAll = all;
            // The ranking tooltip uses the same hover rectangle as the strike tooltip and is
            // reached only when there is no strike or notable risk.
            sb.append("[H]").append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.format("tt_ls_world_rank", wAll.size()));
            // Пока места в рейтинге нет — строка ожидания
            if (st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0) {
                sb.append("\n[S]").append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_rank_top_title"));
                // If the country is not in the list, myIdx is -1, so no neighbours match and only
                // the top three rows are listed.
                int myIdx = wAll.indexOf(selectedCountry);
                // «…» — только при разрыве между показанными строками
                int prevShown = -1;
                // For 20 countries with myIdx 9, rows 0, 1 and 2 appear, then an ellipsis, then
                // rows 7 to 11; with myIdx 3, rows 0 to 5 run on with no ellipsis.
                for (int i = 0; i < wAll.size(); i++) {
                    boolean top = i < 3;
                    boolean near = myIdx >= 0 && Math.abs(i - myIdx) <= 2;
                    if (!top && !near) continue;
                    // The ellipsis appears only when at least one index was skipped since the last
                    // row shown.
                    if (prevShown >= 0 && i - prevShown > 1)
                        sb.append("\n[I:-1] …");
                    ru.nortarex.david.cgs.game.CountryState cc = wAll.get(i);
                    sb.append("\n")
                            .append(top ? Tooltip.colorPrefix(ImageAssets.trophyIcon) : "[I:-1] ");
                    // The number shown comes from rankOf, not from the list position, so the
                    // printed ranks follow the ranking object even if the list order differs.
                    String cn = st.rankOf(cc) + ". " + (cc == selectedCountry ? ru.nortarex.david.cgs.game.LanguageManager.translate("dip_your_country") : cc.getLocalizedName());
                    String cv = String.valueOf(
                            Math.round(cc.livingStandard));
                    // Reference comparison picks out the selected country's own row, which is also
                    // labelled with the your-country text instead of its name.
                    if (cc == selectedCountry) {
                        // Свою страну выделяем цветом
                        Color warm = UiDraw.playerColor;
                        cn = coloredText(cn, warm);
                        cv = coloredText(cv, warm);
                    }
                    sb.append(cn).append('\t').append(cv);
                    prevShown = i;
                }
                tooltipText = sb.toString();
            } else {
                sb.append("\n[S]")
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_world_rank_pending"));
                tooltipText = sb.toString();
            }
        }
        // ── Полоска уровня жизни END ─────────────────────────────────────────────
        // ── Ячейки счастья и потребительских товаров ──────────────────────────
        by += meterH + UiDraw.scale(8);
        // The data row starts below the meter with a larger gap than the rows above, and its
        // height comes from getHeaderHeight.
        int dataY = by;
        int dataBodyH = getHeaderHeight();

        // Each column is half the width minus a 10 px scaled gutter; for example, screenW 400 at
        // scale 1 gives two 195 px columns.
        int col2W = (screenW - UiDraw.scale(10)) / 2;
        // ── Ячейка счастья ────────────────────────────────────────────────────
        {
            int h  = selectedCountry.getHappinessPercent();
            // The projected fraction is rounded to a whole percent, so 0.634 becomes 63.
            int np = Math.round(selectedCountry.projectHappiness01(distributeTax, distributeConscription, distributeSocial) * 100f);
            // The arrow and forecast appear only with a chosen action and a change of at least one
            // point, so tiny projection noise does not show.
            boolean showTarget = (actionThreeSet || actionFourSet || actionFiveSet)
                    && Math.abs(np - h) >= 1;
            String hStr  = h + "%" + (showTarget
                    ? TextUtil.appendFormatted("dip_happiness_arrow", new Object[]{np}, new StringBuilder(" ")) : "");
            // Without a forecast, the colour follows the current percent; with one, it shows the
            // direction, green when rising and red otherwise.
            Color hclr = !showTarget
                    ? colorForPercent(h)
                    : np > h ? UiDraw.positiveColor :
                    UiDraw.negativeColor;
            float csg = selectedCountry.goodsCoverage;
            // A negative coverage means there is no data: the cell shows a dash in the neutral
            // colour, and the tooltip uses ls_no_data.
            Color ccolor = csg < 0 ? neutralColor : colorForRatio(csg);
            String cVal = csg < 0 ? "—" : TextUtil.appendRoundedFloat(csg, 100, new StringBuilder(), "%");
            drawDoubleRow(batch, viewX, dataY, screenW, dataBodyH, false,
                    ImageAssets.psychologyIcon, hclr,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_happiness_policy"), hStr, hclr,
                    Budget.resolveResourceId(GameState.instance().currentYear(), "consumerGoods"),
                    ru.nortarex.david.cgs.game.LanguageManager.translate("res_consumer_goods"), cVal, ccolor);
            // ── Общий тултип ячейки ─────────────────────────────────────────────
            if (my >= dataY && my < dataY + dataBodyH) {
                // The left column covers viewX up to viewX + col2W inclusive; the gutter between
                // the columns sets no tooltip.
                if (mx >= viewX && mx <= viewX + col2W) {
                    // Setting np to -1 turns off the forecast in the tooltip too, so it matches
                    // what the cell shows.
                    if (!showTarget) np = -1;
                    StringBuilder hb = new StringBuilder().append("[H]");
                    int curH = selectedCountry.getHappinessPercent();
                    boolean showRow = np >= 0 && Math.abs(np - curH) >= 1;
                    // Цвет блока — по текущему счастью; прогноз после «»» окрашен по направлению.
                    Color hc = colorForPercent(curH);
                    String curStr = coloredText(TextUtil.withSuffix(curH, "%"), hc);
                    String deltaStr = showRow
                            ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(curStr, " » ")
                            .append(coloredText(TextUtil.withSuffix(np, "%"),
                                    np > curH ? UiDraw.positiveColor : UiDraw.negativeColor)).toString()
                            : curStr;
                    hb.append(Tooltip.colorTag(colorForPercent(curH), ImageAssets.psychologyIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("stats_tab_happiness"))
                            .append('\t').append(deltaStr).append('\n');
                    hb.append(Tooltip.colorPrefix(ImageAssets.receiptIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_taxation"))
                            .append('\t').append((int) selectedCountry.actualTaxation).append("%\n")
                            .append(Tooltip.colorTag(UiDraw.militaryColor, ImageAssets.infantryIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_conscription"))
                            .append('\t').append((int) selectedCountry.actualConscription).append("%\n")
                            .append(Tooltip.colorPrefix(ImageAssets.healingIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("cgsdiplomacymenu_socialsecuritylabel"))
                            .append('\t').append((int) selectedCountry.effectiveSocialSecurity).append("%\n");
                    float rho = selectedCountry.getPoliticsHappinessPenalty();
                    if (rho > 0.01f) {
                        // The penalty is scaled and rounded for display; for example, rho 0.3
                        // gives 20, shown as -20, and values of 0.01 or below add no row.
                        int peb = Math.round(rho / 1.5f * 100);
                        hb.append(Tooltip.colorPrefix(ImageAssets.warningIcon))
                                .append(ru.nortarex.david.cgs.game.LanguageManager.translate("tt_happiness_over_limit"))
                                .append('\t')
                                .append(Tooltip.linkMarkup("-" + peb, false))
                                .append('\n');
                    }
                    // Реакция общества на текущие налоги, призыв и соцзащиту.
                    GovernmentAspects.Pressure relP = selectedCountry.societyReaction(
                            selectedCountry.actualTaxation, selectedCountry.actualConscription,
                            selectedCountry.effectiveSocialSecurity, selectedCountry.actualSocialSecurity,
                            budgetModel);
                    hb.append("[S][I:-1] ")
                            .append(ru.nortarex.david.cgs.game.LanguageManager.format("gov_tt_tolerance_now",
                                    Math.round(relP.tolerance), Math.round(relP.toleranceLimit)))
                            .append('\n');
                    // Предупреждения о налоговом шоке и урезании соцзащиты.
                    if (relP.taxShock >= 1f) {
                        // A tax-shock warning appears once the value reaches 1, showing the
                        // habitual rate next to the current one.
                        hb.append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                                .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager
                                                .format(
                                                        "gov_tt_tax_shock",
                                                        Math.round(selectedCountry
                                                                .taxHabitOrLive()),
                                                        Math.round(selectedCountry.actualTaxation)),
                                        false))
                                .append('\n');
                    }
                    // A social-cut warning uses the same threshold of 1, showing the habitual
                    // social level next to the actual one.
                    if (relP.socialCut >= 1f) {
                        hb.append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                                .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager
                                                .format(
                                                        "gov_tt_social_cut",
                                                        Math.round(selectedCountry
                                                                .socialHabitOrLive()),
                                                        Math.round(selectedCountry
                                                                .actualSocialSecurity)),
                                        false))
                                .append('\n');
                    }
                    // The happiness tooltip always ends with a rule and the shared
                    // happiness-versus-living text, whether or not any warning rows were added.
                    tooltipText = hb.append("[HR]\n[S]")
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("tt_happiness_vs_living"))
                            .toString();
                } else if (mx >= viewX + col2W + UiDraw.scale(10) && mx <= viewX + screenW) {
                    // The right column starts after the gutter; with a negative coverage it shows
                    // the no-data text instead of building the goods breakdown.
                    tooltipText = csg < 0 ? ru.nortarex.david.cgs.game.LanguageManager.translate("ls_no_data")
                            : buildGoodsText(selectedCountry);
                }
            }
        }

        // The bottom edge comes from y plus the measured height, whatever tooltip branches ran
        // above.
        return y + ph;
    }

    public final Button button;

    /** True when the point is within the panel or one of its visible buttons. */
    @Override
    public final boolean containsPoint(int x, int y) {
        // A hidden panel never reports a hit, even where one of its buttons lies.
        if (!visible) return false;
        if (super.containsPoint(x, y)) return true;
        // In compact mode only the panel body counts, so clicks on the buttons fall through.
        if (compact) return false;
        // Both edges are inclusive. A button at x=10 with width 40 accepts x from 10 to 50.
        for (TextButton b : new TextButton[] {btnOk, btnDetails, formablesButton, releaseCountryButton, budgetButton}) {
            if (b != null && b.visible && x >= b.x && x <= b.x + b.width && y >= b.y && y <= b.y + b.height) return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  APPLY PENDING ORDERS
    // ═══════════════════════════════════════════════════════════════════════

    public final void sendPendingOrders() {
        // The flags are cleared before selectedNation is checked. With no nation selected, the
        // pending policy changes are dropped rather than kept for later.
        if (actionThreeSet || actionFourSet || actionFiveSet || actionSixSet
                || actionSevenSet || actionEightSet) {
            actionThreeSet = false; actionFourSet = false; actionFiveSet = false;
            actionSixSet = false; actionSevenSet = false; actionEightSet = false;
            if (selectedNation != null) {
                CountryState pc = GameState.getInstance().playerCountry;
                // If there is no player country, the infantry and artillery targets fall back to
                // 60 and 25.
                int di = pc != null ? pc.targetInfantryPct : 60;
                int da = pc != null ? pc.targetArtilleryPct : 25;
                InternalPoliticsAction action = new InternalPoliticsAction(
                    0, selectedNation.name,
                    taxRate, artilleryLimit, maxIconHeight, barWidth,
                    artilleryBudget, scienceRate, di, da
                );
                if (actionHandler != null) actionHandler.forward(action);
                else action.execute(GameState.getInstance());
                // The apply sound plays only when a politics action was actually built and sent.
                SoundManager.getInstance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
            }
        }
        // This check is separate from the politics block, so one call can send both actions,
        // politics first and tribute second.
        if (actionOneSet || actionTwoSet) {
            actionOneSet = false; actionTwoSet = false;
            if (selectedNation != null) {
                TributeAction action = new TributeAction(0, selectedNation.name, goldTribute, resourceTribute);
                if (actionHandler != null) actionHandler.forward(action);
                else action.execute(GameState.getInstance());
            }
        }
    }

    /** Sends an alliance invite, shows a confirmation and refreshes. */
    public final void sendAllianceInvite(int targetId, String allianceName, String initialLeader) {
        // The sender is the current playerId taken from GameState.
        AllianceInviteAction action = new AllianceInviteAction(GameState.getInstance().localPlayerId, allianceName, targetId, initialLeader);
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
        // The confirmation is shown whatever the action's outcome, because nothing from forward or
        // execute is checked.
        showMessage(LanguageManager.translate("dip_invite_sent"), Color.GREEN);
        refresh();
    }

    /** Y of the row below the anchor, or -1 when no anchor is set; the card height is skipped in policy view. */
    public final int computeRowY(boolean isPolicy) {
        // Example: with anchor 100, card height 80, body line height 20 and a scaled gap of 4, the
        // result is 204 outside policy view and 124 in policy view.
        if (anchorY2 == Integer.MIN_VALUE) return -1;
        int y = anchorY2;
        if (!isPolicy) y += getCardHeight();
        y += getBodyLineHeight();
        y += UiDraw.scale(4);
        return y;
    }

    /**
     * This is the same forward-or-execute route as the typed senders, for callers that already
     * hold an action.
     */
    public final void dispatchAction(InputAction action) {
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
    }

    public final void updateInviteButton(TextButton btn, GameState gs, CountryState target, boolean atWar, int allianceKind) {
        if (btn == null) return;
        btn.visible = true;
        // Only allianceKind 0 uses the alliance keys and olive fill; any other value uses the
        // economic keys and gold fill with dark text.
        boolean isA = allianceKind == 0;
        Color allyColor = isA ? OLIVE : colorGold;
        Color allyText  = isA ? Color.WHITE : UiDraw.TEXT_DARK;

        String allyBase = isA ? "dip_alliance" : "dip_econ";
        String allyTip  = isA ? "tt_dip_alliance_invite" : "tt_dip_econ_invite";

        // Shared leadership is checked first, so it wins over war. Only the manage branch sets the
        // tooltip to the blocs text. The war branch leaves btn.text as it was.
        if (AllianceHelper.sameLeader(target, country, allianceKind)) {
            btn.text2 = LanguageManager.translate(isA ? "alliance_manage_title" : "dip_econ_manage");
            btn.fillColor = allyColor;
            btn.textColor = allyText;
            btn.text = LanguageManager.translate("tt_dip_blocs");
        } else if (atWar) {
            btn.text2 = LanguageManager.translate(allyBase + "_invite") + " (" + LanguageManager.translate("dip_war_status") + ")";
            btn.fillColor = DISABLED_BUTTON_COLOR;
            btn.textColor = neutralColor;
        } else {
            // Determine if this is a standard invite, a poach or a request to join their alliance
            String targetAlliance = AllianceHelper.getLeaderName(allianceKind, target);
            String myAlliance = AllianceHelper.getLeaderName(allianceKind, country);
            // Suffix choice: both sides led gives "_poach"; only the player's side led gives
            // "_join_their"; otherwise it stays "_invite". Example: target unled and player led
            // gives key "dip_alliance_join_their" for kind 0.
            String suffix = "_invite";
            if (targetAlliance != null && myAlliance != null) suffix = "_poach";
            else if (targetAlliance == null && myAlliance != null) suffix = "_join_their";

            AllianceHelper.AllianceResult result = AllianceHelper.checkAllianceEligibility(gs, country, target, allianceKind);
            boolean eligible = result.allowed;
            // The tooltip embeds either the acceptance text or the refusal reason from
            // describeAllianceReason, marked up according to eligibility.
            btn.text = LanguageManager.format(allyTip, Tooltip.linkMarkup(eligible
                ? LanguageManager.translate("dip_invite_will_accept")
                : LanguageManager.format("dip_invite_refuses", AllianceHelper.describeAllianceReason(result)), eligible));
            if (eligible) {
                btn.text2 = LanguageManager.translate(allyBase + suffix);
                btn.fillColor = allyColor;
                btn.textColor = allyText;
            } else if (result.minLevel > 0) {
                btn.text2 = LanguageManager.format(allyBase + "_need", result.minLevel);
                btn.fillColor = DISABLED_BUTTON_COLOR;
                btn.textColor = neutralColor;
            } else {
                btn.text2 = LanguageManager.translate(allyBase + suffix);
                btn.fillColor = DISABLED_BUTTON_COLOR;
                btn.textColor = neutralColor;
            }
        }
    }

    public final void sendNonAggressionPact(boolean sign) {
        // Nothing is sent without a selected nation. The sign flag is passed straight through to
        // the pact action.
        if (selectedNation == null) return;
        NonAggressionPactAction action = new NonAggressionPactAction(GameState.getInstance().localPlayerId, selectedNation.name, sign);
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
    }

    /*
     * Rebuilds the diplomacy panel's buttons for the currently selected nation: every call to
     * refresh() sets each button's visibility, label (text2), tooltip (text) and colours. It reads the
     * GameState singleton and its player, plus the panel's selected NationInfo and its CountryState.
     * There are three paths: nothing selected; the player's own nation, which offers bloc management
     * and loads policy values; and a foreign nation, where each action is judged on war status, pacts,
     * truces, influence and diplomacy-point cost. The flag fields (actionOneSet … actionEightSet)
     * protect values the player is editing from being overwritten. The method finishes with
     * layoutWidgets() so placement matches the visibility just chosen.
     */

    /**
     * Holds the selected target, the player-side colour key, in-progress edit values with their guard
     * flags, and one final button per diplomatic action; refresh() is the single place that restyles
     * those buttons from game state.
     */
    /** Muted disabled-button color. */
    public static final Color DISABLED_BUTTON_COLOR = UiDraw.pairColor("bfb3a1ff", "56565bff");
    /** Color of the sign-pact button. */
    public static final Color NEUTRAL = UiDraw.accentText;

    /** Name of the ally at war with the selected nation, or {@code null} when there is none. */
    public String            joinWarTarget;

    /**
     * Nation whose actions are shown; when it or country is null, refresh() only resets the title
     * and re-enables the buttons.
     */
    public NationInfo selected;

    public InputActionForwarderAlt mapRef;
    public int cropX = 0;
    public int cropY = 0;
    public int militarySpendingRate = 50;
    public int nuclearSpendingRate = 50;
    public final ArrayList<int[]> rowEntries = new ArrayList<>();
    public int rowHighlight = 0;
    public float tooltipAlpha = 0.0F;
    public Color highlightColor = UiDraw.baseColor;
    public int highlightIndex = 0;

    /**
     * Order matters: each section may overwrite an earlier section's change to the same button,
     * and the final layoutWidgets() call must come after every visibility change. Null checks mark
     * buttons that may be absent; a section whose button is null is skipped.
     */
    public final void refresh() {
        // Local aliases give each button the role it plays below, which often differs from its
        // field name.
        final Button      cb  = dragOverlay;
        final TextButton btRem = worsenRelationsButton;
        final TextButton btAdd = improveRelationsButton;
        final TextButton btnScore = callWarAlliesButton;
        final TextButton coupBtn       = uprisingButton;
        final TextButton regimeChangeBtn = regimeChangeButton;
        final TextButton pullOutBtn    = pulloutButton;
        final TextButton supportBtn     = supportButton;
        final TextButton financeBtn      = financeButton;
        final TextButton callAlliesBtn   = callAlliesButton;
        final TextButton transferBtn     = transferReservesButton;
        final TextButton cedeLandBtn     = cedeLandButton;
        final TextButton puppetBtn         = puppetButton;
        final TextButton intelBtn = intelButton;
        final TextButton ultimatumBtn = ultimatumButton;
        final TextButton espionageBtn  = espionageButton;
        final TextButton traitorBtn     = proxyWarButton;
        final TextButton pactBtn           = pactButton;
        final TextButton actionBtn        = declareWarButton;

        // With no target, only the heading and enabled state are reset; labels and colours keep
        // whatever the last refresh set, and no layout pass runs.
        if (selected == null || country == null) {
            cb.setTitle(LanguageManager.translate("dip_title"));
            setButtonsEnabled(true);
            return;
        }

        // The player comes from the global state, not from this panel, so it can be null before a
        // game is running.
        GameState vs      = GameState.getInstance();
        CountryState          player = vs.playerCountry;

        // The heading is set before the player check, so it shows the nation even when the buttons
        // end up disabled.
        cb.setTitle(selected.getDisplayName().toUpperCase());
        final boolean sameNation = (selectedId != -1 && selected.id == selectedId);

        // Without a player no costs can be judged, so everything is disabled and the method
        // returns before layout.
        if (player == null) {
            setButtonsEnabled(false);
            return;
        }

        // Own nation selected: only bloc management is offered
        if (sameNation) {
            // Disabled first, then only the bloc buttons are made visible and styled, so every
            // foreign-only action stays inert.
            setButtonsEnabled(false);
            setButtonsVisible(false);
            setWidgetsVisible(false);
            // The own country's icon tiles (formables, release, budget) and bloc buttons stay enabled.
            for (TextButton tile : new TextButton[]{formablesButton, releaseCountryButton, budgetButton, allianceButton, btnPlus}) {
                tile.enabled = tile.interactive = true;
            }
            callAlliesBtn.visible     = false;
            if (cedeLandBtn  != null) cedeLandBtn.visible   = false;
            if (transferBtn  != null) transferBtn.visible = false;
            if (btnDetails != null) btnDetails.visible = true;

            // Sync policy values from the country unless the player has pending edits
            if (!actionThreeSet)                   taxRate  = player.targetTaxation;
            if (!actionFourSet)                    conscriptionRate  = player.targetConscription;
            if (!actionFiveSet)                    socialSecurityRate  = player.targetSocialSecurity;
            if (!actionSixSet)                     scienceRate   = player.targetScienceFunding;
            if (!actionSevenSet)                   militarySpendingRate  = player.targetMilitarySpending;
            if (!actionEightSet)                   nuclearSpendingRate  = player.targetNuclearSpending;
            // The sliders drag and send these under other names (artilleryLimit, artilleryBudget,
            // maxIconHeight, barWidth) and draw militarySpending and nuclearSpending: keep them equal.
            if (!actionFourSet)                    artilleryLimit = conscriptionRate;
            if (!actionFiveSet)                    artilleryBudget = socialSecurityRate;
            if (!actionSevenSet)                   maxIconHeight = militarySpending = militarySpendingRate;
            if (!actionEightSet)                   barWidth = nuclearSpending = nuclearSpendingRate;

            // Military and economic bloc buttons
            allianceButton.visible = true;
            // The label switches to the manage text when the player already belongs to a military
            // bloc.
            allianceButton.text2 = LanguageManager.translate(
                    player.isAlly() ? "alliance_manage_title" : "dip_blocs_military");
            allianceButton.fillColor  = OLIVE;   // olive military blocs
            allianceButton.textColor       = Color.WHITE;
            allianceButton.text            = LanguageManager.translate("tt_dip_blocs");

            // The economic-bloc button gets the same treatment, with its label chosen by whether
            // the player already has an economic bloc.
            if (btnPlus != null) {
                btnPlus.visible = true;
                btnPlus.text2 = LanguageManager.translate(
                        AllianceHelper.hasEconomicBloc(player) ? "dip_econ_manage" : "dip_blocs_economic");
                btnPlus.fillColor  = colorGold;   // gold — economic blocs
                btnPlus.textColor       = UiDraw.highlightText;
                btnPlus.text            = LanguageManager.translate("tt_dip_blocs");
            }
            // The join-war button and alliance indicator make no sense for the own nation, so they
            // are hidden.
            if (btnScore  != null)  btnScore .visible = false;
            if (allianceCheck != null) allianceCheck.visible = false;

            // Laid out here because this branch returns before the layout call at the end.
            layoutWidgets();
            return;
        }
        // On the foreign path everything starts enabled; each section then sets its own look, and
        // at-war checks recur throughout.
        setButtonsEnabled(true);
        setButtonsVisible(true);
        callAlliesBtn.visible     = false;

        // ---- Finance cost ----
        final long    integCost   = getIntegrationCost();

        // ---- Improve / worsen relations cost ----
        final boolean atWar = vs.warManager.isAtWar(selectedId, selected.id);
        // Relation changes are hidden during a war between selectedId and the selected colour key;
        // otherwise the step cost comes from the player, the target's power and the current AI
        // relation.
        if (btAdd != null && btRem != null) {
            if (atWar || selected == null) {
                btAdd.visible = false;
                btRem.visible = false;
            } else {
                btAdd.visible = true;
                btRem.visible = true;
                final long   relCost = WarBalance.diplomacyStepCost(
                        GameState.getInstance().playerCountry, selected.strength,
                        getAiRelation());
                final long      dp   = player.getDiplomacyPoints();
                // One affordability test covers both buttons; each is then also capped by the
                // relation range, so at relation 100 with enough points only worsen is enabled,
                // and at -100 only improve.
                final boolean canAfford = dp >= relCost;
                final int        relations   = getAiRelation();
                // Both labels share one cost suffix made of two spaces, the cost, a space and the
                // short points word.
                final String costLabel = LayoutMath.appendLocalizedOne("dip_dp_short", new StringBuilder("  ").append(relCost).append(" "));
                btAdd.text2 = LayoutMath.appendLocalized("dip_improve_rel", costLabel, new StringBuilder());
                btRem.text2 = LayoutMath.appendLocalized("dip_worsen_rel", costLabel, new StringBuilder());

                final boolean canImprove = canAfford && relations < 100;
                final boolean canWorsen  = canAfford && relations > -100;

                btAdd.fillColor  = canImprove ? GREEN  : DISABLED_BUTTON_COLOR;
                btAdd.textColor       = canImprove ? Color.WHITE : neutralColor;
                btRem.fillColor  = canWorsen  ? UiDraw.warnColor : DISABLED_BUTTON_COLOR;
                btRem.textColor       = canWorsen  ? Color.WHITE : neutralColor;
            }
        }

        if (tooltipText2 == null) {
            tooltipText2 = null;
            tooltipAlpha         = 0f;
        }

        // Influence gained through financing, shown on the finance button
        final int financeInfluence = Math.max(2, 6 - country.calculateTotalStrength() / 250);

        // Financing shows influence max(2, 6 - strength / 250) using integer division: strength 0
        // gives 6, 500 gives 4, and 1000 or more clamps at 2. A war overrides the gold check,
        // which compares the player's gold with getIntegrationCost().
        if (atWar) {
            financeBtn.text2          = LanguageManager.translate("dip_finance") + " (" + LanguageManager.translate("dip_war_status") + ")";
            financeBtn.fillColor  = DISABLED_BUTTON_COLOR;
            financeBtn.textColor      = neutralColor;
        } else if (player.getGold() >= integCost) {
            financeBtn.text2          = LanguageManager.format("dip_finance_infl", UiDraw.formatAmount(integCost), financeInfluence);
            financeBtn.fillColor = colorGold;
            financeBtn.textColor      = UiDraw.highlightText;
        } else {
            financeBtn.text2          = LanguageManager.format("dip_finance_need", UiDraw.formatAmount(integCost));
            financeBtn.fillColor = DISABLED_BUTTON_COLOR;
            financeBtn.textColor      = neutralColor;
        }

        // The epoch speed multiplier scales the relation threshold for the puppet override further
        // down.
        final float spdMul = EpochManager.getInstance().getSpeedMultiplier();
        // Index 0 styles the military-bloc invite and 1 the economic one; both receive the war
        // flag.
        updateInviteButton(allianceButton,  vs, player, atWar, 0);
        updateInviteButton(btnPlus, vs, player, atWar, 1);

        // ---- Call Allies (join your wars) ----
        // Shown only while at war and allied.
        if (atWar && player.isAlly()) {
            // The button stays visible with zero callable allies, just disabled, so the player can
            // see why.
            final int  enlistableAllies = CallAlliesAction.callableCount(vs, player, country);
            callAlliesBtn.visible         = true;
            if (enlistableAllies > 0) {
                callAlliesBtn.text2       = LanguageManager.format("dip_call_allies_n", enlistableAllies);
                callAlliesBtn.fillColor = OLIVE;
                callAlliesBtn.textColor      = Color.WHITE;
                callAlliesBtn.text      = LanguageManager.translate("tt_dip_call_allies");
            } else {
                callAlliesBtn.text2       = LanguageManager.translate("dip_call_allies_none");
                callAlliesBtn.fillColor = DISABLED_BUTTON_COLOR;
                callAlliesBtn.textColor      = neutralColor;
                callAlliesBtn.text      = LanguageManager.translate("tt_dip_call_allies");
            }
        } else {
            callAlliesBtn.visible         = false;
        }

        // ---- Join ally in their war ----
        if (btnScore != null) {
            // Looked up only when not already at war with the target; joinWarTarget is cleared to
            // null whenever no such ally exists.
            CountryState allyAtWar = atWar ? null
                    : JoinAllyWarAction.allyAtWarWith(vs, player, country);
            joinWarTarget = allyAtWar != null ? allyAtWar.getName() : null;
            btnScore.visible         = allyAtWar != null;
            if (allyAtWar != null) {
                btnScore.text2       = LanguageManager.format("dip_join_ally_war", allyAtWar.getLocalizedName());
                btnScore.fillColor = UiDraw.warnColor;
                btnScore.textColor      = Color.WHITE;
                btnScore.text      = LanguageManager.format("alliance_tt_join_war", selected.getDisplayName());
            }
        }

        // ---- Alliance indicator ----
        if (allianceCheck != null) {
            // Hidden at war even if both are still recorded as allied.
            allianceCheck.visible = !atWar && AllianceHelper.areAllied(vs, player, country);
        }

        // ---- Cede land ----
        if (cedeLandBtn != null) {
            // The cost is taken from the player alone; when it cannot be paid, the tooltip gains a
            // newline and the need-more-points hint.
            boolean showCede = CedeLandAction.canCedeTo(vs, player, country);
            cedeLandBtn.setVisible(showCede);
            if (showCede) {
                long dpCost    = CedeLandAction.dpCost(player);
                boolean canAfford = player.getDiplomacyPoints() >= dpCost;
                cedeLandBtn.setText2(LanguageManager.format("dip_cede_land_cost", dpCost));
                cedeLandBtn.setColor(canAfford ? GREEN  : DISABLED_BUTTON_COLOR);
                cedeLandBtn.setTextColor(canAfford ? Color.WHITE : neutralColor);
                cedeLandBtn.setText(LanguageManager.translate("tt_dip_cede_land") + (canAfford ? "" : LayoutMath.appendLocalizedOne("dip_need_more_points_hint", new StringBuilder("\n"))));
            }
        }

        // ---- Transfer reserves ----
        if (transferBtn != null) {
            // Requires the selected nation's own ally flag, shared alliance membership looked up
            // by name, and peace.
            boolean showTransfer = country.isAlly()
                    && player.isInSameAlliance(selected.name, vs.countries)
                    && !atWar
                    ;
            transferBtn.setVisible(showTransfer);
            if (showTransfer) {
                transferBtn.setText2(LanguageManager.translate("dip_transfer_reserves"));
                transferBtn.setColor(colorGold);
                transferBtn.setTextColor(Color.WHITE);
                transferBtn.setText(LanguageManager.translate("tt_dip_transfer_reserves"));
            }
        }

        // The puppet-master test compares names, so it holds only for puppets whose master's name
        // equals the player's; a puppet of anyone else takes the else branch and shows as already
        // a puppet.
        if (country.isPuppet() && country.getPuppetMasterName() != null
                && country.getPuppetMasterName().equals(player.getName())) {
            // Player is the puppet master — show tribute info
            puppetBtn.setVisible(false);
            if (traitorBtn  != null) traitorBtn .setVisible(false);
            // Tribute values reload only when no edit is pending, then the integration buttons are
            // refreshed for the player.
            if (!actionOneSet) goldTribute    = country.getGoldTributePercent();
            if (!actionTwoSet) resourceTribute = country.getResourceTributePercent();
            updateIntegrationButtons(player);
        } else {
            // Not the master: the puppet and proxy war buttons are shown, the puppet button styled
            // from strength and influence.
            puppetBtn.setVisible(true);
            if (traitorBtn  != null) traitorBtn .setVisible(true);
            setWidgetsVisible(false);
            // ---- Puppet state ----
            final boolean enemyStrongTarget =
                    calculateAllianceStrength(player, vs.countries)
                    > calculateAllianceStrength(country, vs.countries) * 2;
            // Override: the player's bloc strength must exceed twice the target's and relation
            // must reach 90 / spdMul, for example 90 at multiplier 1 and 45 at multiplier 2.
            final boolean isOnIdealOrGoodTerms = getAiRelation() >= 90.0F / spdMul;
            final int     mp         = country.getInfluence(player.getName());
            // Required influence is a strength-ratio percentage from WarBalance, compared with the
            // player's current influence mp.
            final int  puppetReq  = WarBalance.strengthRatioPercent(player, country);
            // Target strength divided by player strength, with the divisor at least 1; a target of
            // 900 against a player of 200 gives 4.5, above 3, so it counts as too strong.
            final float    playerSTR  = country == null ? 1f : country.calculateTotalStrength() / (float) Math.max(1, player.calculateTotalStrength());
            final boolean tooStrong  = playerSTR > 3f;
            final boolean canPuppet = !tooStrong && (mp >= puppetReq)
                    ;
            // Precedence: war first, then already a puppet, then the influence and strength tests,
            // and only then the enabled look.
            if (atWar) {
                puppetBtn.setText2(LanguageManager.translate("dip_puppet") + " (" + LanguageManager.translate("dip_war_status") + ")");
                puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                puppetBtn.setTextColor(neutralColor);
            } else if (country.isPuppet()) {
                puppetBtn.setText2(LanguageManager.translate("dip_already_puppet"));
                puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                puppetBtn.setTextColor(neutralColor);
            } else if (!canPuppet && !(enemyStrongTarget && isOnIdealOrGoodTerms)) {
                // Of the two disabled reasons, too-strong is shown first; otherwise the label
                // gives current against required influence.
                if (tooStrong) {
                    puppetBtn.setText2(LanguageManager.translate("dip_puppet_too_strong"));
                    puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                    puppetBtn.setTextColor(neutralColor);
                } else {
                    puppetBtn.setText2(LanguageManager.format("dip_puppet_infl", mp, puppetReq));
                    puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                    puppetBtn.setTextColor(neutralColor);
                }
            } else {
                puppetBtn.setText2(LanguageManager.translate("dip_puppet"));
                puppetBtn.setColor(BLUE);
                puppetBtn.setTextColor(Color.WHITE);
            }
        }

        // Influence is re-read here because the puppet section's value is scoped to its branch.
        if (traitorBtn != null) {
            final int mp = country.getInfluence(player.getName());
            if (atWar) {
                traitorBtn.setColor(DISABLED_BUTTON_COLOR);
                traitorBtn.setTextColor(neutralColor);
            } else if (mp >= 30) {
                traitorBtn.setColor(UiDraw.warnColor);
                traitorBtn.setTextColor(Color.WHITE);
            } else {
                traitorBtn.setColor(DISABLED_BUTTON_COLOR);
                traitorBtn.setTextColor(neutralColor);
            }
        }

        // ---- Espionage ----
        if (enabled) {
            // The active state drops the cost label and marks the button selected.
            espionageBtn.setText2(LanguageManager.translate("dip_espionage_active"));
            espionageBtn.setColor(UiDraw.warnColor);
            espionageBtn.setTextColor(Color.WHITE);
            espionageBtn.setSelected(true);
        } else {
            // Cost 4 + strength / 140 with integer division and strength floored at 0: strength
            // 700 gives 9 and strength 0 gives 4.
            long   cost   = 4 + Math.max(0, country.calculateTotalStrength()) / 140;
            espionageBtn.setText2(LanguageManager.format("dip_espionage_cost", cost));
            if (player.getDiplomacyPoints() >= cost) {
                espionageBtn.setColor(colorPurple);
                espionageBtn.setTextColor(Color.WHITE);
                espionageBtn.setText(null);
            } else {
                espionageBtn.setColor(DISABLED_BUTTON_COLOR);
                espionageBtn.setTextColor(neutralColor);
                espionageBtn.setText(LanguageManager.translate("dip_need_more_points_hint"));
            }
            espionageBtn.setSelected(false);
        }

        // ---- Intelligence report ----
        long intelCost = (long)((4 + Math.max(0, country.calculateTotalStrength()) / 140) * 0.8f);
        // The intel cost is the same base times 0.8, truncated: a base of 9 gives 7 and a base of
        // 4 gives 3.
        if (finished) {
            intelBtn.setColor(UiDraw.warnColor);
            intelBtn.setTextColor(Color.WHITE);
            intelBtn.setSelected(true);
            intelBtn.setText(LanguageManager.translate("dip_intel_active_tt"));
        } else {
            // The cost is written into the tooltip in both states; only the disabled one adds the
            // hint on a new line.
            if (player.getDiplomacyPoints() >= intelCost) {
                intelBtn.setColor(colorPurple);
                intelBtn.setTextColor(Color.WHITE);
                intelBtn.setText(LanguageManager.translate("dip_intel_tt") + " (" + intelCost + " DP)");
            } else {
                intelBtn.setColor(DISABLED_BUTTON_COLOR);
                intelBtn.setTextColor(neutralColor);
                intelBtn.setText(LanguageManager.translate("dip_intel_tt") + " (" + intelCost + " DP)\n"
                        + LanguageManager.translate("dip_need_more_points_hint"));
            }
            intelBtn.setSelected(false);
        }

        // ---- Support ----
        if (atWar) {
            // Support is blocked only by war; there is no cost or influence check here.
            supportBtn.setText2(LanguageManager.translate("dip_support") + " (" + LanguageManager.translate("dip_war_status") + ")");
            supportBtn.setColor(DISABLED_BUTTON_COLOR);
            supportBtn.setTextColor(neutralColor);
        } else {
            supportBtn.setText2(LanguageManager.translate("dip_support"));
            supportBtn.setColor(FOREST_GREEN);
            supportBtn.setTextColor(Color.WHITE);
        }

        // ---- Regime change ----
        if (regimeChangeBtn != null) {
            // A null block reason means the coup is allowed by SupportCalc; the button also needs
            // positive influence.
            String block2 = SupportCalc.getCoupBlockReason(vs, player, country);
            int    mp    = country.getInfluence(player.getName());
            regimeChangeBtn.setText2(LanguageManager.format("dip_regime_change_infl", mp));
            boolean enBtn = block2 == null && mp > 0;
            regimeChangeBtn.setColor(enBtn ? MAROON : DISABLED_BUTTON_COLOR);
            regimeChangeBtn.setTextColor(enBtn ? Color.WHITE : neutralColor);
            String tip = LanguageManager.translate("tt_dip_regime_change");
            // The tooltip starts from the base text plus a newline, then the block reason, or the
            // no-influence text when only influence is missing.
            if (block2 != null) {
                StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n");
                // The cooldown reason is formatted with the remaining days, floored at 0: cooldown
                // until day 120 on day 100 shows 20; every other reason is translated plainly.
                String blHide = ("coup_block_cooldown".equals(block2))
                        ? LanguageManager.format(block2, country == null ? 0 : Math.max(0, country.regimeChangeCooldownUntilDay - vs.day))
                        : LanguageManager.translate(block2);
                tip = tipBuilder.append(blHide).toString();
            } else if (mp <= 0) {
                tip = LayoutMath.appendLocalizedOne("coup_no_influence", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
            }
            regimeChangeBtn.setText(tip);
        }

        // ---- Foment uprising ----
        if (coupBtn != null) {
            // While an uprising is pending, no block reason is looked up, so the button keeps the
            // enabled colours and shows the running label and tooltip.
            boolean hasPendingUprising = UprisingHelper.getUprisingStatus(vs, player, country) != null;
            String block3 = hasPendingUprising ? null : UprisingHelper.getUprisingBlockReason(vs, player, country);
            coupBtn.setText2(hasPendingUprising
                    ? LanguageManager.translate("dip_uprising_running")
                    : LanguageManager.format("dip_uprising_cost", UiDraw.formatAmount(UprisingHelper.getUprisingCost(country))));
            // Enablement rests only on the block reason; the cost is shown but not compared with
            // the player's funds here.
            boolean en3 = block3 == null;
            coupBtn.setColor(en3 ? MAROON : DISABLED_BUTTON_COLOR);
            coupBtn.setTextColor(en3 ? Color.WHITE : neutralColor);
            String uprisingTip = LanguageManager.translate(hasPendingUprising ? "tt_dip_uprising_running" : "tt_dip_uprising");
            coupBtn.setText(block3 != null
                    ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(uprisingTip, "\n")
                            .append(UprisingHelper.getUprisingTooltipDetail(vs, player, country, block3))
                            .toString()
                    : uprisingTip);
        }

        // ---- Pull out ----
        if (pullOutBtn != null) {
            // Uses the isAlly field, not the method used elsewhere, and compares player and
            // country by reference.
            boolean canPullOut = country != null && player != country && country.isAlly && !AllianceHelper.sameLeader(player, country, 0);
            pullOutBtn.setVisible(canPullOut);
            if (canPullOut) {
                String block4 = AllianceHelper.getPullOutBlockReason(vs, player, country);
                int    mp    = country.getInfluence(player.getName());
                int    thr   = AllianceHelper.getRelationFactor(country);
                // Needs no block reason and influence at or above the selected nation's relation
                // factor; with 40 influence against 50 the button is disabled and the tooltip
                // shows both numbers.
                boolean enBtn = block4 == null && mp >= thr;
                // The cost label appears only when no block reason applies; otherwise the plain
                // pull-out label is used.
                pullOutBtn.setText2(block4 == null ? LanguageManager.format("dip_pullout_cost", mp, thr) : LanguageManager.translate("dip_pullout"));
                pullOutBtn.setColor(enBtn ? MAROON : DISABLED_BUTTON_COLOR);
                pullOutBtn.setTextColor(enBtn ? Color.WHITE : neutralColor);
                // The tooltip names the bloc of the selected nation's alliance leader; a block
                // reason or an influence shortfall is appended on a new line.
                String tip = LanguageManager.format("tt_dip_pullout", AllianceInviteAction.blocTitle(AllianceHelper.getAllianceLeader(country), 0), 730);
                if (block4 != null)
                    tip = LayoutMath.appendLocalizedOne(block4, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
                else if (mp < thr)
                    tip = LayoutMath.appendFormatted("dip_pullout_no_influence", new Object[]{thr, mp}, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
                pullOutBtn.setText(tip);
            }
        }

        // ---- Non-Aggression Pact button ----
        if (pactBtn != null) {
            // Today's day drives both the pact-in-force test and the remaining-time display.
            final int ndNpa  = vs.getTurn();
            final boolean alliedNpa = country.isInSameAlliance(player.getName(), vs.countries);
            // A pact recorded on either side counts as in force.
            final boolean pactActive  = player.hasNonAggressionPactWith(selected.name, ndNpa)
                    || country.hasNonAggressionPactWith(player.getName(), ndNpa);
            // Same-alliance partners get no pact button at all, whatever the pact state.
            if (alliedNpa) {
                pactBtn.setVisible(false);
            } else {
                pactBtn.setVisible(true);
                if (atWar) {
                    pactBtn.setText2(LanguageManager.translate("dip_pact") + " (" + LanguageManager.translate("dip_war_status") + ")");
                    pactBtn.setColor(DISABLED_BUTTON_COLOR);
                    pactBtn.setTextColor(neutralColor);
                    pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                } else if (pactActive) {
                    // Break button — shows days/years remaining (max of either side's entry).
                    int npaRem = Math.max(0,
                            Math.max(player.getNonAggressionPactExpiry(selected.name),
                                     country.getNonAggressionPactExpiry(player.getName())) - ndNpa);
                    // Remaining time is the later of the two sides' expiries minus today, floored
                    // at 0; 800 days shows 2 years by integer division, and 300 days shows 300
                    // days.
                    if (npaRem >= 365) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_break_years", npaRem / 365));
                    } else {
                        pactBtn.setText2(LanguageManager.format("dip_pact_break_days", npaRem));
                    }
                    pactBtn.setColor(GREY_BROWN);
                    pactBtn.setTextColor(Color.WHITE);
                    pactBtn.setText(LanguageManager.translate("tt_dip_pact_break"));
                } else {
                    // Sign button
                    final long npaSignCost = NonAggressionPactAction.signCost(player);
                    // The relation test runs before the point test, so a nation below 30 shows the
                    // relation message even when the player can pay.
                    final boolean npaRelOk = getAiRelation() >= 30;                              // AI must be well-disposed
                    final boolean npaDpOk  = player.getDiplomacyPoints() >= npaSignCost;
                    if (!npaRelOk) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_need_rel", 30));
                        pactBtn.setColor(DISABLED_BUTTON_COLOR);
                        pactBtn.setTextColor(neutralColor);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                    } else if (!npaDpOk) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_cost", npaSignCost));
                        pactBtn.setColor(DISABLED_BUTTON_COLOR);
                        pactBtn.setTextColor(neutralColor);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact") + "\n" + LanguageManager.translate("dip_need_more_points_hint"));
                    } else {
                        pactBtn.setText2(LanguageManager.format("dip_pact_cost", npaSignCost));
                        pactBtn.setColor(NEUTRAL);
                        pactBtn.setTextColor(Color.WHITE);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                    }
                }
            }
        }

        // ---- Declare War / Peace and ultimatum ----
        final boolean isTruce = vs.warManager.wasRecentlyFought(selectedId, selected.id);
        // The icon follows war status alone, independent of the pact and truce branches below.
        actionBtn.setIcon(atWar ? ImageAssets.diploTruceIcon : ImageAssets.warIcon);
        // Precedence for the war button: active war, then a pact, then a truce, then casus belli
        // and justification states.
        if (atWar) {
            actionBtn.setText2(LanguageManager.translate("dip_sign_peace"));
            actionBtn.setColor(UiDraw.successColor);
            actionBtn.setTextColor(Color.WHITE);
            actionBtn.setText(LanguageManager.translate("tt_dip_sign_peace"));
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else if (player.hasNonAggressionPactWith(selected.name, vs.getTurn())
                || country.hasNonAggressionPactWith(player.getName(), vs.getTurn())) {
            // A pact recorded on either side blocks declaring war.
            actionBtn.setText2(LanguageManager.translate("dip_pact_war_blocked"));
            // The pact test repeats the one in the pact section; either side's record blocks war
            // and the ultimatum.
            actionBtn.setColor(DISABLED_BUTTON_COLOR);
            actionBtn.setTextColor(neutralColor);
            actionBtn.setText(LanguageManager.translate("tt_dip_pact_war_blocked"));
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else if (isTruce) {
            // The truce suffix is a fixed, untranslated string.
            actionBtn.setText2(LanguageManager.translate("dip_declare_war") + " (Truce)");
            actionBtn.setColor(DISABLED_BUTTON_COLOR);
            actionBtn.setTextColor(neutralColor);
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else {
            // All costs here are in diplomacy points, scaled by the player's cost multiplier and
            // rounded: at 1.2, justifying costs 84 and the ultimatum 66.
            final int     ndWar          = vs.getTurn();
            // An existing casus belli skips justification and offers direct war.
            final boolean hasCasusBelli      = player.hasCasusBelliAgainst(selected.id, ndWar);
            // Only one justification can run at a time; a target colour key of -1 means none, so
            // any other value aimed elsewhere blocks a new one.
            final boolean jpThis = player.justificationTargetColorKey == selected.id;
            final boolean jpOther     = !jpThis && player.justificationTargetColorKey != -1;
            // Points are narrowed to int before the cost comparisons.
            final int     npDips     = (int) player.getDiplomacyPoints();
            final long    dclCost        = Math.round(player.getDiplomacyCostMultiplier() * 70f);
            final long    npUlt     = Math.round(player.getDiplomacyCostMultiplier() * 55f);

            // Shared hint, with a leading newline, appended to tooltips whose action cannot be
            // paid.
            final String  insuff   = LayoutMath.appendLocalizedOne("dip_need_more_points_hint", new StringBuilder("\n"));
            if (hasCasusBelli) {
                actionBtn.setText2(LanguageManager.translate("dip_declare_war_ready"));
                actionBtn.setColor(UiDraw.warnColor);
                actionBtn.setTextColor(Color.WHITE);
                actionBtn.setText(LanguageManager.translate("tt_dip_war"));
            } else if (jpThis) {
                // Remaining days are total minus days passed, shown on the cancel label.
                int npDays  = player.justificationTotalDays - player.justificationDaysPassed;
                actionBtn.setText2(LanguageManager.translate("dip_cancel_justification") + " (" + npDays + " " + LanguageManager.translate("dip_days") + ")");
                actionBtn.setColor(UiDraw.warnColor);
                actionBtn.setTextColor(Color.WHITE);
                String warGoalHint = LanguageManager.translate("tt_dip_cancel_justification");
                // The war-goal description, when non-empty, is appended to the cancel tooltip
                // after a newline.
                if (player.hasWarGoalAgainst(selected.id)) {
                    String wg = JustifyWarAction.describeWarGoal(player.warGoalReason, player.warGoalClaimCells, player.warGoalClaimShare, selected);
                    if (!wg.isEmpty()) warGoalHint = com.esotericsoftware.kryonet.a_2.i(warGoalHint, "\n", wg);
                }
                actionBtn.setText(warGoalHint);
            } else if (jpOther) {
                actionBtn.setText2(LanguageManager.translate("dip_justify_war"));
                actionBtn.setColor(DISABLED_BUTTON_COLOR);
                actionBtn.setTextColor(neutralColor);
                actionBtn.setText(LanguageManager.translate("dip_already_justifying"));
            } else {
                // The cost is shown on the label whether or not it can be paid; only colours and
                // the tooltip hint change.
                actionBtn.setText2(LanguageManager.translate("dip_justify_war") + " (" + dclCost + " DP)");
                if (npDips >= dclCost) {
                    actionBtn.setColor(UiDraw.warnColor);
                    actionBtn.setTextColor(Color.WHITE);
                    actionBtn.setText(LanguageManager.translate("tt_dip_justify"));
                } else {
                    actionBtn.setColor(DISABLED_BUTTON_COLOR);
                    actionBtn.setTextColor(neutralColor);
                    actionBtn.setText(LanguageManager.translate("tt_dip_justify") + insuff);
                }
            }

            // Ultimatum availability depends on points alone, whichever justification state
            // applied above.
            if (npDips >= npUlt) {
                ultimatumBtn.setColor(UiDraw.warnColor);
                ultimatumBtn.setTextColor(Color.WHITE);
                ultimatumBtn.setText(LanguageManager.translate("dip_btn_ultimatum_tt") + " (" + npUlt + " DP)");
            } else {
                ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
                ultimatumBtn.setTextColor(neutralColor);
                ultimatumBtn.setText(LanguageManager.translate("dip_btn_ultimatum_tt") + " (" + npUlt + " DP)" + insuff);
            }
        }

        // Runs after every visibility change on the foreign path, so hidden buttons are excluded
        // from placement.
        layoutWidgets();
    }

    public int helperBandPx = 0;

    public int value = 0;

    public final void setMilitary(int minus, final int plus, final int multiply) {
        // Example: minus 70, plus 10, multiply 200 gives 30; a ratio of 0.37 gives 37, then 7.4
        // rounds to 7, so 35. The division is in float, so a zero multiply does not throw:
        // infinity casts to the int maximum and is clamped to 100, and NaN casts to 0.
        maxIconHeight = militarySpending = Math.round(Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)))
                / 5.0f) * 5;
        TutorialManager.getInstance().onClickEvent("dip_mil_spending", Analytics.EventCategory.CLICK_UI);
    }

    public final void setPolice(int minus, int plus, int multiply) {
        int rawProgress = Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)));
        barWidth = nuclearSpending = Math.round(rawProgress / 5.0f) * 5;
    }

    @Override
    public final boolean onScroll(final float amountY) {
        // Returning false leaves the scroll for other handlers when the panel is hidden, compact
        // or has nothing to scroll.
        if (!visible || compact || maxScroll <= 0f) return false;
        // convert the pointer position from screen pixels to virtual UI units
        final float sx = (float) AppSupport.graphics.getWidth()  / UiDraw.virtualWidth;
        final float sy = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
        final int mx = (int)( AppSupport.inputHandler.getX() / sx);
        final int my = (int)( AppSupport.inputHandler.getY() / sy);
        // The bounds are inclusive, and a pointer outside the panel does not consume the event.
        if (mx < x || mx > x + getWidth() || my < y || my > y + getHeight()) return false;
        final float prev = scrollOffset;
        // Each unit of amountY moves the content by 120 units.
        scrollOffset = MathUtil.clamp(scrollOffset + amountY * 120.0f, 0f, maxScroll);
        // Children move by the change the clamp allowed, not the raw request. With offset 100, max
        // 150 and amountY 1, applied is 50.
        final float applied = scrollOffset - prev;
        if (applied != 0f) {
            moveChildren(0, (int)(-applied));
        }
        scrollVelocity = 0f;
        return true;
    }

    public final boolean isSelected() {
        // The nation's id must still equal selectedId and a country must be set.
        if (selectedNation == null || selectedId == -1 || selectedNation.id != selectedId || country == null) return false;
        return InstitutionRules.isTrackedCountry(country);
    }

    public final void setTaxOrConsumption(int minus, int plus, int multiply, boolean isTax) {
        // slider position as a percentage, snapped to steps of 5
        int rawProgress = Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)));
        // This local shadows the field value, so the field keeps its old number.
        int value = Math.round(rawProgress / 5.0f) * 5;
        Analytics.EventCategory category = Analytics.EventCategory.CLICK_UI;
        if (isTax) {
            this.taxRate = value;
            TutorialManager.getInstance().onClickEvent("dip_tax", category);
        } else {
            this.artilleryLimit = conscriptionRate = value;
            TutorialManager.getInstance().onClickEvent("dip_cons", category);
        }
    }

    public final void setScience(final int value, final int minus, final int plus) {
        // Here the span is divided by the third argument, plus, not by the first.
        final int rawProgress = Math.max(0, Math.min(100, (int) ((float) (value - minus) / plus * 100f)));
        scienceRate = Math.round(rawProgress / 5.0f) * 5;
        TutorialManager.getInstance().onClickEvent("dip_science", Analytics.EventCategory.CLICK_UI);
    }

    // ── Members the panel's parts call under other names (each hands on to the member that does
    // the work), and the small drawing parts draw() calls ──

    /** The id of this panel's claims: the contributors set the justify-war dialog counts. */
    public final HashSet claimedProvinces = contributors;
    /** Host hooks run by buttons whose work belongs to the map screen; null leaves them inert. */
    public Runnable proxyWarAction;
    public Runnable fallbackAction;
    public Runnable alliancePanelAction;
    public Runnable goldBar;
    /** Which of the map screen's side panels were open, as the rating panel records them. */
    public boolean tradeOpen;
    public boolean armyOpen;
    public boolean detailsOpen;

    /** A short message shown as a toast at the bottom of the panel. */
    public final void showMessage(String message, Color color) {
        toastText = message;
        messageColor = color;
        toastTimer = 2.5F;
        toastElapsed = 0.0F;
        toastCount++;
    }

    public final void drawToast(SpriteBatch batch, int x, int y, int width, int height) {
        float delta = AppSupport.graphics != null ? AppSupport.graphics.getDeltaTime() : 0.0F;
        toastElapsed += delta;
        toastTimer -= delta;
        int pad = UiDraw.dp(10);
        int boxWidth = width - UiDraw.dp(48);
        int boxHeight = getBodyLineHeight() + pad * 2;
        int boxX = x + (width - boxWidth) / 2;
        int boxY = y + height - boxHeight - UiDraw.dp(24);
        UiDraw.drawBox(batch, boxX, boxY, boxWidth, boxHeight, UiDraw.fillColor, messageColor, UiDraw.dp(2));
        String shown = fitText(boxWidth - pad * 2, toastText, false);
        UiDraw.drawCentered(boxX + boxWidth / 2, boxY + boxHeight / 2, messageColor, batch, shown);
        if (toastTimer <= 0.0F) {
            toastText = null;
        }
    }

    public static void applyPrimaryChoice(DiplomacyPanel3 panel, boolean isOur) {
        vassalTransfer(panel, isOur);
    }

    public static void applySecondaryChoice(DiplomacyPanel3 panel, boolean improve) {
        changeRelations(panel, improve);
    }

    /** Opens the map screen's alliance view at a tab, focused on the selected nation. */
    public static void showForeignTab(DiplomacyPanel3 panel, int tab) {
        MapScreen screen = MapScreen.instance;
        if (screen == null || panel.selectedNation == null) return;
        screen.closeOverlays();
        AllianceView view = screen.buildPanel;
        if (view != null) {
            view.focusCountryName = panel.selectedNation.name;
            view.showTab(tab);
        }
    }

    /** Signs (false) or breaks (true) the non-aggression pact: the flag is the action's "breaking". */
    public final void v0(boolean breakPact) {
        sendNonAggressionPact(breakPact);
    }

    public final void sendAction(InputAction action) {
        dispatchAction(action);
    }

    public final void rebuildContent() {
        refresh();
    }

    public final void refresh(boolean force) {
        refresh();
    }

    public final void refreshButtons(boolean force) {
        refresh();
    }

    public final void onWarsChanged() {
        refresh();
    }

    public final void setShown(boolean shown) {
        setVisible(shown);
    }

    public final boolean isShown() {
        return isActive();
    }

    public final void adjustScroll(int dx, int dy) {
        moveChildren(dx, dy);
    }

    public final float getFillRatio() {
        return getContributorRatio();
    }

    public final float computeSupportScore(CountryState master) {
        return getIntegrationProgress(master);
    }

    public final float getIntegrationProgressWith(CountryState master) {
        return getIntegrationProgress(master);
    }

    public final int panelX() {
        return x;
    }

    public final int panelY() {
        return y;
    }

    public final int panelWidth() {
        return width;
    }

    public final int panelHeight() {
        return height;
    }

    public final int relationValue() {
        return getAiRelation();
    }

    public final long getSelectedResourceAmount() {
        return getResourceAmount();
    }

    public final String getSelectedResourceKey() {
        return getResourceName();
    }

    public final Rectangle hitAreaFor(String key) {
        return getTutorialRect(key);
    }

    public static String coloredText(String text, Color color) {
        return colorize(text, color);
    }

    public static Color colorForPercent(int percent) {
        return percentColor(percent);
    }

    public static Color happinessColor(int percent) {
        return percentColor(percent);
    }

    public static Color colorForRatio(float coverage) {
        return coverageColor(coverage);
    }

    /** A living-standard level's colour: bad while on strike or at the lowest level. */
    public static Color relationColor(int level, boolean onStrike) {
        return tierColor(level, onStrike);
    }

    public static Color livingStandardColor(int level, boolean onStrike) {
        return tierColor(level, onStrike);
    }

    public static String goodsTooltip(CountryState country) {
        return buildGoodsTooltip(country);
    }

    public static String buildGoodsText(CountryState country) {
        return buildGoodsTooltip(country);
    }

    public static String governmentTooltip(String formName, GovernmentForm form) {
        return buildGovernmentTooltip(formName, form);
    }

    public final String militarySpendingTooltip(CountryState state) {
        return getMilitarySpendingTooltip(state);
    }

    public static String livingStandardTooltip(CountryState country, CountryState player) {
        return livingStandardText(country, player);
    }

    public static String getHomelandName(CountryState.ConqueredRegion group) {
        return homelandDisplayName(group);
    }

    public static String ellipsize(int maxWidth, String text, boolean useSmallFont) {
        return fitText(maxWidth, text, useSmallFont);
    }

    public static int getLargeCapHeight() {
        return bodyCapHeight();
    }

    public static int getSmallCapHeight() {
        return smallCapHeight();
    }

    public static int getSmallLineHeight() {
        return getTitleLineHeight();
    }

    public static int getLineHeight() {
        return getBodyLineHeight();
    }

    public static int textLineHeight() {
        return getBodyLineHeight();
    }

    /** Cap height and descent of the main font (the title row's text). */
    public static int glyphHeight() {
        BitmapFont font = UiDraw.font;
        return font != null ? Math.round(font.getCapHeight()) : UiDraw.scale(10);
    }

    public static int glyphDescent() {
        BitmapFont font = UiDraw.font;
        return font != null ? Math.round(Math.abs(font.getDescent())) : 0;
    }

    /** One stat row: a caption and a value line with padding, as getPanelHeight measures it. */
    public static int rowHeight() {
        return getPanelHeight();
    }

    public static int statsGap() {
        return getSpacing();
    }

    public static int getRowHeight(boolean compact) {
        return buttonRowHeight(compact);
    }

    /** One region-stat block: label, value line, bar and the gaps drawRegionStats uses. */
    public static int getBlockHeight() {
        return getTitleLineHeight() + UiDraw.scale(2) + getBodyLineHeight() + UiDraw.scale(4)
                + UiDraw.scale(7) + UiDraw.scale(8);
    }

    /** One tribute slider block: label line, bar and the note line below it. */
    public static int getTributeBlockHeight() {
        return getBodyLineHeight() + UiKit.scale(4) + UiKit.scale(14) + UiKit.scale(4)
                + getTitleLineHeight() + UiKit.scale(8);
    }

    public static int wellbeingHeight() {
        return getCardHeight();
    }

    /** The focus block is shown for countries that have institution focus slots. */
    public final boolean hasTopSection() {
        return selectedCountry != null && InstitutionRules.focusUnlocked(selectedCountry);
    }

    public final boolean hasExtraSection() {
        return country != null && InstitutionRules.focusUnlocked(country);
    }

    public final boolean isCompactSection() {
        return isLowInfluence();
    }

    public static int getCompactSectionHeight() {
        return getSectionHeight();
    }

    public static int getFullSectionHeight() {
        return randomOffsetSum();
    }

    /** The gift block starts below the support button, as the info box starts below the filter button. */
    public final int getGiftRowY() {
        return supportButton.y + supportButton.height + UiDraw.scale(12);
    }

    /** Happiness in percent at the panel's pending tax, conscription and social security values. */
    public final float projectedHappiness(CountryState player) {
        return player.projectHappiness01(taxRate, conscriptionRate, socialSecurityRate) * 100.0F;
    }

    /** The living standard the pending settings lead to. */
    public final float calcProjectHappinessScore(CountryState country) {
        LivingStandard.Breakdown b = LivingStandard.compute(country.getDevelopment01(),
                country.projectHappiness01(taxRate, conscriptionRate, socialSecurityRate), socialSecurityRate,
                country.socialShares, Math.max(0.0F, country.goodsCoverage), country.warExhaustion,
                country.activeEnemies.count > 0, country.economicCycleValue);
        LivingStandard.applyForm(b, ru.nortarex.david.cgs.game.GovernmentForms.get(country.currentForm).livingStandardFactor);
        return b.target;
    }

    /** The selected country's rating line, or null while it is unranked. */
    public final String buildFooter(boolean ownCountry) {
        GameState game = GameState.get();
        CountryRanking ranking = game.getRanking();
        CountryState shown = this.selectedCountry;
        int place = ranking != null && shown != null ? ranking.getRank(shown) : 0;
        return place > 0 ? RatingUtils.buildRatingText(ranking, game.previousRanking, shown) : null;
    }

    public final void drawRatingsCard(SpriteBatch batch, int x, int y, int w, int h, boolean selected, CountryState c,
            NationInfo nation, CountryState player, int mouseX, int mouseY) {
        drawRatingPanel(batch, x, y, w, h, selected, c, nation, player, mouseX, mouseY);
    }

    public static int drawFlagImage(int x, int y, int width, int height, NationInfo nation, SpriteBatch batch) {
        return drawFlag(x, y, width, height, nation, batch);
    }

    public static void drawSlider(float marker, int x, int y, int width, int height, int percent, Color fromColor,
            Color toColor, SpriteBatch batch) {
        drawRelationBar(marker, x, y, width, height, percent, fromColor, toColor, batch);
    }

    public static int drawStatBar(SpriteBatch batch, int x, int y, int width, int icon, Color tint, String caption, String value,
            Color valueColor, float rawValue, float min, float max, Color barColor, boolean squat, float marker) {
        return drawProgressBar(batch, x, y, width, icon, tint, caption, value, valueColor, rawValue, min, max, barColor,
                squat, marker);
    }

    public static void drawStatCard(SpriteBatch batch, int x, int y, int width, int height, String title, String value) {
        drawTitleBox(batch, x, y, width, height, title, value);
    }

    public static void drawGroupHeader(int x, int y, int width, int icon, SpriteBatch batch, String label) {
        drawIconLabel(x, y, width, icon, batch, label);
    }

    public static void drawSideButton(SpriteBatch batch, TextButton button, int icon, boolean rotated, boolean selected) {
        drawThumbnail(batch, button, icon, rotated, selected);
    }

    public final int drawSectionBreak(SpriteBatch batch, int x, int y, int width, boolean compact) {
        return drawHeader(batch, x, y, width, compact);
    }

    public final int drawTopSection(SpriteBatch batch, int x, int y, int width, CountryState country, int mouseX, int mouseY) {
        return drawFocusBlock(batch, x, y, width, country, mouseX, mouseY);
    }

    public final int drawTimelineCard(SpriteBatch batch, int x, int y, int width, CountryState country, int mouseX, int mouseY) {
        return renderCard(batch, x, y, width, country, mouseX, mouseY);
    }

    public final int drawTributePanel(SpriteBatch batch, int x, int y, int width, boolean gold, CountryState player) {
        return drawTributeSlider(batch, x, y, width, gold, player);
    }

    public final void drawConfirmPopup(SpriteBatch batch, int x, int y, int width, int height, int padding, int minY) {
        // the tier panel reads under these names the rows the layout places (tribute rows at anchorY2,
        // the decree cost under the integrate button) and the tribute values the drags and refresh set
        tributeRowY = anchorY2;
        decreeCostY = cachedLayoutWidth;
        goldTributePercent = goldTribute;
        resourceTributePercent = resourceTribute;
        drawTierPanel(batch, x, y, width, height, padding, minY);
    }

    public final void drawSupportPopup(SpriteBatch batch, int x, int width, int padding) {
        drawGiftSection(batch, x, width, padding);
    }

    public final void drawFilterPopup(SpriteBatch batch, int x, int width, int padding) {
        drawInfoPanel(batch, x, width, padding);
    }

    /** The nuclear spending slider: 0..100 with the production threshold at 25. */
    public static void drawNuclearSlider(SpriteBatch batch, int x, int y, int width, int height, int spending) {
        drawRelationBar(25.0F, x, y, width, height, spending, UiDraw.secondaryColor, Color.valueOf("d4a017ff"), batch);
    }

    /**
     * The military spending slider: 0..100 filled to the spending, with the government form's
     * militarism baseline (a 0..1 share of the bar) shaded and ticked as its floor.
     */
    public static void drawMilitarySlider(SpriteBatch batch, int x, int y, int width, int height, int spending, float floor) {
        drawRelationBar(100.0F, x, y, width, height, spending, UiDraw.secondaryColor, UiDraw.badColor, batch);
        drawTickMarks(floor * 100.0F, 100.0F, x, y, width, height, batch);
    }

    /** The panel's remaining side buttons, drawn where they are visible. */
    public final void drawExtraButtons(SpriteBatch batch) {
        TextButton[] extra = {btnExtra, btnBack, btnInfo, btnOptions};
        for (TextButton button : extra) {
            if (button != null && button.visible) {
                button.draw(batch, 0, 0);
            }
        }
    }

    /** The collapsed panel: its frame at header height with the expand box. */
    public final void drawCollapsed(SpriteBatch batch, int x, int y, int width, int height) {
        int headerHeight = UiDraw.dp(44) + UiDraw.dp(32) * 2;
        UiDraw.drawPanel(batch, x, y, width, Math.min(height, headerHeight));
        if (this.selectedNation != null) {
            String title = fitText(width - UiDraw.dp(96), this.selectedNation.getDisplayName(), false);
            UiDraw.drawText(x + UiDraw.dp(32), y + UiDraw.dp(32), TEXT, batch, title);
        }
        int closeSize = UiDraw.dp(28);
        int closeX = x + width - closeSize - UiDraw.dp(8);
        int closeY = UiDraw.dp(8) + y;
        UiDraw.drawBox(batch, closeX, closeY, closeSize, closeSize, UiDraw.buttonColor, UiDraw.outlineColor, UiDraw.dp(2));
        UiDraw.drawCentered(closeX + closeSize / 2, closeY + closeSize / 2, TEXT, batch, "+");
    }

    /** Switches the action buttons on or off (with no target or no player they are off). */
    public final void setButtonsEnabled(boolean enabled) {
        if (children == null) return;
        for (BaseActor child : children) {
            if (child instanceof TextButton button) {
                button.enabled = enabled;
                button.interactive = enabled;
            }
        }
    }

    /** The vassal integration row: the integrate button and the take and give land buttons under it. */
    public final void setWidgetsVisible(boolean visible) {
        if (linkButton != null) linkButton.visible = visible;
        if (vassalTakeButton != null) vassalTakeButton.visible = visible;
        if (vassalGiveButton != null) vassalGiveButton.visible = visible;
    }

    public final void setSecondaryVisible(boolean visible) {
        setActionButtonsVisible(visible);
    }

    /** A map selection started from the panel ended; with reshow the panel comes back. */
    public final void closeSelection(boolean reshow) {
        if (reshow) setVisible(true);
        refresh();
    }

    /** A square side button beside the panel (its host gives it an action); hidden until shown. */
    private static TextButton sideButton() {
        TextButton button = hiddenButton();
        button.width = button.height = UiDraw.dp(56);
        return button;
    }

    /** A button the panel keeps but no layout placed: hidden until a refresh shows it. */
    private static TextButton hiddenButton() {
        TextButton button = new TextButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        button.visible = false;
        return button;
    }

    // The controls and handler slots the panel's parts declare final but no constructor part
    // creates; they start hidden and unplaced, and the refresh and layout code sets them up.
    {
        hoverHandler = new HoverHandler();
        toggleButton = hiddenButton();
        // the two side buttons beside the own country's panel: the course tree and the government
        btnDetails = sideButton();
        btnOk = sideButton();
        btnExtra = hiddenButton();
        btnBack = hiddenButton();
        btnInfo = hiddenButton();
        btnOptions = hiddenButton();
        closeButton = hiddenButton();
        backButton = hiddenButton();
        tributeButton = hiddenButton();
        giftButton = hiddenButton();
        demandButton = hiddenButton();
        clickListener = new app.editor.Widgets.ClickListener();
        relationsButton = hiddenButton();
        tradeButton = hiddenButton();
        peaceButton = hiddenButton();
        embassyButton = hiddenButton();
        guaranteeButton = hiddenButton();
        confirmButton = new Control(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        cancelButton = hiddenButton();
        btnLeft = hiddenButton();
        btnRight = hiddenButton();
        btnAction = hiddenButton();
        scrollHandler = new PanelListeners.ScrollHandler();
        tapHandler = new PanelListeners.TapHandler();
        keyHandler = new PanelListeners.KeyHandler();
        dragHandler = new PanelListeners.DragHandler();
        actionButton = hiddenButton();
        diplomacyAllyButton = new HoverListener();
        diplomacyActionsTypeLabel = new ReleaseListener();
        champion = new editor.Listeners.DragHandler();
        contentList = null;
        relationsTabButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        tradeTabButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        warTabButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        tributeTabButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        decreaseButton = new Control(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        increaseButton = new Control(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        scrollUpButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        scrollDownButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        acceptButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        declineButton = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        nextListener = new app.editor.MapScreen.NextListener(MapScreen.instance);
        cropCover = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
        posToNationButton = hiddenButton();
        rowButton = hiddenButton();
        toggle = new PanelWidgets.Toggle();
        selector = new PanelWidgets.Selector();
        firstButton = new PanelButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        secondButton = new PanelButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        thirdButton = new PanelButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        fourthButton = new PanelButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        button = new Button(0, 0, 1, 1, UiDraw.buttonColor, "");
    }

    /** Leaves the espionage and intel modes (the espionage and intel buttons call it by this name). */
    public final void resetView() {
        resetHover();
    }

    /** Lays the buttons out again (= layoutWidgets). */
    public final void updateLayout() {
        layoutWidgets();
    }
}
