/*
 * The scenario editor screen for formable nations (formables.json). A list of formables on the
 * left, the scenario's political map in the middle with the selected formable's territory drawn
 * over it, and the selected formable's fields on the right. The territory is painted into one
 * full-map bitmap (mask) with brush, eraser, lasso and province tools; FormablesInputHandler turns
 * input into those edits. The scenario is read by a LoadTask in the background and taken over in
 * render; FormablesSaveTask writes the masks and formables.json. Field edits and mask strokes go
 * on one undo history.
 */
package app.editor;

import app.core.AppSupport;
import app.core.ScreenUtil;
import app.cyrito.FormablePicker;
import app.cyrito.RunIndex;
import app.cyrito.ScenarioTransfer;
import app.cyrito.TileBitmap;
import app.draw.BackgroundManager;
import app.editing.FormableMask;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.WidgetPanel;
import app.game.SoundManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import ru.nortarex.david.cgs.game.FormableJsonIO;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryInfo;

/**
 * The load thread and the render thread share only the volatile pending, cancelled and
 * errorMessage fields; pending is swapped under lock in render and in dispose. All other state,
 * including the GL textures and the pixmap, is touched on the render thread only.
 */
public final class FormableEditor extends com.badlogic.gdx.ScreenAdapter {

    /**
     * Colour used to clear the screen at the start of every render call.
     */
    public static final Color BACKGROUND = new Color(0.04F, 0.04F, 0.1F, 1.0F);
    /** Achievements a formable can grant (FormableManager.formAchievementTags). */
    public static final String[] ACHIEVEMENT_IDS = {"ach_form_ger", "ach_form_ger_m", "ach_form_spqr", "ach_form_iber",
            "ach_form_yug", "ach_form_auhu", "ach_form_rus_m", "ach_form_byza"};
    /**
     * Zoom is screen pixels per map pixel, because toMapX and toMapY divide by it. At the minimum
     * of 0.05, one screen pixel covers 20 map pixels; at 64, one map pixel spans 64 screen pixels.
     */
    public static final float MIN_ZOOM = 0.05F;
    public static final float MAX_ZOOM = 64.0F;

    /**
     * PAN is the only tool that selectTool allows while nothing can be edited. CAPITAL is not on
     * the toolbar, and select drops back to previousTool when it is active.
     */
    public enum EditorTool {
        BRUSH, ERASE, LASSO, COUNTRY, PAN, CAPITAL
    }

    /** One formable: its definition (info, also read as formable) and its territory state. */
    public static final class FormableEntry {
        public final TerritoryInfo info;
        /**
         * Both fields hold the same object, so edits through one are seen through the other.
         */
        public final TerritoryInfo formable;
        /** Territory edited in this session (null while the file one is untouched). */
        public ru.nortarex.david.cgs.game.FormableMask mask;
        /** Territory as read from its file. */
        public ru.nortarex.david.cgs.game.FormableMask maskImage;
        /** The file territory no longer applies: the edited mask (or none) replaces it. */
        public boolean maskReset;
        /** Keep the territory path when there is no edited mask. */
        public boolean keepMask;
        /**
         * Size of the full map this formable's territory belongs to: the definition's mapW and
         * mapH when positive, otherwise the scenario's political map size.
         */
        public int maskWidth, maskHeight;
        /**
         * A value of -1 means no capital; drawMap draws the marker only when capitalX is 0 or
         * more. The base pair keeps the values the entry was built with.
         */
        public int capitalX = -1, capitalY = -1, baseCapitalX = -1, baseCapitalY = -1;
        /**
         * Number of painted cells, shown in the details panel. It is taken from the file mask's
         * bitCount on load and from the bitmap's count after edits.
         */
        public int cellCount;

        public FormableEntry(TerritoryInfo info) {
            this.info = info;
            this.formable = info;
            this.capitalX = this.baseCapitalX = info.capitalX;
            this.capitalY = this.baseCapitalY = info.capitalY;
        }
    }

    /** A country of the scenario (tag lower-case, display name). */
    public static final class ScenarioEntry {
        /**
         * Lower-case, because readTags lower-cases every tag; it also serves as the key in
         * scenarioTags.
         */
        public final String tag;
        /**
         * Falls back to the upper-cased tag when no names file gives a name.
         */
        public final String name;

        public ScenarioEntry(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }
    }

    /** A country tag of the scenario in list order (id lower-case). */
    public static final class TagEntry {
        public final String id;
        public final String name;

        public TagEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Everything LoadTask reads off the render thread. */
    public static final class LoadedData {
        /**
         * Stays empty when formables.json is missing or fails to parse, because loadInto replaces
         * the list only on a non-null parse result.
         */
        public ArrayList<TerritoryInfo> formables = new ArrayList<TerritoryInfo>();
        /**
         * Keyed by the definition's territory path; formables whose mask failed to load have no
         * entry.
         */
        public final HashMap<String, ru.nortarex.david.cgs.game.FormableMask> masks = new HashMap<String, ru.nortarex.david.cgs.game.FormableMask>();
        public final ArrayList<ScenarioEntry> countries = new ArrayList<ScenarioEntry>();
        /**
         * Each tag maps to a list holding the colour value read for it from country_tags.txt.
         */
        public final HashMap<String, IntArray> provincesByTag = new HashMap<String, IntArray>();
        /**
         * Owned by this object until applyLoaded uploads it to a texture and calls discard.
         */
        public Pixmap political;
        public RunIndex provinces;
        public int width, height;

        /**
         * Nulls the field after disposing, so a second call disposes nothing.
         */
        public void discard() {
            if (political != null) political.dispose();
            political = null;
        }
    }

    /** What FormablesSaveTask hands back: the saved definitions, the mask paths in use, an error. */
    public static final class FormablesSnapshot {
        /**
         * Raw collections: the save thread fills them and the render side reads them.
         */
        public final ArrayList infos = new ArrayList();
        public final HashSet usedPaths = new HashSet();
        public String error;
    }

    /** One undo step: the entry and either its fields before the change or a mask delta. */
    static final class HistoryItem {
        /**
         * An item carries either info (a field snapshot) or delta (a mask change); applyHistory
         * tells them apart by whether delta is null.
         */
        final FormableEntry entry;
        TerritoryInfo info;
        TileBitmap.PageDelta delta;

        HistoryItem(FormableEntry entry) {
            this.entry = entry;
        }
    }

    public final GameContext host;
    public final ScenarioData scenario;
    public final String rootPath;
    public final SpriteBatch batch;
    /**
     * Rebuilt by updateProjection on every resize.
     */
    public Matrix4 projection;

    public final ArrayList<FormableEntry> formables = new ArrayList<FormableEntry>();
    /** The same list as formables. */
    public final ArrayList<FormableEntry> entries = formables;
    public final ArrayList<ScenarioEntry> scenarioCountries = new ArrayList<ScenarioEntry>();
    public final ArrayList<TagEntry> tags = new ArrayList<TagEntry>();
    public final HashMap<String, ScenarioEntry> scenarioTags = new HashMap<String, ScenarioEntry>();
    /**
     * Replaced by the loaded map in applyLoaded; the initial empty map is only a placeholder
     * before that.
     */
    public HashMap<String, IntArray> provincesByTag = new HashMap<String, IntArray>();
    public RunIndex provinceIndex;
    /**
     * Territory paths the definitions had when loaded. The save task gets a copy of this set.
     */
    public final HashSet<String> savedMaskPaths = new HashSet<String>();

    public final WidgetPanel panel = new WidgetPanel();
    public final FormablePicker picker = new FormablePicker();
    public final NumberInputDialog textInput = new NumberInputDialog();
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public final ColorPicker colorDialog = new ColorPicker();

    /**
     * Guards the hand-over of pending between render and dispose.
     */
    public final Object lock = new Object();
    /**
     * Set off the render thread when loading is done; render takes it once under lock and sets it
     * back to null.
     */
    public volatile LoadedData pending;
    /**
     * Set by dispose. loadInto checks it before each territory file, so no further masks are read
     * once the screen is gone.
     */
    public volatile boolean cancelled;
    public volatile String errorMessage;
    public boolean disposed;
    /**
     * True from construction until applyLoaded finishes. While busy or saving, render draws a
     * status text and a full-screen "busy" region.
     */
    public boolean busy = true;
    public boolean saving;
    public boolean mapReady;
    public boolean dirty;
    /**
     * masksDirty marks territory edits; dirty marks any unsaved change and also drives the exit
     * confirmation and the save button highlight.
     */
    public boolean masksDirty;
    /**
     * Asks render to redraw the overlay texture on the next frame; several changes in one frame
     * cost one redraw.
     */
    public boolean maskChanged;
    public int saveRevision;

    public int mapWidth, mapHeight, defaultMapWidth, defaultMapHeight;
    /**
     * Relative area of one cell in each map row, filled in applyLoaded.
     */
    public float[] cellAreas = new float[0];
    public float areaScale = 1f;
    /** The selected formable's territory being painted; bitmap is the same object. */
    public FormableMask mask;
    public FormableMask bitmap;
    public Texture mapTexture;
    public Texture maskTexture;
    public Pixmap maskPixmap;
    /**
     * Cache for othersCells; an othersRevision of -1 never equals editRevision, which forces a
     * rebuild.
     */
    public long[] othersCells;
    public int othersRevision = -1;
    /**
     * Increased by every history push and every undo or redo, which invalidates the othersCells
     * cache.
     */
    public int editRevision;

    public EditorTool tool = EditorTool.BRUSH;
    public EditorTool previousTool = EditorTool.BRUSH;
    /**
     * Kept between 0 and 200 by changeBrushRadius.
     */
    public int brushRadius = 3;
    public boolean erasing, subtractMode, showOthers = true, lockEnabled, lockAvailable;
    /**
     * Flat x, y pairs in map coordinates; drawMap needs at least two pairs before it draws
     * anything.
     */
    public final FloatArray lassoPoints = new FloatArray();
    public int lastCellX, lastCellY;
    public long strokeStartTime;
    /**
     * Current pointer gesture, 0 for none. The value 4 is the stroke that cancelGesture commits to
     * history.
     */
    public int gesture;
    public boolean gestureLocked;
    public int touchStartX, touchStartY, lastTouchX, lastTouchY, mouseX, mouseY;
    public float dragStartScroll;
    /**
     * Reused output array for mask.bounds, so zoomToSelected allocates nothing.
     */
    public final int[] boundsScratch = new int[4];

    /**
     * Map coordinates shown at the centre of the map view.
     */
    public float cameraX, cameraY, zoom = 1f;
    public int viewX, viewY, viewWidth, viewHeight;

    public String searchQuery = "";
    public final ArrayList<FormableEntry> visible = new ArrayList<FormableEntry>();
    /**
     * Index into formables, not into the filtered visible list; -1 when nothing is selected.
     */
    public int selected = -1;
    public final ArrayList<HistoryItem> undoStack = new ArrayList<HistoryItem>();
    /**
     * A new history push clears the redo stack, so redo only replays steps undone since the last
     * edit.
     */
    public final ArrayList<HistoryItem> redoStack = new ArrayList<HistoryItem>();

    /**
     * State of a drag on the share bar. shareDone makes sure the drag records only one undo step.
     */
    public FormableEntry shareEntry;
    public TerritoryInfo shareInfo;
    public boolean shareDone, shareDragging;
    /**
     * The share bar's screen rectangle, stored by drawDetails each frame so dragShare can map a
     * pointer x to a share.
     */
    public int shareX, shareY, shareWidth, shareHeight;

    public String toastText;
    /**
     * Seconds left to show toastText; render counts it down to 0.
     */
    public float toastTimer;

    public int headerX, headerY, headerWidth, headerHeight;
    public int listX, listY, listWidth, listHeight;
    public int listScrollX, listScrollY, listScrollWidth, listScrollHeight;
    public float listScroll, listMaxScroll;
    public int detailsX, detailsY, detailsWidth, detailsHeight, detailsBodyY, detailsBodyHeight;
    public float detailsScroll, detailsMaxScroll;
    public int toolbarY, toolbarHeight;

    /**
     * The constructor only starts loading. The map, the entries and the textures appear when
     * render finds the loaded data.
     */
    public FormableEditor(GameContext game, ScenarioData scenario) {
        this.host = game;
        this.scenario = scenario;
        this.rootPath = scenario.directory;
        this.batch = game.batch;
        updateProjection();
        // Marked as a daemon thread, so a load still running does not keep the JVM alive at exit.
        Thread loader = new Thread(new LoadTask(this, scenario.directory), "FormablesLoad");
        loader.setDaemon(true);
        loader.start();
    }

    // ------------------------------------------------------------------ loading

    /**
     * Reads the scenario for the editor: formables.json, each formable's territory file, the
     * country tags and names, and the political map with its provinces (one run value per
     * country colour). Runs on LoadTask's thread; nothing here touches GL.
     */
    public static void loadInto(FormableEditor editor, LoadedData data, String directory) {
        FileHandle json = ScenarioFileResolver.resolveFile(directory + "formables.json");
        // A missing or unreadable formables.json leaves data.formables empty; it is not an error.
        String text = json.exists() ? FormableJsonIO.readText(json) : null;
        if (text != null) {
            ArrayList<TerritoryInfo> parsed = FormableJsonIO.parseFormables(text, json.path());
            if (parsed != null) data.formables = parsed;
        }
        FileHandle mapFile = ScenarioTransfer.findLayerFile(editor.scenario, ScenarioTransfer.MapLayer.POLITICAL);
        // The political map is the one required input. Without it the load stops here, before
        // tags, names or masks are read.
        if (mapFile == null || !mapFile.exists()) throw new IllegalStateException("political map missing in " + directory);
        Pixmap map = new Pixmap(mapFile);
        data.political = map;
        data.width = map.getWidth();
        data.height = map.getHeight();
        // One run per stretch of equal colour on a row; sea and white pixels are -1.
        IntArray rowStarts = new IntArray();
        IntArray starts = new IntArray();
        IntArray values = new IntArray();
        // Run-length encodes the map row by row: a new run starts at x = 0 of every row (last is
        // reset per row) and wherever the packed colour changes. For a row red, red, blue, blue,
        // red, the runs start at 0, 2 and 4.
        for (int y = 0; y < data.height; y++) {
            rowStarts.add(starts.size);
            int last = Integer.MIN_VALUE;
            for (int x = 0; x < data.width; x++) {
                int rgba = map.getPixel(x, y);
                // Pixmap.getPixel returns RGBA8888, so the bytes from high to low are red, green,
                // blue and alpha.
                int key = RunIndex.packColor(rgba >>> 24, rgba >>> 16 & 0xFF, rgba >>> 8 & 0xFF, rgba & 0xFF);
                if (key != last) {
                    starts.add(x);
                    values.add(key);
                    last = key;
                }
            }
        }
        // Closing sentinel, so row y's runs are the indexes from rowStarts[y] up to rowStarts[y +
        // 1]; rowStarts ends with height + 1 entries.
        rowStarts.add(starts.size);
        data.provinces = new RunIndex(data.width, data.height, rowStarts.toArray(), starts.toArray(), values.toArray());
        LinkedHashMap<String, Integer> colors = readTags(directory);
        HashMap<String, String> names = readNames(directory);
        // Countries follow the order of country_tags.txt, since readTags returns a LinkedHashMap.
        // Tags are unique keys there, so each list gets exactly one colour.
        for (java.util.Map.Entry<String, Integer> e : colors.entrySet()) {
            String tag = e.getKey();
            String name = names.get(tag);
            data.countries.add(new ScenarioEntry(tag, name != null ? name : tag.toUpperCase(Locale.ROOT)));
            IntArray ids = data.provincesByTag.get(tag);
            if (ids == null) data.provincesByTag.put(tag, ids = new IntArray());
            ids.add(e.getValue());
        }
        for (TerritoryInfo info : data.formables) {
            if (info.territory == null || editor.cancelled) continue;
            FileHandle file = ScenarioFileResolver.resolveFile(directory + info.territory);
            // A definition without its own map size is taken to cover the full political map; bx
            // and by are passed to FormableMask.load with the file.
            int w = info.mapW > 0 ? info.mapW : data.width;
            int h = info.mapH > 0 ? info.mapH : data.height;
            ru.nortarex.david.cgs.game.FormableMask m = ru.nortarex.david.cgs.game.FormableMask.load(file, w, h, info.bx, info.by);
            // A null load result leaves the territory without a file mask, so that entry starts
            // with no cells.
            if (m != null) data.masks.put(info.territory, m);
        }
    }

    /** country_tags.txt: "#RRGGBB = tag" lines, tag lower-case, in file order. */
    public static LinkedHashMap<String, Integer> readTags(String directory) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<String, Integer>();
        FileHandle file = ScenarioFileResolver.resolveLocalizedFile(directory, "country_tags.txt");
        if (!file.exists()) return out;
        // Example line: "#FF0000 = Ger" gives tag "ger" with the value 0xFF0000. A later line with
        // the same tag replaces the value but keeps the tag's first position.
        for (String line : file.readString("UTF-8").split("\\r?\\n")) {
            line = line.trim();
            // trim does not remove a byte-order mark, because it only strips characters up to a
            // space, so the mark is cut off by hand.
            if (line.startsWith("\ufeff")) line = line.substring(1);
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("//") || eq < 0) continue;
            String color = line.substring(0, eq).trim();
            String tag = line.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
            if (color.startsWith("#")) color = color.substring(1);
            // Colours that are not exactly six hex digits give -1, and the line is dropped.
            int rgb = parseHex(color);
            if (rgb >= 0 && !tag.isEmpty()) out.put(tag, rgb);
        }
        return out;
    }

    /** Country names for the current language, falling back to English and then the plain file. */
    public static HashMap<String, String> readNames(String directory) {
        HashMap<String, String> out = new HashMap<String, String>();
        // Later files override earlier ones, so a name in the current language wins over English,
        // and English wins over the plain file.
        String[] files = {"country_names.txt", "country_names_Eng.txt", "country_names_" + LanguageManager.languageSuffix() + ".txt"};
        for (String name : files) {
            FileHandle file = ScenarioFileResolver.resolveLocalizedFile(directory, name);
            if (!file.exists()) continue;
            for (String line : file.readString("UTF-8").split("\\r?\\n")) {
                int eq = line.indexOf('=');
                // Lines with no '=' or with '=' first have no key and are skipped.
                if (eq <= 0 || line.trim().startsWith("//")) continue;
                // Keys are cleaned of the byte-order mark and lower-cased to match the tags from
                // readTags.
                out.put(line.substring(0, eq).trim().replace("\ufeff", "").toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    /** Takes over what LoadTask read: builds the entries, the map texture and the paint bitmap. */
    public final void applyLoaded(LoadedData data) {
        // Runs on the render thread, called from render, because textures need the GL context.
        mapWidth = defaultMapWidth = data.width;
        mapHeight = defaultMapHeight = data.height;
        provinceIndex = data.provinces;
        provincesByTag = data.provincesByTag;
        scenarioCountries.clear();
        scenarioCountries.addAll(data.countries);
        tags.clear();
        scenarioTags.clear();
        for (ScenarioEntry c : data.countries) {
            tags.add(new TagEntry(c.tag, c.name));
            scenarioTags.put(c.tag, c);
        }
        formables.clear();
        savedMaskPaths.clear();
        for (TerritoryInfo info : data.formables) {
            FormableEntry entry = new FormableEntry(info);
            // Entries get their file mask by territory path; formables whose file failed to load
            // get null.
            entry.maskImage = info.territory == null ? null : data.masks.get(info.territory);
            entry.maskWidth = info.mapW > 0 ? info.mapW : defaultMapWidth;
            entry.maskHeight = info.mapH > 0 ? info.mapH : defaultMapHeight;
            entry.cellCount = entry.maskImage == null ? 0 : entry.maskImage.bitCount;
            if (info.territory != null) savedMaskPaths.add(info.territory);
            formables.add(entry);
        }
        // Area weight per row for an equirectangular map. With 180 rows, row 0 sits near the pole
        // (cos about 0.009) and row 90 on the equator (cos about 1.0).
        cellAreas = new float[mapHeight];
        for (int y = 0; y < mapHeight; y++) {
            // Equirectangular rows: a cell's area shrinks with the cosine of its latitude.
            double lat = Math.PI * (0.5 - (y + 0.5) / mapHeight);
            cellAreas[y] = (float) Math.max(0.0, Math.cos(lat));
        }
        // Disposes any previous map texture before replacing it, so its GPU memory is freed.
        if (mapTexture != null) mapTexture.dispose();
        mapTexture = new Texture(data.political);
        // The texture has been uploaded, so the CPU copy of the political map can be freed right
        // away.
        data.discard();
        mask = bitmap = new FormableMask(mapWidth, mapHeight);
        maskPixmap = new Pixmap(mapWidth, mapHeight, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel writes the value as given; a transparent pixel then clears
        // an old colour instead of being blended over it.
        maskPixmap.setBlending(Pixmap.Blending.None);
        maskTexture = new Texture(maskPixmap);
        mapReady = true;
        busy = false;
        rebuildVisible();
        // The search is still empty here, so visible row 0 is also formables index 0.
        selected = visible.isEmpty() ? -1 : 0;
        loadSelectedMask();
        // Does nothing until layout has given the view a width; resize then resets the view while
        // zoom still has its start value of 1.
        resetView();
    }

    // ------------------------------------------------------------------ selection

    public final void rebuildVisible() {
        visible.clear();
        // A formable is kept when its display name or its tag contains the trimmed query, ignoring
        // case; an empty query keeps all of them.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        for (FormableEntry e : formables) {
            if (q.isEmpty() || displayName(e).toLowerCase(Locale.ROOT).contains(q)
                    || (e.info.tag != null && e.info.tag.toLowerCase(Locale.ROOT).contains(q))) {
                visible.add(e);
            }
        }
    }

    public final FormableEntry getSelected() {
        // Returns null both for -1 and for an index left behind by a removal.
        return selected >= 0 && selected < formables.size() ? formables.get(selected) : null;
    }

    public final FormableEntry selectedEntry() {
        return getSelected();
    }

    /** Selects the formable shown in list row index (of the filtered list). */
    public final void selectRow(int index) {
        // Rebuilds first so the row index refers to the list as it is drawn now.
        rebuildVisible();
        if (index < 0 || index >= visible.size()) return;
        select(formables.indexOf(visible.get(index)));
    }

    public final void select(int index) {
        // Re-selecting the current entry changes nothing and keeps its bitmap as it is.
        if (index == selected) return;
        // The order matters: a running stroke is committed and the bitmap stored while selected
        // still names the old entry. Otherwise the edit would go to the new one.
        cancelGesture();
        storeSelectedMask();
        selected = index;
        detailsScroll = 0f;
        if (tool == EditorTool.CAPITAL) tool = previousTool;
        loadSelectedMask();
    }

    public final void moveSelection(int step) {
        rebuildVisible();
        if (visible.isEmpty()) return;
        int row = visible.indexOf(getSelected());
        row = Math.max(0, Math.min(visible.size() - 1, row < 0 ? 0 : row + step));
        select(formables.indexOf(visible.get(row)));
    }

    /** Loads the selected formable's territory into the paint bitmap. */
    public final void loadSelectedMask() {
        if (mask == null) return;
        FormableEntry e = getSelected();
        ru.nortarex.david.cgs.game.FormableMask source = null;
        // Precedence: cells edited this session, then nothing if the file territory was reset,
        // then the file territory.
        if (e != null) source = e.mask != null ? e.mask : e.maskReset ? null : e.maskImage;
        mask.load(source);
        mask.active = e != null;
        maskChanged = true;
        // The excluded entry has changed, so the "others" cache must be rebuilt.
        othersRevision = -1;
    }

    /** Keeps the bitmap's cells as the selected formable's edited mask when they were changed. */
    public final void storeSelectedMask() {
        FormableEntry e = getSelected();
        // Entries whose file territory is untouched keep referring to it; only edited entries get
        // a copy of the bitmap.
        if (e == null || mask == null || !e.maskReset) return;
        // Cloning the bits makes the stored mask independent of later painting on the shared
        // bitmap. An empty bitmap is stored as null.
        e.mask = mask.count == 0 ? null : ru.nortarex.david.cgs.game.FormableMask.crop(mask.bits.clone(), mapWidth, mapHeight);
        e.cellCount = mask.count;
    }

    public final boolean canEdit() {
        return mapReady && !busy && mask != null && getSelected() != null;
    }

    public final boolean isInputBlocked() {
        // True while a text prompt, confirmation or colour picker is open.
        return textInput.active || confirmDialog.active || colorDialog.visible;
    }

    // ------------------------------------------------------------------ editing

    public final void selectTool(EditorTool next) {
        cancelGesture();
        // Every tool except PAN needs a loaded map and a selected formable; otherwise the tool
        // stays as it was and a toast explains why.
        if (next != EditorTool.PAN && !canEdit()) {
            showToast(LanguageManager.translate("editor_formables_select_first"));
            return;
        }
        tool = next;
    }

    public final void changeBrushRadius(int step) {
        // Example: 198 + 5 gives 200 and 2 - 5 gives 0.
        brushRadius = Math.max(0, Math.min(200, brushRadius + step));
        showToast(LanguageManager.translate("editor_formables_radius_title") + ": " + brushRadius);
    }

    /** Ends whatever gesture is running; a running stroke is committed. */
    public final void cancelGesture() {
        // A stroke in progress is committed rather than dropped; any other gesture, such as a
        // lasso, is discarded.
        if (gesture == 4) commitEdit();
        lassoPoints.size = 0;
        gesture = 0;
        shareDragging = false;
        shareEntry = null;
        shareInfo = null;
    }

    /** Ends the recorded mask edit and puts it on the undo history. */
    public final void commitEdit() {
        FormableEntry e = getSelected();
        if (mask == null || e == null) return;
        // A null delta means nothing was recorded since recording began, so no history step is
        // made.
        TileBitmap.PageDelta delta = mask.endRecording();
        if (delta == null) return;
        HistoryItem item = new HistoryItem(e);
        item.delta = delta;
        pushHistory(item);
        // Marks the file territory as replaced, which makes storeSelectedMask save the bitmap into
        // the entry.
        e.maskReset = true;
        e.cellCount = mask.count;
        storeSelectedMask();
        maskChanged = true;
        masksDirty = true;
        dirty = true;
    }

    public final void rebuildView() {
        commitEdit();
    }

    /** Remembers the entry's fields before a change to them. */
    public final void recordUndo(FormableEntry entry) {
        if (entry == null) return;
        HistoryItem item = new HistoryItem(entry);
        // Snapshot taken before the caller changes the fields; copyTerritoryInfo also copies the
        // lists, so later list edits do not reach it.
        item.info = copyTerritoryInfo(entry.info);
        pushHistory(item);
        dirty = true;
    }

    public final void recordChange(FormableEntry entry) {
        recordUndo(entry);
    }

    public final void beforeTagChange(FormableEntry entry) {
        recordUndo(entry);
    }

    /**
     * Keeps at most 100 steps: the 101st push drops the oldest. Clearing redo and bumping
     * editRevision make every new edit end the redo chain and invalidate the others cache.
     */
    private void pushHistory(HistoryItem item) {
        undoStack.add(item);
        if (undoStack.size() > 100) undoStack.remove(0);
        redoStack.clear();
        editRevision++;
    }

    /** Takes the last step off from, reverts it, and keeps the reverse on to. */
    public final void applyHistory(List from, List to, String emptyKey) {
        cancelGesture();
        if (from.isEmpty()) {
            showToast(LanguageManager.translate(emptyKey));
            return;
        }
        HistoryItem item = (HistoryItem) from.remove(from.size() - 1);
        // A step whose entry no longer exists is dropped without being replayed.
        if (!formables.contains(item.entry)) return;
        if (item.delta != null) {
            // The delta applies to the shared bitmap, so the step's entry must be loaded into it
            // first.
            select(formables.indexOf(item.entry));
            mask.applyDelta(item.delta);
            item.entry.maskReset = true;
            storeSelectedMask();
            maskChanged = true;
            masksDirty = true;
        } else {
            TerritoryInfo current = copyTerritoryInfo(item.entry.info);
            copyInto(item.info, item.entry.info);
            item.info = current;
        }
        to.add(item);
        dirty = true;
        editRevision++;
    }

    public final long[] lockedCells() {
        // Lock mode returns the other formables' cells, but only when it is on and othersCells
        // found at least one such cell.
        if (!lockEnabled || !lockAvailable) return null;
        return othersCells();
    }

    /** Cells of every other formable's territory on the map (rebuilt after selection or edits). */
    public final long[] othersCells() {
        // Rebuilt only after an edit, undo, redo or selection change.
        if (othersRevision == editRevision && othersCells != null) return othersCells;
        // One bit per map cell, rounded up to whole longs: a 100 by 50 map has 5000 cells and
        // needs (5000 + 63) / 64 = 79 longs.
        long[] cells = new long[(int) (((long) mapWidth * mapHeight + 63) >>> 6)];
        FormableEntry sel = getSelected();
        boolean any = false;
        for (FormableEntry e : formables) {
            if (e == sel) continue;
            ru.nortarex.david.cgs.game.FormableMask m = e.mask != null ? e.mask : e.maskReset ? null : e.maskImage;
            // Territories drawn for a map of a different size are left out, since their cells
            // cannot be placed on this map.
            if (m == null || m.fullWidth != mapWidth || m.fullHeight != mapHeight) continue;
            // Scans only the part of the mask's rectangle that lies on the map.
            for (int y = Math.max(0, m.originY); y < Math.min(mapHeight, m.originY + m.height); y++) {
                for (int x = Math.max(0, m.originX); x < Math.min(mapWidth, m.originX + m.width); x++) {
                    if (!m.containsPoint(x, y)) continue;
                    int i = y * mapWidth + x;
                    // Cell i is bit i mod 64 of word i / 64.
                    cells[i >>> 6] |= 1L << (i & 63);
                    any = true;
                }
            }
        }
        othersCells = cells;
        othersRevision = editRevision;
        // Only a rebuild updates lockAvailable; it becomes true when any other formable has at
        // least one cell on the map.
        lockAvailable = any;
        return cells;
    }

    public final void dragShare(int screenX) {
        FormableEntry e = shareEntry;
        if (e == null || shareWidth <= 0 || !formables.contains(e)) return;
        // Pointer x relative to the bar, clamped to 0.05 to 1 and rounded to hundredths. With the
        // bar at x 100 and 200 wide, x 170 gives 0.35, and x 90 gives 0.05.
        float value = Math.max(0.05F, Math.min(1F, (screenX - shareX) / (float) shareWidth));
        value = Math.round(value * 100F) / 100F;
        if (value == e.info.formShare) return;
        // The first change of a drag records the fields before it, so a whole drag undoes as one
        // step.
        if (!shareDone) {
            recordUndo(e);
            shareDone = true;
        }
        e.info.formShare = value;
    }

    public final void addFormable() {
        cancelGesture();
        TerritoryInfo info = new TerritoryInfo();
        int n = 1;
        while (isTagTaken("NEW" + n, null)) n++;
        info.tag = "NEW" + n;
        info.nameEN = info.tag;
        // Random colour written as six lower-case hex digits; Math.random() stays below 1, so the
        // value is at most 0xFFFFFE.
        info.colorHex = String.format(Locale.ROOT, "%06x", (int) (Math.random() * 0xFFFFFF));
        FormableEntry entry = new FormableEntry(info);
        entry.maskWidth = defaultMapWidth;
        entry.maskHeight = defaultMapHeight;
        formables.add(entry);
        // Clears the search so the new entry shows in the list.
        searchQuery = "";
        rebuildVisible();
        // Selecting it also commits and stores the previously selected formable's territory.
        select(formables.size() - 1);
        dirty = true;
    }

    public final void duplicateSelected() {
        FormableEntry src = getSelected();
        if (src == null) return;
        // Stores the bitmap first so the copy gets the cells painted so far.
        storeSelectedMask();
        TerritoryInfo info = copyTerritoryInfo(src.info);
        String base = info.tag == null ? "NEW" : info.tag;
        // The copy's tag is the source tag with the first free number from 2 up: GER becomes GER2,
        // or GER3 if GER2 exists.
        int n = 2;
        while (isTagTaken(base + n, null)) n++;
        info.tag = normalizeTag(base + n);
        // The copy does not share the source's territory path.
        info.territory = null;
        FormableEntry copy = new FormableEntry(info);
        // The copy refers to the same mask object as the source, or gets null if the source's file
        // territory was reset without edits.
        copy.mask = src.mask != null ? src.mask : src.maskReset ? null : src.maskImage;
        // Marks the copy as having no file territory of its own, so its cells come only from mask.
        copy.maskReset = true;
        copy.cellCount = src.cellCount;
        copy.maskWidth = src.maskWidth;
        copy.maskHeight = src.maskHeight;
        // Inserted directly after its source in the list.
        formables.add(formables.indexOf(src) + 1, copy);
        rebuildVisible();
        select(formables.indexOf(copy));
        dirty = masksDirty = true;
    }

    public final void deleteSelected() {
        final FormableEntry e = getSelected();
        if (e == null) return;
        cancelGesture();
        // Nothing is removed until the dialog is confirmed; the entry is looked up again then,
        // since the list may have changed meanwhile.
        confirmDialog.confirm(LanguageManager.translate("editor_formables_confirm_delete_title"),
                LanguageManager.format("editor_formables_confirm_delete", displayName(e)), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        int index = formables.indexOf(e);
                        if (index < 0) return;
                        // With the selection at -1, nothing points at a shifted index while the
                        // list changes.
                        selected = -1;
                        formables.remove(index);
                        // History is cleared because steps may refer to the removed entry.
                        undoStack.clear();
                        redoStack.clear();
                        rebuildVisible();
                        // The same index now holds the next entry; deleting the last of five
                        // (index 4) selects index 3.
                        selected = formables.isEmpty() ? -1 : Math.min(index, formables.size() - 1);
                        loadSelectedMask();
                        dirty = masksDirty = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Prompts for the English or Russian name. A blank answer stores null, and an unchanged answer
     * records no undo step.
     */
    public final void editName(final FormableEntry entry, final boolean english) {
        String title = LanguageManager.translate(english ? "editor_formables_field_name_en" : "editor_formables_field_name_ru");
        String current = english ? entry.info.nameEN : entry.info.nameRU;
        textInput.prompt(title, current == null ? "" : current, "", new NumberInputDialog.Listener2() {
            @Override
            public void onConfirm(String text) {
                // The entry may have been deleted while the prompt was open.
                if (!formables.contains(entry)) return;
                String value = text == null ? "" : text.trim();
                String old = english ? entry.info.nameEN : entry.info.nameRU;
                if (value.equals(old == null ? "" : old)) return;
                recordUndo(entry);
                if (english) entry.info.nameEN = value.isEmpty() ? null : value;
                else entry.info.nameRU = value.isEmpty() ? null : value;
            }
        });
    }

    /**
     * except lets an entry keep its own tag when it is checked against the others; matching
     * ignores case.
     */
    public final boolean isTagTaken(String tag, FormableEntry except) {
        for (FormableEntry e : formables) {
            if (e != except && e.info.tag != null && e.info.tag.equalsIgnoreCase(tag)) return true;
        }
        return false;
    }

    /** Completes a definition being saved from its entry (capital and normalised lists). */
    public final void fillInfo(FormableEntry entry, TerritoryInfo info) {
        // The capital is taken from the entry's live info before FormableJsonIO.normalize runs on
        // the definition being saved.
        info.capitalX = entry.info.capitalX;
        info.capitalY = entry.info.capitalY;
        FormableJsonIO.normalize(info);
    }

    public final FileHandle resolveMaskFile(String path) {
        return ScenarioFileResolver.resolveFile(rootPath + path);
    }

    public final void save() {
        // Refuses while a save is running or the map is not loaded yet.
        if (saving || busy || !mapReady) return;
        cancelGesture();
        storeSelectedMask();
        saving = true;
        // The save thread gets copies of the entry list and of the path set, so adding or deleting
        // formables during a save does not change what it iterates. The entries themselves are
        // shared.
        Thread t = new Thread(new FormablesSaveTask(this, new ArrayList(formables), new HashSet(savedMaskPaths)), "FormablesSave");
        t.setDaemon(true);
        t.start();
    }

    public final void goBack() {
        cancelGesture();
        // Unsaved changes ask for confirmation first; OnConfirmListener handles the answer.
        if (dirty) {
            confirmDialog.confirm(LanguageManager.translate("editor_formables_confirm_exit_title"),
                    LanguageManager.translate("editor_formables_confirm_exit"), new OnConfirmListener(this));
        } else {
            host.goBack();
        }
    }

    public final void showToast(String text) {
        toastText = text;
        // Shown for 2.5 seconds, counted down in render.
        toastTimer = 2.5F;
    }

    public final void showMessage(String text) {
        showToast(text);
    }

    public final void showWarning(String text) {
        showToast(text);
        // A warning differs from a plain toast only by the click sound.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    public final String formatNumber(double value) {
        return UiDraw.formatNumber(value);
    }

    // ------------------------------------------------------------------ view

    public final boolean isOverMap(int x, int y) {
        return isInside(x, y, viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Inverse of drawMap's placement. With viewX 100, viewWidth 800, cameraX 500 and zoom 2,
     * screen x 600 is map x 500 + (600 - 500) / 2 = 550.
     */
    public final float toMapX(int screenX) {
        return cameraX + (screenX - (viewX + viewWidth / 2f)) / zoom;
    }

    public final float toMapY(int screenY) {
        return cameraY + (screenY - (viewY + viewHeight / 2f)) / zoom;
    }

    public final float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    public final void clampCamera() {
        // Keeps the view centre on the map, so at most half the view can show empty space.
        cameraX = Math.max(0f, Math.min(mapWidth, cameraX));
        cameraY = Math.max(0f, Math.min(mapHeight, cameraY));
    }

    /** Shows the whole map. */
    public final void resetView() {
        if (mapWidth <= 0 || viewWidth <= 0) return;
        // Fits the map's larger side into the view: a 1600 by 1200 map in an 800 by 400 view gets
        // min(0.5, 0.333) = 0.333.
        zoom = clampZoom(Math.min(viewWidth / (float) mapWidth, viewHeight / (float) mapHeight));
        cameraX = mapWidth / 2f;
        cameraY = mapHeight / 2f;
    }

    /** Centres the selected territory (or the whole map when it is empty). */
    public final void zoomToSelected(boolean keepZoom) {
        // A null result means the bitmap has no cells; the corners are used as inclusive minimum
        // and maximum cells.
        int[] b = mask == null ? null : mask.bounds(boundsScratch);
        if (b == null) {
            if (!keepZoom) resetView();
            return;
        }
        float w = b[2] - b[0] + 1f, h = b[3] - b[1] + 1f;
        // Leaves a quarter of margin: a territory 100 cells wide in an 800-pixel view gets zoom
        // 800 / 125 = 6.4, unless the height limit is smaller.
        if (!keepZoom) zoom = clampZoom(Math.min(viewWidth / (w * 1.25F), viewHeight / (h * 1.25F)));
        cameraX = b[0] + w / 2f;
        cameraY = b[1] + h / 2f;
        clampCamera();
    }

    // ------------------------------------------------------------------ screen

    public final void updateProjection() {
        // Builds a y-down orthographic projection. The flipped y scale and the offset of 1 put
        // screen y 0 at the top edge and y h at the bottom, matching UiDraw's coordinates.
        int w = Math.max(1, UiDraw.screenWidth);
        int h = Math.max(1, UiDraw.screenHeight);
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, h);
        projection.val[5] = -2f / h;
        projection.val[13] = 1;
    }

    /** Places the header, list, map view and details panel for the current screen size. */
    public final void layout() {
        int w = UiDraw.screenWidth, h = UiDraw.screenHeight;
        int margin = UiDraw.dp(10), gap = UiDraw.dp(8);
        headerX = margin;
        headerY = margin;
        headerWidth = w - margin * 2;
        headerHeight = UiDraw.dp(48);
        int top = headerY + headerHeight + gap;
        listX = margin;
        listY = top;
        listWidth = Math.min(UiDraw.dp(260), w / 4);
        listHeight = h - top - margin;
        listScrollX = listX;
        listScrollY = listY + UiDraw.dp(44);
        listScrollWidth = listWidth;
        listScrollHeight = listHeight - UiDraw.dp(44);
        detailsWidth = Math.min(UiDraw.dp(320), w / 3);
        detailsX = w - margin - detailsWidth;
        detailsY = top;
        detailsHeight = h - top - margin;
        detailsBodyY = detailsY + UiDraw.dp(40);
        detailsBodyHeight = detailsHeight - UiDraw.dp(40);
        toolbarY = top;
        toolbarHeight = UiDraw.dp(40);
        viewX = listX + listWidth + gap;
        viewY = toolbarY + toolbarHeight + gap;
        viewWidth = Math.max(1, detailsX - gap - viewX);
        viewHeight = Math.max(1, h - margin - viewY);
        // The picker dialog is centred, at most 460 by 560 dp; its list area leaves 96 dp above
        // and 62 dp below.
        picker.width = Math.min(UiDraw.dp(460), w - margin * 4);
        picker.height = Math.min(UiDraw.dp(560), h - margin * 4);
        picker.x = (w - picker.width) / 2;
        picker.y = (h - picker.height) / 2;
        picker.left = picker.x + UiDraw.dp(14);
        picker.listWidth = picker.width - UiDraw.dp(28);
        picker.top = picker.y + UiDraw.dp(96);
        picker.listHeight = picker.height - UiDraw.dp(96) - UiDraw.dp(62);
    }

    @Override
    public final void show() {
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Input is handled by a FormablesInputHandler bound to this screen.
        AppSupport.inputHandler.setInputProcessor(new FormablesInputHandler(this));
    }

    @Override
    public final void resize(int width, int height) {
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        layout();
        // Refits the map when zoom is still exactly 1, its start value.
        if (mapReady && zoom == 1f) resetView();
    }

    @Override
    public final void render(float delta) {
        // Until the map is ready, each frame checks for the loaded data. It is taken and cleared
        // under lock so it is applied once; applyLoaded then sets mapReady and the checks stop.
        if (!mapReady) {
            LoadedData data;
            synchronized (lock) {
                data = pending;
                pending = null;
            }
            if (data != null) applyLoaded(data);
        }
        textInput.tick(delta);
        confirmDialog.update(delta);
        colorDialog.update(delta);
        if (toastTimer > 0) toastTimer = Math.max(0, toastTimer - delta);
        // The overlay is redrawn here at most once per frame, whatever the number of changes.
        if (maskChanged && maskTexture != null) refreshMaskTexture();
        // othersCells rebuilds only after an edit or selection change, and updates lockAvailable
        // when it does.
        if (mapReady) lockAvailable = othersCells() != null && lockAvailable;

        ScreenUtil.clear(BACKGROUND);
        SpriteBatch b = batch;
        b.setProjectionMatrix(projection);
        b.begin();
        BackgroundManager.getInstance().render(b, 1f);
        // Hit regions are rebuilt every frame by the draw calls. Drawing order is layering order,
        // so dialogs and the toast come after the panels.
        panel.regions.clear();
        drawMap(b);
        drawHeader(b);
        drawList(b);
        drawDetails(b);
        picker.render(b, panel);
        textInput.paint(b);
        confirmDialog.draw(b);
        colorDialog.draw(b);
        if (toastTimer > 0 && toastText != null) {
            int tw = UiDraw.textWidth(UiDraw.font, toastText) + UiDraw.dp(24);
            int th = UiDraw.dp(36);
            int tx = (UiDraw.screenWidth - tw) / 2, ty = UiDraw.screenHeight - th - UiDraw.dp(24);
            UiDraw.fillRect(b, tx, ty, tw, th, UiDraw.panelColor);
            UiDraw.drawCenteredText(tx + tw / 2, ty + th / 2, UiDraw.textColor, b, toastText);
        }
        if (busy || saving) {
            // An error message takes the place of the loading or saving text.
            String text = errorMessage != null ? errorMessage : LanguageManager.translate(saving ? "editor_formables_saving" : "editor_formables_loading");
            UiDraw.drawCenteredText(UiDraw.screenWidth / 2, UiDraw.screenHeight / 2, UiDraw.textColor, b, text);
            // Added last, the busy region covers the whole screen.
            panel.addRegion(0, "busy", 0, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        }
        b.end();
    }

    /** Redraws the selected territory (and the others, dimmed) into the overlay texture. */
    public final void refreshMaskTexture() {
        maskChanged = false;
        FormableEntry e = getSelected();
        Color c = new Color(0.75F, 0.75F, 0.75F, 1F);
        // Uses the formable's colour when it is six valid hex digits, otherwise light grey.
        if (e != null && e.info.colorHex != null && parseHex(e.info.colorHex) >= 0) Color.rgb888ToColor(c, parseHex(e.info.colorHex));
        int own = Color.rgba8888(c.r, c.g, c.b, 0.55F);
        int others = Color.rgba8888(0.1F, 0.1F, 0.1F, 0.45F);
        // With showOthers off, no other territories are marked and only the selected one is drawn.
        long[] otherCells = showOthers ? othersCells() : null;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int i = y * mapWidth + x;
                // The selected territory wins over others, at 55% opacity; others are drawn dark
                // at 45%, and every other pixel is transparent.
                int value = mask.get(x, y) ? own : FormableMask.isMarked(i, otherCells) ? others : 0;
                maskPixmap.drawPixel(x, y, value);
            }
        }
        // The whole pixmap is uploaded again; every pixel was rewritten above.
        maskTexture.draw(maskPixmap, 0, 0);
    }

    public final void drawMap(SpriteBatch b) {
        if (!mapReady) return;
        // Screen position of the map's top-left corner; toMapX and toMapY undo this transform.
        float left = viewX + viewWidth / 2f - cameraX * zoom;
        float top = viewY + viewHeight / 2f - cameraY * zoom;
        // Flushing before the scissor keeps already batched sprites from being clipped to the
        // view.
        b.flush();
        clip(viewX, viewY, viewWidth, viewHeight);
        // Drawn with flipY because the projection is y-down.
        b.draw(mapTexture, left, top, mapWidth * zoom, mapHeight * zoom, 0, 0, mapWidth, mapHeight, false, true);
        b.draw(maskTexture, left, top, mapWidth * zoom, mapHeight * zoom, 0, 0, mapWidth, mapHeight, false, true);
        FormableEntry e = getSelected();
        if (e != null && e.info.capitalX >= 0) {
            // The marker is centred on the capital cell, 8 dp square.
            int cx = (int) (left + (e.info.capitalX + 0.5F) * zoom), cy = (int) (top + (e.info.capitalY + 0.5F) * zoom);
            UiDraw.fillRect(b, cx - UiDraw.dp(4), cy - UiDraw.dp(4), UiDraw.dp(8), UiDraw.dp(8), Color.RED);
        }
        // Draws a small dot for each lasso point after the first; at least two points are needed.
        if (lassoPoints.size >= 4) {
            for (int i = 2; i < lassoPoints.size; i += 2) {
                int x = (int) (left + lassoPoints.get(i) * zoom), y = (int) (top + lassoPoints.get(i + 1) * zoom);
                UiDraw.fillRect(b, x - 1, y - 1, 2, 2, Color.WHITE);
            }
        }
        b.flush();
        unclip();
        UiDraw.strokeRect(b, viewX, viewY, viewWidth, viewHeight, UiDraw.borderColor);
    }

    /**
     * Button height is the toolbar height minus 6 dp; the return value is the next button's x, 4
     * dp after this one.
     */
    private int button(SpriteBatch b, String id, int index, int x, int y, int w, String label, boolean active) {
        int h = toolbarHeight - UiDraw.dp(6);
        panel.compactButton(b, id, index, x, y, w, h, label, active, UiDraw.accentColor);
        return x + w + UiDraw.dp(4);
    }

    public final void drawHeader(SpriteBatch b) {
        UiDraw.drawPanel(b, headerX, headerY, headerWidth, headerHeight);
        panel.addRegion(0, "toolbar_bg", 0, headerX, headerY, headerWidth, headerHeight);
        int y = headerY + UiDraw.dp(6), bw = UiDraw.dp(86);
        int x = headerX + UiDraw.dp(6);
        x = button(b, "back", 0, x, y, bw, LanguageManager.translate("editor_back"), false);
        UiDraw.drawText(x + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, headerY, headerHeight), UiDraw.textColor, b,
                LanguageManager.translate("editor_formables_title") + (dirty ? " *" : ""));
        // Right-aligns four buttons: four widths plus three 4 dp gaps (12 dp) end 6 dp from the
        // header's right edge.
        x = headerX + headerWidth - UiDraw.dp(6) - bw * 4 - UiDraw.dp(12);
        x = button(b, "add", 0, x, y, bw, LanguageManager.translate("editor_formables_add"), false);
        x = button(b, "duplicate", 0, x, y, bw, LanguageManager.translate("editor_formables_duplicate"), false);
        x = button(b, "delete", 0, x, y, bw, LanguageManager.translate("editor_formables_delete"), false);
        button(b, "save", 0, x, y, bw, LanguageManager.translate("editor_save"), dirty);

        // The tool bar above the map.
        int tx = viewX, ty = toolbarY, tw = UiDraw.dp(58);
        // ids and tools are parallel arrays; entry i's button selects tools[i], and its label key
        // is the id prefixed with editor_formables_.
        String[] ids = {"t_brush", "t_erase", "t_lasso", "t_country", "t_pan"};
        EditorTool[] tools = {EditorTool.BRUSH, EditorTool.ERASE, EditorTool.LASSO, EditorTool.COUNTRY, EditorTool.PAN};
        for (int i = 0; i < ids.length; i++) {
            tx = button(b, ids[i], 0, tx, ty, tw, LanguageManager.translate("editor_formables_" + ids[i]), tool == tools[i]);
        }
        tx = button(b, "r_minus", 0, tx, ty, UiDraw.dp(28), "-", false);
        tx = button(b, "r_value", 0, tx, ty, UiDraw.dp(40), String.valueOf(brushRadius), false);
        tx = button(b, "r_plus", 0, tx, ty, UiDraw.dp(28), "+", false);
        tx = button(b, "a_fill", 0, tx, ty, tw, LanguageManager.translate("editor_formables_fill"), false);
        tx = button(b, "a_clear", 0, tx, ty, tw, LanguageManager.translate("editor_formables_clear"), false);
        tx = button(b, "o_lock", 0, tx, ty, tw, LanguageManager.translate("editor_formables_lock"), lockEnabled);
        tx = button(b, "o_others", 0, tx, ty, tw, LanguageManager.translate("editor_formables_others"), showOthers);
        tx = button(b, "h_undo", 0, tx, ty, UiDraw.dp(44), LanguageManager.translate("editor_undo"), false);
        tx = button(b, "h_redo", 0, tx, ty, UiDraw.dp(44), LanguageManager.translate("editor_redo"), false);
        button(b, "h_fit", 0, tx, ty, UiDraw.dp(44), LanguageManager.translate("editor_formables_fit"), false);
    }

    public final void drawList(SpriteBatch b) {
        UiDraw.drawPanel(b, listX, listY, listWidth, listHeight);
        int pad = UiDraw.dp(6);
        String search = searchQuery.isEmpty() ? LanguageManager.translate("editor_formables_search_title") : searchQuery;
        panel.listItem(0, listX + pad, listY + pad, listWidth - pad * 3 - UiDraw.dp(28), UiDraw.dp(32), b, "search", search, !searchQuery.isEmpty());
        panel.fixedButton(0, listX + listWidth - pad - UiDraw.dp(28), listY + pad, UiDraw.dp(28), UiDraw.dp(32), UiDraw.buttonFill, b, "search_clear", "x");
        // Rebuilt every frame so the list follows the search text.
        rebuildVisible();
        int rowH = UiDraw.dp(34);
        // Example: 20 rows of 34 px make 680 px; in a 500 px area the list scrolls up to 180 px.
        listMaxScroll = Math.max(0, visible.size() * rowH - listScrollHeight);
        listScroll = Math.max(0, Math.min(listMaxScroll, listScroll));
        b.flush();
        clip(listScrollX, listScrollY, listScrollWidth, listScrollHeight);
        panel.setClip(listScrollX, listScrollY, listScrollWidth, listScrollHeight);
        FormableEntry sel = getSelected();
        for (int i = 0; i < visible.size(); i++) {
            int y = listScrollY + i * rowH - (int) listScroll;
            // Rows wholly outside the scroll area are skipped.
            if (y + rowH < listScrollY || y > listScrollY + listScrollHeight) continue;
            FormableEntry e = visible.get(i);
            panel.listItem(i, listX + pad, y, listWidth - pad * 2, rowH - UiDraw.dp(2), b, "row", displayName(e) + "  " + (e.info.tag == null ? "" : e.info.tag), e == sel);
        }
        b.flush();
        unclip();
        panel.viewHeight = 0;
    }

    public final void drawDetails(SpriteBatch b) {
        UiDraw.drawPanel(b, detailsX, detailsY, detailsWidth, detailsHeight);
        FormableEntry e = getSelected();
        int pad = UiDraw.dp(8);
        UiDraw.drawText(detailsX + pad, UiDraw.centerTextY(UiDraw.font, detailsY, UiDraw.dp(40)), UiDraw.textColor, b,
                e == null ? LanguageManager.translate("editor_formables_none") : displayName(e));
        if (e == null) return;
        // Rows are 32 dp high, with a 4 dp gap.
        int x = detailsX + pad, w = detailsWidth - pad * 2, rowH = UiDraw.dp(32), step = rowH + UiDraw.dp(4);
        int y = detailsBodyY - (int) detailsScroll;
        b.flush();
        clip(detailsX, detailsBodyY, detailsWidth, detailsBodyHeight);
        panel.setClip(detailsX, detailsBodyY, detailsWidth, detailsBodyHeight);
        TerritoryInfo info = e.info;
        panel.listItem(0, x, y, w, rowH, b, "f_tag", LanguageManager.translate("editor_formables_field_tag") + ": " + info.tag, false);
        y += step;
        panel.listItem(0, x, y, w, rowH, b, "f_name_en", "EN: " + (info.nameEN == null ? "" : info.nameEN), false);
        y += step;
        panel.listItem(0, x, y, w, rowH, b, "f_name_ru", "RU: " + (info.nameRU == null ? "" : info.nameRU), false);
        y += step;
        panel.colorSwatch(b, "f_color", x, y, w, rowH, info.colorHex == null ? null : "#" + info.colorHex, Color.LIGHT_GRAY,
                LanguageManager.translate("editor_formables_field_color"));
        y += step;
        GovernmentForm[] govs = GovernmentForm.values();
        // One toggle per GovernmentForm value, lit when requiredGovernments contains its name
        // (ignoring case and spaces); the index identifies the form.
        for (int i = 0; i < govs.length; i++) {
            boolean on = containsIgnoreCase(info.requiredGovernments, govs[i].name());
            panel.toggleLine(i, x, y, w, rowH, b, "f_gov", govs[i].name(), on);
            y += step;
        }
        // Required governments that match no GovernmentForm are listed with an x, indexed by their
        // position in requiredGovernments.
        if (info.requiredGovernments != null) {
            for (int i = 0; i < info.requiredGovernments.size(); i++) {
                String g = info.requiredGovernments.get(i);
                boolean known = false;
                for (GovernmentForm f : govs) if (g != null && f.name().equalsIgnoreCase(g.trim())) known = true;
                if (known) continue;
                panel.listItem(i, x, y, w, rowH, b, "f_gov_missing", g + " x", true);
                y += step;
            }
        }
        panel.listItem(0, x, y, w, rowH, b, "f_claimants", LanguageManager.translate("editor_formables_claimants_title") + ": "
                + (info.claimants == null ? 0 : info.claimants.size()), false);
        y += step;
        panel.listItem(0, x, y, w / 2 - UiDraw.dp(2), rowH, b, "f_capital_pick", LanguageManager.translate("editor_formables_capital")
                + (info.capitalX >= 0 ? " " + info.capitalX + "," + info.capitalY : ""), tool == EditorTool.CAPITAL);
        panel.listItem(0, x + w / 2 + UiDraw.dp(2), y, w / 2 - UiDraw.dp(2), rowH, b, "f_capital_clear", "x", false);
        y += step;
        panel.listItem(0, x, y, w, rowH, b, "f_achievement", LanguageManager.translate("editor_formables_achievement_title") + ": "
                + (isBlank(info.achievement) ? "-" : info.achievement), false);
        y += step;
        // The share bar's rectangle is stored here for dragShare and also added as the f_share hit
        // region.
        shareX = x;
        shareY = y;
        shareWidth = w;
        shareHeight = rowH;
        panel.addRegion(0, "f_share", 0, x, y, w, rowH);
        UiDraw.fillRect(b, x, y, w, rowH, UiDraw.buttonFill);
        // The filled part is proportional to formShare; a share of 0.35 fills 35% of the width.
        UiDraw.fillRect(b, x, y, (int) (w * info.formShare), rowH, UiDraw.accentColor);
        UiDraw.drawCenteredText(x + w / 2, y + rowH / 2, UiDraw.textColor, b, Math.round(info.formShare * 100) + "%");
        y += step;
        // The legacy button only appears when the definition has a non-empty required list.
        if (info.required != null && !info.required.isEmpty()) {
            panel.fixedButton(0, x, y, w, rowH, UiDraw.buttonFill, b, "legacy_build", LanguageManager.translate("editor_formables_legacy_build"));
            y += step;
        }
        UiDraw.drawText(x, y + UiDraw.dp(4), UiDraw.mutedTextColor, b, LanguageManager.format("editor_formables_cells", String.valueOf(e.cellCount)));
        y += step;
        // Content height past the visible body. If the rows end 150 px below the body's bottom at
        // zero scroll, the details scroll up to 150 px.
        detailsMaxScroll = Math.max(0, y + (int) detailsScroll - detailsBodyY - detailsBodyHeight);
        b.flush();
        unclip();
        panel.viewHeight = 0;
    }

    @Override
    public final void hide() {
        // Hiding releases everything, so this screen is not shown again after it is left.
        dispose();
    }

    @Override
    public final void dispose() {
        // Later calls return at once.
        if (disposed) return;
        disposed = true;
        // Under lock, so render cannot take pending at the same moment; data still waiting is
        // freed and cancelled stops further mask reads.
        synchronized (lock) {
            cancelled = true;
            if (pending != null) pending.discard();
            pending = null;
        }
        if (mapTexture != null) mapTexture.dispose();
        if (maskTexture != null) maskTexture.dispose();
        if (maskPixmap != null) maskPixmap.dispose();
        mapTexture = maskTexture = null;
        maskPixmap = null;
    }

    // ------------------------------------------------------------------ helpers

    /** Limits drawing to a screen rectangle (y down); the batch must be flushed first. */
    public static void clip(int x, int y, int w, int h) {
        Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
        // glScissor counts y from the bottom: with screen height 720, a rectangle at y 100 and 200
        // high starts at 720 - 100 - 200 = 420.
        Gdx.gl.glScissor(x, UiDraw.screenHeight - y - h, Math.max(0, w), Math.max(0, h));
    }

    public static void unclip() {
        Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
    }

    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        // Left and top edges are inside, right and bottom edges outside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean isShiftPressed() {
        return Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
    }

    /** Alt (or the right mouse button's Ctrl counterpart) paints away instead of adding. */
    public static boolean isSubtractModifierPressed() {
        return Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Tags keep letters, digits and '_', upper-cased. */
    public static String normalizeTag(String raw) {
        // Example: " ger-2 " becomes "GER2"; null gives an empty string.
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_') sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** The RRGGBB value of six hex digits, or -1. */
    public static int parseHex(String hex) {
        // Only exactly six characters are parsed, so "ff8800" gives 0xFF8800 and "#ff8800" gives
        // -1.
        if (hex == null || hex.length() != 6) return -1;
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean containsIgnoreCase(List<String> list, String value) {
        if (list == null || value == null) return false;
        // Both sides are trimmed and compared ignoring case; null items are skipped.
        for (String s : list) if (s != null && s.trim().equalsIgnoreCase(value.trim())) return true;
        return false;
    }

    public static String displayName(FormableEntry entry) {
        return entry == null ? "" : FormableManager.getDisplayName(entry.info);
    }

    public static TerritoryInfo copyInfo(TerritoryInfo info) {
        return info == null ? null : copyTerritoryInfo(info);
    }

    public static TerritoryInfo copyTerritoryInfo(TerritoryInfo src) {
        TerritoryInfo t = new TerritoryInfo();
        copyInto(src, t);
        return t;
    }

    /**
     * The lists are copied into new ArrayLists, so a snapshot and the live info never share a list
     * object.
     */
    static void copyInto(TerritoryInfo src, TerritoryInfo t) {
        t.territory = src.territory;
        t.tag = src.tag;
        t.source = src.source;
        t.achievement = src.achievement;
        t.colorHex = src.colorHex;
        t.nameRU = src.nameRU;
        t.nameEN = src.nameEN;
        t.claimants = src.claimants == null ? null : new ArrayList<String>(src.claimants);
        t.required = src.required == null ? null : new ArrayList<String>(src.required);
        t.requiredGovernments = src.requiredGovernments == null ? null : new ArrayList<String>(src.requiredGovernments);
        t.requiredProvinces = src.requiredProvinces == null ? null : new ArrayList<Integer>(src.requiredProvinces);
        t.formShare = src.formShare;
        t.bx = src.bx;
        t.by = src.by;
        t.mapW = src.mapW;
        t.mapH = src.mapH;
        t.capitalX = src.capitalX;
        t.capitalY = src.capitalY;
    }

    /** Removes the staged files of a failed save. */
    public static void deleteTempFiles(ArrayList files, FileHandle json) {
        // Each file's delete is tried on its own; a failure is ignored so the remaining files are
        // still deleted.
        for (Object f : files) {
            try {
                ((FileHandle) f).delete();
            } catch (RuntimeException ignored) {
            }
        }
        if (json != null) {
            try {
                json.delete();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
