/*
 * Computes the game's balance numbers as static functions over CountryState and related game
 * objects: division templates, diplomacy, influence and war-score costs, autoclicker upgrade
 * income and prices, the per-country economic cycle, clean-run eligibility and seeded starting
 * levels for map cities. Most methods only read country fields, but spawnNation, ensureGarrison,
 * updateEconomicCycle, setResearchFocus and assignCityStartLevels write back into the objects they
 * receive. Map annotations are flat int arrays of lines, polylines and markers, and the helpers
 * for them never edit an array in place; they return either the same array or a new one, so
 * callers must keep the returned array. The static scale and the clean-run flags are shared
 * by every caller, and breakCleanRun latches the state that cleanRunBlockReason later reports.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;
import campaign.units.ArmyComposition;
import combat.DivisionStats;
import core.PowerCurve;
import app.editor.Easing;
import world.BattleOdds;
import app.editor.MapNode;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static; the only state the class keeps is in the static fields below.
 */
public final class WarBalance {

    // Lines are stored as six ints each: type, x1, y1, x2, y2, owner.
    public static final int[] EMPTY_LINES = new int[0];

    /**
     * Indexed by resource type 0..2. computeIncomeContribution uses it as the base income, and
     * autoclickerCooldown subtracts it from 150000; for type 0 that gives a cooldown base of
     * 110000.
     */
    public static final long[] BASE_INCOME = new long[]{
            40_000L, 30_000L, 25_000L
    };

    /**
     * Indexed by resource type. Entry 2 is zero, so autoclickerSpeed returns 0 for type 2 whatever
     * the modifiers and levels are.
     */
    public static final float[] AUTOCLICKER_SPEEDS = new float[]{
            22f, 15f, 0f
    };

    /**
     * Indexed by upgrade slot 0..2, not by resource type. upgradeCost multiplies the country's
     * last gross gold by this value to get one candidate for the gold base.
     */
    public static final int[] GROSS_GOLD_MULTIPLIERS = new int[]{
            42, 56, 70
    };

    /**
     * Indexed by upgrade slot. Each entry is three times its GROSS_GOLD_MULTIPLIERS counterpart,
     * and it scales base gold income plus the city income bonus in upgradeCost.
     */
    public static final int[] INCOME_MULTIPLIERS = new int[]{
            126, 168, 210
    };

    /**
     * Per-slot floor for the gold base in upgradeCost, and the whole base when no country is
     * given.
     */
    public static final long[] BASE_MIN_COST = new long[]{
            1_750L,
            2_450L,
            3_150L
    };

    /**
     * Indexed by resource type. upgradeCost switches on these strings to pick the cost field
     * (iron, consumerGoods or ammo) that receives the resource amount for slots 0 and 1.
     */
    public static final String[] UPGRADE_RESOURCES = new String[]{
            "iron", "consumerGoods", "ammo"
    };

    /**
     * Per-slot base resource amount. upgradeCost grows it by 1.3 per level, so slot 0 at level 2
     * needs 28 × 1.69 = 47.
     */
    public static final long[] BASE_RESOURCE_COST = new long[]{
            28L, 42L, 21L
    };

    /**
     * Ordered by upgrade slot. autoclickerIncome reads the slot 0 level and autoclickerSpeed reads
     * the slot 2 level.
     */
    public static final String[] UPGRADE_NAMES = new String[]{
            "autoclicker_upg_duration", "autoclicker_upg_cooldown", "autoclicker_upg_tempo"
    };

    /**
     * Indexed by the epoch clamped to 0..4. It is the highest level a main city can be given in
     * assignCityStartLevels.
     */
    public static final int[] MAIN_CITY_BASE_LEVELS = new int[]{
            5, 6, 7, 9, 10
    };
    /**
     * Same epoch indexing as MAIN_CITY_BASE_LEVELS, used as the level ceiling for cities that are
     * not main.
     */
    public static final int[] SECONDARY_CITY_BASE_LEVELS = new int[]{
            2, 2, 3, 3, 4
    };

    /**
     * When false, cleanRunBlockReason always reports "cleanrun_r_disabled", and breakCleanRun
     * still latches and logs but shows no toast.
     */
    public static boolean cleanRunEnabled = true;
    /**
     * Set once by breakCleanRun and never cleared by any code here, so one break lasts for the
     * rest of the process.
     */
    public static boolean cleanRunBroken = false;
    /**
     * Localization key stored by the first breakCleanRun call; cleanRunBlockReason falls back to
     * "cleanrun_r_console" when it is null.
     */
    public static String cleanRunBreakReason = null;
    public static boolean cleanRunNotified = false;

    // Paths are stored as (x, y) pairs; a pair starting with -1 opens a new polyline.
    public static final int[] EMPTY_PATHS = new int[0];

    /**
     * Ascending upper bounds read by cycleZone, which checks only the first seven. Example: 50 is
     * first below 60 at index 3, giving zone 3 and the key "cycle_zone_norm"; 97 and above give
     * zone 7.
     */
    public static final float[] SPEND_T = new float[]
            {
                    10f, 25f, 40f, 60f, 75f, 88f, 97f, 100f
            };

    public static final float[] SPEND_MUL = new float[]
            {
                    0.35f, 0.61f, 0.80f, 1.00f, 1.20f, 1.39f, 1.65f, 0.80f
            };

    public static final float[] GDP_DEV_W = new float[]
            {
                    0.25f, 0.40f, 0.70f, 1.00f, 1.30f, 1.60f, 2.00f, 0.70f
            };

    /**
     * Indexed by the zone from cycleZone. cycleZoneKey maps any index outside 0..7 to entry 3.
     */
    public static final String[] CYCLE_ZONE_KEYS = new String[]{
            "cycle_zone_depression",
            "cycle_zone_recession",
            "cycle_zone_stagnation",
            "cycle_zone_norm",
            "cycle_zone_steady_growth",
            "cycle_zone_fast_growth",
            "cycle_zone_boom",
            "cycle_zone_overheat"
    };

    // Markers are stored as eight ints each: x, y, three attributes, amount, radius, done flag.
    public static final int[] EMPTY_MARKERS = new int[0];

    public static final int[][] REFERENCE_SIZES = new int[][]{
            {855, 1000}, {959, 1000}, {1359, 1000}, {1437, 1530}, {1486, 937}, {1486, 999},
            {2730, 1598}, {2730, 2386}
    };

    /**
     * Volatile, so a write from one thread is seen by readers on others. scaleSpeed, clampLow and
     * lineWeight use it directly; asCount, scaleBySpeed, moveSpeed and recruitCost use its square.
     * The default of 1 makes all of them neutral.
     */
    public static volatile float scale = 1f;

    public static final float[] PROSP_K = new float[]{6.0f, 3.6f, 2.2f, 1.35f, 0.75f, 0.43f};

    public static final int[] DISPLAY_ORDER = new int[]{
            0, 1, 11, 2, 3, 4, 5, 6, 12, 13, 9
    };

    public static final String[] POLICY_KEYS = new String[]{
            "happiness", "highTaxes", "exhaustion", "nuclear", "workers", "taxHike", "draft",
            "damping", "relief", "cutBenefits", "net", "conscription", "elite", "socialCut", "voice"
    };

    /**
     * Largest fractional income gain from the duration upgrade. Saturation only approaches 1, so
     * income approaches but never reaches 1.3 times the base.
     */
    public static final float CG_INC_F = 0.30f;

    /**
     * The level at which upgradeSaturation reaches one half: level 8 gives 8 / (8 + 8) = 0.5.
     */
    public static final float CG_SAT_K = 8.0f;

    /**
     * Copies valid points in order and skips any that fall within minDistance of the last kept
     * point. It compares squared distances to avoid a square root. Because only the last kept
     * point is checked, a path that doubles back can still keep points close to earlier ones.
     * Returns the number of points written.
     */
    public static int thinPoses(int[] xs, int[] ys, int count, float minDistance, int[] outXs, int[] outYs, int maxOut) {
        float minDistanceSq = minDistance * minDistance;
        int kept = 0;
        for (int index = 0; index < count; index++) {
            int x = xs[index];
            // A negative x or y marks an entry to drop; dropping it does not reset the distance
            // check against the last kept point.
            if (x >= 0) {
                int y = ys[index];
                if (y >= 0) {
                    if (kept > 0) {
                        int last = kept - 1;
                        float dx = x - outXs[last];
                        float dy = y - outYs[last];
                        // Strict comparison: with minDistance 5 (squared 25), a point at offset
                        // (3, 4) gives exactly 25 and is kept.
                        if (dy * dy + dx * dx < minDistanceSq) {
                            continue;
                        }
                    }
                    outXs[kept] = x;
                    outYs[kept] = ys[index];
                    if (++kept >= maxOut) {
                        return kept;
                    }
                }
            }
        }
        return kept;
    }

    /**
     * A manual militia template is returned only when automation is off and the template holds at
     * least one unit. Otherwise the method builds two infantry and, given a country, may add
     * artillery and support. A null settings object or null country does not throw; either one
     * leads to the plain two-infantry result.
     */
    public static ArmyComposition buildMilitiaTemplate(TemplateConfig settings, CountryState country) {
        if (settings != null && !settings.militiaAuto) {
            ArmyComposition militiaTemplate = settings.militiaTemplate;
            if (militiaTemplate != null && militiaTemplate.getTotal() > 0) {
                return settings.militiaTemplate.copy();
            }
        }
        ArmyComposition template = new ArmyComposition();
        template.infantry = 2;
        if (country != null) {
            float infantryPower = armyPower(country.infantry + country.deployedInfantry, 0L, 0L);
            // Artillery is added only when artillery power, computed alone, is more than 15% of
            // infantry power computed alone. Deployed units count on both sides of the comparison.
            if (armyPower(0L, country.artillery + country.deployedArtillery, 0L) > infantryPower * 0.15f) {
                template.artillery = 1;
            }
            // The check is strict, so manpower of exactly 250000 gets no support.
            if (country.manpower > 250000L) {
                template.support = 1;
            }
        }
        return template;
    }

    public static float eraScaledBonus(float share, int year) {
        if (share <= 0f) {
            return 1f;
        }
        float eraFactor = year >= 1870 ? 0.15f : 1f;
        return Math.min(1f, share) * 4.5f * eraFactor + 1f;
    }

    /**
     * The cap is the spending multiplier times territoryDivisionFactor, truncated and held in
     * 3..40. A manual target (automation off and proTarget not -1) is clamped to 0..cap and
     * returned at once. Otherwise the target is 22% of total army power (35% when aggressive)
     * divided by 300, held in 3..autoCap. A null country gives 3.
     */
    public static int proDivisionTarget(TemplateConfig settings, CountryState country, boolean aggressive) {
        int target = 3;
        int cap;
        if (country == null) {
            cap = 3;
        } else {
            float actualMilitarySpending = country.actualMilitarySpending;
            float territoryFactor = territoryDivisionFactor(country);
            // The +0.001 lifts products such as 14.9999 to 15 before truncation. Example:
            // multiplier 1.5 and factor 10 give a cap of 15.
            cap = Math.max(3, Math.min(40, (int) (spendingMultiplier(actualMilitarySpending) * territoryFactor + 0.001f)));
        }
        if (settings != null && !settings.auto) {
            int proTarget = settings.proTarget;
            // A proTarget of -1 means no manual count, so it falls through to the automatic target
            // even when automation is off.
            if (proTarget != -1) {
                return Math.max(0, Math.min(cap, proTarget));
            }
        }
        int autoCap;
        if (country == null) {
            autoCap = 3;
        } else {
            float actualMilitarySpending = country.actualMilitarySpending;
            float territoryFactor = territoryDivisionFactor(country);
            autoCap = Math.max(3, Math.min(40, (int) (spendingMultiplier(actualMilitarySpending) * territoryFactor + 0.001f)));
        }
        if (country == null) {
            target = autoCap;
        } else {
            // Example: total army power 4000, not aggressive, gives a budget of 880; 880/300
            // truncates to 2 and is raised to the floor of 3. The aggressive budget of 1400 gives
            // 4.
            float budget = (armyPower(country.infantry, country.artillery, country.tanks)
                    + armyPower(country.deployedInfantry, country.deployedArtillery, country.deployedTanks))
                    * (aggressive ? 0.35f : 0.22f);
            // A zero or negative budget keeps the default target of 3.
            if (!(budget <= 0f)) {
                target = Math.max(3, Math.min(autoCap, (int) (budget / 300f)));
            }
        }
        return target;
    }

    // Returns the squared distance from (px, py) to the segment (ax, ay)-(bx, by).
    public static float distToSegment(float px, float py, float ax, float ay, float bx, float by) {
        // Projects the point onto the segment as a parameter u, clamps u to 0..1 and measures to
        // that closest point. Example: point (5,5) against (0,0)-(10,0) gives u = 0.5, closest
        // point (5,0) and a result of 25.
        float dx = bx - ax, dy = by - ay;
        float len2 = dx * dx + dy * dy;
        float u = 0f;
        // For a near-zero-length segment u stays 0, so the result is the squared distance to (ax,
        // ay) and no division by a tiny length occurs.
        if (len2 > 0.0001f) {
            u = ((px - ax) * dx + (py - ay) * dy) / len2;
            if (u < 0f) u = 0f;
            else if (u > 1f) u = 1f;
        }
        float cx = ax + u * dx - px, cy = ay + u * dy - py;
        return cx * cx + cy * cy;
    }

    /**
     * A manual pro template is returned only when automation is off and it is non-empty. Otherwise
     * the per-division power budget is split across infantry, artillery and cavalry by each
     * class's share of the country's power. Each share is divided by that class's per-unit power,
     * using the same 150, 90 and 180 weights as armyPower, with tanks filling the cavalry slot.
     * The result is then trimmed to fit the country's manpower.
     */
    public static ArmyComposition buildProTemplate(TemplateConfig settings, CountryState country, boolean aggressive) {
        if (settings != null && !settings.auto) {
            ArmyComposition proTemplate = settings.proTemplate;
            if (proTemplate != null && proTemplate.getTotal() > 0) {
                return settings.proTemplate.copy();
            }
        }
        // Raising the count to at least 1 ensures the per-division budget below is never divided
        // by zero.
        int divisions = Math.max(1, proDivisionTarget(settings, country, aggressive));
        ArmyComposition template = new ArmyComposition();
        if (country != null && divisions > 0) {
            float infantryPower = armyPower(country.infantry + country.deployedInfantry, 0L, 0L);
            float artilleryPower = armyPower(0L, country.artillery + country.deployedArtillery, 0L);
            float tankPower = armyPower(0L, 0L, country.tanks + country.deployedTanks);
            float totalPower = infantryPower + artilleryPower + tankPower;
            // Example: total power 5000 across 3 divisions at 22% gives a per-division budget of
            // about 366.7.
            float perDivision = (armyPower(country.infantry, country.artillery, country.tanks)
                    + armyPower(country.deployedInfantry, country.deployedArtillery, country.deployedTanks))
                    * (aggressive ? 0.35f : 0.22f) / divisions;
            if (!(totalPower <= 0.001f) && !(perDivision <= 0f)) {
                // Example: per-division budget 1500 with 60% infantry, 30% artillery and 10% tank
                // power gives 900/150 = 6 infantry, 450/90 = 5 artillery and 150/180, which rounds
                // to 1 cavalry. The caps are 18, 8 and 8.
                int infantry = Math.round(infantryPower / totalPower * perDivision / 150f);
                if (infantry < 0) {
                    infantry = 0;
                } else if (infantry > 18) {
                    infantry = 18;
                }
                template.infantry = infantry;
                int artillery = Math.round(artilleryPower / totalPower * perDivision / 90f);
                if (artillery < 0) {
                    artillery = 0;
                } else if (artillery > 8) {
                    artillery = 8;
                }
                template.artillery = artillery;
                int cavalry = Math.round(tankPower / totalPower * perDivision / 180f);
                if (cavalry < 0) {
                    cavalry = 0;
                } else if (cavalry > 8) {
                    cavalry = 8;
                }
                template.cavalry = cavalry;
                // When every class rounds to zero, one unit of the strongest class is used,
                // provided the stock is large enough (1000 infantry, or 50 tanks or artillery).
                // Infantry is the last fallback.
                if (template.getTotal() == 0) {
                    if (infantryPower >= artilleryPower && infantryPower >= tankPower
                            && country.infantry + country.deployedInfantry >= 1000L) {
                        template.infantry = 1;
                    } else if (tankPower >= artilleryPower && country.tanks + country.deployedTanks >= 50L) {
                        template.cavalry = 1;
                    } else if (country.artillery + country.deployedArtillery >= 50L) {
                        template.artillery = 1;
                    } else {
                        template.infantry = 1;
                    }
                }
                // One support unit per 8 combat units, at most 3; a 17-unit division gets 2.
                // Support is removed again when the country's manpower is less than three times
                // the division's manpower.
                int support = Math.min(3, template.getTotal() / 8);
                if (support > 0) {
                    template.support = support;
                    if (country.manpower < DivisionStats.manpowerOf(template) * 3L) {
                        template.support = 0;
                    }
                }
                // Example: manpower 10000 gives a limit of 5500. The 400 floor applies to small or
                // negative manpower.
                long manpowerLimit = Math.max(400L, (long) (Math.max(0L, country.manpower) * 0.55f));
                // Support is shed before any combat unit, so combat strength is trimmed only after
                // support reaches zero.
                while (template.support > 0 && DivisionStats.manpowerOf(template) > manpowerLimit) {
                    template.support--;
                }
                // Shrink the largest unit group until the division fits the manpower limit.
                while (template.getTotal() > 1 && DivisionStats.manpowerOf(template) > manpowerLimit) {
                    // On ties the loop removes infantry first, then artillery, then cavalry, then
                    // siege. It stops at one unit, so a single-unit division may still exceed the
                    // limit.
                    int currentInfantry = template.infantry;
                    int currentArtillery = template.artillery;
                    if (currentInfantry >= currentArtillery && currentInfantry >= template.cavalry
                            && currentInfantry >= template.siege) {
                        template.infantry = currentInfantry - 1;
                        continue;
                    }
                    int currentCavalry = template.cavalry;
                    if (currentArtillery >= currentCavalry && currentArtillery >= template.siege) {
                        template.artillery = currentArtillery - 1;
                        continue;
                    }
                    int currentSiege = template.siege;
                    if (currentCavalry >= currentSiege) {
                        template.cavalry = currentCavalry - 1;
                        continue;
                    }
                    template.siege = currentSiege - 1;
                }
            } else {
                template.infantry = 1;
            }
        } else {
            template.infantry = 1;
        }
        return template;
    }

    /**
     * Level 0 or below counts as level 1, and levels above 5 count as 5, so the result is one of
     * 1, 3, 5, 7 or 9. Level 3 gives 5.
     */
    public static float levelSpeedBonusMultiplier(int level) {
        int cappedLevel = level <= 0 ? 1 : Math.min(level, 5);
        return 1f + 2.0f * (cappedLevel - 1);
    }

    // Resamples the polylines at an even spacing; each tag packs the polyline index and the sample index.
    public static int samplePath(int[] path, float[] outPoints, long[] outTags, int maxSamples) {
        // The output arrays must hold 2 × maxSamples floats and maxSamples tags. The result is the
        // number of samples written, which is 0 for an empty path or a non-positive maxSamples.
        int points = pointCount(path);
        if (points != 0 && maxSamples > 0) {
            int paths = countPaths(path);
            float length = totalPathLength(path);
            float spacing = 14f;
            // Spacing starts at 14 and widens when the estimate (one sample per 14 units plus one
            // start per polyline) exceeds the budget. Example: length 2800 with 4 polylines
            // estimates 204 samples; with maxSamples 100 the spacing becomes 14 × 2.04 = 28.56.
            float estimate = length / 14f + paths;
            float limit = maxSamples;
            if (estimate > limit) {
                spacing = 14f * (estimate / limit);
            }
            int pathIndex = -1;
            int samples = 0;
            boolean started = false;
            float lastX = 0f;
            float lastY = 0f;
            int sampleInPath = 0;
            float untilNext = 0f;
            for (int point = 0; point < points && samples < maxSamples; point++) {
                if (isSeparator(point, path)) {
                    pathIndex++;
                    started = false;
                    sampleInPath = 0;
                    untilNext = 0f;
                } else {
                    int base = point * 2;
                    float x = path[base];
                    float y = path[base + 1];
                    // The first point of each polyline is always emitted, and the distance to the
                    // next sample restarts at one full spacing.
                    if (!started) {
                        int out = samples * 2;
                        outPoints[out] = x;
                        outPoints[out + 1] = y;
                        // Tag layout: bits 32..47 hold the low 16 bits of the polyline index, bit
                        // 62 is always set, and the low 32 bits hold the sample number within the
                        // polyline. Polyline 2, sample 5 gives 0x4000000200000005. Points before
                        // any separator carry index -1, which masks to 0xffff.
                        outTags[samples] = (long) (pathIndex & 0xffff) << 32 | 0x4000000000000000L
                                | sampleInPath & 0xffffffffL;
                        samples++;
                        untilNext = spacing;
                        sampleInPath++;
                        lastY = y;
                        lastX = x;
                        started = true;
                    } else {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        float segment = (float) Math.sqrt(dy * dy + dx * dx);
                        // Near-zero segments are skipped so that no division by their length
                        // occurs; the last point still moves to this vertex.
                        if (!(segment < 0.001f)) {
                            float dirX = dx / segment;
                            float dirY = dy / segment;
                            float travelled = 0f;
                            float remaining;
                            // Emits a sample every untilNext units along the segment until the
                            // rest of the segment is shorter. Example: spacing 14, segment 30,
                            // untilNext 14 gives samples at 14 and 28 with 2 left over.
                            while (true) {
                                remaining = segment - travelled;
                                if (!(untilNext <= remaining) || samples >= maxSamples) {
                                    break;
                                }
                                travelled += untilNext;
                                int out = samples * 2;
                                outPoints[out] = dirX * travelled + lastX;
                                outPoints[out + 1] = dirY * travelled + lastY;
                                outTags[samples] = (long) (pathIndex & 0xffff) << 32 | 0x4000000000000000L
                                        | sampleInPath & 0xffffffffL;
                                samples++;
                                sampleInPath++;
                                untilNext = spacing;
                            }
                            // The leftover is carried across the vertex: in the example, untilNext
                            // becomes 12, so spacing stays even around corners.
                            untilNext -= remaining;
                        }
                        lastY = y;
                        lastX = x;
                    }
                }
            }
            return samples;
        }
        return 0;
    }

    /**
     * One unit per 1000 people with a floor of 2000; null or small countries give 2000. A
     * population of 5,000,000 gives 5000.
     */
    public static long populationUnits(CountryState country) {
        if (country == null) {
            return 2000L;
        }
        return Math.max(2000L, Math.max(0L, country.getTotalPopulation()) / 1000L);
    }

    /**
     * Keeps only valid six-int records from the first 12, dropping the rest. Never returns null:
     * an empty result is always EMPTY_LINES.
     */
    public static int[] sanitizeLines(int[] lines) {
        int[] result = EMPTY_LINES;
        if (lines != null && lines.length >= 6) {
            // Only the first 12 records are examined. A fully valid 13-record array therefore
            // fails the equality below and is rebuilt with its first 12 records.
            int limit = Math.min(lines.length / 6, 12);
            int valid = 0;
            for (int index = 0; index < limit; index++) {
                int type = lines[index * 6];
                // Only types 0 and 1 pass; types 2 and 3 and anything outside 0..3 are dropped.
                if (type >= 0 && type < 4 && type != 2 && type != 3) {
                    valid++;
                }
            }
            // When every record passes, the caller's own array is returned, including any trailing
            // ints beyond the last full record.
            if (valid == lines.length / 6) {
                return lines;
            }
            if (valid == 0) {
                return result;
            }
            result = new int[valid * 6];
            int offset = 0;
            for (int index = 0; index < limit; index++) {
                int base = index * 6;
                int type = lines[base];
                if (type >= 0 && type < 4 && type != 2 && type != 3) {
                    System.arraycopy(lines, base, result, offset, 6);
                    offset += 6;
                }
            }
        }
        return result;
    }

    /**
     * Example: 400 against 100 gives a ratio of 4, a square root of 2 and a score of 200. An equal
     * or weaker aggressor always scores 100. Inputs below 1 count as 1, and the result is capped
     * at 99999.
     */
    public static int ratioStrengthScore(long aggressor, long defender) {
        double left = Math.max(1L, aggressor);
        double right = Math.max(1L, defender);
        double value = Math.pow(left / right, 0.5);
        return (int) Math.min(99_999L, Math.round(Math.max(1.0, value) * 100.0));
    }

    public static int[] sanitizePaths(int[] path) {
        int[] result = EMPTY_PATHS;
        if (path != null && path.length >= 4) {
            // Only the first 120 coordinate pairs are read; a trailing odd int is ignored.
            int limit = Math.min(path.length / 2, 120);
            int[] buffer = new int[limit * 2];
            int length = 0;
            boolean started = false;
            for (int point = 0; point < limit; point++) {
                int base = point * 2;
                int x = path[base];
                int y = path[base + 1];
                // Any pair with x of -1 becomes a separator normalized to (-1, 0) and opens a
                // polyline. Points before the first separator, and points with a negative
                // coordinate, are dropped.
                if (x == -1) {
                    buffer[length] = -1;
                    buffer[length + 1] = 0;
                    length += 2;
                    started = true;
                } else if (started && x >= 0 && y >= 0) {
                    buffer[length] = x;
                    buffer[length + 1] = y;
                    length += 2;
                }
            }
            // A length of zero means no separator was seen, because every kept point comes after
            // one.
            if (length == 0) {
                return result;
            }
            int[] trimmed = new int[length];
            System.arraycopy(buffer, 0, trimmed, 0, length);
            int count = pointCount(trimmed);
            int realPoints = 0;
            for (int point = 0; point < count; point++) {
                if (!isSeparator(point, trimmed)) {
                    realPoints++;
                }
            }
            // An array made only of separators is rejected as empty. Otherwise empty polylines
            // (separators with nothing between them) are kept.
            if (realPoints != 0) {
                result = trimmed;
            }
        }
        return result;
    }

    /**
     * Returns null when the run counts as clean, otherwise a localization key naming the first
     * failed check. The checks run in this order: disabled, already broken, tutorial, sandbox,
     * observer, AI-controlled, difficulty and handicap.
     */
    public static String cleanRunBlockReason() {
        if (!cleanRunEnabled) {
            return "cleanrun_r_disabled";
        }
        if (cleanRunBroken) {
            String reason = cleanRunBreakReason;
            return reason == null ? "cleanrun_r_console" : reason;
        }
        GameState current = GameState.current;
        // With no current game the result is null, the same as an eligible run.
        if (current == null) {
            return null;
        }
        if (current.tutorialActive) {
            return "cleanrun_r_tutorial";
        }
        if (current.sandboxEnabled) {
            return "cleanrun_r_sandbox";
        }
        if (current.observerMode) {
            return "cleanrun_r_observer";
        }
        if (current.autoPlay) {
            return "cleanrun_r_ai";
        }
        Difficulty difficulty = current.difficulty;
        // A missing difficulty, or one with ordinal below 2, reports "cleanrun_r_difficulty".
        // Higher difficulties must also meet the three thresholds below.
        if (difficulty != null && difficulty.ordinal() >= 2) {
            float playerScale = current.aiAggressivenessModifier;
            float aiStrength = difficulty.aiStrength * current.aiBattleBuffModifier;
            float aiIncome = difficulty.aiIncome * current.aiDevelopmentBuffModifier;
            // All three must reach their minimums. AI strength and income are the difficulty's
            // base values multiplied by this game's scale factors.
            if (!(playerScale < 0.499f) && !(aiStrength < 2.0979f) && !(aiIncome < 1.14885f)) {
                return null;
            }
            return "cleanrun_r_handicap";
        }
        return "cleanrun_r_difficulty";
    }

    /**
     * Copies at most the first 6 markers into a new array and clamps each one. The attributes at
     * offsets 2..4 are copied unchanged. Fewer than eight ints, or null, give EMPTY_MARKERS.
     */
    public static int[] sanitizeMarkers(int[] markers) {
        if (markers != null && markers.length >= 8) {
            int count = Math.min(markers.length / 8, 6);
            int length = count * 8;
            int[] result = new int[length];
            System.arraycopy(markers, 0, result, 0, length);
            for (int index = 0; index < count; index++) {
                int base = index * 8;
                int amount = result[base + 5];
                // Example: amount -5 becomes 0, radius 100 becomes 70, and a done flag of 3
                // becomes 0.
                result[base + 5] = amount < 0 ? 0 : Math.min(amount, 4000);
                int radius = result[base + 6];
                result[base + 6] = radius < 1 ? 1 : Math.min(radius, 70);
                int done = result[base + 7];
                if (done != 0 && done != 1) {
                    result[base + 7] = 0;
                }
            }
            return result;
        }
        return EMPTY_MARKERS;
    }

    /**
     * Income depends only on the slot 0 upgrade level; a null country reads as level 0 and earns
     * the base income.
     */
    public static long autoclickerIncome(int resourceType, CountryState country) {
        return computeIncomeContribution(resourceType, upgradeLevel(country, resourceType, 0));
    }

    /**
     * Rises toward 1 but never reaches it: level 8 gives 0.5, level 24 gives 0.75, and level 200
     * gives about 0.96.
     */
    public static float upgradeSaturation(int level) {
        if (level <= 0) return 0f;
        float l = (float) level;
        return l / (l + CG_SAT_K);
    }

    /**
     * Example: type 0 at level 8 gives 40000 × (1 + 0.5 × 0.3) = 46000. An invalid type earns 0.
     */
    public static long computeIncomeContribution(int resourceType, int durationLevel) {
        if (!isValidUpgradeType(resourceType)) {
            return 0L;
        }
        double base = BASE_INCOME[resourceType];
        return Math.round((upgradeSaturation(durationLevel) * CG_INC_F + 1.0) * base);
    }

    /**
     * Professional armies add 0.35 to the strategy bonus, and each strategy tier adds 0.10, with
     * negative tiers counted as 0. A professional army at tier 2 gets 1.55. This value and the
     * ramped AI tier are then passed to Easing.curve with the aggression.
     */
    public static float influenceRate(int aggression, int strategyTier, int aiTier, boolean professional) {
        float strategyBonus = 1f + (professional ? 0.35f : 0f);
        float strat = strategyBonus + 0.10f * Math.max(0, strategyTier);
        float ai = Easing.ramp(Math.max(0, aiTier), 0.10f, 0.85f, 1.35f);
        return Easing.curve(aggression, 0.22f, strat, ai);
    }

    /**
     * The base speed is multiplied by the country's speed modifier and then by up to 1.3 from the
     * slot 2 level. A null country or invalid type gives 0.
     */
    public static float autoclickerSpeed(int resourceType, CountryState country) {
        if (country != null && isValidUpgradeType(resourceType)) {
            float base = AUTOCLICKER_SPEEDS[resourceType];
            float speed = country.getAutoclickerSpeedModifier() * base;
            return (upgradeSaturation(upgradeLevel(country, resourceType, 2)) * 0.3f + 1f) * speed;
        }
        return 0f;
    }

    /**
     * Does nothing when the country already has infantry. The country must not be null. The
     * garrison grows with territory but is capped at a quarter of the reference country's
     * infantry, and that cap is never below 5000.
     */
    public static void ensureGarrison(CountryState country, CountryState reference, int territorySize) {
        if (country.getInfantry() > 0L) {
            return;
        }
        // Example at scale 1: territory 2000 gives 13000 infantry. A reference with 20000 infantry
        // caps it at 5000, and manpower is raised to at least 2500.
        long infantry = asCount(territorySize) * 4L + 5000L;
        if (reference != null) {
            infantry = Math.min(infantry, Math.max(5000L, reference.getInfantry() / 4L));
        }
        country.addInfantry(infantry);
        country.manpower = Math.max(country.manpower, infantry / 2L);
    }

    /**
     * Example: type 1 at level 8 gives (150000 - 30000) × (1 - 0.5 × 0.45) = 93000. Upgrades can
     * remove at most 45% of the base, and an invalid type returns the full 150000.
     */
    public static long autoclickerCooldown(int resourceType, int cooldownLevel) {
        if (!isValidUpgradeType(resourceType)) {
            return 150000L;
        }
        double base = !isValidUpgradeType(resourceType) ? 0L : 150000L - BASE_INCOME[resourceType];
        return Math.round((1.0 - upgradeSaturation(cooldownLevel) * 0.45f) * base);
    }

    /**
     * Returns null and changes nothing when the nation has no territory. A refresh updates size,
     * tier and core territory and fills unset army targets. A full spawn resets the country's war
     * state, floors its gold and manpower, adds a garrison and queues it for placement.
     */
    public static CountryState spawnNation(GameState state, NationInfo nation, boolean refreshOnly, CountryState reference) {
        int territorySize = nation.pixels;
        if (territorySize <= 0) {
            return null;
        }
        CountryState country = state.countries.get(nation.name);
        // Only an existing country can be refreshed; refreshOnly with no country falls through to
        // a full spawn.
        if (refreshOnly && country != null) {
            country.setTerritorySize(territorySize);
            country.setPowerTier(NationInfo.populationTier(territorySize));
            // Core territory can only grow during a refresh, never shrink.
            country.coreTerritorySize = Math.max(country.coreTerritorySize, asCount(territorySize));
            GovernmentForm currentForm = country.currentForm;
            if (country.targetConscription <= 0) {
                // The default of 10 is clamped into the government form's range. Example: min 15
                // and max 30 give 15. The military spending default of 45 below works the same
                // way.
                country.targetConscription = currentForm != null
                        ? (int) Math.max(currentForm.minConscription, Math.min(currentForm.maxConscription, 10f)) : 10;
            }
            if (country.targetMilitarySpending <= 0) {
                country.targetMilitarySpending = currentForm != null
                        ? (int) Math.max(currentForm.minMilitarySpending,
                        Math.min(currentForm.maxMilitarySpending, 45f)) : 45;
            }
            return country;
        }
        if (country == null) {
            country = new CountryState(nation.name);
            country.tag = nation.tag;
            country.customName = nation.customName;
        }
        // Order matters: the country is added and its fields set before ensureGarrison reads its
        // infantry and queueNationSpawn reads its power tier.
        state.addCountry(country);
        country.setTerritorySize(territorySize);
        country.coreTerritorySize = asCount(territorySize);
        country.setPowerTier(NationInfo.populationTier(territorySize));
        country.setPuppet(false, null);
        country.warExhaustion = 0f;
        country.gold = Math.max(country.gold, 1000L);
        country.manpower = Math.max(country.manpower, 20000L);
        // The gold ultimatum clock restarts from the spawn day.
        country.lastGoldUltimatumDay = state.day;
        ensureGarrison(country, reference, territorySize);
        queueNationSpawn(state, country, nation.id);
        return country;
    }

    /**
     * Clamps the stored level to 0..200, the same ceiling at which upgradeCost stops offering
     * upgrades. A null country or invalid type and slot gives 0.
     */
    public static int upgradeLevel(CountryState country, int resourceType, int upgrade) {
        if (country != null && isValidUpgrade(resourceType, upgrade)) {
            return Math.max(0, Math.min(200, country.getAutoclickerUpgradeLevel(resourceType, upgrade)));
        }
        return 0;
    }

    /**
     * The square root of territory is divided by 22 and truncated before clamping; territory 40000
     * gives 200/22, which truncates to 9. A null country gives 3.
     */
    public static int territoryDivisionFactor(CountryState country) {
        if (country == null) {
            return 3;
        }
        return Easing.clampInt((int) (Math.sqrt(Math.max(0, country.getTerritorySize())) / 22.0), 3, 28, 3);
    }

    /**
     * Returns null for an invalid type and slot or at level 200. Gold grows by 1.45 per level and
     * the resource amount by 1.3 per level. Slot 2 is paid in tempoMaterial, while slots 0 and 1
     * are paid in the resource named for the type.
     */
    public static UpgradeCost createUpgradeCost(CountryState country, int resourceType, int upgrade) {
        if (!isValidUpgrade(resourceType, upgrade)) {
            return null;
        }
        int level = upgradeLevel(country, resourceType, upgrade);
        if (level >= 200) {
            return null;
        }
        // GameState.get() is dereferenced directly, so a game state must exist when this is
        // called. A null difficulty means a multiplier of 1.
        Difficulty difficulty = GameState.get().difficulty;
        double difficultyMultiplier = difficulty != null ? difficulty.upgradeCostMultiplier : 1.0;
        double levelValue = level;
        double growth = Math.pow(1.45, levelValue);
        long goldBase = 0L;
        if (upgrade >= 0 && upgrade < 3) {
            long[] minCosts = BASE_MIN_COST;
            if (country == null) {
                goldBase = minCosts[upgrade];
            } else {
                long fromGross = Math.max(0L, country.lastGrossGold) * GROSS_GOLD_MULTIPLIERS[upgrade];
                long fromIncome = Math.max(0L, country.baseGoldIncome + country.cityIncomeBonus)
                        * INCOME_MULTIPLIERS[upgrade];
                // The gold base is the largest of the slot floor, gross gold times the gross
                // multiplier, and income times the income multiplier. Negative gross gold and
                // negative income count as 0.
                goldBase = Math.max(minCosts[upgrade], Math.max(fromGross, fromIncome));
            }
        }
        // Example: no country, slot 0, level 2 and multiplier 1 give 1750 × 2.1025 = 3679.375,
        // truncated to 3679. Results are capped at 1e17 and floored at 1.
        long gold = Math.max(1L, (long) Math.min(goldBase * growth * difficultyMultiplier, 1E17));
        UpgradeCost cost = new UpgradeCost(gold);
        double resourceBase = BASE_RESOURCE_COST[upgrade];
        // Example: slot 0 at level 2 gives 28 × 1.69 = 47.32, truncated to 47. Results are capped
        // at 1e12 and floored at 1.
        long resourceAmount = Math.max(1L, (long) Math.min(Math.pow(1.3, levelValue) * resourceBase, 1E12));
        if (upgrade == 2) {
            cost.tempoMaterial = resourceAmount;
        } else {
            String resource = UPGRADE_RESOURCES[resourceType];
            switch (resource) {
                case "consumerGoods":
                    cost.consumerGoods = resourceAmount;
                    break;
                case "ammo":
                    cost.ammo = resourceAmount;
                    break;
                case "iron":
                    cost.iron = resourceAmount;
                    break;
                default:
                    break;
            }
        }
        return cost;
    }

    /**
     * The second country's territory divided by the first's, capped at 2. Missing countries or an
     * empty first territory give 1. Example: first 2000 and second 500 give 0.25.
     */
    public static float territoryRatio(CountryState first, CountryState second) {
        return first != null && second != null && first.getTerritorySize() > 0
                ? Math.min(2f, (float) second.getTerritorySize() / first.getTerritorySize()) : 1f;
    }

    public static long minorActionCost(CountryState actor, CountryState target) {
        if (actor != null && target != null) {
            // populationUnits / 2000 is long division before the float conversion. A target with
            // 10,000,000 people gives 5000/2000 = 2, plus 20, for a base of 22.
            float base = populationUnits(target) / 2000L + 20L;
            return Math.round(actor.getDiplomacyCostMultiplier() * base);
        }
        return 0L;
    }

    /**
     * Example: distress 0.4 gives -10. Values outside 0..1 are clamped, so the penalty stays
     * between 0 and -25.
     */
    public static float distressPenalty(CountryState country) {
        if (country == null) {
            return 0f;
        }
        return clamp(country.cycleDistress, 0f, 1f) * -25f;
    }

    /**
     * Example: losses 6000 and 2000 population units give sqrt(6000/3000) × 6 ≈ 8.49. Morale 50
     * weights this by 0.5^1.2 ≈ 0.435, giving about 3.69, which rounds to 4. Morale 100 always
     * gives 0. Results below 1 are dropped and the cap is 25.
     */
    public static int weightedLossPoints(int morale, long losses, CountryState country) {
        if (losses > 0L && country != null) {
            double base = Math.sqrt(losses / (populationUnits(country) * 1.5)) * 6.0;
            double weighted = Math.pow(1.0 - Math.max(0, Math.min(100, morale)) / 100.0, 1.2) * base;
            if (weighted < 1.0) {
                return 0;
            }
            return (int) Math.min(25L, Math.round(weighted));
        }
        return 0;
    }

    /**
     * A spawn is queued only in spawn mode 1 with a war manager and a loaded map; otherwise
     * nothing happens. The entry is {nationIndex, tier}, with the tier clamped to 1..6.
     */
    public static void queueNationSpawn(GameState state, CountryState country, int nationIndex) {
        GameState current = GameState.current;
        if (GameSettings.get().combatMode == 1 && state.warManager != null) {
            int tier = Math.max(1, Math.min(6, country.getPowerTier()));
            WarManager warManager = state.warManager;
            if (warManager.map != null) {
                warManager.pendingSpawns.add(new int[]{nationIndex, tier});
            }
        }
    }

    /**
     * Example: losses 8000 against 2000 units give sqrt(4) × 4 = 8 points. Results below 1 give 0,
     * and the cap is 20.
     */
    public static int lossPoints(long losses, CountryState country) {
        if (losses > 0L && country != null) {
            double points = Math.sqrt((double) losses / populationUnits(country)) * 4.0;
            if (points < 1.0) {
                return 0;
            }
            return (int) Math.min(20L, Math.round(points));
        }
        return 0;
    }

    /**
     * Each level adds 1.5%, capped at 1.6 from level 40 on. A penalty multiplies by 0.6, and a
     * non-positive or NaN speed counts as 1. Level 20, penalized, at speed 2 gives 1.3 × 0.6 × 2 =
     * 1.56.
     */
    public static float progressMultiplier(float speed, int level, boolean penalized) {
        float levelFactor = clampRange(Math.max(0, level) * 0.015f + 1f, 1f, 1.6f);
        return (penalized ? levelFactor * 0.6f : levelFactor) * (!(speed > 0f) ? 1f : speed);
    }

    /**
     * Gold and a null resource pass through unchanged. Other resources are multiplied by the
     * market unit price, floored at 1, and with no market the price is 1.
     */
    public static long valueInGold(String resource, long amount, Market market) {
        if (amount <= 0L) {
            return 0L;
        }
        return resource != null && !"gold".equals(resource)
                ? amount * Math.max(1, market != null ? market.unitPrice(resource) : 1) : amount;
    }

    /**
     * Example: 70 gives 30/60 + 1 = 1.5 and 100 gives 2. Any value up to 40, negatives included,
     * gives 1.
     */
    public static float spendingMultiplier(float spending) {
        float clamped = Math.max(0f, Math.min(100f, spending));
        if (clamped <= 40f) {
            return 1f;
        }
        return (clamped - 40f) * 1f / 60f + 1f;
    }

    public static float growthRate(float share, float boost, boolean bonus, boolean extraBonus, float secondaryBoost) {
        float none = 0f;
        if (share <= 0f) {
            return 0f;
        }
        // A share of 0.25 or more reaches the full base. Below that the base follows the square
        // root, with a floor of 0.1, so a share of 0.001 and a share of 0.0025 give the same base.
        float base = (!(share <= 0f) ? Math.max(0.1f, (float) Math.sqrt(Math.min(1f, share / 0.25f))) : none)
                * 0.0007827789f;
        // Boost multiplies by up to 4 and the secondary boost by up to 2, both clamped to 0..1.
        // The flags then multiply by 1.5 and 1.25.
        float boosted = (unitFraction(boost) * 3f + 1f) * base;
        float rate = (unitFraction(secondaryBoost) * 1f + 1f) * boosted;
        if (bonus) {
            rate *= 1.5f;
        }
        return extraBonus ? rate * 1.25f : rate;
    }

    // Prefers nations with territory, then larger territory, then the lower index.
    public static boolean isPreferred(NationInfo candidate, NationInfo current) {
        // Used by indexNations to pick which of several same-named nations to keep.
        int size = candidate.pixels;
        boolean hasTerritory = size > 0;
        int otherSize = current.pixels;
        if (hasTerritory != otherSize > 0) {
            return hasTerritory;
        }
        if (hasTerritory && size != otherSize) {
            return size > otherSize;
        }
        // An equal index returns false, so the nation already held wins a full tie.
        return candidate.id < current.id;
    }

    /**
     * True when any type-1 line belongs to this owner or to no owner (-1).
     */
    public static boolean hasLineFor(int owner, int[] lines) {
        int count = lineCount(lines);
        for (int index = 0; index < count; index++) {
            int base = index * 6;
            if (lines[base] == 1) {
                int lineOwner = lines[base + 5];
                if (lineOwner == -1 || lineOwner == owner) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two clocks drive this update. Game days resample the economy every 5 days, move development
     * toward a target in 40..78 and update distress. Real seconds decay the click tempo and move
     * economicCycleValue toward a target built from development, tempo, distress and pressure. The
     * update reads and writes many cycle fields on the country.
     */
    public static void updateEconomicCycle(CountryState country, float realSeconds, float days, float pressure) {
        float lowerBound = 0f;
        if (country != null && !(days <= 0f)) {
            // Days accumulate, and once 5 are reached the timer restarts at 0, dropping the
            // excess.
            if (!((country.cycleDevTimer += days) < 5f)) {
                country.cycleDevTimer = 0f;
                // The sample falls as taxation rises: gross 1000 at taxation 50 gives 555.5.
                // Taxation below 1 counts as 1.
                float sample = Math.max(0f, 27.775f / Math.max(1f, country.actualTaxation) * country.lastGrossGold);
                if (!(sample <= 0f)) {
                    float cycleDevSample = country.cycleDevSample;
                    // The first positive sample seeds the smoothed value with a trend of 0.
                    if (cycleDevSample <= 0f) {
                        country.cycleDevSample = sample;
                        country.cycleDevTrend = 0f;
                    } else {
                        // The trend is the relative change against the smoothed value, which moves
                        // 8% toward each sample. Example: sample 110 against 100 gives a trend of
                        // 0.10 and a new smoothed value of 100.8.
                        float change = sample - cycleDevSample;
                        country.cycleDevTrend = change / cycleDevSample;
                        country.cycleDevSample = change * 0.08f + cycleDevSample;
                    }
                    // A trend of ±15% maps to ±30; a trend of 0.10 gives 20.
                    float growth = clamp(country.cycleDevTrend / 0.15f, -1f, 1f) * 30f;
                    float cycleGrowthHeld = country.cycleGrowthHeld;
                    // Positive growth is held for a while by cycleGrowthHeld, capped at 30.
                    // Negative growth is added directly below and is not held.
                    float heldGrowth = Math.max(cycleGrowthHeld > 0f ? Math.min(cycleGrowthHeld, 30f) : 0f,
                            Math.max(0f, growth));
                    // Example: growth 20 with nothing held gives a target of 70; growth -10 gives
                    // 40 plus whatever is still held.
                    float growthTarget = Math.min(0f, growth) + heldGrowth + 50f;
                    List<CountryState.ConstructionProject> underConstruction = country.underConstruction;
                    // Up to 8 points come from construction, reaching the full 8 at 4 projects.
                    float building = underConstruction == null ? 0f
                            : clamp(underConstruction.size() / 4f, 0f, 1f) * 8f;
                    float cycleBuildHeld = country.cycleBuildHeld;
                    float rawTarget = Math.max(building, cycleBuildHeld > 0f ? Math.min(cycleBuildHeld, 8f) : 0f)
                            + growthTarget;
                    float target = clamp(financialHealthBias(country) + rawTarget, 40f, 78f);
                    float cycleDevelopment = country.cycleDevelopment;
                    // Each sample moves development 75% of the way to the target, and it snaps to
                    // the target once within 0.01.
                    float rate = Math.max(0f, 5f) * 0.15f;
                    float delta = target - cycleDevelopment;
                    country.cycleDevelopment = clamp(!(Math.abs(delta) < 0.01f)
                            ? clamp(rate, 0f, 1f) * delta + cycleDevelopment : target, 40f, 78f);
                }
            }
            if (!(days <= 0f)) {
                // Held growth decays by 1/6 per day, so 30 points fade in 180 days unless the
                // current trend tops it up again.
                float cycleGrowthHeld = country.cycleGrowthHeld;
                country.cycleGrowthHeld = Math.max(Math.max(0f, clamp(country.cycleDevTrend / 0.15f, -1f, 1f) * 30f),
                        Math.max(0f,
                        (cycleGrowthHeld > 0f ? Math.min(cycleGrowthHeld, 30f) : 0f) - 0.16666667f * days));
                float cycleBuildHeld = country.cycleBuildHeld;
                List<CountryState.ConstructionProject> underConstruction = country.underConstruction;
                // Held building decays by 8/180 per day, so it also fades in 180 days.
                country.cycleBuildHeld = Math.max(underConstruction == null ? 0f
                        : clamp(underConstruction.size() / 4f, 0f, 1f) * 8f,
                        Math.max(0f,
                        (cycleBuildHeld > 0f ? Math.min(cycleBuildHeld, 8f) : 0f) - 0.044444446f * days));
            }
        }
        if (country != null && !(days <= 0f)) {
            float cycleDevTrend = country.cycleDevTrend;
            float distressGain;
            // Distress grows only when the trend is negative and development is below 50, with
            // full weakness at 40. At a trend of -15% and development 40 it takes 180 days to
            // reach 1. Otherwise it falls by 1/480 per day.
            if (cycleDevTrend >= 0f) {
                distressGain = 0f;
            } else {
                float weakness = clamp((50f - country.cycleDevelopment) / 10f, 0f, 1f);
                distressGain = clamp(-cycleDevTrend / 0.15f, 0f, 1f) * weakness;
            }
            if (distressGain > 0f) {
                country.cycleDistress = Math.min(1f, distressGain * days / 180f + country.cycleDistress);
            } else {
                country.cycleDistress = Math.max(0f, country.cycleDistress - days / 480f);
            }
        }
        // The country is dereferenced here without a null check, so callers must pass a non-null
        // country even though the blocks above tolerate null.
        float cycleDevelopment = country.cycleDevelopment;
        if (!(realSeconds <= 0f)) {
            float elapsedDays = days < 0f ? 0f : days;
            // The time since the last click accumulates. Within 0.15 real seconds of a click the
            // tempo is held; after that it halves every 7.5 seconds, so 0.8 becomes 0.4.
            boolean recentClick = (country.cycleSinceLastClick += realSeconds) <= 0.15f;
            float tempo = Math.max(0f, Math.min(1f, country.cycleClickTempo));
            country.cycleClickTempo = !recentClick && (tempo != 0f || Float.isNaN(realSeconds))
                    ? tempo * (float) Math.pow(0.5, realSeconds / 7.5f) : tempo;
            float development = clamp(cycleDevelopment, 40f, 100f);
            float penalty = Math.max(0f, pressure);
            float distress = -distressPenalty(country);
            float tempoRange = tempoBoostRange(development);
            // The target adds 8..20 points for full tempo on top of development, then subtracts
            // the distress penalty (0..25) and pressure, and is clamped to 0..100.
            float target = clamp(clamp(country.cycleClickTempo, 0f, 1f) * tempoRange + development - distress - penalty,
                    0f, 100f);
            // The pulse is consumed on every call. It can lift the value at once, but only up to
            // the higher of the target and development plus 35% of the tempo range.
            float pulse = Math.max(0f, country.cycleClickPulse);
            country.cycleClickPulse = 0f;
            if (pulse > 0f) {
                float pulseCap = Math.max(target, clamp(tempoRange * 0.35f + development - distress - penalty, 0f, 100f));
                float economicCycleValue = country.economicCycleValue;
                if (economicCycleValue < pulseCap) {
                    country.economicCycleValue = Math.min(pulseCap, economicCycleValue + pulse);
                }
            }
            float gap = target - country.economicCycleValue;
            // The value rises by up to 2.5 per day and falls by up to 0.9 per day, without
            // overshooting. A gap of -5 over 2 days gives a step of -1.8.
            float speed = gap < 0f ? 0.9f : 2.5f;
            float signum = Math.signum(gap);
            float step = Math.min(Math.abs(gap), speed * elapsedDays) * signum;
            float economicCycleValue = country.economicCycleValue;
            // Without pressure or distress the value cannot fall below 40, or below its current
            // value when that is already under 40. With either present the floor is 0.
            country.economicCycleValue = clamp(step + economicCycleValue,
                    !(penalty > 0f) && !(distress > 0f) ? Math.min(40f, economicCycleValue) : lowerBound, 100f);
        }
    }

    /**
     * Valid types and slots are 0..2, except that type 2 has no slot 2. Type 2's base speed is
     * also zero.
     */
    public static boolean isValidUpgrade(int resourceType, int upgrade) {
        return isValidUpgradeType(resourceType) && upgrade >= 0 && upgrade < 3 && (resourceType != 2 || upgrade != 2);
    }

    /**
     * Infantry contributes 150 per 1000 troops linearly; 10000 infantry start at 1500. Artillery
     * and then tanks are folded into that running total through PowerCurve.accumulate with their
     * own parameters.
     */
    public static float armyPower(long infantry, long artillery, long tanks) {
        return PowerCurve.accumulate(tanks, 50f, 180f,
                PowerCurve.accumulate(artillery, 50f, 90f, infantry / 1000f * 150f));
    }

    /**
     * Example: ratio 1 and multiplier 1 give (120 + 180) × 1.716 = 514.8, rounded to 515. The
     * ratio is capped at 2, so the base is at most 480.
     */
    public static long majorActionCost(CountryState actor, CountryState target) {
        if (actor != null && target != null) {
            float base = territoryRatio(actor, target) * 180f + 120f;
            return Math.round(actor.getDiplomacyCostMultiplier() * base * 1.716f);
        }
        return 0L;
    }

    /**
     * A much stronger actor pays less and a weaker one pays 1.5 times. Example: a strength ratio
     * of 3 gives 0.7. The target must not be null when the actor is given.
     */
    public static float strengthCostFactor(CountryState actor, CountryState target) {
        if (actor != null) {
            float ratio = actor.calculateTotalStrength() / Math.max(1f, target.calculateTotalStrength());
            if (ratio >= 6f) {
                return 0.45f;
            }
            if (ratio >= 4f) {
                return 0.55f;
            }
            if (ratio >= 2.5f) {
                return 0.7f;
            }
            if (ratio >= 1.5f) {
                return 0.85f;
            }
            if (ratio >= 1f) {
                return 1f;
            }
            return 1.5f;
        }
        return 1f;
    }

    /**
     * Example: 2,000,000 people give 100000 × 46.8 = 4,680,000. Any population up to 100,000 uses
     * the 5000 floor and gives 234,000.
     */
    public static long populationCost(CountryState country) {
        if (country == null) {
            return 0L;
        }
        return Math.round(Math.max(5000L, Math.max(0L, country.getTotalPopulation()) / 20L) * 46.8f);
    }

    /**
     * Counts separators, so points that come before the first separator do not form a counted
     * polyline.
     */
    public static int countPaths(int[] path) {
        int points = pointCount(path);
        int paths = 0;
        for (int point = 0; point < points; point++) {
            if (isSeparator(point, path)) {
                paths++;
            }
        }
        return paths;
    }

    /**
     * Only x is checked, with no bounds check; the index must be below pointCount.
     */
    public static boolean isSeparator(int point, int[] path) {
        return path[point * 2] == -1;
    }

    /**
     * A country that is not a puppet is always level 2. A puppet's level comes from its liberty
     * desire after subtracting integration.
     */
    public static int autonomyLevel(CountryState country) {
        if (country != null && country.isPuppet()) {
            return autonomyLevelFor(effectiveLibertyDesire(country));
        }
        return 2;
    }

    /**
     * Compares the smallest squared distance to any segment, or to a lone point, with radius
     * squared. A point 4 units from a segment is near for radius 5, since 16 ≤ 25. Null or empty
     * paths are never near.
     */
    public static boolean isNearPath(int[] path, float x, float y, float radius) {
        boolean near = false;
        if (path != null && path.length != 0) {
            int points = pointCount(path);
            float best = Float.MAX_VALUE;
            boolean hasPrevious = false;
            int previousX = 0;
            int previousY = 0;
            for (int point = 0; point < points; point++) {
                // A separator ends the current segment chain, so no segment joins two polylines.
                // Each polyline's first point is measured as a single point.
                if (isSeparator(point, path)) {
                    hasPrevious = false;
                } else {
                    int base = point * 2;
                    int pointX = path[base];
                    int pointY = path[base + 1];
                    float distance;
                    if (hasPrevious) {
                        distance = distToSegment(x, y, previousX, previousY, pointX, pointY);
                    } else {
                        float dx = x - pointX;
                        float dy = y - pointY;
                        distance = dx * dx + dy * dy;
                    }
                    if (distance < best) {
                        best = distance;
                    }
                    hasPrevious = true;
                    previousY = pointY;
                    previousX = pointX;
                }
            }
            if (best <= radius * radius) {
                near = true;
            }
        }
        return near;
    }

    /**
     * Example: liberty desire 30 gives level 1, 45 or more gives 2, and below 20 gives 0.
     */
    public static int autonomyLevelFor(float libertyDesire) {
        if (libertyDesire >= 45f) {
            return 2;
        }
        if (libertyDesire >= 20f) {
            return 1;
        }
        return 0;
    }

    public static boolean isValidUpgradeType(int resourceType) {
        return resourceType >= 0 && resourceType < 3;
    }

    /**
     * Sums segment lengths within each polyline; the gap between the end of one polyline and the
     * start of the next is not counted.
     */
    public static float totalPathLength(int[] path) {
        int points = pointCount(path);
        float length = 0f;
        float previousX = 0f;
        float previousY = 0f;
        boolean hasPrevious = false;
        for (int point = 0; point < points; point++) {
            if (isSeparator(point, path)) {
                hasPrevious = false;
            } else {
                int base = point * 2;
                int x = path[base];
                int y = path[base + 1];
                if (hasPrevious) {
                    float dx = x - previousX;
                    float dy = y - previousY;
                    length += (float) Math.sqrt(dy * dy + dx * dx);
                }
                previousX = x;
                previousY = y;
                hasPrevious = true;
            }
        }
        return length;
    }

    public static int lineType(int index, int[] lines) {
        return lines[index * 6];
    }

    /**
     * Each active goal adds a share scaled by the enemy's size weight. Example: total 2000 at
     * scale 1 gives weight 1, so full occupation 30, major 15, minor 5 and extra 4 add up to 54.
     */
    public static float warGoalScore(boolean withOccupation, boolean withMajorGoal, boolean withMinorGoal,
                                     boolean withExtraGoal, long occupied, long total) {
        float weight = sizeWeight(total);
        float score = 0f;
        if (withOccupation) {
            // An occupied value of zero or less is replaced by the total, so a war with occupation
            // but no count scores as fully occupied.
            score = 0f + occupationScore(occupied <= 0L ? Math.max(1L, total) : occupied, total);
        }
        if (withMajorGoal) {
            score += 15f * weight;
        }
        if (withMinorGoal) {
            score += Math.max(0.1f, weight) * 5f;
        }
        return withExtraGoal ? score + Math.max(0.1f, weight) * 4f : score;
    }

    /**
     * A null array is treated as empty. A new marker starts with amount 0 and done 0. The result
     * is always a new array unless the limit is reached.
     */
    public static int[] addMarker(int[] markers, int x, int y, int kind, int owner, int style, int radius) {
        if (markers == null) {
            markers = EMPTY_MARKERS;
        }
        // At 6 markers the input array comes back unchanged, so callers cannot tell from the
        // result alone whether the marker was added.
        if (markerCount(markers) >= 6) {
            return markers;
        }
        int[] result = new int[markers.length + 8];
        System.arraycopy(markers, 0, result, 0, markers.length);
        int length = markers.length;
        result[length] = x;
        result[length + 1] = y;
        result[length + 2] = kind;
        result[length + 3] = owner;
        result[length + 4] = style;
        result[length + 5] = 0;
        result[length + 6] = radius;
        result[length + 7] = 0;
        return result;
    }

    /**
     * Example: 500 occupied of 2000 with weight 1 gives 0.25 × 24 + 6 = 12. Any positive
     * occupation scores at least 6 times the weight.
     */
    public static float occupationScore(long occupied, long total) {
        if (occupied <= 0L) {
            return 0f;
        }
        float share = (total > 0L ? Math.min(1f, (float) occupied / total) : 1f) * 24f + 6f;
        return sizeWeight(total) * share;
    }

    /**
     * Example at scale 1: size 500 gives sqrt(0.25) = 0.5, and 2000 or more gives 1. Sizes of zero
     * or less give 0.05.
     */
    public static float sizeWeight(long size) {
        if (size <= 0L) {
            return 0.05f;
        }
        int scaled = asCount(size);
        if (scaled >= 2000) {
            return 1f;
        }
        return (float) Math.sqrt(Math.max(0.001f, scaled / 2000f));
    }

    /**
     * Accepts only Economy, Military or Politics, in any letter case. Returns true when the focus
     * changes. The first choice is free; later switches carry the costs below.
     */
    public static boolean setResearchFocus(int day, String researchFocusBranch, CountryState country) {
        boolean economy = "Economy".equalsIgnoreCase(researchFocusBranch);
        if (!economy && !"Military".equalsIgnoreCase(researchFocusBranch)
                && !"Politics".equalsIgnoreCase(researchFocusBranch)) {
            return false;
        }
        String currentBranch = country.researchFocusBranch;
        // Picking the branch already in focus changes nothing and returns false.
        if (currentBranch != null && currentBranch.equalsIgnoreCase(researchFocusBranch)) {
            return false;
        }
        boolean firstChoice = currentBranch == null || currentBranch.isEmpty();
        country.researchFocusBranch = researchFocusBranch;
        if (firstChoice) {
            return true;
        }
        // Switching focus halves the science points and drops queued research from other branches.
        country.sciencePoints = Math.max(0f, country.sciencePoints * 0.5f);
        // The debuff end is an absolute day, 90 days after the day of the switch.
        country.researchFocusDebuffUntilDay = day + 90;
        ArrayList<String> researchQueue = country.researchQueue;
        if (researchQueue != null) {
            // Walking backward keeps the remaining indexes valid while items are removed. Ids that
            // Technology does not recognize stay in the queue.
            for (int index = researchQueue.size() - 1; index >= 0; index--) {
                Technology technology = Technology.getById(country.researchQueue.get(index));
                if (technology != null) {
                    String branch = technology.branch;
                    if (branch != null && !branch.equalsIgnoreCase(researchFocusBranch)) {
                        country.researchQueue.remove(index);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Example: multiplier 1 gives 54.
     */
    public static long flatActionCost(CountryState country) {
        if (country == null) {
            return 0L;
        }
        return Math.round(country.getDiplomacyCostMultiplier() * 54f);
    }

    /**
     * An out-of-range index, or unchanged values, return the same array. Otherwise a copy is
     * returned with the amount and done flag replaced, without the clamping that sanitizeMarkers
     * applies.
     */
    public static int[] updateMarker(int index, int amount, int[] markers, int done) {
        if (index >= 0 && index < markerCount(markers)) {
            int base = index * 8;
            if (markers[base + 5] == amount && markers[base + 7] == done) {
                return markers;
            }
            int[] result = new int[markers.length];
            System.arraycopy(markers, 0, result, 0, markers.length);
            result[base + 5] = amount;
            result[base + 7] = done;
            return result;
        }
        return markers;
    }

    /**
     * Scale 2 gives 4. asCount, scaleBySpeed, moveSpeed and recruitCost use this square, while
     * scaleSpeed, clampLow and lineWeight use the plain scale.
     */
    public static float scaleSquared() {
        return scale * scale;
    }

    /**
     * Each stage is 25 points, capped at 4: 60 gives stage 2, and 100 or more gives stage 4.
     */
    public static int integrationStage(float integrationProgress) {
        if (integrationProgress <= 0f) {
            return 0;
        }
        return Math.min(4, (int) (integrationProgress / 25f));
    }

    public static int lineX1(int index, int[] lines) {
        return lines[index * 6 + 1];
    }

    /**
     * Keeps the sign and never rounds a nonzero value to zero. Example: scale 0.5 turns 3 into
     * 0.75, which becomes 1.
     */
    public static int scaleBySpeed(int value) {
        if (value == 0) return 0;
        int out = Math.round(scaleSquared() * value);
        if (value > 0) return Math.max(1, out);
        return Math.min(-1, out);
    }

    /**
     * Example: a part of 1 with a rest of 3 gives 1/4 × 40 = 10. A part of zero or less gives 0.
     */
    public static float shareScore(long part, long rest) {
        if (part <= 0L) {
            return 0f;
        }
        return Math.min(1f, (float) part / Math.max(1L, rest + part)) * 40f;
    }

    public static int lineY1(int index, int[] lines) {
        return lines[index * 6 + 2];
    }

    /**
     * Runs two passes over the cities. The first finds each city's nation and the lowest-id main
     * city of each nation. The second turns nation strength into an expected level, adds seeded
     * jitter and writes city.level. Null or empty lists do nothing. Cities must be MapNode
     * instances.
     */
    public static void assignCityStartLevels(List cities, WarManager warManager, long seed, int year) {
        if (cities != null && !cities.isEmpty()) {
            // Without a war manager no nation can be resolved, so the authored levels stay.
            if (warManager == null) {
                Budget.logger.log("CityStartLevels", "no WarManager \u2014 cities keep their authored levels");
                return;
            }
            // The epoch is clamped to 0..4 so that it can index the base level arrays.
            int epoch = Technology.getEpochByYear(year);
            if (epoch < 0) {
                epoch = 0;
            } else if (epoch > 4) {
                epoch = 4;
            }
            int mainBase = MAIN_CITY_BASE_LEVELS[epoch];
            int secondaryBase = SECONDARY_CITY_BASE_LEVELS[epoch];
            HashMap<Integer, Integer> mainCityByNation = new HashMap<>();
            int[] nationIndices = new int[cities.size()];
            for (int index = 0; index < cities.size(); index++) {
                MapNode city = (MapNode) cities.get(index);
                // The packed tile's high 32 bits become the first argument of nationIndexAt and
                // its low 32 bits the second.
                long tile = MapProjection.worldToTile(warManager, city.x, city.y);
                int nationIndex = warManager.nationIndexAt((int) (tile >> 32), (int) tile);
                nationIndices[index] = nationIndex;
                // Only the lowest-id main city of each nation receives the capital bonus below.
                if (nationIndex != -1 && city.main) {
                    Integer mainId = mainCityByNation.get(nationIndex);
                    if (mainId == null || city.id < mainId.intValue()) {
                        mainCityByNation.put(nationIndex, city.id);
                    }
                }
            }
            int assigned = 0;
            long levelSum = 0L;
            for (int index = 0; index < cities.size(); index++) {
                MapNode city = (MapNode) cities.get(index);
                int nationIndex = nationIndices[index];
                float strength;
                NationInfo nation;
                if (nationIndex != -1 && (nation = warManager.nationAt(nationIndex)) != null) {
                    String tag = nation.tag;
                    float historical;
                    if (tag != null && !tag.isEmpty()
                            && (historical = HistoricalStrength.forTag(nation.tag.toLowerCase(Locale.ROOT).trim())) != -1f) {
                        strength = historical < 0f ? 0f : historical > 1f ? 1f : historical;
                    } else {
                        // Current population is used first; initial population is used when the
                        // current value is zero or below.
                        int population = nation.population;
                        if (population <= 0) {
                            population = nation.initialPopulation;
                        }
                        float scaled = Math.max(1f, asCount(population));
                        // Population is mapped to 1..5 by interpolating between these values on a
                        // log scale. Example: 5477 lies halfway between 3000 and 10000 in log
                        // terms, giving 2.5. Anything above 80000 gives 5.
                        float[] knees = {1f, 3000f, 10000f, 30000f, 80000f};
                        float knee;
                        if (!(scaled <= knees[0])) {
                            int step = 1;
                            while (true) {
                                if (step >= 5) {
                                    knee = 5;
                                    break;
                                }
                                float upper = knees[step];
                                if (scaled <= upper) {
                                    float lower = knees[step - 1];
                                    double log = Math.log(scaled);
                                    double lowerValue = lower;
                                    knee = (float) ((log - Math.log(lowerValue)) / (Math.log(upper) - Math.log(lowerValue)))
                                            + step;
                                    break;
                                }
                                step++;
                            }
                        } else {
                            knee = 1f;
                        }
                        // The knee value from 1..5 becomes 0..1 strength; 2.5 gives 0.375.
                        float normalized = (knee - 1f) / 4f;
                        strength = normalized < 0f ? 0f : normalized > 1f ? 1f : normalized;
                    }
                } else {
                    strength = 0f;
                }
                int maxLevel;
                if (city.main) {
                    maxLevel = mainBase;
                } else {
                    maxLevel = secondaryBase;
                }
                // Cities outside every nation have strength 0 and a ceiling of 2.
                if (nationIndex == -1) {
                    maxLevel = Math.min(maxLevel, 2);
                }
                // Example: a main city in epoch 2 (ceiling 7) at strength 1 expects 1 + 6 × 0.58 =
                // 4.48, or 6.38 with the capital bonus.
                float expected = (maxLevel - 1f) * 0.58f * (float) Math.pow(strength, 1.35) + 1f;
                if (city.main) {
                    Integer mainId = mainCityByNation.get(nationIndex);
                    if (mainId != null && mainId.intValue() == city.id) {
                        expected += 1.9f;
                    }
                }
                // Deterministic per-city jitter from the seed and the city id (xorshift).
                long seedMix = -7046029254386353131L * seed;
                long random = city.id * 2685821657736338717L + seedMix;
                // Xorshift cannot leave an all-zero state, so zero is replaced by a fixed nonzero
                // value.
                if (random == 0L) {
                    random = 244837814094590L;
                }
                long step1 = random ^ random << 13;
                long step2 = step1 ^ step1 >>> 7;
                long step3 = step2 ^ step2 << 17;
                long step4 = step3 ^ step3 << 13;
                long step5 = step4 ^ step4 >>> 7;
                // The masked 31-bit value divided by 2^31 lies in 0..1, giving jitter of
                // -0.85..+0.85. An expectation of 6.38 therefore rounds to 6 or 7.
                int rounded = Math.round(((step5 ^ step5 << 17) & 0x7fffffffL) / 2.1474836E09f * 1.7f + -0.85f + expected);
                // The final level is held in 1..min(10, ceiling); rounding can never push a city
                // above its epoch ceiling.
                int level = Math.min(10, maxLevel);
                if (rounded < 1) {
                    level = 1;
                } else if (rounded <= level) {
                    level = rounded;
                }
                city.level = level;
                assigned++;
                levelSum += (long) level;
            }
            Budget.logger.log("CityStartLevels",
                    new StringBuilder("assigned starting levels to ").append(assigned).append(" cities, epoch=")
                    .append(epoch).append(", mean level=").append(assigned > 0 ? (float) levelSum / assigned : 0f)
                    .toString());
        }
    }

    /**
     * Returns 0 when nothing is occupied. The target must not be null. The occupied share is worth
     * up to 756, scaled by the strength cost factor, by integration and by autonomy.
     */
    public static float puppetWarScore(CountryState attacker, CountryState target, long occupied, long total) {
        if (occupied <= 0L) {
            return 0f;
        }
        float autonomyFactor = 1f;
        float share = (total > 0L ? Math.min(1f, (float) occupied / total) : 1f) * 756f;
        // Integration lowers the score from 1 at stage 0 to 0.6 at stage 4; stage 2 gives 0.6 ×
        // 0.5 + 0.5 = 0.8.
        float integration = Math.max(0.2f, 1f - Math.min(4, Math.max(0, integrationStage(target.getIntegrationProgress()))) * 0.2f)
                * 0.5f + 0.5f;
        float score = strengthCostFactor(attacker, target) * share * integration;
        // Autonomy level 0 scales by 0.6, level 1 by 1 and level 2 by 1.4. Example: half occupied,
        // stage 2, equal strength and level 1 give 378 × 0.8 = 302.4.
        int autonomy = autonomyLevel(target);
        if (autonomy != 0) {
            if (autonomy != 1) {
                autonomyFactor = 1.4f;
            }
        } else {
            autonomyFactor = 0.6f;
        }
        return score * autonomyFactor;
    }

    public static int lineY2(int index, int[] lines) {
        return lines[index * 6 + 4];
    }

    /**
     * Returns the smaller of two linear terms, and only the first is clamped to 22..130 times the
     * scale. At scale 1, a value of 100 gives 25 (the first term), and a value of 10 gives 11.5,
     * since the second term drops below the floor.
     */
    public static float clampLow(float value) {
        float scale = WarBalance.scale;
        float a = 0.11f * value + 14f * scale;
        float min = 22f * scale;
        if (a < min) a = min;
        float max = 130f * scale;
        if (a > max) a = max;
        float b = 0.55f * value + 6f * scale;
        return b < a ? b : a;
    }

    /**
     * Ranges from 8 at development 40 or below to 20 at 78 or above; 59 gives 14.
     */
    public static float tempoBoostRange(float development) {
        return clamp((development - 40f) / 38f, 0f, 1f) * 12f + 8f;
    }

    /**
     * Returns the index of the first SPEND_T bound above the clamped value. A value equal to a
     * bound moves to the next zone: 60 gives zone 4.
     */
    public static int cycleZone(float value) {
        float clamped = clamp(value, 0f, 100f);
        for (int zone = 0; zone < 7; zone++) {
            if (clamped < SPEND_T[zone]) {
                return zone;
            }
        }
        return 7;
    }

    /**
     * Straight-line length between the record's endpoints; (0,0)-(3,4) gives 5.
     */
    public static float lineLength(int index, int[] lines) {
        int base = index * 6;
        float dx = lines[base + 3] - lines[base + 1];
        float dy = lines[base + 4] - lines[base + 2];
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * A nation with territory is returned as it is. Otherwise it is looked up by name in a map
     * such as the one from indexNations. A null name gives null.
     */
    public static NationInfo resolveNation(NationInfo nation, HashMap nationsByName) {
        if (nation == null) {
            return null;
        }
        if (nation.pixels > 0) {
            return nation;
        }
        String name = nation.name;
        return name != null ? (NationInfo) nationsByName.get(name) : null;
    }

    /**
     * Out-of-range zones fall back to entry 3.
     */
    public static String cycleZoneKey(int zone) {
        boolean valid = zone >= 0 && zone < 8;
        String[] keys = CYCLE_ZONE_KEYS;
        return valid ? keys[zone] : keys[3];
    }

    /**
     * Example at scale 1: length 130 gives 0.5. The weight is clamped to 0.3..1, so short lines
     * still count for 0.3.
     */
    public static float lineWeight(float length) {
        float weight = length / (260f * scale);
        if (weight < 0.3f) {
            return 0.3f;
        }
        return weight > 1f ? 1f : weight;
    }

    /**
     * Elements must be NationInfo or null, because the raw collection is cast. Nations without a
     * name or territory are skipped, and an empty map is returned for null.
     */
    public static HashMap indexNations(Collection collection) {
        HashMap<String, NationInfo> map = new HashMap<>();
        if (collection == null) {
            return map;
        }
        for (NationInfo nation : (Collection<NationInfo>) collection) {
            if (nation != null) {
                String name = nation.name;
                if (name != null && nation.pixels > 0) {
                    NationInfo existing = map.get(name);
                    // A later nation replaces the stored one only when isPreferred ranks it
                    // higher.
                    if (existing != null && !isPreferred(nation, existing)) {
                        continue;
                    }
                    map.put(nation.name, nation);
                }
            }
        }
        return map;
    }

    public static float lineWeightAt(int index, int[] lines) {
        return lineWeight(lineLength(index, lines));
    }

    public static float scaledBoost(float value) {
        return clampRange(value, 0f, 1f) * 3f + 1f;
    }

    /**
     * A country that is not a puppet reports 100, which maps to full autonomy. For puppets,
     * integration progress lowers the result, clamped to 0..100. Example: desire 50 and
     * integration 40 give 10, which is autonomy level 0.
     */
    public static float effectiveLibertyDesire(CountryState country) {
        if (country != null && country.isPuppet()) {
            float libertyDesire = country.getLibertyDesire();
            String integrationMasterName;
            float integrationProgress;
            // Integration counts only when the integrating master is the current puppet master.
            if (country.isPuppet() && country.getPuppetMasterName() != null
                    && (integrationMasterName = country.getIntegrationMasterName()) != null
                    && integrationMasterName.equals(country.getPuppetMasterName())) {
                integrationProgress = country.getIntegrationProgress();
            } else {
                integrationProgress = 0f;
            }
            return Math.max(0f, Math.min(100f, libertyDesire - integrationProgress));
        }
        return 100f;
    }

    /**
     * Half the influence cost, never below 1.
     */
    public static long financeRelationCost(CountryState payer, CountryState target) {
        return Math.max(1L, financeInfluenceCost(payer, target) / 2L);
    }

    /**
     * A null target costs 1000. Otherwise the base grows with the target's population, and the
     * payer's budget raises it to half of the larger of last gross gold and a daily share of the
     * treasury.
     */
    public static long financeInfluenceCost(CountryState payer, CountryState target) {
        if (target == null) {
            return 1000L;
        }
        // Example: 2000 population units give 500 + 250 = 750.
        long base = populationUnits(target) / 4L + 250L;
        long budget = payer != null
                ? Math.max(base, Math.round(Math.max(payer.lastGrossGold, payer.getGold() / 365L) * 0.5)) : base;
        // Existing influence raises the price: 50 influence triples it. Modifier slot 4 of the
        // payer then scales it, and the result is at least 100.
        return Math.max(100L,
                Math.round(((payer != null ? target.getInfluence(payer.getName()) : 0) / 25f + 1f) * budget
                * (payer != null ? Modifiers.multiplier(4, payer) : 1f)));
    }

    public static boolean influenceClickCompletes(CountryState payer, CountryState target) {
        int influence = target.getInfluence(payer.getName());
        if (influence >= 100) {
            return false;
        }
        Integer clicks = payer.financeInfluenceClicks.get(target.getName());
        // Clicks needed: round((1 + influence/15) × 9), so influence 30 needs 27. Missing click
        // counts read as 0. Influence of 100 or more never completes.
        return (clicks != null ? clicks.intValue() : 0) + 1
                >= Math.max(1, Math.round((Math.max(0, influence) / 15f + 1f) * 9f));
    }

    /**
     * The reason must not be null, because it is concatenated into the log line.
     */
    public static void breakCleanRun(String reason) {
        // Only the first break is kept; later reasons are ignored.
        if (cleanRunBroken) {
            return;
        }
        cleanRunBroken = true;
        cleanRunBreakReason = reason;
        Budget.logger.log("CleanRun", "Run is no longer clean: ".concat(reason));
        // When clean runs are disabled, only the state and the log line change.
        if (!cleanRunEnabled) {
            return;
        }
        // Any exception from the toast is swallowed, so breaking the run never fails the caller.
        try {
            MapScreen screen = MapScreen.instance;
            if (screen != null) {
                screen.showToast(LanguageManager.format("cleanrun_toast_broken", LanguageManager.get(reason)));
            }
        } catch (Exception e) {
            // the toast is optional
        }
    }

    /**
     * Same rule as influence with 3 clicks per step: relation 30 needs round(3 × 3) = 9 clicks.
     */
    public static boolean relationClickCompletes(CountryState payer, CountryState target) {
        int aiRelation = target.getAiRelation(payer.getName());
        if (aiRelation >= 100) {
            return false;
        }
        Integer clicks = payer.financeRelationClicks.get(target.getName());
        return (clicks != null ? clicks.intValue() : 0) + 1
                >= Math.max(1, Math.round((Math.max(0, aiRelation) / 15f + 1f) * 3f));
    }

    /**
     * Ranges from -12 to +4 and lowers the development target when the budget is in deficit or
     * when gold is piling up far beyond the reserve.
     */
    public static float financialHealthBias(CountryState country) {
        float noSurplus = 0f;
        if (country == null) {
            return 0f;
        }
        long gross = Math.max(1L, country.lastGrossGold);
        float netRatio = (float) country.lastNetGoldIncome / gross;
        // A 25% deficit reaches -12, and a 45% surplus reaches +4. Example: gross 1000 and net 225
        // give a ratio of 0.5 toward the cap, or +2.
        float netBias = netRatio < 0f ? clamp(-netRatio / 0.25f, 0f, 1f) * -12f : clamp(netRatio / 0.45f, 0f, 1f) * 4f;
        // The reserve is 60 times gross gold, at least 1000. Gold above it lowers the bias, by up
        // to -12 at four reserves of surplus.
        long reserve = Math.max(1000L, gross * 60L);
        long surplus = country.getGold() - reserve;
        return clamp(netBias + (surplus > 0L ? clamp((float) surplus / reserve / 4f, 0f, 1f) * -12f : noSurplus),
                -12f, 4f);
    }

    /**
     * Example: strength 300 over 20 days captures 1 × 0.22 × 0.5 = 11% of the available amount. An
     * empty template, non-positive days or no stock give 0.
     */
    public static long capturedAmount(ArmyComposition template, long available, int days) {
        if (template != null && template.getTotal() > 0 && days > 0 && available > 0L) {
            return (long) (available * Math.min(0.5f,
                    Math.min(1.5f, DivisionStats.strengthOf(template) / 300f) * 0.22f * Math.min(1f, days / 40f)));
        }
        return 0L;
    }

    public static boolean isLongLine(float length) {
        return length >= 260f;
    }

    public static float winChance(ArmyComposition attacker, ArmyComposition defender) {
        float defenderStrength = 0f;
        if (attacker != null && attacker.getTotal() > 0) {
            float attackerStrength = DivisionStats.strengthOf(attacker);
            if (defender != null && defender.getTotal() > 0) {
                defenderStrength = DivisionStats.strengthOf(defender);
            }
            // With no usable defender the result is an even 0.5; with no usable attacker it is 0.
            if (defenderStrength <= 0.001f) {
                return 0.5f;
            }
            return BattleOdds.estimate(attackerStrength, defenderStrength, 0.5f, 0.05f);
        }
        return 0f;
    }

    /**
     * Countries that are not puppets count as fully autonomous, because autonomyLevel gives them
     * 2.
     */
    public static boolean isFullyAutonomous(CountryState country) {
        return autonomyLevel(country) >= 2;
    }

    /**
     * Returns the index of the closest type-1 line by squared segment distance, or -1 if none
     * qualifies.
     */
    public static int nearestLine(float x, float y, int owner, int[] lines) {
        int count = lineCount(lines);
        float best = Float.MAX_VALUE;
        int bestIndex = -1;
        for (int index = 0; index < count; index++) {
            int base = index * 6;
            if (lines[base] == 1) {
                // A negative owner turns off the owner filter, and unowned lines (-1) match any
                // owner.
                if (owner >= 0) {
                    int lineOwner = lines[base + 5];
                    if (lineOwner != -1 && lineOwner != owner) {
                        continue;
                    }
                }
                float ax = lines[base + 1];
                float ay = lines[base + 2];
                float bx = lines[base + 3];
                float distance = distToSegment(x, y, ax, ay, bx, lines[base + 4]);
                if (distance < best) {
                    bestIndex = index;
                    best = distance;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Divides by the square of the scale. Positive inputs never drop below 1, and values at or
     * below zero are returned unchanged. Example at scale 2: 10 gives 2.5, rounded to 3.
     */
    public static int asCount(long raw) {
        if (raw <= 0) return (int) Math.max(Integer.MIN_VALUE, raw);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round((double) raw / scaleSquared())));
    }

    /**
     * Example: 0.456 gives 46; inputs outside 0..1 are clamped first.
     */
    public static int roundToPercent(float x) {
        return Math.round(unitFraction(x) * 100f);
    }

    /**
     * Example: 1000 gives 1000 / 1696 ≈ 0.59. Amounts up to about 57 use the 640 floor, and
     * amounts of about 2057 or more use the 2880 cap.
     */
    public static float progressRate(float amount) {
        if (amount <= 0f) {
            return 0f;
        }
        return amount / (!(amount <= 0f) ? clampRange(1.12f * amount + 576f, 640f, 2880f) : 640f);
    }

    /**
     * Terrain is clamped to 0.35..1.4, and each level adds 12%. Load above about 1.67 divides the
     * speed: at scale 1, terrain 1 and level 0, load 0 gives 16 and load 5 gives 16/3.
     */
    public static float moveSpeed(float terrain, float load, int level) {
        float terrainFactor = Math.min(1.4f, Math.max(0.35f, terrain));
        float levelFactor = Math.max(0, level) * 0.12f + 1f;
        return scaleSquared() * 16f * terrainFactor * levelFactor / Math.max(1f, load * 0.6f);
    }

    /**
     * The per-unit price starts at 65 divided by the square of the scale and is multiplied by a
     * pressure that rises with capacity usage. Efficiency, markup, modifier and a bulk surcharge
     * follow. The total is never below 6500.
     */
    public static long recruitCost(int count, float usage, int capacity, float upperKnee, float efficiency,
                                   float markup, float modifier) {
        if (count <= 0) {
            return 0L;
        }
        float base = 65f / Math.max(0.0001f, scaleSquared());
        float capacityValue = capacity;
        // Usage up to 5.5% of capacity, and never less than 24, is cheap at a pressure of 0.45.
        float knee = Math.max(24f, 0.055f * capacityValue);
        float pressure = 0.45f;
        if (!(usage <= knee)) {
            float upper = Math.max(knee + 1f, upperKnee);
            float progress = (usage - knee) / (upper - knee);
            // Between the two knees the pressure rises linearly from 1 to 3.2. Past the upper knee
            // a power curve continues from 3.2 up to 9.0 over the next 45% of capacity, so the two
            // curves meet.
            pressure = progress <= 1f ? progress * 2.2f + 1f
                    : (float) Math.pow(Math.min(1f, (usage - upper) / Math.max(1f, capacityValue * 0.45f)), 1.350000023841858)
                    * 5.8f + 3.2f;
        }
        float perUnit = base * pressure;
        float afterEfficiency = Math.max(0.2f, efficiency) * perUnit;
        float afterMarkup = Math.max(1f, markup) * afterEfficiency;
        float total = Math.max(0.4f, modifier) * afterMarkup * count;
        // Example: 100 units at low usage cost 29.25 each, 2925 in total, times 1.04, about 3042,
        // which the floor lifts to 6500.
        return Math.max(6500L, (long) ((Math.max(0, count) / Math.max(1f, scaleSquared() * 2500f) + 1f) * total));
    }

    public static int nearestMarker(int[] markers, float x, float y, float radius) {
        float bestSq = radius * radius;
        int count = markerCount(markers);
        int best = -1;
        for (int index = 0; index < count; index++) {
            int base = index * 8;
            // Markers whose done flag is 1 are skipped.
            if (markers[base + 7] != 1) {
                float dx = x - markers[base];
                float dy = y - markers[base + 1];
                float distance = dy * dy + dx * dx;
                // With ≤, a later marker at the same distance replaces an earlier one. The result
                // is -1 when nothing lies within the radius.
                if (distance <= bestSq) {
                    best = index;
                    bestSq = distance;
                }
            }
        }
        return best;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Without both countries the chance is 75.
     */
    public static int acceptanceChance(CountryState asker, CountryState target) {
        if (asker != null && target != null) {
            // A target more than three times stronger returns 101, one above the cap used below.
            if ((float) target.calculateTotalStrength() / Math.max(1, asker.calculateTotalStrength()) > 3f) {
                return 101;
            }
            // Example: equal strength gives (0.55 + 0.55) × 75 = 82.5, rounded to 83. The factor
            // is held in 0.6..1.6, so the result lies between 45 and 100.
            return Math.round(Math.min(100f,
                    Math.max(0.6f,
                    Math.min(1.6f,
                    (float) target.calculateTotalStrength() / Math.max(1, asker.calculateTotalStrength()) * 0.55f + 0.55f))
                    * 75f));
        }
        return 75;
    }

    /**
     * Behaves like clamp, including returning NaN unchanged.
     */
    public static float clampRange(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Keeps the sign and never rounds a nonzero value to zero; scale 0.25 turns 2 into 1.
     */
    public static int scaleSpeed(int value) {
        if (value == 0) return 0;
        int out = Math.round(value * scale);
        if (value > 0) return Math.max(1, out);
        return Math.min(-1, out);
    }

    /**
     * NaN fails both tests and is returned unchanged.
     */
    public static float unitFraction(float x) {
        if (x < 0f) return 0f;
        if (x > 1f) return 1f;
        return x;
    }

    public static int daysToComplete(float progress, float amount, float reference, int level, boolean penalized,
                                     float speed) {
        if (amount <= 0f) {
            return 0;
        }
        // The rate is based on the larger of the amount and the reference, so small jobs can be
        // priced like bigger ones.
        float rate = progressRate(Math.max(reference, amount));
        float daily = progressMultiplier(speed, level, penalized) * rate;
        // A zero or negative daily rate means the job never completes.
        if (daily <= 0f) {
            return Integer.MAX_VALUE;
        }
        // With no progress, the days equal progressRate's denominator divided by the multiplier:
        // 1000 units give about 1696 days, or about 1060 at multiplier 1.6.
        return Math.max(1, (int) Math.ceil((Math.max(0f, progress) + amount) / daily));
    }

    // Distance from the point to the line through (ax, ay) along (dirX, dirY), or -1 when outside the span or tolerance.
    public static float perpendicularDistance(float px, float py, float ax, float ay, float dirX, float dirY,
                                              float length, float tolerance) {
        // The direction must have unit length for both results to be in map units. The
        // along-projection may fall before the start by up to the tolerance, but never beyond
        // length.
        float dx = px - ax;
        float dy = py - ay;
        float along = dy * dirY + dx * dirX;
        float limit = tolerance + 0f;
        float result = -1f;
        // Example: start (0,0), direction (1,0), length 10 and tolerance 2. Point (5, 1.5) gives
        // 1.5, and point (11, 0) gives -1.
        if (!(along < -limit) && !(along > length + 0f)) {
            float across = Math.abs(dy * dirX + dx * -dirY);
            if (across <= limit) {
                result = across;
            }
        }
        return result;
    }

    public static long scaledActionCost(CountryState country, int size, int relation) {
        // size/10 is long division: size 100 and relation 30 give (10 + 5) × 4 × 3 = 180 before
        // the country multipliers. The result is never below 1.
        long base = (Math.max(0, size) / 10L + 5L) * 4L;
        long cost = Math.round((Math.max(0, relation) / 15f + 1f) * base);
        if (country != null) {
            float scaled = country.getDiplomacyCostMultiplier() * cost;
            cost = Math.round(Modifiers.costMultiplier(14, country) * scaled);
        }
        return Math.max(1L, cost);
    }

    /**
     * Trailing ints that do not fill a whole record are not counted.
     */
    public static int lineCount(int[] lines) {
        return lines == null ? 0 : lines.length / 6;
    }

    /**
     * An invalid index returns the same array. Removing the last record returns a new empty array,
     * not EMPTY_LINES.
     */
    public static int[] removeLine(int index, int[] lines) {
        int count = lineCount(lines);
        if (index >= 0 && index < count) {
            int[] result = new int[lines.length - 6];
            int offset = index * 6;
            System.arraycopy(lines, 0, result, 0, offset);
            System.arraycopy(lines, offset + 6, result, offset, lines.length - offset - 6);
            return result;
        }
        return lines;
    }

    public static int pointCount(int[] path) {
        return path == null ? 0 : path.length / 2;
    }

    /**
     * Removing the only marker returns EMPTY_MARKERS; an invalid index returns the same array.
     */
    public static int[] removeMarker(int index, int[] markers) {
        int count = markerCount(markers);
        if (index >= 0 && index < count) {
            if (count == 1) {
                return EMPTY_MARKERS;
            }
            int[] result = new int[markers.length - 8];
            int offset = index * 8;
            System.arraycopy(markers, 0, result, 0, offset);
            System.arraycopy(markers, offset + 8, result, offset, markers.length - offset - 8);
            return result;
        }
        return markers;
    }

    public static int markerCount(int[] markers) {
        return markers == null ? 0 : markers.length / 8;
    }

    /**
     * Removes the pathIndex-th polyline, from its separator up to the next separator or the end.
     * Example: [sep, a, b, sep, c] with index 0 gives [sep, c]. Points before the first separator
     * belong to no polyline and are never removed, and an unknown index returns the same array.
     */
    public static int[] removePath(int pathIndex, int[] paths) {
        int points = pointCount(paths);
        int seen = -1;
        int start = -1;
        int end = 0;
        while (true) {
            if (end >= points) {
                end = points;
                break;
            }
            if (isSeparator(end, paths)) {
                // Every separator increments seen. The scan stops at the first separator after the
                // chosen one.
                if (++seen == pathIndex) {
                    start = end;
                } else if (start >= 0) {
                    break;
                }
            }
            end++;
        }
        if (start < 0) {
            return paths;
        }
        // An empty result returns EMPTY_PATHS instead of a new zero-length array.
        int newLength = paths.length - (end - start) * 2;
        int[] result = new int[newLength];
        int startOffset = start * 2;
        System.arraycopy(paths, 0, result, 0, startOffset);
        System.arraycopy(paths, end * 2, result, startOffset, (points - end) * 2);
        return newLength == 0 ? EMPTY_PATHS : result;
    }

    /**
     * Counts every record of the given type, with no owner filter.
     */
    public static int countLinesOfType(int type, int[] lines) {
        int count = lineCount(lines);
        int matches = 0;
        for (int index = 0; index < count; index++) {
            if (lineType(index, lines) == type) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * A technology is off focus only when the focus rule is on, the country has chosen a focus,
     * and the branches differ in more than letter case. Null inputs give false.
     */
    public static boolean isOffFocus(Technology technology, CountryState country) {
        if (country != null && technology != null && technology.branch != null) {
            boolean enabled = true;
            try {
                // If reading the setting throws anything, the rule stays on.
                enabled = !ResearchFocusRules.get().isDisabled();
            } catch (Throwable e) {
                // keep the focus rule enabled when the setting cannot be read
            }
            if (!enabled) {
                return false;
            }
            String researchFocusBranch = country.researchFocusBranch;
            if (researchFocusBranch != null && !researchFocusBranch.isEmpty()) {
                return !researchFocusBranch.equalsIgnoreCase(technology.branch);
            }
        }
        return false;
    }

    // The names below are the ones the game's callers use; each hands on to the member above
    // that does the same work.

    public static final int[] emptyPairs = EMPTY_PATHS;
    public static final int[] emptyInts = EMPTY_LINES;
    public static final float[] autoclickerSpeeds = AUTOCLICKER_SPEEDS;
    public static final String[] autoclickerUpgradeKeys = UPGRADE_NAMES;
    public static final float[] spendingThresholds = SPEND_T;
    /** Cleared by the menu whenever the clean-run mode is toggled. */
    public static boolean debugFlag = false;
    /** The default balance: a combat multiplier of 1, as for a nation without technology. */
    public static final Defaults defaults = new Defaults();

    public static final class Defaults {
        public final float multiplier = 1f;
    }

    public static int thinPoints(int[] xs, int[] ys, int count, float minDistance, int[] outXs, int[] outYs, int maxOut) {
        return thinPoses(xs, ys, count, minDistance, outXs, outYs, maxOut);
    }

    public static float distanceSquaredToSegment(float px, float py, float ax, float ay, float bx, float by) {
        return distToSegment(px, py, ax, ay, bx, by);
    }

    public static int pairCount(int[] path) { return pointCount(path); }
    public static boolean isBreak(int point, int[] path) { return isSeparator(point, path); }
    public static int countPauses(int[] path) { return countPaths(path); }
    public static int[] removeBreak(int pathIndex, int[] paths) { return removePath(pathIndex, paths); }
    public static int routeCount(int[] lines) { return lineCount(lines); }
    public static int routeCode(int index, int[] lines) { return lineType(index, lines); }
    public static int[] removeRoute(int index, int[] lines) { return removeLine(index, lines); }
    public static int countRoutesTo(int type, int[] lines) { return countLinesOfType(type, lines); }
    public static int nearestFreeSlot(int[] markers, float x, float y, float radius) { return nearestMarker(markers, x, y, radius); }
    public static int[] removeRecord(int index, int[] markers) { return removeMarker(index, markers); }

    public static int[] appendRecord(int[] markers, int x, int y, int kind, int owner, int style, int radius) {
        return addMarker(markers, x, y, kind, owner, style, radius);
    }

    public static void markRunBroken(String reason) { breakCleanRun(reason); }
    public static String cleanRunStatus() { return cleanRunBlockReason(); }
    public static int roundPercent(float x) { return roundToPercent(x); }
    public static int scaledCount(long raw) { return asCount(raw); }
    public static float speedSquared() { return scaleSquared(); }
    public static float circleCost() { return scaleSquared(); }
    public static float sizeFactor(long size) { return sizeWeight(size); }
    public static float readinessMultiplier(float share, int year) { return eraScaledBonus(share, year); }
    public static boolean isValidType(int resourceType) { return isValidUpgradeType(resourceType); }
    public static long computeIncome(int resourceType, int durationLevel) { return computeIncomeContribution(resourceType, durationLevel); }
    public static long autoclickerCost(int resourceType, int cooldownLevel) { return autoclickerCooldown(resourceType, cooldownLevel); }
    public static boolean isTechBlocked(Technology technology, CountryState country) { return isOffFocus(technology, country); }
    public static float territoryTierCount(CountryState country) { return territoryDivisionFactor(country); }
    public static float militarySpendingFactor(float spending) { return spendingMultiplier(spending); }
    public static float cycleTarget(float development) { return tempoBoostRange(development); }
    public static float cycleDistressPenalty(CountryState country) { return distressPenalty(country); }
    public static float netIncomeScore(CountryState country) { return financialHealthBias(country); }
    public static String cycleZoneName(int zone) { return cycleZoneKey(zone); }

    // Puppets and autonomy.
    public static int puppetTier(CountryState country) { return autonomyLevel(country); }
    public static int getIntegrationTier(float integrationProgress) { return integrationStage(integrationProgress); }
    public static boolean isFullPuppet(CountryState country) { return isFullyAutonomous(country); }
    public static boolean isAllianceReady(CountryState country) { return isFullyAutonomous(country); }
    public static float getAutonomy(CountryState country) { return effectiveLibertyDesire(country); }
    public static float puppetLiberty(CountryState country) { return effectiveLibertyDesire(country); }
    public static int getAutonomyTier(float libertyDesire) { return autonomyLevelFor(libertyDesire); }
    public static int tierFromLiberty(float libertyDesire) { return autonomyLevelFor(libertyDesire); }
    public static float libertyDesireFactor(CountryState first, CountryState second) { return territoryRatio(first, second); }
    public static float territorySizeRatio(CountryState first, CountryState second) { return territoryRatio(first, second); }
    public static int strengthRatioPercent(CountryState asker, CountryState target) { return acceptanceChance(asker, target); }
    public static int requiredPuppetInfluence(CountryState asker, CountryState target) { return acceptanceChance(asker, target); }
    public static int ratioScore(long aggressor, long defender) { return ratioStrengthScore(aggressor, defender); }

    // Diplomacy prices.
    public static long treatyBaseCost(CountryState country) { return flatActionCost(country); }
    public static long vassalTransferCost(CountryState country) { return flatActionCost(country); }
    public static long getDecreeCost(CountryState country) { return flatActionCost(country); }
    public static long integrationGoldCost(CountryState country) { return populationCost(country); }
    public static long intelligenceCost(CountryState country) { return populationCost(country); }
    public static long integrationDiplomacyCost(CountryState actor, CountryState target) { return majorActionCost(actor, target); }
    public static long integrationPointCost(CountryState actor, CountryState target) { return majorActionCost(actor, target); }
    public static long diplomacyCost(CountryState actor, CountryState target) { return majorActionCost(actor, target); }
    public static long giftDiplomacyCost(CountryState actor, CountryState target) { return minorActionCost(actor, target); }
    public static long espionageCost(CountryState actor, CountryState target) { return minorActionCost(actor, target); }
    public static long influenceCost(CountryState payer, CountryState target) { return financeInfluenceCost(payer, target); }
    public static long relationChangeCost(CountryState country, int size, int relation) { return scaledActionCost(country, size, relation); }
    public static long diplomacyStepCost(CountryState country, int size, int relation) { return scaledActionCost(country, size, relation); }

    // Gifts: the gift's gold value, then the relation and influence it buys.
    public static long giftMarketValue(String resource, long amount, ResourceMarket market) {
        return valueInGold(resource, amount, market == null ? null : new Market(market));
    }

    public static long scaleByResource(String resource, long amount, ResourceMarket market) {
        return giftMarketValue(resource, amount, market);
    }

    public static int giftRelationGain(long value, CountryState country) { return lossPoints(value, country); }
    public static int populationRatioBonus(long value, CountryState country) { return lossPoints(value, country); }
    public static int giftInfluenceGain(int influence, long value, CountryState country) { return weightedLossPoints(influence, value, country); }
    public static int populationPressure(int influence, long value, CountryState country) { return weightedLossPoints(influence, value, country); }

    // War goals, land and infamy.
    public static float fundingScore(boolean withOccupation, boolean withMajorGoal, boolean withMinorGoal,
                                     boolean withExtraGoal, long occupied, long total) {
        return warGoalScore(withOccupation, withMajorGoal, withMinorGoal, withExtraGoal, occupied, total);
    }

    public static float invasionValue(CountryState attacker, CountryState target, long occupied, long total) {
        return puppetWarScore(attacker, target, occupied, total);
    }

    public static float progressScore(long occupied, long total) { return occupationScore(occupied, total); }
    public static float incomeScore(long part, long rest) { return shareScore(part, rest); }
    public static float annexationInfamy(long part, long rest) { return shareScore(part, rest); }

    public static int brigadeCount(float progress, float amount, float reference, int level, boolean penalized, float speed) {
        return daysToComplete(progress, amount, reference, level, penalized, speed);
    }

    // Nations spawned, restored or released on the map.
    public static HashMap indexPuppetsByName(Collection collection) { return indexNations(collection); }
    public static NationInfo resolvePuppetMaster(NationInfo nation, HashMap nationsByName) {
        CountryState country = GameState.current().countries.get(nation.name);
        return country != null ? (NationInfo) nationsByName.get(country.getPuppetMasterName()) : null;
    }

    public static CountryState applyStartingCountry(GameState state, NationInfo nation, boolean refreshOnly, CountryState reference) {
        return spawnNation(state, nation, refreshOnly, reference);
    }

    public static CountryState restoreCountry(GameState state, NationInfo nation, boolean refreshOnly, CountryState reference) {
        return spawnNation(state, nation, refreshOnly, reference);
    }

    public static void ensureInfantry(CountryState country, CountryState reference, int territorySize) {
        ensureGarrison(country, reference, territorySize);
    }

    public static void recordPendingLevel(GameState state, CountryState country, int nationIndex) {
        queueNationSpawn(state, country, nationIndex);
    }
}
