/*
 * Keeps the mapping from upper-case country tags to image ids for flags and picks the flag to draw
 * for a country. loadDefaultFlags reads the PNG files found by listFlagFiles once and snapshots
 * the result in baseFlags. loadScenarioFlags rebuilds flagIndex and overrideFlags from that
 * snapshot and lays scenario files on top. registerFlag, the custom loaders and registerColorFlag
 * add ids afterwards. findFlagId and findScenarioFlagId resolve a tag through player form flags,
 * exact entries, government-form-suffixed entries and finally a generated color flag. Every id
 * created here is kept in a tracking list or map, so resetFlags, loadScenarioFlags and
 * discardCustomFlags can release it through ImageManager.
 */
package app.draw;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.files.FileHandle;


import app.editor.WarManager;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.ScenarioFileResolver;

import com.badlogic.gdx.graphics.Color;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;

/**
 * Loads country flag textures and resolves flag ids by country tag.
 */
public final class CountryFlagManager {

    
    /** Map from country tag (e.g. "USA", "RUS") to image ID */
    public final HashMap flagIndex = new HashMap();
    public final HashMap flagIds = flagIndex;
    /**
     * Guards loadDefaultFlags so the base flags are read only once; resetFlags sets it back to
     * false.
     */
    public boolean loaded = false;
    /** Incremented on each scenario load and whenever flag mappings change */
    public int scenarioVersion = 0;
    
    /** Base flags loaded from images/flags/ - restored on each scenario load */
    public final HashMap baseFlags = new HashMap();
    
    /** Custom flags loaded from bytes or pixmaps - tracked for cleanup */
    public final ArrayList customFlagIds = new ArrayList();

    /** Flags loaded from the scenario flag directory */
    public final ArrayList scenarioFlagIds = new ArrayList();
    
    /**
     * Tag->flag mappings of loaded flags and color flags.
     * Used by discardCustomFlags() to restore the index.
     */
    public final HashMap overrideFlags = new HashMap();
    
    /** Generated plain flag ids keyed by the color used to create them. */
    public final HashMap<Color, Integer> customFlagColors = new HashMap<Color, Integer>();
    
    /** Further generated flag ids, released together with the others. */
    public final HashMap<Color, Integer> generatedFlags = new HashMap<Color, Integer>();

    /** Flag-name suffixes tried for a government form. */
    public static ArrayList regimeTags(final GovernmentForm form) {
        // Builds the candidate suffixes in priority order: first the short letter codes chosen by
        // the form name, then the full form name, then the regime name. For example, a THEOCRACY
        // form yields _Y, _M, _THEOCRACY and then the upper-cased regime name, so a file named
        // FRA_Y.png wins over FRA_M.png. Forms not listed in the switch get only the last two
        // entries.
        final ArrayList tags = new ArrayList();
        final String formName = form.name().toUpperCase();
        final String regimeName = form.regime.name().toUpperCase();
        switch (formName) {
            case "DIRECT_DEMOCRACY":
                tags.add("_D");
                break;
            case "REBELS":
            case "AUTOCRACY":
                tags.add("_F");
                break;
            case "TRIBAL":
                tags.add("_T");
                break;
            case "ABSOLUTE_MONARCHY":
                tags.add("_M");
                break;
            case "THEOCRACY":
                tags.add("_Y");
                tags.add("_M");
                break;
            case "MIXED_REPUBLIC":
                tags.add("_Q");
                tags.add("_D");
                tags.add("_R");
                break;
            case "PARLIAMENTARY_REPUBLIC":
                tags.add("_D");
                tags.add("_R");
                break;
            case "DICTATORSHIP_OF_PROLETARIAT":
                tags.add("_C");
                break;
            case "HORDE":
                tags.add("_H");
                break;
            case "CONSTITUTIONAL_MONARCHY":
                tags.add("_N");
                tags.add("_M");
                break;
            case "PRESIDENTIAL_REPUBLIC":
                tags.add("_I");
                tags.add("_D");
                tags.add("_R");
                break;
            case "OLIGARCHY":
                tags.add("_O");
                tags.add("_M");
                break;
            case "ANARCHISM":
                tags.add("_A");
                break;
            case "BONAPARTISM":
                tags.add("_B");
                tags.add("_M");
                break;
            case "CITY_STATE":
                tags.add("_D");
                tags.add("_R");
                break;
            case "TECHNOCRACY":
                tags.add("_55TECHNOCRACY");
                tags.add("_D");
                break;
            case "ELECTIVE_MONARCHY":
                tags.add("_E");
                tags.add("_M");
                break;
            default:
                break;
        }
        // Always appended, so the list is never empty and files named after the full form or
        // regime can match.
        tags.add("_" + formName);
        tags.add("_" + regimeName);
        return tags;
    }

    /** True when both colors are set and their RGB components nearly match. */
    public static boolean colorsMatch(final Color a, final Color b) {
        if (a == null || b == null) {
            return false;
        }
        // Compares only RGB and ignores alpha; a channel difference of 0.003 counts as equal, but
        // 0.005 does not.
        return Math.abs(a.r - b.r) < 0.004F && Math.abs(a.g - b.g) < 0.004F && Math.abs(a.b - b.b) < 0.004F;
    }

    /**
     * Returns the PNG file names found directly in path, with extension and without directory. It
     * tries four sources in order and stops at the first one that yields any names: the scenario
     * file listing, a FileHandle directory listing, a class-path scan of JARs and folders, and a
     * fixed tag list for the default flag folder. Each source logs and swallows its own failure so
     * the next one can run. The result may be empty but is never null.
     */
    public static ArrayList listFlagFiles(final String path) {
        final ArrayList flags = new ArrayList();
        // Holds lower-cased names already added, so USA.png and usa.png, or two relative paths
        // ending in the same file name, give a single entry.
        final HashSet seenLowercase = new HashSet();

        try {
            final LinkedHashMap<String, FileHandle> filesByRelativePath = ScenarioFileResolver.listFiles(path);
            if (!filesByRelativePath.isEmpty()) {
                for (final String relativePath : filesByRelativePath.keySet()) {
                    // Keys may contain subdirectories and only the part after the last slash is
                    // kept, so a/USA.png and b/USA.png both become USA.png and only the first is
                    // listed.
                    final int slash = relativePath.lastIndexOf('/');
                    final String fileName = slash >= 0 ? relativePath.substring(slash + 1) : relativePath;
                    if (fileName.toLowerCase(Locale.ROOT).endsWith(".png")
                        && seenLowercase.add(fileName.toLowerCase(Locale.ROOT))) {
                        flags.add(fileName);
                    }
                }
            }
        } catch (final Exception e) {
            LayoutMath.logFailure(e,
                new StringBuilder("listScenarioFiles failed for ").append(path).append(": "),
                AppSupport.platformConfig, "CountryFlagManager");
        }

        if (flags.isEmpty()) {
            try {
                final FileHandle directory = ScenarioFileResolver.resolveFile(path);
                if (directory.exists() && directory.isDirectory()) {
                    FileHandle[] entries = directory.list();
                    // Falls back to listFiles when list() gives nothing.
                    if (entries == null || entries.length == 0) {
                        entries = directory.list();
                    }
                    if (entries != null) {
                        for (int i = 0, len = entries.length; i < len; ++i) {
                            final String name = entries[i].file().getName();
                            if (name.toLowerCase(Locale.ROOT).endsWith(".png")
                                && seenLowercase.add(name.toLowerCase(Locale.ROOT))) {
                                flags.add(name);
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                LayoutMath.logFailure(e,
                    new StringBuilder("FileHandle.list() failed for ").append(path).append(": "),
                    AppSupport.platformConfig, "CountryFlagManager");
            }
        }

        if (!flags.isEmpty()) {
            AppSupport.platformConfig.log(
                "CountryFlagManager",
                "listInternalPngFiles(" + path + "): " + flags.size()
                    + " via FileHandle");
            return flags;
        }

        try {
            // Class-loader resource names take no leading slash, and a trailing slash marks the
            // directory, so "/images/flags" becomes "images/flags/".
            String prefix = path;
            if (prefix.startsWith("/")) {
                prefix = prefix.substring(1);
            }
            if (!prefix.endsWith("/")) {
                prefix += "/";
            }
            final Enumeration<URL> resources = CountryFlagManager.class
                .getClassLoader().getResources(prefix);
            while (resources.hasMoreElements()) {
                final URL url = resources.nextElement();
                final String protocol = url.getProtocol();
                if ("jar".equals(protocol)) {
                    final String jarPath = url.getPath();
                    // A jar URL path looks like file:/dir/app.jar!/images/flags/. The archive path
                    // is the part between the 5-character file: prefix and the bang, decoded from
                    // URL escapes.
                    final int bang = jarPath.indexOf('!');
                    if (bang > 0) {
                        final String filePart = URLDecoder
                            .decode(jarPath.substring(5, bang), "UTF-8");
                        final JarFile jar = new JarFile(filePart);
                        final Enumeration<JarEntry> entries = jar
                            .entries();
                        while (entries.hasMoreElements()) {
                            final JarEntry entry = entries.nextElement();
                            final String name = entry.getName();
                            // Skips entries outside the prefix and the directory entry itself.
                            if (!name.startsWith(prefix) || name.equals(prefix)) {
                                continue;
                            }
                            if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) {
                                continue;
                            }
                            // Only entries directly inside the directory count, so
                            // images/flags/sub/X.png is skipped.
                            if (name.substring(prefix.length())
                                .contains("/")) {
                                continue;
                            }
                            final String fileName = name
                                .substring(prefix.length());
                            if (seenLowercase.add(fileName.toLowerCase(Locale.ROOT))) {
                                flags.add(fileName);
                            }
                        }
                        jar.close();
                    }
                } else if ("file".equals(protocol)) {
                    // An exploded class-path folder is listed with java.io.File after URL escapes
                    // such as %20 in its path are decoded.
                    final File dir = new File(
                        URLDecoder.decode(url.getPath(), "UTF-8"));
                    if (dir.isDirectory()) {
                        final File[] files = dir.listFiles();
                        if (files != null) {
                            for (final File file : files) {
                                if (file.isFile()
                                    && file.getName()
                                        .toLowerCase(Locale.ROOT)
                                        .endsWith(".png")
                                    && seenLowercase
                                        .add(file.getName().toLowerCase(Locale.ROOT))) {
                                    flags.add(file.getName());
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            LayoutMath.logFailure(e,
                new StringBuilder("JAR scan failed for ").append(path).append(": "),
                AppSupport.platformConfig, "CountryFlagManager");
        }

        if (!flags.isEmpty()) {
            AppSupport.platformConfig.log(
                "CountryFlagManager",
                "listInternalPngFiles(" + path + "): " + flags.size()
                    + " via JAR scan");
            return flags;
        }

        // Last resort for the default folder only: each fixed tag file is probed in turn and kept
        // if it exists. Any other path returns the empty list.
        if (path.equals("images/flags") || path.equals("images/flags/")) {
            final String[] countryTags = {
                "AFG", "ALB", "AUS", "BEL", "BUL", "CZE", "DAN", "DEN",
                "EGY", "ENG", "EST", "FIN", "FRA", "GER", "GRE", "HOL",
                "HUN", "ICE", "IRE", "IRQ", "ITA", "LAT", "LIE", "LIT",
                "LUX", "MON", "NOR", "PER", "POL", "POR", "ROM", "RUS",
                "SAN", "SAU", "SOV", "SPA", "SWE", "SWI", "TUR", "USA",
                "VAT", "YUG"
            };
            for (final String tag : countryTags) {
                final String fileName = tag + ".png";
                final FileHandle check = ScenarioFileResolver.resolveFile(path + "/" + fileName);
                if (check.exists()) {
                    if (seenLowercase.add(fileName.toLowerCase(Locale.ROOT))) {
                        flags.add(fileName);
                    }
                }
            }
            AppSupport.platformConfig.log(
                "CountryFlagManager",
                "listInternalPngFiles(" + path + "): " + flags.size()
                    + " via hardcoded fallback");
        }

        return flags;
    }
    
    /** Generate a plain flag filled with the given color */
    public static Pixmap createSolidFlag(final Color color) {
        // Both generated flags are 64 by 42 RGBA pixmaps. The caller owns the returned pixmap and
        // must dispose it, as registerColorFlag does after uploading.
        final Pixmap p = new Pixmap(64, 42, Pixmap.Format.RGBA8888);
        p.setColor(color);
        p.fill();
        return p;
    }
    
    /** Generate a default flag with color fill and a dark triangle */
    public static Pixmap createBorderedFlag(final Color color) {
        final Pixmap p = new Pixmap(64, 42, Pixmap.Format.RGBA8888);
        p.setColor(color);
        p.fill();
        p.setColor(0.06F, 0.06F, 0.06F, 1.0F);
        // The corners (0,0), (64,42) and (0,42) cover the half of the flag on the x=0 side of the
        // diagonal.
        p.fillTriangle(0, 0, 64, 42, 0, 42);
        return p;
    }

    /**
     * Find the current government form of a country by tag. When a nation color
     * is given, a nation with the same tag and color is preferred.
     */
    public static GovernmentForm findFormForTag(final String tag, final Color nationColor) {
        final GameState game;
        try {
            // Any failure to obtain the game state yields null, so callers fall back to flags
            // without a form suffix.
            game = GameState.getInstance();
        } catch (final Exception e) {
            return null;
        }
        final ConcurrentHashMap countries = game.countries;
        if (countries == null) {
            return null;
        }
        // Any exception while walking the maps, such as a failed cast, ends the search with null.
        try {
            final WarManager cityState = game.cityState;
            // While the city state has a pending action, a nation matching both tag and color is
            // tried first, so two nations sharing a tag can get different forms. The nation's
            // countryId selects the CountryState.
            if (nationColor != null && cityState != null && cityState.hasPendingAction()) {
                for (final Object value : cityState.playersByColor.values()) {
                    final NationInfo nation = (NationInfo) value;
                    final String nationTag = nation.tag;
                    if (nationTag != null && tag.equalsIgnoreCase(nationTag) && colorsMatch(nation.color, nationColor)) {
                        final CountryState country = (CountryState) countries.get(nation.name);
                        if (country != null) {
                            final GovernmentForm currentForm = country.currentForm;
                            if (currentForm != null) {
                                return currentForm;
                            }
                        }
                    }
                }
            }
            // Otherwise the first country whose tag matches, ignoring case, decides. Map iteration
            // order is not defined, so with duplicate tags either country may be chosen. A matched
            // country's currentForm is returned even when it is null.
            for (final Object value : countries.values()) {
                final CountryState country = (CountryState) value;
                if (tag.equalsIgnoreCase(country.getTag())) {
                    return country.currentForm;
                }
            }
        } catch (final Exception ignored) {
        }
        return null;
    }
    
    // ========== SINGLETON ==========
    public static CountryFlagManager instance;
    
    /**
     * Created on the first call and reused afterwards, so all callers share the same maps and
     * lists.
     */
    public static CountryFlagManager getInstance() {
        if (instance == null) {
            instance = new CountryFlagManager();
        }
        return instance;
    }

    // ========== PUBLIC API ==========
    
    /** Load a custom flag from encoded image bytes. Returns -1 on failure. */
    public final int loadCustomFlagFromBytes(final byte[] bytes) {
        try {
            // Null or undecodable bytes throw and end here with -1, and nothing is tracked.
            final Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
            final Texture texture = new Texture(pixmap);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The pixmap is released once the texture holds the pixels.
            pixmap.dispose();
            final int flagId = ImageManager.addImage(texture);
            // Tracked so that resetFlags and discardCustomFlags release it; this method binds the
            // id to no tag.
            customFlagIds.add(Integer.valueOf(flagId));
            return flagId;
        } catch (final Exception e) {
            AppSupport.platformConfig.error("CountryFlagManager", "Failed to load custom flag from bytes", e);
            return -1;
        }
    }

    /** Load a custom flag from a pixmap. Returns -1 on failure. */
    public final int loadCustomFlagFromPixmap(final Pixmap pixmap) {
        try {
            // The pixmap stays owned by the caller and is not disposed here.
            final Texture texture = new Texture(pixmap);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            final int flagId = ImageManager.addImage(texture);
            customFlagIds.add(Integer.valueOf(flagId));
            return flagId;
        } catch (final Exception e) {
            AppSupport.platformConfig.error("CountryFlagManager", "Failed to load custom flag from pixmap", e);
            return -1;
        }
    }
    
    /**
     * Reset all flag data: dispose custom textures and clear state.
     * Does NOT free base flag textures.
     */
    public final void resetFlags() {
        // Clear loaded flag indices
        flagIndex.clear();
        // Only flagIndex and overrideFlags are cleared; baseFlags and its textures stay as they
        // are.
        overrideFlags.clear();
        
        // Releases every id this class created itself: custom loads, scenario files, and both maps
        // of generated flags.
        for (int i = 0, size = customFlagIds.size(); i < size; i++) {
            ImageManager.release(((Integer) customFlagIds.get(i)).intValue());
        }
        customFlagIds.clear();

        for (int i = 0, size = scenarioFlagIds.size(); i < size; i++) {
            ImageManager.release(((Integer) scenarioFlagIds.get(i)).intValue());
        }
        scenarioFlagIds.clear();

        for (final Object color : customFlagColors.values()) {
            ImageManager.release(((Integer) color).intValue());
        }
        customFlagColors.clear();

        for (final Object color : generatedFlags.values()) {
            ImageManager.release(((Integer) color).intValue());
        }
        generatedFlags.clear();
        
        // Allow the base flags to be loaded again
        loaded = false;
    }
    
    /**
     * Returns the id of a plain flag for the color, creating it once. A null color
     * gives a gray flag that is not bound to the country.
     */
    public final int registerColorFlag(final String country, final Color color) {
        // A null color becomes a 50% gray flag that is never bound to a tag, so all callers
        // without a color share one gray flag.
        final boolean freeColor = color == null;
        final Color effectiveColor = freeColor
            ? new Color(0.5F, 0.5F, 0.5F, 1.0F) : color;

        // Looked up by color value, so two equal Color objects share one generated flag.
        Integer existing = customFlagColors.get(effectiveColor);
        if (existing != null) {
            if (country != null && !freeColor) {
                final String countryKey = country.toUpperCase();
                // The tag is rebound only when it has no flag, or when its current flag still
                // equals its mirrored entry in overrideFlags. A flag set by registerFlag differs
                // from the mirror and is kept. overrideFlags is updated in every case, so
                // discardCustomFlags later restores the color flag.
                if (!flagIndex.containsKey(countryKey)
                    || (overrideFlags.containsKey(countryKey)
                        && ((Integer) flagIndex.get(countryKey))
                            .equals(overrideFlags.get(countryKey)))) {
                    flagIndex.put(countryKey, existing.intValue());
                }
                overrideFlags.put(countryKey, existing.intValue());
            }
            return existing.intValue();
        }

        // The pixmap is disposed after upload; the texture goes to ImageManager and is released
        // later through customFlagColors.
        final Pixmap flag = createSolidFlag(effectiveColor);
        final Texture texture = new Texture(flag);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        flag.dispose();
        final int flagId = ImageManager.addImage(texture);
        // A copy is stored as the key, so later changes to the caller's Color object do not alter
        // the map key.
        customFlagColors.put(new Color(effectiveColor), Integer.valueOf(flagId));
        if (country != null && !freeColor) {
            final String countryKey = country.toUpperCase();
            if (!flagIndex.containsKey(countryKey)
                || (overrideFlags.containsKey(countryKey)
                    && ((Integer) flagIndex.get(countryKey))
                        .equals(overrideFlags.get(countryKey)))) {
                flagIndex.put(countryKey, flagId);
            }
            overrideFlags.put(countryKey, flagId);
        }
        return flagId;
    }

    /**
     * Returns the flag id for a country tag, falling back to a plain color flag.
     */
    public final int findFlagId(final String country, final Color nationColor) {
        if (country == null) {
            // No country code - return generic flag directly
            return registerColorFlag(null, nationColor);
        }

        // Resolution order: a player-owned form's flag texture; an exact tag entry from a custom
        // or scenario load; form-suffixed entries, custom or scenario ones first; any exact entry;
        // and finally a color flag registered under the tag.
        final String key = country.toUpperCase();
        // A player-owned form may supply its own flag texture.
        if (GovernmentForm.anyPlayerFlags()) {
            int active = -1;
            try {
                final GameState quickGame = GameState.getInstance();
                final ConcurrentHashMap<String, CountryState> activeCountries = quickGame.countries;
                if (activeCountries != null) {
                    final GovernmentForm quickForm = GovernmentForm.flagFormFor(key, activeCountries);
                    if (quickForm != null) {
                        final WarManager quickCityState = quickGame.cityState;
                        NationInfo owner;
                        // With a nation color and a pending city action, the form's flag is used
                        // only when its owner cannot be found or the owner's color matches, so
                        // another nation with the same tag keeps its own flag.
                        if (nationColor == null || quickCityState == null || !quickCityState.hasPendingAction()
                            || (owner = quickCityState.getPlayerByColor(
                                quickCityState.findNameId(quickForm.ownerName))) == null
                            || colorsMatch(owner.color, nationColor)) {
                            // Without primaryStore only the peeked id is read. A negative result
                            // falls through to the index lookup.
                            active = AppSupport.primaryStore != null
                                ? quickForm.getFlagTextureId() : quickForm.peekFlagTextureId();
                        }
                    }
                }
            } catch (final Exception ignored) {
            }
            if (active >= 0) return active;
        }
        final Integer exactFlag = (Integer) flagIndex.get(key);
        // An exact entry wins here only if it came from a custom or scenario load; a base flag
        // waits until the form-specific variants have been tried.
        if (exactFlag != null && (customFlagIds.contains(exactFlag) || scenarioFlagIds.contains(exactFlag))) {
            return exactFlag.intValue();
        }
        final GovernmentForm form = findFormForTag(key, nationColor);
        if (form != null) {
            Integer taggedFlag;
            // For FRA with a PRESIDENTIAL_REPUBLIC form, the keys tried are FRA_I, FRA_D, FRA_R,
            // FRA_PRESIDENTIAL_REPUBLIC and FRA plus the regime suffix. This pass accepts only
            // custom or scenario ids.
            for (final Object tag : regimeTags(form)) {
                taggedFlag = (Integer) flagIndex.get((new StringBuilder(key)).append(((String) tag).toUpperCase()).toString());
                if (taggedFlag != null
                    && (customFlagIds.contains(taggedFlag) || scenarioFlagIds.contains(taggedFlag))) return taggedFlag.intValue();
            }
            // The second pass accepts any id, including base flags, still in suffix order.
            for (final Object tag : regimeTags(form)) {
                taggedFlag = (Integer) flagIndex.get((new StringBuilder(key)).append(((String) tag).toUpperCase()).toString());
                if (taggedFlag != null) return taggedFlag.intValue();
            }
        }
        // registerColorFlag binds the generated flag to the tag, so later calls find it as an
        // exact entry.
        return (exactFlag != null) ? exactFlag.intValue() : registerColorFlag(key, nationColor);
    }

    /** Same as findFlagId. */
    public final int getFlag(final String country, final Color nationColor) {
        return findFlagId(country, nationColor);
    }

    /** The names the panels ask for a country's flag by: each is findFlagId. */
    public final int getFlagId(final String country, final Color nationColor) {
        return findFlagId(country, nationColor);
    }

    public final int getFlagImage(final String country, final Color nationColor) {
        return findFlagId(country, nationColor);
    }

    public final int flagSpriteId(final String country, final Color nationColor) {
        return findFlagId(country, nationColor);
    }

    /** The flag of a tag whose colour the caller does not have (the name is not used for lookup). */
    public final int getFlagSpriteId(final String country, final String name) {
        return findFlagId(country, null);
    }

    /** The scenario's own flag for the tag, the one the flag editor starts from. */
    public final int getFlagStyle(final String country, final Color nationColor) {
        return findScenarioFlagId(country, nationColor);
    }

    public final int loadFlag(final String country, final Color nationColor) {
        return findFlagId(country, nationColor);
    }

    /** The image index of a flag made from the pixmap (the map editor's name), -1 on failure. */
    public final int indexOf(final Pixmap pixmap) {
        return loadCustomFlagFromPixmap(pixmap);
    }

    public final int loadFlagFromPixmap(final Pixmap pixmap) {
        return loadCustomFlagFromPixmap(pixmap);
    }

    public static CountryFlagManager get() {
        return getInstance();
    }

    /** Like findFlagId but prioritizes scenario flags */
    public final int findScenarioFlagId(final String country, final Color nationColor) {
        // Uses the same order as findFlagId without the player-form step, but reads overrideFlags,
        // so ids bound only by registerFlag are ignored. Exact and suffixed entries from scenario
        // files come first.
        if (country == null) return registerColorFlag(null, nationColor);
        final String key = country.toUpperCase();
        final Integer exactFlag = (Integer) overrideFlags.get(key);
        if (exactFlag != null && scenarioFlagIds.contains(exactFlag)) {
            return exactFlag.intValue();
        }
        final GovernmentForm form = findFormForTag(key, nationColor);
        if (form != null) {
            Integer taggedFlag;
            for (final Object tag : regimeTags(form)) {
                taggedFlag = (Integer) overrideFlags.get((new StringBuilder(key)).append(((String) tag).toUpperCase()).toString());
                if (taggedFlag != null && scenarioFlagIds.contains(taggedFlag)) return taggedFlag.intValue();
            }
            for (final Object tag : regimeTags(form)) {
                taggedFlag = (Integer) overrideFlags.get((new StringBuilder(key)).append(((String) tag).toUpperCase()).toString());
                if (taggedFlag != null) return taggedFlag.intValue();
            }
        }
        return (exactFlag != null) ? exactFlag.intValue() : registerColorFlag(key, nationColor);
    }


    /**
     * True when the tag maps to a flag that is not a generated color flag. A tag that fell back to
     * registerColorFlag reports false, even though findFlagId returns an id for it.
     */
    public final boolean hasFlag(final String country) {
        if (country == null) {
            return false;
        }
        final String key = country.toUpperCase();
        final Integer flagId = (Integer) flagIndex.get(key);
        if (flagId == null) {
            return false;
        }
        // Only report true if it is not a generated color flag
        return !customFlagColors.containsValue(flagId);
    }
    
    // ========== INITIALIZATION ==========
    
    /**
     * Load default country flags from images/flags/ directory, once.
     */
    public final void loadDefaultFlags() {
        // Set before loading, so a failed or partial load is not retried until resetFlags.
        if (loaded) return;
        loaded = true;
        
        try {
            final ArrayList files = listFlagFiles("images/flags");
            int count = 0;
            for (int i = 0, size = files.size(); i < size; ++i) {
                final String fileName = (String) files.get(i);
                // The tag is the file name without its four-character .png extension, upper-cased:
                // usa.png becomes USA.
                final String countryCode = fileName.substring(0, fileName.length() - 4).toUpperCase();
                final String relPath = "images/flags/" + fileName;
                try {
                    // Negative ids are skipped; a failing file is logged and the remaining files
                    // are still loaded.
                    final int flagId = ImageManager.loadImageAs(2, relPath);
                    if (flagId >= 0) {
                        flagIndex.put(countryCode, flagId);
                        overrideFlags.put(countryCode, flagId);
                        count++;
                    }
                } catch (final Exception e) {
                    AppSupport.platformConfig.error("CountryFlagManager", "Failed to load flag: " + fileName, e);
                }
            }
            AppSupport.platformConfig.log("CountryFlagManager", "Loaded " + count + " flags from images/flags");
            
        } catch (final Exception e) {
            AppSupport.platformConfig.error("CountryFlagManager", "Error loading flags: " + e.getMessage(), e);
        }
        
        // Save as permanent base flags (never removed by resetFlags/discardCustomFlags)
        baseFlags.clear();
        // Snapshot of flagIndex after loading; loadScenarioFlags restores both maps from it.
        baseFlags.putAll(flagIndex);
    }
    
    /**
     * Load flags from a scenario's flag directory.
     */
    public final void load(final String relSubDir) {
        loadScenarioFlags(relSubDir);
    }

    public final void loadScenarioFlags(final String relSubDir) {
        // Frees the previous scenario's files and every generated color flag before the new ones
        // are built. Ids in customFlagIds are left alone.
        for (int i = 0, size = scenarioFlagIds.size(); i < size; ++i) {
            ImageManager.release(((Integer) scenarioFlagIds.get(i)).intValue());
        }
        scenarioFlagIds.clear();

        for (final Object color : customFlagColors.values()) {
            ImageManager.release(((Integer) color).intValue());
        }
        customFlagColors.clear();

        for (final Object color : generatedFlags.values()) {
            ImageManager.release(((Integer) color).intValue());
        }
        generatedFlags.clear();

        // Bumped on every scenario load, even one that finds no files.
        scenarioVersion++;
        // Start again from the base flags; scenario flags override them below.
        flagIndex.clear();
        flagIndex.putAll(baseFlags);
        overrideFlags.clear();
        overrideFlags.putAll(baseFlags);
        
        try {
            final ArrayList files = listFlagFiles(relSubDir);
            int count = 0;
            for (int i = 0, size = files.size(); i < size; ++i) {
                final String fileName = (String) files.get(i);
                final String countryCode = fileName.substring(0, fileName.length() - 4).toUpperCase();
                // A scenario file with the same tag as a base flag replaces it in both maps.
                // Tracking the id lets the next load or resetFlags release it.
                final String relPath = relSubDir + "/" + fileName;
                try {
                    final int flagId = ImageManager.loadImageAs(2, relPath);
                    if (flagId >= 0) {
                        flagIndex.put(countryCode, flagId);
                        overrideFlags.put(countryCode, flagId);
                        scenarioFlagIds.add(Integer.valueOf(flagId));
                        count++;
                    }
                } catch (final Exception e) {
                    AppSupport.platformConfig.error("CountryFlagManager", "Failed to load scenario flag: " + fileName, e);
                }
            }
            AppSupport.platformConfig.log("CountryFlagManager", "Loaded " + count + " scenario flags from " + relSubDir);
            
        } catch (final Exception e) {
            AppSupport.platformConfig.error("CountryFlagManager", "Error loading scenario flags: " + e.getMessage(), e);
        }
    }
    
    /** Reset flagIndex to the mirrored mappings and release custom flags */
    public final void discardCustomFlags() {
        // First pass: remove tags that have no mirrored mapping.
        final ArrayList keys = new ArrayList(flagIndex.keySet());
        // Tags present only in flagIndex, such as those added by registerFlag, are dropped, and
        // overridden tags go back to their mirrored id. Example: base GER is 7 and
        // registerFlag(12, "ger") sets flagIndex GER to 12; after this method, GER is 7 again.
        for (final Object key : keys) {
            if (!overrideFlags.containsKey(key)) {
                flagIndex.remove(key);
            }
        }
        // Second pass: copy the mirrored mappings back.
        flagIndex.putAll(overrideFlags);
        
        // Remove custom flags only
        for (final Object idx : customFlagIds) {
            // Negative ids are skipped; scenario and color flags stay loaded.
            if (((Integer) idx).intValue() >= 0) {
                ImageManager.release(((Integer) idx).intValue());
            }
        }
        customFlagIds.clear();
        scenarioVersion++;
    }
    
    // ========== COMPATIBILITY API (GovernmentForm) ==========
    
    /**
     * Register a flag ID for a country tag.
     */
    public final void registerFlag(final int flagId, final String country) {
        // Writes flagIndex only, not overrideFlags, so discardCustomFlags undoes the binding and
        // findScenarioFlagId ignores it. A null tag or negative id is ignored.
        if (country != null && flagId >= 0) {
            flagIndex.put(country.toUpperCase(), flagId);
            scenarioVersion++;
        }
    }
}
