/*
 * What the game knows about each building of the current catalogue: its id, the enum alias the
 * menus use, its name key and the technology that unlocks it. The table is rebuilt whenever the
 * match's catalogue changes (registryVersion counts the rebuilds).
 */
package ru.nortarex.david.cgs.game;

import app.draw.ImageAssets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class UpgradeIndex {

    /** Building info by building id. */
    public static final Map<String, CountryInfo> upgrades = new HashMap<>();
    private static UpgradeRegistry builtFrom;
    private static int version;

    /** One building of the catalogue. */
    public static final class CountryInfo {
        public String id;
        public String alias;
        public String nameKey;
        public String gatingTech;
        public String category;

        public int iconId() {
            return "military".equals(category) ? ImageAssets.strengthIcon : ImageAssets.constructionIcon;
        }
    }

    /** "iron_mine", "IRON_MINE" and "ironmine" all name the same building. */
    public static String normalizeKey(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
    }

    /** The id of a building or resource as the catalogue spells it, or null when unknown. */
    public static String resolveKey(String key) {
        String k = normalizeKey(key);
        if (k == null) return null;
        ensure();
        return upgrades.containsKey(k) ? k : CountryState.resourceKey(k);
    }

    public static int registryVersion() {
        ensure();
        return version;
    }

    private static synchronized void ensure() {
        GameState gs = GameState.current;
        UpgradeRegistry reg = gs != null ? gs.getUpgradeRegistry() : null;
        if (reg == null) {
            if (builtFrom != null || !upgrades.isEmpty()) return;
            reg = UpgradeRegistry.createDefaults();
        }
        if (reg == builtFrom) return;
        builtFrom = reg;
        version++;
        upgrades.clear();
        for (Map.Entry<String, UpgradeRegistry.UpgradeDef> e : reg.upgrades.entrySet()) {
            CountryInfo info = new CountryInfo();
            info.id = normalizeKey(e.getKey());
            info.alias = e.getKey().toUpperCase(Locale.ROOT);
            info.nameKey = "upg_" + info.id;
            info.category = e.getValue().category;
            info.gatingTech = Technology.findGatingTechInTree(info.id);
            upgrades.put(info.id, info);
        }
    }

    public static CountryInfo findInfo(int version, String id) {
        ensure();
        return id == null ? null : upgrades.get(normalizeKey(id));
    }

    /** Every entry a name can mean (by id or alias), or null. */
    public static CountryInfo[] findInfos(String name) {
        CountryInfo info = findInfo(version, name);
        return info == null ? null : new CountryInfo[]{info};
    }

    public static CountryInfo[] lookup(String name) { return findInfos(name); }

    public static Map<String, CountryInfo> getAll() {
        ensure();
        return upgrades;
    }

    public static CountryInfo find(Map<String, CountryInfo> all, String id) {
        return all == null || id == null ? null : all.get(normalizeKey(id));
    }

    public static boolean isKnown(String id) { return findInfo(version, id) != null; }

    /** A building the country may build now. */
    public static boolean isAvailable(String id, CountryState country) {
        return country != null && country.canBuildUpgrade(id);
    }

    /** The technology gating an entry, when it names one that exists. */
    public static String resolveGate(CountryInfo info) {
        return info == null || info.gatingTech == null || Technology.getById(info.gatingTech) == null ? null : info.gatingTech;
    }

    public static String techOf(CountryInfo info) { return resolveGate(info); }

    /** The building that makes a resource (its mine or plant), or null. */
    public static String producerOf(String resource) {
        String k = CountryState.resourceKey(resource);
        if (k == null) return null;
        switch (k) {
            case "iron": return "ironmine";
            case "coal": return "coalmine";
            case "oil": return "oilwell";
            case "timber": return "sawmill";
            case "rubber": return "rubberplantation";
            case "aluminum": return "aluminummine";
            case "uranium": return "uraniummine";
            case "copper": return "coppermine";
            case "steel": return "steelmill";
            case "fuel": return "oilrefinery";
            case "ammo": return "munitionsfactory";
            case "mechparts": return "partsworkshop";
            case "consumergoods": return "lightindustry";
            case "electronics": return "electronicsplant";
            case "trucks": return "autoplant";
            default: return null;
        }
    }

    /** Resources the market trades: everything but gold, people and units. */
    public static boolean isTradable(String resource) {
        String k = CountryState.resourceKey(resource);
        return k != null && (CountryState.isRawMaterial(k) || producerOf(k) != null);
    }

    /** How roads are drawn: the railroad level of the player's country, capped at 4. */
    public static int roadStyle() {
        GameState gs = GameState.current;
        CountryState p = gs != null ? gs.playerCountry : null;
        return p == null ? 0 : Math.min(4, p.railroadLevel / 5);
    }
}
