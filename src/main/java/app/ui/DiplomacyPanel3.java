/*
 * Holds the state of a diplomacy HUD panel as plain public fields, with no methods of its own. It
 * defines shared color constants and two lookup tables that map resource names to asset keys. It
 * keeps cached layout measurements, drag, scroll and fade state, tribute and rate values, and the
 * handler and button objects for input. Any code that reads or writes these fields shares the same
 * mutable state, because nothing here is private or synchronized.
 */
package app.ui;

import app.editor.ClickHandler;
import app.editor.ClickListener;
import app.editor.ConfirmDialog;
import app.editor.ConfirmListener;
import app.editor.DragHandler;
import app.editor.EntryTable;
import app.editor.HoverHandler;
import app.editor.KeyHandler;
import app.editor.NationInfo;
import app.editor.PressHandler;
import app.editor.ScrollHandler;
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

/**
 * Declared final, so nothing can subclass it; as a HudBase, it holds the panel state and inherits
 * whatever HudBase supplies.
 */
public final class DiplomacyPanel3 extends HudBase {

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
    public static final Color COLOR_BLUE = UiDraw.themed("3359a6ff", "598cf2ff");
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

    public int buttonHeight;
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

    public NationInfo selectedNation;
    public String filter = "";
    public int focusRow = -1;
    public ConfirmDialog confirmDialog;
    public ConfirmListener confirmListener;
    public ClickListener clickListener;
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
    /**
     * dragStartX and fadeAlpha start negative, at -1.0F, which is below any alpha in the usual 0
     * to 1 range.
     */
    public float dragStartX = -1.0F;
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
    /**
     * Each entry is a separate int array, and the code never sets the arrays' length or layout.
     */
    public final ArrayList<int[]> rowBounds = new ArrayList<>();

    public final ArrayList<EntryTable.Entry> entries = new ArrayList<>();

    /**
     * The handler and button fields are final and have no initializer, so each one is assigned
     * exactly once per instance and can't be swapped later.
     */
    public final PressHandler pressHandler;
    public final ClickHandler clickHandler;
    public final HoverHandler hoverHandler;
    public final KeyHandler keyHandler;
    public final ScrollHandler scrollHandler;
    public final DragHandler dragHandler;
    public final Button dragOverlay;
    public final TextButton armyArea;
    public int regionX = 0;
    public int activeTab2 = 0;
    public int rowCount = 0;
    public int scrollOffset = 0;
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
    public final TextButton btnNext;
    public final TextButton btnClose;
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
    public final TextButton btnAdd;
    public final TextButton btnRemove;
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
    public final TextButton cedeLandButton;
    public final TextButton btnUp;
    public final TextButton btnDown;
    public final TextButton puppetButton;
    public final TextButton addButton;
    public final TextButton buttonQuit;
    public final TextButton toggleButton;
    public final TextButton allyButton;
    public final TextButton espionageButton;
    public final TextButton btnFilter;
    public boolean active = false;

    public final TextButton supportButton;

    public final TextButton regimeChangeButton;
    public final TextButton uprisingButton;

    public boolean finished = false;
    public String tooltipText = null;
    public float hoverX = 0.0F;
    public float hoverY = 0.0F;
    public float scrollVelocity = 0.0F;
    public boolean expanded = false;
    public int activeTab = -1;

    public int contentHeight = 0;

    public int cachedLayoutHeight = 0;
    public String tooltipText2 = null;
    public final TextButton btnHelp;
    public String headerText;
    public String areaLabel;
    public String footerText;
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
    public int buttonX;
    public int buttonTop;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public final TextButton callAlliesButton;
    public final TextButton btnPlus;
    public final TextButton btnMinus;
    public final TextButton allianceCheck;
    public final TextButton pactButton;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public int buttonHeight3;
    public final TextButton bribeButton;

    public final TextButton btnLocked;
}
