/*
 * Pure static helpers that turn an upgrade definition and a building's copy count into a tier
 * number, a tier-weighted output and a level-scaled cost. They also map a mine key to the resource
 * it extracts. resourceForMine normalizes the key with BuildingUtils.normalizeKey before matching,
 * and isDepositMissing combines that mapping with the country's deposit check. No state is kept
 * between calls.
 */
package ru.nortarex.david.cgs.game;

import java.util.Arrays;
import java.util.HashSet;

/**
 * BuildingMath — stateless math for the building system: tier lookup, tiered
 * output, cost scaling and the mine-to-resource mapping. Everything here
 * depends only on its arguments.
 */
public final class BuildingMath {

    public static final int[] tierSizes = {1, 10, 100};

    public static final HashSet tradepostNames = new HashSet(Arrays.asList("tradepost"));

    /**
     * The number of tier breakpoints that {@code value} has reached; 0 when the
     * upgrade has no breakpoints.
     */
    public static int tierFor(UpgradeRegistry.UpgradeDef d, int value) {
        if (d == null || d.buildingTierBreaks == null || d.buildingTierBreaks.length == 0) {
            return 0;
        }
        int tier = 0;
        // Counts breakpoints from the start and stops at the first one not reached, so breakpoints
        // are expected in ascending order. Example with breaks {10, 50}: value 5 gives 0, value 25
        // gives 1, value 50 gives 2.
        while (tier < d.buildingTierBreaks.length &&
                value >= d.buildingTierBreaks[tier]) tier++;
        return tier;
    }

    /**
     * True when the country has no deposit for the resource this mine extracts.
     */
    public static boolean isDepositMissing(String s, CountryState country) {
        // With no country, the deposit never counts as missing.
        if (country == null) return false;
        String resource = resourceForMine(s);
        // A building that is not a mine maps to a null resource and is never reported as missing a
        // deposit.
        return resource != null && !country.hasResourceDeposit(resource);
    }

    /**
     * Output multiplier for tier {@code idx}, clamped to the ends of the table;
     * 1.0 when no table is set or the entry is not positive.
     */
    public static double tierMultiplier(double[] mul, int idx) {
        if (mul == null || mul.length == 0) return 1.0;
        // Out-of-range indexes return the end entry as stored; only an in-range entry gets the
        // positive check below.
        if (idx < 0) return mul[0];
        if (idx >= mul.length) return mul[mul.length - 1];
        double v = mul[idx];
        return v > 0 ? v : 1.0;
    }

    /**
     * The resource id a mine extracts ({@code "coal"}, {@code "iron"});
     * null when the building is not a resource mine.
     */
    public static String resourceForMine(String mineKey) {
        if (mineKey == null) return null;
        // Unknown keys fall through to the null return after the switch.
        switch (BuildingUtils.normalizeKey(mineKey)) {
            case "ironmine":
                return "iron";
            case "coalmine":
                return "coal";
            case "oilwell":
                return "oil";
            case "coppermine":
                return "copper";
            case "aluminummine":
                return "aluminum";
            case "uraniummine":
                return "uranium";
            case "sawmill":
                return "wood";
            case "rubberplantation":
                return "rubber";
            default:
        }
        return null;
    }

    /**
     * Effective output of {@code base} copies, each weighted by the multiplier of
     * the tier it falls in (tiers split at {@code buildingTierBreaks}). Without
     * breakpoints or multipliers every copy counts once.
     */
    public static long totalOutput(UpgradeRegistry.UpgradeDef d, int base) {
        if (base <= 0) {
            return 0L;
        }
        if (d == null || d.buildingTierBreaks == null || d.buildingTierBreaks.length == 0 ||
                d.buildingTierOutputMul == null || d.buildingTierOutputMul.length == 0) {
            return base;
        }
        // Copies are numbered from 1. Tier t covers copies prevEnd through breaks[t]-1, and the
        // last tier covers everything up to base. Example with breaks {10}, multipliers {1.0, 1.5}
        // and base 15: tier 0 adds 1.0*9, tier 1 adds 1.5*6, for a total of 18.
        double total = 0.0;
        int prevEnd = 1;
        int tierIdx = 0;
        for (int t = 0; t <= d.buildingTierBreaks.length; t++) {
            int endCopy = (t < d.buildingTierBreaks.length)
                    ? Math.min(base, d.buildingTierBreaks[t] - 1)
                    : base;
            // Skips a tier that holds no copies, for example when the first break is 1 or less.
            if (endCopy >= prevEnd) {
                total += tierMultiplier(d.buildingTierOutputMul, tierIdx) * (endCopy - prevEnd + 1);
            }
            // Stops as soon as copy number base has been counted, so later breaks are ignored.
            if (endCopy >= base) {
                break;
            }
            // Math.max keeps the next tier's start from moving backwards when the breaks are not
            // ascending.
            prevEnd = Math.max(prevEnd, endCopy + 1);
            tierIdx++;
        }
        // The fractional part of the weighted sum is dropped.
        return Math.max(0L, (long) Math.floor(total));
    }

    /**
     * Building cost for the given level: linear growth in the level (capped at
     * 300), at least 1 and at most 1e15; 0 for a non-positive cost or negative level.
     */
    public static long scaledCost(int lvl, long c) {
        if (c <= 0 || lvl < 0) {
            return 0L;
        }
        // Every level above 300 costs the same as level 300.
        int capped = Math.min(lvl, 300);
        double factor = 1.0 + (capped * 0.040000000000000036);
        // The pow with exponent 1.0 leaves factor unchanged, so cost grows linearly. Example with
        // c=100: level 0 gives 138, and level 10 gives a factor of about 1.4, so about 193.
        double raw = c * 1.38 * Math.pow(factor, 1.0);
        if (raw > 1e15) {
            raw = 1e15;
        }
        // The result is at least 1, and the long cast truncates the fraction.
        return (long) Math.max(1, raw);
    }

}
