/*
 * Helpers of the production panel and the AI's production plan: building keys, a building's
 * definition and level, what a unit consumes and yields, city slots, and the allocation of
 * production (permille per building, some pinned by the player) within groups of buildings that
 * share inputs.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BuildingUtils {

    /** How a building produces: normally, short of an input, or without workers. */
    public enum OptionKind { OK, SHORTAGE, NO_WORKERS }

    /** Buildings that make military goods. */
    private static final String[] MILITARY = {"barracks", "weaponsfactory", "munitionsfactory", "artilleryfactory",
            "tankfactory", "aircraftfactory", "navalshipyard", "mechbarracks", "nuclearreactor"};

    /** "IRON_MINE", "iron mine" and "ironmine" are the same building. */
    public static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
    }

    public static String normalizeName(String name) { return normalizeKey(name); }

    public static String normalizeCategoryKey(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT);
    }

    public static UpgradeRegistry.UpgradeDef resolveDef(String id, CountryState country) {
        return country != null ? country.resolveUpgradeParams(CountryState.registry(), id)
                : CountryState.registry().upgrades.get(normalizeKey(id));
    }

    public static int resolveLevel(String id, CountryState country) {
        return country != null ? country.getUpgradeLevel(id) : 0;
    }

    /** Building slots a city of a level offers. */
    public static int slotsForLevel(int level) { return 2 + Math.max(0, level) * 2; }

    public static int slotsPerBuilding(UpgradeRegistry.UpgradeDef def) { return Math.max(1, def != null ? def.slots : 1); }

    /** A building that changes production when built. */
    public static boolean hasUpgradeEffect(UpgradeRegistry.UpgradeDef def) {
        return def != null && (!def.production.isEmpty() || !def.consumption.isEmpty());
    }

    /** Output multiplier of a building: its copies weighted by their tiers. */
    public static long productionMultiplier(CountryState country, String id, UpgradeRegistry.UpgradeDef def) {
        return BuildingMath.totalOutput(def, resolveLevel(id, country));
    }

    /** What a building consumes of a resource for its output multiplier. */
    public static long consumptionAmount(UpgradeRegistry.UpgradeDef def, String resource, long base, long multiplier) {
        return base * Math.max(0L, multiplier);
    }

    /** Units one production cycle yields. */
    public static float cycleOutput(UpgradeRegistry.UpgradeDef def) {
        if (def == null || def.production.isEmpty()) return 1f;
        long sum = 0L;
        for (Long v : def.production.values()) sum += v != null ? v : 0L;
        return sum;
    }

    /** Workers a unit of the building employs. */
    public static long manpowerPerUnit(UpgradeRegistry.UpgradeDef def) {
        return def == null ? 0L : Math.max(1L, def.baseCost / 100L);
    }

    /** Whether a building produces: no workers, short of an input, or working. */
    public static OptionKind status(CountryState country, String id, UpgradeRegistry.UpgradeDef def) {
        if (country == null) return OptionKind.OK;
        long workers = manpowerPerUnit(def) * Math.max(1, resolveLevel(id, country));
        if (country.getWorkersCount() < workers) return OptionKind.NO_WORKERS;
        if (def != null) {
            for (String input : def.consumption.keySet()) {
                if (country.isResourceStarved(input)) return OptionKind.SHORTAGE;
            }
        }
        return OptionKind.OK;
    }

    public static OptionKind stateOf(CountryState country, String id, int level) {
        return level <= 0 ? OptionKind.NO_WORKERS : status(country, id, resolveDef(id, country));
    }

    /** Buildings whose allocation share the player may change (built and not pinned). */
    public static HashSet<String> focusableUpgrades(CountryState country, Collection<String> keys) {
        HashSet<String> out = new HashSet<>();
        if (country == null || keys == null) return out;
        for (String k : keys) {
            if (!country.pinnedAllocations.contains(k) && country.getUpgradeLevel(k) > 0) out.add(k);
        }
        return out;
    }

    /** Buildings competing with key for the same inputs (key included), or null for none. */
    public static HashSet<String> buildingKeys(CountryState country, Map<String, Integer> allocation, String key) {
        UpgradeRegistry.UpgradeDef def = resolveDef(key, country);
        if (def == null || allocation == null) return null;
        HashSet<String> group = new HashSet<>();
        group.add(key);
        for (String other : allocation.keySet()) {
            UpgradeRegistry.UpgradeDef od = resolveDef(other, country);
            if (od == null) continue;
            for (String input : def.consumption.keySet()) {
                if (od.consumption.containsKey(input)) {
                    group.add(other);
                    break;
                }
            }
        }
        return group;
    }

    /** The most a building may get: what the pinned others leave of 1000. */
    public static int allocationCap(CountryState country, Map<String, Integer> allocation, String key) {
        int pinned = 0;
        if (allocation != null && country != null) {
            for (Map.Entry<String, Integer> e : allocation.entrySet()) {
                if (!e.getKey().equals(key) && country.pinnedAllocations.contains(e.getKey()) && e.getValue() != null) {
                    pinned += e.getValue();
                }
            }
        }
        return Math.max(0, 1000 - pinned);
    }

    /** The player sets a building's share (capped) and pins it; the others share the rest. */
    public static void setAllocation(Map<String, Integer> allocation, Collection<String> pinned, String key, int permille, int cap) {
        if (allocation == null || key == null) return;
        int value = Math.max(0, Math.min(cap, permille));
        allocation.put(key, value);
        if (pinned != null && !pinned.contains(key)) pinned.add(key);
        HashSet<String> rest = new HashSet<>(allocation.keySet());
        rest.remove(key);
        if (pinned != null) rest.removeAll(pinned);
        spread(allocation, rest, cap - value);
    }

    /** Sets key to target and gives the rest of the group's share to its unpinned others. */
    public static void rebalance(Map<String, Integer> allocation, Collection<String> pinned, String key, int target, Set<String> group) {
        if (allocation == null || key == null) return;
        int total = 0;
        for (String k : group) total += allocation.getOrDefault(k, 0);
        allocation.put(key, Math.max(0, target));
        HashSet<String> rest = new HashSet<>(group);
        rest.remove(key);
        if (pinned != null) rest.removeAll(pinned);
        spread(allocation, rest, Math.max(0, total - target));
    }

    /** Spreads focus permille over the focusable buildings in proportion to what they have. */
    public static void applyFocus(HashMap<String, Integer> allocation, Collection<String> pinned, Set<String> focusable, int focus) {
        if (allocation == null || focusable == null) return;
        HashSet<String> keys = new HashSet<>(focusable);
        if (pinned != null) keys.removeAll(pinned);
        spread(allocation, keys, focus);
    }

    /** Gives the military buildings the permille asked for and the civil ones the rest. */
    public static void applyMilitaryFocus(int permille, CountryState country) {
        if (country == null) return;
        int mil = Math.max(0, Math.min(1000, permille));
        HashSet<String> military = new HashSet<>(), civil = new HashSet<>();
        int free = 1000;
        for (String k : country.productionAllocation.keySet()) {
            if (country.pinnedAllocations.contains(k)) {
                Integer v = country.productionAllocation.get(k);
                if (v != null) free -= Math.max(0, v);
                continue;
            }
            boolean isMil = false;
            for (String m : MILITARY) if (m.equals(k)) isMil = true;
            (isMil ? military : civil).add(k);
        }
        free = Math.max(0, free);
        int milShare = Math.min(mil, free);
        spread(country.productionAllocation, military, milShare);
        spread(country.productionAllocation, civil, free - milShare);
        country.targetWarEconomy = mil / 10;
    }

    /** Living standard and war move the public pressure and the revolution risk each turn. */
    public static void applyStanding(CountryState country, boolean atWar, float livingStandard) {
        if (country == null) return;
        float pressure = Math.max(0f, (40f - livingStandard) / 40f) + (atWar ? country.warExhaustion * 0.5f : 0f);
        country.publicPressure = Math.max(0f, Math.min(1f, country.publicPressure * 0.9f + pressure * 0.1f));
        country.revolutionRisk = Math.max(0f, Math.min(1f, country.publicPressure * 0.6f + country.getMaxNationalUnrest() * 0.4f));
    }

    private static void spread(Map<String, Integer> allocation, Collection<String> keys, int amount) {
        if (keys.isEmpty()) return;
        int total = 0;
        for (String k : keys) total += Math.max(0, allocation.getOrDefault(k, 0));
        ArrayList<String> order = new ArrayList<>(keys);
        java.util.Collections.sort(order);
        int given = 0;
        for (int i = 0; i < order.size(); i++) {
            String k = order.get(i);
            int share = i == order.size() - 1 ? amount - given
                    : total > 0 ? Math.round(amount * (float) Math.max(0, allocation.getOrDefault(k, 0)) / total)
                    : amount / order.size();
            share = Math.max(0, share);
            allocation.put(k, share);
            given += share;
        }
    }
}
