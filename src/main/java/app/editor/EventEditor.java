package app.editor;

import app.core.Align;
import app.core.AppSupport;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.IconFont;
import app.editor2.NumberInputDialog;
import app.editor2.TextInputDialog;
import app.editor2.TimelineView;
import app.editor2.WidgetPanel;
import app.fileaccess.GameFile;
import app.numbers.MathUtil;
import app.screens.BaseScreen;
import app.ui.OptionDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.kryonet.a_2;
import events.Condition;
import events.Event;
import events.EventStore;
import events.EventSummary;
import events.EventTrigger;
import events.VariableRegistry;
import events.VariableStore;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen editor for a scenario's event list; its constructor loads the events and the
 * scenario's country list, and its static helpers draw table rows, scroll bars, flags and
 * checkboxes and collect which events and variables an event's conditions refer to.
 */
public final class EventEditor extends BaseScreen {

    /**
     * Opaque, very dark blue-black used as the screen background.
     */
    public static final Color BG = new Color(0.04f, 0.04f, 0.10f, 1f);
    public static final Color PRIMARY_COLOR = UiDraw.primaryColor;
    public static final Color SECONDARY_COLOR = UiDraw.secondaryColor;
    public static final Color TERTIARY_COLOR = UiDraw.tertiaryColor;
    public static final Color EMPHASIS_COLOR = UiDraw.emphasisColor;

    /**
     * Both filter label arrays hold four localisation keys in the same order, so one index selects
     * the same filter in the long and short forms.
     */
    public static final String[] FILTER_LABELS = new String[]{"eved_filter_all", "eved_filter_on", "eved_filter_off",
            "eved_filter_problems"};
    public static final String[] FILTER_LABELS_SHORT = new String[]{"eved_filter_all", "eved_filter_on_short",
            "eved_filter_off_short", "eved_filter_problems"};
    /**
     * Lazily filled by indexToString so that indexes 0 to 255 reuse one String instance instead of
     * allocating a new one each call.
     */
    public static final String[] SCOPE_NAME_CACHE = new String[256];
    /**
     * Parallel to TAB_NAMES and HELP_TAB_KEYS: entry i of each array describes the same one of the
     * five tabs.
     */
    public static final String[] TAB_KEYS = new String[]{"eved_tab_text", "eved_tab_trigger",
            "eved_tab_conditions", "eved_tab_options", "eved_tab_check"};
    public static final String[] TAB_NAMES = new String[]{IconFont.iconText, IconFont.iconTrigger,
            IconFont.iconConditions, IconFont.iconOptions, IconFont.iconCheck};
    public static final String[] HELP_TAB_KEYS = new String[]{"eved_help_tab_0", "eved_help_tab_1",
            "eved_help_tab_2", "eved_help_tab_3", "eved_help_tab_4"};
    public static final Color defaultAccentColor = new Color(0.55f, 0.42f, 0.22f, 1f);
    /**
     * Comparison operator codes; the order here is the order they are listed in, so an index into
     * this array names one operator.
     */
    public static final String[] COMPARISON_OPERATORS = new String[]{"gte", "gt", "lte", "lt", "eq", "neq"};
    /**
     * SCOPE_LABELS and SCOPE_HELP_KEYS are final but filled in the static initializer below, one
     * entry per EventTrigger.SCOPES entry and in the same order.
     */
    public static final String[] SCOPE_LABELS;
    public static final String[] SCOPE_HELP_KEYS;

    /**
     * One row of the country list built in the constructor: code is the lower-cased tag from
     * country_tags.txt and displayText the resolved name.
     */
    public static final class CountryEntry {
        public String code;
        public String displayText;
    }

    /**
     * key, label and hint are fixed at construction; tag and color stay null until a caller sets
     * them, as createCountryDisplay does for tag.
     */
    public static final class Choice {
        public final String key;
        public final String label;
        public final String hint;
        public String tag;
        public Color color;

        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
    }

    /**
     * Scenario passed to the constructor; its directory is where events and country files are read
     * from.
     */
    public final ScenarioData layoutConfig;
    /**
     * Replaced in the constructor by either the passed store or one loaded from the scenario
     * directory.
     */
    public EventStore document = new EventStore();
    /**
     * Index into document.events, or -1 when the list is empty; the constructor keeps it inside
     * 0..size-1 otherwise.
     */
    public int selectedIndex;
    public int rowGap;
    public boolean dirty;
    public final k_2 batch;
    public final GameContext appContext;
    public final ArrayList undoStack;
    public final ArrayList redoStack;
    /**
     * Set to a copy of document at the end of the constructor, so later edits to document do not
     * change this snapshot.
     */
    public EventStore currentState;
    public int revision;
    public int lastStateVersion;
    public boolean dirty2;
    public final TimelineView bounds;
    public String searchText;
    public boolean orphansOnly;
    public boolean autoSave;
    public String language;
    public String searchText2;
    public int filterMode;
    public final ArrayList entries;
    public ArrayList issues;
    public boolean issuesDirty;
    public final HashMap<Integer, Integer> idMap;
    public int errorCount;
    public int warningCount;
    public final VariableStore checkState;
    public boolean dragging;
    public int cursor;
    public boolean canScroll;
    public String pendingKey;
    public String infoMessage;
    /**
     * Starts at -2, a value the other cache fields, which start at -1, never use.
     */
    public int cachedLabelOffset;
    public int lastIndex;
    public final IconFont fonts;
    public float listScroll;
    public float dragStartY;
    public float scrollY;
    public float maxScrollY;
    public float glowAmount;
    public float contentHeight;
    public final WidgetPanel widgets;
    public int dragIndex;
    public float dragOffset;
    public int rowPadding;
    public int columnPadding;
    public int gridOffset;
    public final NumberInputDialog buttonBar;
    public final TextInputDialog labelRenderer;
    public final ConfirmDialog buttonStyle;
    public final ColorPicker colorPicker;
    public final OptionDialog previewRenderer;
    public boolean active;
    public String overlayTitle;
    public ArrayList pendingActions;
    public boolean multiSelect;
    public final HashSet expandedIds;
    public String hintText;
    public final ArrayList clipboard;
    public String footerText;
    /**
     * Holds CountryEntry objects, not scenarios: the constructor fills it from country_tags.txt.
     */
    public final ArrayList scenarios;
    public String lastFileName;
    public float lineScale;
    public final Color highlightTint;
    public final Color highlightColor;
    public final int[] cellSizes;
    public final ArrayList clipboard2;
    public final ArrayList optionRows;
    public final ArrayList actionRows;
    /**
     * Both start at -1 so the first comparison with a real version or event count never matches.
     */
    public int cachedStateVersion;
    public int cachedEventCount;
    /**
     * Resolves summary text by delegating every key to formatEventLabel on this editor.
     */
    public final EventSummary.TextResolver effectContext;
    public int[] bounds2;
    public int activeCell;
    public String cachedLang;
    public int argColumnX;
    public int effectColumnX;
    public int effectColumnWidth;
    public int amountColumnX;
    public int effectRowOffset;
    public int fieldX;
    public int fieldY;
    public int argColumnWidth;
    public int hoverRow;
    public int hoverColumn;
    public int dragStartX;
    public int dragStartY2;
    public int listX;
    public int delX;
    public int keyRepeat;
    public int delWidth;
    public int filterX;
    public int filterY;
    public int listAreaY;
    public int layoutIndex;
    public int filterButtonWidth;
    public int conditionRow;
    public int listBottom;
    public int listAreaTop;
    public int listAreaWidth;
    public int buttonX;
    public int buttonY;
    /**
     * Listener that receives a picked value as a String through onSelected.
     */
    public SelectionListener callback;
    public int buttonWidth;
    public ActivityBridge pendingDialog;
    public int buttonHeight;
    public int editTop;
    public int editWidth;
    public int viewHeight;
    public int editHeight;
    public int graphTop;
    public int buttonWidth2;
    public int graphWidth;
    public int lastWidth;
    public int dropdownX;
    public Matrix4 projection;
    public int buttonHeight2;
    public int dropdownWidth;
    public int detailTop;
    public int graphInnerTop;
    public int detailHeight;
    public int cursorX;
    public int contentLeft;
    public int cursorY;
    public int detailBottom;
    public int contentWidth;
    public int bottomPanelHeight;
    public int contentX;
    public int buttonsTop;
    public ScenarioData importSource;
    public int summaryWidth;
    public EventStore importedEvents;
    public int buttonRowHeight;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int hoverIndex;
    public int dragIndex2;
    public int dragRow;
    public int dropRow;
    public int menuY;

    /**
     * Reads key=value lines into an insertion-ordered map with lower-cased keys, skipping blank
     * lines and lines starting with // or #. A missing or null handle gives an empty map, and a
     * read error keeps whatever was stored before it. For example "US = United States" stores "us"
     * -> "United States"; a later line with the same key overwrites the earlier value.
     */
    public static LinkedHashMap loadNameMap(GameFile handle) {
        LinkedHashMap result = new LinkedHashMap();
        if (handle != null && handle.exists()) {
            try {
                String raw = ScenarioFileResolver.readTextFile(handle);
                // Splitting on an optional carriage return handles both Windows and Unix line
                // endings.
                String[] lines = raw.split("\\r?\\n");
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("#")) {
                        continue;
                    }
                    // Only the text between the first and second '=' becomes the value, so "a=b=c"
                    // stores "b".
                    String[] parts = trimmed.split("=");
                    if (parts.length >= 2) {
                        result.put(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim());
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Builds the editor around either an existing store (reusing the caller's selection and
     * modified flag) or, when store is null, a store loaded fresh from the scenario directory and
     * marked unmodified. It then reads the country list and snapshots the document.
     */
    public EventEditor(GameContext context, ScenarioData scenarioData, EventStore store,
                       int selected, boolean modified) {
        this.selectedIndex = -1;
        this.rowGap = 0;
        this.dirty = false;
        this.undoStack = new ArrayList();
        this.redoStack = new ArrayList();
        this.revision = 0;
        this.lastStateVersion = 0;
        this.dirty2 = false;
        TimelineView gv = new TimelineView();
        // The timeline starts slightly zoomed out.
        gv.zoom = 0.9f;
        this.bounds = gv;
        this.searchText = "";
        this.orphansOnly = false;
        this.autoSave = true;
        LanguageManager lm = LanguageManager.instance;
        this.language = GameSettings.getInstance().language;
        this.searchText2 = "";
        this.filterMode = 0;
        this.entries = new ArrayList();
        this.issues = new ArrayList();
        this.issuesDirty = true;
        this.idMap = new HashMap<>();
        this.errorCount = 0;
        this.warningCount = 0;
        this.checkState = new VariableStore();
        this.dragging = false;
        this.cursor = 0;
        this.canScroll = false;
        this.pendingKey = "";
        this.infoMessage = "";
        // -2 and -1 starting values mark these caches as not yet computed.
        this.cachedLabelOffset = -2;
        this.lastIndex = -1;
        this.fonts = new IconFont();
        this.listScroll = 0.0f;
        this.dragStartY = 0.0f;
        this.scrollY = 0.0f;
        this.maxScrollY = 0.0f;
        this.glowAmount = 0.0f;
        this.contentHeight = 0.0f;
        this.widgets = new WidgetPanel();
        this.dragIndex = 0;
        this.dragOffset = 0.0f;
        this.rowPadding = 0;
        this.columnPadding = 0;
        this.gridOffset = 0;
        this.buttonBar = new NumberInputDialog();
        this.labelRenderer = new TextInputDialog();
        this.buttonStyle = new ConfirmDialog();
        this.colorPicker = new ColorPicker();
        this.previewRenderer = new OptionDialog();
        this.active = false;
        this.overlayTitle = "";
        this.pendingActions = new ArrayList();
        this.multiSelect = false;
        this.expandedIds = new HashSet();
        this.hintText = "";
        this.clipboard = new ArrayList();
        this.footerText = "";
        this.scenarios = new ArrayList();
        this.lastFileName = null;
        this.lineScale = 0.0f;
        this.highlightTint = new Color();
        this.highlightColor = new Color();
        this.cellSizes = new int[4];
        this.clipboard2 = new ArrayList();
        this.optionRows = new ArrayList();
        this.actionRows = new ArrayList();
        this.cachedStateVersion = -1;
        this.cachedEventCount = -1;
        this.effectContext = new EventSummary.TextResolver() {
            @Override
            public final String resolve(String key) {
                return EventEditor.this.formatEventLabel(key);
            }
        };
        this.bounds2 = new int[2];
        this.activeCell = -1;
        this.cachedLang = "";
        // Records the current screen size in UiDraw before any layout is computed from it.
        UiDraw.screenWidth = AppSupport.graphics.getWidth();
        UiDraw.screenHeight = AppSupport.graphics.getHeight();
        this.appContext = context;
        this.layoutConfig = scenarioData;
        // Drawing goes through the context's shared batch rather than one created here.
        this.batch = context.batch;
        this.updateProjection();
        if (store != null) {
            this.document = store;
            this.dirty = modified;
            // Clamps the requested selection into range: with 3 events, selected 7 becomes 2 and
            // selected -1 becomes 0; an empty store gives -1.
            this.selectedIndex = !store.events.isEmpty()
                    ? Math.max(0, Math.min(this.document.events.size() - 1, selected)) : -1;
        } else {
            this.document = EventStore.load(scenarioData.directory);
            this.selectedIndex = !this.document.events.isEmpty() ? 0 : -1;
            this.dirty = false;
        }
        // Cleared so the list holds only the countries read below.
        this.scenarios.clear();
        try {
            String scenario = scenarioData.directory;
            GameFile tagsFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_tags.txt");
            if (tagsFile.exists()) {
                // Both name files are looked up through the same localisation resolver as the tag
                // file; the English names serve as the fallback for the current language's names.
                GameFile engFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_names_Eng.txt");
                LinkedHashMap engNames = loadNameMap(engFile);
                GameFile locFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_names_" + LanguageManager.languageSuffix() + ".txt");
                LinkedHashMap locNames = loadNameMap(locFile);
                String tagsRaw = tagsFile.readString("UTF-8");
                String[] lines = tagsRaw.split("\\r?\\n");
                for (String line : lines) {
                    line = line.trim();
                    // A leading byte order mark is removed after trimming, because trim does not
                    // strip U+FEFF.
                    if (line.startsWith("\ufeff")) {
                        line = line.substring(1);
                    }
                    if (!line.isEmpty() && !line.startsWith("//")) {
                        // A '#' line is a comment only when it has no '='; "#x=abc" still produces
                        // an entry.
                        if (line.startsWith("#") && !line.contains("=")) {
                            continue;
                        }
                        String[] parts = line.split("=");
                        if (parts.length >= 2) {
                            CountryEntry entry = new CountryEntry();
                            // The country code is the text right of '=', lower-cased so it matches
                            // the lower-cased keys of the name maps.
                            entry.code = parts[1].trim().toLowerCase(Locale.ROOT);
                            if (!entry.code.isEmpty()) {
                                // Name lookup order: current-language file, then English file,
                                // then the upper-cased code itself, so tag "usa" with no names
                                // shows "USA".
                                String name = (String) locNames.get(entry.code);
                                if (name == null) {
                                    name = (String) engNames.get(entry.code);
                                }
                                if (name == null) {
                                    name = entry.code.toUpperCase(Locale.ROOT);
                                }
                                entry.displayText = name;
                                this.scenarios.add(entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppSupport.platformConfig.logError("EventsEditorScreen",
                    "Failed to read country list", e);
        }
        // The snapshot is taken after loading and before layout, so it matches the document as
        // opened.
        this.currentState = this.document.copy();
        this.computeLayout();
    }

    /**
     * True while any of the number, text, confirm or colour dialogs is open; the option dialog is
     * not checked.
     */
    public static boolean hasPendingChanges(EventEditor ctx) {
        return ctx.buttonBar.active || ctx.labelRenderer.active || ctx.buttonStyle.active
                || ctx.colorPicker.active;
    }

    /**
     * Edges are inclusive, so a rectangle at x with width w accepts px from x to x + w, which is w
     * + 1 pixel columns.
     */
    public static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public static int getHeaderHeight() {
        int h = UiDraw.dp(58);
        return MathUtil.rowHeight(22,
                WidgetPanel.getLineHeight() + getHeaderLineHeight(), h);
    }

    /**
     * Without a loaded font the height falls back to dp(18); a real line height is rounded up, so
     * 17.2 becomes 18.
     */
    public static int getHeaderLineHeight() {
        BitmapFont f = UiDraw.headerFont;
        return f == null ? UiDraw.dp(18) : (int) Math.ceil(f.getLineHeight());
    }

    /**
     * Same rule as the header line height, with dp(22) as the fallback.
     */
    public static int getLabelLineHeight() {
        BitmapFont f = UiDraw.labelFont;
        return f == null ? UiDraw.dp(22) : (int) Math.ceil(f.getLineHeight());
    }

    public static int getTitleHeight() {
        int h = UiDraw.dp(32);
        return MathUtil.rowHeight(14, WidgetPanel.getLineHeight(), h);
    }

    /**
     * Whole values drop the fraction and others get two decimals with a dot separator regardless
     * of device locale: 3.0 gives "3", 2.5 gives "2.50", 1.234 gives "1.23".
     */
    public static String formatNumber(float value) {
        if (value == Math.floor(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Indexes 0..255 are cached on first use; negative or larger indexes get a new String every
     * call.
     */
    public static String indexToString(int index) {
        if (index >= 0 && index < SCOPE_NAME_CACHE.length) {
            String s = SCOPE_NAME_CACHE[index];
            if (s == null) {
                s = String.valueOf(index);
                SCOPE_NAME_CACHE[index] = s;
            }
            return s;
        }
        return String.valueOf(index);
    }

    /**
     * Accepts six or eight hex digits with an optional leading '#', appending "ff" to six-digit
     * input so the colour is opaque: "#336699" becomes "336699ff". Null, input shorter than six
     * characters, or anything Color.valueOf rejects returns fallback.
     */
    public static Color parseHexColor(String value, Color fallback) {
        if (value == null || value.length() < 6) {
            return fallback;
        }
        try {
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            if (value.length() == 6) {
                value = value + "ff";
            }
            return Color.valueOf(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Maps a country to a Choice whose hint and tag both come from the code, e.g. code "fra" gives
     * hint "FRA" and tag "fra".
     */
    public static Choice createCountryDisplay(CountryEntry entry) {
        Choice choice = new Choice(entry.code, entry.displayText,
                entry.code.toUpperCase(Locale.ROOT));
        choice.tag = entry.code;
        return choice;
    }

    /**
     * Draws nothing when there is nothing to scroll or no content. The thumb height is height *
     * height / contentHeight with a dp(24) minimum, so height 200 over content 800 gives 50; the
     * thumb offset is offset / maxOffset of the free track, so offset 150 of 600 moves it 0.25 *
     * 150 = 37 pixels.
     */
    public static void drawScrollBar(float offset, float maxOffset,
                                     int x, int y, int height, int contentHeight, k_2 batch) {
        if (maxOffset <= 0.0f || contentHeight <= 0) {
            return;
        }
        int barWidth = Math.max(2, UiDraw.dp(3));
        int thumbHeight = Math.max(UiDraw.dp(24),
                (int) ((float) height / (float) contentHeight * (float) height));
        // Math.max(1, maxOffset) keeps the divisor at least 1 for tiny positive ranges.
        int thumbOffset = (int) (offset / Math.max(1.0f, maxOffset)
                * (float) (height - thumbHeight));
        UiDraw.fillRect(batch, x, y, barWidth, height, UiDraw.trackColor);
        UiDraw.fillRect(batch, x, y + thumbOffset, barWidth, thumbHeight, UiDraw.thumbColor);
    }

    /**
     * Draws up to four cells whose left edges are col1..col4, with right closing the last one, and
     * returns the y for the next row (y plus line height plus dp(4)). Each text is shortened to
     * its column width minus dp(8) and drawn dp(2) in; with col1 10 and col2 110 and dp(8) = 8,
     * text1 gets 92 pixels. text3 and text4 may be null to skip those cells.
     */
    public static int drawTableRow(k_2 batch, int y, int col1,
                                   String text1, int col2, String text2, int col3, String text3,
                                   int col4, String text4, int right) {
        // Resets the body font scale first, since other drawing may have left it scaled.
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        Color color = UiDraw.textColor;
        int maxWidth = col2 - col1 - UiDraw.dp(8);
        String displayText = WidgetPanel.ellipsize(maxWidth, text1);
        UiDraw.drawText(col1 + UiDraw.dp(2), y, color, batch, displayText);
        maxWidth = col3 - col2 - UiDraw.dp(8);
        displayText = WidgetPanel.ellipsize(maxWidth, text2);
        UiDraw.drawText(col2 + UiDraw.dp(2), y, color, batch, displayText);
        if (text3 != null) {
            maxWidth = col4 - col3 - UiDraw.dp(8);
            displayText = WidgetPanel.ellipsize(maxWidth, text3);
            UiDraw.drawText(col3 + UiDraw.dp(2), y, color, batch, displayText);
        }
        if (text4 != null) {
            // The fourth cell is bounded by right, not by another column edge.
            maxWidth = right - col4 - UiDraw.dp(8);
            displayText = WidgetPanel.ellipsize(maxWidth, text4);
            UiDraw.drawText(col4 + UiDraw.dp(2), y, color, batch, displayText);
        }
        int lineH = WidgetPanel.getLineHeight();
        return y + lineH + UiDraw.dp(4);
    }

    /**
     * Draws the flag found for value scaled into the rectangle; if no image is found nothing is
     * filled, and if the lookup or draw throws, the rectangle is filled with the track colour
     * instead. The border is drawn in every case.
     */
    public static void drawIcon(int x, int y, int width, int height, k_2 batch,
                                String value) {
        try {
            LazyTexture img = ImageManager.getImage(CountryFlagManager.getInstance().findFlagId(value, null));
            if (img != null) {
                batch.H(Color.WHITE);
                img.drawAtSize(batch, x, y, width, height);
            }
        } catch (Exception e) {
            UiDraw.fillRect(batch, x, y, width, height, UiDraw.trackColor);
        }
        UiDraw.drawBorder(x, y, width, height, 1, UiDraw.borderColor, batch);
    }

    /**
     * Draws a square checkbox one line height tall, vertically placed from y and half the font's
     * cap height (dp(7) when no font is loaded), and returns the x where following content should
     * start, dp(4) past the icon.
     */
    public static int drawCheckIcon(k_2 batch, boolean checked, int x,
                                    int y, Color color) {
        int drawSize = WidgetPanel.getLineHeight();
        int regionIndex = checked ? ImageAssets.checkboxOn : ImageAssets.checkboxOff;
        BitmapFont font = UiDraw.bodyFont;
        float capHeight;
        if (font != null) {
            capHeight = font.getCapHeight();
        } else {
            capHeight = UiDraw.dp(7);
        }
        LayoutMath.drawWithColor(regionIndex, color, batch, regionIndex)
                .drawAtSize(batch, x,
                        LayoutMath.roundQuotientOffset(capHeight, 2.0f, y) - drawSize / 2, drawSize,
                        drawSize);
        batch.H(Color.WHITE);
        return x + drawSize + UiDraw.dp(4);
    }

    /**
     * Fits a flag with a 3:2 aspect ratio into a row of the given height, centred vertically, and
     * returns the x just past it; an icon height of 20 gives a width of 30.
     */
    public static int drawLabelCell(int x, int y, int height, k_2 batch,
                                    String label) {
        int iconH = MathUtil.iconSize(8, height, UiDraw.dp(20));
        int iconW = iconH * 3 / 2;
        int iconY = Align.center(height, iconH, 2, y);
        drawIcon(x, iconY, iconW, iconH, batch, label);
        return x + iconW;
    }

    /**
     * Returns the distinct names tested by "event_fired" conditions, in order of first appearance,
     * scanning the event's own conditions before each option's visibleIf list. The event's options
     * list must not be null.
     */
    public static ArrayList collectFiredEvents(Event event) {
        ArrayList result = new ArrayList();
        addFiredEventNames(event.conditions, result);
        for (int i = 0; i < event.options.size(); i++) {
            addFiredEventNames(event.options.get(i).visibleIf, result);
        }
        return result;
    }

    /**
     * Null lists and null conditions are skipped; names are trimmed, blank names ignored and
     * duplicates dropped with a linear contains check.
     */
    public static void addFiredEventNames(List conditions, ArrayList result) {
        if (conditions == null) {
            return;
        }
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = (Condition) conditions.get(i);
            if (condition == null || !"event_fired".equals(condition.var)) {
                continue;
            }
            String name = condition.textValue == null ? "" : condition.textValue.trim();
            if (!name.isEmpty() && !result.contains(name)) {
                result.add(name);
            }
        }
    }

    /**
     * Same scan as collectFiredEvents, but gathering variable names instead of fired-event names.
     */
    public static ArrayList collectReferencedVars(Event event) {
        ArrayList result = new ArrayList();
        addReferencedVars(event.conditions, result);
        for (int i = 0; i < event.options.size(); i++) {
            addReferencedVars(event.options.get(i).visibleIf, result);
        }
        return result;
    }

    public static void addReferencedVars(List conditions, ArrayList result) {
        if (conditions == null) {
            return;
        }
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = (Condition) conditions.get(i);
            // "event_fired" is excluded because it names an event check rather than a variable.
            if (condition == null || condition.var == null
                    || "event_fired".equals(condition.var)) {
                continue;
            }
            // Only variables VariableRegistry knows are kept, so unknown names never appear in the
            // result.
            if (VariableRegistry.find(condition.var) != null && !result.contains(condition.var)) {
                result.add(condition.var);
            }
        }
    }

    static {
        // Builds both scope arrays from EventTrigger.SCOPES, using the lower-cased scope name with
        // a label prefix and a help prefix.
        String[] scopes = EventTrigger.SCOPES;
        SCOPE_LABELS = new String[scopes.length];
        SCOPE_HELP_KEYS = new String[scopes.length];
        for (int i = 0; i < EventTrigger.SCOPES.length; i++) {
            String scopeName = EventTrigger.SCOPES[i].toLowerCase(Locale.ROOT);
            SCOPE_LABELS[i] = a_2.l("evt_scope_", scopeName);
            SCOPE_HELP_KEYS[i] = a_2.l("eved_help_scope_", scopeName);
        }
    }

    /**
     * Callback used by the editor's callback field to hand back a chosen value.
     */
    public interface SelectionListener {
        void onSelected(String value);
    }
}
