/*
 * Loads, validates, edits and persists the game's user settings as one lazily created shared
 * instance backed by the "CGS_Settings" settings store. The constructor reads every preference
 * with a default, clamps or replaces out-of-range values, and migrates older keys such as
 * "portraitMode". It then builds the monitor and resolution lists, and validates the stored
 * indices against them. Settings screens call takeSnapshot() before editing, check hasChanges() to
 * compare the live fields with that copy, and either call save() to write everything back or
 * restoreSnapshot() to revert. Colour getters cache parsed libGDX Color objects, keyed by their
 * hex strings.
 */
package ru.nortarex.david.cgs.game;

import android.content.SharedPreferences;

import app.draw.BackgroundManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Preferences;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.o_2;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import app.core.Budget;

/**
 * Holds all settings as public mutable fields that callers read and write directly. Each
 * snapshot-prefixed field pairs with a live field and is written only by takeSnapshot().
 */
public final class GameSettings {
    private static final String PREF_BORDER_COLOR_HEX = "borderColorHex";
    private static final String PREF_BORDER_NOISE = "borderNoise";
    private static final String PREF_CLOUDS_ENABLED = "cloudsEnabled";
    private static final String PREF_COLORED_GLOW_MODE = "coloredGlowMode";
    private static final String PREF_COLORED_GRADIENT_MODE = "coloredGradientMode";
    private static final String PREF_ERA_1939 = "1939";
    private static final String PREF_GRADIENT_ALPHA = "gradientAlpha";
    private static final String PREF_GRADIENT_COLOR_HEX = "gradientColorHex";
    private static final String PREF_LAST_SEEN_PATCH_NOTES = "lastSeenPatchNotes";
    private static final String PREF_MENU_BACKGROUND_MODE = "menuBackgroundMode";
    private static final String PREF_MENU_BACKGROUND_ORDER = "menuBackgroundOrder";
    private static final String PREF_PAINTED_MAP_STYLE = "paintedMapStyle";
    private static final String PREF_RASTER_MAP_FILL = "rasterMapFill";
    private static final String PREF_BORDER_MODIFIER = "border_modifier";
    private static final String PREF_SDF_MODIFIER = "sdf_modifier";
    private static final String PREF_MAP_DETAIL_HIGH = "mapDetailHigh";
    private static final String PREF_CITY_DETAIL = "cityDetail";
    private static final String PREF_MAP_SHADER_QUALITY = "mapShaderQuality";
    private static final String PREF_FILL_DENSITY_POLITICAL = "fillDensityPolitical";
    private static final String PREF_FILL_DENSITY_MODES = "fillDensityModes";
    private static final String PREF_FRAME_GRADE = "frameGrade";
    private static final String PREF_GRAPHICS_CUSTOM_BASE = "graphicsCustomBase";
    private static final String PREF_MAP_MSAA = "mapMsaa";
    private static final String PREF_ANISO = "anisotropicFiltering";
    private static final String PREF_GLES3_MODE = "gles3Mode";
    private static final String PREF_ARMY_PLAN_GUIDE_HIDDEN = "armyPlanGuideHidden";
    private static final String PREF_CHEAT_WARNING_SEEN = "cheatWarningSeen";
    private static final String PREF_MENU_BACKGROUND_MIGRATED = "menuBackgroundEraMigrated";
    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    public static volatile GameSettings instance;
    /**
     * Width and height pairs, widest first. refreshResolutions() filters them against the native
     * display mode and swaps each pair for portrait screens.
     */
    public static final int[][] resolutionPresets = {{3840, 2160}, {2560, 1440}, {2560, 1080}, {1920, 1200},
            {1920, 1080}, {1680, 1050}, {1600, 900}, {1440, 900}, {1366, 768}, {1280, 1024}, {1280, 800},
            {1280, 720}, {1152, 864}, {1024, 768}, {800, 600}};
    /**
     * Both language tables have 13 entries, matching the fixed bound of 13 used by
     * getLanguageIndex() and setLanguageIndex().
     */
    public static final String[] languageCodes = {"RU", "EN", "ZH", "FR", "IT", "ES", "PT", "TR", "DE", "JA", "KO",
            "AR", "ZH_TW"};
    public static final String[] languageFileCodes = {"RUS", "ENG", "ZHSP", "FRA", "ITA", "SPA", "POR", "TUR", "GER",
            "JAP", "SOK", "SAU", "ZHTW"};
    /** The language codes under the name the event editor's translation grid reads. */
    public static final String[] LANGUAGES = languageCodes;
    /** The codes under the language screen's name. */
    public static final String[] LANGUAGE_CODES = languageCodes;
    /** Flag image keys of the languages (images/flags/<key>.png): the language file codes. */
    public static final String[] LANGUAGE_FLAG_KEYS = languageFileCodes;
    public float musicVolume;
    public float soundVolume;
    public boolean showFps;
    public boolean notifications;
    public boolean autoSave;
    public int autosaveIntervalMinutes;
    public int windowMode;
    public int resolutionIndex;
    public int orientationMode = 0;
    public int monitorIndex;
    public String language;
    public boolean languageSet;
    public int graphicsQuality;
    public float uiScale;
    public float uiDensity = 1.0f;
    public float fontScale = 1.0f;
    public boolean hapticEnabled;
    public boolean holdToClick = true;
    public boolean vsync = true;
    public boolean tutorialEnabled;
    public boolean tutorialPassed;
    public String playerName;
    public int playerAge;
    public boolean ageSet;
    public boolean cutoutMode;
    public int targetFps;
    public boolean era1939Enabled = false;
    public int combatMode = 0;
    public int uiTheme = 0;
    public int menuBackgroundMode = 0;
    public int menuBackgroundOrder = 0;
    public String menuBackgroundDisabledBuiltins = "";
    /**
     * Comma-separated list of URL-encoded file names, written by encodeDisabledFiles() and read
     * back by getDisabledFiles().
     */
    public String menuBackgroundDisabledFiles = "";
    public String lastSeenPatchNotes = "";
    public float borderModifierDefault = 1.1f;
    public float sdfModifierDefault = 2.3f;
    /**
     * takeSnapshot() sets these from borderModifierDefault and sdfModifierDefault, and
     * restoreSnapshot() copies them back. They act as the snapshot of those two values, and
     * hasChanges() compares them that way.
     */
    public float borderModifier;
    public float sdfModifier;
    public float snapshotMusicVolume;
    public float snapshotSoundVolume;
    public boolean snapshotShowFps;
    public boolean snapshotNotifications;
    public boolean snapshotAutoSave;
    public int snapshotAutosaveInterval;
    public int snapshotWindowMode;
    public int snapshotResolutionIndex;
    public int snapshotOrientationMode;
    public int snapshotMonitorIndex;
    public String snapshotLanguage;
    public int snapshotGraphicsQuality;
    public float snapshotUiScale;
    public float snapshotUiDensity;
    public float snapshotFontScale;
    public boolean snapshotHapticEnabled;
    public boolean snapshotHoldToClick;
    public boolean snapshotVsync;
    public boolean snapshotTutorialEnabled;
    public boolean snapshotTutorialPassed;
    public boolean snapshotCutoutMode;
    public int snapshotPlayerAge;
    public boolean snapshotAgeSet;
    public int snapshotTargetFps;
    public int snapshotCombatMode;
    public int snapshotUiTheme;
    public int snapshotMenuBackgroundMode;
    public boolean coloredGradientMode = false;
    public String gradientColorHex = "#000000";
    public String borderColorHex = "#0D0D0D";
    public float gradientAlpha = 0.15f;
    public boolean snapshotColoredGradientMode;
    public String snapshotGradientColorHex;
    public String snapshotBorderColorHex;
    public float snapshotGradientAlpha;
    public boolean coloredGlowMode = true;
    public String glowColorHex = "#FFFFFF";
    public float glowModifier = 3.0f;
    public boolean rasterMapFill = false;
    public float borderNoise = 0.0f;
    public boolean snapshotRasterMapFill;
    public float snapshotBorderNoise;
    public boolean snapshotColoredGlowMode;
    public String snapshotGlowColorHex;
    public float snapshotGlowModifier;
    public boolean bordersDisabled = false;
    public boolean snapshotBordersDisabled;
    public boolean cloudsEnabled = true;
    public boolean snapshotCloudsEnabled;
    public int cityDetail = 3;
    public int snapshotCityDetail;
    public int mapShaderQuality = 2;
    public int snapshotMapShaderQuality;
    /**
     * applyGraphicsQuality() sets this equal to graphicsQuality. The constructor clamps a stored
     * value to -1..2.
     */
    public int graphicsCustomBase = 2;
    public int snapshotGraphicsCustomBase;
    public float fillDensityPolitical = 1.0f;
    public float fillDensityModes = 1.0f;
    public float snapshotFillDensityPolitical;
    public float snapshotFillDensityModes;
    public float frameGrade = 0.0f;
    public float snapshotFrameGrade;
    public boolean mapMsaa = false;
    public boolean snapshotMapMsaa;
    public boolean anisotropicFiltering = false;
    public boolean snapshotAnisotropicFiltering;
    public int gles3Mode = 1;
    public int snapshotGles3Mode;
    public boolean mapDetailHigh = true;
    public boolean snapshotMapDetailHigh;
    public boolean paintedMapStyle = true;
    public boolean snapshotPaintedMapStyle;
    public boolean armyPlanGuideHidden = false;
    public boolean cheatWarningSeen = false;
    /**
     * HUD values are kept as strings with the "hud_" key prefix stripped. loadHudValues() fills
     * the map and save() writes it back.
     */
    public final HashMap<String, String> hudValues = new HashMap<>();
    public boolean hudValuesLoaded = false;
    public final com.badlogic.gdx.graphics.Color gradientColor = new com.badlogic.gdx.graphics.Color(com.badlogic.gdx.graphics.Color.BLACK);
    /**
     * Holds the hex string last parsed into gradientColor, so getGradientColor() reparses only
     * when gradientColorHex changes. The other two cached hex fields do the same for their
     * colours.
     */
    public String cachedGradientColorHex;
    public final com.badlogic.gdx.graphics.Color borderColor = new com.badlogic.gdx.graphics.Color(com.badlogic.gdx.graphics.Color.BLACK);
    public String cachedBorderColorHex;
    public final com.badlogic.gdx.graphics.Color glowColor = new com.badlogic.gdx.graphics.Color(com.badlogic.gdx.graphics.Color.WHITE);
    public String cachedGlowColorHex;
    /**
     * Set on the first call to clearGles3Trial(), so that method does its work at most once per
     * instance.
     */
    public volatile boolean gles3TrialCleared = false;
    /**
     * Index 0 is always the automatic native-size entry. resolutionLabels holds one label for each
     * entry, at the same index.
     */
    public final ArrayList<int[]> resolutionOptions = new ArrayList<>();
    public final ArrayList<String> resolutionLabels = new ArrayList<>();
    public final ArrayList<String> monitorLabels = new ArrayList<>();
    /**
     * Used by the constructor to bound monitorIndex. refreshMonitors() never leaves it below 1.
     */
    public int monitorCount = 1;

    public GameSettings() {
        // Every read below goes through the SharedPreferences object in the store's field a, so
        // the keys here must match those used in save().
        Preferences settingsStore = Budget.platform.getPreferences("CGS_Settings");
        o_2 androidStore = (o_2) settingsStore;
        this.borderModifierDefault = androidStore.a.getFloat(PREF_BORDER_MODIFIER, 1.1f);
        SharedPreferences prefs = androidStore.a;
        this.sdfModifierDefault = prefs.getFloat(PREF_SDF_MODIFIER, 2.3f);
        this.musicVolume = prefs.getFloat("musicVolume", 0.7f);
        this.soundVolume = prefs.getFloat("soundVolume", 0.8f);
        this.showFps = prefs.getBoolean("showFPS", false);
        this.notifications = prefs.getBoolean("notifications", true);
        this.autoSave = prefs.getBoolean("autoSave", true);
        this.autosaveIntervalMinutes = prefs.getInt("autosaveIntervalMinutes", 7);
        // A user who turned autosave off and never saved an interval would otherwise get the
        // default of 7 minutes. Setting the interval to 0 keeps autosave off, because save()
        // derives autoSave from interval > 0.
        if (!this.autoSave && !prefs.contains("autosaveIntervalMinutes")) {
            this.autosaveIntervalMinutes = 0;
        }
        // The clamp checks the interval after the autosave adjustment. A stored 90 becomes 60 and
        // a stored -3 becomes 0.
        int i = this.autosaveIntervalMinutes;
        if (i < 0) {
            this.autosaveIntervalMinutes = 0;
        }
        if (i > 60) {
            this.autosaveIntervalMinutes = 60;
        }
        this.windowMode = prefs.getInt("windowMode", 1);
        this.resolutionIndex = prefs.getInt("resolutionIndex", 0);
        // The newer orientationMode key wins. Otherwise the older boolean "portraitMode" key is
        // mapped to 1 when true and 0 when false. With neither key present, the mode is 0.
        if (prefs.contains("orientationMode")) {
            this.orientationMode = prefs.getInt("orientationMode", 0);
        } else if (prefs.contains("portraitMode")) {
            this.orientationMode = prefs.getBoolean("portraitMode", false) ? 1 : 0;
        } else {
            this.orientationMode = 0;
        }
        // A stored index is used as is and is range-checked only after refreshMonitors() has run.
        // If the monitor query throws, the index stays 0.
        if (prefs.contains("monitorIndex")) {
            this.monitorIndex = prefs.getInt("monitorIndex", 0);
        } else {
            this.monitorIndex = 0;
            try {
                // Default to the monitor placed at the virtual origin
                Graphics.Monitor[] monitors = Budget.graphics.getMonitors();
                for (int i2 = 0; i2 < monitors.length; i2++) {
                    if (monitors[i2].virtualX == 0 && monitors[i2].virtualY == 0) {
                        this.monitorIndex = i2;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        this.language = prefs.getString("language", "RU");
        this.languageSet = prefs.getBoolean("languageSet", false);
        this.graphicsQuality = prefs.getInt("graphicsQuality", 1);
        // A stored scale outside 0.5..2.5 resets to 1.0. Without a stored scale, the default comes
        // from the shorter screen side. For example, a 1080×2340 screen gives a minimum of 1080
        // and a scale of 1.6, and exactly 720 gives 1.2.
        if (prefs.contains("uiScale")) {
            float f = prefs.getFloat("uiScale", 1.0f);
            this.uiScale = f;
            if (f < 0.5f || f > 2.5f) {
                this.uiScale = 1.0f;
            }
        } else {
            int min = Math.min(Budget.graphics.getWidth(), Budget.graphics.getHeight());
            if (min >= 1440) {
                this.uiScale = 2.0f;
            } else if (min >= 1080) {
                this.uiScale = 1.6f;
            } else if (min > 720) {
                this.uiScale = 1.3f;
            } else if (min == 720) {
                this.uiScale = 1.2f;
            } else {
                this.uiScale = 1.0f;
            }
        }
        // Both the read default and the fallback for values outside 0.75..1.15 come from
        // defaultUiDensity(), which depends on screen size.
        float f2 = prefs.getFloat("uiDensity", defaultUiDensity());
        this.uiDensity = f2;
        if (f2 < 0.75f || f2 > 1.15f) {
            this.uiDensity = defaultUiDensity();
        }
        if (prefs.contains("fontScale")) {
            float f3 = prefs.getFloat("fontScale", 1.0f);
            this.fontScale = f3;
            if (f3 < 0.5f || f3 > 2.5f) {
                this.fontScale = 1.0f;
            }
        } else {
            this.fontScale = 1.0f;
        }
        this.hapticEnabled = prefs.getBoolean("hapticEnabled", true);
        this.holdToClick = prefs.getBoolean("holdToClick", true);
        this.vsync = prefs.getBoolean("vsync", true);
        this.tutorialEnabled = prefs.getBoolean("tutorialEnabled", true);
        this.tutorialPassed = prefs.getBoolean("tutorialPassed", false);
        this.playerName = prefs.getString("playerName", "Player");
        this.playerAge = prefs.getInt("playerAge", 0);
        this.ageSet = prefs.getBoolean("ageSet", false);
        this.cutoutMode = prefs.getBoolean("cutoutMode", false);
        // Defaults to 60 when a platform object exists and to 0 otherwise. The same rule appears
        // in resetToDefaults().
        this.targetFps = prefs.getInt("targetFPS", Budget.platform != null ? 60 : 0);
        this.era1939Enabled = prefs.getBoolean(PREF_ERA_1939, false);
        this.combatMode = prefs.getInt("combatMode", 0);
        if (this.combatMode < 0 || this.combatMode > 1) {
            this.combatMode = 0;
        }
        this.uiTheme = prefs.getInt("uiTheme", 0);
        if (this.uiTheme < 0 || this.uiTheme > 1) {
            this.uiTheme = 0;
        }
        int i4 = prefs.getInt("menuBackgroundMode", 0);
        this.menuBackgroundMode = i4;
        // Mode 1 is rejected along with values outside 0..2, so only 0 or 2 survive.
        // setMenuBackgroundMode() applies the same rule.
        if (i4 < 0 || i4 > 2 || i4 == 1) {
            this.menuBackgroundMode = 0;
        }
        this.menuBackgroundDisabledBuiltins = prefs.getString("menuBackgroundDisabledBuiltins", "");
        this.menuBackgroundDisabledFiles = prefs.getString("menuBackgroundDisabledFiles", "");
        // One-time migration: disable the built-in era backgrounds
        if (!prefs.getBoolean(PREF_MENU_BACKGROUND_MIGRATED, false)) {
            LinkedHashSet<String> disabledBuiltins = getDisabledBuiltins();
            String[] backgroundNames = BackgroundManager.backgroundNames;
            // The loop reads exactly 12 entries, so backgroundNames must have at least that many.
            for (int i3 = 0; i3 < 12; i3++) {
                disabledBuiltins.add(backgroundNames[i3]);
            }
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = disabledBuiltins.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            this.menuBackgroundDisabledBuiltins = sb.toString();
            androidStore.putBoolean(PREF_MENU_BACKGROUND_MIGRATED, true);
        }
        this.menuBackgroundOrder = prefs.getInt("menuBackgroundOrder", 0);
        if (this.menuBackgroundOrder < 0 || this.menuBackgroundOrder > 1) {
            this.menuBackgroundOrder = 0;
        }
        this.lastSeenPatchNotes = prefs.getString(PREF_LAST_SEEN_PATCH_NOTES, "");
        this.coloredGradientMode = prefs.getBoolean(PREF_COLORED_GRADIENT_MODE, false);
        this.gradientColorHex = prefs.getString(PREF_GRADIENT_COLOR_HEX, "#000000");
        this.borderColorHex = prefs.getString(PREF_BORDER_COLOR_HEX, "#0D0D0D");
        this.gradientAlpha = prefs.getFloat(PREF_GRADIENT_ALPHA, 0.15f);
        this.rasterMapFill = prefs.getBoolean(PREF_RASTER_MAP_FILL, false);
        this.borderNoise = prefs.getFloat(PREF_BORDER_NOISE, 0.0f);
        this.coloredGlowMode = prefs.getBoolean(PREF_COLORED_GLOW_MODE, true);
        this.glowColorHex = prefs.getString("glowColorHex", "#FFFFFF");
        this.glowModifier = prefs.getFloat("glowModifier", 3.0f);
        this.bordersDisabled = prefs.getBoolean("bordersDisabled", false);
        this.armyPlanGuideHidden = prefs.getBoolean(PREF_ARMY_PLAN_GUIDE_HIDDEN, false);
        this.cheatWarningSeen = prefs.getBoolean(PREF_CHEAT_WARNING_SEEN, false);
        loadHudValues(settingsStore);
        int i5 = 0;
        // A missing "graphicsQuality" key marks a first run. In that case the heap limit replaces
        // the default of 1 read earlier: 512 MB or more gives 2, under 256 MB gives 0, anything
        // else gives 1. For example, a 384 MB heap gives quality 1 with clouds on.
        if (!prefs.contains("graphicsQuality")) {
            // Pick an initial quality from the available heap size
            try {
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                i5 = maxMemory >= 512 ? 2 : maxMemory < 256 ? 0 : 1;
            } catch (Exception e2) {
                i5 = 1;
            }
            this.graphicsQuality = i5;
            // Clouds are on for quality 1 or higher, so only the lowest heap tier starts without
            // clouds.
            this.cloudsEnabled = i5 >= 2 || i5 >= 1;
        } else {
            // On later runs the stored clouds flag wins. If that key is absent, clouds default to
            // on when the stored quality is at least 1.
            this.cloudsEnabled = prefs.getBoolean(PREF_CLOUDS_ENABLED, this.graphicsQuality >= 1);
        }
        // The default map detail is high when the heap limit is at least 384 MB. The result and
        // the chosen level are logged through the platform object. It stays true if there is no
        // platform or the check throws, and a stored mapDetailHigh value always overrides it.
        boolean z = true;
        try {
            if (Budget.platform != null) {
                long maxMemory2 = Runtime.getRuntime().maxMemory() / 1048576;
                Budget.platform.log("SettingsManager", "Map detail auto-detect: heap " + maxMemory2 + " MB -> " + (maxMemory2 >= 384 ? "HIGH" : "LITE"));
                z = maxMemory2 >= 384;
            }
        } catch (Throwable th) {
            z = true;
        }
        this.mapDetailHigh = prefs.getBoolean(PREF_MAP_DETAIL_HIGH, z);
        this.paintedMapStyle = prefs.getBoolean(PREF_PAINTED_MAP_STYLE, true);
        this.cityDetail = Math.max(0, Math.min(3, prefs.getInt(PREF_CITY_DETAIL, 3)));
        int i6 = this.graphicsQuality;
        // The default follows quality: 0 or -1 gives 0, other qualities give 2. Whether stored or
        // defaulted, the final value is clamped to 0..2.
        this.mapShaderQuality = Math.max(0, Math.min(2, prefs.getInt(PREF_MAP_SHADER_QUALITY, i6 == 3 ? 3 : i6 == 0 || i6 == -1 ? 0 : 2)));
        this.graphicsCustomBase = Math.max(-1, Math.min(2, prefs.getInt(PREF_GRAPHICS_CUSTOM_BASE, 2)));
        this.fillDensityPolitical = Math.max(0.2f, Math.min(1.25f, prefs.getFloat(PREF_FILL_DENSITY_POLITICAL, 1.0f)));
        this.fillDensityModes = Math.max(0.2f, Math.min(1.25f, prefs.getFloat(PREF_FILL_DENSITY_MODES, 1.0f)));
        this.frameGrade = Math.max(0.0f, Math.min(1.5f, prefs.getFloat(PREF_FRAME_GRADE, 0.0f)));
        this.mapMsaa = prefs.getBoolean(PREF_MAP_MSAA, false);
        this.anisotropicFiltering = prefs.getBoolean(PREF_ANISO, false);
        // Any nonzero stored value becomes 1, so gles3Mode is always 0 or 1.
        this.gles3Mode = prefs.getInt(PREF_GLES3_MODE, 1) != 0 ? 1 : 0;
        if (this.windowMode < 0 || this.windowMode > 2) {
            this.windowMode = 1;
        }
        int i7 = this.graphicsQuality;
        // The value 99 is kept as is. Anything else outside -1..2 becomes 1.
        if (i7 != 99 && (i7 < -1 || i7 > 2)) {
            this.graphicsQuality = 1;
        }
        // Both lists must be rebuilt before the index checks below, because those checks use
        // monitorCount and resolutionOptions.size(). refreshResolutions() reads monitorIndex
        // before it is validated, but falls back to the first monitor on its own.
        refreshMonitors();
        refreshResolutions();
        if (this.monitorIndex < 0 || this.monitorIndex >= this.monitorCount) {
            this.monitorIndex = 0;
        }
        if (this.resolutionIndex < 0 || this.resolutionIndex >= this.resolutionOptions.size()) {
            this.resolutionIndex = 0;
        }
    }

    /**
     * Screens whose shorter side is at least 1080 get 0.85, smaller screens get 0.9. Without a
     * platform object the density is 1.0.
     */
    public static float defaultUiDensity() {
        if (Budget.platform != null) {
            return Math.min(Budget.graphics.getWidth(), Budget.graphics.getHeight()) >= 1080 ? 0.85f : 0.9f;
        }
        return 1.0f;
    }

    /**
     * The first call runs the constructor, which reads the store and queries monitors. Later calls
     * return the same object without locking.
     */
    public static GameSettings getInstance() {
        if (instance == null) {
            synchronized (GameSettings.class) {
                if (instance == null) {
                    instance = new GameSettings();
                }
            }
        }
        return instance;
    }

    public static GameSettings get() {
        return getInstance();
    }

    /**
     * Strips one leading '#' and parses the rest with libGDX Color.valueOf into the given target.
     * Any exception, including from a null string or a malformed hex value, copies the fallback
     * colour into the target instead.
     */
    public static void parseColorInto(String str, com.badlogic.gdx.graphics.Color color, com.badlogic.gdx.graphics.Color color2) {
        try {
            color.set(com.badlogic.gdx.graphics.Color.valueOf(str.charAt(0) == '#' ? str.substring(1) : str));
        } catch (Exception e) {
            color.set(color2);
        }
    }

    /**
     * Moves by exactly one minute whatever the size of the argument, and a zero argument counts as
     * a step down. The result stays within 0..60 and also sets autoSave. For example, 1 stepped
     * down becomes 0 and turns autosave off.
     */
    public void adjustAutosaveInterval(int i) {
        int i2 = this.autosaveIntervalMinutes + (i > 0 ? 1 : -1);
        if (i2 < 0) {
            i2 = 0;
        }
        if (i2 > 60) {
            i2 = 60;
        }
        this.autosaveIntervalMinutes = i2;
        this.autoSave = i2 > 0;
    }

    public void adjustFontScale(int i) {
        // The new scale is rounded to a whole number of tenths first. For example, 1.0 plus one
        // step gives Math.round(11.0) = 11. That count goes to LayoutMath.clampQuotient with 10
        // and the same 0.5..2.5 limits the constructor enforces.
        this.fontScale = LayoutMath.clampQuotient(Math.round((this.fontScale + (0.1f * i)) * 10.0f), 10.0f, 2.5f, 0.5f);
    }

    public void adjustUiDensity(int i) {
        // Uses steps of 0.05, rounded to twentieths. For example, 0.85 plus one step gives
        // Math.round(18.0) = 18, passed with 20 and the 0.75..1.15 limits the constructor
        // enforces.
        this.uiDensity = LayoutMath.clampQuotient(Math.round((this.uiDensity + (0.05f * i)) * 20.0f), 20.0f, 1.15f, 0.75f);
    }

    public void adjustUiScale(int i) {
        // Uses the same tenths rounding and 0.5..2.5 limits as adjustFontScale(), applied to
        // uiScale.
        this.uiScale = LayoutMath.clampQuotient(Math.round((this.uiScale + (0.1f * i)) * 10.0f), 10.0f, 2.5f, 0.5f);
    }

    public void cycleMapShaderQuality(int i) {
        // Any negative argument steps down and any other value steps up, wrapping within 0..2. For
        // example, 2 stepped up becomes 0 and 0 stepped down becomes 2.
        int i2 = this.mapShaderQuality + (i < 0 ? -1 : 1);
        if (i2 < 0) {
            i2 = 2;
        }
        if (i2 > 2) {
            i2 = 0;
        }
        this.mapShaderQuality = i2;
    }

    public void cycleTargetFps(int i) {
        // Cycles through the values 30, 60, 120 and 0. A current value not in the table is treated
        // as index 1 (60).
        int[] iArr = {30, 60, 120, 0};
        int i2 = 1;
        for (int i3 = 0; i3 < 4; i3++) {
            if (iArr[i3] == this.targetFps) {
                i2 = i3;
            }
        }
        // Wrapping only catches one step past either end. For example, from 0 (index 3) with +1
        // the index becomes 4, which maps to 30. From 30 (index 0) with -1 it becomes -1, which
        // maps to 0.
        int i4 = i2 + i;
        if (i4 < 0) {
            i4 = 3;
        }
        this.targetFps = iArr[i4 < 4 ? i4 : 0];
    }

    public void setDisabledFiles(LinkedHashSet<String> files) {
        encodeDisabledFiles(files);
    }

    /**
     * URL-encodes each name as UTF-8 before joining with commas, so a comma inside a file name is
     * encoded and cannot split the list. A name whose encoding throws is skipped. The set's
     * iteration order is kept.
     */
    public void encodeDisabledFiles(LinkedHashSet<String> linkedHashSet) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = linkedHashSet.iterator();
        while (it.hasNext()) {
            try {
                String encode = URLEncoder.encode(it.next(), "UTF-8");
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(encode);
            } catch (Exception e) {
            }
        }
        this.menuBackgroundDisabledFiles = sb.toString();
    }

    /**
     * Must be called before an editing session so that hasChanges() and restoreSnapshot() have a
     * baseline. It does not copy menuBackgroundOrder, languageSet, playerName, era1939Enabled or
     * the HUD values.
     */
    /** Keeps the current values as the baseline (leaving the settings screen by its back key). */
    public void commit() {
        takeSnapshot();
    }

    public void takeSnapshot() {
        this.snapshotMusicVolume = this.musicVolume;
        this.snapshotSoundVolume = this.soundVolume;
        this.snapshotShowFps = this.showFps;
        this.snapshotNotifications = this.notifications;
        this.snapshotAutoSave = this.autoSave;
        this.snapshotAutosaveInterval = this.autosaveIntervalMinutes;
        this.snapshotWindowMode = this.windowMode;
        this.snapshotResolutionIndex = this.resolutionIndex;
        this.snapshotOrientationMode = this.orientationMode;
        this.snapshotMonitorIndex = this.monitorIndex;
        this.snapshotLanguage = this.language;
        this.snapshotGraphicsQuality = this.graphicsQuality;
        this.snapshotUiScale = this.uiScale;
        this.snapshotUiDensity = this.uiDensity;
        this.snapshotFontScale = this.fontScale;
        this.snapshotHapticEnabled = this.hapticEnabled;
        this.snapshotHoldToClick = this.holdToClick;
        this.snapshotVsync = this.vsync;
        this.snapshotTutorialEnabled = this.tutorialEnabled;
        this.snapshotTutorialPassed = this.tutorialPassed;
        // The border and SDF modifiers are snapshotted into borderModifier and sdfModifier rather
        // than into snapshot-prefixed fields.
        this.borderModifier = this.borderModifierDefault;
        this.sdfModifier = this.sdfModifierDefault;
        this.snapshotCutoutMode = this.cutoutMode;
        this.snapshotPlayerAge = this.playerAge;
        this.snapshotAgeSet = this.ageSet;
        this.snapshotTargetFps = this.targetFps;
        this.snapshotCombatMode = this.combatMode;
        this.snapshotUiTheme = this.uiTheme;
        this.snapshotMenuBackgroundMode = this.menuBackgroundMode;
        this.snapshotColoredGradientMode = this.coloredGradientMode;
        this.snapshotGradientColorHex = this.gradientColorHex;
        this.snapshotBorderColorHex = this.borderColorHex;
        this.snapshotGradientAlpha = this.gradientAlpha;
        this.snapshotRasterMapFill = this.rasterMapFill;
        this.snapshotBorderNoise = this.borderNoise;
        this.snapshotColoredGlowMode = this.coloredGlowMode;
        this.snapshotGlowColorHex = this.glowColorHex;
        this.snapshotGlowModifier = this.glowModifier;
        this.snapshotBordersDisabled = this.bordersDisabled;
        this.snapshotCloudsEnabled = this.cloudsEnabled;
        this.snapshotMapDetailHigh = this.mapDetailHigh;
        this.snapshotPaintedMapStyle = this.paintedMapStyle;
        this.snapshotCityDetail = this.cityDetail;
        this.snapshotMapShaderQuality = this.mapShaderQuality;
        this.snapshotGraphicsCustomBase = this.graphicsCustomBase;
        this.snapshotFillDensityPolitical = this.fillDensityPolitical;
        this.snapshotFillDensityModes = this.fillDensityModes;
        this.snapshotFrameGrade = this.frameGrade;
        this.snapshotMapMsaa = this.mapMsaa;
        this.snapshotAnisotropicFiltering = this.anisotropicFiltering;
        this.snapshotGles3Mode = this.gles3Mode;
    }

    /**
     * Clamps the level to -1..2 and stores it in both graphicsQuality and graphicsCustomBase. It
     * then overwrites five dependent fields from a fixed table. For example, level 1 enables
     * borders and clouds, sets gradient alpha to 0.3, city detail to 3 and shader quality to 2.
     * Fields outside the table, such as MSAA, are left alone.
     */
    public void applyGraphicsQuality(int i) {
        int max = Math.max(-1, Math.min(2, i));
        this.graphicsQuality = max;
        this.graphicsCustomBase = max;
        // The lowest level also disables borders and sets the gradient alpha to 0, unlike every
        // other level.
        if (max == -1) {
            this.bordersDisabled = true;
            this.cloudsEnabled = false;
            this.gradientAlpha = 0.0f;
            this.cityDetail = 1;
            this.mapShaderQuality = 0;
            return;
        }
        if (max == 0) {
            this.bordersDisabled = false;
            this.cloudsEnabled = false;
            this.gradientAlpha = 0.15f;
            this.cityDetail = 2;
            this.mapShaderQuality = 0;
            return;
        }
        if (max == 1) {
            this.bordersDisabled = false;
            this.cloudsEnabled = true;
            this.gradientAlpha = 0.3f;
            this.cityDetail = 3;
            this.mapShaderQuality = 2;
            return;
        }
        if (max != 2) {
            if (max != 3) {
                return;
            }
            this.bordersDisabled = false;
            this.cloudsEnabled = true;
            this.gradientAlpha = 0.5f;
            this.cityDetail = 3;
            this.mapShaderQuality = 3;
            return;
        }
        this.bordersDisabled = false;
        this.cloudsEnabled = true;
        this.gradientAlpha = 0.5f;
        this.cityDetail = 3;
        this.mapShaderQuality = 2;
    }

    /**
     * A null hex string falls back to "#0D0D0D". The string is reparsed only when it differs from
     * the cached one, and the same Color object is returned on every call, so callers share it.
     */
    public com.badlogic.gdx.graphics.Color getBorderColor() {
        String str = this.borderColorHex;
        if (str == null) {
            str = "#0D0D0D";
        }
        if (!str.equals(this.cachedBorderColorHex)) {
            parseColorInto(str, this.borderColor, com.badlogic.gdx.graphics.Color.BLACK);
            this.cachedBorderColorHex = str;
        }
        return this.borderColor;
    }

    /**
     * Splits the stored list on commas without decoding, skips empty segments, and collapses
     * duplicates while keeping their first-seen order. A null or empty field gives an empty set.
     */
    public LinkedHashSet<String> getDisabledBuiltins() {
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        String str = this.menuBackgroundDisabledBuiltins;
        if (str != null && !str.isEmpty()) {
            for (String str2 : this.menuBackgroundDisabledBuiltins.split(",")) {
                if (!str2.isEmpty()) {
                    linkedHashSet.add(str2);
                }
            }
        }
        return linkedHashSet;
    }

    /**
     * Reverses encodeDisabledFiles(). Each non-empty segment is URL-decoded as UTF-8, and a
     * segment that fails to decode is skipped.
     */
    public LinkedHashSet<String> getDisabledFiles() {
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        String str = this.menuBackgroundDisabledFiles;
        if (str != null && !str.isEmpty()) {
            for (String str2 : this.menuBackgroundDisabledFiles.split(",")) {
                if (!str2.isEmpty()) {
                    try {
                        linkedHashSet.add(URLDecoder.decode(str2, "UTF-8"));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return linkedHashSet;
    }

    /** The built-in menu backgrounds the user turned off (getDisabledBuiltins). */
    public LinkedHashSet<String> hiddenBackgrounds() {
        return getDisabledBuiltins();
    }

    /** The user's background files turned off (getDisabledFiles). */
    public LinkedHashSet<String> reservedBackgroundFiles() {
        return getDisabledFiles();
    }

    public float getGradientAlpha() {
        return this.gradientAlpha;
    }

    /**
     * Works like getBorderColor(), with "#000000" as the null fallback and black for unparseable
     * strings.
     */
    public com.badlogic.gdx.graphics.Color getGradientColor() {
        String str = this.gradientColorHex;
        if (str == null) {
            str = "#000000";
        }
        if (!str.equals(this.cachedGradientColorHex)) {
            parseColorInto(str, this.gradientColor, com.badlogic.gdx.graphics.Color.BLACK);
            this.cachedGradientColorHex = str;
        }
        return this.gradientColor;
    }

    /**
     * Loads HUD values lazily if they have not been loaded yet. If the store lookup throws, the
     * values are still marked loaded so later calls do not retry, and the lookup returns null.
     */
    public String getHudValue(String str) {
        if (!this.hudValuesLoaded) {
            try {
                loadHudValues(Budget.platform.getPreferences("CGS_Settings"));
            } catch (Exception e) {
                this.hudValuesLoaded = true;
            }
        }
        return this.hudValues.get(str);
    }

    /**
     * An unknown or null language code gives index 0, the first entry in languageCodes.
     */
    public int getLanguageIndex() {
        for (int i = 0; i < 13; i++) {
            if (GameSettings.languageCodes[i].equals(this.language)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares each live field with its snapshot, using == for floats and null-safe equals for
     * strings. It returns true as soon as any pair differs. The modifier defaults are compared
     * against borderModifier and sdfModifier, which hold their snapshot values.
     */
    public boolean hasChanges() {
        return (this.musicVolume == this.snapshotMusicVolume && this.soundVolume == this.snapshotSoundVolume && this.showFps == this.snapshotShowFps && this.notifications == this.snapshotNotifications && this.autosaveIntervalMinutes == this.snapshotAutosaveInterval && this.windowMode == this.snapshotWindowMode && this.resolutionIndex == this.snapshotResolutionIndex && this.orientationMode == this.snapshotOrientationMode && this.monitorIndex == this.snapshotMonitorIndex && (this.language == null ? this.snapshotLanguage == null : this.language.equals(this.snapshotLanguage)) && this.graphicsQuality == this.snapshotGraphicsQuality && this.uiScale == this.snapshotUiScale && this.uiDensity == this.snapshotUiDensity && this.fontScale == this.snapshotFontScale && this.hapticEnabled == this.snapshotHapticEnabled && this.holdToClick == this.snapshotHoldToClick && this.vsync == this.snapshotVsync && this.tutorialEnabled == this.snapshotTutorialEnabled && this.borderModifierDefault == this.borderModifier && this.sdfModifierDefault == this.sdfModifier && this.cutoutMode == this.snapshotCutoutMode && this.targetFps == this.snapshotTargetFps && this.combatMode == this.snapshotCombatMode && this.uiTheme == this.snapshotUiTheme && this.menuBackgroundMode == this.snapshotMenuBackgroundMode && this.coloredGradientMode == this.snapshotColoredGradientMode && (this.gradientColorHex == null ? this.snapshotGradientColorHex == null : this.gradientColorHex.equals(this.snapshotGradientColorHex)) && (this.borderColorHex == null ? this.snapshotBorderColorHex == null : this.borderColorHex.equals(this.snapshotBorderColorHex)) && this.gradientAlpha == this.snapshotGradientAlpha && this.rasterMapFill == this.snapshotRasterMapFill && this.borderNoise == this.snapshotBorderNoise && this.coloredGlowMode == this.snapshotColoredGlowMode && (this.glowColorHex == null ? this.snapshotGlowColorHex == null : this.glowColorHex.equals(this.snapshotGlowColorHex)) && this.glowModifier == this.snapshotGlowModifier && this.bordersDisabled == this.snapshotBordersDisabled && this.cloudsEnabled == this.snapshotCloudsEnabled && this.mapDetailHigh == this.snapshotMapDetailHigh && this.paintedMapStyle == this.snapshotPaintedMapStyle && this.cityDetail == this.snapshotCityDetail && this.mapShaderQuality == this.snapshotMapShaderQuality && this.fillDensityPolitical == this.snapshotFillDensityPolitical && this.fillDensityModes == this.snapshotFillDensityModes && this.frameGrade == this.snapshotFrameGrade && this.mapMsaa == this.snapshotMapMsaa && this.anisotropicFiltering == this.snapshotAnisotropicFiltering && this.gles3Mode == this.snapshotGles3Mode) ? false : true;
    }

    public boolean isColoredGlowMode() {
        return this.coloredGlowMode;
    }

    public boolean isColoredGradientMode() {
        return this.coloredGradientMode;
    }

    /**
     * Clears the map and marks it loaded before reading, so a failure part-way leaves a partial
     * map that is still treated as loaded. For example, a stored key "hud_scale" becomes "scale".
     * Non-string values are turned into text with String.valueOf, and null becomes "".
     */
    public void loadHudValues(Preferences settingsStore) {
        this.hudValues.clear();
        this.hudValuesLoaded = true;
        try {
            // The cast assumes the store is an o_2, the same assumption the constructor makes.
            for (Map.Entry<String, ?> entry : ((o_2) settingsStore).a.getAll().entrySet()) {
                String key = entry.getKey();
                if (key != null && key.startsWith("hud_")) {
                    Object value = entry.getValue();
                    this.hudValues.put(key.substring(4), value == null ? "" : String.valueOf(value));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flag is set before any work, so later calls return at once even if this call found no
     * platform or threw.
     */
    public void clearGles3Trial() {
        if (this.gles3TrialCleared) {
            return;
        }
        this.gles3TrialCleared = true;
        try {
            b_2 androidApp = Budget.platform;
            if (androidApp == null) {
                return;
            }
            Preferences settingsStore = androidApp.getPreferences("CGS_Settings");
            // The store is changed only when the "gles3Trial" boolean is currently true.
            if (((o_2) settingsStore).a.getBoolean("gles3Trial", false)) {
                o_2 androidStore = (o_2) settingsStore;
                androidStore.putBoolean("gles3Trial", false);
                androidStore.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds one-based labels such as "1: name". Monitors without a name use the translated
     * "monitor_name" text followed by their number.
     */
    public void refreshMonitors() {
        this.monitorLabels.clear();
        try {
            Graphics.Monitor[] monitors = Budget.graphics.getMonitors();
            this.monitorCount = monitors.length;
            int i = 0;
            while (i < monitors.length) {
                String str = monitors[i].name;
                if (str == null || str.isEmpty()) {
                    str = LanguageManager.translate("monitor_name") + " " + (i + 1);
                }
                // The counter is incremented before the label is built, which makes the label
                // numbers one-based while the list stays zero-based.
                i++;
                this.monitorLabels.add(i + ": " + str);
            }
        } catch (Exception e) {
            // If the query throws or returns no monitors, one default label is used and
            // monitorCount is 1, so the list is never empty.
            this.monitorCount = 1;
            this.monitorLabels.add(LanguageManager.translate("monitor_default"));
        }
        if (this.monitorLabels.isEmpty()) {
            this.monitorCount = 1;
            this.monitorLabels.add(LanguageManager.translate("monitor_default"));
        }
    }

    public void refreshResolutions() {
        Graphics.Monitor monitorInfo;
        int i;
        this.resolutionOptions.clear();
        this.resolutionLabels.clear();
        // 1920×1080 is the fallback native size when monitors or their display mode cannot be
        // read.
        int i2 = 1080;
        int i3 = 1920;
        try {
            Graphics.Monitor[] monitors = Budget.graphics.getMonitors();
            int i4 = this.monitorIndex;
            // An out-of-range monitorIndex falls back to the first monitor. With no monitors at
            // all the fallback size is used.
            if (i4 >= 0 && i4 < monitors.length) {
                monitorInfo = monitors[i4];
            } else if (monitors.length > 0) {
                monitorInfo = monitors[0];
            } else {
                monitorInfo = null;
            }
            if (monitorInfo != null) {
                Graphics.DisplayMode displayMode = Budget.graphics.getDisplayMode(monitorInfo);
                if (displayMode != null) {
                    i3 = displayMode.width;
                    i2 = displayMode.height;
                }
            }
        } catch (Exception e) {
        }
        int i5 = i3;
        // The native size always becomes option 0 and is recorded in the key set, so an identical
        // preset is not listed twice.
        this.resolutionOptions.add(new int[]{i5, i2});
        this.resolutionLabels.add(LanguageManager.translate("resolution_auto") + " (" + i5 + "×" + i2 + ")");
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        linkedHashSet.add(i5 + "x" + i2);
        // In portrait the presets are swapped so the shorter side comes first
        boolean z = i5 < i2;
        // Only presets no larger than the native size on both axes are added. For example, on a
        // 1920×1080 landscape screen, 1920×1080 is a duplicate, 1920×1200 is too tall and
        // 1680×1050 is added. On a 1080×2340 portrait screen, 1920×1080 becomes 1080×1920 and
        // fits.
        for (int[] iArr : resolutionPresets) {
            if (z) {
                i = Math.min(iArr[0], iArr[1]);
            } else {
                i = iArr[0];
            }
            int max = z ? Math.max(iArr[0], iArr[1]) : iArr[1];
            // The de-duplication keys use 'x', while the visible labels use '×'.
            String str = i + "x" + max;
            if (i <= i5 && max <= i2 && !linkedHashSet.contains(str)) {
                linkedHashSet.add(str);
                this.resolutionOptions.add(new int[]{i, max});
                this.resolutionLabels.add(i + "×" + max);
            }
        }
        // Keeps resolutionIndex within the rebuilt list when the list has shrunk. A negative index
        // is left for the constructor to reset.
        if (this.resolutionIndex >= this.resolutionOptions.size()) {
            this.resolutionIndex = 0;
        }
    }

    /**
     * Resets display, input and map-style values in memory only. Window mode, resolution, monitor,
     * language and player data are left alone, and nothing is stored until save() runs.
     */
    public void resetToDefaults() {
        this.musicVolume = 0.7f;
        this.soundVolume = 0.8f;
        this.showFps = false;
        this.notifications = true;
        this.autoSave = true;
        this.autosaveIntervalMinutes = 7;
        this.hapticEnabled = true;
        this.holdToClick = true;
        this.vsync = true;
        this.tutorialEnabled = true;
        this.cutoutMode = false;
        this.targetFps = Budget.platform != null ? 60 : 0;
        this.combatMode = 0;
        this.uiScale = 1.0f;
        this.uiDensity = defaultUiDensity();
        this.fontScale = 1.0f;
        this.uiTheme = 0;
        // The theme is pushed to UiDraw at once, and setMenuBackgroundMode() invalidates the
        // background manager, so these two changes take effect before any save.
        UiDraw.setTheme(0);
        setMenuBackgroundMode(0);
        this.coloredGradientMode = false;
        this.gradientColorHex = "#000000";
        this.borderColorHex = "#0D0D0D";
        this.gradientAlpha = 0.15f;
        this.rasterMapFill = false;
        this.borderNoise = 0.0f;
        this.coloredGlowMode = true;
        this.glowColorHex = "#FFFFFF";
        this.glowModifier = 3.0f;
        this.borderModifierDefault = 1.1f;
        this.sdfModifierDefault = 2.3f;
        this.bordersDisabled = false;
        this.cityDetail = 3;
        this.mapShaderQuality = 2;
        this.fillDensityPolitical = 1.0f;
        this.fillDensityModes = 1.0f;
        this.frameGrade = 0.0f;
        this.mapMsaa = false;
        this.anisotropicFiltering = false;
        // applyGraphicsQuality(1) overrides borders, clouds, city detail and shader quality, and
        // sets graphicsCustomBase to 1. It also sets the gradient alpha to 0.3, which is why the
        // alpha is set to 0.15 again right after.
        applyGraphicsQuality(1);
        this.gradientAlpha = 0.15f;
    }

    /**
     * Every field read by the constructor is handed to the store under the same key, and the
     * store's b() is called after the last one.
     */
    public void save() {
        Preferences settingsStore = Budget.platform.getPreferences("CGS_Settings");
        o_2 androidStore = (o_2) settingsStore;
        androidStore.putFloat("musicVolume", this.musicVolume);
        androidStore.putFloat("soundVolume", this.soundVolume);
        androidStore.putBoolean("showFPS", this.showFps);
        androidStore.putBoolean("notifications", this.notifications);
        // The stored autoSave flag comes from the interval, not from the autoSave field, so an
        // interval of 0 always reads back as autosave off.
        androidStore.putBoolean("autoSave", this.autosaveIntervalMinutes > 0);
        androidStore.putInteger("autosaveIntervalMinutes", this.autosaveIntervalMinutes);
        androidStore.putInteger("windowMode", this.windowMode);
        androidStore.putInteger("resolutionIndex", this.resolutionIndex);
        androidStore.putInteger("orientationMode", this.orientationMode);
        androidStore.putInteger("monitorIndex", this.monitorIndex);
        androidStore.putString("language", this.language);
        androidStore.putBoolean("languageSet", this.languageSet);
        androidStore.putInteger("graphicsQuality", this.graphicsQuality);
        androidStore.putFloat("uiScale", this.uiScale);
        androidStore.putFloat("uiDensity", this.uiDensity);
        androidStore.putFloat("fontScale", this.fontScale);
        androidStore.putBoolean("hapticEnabled", this.hapticEnabled);
        androidStore.putBoolean("holdToClick", this.holdToClick);
        androidStore.putBoolean("vsync", this.vsync);
        androidStore.putBoolean("tutorialEnabled", this.tutorialEnabled);
        androidStore.putBoolean("tutorialPassed", this.tutorialPassed);
        androidStore.putFloat(PREF_BORDER_MODIFIER, this.borderModifierDefault);
        androidStore.putFloat(PREF_SDF_MODIFIER, this.sdfModifierDefault);
        String str = this.playerName;
        if (str == null) {
            str = "Player";
        }
        androidStore.putString("playerName", str);
        androidStore.putInteger("playerAge", this.playerAge);
        androidStore.putBoolean("ageSet", this.ageSet);
        androidStore.putBoolean("cutoutMode", this.cutoutMode);
        androidStore.putInteger("targetFPS", this.targetFps);
        androidStore.putBoolean(PREF_ERA_1939, this.era1939Enabled);
        androidStore.putInteger("combatMode", this.combatMode);
        androidStore.putInteger("uiTheme", this.uiTheme);
        androidStore.putInteger(PREF_MENU_BACKGROUND_MODE, this.menuBackgroundMode);
        androidStore.putInteger(PREF_MENU_BACKGROUND_ORDER, this.menuBackgroundOrder);
        androidStore.putString("menuBackgroundDisabledBuiltins", this.menuBackgroundDisabledBuiltins);
        androidStore.putString("menuBackgroundDisabledFiles", this.menuBackgroundDisabledFiles);
        androidStore.putString(PREF_LAST_SEEN_PATCH_NOTES, this.lastSeenPatchNotes);
        androidStore.putBoolean(PREF_COLORED_GRADIENT_MODE, this.coloredGradientMode);
        androidStore.putString(PREF_GRADIENT_COLOR_HEX, this.gradientColorHex);
        androidStore.putString(PREF_BORDER_COLOR_HEX, this.borderColorHex);
        androidStore.putFloat(PREF_GRADIENT_ALPHA, this.gradientAlpha);
        androidStore.putBoolean(PREF_RASTER_MAP_FILL, this.rasterMapFill);
        androidStore.putFloat(PREF_BORDER_NOISE, this.borderNoise);
        androidStore.putBoolean(PREF_COLORED_GLOW_MODE, this.coloredGlowMode);
        androidStore.putString("glowColorHex", this.glowColorHex);
        androidStore.putFloat("glowModifier", this.glowModifier);
        androidStore.putBoolean("bordersDisabled", this.bordersDisabled);
        androidStore.putBoolean(PREF_CLOUDS_ENABLED, this.cloudsEnabled);
        androidStore.putBoolean(PREF_MAP_DETAIL_HIGH, this.mapDetailHigh);
        androidStore.putBoolean(PREF_PAINTED_MAP_STYLE, this.paintedMapStyle);
        androidStore.putInteger(PREF_CITY_DETAIL, this.cityDetail);
        androidStore.putInteger(PREF_MAP_SHADER_QUALITY, this.mapShaderQuality);
        androidStore.putInteger(PREF_GRAPHICS_CUSTOM_BASE, this.graphicsCustomBase);
        androidStore.putFloat(PREF_FILL_DENSITY_POLITICAL, this.fillDensityPolitical);
        androidStore.putFloat(PREF_FILL_DENSITY_MODES, this.fillDensityModes);
        androidStore.putFloat(PREF_FRAME_GRADE, this.frameGrade);
        androidStore.putBoolean(PREF_MAP_MSAA, this.mapMsaa);
        androidStore.putBoolean(PREF_ANISO, this.anisotropicFiltering);
        androidStore.putInteger(PREF_GLES3_MODE, this.gles3Mode);
        androidStore.putBoolean(PREF_ARMY_PLAN_GUIDE_HIDDEN, this.armyPlanGuideHidden);
        androidStore.putBoolean(PREF_CHEAT_WARNING_SEEN, this.cheatWarningSeen);
        // HUD entries go back under their "hud_" prefix so loadHudValues() finds them again.
        // Entries with null values are skipped.
        for (Map.Entry<String, String> entry : this.hudValues.entrySet()) {
            if (entry.getValue() != null) {
                androidStore.putString("hud_" + entry.getKey(), entry.getValue());
            }
        }
        androidStore.flush();
    }

    /**
     * Indices outside 0..12 leave the language unchanged.
     */
    public void setLanguageIndex(int i) {
        if (i >= 0 && i < 13) {
            this.language = GameSettings.languageCodes[i];
        }
    }

    /**
     * Values outside 0..2, and the value 1, become 0, matching the constructor's rule. The
     * background manager is invalidated every time, even if the mode is unchanged.
     */
    public void setMenuBackgroundMode(int i) {
        if (i < 0 || i > 2 || i == 1) {
            i = 0;
        }
        this.menuBackgroundMode = i;
        BackgroundManager.getInstance().reload();
    }

    /**
     * Trims the name and uses "Player" for null or blank input. It then calls save(), which
     * persists every current field, including any unsaved edits.
     */
    public void setPlayerName(String str) {
        this.playerName = (str == null || str.trim().isEmpty()) ? "Player" : str.trim();
        save();
    }

    /**
     * Reverts every field that takeSnapshot() copied. It is meaningful only after takeSnapshot()
     * has run, since otherwise the snapshot fields hold their zero or null values.
     */
    public void restoreSnapshot() {
        this.musicVolume = this.snapshotMusicVolume;
        this.soundVolume = this.snapshotSoundVolume;
        this.showFps = this.snapshotShowFps;
        this.notifications = this.snapshotNotifications;
        this.autoSave = this.snapshotAutoSave;
        this.autosaveIntervalMinutes = this.snapshotAutosaveInterval;
        this.windowMode = this.snapshotWindowMode;
        this.resolutionIndex = this.snapshotResolutionIndex;
        this.orientationMode = this.snapshotOrientationMode;
        this.monitorIndex = this.snapshotMonitorIndex;
        this.language = this.snapshotLanguage;
        this.graphicsQuality = this.snapshotGraphicsQuality;
        this.uiScale = this.snapshotUiScale;
        this.uiDensity = this.snapshotUiDensity;
        this.fontScale = this.snapshotFontScale;
        this.hapticEnabled = this.snapshotHapticEnabled;
        this.holdToClick = this.snapshotHoldToClick;
        this.vsync = this.snapshotVsync;
        this.tutorialEnabled = this.snapshotTutorialEnabled;
        this.tutorialPassed = this.snapshotTutorialPassed;
        this.borderModifierDefault = this.borderModifier;
        this.sdfModifierDefault = this.sdfModifier;
        this.cutoutMode = this.snapshotCutoutMode;
        this.playerAge = this.snapshotPlayerAge;
        this.ageSet = this.snapshotAgeSet;
        this.targetFps = this.snapshotTargetFps;
        this.combatMode = this.snapshotCombatMode;
        // Any snapshot theme other than 1 becomes 0. The result is stored and also pushed to
        // UiDraw, so the visible theme matches the restored field.
        int i = this.snapshotUiTheme;
        this.uiTheme = i != 1 ? 0 : 1;
        UiDraw.setTheme(i != 1 ? 0 : 1);
        // Goes through setMenuBackgroundMode() so the restored mode is validated again and the
        // background manager is invalidated.
        setMenuBackgroundMode(this.snapshotMenuBackgroundMode);
        this.coloredGradientMode = this.snapshotColoredGradientMode;
        this.gradientColorHex = this.snapshotGradientColorHex;
        this.borderColorHex = this.snapshotBorderColorHex;
        this.gradientAlpha = this.snapshotGradientAlpha;
        this.rasterMapFill = this.snapshotRasterMapFill;
        this.borderNoise = this.snapshotBorderNoise;
        this.coloredGlowMode = this.snapshotColoredGlowMode;
        this.glowColorHex = this.snapshotGlowColorHex;
        this.glowModifier = this.snapshotGlowModifier;
        this.bordersDisabled = this.snapshotBordersDisabled;
        this.cloudsEnabled = this.snapshotCloudsEnabled;
        this.mapDetailHigh = this.snapshotMapDetailHigh;
        this.paintedMapStyle = this.snapshotPaintedMapStyle;
        this.cityDetail = this.snapshotCityDetail;
        this.mapShaderQuality = this.snapshotMapShaderQuality;
        this.graphicsCustomBase = this.snapshotGraphicsCustomBase;
        this.fillDensityPolitical = this.snapshotFillDensityPolitical;
        this.fillDensityModes = this.snapshotFillDensityModes;
        this.frameGrade = this.snapshotFrameGrade;
        this.mapMsaa = this.snapshotMapMsaa;
        this.anisotropicFiltering = this.snapshotAnisotropicFiltering;
        this.gles3Mode = this.snapshotGles3Mode;
    }
}
