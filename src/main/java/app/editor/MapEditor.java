/*
 * The map editor of a scenario (EditorScreen2 is its screen class). It holds the scenario's map
 * layers (political, landscape, growth, background, wasteland, resources and regions images, each
 * with a texture), its countries, cities, diplomacy, regions, terrain types, growth colours and
 * resource types, draws them with a side panel per tab, a tool column and a map view, and writes
 * them back to the scenario folder. MapEditorInputHandler turns input into changes on these
 * fields: the rectangles it hit-tests are the ones layout() computes and render() draws. The
 * reference layers, the country library and the import-from-scenario panel are drawn over the
 * view by RefLayerWorkspace, CountryPoolPanel and ScenarioImportPanel.
 */
package app.editor;

import app.core.AppSupport;
import app.core.DailyLongHistory;
import app.core.FloatList;
import app.core.Layout;
import app.core.ScreenUtil;
import app.cyrito.BezierPath;
import app.cyrito.CountryPoolPanel;
import app.cyrito.DepositPreview;
import app.cyrito.MapRegions;
import app.cyrito.RefLayerWorkspace;
import app.cyrito.ScenarioImportPanel;
import app.cyrito.ScenarioTransfer;
import app.cyrito.Selection;
import app.draw.BackgroundManager;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import app.render2.PngWriter;
import app.util.Numbers;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import deposits.ManualDeposits;
import deposits.TerrainType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

public abstract class MapEditor extends com.badlogic.gdx.ScreenAdapter {

    public static final String TAG = "MapEditorScreen";
    public static final Color BACKGROUND = new Color(0.06F, 0.06F, 0.09F, 1.0F);
    public static final Color ACCENT_COLOR = UiDraw.accentColor;
    /**
     * Fill colour for the selected city's marker, the outline of a hovered swatch or flag box,
     * slider knobs while they are dragged, lasso and pen paths, and the hint shown while a country
     * centre is being placed.
     */
    public static final Color HIGHLIGHT_COLOR = new Color(1.0F, 0.82F, 0.29F, 1.0F);
    /**
     * Fills the side panel and the tool column strip between the side panel and the view.
     */
    public static final Color PANEL_COLOR = UiDraw.themed("e4d8bcf2", "15161cf2");
    /**
     * Lower and upper bounds that both fitView and zoomBy clamp the zoom to, so zoom is never zero
     * and the map-to-screen divisions in toImageX and toImageY stay defined.
     */
    public static final float MIN_ZOOM = 0.1F;
    public static final float MAX_ZOOM = 30.0F;
    /** Undo steps kept per layer (each is a full copy of the layer image). */
    public static final int HISTORY_LIMIT = 25;

    // ------------------------------------------------------------------ nested types

    /**
     * The editor's tabs; each painted tab edits the layer image of its ordinal (CITIES and
     * DIPLOMACY have none). The on-screen order is tabOrder().
     */
    public enum ActionKind {
        /**
         * Ordinals double as indexes into every nine-slot array (layerPixmaps, layerTextures,
         * layerDirty, undoStacks, redoStacks), and mapWidth, countryAt and the painting helpers
         * read slot 0 as the political map. Reordering or inserting constants therefore moves data
         * between slots, and POLITICAL must stay first.
         */
        POLITICAL, LANDSCAPE, GROWTH, BACKGROUND, CITIES, WASTELAND, RESOURCES, REGIONS, DIPLOMACY
    }

    /**
     * availableTools hands out a subset of these per tab, and onTabChanged falls back to SELECT
     * when the current tool is not in the new tab's subset.
     */
    public enum EditorTool {
        SELECT, BRUSH, PEN, FILL, LASSO, WAND, COLOR_REPLACE,
        DIPLO_ALLY, DIPLO_WAR, DIPLO_VASSAL, DIPLO_MASTER, DIPLO_RELATION,
        REGION_ASSIGN, REGION_FROM_COUNTRY
    }

    /**
     * One country of the scenario: tag (lower case, the key of every scenario file), its colour
     * on the political map ("#RRGGBB"), its names and starting government form.
     */
    public static class CountryData {
        public String tag = "";
        public String color = "#FFFFFF";
        public String nameEn = "";
        public String nameRu = "";
        /**
         * Compared case-insensitively with GovernmentForm names by the government picker;
         * loadCountries replaces it only when governments.txt has a non-empty entry for the tag.
         */
        public String government = "PRESIDENTIAL_REPUBLIC";

        public CountryData() {
        }

        public CountryData(String tag, String color) {
            this.tag = tag;
            this.color = color;
        }

        /** The name in the current language, else the other one, else the upper-case tag. */
        public String displayName() {
            // With Russian active, nameRu is tried first and nameEn second; otherwise the reverse.
            // For example, nameRu blank and nameEn "France" yield "France" in either language, and
            // two blank names yield the tag in upper case.
            String first = currentLanguage() ? nameRu : nameEn;
            String second = currentLanguage() ? nameEn : nameRu;
            if (first != null && !first.trim().isEmpty()) return first;
            if (second != null && !second.trim().isEmpty()) return second;
            return tag == null ? "" : tag.toUpperCase(Locale.ROOT);
        }

        /** The colour as RGB (0 when it is not a hex colour). */
        public int rgb() {
            // parseColor returns RRGGBBAA, and the unsigned shift drops the alpha byte. For
            // example, "#FF8000" gives 0xFF8000FF and then 0xFF8000, the form countryAt compares
            // against political-map pixels.
            return parseColor(color) >>> 8;
        }
    }

    /** Two countries named by tag (kept in step with the country list). */
    public static final class CountryPair {
        /**
         * Tags stored here are rewritten by renameTag when a country's tag changes.
         */
        public String first;
        public String second;

        public CountryPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * A starting relation between two countries (tags): "ally", "war", "vassal" (to is the vassal
     * of from) or a number from -100 to 100.
     */
    public static final class DiplomacyRelation {
        public String from;
        public String to;
        /**
         * setRelation stores "ally", "war", "vassal" or a number as text; "0", "neutral" or null
         * removes the relation rather than storing it.
         */
        public String value;

        public DiplomacyRelation(String from, String to, String value) {
            this.from = from;
            this.to = to;
            this.value = value;
        }
    }

    /** One colour of the growth map: its colour ("#RRGGBB"), a name and its growth value. */
    public static class ColorEntry {
        public String color = "#FFFFFF";
        public String name = "";
        /**
         * Written as the "value" of growth.json and shown with formatValue in the side list;
         * entries built from an image by growthFromImage start at 0.
         */
        public float value;
    }

    /** A growth colour (the growth editors' name for ColorEntry). */
    public static class GrowthType extends ColorEntry {
    }

    /** A growth colour as the growth colour picker creates it. */
    public static class GrowthColor extends GrowthType {
    }

    /** A growth colour as read from a scenario (also what importing another one brings). */
    public static class ScenarioItem extends GrowthColor {
    }

    /** One image layer with its texture; background layers also have a name and an opacity. */
    public static class MapLayer {
        /**
         * The texture is a GPU copy of the pixmap. Code that edits the pixmap must redraw it into
         * the texture (as fillSelection and restore do), or the view keeps showing the old pixels.
         */
        public Pixmap pixmap;
        public Texture texture;
        public String name = "";
        public float opacity = 1.0F;
    }

    /** A background layer (bitmap is the same image as pixmap). */
    public static final class Layer extends MapLayer {
        public static final ActionKind LANDSCAPE = ActionKind.LANDSCAPE;
        public static final ActionKind GROWTH = ActionKind.GROWTH;
        /**
         * syncAliases fills whichever of bitmap and pixmap is null from the other, so code may set
         * either one.
         */
        public Pixmap bitmap;
    }

    /** One undo or redo step: a copy of a layer image as it was, and what was done. */
    public static final class HistoryEntry {
        /**
         * Owned by the entry: it is disposed when the entry is trimmed from the undo stack, when
         * the redo stack is cleared, when history is cleared, or once restore has copied it back.
         */
        public final Pixmap snapshot;
        public final String label;
        /** The background layer the copy belongs to, or null for a tab layer. */
        public final MapLayer target;

        public HistoryEntry(Pixmap snapshot, String label, MapLayer target) {
            this.snapshot = snapshot;
            this.label = label;
            this.target = target;
        }
    }

    /** A row of the history panel: an undo step or a redo step and its index in its stack. */
    public static final class ResourceRow {
        public final String label;
        public final boolean undoEntry;
        public final boolean redoEntry;
        /**
         * Position in undoStacks or redoStacks of the active tab, whichever undoEntry and
         * redoEntry say; exactly one of those two flags is true.
         */
        public final int stackIndex;

        public ResourceRow(String label, boolean undo, int stackIndex) {
            this.label = label;
            this.undoEntry = undo;
            this.redoEntry = !undo;
            this.stackIndex = stackIndex;
        }
    }

    /** What the side panels of the view (country library, reference layers) are given. */
    public static final class Host {
        /**
         * editor, owner and screen are three names for the same EditorScreen2, so panels written
         * against any of them see one object.
         */
        public final EditorScreen2 editor;
        public final EditorScreen2 owner;
        public final EditorScreen2 screen;

        public Host(EditorScreen2 editor) {
            this.editor = editor;
            this.owner = editor;
            this.screen = editor;
        }

        /** The editor is busy or a dialog is open: the panels take no input. */
        public boolean isLocked() {
            // busy is set only while saveAll runs; dialogs are the text, confirm and colour ones
            // that isDialogOpen checks.
            return editor.busy || editor.isDialogOpen();
        }

        public boolean isBusy() {
            return isLocked();
        }
    }

    /** Short messages: every message holder of the editor is this one object. */
    public final class Notice {
        public boolean visible;

        /**
         * All three methods route to toast, which shows the text for 2.5 seconds at the bottom of
         * the view.
         */
        public void showMessage(String text) {
            toast(text);
        }

        public void showToast(String text) {
            toast(text);
        }

        public void show(String text) {
            toast(text);
        }
    }

    /** The "save and leave" step of the leave prompt (ShowPanelCallback, MainThreadTask 5). */
    public final class ExitPanel {
        public void show() {
            // Leaves only when saveAll returns true; a failed save keeps the editor open, with the
            // error toast saveAll already showed.
            if (saveAll()) game.goBack();
        }
    }

    // ------------------------------------------------------------------ state

    public final GameContext game;
    /**
     * May be null: file() then returns null so every load starts blank, and saveAll returns false
     * without writing anything.
     */
    public final ScenarioData scenario;
    /** The scenario's file prefix (its folder name): "<id>_political.png" and so on. */
    public final String mapId;
    public final Host host;
    /**
     * Owned by this editor and disposed in dispose.
     */
    public final SpriteBatch batch = new SpriteBatch();
    /**
     * Replaced by updateProjection on every resize.
     */
    public Matrix4 projection = new Matrix4();

    /** The layer image of each tab ordinal (null for CITIES and DIPLOMACY). */
    public final Pixmap[] layerPixmaps = new Pixmap[9];
    /**
     * These five names and layerPixmaps are the same array object, so a write through any one of
     * them is seen through all of them.
     */
    public final Pixmap[] layerBitmaps = layerPixmaps;
    public final Pixmap[] mapPixmaps = layerPixmaps;
    public final Pixmap[] canvasLayers = layerPixmaps;
    public final Pixmap[] layers = layerPixmaps;
    public final Pixmap[] mapLayers = layerPixmaps;
    /**
     * mapTextures and textures alias this array the same way; the entries of slots 4 and 8
     * (CITIES, DIPLOMACY) stay null.
     */
    public final Texture[] layerTextures = new Texture[9];
    public final Texture[] mapTextures = layerTextures;
    public final Texture[] textures = layerTextures;
    /** A layer image changed since the last save. */
    public final boolean[] layerDirty = new boolean[9];
    /**
     * One flag per tab ordinal, shared by the aliases below. saveAll clears all of them after a
     * successful write, and savedLayer reads them to decide whether an unreadable layer may be
     * overwritten.
     */
    public final boolean[] dirtyLayers = layerDirty;
    public final boolean[] dirtyFlags = layerDirty;
    public final boolean[] mapTextureDirty = layerDirty;
    /** Layers whose file is there but could not be read: Save leaves that file alone until the layer is changed. */
    public final java.util.EnumSet<ScenarioTransfer.MapLayer> unreadLayers = java.util.EnumSet.noneOf(ScenarioTransfer.MapLayer.class);
    @SuppressWarnings("unchecked")
    public final ArrayList<HistoryEntry>[] undoStacks = new ArrayList[9];
    @SuppressWarnings("unchecked")
    public final ArrayList<HistoryEntry>[] redoStacks = new ArrayList[9];

    /** Background images drawn under everything, bottom first; saved flattened as the bg map. */
    public final ArrayList<Layer> backgroundLayers = new ArrayList<>();
    /**
     * On the Background tab this is the paint target (paintTarget and paintTexture) and the layer
     * pushUndo records as the history entry's target.
     */
    public MapLayer selectedLayer;
    /**
     * Set to the base layer built by loadScenario from the background file.
     */
    public MapLayer activeBackgroundLayer;

    public final ArrayList<CountryData> countries = new ArrayList<>();
    /**
     * The country the side fields, the relation lines and the diplomacy tools work on. syncAliases
     * moves activeCountry into it and clears it when the country has been removed from countries.
     */
    public CountryData selectedCountry;
    public CountryData activeCountry;
    /**
     * The country a government or relation picker was opened for; the pickers show its tag and
     * read its government or relations.
     */
    public CountryData editedCountry;
    /** The country whose centre the next click on the map places (null: none). */
    public CountryData centerTarget;
    public final ArrayList<DiplomacyRelation> relations = new ArrayList<>();
    /**
     * The same list object as relations.
     */
    public final ArrayList<DiplomacyRelation> diplomacy = relations;
    /**
     * referencingEntries is the same list; renameTag rewrites both tags of each pair.
     */
    public final ArrayList<CountryPair> countryPairs = new ArrayList<>();
    public final ArrayList<CountryPair> referencingEntries = countryPairs;
    /**
     * Rebuilt by refreshRelations; the relation picker's rows index into this list, and relIndexAt
     * limits hits to its size.
     */
    public final ArrayList<CountryData> relationTargets = new ArrayList<>();

    public final ArrayList<MapNode> cities = new ArrayList<>();
    /**
     * Same list object as cities.
     */
    public final List<MapNode> nodes = cities;
    /**
     * A copy of cities sorted by name, ignoring case. The Cities tab's list rows index into this
     * copy, not into cities, so a row number must not be used as a cities index.
     */
    public final ArrayList<MapNode> visibleCities = new ArrayList<>();
    public MapNode selectedCity;
    public MapNode draggedCity;
    /**
     * -1 means no city.
     */
    public int selectedCityIndex = -1;
    public int draggedCityIndex = -1;
    public boolean cityMoved;
    public boolean draggingCity;
    public boolean cityAddMode;
    public int cityPressX, cityPressY;
    /**
     * Pixels the arrow buttons move the selected city per press (moveCity is called with this step
     * by the handler).
     */
    public int moveStep = 1;
    /**
     * Rebuilt from the political height and cities when a new political image comes in, and
     * refreshed by onCitiesChanged.
     */
    public CityGrid cityGrid;

    public MapRegions mapRegions = new MapRegions();
    /**
     * A separate field that points at the same object; loadScenario reassigns it after replacing
     * mapRegions, since a new load would otherwise leave it on the old object.
     */
    public MapRegions regions = mapRegions;
    public MapRegions.Region selectedRegion;
    public MapRegions.Region hoveredRegion;
    /** Lines describing the selected region (built by buildRegionInfo). */
    public String[] regionInfo = new String[0];
    public String[] regionPanel = regionInfo;
    /**
     * Drives the 25% region overlay on the Political and Cities tabs and region hovering via
     * isRegionHoverEnabled.
     */
    public boolean regionsShown = true;
    public boolean regionsDirty;
    public boolean regionsModified;

    public final ArrayList<TerrainType> terrainTypes = new ArrayList<>();
    public TerrainType selectedTerrain;
    /**
     * Stays null unless set elsewhere; loading does not fill it.
     */
    public JsonValue terrainConfig;
    /** Templates whose values a terrain type can take over (name and colour kept). */
    public final TerrainType[] terrainPresets = {
            new TerrainType("water", 0x2B4C6F, 0.0F, 0, 0, 1.0F, true, false, null),
            new TerrainType("plains", 0x7FB069, 1.0F, 10, 10, 1.0F, false, false, null),
            new TerrainType("forest", 0x3E7C47, 0.8F, 5, 20, 0.8F, false, false, null),
            new TerrainType("hills", 0x9C8B5E, 0.7F, 0, 30, 0.7F, false, false, null),
            new TerrainType("mountain", 0x8C7B6B, 0.5F, -10, 45, 0.5F, false, false, null),
            new TerrainType("desert", 0xD9C27A, 0.9F, 0, 5, 0.9F, false, false, null)};

    /** The growth colours; growthColors, scenarioItems and pendingItems are the same list. */
    public final ArrayList<ColorEntry> growthEntries = new ArrayList<>();
    /**
     * Three more names for growthEntries; adding through any of them adds to the one list saved as
     * growth.json.
     */
    public final ArrayList<ColorEntry> growthColors = growthEntries;
    public final ArrayList<ColorEntry> scenarioItems = growthEntries;
    public final ArrayList<ColorEntry> pendingItems = growthEntries;
    public ColorEntry selectedGrowth;
    /** Set by the growth colour picker: taken over as selectedGrowth. */
    public ColorEntry selectedGrowthColor;
    public ColorEntry selectedScenarioItem;
    public ColorEntry pendingItem;
    /**
     * One of the flags syncAliases folds into dirty.
     */
    public boolean growthColorsChanged;

    public ManualDeposits depositSettings;
    /**
     * Shown only on the Resources tab: render hides it every frame on other tabs, and onTabChanged
     * hides it on every switch.
     */
    public DepositPreview depositPreview;
    /** The selected resource type (-1: the eraser row). */
    public int selectedResource;
    /**
     * Whether the Generation section with the new-seed button is open; detailHeight uses it to
     * place the Resources list.
     */
    public boolean depositsExpanded;
    public boolean resourcesDirty;
    public boolean wastelandDirty;

    /**
     * Keyed by lower-case tag. Each bitmap is written back as flags/TAG.png on every save, and its
     * texture is made lazily by flagTexture.
     */
    public final LinkedHashMap<String, Pixmap> flagBitmaps = new LinkedHashMap<>();
    public final LinkedHashMap<String, Texture> flagTextures = new LinkedHashMap<>();
    /**
     * Same map as flagTextures.
     */
    public final LinkedHashMap<String, Texture> flagRegions = flagTextures;

    public ActionKind activeTab = ActionKind.POLITICAL;
    /** The active tab as the country library reads it (kept equal to activeTab). */
    public ActionKind editMode = ActionKind.POLITICAL;
    public EditorTool tool = EditorTool.SELECT;
    /**
     * Kept between 1 and 50 by setBrushSize; paintDot uses half of it as the disc radius.
     */
    public int brushSize = 6;
    /**
     * Set in place (paintColor.set) so the handler and dialogs may keep the reference. An alpha of
     * 0 makes every paint step erase to transparent.
     */
    public Color paintColor = new Color(Color.WHITE);
    /** Colours set by the dialogs (taken over as paintColor on the next frame). */
    public Color brushColor, currentColor, selectedColor, growthColor;
    public Selection selection;
    /**
     * 0 replace, 1 add, 2 subtract; the first three selection-bar buttons set it, and the
     * selection bar draws the button of the current mode as active.
     */
    public int selectionMode;
    public int lassoMode;
    public boolean lassoDragging;
    /**
     * Flat x, y pairs in map pixels: even indexes are x, odd are y. finishLasso reads them as a
     * closed polygon.
     */
    public final FloatList lassoPoints = new FloatList();
    public final BezierPath penPath = new BezierPath();
    public boolean penDragging;
    public boolean painting;
    public int lastPaintX, lastPaintY;
    public boolean panning;
    public float panLastX, panLastY;
    /**
     * Screen offset of the map's centre from the view's centre, in screen pixels; mapLeft and
     * mapTop add it, and zoomBy scales it with the zoom.
     */
    public float panX, panY;
    /**
     * Screen pixels per map pixel.
     */
    public float zoom = 1.0F;
    public boolean gridShown;
    public boolean hasSeaMask;
    public boolean overlayVisible = true;
    /**
     * The value the relation tool applies, -100 to 100; relationValueAt maps a slider press to it.
     */
    public int relationValue = 50;
    public int diploRelValue;
    public boolean relationSliderDragging;

    /**
     * Set by saveAll while it writes and reset in its finally block; Host.isLocked reads it, and
     * render draws the "Saving..." overlay while it is set.
     */
    public boolean busy;
    public boolean cancelled;
    public float progress;
    /**
     * Only dirty is read by isModified; syncAliases folds modified, unsavedChanges and mapDirty
     * into it and clears them.
     */
    public boolean dirty, modified, unsavedChanges, mapDirty, needsRedraw;
    public int mouseX, mouseY;
    public String searchText = "";
    public Object selectedMod;
    /**
     * Seconds the toast stays; render counts it down, and the toast is drawn while it is above
     * zero.
     */
    public float toastTimer;
    public String toastText;
    public boolean disposed;

    /**
     * relationDialog and textInput below are the same dialog, so only one text prompt can be open
     * at once.
     */
    public final NumberInputDialog inputDialog = new NumberInputDialog();
    public final NumberInputDialog relationDialog = inputDialog;
    public final NumberInputDialog textInput = inputDialog;
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public final ConfirmDialog dialogs = confirmDialog;
    public final ColorPicker colorDialog = new ColorPicker();
    public final ColorPicker colorPicker = colorDialog;
    public final Notice notice = new Notice();
    /**
     * Eight more names for the one Notice, each of whose methods ends in toast.
     */
    public final Notice app = notice, screen = notice, screen3 = notice, ui = notice, toastPanel = notice,
            overlay = notice, status = notice, messageDialog = notice;
    /**
     * The object the leave prompt uses for its save-and-leave choice.
     */
    public final ExitPanel panel = new ExitPanel();

    /** The three panels over the view; each closes the other two when it opens. */
    public final CountryPoolPanel countryPoolPanel;
    public final CountryPoolPanel countryPool;
    public final CountryPoolPanel sharePanel;
    public final RefLayerWorkspace refLayerWorkspace;
    public final RefLayerWorkspace refLayers;
    public final RefLayerWorkspace drawerPanel;
    public final RefLayerWorkspace libraryPanel;
    public final MapImportHandler importHandler;
    public final ScenarioImportPanel scenarioImport;
    public final ScenarioImportPanel toolPanel;

    // ------------------------------------------------------------------ layout (layout())

    public int sideAreaW, sideX, sideY, sideW;
    public int saveX, saveY, saveW, saveH, exitX, exitY, exitW, exitH;
    public int listY, listH, listHeight, rowH, rowGap, rowHeight, itemHeight, itemGap;
    /**
     * listScroll is clamped by layout into 0..listMaxScroll every frame.
     */
    public float listScroll, listScrollStart, listMaxScroll, listVelocity;
    public int listHoverRow = -1, listPressedRow = -1, listTouchY;
    public boolean listDragging;
    /** Scroll values the country, item and growth dialogs write (the side list's). */
    public float maxScroll, scrollOffset, scrollMax, growthListMaxScroll, maxTabScroll;
    public int toolbarX, toolButtonW, toolSize, toolHover = -1;
    public int viewX, viewY, viewWidth, viewHeight;
    public int tabY, tabH, tabW, tabWidth, tabViewWidth, tabHover = -1;
    public float tabStartX, tabSpacing;
    public int historyX, historyY, historyW, historyH, historyHoverRow = -1, historyPressedRow = -1;
    public boolean historyOpen, historyHeaderHover, historyDragging;
    public float historyScroll, historyMaxScroll, historyDragStartY, historyDragStartScroll;
    public int undoX, undoY, undoW, undoH, redoX, redoY, redoW, redoH;
    public boolean undoHover, redoHover, undoPressed, redoPressed;
    public int selBarX, selBarY, selBarW, selBarH, selButtonSize, selectionButtonHover = -1;
    /**
     * Its length, seven, sets how many selection-bar buttons are laid out and drawn, and how wide
     * the bar is.
     */
    public int[] selButtonX = new int[7];
    public int gridToggleX, gridToggleY, gridToggleW, gridToggleH;
    public boolean gridToggleShown, gridToggleHover;
    public int regionToggleX, regionToggleY, regionToggleW, regionToggleH;
    public boolean regionToggleHover;
    public boolean saveHover, exitHover, savePressed, exitPressed;
    public int countryFieldHover = -1, regionFieldHover = -1;
    public boolean deleteCountryHover, deletePressed, createHover, createPressed, clearRelationsHover,
            clearRelationsPressed, deleteRegionHover, deleteRegionPressed;
    public boolean addLayerHover, addLayerPressed, deleteLayerHover, deleteLayerPressed, opacityDragging,
            layerReordering, brushSliderDragging;
    public int reorderIndex = -1;
    public int dragStartX;
    public float dragStartValue;
    public int cityAddX, cityAddY, cityAddW, cityAddH, cityRenameX, cityRenameY, cityRenameW, cityRenameH,
            cityLevelDownX, cityLevelDownY, cityLevelDownW, cityLevelDownH, cityLevelUpX, cityLevelUpY,
            cityLevelUpW, cityLevelUpH, cityMainX, cityMainY, cityMainW, cityMainH, cityDeleteX, cityDeleteY,
            cityDeleteW, cityDeleteH, cityUpX, cityUpY, cityUpW, cityUpH, cityDownX, cityDownY, cityDownW,
            cityDownH, cityLeftX, cityLeftY, cityLeftW, cityLeftH, cityRightX, cityRightY, cityRightW,
            cityRightH, cityStepX, cityStepY, cityStepW, cityStepH;
    public boolean cityAddHover, cityAddPressed, cityRenameHover, cityRenamePressed, cityLevelDownHover,
            cityLevelDownPressed, cityLevelUpHover, cityLevelUpPressed, cityMainHover, cityMainPressed,
            cityDeleteHover, cityDeletePressed, cityUpHover, cityUpPressed, cityDownHover, cityDownPressed,
            cityLeftHover, cityLeftPressed, cityRightHover, cityRightPressed, cityStepHover, cityStepPressed;
    public int resPrevX, resNextX, resArrowY, resArrowW, resArrowH, resStepperHover = -1;
    public boolean resPrevHover, resNextHover;
    public int stepperY, stepperSize, stepperMinusX, stepperPlusX;
    public int enableX, enableY, enableSize, previewY, previewSize, depositsToggleY, depositsToggleH;
    public int regenX, regenY, regenW, regenH;
    public boolean enableHover, previewHover, depositsToggleHover, regenHover;
    public int diplomacyHover = -1;
    public int relSliderX, relSliderY, relSliderW, relSliderH, relEditX, relEditY, relEditW, relEditH;
    public int diploButtonY, diploButtonH;
    public boolean govPickerOpen, relationPickerOpen;
    public int govPanelX, govPanelY, govPanelW, govPanelH;
    public int govListX, govListY, govListW, govListH, govCloseX, govCloseY, govCloseW, govCloseH;
    public int govHoverIndex = -1, govPressedIndex = -1, govDragStartY;
    public boolean govCloseHover, govClosePressed, govListDragging;
    public float govScroll, govMaxScroll, govScrollImpulse, govDragStartScroll;
    public int relListX, relListY, relListW, relListH, relCloseX, relCloseY, relCloseW, relCloseH;
    public int relHoverIndex = -1, relPressedIndex = -1, relDragStartY;
    public boolean relCloseHover, relClosePressed, relListDragging;
    public float relScroll, relMaxScroll, relScrollImpulse, relDragStartScroll;

    // ------------------------------------------------------------------ construction and loading

    protected MapEditor(GameContext game, ScenarioData scenario) {
        this.game = game;
        this.scenario = scenario;
        String id = scenario == null ? null : ScenarioData.getFileName(scenario.directory);
        // The file prefix of every layer image: the name ScenarioData derives from the folder,
        // else the folder name, else "map" when there is no scenario.
        this.mapId = id != null ? id : scenario != null ? scenario.folderName : "map";
        // A stack pair for every ordinal, so undo, redo and historyRows work on every tab, even
        // ones with no layer image.
        for (int i = 0; i < 9; i++) {
            undoStacks[i] = new ArrayList<>();
            redoStacks[i] = new ArrayList<>();
        }
        // This cast throws ClassCastException when a subclass is not EditorScreen2, so only
        // EditorScreen2 can be constructed.
        this.host = new Host((EditorScreen2) this);
        this.countryPoolPanel = new CountryPoolPanel(host);
        this.countryPool = countryPoolPanel;
        this.sharePanel = countryPoolPanel;
        this.refLayerWorkspace = new RefLayerWorkspace(game, scenario);
        this.refLayers = refLayerWorkspace;
        this.drawerPanel = refLayerWorkspace;
        this.libraryPanel = refLayerWorkspace;
        this.importHandler = new MapImportHandler(this);
        this.scenarioImport = new ScenarioImportPanel(importHandler);
        this.toolPanel = scenarioImport;
        this.depositPreview = new DepositPreview(host);
        // Fills every layer, list and setting before the screen is shown, so layout and render
        // never meet a null political image.
        loadScenario();
        try {
            refLayerWorkspace.load();
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read the reference layers", e);
        }
    }

    /** Reads every part of the scenario this editor edits; missing parts start blank. */
    public final void loadScenario() {
        Pixmap political = readLayer(ScenarioTransfer.MapLayer.POLITICAL);
        if (political == null) {
            // With no readable political map the editor starts on a 400 x 300 white image; its
            // size then sizes every other tab layer.
            political = blank(400, 300, 0xFFFFFFFF);
        }
        int w = political.getWidth(), h = political.getHeight();
        setLayer(ActionKind.POLITICAL.ordinal(), political, false);
        // fit rescales a differently sized landscape to the political size or makes a filled
        // blank. Every tab layer shares one grid, so the same x, y addresses the same place on all
        // of them.
        setLayer(ActionKind.LANDSCAPE.ordinal(), fit(readLayer(ScenarioTransfer.MapLayer.LANDSCAPE), w, h, 0x204A0BFF), false);
        setLayer(ActionKind.GROWTH.ordinal(), fit(readLayer(ScenarioTransfer.MapLayer.GROWTH), w, h, 0xFFFFFFFF), false);
        // the wasteland image is the land/sea mask the country library's sea lock keeps templates off
        Pixmap wasteland = readLayer(ScenarioTransfer.MapLayer.WASTELAND);
        // Set only when a wasteland file was read; a blank white wasteland created here leaves it
        // false.
        hasSeaMask = wasteland != null;
        setLayer(ActionKind.WASTELAND.ordinal(), fit(wasteland, w, h, 0xFFFFFFFF), false);
        // Resources and regions default to fully transparent, the value regionIdAt treats as no
        // region.
        setLayer(ActionKind.RESOURCES.ordinal(), fit(readLayer(ScenarioTransfer.MapLayer.RESOURCES), w, h, 0), false);
        setLayer(ActionKind.REGIONS.ordinal(), fit(readLayer(ScenarioTransfer.MapLayer.REGIONS), w, h, 0), false);
        Pixmap background = readLayer(ScenarioTransfer.MapLayer.BACKGROUND);
        // A background at least as large as the map is kept at its own size (layerScale then
        // exceeds 1). A smaller or missing one is replaced by a map-sized canvas. For example, a
        // 400 x 300 image under an 800 x 600 map is stretched over the full canvas.
        if (background == null || background.getWidth() < w || background.getHeight() < h) {
            Pixmap base = blank(w, h, 0x2C4A6EFF);
            if (background != null) {
                base.drawPixmap(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, w, h);
                background.dispose();
            }
            background = base;
        }
        // smooth is true only for the background layer textures.
        setLayer(ActionKind.BACKGROUND.ordinal(), background, true);
        Layer base = new Layer();
        // The base layer gets its own copy, so painting it changes the copy while layer 3 keeps
        // the file image until resizeCanvas or a replacement.
        base.pixmap = base.bitmap = copyOf(background);
        base.texture = texture(base.pixmap, true);
        base.name = text("editor_map_layer_background", "Background");
        backgroundLayers.add(base);
        activeBackgroundLayer = base;
        // setLayer never marks layers dirty, and clearing here makes a fresh load count as
        // unchanged for isModified and savedLayer.
        java.util.Arrays.fill(layerDirty, false);

        countries.addAll(loadCountries(scenario));
        relations.addAll(loadDiplomacy(scenario));
        cities.addAll(loadCities(scenario));
        // CityGrid is given the political map's height and the city list.
        cityGrid = new CityGrid(h, cities);
        refreshCityList();
        // Flags are looked up only for countries known from country_tags.txt.
        for (CountryData c : countries) {
            FileHandle flag = findFlagFile(c.tag);
            if (flag != null) loadFlag(flag, c.tag);
        }
        // A failed regions read gives an empty region set, so the editor still opens.
        try {
            mapRegions = MapRegions.load(scenario == null ? "" : scenario.directory, mapId);
        } catch (RuntimeException e) {
            mapRegions = new MapRegions();
        }
        regions = mapRegions;
        // Terrain falls back to copies of the presets, so editing a type never changes a template;
        // get(0) is then always valid, since the presets are non-empty.
        terrainTypes.addAll(loadTerrain(scenario));
        if (terrainTypes.isEmpty()) {
            for (TerrainType p : terrainPresets) terrainTypes.add(copyTerrain(p));
        }
        selectedTerrain = terrainTypes.get(0);
        ArrayList<ScenarioItem> growth = loadGrowth(scenario);
        // With no growth.json, the colours are taken from the growth image instead.
        if (growth.isEmpty()) growth = growthFromImage(layerPixmaps[ActionKind.GROWTH.ordinal()]);
        growthEntries.addAll(growth);
        depositSettings = scenario == null ? null : ManualDeposits.loadFromFolder(scenario.directory);
        if (depositSettings == null) depositSettings = ManualDeposits.createDefault();
        // -1 selects the eraser row when there are no deposit types.
        selectedResource = depositSettings.types.isEmpty() ? -1 : 0;
        selectedCountry = countries.isEmpty() ? null : countries.get(0);
        // The paint colour starts as the first country's colour so the Political tab paints it at
        // once.
        if (selectedCountry != null) paintColor.set(colorOf(selectedCountry.color));
        selection = new Selection(w, h);
        // Clears the change flags raised while loading so isModified starts false.
        dirty = modified = unsavedChanges = mapDirty = false;
    }

    /**
     * Returns an RGBA8888 image with blending off, so getPixel values compare as RRGGBBAA and
     * drawPixel replaces pixels, alpha included. A conversion draws the image into a new RGBA8888
     * copy and disposes the original. A read that throws records the layer in unreadLayers and
     * returns null.
     */
    private Pixmap readLayer(ScenarioTransfer.MapLayer layer) {
        try {
            Pixmap image = ScenarioTransfer.loadLayer(scenario, layer);
            if (image == null) return null;
            if (image.getFormat() == Pixmap.Format.RGBA8888) {
                image.setBlending(Pixmap.Blending.None);
                return image;
            }
            Pixmap rgba = new Pixmap(image.getWidth(), image.getHeight(), Pixmap.Format.RGBA8888);
            rgba.setBlending(Pixmap.Blending.None);
            rgba.drawPixmap(image, 0, 0);
            image.dispose();
            return rgba;
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read the " + layer + " layer", e);
            unreadLayers.add(layer);
            return null;
        }
    }

    /** image at w x h (scaled with hard edges), or a new one filled with rgba. */
    private static Pixmap fit(Pixmap image, int w, int h, int rgba) {
        if (image == null) return blank(w, h, rgba);
        if (image.getWidth() == w && image.getHeight() == h) return image;
        Pixmap out = ScenarioTransfer.resize(image, w, h, false);
        image.dispose();
        out.setBlending(Pixmap.Blending.None);
        return out;
    }

    /** A new RGBA8888 image filled with rgba, drawing without blending. */
    public static Pixmap blank(int w, int h, int rgba) {
        // Sizes are raised to at least 1, since a zero-sized Pixmap cannot be filled.
        Pixmap b = new Pixmap(Math.max(1, w), Math.max(1, h), Pixmap.Format.RGBA8888);
        b.setBlending(Pixmap.Blending.None);
        b.setColor(rgba);
        b.fill();
        return b;
    }

    public static Pixmap copyOf(Pixmap src) {
        // Blending is off on the copy, so drawPixmap copies pixels exactly, alpha included, rather
        // than compositing them over the blank copy.
        Pixmap b = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
        b.setBlending(Pixmap.Blending.None);
        b.drawPixmap(src, 0, 0);
        return b;
    }

    public static Texture texture(Pixmap pixmap, boolean smooth) {
        Texture t = new Texture(pixmap);
        // Linear gives smooth scaling; Nearest keeps hard pixel edges when zoomed in.
        Texture.TextureFilter f = smooth ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
        t.setFilter(f, f);
        return t;
    }

    /** Installs image as the layer of ordinal index (its old image and texture are released). */
    private void setLayer(int index, Pixmap image, boolean smooth) {
        // The old image is disposed unless it is the very object being installed. The texture is
        // always rebuilt, since its size may change.
        Pixmap old = layerPixmaps[index];
        if (old != null && old != image) old.dispose();
        if (layerTextures[index] != null) layerTextures[index].dispose();
        image.setBlending(Pixmap.Blending.None);
        layerPixmaps[index] = image;
        layerTextures[index] = texture(image, smooth);
    }

    /** The MapImportHandler's way in: a layer image replaced (from another scenario). */
    public final void setLayerPixmap(int index, Pixmap image, boolean smooth) {
        if (image == null) return;
        if (image.getFormat() != Pixmap.Format.RGBA8888) {
            Pixmap rgba = copyOf(image);
            image.dispose();
            image = rgba;
        }
        setLayer(index, image, smooth);
        layerDirty[index] = true;
        if (index == ActionKind.POLITICAL.ordinal()) {
            selection = new Selection(image.getWidth(), image.getHeight());
            cityGrid = new CityGrid(image.getHeight(), cities);
        }
        if (index == ActionKind.BACKGROUND.ordinal() && backgroundLayers.isEmpty()) {
            Layer base = new Layer();
            base.pixmap = base.bitmap = copyOf(image);
            base.texture = texture(base.pixmap, true);
            base.name = text("editor_map_layer_background", "Background");
            backgroundLayers.add(base);
        }
        markDirty();
    }

    public final void markLayerDirty(int index) {
        if (index >= 0 && index < 9) layerDirty[index] = true;
        markDirty();
    }

    /** Scales the background canvas (layer 3 and every background layer) to w x h. */
    public final void resizeCanvas(int w, int h) {
        int bg = ActionKind.BACKGROUND.ordinal();
        Pixmap current = layerPixmaps[bg];
        if (current != null && current.getWidth() == w && current.getHeight() == h) return;
        if (current != null) setLayer(bg, ScenarioTransfer.resize(current, w, h, true), true);
        for (MapLayer l : backgroundLayers) {
            if (l.pixmap == null || (l.pixmap.getWidth() == w && l.pixmap.getHeight() == h)) continue;
            Pixmap scaled = ScenarioTransfer.resize(l.pixmap, w, h, true);
            scaled.setBlending(Pixmap.Blending.None);
            l.pixmap.dispose();
            l.pixmap = scaled;
            if (l instanceof Layer) ((Layer) l).bitmap = scaled;
            if (l.texture != null) l.texture.dispose();
            l.texture = texture(scaled, true);
        }
        clearHistory(bg);
        layerDirty[bg] = true;
        markDirty();
    }

    public static int maxTextureSize() {
        return 2048;
    }

    public static int maxBackgroundSize() {
        return 2048;
    }

    public static Pixmap scaleBitmap(Pixmap src, int w, int h) {
        // Sizes are raised to at least 1; blending is switched off on the result so later pixel
        // writes replace rather than blend.
        Pixmap out = ScenarioTransfer.resize(src, Math.max(1, w), Math.max(1, h), true);
        out.setBlending(Pixmap.Blending.None);
        return out;
    }

    public final void releasePixmap(Pixmap pixmap) {
        if (pixmap != null) pixmap.dispose();
    }

    public final void releaseBitmap(Pixmap pixmap) {
        releasePixmap(pixmap);
    }

    public static void disposeLayerPixmap(MapEditor editor, Pixmap pixmap) {
        editor.releasePixmap(pixmap);
    }

    // ---- scenario files

    private static FileHandle file(ScenarioData scenario, String name) {
        return scenario == null ? null : ScenarioTransfer.findFile(scenario, name);
    }

    /** "key = value" lines of a scenario file ("//" comments and blank lines skipped), in order. */
    public static LinkedHashMap<String, String> readKeyValues(ScenarioData scenario, String name) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        FileHandle f = file(scenario, name);
        if (f == null) return out;
        try {
            for (String line : f.readString("UTF-8").split("\r?\n")) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("//")) continue;
                int eq = t.indexOf('=');
                if (eq <= 0) continue;
                out.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read " + name, e);
        }
        return out;
    }

    /** The countries of country_tags.txt ("#RRGGBB = tag") with their names and governments. */
    public static ArrayList<CountryData> loadCountries(ScenarioData scenario) {
        ArrayList<CountryData> out = new ArrayList<>();
        LinkedHashMap<String, String> en = readKeyValues(scenario, "country_names_Eng.txt");
        // English names come from country_names_Eng.txt, else from country_names.txt when that
        // file is empty or missing.
        if (en.isEmpty()) en = readKeyValues(scenario, "country_names.txt");
        LinkedHashMap<String, String> ru = readKeyValues(scenario, "country_names_Rus.txt");
        LinkedHashMap<String, String> gov = readKeyValues(scenario, "governments.txt");
        for (java.util.Map.Entry<String, String> e : readKeyValues(scenario, "country_tags.txt").entrySet()) {
            String hex = e.getKey();
            // Keys without '#' get one and are upper-cased. For example, "ff0000 = FRA" gives tag
            // "fra" and colour "#FF0000".
            if (!hex.startsWith("#")) hex = "#" + hex;
            CountryData c = new CountryData(e.getValue().toLowerCase(Locale.ROOT), hex.toUpperCase(Locale.ROOT));
            c.nameEn = valueOf(en, c.tag);
            c.nameRu = valueOf(ru, c.tag);
            String form = valueOf(gov, c.tag);
            if (!form.isEmpty()) c.government = form;
            out.add(c);
        }
        return out;
    }

    /**
     * A linear scan matching the tag ignoring case; the first match wins, and a missing tag gives
     * "", which loadCountries treats as no name.
     */
    private static String valueOf(LinkedHashMap<String, String> map, String tag) {
        for (java.util.Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tag)) return e.getValue();
        }
        return "";
    }

    /** diplomacy.txt: "from to = value" lines (ally, war, vassal or -100..100). */
    public static ArrayList<DiplomacyRelation> loadDiplomacy(ScenarioData scenario) {
        ArrayList<DiplomacyRelation> out = new ArrayList<>();
        for (java.util.Map.Entry<String, String> e : readKeyValues(scenario, "diplomacy.txt").entrySet()) {
            // The key splits on whitespace, commas or semicolons, and only two-tag keys are kept.
            // For example, "fra ger = war" gives from "fra", to "ger", value "war"; "fra,ger;ita =
            // 1" has three parts and is skipped.
            String[] pair = e.getKey().trim().split("[\\s,;]+");
            if (pair.length != 2) continue;
            out.add(new DiplomacyRelation(pair[0].toLowerCase(Locale.ROOT), pair[1].toLowerCase(Locale.ROOT),
                    e.getValue().trim().toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /** cities.json: [{id, name, x, y, level, main}]. */
    public static ArrayList<MapNode> loadCities(ScenarioData scenario) {
        ArrayList<MapNode> out = new ArrayList<>();
        FileHandle f = file(scenario, "cities.json");
        if (f == null) return out;
        try {
            JsonValue root = new JsonReader().parse(f);
            // Accepts either a bare array or an object holding a "cities" array.
            JsonValue arr = root == null ? null : root.isArray() ? root : root.get("cities");
            if (arr == null) return out;
            for (JsonValue c = arr.child; c != null; c = c.next) {
                // A missing id defaults to the city's index in the list so far, so ids stay
                // distinct only when the file gives them or gives none.
                MapNode n = new MapNode(c.getInt("id", out.size()), c.getString("name", ""), c.getFloat("x", 0),
                        c.getFloat("y", 0), c.getBoolean("main", false));
                n.level = c.getInt("level", 1);
                out.add(n);
            }
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read cities.json", e);
        }
        return out;
    }

    /** terrain.json (or terrain_config.json): the TERRAIN array. */
    public static ArrayList<TerrainType> loadTerrain(ScenarioData scenario) {
        FileHandle f = file(scenario, "terrain.json");
        // terrain_config.json is tried only when terrain.json is absent.
        if (f == null) f = file(scenario, "terrain_config.json");
        if (f == null) return new ArrayList<>();
        try {
            return parseTerrain(new JsonReader().parse(f));
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read terrain.json", e);
            return new ArrayList<>();
        }
    }

    public static ArrayList<TerrainType> parseTerrain(JsonValue root) {
        ArrayList<TerrainType> out = new ArrayList<>();
        JsonValue arr = root == null ? null : root.get("TERRAIN");
        if (arr == null) return out;
        for (JsonValue e = arr.child; e != null; e = e.next) {
            JsonValue tags = e.get("RESOURCE_TAGS");
            // Missing fields get defaults: name "unknown", colour black, multipliers 1.0, bonuses
            // 10. The colour goes through parseColor and drops its alpha.
            TerrainType t = new TerrainType(e.getString("NAME", "unknown"), parseColor(e.getString("COLOR", "#000000")) >>> 8,
                    e.getFloat("CAPTURE_SPEED_MULTIPLIER", 1.0F), e.getInt("ATTACK_BONUS", 10), e.getInt("DEFENSE_BONUS", 10),
                    e.getFloat("MOVEMENT_SPEED_MULTIPLIER", 1.0F), e.getBoolean("IS_WATER", false),
                    e.getBoolean("TRANSPARENT", false), tags != null && tags.isArray() ? tags.asStringArray() : null);
            // PASSABLE and BUILDABLE default to the opposite of IS_WATER; terrainJson writes them
            // only when they differ from that default.
            t.passable = e.getBoolean("PASSABLE", !t.isWater);
            t.buildable = e.getBoolean("BUILDABLE", !t.isWater);
            out.add(t);
        }
        return out;
    }

    /** growth.json: [{color, name, value}], the growth value of each colour of the growth map. */
    public static ArrayList<ScenarioItem> loadGrowth(ScenarioData scenario) {
        ArrayList<ScenarioItem> out = new ArrayList<>();
        FileHandle f = file(scenario, "growth.json");
        if (f == null) return out;
        try {
            JsonValue root = new JsonReader().parse(f);
            // Accepts a bare array or an object holding a "growth" array; colours are normalised
            // to "#RRGGBB".
            JsonValue arr = root == null ? null : root.isArray() ? root : root.get("growth");
            if (arr == null) return out;
            for (JsonValue e = arr.child; e != null; e = e.next) {
                ScenarioItem item = new ScenarioItem();
                item.color = normalizeHex(e.getString("color", "#FFFFFF"));
                item.name = e.getString("name", "");
                item.value = e.getFloat("value", 0);
                out.add(item);
            }
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read growth.json", e);
        }
        return out;
    }

    /** The distinct colours of a growth image (at most 32), as entries without a value. */
    public static ArrayList<ScenarioItem> growthFromImage(Pixmap image) {
        ArrayList<ScenarioItem> out = new ArrayList<>();
        if (image == null) return out;
        IntArray seen = new IntArray();
        // Every second pixel on both axes is sampled, a quarter of the image, stopping after 32
        // distinct colours. For example, a 100 x 100 image gives at most 2500 samples. Each
        // colour's hex becomes its name, with value 0.
        for (int y = 0; y < image.getHeight() && seen.size < 32; y += 2) {
            for (int x = 0; x < image.getWidth() && seen.size < 32; x += 2) {
                int rgb = image.getPixel(x, y) >>> 8;
                if (seen.contains(rgb)) continue;
                seen.add(rgb);
                ScenarioItem item = new ScenarioItem();
                item.color = String.format("#%06X", rgb);
                item.name = item.color;
                out.add(item);
            }
        }
        return out;
    }

    private FileHandle findFlagFile(String tag) {
        if (scenario == null || tag == null || tag.isEmpty()) return null;
        // Tries flags/TAG.png in upper case first, then in lower case.
        for (String name : new String[] {tag.toUpperCase(Locale.ROOT), tag.toLowerCase(Locale.ROOT)}) {
            FileHandle f = ScenarioFileResolver.resolveFile(scenario.directory + "flags/" + name + ".png");
            if (f.exists()) return f;
        }
        return null;
    }

    /** Reads a flag image for tag (replacing the one it had). */
    public final void loadFlag(FileHandle file, String tag) {
        try {
            Pixmap flag = new Pixmap(file);
            Pixmap old = flagBitmaps.put(tag.toLowerCase(Locale.ROOT), flag);
            // The replaced bitmap is disposed, and the cached texture dropped so flagTexture
            // rebuilds it from the new image.
            if (old != null && old != flag) old.dispose();
            Texture t = flagTextures.remove(tag.toLowerCase(Locale.ROOT));
            if (t != null) t.dispose();
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Could not read the flag of " + tag, e);
        }
    }

    /**
     * Builds the texture on first use and caches it under the lower-case tag; returns null for a
     * null tag or a country without a flag.
     */
    public final Texture flagTexture(String tag) {
        if (tag == null) return null;
        String key = tag.toLowerCase(Locale.ROOT);
        Texture t = flagTextures.get(key);
        if (t == null) {
            Pixmap b = flagBitmaps.get(key);
            if (b == null) return null;
            t = texture(b, true);
            flagTextures.put(key, t);
        }
        return t;
    }

    public static TerrainType copyTerrain(TerrainType p) {
        // The resource tags array is cloned so edits to the copy do not reach the source.
        TerrainType t = new TerrainType(p.name, p.color, p.captureSpeed, p.attackBonus, p.defenseBonus, p.movementSpeed,
                p.isWater, p.transparent, p.resourceTags == null ? null : p.resourceTags.clone());
        t.passable = p.passable;
        t.buildable = p.buildable;
        return t;
    }

    // ------------------------------------------------------------------ layout

    public final void updateProjection() {
        int w = Math.max(1, UiDraw.screenWidth), h = Math.max(1, UiDraw.screenHeight);
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, h);
        projection.val[5] = -2f / h;
        projection.val[13] = 1;
    }

    /** The height of the fields above the side list for the active tab. */
    public final int detailHeight() {
        switch (activeTab) {
            case POLITICAL:
                return UiDraw.dp(selectedCountry == null ? 118 : 278);
            case LANDSCAPE:
                return selectedTerrain == null ? UiDraw.dp(10) : UiDraw.dp(263 + 28 * ((terrainPresets.length + 2) / 3) + 12);
            case GROWTH:
                return UiDraw.dp(selectedGrowth == null ? 118 : 178);
            case BACKGROUND:
                return UiDraw.dp(198);
            case REGIONS:
                return UiDraw.dp(selectedRegion == null ? 40 : 292);
            case WASTELAND:
                return UiDraw.dp(40);
            case RESOURCES:
                return (depositSettings != null && depositSettings.generateProcedural
                        ? (depositsExpanded ? regenY + regenH : depositsToggleY + depositsToggleH)
                        : previewY + previewSize) - sideY + UiDraw.dp(12);
            case CITIES:
                return UiDraw.dp(selectedCity == null ? 52 : 198);
            case DIPLOMACY:
            default:
                return UiDraw.dp(selectedCountry == null ? 40 : 278);
        }
    }

    /** Places every rectangle the handler hit-tests, for the current screen size and tab. */
    public final void layout() {
        int w = Math.max(1, UiDraw.screenWidth), h = Math.max(1, UiDraw.screenHeight);
        sideAreaW = Math.max(UiDraw.dp(300), Math.min(UiDraw.dp(400), (int) (w * 0.3F)));
        sideX = UiDraw.dp(10);
        sideW = sideAreaW - UiDraw.dp(20);
        saveX = sideX;
        saveY = UiDraw.dp(8);
        saveH = UiDraw.dp(40);
        saveW = (sideW - UiDraw.dp(10)) / 2;
        exitX = saveX + saveW + UiDraw.dp(10);
        exitY = saveY;
        exitW = sideW - saveW - UiDraw.dp(10);
        exitH = saveH;
        // Top of the tab-specific fields: under the Save and Exit row plus 26 dp for the title
        // line.
        sideY = saveY + saveH + UiDraw.dp(26);

        toolSize = UiDraw.dp(44);
        toolButtonW = toolSize;
        toolbarX = sideAreaW + UiDraw.dp(6);
        // The view starts right of the tool column and takes the rest of the width, at least 1
        // pixel.
        viewX = toolbarX + toolButtonW + UiDraw.dp(6);
        viewY = 0;
        viewWidth = Math.max(1, w - viewX);
        viewHeight = h;

        // resources tab rows (their bottom sets that tab's list top)
        resArrowW = UiDraw.dp(40);
        resArrowH = UiDraw.dp(36);
        resArrowY = sideY + UiDraw.dp(4);
        resPrevX = sideX;
        resNextX = sideX + sideW - resArrowW;
        stepperSize = UiDraw.dp(36);
        stepperY = sideY + UiDraw.dp(48);
        stepperPlusX = sideX + sideW - stepperSize;
        stepperMinusX = stepperPlusX - stepperSize - UiDraw.dp(60);
        enableSize = UiDraw.dp(28);
        enableX = sideX;
        enableY = sideY + UiDraw.dp(94);
        previewSize = UiDraw.dp(28);
        previewY = sideY + UiDraw.dp(130);
        depositsToggleY = sideY + UiDraw.dp(168);
        depositsToggleH = UiDraw.dp(34);
        regenX = sideX;
        regenY = depositsToggleY + depositsToggleH + UiDraw.dp(6);
        regenW = sideW;
        regenH = UiDraw.dp(34);

        // cities tab buttons
        int b = UiDraw.dp(40), gap = UiDraw.dp(6);
        cityAddX = sideX;
        cityAddY = sideY + UiDraw.dp(4);
        cityAddW = sideW;
        cityAddH = b;
        cityRenameX = sideX;
        cityRenameY = sideY + UiDraw.dp(54);
        cityRenameW = sideW - 2 * (b + gap);
        cityRenameH = b;
        cityLevelDownX = cityRenameX + cityRenameW + gap;
        cityLevelDownY = cityRenameY;
        cityLevelDownW = b;
        cityLevelDownH = b;
        cityLevelUpX = cityLevelDownX + b + gap;
        cityLevelUpY = cityRenameY;
        cityLevelUpW = b;
        cityLevelUpH = b;
        cityMainX = sideX;
        cityMainY = sideY + UiDraw.dp(100);
        cityMainW = (sideW - gap) / 2;
        cityMainH = b;
        cityDeleteX = cityMainX + cityMainW + gap;
        cityDeleteY = cityMainY;
        cityDeleteW = sideW - cityMainW - gap;
        cityDeleteH = b;
        // The five movement buttons sit in one row; the step button takes whatever width is left,
        // at least one button wide.
        int arrowsY = sideY + UiDraw.dp(146);
        cityLeftX = sideX;
        cityUpX = cityLeftX + b + gap;
        cityDownX = cityUpX + b + gap;
        cityRightX = cityDownX + b + gap;
        cityStepX = cityRightX + b + gap;
        cityLeftY = cityUpY = cityDownY = cityRightY = cityStepY = arrowsY;
        cityLeftW = cityUpW = cityDownW = cityRightW = b;
        cityLeftH = cityUpH = cityDownH = cityRightH = cityStepH = b;
        cityStepW = Math.max(b, sideX + sideW - cityStepX);

        // diplomacy tab
        relSliderX = sideX;
        relSliderY = sideY + UiDraw.dp(40);
        relSliderW = sideW;
        relSliderH = UiDraw.dp(30);
        relEditX = sideX;
        relEditY = sideY + UiDraw.dp(84);
        relEditW = sideW;
        relEditH = UiDraw.dp(36);
        diploButtonY = sideY + UiDraw.dp(134);
        diploButtonH = UiDraw.dp(36);

        rowH = UiDraw.dp(36);
        rowGap = UiDraw.dp(4);
        rowHeight = rowH;
        itemHeight = rowH;
        itemGap = rowGap;
        // The list starts under the fields of the active tab, so the resource and city rows above
        // must already be placed when detailHeight runs.
        listY = sideY + detailHeight();
        listH = Math.max(rowH, h - listY - UiDraw.dp(10));
        listHeight = listH;
        int rows = listRowCount();
        // For example, 20 rows with 36 + 4 dp stride need 800 dp; with a 500 dp list, the scroll
        // can reach 300.
        listMaxScroll = Math.max(0, rows * (rowH + rowGap) - listH);
        listScroll = Math.max(0, Math.min(listScroll, listMaxScroll));

        tabH = UiDraw.dp(38);
        tabY = h - tabH - UiDraw.dp(8);
        tabSpacing = UiDraw.dp(4);
        tabStartX = viewX + UiDraw.dp(8);
        // Nine tabs share the view width less 16 dp margin and eight gaps. For example, at 1 px
        // per dp, a 1000 px view gives (1000 - 16 - 32) / 9 = 105 px, with 30 dp as the least.
        tabW = Math.max(UiDraw.dp(30), (int) ((viewWidth - UiDraw.dp(16) - 8 * tabSpacing) / 9));
        tabWidth = tabW;
        tabViewWidth = viewWidth;

        historyW = Math.min(UiDraw.dp(260), Math.max(UiDraw.dp(160), viewWidth / 3));
        historyX = viewX + viewWidth - historyW - UiDraw.dp(10);
        historyY = UiDraw.dp(68);
        // Closed, the panel is just its 30 dp header; open, it takes 140 to 360 dp, stopping 10 dp
        // above the tabs.
        historyH = historyOpen ? Math.max(UiDraw.dp(140), Math.min(UiDraw.dp(360), tabY - UiDraw.dp(10) - historyY)) : UiDraw.dp(30);
        undoX = historyX + UiDraw.dp(8);
        undoY = historyY + UiDraw.dp(36);
        undoW = (historyW - UiDraw.dp(24)) / 2;
        undoH = UiDraw.dp(30);
        redoX = undoX + undoW + UiDraw.dp(8);
        redoY = undoY;
        redoW = undoW;
        redoH = undoH;
        int rowsShown = historyRows().size();
        // The history rows are 29 dp tall in a list area of historyH less 82 dp for the header and
        // the undo and redo buttons.
        historyMaxScroll = Math.max(0, rowsShown * UiDraw.dp(29) - (historyH - UiDraw.dp(82)));
        historyScroll = Math.max(0, Math.min(historyScroll, historyMaxScroll));

        selButtonSize = UiDraw.dp(34);
        selBarH = UiDraw.dp(44);
        // at the view's bottom right, off the fitted map, level with the pixel grid and region
        // toggles at the left and clear of the launchers at the top left, which take their presses first
        selBarY = tabY - selBarH - UiDraw.dp(8);
        selBarW = selButtonX.length * (selButtonSize + UiDraw.dp(6)) + UiDraw.dp(6);
        selBarX = viewX + viewWidth - selBarW - UiDraw.dp(10);
        for (int i = 0; i < selButtonX.length; i++) {
            selButtonX[i] = selBarX + UiDraw.dp(6) + i * (selButtonSize + UiDraw.dp(6));
        }

        gridToggleW = UiDraw.dp(110);
        gridToggleH = UiDraw.dp(32);
        gridToggleX = viewX + UiDraw.dp(10);
        gridToggleY = tabY - gridToggleH - UiDraw.dp(8);
        // The pixel grid toggle appears only from 4x zoom; the region toggle then moves right of
        // it.
        gridToggleShown = zoom >= 4.0F;
        regionToggleW = UiDraw.dp(130);
        regionToggleH = gridToggleH;
        regionToggleX = gridToggleShown ? gridToggleX + gridToggleW + UiDraw.dp(8) : gridToggleX;
        regionToggleY = gridToggleY;

        govPanelW = Math.min(UiDraw.dp(420), w - UiDraw.dp(40));
        govPanelH = Math.min(UiDraw.dp(540), h - UiDraw.dp(40));
        govPanelX = (w - govPanelW) / 2;
        govPanelY = (h - govPanelH) / 2;
        govCloseW = UiDraw.dp(36);
        govCloseH = UiDraw.dp(36);
        govCloseX = govPanelX + govPanelW - govCloseW - UiDraw.dp(8);
        govCloseY = govPanelY + UiDraw.dp(8);
        govListX = govPanelX + UiDraw.dp(10);
        govListY = govPanelY + UiDraw.dp(54);
        govListW = govPanelW - UiDraw.dp(20);
        govListH = govPanelH - UiDraw.dp(64);
        // Rows are pickerRowH tall; the scroll is clamped to the rows that do not fit.
        govMaxScroll = Math.max(0, GovernmentForm.values().length * pickerRowH() - govListH);
        govScroll = Math.max(0, Math.min(govScroll, govMaxScroll));
        // The relation picker reuses the government picker's panel, close button and list
        // rectangles.
        relCloseW = govCloseW;
        relCloseH = govCloseH;
        relCloseX = govCloseX;
        relCloseY = govCloseY;
        relListX = govListX;
        relListY = govListY;
        relListW = govListW;
        relListH = govListH;
        relMaxScroll = Math.max(0, relationTargets.size() * pickerRowH() - relListH);
        relScroll = Math.max(0, Math.min(relScroll, relMaxScroll));

        // The panels get the current view and map geometry every layout, so their hit-tests follow
        // pan and zoom.
        countryPoolPanel.setMapView(viewX, viewWidth, viewHeight, mapWidth(), mapHeight(), panX, panY, zoom);
        refLayerWorkspace.setViewport(viewX, viewWidth, viewHeight, mapWidth(), mapHeight(), panX, panY, zoom);
        // The import panel's pick button sits in its own column, right of the reference and pool
        // buttons (both at viewX + 10, 46 wide), which share its height band.
        scenarioImport.setPanelX(viewX + UiDraw.dp(56));
    }

    public static int pickerRowH() {
        return UiDraw.dp(44);
    }

    /**
     * The political map, slot 0, defines the map grid; with no image the size is 1, which keeps
     * the divisions in fitView and layerScale defined.
     */
    public final int mapWidth() {
        Pixmap p = layerPixmaps[0];
        return p == null ? 1 : p.getWidth();
    }

    public final int mapHeight() {
        Pixmap p = layerPixmaps[0];
        return p == null ? 1 : p.getHeight();
    }

    /** Rows of the side list of the active tab. */
    public final int listRowCount() {
        switch (activeTab) {
            case POLITICAL:
                return countries.size() + 1;
            case DIPLOMACY:
                return countries.size();
            case LANDSCAPE:
                return terrainTypes.size();
            case GROWTH:
                return growthEntries.size() + 1;
            case BACKGROUND:
                return backgroundLayers.size();
            case REGIONS:
                return mapRegions.regions.size() + 2;
            case WASTELAND:
                return 2;
            case RESOURCES:
                return (depositSettings == null ? 0 : depositSettings.types.size()) + 1;
            case CITIES:
                return visibleCities.size();
            default:
                return 0;
        }
    }

    /** The height of all rows of the side list (rows times their stride). */
    public final int listContentHeight() {
        return listRowCount() * (rowH + rowGap);
    }

    /** The row of the side list under screen y (rowCount limits it), or -1. */
    public static int listRowAt(MapEditor e, int y, int rowCount) {
        int stride = e.rowH + e.rowGap;
        if (stride <= 0 || y < e.listY || y > e.listY + e.listH) return -1;
        int row = (int) ((y - e.listY + e.listScroll) / stride);
        return row >= 0 && row < rowCount ? row : -1;
    }

    public static void resetListScroll(MapEditor e) {
        e.listScroll = 0;
        e.listVelocity = 0;
    }

    public static void relayout(MapEditor e) {
        e.layout();
    }

    public final void relayout() {
        layout();
    }

    /** The on-screen order of the nine tabs. */
    public static ActionKind[] tabOrder() {
        return new ActionKind[] {ActionKind.POLITICAL, ActionKind.REGIONS, ActionKind.CITIES, ActionKind.DIPLOMACY,
                ActionKind.LANDSCAPE, ActionKind.GROWTH, ActionKind.RESOURCES, ActionKind.WASTELAND, ActionKind.BACKGROUND};
    }

    /** The tools of the column for the active tab. */
    public final EditorTool[] availableTools() {
        switch (activeTab) {
            case CITIES:
                return new EditorTool[] {EditorTool.SELECT};
            case DIPLOMACY:
                return new EditorTool[] {EditorTool.SELECT, EditorTool.DIPLO_ALLY, EditorTool.DIPLO_WAR,
                        EditorTool.DIPLO_VASSAL, EditorTool.DIPLO_MASTER, EditorTool.DIPLO_RELATION};
            case POLITICAL:
                return new EditorTool[] {EditorTool.SELECT, EditorTool.BRUSH, EditorTool.PEN, EditorTool.FILL,
                        EditorTool.LASSO, EditorTool.WAND, EditorTool.COLOR_REPLACE, EditorTool.REGION_ASSIGN};
            case REGIONS:
                return new EditorTool[] {EditorTool.SELECT, EditorTool.BRUSH, EditorTool.PEN, EditorTool.FILL,
                        EditorTool.LASSO, EditorTool.WAND, EditorTool.COLOR_REPLACE, EditorTool.REGION_FROM_COUNTRY};
            default:
                return new EditorTool[] {EditorTool.SELECT, EditorTool.BRUSH, EditorTool.PEN, EditorTool.FILL,
                        EditorTool.LASSO, EditorTool.WAND, EditorTool.COLOR_REPLACE};
        }
    }

    public static int toolSize(MapEditor e) {
        return e.toolSize;
    }

    /** The width of the brush bar at the top right of the view (size slider and colour swatch). */
    public static int brushBarWidth(MapEditor e) {
        return UiDraw.dp(384);
    }

    public static int selBarX(MapEditor e) {
        return e.selBarX;
    }

    public static int selBarW(MapEditor e) {
        return e.selBarW;
    }

    public static int selButtonSize(MapEditor e) {
        return e.selButtonSize;
    }

    // ------------------------------------------------------------------ screen

    @Override
    public void show() {
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        AppSupport.inputHandler.setInputProcessor(new DialogInput(new MapEditorInputHandler((EditorScreen2) this)));
    }

    @Override
    public void resize(int width, int height) {
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        layout();
        // The view is fitted only once, so later resizes keep the user's pan and zoom.
        if (!viewFitted) fitView();
    }

    private boolean viewFitted;
    /**
     * Cache of the selection overlay, rebuilt when the selection's bits or size change.
     */
    private Texture selectionTexture;
    private Pixmap selectionPixmap;
    private int selectionStamp = -1;

    /** Zooms so the whole map fits the view, centred. */
    public final void fitView() {
        int mw = mapWidth(), mh = mapHeight();
        if (viewWidth <= 1 || viewHeight <= 1) return;
        zoom = clamp(Math.min((float) viewWidth / mw, (float) (viewHeight - UiDraw.dp(60)) / mh) * 0.92F, MIN_ZOOM, MAX_ZOOM);
        panX = 0;
        panY = -UiDraw.dp(20);
        viewFitted = true;
    }

    @Override
    public void render(float delta) {
        // Values dialogs wrote under their own names are taken over before anything reads them
        // this frame.
        syncAliases();
        inputDialog.tick(delta);
        confirmDialog.update(delta);
        colorDialog.update(delta);
        if (toastTimer > 0) toastTimer = Math.max(0, toastTimer - delta);
        // A released finger ends a relation slider drag even when the handler saw no touch-up.
        if (!Gdx.input.isTouched()) relationSliderDragging = false;
        // Picker flings move by their impulse each frame, then the impulse decays.
        govScroll = scrollStep(govScroll, govScrollImpulse, govMaxScroll, delta);
        govScrollImpulse = decay(govScrollImpulse, delta);
        relScroll = scrollStep(relScroll, relScrollImpulse, relMaxScroll, delta);
        relScrollImpulse = decay(relScrollImpulse, delta);
        try {
            countryPoolPanel.update(delta);
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Country library update failed", e);
        }
        depositPreview.setVisible(depositPreview.isVisible() && activeTab == ActionKind.RESOURCES);
        depositPreview.update(delta);
        // Layout every frame follows zoom, tab and selection changes made since the last frame.
        layout();

        ScreenUtil.clear(BACKGROUND);
        SpriteBatch b = batch;
        b.setProjectionMatrix(projection);
        b.begin();
        // Drawing order sets stacking: map, side panel, tool column, view bars, the three panels,
        // pickers, dialogs, toast, and the busy overlay last so it covers everything.
        drawMap(b);
        drawSidePanel(b);
        drawToolColumn(b);
        drawViewBars(b);
        try {
            refLayerWorkspace.drawPanel(b, UiDraw.font);
            scenarioImport.draw(b, UiDraw.font);
            countryPoolPanel.render(b, UiDraw.font);
        } catch (RuntimeException e) {
            AppSupport.platformConfig.error(TAG, "Panel drawing failed", e);
        }
        if (govPickerOpen) drawGovernmentPicker(b);
        if (relationPickerOpen) drawRelationPicker(b);
        inputDialog.paint(b);
        confirmDialog.draw(b);
        colorDialog.draw(b);
        if (toastTimer > 0 && toastText != null) {
            int tw = UiDraw.textWidth(UiDraw.font, toastText) + UiDraw.dp(24), th = UiDraw.dp(36);
            int tx = viewX + (viewWidth - tw) / 2, ty = tabY - th - UiDraw.dp(52);
            UiDraw.fillRect(b, tx, ty, tw, th, UiDraw.panelColor);
            UiDraw.strokeRect(b, tx, ty, tw, th, UiDraw.borderColor);
            UiDraw.drawCenteredText(tx + tw / 2, ty + th / 2, UiDraw.textColor, b, toastText);
        }
        if (busy) {
            UiDraw.fillRect(b, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, new Color(0, 0, 0, 0.5F));
            UiDraw.drawCenteredText(UiDraw.screenWidth / 2, UiDraw.screenHeight / 2, UiDraw.textColor, b,
                    text("editor_saving", "Saving..."));
        }
        b.end();
    }

    /**
     * Moves the scroll by impulse per second and clamps it to 0..max.
     */
    private static float scrollStep(float scroll, float impulse, float max, float delta) {
        if (impulse == 0) return scroll;
        return Math.max(0, Math.min(max, scroll + impulse * delta));
    }

    private static float decay(float impulse, float delta) {
        // Keeps 2% of the impulse per second and stops it below 5. For example, 1000 over half a
        // second becomes 1000 x sqrt(0.02) ≈ 141.
        float v = impulse * (float) Math.pow(0.02, delta);
        return Math.abs(v) < 5 ? 0 : v;
    }

    /** Screen x of the map's left edge / y of its top edge. */
    public final float mapLeft() {
        // The map centre sits at the view centre plus pan. For example, viewX 400, viewWidth 1000,
        // panX 0, a 2000-wide map at zoom 0.46 gives 400 + 500 - 460 = 440.
        return viewX + viewWidth / 2.0F + panX - mapWidth() * zoom / 2.0F;
    }

    public final float mapTop() {
        // viewY is always 0, so the view centre is viewHeight / 2.
        return viewHeight / 2.0F + panY - mapHeight() * zoom / 2.0F;
    }

    public final float toImageX(float screenX) {
        // The inverse of toScreenX. With the numbers above, screen x 440 gives 1000 + (440 - 900)
        // / 0.46 = 0, the map's left edge.
        return mapWidth() / 2.0F + (screenX - (viewWidth / 2.0F + viewX + panX)) / zoom;
    }

    public final float toImageY(float screenY) {
        return mapHeight() / 2.0F + (screenY - (viewHeight / 2.0F + panY)) / zoom;
    }

    public final float toScreenX(float imageX) {
        return mapLeft() + imageX * zoom;
    }

    public final float toScreenY(float imageY) {
        return mapTop() + imageY * zoom;
    }

    private void drawTexture(SpriteBatch b, Texture t, float alpha) {
        if (t == null || alpha <= 0) return;
        b.setColor(1, 1, 1, alpha);
        // flipY is set because the projection puts y = 0 at the top, so the image's first row
        // lands at mapTop.
        b.draw(t, mapLeft(), mapTop(), mapWidth() * zoom, mapHeight() * zoom, 0, 0, t.getWidth(), t.getHeight(), false, true);
        b.setColor(Color.WHITE);
    }

    /** The map view: background layers, the active tab's layer and its overlays, clipped. */
    public final void drawMap(SpriteBatch b) {
        // The batch is flushed before clipping so earlier drawing is not cut by the view's clip,
        // and flushed again before unclipping so all map drawing is.
        b.flush();
        clip(viewX, viewY, viewWidth, viewHeight);
        try {
            refLayerWorkspace.drawBelowLayers(b);
        } catch (RuntimeException ignored) {
        }
        for (MapLayer l : backgroundLayers) drawTexture(b, l.texture, l.opacity);
        ActionKind tab = activeTab;
        int pol = ActionKind.POLITICAL.ordinal();
        switch (tab) {
            case POLITICAL:
            case CITIES:
            case DIPLOMACY:
                drawTexture(b, layerTextures[pol], 1.0F);
                // Region colours go over the political map at 25% when regions exist and the
                // toggle is on, except on Diplomacy.
                if (regionsShown && tab != ActionKind.DIPLOMACY && !mapRegions.regions.isEmpty()) {
                    drawTexture(b, layerTextures[ActionKind.REGIONS.ordinal()], 0.25F);
                }
                break;
            case LANDSCAPE:
            case GROWTH:
                drawTexture(b, layerTextures[tab.ordinal()], 1.0F);
                break;
            case RESOURCES:
                // Resources are drawn over a dimmed landscape so deposits can be placed by
                // terrain.
                drawTexture(b, layerTextures[ActionKind.LANDSCAPE.ordinal()], 0.6F);
                drawTexture(b, layerTextures[tab.ordinal()], 1.0F);
                break;
            case WASTELAND:
                drawTexture(b, layerTextures[pol], 0.5F);
                drawTexture(b, layerTextures[tab.ordinal()], 0.6F);
                break;
            case REGIONS:
                drawTexture(b, layerTextures[pol], 0.45F);
                drawTexture(b, layerTextures[tab.ordinal()], 0.85F);
                break;
            case BACKGROUND:
            default:
                break;
        }
        if (tab == ActionKind.RESOURCES) depositPreview.draw(b, mapLeft(), mapTop(), zoom);
        if (tab == ActionKind.CITIES || tab == ActionKind.POLITICAL) drawCities(b, tab == ActionKind.CITIES);
        if (tab == ActionKind.DIPLOMACY) drawRelationMarks(b);
        try {
            refLayerWorkspace.drawLayers(b, true);
            refLayerWorkspace.drawSelection(b);
        } catch (RuntimeException ignored) {
        }
        if (gridShown && gridToggleShown) drawGrid(b);
        drawSelectionOverlay(b);
        drawPaths(b);
        drawBrushPreview(b);
        b.flush();
        unclip();
    }

    private void drawCities(SpriteBatch b, boolean full) {
        float alpha = full ? 1.0F : 0.55F;
        Color fill = new Color(1, 1, 1, alpha);
        Color edge = new Color(0, 0, 0, alpha);
        for (MapNode c : cities) {
            float x = toScreenX(c.x + 0.5F), y = toScreenY(c.y + 0.5F);
            // Capitals start at 6 dp, other cities at 4 dp, plus one pixel per level above 1, at
            // most 4. For example, a level-3 capital gets dp(6) + 2.
            int r = UiDraw.dp(c.main ? 6 : 4) + Math.min(4, c.level - 1);
            UiDraw.fillRect(b, (int) x - r - 1, (int) y - r - 1, r * 2 + 2, r * 2 + 2, edge);
            UiDraw.fillRect(b, (int) x - r, (int) y - r, r * 2, r * 2, c == selectedCity ? HIGHLIGHT_COLOR : c.main ? Color.GOLD : fill);
            // Names show only on the Cities tab and from 1.5x zoom, where labels have room.
            if (full && zoom >= 1.5F) {
                UiDraw.drawText((int) x + r + UiDraw.dp(3), (int) y - UiDraw.dp(8), Color.WHITE, b, c.name + " (" + c.level + ")");
            }
        }
    }

    /** Lines from the selected country's centre to each country it has a relation with. */
    private void drawRelationMarks(SpriteBatch b) {
        if (selectedCountry == null) return;
        float[] from = countryCentre(selectedCountry);
        if (from == null) return;
        for (DiplomacyRelation r : relations) {
            // Each relation involving the selected country draws one line; a relation whose other
            // country is not in the list or has no pixels is skipped.
            String other = r.from.equalsIgnoreCase(selectedCountry.tag) ? r.to
                    : r.to.equalsIgnoreCase(selectedCountry.tag) ? r.from : null;
            if (other == null) continue;
            CountryData c = findCountry(other);
            float[] to = c == null ? null : countryCentre(c);
            if (to == null) continue;
            UiDraw.drawLine(toScreenX(from[0]), toScreenY(from[1]), toScreenX(to[0]), toScreenY(to[1]), UiDraw.dp(3),
                    relationColor(r.value), b);
        }
    }

    public static Color relationColor(String value) {
        if ("ally".equals(value)) return new Color(0.3F, 0.6F, 1.0F, 1);
        if ("war".equals(value)) return new Color(0.95F, 0.2F, 0.2F, 1);
        if ("vassal".equals(value)) return new Color(0.75F, 0.45F, 0.95F, 1);
        // A value that is not a number parses as 0 and draws green. For example, "-40" draws
        // orange and "25" green.
        int v = parseIntOr(value, 0);
        return v >= 0 ? new Color(0.3F, 0.85F, 0.4F, 1) : new Color(0.95F, 0.6F, 0.2F, 1);
    }

    /**
     * Centres cached by tag, cleared whenever editStamp changes, so any edit recomputes them.
     */
    private final java.util.HashMap<String, float[]> centres = new java.util.HashMap<>();
    private int centresStamp = -1;

    /** The mean position of a country's pixels on the political map (cached per edit), or null. */
    public final float[] countryCentre(CountryData c) {
        if (centresStamp != editStamp) {
            centres.clear();
            centresStamp = editStamp;
        }
        float[] cached = centres.get(c.tag);
        if (cached != null) return cached.length == 0 ? null : cached;
        Pixmap pol = layerPixmaps[0];
        int want = parseColor(c.color);
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < pol.getHeight(); y += 2) {
            for (int x = 0; x < pol.getWidth(); x += 2) {
                if ((pol.getPixel(x, y) | 0xFF) == want) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        float[] out = n == 0 ? new float[0] : new float[] {sx / (float) n, sy / (float) n};
        centres.put(c.tag, out);
        return n == 0 ? null : out;
    }

    private void drawGrid(SpriteBatch b) {
        Color c = new Color(0, 0, 0, 0.25F);
        int mw = mapWidth(), mh = mapHeight();
        // Only the visible cells are drawn: the image range under the view, clamped to the map.
        int x0 = Math.max(0, (int) toImageX(viewX)), x1 = Math.min(mw, (int) toImageX(viewX + viewWidth) + 1);
        int y0 = Math.max(0, (int) toImageY(0)), y1 = Math.min(mh, (int) toImageY(viewHeight) + 1);
        for (int x = x0; x <= x1; x++) UiDraw.fillRect(b, (int) toScreenX(x), (int) toScreenY(y0), 1, (int) ((y1 - y0) * zoom), c);
        for (int y = y0; y <= y1; y++) UiDraw.fillRect(b, (int) toScreenX(x0), (int) toScreenY(y), (int) ((x1 - x0) * zoom), 1, c);
    }

    /** A tinted copy of the selection, rebuilt when it changes. */
    private void drawSelectionOverlay(SpriteBatch b) {
        if (!hasSelection()) return;
        // A change is detected by the BitSet's hash code. A size change makes a new pixmap and
        // texture, and every pixel is rewritten whenever the stamp differs.
        int stamp = selection.bits.hashCode();
        if (selectionTexture == null || stamp != selectionStamp || selectionPixmap.getWidth() != selection.width
                || selectionPixmap.getHeight() != selection.height) {
            if (selectionPixmap == null || selectionPixmap.getWidth() != selection.width
                    || selectionPixmap.getHeight() != selection.height) {
                if (selectionPixmap != null) selectionPixmap.dispose();
                if (selectionTexture != null) selectionTexture.dispose();
                selectionPixmap = blank(selection.width, selection.height, 0);
                selectionTexture = null;
            }
            int on = 0x3D8BFF60, off = 0;
            for (int y = 0; y < selection.height; y++) {
                for (int x = 0; x < selection.width; x++) {
                    selectionPixmap.drawPixel(x, y, selection.isSelected(x, y) ? on : off);
                }
            }
            if (selectionTexture == null) selectionTexture = texture(selectionPixmap, false);
            else selectionTexture.draw(selectionPixmap, 0, 0);
            selectionStamp = stamp;
        }
        drawTexture(b, selectionTexture, 1.0F);
    }

    private void drawPaths(SpriteBatch b) {
        Color c = HIGHLIGHT_COLOR;
        // The lasso needs at least two points (four floats) to draw a segment.
        if (lassoPoints.size >= 4) {
            for (int i = 2; i + 1 < lassoPoints.size; i += 2) {
                UiDraw.drawLine(toScreenX(lassoPoints.get(i - 2)), toScreenY(lassoPoints.get(i - 1)),
                        toScreenX(lassoPoints.get(i)), toScreenY(lassoPoints.get(i + 1)), UiDraw.dp(2), c, b);
            }
        }
        if (!penPath.points.isEmpty()) {
            // The open pen path is drawn as tessellated segments, with a white square at each
            // anchor.
            DailyLongHistory xs = new DailyLongHistory(), ys = new DailyLongHistory();
            penPath.tessellate(xs, ys, false, 1.0F);
            for (int i = 1; i < xs.size; i++) {
                UiDraw.drawLine(toScreenX(xs.get(i - 1)), toScreenY(ys.get(i - 1)), toScreenX(xs.get(i)), toScreenY(ys.get(i)),
                        UiDraw.dp(2), c, b);
            }
            for (BezierPath.Anchor a : penPath.points) {
                int s = UiDraw.dp(6);
                UiDraw.fillRect(b, (int) toScreenX(a.x) - s / 2, (int) toScreenY(a.y) - s / 2, s, s, Color.WHITE);
            }
        }
    }

    private float brushPreviewTime;

    /** Shows the brush circle at the view centre for a moment (while its size is dragged). */
    public final void showBrushPreview() {
        // Draws the brush circle at the view centre for 0.6 s, counted down by drawBrushPreview.
        brushPreviewTime = 0.6F;
    }

    private void drawBrushPreview(SpriteBatch b) {
        boolean paintTool = tool == EditorTool.BRUSH;
        float cx, cy;
        if (brushPreviewTime > 0) {
            brushPreviewTime -= Gdx.graphics.getDeltaTime();
            cx = viewX + viewWidth / 2.0F;
            cy = viewHeight / 2.0F;
        } else if (paintTool && mouseX >= viewX && !isDialogOpen()) {
            cx = mouseX;
            cy = mouseY;
        } else {
            return;
        }
        // The radius is half the brush size in screen pixels. For example, size 6 at zoom 2 gives
        // 6 px; at least 1.
        float r = Math.max(1.0F, brushSize * zoom / 2.0F);
        UiDraw.drawRing(cx, cy, r + 1, r - 1, 0, 360, Color.WHITE, b);
    }

    // ---- side panel

    private void label(SpriteBatch b, int x, int y, String text) {
        UiDraw.drawText(x, y, UiDraw.mutedTextColor, b, text);
    }

    /** A button: filled box with centred text; active draws it in the accent colour. */
    public static void button(SpriteBatch b, int x, int y, int w, int h, String text, boolean hover, boolean active) {
        // Active beats hover for the fill; active buttons get black text on the accent fill.
        Color fill = active ? UiDraw.accentColor : hover ? UiDraw.hoverColor : UiDraw.buttonColor;
        UiDraw.fillRect(b, x, y, w, h, fill);
        UiDraw.strokeRect(b, x, y, w, h, UiDraw.borderColor);
        if (text != null && !text.isEmpty()) {
            String shown = fitText(text, w - UiDraw.dp(8));
            UiDraw.drawCenteredText(x + w / 2, y + h / 2, active ? Color.BLACK : UiDraw.textColor, b, shown);
        }
    }

    /**
     * Cuts one character at a time until text plus ".." fits, keeping at least one character, so
     * very long texts cost one width measure per character removed.
     */
    public static String fitText(String text, int width) {
        if (text == null) return "";
        if (UiDraw.textWidth(UiDraw.font, text) <= width) return text;
        String t = text;
        while (t.length() > 1 && UiDraw.textWidth(UiDraw.font, t + "..") > width) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    private void field(SpriteBatch b, int x, int y, int w, int h, String caption, String value, boolean hover) {
        // The caption sits 18 dp above the box.
        label(b, x, y - UiDraw.dp(18), caption);
        UiDraw.fillRect(b, x, y, w, h, hover ? UiDraw.hoverColor : UiDraw.buttonColor);
        UiDraw.strokeRect(b, x, y, w, h, UiDraw.borderColor);
        UiDraw.drawText(x + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, y, h), UiDraw.textColor, b,
                fitText(value == null ? "" : value, w - UiDraw.dp(16)));
    }

    private void swatch(SpriteBatch b, int x, int y, int w, int h, String caption, String hex, boolean hover) {
        label(b, x, y - UiDraw.dp(18), caption);
        UiDraw.fillRect(b, x, y, w, h, colorOf(hex));
        UiDraw.strokeRect(b, x, y, w, h, hover ? HIGHLIGHT_COLOR : UiDraw.borderColor);
        UiDraw.drawCenteredText(x + w / 2, y + h / 2, contrast(colorOf(hex)), b, hex == null ? "" : hex.toUpperCase(Locale.ROOT));
    }

    private static Color contrast(Color c) {
        // Weighted brightness above 0.55 gets black text. For example, white scores 1.0 and gets
        // black; pure red scores 0.3 and gets white.
        return c.r * 0.3F + c.g * 0.59F + c.b * 0.11F > 0.55F ? Color.BLACK : Color.WHITE;
    }

    public final void drawSidePanel(SpriteBatch b) {
        int h = UiDraw.screenHeight;
        UiDraw.fillRect(b, 0, 0, sideAreaW, h, PANEL_COLOR);
        UiDraw.fillRect(b, sideAreaW - 1, 0, 1, h, UiDraw.borderColor);
        // isModified also runs syncAliases, so the asterisk reflects flags dialogs set this frame.
        button(b, saveX, saveY, saveW, saveH, text("editor_save", "Save") + (isModified() ? " *" : ""), saveHover, savePressed);
        button(b, exitX, exitY, exitW, exitH, text("editor_exit", "Exit"), exitHover, exitPressed);
        String title = tabName(activeTab) + "  -  " + (scenario == null ? mapId : scenario.title);
        UiDraw.drawText(sideX, saveY + saveH + UiDraw.dp(6), UiDraw.textColor, b, fitText(title, sideW));
        int sx = sideX, sy = sideY, sw = sideW;
        switch (activeTab) {
            case POLITICAL:
                if (selectedCountry == null) {
                    button(b, sx, sy + UiDraw.dp(60), sw, UiDraw.dp(45), "+ " + text("editor_map_add_country_title", "Add country"),
                            createHover, createPressed);
                } else {
                    drawCountryFields(b, true);
                }
                break;
            case DIPLOMACY:
                drawDiplomacyFields(b);
                break;
            case LANDSCAPE:
                drawTerrainFields(b);
                break;
            case GROWTH:
                if (selectedGrowth == null) {
                    button(b, sx, sy + UiDraw.dp(60), sw, UiDraw.dp(45), "+ " + text("editor_map_growth_add", "Add growth colour"),
                            createHover, createPressed);
                } else {
                    swatch(b, sx, sy + UiDraw.dp(20), sw, UiDraw.dp(35), text("editor_map_prop_hex_color", "Colour"),
                            selectedGrowth.color, false);
                    field(b, sx, sy + UiDraw.dp(75), sw, UiDraw.dp(35), text("editor_map_growth_value", "Growth value"),
                            formatValue(selectedGrowth.value), false);
                    // cellWidth comes from Numbers.cellWidth, with a 10 dp gap and two cells for
                    // the add and delete buttons.
                    int cw = cellWidth(10, sw, 2);
                    button(b, sx, sy + UiDraw.dp(130), cw, UiDraw.dp(35), "+ " + text("editor_add", "Add"), false, createPressed);
                    button(b, sx + sw - cw, sy + UiDraw.dp(130), cw, UiDraw.dp(35), text("editor_delete", "Delete"), false, deletePressed);
                }
                break;
            case BACKGROUND:
                if (selectedLayer != null) {
                    // The slider leaves 80 dp on the right for the delete button.
                    int sliderW = sw - UiDraw.dp(80), sliderY = sy + UiDraw.dp(85), sliderH = UiDraw.dp(35);
                    label(b, sx, sliderY - UiDraw.dp(18), text("editor_map_layer_opacity", "Opacity") + ": "
                            + Math.round(selectedLayer.opacity * 100) + "%");
                    UiDraw.fillRect(b, sx, sliderY + sliderH / 2 - UiDraw.dp(3), sliderW, UiDraw.dp(6), UiDraw.buttonColor);
                    UiDraw.fillRect(b, sx, sliderY + sliderH / 2 - UiDraw.dp(3), (int) (sliderW * selectedLayer.opacity), UiDraw.dp(6),
                            UiDraw.accentColor);
                    int knob = sx + (int) (sliderW * selectedLayer.opacity);
                    UiDraw.fillRect(b, knob - UiDraw.dp(5), sliderY + UiDraw.dp(4), UiDraw.dp(10), sliderH - UiDraw.dp(8), Color.WHITE);
                    button(b, sx + sliderW + UiDraw.dp(10), sliderY, UiDraw.dp(70), sliderH, text("editor_delete", "Delete"),
                            deleteLayerHover, deleteLayerPressed);
                } else {
                    label(b, sx, sy + UiDraw.dp(20), text("editor_map_bg_pick", "Pick a layer below to paint on it."));
                }
                int addW = UiDraw.dp(220);
                button(b, (sideAreaW - addW) / 2, sy + UiDraw.dp(150), addW, UiDraw.dp(36), "+ " + text("editor_map_bg_add", "Add image layer"),
                        addLayerHover, addLayerPressed);
                break;
            case REGIONS:
                drawRegionFields(b);
                break;
            case WASTELAND:
                label(b, sx, sy + UiDraw.dp(10), text("editor_map_wasteland_hint", "Black: wasteland, white: usable land."));
                break;
            case RESOURCES:
                drawResourceFields(b);
                break;
            case CITIES:
                drawCityFields(b);
                break;
            default:
                break;
        }
        drawSideList(b);
    }

    /**
     * countryFieldHover numbers the fields: 0 colour, 1 name, 2 tag, 3 government, 4 the pick
     * button, 5 the flag box.
     */
    private void drawCountryFields(SpriteBatch b, boolean withDelete) {
        CountryData c = selectedCountry;
        int sx = sideX, sy = sideY, sw = sideW, fh = UiDraw.dp(35);
        swatch(b, sx, sy + UiDraw.dp(20), UiDraw.dp(150), fh, text("editor_map_prop_hex_color", "Colour"), c.color, countryFieldHover == 0);
        field(b, sx + UiDraw.dp(170), sy + UiDraw.dp(20), sw - UiDraw.dp(170), fh, text("editor_map_country_name", "Name"),
                c.displayName(), countryFieldHover == 1);
        field(b, sx, sy + UiDraw.dp(75), sw, fh, text("editor_map_country_tag", "Tag"), c.tag.toUpperCase(Locale.ROOT), countryFieldHover == 2);
        field(b, sx, sy + UiDraw.dp(130), sw, fh, text("editor_map_country_government", "Government"), c.government, countryFieldHover == 3);
        int fy = sy + UiDraw.dp(185);
        label(b, sx, fy - UiDraw.dp(18), text("editor_map_country_flag", "Flag"));
        Texture flag = flagTexture(c.tag);
        UiDraw.fillRect(b, sx, fy, UiDraw.dp(54), UiDraw.dp(36), UiDraw.buttonColor);
        if (flag != null) b.draw(flag, sx + 1, fy + 1, UiDraw.dp(54) - 2, UiDraw.dp(36) - 2, 0, 0, flag.getWidth(), flag.getHeight(), false, true);
        UiDraw.strokeRect(b, sx, fy, UiDraw.dp(54), UiDraw.dp(36), countryFieldHover == 5 ? HIGHLIGHT_COLOR : UiDraw.borderColor);
        button(b, sx + UiDraw.dp(64), fy, sw - UiDraw.dp(64), UiDraw.dp(36), text("editor_map_flag_pick", "Pick flag image"),
                countryFieldHover == 4, false);
        if (withDelete) {
            button(b, sx, sy + UiDraw.dp(230), sw, fh, text("editor_map_country_delete", "Delete country"), deleteCountryHover, deletePressed);
        }
    }

    private void drawDiplomacyFields(SpriteBatch b) {
        int sx = sideX, sy = sideY, sw = sideW;
        if (selectedCountry == null) {
            label(b, sx, sy + UiDraw.dp(10), text("editor_map_dip_pick", "Pick a country on the map or below."));
            return;
        }
        UiDraw.drawText(sx, sy + UiDraw.dp(6), UiDraw.textColor, b,
                fitText(selectedCountry.displayName() + " (" + selectedCountry.tag.toUpperCase(Locale.ROOT) + ")", sw));
        label(b, sx, relSliderY - UiDraw.dp(16), text("editor_map_dip_value", "Relation for the relation tool") + ": " + relationValue);
        UiDraw.fillRect(b, relSliderX, relSliderY + relSliderH / 2 - UiDraw.dp(3), relSliderW, UiDraw.dp(6), UiDraw.buttonColor);
        // The knob maps -100..100 onto the track. For example, 50 lands at (50 + 100) / 200 = 0.75
        // of its width.
        int knob = relSliderX + (int) ((relationValue + 100) / 200.0F * relSliderW);
        UiDraw.fillRect(b, knob - UiDraw.dp(5), relSliderY + UiDraw.dp(3), UiDraw.dp(10), relSliderH - UiDraw.dp(6),
                relationSliderDragging ? HIGHLIGHT_COLOR : Color.WHITE);
        button(b, relEditX, relEditY, relEditW, relEditH, text("editor_map_dip_edit", "Edit relations..."), diplomacyHover == 10, false);
        EditorTool[] kinds = diplomacyTools();
        // The width split here must match diplomacyRowAt, which hit-tests the same rectangles.
        int bw = (sw - UiDraw.dp(6) * (kinds.length - 1)) / kinds.length;
        for (int i = 0; i < kinds.length; i++) {
            button(b, sx + i * (bw + UiDraw.dp(6)), diploButtonY, bw, diploButtonH, toolLabel(kinds[i]), diplomacyHover == i, tool == kinds[i]);
        }
        // Counts relations naming the selected tag on either side, ignoring case.
        int count = 0;
        for (DiplomacyRelation r : relations) {
            if (r.from.equalsIgnoreCase(selectedCountry.tag) || r.to.equalsIgnoreCase(selectedCountry.tag)) count++;
        }
        label(b, sx, sy + UiDraw.dp(186), text("editor_map_dip_count", "Relations") + ": " + count);
        button(b, sx, sy + UiDraw.dp(230), sw, UiDraw.dp(35), text("editor_map_dip_clear", "Clear relations"), clearRelationsHover,
                clearRelationsPressed);
    }

    private static EditorTool[] diplomacyTools() {
        return new EditorTool[] {EditorTool.DIPLO_ALLY, EditorTool.DIPLO_WAR, EditorTool.DIPLO_VASSAL, EditorTool.DIPLO_MASTER,
                EditorTool.DIPLO_RELATION};
    }

    private void drawTerrainFields(SpriteBatch b) {
        TerrainType t = selectedTerrain;
        if (t == null) return;
        int sx = sideX, sy = sideY, sw = sideW, fh = UiDraw.dp(35);
        // Terrain colours are stored as RGB ints, so they are masked and formatted as "#RRGGBB".
        swatch(b, sx, sy + UiDraw.dp(20), UiDraw.dp(150), fh, text("editor_map_prop_hex_color", "Colour"), String.format("#%06X", t.color & 0xFFFFFF), false);
        int cw = cellWidth(170, sw, 2);
        int firstX = sx + UiDraw.dp(170);
        int secondX = Layout.nextCellX(170, sw, 2, firstX);
        button(b, firstX, sy + UiDraw.dp(20), cw, fh, text("editor_map_terrain_passable", "Passable"), false, t.passable);
        button(b, secondX, sy + UiDraw.dp(20), cw, fh, text("editor_map_terrain_buildable", "Buildable"), false, t.buildable);
        int tw = cellWidth(10, sw, 3);
        int middleX = Layout.nextCellX(10, sw, 3, sx) + UiDraw.dp(5);
        // The third field's x is computed directly, not through Layout.nextCellX.
        int thirdX = (sw - UiDraw.dp(10)) / 3 * 2 + sx + UiDraw.dp(10);
        field(b, sx, sy + UiDraw.dp(75), tw, fh, text("editor_map_terrain_move", "Movement"), formatValue(t.movementSpeed), false);
        field(b, middleX, sy + UiDraw.dp(75), tw, fh, text("editor_map_terrain_defense", "Defence"), String.valueOf(t.defenseBonus), false);
        field(b, thirdX, sy + UiDraw.dp(75), tw, fh, text("editor_map_terrain_attack", "Attack"), String.valueOf(t.attackBonus), false);
        field(b, sx, sy + UiDraw.dp(130), sw, fh, text("editor_map_terrain_name", "Name"), t.name, false);
        field(b, sx, sy + UiDraw.dp(185), sw, fh, text("editor_map_terrain_resources", "Resources (comma separated)"),
                t.resourceTags == null ? "" : String.join(", ", t.resourceTags), false);
        // Presets go three per row in thirds of the side width, starting 263 dp below sideY, as
        // detailHeight assumes.
        int pw = sw / 3, ph = UiDraw.dp(28), top = sy + UiDraw.dp(263);
        label(b, sx, top - UiDraw.dp(18), text("editor_map_terrain_presets", "Presets"));
        for (int i = 0; i < terrainPresets.length; i++) {
            button(b, sx + i % 3 * pw, top + i / 3 * ph, pw, ph, terrainPresets[i].name, false, false);
        }
    }

    private void drawRegionFields(SpriteBatch b) {
        MapRegions.Region r = selectedRegion;
        int sx = sideX, sy = sideY, sw = sideW, fh = UiDraw.dp(35);
        if (r == null) {
            label(b, sx, sy + UiDraw.dp(10), text("editor_map_region_pick_region", "Pick a region."));
            return;
        }
        swatch(b, sx, sy + UiDraw.dp(20), UiDraw.dp(150), fh, text("editor_map_prop_hex_color", "Colour"), r.color, regionFieldHover == 0);
        // The id shows raw; the region name fields are edited by editRegionField.
        field(b, sx + UiDraw.dp(170), sy + UiDraw.dp(20), sw - UiDraw.dp(170), fh, "ID", r.id, regionFieldHover == 1);
        field(b, sx, sy + UiDraw.dp(75), sw, fh, text("editor_map_region_name_en", "Name (English)"), r.nameEn, regionFieldHover == 2);
        field(b, sx, sy + UiDraw.dp(130), sw, fh, text("editor_map_region_name_ru", "Name (Russian)"), r.nameRu, regionFieldHover == 3);
        int fy = sy + UiDraw.dp(185);
        label(b, sx, fy - UiDraw.dp(18), text("editor_map_region_group", "Group"));
        UiDraw.fillRect(b, sx, fy, UiDraw.dp(54), UiDraw.dp(36), colorOf(r.color));
        field(b, sx + UiDraw.dp(64), fy, sw - UiDraw.dp(64), UiDraw.dp(36), "", r.group, regionFieldHover == 4);
        button(b, sx, sy + UiDraw.dp(245), sw, fh, text("editor_map_region_delete", "Delete region"), deleteRegionHover, deleteRegionPressed);
    }

    private void drawResourceFields(SpriteBatch b) {
        int sx = sideX, sw = sideW;
        button(b, resPrevX, resArrowY, resArrowW, resArrowH, "<", resPrevHover, false);
        button(b, resNextX, resArrowY, resArrowW, resArrowH, ">", resNextHover, false);
        ManualDeposits.DepositType type = selectedResourceType();
        String name = type == null ? text("editor_map_resource_none", "Eraser (no resource)") : type.name;
        if (type != null) UiDraw.fillRect(b, resPrevX + resArrowW + UiDraw.dp(8), resArrowY + UiDraw.dp(8), UiDraw.dp(20), UiDraw.dp(20),
                rgbColor(type.color));
        UiDraw.drawCenteredText(sx + sw / 2 + UiDraw.dp(14), resArrowY + resArrowH / 2, UiDraw.textColor, b,
                fitText(name, sw - 2 * resArrowW - UiDraw.dp(44)));
        if (type != null) {
            label(b, sx, stepperY + UiDraw.dp(8), text("editor_map_resource_richness", "Richness") + ": " + formatValue(type.richness));
            // resStepperHover is even for minus and odd for plus, as resStepperAt numbers them.
            button(b, stepperMinusX, stepperY, stepperSize, stepperSize, "-", resStepperHover >= 0 && resStepperHover % 2 == 0, false);
            button(b, stepperPlusX, stepperY, stepperSize, stepperSize, "+", resStepperHover >= 0 && resStepperHover % 2 == 1, false);
        }
        boolean on = depositSettings != null && depositSettings.generateProcedural;
        button(b, enableX, enableY, enableSize, enableSize, on ? "x" : "", enableHover, on);
        UiDraw.drawText(enableX + enableSize + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, enableY, enableSize), UiDraw.textColor, b,
                text("editor_map_resource_procedural", "Also generate deposits"));
        boolean shown = depositPreview.isVisible();
        button(b, sx, previewY, previewSize, previewSize, shown ? "x" : "", previewHover, shown);
        UiDraw.drawText(sx + previewSize + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, previewY, previewSize), UiDraw.textColor, b,
                text("editor_map_resource_preview", "Preview deposits"));
        // The Generation section shows only while procedural generation is on.
        if (on) {
            button(b, sx, depositsToggleY, sw, depositsToggleH, (depositsExpanded ? "- " : "+ ")
                    + text("editor_map_resource_generation", "Generation"), depositsToggleHover, false);
            if (depositsExpanded) {
                button(b, regenX, regenY, regenW, regenH, text("editor_map_resource_regen", "New seed") + " (" + depositSettings.seed + ")",
                        regenHover, false);
            }
        }
    }

    private void drawCityFields(SpriteBatch b) {
        // While cityAddMode is on, the add button shows the placement hint and draws as active.
        button(b, cityAddX, cityAddY, cityAddW, cityAddH, cityAddMode ? text("editor_map_city_adding", "Click the map to place a city")
                : "+ " + text("editor_map_city_add", "Add city"), cityAddHover, cityAddMode);
        MapNode c = selectedCity;
        if (c == null) return;
        button(b, cityRenameX, cityRenameY, cityRenameW, cityRenameH, c.name, cityRenameHover, false);
        button(b, cityLevelDownX, cityLevelDownY, cityLevelDownW, cityLevelDownH, "-", cityLevelDownHover, false);
        button(b, cityLevelUpX, cityLevelUpY, cityLevelUpW, cityLevelUpH, "+", cityLevelUpHover, false);
        label(b, cityRenameX, cityRenameY - UiDraw.dp(18), text("editor_map_city_level", "Level") + " " + c.level + "   ("
                + Math.round(c.x) + ", " + Math.round(c.y) + ")");
        button(b, cityMainX, cityMainY, cityMainW, cityMainH, text("editor_map_city_capital", "Capital"), cityMainHover, c.main);
        button(b, cityDeleteX, cityDeleteY, cityDeleteW, cityDeleteH, text("editor_delete", "Delete"), cityDeleteHover, false);
        button(b, cityLeftX, cityLeftY, cityLeftW, cityLeftH, "<", cityLeftHover, false);
        button(b, cityUpX, cityUpY, cityUpW, cityUpH, "^", cityUpHover, false);
        button(b, cityDownX, cityDownY, cityDownW, cityDownH, "v", cityDownHover, false);
        button(b, cityRightX, cityRightY, cityRightW, cityRightH, ">", cityRightHover, false);
        button(b, cityStepX, cityStepY, cityStepW, cityStepH, text("editor_map_city_step", "Step") + " " + moveStep, cityStepHover, false);
    }

    /** The side list of the active tab, clipped and scrolled. */
    private void drawSideList(SpriteBatch b) {
        int rows = listRowCount();
        if (rows == 0) return;
        b.flush();
        clip(0, listY, sideAreaW, listH);
        int stride = rowH + rowGap;
        // Drawing starts at the first row the scroll reaches and stops past the bottom edge, so
        // long lists cost only their visible rows.
        int first = Math.max(0, (int) (listScroll / stride));
        for (int i = first; i < rows; i++) {
            int y = listY + i * stride - (int) listScroll;
            if (y > listY + listH) break;
            drawListRow(b, i, sideX, y, sideW, rowH);
        }
        b.flush();
        unclip();
        if (listMaxScroll > 0) {
            // The scrollbar's height is proportional to the visible share. For example, listH 500
            // and max scroll 300 give 500 x 500 / 800 = 312, at least 20 dp.
            int barH = Math.max(UiDraw.dp(20), (int) ((float) listH * listH / (listH + listMaxScroll)));
            int barY = listY + (int) ((listH - barH) * (listScroll / listMaxScroll));
            UiDraw.fillRect(b, sideAreaW - UiDraw.dp(6), barY, UiDraw.dp(3), barH, UiDraw.borderColor);
        }
    }

    private void drawListRow(SpriteBatch b, int i, int x, int y, int w, int h) {
        boolean hover = i == listHoverRow, pressed = i == listPressedRow;
        String text;
        Color swatchColor = null;
        boolean selected = false;
        switch (activeTab) {
            case POLITICAL:
            case DIPLOMACY: {
                // Political row 0 is the add row, so countries start at index 1; Diplomacy has no
                // add row and maps row i to country i.
                boolean political = activeTab == ActionKind.POLITICAL;
                if (political && i == 0) {
                    text = "+ " + text("editor_map_add_country_title", "Add country");
                    break;
                }
                CountryData c = countries.get(political ? i - 1 : i);
                text = c.tag.toUpperCase(Locale.ROOT) + "  " + c.displayName();
                swatchColor = colorOf(c.color);
                selected = c == selectedCountry;
                break;
            }
            case LANDSCAPE: {
                TerrainType t = terrainTypes.get(i);
                text = t.name;
                swatchColor = rgbColor(t.color);
                selected = t == selectedTerrain;
                break;
            }
            case GROWTH: {
                if (i == 0) {
                    text = "+ " + text("editor_map_growth_add", "Add growth colour");
                    break;
                }
                ColorEntry e = growthEntries.get(i - 1);
                text = (e.name == null || e.name.isEmpty() ? e.color : e.name) + "   " + formatValue(e.value);
                swatchColor = colorOf(e.color);
                selected = e == selectedGrowth;
                break;
            }
            case BACKGROUND: {
                MapLayer l = backgroundLayers.get(i);
                text = l.name + "  " + Math.round(l.opacity * 100) + "%";
                selected = l == selectedLayer;
                break;
            }
            case REGIONS: {
                if (i == 0) {
                    text = "+ " + text("editor_map_region_add_title", "Add region");
                } else if (i == 1) {
                    text = text("editor_map_region_eraser", "No region (eraser)");
                    selected = selectedRegion == null;
                } else {
                    MapRegions.Region r = mapRegions.regions.get(i - 2);
                    text = r.localizedName(currentLanguage()) + "  [" + r.id + "]";
                    swatchColor = colorOf(r.color);
                    selected = r == selectedRegion;
                }
                break;
            }
            case WASTELAND:
                text = i == 0 ? text("editor_map_wasteland_land", "Usable land (white)") : text("editor_map_wasteland_waste", "Wasteland (black)");
                swatchColor = i == 0 ? Color.WHITE : Color.BLACK;
                // The Wasteland rows count as selected by the paint colour itself, white or black,
                // not by an index.
                selected = i == 0 ? paintColor.equals(Color.WHITE) : paintColor.equals(Color.BLACK);
                break;
            case RESOURCES: {
                if (i == 0) {
                    text = text("editor_map_resource_none", "Eraser (no resource)");
                    selected = selectedResource < 0;
                } else {
                    ManualDeposits.DepositType t = depositSettings.types.get(i - 1);
                    text = t.name;
                    swatchColor = rgbColor(t.color);
                    selected = selectedResource == i - 1;
                }
                break;
            }
            case CITIES: {
                MapNode c = visibleCities.get(i);
                text = c.name + (c.main ? "  *" : "") + "   " + text("editor_map_city_level", "Level") + " " + c.level;
                selected = c == selectedCity;
                break;
            }
            default:
                text = "";
        }
        UiDraw.fillRect(b, x, y, w, h, selected ? UiDraw.accentColor : pressed || hover ? UiDraw.hoverColor : UiDraw.buttonColor);
        int tx = x + UiDraw.dp(8);
        if (swatchColor != null) {
            UiDraw.fillRect(b, tx, y + UiDraw.dp(8), h - UiDraw.dp(16), h - UiDraw.dp(16), swatchColor);
            UiDraw.strokeRect(b, tx, y + UiDraw.dp(8), h - UiDraw.dp(16), h - UiDraw.dp(16), UiDraw.borderColor);
            tx += h - UiDraw.dp(8);
        }
        // Background rows keep 45 dp on the right for the "=" drag handle.
        int reserve = activeTab == ActionKind.BACKGROUND ? UiDraw.dp(45) : 0;
        UiDraw.drawText(tx, UiDraw.centerTextY(UiDraw.font, y, h), selected ? Color.BLACK : UiDraw.textColor, b,
                fitText(text, x + w - tx - UiDraw.dp(8) - reserve));
        if (activeTab == ActionKind.BACKGROUND) {
            UiDraw.drawCenteredText(x + w - UiDraw.dp(22), y + h / 2, UiDraw.mutedTextColor, b, "=");
        }
    }

    // ---- tools, tabs and view bars

    public final void drawToolColumn(SpriteBatch b) {
        EditorTool[] tools = availableTools();
        int total = toolSize * tools.length;
        // The column is centred vertically, with 15 dp gaps between buttons.
        int start = (UiDraw.screenHeight - (UiDraw.dp(15) * (tools.length - 1) + total)) / 2;
        UiDraw.fillRect(b, sideAreaW, 0, viewX - sideAreaW, UiDraw.screenHeight, PANEL_COLOR);
        for (int i = 0; i < tools.length; i++) {
            int y = Layout.stackOffset(15, toolSize, i, start);
            button(b, toolbarX, y, toolButtonW, toolSize, toolShort(tools[i]), toolHover == i, tools[i] == tool);
        }
        // The hovered tool's full label shows in a box just right of the column.
        if (toolHover >= 0 && toolHover < tools.length) {
            int y = Layout.stackOffset(15, toolSize, toolHover, start);
            String name = toolLabel(tools[toolHover]);
            int tw = UiDraw.textWidth(UiDraw.font, name) + UiDraw.dp(16);
            UiDraw.fillRect(b, viewX + UiDraw.dp(4), y + UiDraw.dp(6), tw, toolSize - UiDraw.dp(12), UiDraw.panelColor);
            UiDraw.drawText(viewX + UiDraw.dp(12), UiDraw.centerTextY(UiDraw.font, y, toolSize), UiDraw.textColor, b, name);
        }
    }

    public static String toolShort(EditorTool t) {
        switch (t) {
            case SELECT: return "Sel";
            case BRUSH: return "Br";
            case PEN: return "Pen";
            case FILL: return "Fill";
            case LASSO: return "Las";
            case WAND: return "Wnd";
            case COLOR_REPLACE: return "Rep";
            case DIPLO_ALLY: return "All";
            case DIPLO_WAR: return "War";
            case DIPLO_VASSAL: return "Vas";
            case DIPLO_MASTER: return "Mst";
            case DIPLO_RELATION: return "Rel";
            case REGION_ASSIGN: return "R>C";
            case REGION_FROM_COUNTRY: return "C>R";
            default: return "?";
        }
    }

    public static String toolLabel(EditorTool t) {
        switch (t) {
            case SELECT: return text("editor_tool_select", "Select (1)");
            case BRUSH: return text("editor_tool_brush", "Brush (2)");
            case PEN: return text("editor_tool_pen", "Pen: click points, Enter fills (3)");
            case FILL: return text("editor_tool_fill", "Fill (4)");
            case LASSO: return text("editor_tool_lasso", "Lasso selection (5)");
            case WAND: return text("editor_tool_wand", "Magic wand (6)");
            case COLOR_REPLACE: return text("editor_tool_replace", "Replace colour (7)");
            case DIPLO_ALLY: return text("editor_tool_ally", "Ally");
            case DIPLO_WAR: return text("editor_tool_war", "War");
            case DIPLO_VASSAL: return text("editor_tool_vassal", "Vassal");
            case DIPLO_MASTER: return text("editor_tool_master", "Overlord");
            case DIPLO_RELATION: return text("editor_tool_relation", "Relation");
            case REGION_ASSIGN: return text("editor_tool_region_assign", "Give region to country");
            case REGION_FROM_COUNTRY: return text("editor_tool_region_from_country", "Region from country");
            default: return t.name();
        }
    }

    public static String tabName(ActionKind k) {
        switch (k) {
            case POLITICAL: return text("editor_map_tab_political", "Countries");
            case LANDSCAPE: return text("editor_map_tab_landscape", "Terrain");
            case GROWTH: return text("editor_map_tab_growth", "Growth");
            case BACKGROUND: return text("editor_map_tab_background", "Background");
            case CITIES: return text("editor_map_tab_cities", "Cities");
            case WASTELAND: return text("editor_map_tab_wasteland", "Wasteland");
            case RESOURCES: return text("editor_map_tab_resources", "Resources");
            case REGIONS: return text("editor_map_tab_regions", "Regions");
            case DIPLOMACY: return text("editor_map_tab_diplomacy", "Diplomacy");
            default: return k.name();
        }
    }

    public final void drawViewBars(SpriteBatch b) {
        ActionKind[] tabs = tabOrder();
        for (int i = 0; i < tabs.length; i++) {
            // Tab positions come from Numbers.tabX with the spacing and width layout computed.
            int x = (int) Numbers.tabX(tabSpacing, tabW, i, tabStartX);
            button(b, x, tabY, tabW, tabH, tabName(tabs[i]), tabHover == i, tabs[i] == activeTab);
        }
        int barLeft = viewX + UiDraw.dp(10);
        UiDraw.fillRect(b, barLeft, UiDraw.dp(10), UiDraw.dp(150), UiDraw.dp(36), UiDraw.panelColor);
        UiDraw.drawText(barLeft + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, UiDraw.dp(10), UiDraw.dp(36)), UiDraw.textColor, b,
                Math.round(zoom * 100) + "%  " + (hoveredRegion != null ? hoveredRegion.localizedName(currentLanguage()) : ""));
        // Cities and Diplomacy do not paint, so they get no brush bar.
        if (activeTab != ActionKind.DIPLOMACY && activeTab != ActionKind.CITIES) {
            int barW = brushBarWidth(this), barH = UiDraw.dp(48), barX = viewX + viewWidth - barW - UiDraw.dp(10), barY = UiDraw.dp(10);
            UiDraw.fillRect(b, barX, barY, barW, barH, UiDraw.panelColor);
            UiDraw.strokeRect(b, barX, barY, barW, barH, UiDraw.borderColor);
            UiDraw.drawText(barX + UiDraw.dp(10), UiDraw.centerTextY(UiDraw.font, barY, barH), UiDraw.textColor, b,
                    text("editor_map_brush", "Brush") + " " + brushSize);
            int sliderX = barX + UiDraw.dp(132), sliderW = UiDraw.dp(180);
            UiDraw.fillRect(b, sliderX, barY + barH / 2 - UiDraw.dp(3), sliderW, UiDraw.dp(6), UiDraw.buttonColor);
            // Sizes 1 to 50 span the slider. For example, size 25 puts the knob at 24 / 49 ≈ 0.49
            // of its width.
            int knob = sliderX + (int) ((brushSize - 1) / 49.0F * sliderW);
            UiDraw.fillRect(b, knob - UiDraw.dp(5), barY + UiDraw.dp(10), UiDraw.dp(10), barH - UiDraw.dp(20),
                    brushSliderDragging ? HIGHLIGHT_COLOR : Color.WHITE);
            int swatchX = barX + UiDraw.dp(324), swatchW = UiDraw.dp(48), swatchH = UiDraw.dp(29);
            int swatchY = (barH - swatchH) / 2 + barY;
            // A transparent paint colour shows as a marked empty swatch, since it erases.
            UiDraw.fillRect(b, swatchX, swatchY, swatchW, swatchH, paintColor.a == 0 ? UiDraw.buttonColor : paintColor);
            UiDraw.strokeRect(b, swatchX, swatchY, swatchW, swatchH, UiDraw.borderColor);
            if (paintColor.a == 0) UiDraw.drawCenteredText(swatchX + swatchW / 2, swatchY + swatchH / 2, UiDraw.textColor, b, "x");
        }
        // history
        UiDraw.fillRect(b, historyX, historyY, historyW, historyH, UiDraw.panelColor);
        UiDraw.strokeRect(b, historyX, historyY, historyW, historyH, UiDraw.borderColor);
        ArrayList<ResourceRow> rows = historyRows();
        UiDraw.drawText(historyX + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, historyY, UiDraw.dp(30)),
                historyHeaderHover ? HIGHLIGHT_COLOR : UiDraw.textColor, b,
                (historyOpen ? "- " : "+ ") + text("editor_history", "History") + " (" + undoStacks[historyIndex()].size() + ")");
        if (historyOpen) {
            button(b, undoX, undoY, undoW, undoH, text("editor_undo", "Undo"), undoHover, undoPressed);
            button(b, redoX, redoY, redoW, redoH, text("editor_redo", "Redo"), redoHover, redoPressed);
            int lx = historyX + UiDraw.dp(8), lw = historyW - UiDraw.dp(16), ly = historyY + UiDraw.dp(72), lh = historyH - UiDraw.dp(82);
            int rh = UiDraw.dp(29);
            b.flush();
            clip(lx, ly, lw, lh);
            for (int i = 0; i < rows.size(); i++) {
                int y = ly + i * rh - (int) historyScroll;
                if (y + rh < ly || y > ly + lh) continue;
                ResourceRow r = rows.get(i);
                UiDraw.fillRect(b, lx, y, lw, rh - 2, i == historyHoverRow || i == historyPressedRow ? UiDraw.hoverColor : UiDraw.buttonColor);
                UiDraw.drawText(lx + UiDraw.dp(6), UiDraw.centerTextY(UiDraw.font, y, rh - 2), r.redoEntry ? UiDraw.mutedTextColor : UiDraw.textColor,
                        b, fitText(r.label, lw - UiDraw.dp(12)));
            }
            b.flush();
            unclip();
        }
        // selection bar
        if (hasSelection() || tool == EditorTool.LASSO || tool == EditorTool.WAND) {
            UiDraw.fillRect(b, selBarX, selBarY, selBarW, selBarH, UiDraw.panelColor);
            UiDraw.strokeRect(b, selBarX, selBarY, selBarW, selBarH, UiDraw.borderColor);
            String[] names = {"New", "Add", "Sub", "All", "Inv", "None", "Fill"};
            int by = (selBarH - selButtonSize) / 2 + selBarY;
            for (int i = 0; i < selButtonX.length; i++) {
                // Only the first three buttons are modes, so only they can draw as active.
                button(b, selButtonX[i], by, selButtonSize, selButtonSize, names[i], selectionButtonHover == i, i < 3 && selectionMode == i);
            }
        }
        if (gridToggleShown) {
            button(b, gridToggleX, gridToggleY, gridToggleW, gridToggleH, text("editor_map_grid", "Pixel grid"), gridToggleHover, gridShown);
        }
        // The region toggle appears only where regions are overlaid: the Political and Cities
        // tabs.
        if (!mapRegions.regions.isEmpty() && (activeTab == ActionKind.POLITICAL || activeTab == ActionKind.CITIES)) {
            button(b, regionToggleX, regionToggleY, regionToggleW, regionToggleH, text("editor_map_show_regions", "Show regions"),
                    regionToggleHover, regionsShown);
        }
        if (centerTarget != null) {
            String hint = String.format(text("editor_map_center_hint", "Click the map to place the centre of %s"),
                    centerTarget.tag.toUpperCase(Locale.ROOT));
            UiDraw.drawCenteredText(viewX + viewWidth / 2, tabY - UiDraw.dp(20), HIGHLIGHT_COLOR, b, hint);
        }
    }

    private void drawPickerFrame(SpriteBatch b, String title, boolean closeHover) {
        // Dims the whole screen; the government and relation pickers share the panel geometry.
        UiDraw.fillRect(b, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, new Color(0, 0, 0, 0.55F));
        UiDraw.drawPanel(b, govPanelX, govPanelY, govPanelW, govPanelH);
        UiDraw.drawText(govPanelX + UiDraw.dp(14), UiDraw.centerTextY(UiDraw.font, govPanelY + UiDraw.dp(8), UiDraw.dp(36)),
                UiDraw.textColor, b, fitText(title, govPanelW - UiDraw.dp(70)));
        button(b, govCloseX, govCloseY, govCloseW, govCloseH, "X", closeHover, false);
    }

    private void drawGovernmentPicker(SpriteBatch b) {
        drawPickerFrame(b, text("editor_map_country_government", "Government") + ": "
                + (editedCountry == null ? "" : editedCountry.tag.toUpperCase(Locale.ROOT)), govCloseHover);
        GovernmentForm[] forms = GovernmentForm.values();
        int rh = pickerRowH();
        b.flush();
        clip(govListX, govListY, govListW, govListH);
        for (int i = 0; i < forms.length; i++) {
            int y = govListY + i * rh - (int) govScroll;
            if (y + rh < govListY || y > govListY + govListH) continue;
            // The country's current form is matched by name, ignoring case, and drawn as active.
            boolean current = editedCountry != null && forms[i].name().equalsIgnoreCase(editedCountry.government);
            button(b, govListX, y, govListW, rh - UiDraw.dp(4), governmentName(forms[i]), i == govHoverIndex || i == govPressedIndex, current);
        }
        b.flush();
        unclip();
    }

    public static String governmentName(GovernmentForm form) {
        // Looks up "gov_" plus the lower-case form name; a missing translation shows the enum
        // name.
        String key = "gov_" + form.name().toLowerCase(Locale.ROOT);
        return LanguageManager.translateOrDefault(key, form.name());
    }

    private void drawRelationPicker(SpriteBatch b) {
        drawPickerFrame(b, text("editor_map_tab_diplomacy", "Diplomacy") + ": "
                + (editedCountry == null ? "" : editedCountry.tag.toUpperCase(Locale.ROOT)), relCloseHover);
        int rh = pickerRowH();
        b.flush();
        clip(relListX, relListY, relListW, relListH);
        for (int i = 0; i < relationTargets.size(); i++) {
            int y = relListY + i * rh - (int) relScroll;
            if (y + rh < relListY || y > relListY + relListH) continue;
            CountryData c = relationTargets.get(i);
            // Each row shows the relation between the edited country and that row's country, "0"
            // when there is none.
            String value = editedCountry == null ? "0" : relationBetween(this, editedCountry.tag, c.tag);
            button(b, relListX, y, relListW, rh - UiDraw.dp(4), c.tag.toUpperCase(Locale.ROOT) + "  " + c.displayName() + "   " + value,
                    i == relHoverIndex || i == relPressedIndex, false);
        }
        b.flush();
        unclip();
    }

    // ------------------------------------------------------------------ tools and painting

    public final void setTool(EditorTool t) {
        if (t == null) return;
        // Any tool but the pen discards an unfinished pen path.
        if (t != EditorTool.PEN) cancelPenPath();
        tool = t;
        // The region-to-country tool needs a country, so the user is told when none is selected.
        if (t == EditorTool.REGION_ASSIGN && selectedCountry == null) {
            toast(text("editor_map_region_pick_country", "Pick a country."));
        }
    }

    public static void onToolClicked(MapEditor e, EditorTool t) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        e.setTool(t);
    }

    public static EditorTool getTool(MapEditor e) {
        return e.tool;
    }

    public static ActionKind currentTab(MapEditor e) {
        return e.activeTab;
    }

    /** Switches the tab: pickers close, the tool becomes one the tab has. */
    public static void switchTab(MapEditor e, ActionKind tab) {
        // activeTab must be set before onTabChanged, which reads it.
        e.activeTab = tab;
        e.onTabChanged();
    }

    /**
     * Ends every gesture in progress and picks a paint colour for the new tab from its selection.
     * It also hides the deposit preview, resets the list scroll and lays out again, since the
     * field heights change.
     */
    public final void onTabChanged() {
        editMode = activeTab;
        cancelPenPath();
        lassoDragging = false;
        painting = false;
        cityAddMode = false;
        centerTarget = null;
        boolean keep = false;
        // The tool is kept only if the new tab offers it.
        for (EditorTool t : availableTools()) keep |= t == tool;
        if (!keep) tool = EditorTool.SELECT;
        switch (activeTab) {
            case POLITICAL:
            case DIPLOMACY:
                if (selectedCountry != null) paintColor.set(colorOf(selectedCountry.color));
                if (activeTab == ActionKind.DIPLOMACY) refreshRelations();
                break;
            case LANDSCAPE:
                if (selectedTerrain != null) paintColor.set(rgbColor(selectedTerrain.color));
                break;
            case GROWTH:
                if (selectedGrowth != null) paintColor.set(colorOf(selectedGrowth.color));
                break;
            case REGIONS:
                paintColor.set(regionColor(selectedRegion));
                break;
            case WASTELAND:
                paintColor.set(Color.BLACK);
                break;
            case RESOURCES:
                paintColor.set(getResourceColor(this));
                break;
            case BACKGROUND:
                // The Background tab selects the top layer, the last in the list, when none is
                // selected.
                if (selectedLayer == null && !backgroundLayers.isEmpty()) selectedLayer = backgroundLayers.get(backgroundLayers.size() - 1);
                break;
            default:
                break;
        }
        depositPreview.setVisible(false);
        listScroll = 0;
        layout();
    }

    public final void zoomBy(float factor) {
        float old = zoom;
        zoom = clamp(zoom * factor, MIN_ZOOM, MAX_ZOOM);
        // Pan scales with the zoom so the map point at the view centre stays put. For example,
        // going from zoom 1 to 2 turns panX 100 into 200.
        panX *= zoom / old;
        panY *= zoom / old;
    }

    public static void centerViewOn(MapEditor e, float x, float y) {
        // For example, a 1000-wide map, x = 250 and zoom 2 give panX = 500, which puts image x 250
        // at the view's centre.
        e.panX = (e.mapWidth() / 2.0F - x) * e.zoom;
        e.panY = (e.mapHeight() / 2.0F - y) * e.zoom;
    }

    public static Color getPaintColor(MapEditor e) {
        return e.paintColor;
    }

    public static void setPaintColor(MapEditor e, Color c) {
        if (c != null) e.paintColor.set(c);
    }

    /** The paint colour as RGBA8888 (alpha kept, so a transparent colour erases). */
    public final int fillColorInt() {
        // Color.rgba8888 packs the colour as RRGGBBAA, the form readLayer's images hold.
        return Color.rgba8888(paintColor);
    }

    /** Image pixels per map pixel of a layer image (background images may be larger). */
    public final float layerScale(Pixmap image) {
        // For example, an 1600-wide background over an 800-wide map gives 2, so image coordinates
        // are twice map coordinates.
        return image == null ? 1.0F : (float) image.getWidth() / mapWidth();
    }

    public static float layerScaleOf(MapEditor e, Pixmap image) {
        return e.layerScale(image);
    }

    public static Pixmap[] getLayerPixmaps(MapEditor e) {
        return e.layerPixmaps;
    }

    public static float getPanX(MapEditor e) {
        return e.panX;
    }

    public static float getPanY(MapEditor e) {
        return e.panY;
    }

    public static MapLayer getSelectedLayer(MapEditor e) {
        return e.selectedLayer;
    }

    /** Whether (x, y) of image may be painted: inside the selection when there is one. */
    public static boolean canPaint(MapEditor e, Pixmap image, ActionKind kind, int x, int y) {
        // Image coordinates are divided by the layer scale to reach the selection's map grid. For
        // example, at scale 2, (10, 7) tests map pixel (5, 3).
        if (!e.hasSelection()) return true;
        float s = e.layerScale(image);
        return e.selection.isSelected((int) (x / s), (int) (y / s));
    }

    /** A disc of the paint colour of diameter size at (x, y), inside the selection. */
    public final void paintDot(Pixmap image, ActionKind kind, int x, int y, int size) {
        // Blending is off, so a transparent paint colour erases. The path without a selection
        // draws a filled circle and returns without advancing editStamp; only the per-pixel path
        // below does.
        int rgba = fillColorInt();
        int r = Math.max(0, size / 2);
        if (!hasSelection()) {
            image.setBlending(Pixmap.Blending.None);
            image.setColor(rgba);
            if (r == 0) image.drawPixel(x, y, rgba);
            else image.fillCircle(x, y, r);
            return;
        }
        int w = image.getWidth(), h = image.getHeight();
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                // Scans the bounding square and skips points outside the circle (dx² + dy² > r²),
                // then clips to the image.
                if (dx * dx + dy * dy > r * r) continue;
                int px = x + dx, py = y + dy;
                if (px < 0 || py < 0 || px >= w || py >= h) continue;
                if (canPaint(this, image, kind, px, py)) image.drawPixel(px, py, rgba);
            }
        }
        editStamp++;
    }

    public static void paintBrush(MapEditor e, Pixmap image, ActionKind kind, int x, int y, int size) {
        e.paintDot(image, kind, x, y, size);
    }

    /** Four-way fill of the area of (x, y)'s colour with rgba, inside the selection. */
    public static void floodFill(MapEditor e, Pixmap image, ActionKind kind, int x, int y, int rgba) {
        // Pixels are indexed y * w + x, so (3, 2) in a 100-wide image is 203. The seen set visits
        // each pixel once, and a pixel of another colour or outside the selection stops the
        // spread. Filling with the target colour itself returns at once.
        int w = image.getWidth(), h = image.getHeight();
        int target = image.getPixel(x, y);
        if (target == rgba) return;
        java.util.BitSet seen = new java.util.BitSet(w * h);
        IntArray stack = new IntArray();
        stack.add(y * w + x);
        while (stack.size > 0) {
            int i = stack.pop();
            if (seen.get(i)) continue;
            seen.set(i);
            int px = i % w, py = i / w;
            if (image.getPixel(px, py) != target || !canPaint(e, image, kind, px, py)) continue;
            image.drawPixel(px, py, rgba);
            if (px > 0) stack.add(i - 1);
            if (px < w - 1) stack.add(i + 1);
            if (py > 0) stack.add(i - w);
            if (py < h - 1) stack.add(i + w);
        }
        e.editStamp++;
    }

    /** The image the active tab paints on (the selected background layer on that tab). */
    public final Pixmap paintTarget() {
        // CITIES and DIPLOMACY have no layer image, so this gives null for them, as for a
        // Background tab with no selected layer.
        if (activeTab == ActionKind.BACKGROUND) return selectedLayer == null ? null : selectedLayer.pixmap;
        return layerPixmaps[activeTab.ordinal()];
    }

    public final Texture paintTexture() {
        if (activeTab == ActionKind.BACKGROUND) return selectedLayer == null ? null : selectedLayer.texture;
        return layerTextures[activeTab.ordinal()];
    }

    /** After a paint step: the layer must be saved, views depending on it recomputed. */
    public final void markLayerChanged() {
        // The Regions and Resources tabs also raise their own flags so the region colour cache and
        // the deposit preview know their source changed.
        editStamp++;
        layerDirty[activeTab.ordinal()] = true;
        if (activeTab == ActionKind.REGIONS) {
            mapRegions.colorCacheDirty = true;
            regionsDirty = true;
        }
        if (activeTab == ActionKind.RESOURCES) resourcesDirty = true;
        if (activeTab == ActionKind.WASTELAND) wastelandDirty = true;
        markDirty();
    }

    public static boolean hasActiveStroke(MapEditor e) {
        return e.painting;
    }

    public static void endActiveStroke(MapEditor e) {
        e.painting = false;
    }

    public static void setLastPaintX(MapEditor e, int x) {
        e.lastPaintX = x;
    }

    public static void setLastPaintY(MapEditor e, int y) {
        e.lastPaintY = y;
    }

    public static void setBrushSize(MapEditor e, int size) {
        // Clamped to 1..50, the range the brush slider draws.
        e.brushSize = Math.max(1, Math.min(50, size));
    }

    public static boolean isBrushSliderDragging(MapEditor e) {
        return e.brushSliderDragging;
    }

    // ---- selection, lasso, wand, pen

    public final boolean hasSelection() {
        // An empty BitSet counts as no selection, so painting is then unrestricted.
        return selection != null && !selection.bits.isEmpty();
    }

    public final void beginSelectionEdit() {
        // Rebuilds the selection whenever the map size changed, which drops the old selection.
        if (selection == null || selection.width != mapWidth() || selection.height != mapHeight()) {
            selection = new Selection(mapWidth(), mapHeight());
        }
    }

    /** The selection mode: Shift adds, Alt subtracts, else the selection bar's mode. */
    public static int selectionModeFor(MapEditor e) {
        // Shift is checked before Alt, so pressing both adds.
        if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) return 1;
        if (Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT)) return 2;
        return e.selectionMode;
    }

    public static void beginSelection(MapEditor e, int mode) {
        e.beginSelectionEdit();
        e.lassoMode = mode;
    }

    public static void startLasso(MapEditor e) {
        e.lassoDragging = true;
    }

    public static boolean isLassoDragging(MapEditor e) {
        return e.lassoDragging;
    }

    public static int getLassoMode(MapEditor e) {
        return e.lassoMode;
    }

    /** Closes the lasso polygon and applies it to the selection (0 replace, 1 add, 2 subtract). */
    public static void finishLasso(MapEditor e, int mode) {
        e.lassoDragging = false;
        FloatList pts = e.lassoPoints;
        // A polygon needs three points (six floats); a shorter lasso in replace mode clears the
        // selection, so a tap deselects.
        if (pts.size >= 6) {
            float[] xs = new float[pts.size / 2], ys = new float[pts.size / 2];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = pts.get(i * 2);
                ys[i] = pts.get(i * 2 + 1);
            }
            e.applyPolygonToSelection(xs, ys, mode);
        } else if (mode == 0) {
            e.selection.clear();
        }
        pts.clear();
    }

    public final void applyPolygonToSelection(float[] xs, float[] ys, int mode) {
        beginSelectionEdit();
        // The mask is built at the selection's size, so the points must be in map pixels.
        java.util.BitSet inside = polygonMask(xs, ys, selection.width, selection.height);
        if (mode == 0) {
            selection.bits.clear();
            selection.bits.or(inside);
        } else if (mode == 1) {
            selection.bits.or(inside);
        } else {
            selection.bits.andNot(inside);
        }
        editStamp++;
    }

    /** The pixels (row-major, w x h) whose centres lie inside the polygon (even-odd rule). */
    public static java.util.BitSet polygonMask(float[] xs, float[] ys, int w, int h) {
        // Scans each row at its pixel centre, collects edge crossings, sorts them and fills
        // between pairs. For example, the square (0,0)-(4,4) on row 1 (cy 1.5) crosses at x 0 and
        // 4, filling pixels 0 to 3. A horizontal edge never counts as crossing, which also avoids
        // dividing by zero.
        java.util.BitSet out = new java.util.BitSet(w * h);
        int n = xs.length;
        // A polygon with n edges crosses a row at most n times, so n slots always suffice.
        float[] cross = new float[n];
        for (int y = 0; y < h; y++) {
            float cy = y + 0.5F;
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                if ((ys[i] > cy) != (ys[j] > cy)) {
                    cross[count++] = xs[i] + (cy - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]);
                }
            }
            java.util.Arrays.sort(cross, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(0, (int) Math.ceil(cross[k] - 0.5F));
                int to = Math.min(w - 1, (int) Math.floor(cross[k + 1] - 0.5F));
                if (from <= to) out.set(y * w + from, y * w + to + 1);
            }
        }
        return out;
    }

    /** Selects the area of (x, y)'s colour on the active layer (0 replace, 1 add, 2 subtract). */
    public static void magicWand(MapEditor e, int x, int y, int mode) {
        // Walks the map grid and samples the active layer at scaled positions, so larger
        // background images are read at the matching pixel. Colours must match exactly, alpha
        // included, and the selection mode is applied after the area is found.
        Pixmap image = e.paintTarget();
        if (image == null) return;
        e.beginSelectionEdit();
        int w = e.mapWidth(), h = e.mapHeight();
        float s = e.layerScale(image);
        int target = image.getPixel(Math.round(x * s), Math.round(y * s));
        java.util.BitSet area = new java.util.BitSet(w * h);
        IntArray stack = new IntArray();
        stack.add(y * w + x);
        java.util.BitSet seen = new java.util.BitSet(w * h);
        while (stack.size > 0) {
            int i = stack.pop();
            if (seen.get(i)) continue;
            seen.set(i);
            int px = i % w, py = i / w;
            // Rounding can reach one past the last image pixel, so the sample is clamped to the
            // image.
            if (image.getPixel(Math.min(image.getWidth() - 1, Math.round(px * s)), Math.min(image.getHeight() - 1, Math.round(py * s))) != target) continue;
            area.set(i);
            if (px > 0) stack.add(i - 1);
            if (px < w - 1) stack.add(i + 1);
            if (py > 0) stack.add(i - w);
            if (py < h - 1) stack.add(i + w);
        }
        if (mode == 0) {
            e.selection.bits.clear();
            e.selection.bits.or(area);
        } else if (mode == 1) {
            e.selection.bits.or(area);
        } else {
            e.selection.bits.andNot(area);
        }
        e.editStamp++;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    /** Selection bar: 0-2 set the mode, 3 all, 4 invert, 5 none, 6 fills it with the paint colour. */
    public static void onSelectionButton(MapEditor e, int i) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // The selection is rebuilt first if the map size changed, so every button works on a
        // current-size selection.
        e.beginSelectionEdit();
        switch (i) {
            case 0:
            case 1:
            case 2:
                e.selectionMode = i;
                break;
            case 3:
                e.selection.selectAll();
                break;
            case 4:
                e.selection.invert();
                break;
            case 5:
                e.selection.clear();
                break;
            case 6:
                e.fillSelection();
                break;
            default:
                break;
        }
        e.editStamp++;
    }

    /** Paints every selected pixel of the active layer with the paint colour. */
    public final void fillSelection() {
        Pixmap image = paintTarget();
        if (image == null || !hasSelection() || activeTab == ActionKind.CITIES || activeTab == ActionKind.DIPLOMACY) return;
        // The undo copy is taken before any pixel changes; after filling, the whole image is
        // redrawn into the texture.
        pushUndo(activeTab, "Fill Selection");
        int rgba = fillColorInt();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (canPaint(this, image, activeTab, x, y)) image.drawPixel(x, y, rgba);
            }
        }
        Texture t = paintTexture();
        if (t != null) t.draw(image, 0, 0);
        markLayerChanged();
    }

    public static boolean isPenDragging(MapEditor e) {
        return e.penDragging;
    }

    public final void cancelPenPath() {
        penPath.points.clear();
        penDragging = false;
    }

    /** Closes the pen path and fills the shape with the paint colour on the active layer. */
    public static void finishPenPath(MapEditor e) {
        BezierPath path = e.penPath;
        Pixmap image = e.paintTarget();
        // At least three anchors are needed to close a shape, and tabs without a layer image never
        // fill.
        if (path.points.size() >= 3 && image != null && e.activeTab != ActionKind.CITIES && e.activeTab != ActionKind.DIPLOMACY) {
            DailyLongHistory xs = new DailyLongHistory(), ys = new DailyLongHistory();
            path.tessellate(xs, ys, true, 1.0F);
            float s = e.layerScale(image);
            // Tessellated points are in map pixels and are scaled into the target image's pixels
            // before the polygon mask is built.
            float[] px = new float[xs.size], py = new float[ys.size];
            for (int i = 0; i < xs.size; i++) {
                px[i] = xs.get(i) * s;
                py[i] = ys.get(i) * s;
            }
            e.pushUndo(e.activeTab, "Pen Fill");
            java.util.BitSet mask = polygonMask(px, py, image.getWidth(), image.getHeight());
            int rgba = e.fillColorInt(), w = image.getWidth();
            for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) {
                int x = i % w, y = i / w;
                if (canPaint(e, image, e.activeTab, x, y)) image.drawPixel(x, y, rgba);
            }
            Texture t = e.paintTexture();
            if (t != null) t.draw(image, 0, 0);
            e.markLayerChanged();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
        e.cancelPenPath();
    }

    // ---- undo and redo (per tab layer; the background tab's belongs to the selected layer)

    public final int historyIndex() {
        // The Background tab has one stack for all its layers; each entry records which layer it
        // copied, so undo goes back to that layer.
        return activeTab.ordinal();
    }

    /** Saves a copy of the kind's layer image before an edit named label. */
    public final void pushUndo(ActionKind kind, String label) {
        // Copies the image before the edit. Past 25 entries the oldest is disposed, and a new edit
        // clears and disposes the redo stack, since its steps no longer follow. For example, the
        // 26th push drops the first step.
        if (kind == null) return;
        int i = kind.ordinal();
        MapLayer target = kind == ActionKind.BACKGROUND ? selectedLayer : null;
        Pixmap image = target != null ? target.pixmap : layerPixmaps[i];
        if (image == null) return;
        ArrayList<HistoryEntry> undo = undoStacks[i];
        undo.add(new HistoryEntry(copyOf(image), label == null ? "" : label, target));
        while (undo.size() > HISTORY_LIMIT) undo.remove(0).snapshot.dispose();
        for (HistoryEntry h : redoStacks[i]) h.snapshot.dispose();
        redoStacks[i].clear();
    }

    public final void recordUndo(ActionKind kind, String label) {
        pushUndo(kind, label);
    }

    public final void recordAction(ActionKind kind, String label) {
        pushUndo(kind, label);
    }

    /**
     * The current image is first copied onto the opposite stack, so the step can be reversed
     * again. A snapshot of a different size is not drawn back but still disposed. The tab's dirty
     * flag is set even when the entry targets a background layer.
     */
    private void restore(HistoryEntry entry, int index, ArrayList<HistoryEntry> other) {
        MapLayer target = entry.target;
        Pixmap image = target != null ? target.pixmap : layerPixmaps[index];
        Texture texture = target != null ? target.texture : layerTextures[index];
        if (image == null) {
            entry.snapshot.dispose();
            return;
        }
        other.add(new HistoryEntry(copyOf(image), entry.label, target));
        image.setBlending(Pixmap.Blending.None);
        if (image.getWidth() == entry.snapshot.getWidth() && image.getHeight() == entry.snapshot.getHeight()) {
            image.drawPixmap(entry.snapshot, 0, 0);
        }
        entry.snapshot.dispose();
        if (texture != null) texture.draw(image, 0, 0);
        layerDirty[index] = true;
        if (index == ActionKind.REGIONS.ordinal()) mapRegions.colorCacheDirty = true;
        editStamp++;
        markDirty();
    }

    public static void undo(MapEditor e) {
        int i = e.historyIndex();
        ArrayList<HistoryEntry> undo = e.undoStacks[i];
        if (undo.isEmpty()) return;
        // The newest undo step is restored, and its reverse goes onto the redo stack.
        e.restore(undo.remove(undo.size() - 1), i, e.redoStacks[i]);
    }

    public static void redo(MapEditor e) {
        int i = e.historyIndex();
        ArrayList<HistoryEntry> redo = e.redoStacks[i];
        if (redo.isEmpty()) return;
        // The newest redo step is restored, and its reverse goes back onto the undo stack.
        e.restore(redo.remove(redo.size() - 1), i, e.undoStacks[i]);
    }

    /**
     * Disposes every snapshot of the tab's two stacks before clearing them, so no image memory
     * outlives its entry.
     */
    public final void clearHistory(int index) {
        for (HistoryEntry h : undoStacks[index]) h.snapshot.dispose();
        for (HistoryEntry h : redoStacks[index]) h.snapshot.dispose();
        undoStacks[index].clear();
        redoStacks[index].clear();
    }

    /** The history panel's rows: undo steps oldest first, then redo steps most recent first. */
    public final ArrayList<ResourceRow> historyRows() {
        // For example, undo [a, b] and redo [c, d] give rows a, b, d, c, where d is the next redo
        // step.
        ArrayList<ResourceRow> rows = new ArrayList<>();
        int i = historyIndex();
        ArrayList<HistoryEntry> undo = undoStacks[i], redo = redoStacks[i];
        for (int k = 0; k < undo.size(); k++) rows.add(new ResourceRow(undo.get(k).label, true, k));
        for (int k = redo.size() - 1; k >= 0; k--) rows.add(new ResourceRow(redo.get(k).label, false, k));
        return rows;
    }

    public static boolean isUndoPressed(MapEditor e) {
        return e.undoPressed;
    }

    public static boolean isRedoPressed(MapEditor e) {
        return e.redoPressed;
    }

    public static float getHistoryDragStartY(MapEditor e) {
        return e.historyDragStartY;
    }

    public static void setHistoryDragStartScroll(MapEditor e, float scroll) {
        e.historyDragStartScroll = scroll;
    }

    // ------------------------------------------------------------------ side panel actions

    public static void markDirty(MapEditor e) {
        e.markDirty();
    }

    public final void markDirty() {
        // Every change advances editStamp, which clears the country-centre cache on its next read.
        dirty = true;
        editStamp++;
    }

    public final void markMapDirty() {
        mapDirty = true;
        markDirty();
    }

    public final void onLayersChanged() {
        // The region image is marked for saving and its colour cache for rebuilding.
        layerDirty[ActionKind.REGIONS.ordinal()] = true;
        mapRegions.colorCacheDirty = true;
        markDirty();
    }

    public final void onMapChanged() {
        layerDirty[ActionKind.POLITICAL.ordinal()] = true;
        markDirty();
    }

    public final void onCitiesChanged() {
        if (cityGrid != null) cityGrid.refresh(cities);
        refreshCityList();
        markDirty();
    }

    /** Whether anything changed since the last save. */
    public final boolean isModified() {
        // Runs syncAliases first, so flags dialogs raised count before this frame's render does
        // it; changed reference layers count too.
        syncAliases();
        if (dirty || refLayerWorkspace.dirty) return true;
        for (boolean d : layerDirty) if (d) return true;
        return false;
    }

    /** Takes over what the dialogs wrote under their own names (colours, selections, flags). */
    public final void syncAliases() {
        // The first non-null of brushColor, currentColor, selectedColor and growthColor wins; all
        // four are then cleared, so each dialog colour is taken once.
        Color c = brushColor != null ? brushColor : currentColor != null ? currentColor : selectedColor != null ? selectedColor : growthColor;
        if (c != null) paintColor.set(c);
        brushColor = currentColor = selectedColor = growthColor = null;
        for (Layer l : backgroundLayers) {
            if (l.pixmap == null) l.pixmap = l.bitmap;
            if (l.bitmap == null) l.bitmap = l.pixmap;
        }
        if (selectedGrowthColor != null) {
            selectedGrowth = selectedGrowthColor;
            selectedGrowthColor = null;
        }
        // The other change flags fold into dirty and are cleared; resourcesDirty and
        // wastelandDirty raise dirty but stay set until saveAll clears them.
        if (modified || unsavedChanges || mapDirty || regionsModified || growthColorsChanged || resourcesDirty || wastelandDirty) {
            dirty = true;
            modified = unsavedChanges = mapDirty = regionsModified = growthColorsChanged = false;
        }
        if (activeCountry != null) {
            selectedCountry = activeCountry;
            activeCountry = null;
        }
        // Selections whose item was removed from its list are dropped, so no panel edits a deleted
        // country, growth colour or region.
        if (selectedCountry != null && !countries.contains(selectedCountry)) selectedCountry = null;
        if (selectedGrowth != null && !growthEntries.contains(selectedGrowth)) selectedGrowth = null;
        if (selectedRegion != null && !mapRegions.regions.contains(selectedRegion)) selectedRegion = null;
        if (mapRegions.indexDirty) mapRegions.rebuildIndex();
    }

    public final boolean isDialogOpen() {
        return inputDialog.active || confirmDialog.active || colorDialog.visible;
    }

    public static CountryData getSelectedCountry(MapEditor e) {
        return e.selectedCountry;
    }

    /** The country with this tag (case ignored), or null. */
    public final CountryData findCountry(String tag) {
        if (tag == null) return null;
        // A linear scan ignoring case; the first country with the tag wins.
        for (CountryData c : countries) if (c.tag.equalsIgnoreCase(tag)) return c;
        return null;
    }

    /** The country whose colour is the political map's at (x, y), or null. */
    public static CountryData countryAt(MapEditor e, int x, int y) {
        Pixmap pol = e.layerPixmaps[0];
        if (pol == null || x < 0 || y < 0 || x >= pol.getWidth() || y >= pol.getHeight()) return null;
        // Alpha is ignored, and the first country with the pixel's RGB wins.
        int rgb = pol.getPixel(x, y) >>> 8;
        for (CountryData c : e.countries) if (c.rgb() == rgb) return c;
        return null;
    }

    /** The index of a country colour ("#RRGGBB") in the colour list of the palette, or -1. */
    public static int indexOfColor(String hex) {
        int want = parseColor(hex);
        int[] palette = ManualDeposits.resourceColors;
        // Palette entries are RGB, shifted and given full alpha to compare with parseColor's
        // RRGGBBAA result.
        for (int i = 0; i < palette.length; i++) if ((palette[i] << 8 | 0xFF) == want) return i;
        return -1;
    }

    public static void createCountry(MapEditor e) {
        e.inputDialog.prompt(text("editor_map_add_country_title", "Add country"), "",
                text("editor_map_add_country_hint", "Three-letter tag"), new CountryTagListener((EditorScreen2) e));
    }

    public static void deleteCountry(MapEditor e) {
        if (e.selectedCountry == null) return;
        e.confirmDialog.show(text("editor_map_country_delete", "Delete country") + " " + e.selectedCountry.tag.toUpperCase(Locale.ROOT) + "?",
                text("editor_map_country_delete_hint", "Its land stays painted in its colour."), new RemoveCountryListener((EditorScreen2) e));
    }

    public static void editCountryColor(MapEditor e) {
        if (e.selectedCountry == null) return;
        e.colorDialog.show(text("editor_map_prop_hex_color", "Colour"), e.selectedCountry.color,
                new ColorChangeCallback((EditorScreen2) e, e.selectedCountry));
    }

    public static void editCountryName(MapEditor e) {
        final CountryData c = e.selectedCountry;
        if (c == null) return;
        final boolean russian = currentLanguage();
        // Edits the name of the current language; an empty name in the other language gets the
        // same text, so both exist after the first edit.
        e.inputDialog.prompt(text("editor_map_country_name", "Name"), russian ? c.nameRu : c.nameEn, "", new NumberInputDialog.Listener2() {
            @Override
            public void onText(String value) {
                String name = value == null ? "" : value.trim();
                if (russian) c.nameRu = name;
                else c.nameEn = name;
                if (c.nameEn.isEmpty()) c.nameEn = name;
                if (c.nameRu.isEmpty()) c.nameRu = name;
                e.markDirty();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public static void editCountryTag(MapEditor e) {
        final CountryData c = e.selectedCountry;
        if (c == null) return;
        final String old = c.tag;
        e.inputDialog.prompt(text("editor_map_country_tag", "Tag"), c.tag, text("editor_map_add_country_hint", "Three-letter tag"),
                new NumberInputDialog.Listener2() {
                    @Override
                    public void onText(String value) {
                        // NameValidationListener may change c.tag. renameTag runs only when the
                        // tag differs from the old one by exact, case-sensitive comparison.
                        new NameValidationListener(e, c).onConfirm(value);
                        if (!c.tag.equals(old)) e.renameTag(old, c.tag);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /** A tag no country has yet ("c01", "c02", ...) for a country made from an unassigned colour. */
    public static String newTag(MapEditor e) {
        // Tries c01, c02 and so on; past 99 the format gives three digits (c100).
        for (int i = 1; ; i++) {
            String tag = String.format(Locale.ROOT, "c%02d", i);
            if (e.findCountry(tag) == null) return tag;
        }
    }

    /** Moves relations and the flag of a country whose tag changed. */
    public final void renameTag(String from, String to) {
        // Matching ignores case, but the new tag is stored as given, not lower-cased.
        for (DiplomacyRelation r : relations) {
            if (r.from.equalsIgnoreCase(from)) r.from = to;
            if (r.to.equalsIgnoreCase(from)) r.to = to;
        }
        for (CountryPair p : countryPairs) {
            if (p.first.equalsIgnoreCase(from)) p.first = to;
            if (p.second.equalsIgnoreCase(from)) p.second = to;
        }
        // The flag image moves to the new key; its texture is disposed and rebuilt under the new
        // key by flagTexture on next use.
        Pixmap flag = flagBitmaps.remove(from.toLowerCase(Locale.ROOT));
        if (flag != null) flagBitmaps.put(to.toLowerCase(Locale.ROOT), flag);
        Texture t = flagTextures.remove(from.toLowerCase(Locale.ROOT));
        if (t != null) t.dispose();
        markDirty();
    }

    public static void openGovernmentPicker(MapEditor e) {
        if (e.selectedCountry == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // The picker works on a fixed country, so selecting another one while it is open does not
        // redirect it.
        e.editedCountry = e.selectedCountry;
        e.govPickerOpen = true;
        e.govScroll = 0;
        e.govScrollImpulse = 0;
        e.govPressedIndex = -1;
    }

    public static int govIndexAt(MapEditor e, int y) {
        // For example, at 1 px per dp, govListY 100, scroll 0 and y 190 give (190 - 100) / 44 = 2.
        int i = (int) ((y - e.govListY + e.govScroll) / pickerRowH());
        return i >= 0 && i < GovernmentForm.values().length ? i : -1;
    }

    public static boolean isGovClosePressed(MapEditor e) {
        return e.govClosePressed;
    }

    public static boolean isGovListDragging(MapEditor e) {
        return e.govListDragging;
    }

    public static int getGovDragStartY(MapEditor e) {
        return e.govDragStartY;
    }

    public static void setGovDragStartY(MapEditor e, int y) {
        e.govDragStartY = y;
    }

    public static float getGovScroll(MapEditor e) {
        return e.govScroll;
    }

    public static void setGovDragStartScroll(MapEditor e, float scroll) {
        e.govDragStartScroll = scroll;
    }

    public static void stopGovScrollImpulse(MapEditor e) {
        e.govScrollImpulse = 0;
    }

    /** Flag of the selected country: an image picked from the device, saved as flags/TAG.png. */
    public static void pickCountryFlag(MapEditor e) {
        final CountryData c = e.selectedCountry;
        // Without a selected country or a file chooser, only a message is shown.
        if (c == null || e.game == null || e.game.fileChooser == null) {
            e.toast(text("editor_map_flag_unavailable", "Picking images is not available here."));
            return;
        }
        e.game.fileChooser.pickImage(new ru.nortarex.david.cgs.platform.PlatformFileChooser.FileChooserCallback() {
            @Override
            public void onImagePicked(byte[] bytes) {
                // postRunnable runs the work on the render thread, where Pixmap and Texture are
                // handled. An image that cannot be decoded ends in a message instead of an
                // exception.
                Gdx.app.postRunnable(() -> {
                    try {
                        Pixmap flag = new Pixmap(bytes, 0, bytes.length);
                        new AssetLoadListener((EditorScreen2) e, c.tag).onConfirm(flag, bytes, c.tag + ".png");
                        // The cached texture is dropped so flagTexture builds one from the new
                        // image.
                        Texture t = e.flagTextures.remove(c.tag.toLowerCase(Locale.ROOT));
                        if (t != null) t.dispose();
                    } catch (RuntimeException ex) {
                        e.toast(text("editor_map_flag_unreadable", "This image could not be read."));
                    }
                });
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    public static void editCountryFlag(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        pickCountryFlag(e);
    }

    public static void setCountryFieldHover(MapEditor e, int i) {
        e.countryFieldHover = i;
    }

    public static void setCreatePressed(MapEditor e, boolean pressed) {
        e.createPressed = pressed;
    }

    /** Marks the next click on the map as the centre of country (a dot of its colour). */
    public final void placeCenter(CountryData country) {
        // The handler sees centerTarget and places the dot; finishCenterPlacement clears it.
        centerTarget = country;
    }

    public static void finishCenterPlacement(MapEditor e) {
        e.centerTarget = null;
    }

    // ---- diplomacy

    /** The relation between two tags ("0" when there is none). */
    public static String relationBetween(MapEditor e, String a, String b) {
        // The lookup ignores direction and case; the first matching relation wins.
        for (DiplomacyRelation r : e.relations) {
            if ((r.from.equalsIgnoreCase(a) && r.to.equalsIgnoreCase(b)) || (r.from.equalsIgnoreCase(b) && r.to.equalsIgnoreCase(a))) {
                return r.value;
            }
        }
        return "0";
    }

    /** Sets the relation of two tags: "neutral" or "0" removes it, vassal keeps the order. */
    public static void setRelation(MapEditor e, String from, String to, String value) {
        // A relation of a country with itself is refused. Tags are lower-cased, and an existing
        // pair in either order is overwritten with the new direction, which matters for "vassal".
        // For example, setting "ger fra = vassal" over "fra ger = war" leaves ger as from and fra
        // as to.
        if (from == null || to == null || from.equalsIgnoreCase(to)) return;
        String f = from.toLowerCase(Locale.ROOT), t = to.toLowerCase(Locale.ROOT);
        DiplomacyRelation existing = null;
        for (DiplomacyRelation r : e.relations) {
            if ((r.from.equals(f) && r.to.equals(t)) || (r.from.equals(t) && r.to.equals(f))) {
                existing = r;
                break;
            }
        }
        if (value == null || "neutral".equals(value) || "0".equals(value)) {
            if (existing != null) e.relations.remove(existing);
        } else if (existing != null) {
            existing.from = f;
            existing.to = t;
            existing.value = value;
        } else {
            e.relations.add(new DiplomacyRelation(f, t, value));
        }
        e.markDirty();
    }

    /** The relation picker's list: the other countries. */
    public final void refreshRelations() {
        relationTargets.clear();
        // While the relation picker is open it lists countries other than the edited one;
        // otherwise other than the selected one.
        CountryData of = relationPickerOpen && editedCountry != null ? editedCountry : selectedCountry;
        for (CountryData c : countries) if (c != of) relationTargets.add(c);
    }

    public static void clearRelations(MapEditor e) {
        if (e.selectedCountry == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        String tag = e.selectedCountry.tag;
        // Removes every relation naming the selected tag on either side, ignoring case.
        e.relations.removeIf(r -> r.from.equalsIgnoreCase(tag) || r.to.equalsIgnoreCase(tag));
        e.markDirty();
    }

    public static void closeRelationPicker(MapEditor e) {
        e.relationPickerOpen = false;
        e.relPressedIndex = -1;
        e.relListDragging = false;
    }

    public static int relIndexAt(MapEditor e, int y) {
        int i = (int) ((y - e.relListY + e.relScroll) / pickerRowH());
        return i >= 0 && i < e.relationTargets.size() ? i : -1;
    }

    public static boolean isRelClosePressed(MapEditor e) {
        return e.relClosePressed;
    }

    public static boolean isRelListDragging(MapEditor e) {
        return e.relListDragging;
    }

    public static int getRelDragStartY(MapEditor e) {
        return e.relDragStartY;
    }

    public static void setRelDragStartY(MapEditor e, int y) {
        e.relDragStartY = y;
    }

    public static float getRelScroll(MapEditor e) {
        return e.relScroll;
    }

    public static void setRelDragStartScroll(MapEditor e, float scroll) {
        e.relDragStartScroll = scroll;
    }

    public static void stopRelScrollImpulse(MapEditor e) {
        e.relScrollImpulse = 0;
    }

    /** The relation value (-100..100) at screen x of the relation slider. */
    public final int relationValueAt(int x) {
        // For example, relSliderX 10, width 280 and x 80 give f = 0.25, so -50; presses beyond
        // either end clamp to -100 or 100.
        float f = Math.max(0, Math.min(1, (float) (x - relSliderX) / Math.max(1, relSliderW)));
        return Math.round(f * 200 - 100);
    }

    /** Under (x, y) in the diplomacy fields: 0-4 a relation tool, 10 the edit button, else -1. */
    public final int diplomacyRowAt(int x, int y) {
        // The rectangles here must match drawDiplomacyFields, which draws the same buttons.
        if (selectedCountry == null) return -1;
        if (FormableEditor.isInside(x, y, relEditX, relEditY, relEditW, relEditH)) return 10;
        EditorTool[] kinds = diplomacyTools();
        int bw = (sideW - UiDraw.dp(6) * (kinds.length - 1)) / kinds.length;
        for (int i = 0; i < kinds.length; i++) {
            if (FormableEditor.isInside(x, y, sideX + i * (bw + UiDraw.dp(6)), diploButtonY, bw, diploButtonH)) return i;
        }
        return -1;
    }

    /** A press in the diplomacy fields: the relation slider, the tools, the relation picker. */
    public static boolean handleDiplomacyClick(MapEditor e, int x, int y) {
        if (e.selectedCountry == null) return false;
        // The slider's hit area reaches 6 dp past each end so the extremes can be grabbed; a press
        // there also switches to the relation tool.
        if (FormableEditor.isInside(x, y, e.relSliderX - UiDraw.dp(6), e.relSliderY, e.relSliderW + UiDraw.dp(12), e.relSliderH)) {
            e.relationSliderDragging = true;
            e.relationValue = e.relationValueAt(x);
            e.setTool(EditorTool.DIPLO_RELATION);
            return true;
        }
        int row = e.diplomacyRowAt(x, y);
        if (row < 0) return false;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if (row == 10) {
            e.editedCountry = e.selectedCountry;
            e.relationPickerOpen = true;
            e.relScroll = 0;
            e.relPressedIndex = -1;
            e.refreshRelations();
        } else {
            e.setTool(diplomacyTools()[row]);
        }
        return true;
    }

    // ---- terrain

    public static TerrainType getSelectedTerrain(MapEditor e) {
        return e.selectedTerrain;
    }

    public static void editTerrainColor(MapEditor e) {
        TerrainType t = e.selectedTerrain;
        // Colours are stored as RGB ints, so they are masked and shown as "#RRGGBB".
        if (t != null) e.colorDialog.show(text("editor_map_prop_hex_color", "Colour"), String.format("#%06X", t.color & 0xFFFFFF),
                new TerrainColorListener((EditorScreen2) e, t));
    }

    public static void editTerrainMoveCost(MapEditor e) {
        TerrainType t = e.selectedTerrain;
        if (t != null) e.inputDialog.prompt(text("editor_map_terrain_move", "Movement"), formatValue(t.movementSpeed), "1.0",
                new ValueFieldListener((EditorScreen2) e, t));
    }

    public static void editTerrainDefense(MapEditor e) {
        TerrainType t = e.selectedTerrain;
        if (t != null) e.inputDialog.prompt(text("editor_map_terrain_defense", "Defence"), String.valueOf(t.defenseBonus), "10",
                new IntInputCallback(e, t));
    }

    public static void editTerrainIncome(MapEditor e) {
        TerrainType t = e.selectedTerrain;
        // Prompts for the attack bonus.
        if (t != null) e.inputDialog.prompt(text("editor_map_terrain_attack", "Attack"), String.valueOf(t.attackBonus), "10",
                new IntegerInputListener((EditorScreen2) e, t));
    }

    public static void editTerrainName(MapEditor e) {
        TerrainType t = e.selectedTerrain;
        if (t != null) e.inputDialog.prompt(text("editor_map_terrain_name", "Name"), t.name, "", new TerrainNameListener((EditorScreen2) e, t));
    }

    /** The terrain's resource tags, comma separated. */
    public static void editTerrainDescription(MapEditor e) {
        final TerrainType t = e.selectedTerrain;
        if (t == null) return;
        e.inputDialog.prompt(text("editor_map_terrain_resources", "Resources (comma separated)"),
                t.resourceTags == null ? "" : String.join(", ", t.resourceTags), "iron, coal", new NumberInputDialog.Listener2() {
                    @Override
                    public void onText(String value) {
                        ArrayList<String> tags = new ArrayList<>();
                        // Blank pieces are dropped; with no tags left, the field becomes null and
                        // terrainJson writes no RESOURCE_TAGS.
                        for (String s : (value == null ? "" : value).split(",")) if (!s.trim().isEmpty()) tags.add(s.trim());
                        t.resourceTags = tags.isEmpty() ? null : tags.toArray(new String[0]);
                        e.markDirty();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /** Gives the selected terrain type a preset's values (its name and colour stay). */
    public static void applyTerrainPreset(MapEditor e, TerrainType preset) {
        TerrainType t = e.selectedTerrain;
        if (t == null || preset == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // The name, colour, transparency and resource tags of the type stay as they were.
        t.captureSpeed = preset.captureSpeed;
        t.attackBonus = preset.attackBonus;
        t.defenseBonus = preset.defenseBonus;
        t.movementSpeed = preset.movementSpeed;
        t.isWater = preset.isWater;
        t.passable = preset.passable;
        t.buildable = preset.buildable;
        e.markDirty();
    }

    // ---- growth

    public static void addGrowthEntry(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        e.inputDialog.prompt(text("editor_map_growth_value", "Growth value"), "1.0", "0.5 - 2.0",
                new GrowthColorInputCallback((EditorScreen2) e));
    }

    public static void deleteGrowthEntry(MapEditor e) {
        if (e.selectedGrowth == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // Identity removal: the selected entry object leaves the list, even if another entry has
        // the same colour.
        e.growthEntries.remove(e.selectedGrowth);
        e.selectedGrowth = null;
        e.markDirty();
    }

    public static void editGrowthColor(MapEditor e) {
        // Entries from loadGrowth and growthFromImage are ScenarioItem, a GrowthType, so they
        // pass; a plain ColorEntry is ignored.
        if (!(e.selectedGrowth instanceof GrowthType)) return;
        e.colorPicker.show(text("editor_map_growth_color_title", "Growth colour"), e.selectedGrowth.color,
                new GrowthColorListener((EditorScreen2) e, (GrowthType) e.selectedGrowth));
    }

    /** The growth value of the selected colour. */
    public static void editGrowthName(MapEditor e) {
        if (!(e.selectedGrowth instanceof GrowthType)) return;
        // Edits the growth value, not the name.
        e.inputDialog.prompt(text("editor_map_growth_value", "Growth value"), formatValue(e.selectedGrowth.value), "1.0",
                new FieldFloatListener((EditorScreen2) e, (GrowthType) e.selectedGrowth));
    }

    public static int parseColor(String hex) {
        if (hex == null) return 0;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        try {
            // Six digits get full alpha; eight are read as RRGGBBAA; anything else gives 0. For
            // example, "#1A2B3C" gives 0x1A2B3CFF and "abc" gives 0.
            if (h.length() == 6) return (int) (Long.parseLong(h, 16) << 8 | 0xFF);
            if (h.length() == 8) return (int) Long.parseLong(h, 16);
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    public static String normalizeHex(String hex) {
        int c = parseColor(hex);
        // Alpha is dropped; an unreadable value gives "#000000". For example, "ff8000" gives
        // "#FF8000".
        return String.format("#%06X", c >>> 8);
    }

    public static Color colorOf(String hex) {
        int c = parseColor(hex);
        // A 0 result, from an unreadable value or fully transparent black, shows as white.
        return c == 0 ? new Color(Color.WHITE) : new Color(c);
    }

    public static Color rgbColor(int rgb) {
        return new Color(rgb << 8 | 0xFF);
    }

    // ---- regions

    public static MapRegions.Region getSelectedRegion(MapEditor e) {
        return e.selectedRegion;
    }

    /** The paint colour of a region (transparent, the eraser, for none). */
    public static Color regionColor(MapRegions.Region r) {
        // A transparent colour lets region painting erase.
        return r == null ? new Color(0, 0, 0, 0) : colorOf(r.color);
    }

    /** The region key (RGB) of the region image at (x, y), or -1 where it is empty. */
    public static int regionIdAt(MapEditor e, int x, int y) {
        Pixmap img = e.layerPixmaps[ActionKind.REGIONS.ordinal()];
        if (img == null || x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) return -1;
        int p = img.getPixel(x, y);
        // Transparent pixels mean no region; any other pixel's RGB is the region key.
        return (p & 0xFF) == 0 ? -1 : p >>> 8;
    }

    public final int regionIdUnder(int x, int y) {
        return regionIdAt(this, x, y);
    }

    public final boolean isRegionHoverEnabled() {
        // Hovering works on Regions, and on Political and Cities while the overlay is shown, but
        // only when regions exist.
        return (activeTab == ActionKind.REGIONS || (regionsShown && (activeTab == ActionKind.POLITICAL || activeTab == ActionKind.CITIES)))
                && !mapRegions.regions.isEmpty();
    }

    public static MapRegions.Region findRegionAt(MapEditor e, int x, int y) {
        int id = regionIdAt(e, x, y);
        return id < 0 ? null : e.mapRegions.getRegion(id);
    }

    /** A region for a colour painted on the region image that has no entry yet. */
    public static void createRegionFor(MapEditor e, int rgb) {
        MapRegions.Region r = new MapRegions.Region();
        r.color = String.format("#%06X", rgb & 0xFFFFFF);
        // uniqueId builds an id from "region"; both names start as the id.
        r.id = e.mapRegions.uniqueId("region");
        r.nameEn = r.id;
        r.nameRu = r.id;
        e.mapRegions.regions.add(r);
        e.mapRegions.indexDirty = true;
        e.selectedRegion = r;
        e.regionInfo = buildRegionInfo(r);
        e.markDirty();
        e.refreshRegionList();
    }

    public static void addRegion(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        e.inputDialog.prompt(text("editor_map_region_add_title", "Add region"), "", text("editor_map_region_add_hint", "Region ID"),
                new ColorItemAddListener((EditorScreen2) e));
    }

    public static void deleteRegion(MapEditor e) {
        if (e.selectedRegion == null) return;
        e.confirmDialog.show(text("editor_map_region_delete", "Delete region") + " " + e.selectedRegion.id + "?",
                text("editor_map_region_delete_hint", "Its pixels are erased from the region map."),
                new RegionRemoveCallback((EditorScreen2) e, e.selectedRegion));
    }

    /** Field i of the selected region: 0 colour, 1 id, 2 English name, 3 Russian name. */
    public static void editRegionField(MapEditor e, int i) {
        MapRegions.Region r = e.selectedRegion;
        if (r == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if (i == 0) {
            e.colorDialog.show(text("editor_map_prop_hex_color", "Colour"), r.color, new RegionColorInput(e, r));
            return;
        }
        // The listener's kind is 0 for the id and 2 or 3 for the English or Russian name;
        // editRegionFlag passes 1 for the group.
        int kind = i == 1 ? 0 : i;
        String current = i == 1 ? r.id : i == 2 ? r.nameEn : r.nameRu;
        String title = i == 1 ? "ID" : i == 2 ? text("editor_map_region_name_en", "Name (English)") : text("editor_map_region_name_ru", "Name (Russian)");
        e.inputDialog.prompt(title, current, i == 1 ? text("editor_map_region_id_hint", "Enter a region ID.") : "",
                new RegionIdListener((EditorScreen2) e, kind, r));
    }

    /** The group of the selected region. */
    public static void editRegionFlag(MapEditor e) {
        MapRegions.Region r = e.selectedRegion;
        if (r == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        e.inputDialog.prompt(text("editor_map_region_group", "Group"), r.group, "", new RegionIdListener((EditorScreen2) e, 1, r));
    }

    public static void setRegionFieldHover(MapEditor e, int i) {
        e.regionFieldHover = i;
    }

    public static boolean isDeleteRegionPressed(MapEditor e) {
        return e.deleteRegionPressed;
    }

    /** Gives the region's pixels (on the region image) to the selected country on the political map. */
    public static void assignRegion(MapEditor e, MapRegions.Region region, CountryData country) {
        Pixmap reg = e.layerPixmaps[ActionKind.REGIONS.ordinal()], pol = e.layerPixmaps[0];
        // Matches the RGB key of every non-transparent region pixel and paints the political pixel
        // at the same place, which relies on the region layer having the political size, as
        // loadScenario makes it. The selection does not restrict this.
        int key = MapRegions.parseColor(region.color) & 0xFFFFFF;
        int rgba = parseColor(country.color);
        e.pushUndo(ActionKind.POLITICAL, "Region " + region.id + " -> " + country.tag.toUpperCase(Locale.ROOT));
        for (int y = 0; y < reg.getHeight(); y++) {
            for (int x = 0; x < reg.getWidth(); x++) {
                int p = reg.getPixel(x, y);
                if ((p & 0xFF) != 0 && (p >>> 8) == key) pol.drawPixel(x, y, rgba);
            }
        }
        e.layerTextures[0].draw(pol, 0, 0);
        e.layerDirty[0] = true;
        e.markDirty();
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    /** Paints the region over every pixel of the country under (x, y). */
    public static void fillRegionFromCountry(MapEditor e, MapRegions.Region region, int x, int y) {
        // The country is read from the political pixel under the press; every pixel of that
        // country's colour then gets the region colour where the selection allows it.
        CountryData c = countryAt(e, x, y);
        if (c == null) {
            e.toast(text("editor_map_region_pick_country", "Pick a country."));
            return;
        }
        Pixmap reg = e.layerPixmaps[ActionKind.REGIONS.ordinal()], pol = e.layerPixmaps[0];
        int rgb = c.rgb(), rgba = parseColor(region.color);
        e.pushUndo(ActionKind.REGIONS, "Region " + region.id + " <- " + c.tag.toUpperCase(Locale.ROOT));
        for (int py = 0; py < pol.getHeight(); py++) {
            for (int px = 0; px < pol.getWidth(); px++) {
                if ((pol.getPixel(px, py) >>> 8) == rgb && canPaint(e, reg, ActionKind.REGIONS, px, py)) reg.drawPixel(px, py, rgba);
            }
        }
        e.layerTextures[ActionKind.REGIONS.ordinal()].draw(reg, 0, 0);
        e.onLayersChanged();
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    /** Lines describing a region (id, names, group), empty for none. */
    public static String[] buildRegionInfo(MapRegions.Region r) {
        if (r == null) return new String[0];
        return new String[] {r.id, r.nameEn, r.nameRu, r.group == null ? "" : r.group};
    }

    public static String[] buildRegionPanel(MapRegions.Region r) {
        return buildRegionInfo(r);
    }

    public final void refreshRegionList() {
        if (mapRegions.indexDirty) mapRegions.rebuildIndex();
        layout();
    }

    /** Region entries added for colours found on the region image that have none. */
    public final void rebuildRegions() {
        // Finds colours on the region image with no entry and creates one for each, at most 2048
        // per call. createRegionFor lays out again for each one.
        Pixmap reg = layerPixmaps[ActionKind.REGIONS.ordinal()];
        if (reg == null) return;
        if (mapRegions.indexDirty) mapRegions.rebuildIndex();
        IntArray keys = new IntArray();
        for (int y = 0; y < reg.getHeight(); y++) {
            for (int x = 0; x < reg.getWidth(); x++) {
                int p = reg.getPixel(x, y);
                if ((p & 0xFF) == 0) continue;
                int k = p >>> 8;
                if (!keys.contains(k) && mapRegions.regionByColor(k) == null) keys.add(k);
                if (keys.size > 2048) break;
            }
        }
        for (int i = 0; i < keys.size && i < 2048; i++) createRegionFor(this, keys.get(i));
        mapRegions.colorCacheDirty = true;
        regionsDirty = false;
    }

    public static boolean areRegionsShown(MapEditor e) {
        return e.regionsShown;
    }

    public static void setRegionsShown(MapEditor e, boolean shown) {
        e.regionsShown = shown;
    }

    public static boolean isGridShown(MapEditor e) {
        return e.gridShown;
    }

    public static void setGridShown(MapEditor e, boolean shown) {
        e.gridShown = shown;
    }

    // ---- cities

    public static ArrayList<MapNode> getCities(MapEditor e) {
        return e.cities;
    }

    public static CityGrid getCityOverlay(MapEditor e) {
        return e.cityGrid;
    }

    public static MapNode getSelectedCity(MapEditor e) {
        return e.selectedCity;
    }

    public static MapNode getDraggedCity(MapEditor e) {
        return e.draggedCity;
    }

    public final void refreshCityList() {
        visibleCities.clear();
        visibleCities.addAll(cities);
        // Sorts by name, ignoring case, with null names first as "".
        visibleCities.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name));
        if (selectedCity != null && !cities.contains(selectedCity)) selectedCity = null;
    }

    public static void renameCity(MapEditor e) {
        MapNode c = e.selectedCity;
        if (c != null) e.inputDialog.prompt(text("editor_map_city_name", "City name"), c.name, "", new NumberInputDialog.Listener2() {
            @Override
            public void onSubmit(String text) {
                new NameEditListener((EditorScreen2) e, c).onSubmit(text);
                e.refreshCityList();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public static void moveCity(MapEditor e, int dx, int dy) {
        MapNode c = e.selectedCity;
        if (c == null) return;
        // Clamps the city to the map. For example, on an 800-wide map, x 798 moved by 5 stops at
        // 799.
        c.x = Math.max(0, Math.min(e.mapWidth() - 1, c.x + dx));
        c.y = Math.max(0, Math.min(e.mapHeight() - 1, c.y + dy));
        e.onCitiesChanged();
    }

    public static void setMoveStep(MapEditor e, int step) {
        e.moveStep = step;
    }

    public static void setCityPressX(MapEditor e, int x) {
        e.cityPressX = x;
    }

    public static void setCityPressY(MapEditor e, int y) {
        e.cityPressY = y;
    }

    public static boolean isCityAddPressed(MapEditor e) {
        return e.cityAddPressed;
    }

    public static boolean isCityRenamePressed(MapEditor e) {
        return e.cityRenamePressed;
    }

    public static boolean isCityLevelDownPressed(MapEditor e) {
        return e.cityLevelDownPressed;
    }

    public static boolean isCityLevelUpPressed(MapEditor e) {
        return e.cityLevelUpPressed;
    }

    public static boolean isCityMainPressed(MapEditor e) {
        return e.cityMainPressed;
    }

    public static boolean isCityDeletePressed(MapEditor e) {
        return e.cityDeletePressed;
    }

    public static boolean isCityUpPressed(MapEditor e) {
        return e.cityUpPressed;
    }

    public static boolean isCityDownPressed(MapEditor e) {
        return e.cityDownPressed;
    }

    public static boolean isCityLeftPressed(MapEditor e) {
        return e.cityLeftPressed;
    }

    public static boolean isCityRightPressed(MapEditor e) {
        return e.cityRightPressed;
    }

    public static boolean isCityStepPressed(MapEditor e) {
        return e.cityStepPressed;
    }

    // ---- resources

    public static ManualDeposits getDepositSettings(MapEditor e) {
        return e.depositSettings;
    }

    public final ManualDeposits.DepositType selectedResourceType() {
        if (depositSettings == null || selectedResource < 0 || selectedResource >= depositSettings.types.size()) return null;
        return depositSettings.types.get(selectedResource);
    }

    public static void selectResource(MapEditor e, int index) {
        e.selectedResource = index;
    }

    public static void cycleResource(MapEditor e, int dir) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        int n = e.depositSettings == null ? 0 : e.depositSettings.types.size();
        // Index 0 is the eraser among n + 1 slots, and the double modulo wraps both ways. For
        // example, with 3 types, moving +1 from type 2 gives i = 4, wrapped to 0, the eraser;
        // moving -1 from the eraser wraps to type 2.
        int i = e.selectedResource + 1 + dir;
        i = ((i % (n + 1)) + n + 1) % (n + 1);
        e.selectedResource = i - 1;
        e.paintColor.set(getResourceColor(e));
    }

    /** The paint colour of the selected resource (transparent, the eraser, for none). */
    public static Color getResourceColor(MapEditor e) {
        ManualDeposits.DepositType t = e.selectedResourceType();
        return t == null ? new Color(0, 0, 0, 0) : rgbColor(t.color);
    }

    /** The richness stepper under (x, y): type * 2 (minus) or type * 2 + 1 (plus), else -1. */
    public static int resStepperAt(MapEditor e, int x, int y) {
        if (e.activeTab != ActionKind.RESOURCES || e.selectedResourceType() == null) return -1;
        // Returns the type times two for minus and plus one for plus, so the handler can recover
        // both the type and the direction.
        if (FormableEditor.isInside(x, y, e.stepperMinusX, e.stepperY, e.stepperSize, e.stepperSize)) return e.selectedResource * 2;
        if (FormableEditor.isInside(x, y, e.stepperPlusX, e.stepperY, e.stepperSize, e.stepperSize)) return e.selectedResource * 2 + 1;
        return -1;
    }

    public static void adjustResource(MapEditor e, int type, int dir) {
        if (e.depositSettings == null || type < 0 || type >= e.depositSettings.types.size()) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        ManualDeposits.DepositType t = e.depositSettings.types.get(type);
        // Rounds to one decimal after the step, so repeated presses do not drift. For example,
        // 1.25 + 0.1 gives 13.5 tenths, rounded to 14, so 1.4.
        t.richness = ManualDeposits.clampScale(Math.round((t.richness + dir * 0.1F) * 10) / 10.0F);
        e.resourcesDirty = true;
        e.markDirty();
    }

    public static void setDepositsExpanded(MapEditor e, boolean expanded) {
        e.depositsExpanded = expanded;
    }

    public static void regenerateDeposits(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // The mask keeps the 31 low bits, so the seed is never negative.
        e.depositSettings.seed = System.nanoTime() & 0x7FFFFFFFL;
        refreshDeposits(e);
        e.markDirty();
    }

    /** The deposit preview is rebuilt from the current layers. */
    public static void refreshDeposits(MapEditor e) {
        // Turning the preview off and on again is done only when it is already visible.
        if (e.depositPreview.isVisible()) {
            e.depositPreview.setVisible(false);
            e.depositPreview.setVisible(true);
        }
        e.resourcesDirty = true;
    }

    // ---- background layers

    public static void addBackgroundLayer(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // Without a file chooser only a message is shown; BackgroundImageCallback handles the
        // picked image.
        if (e.game == null || e.game.fileChooser == null) {
            e.toast(text("editor_map_flag_unavailable", "Picking images is not available here."));
            return;
        }
        e.game.fileChooser.pickImage(new BackgroundImageCallback((EditorScreen2) e));
    }

    public static boolean isAddLayerPressed(MapEditor e) {
        return e.addLayerPressed;
    }

    public static boolean isDeleteLayerPressed(MapEditor e) {
        return e.deleteLayerPressed;
    }

    public static boolean isOpacityDragging(MapEditor e) {
        return e.opacityDragging;
    }

    public static boolean isReordering(MapEditor e) {
        return e.layerReordering;
    }

    // ---- list, buttons and the rest the handler reads through accessors

    public static int getSideX(MapEditor e) {
        return e.sideX;
    }

    public static int getSideY(MapEditor e) {
        return e.sideY;
    }

    public static int getSideW(MapEditor e) {
        return e.sideW;
    }

    public static int getListPressedRow(MapEditor e) {
        return e.listPressedRow;
    }

    public static void setListPressedRow(MapEditor e, int row) {
        e.listPressedRow = row;
    }

    public static int getListTouchY(MapEditor e) {
        return e.listTouchY;
    }

    public static void setListDragging(MapEditor e, boolean dragging) {
        e.listDragging = dragging;
    }

    public static boolean isSavePressed(MapEditor e) {
        return e.savePressed;
    }

    public static boolean isExitPressed(MapEditor e) {
        return e.exitPressed;
    }

    public static boolean isClearRelationsPressed(MapEditor e) {
        return e.clearRelationsPressed;
    }

    public static boolean hitTest(MapEditor e, float x, float y, float left, float top, float w, float h) {
        // Edges count as inside.
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    public static boolean inRect(float x, float y, float left, float top, float w, float h) {
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    public static ScenarioImportPanel getColorStrip(MapEditor e) {
        return e.scenarioImport;
    }

    public static CountryPoolPanel getCountryPool(MapEditor e) {
        return e.countryPoolPanel;
    }

    public static RefLayerWorkspace getSidePopup(MapEditor e) {
        return e.refLayerWorkspace;
    }

    /** The language of names shown: true for Russian. */
    public static boolean currentLanguage() {
        // True only when the language suffix is exactly "Rus".
        return "Rus".equals(LanguageManager.languageSuffix());
    }

    public static String describeError(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        // Shows the message, or the class name when there is none; null gives "".
        return m == null || m.isEmpty() ? t.getClass().getSimpleName() : m;
    }

    /** Takes over the layers chosen from another scenario (with one undo step each). */
    public final void transferLayer(ActionKind kind, String label) {
        // Only tabs with a layer image get an undo step.
        if (kind == null || kind == ActionKind.CITIES || kind == ActionKind.DIPLOMACY) return;
        pushUndo(kind, label);
    }

    public final void submitTask(Runnable task) {
        // The task runs later on the render thread, not during this call.
        Gdx.app.postRunnable(task);
    }

    public final void stopTask() {
        // Clears busy, the flag Host.isLocked and the saving overlay read.
        busy = false;
    }

    // ------------------------------------------------------------------ saving and leaving

    /** Counts edits; views computed from the layers (country centres) are redone when it moves. */
    public int editStamp;

    public static void saveMap(MapEditor e) {
        if (e.saveAll()) e.toast(text("editor_saved", "Saved."));
    }

    /** Ctrl+S: saves; callback (a Runnable) runs after a successful save. */
    public final void save(Object callback) {
        // The callback runs only after a successful save.
        if (saveAll()) {
            toast(text("editor_saved", "Saved."));
            if (callback instanceof Runnable) ((Runnable) callback).run();
        }
    }

    /**
     * Writes every part of the scenario: the layer images (not an unchanged one whose file, or the
     * political map's, could not be read), country_tags / country_names /
     * governments / diplomacy text files, cities.json, the regions, terrain.json, growth.json,
     * resources.json and the flags. Returns false (with a message) when a write fails.
     */
    public final boolean saveAll() {
        if (scenario == null) return false;
        // Dialog values are taken over first so the save writes them.
        syncAliases();
        String dir = scenario.directory;
        try {
            busy = true;
            writeImage(dir, mapId + "_political.png", savedLayer(ActionKind.POLITICAL, ScenarioTransfer.MapLayer.POLITICAL));
            writeImage(dir, mapId + "_landscape.png", savedLayer(ActionKind.LANDSCAPE, ScenarioTransfer.MapLayer.LANDSCAPE));
            writeImage(dir, mapId + "_growth.png", savedLayer(ActionKind.GROWTH, ScenarioTransfer.MapLayer.GROWTH));
            writeImage(dir, mapId + "_wasteland.png", savedLayer(ActionKind.WASTELAND, ScenarioTransfer.MapLayer.WASTELAND));
            // Written without the file prefix and with alpha, since transparent pixels mean no
            // resource.
            writeImage(dir, "resources.png", savedLayer(ActionKind.RESOURCES, ScenarioTransfer.MapLayer.RESOURCES), true);
            // The region image is written only when regions exist or it was painted.
            if (!mapRegions.regions.isEmpty() || layerDirty[ActionKind.REGIONS.ordinal()]) {
                writeImage(dir, mapId + "_regions.png", savedLayer(ActionKind.REGIONS, ScenarioTransfer.MapLayer.REGIONS), true);
            }
            // The flattened background is written only when it may differ from the file: layer 3
            // changed, layers were added or removed, the base's opacity changed, or background
            // history exists.
            if (layerDirty[ActionKind.BACKGROUND.ordinal()] || backgroundLayers.size() != 1 || backgroundLayers.get(0).opacity != 1.0F
                    || !undoStacks[ActionKind.BACKGROUND.ordinal()].isEmpty()) {
                Pixmap flat = flattenBackground();
                writeImage(dir, mapId + "_bg_map.png", flat);
                flat.dispose();
            }
            StringBuilder tags = new StringBuilder(), en = new StringBuilder(), ru = new StringBuilder();
            StringBuilder gov = new StringBuilder("// Starting government forms for countries\n");
            for (CountryData c : countries) {
                tags.append(normalizeHex(c.color)).append(" = ").append(c.tag).append('\n');
                // An empty English name falls back to the upper-case tag and an empty Russian name
                // to the English one, so every country has a line in each file.
                en.append(c.tag).append(" = ").append(c.nameEn == null || c.nameEn.isEmpty() ? c.tag.toUpperCase(Locale.ROOT) : c.nameEn).append('\n');
                ru.append(c.tag).append(" = ").append(c.nameRu == null || c.nameRu.isEmpty() ? c.nameEn : c.nameRu).append('\n');
                gov.append(c.tag).append(" = ").append(c.government).append('\n');
            }
            writeText(dir, "country_tags.txt", tags.toString());
            // country_names.txt gets the same content as the English file, so either source gives
            // the same names on load.
            writeText(dir, "country_names.txt", en.toString());
            writeText(dir, "country_names_Eng.txt", en.toString());
            writeText(dir, "country_names_Rus.txt", ru.toString());
            writeText(dir, "governments.txt", gov.toString());
            // readKeyValues skips "//" lines, so the header does not become an entry.
            StringBuilder dip = new StringBuilder("// Starting diplomacy: \"from to = ally | war | vassal (to serves from) | -100..100\"\n");
            for (DiplomacyRelation r : relations) dip.append(r.from).append(' ').append(r.to).append(" = ").append(r.value).append('\n');
            writeText(dir, "diplomacy.txt", dip.toString());
            writeText(dir, "cities.json", citiesJson());
            mapRegions.save(dir, mapId);
            refLayerWorkspace.save();
            writeText(dir, "terrain.json", terrainJson());
            writeText(dir, "growth.json", growthJson());
            if (depositSettings != null) writeText(dir, "resources.json", depositSettings.toJson());
            // Every loaded flag is rewritten under its upper-case tag on each save.
            for (java.util.Map.Entry<String, Pixmap> f : flagBitmaps.entrySet()) {
                writeImage(dir, "flags/" + f.getKey().toUpperCase(Locale.ROOT) + ".png", f.getValue());
            }
            // The change flags are cleared only after every write succeeded; a throw skips this,
            // so Save stays marked.
            java.util.Arrays.fill(layerDirty, false);
            dirty = modified = unsavedChanges = mapDirty = regionsModified = growthColorsChanged = false;
            resourcesDirty = wastelandDirty = regionsDirty = false;
            AppSupport.platformConfig.log(TAG, "Saved scenario " + mapId + " to " + dir);
            return true;
        } catch (RuntimeException ex) {
            AppSupport.platformConfig.error(TAG, "Could not save " + mapId, ex);
            toast(text("editor_save_failed", "Could not save") + ": " + describeError(ex));
            return false;
        } finally {
            busy = false;
        }
    }

    /**
     * The layer's image for Save, or null (nothing written) while it is unchanged and its file, or
     * the political map it was fitted to, could not be read.
     */
    private Pixmap savedLayer(ActionKind kind, ScenarioTransfer.MapLayer part) {
        // For example, an unchanged landscape whose file failed to read gives null and is not
        // written; once painted, it is written.
        return (unreadLayers.contains(part) || unreadLayers.contains(ScenarioTransfer.MapLayer.POLITICAL)) && !layerDirty[kind.ordinal()]
                ? null : layerPixmaps[kind.ordinal()];
    }

    private static void writeImage(String dir, String name, Pixmap image) {
        writeImage(dir, name, image, false);
    }

    /** alpha: the layer carries transparency ("none" pixels), written with it by libGDX's PNG writer. */
    private static void writeImage(String dir, String name, Pixmap image, boolean alpha) {
        if (image == null) return;
        FileHandle f = ScenarioFileResolver.getFileHandle(dir + name);
        // Missing folders, such as flags/, are created first.
        f.parent().mkdirs();
        if (alpha) com.badlogic.gdx.graphics.PixmapIO.writePNG(f, image);
        else PngWriter.writePng(f, image);
    }

    private static void writeText(String dir, String name, String text) {
        FileHandle f = ScenarioFileResolver.getFileHandle(dir + name);
        f.parent().mkdirs();
        // Overwrites the whole file (append is false).
        f.writeString(text, false, "UTF-8");
    }

    /** The background layers drawn over each other with their opacities, at the canvas size. */
    public final Pixmap flattenBackground() {
        // Starts from opaque black at the canvas size and blends each layer bottom first by its
        // alpha times opacity, sampling smaller or larger layers by nearest pixel. For example,
        // red at alpha 128 and opacity 0.5 gives a = 0.25, so red 64 over black.
        Pixmap base = layerPixmaps[ActionKind.BACKGROUND.ordinal()];
        int w = base.getWidth(), h = base.getHeight();
        Pixmap out = blank(w, h, 0x000000FF);
        for (MapLayer l : backgroundLayers) {
            if (l.pixmap == null || l.opacity <= 0) continue;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sx = l.pixmap.getWidth() == w ? x : x * l.pixmap.getWidth() / w;
                    int sy = l.pixmap.getHeight() == h ? y : y * l.pixmap.getHeight() / h;
                    int src = l.pixmap.getPixel(sx, sy);
                    float a = (src & 0xFF) / 255.0F * l.opacity;
                    if (a <= 0) continue;
                    int dst = out.getPixel(x, y);
                    int r = mix(src >>> 24, dst >>> 24, a), g = mix(src >>> 16 & 0xFF, dst >>> 16 & 0xFF, a),
                            bl = mix(src >>> 8 & 0xFF, dst >>> 8 & 0xFF, a);
                    out.drawPixel(x, y, r << 24 | g << 16 | bl << 8 | 0xFF);
                }
            }
        }
        return out;
    }

    private static int mix(int src, int dst, float a) {
        // Linear blend of one channel, rounded: a = 1 gives src, a = 0 gives dst.
        return Math.round(src * a + dst * (1 - a));
    }

    public final String citiesJson() {
        StringBuilder b = new StringBuilder("[\n");
        for (int i = 0; i < cities.size(); i++) {
            MapNode c = cities.get(i);
            // Coordinates are rounded to whole pixels; every entry but the last gets a comma.
            b.append(" {\n  \"id\": ").append(c.id).append(",\n  \"name\": \"").append(MapRegions.escapeJson(c.name))
                    .append("\",\n  \"x\": ").append(Math.round(c.x)).append(",\n  \"y\": ").append(Math.round(c.y))
                    .append(",\n  \"level\": ").append(c.level).append(",\n  \"main\": ").append(c.main).append("\n }")
                    .append(i < cities.size() - 1 ? "," : "").append('\n');
        }
        return b.append("]\n").toString();
    }

    public final String terrainJson() {
        StringBuilder b = new StringBuilder("{\n \"TERRAIN\": [\n");
        for (int i = 0; i < terrainTypes.size(); i++) {
            TerrainType t = terrainTypes.get(i);
            b.append("  {\n   \"NAME\": \"").append(MapRegions.escapeJson(t.name)).append("\",\n   \"COLOR\": \"")
                    .append(String.format("#%06X", t.color & 0xFFFFFF)).append("\",\n");
            if (t.isWater) b.append("   \"IS_WATER\": true,\n");
            if (t.transparent) b.append("   \"TRANSPARENT\": true,\n");
            // PASSABLE and BUILDABLE are written only when they differ from parseTerrain's default
            // (not water). For example, impassable land writes "PASSABLE": false, and passable
            // land writes nothing.
            if (t.passable == t.isWater) b.append("   \"PASSABLE\": ").append(t.passable).append(",\n");
            if (t.buildable == t.isWater) b.append("   \"BUILDABLE\": ").append(t.buildable).append(",\n");
            b.append("   \"CAPTURE_SPEED_MULTIPLIER\": ").append(t.captureSpeed).append(",\n");
            b.append("   \"MOVEMENT_SPEED_MULTIPLIER\": ").append(t.movementSpeed).append(",\n");
            b.append("   \"ATTACK_BONUS\": ").append(t.attackBonus).append(",\n");
            b.append("   \"DEFENSE_BONUS\": ").append(t.defenseBonus);
            if (t.resourceTags != null && t.resourceTags.length > 0) {
                b.append(",\n   \"RESOURCE_TAGS\": [");
                for (int k = 0; k < t.resourceTags.length; k++) {
                    b.append(k == 0 ? "" : ", ").append('"').append(MapRegions.escapeJson(t.resourceTags[k])).append('"');
                }
                b.append(']');
            }
            b.append("\n  }").append(i < terrainTypes.size() - 1 ? "," : "").append('\n');
        }
        return b.append(" ]\n}\n").toString();
    }

    public final String growthJson() {
        StringBuilder b = new StringBuilder("[\n");
        for (int i = 0; i < growthEntries.size(); i++) {
            ColorEntry e = growthEntries.get(i);
            // Colours are normalised and names JSON-escaped; values use Java's float text.
            b.append(" { \"color\": \"").append(normalizeHex(e.color)).append("\", \"name\": \"").append(MapRegions.escapeJson(e.name))
                    .append("\", \"value\": ").append(e.value).append(" }").append(i < growthEntries.size() - 1 ? "," : "").append('\n');
        }
        return b.append("]\n").toString();
    }

    /** Leaves the editor, asking first when there are unsaved changes (save, or leave without). */
    public static void requestExit(MapEditor e) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // Unchanged editors leave at once; otherwise ShowPanelCallback decides between saving and
        // leaving.
        if (!e.isModified()) {
            e.game.goBack();
            return;
        }
        e.confirmDialog.show(text("editor_unsaved_title", "Save changes?"),
                text("editor_unsaved_body", "Save the map before leaving? Cancel leaves without saving."), new ShowPanelCallback(e));
    }

    @Override
    public void hide() {
        // Removes this editor's input processor so it gets no input once hidden.
        AppSupport.inputHandler.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        // disposed makes a second call a no-op, so nothing is disposed twice.
        if (disposed) return;
        disposed = true;
        for (int i = 0; i < 9; i++) {
            if (layerPixmaps[i] != null) layerPixmaps[i].dispose();
            if (layerTextures[i] != null) layerTextures[i].dispose();
            layerPixmaps[i] = null;
            layerTextures[i] = null;
            clearHistory(i);
        }
        for (MapLayer l : backgroundLayers) {
            if (l.pixmap != null) l.pixmap.dispose();
            if (l.texture != null) l.texture.dispose();
        }
        backgroundLayers.clear();
        for (Pixmap f : flagBitmaps.values()) f.dispose();
        for (Texture t : flagTextures.values()) t.dispose();
        flagBitmaps.clear();
        flagTextures.clear();
        if (selectionTexture != null) selectionTexture.dispose();
        if (selectionPixmap != null) selectionPixmap.dispose();
        try {
            countryPoolPanel.disposeThumbnails();
            countryPoolPanel.disposePreview();
            refLayerWorkspace.clearLayers();
        } catch (RuntimeException ignored) {
        }
        batch.dispose();
    }

    // ------------------------------------------------------------------ helpers

    public final void toast(String text) {
        toastText = text;
        // A new toast replaces any shown one and restarts the 2.5 s timer.
        toastTimer = 2.5F;
    }

    public static String text(String key, String fallback) {
        return LanguageManager.translateOrDefault(key, fallback);
    }

    public static String formatValue(float v) {
        // Whole numbers print without decimals, others with two, in a fixed US format. For
        // example, 1.0 gives "1" and 0.333 gives "0.33".
        if (v == Math.round(v)) return String.valueOf(Math.round(v));
        return String.format(Locale.US, "%.2f", v);
    }

    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    public static int cellWidth(int gap, int span, int count) {
        return Numbers.cellWidth(gap, span, count);
    }

    public static int parseIntOr(String s, int fallback) {
        try {
            // Null or unparsable text, whose NullPointerException or NumberFormatException is
            // caught as RuntimeException, gives the fallback.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static void clip(int x, int y, int w, int h) {
        FormableEditor.clip(x, y, w, h);
    }

    public static void unclip() {
        FormableEditor.unclip();
    }

    /**
     * Input of the editor: an open dialog (text, confirm, colour) takes everything; otherwise
     * the map editor's handler does.
     */
    public final class DialogInput implements InputProcessor {
        public final MapEditorInputHandler handler;

        public DialogInput(MapEditorInputHandler handler) {
            this.handler = handler;
        }

        @Override
        public boolean keyDown(int keycode) {
            if (colorDialog.visible) return colorDialog.keyDown(keycode);
            if (inputDialog.active) return inputDialog.keyDown(keycode);
            if (confirmDialog.active) return confirmDialog.keyDown(keycode);
            return handler.keyDown(keycode);
        }

        @Override
        public boolean keyUp(int keycode) {
            if (colorDialog.visible) return colorDialog.keyUp(keycode);
            if (inputDialog.active) return inputDialog.keyUp(keycode);
            return isDialogOpen() || handler.keyUp(keycode);
        }

        @Override
        public boolean keyTyped(char character) {
            if (colorDialog.visible) return colorDialog.keyTyped(character);
            if (inputDialog.active) return inputDialog.keyTyped(character);
            return isDialogOpen() || handler.keyTyped(character);
        }

        @Override
        public boolean touchDown(int x, int y, int pointer, int button) {
            if (colorDialog.visible) return colorDialog.touchDown(x, y, pointer, button);
            if (inputDialog.active) return inputDialog.touchDown(x, y, pointer, button);
            if (confirmDialog.active) return confirmDialog.touchDown(x, y, pointer, button);
            return handler.touchDown(x, y, pointer, button);
        }

        @Override
        public boolean touchUp(int x, int y, int pointer, int button) {
            if (colorDialog.visible) return colorDialog.touchUp(x, y, pointer, button);
            if (inputDialog.active) return inputDialog.touchUp(x, y, pointer, button);
            if (confirmDialog.active) return confirmDialog.touchUp(x, y, pointer, button);
            boolean r = handler.touchUp(x, y, pointer, button);
            // listDragging ends only when the handler got the touch-up; a dialog that took it
            // leaves the flag as it was.
            listDragging = false;
            return r;
        }

        @Override
        public boolean touchDragged(int x, int y, int pointer) {
            if (colorDialog.visible) return colorDialog.touchDragged(x, y, pointer);
            if (inputDialog.active) return inputDialog.touchDragged(x, y, pointer);
            if (confirmDialog.active) return true;
            return handler.touchDragged(x, y, pointer);
        }

        @Override
        public boolean mouseMoved(int x, int y) {
            if (colorDialog.visible) return colorDialog.mouseMoved(x, y);
            if (inputDialog.active) return inputDialog.mouseMoved(x, y);
            if (confirmDialog.active) return true;
            return handler.mouseMoved(x, y);
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            if (isDialogOpen()) return true;
            return handler.scrolled(amountX, amountY);
        }
    }
}
