package ru.nortarex.david.cgs.game;

import android.content.res.AssetManager;

import com.badlogic.gdx.backends.android.g_2;

import ru.nortarex.david.cgs.game.MessageBundle;
import com.badlogic.gdx.files.FileHandle;
import app.editor.ScenarioFileResolver;
import util.SharedRoutines;

import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import com.badlogic.gdx.Files;

public final class LanguageManager {

    public static final ConcurrentHashMap<String, String> scenarioCountryNames = new ConcurrentHashMap<>();
    // Marks a key the bundle could not resolve
    public static final Object MISSING_SENTINEL = new Object();
    public static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");
    public static final Pattern UPPER_KEY_PATTERN = Pattern.compile("^[A-Z0-9_]+$");

    public static volatile int bundleVersion = 0;
    public static volatile int scenarioVersion = 0;

    public static LanguageManager instance;

    public static final ConcurrentHashMap<String, String> countryNameCache = new ConcurrentHashMap<>();

    public static volatile long countryCacheKey   = Long.MIN_VALUE;

    public static final ConcurrentHashMap<String, String> formatCache = new ConcurrentHashMap<>();

    public static volatile int formatCacheVersion = Integer.MIN_VALUE;

    public static final class CachedBundle {

        public final MessageBundle bundle;

        public final ConcurrentHashMap<String, Object> cache =
                new ConcurrentHashMap<>();

        public final Set<String> missingKeys =
                ConcurrentHashMap.newKeySet();

        public final Set<String> missingFormatKeys =
                ConcurrentHashMap.newKeySet();

        public CachedBundle(MessageBundle bundle) {

            this.bundle = bundle;
        }

        public final Object lookup(String key) {

            Object value = cache.get(key);

            if (value != null) return value;

            try {

                value = bundle.get(key);

            } catch (Exception ignored) {

                value = MISSING_SENTINEL;
            }

            if (value != null && cache.size() < 65_536) cache.put(key, value);

            return value;
        }
    }

    public volatile CachedBundle bundle;

    public static LanguageManager getInstance() {
        if (instance == null) instance = new LanguageManager();
        return instance;
    }

    public static String languageSuffix() {
        String l = GameSettings.getInstance().language;
        if ("RU".equalsIgnoreCase(l)) return "Rus";
        if ("ZH_TW".equalsIgnoreCase(l)) return "ZhTw";
        if ("ZH".equalsIgnoreCase(l)) return "Zh";
        if ("FR".equalsIgnoreCase(l)) return "Fr";
        if ("IT".equalsIgnoreCase(l)) return "It";
        if ("ES".equalsIgnoreCase(l)) return "Es";
        if ("PT".equalsIgnoreCase(l)) return "Pt";
        if ("TR".equalsIgnoreCase(l)) return "Tr";
        if ("DE".equalsIgnoreCase(l)) return "De";
        if ("JA".equalsIgnoreCase(l)) return "Ja";
        if ("KO".equalsIgnoreCase(l)) return "Ko";
        if ("AR".equalsIgnoreCase(l)) return "Ar";
        return "Eng";
    }

    public static int eraIndex() {

        int year;

        try {

            GameState state = GameState.current;

            year = state != null ? state.year() : 2024;

        } catch (Exception e) {

            year = 2024;
        }

        if (year < 1000)  return 0;
        if (year < 1500)  return 1;
        if (year < 1800)  return 2;
        if (year < 1900)  return 3;

        return 4;
    }

    public static String eraKey(final int year, final String key) {

        if (key == null) return null;

        if (year < 1000) {

            return switch (key) {

                case "tech_armor"        -> "tech_armor_antiquity";
                case "tech_armor_desc"   -> "tech_armor_desc_antiquity";
                case "mil_art"           -> "mil_siege_engines";
                case "mil_tanks"         -> "mil_cavalry";
                case "mil_aircraft"      -> "mil_war_birds";
                case "mil_form_no_tank"  -> "mil_form_no_cavalry";
                case "res_tanks"         -> "res_cavalry";
                case "res_tanks_desc"    -> "res_cavalry_desc";
                case "res_tanks_short"   -> "res_cavalry_short";
                case "res_artillery"     -> "res_siege_engines";
                case "res_artillery_desc"-> "res_siege_engines_desc";
                case "res_artillery_short"-> "res_siege_engines_short";
                case "res_aircraft"      -> "res_war_birds";
                case "res_aircraft_short"-> "res_war_birds_short";
                case "res_oil"           -> "res_oil_antiquity";
                case "res_oil_short"     -> "res_oil_antiquity_short";
                case "res_steel"         -> "res_steel_antiquity";
                case "res_aluminum"      -> "res_aluminum_antiquity";
                case "res_rubber"        -> "res_rubber_antiquity";
                case "res_rubber_short"  -> "res_rubber_antiquity_short";
                case "res_ammo"          -> "res_ammo_antiquity";
                case "res_fuel"          -> "res_fuel_antiquity";
                case "res_parts"         -> "res_parts_antiquity";
                case "res_wood"          -> "res_wood_antiquity";
                case "res_consumer_goods"-> "res_consumer_goods_antiquity";
                case "res_electronics"   -> "res_electronics_antiquity";
                case "res_trucks"        -> "res_trucks_antiquity";
                case "res_uranium"       -> "res_greek_fire_oil";
                case "res_uranium_short" -> "res_greek_fire_oil_short";
                case "res_uranium_resource" -> "res_uranium_antiquity";
                case "res_nukes"         -> "res_greek_fire";
                case "upg_art_f"         -> "upg_siege_workshop";
                case "upg_art_f_desc"    -> "upg_siege_workshop_desc";
                case "upg_tank_f"        -> "upg_cavalry_stable";
                case "upg_tank_f_desc"   -> "upg_cavalry_stable_desc";
                case "upg_air_f"         -> "upg_war_birds_aviary";
                case "upg_air_f_desc"    -> "upg_war_birds_aviary_desc";
                case "dip_intel_tanks"     -> "dip_intel_cavalry";
                case "dip_intel_artillery" -> "dip_intel_siege_engines";
                case "sab_tank_factory"
                        -> "sab_cavalry_stable";

                case "sab_artillery_factory"
                        -> "sab_siege_workshop";

                case "sab_aircraft_factory"
                        -> "sab_war_birds_aviary";

                case "sab_nuclear_reactor"
                        -> "sab_greek_fire_alchemy";

                case "sab_uranium_mine"
                        -> "sab_alchemy_shaft";

                case "map_silo"
                        -> "map_fire_siphon";

                case "upg_silo"
                        -> "upg_fire_siphon";

                case "upg_silo_desc"
                        -> "upg_fire_siphon_desc";

                case "upg_uranium_mine"
                        -> "upg_alchemy_shaft";

                case "upg_uranium_mine_desc"
                        -> "upg_alchemy_shaft_desc";

                case "upg_nuke_r"
                        -> "upg_greek_fire_alchemy";

                case "upg_nuke_r_desc"
                        -> "upg_greek_fire_alchemy_desc";

                case "ingame_tt_tank"
                        -> "ingame_tt_cavalry";

                case "ingame_tt_art"
                        -> "ingame_tt_siege_engines";

                default                  ->  key;
            };
        }

        if (year < 1500) {

            return switch (key) {

                case "tech_armor"        -> "tech_armor_medieval";
                case "tech_armor_desc"   -> "tech_armor_desc_medieval";
                case "mil_art"           -> "mil_early_cannons";
                case "mil_tanks"         -> "mil_cavalry";
                case "mil_aircraft"      -> "mil_war_birds";
                case "mil_form_no_tank"  -> "mil_form_no_cavalry";
                case "res_tanks"         -> "res_cavalry";
                case "res_tanks_desc"    -> "res_cavalry_desc";
                case "res_tanks_short"   -> "res_cavalry_short";
                case "res_artillery"     -> "res_early_cannons";
                case "res_artillery_desc"-> "res_early_cannons_desc";
                case "res_artillery_short"-> "res_early_cannons_short";
                case "res_aircraft"      -> "res_war_birds";
                case "res_aircraft_short"-> "res_war_birds_short";
                case "res_oil"           -> "res_oil_medieval";
                case "res_oil_short"     -> "res_oil_medieval_short";
                case "res_steel"         -> "res_steel_medieval";
                case "res_aluminum"      -> "res_aluminum_medieval";
                case "res_rubber"        -> "res_rubber_medieval";
                case "res_rubber_short"  -> "res_rubber_medieval_short";
                case "res_ammo"          -> "res_ammo_medieval";
                case "res_fuel"          -> "res_fuel_medieval";
                case "res_parts"         -> "res_parts_medieval";
                case "res_wood"          -> "res_wood_medieval";
                case "res_consumer_goods"-> "res_consumer_goods_medieval";
                case "res_electronics"   -> "res_electronics_medieval";
                case "res_trucks"        -> "res_trucks_medieval";
                case "res_uranium"       -> "res_greek_fire_oil";
                case "res_uranium_short" -> "res_greek_fire_oil_short";
                case "res_uranium_resource" -> "res_uranium_medieval";
                case "res_nukes"         -> "res_greek_fire";
                case "upg_art_f"         -> "upg_cannon_foundry";
                case "upg_art_f_desc"    -> "upg_cannon_foundry_desc";
                case "upg_tank_f"        -> "upg_cavalry_stable";
                case "upg_tank_f_desc"   -> "upg_cavalry_stable_desc";
                case "upg_air_f"         -> "upg_war_birds_aviary";
                case "upg_air_f_desc"    -> "upg_war_birds_aviary_desc";
                case "dip_intel_tanks"     -> "dip_intel_cavalry";
                case "dip_intel_artillery" -> "dip_intel_early_cannons";
                case "sab_tank_factory"
                        -> "sab_cavalry_stable";

                case "sab_artillery_factory"
                        -> "sab_cannon_foundry";

                case "sab_aircraft_factory"
                        -> "sab_war_birds_aviary";

                case "sab_nuclear_reactor"
                        -> "sab_greek_fire_alchemy";

                case "sab_uranium_mine"
                        -> "sab_alchemy_shaft";

                case "map_silo"
                        -> "map_fire_siphon";

                case "upg_silo"
                        -> "upg_fire_siphon";

                case "upg_silo_desc"
                        -> "upg_fire_siphon_desc";

                case "upg_uranium_mine"
                        -> "upg_alchemy_shaft";

                case "upg_uranium_mine_desc"
                        -> "upg_alchemy_shaft_desc";

                case "upg_nuke_r"
                        -> "upg_greek_fire_alchemy";

                case "upg_nuke_r_desc"
                        -> "upg_greek_fire_alchemy_desc";

                case "ingame_tt_tank"
                        -> "ingame_tt_cavalry";

                case "ingame_tt_art"
                        -> "ingame_tt_early_cannons";

                default                  ->  key;
            };
        }

        if (year < 1800) {

            return switch (key) {

                case "mil_aircraft"          -> "mil_aircraft_early_modern";

                case "res_oil"               -> "res_oil_early_modern";
                case "res_oil_short"         -> "res_oil_early_modern_short";
                case "res_aircraft"          -> "res_aircraft_early_modern";
                case "res_aircraft_short"    -> "res_aircraft_early_modern_short";
                case "res_steel"             -> "res_steel_early_modern";
                case "res_aluminum"          -> "res_aluminum_early_modern";
                case "res_rubber"            -> "res_rubber_early_modern";
                case "res_rubber_short"      -> "res_rubber_early_modern_short";
                case "res_ammo"              -> "res_ammo_early_modern";
                case "res_fuel"              -> "res_fuel_early_modern";
                case "res_parts"             -> "res_parts_early_modern";
                case "res_wood"              -> "res_wood_early_modern";
                case "res_consumer_goods"    -> "res_consumer_goods_early_modern";
                case "res_electronics"       -> "res_electronics_early_modern";
                case "res_trucks"            -> "res_trucks_early_modern";
                case "res_uranium"           -> "res_uranium_early_modern";
                case "res_nukes"             -> "res_nukes_early_modern";

                case "map_silo"
                        -> "map_mortar_battery";

                case "upg_silo"
                        -> "upg_mortar_battery";

                case "upg_silo_desc"
                        -> "upg_mortar_battery_desc";
                case "res_uranium_resource" -> "res_uranium_early_modern";

                default                      -> {
                    String legacyKey = mapLegacyKey(key);

                    yield legacyKey != null ? legacyKey : key;
                }
            };
        }

        if (year < 1900) {

            String legacyKey = mapLegacyKey(key);

            if (legacyKey != null) {

                return legacyKey;

            }
        }

        return key;
    }

    public static String mapLegacyKey(String key) {

        return switch (key) {

            case "tech_armor" -> "tech_armor_early_modern";
            case "tech_armor_desc" -> "tech_armor_desc_early_modern";

            case "mil_art" -> "mil_cannons";
            case "mil_tanks" -> "mil_cavalry";
            case "mil_form_no_tank" -> "mil_form_no_cavalry";

            case "res_tanks" -> "res_cavalry";
            case "res_tanks_desc" -> "res_cavalry_desc";
            case "res_tanks_short" -> "res_cavalry_short";

            case "res_artillery" -> "res_cannons";
            case "res_artillery_desc" -> "res_cannons_desc";
            case "res_artillery_short" -> "res_cannons_short";

            case "upg_art_f" -> "upg_cannon_foundry";
            case "upg_art_f_desc" -> "upg_cannon_foundry_desc";

            case "dip_intel_tanks" -> "dip_intel_cavalry";
            case "dip_intel_artillery" -> "dip_intel_cannons";

            case "ingame_tt_art" -> "ingame_tt_cannons";
            case "ingame_tt_tank" -> "ingame_tt_cavalry";

            case "sab_artillery_factory"
                    -> "sab_cannon_foundry";

            case "sab_tank_factory"
                    -> "sab_cavalry_stable";

            case "upg_tank_f"
                    -> "upg_cavalry_stable";

            case "upg_tank_f_desc"
                    -> "upg_cavalry_stable_early_modern_desc";

            default -> null;
        };
    }

    public static void loadScenarioNames(String scenarioPath) {

        scenarioCountryNames.clear();
        scenarioVersion++;

        if (scenarioPath == null) return;

        LanguageManager.scenarioPath = scenarioPath;

        String lang = languageSuffix();

        String prefix = scenarioPath
                .replace("scenarios/", "")
                .replace("/", "");

        String[] candidates = {

                prefix + "_country_names_" + lang + ".txt",
                "country_names_"           + lang + ".txt",
                prefix + "_country_names.txt",
                "country_names.txt"
        };

        for (String candidate : candidates) {

            FileHandle file = ScenarioFileResolver.resolveFile(scenarioPath + candidate);

            if (!file.exists()) {

                file = AppContext.fileHandler.c(scenarioPath + candidate);

            }

            if (!file.exists()) {

                continue;

            }

            try {

                String[] lines =
                        ScenarioFileResolver.readTextFile(file)
                                .replace("\r", "")
                                .split("\n");

                for (String line : lines) {

                    String trimmed = line.trim();

                    if (trimmed.isEmpty()
                            || trimmed.startsWith("//")) {

                        continue;

                    }

                    int equals = trimmed.indexOf('=');

                    if (equals <= 0) {

                        continue;

                    }

                    String tag =
                            trimmed.substring(0, equals)
                                    .trim()
                                    .toUpperCase();

                    String name =
                            trimmed.substring(equals + 1)
                                    .trim();

                    scenarioCountryNames.put(tag, name);

                }

                AppContext.platformConfig.log("LanguageManager", "Loaded " + scenarioCountryNames.size() + " scenario country names from " + file.path());

                break;

            } catch (Exception e) {

                SharedRoutines.logError(e, new StringBuilder("Failed to load scenario names: "), AppContext.platformConfig, "LanguageManager");

            }
        }

        scenarioVersion++;
    }

    public static String scenarioPath;

    public static String countryName(final String tag) {

        if (tag == null) return "Unknown";

        // Invalidated whenever the bundle, the scenario names or the era change
        long key =
                ((long) bundleVersion << 40)
                        | ((scenarioVersion & 0xFFFFFFFFL) << 8)
                        | eraIndex();

        if (key != countryCacheKey) {

            countryNameCache.clear();
            countryCacheKey = key;

        }

        String cached = countryNameCache.get(tag);

        if (cached != null) return cached;

        final String upper = tag.toUpperCase();

        String result;

        if (scenarioCountryNames.containsKey(upper)) {

            result = scenarioCountryNames.get(upper);

        } else {

            String locKey;

            if (upper.length() >= 2 && upper.length() <= 15 && UPPER_KEY_PATTERN.matcher(upper).matches()
                    && hasKey(locKey = "country_" + upper)) {

                result = translate(locKey);

            } else {

                String legacyKey = "cname_" + tag.replace(" ", "_");

                if (hasKey(legacyKey)) {

                    result = translate(legacyKey);

                } else if (hasKey(tag)) {

                    result = translate(tag);

                } else {

                    result = tag;
                }
            }
        }

        if (countryNameCache.size() < 65_536) {

            countryNameCache.put(tag, result);
        }

        return result;
    }

    public static String countryNameForForm(final String tag, final GovernmentForm government) {
        return countryNameFor(tag, government);
    }

    public static String countryNameFor(final String tag, final GovernmentForm government) {

        if (tag == null) return "Unknown";

        String upper = tag.toUpperCase();

        if (government != null) {

            var candidates = new ArrayList<String>();

            String form = government.name().toUpperCase();
            String regime = government.regime.name().toUpperCase();

            switch (form) {

                case "ABSOLUTE_MONARCHY"       -> candidates.add("_M");
                case "CONSTITUTIONAL_MONARCHY" -> { candidates.add("_N"); candidates.add("_M"); }
                case "ELECTIVE_MONARCHY"       -> { candidates.add("_E"); candidates.add("_M"); }
                case "BONAPARTISM"             -> { candidates.add("_B"); candidates.add("_M"); }
                case "THEOCRACY"               -> { candidates.add("_Y"); candidates.add("_M"); }
                case "OLIGARCHY"               -> { candidates.add("_O"); candidates.add("_M"); }

                case "PARLIAMENTARY_REPUBLIC"  -> { candidates.add("_D"); candidates.add("_R"); }
                case "PRESIDENTIAL_REPUBLIC"   -> { candidates.add("_I"); candidates.add("_D"); candidates.add("_R"); }
                case "DIRECT_DEMOCRACY"        -> candidates.add("_D");
                case "MIXED_REPUBLIC"          -> { candidates.add("_Q"); candidates.add("_D"); candidates.add("_R"); }
                case "CITY_STATE"              -> { candidates.add("_D"); candidates.add("_R"); }

                case "AUTOCRACY"               -> candidates.add("_F");
                case "DICTATORSHIP_OF_PROLETARIAT" -> candidates.add("_C");
                case "TECHNOCRACY"             -> { candidates.add("_55TECHNOCRACY"); candidates.add("_D"); }

                case "HORDE"                   -> candidates.add("_H");
                case "TRIBAL"                  -> candidates.add("_T");

                case "ANARCHISM"               -> candidates.add("_A");

                case "REBELS"                  -> candidates.add("_F");
            }

            candidates.add("_" + form);
            candidates.add("_" + regime);

            for (var suffix : candidates) {

                String formKey = upper + suffix;

                if (scenarioCountryNames.containsKey(formKey)) return scenarioCountryNames.get(formKey);
            }

            for (var suffix : candidates) {

                String locKey = "country_" + upper + suffix;

                if (hasKey(locKey)) return translate(locKey);
            }
        }

        if (scenarioCountryNames.containsKey(upper)) return scenarioCountryNames.get(upper);

        return countryName(tag);
    }

    public static String scenarioCountryName(final String tag, final String scenarioPath) {

        if (tag.equals("Unknown")) return "—";

        String lower = tag.toLowerCase(Locale.ROOT);

        if (scenarioPath != null) {

            String lang = languageSuffix();

            String prefix = scenarioPath
                    .replace("scenarios/", "")
                    .replace("/", "");

            String[] candidates = {

                    prefix + "_country_names_" + lang + ".txt",
                    "country_names_" + lang + ".txt",
                    prefix + "_country_names.txt",
                    "country_names.txt"
            };

            for (String candidate : candidates) {

                FileHandle file = ScenarioFileResolver.resolveFile(scenarioPath + candidate);

                if (file.exists()) {

                    String content = ScenarioFileResolver.readTextFile(file);

                    for (String line : content.split("\\r?\\n")) {

                        int eq = line.indexOf('=');

                        if (eq > 0) {

                            String key =
                                    line.substring(0, eq)
                                            .trim()
                                            .toLowerCase(Locale.ROOT);

                            if (key.equals(lower)) return line.substring(eq + 1).trim();
                        }
                    }
                }
            }
        }

        return countryName(tag);
    }

    public static String translate(final String key) {

        CachedBundle current = getInstance().bundle;

        if (current == null || key == null) return key;

        int year;

        try {

            GameState state = GameState.current;

            year = state != null ? state.year() : 2024;

        } catch (Exception e) {

            year = 2024;
        }

        Object value = current.lookup(eraKey(year, key));

        if (value == MISSING_SENTINEL) value = current.lookup(key);

        if (value == MISSING_SENTINEL) {

            Set<String> missing = current.missingKeys;

            if (missing.size() >= 65_536 || missing.add(key)) {

                if (KEY_PATTERN.matcher(key).matches()) AppContext.platformConfig.error("LanguageManager", "Missing key: " + key);
            }

            return key;
        }

        return (String) value;
    }

    public static String format(final String key, final Object... args) {

        CachedBundle current = getInstance().bundle;

        if (current == null || key == null) return key;

        int year;

        try {

            GameState state = GameState.current;

            year = state != null ? state.year() : 2024;

        } catch (Exception e) {

            year = 2024;
        }

        String eraKey = eraKey(year, key);

        final String sig = buildArgsSig(key, eraKey, args);

        if (sig != null) {

            int version = bundleVersion;

            if (version != formatCacheVersion) {

                formatCache.clear();
                formatCacheVersion = version;
            }

            String cached = formatCache.get(sig);

            if (cached != null) return cached;

            String result = formatFallback(current, key, eraKey, args);

            if (result != null) {

                if (formatCache.size() >= 4_096) formatCache.clear();

                formatCache.put(sig, result);
            }

            return result;
        }

        return formatFallback(current, key, eraKey, args);
    }

    // Cache key of the keys and typed arguments; null when the arguments cannot be encoded
    private static String buildArgsSig(final String key, final String eraKey, final Object[] args) {

        int n = args.length;

        if (n > 6) return null;

        StringBuilder sb = new StringBuilder(SharedRoutines.sizeHint(n, 1, 16, eraKey.length() + key.length()));

        sb.append(key).append('\u0001').append(eraKey);

        for (int i = 0; i < n; i++) {

            Object arg = args[i];

            sb.append('\u0001');

            if (arg == null) {

                sb.append('n');

            } else if (arg instanceof String s) {

                sb.append('s').append(s);

            } else if (arg instanceof Integer
                    || arg instanceof Long
                    || arg instanceof Short
                    || arg instanceof Byte) {

                sb.append('i').append(((Number) arg).longValue());

            } else if (arg instanceof Double d) {

                sb.append('d').append(d.doubleValue());

            } else if (arg instanceof Float  f) {

                sb.append('f').append(f.floatValue());

            } else if (arg instanceof Boolean b) {

                sb.append('b').append(b.booleanValue());

            } else if (arg instanceof Character c) {

                sb.append('c').append(c.charValue());

            } else {

                return null;
            }
        }

        return sb.toString();
    }

    public static String formatFallback(final CachedBundle current, final String key, final String eraFmtKey, final Object... args) {

        Object eraFmtKeyTmp = current.lookup(eraFmtKey);

        MessageBundle bundle = current.bundle;

        if (eraFmtKeyTmp != MISSING_SENTINEL) {

            try {

                return bundle.format(eraFmtKey, args);

            } catch (Exception e) {

                SharedRoutines.logError(e, new StringBuilder("Failed to format key " + eraFmtKey + ": "), AppContext.platformConfig, "LanguageManager");
            }
        }

        if (current.lookup(key) != MISSING_SENTINEL) {

            try {

                return bundle.format(key, args);

            } catch (Exception e) {

                SharedRoutines.logError(e, new StringBuilder("Failed to format key " + key + ": "), AppContext.platformConfig, "LanguageManager");

                return key;
            }
        }

        if ("tut_dip_own_6_with_target".equals(key)) {

            if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)) {

                return translate("tut_dip_own_6_with_target_ru_fallback")
                        + args[0]
                        + translate("tut_dip_own_6_with_target_ru_fallback_2");

            } else {

                return translate("tut_dip_own_6_with_target_en_fallback")
                        + args[0]
                        + translate("tut_dip_own_6_with_target_en_fallback_2");
            }
        }

        if ("tut_dip_select_target_only".equals(key)) {

            if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)) {

                return translate("tut_dip_select_target_only_ru_fallback")
                        + args[0]
                        + "!";
            } else {

                return translate("tut_dip_select_target_only_en_fallback")
                        + args[0]
                        + "!";
            }
        }

        Set<String> missingFormat = current.missingFormatKeys;

        if (missingFormat.size() >= 65_536 || missingFormat.add(key)) {

            if (KEY_PATTERN.matcher(key).matches()) AppContext.platformConfig.error("LanguageManager", "Missing format key: " + key);
        }

        return key;
    }

    // The names the panels call the lookups above by.
    public static String text(final String key) {
        return translate(key);
    }

    public static String tx(final String key) {
        return translate(key);
    }

    public static String fpf(final String key, final Object... args) {
        return format(key, args);
    }

    public static String translateCountry(final String tag) {
        return countryName(tag);
    }

    /** The translation of key, or null when the current language has none. */
    public static String find(final String key) {
        return hasKey(key) ? translate(key) : null;
    }

    /** Loads the current language's texts again (after a settings change). */
    public final void reload() {
        loadBundle();
    }

    /** The translation of key; the same lookup as translate. */
    public static String get(final String key) {
        return translate(key);
    }

    public static String getString(final String key) {
        return translate(key);
    }

    /** The translation of key, or fallback when the current language has none. */
    public static String translateOrDefault(final String key, final String fallback) {
        return hasKey(key) ? translate(key) : fallback;
    }

    public static String countryLabel(final String tag, final GovernmentForm government) {
        return countryNameFor(tag, government);
    }

    /** Whether the current language has a text for key; the same check as hasKey. */
    public static boolean has(final String key) {
        return hasKey(key);
    }

    public static boolean hasKey(final String key) {

        CachedBundle current = getInstance().bundle;

        return current != null
                && key != null
                && current.lookup(key) != MISSING_SENTINEL;
    }

    public final void loadBundle() {

        String language = GameSettings.getInstance().language;

        Locale locale;

        if ("RU".equalsIgnoreCase(language)) {

            locale = new Locale("ru");

        } else if ("ZH_TW".equalsIgnoreCase(language)) {

            locale = new Locale("zh", "TW");

        } else if ("ZH".equalsIgnoreCase(language)) {

            locale = new Locale("zh");

        } else if ("FR".equalsIgnoreCase(language)) {

            locale = new Locale("fr");

        } else if ("IT".equalsIgnoreCase(language)) {

            locale = new Locale("it");

        } else if ("ES".equalsIgnoreCase(language)) {

            locale = new Locale("es");

        } else if ("PT".equalsIgnoreCase(language)) {

            locale = new Locale("pt");

        } else if ("TR".equalsIgnoreCase(language)) {

            locale = new Locale("tr");

        } else if ("DE".equalsIgnoreCase(language)) {

            locale = new Locale("de");

        } else if ("JA".equalsIgnoreCase(language)) {

            locale = new Locale("ja");

        } else if ("KO".equalsIgnoreCase(language)) {

            locale = new Locale("ko");

        } else if ("AR".equalsIgnoreCase(language)) {

            locale = new Locale("ar");

        } else {

            locale = new Locale("en");
        }

        AssetManager assets = AppContext.fileHandler.c;

        FileHandle baseFileHandle = new g_2(assets, "i18n/Bundle", Files.FileType.Internal);

        MessageBundle result = null;

        MessageBundle fallbackBundle = null;

        Locale targetLocale = locale;

        do {

            String language2 = targetLocale.getLanguage();
            String country = targetLocale.getCountry();
            String variant = targetLocale.getVariant();

            ArrayList<Locale> localeCandidates = new ArrayList<>(4);

            if (!variant.isEmpty()) {

                localeCandidates.add(targetLocale);

            }

            if (!country.isEmpty()) {

                localeCandidates.add(
                        localeCandidates.isEmpty()
                                ? targetLocale
                                : new Locale(language2, country));
            }

            if (!language2.isEmpty()) {

                localeCandidates.add(
                        localeCandidates.isEmpty()
                                ? targetLocale
                                : new Locale(language2));
            }

            localeCandidates.add(Locale.ROOT);

            result = MessageBundle.load(
                    baseFileHandle,
                    localeCandidates,
                    0,
                    fallbackBundle);

            if (result != null) {

                Locale resultLocale = result.locale;

                if (!resultLocale.equals(Locale.ROOT)
                        || resultLocale.equals(locale)
                        || localeCandidates.size() == 1 && resultLocale.equals(localeCandidates.get(0))) {

                    break;

                } else if (fallbackBundle == null) fallbackBundle = result;
            }

            Locale defaultLocale = Locale.getDefault();

            targetLocale =
                    targetLocale.equals(defaultLocale)
                            ? null
                            : defaultLocale;

        } while (targetLocale != null);

        if (result == null) {

            if (fallbackBundle == null) {

                var baseBundleName =
                        baseFileHandle.path()
                                + ", locale "
                                + locale;

                throw new MissingResourceException(
                        "Can't find bundle for base file handle "
                                + baseBundleName,
                        baseFileHandle + "_" + locale,
                        "");

            } else {

                result = fallbackBundle;
            }
        }

        this.bundle = new CachedBundle(result);

        bundleVersion++;

        AppContext.platformConfig.log("LanguageManager", "Loaded bundle for locale: " + locale.getLanguage());

        if (scenarioPath != null) loadScenarioNames(scenarioPath);
    }
}
