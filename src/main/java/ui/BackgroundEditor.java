/*
 * Holds the state and helpers for a settings and nation-list screen. It carries a theme-aware
 * colour palette, many public layout, scroll, animation and selection fields, and static helpers
 * for text fitting, markup, hit tests, dashed lines, shadows and nation lists. The constructor
 * reads the shared GameState once and turns its stored difficulty, aggression, cell size, battle,
 * development and epidemic values into slider positions. Static fields are set in textual order,
 * so the arrays declared above the static block already exist when that block fills them.
 */
package ui;

import app.Launcher;
import ui.cell.TextButton;
import draw.TextureId;
import draw.Textures;
import app.editor.KeyedComparator;
import app.editor.NationInfo;
import editor.NoticeHost;
import editor.Panels.EntryItem;
import editor.Panels.ResourceSet;
import editor.Panels.ScreenListener;
import app.editor.UiDraw;
import editor.WorldState;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Random;

public final class BackgroundEditor extends HudBase {

    /**
     * One renderer shared by every instance; each constructor call resets it with
     * setActiveIndex(-1).
     */
    public static final TopBarFlagRenderer EMPTY = new TopBarFlagRenderer();

    // Color palette
    public static final Color textColor = UiDraw.themeColor("26211aff", "dfdfe4ff");
	public static final Color accentColor = UiDraw.themeColor("594f47ff", "a8a8adff");
	public static final Color hostColor = UiDraw.themeColor("99731aff", "e0b64bff");
	public static final Color disabledColor = UiDraw.themeColor("40382eff", "c5c5caff");
	/**
	 * A fixed colour with alpha 0.2 that does not follow the theme.
	 */
	public static final Color overlayColor = new Color(0f, 0f, 0.02f, 0.2f);
    /**
     * This and the other blank finals below must be assigned exactly once, which the static block
     * does.
     */
    public static final Color battleColor;
    public static final Color dimColor = new Color(0.47f, 0.44f, 0.39f, 1f);
	public static final Color highlightColor2 = new Color(0.85f, 0.65f, 0.15f, 1f);
	public static final Color badColor = UiDraw.themeColor("524a3dbf", "a8a8adbf");
    public static final Color frameColor;
	public static final Color highlightColor3 = UiDraw.themeColor("3f7f37ff", "4f9e58ff");
    public static final Color barColor = UiDraw.themeColor("cfc3abff", "4a4744ff");
    public static final Color readyColor = new Color(0.2f, 0.55f, 0.25f, 1f);
    public static final Color notReadyColor = new Color(0.65f, 0.3f, 0.2f, 1f);
    public static final Color disabledTextColor = new Color(0.88f, 0.86f, 0.82f, 1f);
    
	public static final Color readyColor2 = new Color(0.2f, 0.7f, 0.3f, 1f);
    public static final Color notReadyColor2 = new Color(0.75f, 0.25f, 0.2f, 1f);
    public static final Color glowColor = new Color(1f, 0.82f, 0.15f, 1f);
    public static final Color noticeColor = new Color(1f, 0.85f, 0.25f, 1f);
    public static final Color amberGold = new Color(0.85f, 0.65f, 0.15f, 1f);
    /**
     * Color.valueOf parses an rrggbbaa hex string, so these fixed colours do not change with the
     * theme.
     */
    public static final Color lightSlate = Color.valueOf("e2e8f0ff");
    public static final Color slateGrey = Color.valueOf("475569ff");
    public static final Color parchment = Color.valueOf("e6c27aff");
    public static final Color alarmRed = Color.valueOf("d44646ff");
    public static final Color skyBlue = Color.valueOf("8cb8d9ff");
    public static final Color highlightColor = Color.valueOf("1e3a8aff");
    public static final Color leafGreen = Color.valueOf("91c068ff");
    public static final Color yellowHi = Color.valueOf("f1c40fff");
    public static final Color seaGreen = Color.valueOf("66c2a5ff");
    public static final Color plumDark = Color.valueOf("4a1c40ff");
    public static final Color roseLight = Color.valueOf("e6a8a8ff");
    public static final Color darkRed = Color.valueOf("8b0000ff");
    /**
     * Six entries indexed by the caller; each entry passes the same string for both theme
     * arguments, so only PLAYER_COLORS_LIGHT differs between the two variants.
     */
    public static final Color[] PLAYER_COLORS = {
		UiDraw.themeColor("736b61ff", "736b61ff"),
		UiDraw.themeColor("736b61ff", "736b61ff"),
		UiDraw.themeColor("3d7347ff", "3d7347ff"),
		UiDraw.themeColor("295c8cff", "295c8cff"),
		UiDraw.themeColor("9e5c1aff", "9e5c1aff"),
		UiDraw.themeColor("992424ff", "992424ff")
	};
	public static final Color[] PLAYER_COLORS_LIGHT = {
		UiDraw.themeColor("736b61ff", "a8a199ff"),
		UiDraw.themeColor("736b61ff", "a8a199ff"),
		UiDraw.themeColor("3d7347ff", "6fbf7dff"),
		UiDraw.themeColor("295c8cff", "5fa8deff"),
		UiDraw.themeColor("9e5c1aff", "d99a4eff"),
		UiDraw.themeColor("992424ff", "e8706aff")
	};
    public static final Color onColor;
	public static final Color tierMidColor;
	public static final Color offColor;
	public static final Color[] WIN_COLORS;
	public static final Color[] LOSE_COLORS;
	/**
	 * Cached decimal strings for 0 to 20, so callers showing small counts avoid building a new
	 * string each frame.
	 */
	public static final String[] NUMBER_LABELS = new String[21];
	
    /**
     * The argument is an offset from 100, so i = -20 produces "80%" and i = 35 produces "135%",
     * each preceded by the tier markup for that total and closed with "[]" to end the colour.
     */
    public static String percentLabel(int i, String prefix) {
		int p = i + 100;
		String color = tierColorText(p);
		return LanguageManager.format(prefix, color + p + "%[]");
	}
	
	static {
		// The array already exists here because its initializer comes earlier in the class than
		// this block.
		for (int i = 0; i < NUMBER_LABELS.length; i++) NUMBER_LABELS[i] = String.valueOf(i);
		// Four tiers in each table; the last tier uses the same pair of strings in both WIN_COLORS
		// and LOSE_COLORS.
		WIN_COLORS = new Color[]{
			UiDraw.themeColor("4C9A3Fff","7ed17aff"),
			UiDraw.themeColor("9AA83Aff","c3d66bff"),
			UiDraw.themeColor("C99A2Eff","e8c15fff"),
			UiDraw.themeColor("A3281Fff","ec756dff")
		};
		LOSE_COLORS = new Color[]{
			UiDraw.themeColor("3F7F33ff","7ed17aff"),
			UiDraw.themeColor("6B7419ff","c3d66bff"),
			UiDraw.themeColor("946A12ff","e8c15fff"),
			UiDraw.themeColor("A3281Fff","ec756dff")
		};
		// These assignments fill the blank finals declared earlier; leaving any one out is a
		// compile error.
		tierMidColor = UiDraw.themeColor("994d1aff", "e0a050ff");
		onColor = UiDraw.themeColor("338033ff", "5fbf6bff");
		offColor = UiDraw.themeColor("991a1aff", "ec756dff");
		frameColor = UiDraw.themeColor("524a3d8c", "a8a8ad8c");
		battleColor = UiDraw.themeColor("ded4bf8c", "48484d8c");
	}
    
    public String primaryText = null;

    public String countryName2 = null;

    public String defaultText = "";

    public String formName = null;

    public GovernmentForm countryInfo = null;

    public int viewMode = 0;

    public int footerTextInt;
	public String footerText;
	public int toggleWidth;
	public String leftLabel;
	public String caption;
	public String description;
	public String countryName;
	public String hintText;
	public EntryItem entry;
	public int columnOffset;
	public String gameName;
	public TextButton hintButton;
	public String filterText;
	public int headerX;
	public int headerY;
	public int panelX;
	public int hitX2;
	public int panelY;
	public String countryTitle;
	public int hitY2;
	public int barLimit;
	public int panelWidth;
	public String countryHint;
	public int hitWidth2;
	public int flagY;
	public int panelHeight;
	public String authorText;
	public int hitHeight2;
	public int row1Y;
	public int bodyX;
	public String clickHint1;
	public String actionLabel1;
	public int dataY;
	public int bodyY;
	public String clickHint2;
	/**
	 * Rounds the loaded font's line height up to a whole pixel and falls back to dp(17) while no
	 * body font is set.
	 */
	public static int getDefaultLineHeight() {
		BitmapFont font = UiDraw.bodyFont;
		return font != null ? (int)Math.ceil(font.getLineHeight()) : UiDraw.dp(17);
	}
	public String actionLabel2;
	public int descY;
	public int bodyWidth;
	public int column1X;
	public String leftTopLabel;
	public String actionLabel3;
	public int colorKeyY;
	public int clearHeight;
	public int contentLeft;
	public String areaLabel;
	public final ArrayList allianceMembers = new ArrayList();
	public int detailY;
	public int footerY;
	public int column1Width;
	public String actionSub1;
	public final ArrayList countries = new ArrayList();
	public int countryPosY;
	public int columnWidth;
	public int contentWidth;
	public String actionSub2;
	public int listHeight;
	public int iconSize;
	public int rightX;
	public String actionSub3;
	public final ArrayList flagEntries = new ArrayList();
	public int flagX;
	public int nameX;
	public int contentY;
	/**
	 * Returns the space closest to the middle of the string, or -1 when there is none. With "New
	 * South Wales" (length 15, mid 7), the spaces are at 3 and 9, at distances 4 and 2, so 9 is
	 * returned. On a tie the strict less-than keeps the earlier space. A null string throws.
	 */
	public static int indexOfSpaceNearestMiddle(String s) {
		int mid = s.length() / 2;
		int best = -1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ') continue;
			if (best < 0 || Math.abs(i - mid) < Math.abs(best - mid)) best = i;
		}
		return best;
	}
	public String neighborsLabel;
	public final ArrayList chatList = new ArrayList();
	public int cursorX;
	public int infoY;
	public int column2Width;
	public String alliesLabel;
	public int flagYAlt;
	public int listX;
	public int baseWidth;
	public String sectionLabel;
	public final ArrayList listItems = new ArrayList();
	public int headerLineCount = 0;

	public float tabBlend = 0f;

	public int rowX;
	public int rowY;
	public int rowWidth;
	public String rowLabel;
	public CardAction actionHandler;
	public int tipX;
	public int tipY;
	public int tipWidth;
	public String tipText;
	
	/**
	 * Index into difficulties, so the default of 2 is NORMAL; the constructor overwrites it.
	 */
	public int difficultyIndex = 2;
	public int sliderX;
	public int sliderY;
	public int sliderWidth;
	public String sliderLabel;
	/**
	 * The position in this array is what difficultyIndex stores; reordering it changes which
	 * difficulty every saved index refers to.
	 */
	public final Difficulty[] difficulties = {
		Difficulty.VERY_EASY,
		Difficulty.EASY,
		Difficulty.NORMAL,
		Difficulty.HARD
	};
	public int checkX;
	public int checkY;
	public int checkSize;
	public String checkLabel;

	/**
	 * Slider position in 0 to 100, filled by the constructor from the stored aggression.
	 */
	public int aggressionLevel = 25;
	public int statusX;
	public int statusY;
	public int statusWidth;
	public String statusLabel;
	public boolean dragSlotZero = false;
	/**
	 * Holds the 0 to 100 slider level, not the raw stored cell size; see the mapping in the
	 * constructor.
	 */
	public int cellSize = 50;
	/**
	 * Skips drawing when the font or text is null. The text is first truncated to maxWidth and
	 * then measured, so centring uses the fitted width; integer division can shift odd widths half
	 * a pixel left.
	 */
	public static void drawCenteredText(com.badlogic.gdx.graphics.g2d.k_2 batch, BitmapFont font, String text, int cx, int y, int maxWidth, Color color) {
		if (font == null || text == null) return;
		String fitted = truncateText(maxWidth, font, text);
		int textWidth = measureTextWidth(font, fitted);
		drawColoredText(batch, font, fitted, cx - textWidth / 2, y, color);
	}
	public int blockY;
	public boolean dragSlotFive = false;
	/**
	 * Defaults only; the constructor replaces both from the stored scales.
	 */
	public float battleBuff = 1.15f;
	public boolean dragSlotOne = false;
	public float devBuff = 2.1f;
	public boolean dragSlotTwo = false;
	/**
	 * True only when the feature is switched on and not locked in the shared state.
	 */
	public static boolean isFeatureActive() {
		GameState state = GameState.get();
		return state.featureEnabled && !state.featureLocked;
	}
	public boolean dirty = true;
	public int epidemicLevel = 25;
	public int columnIndex;
	public int diceFace = 5;
	public int iconHeight;
	public String mouseOverStatus;

	public int lineX;
	public int currentScroll;
	public int valueColumnY;
	public String statusText;
	public int rowHeight;
	public int rowGap2;
	public int contentLimit;
	public int sectionWidth;
	public int resetCount;
	public int lineHeight;
	public int lastTouchX;
	public int lastTouchY;
	public int rowGap;
	public int cardX;
	public int cardY;
	public int cardWidth;
	public int cardHeight;
	public int buttonX;
	public int buttonY;
	public int buttonWidth;
	public int buttonHeight;
	public int tooltipX;
	public int tooltipY;
	public int tooltipWidth;
	public int tooltipHeight;
	public ListEntry selectedEntry;
	public int legendX;
	public int legendY;
	public int legendWidth;
	public int gridX;
	public int gridY;
	public int gridWidth;
	public int gridHeight;
	public int marginX;
	public CardTooltip actionLinks;
	public int marginY;
	public int spacing;
	public CleanRunButton countryPanel;
	public int padding;
	public int titleY;
	public int titleHeight;
	public ListEntry hoverEntry;
	public int summaryY;
	public int summaryHeight;
	public int scrollBarX;
	public NationInfo selectedNation;
	public ListEntry pressedEntry;
	public int scrollBarY;
	public ListEntry focusedEntry;
	public TextButton backButton;
	public TextButton startButton;
	public int dividerX;
	public int dividerY;

	public boolean dragSlotFour = false;
	/**
	 * Clamped to the range 0 to 4 when the constructor reads the stored map offset.
	 */
	public float mapOffsetY = 0.75f;
	public boolean hovered = false;
	public boolean cleanRunEnabled = true;
	public boolean autoPlay2 = false;
	public boolean autoPlay = false;
	public String emptyText = "";
	public final ArrayList entries = new ArrayList();
	/**
	 * Three parallel four-slot arrays sharing one index.
	 */
	public final int[] slotValues = new int[4];
	public final int[] slotTargets = new int[4];
	public final int[] slotOrder = new int[4];
	public boolean adventurerMode = false;
	public boolean animating = false;
	public final ArrayList pendingEntries = new ArrayList();
	public final HashMap entryCache = new HashMap();
	public float lineY = 0f;
	public float currentScrollValue = 0f;
	public float maxScrollValue = 0f;
	public int contentHeightValue = 0;
	public boolean disabled = false;
	public float fadeAmount = 0f;
	public boolean animating2 = false;
	public float delayTime = 0f;

	public String findQuery = "";
	public boolean expanded = false;
	public final ArrayList allCountries = new ArrayList();
	public final ArrayList filteredCountries = new ArrayList();
	public float listScroll = 0f;
	public float maxScroll = 0f;
	public int selectedIndex = -1;
	public boolean dragging = false;
	public float dragY = 0f;
	public boolean dragThresholdPassed = false;

	public int hoverIndex = -1;
	public float diceElapsed = 0f;
	public float delay = 0f;
	public final Random rng = new Random();
	public boolean hoveredFlag = false;

	public int resetIndex = -1;
	public int lastTouchXValue = 0;
	public int lastTouchYValue = 0;

	public boolean activeFlag = false;

	public int scrollOffset = -1;
	public boolean overMap = false;
	public boolean dragRowMode = false;
	public boolean darkTheme = false;
	public float themeBlend = 0f;
	public float phase = 0f;

	/**
	 * Parallel arrays for up to 30 particles, all indexed together; particleCount marks how many
	 * slots are live.
	 */
	public final float[] particleX = new float[30];
    public final float[] particleY = new float[30];
    public final float[] particleSize = new float[30];
    public final float[] particleSpeed = new float[30];
    public final float[] particleAge = new float[30];
    public final float[] particleAlpha = new float[30];
    public final float[] particleLife = new float[30];

    public int particleCount = 0;
    public float burstAlpha = 0;
    public float burstTime = 0;

    public boolean layoutPending = true;
    public boolean refreshPending = true;

    public int entryCount = 0;
    /**
     * Up to 32 rows; entryX, entryY, entryWidth, countryRows, entryLabels and previewValues share
     * one index, and entryCount bounds it.
     */
    public final int[] entryX = new int[32];
    public final int[] entryY = new int[32];
    public final int[] entryWidth = new int[32];

    
    public final NationInfo[] countryRows = new NationInfo[32];
    public final String[] entryLabels = new String[32];
    public final String[] previewValues = new String[32];

    
    public int statCount = 0;
    /**
     * Five parallel slots for labels, positions and values, bounded by statCount.
     */
    public final String[] statLabels = new String[5];
    public final int[] statY = new int[5];
    public final String[] statValues = new String[5];

    
    /**
     * -1 means no focused row.
     */
    public int focusRow = -1;
    public int footerRowY = -1;
    public String onLabelValue = "";

    public String offLabelValue = "";
    
    public final String[] countryNamesArray = new String[4];
	/**
	 * Mutable scratch colours and bounds kept as finals so drawing can reuse them instead of
	 * allocating.
	 */
	public final Color borderColorValue = new Color();
	public final Color lerpColorValue = new Color();
	public final int[] boundsValue = new int[4];
	
	public final ResourceSet resources;
    public final ScreenListener listener;
	
	
	/**
	 * The order of the blocks matters: difficultyIndex is first matched to the stored difficulty,
	 * then used as the base for the battle and development values, and finally replaced by the
	 * difficulty inferred from those values.
	 */
	public BackgroundEditor(ResourceSet resources, ScreenListener listener, boolean adventurerMode) {
		this.resources = resources;
		this.listener = listener;
		this.adventurerMode = adventurerMode;
		// The theme blend starts fully at 0 or 1, matching the stored theme, so no fade plays on
		// open.
		themeBlend = (darkTheme = GameState.darkTheme) ? 1f : 0f;
		EMPTY.setActiveIndex(-1);
		GameState state = GameState.get();
		// If the stored difficulty is null or not in the array, the default index 2 stays.
		if (state.difficulty != null) {
			for (int i = 0; i < difficulties.length; i++) {
				if (difficulties[i] == state.difficulty) { difficultyIndex = i; break; }
			}
		}
		{
			// Piecewise map onto 0 to 100. Aggression 0.5 gives aggr -50 and level 25, aggression
			// 1.0 gives 50, 2.0 gives 50 + 100/10 = 60, and 6.0 reaches 100. Anything beyond that
			// is clamped.
			float aggr = state.aggression * 100f - 100f;
			aggressionLevel = aggr <= 0 ? Math.round((aggr + 100f) / 2f) : Math.round(50f + aggr / 10f);
			if (aggressionLevel < 0) aggressionLevel = 0;
			if (aggressionLevel > 100) aggressionLevel = 100;
		}
		{
			// Maps the stored size (1..5 low half, above 5 upper half) onto a 0..100 slider
			int size = state.cellSize;
			// Size 1 gives 0, size 5 gives 50, size 14 gives 9/0.9 + 50 = 60, and size 50 gives
			// 100; results outside 0 to 100 are clamped.
			int level = size <= 5 ?
				Math.round((size - 1) * 12.5f) :
				Math.round((size - 5) / 0.9f + 50f);
			cellSize = level;
			if (level < 0) cellSize = 0;
			if (cellSize > 100) cellSize = 100;
		}
		{
			// The scale is applied to the base difficulty's own factor. When the product is within
			// 0.001 of the base, the exact base value is kept; otherwise it is clamped between 0
			// and four times NORMAL's factor. Index 1 is used for battle and index 0 for
			// development, the same indices toPercent takes.
			Difficulty base = difficulties[difficultyIndex];
			float ub = state.battleScale * base.battle;
			float deltaB = ub - base.battle;
			battleBuff = Math.abs(deltaB) < 0.001f ? base.battle : Math.max(0f, Math.min(Difficulty.NORMAL.factor(1) * 4f, ub));
			float ud = state.developmentScale * base.development;
			float deltaD = ud - base.development;
			devBuff = Math.abs(deltaD) < 0.001f ? base.development : Math.max(0f, Math.min(Difficulty.NORMAL.factor(0) * 4f, ud));
			// Development is passed first. If no array entry matches the inferred difficulty,
			// difficultyIndex keeps the value found above.
			Difficulty inferred = Difficulty.fromFactors(devBuff, battleBuff);
			for (int i = 0; i < difficulties.length; i++) {
				if (difficulties[i] == inferred) { difficultyIndex = i; break; }
			}
		}
		dirty = state.dirty;
		{
			// A rate of 1 gives 25 and a rate of 4 gives 100; results outside 0 to 100 are
			// clamped.
			epidemicLevel = Math.round(state.epidemicRate * 25f);
			if (epidemicLevel < 0) epidemicLevel = 0;
			if (epidemicLevel > 100) epidemicLevel = 100;
		}
		mapOffsetY = Math.max(0f, Math.min(4f, state.mapOffset));
		autoPlay2 = state.autoPlay2;
		autoPlay = state.autoPlay;
		cleanRunEnabled = WarBalance.cleanRunEnabled;
		// Runs after every setting field has been filled.
		loadLabels();
	}

	/**
	 * All four edges are inclusive, so the hit area is width + 1 by height + 1 pixels.
	 */
	public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	/**
	 * Falls back to dp(13) while no small font is loaded.
	 */
	public static int getSmallLineHeight() {
		BitmapFont font = UiDraw.smallFont;
		return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(13);
	}

	// Orders nations by their world power, falling back to the nation's own value without a world
	public static KeyedComparator createScoreComparator(ArrayList list) {
		WorldState world = GameState.get().world;
		// Identity keys make each nation object distinct even if equals is overridden. Power is
		// captured once here, so later changes do not reorder an existing comparator. Null nations
		// get no entry.
		IdentityHashMap map = new IdentityHashMap<>(list.size() * 2);
		for (NationInfo nation : (ArrayList<NationInfo>) list) {
			if (nation != null) {
				map.put(nation, world != null ? world.powerOf(nation.id) : (double) nation.power);
			}
		}
		return new KeyedComparator(1, map);
	}

	// Markup tag that switches font colour, e.g. "[#rrggbb]"
	public static String colorTag(Color color) {
		// Each channel is truncated, not rounded, and alpha is dropped: r = 1.0 gives ff, and 0.5
		// gives 127, which is 7f.
		return String.format("[#%02x%02x%02x]", Integer.valueOf((int) (color.r * 255.0F)),
				Integer.valueOf((int) (color.g * 255.0F)), Integer.valueOf((int) (color.b * 255.0F)));
	}

	/**
	 * Falls back to dp(10) while no font is given.
	 */
	public static int capHeight(BitmapFont font) {
		return font != null ? (int) Math.ceil(font.getCapHeight()) : UiDraw.dp(10);
	}

	// Fills the list with every named nation that has a positive power
	public static void collectNations(ArrayList list) {
		// The list is cleared first, so it ends empty when the world or its nation map is missing,
		// or when GameState.get() throws, since that exception is swallowed.
		list.clear();
		WorldState world = null;
		try {
			world = GameState.get().world;
		} catch (Exception e) {}
		if (world != null) {
			HashMap nations = world.nations;
			if (nations != null) {
				for (NationInfo nation : (Collection<NationInfo>) nations.values()) {
					if (nation != null && nation.power > 0) {
						String name = nation.name;
						if (name != null && !name.isEmpty()) {
							list.add(nation);
						}
					}
				}
			}
		}
	}

	public static void showHostOnly() {
		// The denied sound plays even when no notice can be shown.
		SoundManager.get().play(SoundManager.Sound.DENIED);
		NoticeHost host = Launcher.instance.noticeHost;
		// The instanceof test is false for null, so the notice is skipped when no host is set.
		if (host instanceof NoticeHost) {
			host.showNotice(LanguageManager.get("mp_host_only"));
		}
	}

	// Value relative to the normal difficulty's factor, where normal is 25
	public static float toPercent(float value, int index) {
		// A value equal to NORMAL's factor gives 25, and twice that factor gives 50.
		return value / Difficulty.NORMAL.factor(index) * 25.0F;
	}

	public static void drawDashedLine(com.badlogic.gdx.graphics.g2d.k_2 batch, int x, int y, int width) {
		// batch.H receives UiDraw.dashColor before the dashes and Color.WHITE after them.
		batch.H(UiDraw.dashColor);
		int dash = UiDraw.dp(8);
		int gap = UiDraw.dp(6);
		// Each step advances by dash + gap, and the last dash is clipped to the remaining width.
		// At dp scale 1 and width 30, the dashes start at 0, 14 and 28 with lengths 8, 8 and 2,
		// each 2 pixels thick.
		for (int offset = 0; offset < width; offset += dash + gap) {
			int length = Math.min(dash, width - offset);
			Textures.get(TextureId.PIXEL).draw(batch, x + offset, y, length, UiDraw.dp(2));
		}
		batch.H(Color.WHITE);
	}

	// Four bands fading out from the top or the bottom edge
	public static void drawShadow(com.badlogic.gdx.graphics.g2d.k_2 batch, int x, int y, int width, int height, boolean fromTop) {
		// Band alphas are 0.2, 0.15, 0.1 and 0.05, with the darkest band at the chosen edge.
		// Integer division leaves remainder rows undrawn: a height of 10 gives bands of 2,
		// covering 8 rows. A height below 4 still uses bands of 1, so they can reach past the
		// height.
		int band = Math.max(1, height / 4);
		for (int i = 0; i < 4; i++) {
			batch.G(0.0F, 0.0F, 0.0F, (1.0F - (float) i / 4) * 0.2F);
			int bandY = fromTop ? i * band + y : y + height - (i + 1) * band;
			Textures.get(TextureId.PIXEL).draw(batch, x, bandY, width, band);
		}
		batch.H(Color.WHITE);
	}
}
