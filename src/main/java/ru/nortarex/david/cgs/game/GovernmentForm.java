/*
 * Holds the game's government forms in an enum-like class: a fixed set of built-in forms plus
 * player made ones. Each form carries a regime, live policy ranges with their constructed
 * defaults, and icon, colour and emblem/flag data. values, valueOf, ordinal and the serializer all
 * read one static registry: ACTIVE_FORMS in order and VALUE_MAP by id. Every registry change bumps
 * registryVersion so the cached values array is rebuilt. Player made forms upload their PNG emblem
 * and flag as textures lazily and upload again when designStamp moves; built-in forms resolve a
 * symbol texture once and cache it, misses included.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.files.FileHandle;
import app.draw.ImageAssets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.badlogic.gdx.utils.Json;

public class GovernmentForm {

    /** The regimes under the name RegimeHelper compares them by. */
    public static final class RegimeType {
        public static final Regime DEMOCRACY = Regime.DEMOCRACY;
        public static final Regime AUTHORITARIANISM = Regime.AUTHORITARIANISM;
        public static final Regime TOTALITARIANISM = Regime.TOTALITARIANISM;
        public static final Regime COMMUNISM = Regime.COMMUNISM;
    }

    public enum Regime {
        DEMOCRACY, AUTHORITARIANISM, TOTALITARIANISM, COMMUNISM;

        /**
         * Parses case-insensitively; null, empty or unknown text all end in the catch and yield
         * DEMOCRACY, so "communism" gives COMMUNISM but "comm" gives DEMOCRACY.
         */
        public static Regime fromString(String s) {
            try {
                return valueOf(s.toUpperCase());
            } catch (Exception e) {
                return DEMOCRACY;
            }
        }
    }

    //policy ranges per government form

    private final String id;
    public String displayName;
    /**
     * Display name used when the game language is Russian.
     */
    public String displayNameRU;

    // regime and live policy ranges
    public Regime regime;
    /**
     * Live, mutable policy bounds; resetRegistry copies the default values back into these for the
     * built-in forms only.
     */
    public float minTaxes, maxTaxes;
    public float minMilitarySpending, maxMilitarySpending;
    public float minConscription, maxConscription;

    // policy bounds as constructed; resetRegistry restores the live ranges of
    // the default forms from these values.
    public final float defaultMinTaxes, defaultMaxTaxes;
    public final float defaultMinMilitarySpending, defaultMaxMilitarySpending;
    public final float defaultMinConscription, defaultMaxConscription;

    /**
     * name of a field in ImageAssets or of an icon file in the map folder;
     * null means fall back to the id based file name.
     */
    public String iconName;
    /**
     * optional colour override.
     * Can be null to take a regime colour.
     *
     */
    public String colorHex;
    /**
     * PNG emblem of a player made form.
     */
    public byte[] emblemPng;

    /**
     * PNG flag of a player made form.
     */
    public byte[] flagPng;

    /**
     * aspect ids of this form.
     */
    public int[] aspects = new int[0];

    /**
     * name of the country the form was made for, if any.
     */
    public String countryName;

    /**
     * name of the country that owns this form, or null when unclaimed.
     */
    public String ownerName;

    /* ---- runtime caches (not serialised) ---- */

    transient GovernmentAspects.GovernmentProfile profileCache;
    transient int profileStamp = -1; 

    /**
     * Texture ids are -1 when nothing is uploaded; each stamp records the designStamp the texture
     * was built for, so a mismatch means the PNG may have changed since upload.
     */
    private transient int emblemTexId = -1;
    private transient int emblemTexStamp = -1;
    private transient int flagTexId = -1;
    private transient int flagTexStamp = -1;

    /**
     * Built-in forms and forms without emblem bytes always get -1. Otherwise the cached texture is
     * reused while its stamp matches designStamp; after touchDesign the old texture is released
     * before the new upload so it is not left behind. A failed upload stores -1, which the next
     * call retries.
     */
    public int getEmblemTextureId() {
        if (!playerMade || emblemPng == null) return -1;
        if (emblemTexId >= 0 && emblemTexStamp == designStamp) return emblemTexId;
        if (emblemTexId >= 0) {
            app.draw.ImageManager.release(emblemTexId);
            emblemTexId = -1;
        }
        emblemTexId = uploadPng(emblemPng);
        emblemTexStamp = designStamp;
        return emblemTexId;
    }

    /**
     * Same condition under which getEmblemTextureId attempts an upload, but without touching any
     * texture.
     */
    public boolean hasColourEmblem() {
        return playerMade && emblemPng != null;
    }

    /**
     * Same caching scheme as getEmblemTextureId, driven by flagPng and the flag id and stamp.
     */
    public int getFlagTextureId() {
        if (!playerMade || flagPng == null) return -1;
        if (flagTexId >= 0 && flagTexStamp == designStamp) return flagTexId;
        if (flagTexId >= 0) {
            app.draw.ImageManager.release(flagTexId);
            flagTexId = -1;
        }
        flagTexId = uploadPng(flagPng);
        flagTexStamp = designStamp;
        return flagTexId;
    }

    /**
     * the flag texture, but ONLY for a form already uploaded;
     * no decoding, no upload, no allocation.
     */
    public int peekFlagTextureId() {
        // After a design edit the stamps differ, so a stale texture is reported as -1 rather than
        // returned; before the first upload the stamp is -1, which does not match a designStamp
        // counted up from 0.
        return flagTexStamp == designStamp ? flagTexId : -1;
    }

    /**
     * the form flag for a country, when that country's government actually
     * uses one (its current form carries a player flag of its own).  It
     * requires both directions of ownership: the form claims the country and
     * the country's current form is this form.
     *
     *
     * @param tag country tag used for flag textures, matched case insensitively
     * @param countryStates    map of country name to country state
     * @return the form whose flag represents this country, or null
     */
    public static GovernmentForm flagFormFor(String tag, Map<String, CountryState> countryStates) {
        // Null tag or map gives null. Only player forms with a flag and an owner are candidates;
        // the first in registry order whose owner state exists, points back to it through
        // currentForm and has a matching tag wins, so a form whose owner has since switched forms
        // is skipped.
        if (tag == null || countryStates == null) return null;
        for (int i = 0; i < ACTIVE_FORMS.size(); i++) {
            GovernmentForm g = ACTIVE_FORMS.get(i);
            if (!g.playerMade || g.flagPng == null || g.ownerName == null) continue;
            CountryState os = countryStates.get(g.ownerName);
            if (os == null || os.currentForm != g) continue;
            if (tag.equalsIgnoreCase(os.getTag())) {
                return g;
            }
        }
        return null;
    }

    /**
     * Decodes the PNG bytes into a bitmap, builds a texture from it and registers it with
     * ImageManager, disposing the bitmap once the texture exists; anything thrown along the way
     * yields -1 instead of propagating.
     */
    private static int uploadPng(byte[] png) {
        try {
            com.badlogic.gdx.graphics.Pixmap bt = new com.badlogic.gdx.graphics.Pixmap(png, 0, png.length);
            com.badlogic.gdx.graphics.Texture tex = new com.badlogic.gdx.graphics.Texture(bt);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            bt.dispose();
            return app.draw.ImageManager.addImage(tex);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Bumped by touchDesign; the texture and icon caches compare against it.
     */
    public int designStamp;

    public static final String SYMBOL_DIR = "images/icons/governments/";
    /**
     * Id prefix of player made forms.
     */
    public static final String PLAYER_ID_PREFIX = "CUSTOM_";

    /** -2 = not yet resolved. -1 = resolved but no symbol found. */

    private int resolvedIconId = -2;

    /**
     * Built-in forms in construction order; never cleared, so resetRegistry can always rebuild
     * ACTIVE_FORMS from it.
     */
    private static final List<GovernmentForm> DEFAULT_FORMS = new ArrayList<>();
    /**
     * Registry order: a form's ordinal is its index here, which also drives the brightness step in
     * getFormColor.
     */
    private static final List<GovernmentForm> ACTIVE_FORMS = new ArrayList<>();
    /**
     * Id index kept in step with ACTIVE_FORMS by every registry method; keys are case-sensitive,
     * which is why valueOf tries several spellings.
     */
    private static final Map<String, GovernmentForm> VALUE_MAP = new HashMap<>();

    /**
     * Bumped on every registry change; values only checks it for inequality with its snapshot's
     * version, so any increment forces a rebuild.
     */
    private static volatile int registryVersion;
    /**
     * Holds version and array as one immutable object, so a reader never pairs a version with an
     * array taken at another time.
     */
    private static volatile FormSnapshot valuesSnapshot;

    /**
     * Pairs an array of the active forms with the registryVersion it was taken at; both fields are
     * final so the pair is replaced whole through valuesSnapshot.
     */
    public final static class FormSnapshot {
        public final int version;
        public final GovernmentForm[] forms;

        public FormSnapshot(int version, GovernmentForm[] forms) {
            this.version = version;
            this.forms = forms;
        }
    }
   
    /**
     * Arguments after the regime are min/max taxes, military spending and conscription; this form
     * allows taxes 0 to 50, military spending 0 to 40 and conscription 0 to 20.
     */
    public static final GovernmentForm PARLIAMENTARY_REPUBLIC = new GovernmentForm("PARLIAMENTARY_REPUBLIC", "Parliamentary Republic", Regime.DEMOCRACY, 0, 50, 0, 40, 0, 20);
    public static final GovernmentForm MIXED_REPUBLIC = new GovernmentForm("MIXED_REPUBLIC", "Mixed Republic", Regime.DEMOCRACY, 0, 55, 0, 50, 0, 25);
    public static final GovernmentForm PRESIDENTIAL_REPUBLIC = new GovernmentForm("PRESIDENTIAL_REPUBLIC", "Presidential Republic", Regime.DEMOCRACY, 0, 60, 0, 60, 0, 30);
    public static final GovernmentForm CONSTITUTIONAL_MONARCHY = new GovernmentForm("CONSTITUTIONAL_MONARCHY", "Constitutional Monarchy", Regime.DEMOCRACY, 0, 55, 0, 50, 0, 25);
    public static final GovernmentForm ELECTIVE_MONARCHY = new GovernmentForm("ELECTIVE_MONARCHY", "Elective Monarchy", Regime.DEMOCRACY, 0, 50, 0, 60, 0, 25);
    public static final GovernmentForm DIRECT_DEMOCRACY = new GovernmentForm("DIRECT_DEMOCRACY", "Direct Democracy", Regime.DEMOCRACY, 0, 40, 0, 30, 0, 15);
    public static final GovernmentForm CITY_STATE = new GovernmentForm("CITY_STATE", "City State", Regime.DEMOCRACY, 0, 45, 0, 50, 0, 20);
    public static final GovernmentForm TECHNOCRACY = new GovernmentForm("TECHNOCRACY", "Technocracy", Regime.DEMOCRACY, 0, 70, 0, 40, 0, 20);
    public static final GovernmentForm ANARCHISM = new GovernmentForm("ANARCHISM", "Anarchism", Regime.DEMOCRACY, 0, 20, 0, 20, 0, 50);

    public static final GovernmentForm ABSOLUTE_MONARCHY = new GovernmentForm("ABSOLUTE_MONARCHY", "Absolute Monarchy", Regime.AUTHORITARIANISM, 10, 85, 10, 75, 5, 45);
    public static final GovernmentForm OLIGARCHY = new GovernmentForm("OLIGARCHY", "Oligarchy", Regime.AUTHORITARIANISM, 20, 70, 10, 70, 5, 40);
    public static final GovernmentForm THEOCRACY = new GovernmentForm("THEOCRACY", "Theocracy", Regime.AUTHORITARIANISM, 10, 80, 10, 80, 5, 50);
    public static final GovernmentForm BONAPARTISM = new GovernmentForm("BONAPARTISM", "Bonapartism", Regime.AUTHORITARIANISM, 10, 75, 10, 85, 5, 45);
    public static final GovernmentForm HORDE = new GovernmentForm("HORDE", "Horde", Regime.AUTHORITARIANISM, 0, 60, 10, 90, 10, 60);
    public static final GovernmentForm TRIBAL = new GovernmentForm("TRIBAL", "Tribal", Regime.AUTHORITARIANISM, 0, 50, 0, 70, 0, 40);

    public static final GovernmentForm AUTOCRACY = new GovernmentForm("AUTOCRACY", "Autocracy", Regime.TOTALITARIANISM, 20, 90, 30, 100, 20, 80);
    public static final GovernmentForm REBELS = new GovernmentForm("REBELS", "Rebels", Regime.TOTALITARIANISM, 0, 100, 0, 100, 0, 100);

    /**
     * The id differs from the display name; lookups and saves use the id.
     */
    public static final GovernmentForm DICTATORSHIP_OF_PROLETARIAT = new GovernmentForm("DICTATORSHIP_OF_PROLETARIAT", "Communism", Regime.COMMUNISM, 30, 90, 20, 90, 10, 70);

    static {
        // The order of these adds fixes each built-in form's ordinal after a reset. resetRegistry
        // runs inside static initialization, so the lists and map it uses must be declared above
        // this block; the constants are already built because static initializers run in textual
        // order.
        DEFAULT_FORMS.add(PARLIAMENTARY_REPUBLIC);
        DEFAULT_FORMS.add(MIXED_REPUBLIC);
        DEFAULT_FORMS.add(PRESIDENTIAL_REPUBLIC);
        DEFAULT_FORMS.add(CONSTITUTIONAL_MONARCHY);
        DEFAULT_FORMS.add(ELECTIVE_MONARCHY);
        DEFAULT_FORMS.add(DIRECT_DEMOCRACY);
        DEFAULT_FORMS.add(CITY_STATE);
        DEFAULT_FORMS.add(TECHNOCRACY);
        DEFAULT_FORMS.add(ANARCHISM);
        DEFAULT_FORMS.add(ABSOLUTE_MONARCHY);
        DEFAULT_FORMS.add(OLIGARCHY);
        DEFAULT_FORMS.add(THEOCRACY);
        DEFAULT_FORMS.add(BONAPARTISM);
        DEFAULT_FORMS.add(HORDE);
        DEFAULT_FORMS.add(TRIBAL);
        DEFAULT_FORMS.add(AUTOCRACY);
        DEFAULT_FORMS.add(REBELS);
        DEFAULT_FORMS.add(DICTATORSHIP_OF_PROLETARIAT);
        resetRegistry();
    }

    /**
     * Live and default bounds start from the same arguments and only the live ones change later;
     * colorHex, iconName and the images start null, aspects empty and playerMade false.
     */
    public GovernmentForm(String id, String displayName, Regime regime,
            float minTaxes, float maxTaxes, float minMil, float maxMil, float minCon, float maxCon) {
        this.id = id;
        this.displayName = displayName;
        this.regime = regime;
        this.minTaxes = minTaxes;
        this.maxTaxes = maxTaxes;
        this.minMilitarySpending = minMil;
        this.maxMilitarySpending = maxMil;
        this.minConscription = minCon;
        this.maxConscription = maxCon;
        this.defaultMinTaxes = minTaxes;
        this.defaultMaxTaxes = maxTaxes;
        this.defaultMinMilitarySpending = minMil;
        this.defaultMaxMilitarySpending = maxMil;
        this.defaultMinConscription = minCon;
        this.defaultMaxConscription = maxCon;
    }

    public static void resetToDefaults() {
        // same as resetRegistry
        resetRegistry();
    }

    /**
     * Restores exactly the built-in forms with their constructed bounds and no colour or icon
     * overrides, dropping every player form. clearPlayerForms must run before ACTIVE_FORMS.clear,
     * since afterwards the player forms can no longer be reached here to release their textures.
     */
    public static void resetRegistry() {
        // release the textures of player made forms first
        clearPlayerForms();

        ACTIVE_FORMS.clear();
        registryVersion++;
        VALUE_MAP.clear();
        for (GovernmentForm df : DEFAULT_FORMS) {
            df.minTaxes = df.defaultMinTaxes;
            df.maxTaxes = df.defaultMaxTaxes;
            df.minMilitarySpending = df.defaultMinMilitarySpending;
            df.maxMilitarySpending = df.defaultMaxMilitarySpending;
            df.minConscription = df.defaultMinConscription;
            df.maxConscription = df.defaultMaxConscription;
            df.colorHex = null;
            df.iconName = null;
            // Forgets the cached icon lookup so the cleared iconName takes effect on the next
            // getIconTextureId.
            df.resolvedIconId = -2;
            ACTIVE_FORMS.add(df);
            registryVersion++;
            VALUE_MAP.put(df.id, df);
        }
    }

    /**
     * Free the uploaded textures of every player made form.
     */
    private static void clearPlayerForms() {
        for (GovernmentForm f : ACTIVE_FORMS) {
            if (f.playerMade) f.disposeTextures();
        }
    }

    /**
     * Replace the active forms with the given list.
     */
    public static void setActiveForms(List<GovernmentForm> list) {
        // List order becomes ordinal order; if two entries share an id both stay in ACTIVE_FORMS,
        // but valueOf finds only the later one.
        ACTIVE_FORMS.clear();
        registryVersion++;
        VALUE_MAP.clear();
        for (GovernmentForm gf : list) {
            ACTIVE_FORMS.add(gf);
            registryVersion++;
            VALUE_MAP.put(gf.id, gf);
        }
    }

    /** The default government used by new countries. */
    public static GovernmentForm getDefault() {
        return PRESIDENTIAL_REPUBLIC;
    }

    /** A copy of the built-in default forms. */
    public static List<GovernmentForm> getDefaultForms() {
        return new ArrayList<>(DEFAULT_FORMS);
    }

    /**
     * Returns the cached array while no registry change has happened since it was built, so
     * repeated calls copy nothing; every caller gets that same array instance, so writing into it
     * changes what later callers see.
     */
    public static GovernmentForm[] values() {
        int version = registryVersion;
        FormSnapshot snapshot = valuesSnapshot;
        if (snapshot != null && snapshot.version == version) {
            return snapshot.forms;
        }
        GovernmentForm[] forms = ACTIVE_FORMS.toArray(new GovernmentForm[0]);
        valuesSnapshot = new FormSnapshot(version, forms);
        return forms;
    }

    /**
     * Look up a government by its id. Handles the legacy name
     * "TERRORIST_ORGANIZATION".
     */
    public static GovernmentForm valueOf(String name) {
        // Resolution order: exact id, upper-cased id, case-insensitive scan, built-in form outside
        // the active list, then a new placeholder for a CUSTOM_ id; anything else throws. For
        // example "autocracy" misses the exact key and is found by the upper-cased lookup.
        if (name == null) return null;
        if ("TERRORIST_ORGANIZATION".equalsIgnoreCase(name)) {
            return AUTOCRACY; // fall back to the closest equivalent
        }
        GovernmentForm exact = VALUE_MAP.get(name);
        if (exact != null) return exact;
        exact = VALUE_MAP.get(name.toUpperCase());
        if (exact != null) return exact;
        // case-insensitive match as a last resort
        for (java.util.Map.Entry<String, GovernmentForm> e : VALUE_MAP.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        // a default form that is not in the active registry
        for (GovernmentForm df : DEFAULT_FORMS) {
            // Finds built-in forms left out of the active list, for example by setActiveForms; the
            // instance is returned but not re-added, so its ordinal stays -1.
            if (df.id.equalsIgnoreCase(name)) return df;
        }
        // unknown player form: register a placeholder under its id
        if (name.startsWith(PLAYER_ID_PREFIX)) return placeholderPlayerForm(name);
        throw new IllegalArgumentException("No government form with name " + name);
    }

    /**
     * Index in ACTIVE_FORMS by linear search, or -1 when unregistered; it shifts when forms before
     * it are removed.
     */
    public int ordinal() {
        return ACTIVE_FORMS.indexOf(this);
    }

    /**
     * The id serves as the enum-style name and is exactly what the serializer writes.
     */
    public String name() {
        return id;
    }

    /**
     * Localized display name. A player made form with its own name uses that
     * name; otherwise prefers a translation keyed as {@code gov_<ID>} from the
     * active language, then the Russian display name when the language is
     * Russian, then falls back to whatever display name the form carries.
     */
    public String getLocalizedName() {
        // A custom form carries its own chosen name, localization keeps its
        // hands off player made forms.
        if (playerMade && displayName != null && !displayName.isEmpty()
                && !displayName.equals(id)) {
            // A player name equal to the id, as with placeholders made by valueOf, counts as no
            // name and goes through translation instead.
            return displayName;
        }
        // For example PRESIDENTIAL_REPUBLIC is looked up as "gov_PRESIDENTIAL_REPUBLIC".
        String key = "gov_" + id;
        if (LanguageManager.hasKey(key)) {
            return LanguageManager.translate(key);
        }
        if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)
                && displayNameRU != null && !displayNameRU.isEmpty()) {
            return displayNameRU;
        }
        return displayName != null ? displayName : id;
    }

    public Color getFormColor() {
        // An override that Color.valueOf rejects is ignored and the regime colour is used instead.
        if (colorHex != null && !colorHex.isEmpty()) {
            try {
                return Color.valueOf(colorHex);
            } catch (Exception ignored) {
            }
        }
        Color baseColor;
        // regime must not be null here, since switching on a null enum throws NullPointerException
        // before any case is reached.
        switch (regime) {
            case DEMOCRACY:
                baseColor = Color.valueOf("3b82f6ff");
                break;
            case AUTHORITARIANISM:
                baseColor = Color.valueOf("eab308ff");
                break;
            case TOTALITARIANISM:
                baseColor = Color.valueOf("4b5563ff");
                break;
            case COMMUNISM:
                baseColor = Color.valueOf("ef4444ff");
                break;
            default:
                baseColor = Color.GRAY;
        }
        // Vary brightness across forms by their position in the registry so
        // neighbouring forms stay visibly distinct
        float brightness = 0.75f + (Math.max(0, ordinal()) % 5) * 0.12f;
        // Copied because the default branch holds the shared Color.GRAY constant, which must not
        // be scaled in place.
        Color c = baseColor.cpy();
        c.r = Math.max(0f, Math.min(1f, c.r * brightness));
        c.g = Math.max(0f, Math.min(1f, c.g * brightness));
        c.b = Math.max(0f, Math.min(1f, c.b * brightness));
        return c;
    }

    public int getIconTextureId(String mapFolder) {
        // Player forms skip symbol lookup and use their uploaded emblem, which may be -1.
        if (playerMade) return getEmblemTextureId();
        // Hits and misses (-1) are both cached, so mapFolder matters only on the first call; a
        // later call with another folder gets the earlier result until resetResolvedIcon,
        // touchDesign or forgetMissingSymbols.
        if (resolvedIconId != -2) {
            return resolvedIconId;
        }
        resolvedIconId = resolveSymbol(mapFolder);
        return resolvedIconId;
    }

    public void resetResolvedIcon() {
        resolvedIconId = -2;
    }

    /**
     * Tries a static int field of ImageAssets named by iconName, then that name under the map
     * folder's icons/ and the folder itself, then icons/governments/<id>.png in the map folder,
     * then the bundled file. With no iconName, TRIBAL and folder "maps/x/" try
     * "maps/x/icons/governments/TRIBAL.png", then "images/icons/governments/TRIBAL.png"; mapFolder
     * needs its trailing separator.
     */
    private int resolveSymbol(String mapFolder) {
        boolean hasMap = mapFolder != null && !mapFolder.isEmpty();
        if (iconName != null && !iconName.isEmpty()) {
            try {
                // A missing field, or one that cannot be read as an int, throws and falls through
                // to the file paths.
                return ImageAssets.class.getField(iconName).getInt(null);
            } catch (Exception ignored) {
                if (hasMap) {
                    int sym = loadSymbol(mapFolder + "icons/" + iconName);
                    if (sym < 0) sym = loadSymbol(mapFolder + iconName);
                    if (sym >= 0) return sym;
                }
            }
        }
        // a symbol for this form in the map folder takes precedence over the
        // bundled one
        if (hasMap) {
            int sym = loadSymbol(mapFolder + "icons/governments/" + id + ".png");
            if (sym >= 0) return sym;
        }
        return loadSymbol(GovernmentForm.SYMBOL_DIR + id + ".png");
    }

    /**
     * Keyed by the exact asset path; failures are stored as -1 too, so a missing file is probed
     * only once until forgetMissingSymbols.
     */
    private static final java.util.Map<String, Integer> SYMBOL_CACHE = new java.util.HashMap<String, Integer>();

    private static int loadSymbol(String assetPath) {
        Integer cached = SYMBOL_CACHE.get(assetPath);
        if (cached != null) return cached;
        int tex = -1;
        try {
            FileHandle fh = app.editor.ScenarioFileResolver.resolveFile(assetPath);
            // Retries under an assets/ prefix when the first path does not exist; the texture is
            // still loaded by the unprefixed path.
            if (!fh.exists()) fh = app.editor.ScenarioFileResolver.resolveFile("assets/" + assetPath);
            if (fh.exists()) {
                tex = app.draw.ImageManager.loadImageAs(2, assetPath);
            }
        } catch (Exception ignored) {
            tex = -1;
        }
        SYMBOL_CACHE.put(assetPath, tex);
        return tex;
    }

    /** Clear the negative symbol cache. */
    public static void forgetMissingSymbols() {
        // Only negative entries are dropped, so loaded textures stay cached; the forms' own
        // results are reset too, otherwise they would keep returning their cached -1 without
        // asking loadSymbol again.
        java.util.Iterator<java.util.Map.Entry<String, Integer>> it = SYMBOL_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().intValue() < 0) it.remove();
        }
        // invalidate the per form "we already looked and found nothing" results
        for (GovernmentForm f : ACTIVE_FORMS) f.resetResolvedIcon();
    }

    /**
     * True for forms made by the player.
     */
    public boolean playerMade;


    // ---- Serialisation ----

    /**
     * Register the serializer used by
     * {@link Json}. It stores a form by id, so reading a
     * form reference resolves it through {@link #valueOf(String)}.
     */
    public static void registerSerializer(Json json) {
        // Writes only the id string or null, never the form's ranges, images or aspects.
        json.setSerializer(GovernmentForm.class, new Json.Serializer<GovernmentForm>() {
            @Override
            public void write(Json json, GovernmentForm value, Class knownType) {
                GovernmentForm form = value;
                String id = form == null ? null : form.name();
                json.writeValue((Object) id, id == null ? null : id.getClass(), null);
            }

            @Override
            public GovernmentForm read(Json json, com.badlogic.gdx.utils.JsonValue jsonData, Class type) {
                if (jsonData == null || jsonData.isNull()) return null;
                // Unknown ids without the CUSTOM_ prefix throw IllegalArgumentException from
                // valueOf; unknown CUSTOM_ ids come back as placeholders.
                return GovernmentForm.valueOf(jsonData.asString());
            }
        });
    }

    /* ------------------------------------------------------------------
     * PLAYER FORM REGISTRY
     * Player made forms live in the same registry as the built-in forms.
     * ------------------------------------------------------------------ */

    /**
     * Register a player made form.
     * Replaces any registered form with the same id, keeping its position.
     *
     * @return the registered form (the given instance).
     *
     */
    public static GovernmentForm registerPlayerForm(GovernmentForm f) {
        // Marks f as player made whatever it was built as. A different instance under the same id
        // has its textures released and f takes its index, so other forms keep their ordinals and
        // colours; re-registering the same instance leaves the list alone but still calls
        // touchDesign.
        if (f == null) return null;
        f.playerMade = true;
        GovernmentForm old = VALUE_MAP.get(f.id);
        if (old != null && old != f) {
            old.disposeTextures();
            int idx = ACTIVE_FORMS.indexOf(old);
            if (idx >= 0) {
                ACTIVE_FORMS.set(idx, f);
            } else {
                ACTIVE_FORMS.add(f);
            }
            registryVersion++;
        } else if (old == null) {
            ACTIVE_FORMS.add(f);
            registryVersion++;
        }
        VALUE_MAP.put(f.id, f);
        // Invalidates f's texture and icon caches so its current PNGs are uploaded on next use.
        f.touchDesign();
        return f;
    }

    /** Mark this form's icon/texture caches stale after a design edit. */
    public void touchDesign() {
        // Any increment makes every stored texture stamp unequal, which the texture getters take
        // as the cue to upload again.
        designStamp++;
        profileCache = null;
        resolvedIconId = -2; // forget the cached icon lookup
    }

    /** Free both uploaded textures and forget their ids. */
    private void disposeTextures() {
        // Release errors are swallowed so the ids and stamps below are still reset.
        try {
            if (emblemTexId >= 0) app.draw.ImageManager.release(emblemTexId);
            if (flagTexId >= 0) app.draw.ImageManager.release(flagTexId);
        } catch (Throwable t) {
        }
        emblemTexId = -1;
        flagTexId = -1;
        // Resetting the stamps makes peekFlagTextureId report -1 as well.
        emblemTexStamp = -1;
        flagTexStamp = -1;
    }

    /**
     * Register a form unless a form with its id is already registered.
     */
    public static void registerCustomForm(GovernmentForm f) {
        // Unlike registerPlayerForm, an existing id wins and f is ignored; f's playerMade flag is
        // left as given, and a null f throws.
        if (VALUE_MAP.containsKey(f.id)) return;
        ACTIVE_FORMS.add(f);
        registryVersion++;
        VALUE_MAP.put(f.id, f);
    }

    /** The registered player forms. */
    public static List<GovernmentForm> playerForms() {
        // A new list in registry order, so changing it does not touch the registry.
        List<GovernmentForm> out = new ArrayList<GovernmentForm>();
        for (GovernmentForm f : ACTIVE_FORMS) {
            if (f.playerMade) out.add(f);
        }
        return out;
    }

    /**
     * A collision-free player form id derived from the chosen name
     * ("Imperial council" becomes CUSTOM_IMPERIALCOUNCIL, taken ones grow a
     * number: CUSTOM_IMPERIALCOUNCIL, CUSTOM_IMPERIALCOUNCIL_2, ...).
     */
    public static String newPlayerFormId(String name) {
        // Keeps only ASCII letters and digits after upper-casing, at most 16 of them; "Éclair 2"
        // becomes CUSTOM_CLAIR2.
        StringBuilder sb = new StringBuilder(PLAYER_ID_PREFIX);
        if (name != null) {
            for (int i = 0; i < name.length() && sb.length() < PLAYER_ID_PREFIX.length() + 16; i++) {
                char c = Character.toUpperCase(name.charAt(i));
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
            }
        }
        // A null name, or one with no usable characters, gives CUSTOM_FORM.
        if (sb.length() <= PLAYER_ID_PREFIX.length()) sb.append("FORM");
        String base = sb.toString();
        String id = base;
        int n = 2;
        while (VALUE_MAP.containsKey(id)) id = base + "_" + (n++);
        return id;
    }

    private static GovernmentForm placeholderPlayerForm(String id) {
        // The id doubles as display name, so getLocalizedName treats it as unnamed; bounds are
        // taxes 0 to 60, military spending 0 to 60, conscription 0 to 30.
        GovernmentForm f = new GovernmentForm(id, id, Regime.DEMOCRACY,
                0f, 60f, 0f, 60f, 0f, 30f);
        f.playerMade = true;
        // Registered so the next valueOf for this id returns the same instance instead of building
        // another.
        registerCustomForm(f);
        return f;
    }

    /** Remove the form registered under the given id. */
    public static void removeForm(String id) {
        // Null or unknown ids change nothing and leave the version untouched.
        GovernmentForm f = VALUE_MAP.remove(id);
        if (f != null) {
            f.disposeTextures();
            ACTIVE_FORMS.remove(f);
            registryVersion++;
        }
    }

    /**
     * True once any registered player form holds flag bytes, whether or not they have been
     * uploaded.
     */
    public static boolean anyPlayerFlags() {
        for (GovernmentForm f : ACTIVE_FORMS) {
            if (f.playerMade && f.flagPng != null) return true;
        }
        return false;
    }
}
