/*
 * The scenario editor screen for buildings upgrades and technologies (upgrades_config.json). Tab 0
 * lists the upgrades (common, or one country's overrides) with cost, growth, multiplier, category,
 * custom resources, production, consumption, starting level and delete buttons on the expanded
 * row; tab 1 shows the technology tree of one epoch with the selected technology's fields. Popups
 * pick a country, list an upgrade's resources, edit one resource, pick a category or a resource
 * and tick technologies, upgrades or countries. UpgradesEditorInput reads and writes every
 * rectangle and flag here; layoutPanels recomputes the rectangles and render only draws them.
 */
package app.editor;

import app.core.AppSupport;
import app.core.ScreenUtil;
import app.draw.BackgroundManager;
import app.editor2.ConfirmDialog;
import app.game.SoundManager;
import app.editor2.NumberInputDialog;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

public final class UpgradesEditorScreen extends com.badlogic.gdx.ScreenAdapter {

    /**
     * Cleared to the screen every frame in render, before the background image and all panels are
     * drawn.
     */
    public static final Color BACKGROUND = new Color(0.04F, 0.04F, 0.1F, 1.0F);
    /**
     * Looked up in the scenario directory through ScenarioFileResolver, both when reading in
     * readConfig and when writing in saveConfig.
     */
    public static final String CONFIG_FILE = "upgrades_config.json";
    /**
     * Written by saveConfig only while no backup exists yet, so it keeps the state from before the
     * first save through this screen.
     */
    public static final String BACKUP_FILE = "upgrades_config_backup.json";
    /** Categories an upgrade can be shown under (category picker rows). */
    public static final String[] upgradeCategories = {"projects", "economy", "industry", "military", "science", "infrastructure", "society"};
    /** Buttons of the expanded upgrade row, by column. */
    public static final String[] ROW_BUTTONS = {"upgradeseditorscreen_base_cost", "upgradeseditorscreen_growth",
            "upgradeseditorscreen_multiplier", "upgradeseditorscreen_category", "upgradeseditorscreen_resources",
            "upgradeseditorscreen_production", "upgradeseditorscreen_consumption", "upgradeseditorscreen_starting_level",
            "upgradeseditorscreen_delete"};
    /** Buttons of the technology details, by id (20 to 30, 32) and 31 for close. */
    public static final int[] TECH_BUTTONS = {20, 21, 22, 23, 32, 24, 25, 26, 27, 28, 29, 30, 31};

    /** A screen point. */
    public static final class Vec2 {
        /**
         * Public and mutable; techNodePosition returns a new instance on every call, so callers
         * may change it without touching the cached offsets.
         */
        public float x, y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** A row of the tick popup: a technology, upgrade or country key. */
    public static final class PopupRow {
        /**
         * Stored in the technology's lists when the popup is applied: a technology id, an upgrade
         * key or a country tag, depending on listMode.
         */
        public final String key;
        /**
         * Text shown in the tick list; equal to the key for technologies and upgrades, and the
         * country title for countries.
         */
        public final String label;
        /**
         * Drawn as the highlighted state of the row; openSelector sets it from whether the
         * technology's list already holds the key.
         */
        public boolean checked;

        public PopupRow(String key, String label, boolean checked) {
            this.key = key;
            this.label = label;
            this.checked = checked;
        }
    }

    /** A country of the scenario (tag) in the country popup. */
    public static final class CountryRow {
        /**
         * The tag key as read from the scenario by FormableEditor.readTags; this is what gets
         * stored in allowed or forbidden lists.
         */
        public final String name;
        /**
         * Display name from FormableEditor.readNames, or the tag in upper case when the scenario
         * gives no name for it.
         */
        public final String title;

        public CountryRow(String name, String title) {
            this.name = name;
            this.title = title;
        }
    }

    /**
     * Only its batch is taken in the constructor; the rest of the context is kept for code outside
     * this class.
     */
    public final GameContext app;
    /**
     * Its directory is where the config and backup files are read from and written to.
     */
    public final ScenarioData editorPaths;
    /**
     * Shared with the game context; render calls begin and end on it once per frame.
     */
    public final SpriteBatch batch;
    /**
     * Rebuilt on every resize with a flipped y axis, so y = 0 is the top of the window, matching
     * the layout and hit-test coordinates.
     */
    public Matrix4 projection;
    /**
     * Replaced as a whole by loadConfig, so edits that have not been saved are lost when it runs
     * again.
     */
    public UpgradeRegistry config;
    /**
     * Ticked at the start of render and painted after every popup, so an open prompt appears above
     * them.
     */
    public final NumberInputDialog promptDialogs = new NumberInputDialog();
    /**
     * Updated and drawn last in render, so a confirmation appears above the prompt dialog as well.
     */
    public final ConfirmDialog confirmDialogs = new ConfirmDialog();

    /**
     * Common keys sorted, then the selected country's own keys sorted, with no duplicates;
     * selectedRowIndex and hoveredItem are indices into this list.
     */
    public final ArrayList<String> upgradeKeys = new ArrayList<String>();
    /**
     * Filled once in the constructor, in the iteration order of the map returned by readTags.
     */
    public final ArrayList<CountryRow> countryRows = new ArrayList<CountryRow>();
    /**
     * Cleared and refilled by openSelector; its order gives the row indices that popupRowAt
     * returns.
     */
    public final ArrayList<PopupRow> popupRows = new ArrayList<PopupRow>();
    /**
     * Listed by the resource picker popup, which is drawn while categoryPressed is true;
     * layoutPanels derives that list's scroll limit from its size.
     */
    public final ArrayList<String> resourcePickKeys = new ArrayList<String>();
    /**
     * Unscaled offsets from the tree centre, keyed by technology id; a later technology with the
     * same id replaces an earlier one.
     */
    public final HashMap<String, Vec2> techPositions = new HashMap<String, Vec2>();

    /**
     * Null means the common view. It switches findUpgrade to the country's overrides, appends that
     * country's keys, shows the starting-level button and filters the tree by availability.
     */
    public String selectedCountry;
    /**
     * 0 draws the upgrade list; any other value draws the technology tree.
     */
    public int tabMode;
    /**
     * selectedRowIndex is the expanded row, or -1 for none; activeRow with activeColumn mark the
     * pressed button of the expanded row.
     */
    public int selectedRowIndex = -1, activeRow = -1, activeColumn = -1, hoveredItem = -1, hoveredColumn = -1, pressedRow;
    /**
     * Set by layoutPanels; rowYOffset and the hit tests rely on them, so they are zero until
     * layout has run.
     */
    public int collapsedRowHeight, expandedRowHeight;
    /**
     * layoutPanels clamps listScroll to the range 0 to listMaxScroll.
     */
    public float listScroll, listMaxScroll;
    public int listScrollVelocity;
    public float dragStartY;
    public boolean scrollDragged;
    public String editingUpgrade;
    /**
     * When non-null, layoutPanels gives the details panel a width and narrows the tree panel to
     * make room for it.
     */
    public Technology selectedTech;
    /**
     * Zero-based; the epoch buttons are labelled one higher, so epoch 0 is shown as 1.
     */
    public int selectedEpoch;
    /**
     * techZoom multiplies both node offsets and node size; the pan offsets move the tree centre in
     * screen pixels.
     */
    public float techZoom = 1f, techPanOffsetX, techPanOffsetY;
    public boolean panLocked, listTouched;
    public int dragDeltaX, dragDeltaY, hoveredRow, hoveredDetailRow = -1, pressedDetailRow = -1;
    /**
     * techScroll moves the details buttons up and is used by both drawTechDetails and
     * hitTechButton; layoutPanels computes techMaxScroll.
     */
    public float techScroll, techMaxScroll, dragVelocity;

    // The tick popup (technologies, upgrades or countries of one technology).
    public boolean techListDirty;
    /**
     * Set by openSelector: 0 prerequisites, 1 unlocked upgrades, 2 forbidden countries, and any
     * other value allowed countries.
     */
    public int listMode;
    /**
     * The technology id the tick popup edits; it is also printed as the popup's title.
     */
    public Object listSubject;
    /**
     * popupMaxScroll is recomputed by layoutPanels from the number of popupRows.
     */
    public float popupScroll, popupMaxScroll, popupScrollVelocity;
    /**
     * popupSelectedRow is passed to the list drawer as the hovered row of the tick popup.
     */
    public int popupHoverRow = -1, popupSelectedRow = -1;
    public boolean popupTouched;

    // The country popup.
    public boolean showTargetPopup;
    /**
     * targetMaxScroll comes from the number of country rows, which does not change after
     * construction.
     */
    public float targetScroll, targetMaxScroll;
    /**
     * targetSelectedRow is drawn as the hovered row of the country list.
     */
    public int targetHoverRow, targetPressedRow = -1, targetSelectedRow = -1;
    public boolean targetTouched;

    // The resources popup of one upgrade (mode 0 costs, 1 production, 2 consumption).
    public boolean showEditPopup;
    /**
     * Chosen in onUpgradeAction as column minus 4; it also selects which map editKeys reads and
     * the popup title.
     */
    public int resourceMode;
    /**
     * editMaxScroll is recomputed from editKeys() every time layoutPanels runs.
     */
    public float editScroll, editMaxScroll, editScrollStart;
    /**
     * The pressed and selected pairs hold a row and a column (0 edit, 1 delete) as returned by
     * hitUpgradeActionButton.
     */
    public int editHoverRow, editPressedRow = -1, editPressedColumn = -1, editSelectedRow = -1, editSelectedColumn = -1;
    public boolean editTouched;

    // One resource being edited.
    public boolean showResourcePopup;
    /**
     * Shown as the form title and on the input button, or as "-" when null.
     */
    public String resourceName;
    /**
     * The form is drawn only while showResourcePopup is set and this is non-null.
     */
    public UpgradeRegistry.ResourceCost editedResource;
    public boolean resourceClickToggle;

    // The category picker and the resource picker.
    public boolean showResourcePicker;
    /**
     * Both are row indices into upgradeCategories; onUpgradeAction resets selectedCategory to -1
     * each time the picker is opened.
     */
    public int selectedCategory = -1, hoveredCategory = -1;
    /**
     * While true, drawPopups shows the resource picker list instead of an upgrade button.
     */
    public boolean categoryPressed;
    /**
     * layoutPanels stores the resource picker's scroll limit in resourcePickDragStart.
     */
    public float resourcePickScroll, resourcePickDragStart, resourcePickVelocity;
    public int resourcePickHoverRow = -1, resourcePickPressedRow, resourcePickSelectedRow = -1;
    public boolean resourcePickTouched;

    // Rectangles (layoutPanels) with their hover and press flags.
    public int backButtonX, backButtonY, backButtonWidth, backButtonHeight;
    public boolean backHover, backPressed;
    /**
     * The pair with the suffix 2 is the top-bar save button; the plain pair sizes the save button
     * of the single-resource form.
     */
    public int saveButtonX, saveButtonY, saveButtonWidth2, saveButtonHeight2, saveButtonWidth, saveButtonHeight;
    public boolean saveHover, savePressed;
    public int countryButtonX, countryButtonY, countryButtonWidth, countryButtonHeight;
    public boolean countryHover, countryPressed;
    public int useCommonX, useCommonY, useCommonWidth, useCommonHeight;
    public boolean useCommonHover, useCommonPressed;
    public int revertButtonX, revertButtonY, revertButtonWidth, revertButtonHeight;
    public boolean revertHover, revertPressed;
    public int tabUpgradesX, tabUpgradesY, tabUpgradesWidth, tabUpgradesHeight;
    public boolean upgradeTabHover, upgradeTabPressed;
    public int tabTechX, tabTechY, tabTechWidth, tabTechHeight;
    public boolean tabTechHover, tabTechPressed;
    public int modeUpgradesX, modeUpgradesY, modeUpgradesWidth, modeUpgradesHeight;
    public boolean modeUpgradesHover, modeUpgradesPressed;
    public int modeResearchX, modeResearchY, modeResearchWidth, modeResearchHeight;
    public boolean modeResearchHover, modeResearchPressed;
    public int addTechX, addTechY, addTechWidth, addTechHeight;
    public boolean addTechHover, addTechPressed;
    /**
     * The upgrade list area, which fills the window below the two button rows; the tree and
     * details panels share its top and height.
     */
    public int contentX, contentY, contentWidth, contentHeight;
    public int techPanelX, techPanelY, techPanelWidth, techPanelHeight;
    public int techDetailsX, techDetailsY, techDetailsWidth, techDetailsHeight;
    public int upgradeListX, upgradeListY, upgradeListWidth, upgradeListHeight;
    public int okButtonX, okButtonY, okButtonWidth, okButtonHeight;
    public boolean okHover, okPressed;
    public int cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight;
    public boolean cancelHover, cancelPressed;
    public int targetListX, targetListY, targetListWidth, targetListHeight;
    public int targetCancelX, targetCancelY, targetCancelWidth, targetCancelHeight;
    public boolean targetCancelHover, targetCancelPressed;
    /**
     * editFooterHeight is set to half the list width and is used as the width of the resource
     * form's cancel button.
     */
    public int editListX, editListY, editListWidth, editListHeight, editFooterHeight;
    public int closeButtonX, closeButtonY, closeButtonWidth, closeButtonHeight;
    public boolean closeHover, closePressed;
    public int addNewButtonX, addNewButtonY, addNewWidth, addNewHeight;
    public boolean addNewHover, addNewPressed;
    public int resourceInputX, resourceInputY, resourceInputWidth, resourceInputHeight;
    public boolean resourceInputHover, resourceInputPressed;
    public int resourceBaseX, resourceBaseY, resourceBaseWidth, resourceBaseHeight;
    public boolean resourceBaseHover, resourceBasePressed;
    public int scaleToggleX, scaleToggleY, scaleToggleWidth, scaleToggleHeight;
    public boolean scaleHover, scalePressed;
    public int useLevelToggleX, useLevelToggleY, useLevelToggleWidth, useLevelToggleHeight;
    public boolean useLevelHover, useLevelPressed;
    /**
     * Takes its size from saveButtonWidth and saveButtonHeight.
     */
    public int resourceSaveX, resourceSaveY;
    public boolean resourceSaveHover, resourceSavePressed;
    /**
     * Its width comes from editFooterHeight.
     */
    public int resourceCancelX, resourceCancelY, resourceCancelHeight;
    public boolean resourceCancelHover, resourceCancelPressed;
    public int categoryListX, categoryListY, categoryListWidth, categoryListHeight;
    public int categoryCancelX, categoryCancelY, categoryCancelWidth, categoryCancelHeight;
    public boolean categoryCancelHover, categoryCancelPressed;
    public int resourcePickListX, resourcePickListY, resourcePickListWidth, resourcePickListHeight;
    public int resourcePickCancelX, resourcePickCancelY, resourcePickCancelWidth, resourcePickCancelHeight;
    public boolean resourcePickCancelHover, resourcePickCancelPressed;

    /**
     * loadConfig must run first, because buildUpgradeKeys and rebuildTechPositions read config;
     * both are run again after the country rows are built.
     */
    public UpgradesEditorScreen(GameContext game, ScenarioData scenario) {
        this.app = game;
        this.editorPaths = scenario;
        this.batch = game.batch;
        loadConfig();
        // Only the tag keys are used; the integer values of the map returned by readTags are
        // ignored here.
        for (Map.Entry<String, Integer> e : FormableEditor.readTags(scenario.directory).entrySet()) {
            // The names map is read again for each tag; a tag with no name falls back to its
            // upper-case form below.
            String name = FormableEditor.readNames(scenario.directory).get(e.getKey());
            countryRows.add(new CountryRow(e.getKey(), name != null ? name : e.getKey().toUpperCase(Locale.ROOT)));
        }
        buildUpgradeKeys();
        rebuildTechPositions();
    }

    // ------------------------------------------------------------------ data

    public static Json json() {
        // Standard JSON output; with prototypes off, every field is written even when it holds its
        // default value.
        Json json = new Json(JsonWriter.OutputType.json);
        json.setUsePrototypes(false);
        // Fields in the file that the classes do not declare are skipped instead of failing the
        // read.
        json.setIgnoreUnknownFields(true);
        return json;
    }

    /** Reads upgrades_config.json of the scenario, or the defaults when it has none. */
    public final void loadConfig() {
        // Replaces the whole config and rebuilds the derived key list and node offsets, so they
        // never refer to the old registry.
        config = readConfig(editorPaths.directory);
        buildUpgradeKeys();
        rebuildTechPositions();
    }

    /** upgrades_config.json of a scenario folder (the editor's and the match's), or the defaults when it has none. */
    public static UpgradeRegistry readConfig(String directory) {
        // Stays null when the file is missing or cannot be parsed, which selects the defaults
        // below.
        UpgradeRegistry loaded = null;
        FileHandle file = ScenarioFileResolver.resolveLocalizedFile(directory, CONFIG_FILE);
        try {
            // A present but broken file throws inside fromJson and is handled by the catch below.
            if (file.exists()) loaded = json().fromJson(UpgradeRegistry.class, file.readString("UTF-8"));
        } catch (Exception e) {
            // The error is only logged; the method then goes on to return the defaults.
            Gdx.app.error("UpgradesEditorScreen", "Failed to read " + file.path(), e);
        }
        // the defaults copy the built-in tree (a match before may have put its scenario's in the shared list)
        if (loaded == null) Technology.loadDefaultTechnologies();
        // Either the parsed file or a fresh default registry; the null checks below apply to both.
        UpgradeRegistry config = loaded != null ? loaded : UpgradeRegistry.createDefaults();
        // Later code iterates upgrades, technologies and startingUpgrades without null checks, so
        // all four are filled in here; countryUpgrades and customResourcesList are not, and their
        // users check for null themselves.
        if (config.upgrades == null) config.upgrades = new HashMap<String, UpgradeRegistry.UpgradeDef>();
        if (config.technologies == null) config.technologies = new ArrayList<Technology>();
        if (config.startingTechnologies == null) config.startingTechnologies = new HashMap<String, List<String>>();
        if (config.startingUpgrades == null) config.startingUpgrades = new HashMap<String, Map<String, Integer>>();
        return config;
    }

    /** Writes the config; the first save keeps the file it replaces as the backup revert reads. */
    public final void saveConfig() {
        // Any failure is logged and ignored, and the in-memory config is left unchanged.
        try {
            FileHandle file = ScenarioFileResolver.resolveLocalizedHandle(editorPaths.directory, CONFIG_FILE);
            FileHandle backup = ScenarioFileResolver.resolveLocalizedHandle(editorPaths.directory, BACKUP_FILE);
            // The backup is created only while none exists, so later saves never overwrite it.
            if (!backup.exists()) {
                // Copies the current file when there is one; otherwise writes the defaults, so
                // revert always has a file to read.
                if (file.exists()) file.copyTo(backup);
                else backup.writeString(json().prettyPrint(UpgradeRegistry.createDefaults()), false, "UTF-8");
            }
            // Replaces the whole file with the pretty-printed config, including fields that hold
            // default values.
            file.writeString(json().prettyPrint(config), false, "UTF-8");
        } catch (Exception e) {
            Gdx.app.error("UpgradesEditorScreen", "Failed to save " + CONFIG_FILE, e);
        }
    }

    /** The upgrade keys shown: the common ones, plus the selected country's own. */
    public final void buildUpgradeKeys() {
        // The insertion-ordered set keeps common keys before country keys and stores a country
        // override of a common key only once, at its common position.
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        ArrayList<String> common = new ArrayList<String>(config.upgrades.keySet());
        Collections.sort(common);
        keys.addAll(common);
        // Country keys are added only when that country has its own map.
        if (selectedCountry != null && config.countryUpgrades != null && config.countryUpgrades.get(selectedCountry) != null) {
            ArrayList<String> own = new ArrayList<String>(config.countryUpgrades.get(selectedCountry).keySet());
            Collections.sort(own);
            keys.addAll(own);
        }
        upgradeKeys.clear();
        upgradeKeys.addAll(keys);
        // Clears a selection that the shorter list no longer reaches; for example, with 10 keys
        // and index 12 it becomes -1. An index still in range keeps pointing at whatever key is
        // now there.
        if (selectedRowIndex >= upgradeKeys.size()) selectedRowIndex = -1;
    }

    /** The selected country's definition of the upgrade, else the common one. */
    public final UpgradeRegistry.UpgradeDef findUpgrade(String key) {
        if (key == null) return null;
        // The override is checked only in country view, and only when the country has its own map.
        if (selectedCountry != null && config.countryUpgrades != null) {
            Map<String, UpgradeRegistry.UpgradeDef> own = config.countryUpgrades.get(selectedCountry);
            // A key present in the country's map wins, even over a common definition of the same
            // key.
            if (own != null && own.containsKey(key)) return own.get(key);
        }
        // Null when neither map has the key; callers such as onUpgradeAction stop when that
        // happens.
        return config.upgrades.get(key);
    }

    /** Gives the selected country its own copy of every common upgrade it does not override yet. */
    public final void copyUpgradesToCountry() {
        // Does nothing in common view.
        if (selectedCountry == null) return;
        if (config.countryUpgrades == null) config.countryUpgrades = new HashMap<String, Map<String, UpgradeRegistry.UpgradeDef>>();
        Map<String, UpgradeRegistry.UpgradeDef> own = config.countryUpgrades.get(selectedCountry);
        // Creates the country's map on first use and keeps the reference in own for the loop
        // below.
        if (own == null) config.countryUpgrades.put(selectedCountry, own = new HashMap<String, UpgradeRegistry.UpgradeDef>());
        Json json = json();
        for (Map.Entry<String, UpgradeRegistry.UpgradeDef> e : config.upgrades.entrySet()) {
            // Each copy is a serialise-and-read round trip, so editing the country's copy leaves
            // the common definition unchanged; keys the country already overrides are kept as they
            // are.
            if (!own.containsKey(e.getKey())) own.put(e.getKey(), json.fromJson(UpgradeRegistry.UpgradeDef.class, json.toJson(e.getValue(), UpgradeRegistry.UpgradeDef.class)));
        }
    }

    /** The resources an upgrade can cost, produce or consume. */
    public static List<String> collectResourceKeys(UpgradesEditorScreen w) {
        // A fixed base list, plus every production and consumption key of the common upgrades,
        // plus the custom list. The set drops duplicates and the final sort makes the base order
        // irrelevant. Country overrides are not scanned.
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        Collections.addAll(keys, "aluminum", "ammo", "coal", "consumergoods", "copper", "electronics", "iron", "oil", "rubber",
                "steel", "trucks", "uranium", "wood");
        for (UpgradeRegistry.UpgradeDef def : w.config.upgrades.values()) {
            if (def.production != null) keys.addAll(def.production.keySet());
            if (def.consumption != null) keys.addAll(def.consumption.keySet());
        }
        if (w.config.customResourcesList != null) keys.addAll(w.config.customResourcesList);
        ArrayList<String> out = new ArrayList<String>(keys);
        Collections.sort(out);
        return out;
    }

    /** Keys of the resource map the resources popup lists. */
    public final List<String> editKeys() {
        // Goes through findUpgrade, so in country view it lists the override's resources. It is
        // recomputed on every call, so callers always get the current keys.
        UpgradeRegistry.UpgradeDef def = findUpgrade(editingUpgrade);
        ArrayList<String> keys = new ArrayList<String>();
        if (def != null) {
            // Mode 0 reads customResources, 1 production, and any other value consumption.
            Map<String, ?> map = resourceMode == 0 ? def.customResources : resourceMode == 1 ? def.production : def.consumption;
            if (map != null) keys.addAll(map.keySet());
        }
        // Sorted, so row indices from resourceRowAt line up with the labels drawPopups builds from
        // the same call; a missing definition or map gives an empty list.
        Collections.sort(keys);
        return keys;
    }

    /** Runs the button of column on the upgrade key (the expanded row's buttons, ROW_BUTTONS). */
    public static void onUpgradeAction(final UpgradesEditorScreen w, final String key, int column) {
        // An unknown key returns before the click sound plays and before editingUpgrade changes.
        final UpgradeRegistry.UpgradeDef def = w.findUpgrade(key);
        if (def == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // Set before any popup opens, because the popups and editKeys look the upgrade up by this
        // key.
        w.editingUpgrade = key;
        switch (column) {
            case 0:
                // The prompt is prefilled with the current value; its callback is given the
                // definition found above, which in country view is the override if one exists.
                w.promptDialogs.open(LanguageManager.translate(ROW_BUTTONS[0]), String.valueOf(def.baseCost), "", new BaseCostInputCallback(def));
                break;
            case 1:
                w.promptDialogs.open(LanguageManager.translate(ROW_BUTTONS[1]), String.valueOf(def.growthRate), "", new GrowthRateInputCallback(def));
                break;
            case 2:
                w.promptDialogs.open(LanguageManager.translate(ROW_BUTTONS[2]), String.valueOf(def.resourceMultiplier), "", new ResourceMultiplierInputCallback(def));
                break;
            case 3:
                // Opens the category picker with no row marked as hovered.
                w.showResourcePicker = true;
                w.selectedCategory = -1;
                break;
            case 4:
            case 5:
            case 6:
                // Columns 4, 5 and 6 map to modes 0, 1 and 2; for example, column 5 opens the
                // production list.
                w.resourceMode = column - 4;
                // The scroll is reset because the new list can be shorter than the previous one.
                w.editScroll = 0;
                w.showEditPopup = true;
                break;
            case 7:
                // Starting levels belong to a country, so nothing opens in common view.
                if (w.selectedCountry != null) {
                    // The country key is lower-cased and trimmed before the lookup; readConfig
                    // guarantees startingUpgrades is not null.
                    Map<String, Integer> levels = w.config.startingUpgrades.get(w.selectedCountry.toLowerCase(Locale.ROOT).trim());
                    Integer level = levels == null ? null : levels.get(key);
                    // An upgrade with no starting level is prefilled as 0.
                    w.promptDialogs.open(LanguageManager.translate(ROW_BUTTONS[7]), String.valueOf(level == null ? 0 : level), "", new StartingUpgradeListener(w, key));
                }
                break;
            case 8:
                // Removal happens only through UpgradeRemover, after the dialog is confirmed.
                w.confirmDialogs.show(LanguageManager.translate(ROW_BUTTONS[8]), key, new UpgradeRemover(w, key));
                break;
            default:
                break;
        }
        // Layout is rerun so the scroll limits, which depend on the popup's contents such as
        // editKeys, match the popup just opened.
        w.layoutPanels();
    }

    /** Opens the tick popup of a technology: 0 prerequisites, 1 unlocked upgrades, 2 forbidden, 3 allowed countries. */
    public final void openSelector(int mode, String techId) {
        Technology tech = null;
        // The loop does not stop at the first match, so with duplicate ids the last one is used.
        for (Technology t : config.technologies) if (t.id.equals(techId)) tech = t;
        // An unknown id opens nothing and leaves the popup state unchanged.
        if (tech == null) return;
        listMode = mode;
        listSubject = techId;
        popupRows.clear();
        if (mode == 0) {
            for (Technology t : config.technologies) {
                // Every other technology is offered, so a technology cannot be ticked as its own
                // prerequisite.
                if (!t.id.equals(techId)) popupRows.add(new PopupRow(t.id, t.id, tech.prerequisites != null && tech.prerequisites.contains(t.id)));
            }
        } else if (mode == 1) {
            // Built from the current upgradeKeys, so in country view that country's own upgrades
            // can be ticked too.
            for (String k : upgradeKeys) popupRows.add(new PopupRow(k, k, tech.unlockedUpgrades != null && tech.unlockedUpgrades.contains(k)));
        } else {
            // Mode 2 reads the forbidden list; every other mode reaches here as the allowed list.
            // Keys are tags and labels are titles.
            List<String> list = mode == 2 ? tech.forbiddenCountries : tech.allowedCountries;
            for (CountryRow c : countryRows) popupRows.add(new PopupRow(c.name, c.title, list != null && list.contains(c.name)));
        }
        // The two lists are created only after the rows were built with null checks, so applying
        // the popup can add to them directly.
        if (tech.prerequisites == null) tech.prerequisites = new ArrayList<String>();
        if (tech.unlockedUpgrades == null) tech.unlockedUpgrades = new ArrayList<String>();
        popupScroll = 0;
        // drawPopups shows the tick popup while this flag is set.
        techListDirty = true;
        layoutPanels();
    }

    /** Recomputes the tree's node offsets (unscaled) from each technology's radius and angle. */
    public final void rebuildTechPositions() {
        // Clearing first drops the offsets of technologies that no longer exist.
        techPositions.clear();
        for (Technology t : config.technologies) {
            // theta is in degrees. With the y axis pointing down, r = 100 and theta = 90 give
            // about (0, 100), a node 100 units below the centre.
            double a = Math.toRadians(t.theta);
            techPositions.put(t.id, new Vec2((float) (Math.cos(a) * t.r), (float) (Math.sin(a) * t.r)));
        }
    }

    /** Screen position of a technology's node around the panel centre (cx, cy). */
    public final Vec2 techNodePosition(Technology t, float cx, float cy, float zoom) {
        // A technology added since the last rebuild has no entry yet, so all offsets are
        // recomputed once.
        Vec2 base = techPositions.get(t.id);
        if (base == null) {
            rebuildTechPositions();
            base = techPositions.get(t.id);
        }
        // One scaled unit times the zoom; if the id is still missing after the rebuild, the node
        // is drawn at the centre.
        float s = UiDraw.scaled(1) * zoom;
        return new Vec2(cx + (base == null ? 0 : base.x) * s, cy + (base == null ? 0 : base.y) * s);
    }

    // ------------------------------------------------------------------ hit tests

    public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Both edges count as inside, so a rectangle of width w accepts w + 1 x values.
        return x >= rx && y >= ry && x <= rx + rw && y <= ry + rh;
    }

    public static boolean isPointInside(UpgradesEditorScreen w, int x, int y, int rx, int ry, int rw, int rh) {
        return pointInRect(x, y, rx, ry, rw, rh);
    }

    /**
     * Shared by the upgrade rows and every popup list; listRow divides by it.
     */
    public static int rowHeight() {
        return UiDraw.scaled(36);
    }

    /** Top of upgrade row index in the list starting at baseY (unscrolled). */
    public final int rowYOffset(int index, int baseY) {
        // Sums the heights of the rows above index. With a scale of 1, rows are 36 high and an
        // expanded row is 156, so with row 1 expanded, row 3 starts at baseY + 36 + 156 + 36 =
        // baseY + 228.
        int y = baseY;
        for (int i = 0; i < index; i++) y += (i == selectedRowIndex ? expandedRowHeight : collapsedRowHeight);
        return y;
    }

    /**
     * Scans rows in order using the same top as drawUpgrades; x is not checked, and a point below
     * the last row gives -1.
     */
    public final int upgradeRowAt(int screenY) {
        for (int i = 0; i < upgradeKeys.size(); i++) {
            int top = rowYOffset(i, contentY) - (int) listScroll;
            int h = i == selectedRowIndex ? expandedRowHeight : collapsedRowHeight;
            if (screenY >= top && screenY < top + h) return i;
        }
        return -1;
    }

    /**
     * Example: top 100, scroll 50, screenY 150, row height 36 gives (150 - 100 + 50) / 36 = 2. The
     * screenY >= top check rejects points above the list, which the cast toward zero would
     * otherwise turn into row 0.
     */
    private static int listRow(int screenY, int top, float scroll, int count) {
        int row = (int) ((screenY - top + scroll) / rowHeight());
        return screenY >= top && row >= 0 && row < count ? row : -1;
    }

    /**
     * All popup lists share one frame in layoutPanels, so only the scroll value and the row count
     * differ between these helpers.
     */
    public static int popupRowAt(UpgradesEditorScreen w, int screenY) {
        return listRow(screenY, w.upgradeListY, w.popupScroll, w.popupRows.size());
    }

    public static int countryRowAt(UpgradesEditorScreen w, int screenY) {
        return listRow(screenY, w.targetListY, w.targetScroll, w.countryRows.size());
    }

    /**
     * Uses the resource picker list's top, scroll and keys.
     */
    public static int techRowAt(UpgradesEditorScreen w, int screenY) {
        return listRow(screenY, w.resourcePickListY, w.resourcePickScroll, w.resourcePickKeys.size());
    }

    public final int resourceRowAt(int screenY) {
        // Counts rows from a fresh editKeys() call, matching the order the popup draws.
        return listRow(screenY, editListY, editScroll, editKeys().size());
    }

    /** Column of the expanded row's button under the point (ROW_BUTTONS), or -1. */
    public static int hitEditorButton(UpgradesEditorScreen w, int x, int y) {
        // Without an expanded row there are no buttons to hit.
        if (w.selectedRowIndex < 0) return -1;
        // The buttons start just below the collapsed part of the expanded row, the same place
        // drawUpgrades puts them.
        int top = w.rowYOffset(w.selectedRowIndex, w.contentY) - (int) w.listScroll + w.collapsedRowHeight;
        int bw = rowButtonWidth(w), bh = UiDraw.scaled(32), gap = UiDraw.scaled(6);
        for (int i = 0; i < ROW_BUTTONS.length; i++) {
            // Three buttons per row: i % 3 is the column and i / 3 the row, so i = 7 is the middle
            // button of the third row.
            int bx = w.contentX + UiDraw.scaled(10) + (i % 3) * (bw + gap);
            int by = top + (i / 3) * (bh + gap);
            if (pointInRect(x, y, bx, by, bw, bh)) return i;
        }
        return -1;
    }

    static int rowButtonWidth(UpgradesEditorScreen w) {
        // Takes 20 for side margins and 12 for the two 6-pixel gaps, then splits the rest in
        // three; for a content width of 1000 at scale 1 that is (1000 - 20 - 12) / 3 = 322.
        return (w.contentWidth - UiDraw.scaled(20) - UiDraw.scaled(12)) / 3;
    }

    /** Edit (0) or delete (1) button of a resources popup row, or -1. */
    public static int hitUpgradeActionButton(UpgradesEditorScreen w, int x, int y) {
        // The row is found first, so a point outside every row never hits a button.
        int row = w.resourceRowAt(y);
        if (row < 0) return -1;
        int bw = UiDraw.scaled(70);
        // Both buttons are 70 wide and flush right. With a list at x 100 and width 452 at scale 1,
        // delete spans 482 to 552 and edit spans 406 to 476.
        int deleteX = w.editListX + w.editListWidth - bw;
        int editX = deleteX - bw - UiDraw.scaled(6);
        if (x >= deleteX && x <= deleteX + bw) return 1;
        if (x >= editX && x <= editX + bw) return 0;
        return -1;
    }

    /** Id of the technology details button under the point (TECH_BUTTONS), or -1. */
    public static int hitTechButton(UpgradesEditorScreen w, int x, int y) {
        // Only points inside the details panel count, and only while a technology is selected.
        if (w.selectedTech == null || !pointInRect(x, y, w.techDetailsX, w.techDetailsY, w.techDetailsWidth, w.techDetailsHeight)) return -1;
        int bh = UiDraw.scaled(34);
        // Buttons start 44 below the panel top and step by 38. For y = top + 80, button 2 covers
        // top + 76 to top + 110, so id 22 is returned.
        int top = w.techDetailsY + UiDraw.scaled(44) - (int) w.techScroll;
        for (int i = 0; i < TECH_BUTTONS.length; i++) {
            int by = top + i * (bh + UiDraw.scaled(4));
            if (y >= by && y < by + bh) return TECH_BUTTONS[i];
        }
        return -1;
    }

    public static void refreshLayoutStatic(UpgradesEditorScreen w) {
        w.layoutPanels();
    }

    // ------------------------------------------------------------------ layout

    public final void layoutPanels() {
        // Reads the size that resize stored, so resize has to run before the first layout that
        // depends on it.
        int w = UiDraw.screenWidth, h = UiDraw.screenHeight;
        // Outer margin, gap between controls and button height, all scaled.
        int m = UiDraw.scaled(12), gap = UiDraw.scaled(8), bh = UiDraw.scaled(40);
        backButtonX = m;
        backButtonY = m;
        backButtonWidth = UiDraw.scaled(110);
        backButtonHeight = bh;
        // The tabs are chained left to right after the back button.
        tabUpgradesX = backButtonX + backButtonWidth + gap;
        tabUpgradesY = m;
        tabUpgradesWidth = UiDraw.scaled(140);
        tabUpgradesHeight = bh;
        tabTechX = tabUpgradesX + tabUpgradesWidth + gap;
        tabTechY = m;
        tabTechWidth = tabUpgradesWidth;
        tabTechHeight = bh;
        saveButtonWidth2 = UiDraw.scaled(110);
        saveButtonHeight2 = bh;
        // The right side is chained right to left: save, revert, country, then use-common.
        saveButtonX = w - m - saveButtonWidth2;
        saveButtonY = m;
        revertButtonWidth = UiDraw.scaled(110);
        revertButtonHeight = bh;
        revertButtonX = saveButtonX - gap - revertButtonWidth;
        revertButtonY = m;
        countryButtonWidth = UiDraw.scaled(170);
        countryButtonHeight = bh;
        countryButtonX = revertButtonX - gap - countryButtonWidth;
        countryButtonY = m;
        useCommonWidth = UiDraw.scaled(120);
        useCommonHeight = bh;
        useCommonX = countryButtonX - gap - useCommonWidth;
        useCommonY = m;
        // Top of the second button row.
        int top = m + bh + gap;
        modeUpgradesX = m;
        modeUpgradesY = top;
        modeUpgradesWidth = UiDraw.scaled(170);
        modeUpgradesHeight = bh;
        modeResearchX = modeUpgradesX + modeUpgradesWidth + gap;
        modeResearchY = top;
        modeResearchWidth = modeUpgradesWidth;
        modeResearchHeight = bh;
        // Shares the rectangle of the add-upgrade button; that one is drawn only on the upgrades
        // tab and this one only on the technologies tab.
        addTechX = m;
        addTechY = top;
        addTechWidth = modeUpgradesWidth;
        addTechHeight = bh;
        contentX = m;
        contentY = top + bh + gap;
        contentWidth = w - m * 2;
        contentHeight = h - contentY - m;
        collapsedRowHeight = rowHeight();
        // A collapsed row plus three rows of 32-high buttons with 6 gaps and a trailing 6, the
        // same grid hitEditorButton and drawUpgrades use.
        expandedRowHeight = collapsedRowHeight + 3 * (UiDraw.scaled(32) + UiDraw.scaled(6)) + UiDraw.scaled(6);
        // The height of the whole list measured from 0, with the selected row expanded.
        int total = rowYOffset(upgradeKeys.size(), 0);
        // Example: a total of 1200 and a content height of 700 give a limit of 500, and a scroll
        // of 600 is pulled back to 500.
        listMaxScroll = Math.max(0, total - contentHeight);
        listScroll = Math.max(0, Math.min(listMaxScroll, listScroll));
        // Zero width hides the panel; otherwise the smaller of 300 scaled units and a third of the
        // window.
        techDetailsWidth = selectedTech == null ? 0 : Math.min(UiDraw.scaled(300), w / 3);
        techDetailsX = w - m - techDetailsWidth;
        techDetailsY = contentY;
        techDetailsHeight = contentHeight;
        techPanelX = m;
        techPanelY = contentY;
        // The tree panel gives up the details width plus a gap only when the details panel is
        // shown.
        techPanelWidth = w - m * 2 - (techDetailsWidth > 0 ? techDetailsWidth + gap : 0);
        techPanelHeight = contentHeight;
        // A 44 header plus 13 buttons at 38 each is 538 at scale 1; a panel 400 high gives a limit
        // of 138.
        techMaxScroll = Math.max(0, UiDraw.scaled(44) + TECH_BUTTONS.length * (UiDraw.scaled(34) + UiDraw.scaled(4)) - techDetailsHeight);

        // Popups share one centred frame: a list and a footer with two buttons.
        int pw = Math.min(UiDraw.scaled(480), w - m * 4), ph = Math.min(UiDraw.scaled(560), h - m * 4);
        int px = (w - pw) / 2, py = (h - ph) / 2;
        int listX = px + UiDraw.scaled(14), listY = py + UiDraw.scaled(56), listW = pw - UiDraw.scaled(28);
        // The footer sits 12 above the frame's bottom edge; the list ends 10 above the footer.
        int footY = py + ph - bh - UiDraw.scaled(12), listH = footY - UiDraw.scaled(10) - listY;
        // Two footer buttons side by side with one gap between them.
        int half = (listW - gap) / 2;
        // Every popup list uses the same rectangle; the hit-test helpers and the shared list
        // drawer depend on this.
        upgradeListX = targetListX = editListX = categoryListX = resourcePickListX = listX;
        upgradeListY = targetListY = editListY = categoryListY = resourcePickListY = listY;
        upgradeListWidth = targetListWidth = editListWidth = categoryListWidth = resourcePickListWidth = listW;
        upgradeListHeight = targetListHeight = editListHeight = resourcePickListHeight = listH;
        // Seven fixed rows, so the category list is not sized to the frame.
        categoryListHeight = upgradeCategories.length * rowHeight();
        okButtonX = listX;
        okButtonY = footY;
        okButtonWidth = half;
        okButtonHeight = bh;
        cancelButtonX = listX + half + gap;
        cancelButtonY = footY;
        cancelButtonWidth = half;
        cancelButtonHeight = bh;
        targetCancelX = categoryCancelX = resourcePickCancelX = closeButtonX = listX;
        targetCancelY = categoryCancelY = resourcePickCancelY = closeButtonY = footY;
        targetCancelWidth = categoryCancelWidth = resourcePickCancelWidth = closeButtonWidth = half;
        targetCancelHeight = categoryCancelHeight = resourcePickCancelHeight = closeButtonHeight = bh;
        addNewButtonX = listX + half + gap;
        addNewButtonY = footY;
        addNewWidth = half;
        addNewHeight = bh;
        // These limits follow the current row counts only as of the last layoutPanels call, which
        // is why openSelector and onUpgradeAction call it after changing contents.
        popupMaxScroll = Math.max(0, popupRows.size() * rowHeight() - upgradeListHeight);
        targetMaxScroll = Math.max(0, countryRows.size() * rowHeight() - targetListHeight);
        editMaxScroll = Math.max(0, editKeys().size() * rowHeight() - editListHeight);
        resourcePickDragStart = Math.max(0, rowHeight() * resourcePickKeys.size() - resourcePickListHeight);
        // The single resource form.
        resourceInputX = resourceBaseX = scaleToggleX = useLevelToggleX = listX;
        resourceInputWidth = resourceBaseWidth = scaleToggleWidth = useLevelToggleWidth = listW;
        resourceInputHeight = resourceBaseHeight = scaleToggleHeight = useLevelToggleHeight = bh;
        resourceInputY = listY;
        resourceBaseY = resourceInputY + bh + gap;
        scaleToggleY = resourceBaseY + bh + gap;
        useLevelToggleY = scaleToggleY + bh + gap;
        // Save is on the right half of the footer and cancel on the left.
        resourceSaveX = listX + half + gap;
        resourceSaveY = footY;
        saveButtonWidth = half;
        saveButtonHeight = bh;
        resourceCancelX = listX;
        resourceCancelY = footY;
        editFooterHeight = half;
        resourceCancelHeight = bh;
    }

    // ------------------------------------------------------------------ screen

    @Override
    public final void show() {
        // Sizes and lays out for the current window before installing the input handler that reads
        // those rectangles.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        AppSupport.inputHandler.setInputProcessor(new UpgradesEditorInput(this));
    }

    @Override
    public final void resize(int width, int height) {
        // Stored where UiDraw and layoutPanels read the screen size.
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        projection = new Matrix4();
        // Math.max guards against a zero-sized window, such as a minimised one.
        projection.setToOrtho2D(0, 0, Math.max(1, width), Math.max(1, height));
        // Flipping the y scale and moving the origin makes y grow downward. For a height of 800, y
        // = 0 maps to the top edge and y = 800 to the bottom.
        projection.val[5] = -2f / Math.max(1, height);
        projection.val[13] = 1;
        layoutPanels();
    }

    private void button(SpriteBatch b, int x, int y, int w, int h, String label, boolean hover, boolean pressed) {
        // Pressed wins over hover, and only the pressed state gets a border of 2.
        Color fill = pressed ? UiDraw.accentColor : hover ? UiDraw.hoverColor : UiDraw.buttonFill;
        UiDraw.drawButtonFrame(x, y, w, h, pressed ? 2 : 0, fill, b);
        // The label is cut to the button width less 8 so it never overflows the frame.
        UiDraw.drawCenteredText(x + w / 2, y + h / 2, UiDraw.textColor, b, UiDraw.truncate(UiDraw.font, label, w - UiDraw.scaled(8), "\u2026"));
    }

    private void row(SpriteBatch b, int x, int y, int w, String text, boolean on, boolean hover) {
        // Two pixels shorter than the row pitch, which leaves a visible gap between rows.
        int h = rowHeight() - UiDraw.scaled(2);
        UiDraw.fillRect(b, x, y, w, h, on ? UiDraw.accentColor : hover ? UiDraw.hoverColor : UiDraw.buttonFill);
        UiDraw.drawText(x + UiDraw.scaled(8), UiDraw.centerTextY(UiDraw.font, y, h), UiDraw.textColor, b, UiDraw.truncate(UiDraw.font, text, w - UiDraw.scaled(16), "\u2026"));
    }

    private static String t(String key) {
        return LanguageManager.translate(key);
    }

    @Override
    public final void render(float delta) {
        // Dialog animation advances before anything is drawn.
        promptDialogs.tick(delta);
        confirmDialogs.update(delta);
        ScreenUtil.clear(BACKGROUND);
        SpriteBatch b = batch;
        // Set every frame because the batch is shared with other screens.
        b.setProjectionMatrix(projection);
        b.begin();
        BackgroundManager.getInstance().render(b, 1f);
        button(b, backButtonX, backButtonY, backButtonWidth, backButtonHeight, t("editor_back"), backHover, backPressed);
        // The active tab is drawn with the hover look, so it reads as selected.
        button(b, tabUpgradesX, tabUpgradesY, tabUpgradesWidth, tabUpgradesHeight, t("upgradeseditorscreen_upgrades"), upgradeTabHover || tabMode == 0, upgradeTabPressed);
        button(b, tabTechX, tabTechY, tabTechWidth, tabTechHeight, t("editor_upgrades_technologies"), tabTechHover || tabMode == 1, tabTechPressed);
        // Use-common is drawn only in country view; in common view there is nothing to replace.
        if (selectedCountry != null) button(b, useCommonX, useCommonY, useCommonWidth, useCommonHeight, t("upgradeseditorscreen_use_common"), useCommonHover, useCommonPressed);
        button(b, countryButtonX, countryButtonY, countryButtonWidth, countryButtonHeight,
                selectedCountry == null ? t("upgradeseditorscreen_all_countries") : selectedCountry.toUpperCase(Locale.ROOT), countryHover, countryPressed);
        button(b, revertButtonX, revertButtonY, revertButtonWidth, revertButtonHeight, t("upgradeseditorscreen_revert"), revertHover, revertPressed);
        button(b, saveButtonX, saveButtonY, saveButtonWidth2, saveButtonHeight2, t("editor_save"), saveHover, savePressed);
        if (tabMode == 0) drawUpgrades(b);
        else drawTechnologies(b);
        // Popups come after the main content and before the dialogs, so a dialog covers a popup.
        drawPopups(b);
        promptDialogs.paint(b);
        confirmDialogs.draw(b);
        b.end();
    }

    public final void drawUpgrades(SpriteBatch b) {
        button(b, modeUpgradesX, modeUpgradesY, modeUpgradesWidth, modeUpgradesHeight, t("upgradeseditorscreen_add_upgrade_id"), modeUpgradesHover, modeUpgradesPressed);
        button(b, modeResearchX, modeResearchY, modeResearchWidth, modeResearchHeight, t("upgradeseditorscreen_add_resource_id"), modeResearchHover, modeResearchPressed);
        UiDraw.drawPanel(b, contentX, contentY, contentWidth, contentHeight);
        // The flush sends already-queued sprites before the clip starts; the flush after the loop
        // draws the rows while the clip is still active.
        b.flush();
        FormableEditor.clip(contentX, contentY, contentWidth, contentHeight);
        for (int i = 0; i < upgradeKeys.size(); i++) {
            int y = rowYOffset(i, contentY) - (int) listScroll;
            // Skips rows wholly outside the panel, using the expanded height as a safe upper bound
            // for every row.
            if (y > contentY + contentHeight || y + expandedRowHeight < contentY) continue;
            String key = upgradeKeys.get(i);
            UpgradeRegistry.UpgradeDef def = findUpgrade(key);
            String text = key + (def == null ? "" : "   " + def.baseCost + "  x" + def.growthRate + "  [" + def.category + "]");
            row(b, contentX + UiDraw.scaled(4), y, contentWidth - UiDraw.scaled(8), text, i == selectedRowIndex, i == hoveredItem);
            if (i == selectedRowIndex) {
                int bw = rowButtonWidth(this), bh = UiDraw.scaled(32), gap = UiDraw.scaled(6);
                for (int c = 0; c < ROW_BUTTONS.length; c++) {
                    // The starting-level slot is left empty without a country, but the grid keeps
                    // its positions, so delete stays in the third column of the third row.
                    if (c == 7 && selectedCountry == null) continue;
                    int bx = contentX + UiDraw.scaled(10) + (c % 3) * (bw + gap);
                    int by = y + collapsedRowHeight + (c / 3) * (bh + gap);
                    button(b, bx, by, bw, bh, t(ROW_BUTTONS[c]), hoveredColumn == c, activeRow == i && activeColumn == c);
                }
            }
        }
        b.flush();
        FormableEditor.unclip();
    }

    public final void drawTechnologies(SpriteBatch b) {
        // New technologies can be added only in common view.
        if (selectedCountry == null) button(b, addTechX, addTechY, addTechWidth, addTechHeight, t("editor_upgrades_add_tech"), addTechHover, addTechPressed);
        UiDraw.drawPanel(b, techPanelX, techPanelY, techPanelWidth, techPanelHeight);
        int btn = UiDraw.scaled(32), gap = UiDraw.scaled(12);
        // Six epoch buttons are centred. At scale 1 they span 6 × 32 + 5 × 12 = 252, so in an
        // 800-wide panel they start 274 from its left edge.
        int start = techPanelX + (techPanelWidth - (btn * 6 + gap * 5)) / 2;
        for (int i = 0; i < 6; i++) {
            button(b, start + i * (btn + gap), techPanelY + UiDraw.scaled(15), btn, btn, String.valueOf(i + 1), false, i == selectedEpoch);
        }
        // The tree centre is the panel centre moved by the pan offsets.
        float cx = techPanelX + techPanelWidth / 2f + techPanOffsetX, cy = techPanelY + techPanelHeight / 2f + techPanOffsetY;
        // The current year is passed to isAvailable when filtering for a country.
        int year = GameState.current().currentYear();
        b.flush();
        // The clip starts 55 below the panel top, so nodes panned upward cannot cover the epoch
        // buttons.
        FormableEditor.clip(techPanelX, techPanelY + UiDraw.scaled(55), techPanelWidth, techPanelHeight - UiDraw.scaled(55));
        for (Technology t : config.technologies) {
            if (t.epoch != selectedEpoch || (selectedCountry != null && !t.isAvailable(selectedCountry, year))) continue;
            Vec2 p = techNodePosition(t, cx, cy, techZoom);
            if (t.prerequisites != null) {
                // Lines are drawn in a first pass, so the nodes drawn in the second pass cover
                // their ends; prerequisites in other epochs get no line.
                for (String pre : t.prerequisites) {
                    for (Technology o : config.technologies) {
                        if (!o.id.equals(pre) || o.epoch != selectedEpoch) continue;
                        Vec2 q = techNodePosition(o, cx, cy, techZoom);
                        UiDraw.drawLine(q.x, q.y, p.x, p.y, Math.max(1, UiDraw.scaled(2)), UiDraw.borderColor, b);
                    }
                }
            }
        }
        // Node size scales with the zoom, just as the offsets do.
        int size = (int) (UiDraw.scaled(48) * techZoom);
        for (Technology t : config.technologies) {
            if (t.epoch != selectedEpoch || (selectedCountry != null && !t.isAvailable(selectedCountry, year))) continue;
            Vec2 p = techNodePosition(t, cx, cy, techZoom);
            Color c = t == selectedTech ? UiDraw.accentColor : UiDraw.buttonFill;
            // A square centred on the node position.
            UiDraw.fillRect(b, (int) p.x - size / 2, (int) p.y - size / 2, size, size, c);
            UiDraw.drawCenteredText((int) p.x, (int) p.y + size / 2 + UiDraw.scaled(10), UiDraw.textColor, b, t.id);
        }
        b.flush();
        FormableEditor.unclip();
        if (selectedTech != null) drawTechDetails(b);
    }

    public final void drawTechDetails(SpriteBatch b) {
        Technology t = selectedTech;
        UiDraw.drawPanel(b, techDetailsX, techDetailsY, techDetailsWidth, techDetailsHeight);
        UiDraw.drawText(techDetailsX + UiDraw.scaled(10), techDetailsY + UiDraw.scaled(14), UiDraw.textColor, b, t.id);
        // Labels follow the order of TECH_BUTTONS, so the label at index i belongs to the button
        // with id TECH_BUTTONS[i].
        String[] labels = {"r " + t.r, "\u03b8 " + t.theta, t("editor_upgrades_edit_science_cost") + " " + t.baseScienceCost,
                t("editor_upgrades_edit_min_year") + " " + t.minYear, t("editor_upgrades_edit_epoch") + " " + t.epoch, t.branch,
                t("editor_upgrades_prerequisites"), t("editor_upgrades_unlocks"), t("editor_upgrades_forbidden"),
                t("editor_upgrades_allowed"), t("editor_upgrades_starting"), t("editor_upgrades_delete_tech_title"), t("editor_close")};
        int bh = UiDraw.scaled(34);
        b.flush();
        FormableEditor.clip(techDetailsX, techDetailsY, techDetailsWidth, techDetailsHeight);
        int top = techDetailsY + UiDraw.scaled(44) - (int) techScroll;
        for (int i = 0; i < TECH_BUTTONS.length; i++) {
            int id = TECH_BUTTONS[i];
            // Without a country the starting-technologies slot is skipped but keeps its index,
            // leaving a gap in the list.
            if (id == 29 && selectedCountry == null) continue;
            button(b, techDetailsX + UiDraw.scaled(8), top + i * (bh + UiDraw.scaled(4)), techDetailsWidth - UiDraw.scaled(16), bh, labels[i],
                    pressedDetailRow == id, hoveredDetailRow == id);
        }
        b.flush();
        FormableEditor.unclip();
    }

    private void popupFrame(SpriteBatch b, String title) {
        // Darkens the whole screen behind the popup with 60% black.
        UiDraw.fillRect(b, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, new Color(0, 0, 0, 0.6F));
        // Rebuilds the frame from the list rectangle by undoing the 14 and 56 offsets set in
        // layoutPanels; the bottom is 12 below the OK button.
        int x = upgradeListX - UiDraw.scaled(14), y = upgradeListY - UiDraw.scaled(56);
        int w = upgradeListWidth + UiDraw.scaled(28), h = okButtonY + okButtonHeight + UiDraw.scaled(12) - y;
        UiDraw.drawPanel(b, x, y, w, h);
        UiDraw.drawCenteredText(x + w / 2, y + UiDraw.scaled(28), UiDraw.textColor, b, title);
    }

    private void list(SpriteBatch b, List<String> labels, float scroll, int hover, boolean[] on) {
        b.flush();
        FormableEditor.clip(upgradeListX, upgradeListY, upgradeListWidth, upgradeListHeight);
        for (int i = 0; i < labels.size(); i++) {
            int y = upgradeListY + i * rowHeight() - (int) scroll;
            // Culls rows that lie fully outside the list rectangle.
            if (y + rowHeight() < upgradeListY || y > upgradeListY + upgradeListHeight) continue;
            // A null on array leaves every row unhighlighted.
            row(b, upgradeListX, y, upgradeListWidth, labels.get(i), on != null && on[i], i == hover);
        }
        b.flush();
        FormableEditor.unclip();
    }

    public final void drawPopups(SpriteBatch b) {
        // Each popup has its own flag; when several are set, they are drawn in this order and the
        // later one covers the earlier ones.
        if (showTargetPopup) {
            popupFrame(b, t("upgradeseditorscreen_select_country"));
            ArrayList<String> labels = new ArrayList<String>();
            for (CountryRow c : countryRows) labels.add(c.title + " (" + c.name.toUpperCase(Locale.ROOT) + ")");
            list(b, labels, targetScroll, targetSelectedRow, null);
            button(b, targetCancelX, targetCancelY, targetCancelWidth, targetCancelHeight, t("editor_cancel"), targetCancelHover, targetCancelPressed);
        }
        if (showEditPopup) {
            popupFrame(b, editingUpgrade + ": " + t(ROW_BUTTONS[4 + resourceMode]));
            UpgradeRegistry.UpgradeDef def = findUpgrade(editingUpgrade);
            ArrayList<String> labels = new ArrayList<String>();
            for (String k : editKeys()) {
                // The label map is chosen by the same mode rule as editKeys.
                Object v = def == null ? null : resourceMode == 0 ? def.customResources.get(k) : resourceMode == 1 ? def.production.get(k) : def.consumption.get(k);
                // A ResourceCost shows its base amount; any other value is printed as it is.
                labels.add(k + "  " + (v instanceof UpgradeRegistry.ResourceCost ? ((UpgradeRegistry.ResourceCost) v).baseAmount : v));
            }
            list(b, labels, editScroll, editSelectedRow, null);
            button(b, closeButtonX, closeButtonY, closeButtonWidth, closeButtonHeight, t("editor_close"), closeHover, closePressed);
            button(b, addNewButtonX, addNewButtonY, addNewWidth, addNewHeight, t("editor_add"), addNewHover, addNewPressed);
        }
        if (showResourcePopup && editedResource != null) {
            popupFrame(b, resourceName == null ? "" : resourceName);
            button(b, resourceInputX, resourceInputY, resourceInputWidth, resourceInputHeight, resourceName == null ? "-" : resourceName, resourceInputHover, resourceInputPressed);
            button(b, resourceBaseX, resourceBaseY, resourceBaseWidth, resourceBaseHeight, t("upgradeseditorscreen_base_amount") + ": " + editedResource.baseAmount, resourceBaseHover, resourceBasePressed);
            // The two level toggles are drawn only for costs (mode 0).
            if (resourceMode == 0) {
                button(b, scaleToggleX, scaleToggleY, scaleToggleWidth, scaleToggleHeight, t("upgradeseditorscreen_scale_with_level") + ": " + editedResource.scaleWithLevel, scaleHover, scalePressed);
                button(b, useLevelToggleX, useLevelToggleY, useLevelToggleWidth, useLevelToggleHeight, t("upgradeseditorscreen_use_level_plus_one") + ": " + editedResource.useLevelPlusOne, useLevelHover, useLevelPressed);
            }
            button(b, resourceCancelX, resourceCancelY, editFooterHeight, resourceCancelHeight, t("editor_cancel"), resourceCancelHover, resourceCancelPressed);
            button(b, resourceSaveX, resourceSaveY, saveButtonWidth, saveButtonHeight, t("editor_save"), resourceSaveHover, resourceSavePressed);
        }
        if (showResourcePicker) {
            popupFrame(b, t(ROW_BUTTONS[3]));
            UpgradeRegistry.UpgradeDef def = findUpgrade(editingUpgrade);
            boolean[] on = new boolean[upgradeCategories.length];
            ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0; i < upgradeCategories.length; i++) {
                labels.add(upgradeCategories[i]);
                // Marks the upgrade's current category in the list.
                on[i] = def != null && upgradeCategories[i].equals(def.category);
            }
            // Drawn with no scroll, since the seven rows have a fixed height.
            list(b, labels, 0, selectedCategory, on);
            button(b, categoryCancelX, categoryCancelY, categoryCancelWidth, categoryCancelHeight, t("editor_cancel"), categoryCancelHover, categoryCancelPressed);
        }
        if (categoryPressed) {
            popupFrame(b, t("upgradeseditorscreen_select_resource"));
            list(b, resourcePickKeys, resourcePickScroll, resourcePickSelectedRow, null);
            button(b, resourcePickCancelX, resourcePickCancelY, resourcePickCancelWidth, resourcePickCancelHeight, t("editor_cancel"), resourcePickCancelHover, resourcePickCancelPressed);
        }
        // Shown after openSelector, titled with the technology id.
        if (techListDirty) {
            popupFrame(b, String.valueOf(listSubject));
            ArrayList<String> labels = new ArrayList<String>();
            boolean[] on = new boolean[popupRows.size()];
            for (int i = 0; i < popupRows.size(); i++) {
                labels.add(popupRows.get(i).label);
                // Each row is highlighted from its checked flag, so ticks show before they are
                // applied.
                on[i] = popupRows.get(i).checked;
            }
            list(b, labels, popupScroll, popupSelectedRow, on);
            button(b, okButtonX, okButtonY, okButtonWidth, okButtonHeight, t("editor_ok"), okHover, okPressed);
            button(b, cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight, t("editor_cancel"), cancelHover, cancelPressed);
        }
    }
}
