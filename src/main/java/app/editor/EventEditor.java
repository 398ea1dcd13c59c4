package app.editor;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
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
import com.badlogic.gdx.files.FileHandle;
import app.util.MathUtil;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.OptionDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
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
import events.Effect;
import events.EventImageCache;
import com.badlogic.gdx.graphics.Texture;
import sizing.Sizes;
import platform.Helpers;
import app.util.ParcelZipUtil;
import app.core.AlignMath;
import events.EffectType;
import events.EventOption;
import events.EventValidator;
import app.core.Layout;
import android.content.res.AssetManager;
import app.core.StringUtil;
import events.EventLayout;
import events.EventTranslations;
import app.core.GlState;
import app.draw.BackgroundManager;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import events.EventGraph;
import events.FloatMapComparator;
import events.LocalizedText;
import java.util.Collections;
import java.util.Iterator;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import java.util.Collection;
import app.core.TextFormat;
import app.game.SoundManager;
import java.util.Map;
import events.MessageComparator;
import layout.Rows;
import app.editor.LayoutMath;
import app.ui.SelectionListener;
import com.badlogic.gdx.Files;

/**
 * Full-screen editor for a scenario's event list; its constructor loads the events and the
 * scenario's country list, and its static helpers draw table rows, scroll bars, flags and
 * checkboxes and collect which events and variables an event's conditions refer to.
 */
public final class EventEditor extends ScreenAdapter {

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
    /*
     * Builds the event editor's pickers on one modal option list. Each picker assembles Choice rows
     * and calls open, which resets the overlay state and passes the rows and a SelectionListener to
     * filterItems; the listener later receives the chosen row's key. pickTargetEvent chains two lists
     * by opening the second one from inside the first listener. applyBounds copies the saved anchors
     * back into the timeline view, then rebuilds the graph and refreshes the view.
     */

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
    public float overlayScrollMax;
    /** Height of the detail panel's content area (set by applyBounds). */
    public int contentHeight;
    public int listAreaLeft;
    public int graphLeft;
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
    public ArrayList<Choice> pendingActions;
    public boolean multiSelect;
    public final HashSet expandedIds;
    public String hintText;
    public final ArrayList<Integer> clipboard;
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
    public final EffectTextResolver effectContext;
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
    public int buttonHeight;

    /*
     * Renders two parts of the event editor: a grid of removable string cells, and a zoomable graph of
     * events joined by links. Both methods draw straight into the caller's batch and register hit
     * regions with the shared WidgetPanel. They read that panel's hover state back to choose highlight
     * colours and tooltips. drawTreeView takes its viewport rectangle and selection from this screen's
     * public fields and copies the viewport into the TimelineView. It then draws links under nodes
     * inside a GL scissor, so nothing drawn for the graph spills outside the viewport, and finishes
     * with the legend and hint below it.
     */
    public int editTop;
    public int editWidth;
    /*
     * Turns every button press on the scenario event editor into an edit, a view change or a picker
     * dialog, keyed by a string button id plus two integers whose meaning depends on the id.
     * handleAction works as one ordered dispatch chain. Overlay list ids, graph-view ids, toolbar ids
     * and list ids come first and work without a selected event. Every later id edits the event
     * returned by getSelectedEvent. Pickers are built as lists of Choice rows and handed to openList
     * with a listener object, so their results arrive later through that listener. Most direct edits
     * end in markModified so the document counts as changed.
     */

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
    public static LinkedHashMap loadNameMap(FileHandle handle) {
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
        this.cachedIndex = -1;
        this.fonts = new IconFont();
        this.listScroll = 0.0f;
        this.dragStartY = 0.0f;
        this.scrollY = 0.0f;
        this.maxScrollY = 0.0f;
        this.glowAmount = 0.0f;
        this.overlayScrollMax = 0.0f;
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
        // The same objects under the names the drawing and input code read them by.
        this.game = context;
        this.scenario = scenarioData;
        this.timeline = gv;
        this.numberDialog = this.buttonBar;
        this.textDialog = this.labelRenderer;
        this.confirmDialog = this.buttonStyle;
        this.optionDialog = this.previewRenderer;
        this.countryEntries = this.scenarios;
        this.visibleEvents = this.entries;
        this.visibleChoices = this.clipboard;
        this.issueMap = this.idMap;
        this.toastFill = new Color();
        this.toastTextTint = new Color();
        this.filterCounts = new int[4];
        this.rowTimeTexts = new ArrayList();
        this.rowScopeTexts = new ArrayList();
        this.rowFlagTags = new ArrayList();
        this.cellSizes = new int[4];
        this.clipboard2 = new ArrayList();
        this.optionRows = new ArrayList();
        this.actionRows = new ArrayList();
        this.cachedStateVersion = -1;
        this.cachedEventCount = -1;
        this.effectContext = new EffectTextResolver() {
            @Override
            public final String resolve(String key) {
                return EventEditor.this.formatEventLabel(key);
            }

            @Override
            public final String countryName(String code) {
                return EventEditor.this.resolveAlias(code);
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
            FileHandle tagsFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_tags.txt");
            if (tagsFile.exists()) {
                // Both name files are looked up through the same localisation resolver as the tag
                // file; the English names serve as the fallback for the current language's names.
                FileHandle engFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_names_Eng.txt");
                LinkedHashMap engNames = loadNameMap(engFile);
                FileHandle locFile = ScenarioFileResolver.resolveLocalizedFile(scenario, "country_names_" + LanguageManager.languageSuffix() + ".txt");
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
            Budget.platformConfig.error("EventsEditorScreen",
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
                || ctx.colorPicker.visible;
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
                                     int x, int y, int height, int contentHeight, SpriteBatch batch) {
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
    public static int drawTableRow(SpriteBatch batch, int y, int col1,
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
    public static void drawIcon(int x, int y, int width, int height, SpriteBatch batch,
                                String value) {
        try {
            LazyTexture img = ImageManager.getImage(CountryFlagManager.getInstance().findFlagId(value, null));
            if (img != null) {
                batch.setColor(Color.WHITE);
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
    public static int drawCheckIcon(SpriteBatch batch, boolean checked, int x,
                                    int y, Color color) {
        int drawSize = WidgetPanel.getLineHeight();
        int regionIndex = checked ? ImageAssets.checkIcon : ImageAssets.circleBackgroundBorder;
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
        batch.setColor(Color.WHITE);
        return x + drawSize + UiDraw.dp(4);
    }

    /**
     * Fits a flag with a 3:2 aspect ratio into a row of the given height, centred vertically, and
     * returns the x just past it; an icon height of 20 gives a width of 30.
     */
    public static int drawLabelCell(int x, int y, int height, SpriteBatch batch,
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

    /*
     * Draws the parts of a script-event editor screen: a condition table, an image field with preview
     * and buttons, a modal picker overlay, and a numeric range field. Each drawing method takes a y
     * position and returns the y just below what it drew, so callers can stack sections down the
     * screen. Clickable parts are registered with the shared WidgetPanel by a numeric id and a string
     * name, and most also get a translated help text. The picker overlay takes all of its state from
     * fields: pendingActions holds every Choice, clipboard holds the indices of the rows to show,
     * expandedIds holds the picked keys, and glowAmount is the scroll offset.
     */

    /**
     * Редактор скриптовых событий.
     */

    // Column layout of the condition table, computed in drawConditionRows.
    public int condVarX;
    public int condVarWidth;
    public int condOpX;
    public int condOpWidth;
    public int condValueX;
    public int listY;
    public int condValueWidth;
    public int listWidth;
    public int condScopeX;
    public int listHeight;
    public int condScopeWidth;
    public int condDeleteX;
    public int condDeleteWidth;
    public int formX;
    public int formY;
    public int formWidth;
    public int formHeight;
    public int headerHeight;
    public int footerHeight;
    public int toolbarX;
    public int toolbarY;
    public int toolbarWidth;
    /*
     * A full-screen editor for an event graph, holding the graph, the current selection, view state
     * and the dialogs used to edit it. The UI sends string action codes to handleOptionAction, which
     * edits an event's options and effects directly or opens a dialog with a listener object that
     * receives the result later. Every edit goes through markModified, which raises the dirty, layout
     * and validation flags and bumps the revision so later passes know to recompute. fitMapToView sets
     * the timeline's zoom and offset from the graph layout, and confirmExit asks before leaving while
     * changes are unsaved.
     */

    public int toolbarHeight;
    public int sidebarX;
    public int sidebarWidth;
    public int previewX;
    public int previewY;
    public int previewWidth;
    public int previewHeight;
    public int scrollAreaY;
    public int scrollAreaHeight;
    public int selectedEvent;
    public int hoveredEvent;
    public int selectedTab;
    public String modulePath;
    public String fileName;
    public String statusMessage;
    public int statusTimer;
    public int editingRow;
    public int focusedField;
    public int overlayMode;

    public static final class EffectEntry {
        public final Effect effect;

        public EffectEntry(Effect effect) {
            this.effect = effect;
        }
    }

    /**
     * Returns the y just below the table. With no conditions it draws only the wrapped emptyHint.
     * Otherwise it sets the column fields, draws a header row, then one row of widgets per
     * condition. A join word ("and" when matchAll, else "or") sits in a left-hand column between
     * rows.
     */
    public final int drawConditionRows(SpriteBatch batch, List<Condition> conditions, String idPrefix, int eventIndex, int x,
            int y, int width, boolean matchAll, String emptyHint) {
        int condH = getTitleHeight();
        // Empty case: the hint is wrapped to the full width, and y moves down by the value read
        // from layout.e plus dp(12).
        if (conditions.isEmpty()) {
            UiDraw.font.getData().setScale(1f, 1f);
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.font, emptyHint, UiDraw.mutedText, width, 8, true);
            UiDraw.font.draw(batch, layout, x, y);
            y += (int) layout.height;
            return y + UiDraw.dp(12);
        }

        // The join word's column width comes from its measured text plus padding via
        // Sizes.withPadding with a cap of dp(44); the table starts dp(6) to its right.
        String pass = LanguageManager.translate(matchAll ? "evsum_join_and" : "evsum_join_or");
        int passLabelCap = UiDraw.dp(44);
        int passW = Sizes.withPadding(18, WidgetPanel.measureTextWidth(pass), passLabelCap);
        int tableX = x + passW + UiDraw.dp(6);
        int tableW = width - passW - UiDraw.dp(6);
        int condPad = UiDraw.dp(6);
        // The delete column is as wide as a row is tall, so the delete button fills a square cell.
        condDeleteWidth = getTitleHeight();
        int maxOpTextWidth = 0;
        for (String op : COMPARISON_OPERATORS) {
            maxOpTextWidth = Math.max(maxOpTextWidth, WidgetPanel.measureTextWidth(EventSummary.operatorSymbol(op)));
        }
        int opMin = UiDraw.dp(64);
        // Operator column width follows the widest operator symbol plus padding, bounded by dp(64)
        // and dp(170), so every symbol fits whatever condition is shown.
        int opW = LayoutMath.clampWithPadding(22, maxOpTextWidth, UiDraw.dp(170), opMin);
        condOpWidth = opW;
        int delW = condDeleteWidth;
        // The free width goes 40% to the variable, 26% to the value and the rest to the scope column.
        int avail = tableW - delW - opW - condPad * 4;
        condVarWidth = (int) (0.4f * avail);
        condValueWidth = (int) (avail * 0.26f);
        condScopeWidth = avail - condVarWidth - condValueWidth;
        condVarX = tableX;
        condOpX = condVarWidth + tableX + condPad;
        condValueX = condOpX + opW + condPad;
        condScopeX = condValueX + condValueWidth + condPad;
        // The delete column is right-aligned to the table edge rather than placed after the scope
        // column, so any rounding slack lands before it.
        condDeleteX = tableW + tableX - delW;
        // drawTableRow returns the y where the first condition row starts.
        int head = drawTableRow(batch, y, tableX, LanguageManager.translate("eved_col_what"), condOpX,
                LanguageManager.translate("eved_col_compare"), condValueX, LanguageManager.translate("eved_col_value"),
                condScopeX, LanguageManager.translate("eved_col_whose"), condDeleteX);

        for (int row = 0; row < conditions.size(); row++) {
            Condition c = conditions.get(row);
            VariableRegistry.VariableDef def = VariableRegistry.find(c.var);
            // Widget ids stay distinct across events and rows only while an event has fewer than
            // 1000 conditions; for example, event 2 row 5 gets id 2005.
            int widgetId = eventIndex * 1000 + row;
            // The join word only goes between rows, so a single condition shows none. It is
            // vertically centred against the current row.
            if (row > 0) {
                int passCap = UiDraw.dp(20);
                int h = Sizes.withPadding(4, WidgetPanel.getLineHeight(), passCap);
                int passY = Helpers.centerIn(condH, h, 2, head);
                UiDraw.fillRect(batch, x, passY, passW, h, UiDraw.panelFill);
                UiDraw.font.getData().setScale(1f, 1f);
                UiDraw.drawCentered(x + passW / 2, passY + h / 2, UiDraw.mutedText, batch, pass);
            }

            // Known variables show their display name; unknown ones show c.var through
            // String.valueOf, so a null var still yields text.
            widgets.textField(widgetId, condVarX, head, condVarWidth, condH, batch, idPrefix.concat("_var"),
                    def != null ? def.displayName() : String.valueOf(c.var), false);
            widgets.setHelp(widgetId, idPrefix.concat("_var"), LanguageManager.translate("eved_help_cond_var"));
            widgets.button(widgetId, condOpX, head, condOpWidth, condH, buttonColor, batch, idPrefix.concat("_op"),
                    EventSummary.operatorSymbol(c.op));
            widgets.setHelp(widgetId, idPrefix.concat("_op"), LanguageManager.translate("eved_help_cond_op"));
            // For the "event_fired" variable the value is the event label from formatEventLabel;
            // every other variable is formatted by EventSummary.valueText.
            String val = def != null && "event_fired".equals(def.key)
                    ? formatEventLabel(c.textValue)
                    : EventSummary.valueText(c, def, effectContext);
            widgets.textField(widgetId, condValueX, head, condValueWidth, condH, batch, idPrefix.concat("_value"), val,
                    false);
            drawRow(batch, idPrefix.concat("_scope"), widgetId, condScopeX, head, condScopeWidth, condH, c.scope);
            widgets.setHelp(widgetId, idPrefix.concat("_scope"), LanguageManager.translate("eved_help_cond_scope"));
            // When icons are unavailable, "×" is passed as the button text so the delete button
            // still shows a visible mark.
            widgets.iconButton(widgetId, condDeleteX, head, condDeleteWidth, condH, buttonColor, batch,
                    idPrefix.concat("_del"), IconFont.delete, widgets.iconsAvailable() ? "" : "×", true);
            widgets.setHelp(widgetId, idPrefix.concat("_del"), LanguageManager.translate("eved_help_row_delete"));
            // Each row advances y by the row height plus a dp(6) gap.
            head = UiDraw.dp(6) + condH + head;
        }
        return head + UiDraw.dp(8);
    }

    /**
     * Draws a labelled image slot: a preview box on the left and three stacked buttons (pick,
     * import, clear) on the right. row selects the image: 1 reads event.image2 and any other value
     * reads event.image. row is also the widget id, so two slots on one screen stay distinct.
     * Returns the y below the preview box.
     */
    public final int drawImageField(SpriteBatch batch, Event event, int row, String label, int x, int y, int width, int pad) {
        WidgetPanel.drawHeaderText(batch, label, x, y);
        y += WidgetPanel.getRowHeight();
        int smallPad = UiDraw.dp(6);
        // The button column takes half the width and the preview the rest; each is bounded by
        // clampLessPadding with its own limits.
        int buttonsW = LayoutMath.clampLessPadding(12, width / 2, UiDraw.dp(230), UiDraw.dp(130));
        int previewW = LayoutMath.clampLessPadding(12, width - buttonsW, UiDraw.dp(280), UiDraw.dp(120));
        // The preview is 16:9, but never shorter than three button heights plus two gaps, so the
        // stacked buttons never run past it; for example, a 240 px preview is at least 135 px
        // tall.
        int previewH = Math.max(previewW * 9 / 16, smallPad * 2 + pad * 3);
        String imageName = row == 1 ? event.image2 : event.image;
        UiDraw.fillRect(batch, x, y, previewW, previewH, UiDraw.panelFill);

        // A null handle, whether from no name or a failed load, takes the placeholder branch
        // below.
        Texture image = EventImageCache.loadImage(layoutConfig.directory, imageName);
        if (image != null) {
            // Fits the image inside the box keeping its aspect ratio. Example: 1024×512 into
            // 240×135 gives scale min(0.234, 0.264) = 0.234, so 240×120, centred with no
            // horizontal offset.
            float sc = Math.min((float) previewW / image.getWidth(), (float) previewH / image.getHeight());
            int drawW = Math.round(image.getWidth() * sc);
            int drawH = Math.round(image.getHeight() * sc);
            batch.setColor(Color.WHITE);
            // The height argument is passed negated, and the y comes from
            // LayoutMath.centeredBottom so that the image is centred in the box.
            batch.draw(image, x + (previewW - drawW) / 2, LayoutMath.centeredBottom(previewH, drawH, 2, y, drawH), drawW,
                    -drawH);
        } else {
            // No image: an optional icon sits just above the centre and the translated "none" text
            // sits below it. Without icons the text moves back to the centre.
            int imgSize = UiDraw.dp(28);
            if (widgets.iconsAvailable()) {
                widgets.drawIcon(batch, IconFont.image,
                        x + previewW / 2f,
                        y + previewH / 2f - WidgetPanel.getLineHeight() / 2f - UiDraw.dp(4),
                        imgSize, UiDraw.placeholderIcon);
            }
            String noneText = Sizes.scaledText(UiDraw.font, 1f, 1f, "eved_image_none");
            UiDraw.drawCentered(x + previewW / 2, y + previewH / 2
                            + (widgets.iconsAvailable() ? imgSize / 2 + UiDraw.dp(2) : 0),
                    UiDraw.mutedText, batch, noneText);
        }
        UiDraw.strokeRect(batch, x, y, previewW, previewH, UiDraw.borderColor);

        int btnX = x + previewW + UiDraw.dp(12);
        // The buttons take all the width from dp(12) past the preview to the right edge of the
        // field.
        int btnW = x + width - btnX;
        widgets.iconButton(row, btnX, y, btnW, pad, HIGHLIGHT_COLOR, batch, "pick_image", IconFont.image,
                LanguageManager.translate("eved_image_pick"), true);
        widgets.iconButton(row, btnX, y + pad + smallPad, btnW, pad, buttonColor, batch, "import_image",
                IconFont.importFile, LanguageManager.translate("eved_image_import"), true);
        // The clear button goes in the third slot of the pad-high, smallPad-spaced stack.
        int clearY = Sizes.stackOffset(pad, smallPad, 2, y);
        // Clear is disabled when the name is null or empty, since there is nothing to remove.
        boolean hasImage = imageName != null && !imageName.isEmpty();
        widgets.iconButton(row, btnX, clearY, btnW, pad, buttonColor, batch, "clear_image", IconFont.delete,
                LanguageManager.translate("eved_image_clear"), hasImage);
        // Only slot 1 gets a help text, and only on its pick button.
        if (row == 1) widgets.setHelp(1, "pick_image", LanguageManager.translate("eved_help_image2"));
        return y + previewH;
    }

    /**
     * Draws the modal picker over the whole screen. The parts are a dimmed backdrop, a dialog box,
     * the title, a search box with a match count, an optional footer note, the scrolling list
     * clipped with a scissor rectangle, and the cancel and confirm buttons. Inside the dialog,
     * dropdownWidth is the list's left x and cursorX is its width.
     */
    public final void drawPickerOverlay(SpriteBatch batch) {
        // A full-screen pixel image drawn at 70% black alpha dims everything behind the dialog;
        // the colour is reset to white afterwards so later draws are not tinted.
        batch.setColor(0f, 0f, 0f, 0.7f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
        UiDraw.drawDialog(batch, viewHeight, graphTop, graphWidth, dropdownX);

        UiDraw.titleFont.getData().setScale(1f, 1f);
        // The title is cut with "…" to fit dp(40) less than the dialog width, then centred
        // horizontally.
        String title = UiDraw.truncate(UiDraw.titleFont, overlayTitle, graphWidth - UiDraw.dp(40), "…");
        UiDraw.drawTitle(viewHeight + (graphWidth - UiDraw.textWidth(UiDraw.titleFont, title)) / 2,
                graphTop + UiDraw.dp(26) - Math.round(UiDraw.titleFont.getCapHeight() / 2f),
                UiDraw.textColor, batch, title);
        int searchH = UiDraw.dp(30);
        int searchY = graphTop + UiDraw.dp(52);
        UiDraw.fillRect(batch, dropdownWidth, searchY, cursorX, searchH, UiDraw.buttonFill);
        UiDraw.strokeRect(batch, dropdownWidth, searchY, cursorX, searchH, UiDraw.borderColor);

        UiDraw.font.getData().setScale(1f, 1f);
        boolean empty = hintText.isEmpty();
        int textX = dropdownWidth + UiDraw.dp(8);
        if (widgets.iconsAvailable()) {
            int iconW = Sizes.clamp(10, searchH, UiDraw.dp(18));
            widgets.drawIcon(batch, IconFont.search, textX + iconW / 2f, searchY + searchH / 2f, iconW,
                    UiDraw.mutedText);
            textX = Sizes.advance(6, iconW, textX);
        }
        String shown = empty ? LanguageManager.translate("eved_pick_search")
                : Helpers.joinSuffix(hintText, "_", new StringBuilder());
        String ellipsized = WidgetPanel.ellipsize(dropdownWidth + cursorX - UiDraw.dp(60) - textX, shown);
        UiDraw.drawLabel(textX, UiDraw.centerBaseline(UiDraw.font, searchY, searchH),
                empty ? UiDraw.mutedText : UiDraw.textColor, batch, ellipsized);

        // Section headers (entries without a key) are not counted.
        int matchingCount = 0;
        for (int i = 0; i < clipboard.size(); i++) {
            // Each clipboard value is an Integer index, unboxed to look up the Choice in
            // pendingActions.
            Choice item = pendingActions.get(clipboard.get(i));
            if (item.key != null) matchingCount++;
        }

        UiDraw.font.getData().setScale(1f, 1f);
        UiDraw.drawRightAligned(dropdownWidth + cursorX - UiDraw.dp(8), searchY + UiDraw.dp(8), UiDraw.mutedText,
                batch, String.valueOf(matchingCount));
        // By default the list runs from graphInnerTop with height cursorY. A footer note pushes
        // the top down and shrinks the height by its box height plus dp(6).
        int listY = graphInnerTop;
        int listBottom = cursorY;
        if (!footerText.isEmpty()) {
            UiDraw.font.getData().setScale(1f, 1f);
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.font, footerText, UiDraw.mutedText, cursorX - UiDraw.dp(16), 8, true);
            int fH = (int) layout.height;
            int fH0 = UiDraw.dp(12) + fH;
            int fY0 = searchY + searchH;
            UiDraw.fillRounded(batch, dropdownWidth, fY0 + UiDraw.dp(6), cursorX, fH0, UiDraw.panelFill);
            UiDraw.font.draw(batch, layout, dropdownWidth + UiDraw.dp(8), fY0 + UiDraw.dp(12));
            listY = Sizes.advance(6, fH0, listY);
            listBottom = LayoutMath.shrinkBy(6, fH0, listBottom);
        }

        int rowCap = UiDraw.dp(40);
        int rowH = Sizes.withPadding(12, WidgetPanel.getLineHeight() * 2, rowCap);
        int rowCount = clipboard.size();
        // Example: rowH 40 and dp(3) of 3 make 43 per row; 10 rows is 430, and a 300 px list
        // leaves 130 px of scroll.
        overlayScrollMax = Math.max(0, (UiDraw.dp(3) + rowH) * rowCount - listBottom);
        // Clamping here keeps the offset valid after filtering shrinks the list, so the view never
        // scrolls past the last row.
        if (glowAmount > overlayScrollMax) glowAmount = overlayScrollMax;
        if (glowAmount < 0f) glowAmount = 0f;

        // The batch is flushed first so that nothing drawn before this point is clipped by the
        // scissor.
        batch.flush();
        // 3089 = GL_SCISSOR_TEST
        Budget.gl.glEnable(3089);
        // The scissor y is measured from the bottom of the screen, so the top-based list position
        // is flipped with screenHeight − listY − height.
        ParcelZipUtil.setScissor(dropdownWidth, UiDraw.screenHeight - listY - listBottom, cursorX, listBottom);
        widgets.setClip(dropdownWidth, listY, cursorX, listBottom);

        for (int row = 0; row < clipboard.size(); row++) {
            int actionIndex = clipboard.get(row);
            Choice item = pendingActions.get(actionIndex);
            // Row top is laid out with a 3 px gap per row and then shifted up by the scroll
            // offset.
            int rowYpos = LayoutMath.rowTop(3, rowH, row, listY) - (int) glowAmount;
            // Rows wholly outside the visible band are skipped, which saves draw calls and keeps
            // hit areas from being registered off-screen.
            if (rowYpos + rowH < listY || rowYpos > listY + listBottom) continue;

            // Header rows get no background, hit area or checkbox, so they cannot be hovered or
            // picked.
            if (item.key == null) {
                UiDraw.font.getData().setScale(1f, 1f);
                UiDraw.drawLabel(dropdownWidth + UiDraw.dp(4), rowYpos + UiDraw.dp(12), UiDraw.mutedText, batch,
                        item.label.toUpperCase(Locale.ROOT));
                continue;
            }

            // Picked state only exists in multi-select mode; in single-select mode rows show only
            // hover.
            boolean picked = multiSelect && expandedIds.contains(item.key);
            boolean hovered = widgets.isHovered(actionIndex, "ov_item");
            Color bgColor = picked ? UiDraw.selectedRow :
                    hovered ? UiDraw.hoveredRow : UiDraw.rowFill;
            UiDraw.fillRounded(batch, dropdownWidth, rowYpos, cursorX, rowH, bgColor);
            // The hit area uses the action index, not the visible row number, so a click still
            // maps to the same Choice after filtering.
            widgets.registerArea(actionIndex, "ov_item", 0, dropdownWidth, rowYpos, cursorX, rowH);
            int contentX = dropdownWidth + UiDraw.dp(10);

            if (item.color != null) {
                UiDraw.fillRect(batch, dropdownWidth, rowYpos, UiDraw.dp(4), rowH, item.color);
                contentX = dropdownWidth + UiDraw.dp(12);
            }

            // The checkbox shifts the text right of it; when picked it is filled with the accent
            // colour and shows a check icon in that colour's contrast colour.
            if (multiSelect) {
                int chkSize = UiDraw.dp(18);
                int chkX = dropdownWidth + UiDraw.dp(10);
                int chkY = Helpers.centerIn(rowH, chkSize, 2, rowYpos);
                UiDraw.fillRect(batch, chkX, chkY, chkSize, chkSize, picked ? UiDraw.accent : UiDraw.buttonFill);
                UiDraw.drawOutline(chkX, chkY, chkSize, chkSize, Math.max(1, UiDraw.dp(1)),
                        picked ? UiDraw.accent : UiDraw.mutedText, batch);
                if (picked) widgets.drawIcon(batch, IconFont.check, chkX + chkSize / 2f,
                        chkY + chkSize / 2f, chkSize - UiDraw.dp(2), UiDraw.contrastColor(UiDraw.accent));
                contentX = chkX + chkSize + UiDraw.dp(10);
            }
            if (item.tag != null) {
                contentX = drawLabelCell(contentX, rowYpos, rowH, batch, item.tag);
                contentX += UiDraw.dp(8);
            }

            UiDraw.font.getData().setScale(1f, 1f);
            // With a hint, two lines are centred together but never start less than dp(4) from the
            // row top; without one, the single label is centred.
            boolean twoLines = item.hint != null && !item.hint.isEmpty();
            int maxW = dropdownWidth + cursorX - contentX - UiDraw.dp(12);
            int textY = rowYpos + (twoLines ? Math.max(UiDraw.dp(4), (rowH - WidgetPanel.getLineHeight() * 2) / 2)
                    : (rowH - WidgetPanel.getLineHeight()) / 2);
            UiDraw.drawLabel(contentX, textY, UiDraw.textColor, batch, WidgetPanel.ellipsize(maxW, item.label));
            if (twoLines) UiDraw.drawLabel(contentX, textY + WidgetPanel.getLineHeight(), UiDraw.mutedText, batch,
                    WidgetPanel.ellipsize(maxW, item.hint));
        }
        widgets.viewHeight = 0;
        // Flushing before the scissor is disabled makes sure the list rows are actually clipped.
        batch.flush();
        Budget.gl.glDisable(3089);

        // With no matching rows, a translated "nothing found" message is drawn in place of the
        // list.
        if (clipboard.isEmpty()) {
            UiDraw.font.getData().setScale(1f, 1f);
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.font, LanguageManager.translate("eved_nothing_found"), UiDraw.mutedText, cursorX, 1, true);
            UiDraw.font.draw(batch, layout, dropdownWidth, graphInnerTop + UiDraw.dp(30));
        }

        int btnH = UiDraw.dp(38);
        int btnY = graphTop + dropdownX - btnH - UiDraw.dp(14);
        // In multi-select mode the cancel and confirm buttons split the width. In single-select
        // mode cancel alone spans the dialog less dp(28), and picking a row is what chooses.
        if (multiSelect) {
            int btnW = Sizes.splitWidth(42, graphWidth, 2);
            widgets.button(0, viewHeight + UiDraw.dp(14), btnY, btnW, btnH, buttonColor, batch, "ov_cancel",
                    LanguageManager.translate("btn_cancel"));
            int confirmX = Sizes.advance(28, viewHeight, btnW);
            // The confirm label is formatted with the picked count, and the button is disabled
            // while nothing is picked.
            widgets.iconButton(0, confirmX, btnY, btnW, btnH, SAVE_COLOR, batch, "ov_confirm",
                    null, LanguageManager.format("eved_import_do", indexToString(expandedIds.size())),
                    !expandedIds.isEmpty());
        } else {
            widgets.button(0, viewHeight + UiDraw.dp(14), btnY, graphWidth - UiDraw.dp(28), btnH, buttonColor, batch,
                    "ov_cancel", LanguageManager.translate("btn_cancel"));
        }
    }

    /**
     * Draws a min–max pair of text fields separated by a dash. A value of 0 means no limit: it
     * shows the translated "any" text, and the last textField argument is true.
     */
    public final void drawRangeField(SpriteBatch batch, String idMin, String idMax, int x, int y, int width, int height,
            int minVal, int maxVal) {
        int dashW = WidgetPanel.measureTextWidth("—");
        int dashCell = UiDraw.dp(16) + dashW;
        // The first field gets half of the width left after the dash cell. The second field takes
        // the remainder, so odd widths lose nothing. Example: width 201 and dash cell 26 give
        // fields of 87 and 88.
        int half = (width - dashCell) / 2;
        widgets.textField(0, x, y, half, height, batch, idMin,
                minVal == 0 ? LanguageManager.translate("eved_any") : String.valueOf(minVal), minVal == 0);
        UiDraw.font.getData().setScale(1f, 1f);
        x += half;
        UiDraw.drawCentered(x + dashCell / 2, y + height / 2, UiDraw.mutedText, batch, "—");
        x += dashCell;
        half = width - half - dashCell;
        widgets.textField(0, x, y, half, height, batch, idMax,
                maxVal == 0 ? LanguageManager.translate("eved_any") : String.valueOf(maxVal), maxVal == 0);
    }

    /*
     * Draws the event editor's right-hand panel every frame in one of three states: a guided empty
     * card when the store has no events, a centered pick hint when events exist but none is selected,
     * or the full editor for the selected event. The full editor lays out a header with buttons placed
     * right to left, an id row with an enabled checkbox and a validation badge, a two-line summary
     * that is rebuilt only when the selection or the revision counter changes, five tab cards, and a
     * scissored tab area whose drawn height drives scroll clamping and the scrollbar. Every clickable
     * element is registered in the shared widget panel under an index and a name, and its tooltip is
     * set with the same pair. The layout fields must be filled before render runs, because render only
     * reads them.
     */

    /**
     * Редактор событий: пустые состояния, шапка выбранного события, сводка
     * и вкладки (текст, триггер, условия, варианты, проверка).
     */
    public static final Color HIGHLIGHT_COLOR = UiDraw.accentColor;
    /** Глифы вкладок, в том же порядке, что и {@link #TAB_KEYS}. */
    public static final String[] TAB_ICONS = {IconFont.TEXT, IconFont.TRIGGER, IconFont.CONDITIONS, IconFont.OPTIONS,
            IconFont.CHECK};
    /** Цвет полосы, если у события не задан свой. */
    public static final Color DEFAULT_ACCENT_COLOR = new Color(0.55F, 0.42F, 0.22F, 1.0F);
    public int listRowHeight;
    public int editLeft;
    public int footerY;

    /*
     * Holds the editing state for an EventStore document and the routines that turn it into screen
     * data. Whole-document replacement goes through setDocument, which resets the selection, raises
     * the needsRefresh, graphDirty and listDirty flags, and records the store as saved. Smaller edits
     * end in markModified. filterEvents and filterChoices rebuild index lists (visibleEvents,
     * visibleChoices) from the document and the chooser rows. rebuildGraph turns trigger_event effects
     * and conditions into a laid-out EventGraph and hands it to graphView. applyBounds computes every
     * panel rectangle from the screen size, chaining each position from the bottom of the block above
     * it.
     */
    public int headerY;
    public int idRowHeight;
    public int tabY;
    public int tabHeight;
    public int contentTop;
    public int summaryX;
    public int summaryY;
    public int summaryHeight;
    public int pressIndex;
    public int pressX;
    public int pressY;
    /** Вторая строка сводки: условия и связи с другими событиями. */
    public String chainMessage;
    /**
     * Cache keys for infoMessage and chainMessage: the summary is rebuilt only when either differs
     * from selectedIndex or revision.
     */
    public int cachedIndex;
    public int cachedRevision;
    public float scrollVelocity;
    public int frameCounter;
    public int[] visibleOrder;

    // ====== ЭКРАН =============================================================
    public final void render(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // Local alias of effectContext, used for the target summary, the conditions summary and
        // the readable text on the conditions tab.
        EffectTextResolver context = effectContext;
        UiDraw.drawPanel(batch, editLeft, editTop, editWidth, editHeight);

        Event selected = getSelectedEvent();
        final Color BTN = BUTTON_COLOR;
        final Color ACCENT = HIGHLIGHT_COLOR;
        WidgetPanel dw = widgets;

        // With no selected event, the branch depends on whether the store is empty. Both
        // sub-branches return early, so nothing from the event editor below is drawn.
        if (selected == null) {
            if (document.events.isEmpty()) {
                // Пустой каталог: заголовок, пояснение, три шага и кнопки «Создать» / «Импорт».
                final int padM = 60;
                // Card width comes from the panel width and a scaled 640 cap. align with divisor 2
                // centers the card horizontally inside the edit panel.
                int cardW = MathUtil.clampSize(padM, editWidth, UiDraw.scale(640));
                int cardX = AlignMath.align(editWidth, cardW, 2, editLeft);
                int iconH = UiDraw.scale(46);
                int rowH = UiDraw.scale(34);
                int cardH = MathUtil.rowStep(16, WidgetPanel.getLineHeight(), rowH);
                int btnH = buttonHeight;
                // мерим: иконка + крупный заголовок + абзац + три шага + кнопки + зазоры
                UiDraw.font.getData().setScale(1f, 1f);
                UiDraw.layout.setText(UiDraw.font, LanguageManager.translate(
                        "eved_empty_body"), UiDraw.textColor, cardW, 1, true);
                int bodyH = (int) Math.ceil(UiDraw.layout.height);
                // contentH adds up the title line, the icon block (only when the icon font exists,
                // matching the draw path), the body, three step cards, a gap and the button row.
                // It is used only to center the stack vertically.
                int contentH = MathUtil.advance(10,
                        getLabelLineHeight() + (dw.hasFont() ? UiDraw.scale(14) + iconH : 0), bodyH);
                contentH = MathUtil.advance(22, cardH * 3 + (UiDraw.scale(22) + contentH), btnH);
                // If the stack is taller than the panel, the halved difference is negative and
                // Math.max keeps a scaled 20 px top margin. Example: editHeight 600 and contentH
                // 400 give an offset of 100; contentH 700 gives -50, which becomes scale(20).
                int cardY = editTop + Math.max(UiDraw.scale(20), (editHeight - contentH) / 2);
                int centerX = cardX + cardW / 2;
                // cardY moves past the icon only when the icon is drawn, which keeps the layout
                // consistent with the contentH measurement above.
                if (dw.hasFont()) {
                    dw.drawGlyph(batch, IconFont.EMPTY, centerX, cardY + iconH / 2f, iconH, UiDraw.iconColor);
                    cardY = MathUtil.advance(14, iconH, cardY);
                }
                String emptyTitle = MathUtil.styledText(UiDraw.titleFont, 1f, 1f,
                        "eved_empty_title");
                // The title is centered by subtracting half of its measured width from the center
                // x.
                UiDraw.drawText(centerX - UiDraw.measureWidth(UiDraw.titleFont, emptyTitle) / 2,
                        cardY, UiDraw.labelColor, batch, emptyTitle);
                cardY = MathUtil.advance(10, getLabelLineHeight(), cardY);
                UiDraw.layout.setText(UiDraw.font, LanguageManager.translate("eved_empty_body"),
                        UiDraw.textColor, cardW, 1, true);
                UiDraw.font.draw(batch, UiDraw.layout, cardX, cardY);
                cardY = MathUtil.advance(22, bodyH, cardY);
                // три нумерованных шага
                String[] steps = {"eved_empty_step1", "eved_empty_step2", "eved_empty_step3"};
                String[] stepGlyphs = {IconFont.TEXT, IconFont.TRIGGER, IconFont.OPTIONS};
                // Each step card is filled cardH minus scale(6) tall, leaving a gap below it. A
                // square badge of side cardH minus scale(16) is centered in the filled part and
                // shows the 1-based step number.
                for (int i = 0; i < 3; i++) {
                    UiDraw.fillRect(batch, cardX, cardY, cardW, cardH - UiDraw.scale(6), UiDraw.panelColor);
                    int badge = cardH - UiDraw.scale(16);
                    UiDraw.fillRect(batch, cardX + UiDraw.scale(8),
                            cardY + (cardH - UiDraw.scale(6) - badge) / 2, badge, badge, ACCENT);
                    UiDraw.drawLabel(cardX + UiDraw.scale(8) + badge / 2, Layout.divideOffset(6, cardH, 2, cardY),
                            UiDraw.shade(ACCENT), batch, indexToString(i + 1));
                    // Text starts to the right of the badge. When the icon font exists, it is
                    // pushed further right past a glyph of at most scale(16) or one line height.
                    int tx = MathUtil.advance(8, cardX, badge) + UiDraw.scale(12);
                    if (dw.hasFont()) {
                        int glyphSize = Math.min(UiDraw.scale(16), WidgetPanel.getLineHeight());
                        dw.drawGlyph(batch, stepGlyphs[i], tx + glyphSize / 2f, cardY + (cardH - UiDraw.scale(6)) / 2f,
                                glyphSize, UiDraw.iconColor);
                        tx = MathUtil.advance(8, glyphSize, tx);
                    }
                    String line = LanguageManager.translate(steps[i]);
                    // The step text is ellipsized to the space between tx and the card's right
                    // edge, less 10 px of padding.
                    line = WidgetPanel.ellipsize(cardX + cardW - UiDraw.scale(10) - tx, line);
                    UiDraw.drawPlain(tx, UiDraw.verticalCenter(UiDraw.font, cardY, cardH - UiDraw.scale(6)), UiDraw.labelColor, batch, line);
                    // Advancing by the full cardH includes the scale(6) gap that was left unfilled
                    // below each card.
                    cardY += cardH;
                }
                // «Создать» (шире) и «Импорт…» рядом.
                cardY += UiDraw.scale(16);
                int gap = UiDraw.scale(10);
                // The create button takes three fifths of the width left after the gap, using
                // integer math. Example: cardW 640 and gap 10 give (630*3)/5 = 378 for create and
                // 640 - 378 - 10 = 252 for import.
                int primaryW = (cardW - gap) * 3 / 5;
                // Both buttons are registered under index 1 with the names "new" and "import". The
                // tooltip call below must use the same index and name to attach to the import
                // button.
                dw.drawSelectable(1, cardX, cardY, primaryW, btnH, SAVE_COLOR, batch,
                        "new", IconFont.NEW, LanguageManager.translate("eved_create_first"), true);
                dw.drawSelectable(1, cardX + primaryW + gap, cardY, cardW - primaryW - gap, btnH, BTN,
                        batch, "import", IconFont.IMPORT, LanguageManager.translate("eved_import_from"), true);
                dw.setTooltip(1, "import", LanguageManager.translate("eved_help_import"));
                // Return early so the editor sections below never run without a selected event.
                return;
            }
            // События есть, но ни одно не выбрано.
            int centerX = editWidth / 2 + editLeft;
            int centerY = editHeight / 2 + editTop;
            int iconSize = UiDraw.scale(40);
            if (dw.hasFont()) {
                // The icon's center sits one label line plus half an icon above centerY, so the
                // icon ends just above the headline.
                dw.drawGlyph(batch, IconFont.SELECT, centerX, centerY - getLabelLineHeight() - iconSize / 2f,
                        iconSize, UiDraw.iconColor);
            }
            String headline = MathUtil.styledText(UiDraw.titleFont, 1f, 1f,
                    "eved_no_events");
            UiDraw.drawText(centerX - UiDraw.measureWidth(UiDraw.titleFont, headline) / 2,
                    centerY - getLabelLineHeight() / 2, UiDraw.labelColor, batch, headline);
            UiDraw.font.getData().setScale(1f, 1f);
            int hintW = MathUtil.clampSize(60, editWidth, UiDraw.scale(520));
            String emptyHint = LanguageManager.translate("eved_pick_hint");
            UiDraw.layout.setText(UiDraw.font, emptyHint, UiDraw.textColor, hintW, 1, true);
            // The hint block is centered by starting half of hintW left of center. Its top is half
            // a label line plus scale(6) below centerY, which places it under the headline.
            UiDraw.font.draw(batch, UiDraw.layout, centerX - hintW / 2f,
                    getLabelLineHeight() / 2f + centerY + UiDraw.scale(6));
            return;
        }

        // ===================== РЕДАКТОР ВЫБРАННОГО СОБЫТИЯ ====================
        int contentX = contentLeft;
        int contentW = contentWidth;
        int headerTop = editTitleY;
        // The detail's own title row (headerY and headerHeight are the screen's top bar).
        int headerHeight = editTitleHeight;

        // ===== ЗАГОЛОВОК ДЕТАЛИ =====
        int hdrH = getTitleHeight();
        int rowY = AlignMath.align(headerHeight, hdrH, 2, headerTop);
        int gap = UiDraw.scale(6);
        int right = contentX + contentW;
        // x starts at the right edge of the content area and moves left as the delete, duplicate
        // and preview buttons are placed. Its final value is the left edge of preview, which
        // limits the title width.
        int x = right;

        {
            // The delete button is hdrH plus scale(6) wide and sits flush at the right edge.
            // Without the icon font its label falls back to "×". It is keyed by selectedIndex,
            // while duplicate and preview are keyed by 0.
            int dupW = UiDraw.scale(6) + hdrH;
            x -= dupW;
            String dupLabel = dw.hasFont() ? "" : "×";
            dw.drawSelectable(selectedIndex, x, rowY, dupW, hdrH, DISABLED_COLOR, batch, "delete", IconFont.DELETE, dupLabel, true);
            dw.setTooltip(selectedIndex, "delete", LanguageManager.translate("eved_help_delete"));
        }
        {
            String dup = LanguageManager.translate("eved_duplicate");
            int dupW = dw.computeRowWidth(hdrH, IconFont.DUPLICATE, dup);
            // Each later button is placed one gap left of the previous one. Its width comes from
            // computeRowWidth, based on its icon and translated label.
            x -= dupW + gap;
            dw.drawSelectable(0, x, rowY, dupW, hdrH, BTN, batch, "duplicate", IconFont.DUPLICATE, dup, true);
            dw.setTooltip(0, "duplicate", LanguageManager.translate("eved_help_duplicate"));
        }
        {
            String pv = LanguageManager.translate("eved_preview");
            int pvW = dw.computeRowWidth(hdrH, IconFont.PREVIEW, pv);
            x -= pvW + gap;
            dw.drawSelectable(0, x, rowY, pvW, hdrH, ACCENT, batch, "preview", IconFont.PREVIEW, pv, true);
            dw.setTooltip(0, "preview", LanguageManager.translate("eved_help_preview"));
        }

        // Цветовая полоса события слева от заголовка
        UiDraw.fillRect(batch, contentX, headerTop + UiDraw.scale(3),
                UiDraw.scale(5), headerHeight - UiDraw.scale(6), parseHexColor(selected.accentColor, DEFAULT_ACCENT_COLOR));

        // The title starts after the bar plus a scale(12) gap.
        int titleX = contentX + UiDraw.scale(5) + UiDraw.scale(12);
        // titleMaxW is bounded by the preview button's left edge. When it is no more than
        // scale(40), the title is skipped entirely instead of being reduced to a bare ellipsis.
        int titleMaxW = MathUtil.clampMax(16, x, titleX);
        if (titleMaxW > UiDraw.scale(40)) {
            UiDraw.titleFont.getData().setScale(1f, 1f);
            String title = UiDraw.truncate(UiDraw.titleFont, selected.listLabel(), titleMaxW, "…");
            UiDraw.drawText(titleX, UiDraw.verticalCenter(UiDraw.titleFont, headerTop, headerHeight),
                    selected.enabled ? UiDraw.labelColor : UiDraw.mutedColor, batch, title);
        }

        // ===== СТРОКА ИДЕНТИФИКАТОРА + ВКЛ/ВЫКЛ + БЕЙДЖ =====
        int idRowY = headerTop + headerHeight + UiDraw.scale(4);
        UiDraw.font.getData().setScale(1f, 1f);
        // An id that is null or empty is shown as "?".
        String idShown = selected.id == null || selected.id.isEmpty() ? "?" : selected.id;
        // Width is the text width plus 12, capped at the larger of scale(60) and a third of the
        // span from titleX to the right edge. Example: a span of 900 caps the width at 300, so a
        // 400-wide id is cut to 300 and ellipsized to 292.
        int idW = Math.min(UiDraw.scale(12) + WidgetPanel.measureTextWidth(idShown),
                Math.max(UiDraw.scale(60), (right - titleX) / 3));
        // The region starts scale(4) left of the text so the hover fill pads it. It must be added
        // before isHovered is queried on the same frame.
        dw.addRegion(1, "edit_id", 0, titleX - UiDraw.scale(4), idRowY, idW, idRowHeight);
        boolean idHover = dw.isHovered(1, "edit_id");
        if (idHover) {
            UiDraw.fillRect(batch, titleX - UiDraw.scale(4), idRowY, idW, idRowHeight, UiDraw.fieldColor);
        }
        String shown = WidgetPanel.ellipsize(idW - UiDraw.scale(8), idShown);
        UiDraw.drawPlain(titleX, UiDraw.verticalCenter(UiDraw.font, idRowY, idRowHeight),
                idHover ? UiDraw.labelColor : UiDraw.textColor, batch, shown);
        dw.setTooltip(1, "edit_id", LanguageManager.translate("eved_help_id"));
        int badgeX;
        {
            // The enabled checkbox block starts scale(14) to the right of the id box.
            int enabledX = titleX + (UiDraw.scale(14) + idW);
            int h = idRowHeight;
            String en = LanguageManager.translate(selected.enabled ? "eved_enabled" : "eved_disabled");
            boolean on = selected.enabled;
            UiDraw.font.getData().setScale(1f, 1f);
            int minBox = UiDraw.scale(14);
            int boxSize = Layout.clampDifferenceAlt(8, h, UiDraw.scale(18), minBox);
            // The clickable width covers the box, an 8 px gap, the label and 6 px of trailing
            // space, so clicking the label toggles the flag too.
            int enabledW =
                    WidgetPanel.measureTextWidth(en) + (UiDraw.scale(8) + boxSize) + UiDraw.scale(6);
            dw.addRegion(selectedIndex, "toggle_enabled_detail", 0, enabledX, idRowY, enabledW, h);
            dw.drawCheckBox(batch, enabledX, AlignMath.align(h, boxSize, 2, idRowY), boxSize, on,
                    dw.isHovered(selectedIndex, "toggle_enabled_detail"));
            UiDraw.drawPlain(UiDraw.scale(8) + (enabledX + boxSize),
                    UiDraw.verticalCenter(UiDraw.font, idRowY, h), UiDraw.labelColor, batch, en);
            // The validation badge is placed after the enabled block. Its tooltip key follows the
            // current state, so the help text describes the click's effect.
            badgeX = MathUtil.advance(14, enabledW, enabledX);
            dw.setTooltip(selectedIndex, "toggle_enabled_detail", LanguageManager.translate(selected.enabled ? "eved_help_row_on" : "eved_help_row_off"));
        }

        // Бейдж валидации — рядом с ID/флагом
        int severity = getIssueSeverity(selectedIndex);
        if (severity >= 0) {
            int order = selectedIndex;
            // issues is refreshed by validateEvents before counting, and only messages whose order
            // equals the selected index are counted.
            validateEvents();
            int c = 0;
            for (int j = 0; j < issues.size(); j++) {
                if (((EventValidator.ValidationMessage) issues.get(j)).order == order) {
                    c++;
                }
            }
            String label = LanguageManager.format("eved_issues_n", indexToString(c));
            String glyph = severity == 0 ? IconFont.ERROR : IconFont.WARNING;
            // The badge width is the natural row width, limited to the space left before the right
            // edge, but never below idRowHeight.
            int badgeW = Math.min(dw.computeRowWidth(idRowHeight, glyph, label), Math.max(idRowHeight, right - badgeX));
            glyph = severity == 0 ? IconFont.ERROR : IconFont.WARNING;
            Color fill = severity == 0 ? UiDraw.errorColor : UiDraw.warnColor;
            dw.drawEntry(batch, "event_issues", badgeX, idRowY, badgeW, idRowHeight, glyph, fill, label);
            // The full issue description is built only while the badge is hovered, not on every
            // frame.
            if (dw.isHovered(0, "event_issues")) {
                dw.setTooltip(0, "event_issues", describeIssues(selectedIndex));
            }
        }

        // ===== TRIGGER / READABLE PREVIEW =====
        UiDraw.fillRect(batch, summaryX, summaryY, summaryWidth, summaryHeight, UiDraw.panelColor);
        UiDraw.drawFrame(summaryX, summaryY, summaryWidth, summaryHeight, 1, UiDraw.gridColor, batch);
        dw.addRegion(0, "summary", 0, summaryX, summaryY, summaryWidth, summaryHeight);
        // Сводка пересчитывается только при смене события или после правки.
        if (cachedIndex != selectedIndex || cachedRevision != revision) {
            cachedIndex = selectedIndex;
            cachedRevision = revision;
            // Line one is the target and trigger joined by a middle dot. A disabled event gets the
            // translated disabled marker in front.
            String readable = EventSummary.targetSummary(selected, context) + "  ·  " + EventSummary.triggerSummary(selected);
            if (!selected.enabled) {
                readable = LanguageManager.translate("evsum_disabled") + "  ·  " + readable;
            }
            infoMessage = readable;
            String conditionsText = EventSummary.conditionsText(selected.conditions, selected.conditionsAll, context);
            String linkText;
            // Link text is gathered only when the store exists and the event has a non-empty id,
            // because references are looked up by id. Otherwise linkText stays empty.
            if (document != null && selected.id != null && !selected.id.isEmpty()) {
                ArrayList firedBy = new ArrayList();
                ArrayList awaitedBy = new ArrayList();
                // References from effects go to firedBy, and all others go to awaitedBy. Labels
                // are deduplicated, so an event referring in several places is listed once. Null
                // references or null events are skipped.
                for (EventStore.EventReference ref : document.referencesTo(selected.id)) {
                    if (ref == null || ref.event == null) {
                        continue;
                    }
                    String label = ref.event.listLabel();
                    if (ref.fromEffect) {
                        if (!firedBy.contains(label)) {
                            firedBy.add(label);
                        }
                    } else if (!awaitedBy.contains(label)) {
                        awaitedBy.add(label);
                    }
                }
                // fires lists the targets of this event's own "trigger_event" effects whose
                // trimmed textArg is non-empty. An id not found in the store is shown as "[!] "
                // plus the raw id.
                ArrayList fires = new ArrayList();
                if (selected.options != null) {
                    for (int i = 0; i < selected.options.size(); i++) {
                        EventOption option = selected.options.get(i);
                        if (option == null || option.effects == null) {
                            continue;
                        }
                        for (int j = 0; j < option.effects.size(); j++) {
                            Effect effect = option.effects.get(j);
                            if (effect == null || !"trigger_event".equals(effect.type)) {
                                continue;
                            }
                            String target = effect.textArg == null ? "" : effect.textArg.trim();
                            if (target.isEmpty()) {
                                continue;
                            }
                            Event targetEvent = document.byId(target);
                            String targetLabel = targetEvent == null ? "[!] " + target : targetEvent.listLabel();
                            if (!fires.contains(targetLabel)) {
                                fires.add(targetLabel);
                            }
                        }
                    }
                }
                // Non-empty groups are joined in a fixed order: fired by, fires, awaited by. Empty
                // groups contribute nothing.
                ArrayList links = new ArrayList();
                if (!firedBy.isEmpty()) {
                    links.add(LanguageManager.format("evsum_fired_by", EventSummary.join(", ", firedBy)));
                }
                if (!fires.isEmpty()) {
                    links.add(LanguageManager.format("evsum_fires", EventSummary.join(", ", fires)));
                }
                if (!awaitedBy.isEmpty()) {
                    links.add(LanguageManager.format("evsum_awaited_by", EventSummary.join(", ", awaitedBy)));
                }
                linkText = EventSummary.join("  ·  ", links);
            } else {
                linkText = "";
            }
            // Without links, chainMessage is the conditions text alone. Otherwise the conditions
            // and links are combined with the same middle-dot separator.
            chainMessage = !linkText.isEmpty()
                    ? com.esotericsoftware.kryonet.a_2.i(conditionsText, "  ·  ", linkText) : conditionsText;
        }
        UiDraw.font.getData().setScale(1f, 1f);
        boolean hasFont = dw.hasFont();
        // The glyph box is one line height, kept between scale(12) and scale(16). Example: line
        // heights of 14, 10 and 20 give 14, 12 and 16.
        int glyphBox = Math.max(UiDraw.scale(12), Math.min(UiDraw.scale(16), WidgetPanel.getLineHeight()));
        // The text is indented past the glyph only when the icon font is available.
        int infoX = summaryX + UiDraw.scale(10) + (hasFont ? glyphBox + UiDraw.scale(8) : 0);
        int infoW = MathUtil.clampMax(10, summaryX + summaryWidth, infoX);
        float textH = UiDraw.font.getCapHeight();
        // The two lines are centered as a block one line height plus a cap height tall. Example:
        // summaryHeight 60, line height 20 and cap 12 give round(28 / 2) = 14 px of top offset.
        int infoY = summaryY + Math.round((summaryHeight - (WidgetPanel.getLineHeight() + textH)) / 2f);
        if (hasFont) {
            dw.drawGlyph(batch, IconFont.TRIGGER, summaryX + UiDraw.scale(10) + glyphBox / 2f, infoY + textH / 2f, glyphBox, UiDraw.iconColor);
        }
        String plainInfo = WidgetPanel.ellipsize(infoW, infoMessage);
        // The first line turns to the warning color when the event is disabled, matching the
        // disabled prefix.
        UiDraw.drawPlain(infoX, infoY, selected.enabled ? UiDraw.labelColor : UiDraw.warnColor, batch, plainInfo);
        infoY += WidgetPanel.getLineHeight();
        if (hasFont) {
            dw.drawGlyph(batch, IconFont.CONDITIONS, summaryX + UiDraw.scale(10) + glyphBox / 2f, infoY + textH / 2f, glyphBox, UiDraw.iconColor);
        }
        plainInfo = WidgetPanel.ellipsize(infoW, chainMessage);
        UiDraw.drawPlain(infoX, infoY, UiDraw.textColor,
                batch, plainInfo);
        // The tooltip shows both lines untruncated.
        if (dw.isHovered(0, "summary")) {
            dw.setTooltip(0, "summary", infoMessage + "\n" + chainMessage);
        }

        // ===== FIXED TAB CARDS =====
        int tabCount = TAB_KEYS.length;
        int tabGap = UiDraw.scale(6);
        int tabW = Layout.solveLinearDivide(tabCount, 1, tabGap, contentWidth, tabCount);
        for (int i = 0; i < tabCount; i++) {
            int tabPosX = MathUtil.stepOffset(tabW, tabGap, i, contentLeft);
            // Only the conditions tab (index 2) and the options tab (index 3) show a count beneath
            // the label; the other tabs get null.
            String sub = i == 2 ? indexToString(selected.conditions.size()) : null;
            if (i == 3) {
                sub = indexToString(selected.options.size());
            }
            int tabTop = tabY;
            int tabRowH = tabHeight;
            String icon = TAB_ICONS[i];
            String tabLabel = LanguageManager.translate(TAB_KEYS[i]);
            boolean active = activeTab == i;
            dw.drawToggleRow(batch, "tab", i, tabPosX, tabTop, tabW, tabRowH, icon, tabLabel, sub, active);
            dw.setTooltip(i, "tab", LanguageManager.translate(HELP_TAB_KEYS[i]));
        }

        // ===== ОБЛАСТЬ ВКЛАДКИ =====
        batch.flush();
        AppSupport.primaryStore.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        ParcelZipUtil.setScissor(contentLeft, UiDraw.screenHeight - contentTop - contentHeight, contentWidth, contentHeight);
        // Tells the widget panel the visible content bounds while the tab content is drawn.
        dw.setBounds(contentLeft, contentTop, contentWidth, contentHeight);
        // Tab content starts scrollY above contentTop, so scrolling moves everything up inside the
        // scissor.
        int tabLimitY = contentTop - (int) scrollY;

        int contentLimitY;
        // Each branch returns or computes the bottom y of what it drew. Tab 0 and any out-of-range
        // selectedTab fall through to the text tab.
        switch (activeTab) {
            case 1 -> contentLimitY = drawTriggerTab(batch, selected, tabLimitY);
            case 2 -> {
                // Режим AND/OR, список условий и их читаемая сводка.
                int secX = contentLeft, secW = contentWidth, rowH = getTitleHeight();

                // Conditions tab: an explanation paragraph, an ALL/ANY mode pair, the condition
                // list, an add button, the readable summary and a hint, each placed below the y
                // returned by the previous step.
                int ly = drawParagraph(secX, tabLimitY, secW, batch, LanguageManager.translate("eved_cond_explain"));
                WidgetPanel.drawFieldLabel(batch, LanguageManager.translate("eved_cond_mode"), secX, ly);
                ly = WidgetPanel.getRowHeight() + ly;
                // The two mode cells share the name "cond_mode": index 1 is ALL and index 0 is
                // ANY. The active cell follows conditionsAll, and the second cell starts modeW
                // plus scale(8) to the right.
                int modeW = MathUtil.split(8, secW, 2);
                dw.drawCell(batch, "cond_mode", 1, secX, ly, modeW, rowH,
                        LanguageManager.translate("eved_cond_mode_all"),
                        selected.conditionsAll, ACCENT);
                dw.setTooltip(1, "cond_mode", LanguageManager.translate("eved_help_cond_all"));
                dw.drawCell(batch, "cond_mode", 0, UiDraw.scale(8) + (secX + modeW), ly, modeW, rowH,
                        LanguageManager.translate("eved_cond_mode_any"),
                        !selected.conditionsAll, ACCENT);
                dw.setTooltip(0, "cond_mode", LanguageManager.translate("eved_help_cond_any"));
                ly += UiDraw.scale(18) + rowH;

                // -1 is passed as the list's index argument. The returned y is where the add
                // button goes.
                ly = drawConditionList(batch, selected.conditions, "cond",
                        -1, secX, ly, secW, selected.conditionsAll,
                        LanguageManager.translate("eved_cond_empty"));
                String add = LanguageManager.translate("eved_cond_add");
                // The add button is at least scale(190) wide, or wider if its label needs more
                // room.
                dw.drawHighlighted(-1, secX,
                        ly, Math.max(UiDraw.scale(190), dw.computeRowWidth(rowH, null, add)),
                        rowH, SAVE_COLOR, batch, "cond_add", add);
                ly = MathUtil.advance(18, rowH, ly);

                // The readable sentence is shown only for a non-empty list. It starts with the
                // "eved_cond_reads" text and a space, then the same conditions text used in the
                // summary.
                if (!selected.conditions.isEmpty()) {
                    StringBuilder summary = new StringBuilder();
                    MathUtil.appendKeyed("eved_cond_reads", " ", summary);
                    String text = summary.append(EventSummary.conditionsText(selected.conditions, selected.conditionsAll, context)).toString();
                    UiDraw.font.getData().setScale(1f, 1f);
                    com.badlogic.gdx.graphics.g2d.GlyphLayout info = UiDraw.layout;
                    info.setText(UiDraw.font, text, UiDraw.labelColor,
                            secW - UiDraw.scale(28), 8, true);
                    // The box is the wrapped text height plus 18 px of padding. The text is inset
                    // 16 px, clearing the 3 px accent stripe, and 9 px down.
                    int h = UiDraw.scale(18) + (int) info.height;
                    UiDraw.fillRect(batch, secX, ly, secW, h, UiDraw.panelColor);
                    UiDraw.fillRect(batch, secX, ly, UiDraw.scale(3), h, ACCENT);
                    UiDraw.font.draw(batch, info, secX + UiDraw.scale(16), ly + UiDraw.scale(9));
                    ly += h + UiDraw.scale(12);
                }
                UiDraw.font.getData().setScale(1f, 1f);
                com.badlogic.gdx.graphics.g2d.GlyphLayout hint = UiDraw.layout;
                hint.setText(UiDraw.font, LanguageManager.translate("eved_cond_hint"), UiDraw.textColor, secW, 8, true);
                UiDraw.font.draw(batch, hint, secX, ly);
                // The tab ends after the hint plus a 20 px gap.
                contentLimitY = MathUtil.advance(20, (int) hint.height, ly);
            }
            case 3 -> contentLimitY = drawOptionsTab(batch, selected, tabLimitY);
            case 4 -> {
                // Проверка: проходят ли условия события и какие варианты видны.
                int secX = contentLeft, secW = contentWidth;
                int rowH = getTitleHeight();
                // The event's conditions are tested with null as the state argument. An option
                // counts as visible when its visibleIf list passes with true as the mode flag.
                boolean topOk = Condition.testAll(selected.conditions, null, selected.conditionsAll);
                ArrayList visibleOptions = new ArrayList();
                for (int i = 0; i < selected.options.size(); i++) {
                    if (Condition.testAll(selected.options.get(i).visibleIf, null, true)) {
                        visibleOptions.add(selected.options.get(i));
                    }
                }
                // A disabled event always shows the failure styling, with the "check_off" text
                // instead of fail.
                boolean ok = topOk && selected.enabled;
                int y2 = tabLimitY;
                int rowH0 = UiDraw.scale(46);
                int rowH1 = MathUtil.rowStep(22, getHeaderLineHeight(), rowH0);
                UiDraw.fillRect(batch, secX, y2, secW, rowH1,
                        ok ? UiDraw.passFill : UiDraw.failFill);
                UiDraw.fillRect(batch, secX, y2, UiDraw.scale(4), rowH1,
                        ok ? UiDraw.passColor : UiDraw.errorColor);
                int tx = secX + UiDraw.scale(16);
                if (dw.hasFont()) {
                    int gS = MathUtil.clampSize(16, rowH1, UiDraw.scale(24));
                    dw.drawGlyph(batch, ok ? IconFont.CHECK : IconFont.ERROR, tx + gS / 2f, y2 + rowH1 / 2f, gS,
                            ok ? UiDraw.passColor : UiDraw.errorColor);
                    tx = MathUtil.advance(12, gS, tx);
                }
                String status = !selected.enabled
                        ? LanguageManager.translate("eved_check_off")
                        : LanguageManager.translate(ok ? "eved_check_pass" : "eved_check_fail");
                UiDraw.captionFont.getData().setScale(1f, 1f);
                // The status is truncated to the width right of the glyph, less 12 px.
                status = UiDraw.truncate(UiDraw.captionFont, status,
                        MathUtil.clampMax(12, secX + secW, tx), "…");
                UiDraw.drawSmall(tx, UiDraw.verticalCenter(UiDraw.captionFont, y2, rowH1), UiDraw.labelColor, batch, status);
                y2 = MathUtil.advance(10, rowH1, y2);

                UiDraw.font.getData().setScale(1f, 1f);
                com.badlogic.gdx.graphics.g2d.GlyphLayout expl = UiDraw.layout;
                expl.setText(UiDraw.font, LanguageManager.translate("eved_check_hint"), UiDraw.textColor, secW, 8, true);
                UiDraw.font.draw(batch, expl, secX, y2);
                y2 = MathUtil.advance(12, (int) expl.height, y2);

                // Кнопки «выполнить условия» и «сбросить» для тестового состояния.
                int smallW = dw.computeRowWidth(rowH, IconFont.RESET, LanguageManager.translate("eved_check_reset"));
                int bigW = dw.computeRowWidth(rowH, IconFont.SATISFY, LanguageManager.translate("eved_check_satisfy"));
                dw.drawSelectable(0, secX, y2, bigW, rowH, ACCENT, batch, "check_satisfy",
                        IconFont.SATISFY, LanguageManager.translate("eved_check_satisfy"), true);
                dw.setTooltip(0, "check_satisfy", LanguageManager.translate("eved_help_check_satisfy"));
                dw.drawSelectable(0, secX + bigW + UiDraw.scale(8), y2, smallW, rowH, BTN, batch,
                        "check_reset", IconFont.RESET, LanguageManager.translate("eved_check_reset"), true);
                dw.setTooltip(0, "check_reset", LanguageManager.translate("eved_help_check_reset"));
                y2 += rowH;

                y2 += UiDraw.scale(22);
                ArrayList vars = collectReferencedVars(selected);
                // drawSectionHeader returns its own height, which is added to y2.
                y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_world"));

                if (vars.isEmpty()) {
                    UiDraw.drawPlain(secX, y2, UiDraw.textColor, batch,
                            MathUtil.styledText(UiDraw.font, 1f, 1f,
                                    "eved_check_no_vars"));
                    y2 = MathUtil.advance(8, WidgetPanel.getLineHeight(), y2);
                }

                // The label column takes 55% of the width, and the value column takes the rest.
                int labelW = (int) (secW * 0.55F);
                for (int i = 0; i < vars.size(); i++) {
                    String key = (String) vars.get(i);
                    VariableRegistry.VariableDef def = VariableRegistry.find(key);
                    // Variables without a registry entry are skipped, but the row stripe still
                    // alternates on the list index i, so a skipped entry can leave two adjacent
                    // rows the same shade.
                    if (def == null) {
                        continue;
                    }
                    UiDraw.fillRect(batch, secX, y2, labelW, rowH, i % 2 == 0 ? UiDraw.evenRow : UiDraw.oddRow);
                    UiDraw.font.getData().setScale(1f, 1f);
                    String lbl = WidgetPanel.ellipsize(labelW - UiDraw.scale(20), def.label());
                    UiDraw.drawPlain(secX + UiDraw.scale(10), UiDraw.verticalCenter(UiDraw.font, y2, rowH), UiDraw.labelColor, batch, lbl);

                    String val;
                    // Numbers are formatted by the definition from checkState's float. Strings
                    // show the translated empty text when blank. The "government" key is mapped
                    // through governmentName and the "tag" key through resolveAlias.
                    if (!def.isString()) {
                        val = def.format(checkState.getFloat(key));
                    } else {
                        val = checkState.getString(key);
                        if (val.isEmpty()) {
                            val = LanguageManager.translate("eved_empty");
                        } else if ("government".equals(key)) {
                            val = EffectType.governmentName(val);
                        } else if ("tag".equals(key)) {
                            val = resolveAlias(val);
                        }
                    }
                    dw.drawPlainRow(i, secX + labelW, y2,
                            secW - labelW, rowH, batch, "check_var", val, false);
                    y2 = MathUtil.advance(4, rowH, y2);
                }

                // For each event this one can fire, the row is marked by whether checkState has
                // its id toggled.
                ArrayList fired = collectFiredEvents(selected);
                if (!fired.isEmpty()) {
                    y2 += UiDraw.scale(12);
                    y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_history"));
                    for (int i = 0; i < fired.size(); i++) {
                        String id = (String) fired.get(i);
                        boolean did = checkState.isToggled(id);
                        String labelOfId = formatEventLabel(id);
                        dw.drawRow(i, secX, y2, secW, rowH, batch, "check_fired", labelOfId, did);
                        y2 = MathUtil.advance(4, rowH, y2);
                    }
                }

                // The event's own conditions are followed by one section for each option that has
                // a non-empty visibleIf list, titled with the 1-based option number.
                y2 += UiDraw.scale(22);
                y2 = drawConditions(batch, LanguageManager.translate("eved_tab_conditions"), selected.conditions, selected.conditionsAll, secX, y2, secW);

                for (int i = 0; i < selected.options.size(); i++) {
                    EventOption option = selected.options.get(i);
                    if (!option.visibleIf.isEmpty()) {
                        y2 = drawConditions(batch,
                                LanguageManager.format("eved_opt_n", indexToString(i + 1)) + " — " + LanguageManager.translate("eved_opt_visible_if"),
                                option.visibleIf, true, secX, y2, secW);
                    }
                }

                y2 += WidgetPanel.drawSectionHeader(secX, y2, secW, batch, LanguageManager.translate("eved_check_visible_options"));
                UiDraw.font.getData().setScale(1f, 1f);

                // When no option is visible, a single warning line is drawn. Otherwise every
                // option is listed, and hidden ones are muted with the check icon off.
                if (visibleOptions.isEmpty()) {
                    UiDraw.drawPlain(secX, y2, UiDraw.warnColor, batch,
                            LanguageManager.translate("eved_check_no_options"));
                    y2 = MathUtil.advance(6, WidgetPanel.getLineHeight(), y2);
                } else {
                    for (int i = 0; i < selected.options.size(); i++) {
                        EventOption option = selected.options.get(i);
                        boolean show = visibleOptions.contains(option);
                        // Option text is taken in the editing language and falls back to the
                        // default text when null or empty. If it is still empty, only the option
                        // number is shown.
                        String optionText = option.text.getRaw(language);
                        if (optionText == null || optionText.isEmpty()) {
                            optionText = option.text.get();
                        }
                        Color textColour = show ? UiDraw.labelColor : UiDraw.mutedColor;
                        int xx = drawCheckIcon(batch, show, secX + UiDraw.scale(6), y2, textColour);
                        UiDraw.drawPlain(xx, y2, textColour, batch,
                                LanguageManager.format("eved_opt_n", String.valueOf(i + 1))
                                        + (optionText == null || optionText.isEmpty() ? "" : ":  " + optionText));
                        y2 = MathUtil.advance(4, WidgetPanel.getLineHeight(), y2);
                    }
                }
                // 24 px of padding at the bottom so the last row is not flush with the clip edge.
                contentLimitY = y2 + UiDraw.scale(24);
            }
            default -> contentLimitY = drawTextTab(batch, selected, tabLimitY);
        }

        // The batch is flushed while the scissor is still on so the tab draws stay clipped. The
        // clip offset is reset and the scissor is turned off.
        dw.clipOffset = 0;
        batch.flush();
        AppSupport.primaryStore.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        // Because tabLimitY already includes -scrollY, the difference is the full content height,
        // independent of scroll. Example: 1500 px of content in a 700 px area gives a maxScrollY
        // of 800.
        int rightRailContentHeight = contentLimitY - tabLimitY;
        maxScrollY = Math.max(0, rightRailContentHeight - contentHeight);
        // The clamp takes effect from the next frame, since this frame already drew with the old
        // scrollY. This matters when switching to a shorter tab.
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // The scrollbar sits scale(6) right of the content area and spans its height.
        drawScrollBar(scrollY, maxScrollY, this.contentLeft + this.contentWidth + UiDraw.scale(6),
                this.contentTop, this.contentHeight, rightRailContentHeight, batch);
    }

    /*
     * Draws two editor pages for an event, scenario text and looks and then trigger rules, and
     * prepares the screen when it is shown. Both draw methods take a starting y and return the y below
     * their last widget, so the caller can stack pages and measure scrolling. The scenario page keeps
     * per-language translation counts in bounds2 and recomputes them only when the document revision
     * or the edited language changes. Widgets are registered on the shared WidgetPanel by string ids
     * and indices, and the icon font is loaded lazily in show() and released in dispose().
     */
    /**
     * Fallback accent for parseHexColor when the event's accentColor cannot be used.
     */
    public static final Color defaultAccentColor = new Color(0.55F, 0.42F, 0.22F, 1.0F);

    public int screenWidth;
    public int screenHeight;
    public int listScrollY;

    // ------------------------------------------------------------------ scenario editor

    public final int drawScenarioEditor(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, Event event, int y0) {
        // Both draw methods lay out against contentLeft and contentWidth, so those fields must be
        // set before drawing.
        final int left = contentLeft, w = contentWidth;
        final int bh = getTitleHeight(), gap = Theme.dp(10), gapBig = Theme.dp(24);
        int y = y0;

        // ---- Language of the text ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_text"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_language"), left, y);
        y += WidgetPanel.labelHeight();
        final String[] tl = GameSettings.LANGUAGES;
        final int rowH = MathUtil.rowHeight(12, WidgetPanel.lineHeight(), Theme.dp(28));
        int iconSize = Layout.boxSize(2, WidgetPanel.lineHeight(), Theme.dp(14), Theme.dp(10));
        int cellW = 0;
        // Every language cell gets the width of the widest name, so the grid stays even; the loop
        // assumes GameSettings.LANGUAGES has at least 13 entries.
        for (int i = 0; i < 13; i++) cellW = Math.max(cellW, WidgetPanel.textWidth(tl[i]));
        cellW = cellW + iconSize + Theme.dp(28);
        int x = left;
        for (int i = 0; i < 13; i++) {
            // A row wraps only when a cell would overflow and is not already first in its row, so
            // a cell wider than w still gets its own row instead of an endless wrap.
            if (x > left && x + cellW > left + w) {
                y = MathUtil.advance(6, rowH, y);
                x = left;
            }
            // A language counts as translated when either the title or the description has a raw
            // entry for it.
            boolean translated = event.title.getRaw(tl[i]) != null || event.description.getRaw(tl[i]) != null;
            boolean active = tl[i].equals(language);
            // A translated language gets an empty button label because its name and mark are drawn
            // by hand below, next to each other.
            widgets.toggleButton(batch, "lang", i, x, y, cellW, rowH, translated ? "" : tl[i], active, HIGHLIGHT_COLOR);
            if (translated) {
                Color fg = active ? Theme.textOn(HIGHLIGHT_COLOR) : Theme.TEXT;
                // Centers name plus gap plus icon inside the cell: with cellW 100, cw 40, a 4px
                // gap and iconSize 20, ix is x + 18, the icon is centered at x + 72 and ends at x
                // + 82.
                int cw = WidgetPanel.textWidth(tl[i]), ix = x + (cellW - (Theme.dp(4) + cw + iconSize)) / 2;
                Theme.drawText(ix, Theme.textY(Theme.font, y, rowH), fg, batch, tl[i]);
                // With no icons available a bullet character stands in for the check mark at the
                // same position.
                if (widgets.hasIcons()) widgets.drawIcon(batch, IconFont.CHECK, Theme.dp(4) + (ix + cw) + iconSize / 2.0F, y + rowH / 2.0F, iconSize, active ? fg : Theme.SUCCESS);
                else Theme.drawText(Theme.dp(4) + (ix + cw), Theme.textY(Theme.font, y, rowH), fg, batch, "\u2022");
            }
            x = MathUtil.advance(6, cellW, x);
        }
        y += rowH + Theme.dp(8);

        // ---- Translation machinery ----
        if (activeCell != revision || !language.equals(cachedLang)) {
            bounds2 = EventTranslations.countTranslated(document, language);
            activeCell = revision;
            cachedLang = language;
        }
        int[] chars = bounds2;
        String trFile = LanguageManager.translate("eved_tr_file");
        // The file button is capped at half the width so the coverage text always keeps the rest,
        // less a 12dp gap.
        final int xlsBtnWidth = Math.min(widgets.buttonWidth(bh, IconFont.FILE, trFile), w / 2);
        widgets.iconButton(0, left + w - xlsBtnWidth, y, xlsBtnWidth, bh, buttonColor, batch, "translate_file", IconFont.FILE, trFile, true);
        widgets.setHelp(0, "translate_file", LanguageManager.translate("eved_help_translate"));
        Theme.font.getData().setScale(1.0F, 1.0F);
        String trText = LanguageManager.format("eved_tr_coverage", language, formatIndex(chars[0]), formatIndex(chars[1]));
        trText = WidgetPanel.ellipsize(w - xlsBtnWidth - Theme.dp(12), trText);
        // The coverage line turns to the success color once the first count reaches the second.
        Theme.drawText(left, Theme.textY(Theme.font, y, bh), chars[0] >= chars[1] ? Theme.SUCCESS : Theme.TEXT_DIM, batch, trText);

        // ---- Fields of the active language ----
        y = MathUtil.advance(4, bh + gap, y);
        StringBuilder titleLabel = new StringBuilder();
        MathUtil.appendText("eved_title_field", "  [", titleLabel);
        WidgetPanel.label(batch, StringUtil.concat(language, "]", titleLabel), left, y);
        y += WidgetPanel.labelHeight();
        String titleRaw = event.title.getRaw(language);
        // When the language has no title, the placeholder text is shown and the last flag is true
        // exactly in that case.
        widgets.textField(0, left, y, w, bh, batch, "edit_title",
                titleRaw != null ? titleRaw : LanguageManager.translate("eved_empty"),
                titleRaw == null);
        y += bh + gap;

        StringBuilder descLabel = new StringBuilder();
        MathUtil.appendText("eved_desc_field", "  [", descLabel);
        WidgetPanel.label(batch, StringUtil.concat(language, "]", descLabel), left, y);
        y += WidgetPanel.labelHeight();
        String descRaw = event.description.getRaw(language);
        Theme.font.getData().setScale(1.0F, 1.0F);
        // Theme.textLayout is one shared object reused for the description, the id hint and the
        // trigger hint, so each use lays it out again just before drawing it.
        com.badlogic.gdx.graphics.g2d.GlyphLayout dl = Theme.textLayout;
        dl.setText(Theme.font, descRaw != null ? descRaw : LanguageManager.translate("eved_empty"),
                descRaw != null ? Theme.TEXT : Theme.TEXT_DIM, w - Theme.dp(20), 8, true);
        // The description box height comes from the laid-out text through Layout.clampExtent with
        // the 96dp and 260dp limits, so long text does not grow the box without bound.
        int descFieldHeight = Layout.clampExtent(20, (int) dl.height, Theme.dp(260), Theme.dp(96));
        // The description is not a textField: a hit area, fill, border and wrapped text are drawn
        // by hand, and the fill switches to the focused surface while "edit_desc" has focus.
        widgets.hitArea(0, "edit_desc", 0, left, y, w, descFieldHeight);
        Theme.fillRect(batch, left, y, w, descFieldHeight, widgets.isFocused(0, "edit_desc") ? Theme.SURFACE_FOCUSED : Theme.SURFACE);
        Theme.strokeRect(batch, left, y, w, descFieldHeight, Theme.BORDER);
        Theme.font.draw(batch, dl, left + Theme.dp(10), y + Theme.dp(10));
        y += descFieldHeight + gapBig;

        // ---- Illustrations ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_images"));
        int imageY = y;
        int imageGap = Theme.dp(28);
        // Side-by-side image fields from 760dp up; each column starts at imageY and y continues
        // below the taller one.
        if (w >= Theme.dp(760)) {
            int halfW = (w - imageGap) / 2;
            int rightY = drawImageField(batch, event, 0, LanguageManager.translate("eved_image"), left, imageY, halfW, bh);
            int leftY = drawImageField(batch, event, 1, LanguageManager.translate("eved_image2"), left + halfW + imageGap, imageY, halfW, bh);
            y = Math.max(rightY, leftY);
        } else {
            y = drawImageField(batch, event, 0, LanguageManager.translate("eved_image"), left, imageY, w, bh);
            // Narrow layout stacks the second image field under the first, one gap apart.
            y = drawImageField(batch, event, 1, LanguageManager.translate("eved_image2"), left, y + gap, w, bh);
        }
        y += gapBig;

        // ---- Look ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_look"));
        int cy = y;
        // Below 700dp the Look and Service sections use one full-width column and place their
        // second item under the first; colW set here is reused by the Service section.
        boolean narrow = w < Theme.dp(700);
        int colGap = Theme.dp(28);
        int colW = narrow ? w : (w - colGap) / 2;
        WidgetPanel.label(batch, LanguageManager.translate("eved_accent"), left, cy);
        cy += WidgetPanel.labelHeight();
        int swatchW = Math.max(Theme.dp(56), bh * 2);
        // An accentColor that parseHexColor cannot use falls back to defaultAccentColor.
        final Color currentAccent = parseHexColor(event.accentColor, defaultAccentColor);
        Theme.fillRect(batch, left, cy, swatchW, bh, currentAccent);
        Theme.strokeRect(batch, left, cy, swatchW, bh, Theme.BORDER);
        // The swatch and the change button register under the same "pick_accent" id, so tapping
        // either opens the same picker.
        widgets.hitArea(0, "pick_accent", 0, left, cy, swatchW, bh);
        String changeText = LanguageManager.translate("eved_change");
        int changeW = widgets.buttonWidth(bh, IconFont.PALETTE, changeText);
        widgets.iconButton(1, left + swatchW + Theme.dp(8), cy, changeW, bh, buttonColor, batch, "pick_accent", IconFont.PALETTE, changeText, true);
        int rightColX = narrow ? left : left + colW + colGap;
        // In the wide layout the layout picker sits at the section top in the right column; narrow
        // puts it below the accent row.
        int afterLookY = narrow ? cy + bh + gap : y;
        WidgetPanel.label(batch, LanguageManager.translate("eved_layout"), rightColX, afterLookY);
        afterLookY += WidgetPanel.labelHeight();
        EventLayout currentLayout = document.layoutFor(event);
        String layoutEditText = LanguageManager.translate("eved_layout_edit");
        // The edit button is capped at half the column, and the picker field takes what is left
        // minus an 8dp gap, right-aligned with it.
        int layoutEditW = Math.min(widgets.buttonWidth(bh, IconFont.EDIT, layoutEditText), colW / 2);
        int layoutPickW = colW - layoutEditW - Theme.dp(8);
        // A null layout shows the built-in label with the placeholder flag set.
        String layoutName = currentLayout != null ? currentLayout.name : LanguageManager.translate("eved_layout_builtin");
        widgets.textField(0, rightColX, afterLookY, layoutPickW, bh, batch, "pick_layout",
                layoutName, currentLayout == null);
        widgets.iconButton(0, rightColX + colW - layoutEditW, afterLookY, layoutEditW, bh, HIGHLIGHT_COLOR, batch, "edit_layout", IconFont.EDIT, layoutEditText, true);
        y = afterLookY + bh + gapBig;

        // ---- Service ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_service"));
        int serviceY = y;
        WidgetPanel.label(batch, LanguageManager.translate("eved_id"), left, y);
        y += WidgetPanel.labelHeight();
        widgets.textField(0, left, y, colW, bh, batch, "edit_id", event.id, false);
        widgets.setHelp(0, "edit_id", LanguageManager.translate("eved_help_id"));
        y += bh;
        Theme.font.getData().setScale(1.0F, 1.0F);
        dl.setText(Theme.font, LanguageManager.translate("eved_id_hint"), Theme.TEXT_DIM, colW, 8, true);
        Theme.font.draw(batch, dl, left, y + Theme.dp(6));
        y += Theme.dp(6) + (int) dl.height;

        // The comment takes the second column when there is room, else goes below the id hint.
        int commentX = narrow ? left : left + colW + colGap;
        // In the narrow layout the comment needs y after the id hint, so it must come after that
        // hint is measured.
        int commentY = narrow ? y + gap : serviceY;
        WidgetPanel.label(batch, LanguageManager.translate("eved_comment"), commentX, commentY);
        String comment = event.comment;
        // Null and empty comments both show the placeholder.
        boolean commentEmpty = comment == null || comment.isEmpty();
        int commentRowY = commentY + WidgetPanel.labelHeight();
        widgets.textField(0, commentX, commentRowY, colW, bh, batch, "edit_comment",
                commentEmpty ? LanguageManager.translate("eved_empty") : event.comment,
                commentEmpty);
        // Continues below whichever column ends lower, the id with its hint or the comment field.
        y = Math.max(y, commentY + WidgetPanel.labelHeight() + bh);
        y += gapBig;
        return y;
    }

    // ------------------------------------------------------------------ trigger editor

    public final int drawTriggerEditor(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, Event event, int y0) {
        final int left = contentLeft, w = contentWidth;
        final int bh = getTitleHeight(), gap = Theme.dp(10), gapBig = Theme.dp(24);
        final int halfW = (w - gapBig) / 2;
        EventTrigger trigger = event.trigger;
        // Trigger widgets use halfW columns separated by gapBig throughout, matching the labels
        // drawn above them.
        int y = drawHeader(left, y0, w, batch, LanguageManager.translate("eved_trg_explain"));

        // ---- Scope: what the tags mean ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_trg_scope"));
        int scopeY = y;
        int scopeW = MathUtil.columnWidth(18, w, 4);
        for (int i = 0; i < EventTrigger.SCOPES.length; i++) {
            int bx = Layout.gridX(6, scopeW, i, left);
            String label = LanguageManager.translate(SCOPE_LABELS[i]);
            // Compares SCOPES[i] with trigger.scope, so a null scope leaves every button inactive;
            // SCOPE_LABELS and SCOPE_HELP_KEYS must be at least as long as SCOPES.
            boolean active = EventTrigger.SCOPES[i].equals(trigger.scope);
            widgets.toggleButton(batch, "trg_scope", i, bx, scopeY, scopeW, bh, label, active, HIGHLIGHT_COLOR);
            widgets.setHelp(i, "trg_scope", LanguageManager.translate(SCOPE_HELP_KEYS[i]));
        }
        y = MathUtil.advance(14, bh, scopeY);

        // ---- Tag lists; the include list exists only for the TAGS scope ----
        int chipH = MathUtil.rowHeight(12, WidgetPanel.lineHeight(), Theme.dp(28));
        String addTag = LanguageManager.translate("eved_trg_add_country");
        // Both add buttons share this width, never under 150dp.
        int addTagW = Math.max(Theme.dp(150), widgets.buttonWidth(chipH, null, addTag));
        // The include list and its add button appear only for the "TAGS" scope; the exclude list
        // below is always drawn, so its y depends on the scope.
        if ("TAGS".equals(trigger.scope)) {
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_tags"), left, y);
            y += WidgetPanel.labelHeight();
            int afterList = drawOptionList(batch, trigger.countryTags, "trg_tag", left, y, w);
            // The include add button uses the highlight color and the exclude add button the plain
            // button color.
            widgets.button(0, left, afterList, addTagW, chipH, HIGHLIGHT_COLOR, batch, "trg_tag_add", addTag);
            y = MathUtil.advance(14, chipH, afterList);
        }
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_exclude"), left, y);
        y += WidgetPanel.labelHeight();
        int afterList = drawOptionList(batch, trigger.excludeTags, "trg_excl", left, y, w);
        widgets.button(0, left, afterList, addTagW, chipH, buttonColor, batch, "trg_excl_add", addTag);
        y = afterList + chipH + gapBig;

        // ---- When can it happen (year / day window) ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_when"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_years"), left, y);
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_days"), left + halfW + gapBig, y);
        y += WidgetPanel.labelHeight();
        drawRangeField(batch, "trg_year_from", "trg_year_to", left, y, halfW, bh, trigger.startYear, trigger.endYear);
        drawRangeField(batch, "trg_day_from", "trg_day_to", left + halfW + gapBig, y, halfW, bh, trigger.startDay, trigger.endDay);
        y += bh + gapBig;

        // ---- How often / how likely ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_how_often"));
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_interval"), left, y);
        WidgetPanel.label(batch, LanguageManager.translate("eved_trg_chance"), left + halfW + gapBig, y);
        y += WidgetPanel.labelHeight();
        widgets.textField(0, left, y, halfW, bh, batch, "trg_interval",
                LanguageManager.format("eved_days_n", formatIndex(trigger.checkIntervalDays)),
                false);
        widgets.setHelp(0, "trg_interval", LanguageManager.translate("eved_help_trg_interval"));
        widgets.textField(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_chance",
                formatNumber(trigger.chancePercent) + "%", false);
        widgets.setHelp(0, "trg_chance", LanguageManager.translate("eved_help_trg_chance"));
        y += bh + gap;
        widgets.checkbox(0, left, y, halfW, bh, batch, "trg_repeatable",
                LanguageManager.translate("eved_trg_repeatable"), trigger.repeatable);
        widgets.setHelp(0, "trg_repeatable", LanguageManager.translate("eved_help_trg_repeatable"));
        widgets.checkbox(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_global_once",
                LanguageManager.translate("eved_trg_global_once"), trigger.globalOnce);
        widgets.setHelp(0, "trg_global_once", LanguageManager.translate("eved_help_trg_global_once"));
        y += bh + gap;
        // Cooldown and max-fires rows exist only for repeatable triggers, which shifts everything
        // below them.
        if (trigger.repeatable) {
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_cooldown"), left, y);
            WidgetPanel.label(batch, LanguageManager.translate("eved_trg_max_fires"), left + halfW + gapBig, y);
            y += WidgetPanel.labelHeight();
            widgets.textField(0, left, y, halfW, bh, batch, "trg_cooldown",
                    LanguageManager.format("eved_days_n", formatIndex(trigger.cooldownDays)),
                    false);
            widgets.textField(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_max_fires",
                    trigger.maxFires == 0 ? LanguageManager.translate("eved_unlimited") : String.valueOf(trigger.maxFires),
                    trigger.maxFires == 0);
            y += bh + gap;
        }
        Theme.font.getData().setScale(1.0F, 1.0F);
        com.badlogic.gdx.graphics.g2d.GlyphLayout hint = Theme.textLayout;
        hint.setText(Theme.font, LanguageManager.translate("eved_trg_hint"), Theme.TEXT_DIM, w, 8, true);
        Theme.font.draw(batch, hint, left, y + Theme.dp(2));
        y += (int) hint.height + gapBig;

        // ---- How it shows ----
        y += WidgetPanel.sectionHeader(left, y, w, batch, LanguageManager.translate("eved_sec_display"));
        widgets.checkbox(0, left, y, halfW, bh, batch, "trg_pause",
                LanguageManager.translate("eved_trg_pause"), trigger.pauseGame);
        widgets.setHelp(0, "trg_pause", LanguageManager.translate("eved_help_trg_pause"));
        widgets.checkbox(0, left + halfW + gapBig, y, halfW, bh, batch, "trg_silent",
                LanguageManager.translate("eved_trg_silent"), trigger.silent);
        widgets.setHelp(0, "trg_silent", LanguageManager.translate("eved_help_trg_silent"));
        y += bh + gapBig;
        return y;
    }

    @Override
    public final void dispose() {
        IconFont iconFont = fonts;
        BitmapFont font = iconFont.font;
        if (font != null) {
            font.dispose();
            iconFont.font = null;
        }
    }

    @Override
    public final void show() {
        // Load the icon font once.
        IconFont iconFont = fonts;
        // The font is generated only while the field is null, so repeated calls to show() reuse it
        // until dispose() runs.
        if (iconFont.font == null) {
            com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator generator = null;
            try {
                com.badlogic.gdx.backends.android.t_2 files = AppSupport.files;
                AssetManager assets = files.c;
                com.badlogic.gdx.backends.android.g_2 file = new com.badlogic.gdx.backends.android.g_2(assets,
                        "MaterialIcons-Regular.ttf", Files.FileType.Internal);
                // Generation happens only when file.i() returns true; otherwise the font stays
                // null without any log entry.
                if (file.exists()) {
                    generator = new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator(file);
                    com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter parameter = new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter();
                    parameter.characters = IconFont.GLYPHS;
                    // Scaled by screen density with a floor of 8: density 2 gives 56, while
                    // density 0.25 gives 7 and is raised to 8; the same value is stored in
                    // iconFont.size.
                    parameter.size = Math.max(8, Math.round(Theme.density * 28.0F));
                    parameter.color = Color.WHITE;
                    parameter.minFilter = Texture.TextureFilter.Linear;
                    parameter.magFilter = Texture.TextureFilter.Linear;
                    parameter.flip = true;
                    iconFont.font = generator.generateFont(parameter, new GlyphParameters());
                    iconFont.size = parameter.size;
                }
            } catch (Exception e) {
                AppSupport.app.error("EditorGlyphs", "Icon font unavailable: " + e.getMessage());
                iconFont.font = null;
            } finally {
                // The generator is always disposed, whether or not generation succeeded, while the
                // generated font is kept.
                if (generator != null) {
                    generator.dispose();
                }
            }
        }
        // Runs on every call, even when the font is null, so the panel always holds the current
        // IconFont.
        widgets.textRenderer = fonts;
        computeLayout();
        // A new input handler bound to this editor replaces the current one each time the screen
        // is shown.
        AppSupport.input.setInputProcessor(new EditorInputHandler(this));
        // The dragging flag guards a one-time initialize(), so the variable store keeps its values
        // across later calls.
        if (!dragging) {
            checkState.loadDefaults();
            dragging = true;
        }
        VariableRegistry.previewStore = checkState;
        try {
            // A failure to load flags is logged and does not stop the screen from opening.
            CountryFlagManager.getInstance().load(layoutConfig.directory + "flags");
        } catch (Exception e) {
            AppSupport.app.error("EventsEditorScreen", "Failed to load scenario flags", e);
        }
    }

    /*
     * Draws one frame of the event editor. It lays out a header bar with back, list/tree toggle,
     * undo/redo, a problem counter and save. Below it shows either a tree view or a filterable event
     * list with search, filter buttons, bottom buttons and a detail panel, then overlays, a fading
     * toast and modal dialogs. Each frame starts by turning a changed revision into an undo snapshot.
     * It then rebuilds the WidgetPanel hit regions and tooltip from scratch, so a clickable area
     * exists only in the frame that drew it. The layout fields are only read by render.
     */

    /**
     * Редактор событий - отдельный экран.
     */


    public static final Color BACKGROUND_COLOR = new Color(0.04F, 0.04F, 0.1F, 1.0F);
    public static final Color BUTTON_COLOR     = UiDraw.controlColor;
    /**
     * Undo depth cap; pushing the 41st snapshot drops the oldest one at index 0.
     */
    private static final int MAX_UNDO = 40;

    // Верхняя полоса.
    public int headerX;
    public int headerWidth;
    public int contentY;
    // Поле поиска.
    public int searchY;
    public int searchHeight;
    // Полоса фильтров.
    public int filterRowY;
    public int filterRowHeight;
    // Список событий.
    public int listAreaX;
    public int listAreaHeight;
    // Кнопки под списком.
    public int bottomButtonsY;
    public int bottomButtonsHeight;
    public int detailX;
    public int detailY;
    public int detailWidth;
    public int detailColumnX;
    public int detailColumnWidth;
    public int detailRowHeight;
    // Дерево вместо плоского списка.
    public boolean treeMode;
    /**
     * Keyed by event index; its size is the count shown on the problems filter, so an event with
     * several issues still counts once.
     */
    public final HashMap<Integer, Integer> issueMap;
    public int treeCursor;
    public float listScrollMax;
    public float treeScroll;
    public float treeScrollMax;
    public final NumberInputDialog numberDialog;
    public final TextInputDialog textDialog;
    public final ConfirmDialog confirmDialog;
    public final OptionDialog optionDialog;
    public boolean pickerOpen;
    public String toastText;
    /**
     * Seconds the toast stays visible; it counts down each frame and the toast is hidden once it
     * reaches zero.
     */
    public float toastTime;
    /**
     * Reused colour objects, so the toast fade changes alpha without allocating a Color every
     * frame.
     */
    public final Color toastFill;
    public final Color toastTextTint;
    /**
     * Four slots, refilled each list frame: total, enabled, disabled and events with issues.
     */
    public final int[] filterCounts;
    // Кэш для оптимизации
    public final ArrayList rowTimeTexts;
    public final ArrayList rowScopeTexts;
    public final ArrayList rowFlagTags;   // тег страны для флага (null, если область не страны)
    public final ScenarioData scenario;
    public final SpriteBatch batch;

    @Override public final void render(float delta) {
        GlState.clear(BACKGROUND_COLOR);
        BackgroundManager.getInstance().update(delta);

        // An edit detected by a new revision pushes the previous snapshot, takes a fresh copy and
        // empties redo. Any new edit therefore discards redo history. The first change only
        // creates a snapshot, because currentState starts out null.
        if (revision != lastStateVersion) {
            lastStateVersion = revision;
            if (currentState != null) { undoStack.add(currentState); if (undoStack.size() > MAX_UNDO) undoStack.remove(0); }
            currentState = document.copy();
            redoStack.clear();
        }
        numberDialog.tick(delta);
        textDialog.update(delta);
        confirmDialog.update(delta);
        colorPicker.update(delta);
        optionDialog.layout();
        // Hover time builds up only while something is hovered, presumably so tooltips can appear
        // after a delay.
        if (widgets.hoveredId != null) widgets.hoverTime += delta;
        if (toastTime > 0) toastTime -= delta;

        batch.setProjectionMatrix(projection);
        batch.begin();
        BackgroundManager.getInstance().render(batch, 1f);
        UiDraw.drawBackdrop(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.dp(30));

        // Hit regions, view height and tooltip are cleared before anything registers, so regions
        // from the last frame can never catch input.
        widgets.regions.clear();
        widgets.viewHeight = 0;
        widgets.tooltipText = null;
        UiDraw.drawPanel(batch, headerX, headerY, headerWidth, headerHeight);

        validateEvents();
        int sidePad = UiDraw.dp(10);
        int gap = UiDraw.dp(8);

        // Header controls share one row height that depends on the title height and the header
        // height minus padding; rowTop then centres that row vertically in the header.
        int rowHeight = LayoutMath.clampAligned(4, getTitleHeight(), headerHeight - UiDraw.dp(14), UiDraw.dp(34));
        int rowTop = Align.center(headerHeight, rowHeight, 2, headerY);

        boolean iconsReady = widgets.hasFont();
        String homeLabel   = LanguageManager.translate("eved_back");
        String listLabel   = LanguageManager.translate("eved_view_list");
        String treeLabel2  = LanguageManager.translate("eved_tree");
        String saveLabel   = LanguageManager.translate(dirty ? "eved_save" : "eved_saved");
        String titleLabel  = LanguageManager.translate(dirty2 ? "eved_tree_title" : "eved_title");

        // With 2 errors and 1 warning the badge gets the formatted two-number label, the short
        // form is "3", and the icon and colour are the error ones. Errors win over warnings, and
        // the OK icon is shown only when both are zero.
        int problemCount  = warningCount + errorCount;
        String problemsBadge = problemCount == 0
        ? LanguageManager.translate("eved_problems_none")
        : LanguageManager.format("eved_problems_n", indexToString(errorCount), indexToString(warningCount));
        String problemsTight = problemCount == 0 ? "" : indexToString(problemCount);
        String problemsGlyph = errorCount > 0 ? IconFont.ERROR : (warningCount > 0 ? IconFont.WARNING : IconFont.OK);
        Color problemsColor  = errorCount > 0 ? UiDraw.errorColor : (warningCount > 0 ? UiDraw.warningColor : UiDraw.okColor);

        int backWidth = widgets.computeRowWidth(rowHeight, IconFont.BACK, homeLabel);
        // Both view toggles use the wider of the list and tree widths plus padding, so the pair
        // stays the same size whichever mode is active.
        int viewButtonWidth = Math.max(widgets.computeRowWidth(rowHeight, IconFont.LIST, listLabel),
        widgets.computeRowWidth(rowHeight, IconFont.TREE, treeLabel2)) + UiDraw.dp(10);
        // When the icon font is available, undo and redo are square icon buttons of rowHeight;
        // otherwise they are sized to their text labels.
        int undoButtonWidth = iconsReady ? rowHeight : widgets.computeRowWidth(rowHeight, null, LanguageManager.translate("eved_undo"));
        int redoButtonWidth = iconsReady ? rowHeight : widgets.computeRowWidth(rowHeight, null, LanguageManager.translate("eved_redo"));
        int problemsWidth = widgets.computeRowWidth(rowHeight, problemsGlyph, problemsBadge);
        int saveButtonWidth = Math.max(widgets.computeRowWidth(rowHeight, IconFont.SAVE, LanguageManager.translate("eved_save")),
        widgets.computeRowWidth(rowHeight, IconFont.SAVED, LanguageManager.translate("eved_saved")));

        UiDraw.titleFont.getData().setScale(1, 1);
        int titleWidth = UiDraw.textWidth(UiDraw.titleFont, titleLabel);
        UiDraw.bodyFont.getData().setScale(1, 1);
        UiDraw.layout.setText(UiDraw.bodyFont, scenario.title);
        int subtitleWidth = (int) Math.ceil(UiDraw.layout.width);

        // Пока полоса не влезает, по очереди убираем: подзаголовок, подпись счётчика проблем,
        // подписи кнопок «список | дерево», подпись кнопки «в меню».
        boolean subtitleFits  = true;
        boolean problemsShort = false;
        boolean viewShort     = false;
        boolean backShort     = false;

        // The header width is measured from left to right: back, title with optional subtitle, two
        // view buttons, undo, redo, problems, save and padding. Each pass that does not fit drops
        // one element, in the order of the comment above. Without the icon font only the subtitle
        // can go, so the header may still overflow. Five passes are enough to try every reduction
        // and measure once more.
        for (int step = 0; step < 5; step++) {
            int centreWidth = MathUtil.sum(16, sidePad + backWidth, titleWidth)
            + (subtitleFits ? UiDraw.dp(14) + subtitleWidth : 0);
            int viewRight = viewButtonWidth * 2 + (UiDraw.dp(24) + centreWidth);
            int undoLeft = UiDraw.dp(4) + viewRight;
            int doubleGap = gap * 2;
            int totalBarWidth = UiDraw.dp(4) + (undoLeft + doubleGap + undoButtonWidth)
            + redoButtonWidth + doubleGap + problemsWidth
            + gap + saveButtonWidth
            + sidePad;
            if (totalBarWidth <= headerWidth) break;
            if (subtitleFits) { subtitleFits = false; }
            else if (!problemsShort && iconsReady) { problemsWidth = widgets.computeRowWidth(rowHeight, problemsGlyph, problemsTight); problemsShort = true; }
            else if (!viewShort && iconsReady)     { viewButtonWidth = UiDraw.dp(8) + rowHeight; viewShort = true; }
            else if (!backShort && iconsReady)     { backWidth = rowHeight; backShort = true; }
        }

        // Controls are placed from both edges inward: back at the left, then save flush right,
        // problems a gap to its left, redo two gaps further, undo dp(4) left of redo, and the view
        // pair left of undo.
        int cursorX = headerX + sidePad;
        widgets.drawSelectable(0, cursorX, rowTop, backWidth, rowHeight, BUTTON_COLOR, batch, "back",
        IconFont.BACK, backShort ? "" : homeLabel, true);
        widgets.setTooltip(0, "back", LanguageManager.translate("eved_help_back"));
        cursorX += backWidth + UiDraw.dp(16);

        int saveOriginX = MathUtil.rightAligned(headerX, headerWidth, sidePad, saveButtonWidth);
        if (dirty) widgets.drawSelectable(0, saveOriginX, rowTop, saveButtonWidth, rowHeight, SAVE_COLOR, batch, "save",
        IconFont.SAVE, saveLabel, true);
        else  widgets.drawSelectable(0, saveOriginX, rowTop, saveButtonWidth, rowHeight, BUTTON_COLOR, batch, "save",
        IconFont.SAVED, saveLabel, true);
        widgets.setTooltip(0, "save", LanguageManager.translate(dirty ? "eved_help_save" : "eved_help_save_clean"));
        int statusOriginX = saveOriginX - (gap + problemsWidth);
        widgets.drawEntry(batch, "problems", statusOriginX, rowTop, problemsWidth, rowHeight,
        problemsGlyph, problemsColor, problemsShort ? problemsTight : problemsBadge);
        // When the problems label is shortened to a bare number, its tooltip adds the full error
        // and warning text after a newline, so that information is still reachable.
        widgets.setTooltip(0, "problems",
        problemsShort && problemCount > 0
        ? LayoutMath.appendLocalizedOne("eved_help_problems",
        com.badlogic.gdx.scenes.scene2d.actions.a_2.b(problemsBadge, "\n"))
        : LanguageManager.translate("eved_help_problems"));

        int redoOriginX = statusOriginX - (gap * 2 + redoButtonWidth);
        widgets.drawSelectable(0, redoOriginX, rowTop, redoButtonWidth, rowHeight, BUTTON_COLOR, batch, "redo",
        IconFont.REDO, iconsReady ? "" : LanguageManager.translate("eved_redo"), !redoStack.isEmpty());
        widgets.setTooltip(0, "redo", LanguageManager.translate("eved_help_redo"));
        int undoOriginX = redoOriginX - (UiDraw.dp(4) + undoButtonWidth);
        widgets.drawSelectable(0, undoOriginX, rowTop, undoButtonWidth, rowHeight, BUTTON_COLOR, batch, "undo",
        IconFont.UNDO, iconsReady ? "" : LanguageManager.translate("eved_undo"), !undoStack.isEmpty());
        widgets.setTooltip(0, "undo", LanguageManager.translate("eved_help_undo"));
        // The view toggles are placed to the left of undoOriginX, leaving room for two buttons
        // plus two gaps.
        int startX = LayoutMath.remainingSpace(4, viewButtonWidth * 2 + gap * 2, undoOriginX);
        widgets.drawToggleRow(batch, "view", 0, startX, rowTop, viewButtonWidth, rowHeight, IconFont.LIST, viewShort ? "" : listLabel, null, !dirty2);
        widgets.setTooltip(0, "view", LanguageManager.translate("eved_help_list"));
        int treeButtonX = UiDraw.dp(4) + (startX + viewButtonWidth);
        widgets.drawToggleRow(batch, "view", 1, treeButtonX, rowTop, viewButtonWidth, rowHeight, IconFont.TREE, viewShort ? "" : treeLabel2, null, dirty2);
        widgets.setTooltip(1, "view", LanguageManager.translate("eved_help_tree"));
        // The title gets whatever space is left between the back button and the view toggles minus
        // dp(24). It is drawn, cut with an ellipsis, only if more than dp(40) remain; the subtitle
        // appears only if it survived the fit loop and another dp(40) is left after the title.
        int summaryWidth = startX - UiDraw.dp(24) - cursorX;
        if (summaryWidth > UiDraw.dp(40)) {
            String titleShown = UiDraw.truncate(UiDraw.titleFont, titleLabel, summaryWidth, "\u2026");
            UiDraw.drawTitleText(cursorX, UiDraw.baselineY(UiDraw.titleFont, headerY, headerHeight), UiDraw.textColor, batch, titleShown);
            int titleWidthDrawn = UiDraw.textWidth(UiDraw.titleFont, titleShown);
            int leftoverSpace  = summaryWidth - titleWidthDrawn - UiDraw.dp(14);
            if (subtitleFits && leftoverSpace > UiDraw.dp(40)) {
                String subtitleShown = UiDraw.clipText(UiDraw.bodyFont, scenario.title, leftoverSpace);
                UiDraw.drawSubtitleText(UiDraw.dp(14) + (cursorX + titleWidthDrawn),
                UiDraw.baselineY(UiDraw.bodyFont, headerY, headerHeight), UiDraw.mutedTextColor, batch, subtitleShown);
            }
        }

        // ── Содержимое: дерево или список ──
        if (dirty2) {
            drawTreeView(batch);
        } else {
            UiDraw.drawPanel(batch, contentX, contentY, contentWidth, contentHeight);
            // Recomputes entries from the search text and filter mode before the list below reads
            // it.
            filterEvents();

            int searchX = listAreaX;
            int searchTop = searchY;
            int searchWidth  = listAreaWidth;
            int searchH = searchHeight;
            String searchValue = searchText;
            String searchDisplay = LanguageManager.translate("eved_search");

            // The whole search box is one hit region, so hover and click work anywhere inside it,
            // not only on the text.
            widgets.addRegion(0, "list_search", 0, searchX, searchTop, searchWidth, searchH);
            boolean searchEmpty  = searchValue == null || searchValue.isEmpty();
            UiDraw.fillRect(batch, searchX, searchTop, searchWidth, searchH,
            widgets.isHovered(0, "list_search") ? UiDraw.hoverColor : UiDraw.controlColor);
            UiDraw.strokeRect(batch, searchX, searchTop, searchWidth, searchH, UiDraw.borderColor);

            // The search icon is kept between dp(12) and dp(18) and shrinks with the box. The text
            // start then moves past the icon plus a gap, and only when the icon font was drawn.
            int searchGlyphSize = Math.max(UiDraw.dp(12), Math.min(searchH - UiDraw.dp(12), UiDraw.dp(18)));
            int glyphX = UiDraw.dp(8) + searchX;
            if (widgets.hasFont()) {
                widgets.drawGlyph(batch, IconFont.SEARCH, searchGlyphSize / 2f + glyphX,
                searchH / 2f + searchTop, searchGlyphSize, UiDraw.mutedTextColor);
                glyphX = MathUtil.sum(6, searchGlyphSize, glyphX);
            }

            UiDraw.smallFont.getData().setScale(1, 1);
            String searchInput = searchEmpty ? searchDisplay : searchValue;
            String drawn = WidgetPanel.ellipsize(
            searchX + searchWidth - glyphX - UiDraw.dp(8), searchInput);
            UiDraw.drawSmallText(glyphX, UiDraw.baselineY(UiDraw.smallFont, searchTop, searchH),
            searchEmpty ? UiDraw.mutedTextColor : UiDraw.textColor, batch, drawn);
            widgets.setTooltip(0, "list_search", LanguageManager.translate("eved_help_search"));
            // The clear button is a square dp(8) smaller than the search box, inset dp(4) from the
            // right and top edges, drawn over the box.
            if (!searchText.isEmpty()) {
                int buttonSize = searchHeight - UiDraw.dp(8);
                int buttonX = listAreaX + listAreaWidth - buttonSize - UiDraw.dp(4);
                int buttonY = UiDraw.dp(4) + searchY;
                widgets.drawSelectable(0, buttonX, buttonY, buttonSize, buttonSize, BUTTON_COLOR, batch, "list_search_clear",
                IconFont.CLEAR, widgets.hasFont() ? "" : "x", true);
            }
            // ── полоса фильтров ──
            validateEvents();
            int enabledCount = 0;
            for (int i = 0; i < document.events.size(); i++) if (document.events.get(i).enabled) enabledCount++;
            int[] counts = filterCounts;
            counts[0] = document.events.size();
            counts[1] = enabledCount;
            counts[2] = document.events.size() - enabledCount;
            counts[3] = issueMap.size();

            int conditionPad = UiDraw.dp(4);
            // The list width is split into four equal filter buttons separated by three
            // conditionPad gaps; each button's x comes from its index f.
            int headerButtonWidth = LayoutMath.solveLinearDivide(conditionPad, 3, listAreaWidth, 4);
            for (int f = 0; f < 4; f++) {
                int filterX = MathUtil.cellX(headerButtonWidth, conditionPad, f, listAreaX);
                boolean issuesBtn = f == 3 && widgets.hasFont();     // счётчик проблем значком. иначе - обычная текстовая пометка.
                String filterIcon = issuesBtn ? IconFont.WARNING : null;
                String filterText = issuesBtn ? indexToString(counts[f]) : LanguageManager.translate(FILTER_LABELS_SHORT[f]);
                String filterBadge = issuesBtn ? null : indexToString(counts[f]);
                boolean filterActive = filterMode == f;
                widgets.drawToggleRow(batch, "list_filter", f,
                filterX, filterRowY, headerButtonWidth, filterRowHeight,
                filterIcon, filterText, filterBadge,
                filterActive);
                widgets.setTooltip(f, "list_filter", LanguageManager.translate(FILTER_LABELS[f]));
            }

            // For example, 10 entries with a row step of 40 give 400 px; in a 300 px list area
            // that allows 100 px of scroll. When the list is shorter than the area, the maximum
            // stays 0 and the list is pinned to the top.
            int gridStepY = UiDraw.dp(4) + getRowHeight();            // шаг строк списка
            int wholeListHeight    = entries.size() * gridStepY;
            listScrollMax = Math.max(0, wholeListHeight - listAreaHeight);
            if (listScroll > listScrollMax) listScroll = listScrollMax;
            if (listScroll < 0) listScroll = 0;

            // An empty entries list shows "list empty" when the document has no events at all, and
            // "nothing found" when events exist but the filter or search hides them all.
            if (entries.isEmpty()) {
                UiDraw.smallFont.getData().setScale(1, 1);
                String empty = document.events.isEmpty()
                ? LanguageManager.translate("eved_list_empty")
                : LanguageManager.translate("eved_nothing_found");
                UiDraw.layout.setText(UiDraw.smallFont, empty, UiDraw.mutedTextColor, listAreaWidth - UiDraw.dp(20), 1, true);
                UiDraw.smallFont.draw(batch, UiDraw.layout, UiDraw.dp(10) + listAreaX, UiDraw.dp(30) + listAreaTop);
            } else {
                // Строки сводки пересобираются только при изменении документа.
                if (cachedStateVersion != revision ||
                cachedEventCount   != document.events.size()) {
                    cachedStateVersion = revision;
                    cachedEventCount   = document.events.size();
                    rowTimeTexts.clear();
                    rowScopeTexts.clear();
                    rowFlagTags.clear();
                    for (int i = 0; i < document.events.size(); i++) {
                        EventTrigger trigger = document.events.get(i).trigger;
                        rowTimeTexts.add(EventSummary.timeWindowText(trigger));
                        // Для стран показываем страну: одна - имя, несколько - "имя  +2".
                        String scopeText; String flagKey;
                        // Only the TAGS scope with a non-empty tag list gets a country name and
                        // flag. With several tags, the first tag's resolved name is followed by
                        // the count of the remaining ones. Every other scope uses scopeLabel and
                        // records a null flag tag.
                        if ("TAGS".equals(trigger.scope) && trigger.countryTags != null && !trigger.countryTags.isEmpty()) {
                            String first = trigger.countryTags.get(0);
                            scopeText = resolveAlias(first);
                            if (trigger.countryTags.size() > 1) {
                                scopeText = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(scopeText, "  +")
                                .append(trigger.countryTags.size() - 1).toString();
                            }
                            flagKey   = first;
                        } else {
                            scopeText = trigger.scopeLabel();
                            flagKey   = null;
                        }
                        rowScopeTexts.add(scopeText);
                        rowFlagTags.add(flagKey);
                    }
                }

                // Pending draws are flushed before and after the GL state change and the clipping
                // set by ScissorUtil, so only the rows drawn in between are confined to the list
                // area. The y passed there turns the top-based list rectangle into a bottom-origin
                // one.
                batch.flush();
                Budget.gl.glEnable(3089);
                HdpiUtils.glScissor(
                listAreaX,
                UiDraw.screenHeight - listAreaTop - listAreaHeight,
                listAreaWidth,
                listAreaHeight
                );

                // Регистрируем только видимые строки для hit-test
                widgets.setBounds(listAreaX, listAreaTop, listAreaWidth, listAreaHeight);
                // Each row's y is its filtered position times the row step, offset by the scroll.
                // Hit regions use the event index, so clicks map back to document.events whatever
                // the filter order.
                for (int idx = 0; idx < entries.size(); idx++) {
                    int eventIndex = (Integer) entries.get(idx);
                    int rowTopY  = idx * gridStepY + listAreaTop - (int) listScroll;
                    int rowBottomY = getRowHeight() + rowTopY;

                    // Строки вне видимой области пропускаем.
                    if (rowBottomY < listAreaTop || rowTopY > listAreaTop + listAreaHeight) continue;

                    Event e = document.events.get(eventIndex);
                    int rowH = getRowHeight();
                    boolean isSelected = eventIndex == selectedIndex;
                    boolean highlighted  = widgets.isHovered(eventIndex, "row");

                    // Colour priority is selection, then hover, then alternating colours by
                    // filtered position, so the stripes stay regular after filtering.
                    Color rowColor = isSelected ? UiDraw.selectedRowColor
                    : highlighted   ? UiDraw.hoverColor
                    : (idx % 2 == 0 ? UiDraw.rowColorEven : UiDraw.rowColorOdd);
                    UiDraw.fillRect(batch, listAreaX, rowTopY, listAreaWidth, rowH, rowColor);

                    widgets.addRegion(eventIndex, "row", 0, listAreaX, rowTopY, listAreaWidth, rowH);
                    if (isSelected) UiDraw.fillRect(batch, listAreaX, rowTopY, UiDraw.dp(4), rowH, UiDraw.selectionMarkerColor);

                    // Чекбокс вкл/выкл
                    int checkboxWidth = UiDraw.dp(36);
                    int checkboxX  = UiDraw.dp(6) + listAreaX;
                    boolean enabled = e.enabled;

                    widgets.addRegion(eventIndex, "toggle_enabled", 0, checkboxX, rowTopY, checkboxWidth, rowH);
                    int checkSize = UiDraw.dp(14);
                    int boxSize   = LayoutMath.clampDifferenceAlt(8, rowH, UiDraw.dp(20), checkSize);
                    // The checkbox is centred in a dp(36)-wide hit column; the max(0, …) keeps it
                    // from starting left of the column if the box is wider than the column.
                    int cx = Math.max(0, (checkboxWidth - boxSize) / 2) + checkboxX;
                    int cy = Align.center(rowH, boxSize, 2, rowTopY);
                    widgets.drawCheckBox(batch, cx, cy, boxSize, enabled,
                    widgets.isHovered(eventIndex, "toggle_enabled"));
                    widgets.setTooltip(eventIndex, "toggle_enabled",
                    LanguageManager.translate(e.enabled ? "eved_help_row_on" : "eved_help_row_off"));

                    // Значок проблем у правого края.
                    int issueRight = listAreaX + listAreaWidth - UiDraw.dp(8);
                    {
                        // A negative severity means no issues; 0 is shown as an error, any other
                        // non-negative value as a warning. When a badge is drawn, issueRight moves
                        // left past it plus dp(4), so the title and summary text stop before the
                        // badge.
                        int sev = getIssueSeverity(eventIndex);
                        if (sev >= 0) {
                            int minBadge   = UiDraw.dp(28);
                            int badgeSize  = MathUtil.atLeastPadded(12, WidgetPanel.getLineHeight(), minBadge);
                            int badgeX     = issueRight - badgeSize;
                            int badgeY     = Align.center(rowH, badgeSize, 2, rowTopY);
                            widgets.addRegion(eventIndex, "row_issues", 0, badgeX, badgeY, badgeSize, badgeSize);

                            float half = badgeSize / 2f;
                            float bcx  = badgeX + half, bcy = badgeY + half;
                            int   glyph = Math.min(badgeSize - UiDraw.dp(8), UiDraw.dp(20));
                            if (widgets.hasFont()) {
                                widgets.drawGlyph(batch, sev == 0 ? IconFont.ERROR : IconFont.WARNING, bcx, bcy,
                                glyph, sev == 0 ? UiDraw.errorColor : UiDraw.warningColor);
                            } else {
                                UiDraw.smallFont.getData().setScale(1, 1);
                                UiDraw.drawCenteredText((int) bcx, (int) bcy, sev == 0 ? UiDraw.errorColor : UiDraw.warningColor, batch, "!");
                            }
                            // The issue description is built only while the badge is hovered, so
                            // rows that are not hovered skip that work.
                            if (widgets.isHovered(eventIndex, "row_issues")) {
                                widgets.setTooltip(eventIndex, "row_issues", describeIssues(eventIndex));
                            }
                            issueRight = badgeX - UiDraw.dp(4);
                        }
                    }

                    // Название + сводка
                    int prefixWidth = MathUtil.sum(6, listAreaX, checkboxWidth);
                    int textLeft     = UiDraw.dp(6) + prefixWidth;
                    // The text area never drops below dp(40), even if the issue badge leaves less
                    // room; the text may then run under the badge.
                    int textWidth    = Math.max(UiDraw.dp(40), issueRight - textLeft);

                    // Two text lines in one row are a height to centre, not magic numbers
                    BitmapFont smallFont = UiDraw.smallFont;
                    float eventLineH   = smallFont != null ? smallFont.getCapHeight() : UiDraw.dp(7);
                    int   headerLineH  = getHeaderLineHeight();
                    // The two-line block (headline height, dp(2) spacing and the small font's cap
                    // height) is centred vertically in the row. The summary line starts dp(2)
                    // below the headline.
                    int   headlineY    = LayoutMath.roundQuotientOffset(
                    rowH - Math.round(UiDraw.dp(2) + headerLineH + eventLineH), 2f, rowTopY);
                    UiDraw.bodyFont.getData().setScale(1, 1);
                    String headline = UiDraw.truncate(UiDraw.bodyFont, e.listLabel(), textWidth, "\u2026");
                    UiDraw.drawBodyText(textLeft, headlineY,
                    e.enabled ? UiDraw.textColor : UiDraw.disabledTextColor,
                    batch, headline);
                    int bodyY = UiDraw.dp(2) + (getHeaderLineHeight() + headlineY);

                    // The guard prevents an out-of-range read if an event index is at or beyond
                    // the cached lists.
                    if (eventIndex < rowTimeTexts.size()) {
                        UiDraw.smallFont.getData().setScale(1, 1);
                        String scope   = (String) rowTimeTexts.get(eventIndex);
                        String optionScope = (String) rowScopeTexts.get(eventIndex);
                        String flagTag = (String) rowFlagTags.get(eventIndex);
                        Color  bodyColor = UiDraw.mutedTextColor;

                        int scopeWidth = WidgetPanel.measureTextWidth(scope);
                        int sepWidth   = WidgetPanel.measureTextWidth("  ·  ");
                        // If the time text, separator and at least dp(40) for the scope cannot
                        // fit, only the time text is shown, ellipsized; otherwise time, separator,
                        // optional flag and the scope are drawn one after another from the advance
                        // position.
                        if (UiDraw.dp(40) + (scopeWidth + sepWidth) > textWidth) {
                            UiDraw.drawSmallText(textLeft, bodyY, bodyColor, batch,
                            WidgetPanel.ellipsize(textWidth, scope));
                        } else {
                            UiDraw.drawSmallText(textLeft, bodyY, bodyColor, batch, scope);
                            int advance = textLeft + scopeWidth;
                            UiDraw.drawSmallText(advance, bodyY, bodyColor, batch, "  ·  ");
                            advance += sepWidth;
                            // флаг страны перед её именем
                            if (flagTag != null) {
                                BitmapFont capFont = UiDraw.smallFont;
                                int capHeight;
                                if (capFont != null) {
                                    capHeight = Math.round(capFont.getCapHeight());
                                } else {
                                    capHeight = UiDraw.dp(8);
                                }
                                // The flag uses a 3:2 aspect ratio: a height of 12 gives a width
                                // of 18. Its centre is aligned with the middle of the cap height
                                // of the summary text. The advance then moves past the flag plus a
                                // gap before the scope name is drawn.
                                int flagHeight = MathUtil.scaledAtLeast(capHeight, 1.45f, UiDraw.dp(9));
                                int flagWidth  = flagHeight * 3 / 2;
                                drawFlag(advance, capHeight / 2 + bodyY - flagHeight / 2, flagWidth, flagHeight, batch, flagTag);
                                advance = MathUtil.sum(6, flagWidth, advance);
                            }
                            UiDraw.drawSmallText(advance, bodyY, bodyColor, batch,
                            WidgetPanel.ellipsize(textLeft + textWidth - advance, optionScope));
                        }
                    }

                    if (highlighted) {
                        widgets.setTooltip(eventIndex, "row",
                        e.id + "\n" + EventSummary.targetSummary(e, effectContext)
                        + "\n" + EventSummary.triggerSummary(e));
                    }
                }
                widgets.viewHeight = 0;

                batch.flush();
                Budget.gl.glDisable(3089);

                // The scroll bar sits dp(3) outside the list's right edge, after clipping is
                // turned off, so it is not cut by the list clip.
                drawScrollBar(listScroll, listScrollMax,
                UiDraw.dp(3) + (listAreaX + listAreaWidth),
                listAreaTop, listAreaHeight, wholeListHeight, batch);
            }
            // ── кнопки под списком ──
            int halfButton = ((listAreaWidth - UiDraw.dp(8)) * 3 / 5);
            widgets.drawSelectable(0, listAreaX, bottomButtonsY, halfButton, bottomButtonsHeight,
            SAVE_COLOR, batch, "new", IconFont.ADD,
            LanguageManager.translate("eved_new_event"), true);
            widgets.setTooltip(0, "new", LanguageManager.translate("eved_help_new"));

            widgets.drawSelectable(0, UiDraw.dp(8) + (listAreaX + halfButton), bottomButtonsY,
            listAreaWidth - halfButton - UiDraw.dp(8), bottomButtonsHeight, BUTTON_COLOR, batch, "import",
            IconFont.IMPORT, LanguageManager.translate("eved_import"), true);
            widgets.setTooltip(0, "import", LanguageManager.translate("eved_help_import"));

            // ── панель редактирования выбранного события ──
            renderDetail(batch);
        }

        // ── оверлей выбора ──
        if (active) {
            widgets.regions.clear();        // чтобы не цеплялись за поля формы ниже.
            drawPickerOverlay(batch);
        }

        // ── всплывающее уведомление ──
        if (toastText != null && !(toastTime <= 0)) {
            // The toast stays fully opaque until its last 0.4 s and then fades linearly; with 0.2
            // s left, fade is 0.5. The fill's own alpha is scaled by fade, while the text alpha is
            // set to fade directly.
            final float fade = Math.min(1f, toastTime / 0.4f);

            UiDraw.smallFont.getData().setScale(1, 1);
            int w = UiDraw.screenWidth - UiDraw.dp(40);
            // The toast box is the text width plus dp(32), capped at the screen width minus
            // dp(40). It is centred horizontally and placed near the bottom using the
            // bottom-alignment helper, minus dp(18).
            int ww = WidgetPanel.measureTextWidth(toastText), bw = Math.min(w, UiDraw.dp(32) + ww);
            int bh = MathUtil.atLeastPadded(16, WidgetPanel.getLineHeight(), UiDraw.dp(34));
            int bx = (UiDraw.screenWidth - bw) / 2, by = MathUtil.bottomAligned(12, UiDraw.screenHeight, bh) - UiDraw.dp(18);
            toastFill.set(UiDraw.toastBackground);
            toastFill.a *= fade;
            UiDraw.fillRect(batch, bx, by, bw, bh, toastFill);
            toastTextTint.set(UiDraw.toastTextColor);
            toastTextTint.a = fade;
            UiDraw.drawCenteredText(bw / 2 + bx, bh / 2 + by, toastTextTint, batch,
            WidgetPanel.ellipsize(bw - UiDraw.dp(20), toastText));
        }
        widgets.drawTooltip(batch);        // подсказка рисуется первой - диалог поверх неё
        // Dialogs are drawn last and in a fixed order, so each later one appears above the earlier
        // ones and above the list, header and toast.
        if (optionDialog.isShowing()) optionDialog.draw(batch);
        numberDialog.paint(batch);
        textDialog.render(batch);
        confirmDialog.draw(batch);
        colorPicker.draw(batch);
        batch.end();
    }

    /** Редактор EventStore: список событий, граф связей, редактирование событий, опций и эффектов. */
    public int listTitleY;
    public int listTitleHeight;
    public int listInnerX;
    public int rowsY;
    public int listInnerWidth;
    public int rowsHeight;
    public int listButtonsY;
    public int listButtonsHeight;
    public int editX;
    public int editY;
    public int dialogX;
    public int dialogY;
    public int editTitleY;
    public int dialogWidth;
    public int editTitleHeight;
    public int dialogHeight;
    public int editSubtitleHeight;
    public int dialogInnerX;
    public int dialogListY;
    public int dialogInnerWidth;
    public int editInnerX;
    public int dialogListHeight;
    public int editInnerWidth;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoHeight;
    public int graphX;
    public int graphY;
    public int graphHeight;
    public int graphInnerX;
    public int graphInnerY;
    public int graphInnerWidth;
    public int graphInnerHeight;
    public int activeTab;
    public boolean needsRefresh;
    public int savedRevision;
    public String graphTag;
    public boolean showIsolated;
    /**
     * Set by setDocument and cleared at the end of rebuildGraph.
     */
    public boolean graphDirty;
    /**
     * Integer indices into document.events, not the events themselves, rebuilt by filterEvents.
     */
    public final ArrayList visibleEvents;
    public boolean listDirty;
    public int selectedOption;
    public boolean busy;
    public String statusText;
    public float detailScroll;
    public float detailScrollMax;
    public float caretTime;
    /**
     * Rows of type Choice; visibleChoices refers into this list by position, so it must be
     * refiltered whenever this list changes.
     */
    public ArrayList choices;
    /**
     * Must be non-null, as filterChoices trims it.
     */
    public String choiceFilter;
    /**
     * Integer positions into choices, chosen by filterChoices.
     */
    public final ArrayList visibleChoices;
    /**
     * Taken from document.copy() each time setDocument runs.
     */
    public EventStore savedDocument;

    /** Пересобирает граф связей событий: trigger_event и условия, раскладка по колонкам и рядам. */
    public final void rebuildGraph(boolean keepView) {
        // The graph is built in stages: collect nodes, add edges, split linked from isolated
        // nodes, mark cycles, assign columns by longest path, order rows inside each column, then
        // turn columns and rows into pixel positions.
        EventStore store = document;
        String tag = searchText;
        boolean showIsolated = orphansOnly;
        EventGraph graph = new EventGraph();
        if (store != null && store.events != null) {
            String tagKey;
            if (tag == null) {
                // An empty key turns tag filtering off, so every non-null event becomes a node.
                tagKey = "";
            } else {
                // Tags are compared case-insensitively after trimming, so "ENG" and " eng " select
                // the same events.
                tagKey = tag.trim().toLowerCase(Locale.ROOT);
            }
            int eventIndex = 0;
            HashMap nodesById;
            ArrayList<EventGraph.EventNode> nodes;
            while (true) {
                int size = store.events.size();
                nodesById = graph.nodesById;
                nodes = graph.nodes;
                if (eventIndex >= size) {
                    break;
                }
                Event event = store.events.get(eventIndex);
                // skip is left for null and hidden events, include is left to add the node, and
                // hide is left when the tag is found in excludeTags.
                skip: {
                    if (event != null) {
                        include: {
                            if (!tagKey.isEmpty()) {
                                // An event without a trigger is always shown, whatever tag is
                                // selected.
                                EventTrigger trigger = event.trigger;
                                if (trigger != null) {
                                    hide: {
                                        if (trigger.excludeTags != null) {
                                            for (int i = 0; i < trigger.excludeTags.size(); i++) {
                                                if (tagKey.equalsIgnoreCase(trigger.excludeTags.get(i))) {
                                                    break hide;
                                                }
                                            }
                                        }
                                        // A trigger whose scope is not "TAGS" is shown for every
                                        // tag it does not exclude, while a "TAGS" trigger is shown
                                        // only when the tag is in countryTags. The exclusion check
                                        // runs first, so a tag in both lists hides the event.
                                        if (!"TAGS".equals(trigger.scope)) {
                                            break include;
                                        }
                                        if (trigger.countryTags != null) {
                                            for (int i = 0; i < trigger.countryTags.size(); i++) {
                                                if (tagKey.equalsIgnoreCase(trigger.countryTags.get(i))) {
                                                    break include;
                                                }
                                            }
                                        }
                                    }
                                    // Событие не относится к выбранному тегу и в граф не попадает.
                                    graph.eventIndex++;
                                    break skip;
                                }
                            }
                        }
                        EventGraph.EventNode node = new EventGraph.EventNode();
                        node.event = event;
                        // index keeps the event's position in store.events, which differs from its
                        // position in nodes once some events are hidden.
                        node.id = eventIndex;
                        nodes.add(node);
                        String id = event.id;
                        // Only the first event with a given id is registered, so trigger_event
                        // effects naming a duplicate id always link to the earliest one. Hidden
                        // events are never registered and get no incoming edges.
                        if (id != null && !id.isEmpty() && !nodesById.containsKey(event.id)) {
                            nodesById.put(event.id, node);
                        }
                    }
                }
                eventIndex++;
            }
            int nodeIndex = 0;
            ArrayList<EventGraph.EventLink> edges;
            while (true) {
                int size = nodes.size();
                edges = graph.links;
                if (nodeIndex >= size) {
                    break;
                }
                EventGraph.EventNode node = nodes.get(nodeIndex);
                Event event = node.event;
                if (event.options != null) {
                    for (int optionIndex = 0; optionIndex < event.options.size(); optionIndex++) {
                        EventOption option = event.options.get(optionIndex);
                        if (option != null && option.effects != null) {
                            for (int effectIndex = 0; effectIndex < option.effects.size(); effectIndex++) {
                                Effect effect = option.effects.get(effectIndex);
                                // Each trigger_event effect whose trimmed textArg names a
                                // registered node creates a kind 0 edge. A null textArg is looked
                                // up as the empty string, which is never registered because empty
                                // ids are skipped.
                                if (effect != null && "trigger_event".equals(effect.type)) {
                                    String textArg = effect.textArg;
                                    EventGraph.EventNode target = (EventGraph.EventNode) nodesById.get(textArg == null ? "" : textArg.trim());
                                    if (target != null) {
                                        EventGraph.EventLink edge = new EventGraph.EventLink();
                                        edge.source = node;
                                        edge.target = target;
                                        edge.type = 0;
                                        edge.argument = optionIndex;
                                        // Negative values become 0 and fractions are truncated, so
                                        // a value of 2.7 gives a delay of 2 and -1 gives 0.
                                        edge.weight = (int) Math.max(0.0F, effect.value);
                                        edges.add(edge);
                                        // Each edge is also recorded on both endpoints; incoming
                                        // and outgoing drive isolation, cycle marking and row
                                        // ordering below.
                                        edge.source.incoming.add(edge);
                                        edge.target.outgoing.add(edge);
                                    }
                                }
                            }
                        }
                    }
                }
                // Event-level conditions pass -1 as the option index, while each option's
                // visibleIf passes that option's position.
                graph.addEventLinks(node, event.conditions, -1);
                if (event.options != null) {
                    for (int optionIndex = 0; optionIndex < event.options.size(); optionIndex++) {
                        EventOption option = event.options.get(optionIndex);
                        if (option != null) {
                            graph.addEventLinks(node, option.visibleIf, optionIndex);
                        }
                    }
                }
                nodeIndex++;
            }
            ArrayList linked = new ArrayList<>();
            ArrayList isolated = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                EventGraph.EventNode node = nodes.get(i);
                boolean alone;
                // Isolation is decided after condition edges exist, so an event referenced only
                // through conditions still counts as linked.
                if (node.incoming.isEmpty() && node.outgoing.isEmpty()) {
                    alone = true;
                } else {
                    alone = false;
                }
                node.isolated = alone;
                if (alone) {
                    isolated.add(node);
                } else {
                    linked.add(node);
                }
            }
            graph.depth = isolated.size();
            // Одиночные события показываются, если это включено или связанных событий нет вовсе.
            boolean includeIsolated = showIsolated || linked.isEmpty();
            List gridNodes;
            if (includeIsolated) {
                // The isolated list is used directly as the grid. When isolated nodes are
                // excluded, an empty list means no grid is laid out.
                gridNodes = isolated;
            } else {
                gridNodes = new ArrayList<>();
            }
            HashSet visited = new HashSet<>();
            HashSet onStack = new HashSet<>();
            // Сначала обходятся корни без входящих связей, затем всё оставшееся.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < linked.size(); i++) {
                    EventGraph.EventNode node = (EventGraph.EventNode) linked.get(i);
                    // Pass 0 starts only from nodes with no incoming edges. Pass 1 then reaches
                    // nodes that lie on cycles with no such root above them. visited and onStack
                    // persist across all calls, so a node already walked is not started from
                    // again.
                    if (node.outgoing.isEmpty() == (pass == 0) && !visited.contains(node)) {
                        graph.detectCycles(node, visited, onStack);
                    }
                }
            }
            // Only linked nodes are reset here; isolated nodes get their column from the grid
            // layout.
            for (int i = 0; i < linked.size(); i++) {
                ((EventGraph.EventNode) linked.get(i)).column = 0;
            }
            // Колонка узла — длина самого длинного пути к нему; число проходов ограничено.
            int remaining = linked.size() + 1;
            boolean changed = true;
            while (changed) {
                int next = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                changed = false;
                for (int i = 0; i < edges.size(); i++) {
                    EventGraph.EventLink edge = edges.get(i);
                    if (!edge.inCycle) {
                        EventGraph.EventNode from = edge.source;
                        if (!from.isolated) {
                            EventGraph.EventNode to = edge.target;
                            if (!to.isolated) {
                                int column = to.column;
                                int wanted = from.column + 1;
                                if (column < wanted) {
                                    to.column = wanted;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                remaining = next;
            }
            int maxColumn = 0;
            for (int i = 0; i < linked.size(); i++) {
                maxColumn = Math.max(maxColumn, ((EventGraph.EventNode) linked.get(i)).column);
            }
            for (int column = 0; column <= maxColumn; column++) {
                ArrayList columnNodes = new ArrayList<>();
                for (int i = 0; i < linked.size(); i++) {
                    if (((EventGraph.EventNode) linked.get(i)).column == column) {
                        columnNodes.add((EventGraph.EventNode) linked.get(i));
                    }
                }
                if (!columnNodes.isEmpty()) {
                    // Порядок в колонке — по среднему ряду предков из предыдущих колонок.
                    HashMap averages = new HashMap<>();
                    for (int i = 0; i < columnNodes.size(); i++) {
                        EventGraph.EventNode node = (EventGraph.EventNode) columnNodes.get(i);
                        float sum = 0.0F;
                        int count = 0;
                        for (int k = 0; k < node.outgoing.size(); k++) {
                            EventGraph.EventNode source = node.outgoing.get(k).source;
                            // Only parents in earlier columns count, since columns are processed
                            // left to right and their rows are already final.
                            if (source.column < column) {
                                sum += (float) source.row;
                                count++;
                            }
                        }
                        // A node with no such parent gets Float.MAX_VALUE as its average and
                        // simply takes the next free row.
                        averages.put(node, count == 0 ? Float.MAX_VALUE : sum / count);
                    }
                    Collections.sort(columnNodes, new FloatMapComparator(averages));
                    int nextRow = 0;
                    for (int i = 0; i < columnNodes.size(); i++) {
                        EventGraph.EventNode node = (EventGraph.EventNode) columnNodes.get(i);
                        float average = (Float) averages.get(node);
                        // Each row is at least one past the previous node's row and at least the
                        // rounded parent average, so rows never collide. Averages 0.5 and 0.6 both
                        // round to 1, giving rows 1 and 2.
                        nextRow = (node.row = Math.max(nextRow, average == Float.MAX_VALUE ? nextRow : Math.round(average))) + 1;
                    }
                }
            }
            // Узел 210x68, промежутки 96 по горизонтали и 20 по вертикали.
            int lastColumn = 0;
            int lastRow = 0;
            for (int i = 0; i < linked.size(); i++) {
                EventGraph.EventNode node = (EventGraph.EventNode) linked.get(i);
                int column = node.column;
                // 306 is one node width plus one horizontal gap, and 88 is one node height plus
                // one vertical gap.
                node.index = column * 306;
                node.rank = node.row * 88;
                lastColumn = Math.max(lastColumn, column);
                lastRow = Math.max(lastRow, node.row);
            }
            // Three columns give 3*210 + 2*96 = 822, with no trailing gap after the last column.
            graph.nodeCount = linked.isEmpty() ? 0 : (lastColumn + 1) * 210 + lastColumn * 96;
            graph.firstId = linked.isEmpty() ? 0 : (lastRow + 1) * 68 + lastRow * 20;
            if (!gridNodes.isEmpty()) {
                // Одиночные события раскладываются сеткой под основным графом.
                int perRow = Math.max(1, Math.min(6, (int) Math.ceil(Math.sqrt(gridNodes.size()))));
                int top = graph.firstId;
                // With no linked nodes the grid starts at the top; otherwise it starts 90 below
                // the bottom of the main graph.
                if (top == 0) {
                    top = 0;
                } else {
                    top += 90;
                }
                for (int i = 0; i < gridNodes.size(); i++) {
                    EventGraph.EventNode node = (EventGraph.EventNode) gridNodes.get(i);
                    int column = node.column = i % perRow;
                    int row = node.row = i / perRow;
                    node.index = column * 306;
                    node.rank = row * 88 + top;
                }
                int rows = (gridNodes.size() + perRow - 1) / perRow;
                int columns = Math.min(perRow, gridNodes.size());
                // Ten nodes at four per row need a width of at least 4*210 + 3*96 = 1128, and the
                // height includes top, so the total covers both graph and grid.
                graph.nodeCount = Math.max(graph.nodeCount, (columns - 1) * 96 + columns * 210);
                graph.firstId = (rows - 1) * 20 + (rows * 68 + top);
            }
            if (!includeIsolated) {
                // Isolated nodes are dropped from nodes, but isolatedCount still reports them.
                nodes.removeAll(isolated);
            }
        }
        TimelineView view = this.bounds;
        view.graph = graph;
        // Hover and press state is cleared because it refers to nodes of the previous graph.
        view.selectedNode = null;
        view.visited = null;
        if (!keepView) {
            // Without keepView, zoom resets to 0.9 and both pans get the same value:
            // Theme.scale(20) divided by the view scale. That scale is kept above 0.01 so the
            // division never uses zero.
            view.zoom = 0.9F;
            view.offsetY = view.offsetX = -Theme.scale(20) / Math.max(0.01F, view.getScale());
        }
        graphDirty = false;
    }

    /** Отбирает строки списка выбора по фильтру; заголовки групп без строк убираются. */
    public final void filterChoices() {
        // visibleChoices receives positions in choices, not Choice objects, so callers look rows
        // up through choices.
        ArrayList visible = visibleChoices;
        visible.clear();
        // A row matches when the query is a case-insensitive substring of its label or hint; a
        // null label or hint counts as no match.
        String query = choiceFilter.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = (Choice) choices.get(i);
            if (choice.key == null) {
                // Group headers are always added at first, and the pass below removes those left
                // without rows.
                visible.add(Integer.valueOf(i));
            } else {
                if (!query.isEmpty()) {
                    String label = choice.label;
                    if (label == null || !label.toLowerCase(Locale.ROOT).contains(query)) {
                        String hint = choice.hint;
                        if (hint == null || !hint.toLowerCase(Locale.ROOT).contains(query)) {
                            continue;
                        }
                    }
                }
                visible.add(Integer.valueOf(i));
            }
        }
        // With an empty query every header stays, even one whose group has no rows.
        if (query.isEmpty()) {
            return;
        }
        // Walking backwards means a removal only shifts entries already checked. A header is
        // removed when it is last or followed by another header: for H1, H2, row, H2 is kept and
        // H1 is removed.
        for (int i = visible.size() - 1; i >= 0; i--) {
            if (((Choice) choices.get((Integer) visible.get(i))).key == null
                    && (i == visible.size() - 1 || ((Choice) choices.get((Integer) visible.get(i + 1))).key == null)) {
                visible.remove(i);
            }
        }
    }

    public final void addEvent() {
        // createNew must produce at least one option, since the first option's text is set right
        // away. The title and that text are set only for the current language.
        Event event = Event.createNew(document.freeId("event"));
        event.title.set(language, LanguageManager.translate("eved_new_title"));
        event.options.get(0).text.set(language, LanguageManager.translate("eved_opt_default_text"));
        document.events.add(event);
        selectedIndex = document.events.size() - 1;
        activeTab = 0;
        selectedOption = 0;
        detailScroll = 0.0F;
        // Search and filter are cleared so that the new event passes filterEvents before it is
        // selected.
        searchText = "";
        filterMode = 0;
        filterEvents();
        selectEvent(selectedIndex);
        // markModified runs last, after the list and selection already show the new event.
        markModified();
    }

    /** Отбирает события по режиму фильтра и строке поиска (id, заголовки на всех языках, комментарий). */
    public final void filterEvents() {
        ArrayList visible = visibleEvents;
        visible.clear();
        // The query is trimmed and lowercased once; each candidate string is lowercased with
        // Locale.ROOT before the substring test.
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < document.events.size(); i++) {
            Event event = document.events.get(i);
            // Null entries are skipped and never appear in the visible list.
            if (event != null) {
                // filterMode: 1 — только включённые, 2 — только выключенные.
                int mode = filterMode;
                // The mode test comes first, so the search only looks at events that pass the
                // filter.
                if ((mode != 1 || event.enabled) && (mode != 2 || !event.enabled) && (mode != 3 || firstProblemIndex(i) >= 0)) {
                    matched: {
                        // Matching tries the id, then every localized title value in any language,
                        // then the comment, and the first hit adds the event. For the query "war",
                        // an event with id war_start matches without its titles being read.
                        if (!query.isEmpty()) {
                            String id = event.id;
                            if (id == null || !id.toLowerCase(Locale.ROOT).contains(query)) {
                                LocalizedText title = event.title;
                                if (title != null) {
                                    LinkedHashMap<String, String> values = title.values;
                                    if (values != null) {
                                        Iterator<String> iterator = values.values().iterator();
                                        while (iterator.hasNext()) {
                                            String text = iterator.next();
                                            if (text != null && text.toLowerCase(Locale.ROOT).contains(query)) {
                                                break matched;
                                            }
                                        }
                                    }
                                }
                                String comment = event.comment;
                                if (comment == null || !comment.toLowerCase(Locale.ROOT).contains(query)) {
                                    // No field matched, so the event is left out.
                                    continue;
                                }
                            }
                        }
                    }
                    visible.add(Integer.valueOf(i));
                }
            }
        }
    }

    /**
     * Replaces the document as a whole; the caller marks it unsaved.
     */
    public final void setDocument(EventStore store) {
        document = store;
        // A selection past the end moves to the last event, which is -1 when the store is empty.
        if (selectedIndex >= store.events.size()) {
            selectedIndex = document.events.size() - 1;
        }
        // A negative selection moves to the first event when there is one.
        if (selectedIndex < 0 && !document.events.isEmpty()) {
            selectedIndex = 0;
        }
        selectedOption = 0;
        // Only flags are set here; the list, graph and details are rebuilt later by the code that
        // checks them.
        needsRefresh = true;
        graphDirty = true;
        listDirty = true;
        issuesDirty = true;
        // revision is incremented first and then copied, so the new value is the undo baseline
        // (render takes no snapshot for it).
        lastStateVersion = ++revision;
        currentState = document.copy();
    }

    /**
     * When there is nothing to redo, the method only shows a message and leaves both stacks
     * unchanged.
     */
    public final void redo() {
        ArrayList redo = redoStack;
        if (redo.isEmpty()) {
            showMessage(LanguageManager.translate("eved_redo_none"));
            return;
        }
        ArrayList undo = undoStack;
        // The current state is pushed for undo before it is replaced.
        undo.add(document.copy());
        // История отмены хранит не больше 40 состояний.
        if (undo.size() > 40) {
            // Removing index 0 discards the oldest state, so the 41st push drops the first one.
            undo.remove(0);
        }
        // The top redo state becomes the document through setDocument, which also clamps the
        // selection; the document is then marked unsaved.
        setDocument((EventStore) redo.remove(redo.size() - 1));
        dirty = true;
        showMessage(LanguageManager.translate("eved_redo_done"));
    }

    /**
     * Edits the given effect directly through a text dialog; the change lands on that object, not
     * on a copy of the document.
     */
    public final void editEffectValue(Effect effect) {
        EffectType.Definition info = EffectType.find(effect.type);
        // The title falls back to a generic translated prompt when the effect type is not found.
        String title = info != null ? info.label() : LanguageManager.translate("eved_pick_value");
        String current = formatValue(effect.value);
        NumberInputDialog.Listener2 listener = new NumberInputDialog.Listener2() {
            @Override
            public final void onCancel() {}

            @Override
            public final void onSubmit(String text) {
                // Неверный ввод просто игнорируется; допускается запятая как разделитель.
                try {
                    // A comma becomes a point, so "1,5" stores 1.5. Text that does not parse
                    // leaves both the value and the modified state unchanged, and markModified
                    // runs only after a successful parse.
                    effect.value = Float.parseFloat(text.trim().replace(',', '.'));
                    EventEditor.this.markModified();
                } catch (Exception ignored) {}
            }
        };
        // The dialog opens with the current value as formatted by formatValue.
        numberDialog.open(title, current, "0", listener);
    }

    /** Раскладка: шапка, список событий слева, редактор справа, полноэкранный граф и диалог по центру. */
    public final void applyBounds() {
        // Every rectangle is derived from the screen size in a fixed order. Each y coordinate is
        // built from the bottom of the block above it, so reordering these assignments would read
        // stale values.
        int screenWidth = Theme.screenWidth;
        int screenHeight = Theme.screenHeight;
        int margin = Theme.scale(12);
        int gap = Theme.scale(10);
        int pad = Theme.scale(10);
        headerX = margin;
        headerY = margin;
        int fullWidth = screenWidth - margin * 2;
        headerWidth = fullWidth;
        int minHeader = Theme.scale(52);
        int header = headerHeight = MathUtil.fit(16, Math.max(smallTextHeight(), titleTextHeight()), minHeader);
        int bodyTop = headerY + header + gap;
        listX = margin;
        listY = bodyTop;
        // The list width is 27% of the screen width, clamped between Theme.scale(290) and
        // Theme.scale(420). On a 1920-wide screen at unit scale, 27% is 518, so 420 is used.
        int list = listWidth = Math.max(Theme.scale(290), Math.min(Theme.scale(420), (int) (screenWidth * 0.27F)));
        // The list fills the height from the body top down to the bottom margin.
        listHeight = screenHeight - margin - bodyTop;
        listInnerX = listX + pad;
        int doublePad = pad * 2;
        listInnerWidth = list - doublePad;
        listTitleY = listY + pad;
        int title = listTitleHeight = titleTextHeight();
        int titleBottom = listTitleY + title;
        searchY = Theme.scale(8) + titleBottom;
        int minSearch = Theme.scale(30);
        int search = searchHeight = MathUtil.fit(14, WidgetPanel.getLineHeight(), minSearch);
        int searchBottom = searchY + search;
        rowsY = Theme.scale(10) + searchBottom;
        int minButtons = Theme.scale(38);
        int buttons = listButtonsHeight = MathUtil.fit(20, WidgetPanel.getLineHeight(), minButtons);
        // The buttons sit at the bottom of the list panel, and the rows take the space between the
        // search field and the buttons.
        listButtonsY = MathUtil.alignBottom(listY, listHeight, pad, buttons);
        // rowsHeight never drops below Theme.scale(40), even when the screen is too short to fit
        // it.
        rowsHeight = Math.max(Theme.scale(40), listButtonsY - Theme.scale(10) - rowsY);
        int editLeft = listX + listWidth + gap;
        editX = editLeft;
        editY = bodyTop;
        // The editor takes all the width to the right of the list and gap, minus the right margin.
        editWidth = screenWidth - editLeft - margin;
        editHeight = listHeight;
        editInnerX = Theme.scale(14) + editLeft;
        // 14 scaled units of padding on each side give the 28 subtracted here.
        editInnerWidth = editWidth - Theme.scale(28);
        int editTop = editY;
        editTitleY = Theme.scale(12) + editTop;
        editTitleHeight = Math.max(smallTextHeight(), titleTextHeight());
        int minSubtitle = Theme.scale(26);
        editSubtitleHeight = MathUtil.fit(10, WidgetPanel.getLineHeight(), minSubtitle);
        infoX = editInnerX;
        infoWidth = editInnerWidth;
        int titleEnd = editTitleY + editTitleHeight;
        int subtitleEnd = Theme.scale(4) + titleEnd + editSubtitleHeight;
        infoY = Theme.scale(6) + subtitleEnd;
        int twoLines = WidgetPanel.getLineHeight() * 2;
        // The info block is two text lines tall plus Theme.scale(14) of padding.
        int info = infoHeight = Theme.scale(14) + twoLines;
        int infoBottom = infoY + info;
        toolbarY = Theme.scale(12) + infoBottom;
        int minToolbar = Theme.scale(36);
        int toolbar = toolbarHeight = MathUtil.fit(20, WidgetPanel.getLineHeight(), minToolbar);
        int toolbarBottom = toolbarY + toolbar;
        contentY = Theme.scale(12) + toolbarBottom;
        // The content area runs to Theme.scale(10) above the editor's bottom, with a floor of
        // Theme.scale(60).
        contentHeight = Math.max(Theme.scale(60), editY + editHeight - Theme.scale(10) - contentY);
        // The graph panel shares the list's left edge, top and height and spans the full width, so
        // it covers both the list and the editor.
        int graphLeft = graphX = listX;
        graphY = bodyTop;
        graphWidth = fullWidth;
        graphHeight = listHeight;
        graphInnerX = graphLeft + pad;
        graphInnerWidth = fullWidth - doublePad;
        int graphTitleBottom = titleTextHeight() + (bodyTop + pad);
        graphInnerY = Theme.scale(10) + graphTitleBottom;
        int graphBottom = graphY + graphHeight - pad;
        graphInnerHeight = LineGrid.align(12, WidgetPanel.getLineHeight(), graphBottom) - graphInnerY;
        dialogWidth = MathUtil.portion(60, screenWidth, Theme.scale(620));
        int dialog = dialogHeight = MathUtil.portion(80, screenHeight, Theme.scale(620));
        // The dialog is centered; integer division can leave one pixel more on the right or
        // bottom.
        int dialogLeft = dialogX = (screenWidth - dialogWidth) / 2;
        dialogY = (screenHeight - dialog) / 2;
        dialogInnerX = Theme.scale(14) + dialogLeft;
        dialogInnerWidth = dialogWidth - Theme.scale(28);
        int dialogTop = dialogY;
        dialogListY = Theme.scale(92) + dialogTop;
        // Theme.scale(92) above the dialog list and Theme.scale(62) below it are reserved for
        // other dialog content.
        dialogListHeight = dialogHeight - Theme.scale(92) - Theme.scale(62);

        // The list, detail, tree and picker code read these rectangles under their own names.
        listAreaX = listAreaLeft = listInnerX;
        listAreaWidth = listInnerWidth;
        filterRowY = searchY + searchHeight + Theme.scale(6);
        filterRowHeight = searchHeight;
        listAreaTop = filterRowY + filterRowHeight + Theme.scale(6);
        listAreaHeight = buttonX = Math.max(Theme.scale(40), listButtonsY - Theme.scale(10) - listAreaTop);
        bottomButtonsY = listButtonsY;
        bottomButtonsHeight = listButtonsHeight;
        contentLeft = editInnerX;
        contentTop = contentY;
        contentWidth = editInnerWidth;
        tabY = toolbarY;
        tabHeight = toolbarHeight;
        summaryX = infoX;
        summaryY = infoY;
        summaryWidth = infoWidth;
        summaryHeight = infoHeight;
        idRowHeight = editSubtitleHeight;
        // The scrolling content box (the input handler's detail drag area).
        detailBottom = contentY;
        bottomPanelHeight = contentHeight;
        areaX = this.graphLeft = graphX;
        areaY = graphY;
        areaWidth = graphWidth;
        hoverIndex = graphHeight;
        dragIndex2 = graphInnerX;
        dragRow = graphInnerY;
        dropRow = graphInnerWidth;
        menuY = graphInnerHeight;
        viewHeight = dialogX;
        graphTop = dialogY;
        dropdownX = dialogHeight;
        dropdownWidth = dialogInnerX;
        cursorX = dialogInnerWidth;
        graphInnerTop = dialogListY;
        cursorY = dialogListHeight;
    }

    /*
     * Draws the event editor's option list and its header strip. Each option gets a header row with a
     * summary, an effects line, and move and delete buttons. An expanded option also gets a body with
     * its text, tooltip, weight, an effects table, visibility conditions and add buttons. Every
     * interactive element is registered with the shared WidgetPanel under a string key plus an integer
     * index, so that pair identifies it for hover and tooltips. Both drawing methods take a starting y
     * and return the y just below what they drew, so calls stack vertically. drawOptions also writes
     * the effect-table column geometry into instance fields as it lays out each expanded option.
     */

    public static final Color DISABLED_COLOR = UiDraw.deleteButtonColor;

    public static final Color buttonColor = UiDraw.defaultButtonColor;

    public int rowTop;
    public static final Color SAVE_COLOR = UiDraw.addButtonColor;

    /**
     * Resets the body font scale to 1 before measuring, so the header height comes from unscaled
     * glyphs. The label is shifted right past the icon slot only when the panel has an icon font.
     * Returns the y below the header plus a scaled 16 gap.
     */
    public final int drawHeader(int x, int y, int width, SpriteBatch batch, String title) {
        UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
        boolean hasIcon = widgets.hasFont();
        // Clamps the icon size between scaled 14 and scaled 18 around the panel line height. For
        // example, a line height of 25 with identity scaling gives max(14, min(18, 25)) = 18.
        int iconSize = Math.max(UiDraw.scaled(14), Math.min(UiDraw.scaled(18), WidgetPanel.lineHeight()));
        int labelX = x + UiDraw.scaled(14) + (hasIcon ? UiDraw.scaled(10) + iconSize : 0);
        GlyphLayout label = UiDraw.layout;
        BitmapFont uiFont = UiDraw.bodyFont;
        Color highlightColor = UiDraw.secondaryTextColor;
        label.setText(uiFont, title, highlightColor, MathUtil.remaining(14, x + width, labelX), 8, true);

        // The same height drives the panel fill and the 3-wide accent strip on the left edge, so
        // the two always line up.
        int headerHeight = UiDraw.scaled(20) + (int)label.height;
        UiDraw.fillRect(batch, x, y, width, headerHeight, UiDraw.panelColor);
        UiDraw.fillRect(batch, x, y, UiDraw.scaled(3), headerHeight, HIGHLIGHT_COLOR);

        if(hasIcon) {
            float iconCenterX = x + UiDraw.scaled(14) + iconSize / 2.0F;
            // The icon's vertical centre is the label's top offset (scaled 10) plus half the cap
            // height, which aligns it with the label drawn at y + scaled 10 below.
            float iconCenterY = y + UiDraw.scaled(10) + UiDraw.bodyFont.getCapHeight() / 2.0F;
            Color iconColor = UiDraw.iconColor;
            widgets.drawIcon(batch, IconFont.header, iconCenterX, iconCenterY, iconSize, iconColor);
        }

        UiDraw.bodyFont.draw(batch, label, (float)labelX, (float)(y + UiDraw.scaled(10)));
        return y + headerHeight + UiDraw.scaled(16);
    }

    /**
     * Returns the y below the trailing "add option" button. Only the option at cursor is expanded
     * unless canScroll is set, in which case every option is expanded.
     */
    public final int drawOptions(SpriteBatch batch, Event event, int topY) {
        int x = this.contentLeft;
        int w = this.contentWidth;
        int rowH = getTitleHeight();
        int rowTallBasis = UiDraw.scaled(48);
        int lineHeight = getHeaderLineHeight();
        int rowTall = MathUtil.paddedAtLeast(18, WidgetPanel.lineHeight() + lineHeight, rowTallBasis);
        // Keeps cursor inside the list. With 3 options and cursor 5 it becomes 2; with no options
        // it becomes 0, through max(0, -1).
        if(cursor >= event.options.size()) {
            cursor = Math.max(0, event.options.size() - 1);
        }

        int y = topY;

        // Botón global expandir/colapsar todas.
        if(event.options.size() > 1) {
            String glabel = LanguageManager.get(canScroll ? "eved_opt_collapse" : "eved_opt_expand_all");
            String gico = canScroll ? IconFont.collapse : IconFont.expand;
            // The toggle is right-aligned by subtracting its measured width from the right edge,
            // and is registered at index 0 under "opt_expand_all".
            int gh = MathUtil.paddedAtLeast(12, WidgetPanel.lineHeight(), UiDraw.scaled(30));
            int gw = widgets.computeRowWidth(gh, gico, glabel);
            widgets.drawSelectable(0, x + w - gw, y, gw, gh, buttonColor, batch, "opt_expand_all", gico, glabel, true);
            y = MathUtil.advance(10, gh, y);
        }

        for(int i = 0; i < event.options.size(); ++i) {
            EventOption opt = event.options.get(i);

            boolean expanded = this.canScroll || i == this.cursor;


            boolean head = widgets.isHovered(i, "opt_head");
            // Cabecera: expand/collapse · texto · ↑ ↓ ✕.
            UiDraw.fillRect(batch, x, y, w, rowTall, expanded ? UiDraw.selectedRowColor : head ? UiDraw.hoverRowColor : UiDraw.panelColor);
            UiDraw.strokeRect(x, y, w, rowTall, 1, UiDraw.borderColor, batch);
            if(expanded) {
                UiDraw.fillRect(batch, x, y, UiDraw.scaled(4), rowTall, UiDraw.accentBarColor);
            }
            // Registers the whole header as a hover region keyed by the option index, which the
            // tooltip at the end of the header uses.
            widgets.addRegion(i, "opt_head", 0, x, y, w, rowTall);

            int btn = MathUtil.paddedAtMost(4, rowH, UiDraw.scaled(30));
            int by = Align.center(rowTall, btn, 2, y);
            int rightEdge = x + w;
            // bx is the left edge of the three-button cluster. Both text lines are cut to bx - cx
            // - scaled 8, so they never run under the buttons.
            int bx = LayoutMath.subtractProduct(8, 3, rightEdge - btn * 3);

            int cx = UiDraw.scaled(14) + x;
            if(widgets.hasFont()) {
                int sz = MathUtil.insetAtMost(16, rowTall, UiDraw.scaled(22));
                String ic = expanded ? IconFont.collapse : IconFont.expand;
                widgets.drawIcon(batch, ic, (float)cx + (float)sz / 2.0F, (float)y + (float)rowTall / 2.0F, sz, UiDraw.optionIconColor);
                cx = MathUtil.advance(10, sz, cx);
            }

            // Uses the raw text for the editing language and falls back to opt.text.get() when it
            // is null or empty.
            String atext = opt.text.getRaw(this.language);
            if(atext == null || atext.isEmpty()) {
                atext = opt.text.get();
            }

            // The option number is shown 1-based. For example, option index 1 with text "Accept"
            // becomes the "eved_opt_n" string formatted with "2", followed by "  ·  Accept".
            String summary = LanguageManager.format("eved_opt_n", indexToString(i + 1)) + ( atext != null && !atext.isEmpty() ? "  ·  " + atext : "" );
            float capH = UiDraw.bodyFont != null ? UiDraw.bodyFont.getCapHeight() : (float)UiDraw.scaled(7);
            float rowC = (float)rowTall;
            int gap = UiDraw.scaled(2);
            int lh1 = getHeaderLineHeight();
            // Centres the two-line block vertically in the row. For example, with rowTall 48, lh1
            // 20, gap 2 and capH 10, blockH is 32 and textTopY is y + 8.
            float blockH = (float)lh1 + (float)gap + capH;
            int textTopY = y + Math.round((rowC - blockH) / 2.0F);
            UiDraw.headingFont.getData().setScale(1.0F, 1.0F);
            // Newlines are flattened before truncation, so the summary stays on a single header
            // line.
            summary = UiDraw.truncate(UiDraw.headingFont, summary.replace('\n', ' '), bx - cx - UiDraw.scaled(8), "…");
            UiDraw.drawText(cx, textTopY, UiDraw.textColor, batch, summary);

            String reqs;
            if(opt.effects != null && !opt.effects.isEmpty()) {
                ArrayList parts = new ArrayList<>();
                for(int k = 0; k < opt.effects.size(); ++k) {
                    Effect eff = opt.effects.get(k);
                    // "none" solo se lista cuando es el único efecto.
                    if(eff != null && (!"none".equals(eff.type) || opt.effects.size() <= 1)) {
                        parts.add(EventSummary.describe(eff, this.effectContext));
                    }
                }
                if(parts.isEmpty()) {
                    reqs = LanguageManager.get("evsum_no_effects");
                } else {
                    reqs = EventSummary.join("  ·  ", parts);
                }
            } else {
                reqs = LanguageManager.get("evsum_no_effects");
            }

            // A gated option gets its condition count prepended. For example, two conditions give
            // the "eved_opt_gated" string formatted with "2", then "  ·  " and the effects text.
            if(!opt.visibleIf.isEmpty()) {
                reqs = LanguageManager.format("eved_opt_gated", indexToString(opt.visibleIf.size())) + "  ·  " + reqs;
            }

            UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
            UiDraw.drawSmallText(cx, textTopY + getHeaderLineHeight() + UiDraw.scaled(2), UiDraw.secondaryTextColor, batch, WidgetPanel.ellipsize(bx - cx - UiDraw.scaled(8), reqs));
            if(head) {
                // The drawn line is ellipsized, so the full effects text is offered only as the
                // hover tooltip.
                widgets.setTooltip(i, "opt_head", reqs);
            }

            boolean fontUp = widgets.hasFont();
            int rbase = LayoutMath.subtractProduct(6, 2, MathUtil.remaining(8, rightEdge, btn * 3));
            // Up is disabled on the first option and down on the last.
            widgets.drawSelectable(i, rbase, by, btn, btn, buttonColor, batch, "opt_up", IconFont.arrowUp, fontUp ? "" : "^", i > 0);
            widgets.setTooltip(i, "opt_up", LanguageManager.get("eved_help_opt_up"));
            widgets.drawSelectable(i, rbase + btn + UiDraw.scaled(6), by, btn, btn, buttonColor, batch, "opt_down", IconFont.arrowDown, fontUp ? "" : "v", i < event.options.size() - 1);
            widgets.setTooltip(i, "opt_down", LanguageManager.get("eved_help_opt_down"));
            // Delete is disabled while only one option exists, and its tooltip switches to explain
            // why.
            widgets.drawSelectable(i, rbase + 2 * (btn + UiDraw.scaled(6)), by, btn, btn, DISABLED_COLOR, batch, "opt_del", IconFont.delete, fontUp ? "" : "×", event.options.size() > 1);
            widgets.setTooltip(i, "opt_del", LanguageManager.get(event.options.size() > 1 ? "eved_help_opt_del" : "eved_opt_last"));

            y += rowTall;

            // A collapsed option only adds a scaled 8 gap and skips the body.
            if(!expanded) {
                y += UiDraw.scaled(8);
                continue;
            }

            // Cuerpo expandido.
            int rowBottom = y;
            int bodyX = x + UiDraw.scaled(18);
            int bodyW = w - UiDraw.scaled(18);
            y += UiDraw.scaled(12);

            // Texto del botón.
            StringBuilder textLabel = new StringBuilder();
            MathUtil.appendLabel("eved_opt_text", "  [", textLabel);
            WidgetPanel.drawLabel(batch, Align.finish(this.language, "]", textLabel), bodyX, y);
            y += WidgetPanel.labelHeight();
            String val = opt.text.getRaw(this.language);
            // Only null counts as missing here, so an empty string is shown as it is. The summary
            // above treats empty as missing instead.
            boolean missing = val == null;
            widgets.drawPlainRow(i, bodyX, y, bodyW, rowH, batch, "opt_text", missing ? LanguageManager.get("eved_empty") : val, missing);
            y = MathUtil.advance(10, rowH, y);

            // Tooltip + peso.
            int weightW = MathUtil.paddedAtLeast(12, WidgetPanel.textWidth(LanguageManager.get("eved_opt_weight")), UiDraw.scaled(150));
            int tipW = bodyW - weightW - UiDraw.scaled(10);
            StringBuilder tooltipLabel = new StringBuilder();
            MathUtil.appendLabel("eved_opt_tooltip", "  [", tooltipLabel);
            WidgetPanel.drawLabel(batch, Align.finish(this.language, "]", tooltipLabel), bodyX, y);
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_opt_weight"), bodyX + tipW + UiDraw.scaled(10), y);
            y += WidgetPanel.labelHeight();
            String tooltip = opt.tooltip.getRaw(this.language);
            missing = tooltip == null;
            widgets.drawPlainRow(i, bodyX, y, tipW, rowH, batch, "opt_tooltip", missing ? LanguageManager.get("eved_empty") : tooltip, missing);
            widgets.setTooltip(i, "opt_tooltip", LanguageManager.get("eved_help_opt_tooltip"));
            // The weight always has a value, so it is never drawn with the missing flag.
            widgets.drawPlainRow(i, bodyX + tipW + UiDraw.scaled(10), y, weightW, rowH, batch, "opt_weight", formatNumber(opt.aiWeight), false);
            widgets.setTooltip(i, "opt_weight", LanguageManager.get("eved_help_opt_weight"));
            y += rowH + UiDraw.scaled(18);

            // Efectos.
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_eff_list"), bodyX, y);
            y = MathUtil.advance(2, WidgetPanel.labelHeight(), y);
            if(opt.effects.isEmpty()) {
                UiDraw.drawSmallText(bodyX, y, UiDraw.secondaryTextColor, batch, MathUtil.translateWithScale(UiDraw.bodyFont, 1.0F, 1.0F, "eved_eff_empty"));
                y = MathUtil.advance(8, WidgetPanel.lineHeight(), y);
            } else {
                int cgap = UiDraw.scaled(6);
                int delW = getTitleHeight();
                this.delWidth = delW;
                this.effectRowOffset = 0;
                // Splits the usable width into effect type 40%, argument 32% and target taking the
                // remainder in dragStartY2, so rounding leftovers go to the target column. For
                // example, usable 500 gives 200, 160 and 140.
                int usable = bodyW - delW - cgap * 3;
                float usableF = (float)usable;
                this.effectColumnWidth = (int)(0.4F * usableF);
                this.argColumnWidth = (int)(usableF * 0.32F);
                this.dragStartY2 = usable - this.effectColumnWidth - this.argColumnWidth;
                this.effectColumnX = bodyX;
                // amountColumnX sits flush against the effect column with no gap, while argColumnX
                // adds one gap after it.
                this.amountColumnX = bodyX + this.effectColumnWidth;
                this.argColumnX = this.amountColumnX + cgap;
                this.hoverColumn = this.argColumnX + this.argColumnWidth + cgap;
                this.delX = bodyX + bodyW - delW;
                // The column header row is drawn only when the option has at least one effect.
                y = drawTableRow(batch, y, bodyX, LanguageManager.get("eved_col_effect"), this.argColumnX, LanguageManager.get("eved_col_amount"), this.hoverColumn, LanguageManager.get("eved_col_target"), this.delX, null, this.delX);
            }

            for(int j = 0; j < opt.effects.size(); ++j) {
                Effect eff = opt.effects.get(j);
                EffectType.Definition et = EffectType.find(eff.type);
                // Packs the option and effect indices into one widget index. For example, option 2
                // and effect 5 give 2005, which stays unique while each option has fewer than 1000
                // effects.
                int oi = i * 1000 + j;
                // An unknown effect type shows its raw type string.
                String effLabel = et != null ? et.displayName() : String.valueOf(eff.type);
                widgets.drawPlainRow(oi, this.effectColumnX, y, this.effectColumnWidth, rowH, batch, "eff_type", effLabel, false);
                if(widgets.isHovered(oi, "eff_type")) {
                    widgets.setTooltip(oi, "eff_type", EventSummary.describe(eff, this.effectContext));
                }
                String cargo = et == null ? "" : EventSummary.formatArgument(eff, et, this.effectContext);
                // The argument cell is empty for an unknown type and shows an em dash for a type
                // that takes no argument.
                if(et != null && et.category == EffectType.CategoryKind.NONE_ARG) {
                    cargo = "—";
                }
                widgets.drawPlainRow(oi, this.argColumnX, y, this.argColumnWidth, rowH, batch, "eff_arg", cargo, false);
                // The target cell uses the remainder width computed for the table header.
                drawRow(batch, "eff_target", oi, this.hoverColumn, y, this.dragStartY2, rowH, eff.target);
                widgets.setTooltip(oi, "eff_target", LanguageManager.get("eved_help_eff_target"));
                // Effect deletion is always enabled, unlike option deletion.
                widgets.drawSelectable(oi, this.delX, y, this.delWidth, rowH, buttonColor, batch, "eff_del", IconFont.remove, widgets.hasFont() ? "" : "×", true);
                widgets.setTooltip(oi, "eff_del", LanguageManager.get("eved_help_row_delete"));
                y += rowH + UiDraw.scaled(6);
            }

            String addEff = LanguageManager.get("eved_eff_add");
            int addEffW = Math.max(UiDraw.scaled(170), widgets.computeRowWidth(rowH, null, addEff));
            // Both add buttons in the body are keyed by the option index i, so they act on that
            // option.
            widgets.drawHighlighted(i, bodyX, y, addEffW, rowH, SAVE_COLOR, batch, "eff_add", addEff);
            y = MathUtil.advance(20, rowH, y);

            // visible_if + condiciones (con botón añadir).
            WidgetPanel.drawLabel(batch, LanguageManager.get("eved_opt_visible_if"), bodyX, y);
            y = MathUtil.advance(2, WidgetPanel.labelHeight(), y);
            // drawConditions returns the y below the conditions, or below the given empty message
            // when the list is empty.
            y = drawConditions(batch, opt.visibleIf, "ocond", i, bodyX, y, bodyW, true, LanguageManager.get("eved_opt_visible_empty"));
            String addc = LanguageManager.get("eved_cond_add");
            int addcW = Math.max(UiDraw.scaled(190), widgets.computeRowWidth(rowH, null, addc));
            widgets.drawHighlighted(i, bodyX, y, addcW, rowH, buttonColor, batch, "ocond_add", addc);
            widgets.setTooltip(i, "ocond_add", LanguageManager.get("eved_help_opt_visible"));
            y += rowH + UiDraw.scaled(16);

            // Raíl vertical.
            int barX = x + UiDraw.scaled(6);
            // The rail is at least 1 unit thick and runs from the header bottom to scaled 8 above
            // the current body end.
            UiDraw.fillRect(batch, barX, rowBottom, Math.max(1, UiDraw.scaled(2)), y - rowBottom - UiDraw.scaled(8), UiDraw.borderColor);

            y += UiDraw.scaled(4);
        }

        String addOpt = LanguageManager.get("eved_opt_add");
        int addOptW = Math.max(UiDraw.scaled(200), widgets.computeRowWidth(rowH, null, addOpt));
        // A single "add option" button follows all options, registered at index 0.
        widgets.drawHighlighted(0, x, y, addOptW, rowH, SAVE_COLOR, batch, "opt_add", addOpt);
        return MathUtil.advance(20, rowH, y);
    }
    public int panelTop;
    public int panelHeight;
    public float rowScale;
    public int pointerX;
    public int pointerY;

    // Draws the items as a grid of removable cells and returns the y below the grid.
    public final int drawOptionList(
        com.badlogic.gdx.graphics.g2d.SpriteBatch batch,
        List<String> items,
        String kind,
        int left,
        int top,
        int width
    ) {
        // With no items nothing is registered for hover; the caller still gets back one line
        // height plus dp(6) of vertical space, so a following section does not jump.
        if (items.isEmpty()) {
            String empty = app.util.MathUtil.fitText(Theme.font, 1.0F, 1.0F, "eved_none");

            Theme.drawText(left, top, Theme.textColor, batch, empty);

            return top + WidgetPanel.getLineHeight() + Theme.dp(6);
        }

        // Rows stay near one text line high, and dp(30) is passed as a bound, so the remove glyph
        // and the label share one row without wrapping.
        int minRowHeight = Theme.dp(30);
        int lineHeight = WidgetPanel.getLineHeight();
        int rowHeight = app.util.MathUtil.paddedAtLeast(12, lineHeight, minRowHeight);

        int minimum = Theme.dp(190);
        int maximum = Theme.dp(260);
        // A quarter of the available width is the preferred column width before it is bounded by
        // dp(190) and dp(260).
        int naturalColumn = width / 4;
        int columnWidth = Layout.clampDifferenceAlt(6, naturalColumn, maximum, minimum);
        // The gap is added to both sides so the last column needs no trailing gap. Assuming dp(6)
        // is 6 and the width is 800 with 200-wide columns, this gives 806 / 206 = 3 columns, and
        // Math.max keeps at least one column on very narrow widths.
        int columns = Math.max(1, (width + Theme.dp(6)) / (columnWidth + Theme.dp(6)));

        int removeSize = Layout.clampDifferenceAlt(14, rowHeight, Theme.dp(16), Theme.dp(12));

        // Items fill row by row. With 3 columns, index 4 lands in column 4 % 3 = 1 and row 4 / 3 =
        // 1, which is the middle cell of the second row.
        for (int index = 0; index < items.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int x = Layout.multiplyAddOffset(6, columnWidth, column, left);
            int y = Layout.multiplyAddOffset(6, rowHeight, row, top);

            // The whole cell is registered under the item index and the caller's kind, and the
            // isHovered call just below reads it back with the same key. Two lists drawn with the
            // same kind would therefore share hover state.
            widgets.addRegion(index, kind, 0, x, y, columnWidth, rowHeight);

            boolean hovered = widgets.isHovered(index, kind);
            Theme.fillRect(
                batch,
                x,
                y,
                columnWidth,
                rowHeight,
                hovered ? Theme.selectedColor : Theme.baseColor
            );
            Theme.strokeRect(batch, x, y, columnWidth, rowHeight, Theme.borderColor);

            Theme.font.getData().setScale(1.0F, 1.0F);

            String item = items.get(index);
            // The label cell is drawn first because its returned right edge decides where the
            // resolved alias text starts, dp(8) further right.
            int labelEnd = drawLabelCell(x + Theme.dp(6), y, rowHeight, batch, item);
            int alias = labelEnd + Theme.dp(8);
            int rightEdge = x + columnWidth;
            int removeX = app.util.MathUtil.offsetInRange(10, rightEdge, removeSize);
            String resolved = resolveAlias(items.get(index));
            // The alias is clipped to the space between its start and dp(6) before the remove
            // glyph, so long aliases never overlap the remove control.
            String value = WidgetPanel.ellipsize(removeX - Theme.dp(6) - alias, resolved);

            Theme.drawText(
                alias,
                Theme.textBaseline(Theme.font, y, rowHeight),
                Theme.enabledColor,
                batch,
                value
            );

            // With an icon font available the close glyph is centred in a removeSize square;
            // without one a plain "×" is drawn at the same x, so either way the same cell region
            // handles the click.
            if (widgets.hasFont()) {
                widgets.drawGlyph(
                    batch,
                    IconFont.closeIcon,
                    removeX + removeSize / 2.0F,
                    y + rowHeight / 2.0F,
                    removeSize,
                    hovered ? Theme.highlightColor : Theme.mutedColor
                );
            } else {
                Theme.drawText(
                    removeX,
                    Theme.textBaseline(Theme.font, y, rowHeight),
                    hovered ? Theme.highlightColor : Theme.mutedColor,
                    batch,
                    "×"
                );
            }

            if (hovered) {
                widgets.setTooltip(index, kind, LanguageManager.translate("eved_help_tag_remove"));
            }
        }

        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and a partly filled
        // last row still counts toward the returned height.
        int rows = (items.size() + columns - 1) / columns;

        // The returned value is the y just below the last row plus dp(6), ready for the caller to
        // place the next section.
        return Layout.multiplyAddOffset(6, rowHeight, rows, top) + Theme.dp(6);
    }

    // Draws the toolbar, the event graph with its links and nodes, and the legend.
    public final void drawTreeView(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        Theme.drawPanel(batch, areaX, areaY, areaWidth, hoverIndex);

        // The rebuild happens before the graph is read below, so toolbar counts and nodes always
        // come from the same graph in one call.
        if (autoSave)
            rebuildGraph(true);

        int buttonHeight = getTitleHeight();
        int toolbarY = areaY + Theme.dp(10);
        int toolbarX = areaX + Theme.dp(10);
        int gap = Theme.dp(8);

        // The filter label is the localised "country" caption followed by either the "all
        // countries" text or the resolved alias of searchText.
        StringBuilder filterBuilder = new StringBuilder();
        app.util.MathUtil.appendLocalizedPair("eved_tree_country", ": ", filterBuilder);
        String filterLabel = filterBuilder
            .append(searchText.isEmpty()
                ? LanguageManager.translate("eved_tree_all_countries")
                : resolveAlias(searchText))
            .toString();

        // The filter button is sized to its label plus dp(30) of padding, but kept between dp(200)
        // and dp(300) so the toolbar layout stays stable as the label changes.
        int countryWidth = Math.min(
            Theme.dp(300),
            Math.max(Theme.dp(200), WidgetPanel.measureTextWidth(filterLabel) + Theme.dp(30))
        );
        widgets.drawPlainRow(
            0,
            toolbarX,
            toolbarY,
            countryWidth,
            buttonHeight,
            batch,
            "tree_filter",
            filterLabel,
            searchText.isEmpty()
        );

        int x = toolbarX + countryWidth + gap;

        TimelineView layout = bounds;
        EventGraph graph = layout.graph;
        // A missing graph shows a count of 0 in the toggle label instead of failing on the null.
        int eventCount = graph == null ? 0 : graph.depth;
        String orphanText = LanguageManager.format(
            "eved_tree_orphans",
            indexToString(eventCount)
        );
        int orphanWidth = widgets.computeRowWidth(buttonHeight, null, orphanText)
            + Theme.dp(12);

        widgets.drawToggleRow(
            batch,
            "tree_orphans",
            0,
            x,
            toolbarY,
            orphanWidth,
            buttonHeight,
            null,
            orphanText,
            null,
            orphansOnly
        );

        int zoomOutX = app.util.MathUtil.advance(gap, 2, orphanWidth, x);

        boolean glyphs = widgets.hasFont();
        widgets.drawSelectable(
            0,
            zoomOutX,
            toolbarY,
            buttonHeight,
            buttonHeight,
            buttonColor,
            batch,
            "tree_zoom_out",
            null,
            "-",
            true
        );

        // Zoom-in sits dp(4) right of the square zoom-out button. Only zoom-in switches to an icon
        // glyph when the icon font is loaded; zoom-out always uses the text "-".
        int zoomInX = zoomOutX + buttonHeight + Theme.dp(4);
        widgets.drawSelectable(
            0,
            zoomInX,
            toolbarY,
            buttonHeight,
            buttonHeight,
            buttonColor,
            batch,
            "tree_zoom_in",
            glyphs ? IconFont.plusIcon : null,
            glyphs ? "" : "+",
            true
        );

        // Same position as zoomInX + buttonHeight + gap, which places the reset button one gap to
        // the right of the zoom-in button.
        int resetX = zoomOutX + Theme.dp(4) + buttonHeight * 2 + gap;
        String resetText = LanguageManager.translate("eved_tree_reset");
        int resetWidth = widgets.computeRowWidth(buttonHeight, null, resetText);

        widgets.drawSelectable(
            0,
            resetX,
            toolbarY,
            resetWidth,
            buttonHeight,
            buttonColor,
            batch,
            "tree_reset",
            null,
            resetText,
            true
        );
        widgets.setTooltip(0, "tree_reset", LanguageManager.translate("eved_help_tree_fit"));

        // Right edge of the last toolbar control; the stats text below is only drawn when it
        // clears this edge.
        int toolbarEnd = resetX + resetWidth;

        if (graph != null) {
            String stats = LanguageManager.format(
                "eved_tree_stats",
                indexToString(graph.nodes.size()),
                indexToString(graph.links.size())
            );

            // A positive eventIndex adds a "hidden" count after a " · " separator, and a cyclic
            // graph appends a cycle marker the same way, so stats can carry up to three parts.
            if (graph.eventIndex > 0) {
                StringBuilder hiddenBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(stats, "  ·  ");
                stats = Layout.appendFormatted(
                    "eved_tree_hidden",
                    new Object[]{indexToString(graph.eventIndex)},
                    hiddenBuilder
                );
            }

            if (graph.cyclic)
                stats = Layout.appendLocalizedOne(
                    "eved_tree_cycle",
                    com.badlogic.gdx.scenes.scene2d.actions.a_2.b(stats, "  ·  ")
                );

            Theme.font.getData().setScale(1.0F, 1.0F);
            int statsWidth = WidgetPanel.measureTextWidth(stats);
            int statsX = app.util.MathUtil.offsetInRange(
                14,
                areaX + areaWidth,
                statsWidth
            );

            // The stats sit against the right end of the area and are skipped entirely, never
            // clipped or moved, when that would leave less than dp(20) after the toolbar.
            if (statsX > toolbarEnd + Theme.dp(20))
                Theme.drawText(
                    statsX,
                    Theme.textBaseline(Theme.font, toolbarY, buttonHeight),
                    graph.cyclic ? Theme.warnColor : Theme.textColor,
                    batch,
                    stats
                );
        }

        // A one-pixel border line dp(6) above the viewport, then the viewport background and its
        // glow, all drawn before the scissor so they are not clipped.
        Theme.fillRect(
            batch,
            dragIndex2,
            dragRow - Theme.dp(6),
            dropRow,
            Theme.dp(1),
            Theme.borderColor
        );
        Theme.fillRect(batch, dragIndex2, dragRow, dropRow, menuY, Theme.frameColor);
        Theme.drawGlow(batch, dragIndex2, dragRow, dropRow, menuY, Theme.dp(28));

        int viewportX = dragIndex2;
        int viewportY = dragRow;
        int viewportWidth = dropRow;
        int viewportHeight = menuY;
        int selectedEventId = selectedIndex;
        // The viewport is copied into the layout so the node culling below, and any other users of
        // TimelineView, test visibility against this frame's rectangle.
        layout.originX = viewportX;
        layout.originY = viewportY;
        layout.dragX = viewportWidth;
        layout.dragY = viewportHeight;
        // Focus goes to a hovered node first and falls back to the selected event id. The
        // reachable set is rebuilt only when the focus changes, so a steady hover reuses the
        // cached layout.visited.
        EventGraph.EventNode hoveredNode = null;

        if (layout.graph != null) {
            for (int index = 0; index < layout.graph.nodes.size(); index++) {
                EventGraph.EventNode candidate = layout.graph.nodes.get(index);

                if (widgets.isHovered(candidate.id, "tree_node")) {
                    hoveredNode = candidate;
                    break;
                }
            }

            if (hoveredNode == null)
                hoveredNode = layout.graph.findNode(selectedEventId);

            // With no focus or no links at all there is nothing to highlight, so both caches are
            // cleared and every link and node is drawn at full alpha.
            if (hoveredNode == null || layout.graph.links.isEmpty()) {
                layout.visited = null;
                layout.selectedNode = null;
            } else if (hoveredNode != layout.selectedNode) {
                // Highlight everything reachable from the focused node in both directions.
                HashSet<EventGraph.EventNode> set = new HashSet<>();
                set.add(hoveredNode);
                EventGraph.collectReachable(hoveredNode, set, true);
                EventGraph.collectReachable(hoveredNode, set, false);
                layout.visited = set;
                layout.selectedNode = hoveredNode;
            }

            // Flushing first keeps the toolbar and background, which are still queued, from being
            // clipped by the scissor enabled next.
            batch.flush();
            // 3089 = GL_SCISSOR_TEST
            Budget.gl.glEnable(3089);
            // GL scissor coordinates start at the bottom of the screen, so y is flipped. With
            // screenHeight 1000, viewportY 100 and viewportHeight 600, the box starts at 1000 -
            // 100 - 600 = 300.
            ParcelZipUtil.setScissor(
                viewportX,
                Theme.screenHeight - viewportY - viewportHeight,
                viewportWidth,
                viewportHeight
            );
            widgets.setBounds(viewportX, viewportY, viewportWidth, viewportHeight);

            for (int index = 0; index < layout.graph.links.size(); index++) {
                EventGraph.EventLink link = layout.graph.links.get(index);
                float scale = layout.getScale();
                // A link is dimmed to 0.28 alpha when either end is outside the focus set. Taking
                // the minimum of the two end checks means a link stays at full alpha only when
                // both ends are highlighted.
                float active = layout.visited != null
                    && !layout.visited.contains(link.source)
                    ? 0.28F
                    : 1.0F;
                active = Math.min(
                    active,
                    layout.visited != null && !layout.visited.contains(link.target)
                        ? 0.28F
                        : 1.0F
                );

                // Cycle links are purple regardless of type; otherwise type 1 links are orange and
                // passed as the choiceGate flag to the segment drawers, and all others are blue.
                boolean choiceGate = link.type == 1;
                Color color = link.inCycle
                    ? TimelineView.accentPurple
                    : choiceGate
                    ? TimelineView.accentOrange
                    : TimelineView.accentBlue;
                // The accent constant is copied before alpha is scaled; a libGDX Color is mutable,
                // and scaling the shared constant would dim every later use of it.
                color = new Color(color);
                color.a *= active;

                // Links in a focus set are drawn one step thicker than dimmed ones and than links
                // drawn while no focus set exists.
                int thickness = app.util.MathUtil.scaleRound(layout.visited != null && active >= 1.0F ? 3.0F : 2.0F, scale, 1);
                int sourceY = layout.worldToScreenY(
                    TimelineView.computeOptionY(link.source, link.argument)
                );
                int targetY = layout.worldToScreenY(
                    TimelineView.computeOptionY(link.target, link.order)
                );

                // Forward links run as an elbow from the source node's right edge (index + 210,
                // its width in world units) to the target's left edge. Each end's y comes from the
                // option index on that end.
                if (!link.inCycle) {
                    int sourceX = layout.worldToScreenX(link.source.index + 210);
                    int targetX = layout.worldToScreenX(link.target.index);
                    // The vertical part of the elbow sits 48 scaled units before the target. If
                    // that is left of the source, for example source 300 and target 320 at scale 1
                    // giving 272, it moves to the midpoint 310 so the path never doubles back.
                    int bend = targetX - Math.round(48.0F * scale);

                    if (bend < sourceX)
                        bend = (sourceX + targetX) / 2;

                    layout.drawHorizontalSegment(
                        batch,
                        sourceX,
                        bend,
                        sourceY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawVerticalSegment(
                        batch,
                        bend,
                        sourceY,
                        targetY,
                        thickness,
                        color,
                        choiceGate
                    );
                    // The last horizontal run stops 9 scaled units short of the target so the
                    // arrowhead drawn next fills the gap up to the node edge.
                    layout.drawHorizontalSegment(
                        batch,
                        bend,
                        targetX - Math.round(9.0F * scale),
                        targetY,
                        thickness,
                        color,
                        choiceGate
                    );

                    // The arrowhead is built from one-pixel-wide columns that end at targetX. The
                    // slice shrinks as step grows, so the tallest column is at the left and the
                    // head narrows toward the node.
                    int steps = app.util.MathUtil.scaleRound(scale, 10.0F, 4);
                    float triangleWidth = 6.0F * scale;
                    int wedge = Math.max(3, Math.round(triangleWidth));
                    batch.setColor(color);

                    for (int step = 0; step < steps; step++) {
                        int slice = app.util.MathUtil.scaleRound(wedge, 1.0F - (float) step / steps, 1);
                        ImageManager.getImage(ImageAssets.pixelImage)
                            .draw(
                                batch,
                                targetX - steps + step,
                                targetY - slice,
                                1,
                                slice * 2
                            );
                    }

                    batch.setColor(Color.WHITE);

                    // Delay labels appear only on links with a positive weight and only above zoom
                    // 0.62, where the smaller text is still readable.
                    if (link.weight > 0 && layout.zoom > 0.62F) {
                        Theme.font.getData().setScale(
                            layout.zoom * 0.7F,
                            layout.zoom * 0.7F
                        );
                        String delayText = LanguageManager.format(
                            "evt_eff_delay_days",
                            String.valueOf(link.weight)
                        );
                        Theme.drawText(
                            sourceX + Math.round(triangleWidth),
                            sourceY - Math.round(17.0F * scale),
                            color,
                            batch,
                            delayText
                        );
                        Theme.font.getData().setScale(1.0F, 1.0F);
                    }
                } else {
                    // Cycle links cannot run forward, so they leave the bottom centre of the
                    // source (index + 105, half the node width) and enter the bottom centre of the
                    // target. They pass 9 units beyond the larger of the two bottom edges.
                    int sourceX = layout.worldToScreenX(link.source.index + 105.0F);
                    int targetX = layout.worldToScreenX(link.target.index + 105.0F);
                    int lowerY = layout.worldToScreenY(
                        Math.max(link.source.rank, link.target.rank) + 68 + 9.0F
                    );
                    int sourceBottom = layout.worldToScreenY(link.source.rank + 68);
                    int targetBottom = layout.worldToScreenY(link.target.rank + 68);

                    layout.drawVerticalSegment(
                        batch,
                        sourceX,
                        sourceBottom,
                        lowerY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawHorizontalSegment(
                        batch,
                        Math.min(sourceX, targetX),
                        Math.max(sourceX, targetX),
                        lowerY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawVerticalSegment(
                        batch,
                        targetX,
                        lowerY,
                        targetBottom,
                        thickness,
                        color,
                        choiceGate
                    );

                    // This arrowhead is built from one-pixel rows instead of columns. The widest
                    // row is furthest from targetBottom and narrows toward it, so the head points
                    // at the target's bottom edge.
                    int steps = app.util.MathUtil.scaleRound(scale, 10.0F, 4);
                    int wedge = Math.max(3, Math.round(scale * 6.0F));
                    batch.setColor(color);

                    for (int step = 0; step < steps; step++) {
                        int slice = app.util.MathUtil.scaleRound(wedge, 1.0F - (float) step / steps, 1);
                        ImageManager.getImage(ImageAssets.pixelImage)
                            .draw(
                                batch,
                                targetX - slice,
                                targetBottom + steps - step,
                                slice * 2,
                                1
                            );
                    }

                    batch.setColor(Color.WHITE);
                }
            }

            int nodeIndex = 0;

            while (nodeIndex < layout.graph.nodes.size()) {
                EventGraph.EventNode node = layout.graph.nodes.get(nodeIndex);
                // Selection is by node id against selectedIndex, independent of the focus set used
                // for dimming.
                boolean selected = layout.graph.nodes.get(nodeIndex).id == selectedEventId;
                float scale = layout.getScale();
                int nodeX = layout.worldToScreenX(node.index);
                int nodeY = layout.worldToScreenY(node.rank);
                int nodeWidth = Math.round(210.0F * scale);
                int nodeHeight = Math.round(68.0F * scale);

                // Nodes wholly outside the viewport are skipped, so they get no hit region and
                // cannot be hovered while off screen.
                boolean visible = nodeX + nodeWidth >= layout.originX
                    && nodeX <= layout.originX + layout.dragX
                    && nodeY + nodeHeight >= layout.originY
                    && nodeY <= layout.originY + layout.dragY;

                if (visible) {
                    Event source = node.event;
                    boolean hovered = widgets.isHovered(node.id, "tree_node");
                    float active = layout.visited != null
                        && !layout.visited.contains(node)
                        ? 0.28F
                        : 1.0F;

                    // Selected beats hovered for the fill. The fill is copied before the 0.28 dim
                    // is applied so the theme colours stay intact.
                    Color fill = selected
                        ? Theme.rootFill
                        : hovered
                        ? Theme.hoverFill
                        : Theme.nodeFill;
                    fill = new Color(fill);
                    fill.a *= active;

                    Theme.fillRect(batch, nodeX, nodeY, nodeWidth, nodeHeight, fill);

                    Color edge = selected
                        ? TimelineView.accentNavy
                        : Theme.borderColor;
                    edge = new Color(edge);
                    edge.a *= active;

                    Theme.strokeRect(batch, nodeX, nodeY, nodeWidth, nodeHeight, edge);
                    widgets.addRegion(node.id, "tree_node", 0, nodeX, nodeY, nodeWidth, nodeHeight);

                    // Use the event's own accent colour when it parses, else colour by trigger scope.
                    Color accentBase;
                    // The labelled block lets a successfully parsed accent break out early,
                    // skipping the scope-based fallback below.
                    parse: {
                        if (source.accentColor != null && source.accentColor.length() >= 6) {
                            try {
                                String hex = source.accentColor.startsWith("#")
                                    ? source.accentColor.substring(1)
                                    : source.accentColor;

                                // A leading "#" is removed, and a six-digit colour gets "ff"
                                // appended as full alpha, so "#3366cc" becomes "3366ccff". Any
                                // string Color.valueOf rejects drops through to the scope colour.
                                if (hex.length() == 6)
                                    hex = hex + "ff";

                                accentBase = Color.valueOf(hex);
                                break parse;
                            } catch (Exception ignored) {
                            }
                        }

                        // A missing trigger or scope counts as PLAYER. Scopes other than PLAYER,
                        // AI and TAGS get the plain text colour.
                        EventTrigger trigger = source.trigger;
                        String scope = trigger == null || trigger.scope == null
                            ? "PLAYER"
                            : trigger.scope;

                        accentBase = "PLAYER".equals(scope)
                            ? TimelineView.accentBlue
                            : "AI".equals(scope)
                            ? TimelineView.accentOrange
                            : "TAGS".equals(scope)
                            ? TimelineView.accentPurple
                            : Theme.textColor;
                    }
                    Color accent = new Color(accentBase);
                    accent.a *= active;

                    // The accent is a thin vertical strip along the node's left edge, at least two
                    // pixels wide when the scale is small.
                    Theme.fillRect(
                        batch,
                        nodeX,
                        nodeY,
                        app.util.MathUtil.scaleRound(scale, 5.0F, 2),
                        nodeHeight,
                        accent
                    );

                    // Disabled events get a translucent black overlay whose strength also follows
                    // the focus dimming.
                    if (!source.enabled)
                        Theme.fillRect(
                            batch,
                            nodeX,
                            nodeY,
                            nodeWidth,
                            nodeHeight,
                            new Color(0.0F, 0.0F, 0.0F, active * 0.28F)
                        );

                    int padding = Math.round(scale * 12.0F);
                    int textX = nodeX + padding;
                    // The text width leaves 26 scaled units on the right, which keeps labels clear
                    // of the option pips drawn at the right edge.
                    int textWidth = nodeWidth - padding - Math.round(26.0F * scale);

                    // Detail appears in tiers by zoom: title, id and scope above 0.55, pips above
                    // 0.45, pip numbers above 0.75 and the "+N" overflow above 0.6.
                    if (layout.zoom > 0.55F) {
                        Color title = source.enabled
                            ? Theme.enabledColor
                            : Theme.disabledColor;
                        title = new Color(title);
                        title.a *= active;

                        Theme.font.getData().setScale(layout.zoom * 0.95F, layout.zoom * 0.95F);
                        String label = WidgetPanel.ellipsize(textWidth, source.listLabel());

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 9.0F, nodeY),
                            title,
                            batch,
                            label
                        );

                        Color muted = new Color(Theme.textColor);
                        muted.a *= active;
                        Theme.font.getData().setScale(layout.zoom * 0.78F, layout.zoom * 0.78F);
                        String idText = WidgetPanel.ellipsize(textWidth, source.id);

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 30.0F, nodeY),
                            muted,
                            batch,
                            idText
                        );

                        EventTrigger trigger = source.trigger;
                        String scopeText;

                        if (trigger == null) {
                            scopeText = "";
                        } else if ("TAGS".equals(trigger.scope)) {
                            ArrayList<String> countryTags = trigger.countryTags;

                            // At most three tags are listed, uppercased with Locale.ROOT so the
                            // result does not depend on the device language; five tags show as "A,
                            // B, C +2". A TAGS trigger with no tags falls back to scopeLabel().
                            if (countryTags != null && !countryTags.isEmpty()) {
                                // Up to three tags, then a count of the rest.
                                StringBuilder tagBuilder = new StringBuilder();

                                for (int tag = 0; tag < Math.min(3, trigger.countryTags.size()); tag++) {
                                    if (tag > 0)
                                        tagBuilder.append(", ");

                                    tagBuilder.append(String.valueOf(trigger.countryTags.get(tag))
                                        .toUpperCase(Locale.ROOT));
                                }

                                if (trigger.countryTags.size() > 3) {
                                    tagBuilder.append(" +");
                                    tagBuilder.append(trigger.countryTags.size() - 3);
                                }

                                scopeText = tagBuilder.toString();
                            } else {
                                scopeText = trigger.scopeLabel();
                            }
                        } else {
                            scopeText = trigger.scopeLabel();
                        }

                        scopeText = WidgetPanel.ellipsize(textWidth, scopeText);

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 46.0F, nodeY),
                            muted,
                            batch,
                            scopeText
                        );
                    }

                    if (layout.zoom > 0.45F) {
                        ArrayList<EventOption> options = node.event.options;
                        int optionCount = options == null ? 0 : options.size();

                        if (optionCount > 0) {
                            // At most five pips are drawn. The stack height counts gaps only
                            // between pips: 3 pips of size 11 with gap 4 give 2 * 4 + 3 * 11 = 41.
                            int pipCount = Math.min(optionCount, 5);
                            float nodeScale = layout.getScale();
                            int pipSize = app.util.MathUtil.scaleRound(nodeScale, 11.0F, 3);
                            int pipGap = app.util.MathUtil.scaleRound(nodeScale, 4.0F, 1);
                            int stackHeight = (pipCount - 1) * pipGap + pipCount * pipSize;
                            int startY = Align.centered(
                                nodeHeight,
                                stackHeight,
                                2,
                                nodeY
                            );
                            int pipX = nodeX
                                + nodeWidth
                                - pipSize
                                - Math.max(1, Math.round(5.0F * nodeScale));

                            // A pip counts as used when any incoming link of this node has that
                            // argument number. This is a linear scan per pip, so the cost grows
                            // with pips times incoming links.
                            for (int argument = 0; argument < pipCount; argument++) {
                                boolean used = false;
                                int incomingIndex = 0;

                                while (incomingIndex < node.incoming.size()) {
                                    if (node.incoming.get(incomingIndex).argument == argument) {
                                        used = true;
                                        break;
                                    }

                                    incomingIndex++;
                                }

                                Color pip = used
                                    ? TimelineView.highlightBlue
                                    : Theme.pipColor;
                                pip = new Color(pip);
                                pip.a *= active;

                                int y = startY + argument * (pipSize + pipGap);
                                Theme.fillRect(batch, pipX, y, pipSize, pipSize, pip);

                                // Only used pips get a "tree_pip" hit region, enlarged by the pip
                                // gap on each side so the small square is easier to hit.
                                if (used) {
                                    widgets.addRegion(
                                        node.id,
                                        "tree_pip",
                                        argument,
                                        pipX - pipGap,
                                        y - pipGap / 2,
                                        pipGap * 2 + pipSize,
                                        pipSize + pipGap
                                    );

                                    if (layout.zoom > 0.75F) {
                                        Color white = Color.WHITE;
                                        white = new Color(white);
                                        white.a *= active;
                                        Theme.font.getData().setScale(layout.zoom * 0.62F, layout.zoom * 0.62F);

                                        String argumentText = String.valueOf(argument + 1);
                                        Theme.drawSmallText(
                                            pipX + pipSize / 2,
                                            y + pipSize / 2,
                                            white,
                                            batch,
                                            argumentText
                                        );
                                    }
                                }
                            }

                            // Options beyond the fifth are summarised as "+N" placed left of the
                            // last pip.
                            if (optionCount > pipCount && layout.zoom > 0.6F) {
                                Color more = new Color(Theme.textColor);
                                more.a *= active;

                                Theme.font.getData().setScale(0.7F, 0.7F);
                                String moreText = "+" + (optionCount - pipCount);

                                Theme.drawText(
                                    pipX - Math.round(nodeScale * 12.0F),
                                    startY + stackHeight - pipSize,
                                    more,
                                    batch,
                                    moreText
                                );
                            }
                        }
                    }

                    Theme.font.getData().setScale(1.0F, 1.0F);
                }

                nodeIndex++;
            }

            // Drawing is flushed before the scissor is disabled so the node and link draws still
            // queued in the batch are clipped to the viewport.
            widgets.viewHeight = 0;
            batch.flush();
            Budget.gl.glDisable(3089);
        }

        // Runs for both a missing graph and one with no nodes, centring the message vertically in
        // the viewport and wrapping it to the viewport width minus dp(80).
        if (graph == null || graph.nodes.isEmpty()) {
            Theme.font.getData().setScale(1.0F, 1.0F);
            Theme.glyphLayout
                .setText(
                    Theme.font,
                    LanguageManager.translate("eved_tree_empty"),
                    Theme.textColor,
                    dropRow - Theme.dp(80),
                    1, true
                );
            Theme.font.draw(
                batch,
                Theme.glyphLayout,
                dragIndex2 + Theme.dp(40),
                dragRow + menuY / 2
            );
        }

        // The legend sits dp(8) below the viewport: a solid blue line for trigger links, then two
        // orange dashes for "requires" links.
        int legendY = dragRow + menuY + Theme.dp(8);
        int legendX = dragIndex2 + Theme.dp(2);
        int legendRowHeight = Theme.dp(18);
        int swatchWidth = Theme.dp(22);

        Theme.font.getData().setScale(1.0F, 1.0F);
        int textY = Theme.textBaseline(Theme.font, legendY, legendRowHeight);
        int midY = legendY + legendRowHeight / 2;

        Theme.fillRect(
            batch,
            legendX,
            midY - Theme.dp(1),
            swatchWidth,
            Theme.dp(2),
            TimelineView.accentBlue
        );
        Theme.drawText(
            legendX + swatchWidth + Theme.dp(6),
            textY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_legend_trigger")
        );
        Theme.glyphLayout.setText(
            Theme.font,
            LanguageManager.translate("eved_tree_legend_trigger")
        );

        // The second legend entry starts after the measured width of the first label plus dp(16),
        // so its position follows the translated text length.
        int requiresX = legendX
            + swatchWidth
            + Theme.dp(6)
            + (int) Theme.glyphLayout.width
            + Theme.dp(16);
        int index = 0;

        // Two short dashes stand for a "requires" link.
        while (index < 2) {
            int dashX = app.util.MathUtil.spacedOffset(12, index, requiresX);
            Theme.fillRect(
                batch,
                dashX,
                midY - Theme.dp(1),
                Theme.dp(7),
                Theme.dp(2),
                TimelineView.accentOrange
            );
            index++;
        }

        Theme.drawText(
            requiresX + swatchWidth + Theme.dp(6),
            textY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_legend_requires")
        );
        Theme.font.getData().setScale(1.0F, 1.0F);
        Theme.font.getData().setScale(1.0F, 1.0F);

        // The hint's baseline is shifted by the difference between the two fonts' cap heights, so
        // the caption-sized hint lines up with the legend text on the same row.
        int hintY = Theme.textBaseline(Theme.font, legendY, Theme.dp(18))
            + Math.round(Theme.font.getCapHeight() - Theme.captionFont.getCapHeight());

        // The hint is anchored dp(2) inside the viewport's right edge.
        Theme.drawHint(
            dragIndex2 + dropRow - Theme.dp(2),
            hintY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_hint")
        );
        Theme.font.getData().setScale(1.0F, 1.0F);
    }

    /*
     * Holds an EventStore of events plus selection, hover, drag, scroll and search state in public
     * fields that collaborators read and write. drawScopeField renders a scope either as icon plus
     * name for a concrete tag or as a plain text label. duplicateEvent inserts a copy of the selected
     * event right after it, then refilters and scrolls to it. pickArgument chooses a picker from the
     * effect type's argument kind, writes the chosen key into effect.textArg and marks the document
     * modified. hide clears the shared VariableRegistry.previewStore.
     */

    /**
     * Main screen of the event editor.
     */

    public int panelW;
    public int panelH;
    public int px0;
    public int py0;
    public int pw;
    public int ph;
    public int listTop;
    public int listW;
    public boolean searchActive;
    public int searchIndex;

    /**
     * Draws a field whose value is a scope. A concrete country tag is shown as its flag followed by
     * its name; an empty scope, SELF or PLAYER is shown as a plain text label.
     */
    public final void drawScopeField(SpriteBatch batch, String label, int row, int x, int y, int width, int height,
            String scope) {
        String tag;
        // A null scope is treated as SELF, so it takes the text-label branch; other values are
        // trimmed, so " FRA " is drawn as FRA.
        if (scope == null) {
            tag = "SELF";
        } else {
            tag = scope.trim();
        }
        // The checks ignore case, so "self" and "Player" also get a text label, as does an empty
        // or all-blank scope.
        if (!tag.isEmpty() && !"SELF".equalsIgnoreCase(tag) && !"PLAYER".equalsIgnoreCase(tag)) {
            // The field is drawn with an empty value so that the icon and name drawn next are its
            // only visible content.
            widgets.drawField(row, x, y, width, height, batch, label, "", false);
            int minIcon = Theme.scale(10);
            int iconH = Sizing.fit(14, height, Theme.scale(18), minIcon);
            // The icon keeps a 3:2 ratio; for example, iconH 14 gives iconW 21.
            int iconW = iconH * 3 / 2;
            int iconX = Theme.scale(7) + x;
            drawScopeIcon(iconX, Align.center(height, iconH, 2, y), iconW, iconH, batch, tag);
            // The font scale is reset to 1 before the name is fitted and drawn.
            Theme.font.getData().setScale(1.0F, 1.0F);
            int textX = Theme.scale(7) + (iconX + iconW);
            String name = scopeName(tag);
            // The space left runs from textX to the right edge, minus the same 7-unit padding used
            // on the left.
            String shown = WidgetPanel.ellipsize(x + width - Theme.scale(7) - textX, name);
            Theme.drawText(textX, Theme.textY(Theme.font, y, height), Theme.textColor, batch, shown);
            // Returning here keeps the plain-label branch from drawing over the icon and name.
            return;
        }
        String text = EventSummary.scopeText(effectContext, tag);
        widgets.drawField(row, x, y, width, height, batch, label, text, false);
    }

    public final void duplicateEvent() {
        Event selectedEvent = getSelectedEvent();
        // When no event is selected, only a message is shown and the document is not changed.
        if (selectedEvent == null) { showMessage(LanguageManager.translate("eved_no_events")); return; }

        Event clone = selectedEvent.copy();
        // The id is requested from freeId with the base "<id>_copy", so copying "war" asks for
        // "war_copy".
        clone.id = document.freeId(selectedEvent.id + "_copy");
        document.events.add(selectedIndex + 1, clone);
        // The new event sits right after the original, so this increment moves the selection onto
        // the copy.
        selectedIndex++;
        // Cursor and scroll are reset before filterEvents and scrollToEvent so the view is rebuilt
        // around the new selection.
        cursor = 0;
        scrollY = 0.0F;
        markModified();
        filterEvents();
        scrollToEvent(selectedIndex);
        showMessage(LanguageManager.format("eved_duplicated", clone.id));
    }

    @Override
    public final void hide() {
        VariableRegistry.previewStore = null;
    }

    /** Opens the picker that fits the effect's argument kind, then continues editing the effect. */
    public final void pickArgument(Effect effect) {
        EffectType.Definition effectType = EffectType.find(effect.type);
        // With no definition or a NONE_ARG kind, the method returns without calling editEffect,
        // unlike the final fallback.
        if (effectType == null || effectType.category == EffectType.CategoryKind.NONE_ARG) return;

        if (effectType.category == EffectType.CategoryKind.COUNTRY) {
            // The country picker only stores the value and does not continue to editEffect.
            openScopePicker(LanguageManager.translate("eved_pick_country"), false, new SelectionListener() { @Override public void onSelected(String value) { effect.textArg = value; markModified(); } });
            return;
        }
        if (effectType.category == EffectType.CategoryKind.GOVERNMENT) {
            ArrayList choices = new ArrayList();
            for (String name : VariableRegistry.governmentNames()) {
                choices.add(new Choice(name, EffectType.governmentName(name), name));
            }
            openList(LanguageManager.translate("eved_pick_value"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                effect.textArg = value; markModified();
                // For set_government, picking the value ends the edit; other effects of this kind
                // go on to the value editor.
                if (!"set_government".equals(effect.type)) editEffect(effect);
            } });
            return;
        }
        if (effectType.category == EffectType.CategoryKind.EVENT) {
            ArrayList choices = new ArrayList();
            Event owningEvent = getSelectedEvent();
            for (int i = 0; i < document.events.size(); i++) {
                Event candidate = document.events.get(i);
                // The selected event is skipped by identity, so an effect cannot target its own
                // event.
                if (candidate != owningEvent) {
                    choices.add(new Choice(candidate.id, candidate.listLabel(), candidate.id + "  \u00b7  " + candidate.trigger.scopeLabel()));
                }
            }
            // This happens, for example, when the document holds only the selected event.
            if (choices.isEmpty()) { showMessage(LanguageManager.translate("eved_tree_no_targets")); return; }
            openList(LanguageManager.translate("eved_pick_event"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                effect.textArg = value; markModified();
                // The delay dialog starts from the current value cut to a whole number (2.7 gives
                // "2"), and EventDelayListener receives the entry.
                buttonBar.open(LanguageManager.translate("eved_eff_event_delay"), String.valueOf((long) effect.value),
                            "0", new EventDelayListener(EventEditor.this, effect));
            } });
            return;
        }
        if (effectType.category == EffectType.CategoryKind.RESOURCE) {
            ArrayList choices = new ArrayList();
            for (String name : EffectType.RESOURCES) {
                choices.add(new Choice(name, EffectType.describeResource(name), name));
            }
            openList(LanguageManager.translate("eved_pick_value"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                // Resource effects always go on to the value editor after a resource is chosen.
                effect.textArg = value; markModified(); editEffect(effect);
            } });
            return;
        }
        // Any other argument kind is handled by the generic value editor.
        editEffect(effect);
    }

    /**
     * Полноэкранный редактор сетки событий.
     */
    public int inspectorWidth;
    public int inspectorScroll;
    public int menuScroll;
    public int gesture;
    public int lastTouchX;
    public int lastTouchY;
    public int touchPointer;
    public int hoverNode;
    public int linkSource;
    // ===== модель и окружение =====
    public EventGraph events = new EventGraph();
    /**
     * Treated as a node id; fitMapToView only centres on it when it is zero or more.
     */
    public int selectedNode;

    // ===== состояние редактора =====
    public final TimelineView timeline;
    /**
     * Raised by markModified together with dirty and issuesDirty.
     */
    public boolean layoutDirty;
    /**
     * Index of the option shown expanded, or -1 when none is open.
     */
    public int expandedOption;
    public boolean expandAll;
    public String searchQuery;
    public float uiScale;
    public final GameContext game;

    /**
     * Wraps the LocalizedText being edited, so the text listener can write the dialog's result
     * back into that same object.
     */
    public static final class EventHolder {
        public final LocalizedText eventRef;

        public EventHolder(LocalizedText eventRef) {this.eventRef = eventRef;}
    }

    /**
     * Turns a reference into a readable label: a null or blank ref gives "?", an id with no
     * matching event gives "[!] " plus the id, and a non-negative option index adds a separator
     * and the option number shown 1-based, so index 0 appears as 1.
     */
    public final String describeRef(String ref) {
        if (ref == null || ref.trim().isEmpty()) return "?";
        String id = VariableRegistry.namePart(ref);
        String label = "?";
        if (id != null && !id.trim().isEmpty()) {
            Event ev = document.byId(id.trim());
            label = ev == null ? "[!] ".concat(id) : ev.listLabel();
        }
        int opt = VariableRegistry.numberPart(ref);
        if (opt < 0) return label;
        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(label, " \u00b7 ");
        return TextFormat.appendFormatted("eved_opt_n", new Object[]{String.valueOf(opt + 1)}, builder);
    }

    /**
     * Runs validation, keeps the issues whose eventId equals the argument, and joins at most four
     * messages with newlines; six matching issues give four lines followed by an ellipsis line,
     * and none give an empty string.
     */
    public final String previewOptionText(int optionOrder) {
        validateEvents();
        ArrayList<EventValidator.ValidationMessage> own = new ArrayList<EventValidator.ValidationMessage>();
        for (int i = 0; i < issues.size(); i++) {
            if (((EventValidator.ValidationMessage) issues.get(i)).order == optionOrder) own.add((EventValidator.ValidationMessage) issues.get(i));
        }
        if (own.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < own.size() && i < 4; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(own.get(i).text);
        }
        if (own.size() > 4) sb.append("\n\u2026");
        return sb.toString();
    }

    /**
     * Fits the whole layout into the view, using dragX and dragY as the view's width and height
     * and nodeCount and firstId as the layout's extent in cells.
     */
    public final void fitMapToView() {
        TimelineView view = this.timeline;
        EventGraph layout = view.graph;
        if (layout != null && view.dragX > 0 && view.dragY > 0 && layout.nodeCount > 0 && layout.firstId > 0) {
            float pad = Theme.dpf(36.0F);
            float cellPixels = Theme.dpf(1.0F);
            float viewWidth = view.dragX;
            float margin = pad * 2.0F;
            EventGraph fitted = view.graph;
            // Worked case with dpf returning its input: view 1000x600, layout 800x400, margins 72,
            // so the ratios are 928/800=1.16 and 528/400=1.32, and the smaller one, 1.16, is
            // chosen so both axes fit.
            float fit = Math.min((viewWidth - margin) / (fitted.nodeCount * cellPixels), (view.dragY - margin) / (fitted.firstId * cellPixels));
            if (!(fit < 0.6F)) {
                // The zoom is kept within 0.35 to 1.35 even when the fitted value is larger.
                view.zoom = Math.max(0.35F, Math.min(1.35F, fit));
                float scale = Math.max(0.01F, view.getScale());
                EventGraph current = view.graph;
                // Places the layout's centre at the view's centre, with half the view size turned
                // into layout units by dividing by the scale.
                view.offsetX = current.nodeCount / 2.0F - view.dragX / 2.0F / scale;
                view.offsetY = current.firstId / 2.0F - view.dragY / 2.0F / scale;
                view.clampOffset();
                return;
            }
        }
        // Too small to fit: default zoom, optionally centred on the selected node
        view.zoom = 0.9F;
        // Starts both offsets at minus 20 dp in layout units; the scale is kept at least 0.01 so
        // the division cannot blow up.
        view.offsetY = view.offsetX = -Theme.dp(20) / Math.max(0.01F, view.getScale());
        int selectedId = selectedNode = selectedIndex;
        if (selectedId >= 0) {
            EventGraph current = view.graph;
            if (current != null && view.dragX > 0) {
                EventGraph.EventNode node = current.findNode(selectedId);
                if (node != null) {
                    float scale = Math.max(0.01F, view.getScale());
                    view.offsetX = node.index + 105.0F - view.dragX / 2.0F / scale;
                    view.offsetY = node.rank + 34.0F - view.dragY / 2.0F / scale;
                    view.clampOffset();
                }
            }
        }
    }

    /**
     * Exits straight away when nothing is unsaved; otherwise leaving is handed to
     * ExitConfirmAction and only happens if the user confirms.
     */
    public final void confirmExit() {
        if (dirty) {
            String title = LanguageManager.get("eved_confirm_exit_title");
            String message = LanguageManager.get("eved_confirm_exit");
            ButtonClickListener action = new ButtonClickListener(this);
            confirmDialog.showYesNo(title, message, action);
            return;
        }
        game.goBack();
    }

    @Override
    public final void resize(int width, int height) {
        // The new size is stored in Theme before the projection and layout are recomputed.
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        updateProjection();
        computeLayout();
    }

    /**
     * Returns true when the action is handled, including when an index is out of range and nothing
     * changes, and false for an action it does not know.
     */
    public final boolean handleOptionAction(int index, Event event, String action) {
        if ("opt_head".equals(action)) {
            // Clicking the open header collapses it, and clicking any other header opens that one
            // instead.
            cursor = cursor == index ? -1 : index;
            return true;
        }
        if ("opt_expand_all".equals(action)) {
            canScroll ^= true;
            return true;
        }
        if ("opt_add".equals(action)) {
            EventOption option = new EventOption();
            option.text.set(language, LanguageManager.get("eved_opt_default_text"));
            event.options.add(option);
            // The new option is appended at the end and shown expanded.
            cursor = event.options.size() - 1;
            markModified();
            return true;
        }
        if ("opt_del".equals(action)) {
            // An event keeps at least one option; trying to delete the last one only shows a
            // message.
            if (event.options.size() > 1 && index >= 0 && index < event.options.size()) {
                event.options.remove(index);
                // Keeps the expanded index in range: with three options, the third expanded and
                // the third deleted, two remain and the expanded index moves from 2 to 1.
                if (cursor >= event.options.size()) {
                    cursor = event.options.size() - 1;
                }
                markModified();
            } else {
                showMessage(LanguageManager.get("eved_opt_last"));
            }
            return true;
        }
        if ("opt_up".equals(action)) {
            // Moves the option one place up by removing it and inserting it at index - 1, and the
            // expanded marker follows the moved option.
            if (index > 0 && index < event.options.size()) {
                EventOption option = event.options.remove(index);
                ArrayList<EventOption> options = event.options;
                int target = index - 1;
                options.add(target, option);
                if (cursor == index) {
                    cursor = target;
                }
                markModified();
            }
            return true;
        }
        if ("opt_down".equals(action)) {
            // The upper bound stops the last option from moving down past the end of the list.
            if (index >= 0 && index < event.options.size() - 1) {
                EventOption option = event.options.remove(index);
                ArrayList<EventOption> options = event.options;
                int target = index + 1;
                options.add(target, option);
                if (cursor == index) {
                    cursor = target;
                }
                markModified();
            }
            return true;
        }
        // Text and tooltip editing skip this branch and are handled at the end of the method.
        if (!"opt_text".equals(action) && !"opt_tooltip".equals(action)) {
            if ("opt_weight".equals(action)) {
                if (index >= 0 && index < event.options.size()) {
                    EventOption option = event.options.get(index);
                    String title = LanguageManager.get("eved_opt_weight");
                    String value = formatNumber(option.aiWeight);
                    WeightFieldListener listener = new WeightFieldListener(this, option);
                    // The dialog opens with the current weight, and OptionWeightListener receives
                    // the entered value for this option.
                    numberDialog.show(title, value, "1", listener);
                }
                return true;
            }
            if ("eff_add".equals(action)) {
                if (index >= 0 && index < event.options.size()) {
                    // A new effect is always add_gold with an amount of 10000.
                    event.options.get(index).effects.add(new Effect("add_gold", 10000.0F));
                    markModified();
                }
                return true;
            }
            if (!action.startsWith("eff_")) {
                return false;
            }
            // Effect actions encode the option index as index / 1000 and the effect index as index % 1000
            int optionIndex = index / 1000;
            // For example, index 2003 decodes to option 2 and effect 3, so only effect indices up
            // to 999 can be reached this way.
            int effectIndex = index % 1000;
            if (optionIndex >= 0 && optionIndex < event.options.size()) {
                EventOption option = event.options.get(optionIndex);
                if (effectIndex >= 0 && effectIndex < option.effects.size()) {
                    Effect effect = option.effects.get(effectIndex);
                    if ("eff_del".equals(action)) {
                        option.effects.remove(effectIndex);
                        markModified();
                        return true;
                    }
                    if ("eff_type".equals(action)) {
                        // Choices follow the registry's insertion order, and each uses the effect
                        // id as both key and hint.
                        ArrayList list = new ArrayList<>();
                        LinkedHashMap<String, EffectType.Definition> registry = EffectType.registry;
                        Collection<EffectType.Definition> collection = EffectType.registry.values();
                        for (EffectType.Definition def : new ArrayList<>(collection)) {
                            String id = def.id;
                            String label = def.label();
                            String hint = def.id;
                            list.add(new Choice(id, label, hint));
                        }
                        showPicker(LanguageManager.get("eved_pick_effect"), list, new TypeSelectListener(this, effect));
                        return true;
                    }
                    if ("eff_arg".equals(action)) {
                        editEffectArgument(effect);
                        return true;
                    }
                    if ("eff_target".equals(action)) {
                        showCountryPicker(LanguageManager.get("eved_pick_country"), true, new TargetListener(this, effect));
                        return true;
                    }
                    return false;
                }
            }
            // An out-of-range option or effect index is treated as handled, whatever the eff_
            // action is.
            return true;
        }
        if (index >= 0 && index < event.options.size()) {
            EventOption option = event.options.get(index);
            // Both actions share one path: they pick either the option's text or its tooltip and
            // edit it in the current editor language, which is also shown in the dialog title.
            boolean isText = "opt_text".equals(action);
            String lang = language;
            LocalizedText text;
            if (isText) {
                text = option.text;
            } else {
                text = option.tooltip;
            }
            EventHolder holder = new EventHolder(text);
            String title = new StringBuilder()
                    .append(LanguageManager.get(isText ? "eved_opt_text" : "eved_opt_tooltip")).append(" [")
                    .append(lang).append("]").toString();
            // The dialog is filled with the raw stored text for that language.
            String raw = text.getRaw(lang);
            PreferenceStringListener listener = new PreferenceStringListener(this, holder, lang);
            textDialog.show(title, raw, 300, listener);
        }
        return true;
    }

    /**
     * The single place that records an edit, so every change to the model should go through here
     * to keep the three flags and the revision in step.
     */
    public final void markModified() {
        dirty = true;
        layoutDirty = true;
        issuesDirty = true;
        revision++;
    }

    /**
     * Holds the editor's shared state: layout metrics, list and graph view state, the loaded
     * EventStore, validation results, the check-state variables and the reusable dialog instances that
     * handleAction opens.
     */
    public int menuY2;
    public int undoScrollX;

    /** One line in the list dialog; the color is optional. */
    public static final class Choice {
        public Color color;
        public String note;

        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
        public String tag;

        /**
         * hintColor and preview are not set by the constructor and stay null until assigned.
         */
        public Color hintColor;
        public String preview;
        public final String key, label, hint;
    }

    /**
     * Dispatches one press by buttonId; x is usually a row, tab or index and y an extra index. The
     * order of the checks matters: prefix branches such as "tree_", "cond_" and "trg_" follow the
     * exact ids that share their prefix, and every id after the selected-event lookup is silently
     * ignored when no event is selected.
     */
    public final void handleAction(int x, int y, String buttonId) {
        // The click sound plays for every press, including ids that end up doing nothing.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);

        if ("ov_cancel".equals(buttonId)) {
            reset();
            return;
        }
        // With nothing ticked, confirming leaves the list open and does nothing.
        if ("ov_confirm".equals(buttonId)) {
            if (expandedIds.isEmpty()) return;
            ActivityBridge dialogTarget = pendingDialog;
            // The target and a copy of the ticked keys are held in locals before reset(), and only
            // these locals are used afterwards.
            HashSet picked = new HashSet(expandedIds);
            reset();
            if (dialogTarget != null) {
                EventEditor target = (EventEditor) dialogTarget.target;
                int imported = target.document.importFrom(target.importSource, target.importedEvents, picked, target.layoutConfig.directory);
                // Only a successful import marks the document changed and selects the last event
                // in the list; the result message is shown even when zero events came in.
                if (imported > 0) {
                    target.markModified();
                    target.selectedIndex = target.document.events.size() - 1;
                }
                target.showMessage(LanguageManager.format("eved_import_done", String.valueOf(imported)));
                target.importSource = null;
                target.importedEvents = null;
            }
            return;
        }
        if ("ov_item".equals(buttonId)) {
            // x is the tapped row; out-of-range rows and rows with a null key are ignored.
            if (x < 0 || x >= pendingActions.size()) return;
            Choice entry = pendingActions.get(x);
            if (entry.key == null) return;
            if (multiSelect) {
                // remove returns false when the key was not ticked, so the same tap either unticks
                // or ticks it.
                if (!expandedIds.remove(entry.key)) {
                    expandedIds.add(entry.key);
                }
                // Multi-select keeps the list open.
                return;
            }
            // The listener is read before reset() so it can still be called after the dialog
            // closes.
            SelectionListener selectionCallback = callback;
            reset();
            if (selectionCallback != null) selectionCallback.onSelected(entry.key);
            return;
        }
        if ("tree".equals(buttonId)) {
            // "tree" acts as a toggle: it clears the flag when set and otherwise calls
            // openTreeView.
            if (dirty2) {
                dirty2 = false;
            } else {
                openTreeView();
            }
            return;
        }
        if ("view".equals(buttonId)) {
            // x == 1 calls openTreeView only while the flag is clear; x == 0 clears it; other
            // values do nothing.
            if (x == 1 && !dirty2) {
                openTreeView();
            } else if (x == 0) {
                dirty2 = false;
            }
            return;
        }
        if (buttonId.startsWith("tree_")) {
            if ("tree_back".equals(buttonId)) {
                dirty2 = false;
                return;
            }
            if ("tree_filter".equals(buttonId)) {
                ArrayList choices = new ArrayList();
                // The empty key stands for "all countries" and is the first row of the filter
                // list.
                choices.add(new Choice("", LanguageManager.translate("eved_tree_all_countries"), null));
                // Tags mentioned by any event come first, then the rest of the scenario's countries.
                EventStore source = document;
                // Tags are gathered from trigger country and exclude lists, event conditions,
                // option visibility conditions and effect targets across the whole document; found
                // and mentioned are shared by every call so the result covers all events.
                ArrayList mentioned = new ArrayList();
                if (source != null && source.events != null) {
                    HashSet found = new HashSet();
                    for (int i = 0; i < source.events.size(); i++) {
                        Event candidate = source.events.get(i);
                        if (candidate == null) continue;
                        EventTrigger eventTrigger = candidate.trigger;
                        if (eventTrigger != null) {
                            List countryTags = eventTrigger.countryTags;
                            if (countryTags != null) {
                                for (int t = 0; t < countryTags.size(); t++) {
                                    EventGraph.addTarget((String) countryTags.get(t), found, mentioned);
                                }
                            }
                            List excludeTags = candidate.trigger.excludeTags;
                            if (excludeTags != null) {
                                for (int t = 0; t < excludeTags.size(); t++) {
                                    EventGraph.addTarget((String) excludeTags.get(t), found, mentioned);
                                }
                            }
                        }
                        EventGraph.collectTargets(candidate.conditions, found, mentioned);
                        if (candidate.options != null) {
                            for (int o = 0; o < candidate.options.size(); o++) {
                                EventOption option = candidate.options.get(o);
                                if (option == null) continue;
                                EventGraph.collectTargets(option.visibleIf, found, mentioned);
                                if (option.effects != null) {
                                    for (int k = 0; k < option.effects.size(); k++) {
                                        Effect effect = option.effects.get(k);
                                        if (effect == null) continue;
                                        EventGraph.addTarget(effect.target, found, mentioned);
                                        EffectType.Definition definition = EffectType.find(effect.type);
                                        // An effect's textArg counts as a country tag only when
                                        // its type's definition takes a COUNTRY argument.
                                        if (definition != null && definition.category == EffectType.CategoryKind.COUNTRY) {
                                            EventGraph.addTarget(effect.textArg, found, mentioned);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Collections.sort(mentioned);
                }
                // seen keeps the scenario section from repeating countries already listed under
                // the mentioned heading.
                HashSet seen = new HashSet();
                if (!mentioned.isEmpty()) {
                    choices.add(new Choice(null, LanguageManager.translate("eved_tree_mentioned"), null));
                    for (int i = 0; i < mentioned.size(); i++) {
                        String code = (String) mentioned.get(i);
                        seen.add(code);
                        // The hint shows the code upper-cased with Locale.ROOT, so the result does
                        // not depend on the device locale.
                        choices.add(new Choice(code, resolveAlias(code), code.toUpperCase(Locale.ROOT)));
                    }
                }
                // The "all scenario" heading is added lazily, so it appears only if at least one
                // scenario country was not mentioned.
                boolean headered = false;
                for (int i = 0; i < scenarios.size(); i++) {
                    CountryEntry entry = (CountryEntry) scenarios.get(i);
                    if (seen.contains(entry.code)) continue;
                    if (!headered) {
                        choices.add(new Choice(null, LanguageManager.translate("eved_tree_all_scenario"), null));
                        headered = true;
                    }
                    choices.add(createCountryDisplay(entry));
                }
                openList(LanguageManager.translate("eved_tree_country"), choices, new EventSearchListener(this));
                return;
            }
            if ("tree_orphans".equals(buttonId)) {
                orphansOnly = !orphansOnly;
                // The graph is rebuilt right away so the orphan filter takes effect at once.
                rebuildGraph(true);
                return;
            }
            if ("tree_zoom_in".equals(buttonId)) {
                // Zooms around the point dropRow/2 past dragIndex2 and menuY/2 past dragRow; the
                // sign of the middle argument picks the direction, -1 here and +1 for zoom out.
                bounds.zoomAt(dragIndex2 + dropRow / 2, -1.0F, dragRow + menuY / 2);
                return;
            }
            if ("tree_zoom_out".equals(buttonId)) {
                bounds.zoomAt(dragIndex2 + dropRow / 2, 1.0F, dragRow + menuY / 2);
                return;
            }
            if ("tree_reset".equals(buttonId)) {
                fitMapToView();
                return;
            }
            if ("tree_node".equals(buttonId)) {
                // First tap selects, a second tap on the same node opens it.
                if (selectedIndex == x) {
                    dirty2 = false;
                    activeTab = 0;
                    scrollY = 0;
                    scrollToEvent(x);
                } else {
                    selectedIndex = x;
                }
                return;
            }
            // A pip opens the event straight on tab 3 with cursor set from y; a negative y becomes
            // 0.
            if ("tree_pip".equals(buttonId)) {
                selectedIndex = x;
                dirty2 = false;
                activeTab = 3;
                cursor = y >= 0 ? y : 0;
                scrollY = 0;
                scrollToEvent(x);
                return;
            }
        }
        if ("back".equals(buttonId)) {
            confirmExit();
            return;
        }
        if ("save".equals(buttonId)) {
            // dirty is cleared and the message shown only when save reports success; on failure
            // the document stays marked changed.
            if (document.save(layoutConfig.directory)) {
                dirty = false;
                showMessage(LanguageManager.translate("eved_saved"));
            }
            return;
        }
        if ("preview".equals(buttonId)) {
            Event event = getSelectedEvent();
            if (event != null) previewRenderer.show(event, null, layoutConfig.directory, document.layoutFor(event), new PreviewCallback());
            return;
        }
        if ("undo".equals(buttonId)) {
            undo();
            return;
        }
        if ("redo".equals(buttonId)) {
            redo();
            return;
        }
        // All three ids validate the whole document again; "row_issues" first selects the row's
        // event when x is in range.
        if ("problems".equals(buttonId) || "event_issues".equals(buttonId) || "row_issues".equals(buttonId)) {
            if ("row_issues".equals(buttonId) && x >= 0 && x < document.events.size()) {
                selectedIndex = x;
            }
            validateEvents();
            if (issues.isEmpty()) {
                showMessage(LanguageManager.translate("eved_problems_clean"));
            } else {
                ArrayList choices = new ArrayList();
                for (int i = 0; i < issues.size(); i++) {
                    EventValidator.ValidationMessage message = (EventValidator.ValidationMessage) issues.get(i);
                    String owner;
                    // A message whose order is not a valid event index belongs to the document as
                    // a whole. Its key is still String.valueOf(order), for example "-1", for
                    // IssueJumpListener to read.
                    if (message.order >= 0 && message.order < document.events.size()) {
                        owner = document.events.get(message.order).listLabel();
                    } else {
                        owner = LanguageManager.translate("eved_problems_document");
                    }
                    Choice choice = new Choice(String.valueOf(message.order), message.text, owner);
                    // Level 0 gets the error color; any other level gets the warning color.
                    choice.color = message.level == 0 ? UiDraw.ERROR_COLOR : UiDraw.WARNING_COLOR;
                    choices.add(choice);
                }
                String title = LanguageManager.format("eved_problems_title", String.valueOf(errorCount), String.valueOf(warningCount));
                openList(title, choices, new EventIndexListener(this));
            }
            return;
        }
        if ("new".equals(buttonId)) {
            addEvent();
            return;
        }
        if ("duplicate".equals(buttonId)) {
            duplicateEvent();
            return;
        }
        if ("import".equals(buttonId)) {
            // Other scenarios that have events of their own.
            ArrayList choices = new ArrayList();
            ArrayList sources = new ArrayList();
            // Only other scenarios (by folder name) that already have an event store are offered.
            // Each row's key is its index in sources as a string: the third scenario kept gets
            // "2", and ImportSourceListener is handed the same list.
            for (ScenarioData scenario : ScenarioData.loadScenarios(true)) {
                if (scenario.folderName.equals(layoutConfig.folderName) || !EventStore.exists(scenario.directory)) continue;
                sources.add(scenario);
                choices.add(new Choice(String.valueOf(sources.size() - 1), scenario.title, scenario.folderName));
            }
            if (choices.isEmpty()) {
                showMessage(LanguageManager.translate("eved_import_none"));
            } else {
                openList(LanguageManager.translate("eved_pick_scenario"), choices, new ImportSourceListener(this, sources));
            }
            return;
        }
        if ("list_search".equals(buttonId)) {
            buttonBar.open(LanguageManager.translate("eved_search"), searchText, "", new NameInputListener(this));
            return;
        }
        if ("list_search_clear".equals(buttonId)) {
            searchText = "";
            // Changing or clearing the search or filter resets listScroll so the shortened list is
            // not left scrolled past its end.
            listScroll = 0;
            return;
        }
        if ("list_filter".equals(buttonId)) {
            // Only filter modes 0 to 3 are accepted; anything else falls back to 0, so x = 7 gives
            // mode 0.
            filterMode = x < 0 || x >= 4 ? 0 : x;
            listScroll = 0;
            return;
        }
        if ("tab".equals(buttonId)) {
            activeTab = x;
            scrollY = 0;
            return;
        }
        if ("row".equals(buttonId)) {
            // Picking a row also resets cursor and detail scroll, so no position from the previous
            // event carries over.
            selectedIndex = x;
            cursor = 0;
            scrollY = 0;
            return;
        }
        if ("summary".equals(buttonId)) {
            activeTab = 1;
            scrollY = 0;
            return;
        }
        if ("delete".equals(buttonId)) {
            confirmDeleteEvent(x);
            return;
        }
        if ("toggle_enabled".equals(buttonId)) {
            // x is the list index of the event, so any row can be toggled without selecting it
            // first.
            if (x >= 0 && x < document.events.size()) {
                document.events.get(x).enabled = !document.events.get(x).enabled;
                markModified();
            }
            return;
        }
        if ("toggle_enabled_detail".equals(buttonId)) {
            Event selected = getSelectedEvent();
            if (selected != null) {
                selected.enabled = !selected.enabled;
                markModified();
            }
            return;
        }
        if ("lang".equals(buttonId)) {
            // x indexes GameSettings.languageCodes; this only changes the language being edited
            // and marks nothing modified.
            if (x >= 0 && x < 13) language = GameSettings.languageCodes[x];
            return;
        }

        // Every id handled below needs a selected event; with none, the press is ignored.
        Event event = getSelectedEvent();
        if (event == null) return;

        if ("edit_id".equals(buttonId)) {
            buttonBar.open(LanguageManager.translate("eved_id"), event.id, "event_id", new EventIdRenameCallback(this, event));
            return;
        }
        if ("translate_file".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            // The export row's label takes counts[1] from the translation counts for the current
            // language.
            int[] counts = EventTranslations.countTranslated(document, language);
            String export = LanguageManager.format("eved_tr_export", String.valueOf(counts[1]));
            choices.add(new Choice("export", export, ScenarioFileResolver.resolveLocalizedHandle(layoutConfig.directory, "events_translations.json").path()));
            // The import row is offered only when the localized translations file exists;
            // otherwise a null-key note row takes its place.
            if (ScenarioFileResolver.resolveLocalizedFile(layoutConfig.directory, "events_translations.json").exists()) {
                choices.add(new Choice("import", LanguageManager.translate("eved_tr_import"), LanguageManager.translate("eved_tr_import_hint")));
            } else {
                choices.add(new Choice(null, LanguageManager.translate("eved_tr_no_file"), null));
            }
            openList(LanguageManager.translate("eved_tr_file"), choices, new TranslationFileListener(this));
            return;
        }
        if ("edit_title".equals(buttonId)) {
            // The language is read once and passed to the callback, so the text is stored under
            // the language shown in the dialog title even if the language changes later.
            String active = language;
            labelRenderer.show(LanguageManager.translate("eved_title_field") + " [" + active + "]",
                    event.title.getRaw(active), 300, new TitleSetterCallback(this, event, active));
            return;
        }
        if ("edit_desc".equals(buttonId)) {
            String active = language;
            labelRenderer.show(LanguageManager.translate("eved_desc_field") + " [" + active + "]",
                    event.description.getRaw(active), 4000, new DescriptionSetterCallback(this, event, active));
            return;
        }
        if ("edit_comment".equals(buttonId)) {
            labelRenderer.show(LanguageManager.translate("eved_comment"), event.comment, 1000, new CommentSetterCallback(this, event));
            return;
        }
        if ("pick_image".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            choices.add(new Choice("", LanguageManager.translate("eved_image_none"), null));
            for (String archive : EventStore.listScenarioImages(layoutConfig.directory)) {
                // The label drops everything up to the first '/': "images/a.png" shows as "a.png".
                // A path with no '/' gives indexOf -1, so the whole path is shown.
                choices.add(new Choice(archive, archive.substring(archive.indexOf('/') + 1), archive));
            }
            openList(LanguageManager.translate("eved_pick_image"), choices, new TextInputCallback(this, event, x));
            return;
        }
        if ("import_image".equals(buttonId)) {
            appContext.fileChooser.pickImage(new FileImportCallback(this, event, x));
            return;
        }
        if ("clear_image".equals(buttonId)) {
            setEventImage(x, event, "");
            return;
        }
        if ("pick_layout".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            choices.add(new Choice("", LanguageManager.translate("eved_layout_builtin"), LanguageManager.translate("eved_layout_builtin_hint")));
            for (int i = 0; i < document.layouts.size(); i++) {
                EventLayout layout = document.layouts.get(i);
                choices.add(new Choice(layout.id, layout.name, layout.id + "  ·  " + layout.elements.size()));
            }
            // "__new__" is a sentinel key for LayoutIdCallback, and "" at the top of the list
            // selects the built-in layout.
            choices.add(new Choice("__new__", LanguageManager.translate("eved_layout_new"), null));
            openList(LanguageManager.translate("eved_layout"), choices, new LayoutIdCallback(this, event));
            return;
        }
        if ("edit_layout".equals(buttonId)) {
            EventLayout layout = document.layoutFor(event);
            // With no layout linked, one is created and linked to the event, which marks the
            // document changed before the layout editor opens.
            if (layout == null) {
                layout = createLayoutFor(event);
                event.layoutId = layout.id;
                markModified();
            }
            appContext.switchingScreen = true;
            // The layout editor gets the live document together with the event id, selectedIndex
            // and the current dirty flag.
            appContext.openScreen(new LayoutEditorScreen(appContext, layoutConfig, document, layout.id, event.id, selectedIndex, dirty));
            return;
        }
        if ("pick_accent".equals(buttonId)) {
            String title = LanguageManager.translate("eved_accent");
            // An unset or empty accent starts the picker at a fixed default color.
            String current = event.accentColor != null && !event.accentColor.isEmpty() ? event.accentColor : "#8C6B38";
            colorPicker.open(title, current, new AccentColorCallback(this, event));
            return;
        }
        if ("check_reset".equals(buttonId)) {
            // All three maps are emptied before loadDefaults, so only default values remain
            // afterwards.
            checkState.floats.clear();
            checkState.strings.clear();
            checkState.toggles.clear();
            checkState.loadDefaults();
            showMessage(LanguageManager.translate("eved_check_reset_done"));
            return;
        }
        if ("check_satisfy".equals(buttonId)) {
            // Top-level conditions follow the event's all/any mode, while option visibility
            // conditions are always applied with true.
            applyConditions(event.conditions, event.conditionsAll);
            for (int i = 0; i < event.options.size(); i++) {
                applyConditions(event.options.get(i).visibleIf, true);
            }
            ArrayList fired = collectFiredEvents(event);
            for (int i = 0; i < fired.size(); i++) {
                String id = (String) fired.get(i);
                // Fired ids are only switched on, never off, so pressing satisfy twice leaves them
                // set.
                if (!checkState.isToggled(id)) checkState.toggle(id);
            }
            showMessage(LanguageManager.translate("eved_check_satisfied"));
            return;
        }
        if ("check_fired".equals(buttonId)) {
            ArrayList fired = collectFiredEvents(event);
            // x indexes the list that collectFiredEvents returns at the moment of the press, so it
            // must match the order shown on screen.
            if (x >= 0 && x < fired.size()) {
                checkState.toggle((String) fired.get(x));
            }
            return;
        }
        if ("check_var".equals(buttonId)) {
            ArrayList referenced = collectReferencedVars(event);
            if (x < 0 || x >= referenced.size()) return;
            final String varName = (String) referenced.get(x);
            final VariableRegistry.VariableDef varDef = VariableRegistry.find(varName);
            if (varDef == null) return;
            // Text variables open a value list: government names, regime names, or by default the
            // scenario's countries.
            if (varDef.isText()) {
                ArrayList choices = new ArrayList();
                if ("government".equals(varName)) {
                    ArrayList names = VariableRegistry.governmentNames();
                    for (int i = 0; i < names.size(); i++) {
                        String name = (String) names.get(i);
                        choices.add(new Choice(name, EffectType.governmentName(name), name));
                    }
                } else if ("regime".equals(varName)) {
                    for (String name : VariableRegistry.regimeNames()) choices.add(new Choice(name, name, null));
                } else {
                    for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
                }
                openList(varDef.displayName(), choices, new MapValueSetter(this, varName));
                return;
            }
            // Booleans toggle instead of asking for a number.
            if (varDef.kind == VariableRegistry.VariableKind.BOOL) {
                // A value of 0.5 or more counts as on and becomes 0, anything below becomes 1: 0.7
                // gives 0.0 and 0.2 gives 1.0.
                float next = checkState.getFloat(varName) >= 0.5f ? 0.0f : 1.0f;
                checkState.floats.put(varName, next);
                return;
            }
            float current = checkState.getFloat(varName);
            // FRACTION values are shown as percentages, so a stored 0.25 opens as 25.
            if (varDef.kind == VariableRegistry.VariableKind.FRACTION) current *= 100f;
            buttonBar.open(varDef.displayName(), formatNumber(current), "0", new FractionValueListener(this, varName, varDef));
            return;
        }
        if ("cond_mode".equals(buttonId)) {
            event.conditionsAll = x == 1;
            markModified();
            return;
        }
        if ("cond_add".equals(buttonId)) {
            // A new condition always starts as gold gte 10000; the user then edits variable,
            // operator and value.
            event.conditions.add(new Condition("gold", "gte", 10000.0F));
            markModified();
            return;
        }
        if ("ocond_add".equals(buttonId)) {
            if (x >= 0 && x < event.options.size()) {
                event.options.get(x).visibleIf.add(new Condition("gold", "gte", 10000.0F));
                markModified();
            }
            return;
        }
        // Reached only by ids not matched above, so "cond_add" and "ocond_add" never fall into
        // this branch.
        if (buttonId.startsWith("cond_") || buttonId.startsWith("ocond_")) {
            // Option conditions pack the option index into the thousands.
            List table = null;
            if (buttonId.startsWith("ocond")) {
                // For option conditions x = 1000 × option + row, so x = 2003 means option 2, row
                // 3.
                int option = x / 1000;
                if (option >= 0 && option < event.options.size()) {
                    table = event.options.get(option).visibleIf;
                }
            } else {
                table = event.conditions;
            }
            if (table == null) return;
            // The row is x mod 1000 for both kinds, so a plain "cond_" x of 1000 or more wraps
            // around. A negative remainder is moved back up by 1000.
            int row = x % 1000;
            if (row < 0) row += 1000;
            if (row < 0 || row >= table.size()) return;
            final Condition condition = (Condition) table.get(row);
            // The suffix chooses the action: _del, _var, _op, _value or _scope.
            if (buttonId.endsWith("_del")) {
                table.remove(row);
                markModified();
                return;
            }
            if (buttonId.endsWith("_var")) {
                ArrayList choices = new ArrayList();
                String[] groups = VariableRegistry.categories;
                // The first six categories each get a null-key heading, using the translated label
                // when LanguageManager has that key and the raw category name otherwise. Their
                // variables follow in the iteration order of the definitions map.
                for (int g = 0; g < 6; g++) {
                    String group = groups[g];
                    String label = com.esotericsoftware.kryonet.a_2.l("evt_grp_", group);
                    choices.add(new Choice(null, LanguageManager.hasKey(label) ? LanguageManager.translate(label) : group, null));
                    ArrayList names = new ArrayList();
                    for (Map.Entry entry : VariableRegistry.defs.entrySet()) {
                        if (((VariableRegistry.VariableDef) entry.getValue()).group.equals(group)) {
                            names.add(entry.getValue());
                        }
                    }
                    for (int i = 0; i < names.size(); i++) {
                        VariableRegistry.VariableDef def = (VariableRegistry.VariableDef) names.get(i);
                        choices.add(new Choice(def.name, def.displayName(), def.name));
                    }
                }
                openList(LanguageManager.translate("eved_pick_variable"), choices, new ScriptVariableListener(this, condition));
                return;
            }
            if (buttonId.endsWith("_op")) {
                VariableRegistry.VariableDef varDef = VariableRegistry.find(condition.var);
                // Text variables cycle through TEXT_OPS and all others through NUMERIC_OPS.
                String[] ops = varDef != null && varDef.isText() ? Condition.TEXT_OPS : Condition.NUMERIC_OPS;
                int current = 0;
                for (int i = 0; i < ops.length; i++) {
                    if (ops[i].equals(condition.op)) {
                        current = i;
                        break;
                    }
                }
                // If the current op is not in the list, current stays 0, so the next op is ops[1]
                // rather than ops[0].
                condition.op = ops[(current + 1) % ops.length];
                markModified();
                return;
            }
            if (buttonId.endsWith("_value")) {
                final VariableRegistry.VariableDef varDef = VariableRegistry.find(condition.var);
                // event_fired conditions pick their value through the target-event picker instead
                // of a number or text list.
                if (varDef != null && "event_fired".equals(varDef.name)) {
                    pickTargetEvent(condition);
                    return;
                }
                if (varDef != null && varDef.isText()) {
                    ArrayList choices = new ArrayList();
                    if ("government".equals(varDef.name)) {
                        ArrayList names = VariableRegistry.governmentNames();
                        for (int i = 0; i < names.size(); i++) {
                            String name = (String) names.get(i);
                            choices.add(new Choice(name, EffectType.governmentName(name), name));
                        }
                    } else if ("regime".equals(varDef.name)) {
                        for (String name : VariableRegistry.regimeNames()) choices.add(new Choice(name, name, null));
                    } else {
                        for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
                    }
                    openList(LanguageManager.translate("eved_pick_value"), choices, new TextValueListener(this, condition));
                    return;
                }
                if (varDef != null && varDef.kind == VariableRegistry.VariableKind.BOOL) {
                    // Booleans toggle between 0 and 1.
                    condition.value = condition.value >= 0.5f ? 0.0f : 1.0f;
                    markModified();
                    return;
                }
                float current = condition.value;
                if (varDef != null && varDef.kind == VariableRegistry.VariableKind.FRACTION) current *= 100f;
                // varDef can be null for an unknown variable; the dialog title then falls back to
                // the generic value label and the value is not scaled.
                buttonBar.open(varDef != null ? varDef.displayName() : LanguageManager.translate("eved_pick_value"),
                        formatNumber(current), "0", new FloatInputListener(this, condition, varDef));
                return;
            }
            if (buttonId.endsWith("_scope")) {
                openScopePicker(LanguageManager.translate("eved_pick_country"), true, new ScopeBinding(this, condition));
                return;
            }
        }
        // handleOptionAction returns true when it handled the id, which ends dispatch before the
        // trigger checks.
        if (handleOptionAction(x, event, buttonId)) return;

        EventTrigger trigger = event.trigger;
        if ("trg_scope".equals(buttonId)) {
            // x indexes EventTrigger.SCOPES; out-of-range values change nothing.
            if (x >= 0 && x < EventTrigger.SCOPES.length) {
                trigger.scope = EventTrigger.SCOPES[x];
                markModified();
            }
            return;
        }
        if ("trg_tag_add".equals(buttonId) || "trg_excl_add".equals(buttonId)) {
            // One picker serves both lists; the button id decides whether picks go to countryTags
            // or excludeTags.
            final ArrayList target = "trg_tag_add".equals(buttonId) ? trigger.countryTags : trigger.excludeTags;
            ArrayList choices = new ArrayList();
            for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
            openList(LanguageManager.translate("eved_pick_country"), choices, new UniqueListAdder(this, target));
            return;
        }
        if ("trg_tag".equals(buttonId)) {
            // Tapping an existing tag chip removes it by index.
            if (x >= 0 && x < trigger.countryTags.size()) {
                trigger.countryTags.remove(x);
                markModified();
            }
            return;
        }
        if ("trg_excl".equals(buttonId)) {
            if (x >= 0 && x < trigger.excludeTags.size()) {
                trigger.excludeTags.remove(x);
                markModified();
            }
            return;
        }
        if ("trg_repeatable".equals(buttonId)) {
            trigger.repeatable = !trigger.repeatable;
            markModified();
            return;
        }
        if ("trg_global_once".equals(buttonId)) {
            trigger.globalOnce = !trigger.globalOnce;
            markModified();
            return;
        }
        if ("trg_pause".equals(buttonId)) {
            trigger.pauseGame = !trigger.pauseGame;
            markModified();
            return;
        }
        if ("trg_silent".equals(buttonId)) {
            trigger.silent = !trigger.silent;
            markModified();
            return;
        }
        // Any other "trg_" id is a numeric field opened in the number dialog. TriggerFieldListener
        // receives buttonId to know which field to write, and unknown ids return without a dialog.
        if (buttonId.startsWith("trg_")) {
            int current;
            if ("trg_year_from".equals(buttonId)) {
                current = trigger.startYear;
            } else if ("trg_year_to".equals(buttonId)) {
                current = trigger.endYear;
            } else if ("trg_day_from".equals(buttonId)) {
                current = trigger.startDay;
            } else if ("trg_day_to".equals(buttonId)) {
                current = trigger.endDay;
            } else if ("trg_interval".equals(buttonId)) {
                current = trigger.checkIntervalDays;
            } else if ("trg_cooldown".equals(buttonId)) {
                current = trigger.cooldownDays;
            } else if ("trg_max_fires".equals(buttonId)) {
                current = trigger.maxFires;
            } else if ("trg_chance".equals(buttonId)) {
                // The chance is rounded for display, so 12.6 percent opens as 13.
                current = Math.round(trigger.chancePercent);
            } else {
                return;
            }
            buttonBar.open(LanguageManager.translate("eved_pick_value"), String.valueOf(current), "0", new TriggerFieldListener(this, buttonId, trigger));
        }
    }

    /**
     * The event editor screen. A single modal list overlay serves all of its
     * pickers.
     */
    public int savedOriginX;
    public int savedOriginY;
    public int savedDragX;
    public int savedDragY;
    public ActivityBridge pendingDialog;

    /** Gives EventSummary the display name of a country code; null or "" shows the code. */
    public interface Labels {
        String countryName(String tag);
    }

    /** Receives the key of the chosen overlay row. */
    public interface SelectionListener {
        /**
         * Keys include "SELF", "PLAYER", event ids, and option indexes as decimal strings such as
         * "-1" or "0".
         */
        void onSelected(String textValue);
    }

    /** A SelectionListener that takes the chosen key as a value to store. */
    public interface EventListener extends SelectionListener {
        void onValue(String value);

        @Override
        default void onSelected(String textValue) {
            onValue(textValue);
        }
    }
    public int filterW;
    public int rowHeight;
    public float listScrollTarget;

    // ---- shared modal helpers ---------------------------------------------------------

    public final void open(String title, String footer, ArrayList items, SelectionListener done) {
        // A null footer becomes the empty string, while the title is kept as given.
        footerText = footer == null ? "" : footer;
        active = true;
        overlayTitle = title;
        pendingActions = items;
        callback = done;
        // Clearing multi-select, expansion, glow and hint here lets a picker opened after another
        // start clean. filterItems runs last so it sees the new items.
        pendingDialog = null;
        multiSelect = false;
        expandedIds.clear();
        glowAmount = 0f;
        hintText = "";
        filterItems();
    }

    public final void openList(String title, ArrayList items, SelectionListener done) {
        open(title, "", items, done);
    }

    /** Scope picker: optional SELF, PLAYER, the whole scenario, then every country. */
    public final void openScopePicker(String title, boolean withSelf, SelectionListener done) {
        ArrayList rows = new ArrayList();
        if (withSelf)
            rows.add(new Choice("SELF", LanguageManager.translate("evt_scope_self"),
                    LanguageManager.translate("evt_scope_self_hint")));
        rows.add(new Choice("PLAYER", LanguageManager.translate("evt_scope_player"),
                LanguageManager.translate("evt_scope_player_hint")));
        // The whole-scenario row has a null key and no hint, and sits between the player row and
        // the country rows.
        Choice all = new Choice(null, LanguageManager.translate("eved_tree_all_scenario"), null);

        rows.add(all);
        // Every scenario entry must be a CountryEntry, or the cast throws ClassCastException.
        for (int ci = 0; ci < scenarios.size(); ci++)
            rows.add(createCountryDisplay((CountryEntry) scenarios.get(ci)));

        // The footer explains scope when SELF is offered, and target otherwise.
        open(title, LanguageManager.translate(withSelf ? "eved_scope_explain" : "eved_target_explain"), rows, done);
    }

    /** Picks the target event of a condition, then which of its options. */
    public final void pickTargetEvent(Condition leaf) {
        ArrayList eventRows = new ArrayList();
        Event current = getSelectedEvent();
        // Excludes the selected event by identity, so an event can't target itself. Each hint
        // shows the id and the trigger's scope.
        for (int ei = 0; ei < document.events.size(); ei++) {
            Event other = document.events.get(ei);
            if (other != current)
                eventRows.add(new Choice(other.id, other.listLabel(), other.id + "  \u00b7  " + other.trigger.scopeLabel()));
        }
        // With no other events, a message is shown instead and the condition is left unchanged.
        if (eventRows.isEmpty()) {
            showMessage(LanguageManager.translate("eved_tree_no_targets"));
            return;
        }
        openList(LanguageManager.translate("eved_pick_event"), eventRows, new SelectionListener() {
            @Override
            public final void onSelected(String textValue) {
                // The event id is stored and marked modified before the option list opens, so it
                // stays set even if no option is picked.
                leaf.textValue = textValue;
                markModified();
                Event picked = document.byId(textValue);
                // For an unknown id, the stored value stays and no option list opens.
                if (picked == null)
                    return;
                ArrayList optRows = new ArrayList();
                String anyLabel = LanguageManager.translate("eved_cond_any_option");
                // "-1" means any option. Real options use zero-based keys with one-based labels,
                // so index 0 is shown as option 1.
                Choice any = new Choice("-1", anyLabel, null);

                optRows.add(any);
                for (int oi = 0; oi < picked.options.size(); oi++) {
                    // Prefers the text for the editor's language and falls back to get(). A null
                    // or empty result leaves the row without a hint.
                    String raw = picked.options.get(oi).text.getRaw(language);
                    if (raw == null)
                        raw = picked.options.get(oi).text.get();
                    String optLabel = LanguageManager.format("eved_opt_n", String.valueOf(oi + 1));
                    optRows.add(new Choice(String.valueOf(oi), optLabel,
                            raw == null || raw.isEmpty() ? null : raw));
                }
                // The second list replaces the first listener. SuffixedTextListener gets the leaf
                // and the chosen event id along with the option key.
                openList(LanguageManager.translate("eved_cond_which_option"), optRows,
                        new SuffixedTextListener(EventEditor.this, leaf, textValue));
            }
        });
    }

    /*
     * Edits a store of game events and checks it. It validates each event into a sorted list of error
     * and warning messages and keeps a per-event severity badge. It also handles the selection,
     * deletion after a confirmation dialog and undo, and it draws condition checklists against a trial
     * variable pool. validateEvents runs only while issuesDirty is set, and then refreshes issues,
     * idMap, errorCount and warningCount together, so getIssueSeverity reads results that match one
     * another. The selection is an index into document.events, so a deletion has to shift it.
     * applyConditions writes into checkState, which drawConditions then reads for its per-row checks.
     */

    /**
     * Screen state lives in public fields shared by the methods below; several lists are raw
     * ArrayList, so readers cast their elements, as resolveAlias does with CountryEntry and
     * validateEvents does with ValidationMessage.
     */

	// === состояние ===

	public int panelX;
	public int panelY;
	public int panelWidth;
	public float rightScroll;

	public final ArrayList countryEntries;
	public int[] canvasRect;
	public int canvasShortName;

	/**
	 * Collects every message into a fresh list and only then publishes it and recomputes the
	 * badges; a null store or a null event list yields an empty list and zero counts.
	 */
	public void validateEvents() {
		if (!issuesDirty) { return; }
		EventStore store = document;
		String dir = layoutConfig.directory;

		ArrayList<EventValidator.ValidationMessage> found = new ArrayList();
		if (store != null && store.events != null) {
			// The first event with a given id passes and each later one with the same id gets a
			// duplicate error; ids are compared as stored, untrimmed.
			HashSet<String> usedIds = new HashSet();
			// Gathers layouts that some event references and that exist in the store; after the
			// loop, any stored layout missing from this set gets a warning with index -1.
			HashSet<String> usedLayouts = new HashSet();
			for (int i = 0; i < store.events.size(); i++) {
				Event e = store.events.get(i);
				if (e == null) { continue; }
				String label = e.listLabel();

				if (e.id == null || e.id.trim().isEmpty()) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_no_id", label), i));
				} else if (!usedIds.add(e.id)) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_dup_id", e.id), i));
				}
				if (e.title == null || e.title.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_title", label), i));
				}
				if (e.description == null || e.description.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_desc", label), i));
				}

				if (e.options == null || e.options.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_no_options", label), i));
				} else {
					for (int j = 0; j < e.options.size(); j++) {
						EventOption o = e.options.get(j);
						if (o == null) { continue; }
						if (o.text == null || o.text.isEmpty()) {
							found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_option_no_text", label, String.valueOf(j + 1)), i));
						}
						EventValidator.validateVariables(store, o.visibleIf, e, i, label, found);
						List<Effect> effs = o.effects;
						if (effs == null) { continue; }
						// Scope names the option within its event, numbered from 1, so messages
						// about the second option of an event read as its label followed by 2.
						String scope = label + " \u00b7 " + (j + 1);
						for (int k = 0; k < effs.size(); k++) {
							Effect f = effs.get(k);
							if (f == null) { continue; }
							EffectType.Definition type = EffectType.find(f.type);
							if (type == null) {
								found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_unknown_effect", scope, String.valueOf(f.type)), i));
								continue;
							}
							// A null text argument becomes empty, so the checks below only need to
							// test isEmpty.
							String st = f.textArg == null ? "" : f.textArg.trim();
							// Вид эффекта по порядковому номеру: 2 — ресурс, 3 — правительство, 4 — страна, 5 — ссылка на событие.
							switch (type.category.ordinal()) {
								case 4:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_no_country", scope, type.displayName()), i));
									}
									break;
								case 3:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_no_government", scope, type.displayName()), i));
									}
									break;
								case 2: {
									boolean ok = st != null && !st.isEmpty();
									if (ok) {
										ok = false;
										// Resource names are compared after lowercasing with the
										// root locale, so mixed-case input matches a lowercase
										// entry in RESOURCES.
										String lc = st.trim().toLowerCase(Locale.ROOT);
										for (int ri = 0; ri < EffectType.RESOURCES.length; ri++) {
											if (EffectType.RESOURCES[ri].equals(lc)) { ok = true; break; }
										}
									}
									if (!ok) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_bad_resource", scope, st), i));
									}
									break;
								}
								case 5:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_trigger_empty", scope), i));
									} else if (store.byId(st) == null) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_trigger_unknown", scope, st), i));
									}
									break;
								default:
									// Every other kind only warns, and only when its type requires
									// a value and the value is exactly zero.
									if (type.requiresValue && f.value == 0.0f) {
										found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_effect_zero", scope, type.displayName()), i));
									}
									break;
							}
						}
					}
					// Предупреждаем, если у каждого варианта есть условие видимости.
					boolean allGated = true;
					for (int j = 0; j < e.options.size(); j++) {
						EventOption o = e.options.get(j);
						if (o != null && (o.visibleIf == null || o.visibleIf.isEmpty())) { allGated = false; break; }
					}
					if (allGated) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_all_options_gated", label), i));
					}
				}

				EventValidator.validateVariables(store, e.conditions, e, i, label, found);

				EventTrigger trig = e.trigger;
				if (trig != null) {
					if ("TAGS".equals(trig.scope) && (trig.countryTags == null || trig.countryTags.isEmpty())) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_tags_empty", label), i));
					}
					// Ranges are compared only when both ends are positive, so 0 leaves a side
					// open; startYear 1900 with endYear 0 raises nothing.
					if (trig.startYear > 0 && trig.endYear > 0 && trig.startYear > trig.endYear) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_years_inverted", label), i));
					}
					if (trig.startDay > 0 && trig.endDay > 0 && trig.startDay > trig.endDay) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_days_inverted", label), i));
					}
					if (trig.chancePercent <= 0.0f) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_zero_chance", label), i));
					}
					// A repeatable trigger without a positive cooldown is only a warning, while a
					// chance of zero or below is an error.
					if (trig.repeatable && trig.cooldownDays <= 0) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_cooldown", label), i));
					}
				}

				EventValidator.validateAsset(dir, e.image, "evva_image_missing", label, i, found);
				EventValidator.validateAsset(dir, e.image2, "evva_image2_missing", label, i, found);

				if (e.layoutId != null && !e.layoutId.isEmpty()) {
					if (store.layoutById(e.layoutId) == null) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_layout_missing", label, e.layoutId), i));
					} else {
						usedLayouts.add(e.layoutId);
					}
				}
			}

			if (store.layouts != null) {
				for (int i = 0; i < store.layouts.size(); i++) {
					EventLayout l = store.layouts.get(i);
					if (l == null || l.id == null) { continue; }
					if (!usedLayouts.contains(l.id)) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_layout_unused", l.name), -1));
					}
				}
			}
		}

		// issues and found are the same list, so the sort below also orders issues.
		issues = found;

		Collections.sort(found, new MessageComparator());

		// бейджи по событиям: ошибку берём как более серьёзную
		HashMap<Integer, Integer> byEvent = idMap;
		byEvent.clear();
		errorCount = 0;
		warningCount = 0;

		for (int i = 0; i < issues.size(); i++) {
			EventValidator.ValidationMessage m = (EventValidator.ValidationMessage) issues.get(i);
			if (m.level == 0) { errorCount++; } else { warningCount++; }
			// A negative index belongs to no event, so the message counts toward the totals but
			// gives no badge.
			if (m.order < 0) { continue; }
			Integer prev = byEvent.get(m.order);
			// The lower level wins: if event 3 first gets a warning (1) and then an error (0), its
			// badge becomes 0, and a later warning does not raise it again.
			if (prev == null || m.level < prev.intValue()) { byEvent.put(m.order, m.level); }
		}
		issuesDirty = false;
	}

	// === действия ===

	public void reset() {
		// Clears transient interface state only; document, selection and the undo and redo stacks
		// are left untouched.
		active = false;
		callback = null;
		pendingDialog = null;
		pendingActions = new ArrayList();
		expandedIds.clear();
		hintText = "";
		footerText = "";
		clipboard.clear();
	}

	// === вспомогательные ===

	/**
	 * Выставляет в пул значения, при которых условия выполнились бы:
	 * строковые — только для сравнения «eq», числовые — для любого оператора.
	 */
	public void applyConditions(ArrayList<Condition> conds, boolean writeBlanks) {
		// A null or empty list leaves checkState unchanged.
		if (conds == null || conds.isEmpty()) { return; }

		for (int i = 0; i < conds.size(); i++) {
			Condition c = conds.get(i);
			VariableRegistry.VariableDef def = VariableRegistry.find(c.var);
			// Unknown variables and event_fired are skipped, so they keep whatever value
			// checkState already holds.
			if (def == null || "event_fired".equals(c.var)) { continue; }
			if (def.isString()) {
				if ("eq".equals(c.op)) {
					String v = c.textValue;
					// An empty text value removes the entry instead of storing an empty string;
					// string conditions with other operators change nothing.
					if (v == null || v.isEmpty()) {
						checkState.strings.remove(c.var);
					} else {
						checkState.strings.put(c.var, v);
					}
				}
				continue;
			}
			// Значение, при котором условие стало бы истинным.
			float v = c.value;
			// For gt 5 the pool gets 6, for lt 5 it gets 4 and for neq 5 it gets 6; eq and any
			// other operator store 5 itself.
			if ("gt".equals(c.op)) { v = c.value + 1f; }
			else if ("lt".equals(c.op)) { v = c.value - 1f; }
			else if ("neq".equals(c.op)) { v = c.value + 1f; }
			checkState.floats.put(c.var, v);
			// Без writeBlanks выставляем только первое числовое условие.
			if (!writeBlanks) { return; }
		}
	}

	/**
	 * Скроллим список к событию: расчёт по позиции отфильтрованной строки.
	 * Если событие не видно — сбрасываем фильтр.
	 */
	public void scrollToEvent(int ev) {
		// Row height must match the list drawing, since the scroll target is computed from row
		// positions.
		int rowH = getHeaderHeight() + UiDraw.scale(4);
		// Refiltering first makes entries reflect the current search before the lookup.
		filterEvents();
		int idx = entries.indexOf(ev);
		if (idx < 0) {
			// Событие скрыто текущим поиском/режимом — сбрасываем и пробуем ещё раз.
			searchText = "";
			filterMode = 0;
			filterEvents();
			idx = entries.indexOf(ev);
			if (idx < 0) { return; }
		}
		// Centers the row: with rowH 40, buttonX 400 and idx 10, target is 400 - 200 + 20 = 220,
		// and with 30 entries maxScroll is 1200 - 400 = 800, so listScroll becomes 220.
		float target = idx * rowH - buttonX / 2f + rowH / 2f;
		int contentH = entries.size() * rowH;
		// A list shorter than buttonX gives maxScroll 0, so the scroll always resets to the top.
		float maxScroll = Math.max(0f, contentH - buttonX);
		listScroll = Math.max(0f, Math.min(maxScroll, target));
	}

	public void confirmDeleteEvent(final int idx) {
		// Out-of-range indices are ignored without showing a dialog.
		if (idx < 0 || idx >= document.events.size()) { return; }
		Event e = document.events.get(idx);
		// The number of references chooses between the plain and the linked confirmation text.
		int refs = document.referencesTo(e.id).size();
		String msg;
		if (refs == 0) {
			msg = LanguageManager.format("eved_confirm_delete", e.listLabel());
		} else {
			msg = LanguageManager.format("eved_confirm_delete_linked", e.listLabel(), String.valueOf(refs));
		}
		buttonStyle.show(LanguageManager.translate("eved_delete"), msg, new ConfirmDialog.ConfirmListener() {
			@Override public void onConfirm() {
				// Keeps the same event selected: with selection 5, deleting 2 gives 4; deleting
				// the selected event clears the selection.
				int cleared = document.deleteEvent(idx);
				if (selectedIndex == idx) {
					selectedIndex = -1;
				} else if (selectedIndex > idx) {
					selectedIndex--;
				}
				// Clamps a selection left past the end of the shrunk list to its last element, or
				// -1 when the list is empty.
				if (selectedIndex >= document.events.size()) {
					selectedIndex = document.events.size() - 1;
				}
				if (cleared > 0) {
					showMessage(LanguageManager.format("eved_delete_unlinked", String.valueOf(cleared)));
				}
				markModified();
			}
			@Override public void onCancel() {}
		});
	}

	public Event getSelectedEvent() {
		if (selectedIndex < 0 || selectedIndex >= document.events.size()) { return null; }
		return document.events.get(selectedIndex);
	}

	public void setEventImage(int slot, Event e, String path) {
		// Slot 1 sets the second image and any other slot the first; a null path is stored as an
		// empty string.
		if (slot == 1) { e.image2 = path == null ? "" : path; }
		else { e.image = path == null ? "" : path; }
		markModified();
	}

	/**
	 * Ищет запись страны по коду без учёта регистра и возвращает её текст;
	 * если записи нет — сам код в верхнем регистре.
	 */
	public String resolveAlias(String name) {
		if (name == null) { return ""; }
		// Linear scan; with duplicate codes the first entry wins.
		for (int i = 0; i < countryEntries.size(); i++) {
			if (((CountryEntry) countryEntries.get(i)).code.equalsIgnoreCase(name)) {
				return ((CountryEntry) countryEntries.get(i)).displayText;
			}
		}
		// An unknown code falls back to uppercase, so "fra" becomes "FRA".
		return name.toUpperCase(Locale.ROOT);
	}

	/** Возвращает уровень самой важной проблемы в событии (ошибка важнее предупреждения). */
	public int getIssueSeverity(int idx) {
		// Validation runs first, so the badge reflects the document if issuesDirty was set; -1
		// means the event has no messages.
		validateEvents();

		Integer level = idMap.get(idx);
		return level == null ? -1 : level.intValue();
	}

	public EventLayout createLayoutFor(Event e) {
		// Events without an id get the base "layout"; otherwise the base is built from the id and
		// "_layout", and freeLayoutId picks the final id from that base.
		String base = (e.id == null || e.id.isEmpty()) ? "layout" : TextUtil.appendSuffix(e.id, "_layout", new StringBuilder());
		EventLayout l = EventLayout.createDefault(document.freeLayoutId(base), e.listLabel());
		document.layouts.add(l);
		markModified();
		return l;
	}

	public void showMessage(String msg) {
		// Each call overwrites the previous message; messages are not queued.
		toastText = msg;
		toastTime = 2.4f;
	}

	// === Условия (видимые для игрока) ===

	/** Список условий + галка «выполняется/нет». Возвращает новый Y-курсор. */
	public int drawConditions(SpriteBatch batch, String label, ArrayList<Condition> conditions,
							  boolean testAgainstState, int x, int y, int width) {
		if (conditions == null || conditions.isEmpty()) { return y; }
		// The header mark uses testAll with testAgainstState, while each row below uses
		// testPreview against checkState, so the two can disagree.
		boolean pass = Condition.testAll(conditions, null, testAgainstState);
		// Отступаем на ширину галки + зазор, чтобы рядом с заголовком она тоже поместилась.
		int gap = WidgetPanel.getLineHeight() + UiDraw.scale(8);
		int top = WidgetPanel.drawLabelButton(x + gap, y, width - gap, batch, label);
		// Общая галка набора: passColor, если набор выполняется, иначе failColor.
		drawCheckIcon(batch, pass, x, y, pass ? UiDraw.passColor : UiDraw.failColor);
		y += top;
		// Resets the font scale so row text is measured and drawn at scale 1 whatever earlier
		// drawing left.
		UiDraw.font.getData().setScale(1f, 1f);
		for (int i = 0; i < conditions.size(); i++) {
			Condition c = conditions.get(i);
			boolean actualPass = c.testPreview(checkState);
			// Для числовых переменных показываем текущее значение из пула.
			String stateTail;
			VariableRegistry.VariableDef def = VariableRegistry.find(c.var);
			if (def != null && !def.isString()) {
				// Numeric variables show their current pool value after the condition text; string
				// variables get no tail.
				stateTail = LayoutMath.appendFormatted("eved_check_now", new Object[]{def.formatValue(checkState.getFloat(c.var))}, new StringBuilder("  \u2014  "));
			} else {
				stateTail = "";
			}
			String text = EventSummary.conditionText(c, effectContext) + stateTail;
			// для условий, читающих другую страну, приписываем заметку
			if (c.readsOtherCountry()) { text = LayoutMath.appendLocalized("eved_check_scope_note", ")", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(text, "   (")); }
			Color check = actualPass ? UiDraw.highlightColor : UiDraw.failColor;
			int px = x + UiDraw.scale(6);
			px = drawCheckIcon(batch, actualPass, px, y, check);
			// Width left to the right of the row mark, so ellipsize cuts the text before the
			// panel's right margin.
			int maxW = x + width - UiDraw.scale(6) - px;
			UiDraw.drawText(px, y, check, batch, WidgetPanel.ellipsize(maxW, text));
			y = Rows.advance(4, WidgetPanel.getLineHeight(), y);
		}
		// Adds bottom spacing, so the caller's next block starts below this one; an empty list
		// returns y without spacing.
		return y + UiDraw.scale(10);
	}

	// === Undo ===

	public void undo() {
		if (undoStack.isEmpty()) {
			showMessage(LanguageManager.translate("eved_undo_none"));
			return;
		}
		// The current document is copied onto the redo stack before it is replaced, so that state
		// is kept.
		redoStack.add(document.copy());
		// Only the newest 40 redo snapshots are kept; the oldest is dropped first.
		if (redoStack.size() > 40) {
			redoStack.remove(0);
		}
		EventStore undone = (EventStore) undoStack.remove(undoStack.size() - 1);
		setDocument(undone);
		dirty = true;
		showMessage(LanguageManager.translate("eved_undo_done"));
	}

	// === Проекция ===

	public void updateProjection() {
		// Width and height are at least 1, so the division by h below never divides by zero.
		int w = Math.max(1, UiDraw.screenWidth);
		int h = Math.max(1, UiDraw.screenHeight);
		projection = new Matrix4();
		projection.setToOrtho2D(0, 0, w, (float) h);
		// Отражаем ось Y (элементы M11 и M13 матрицы).
		projection.val[5] = -2f / (float) h;
		projection.val[13] = 1;
	}

	// === Names the drawing and input code call the methods above by ===

	/** Switches to the event tree, rebuilt and fitted to the view. */
	public final void openTreeView() {
		dirty2 = true;
		rebuildGraph(false);
		fitMapToView();
	}

	public final void computeLayout() { applyBounds(); }

	public final String formatEventLabel(String ref) { return describeRef(ref); }

	public final String formatIndex(int index) { return indexToString(index); }

	public final String formatValue(float value) { return formatNumber(value); }

	public final String describeIssues(int eventIndex) { return previewOptionText(eventIndex); }

	public final int firstProblemIndex(int eventIndex) { return getIssueSeverity(eventIndex); }

	public final void selectEvent(int index) { scrollToEvent(index); }

	public final void filterItems() {
		choices = pendingActions;
		choiceFilter = hintText;
		filterChoices();
	}

	public final void showPicker(String title, ArrayList items, SelectionListener done) { openList(title, items, done); }

	public final void showCountryPicker(String title, boolean withSelf, SelectionListener done) { openScopePicker(title, withSelf, done); }

	public final void editEffect(Effect effect) { editEffectValue(effect); }

	public final void editEffectArgument(Effect effect) { pickArgument(effect); }

	public final void renderDetail(SpriteBatch batch) { render(batch); }

	public final int drawTriggerTab(SpriteBatch batch, Event event, int y) { return drawTriggerEditor(batch, event, y); }

	public final int drawOptionsTab(SpriteBatch batch, Event event, int y) { return drawOptions(batch, event, y); }

	public final int drawTextTab(SpriteBatch batch, Event event, int y) { return drawScenarioEditor(batch, event, y); }

	public final int drawConditionList(SpriteBatch batch, List<Condition> conditions, String idPrefix, int eventIndex, int x, int y, int width, boolean matchAll, String emptyHint) {
		return drawConditionRows(batch, conditions, idPrefix, eventIndex, x, y, width, matchAll, emptyHint);
	}

	public final int drawConditions(SpriteBatch batch, List<Condition> conditions, String idPrefix, int eventIndex, int x, int y, int width, boolean matchAll, String emptyHint) {
		return drawConditionRows(batch, conditions, idPrefix, eventIndex, x, y, width, matchAll, emptyHint);
	}

	public final void drawRow(SpriteBatch batch, String label, int row, int x, int y, int width, int height, String scope) {
		drawScopeField(batch, label, row, x, y, width, height, scope);
	}

	public final void drawFlag(int x, int y, int width, int height, SpriteBatch batch, String tag) { drawIcon(x, y, width, height, batch, tag); }

	public final void drawScopeIcon(int x, int y, int width, int height, SpriteBatch batch, String tag) { drawIcon(x, y, width, height, batch, tag); }

	public final String scopeName(String tag) { return EventSummary.scopeName(effectContext, tag); }

	public final int getRowHeight() { return WidgetPanel.getRowHeight(); }

	public final int smallTextHeight() { return getLabelLineHeight(); }

	public final int titleTextHeight() { return getTitleHeight(); }

	/** Draws text wrapped to width in the muted colour and returns the y just below it plus a gap. */
	public final int drawParagraph(int x, int y, int width, SpriteBatch batch, String text) {
		GlyphLayout layout = UiDraw.layoutWrapped(UiDraw.font, text, UiDraw.mutedTextColor, width, com.badlogic.gdx.utils.Align.left);
		UiDraw.font.draw(batch, layout, x, y);
		return y + (int) layout.height + UiDraw.scale(12);
	}

	/** After a pick was added to a trigger's list (UniqueListAdder): the event is changed. */
	public final void refreshList() {
		markModified();
	}
}
