/*
 * Runs the computer-controlled countries. Each runAiTurn call advances three phase counters and
 * rebuilds the name-to-id map from the world's colour map. It also refreshes the national-project
 * snapshot, then walks every country that is neither the player nor in the peace set. A country
 * whose index hits the 30-slot rotation gets a full budget plan with upgrades and simulated
 * income; the others only get military spending raised back up and unrest relief, and further
 * sub-decisions (research, diplomacy, wars, colonies) run on their own 10-, 4- and 120-turn
 * rotations. bindWorld must set the world first, because most world-dependent steps return early
 * while it is null. The static helpers score trade, lease, purchase and treaty offers as relation
 * values or yes/no answers.
 */
package ru.nortarex.david.cgs.game;

import app.editor.CompatUtils;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.MapUtils;
import app.editor.NationInfo;
import app.editor.WarManager;

import app.editor.Easing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.ActiveCountrySet;
import app.core.Budget;
import app.core.IntToIntMap;
import registry.NameBuffer;
import ru.nortarex.david.cgs.game.TextUtils;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;
import ru.nortarex.david.cgs.game.actions.LendLeaseAction;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryLeaseAction;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryPurchaseAction;
import ru.nortarex.david.cgs.game.actions.TransferGoldReserveAction;
import ui.settings.SettingsClickTask;

/**
 * One instance keeps the AI memory between turns: phase counters, per-country targets and
 * reserves, project scans and a seeded random generator. Most of it sits in plain HashMaps; only
 * the two request sets use a concurrent type and cooldownTick is volatile.
 */
public final class AiBrain {

    /** Military building types, balanced against the rest of the production. */
    public static final String[] MILITARY_BUILDINGS = {"barracks", "mechbarracks", "weaponsfactory"};

    /**
     * World map and war manager set by bindWorld; while it is null, lend-lease, colony claims,
     * national projects, market purchases and war decisions all return early.
     */
    public WarManager world;
    /**
     * Map instance that getSortedCountries last sorted; its cache is only reused when the same map
     * object is passed again.
     */
    public HashMap<String, CountryState> lastCountries;
    /**
     * Unmodifiable, name-ordered list returned by getSortedCountries while the cached snapshot
     * still matches.
     */
    public List<CountryState> sortedCountries;
    /**
     * Sum of all daysPassed values; considerJustifiedWar only runs once it exceeds 45, and
     * buyMilitaryUpgrades uses it as the key for its once-per-tick war cache.
     */
    public int tick = 0;
    /**
     * Rotates 0..9, one step per runAiTurn; a country at index i gets research and purchases when
     * i % 10 equals it, so about every tenth turn.
     */
    public int tenTickPhase = 0;
    /**
     * Rotates 0..119, so considerAllianceWar reaches each index once every 120 turns.
     */
    public int monthPhase = 0;
    /**
     * Rotates 0..3; diplomacy, lend-lease, alliance gold, tributes, projects and war decisions run
     * for an index once every four turns.
     */
    public int fourTickPhase = 0;
    /**
     * Country name to colour id, cleared and rebuilt at the start of every runAiTurn; getCountryId
     * reads it, so names that left the map resolve to -1 until they come back.
     */
    public final HashMap<String, Integer> nameToId = new HashMap<>();
    /**
     * Names of the countries processed this turn, refilled each runAiTurn; the position in this
     * buffer is the index the rotation slots test.
     */
    public final NameBuffer<String> orderedNames = new NameBuffer<>(false, 256);
    // Gold each country keeps in reserve after its budget plan
    public final HashMap<String, Long> goldReserve = new HashMap<>();
    /**
     * Snapshot of the last map's values in iteration order; getSortedCountries compares the next
     * call against it element by element.
     */
    public CountryState[] cachedCountries = new CountryState[0];
    /**
     * Names recorded beside cachedCountries; compared by reference so a renamed country
     * invalidates the cache.
     */
    public String[] cachedNames = new String[0];
    /**
     * Number of valid entries in the snapshot arrays; -1 means none was taken yet, so the first
     * call always rebuilds.
     */
    public int cachedCount = -1;

    // Wartime military spending targets per country
    public final HashMap<String, Integer> militaryTargets = new HashMap<>();

    // Target social security values pending until country can afford them
    public final HashMap<String, Integer> pendingSocialSecurity = new HashMap<>();

    // Tick of last unrest reduction action per country to avoid duplicate/complex actions
    public final HashMap<String, Integer> lastUnrestActionTick = new HashMap<>();

    // National project state per country
    public final RegimeChangeController projectCache = new RegimeChangeController();

    // Countries with a pending formation or reform task
    public final Set<String> pendingAidRequests = ConcurrentHashMap.newKeySet();
    /**
     * handleNationalProject adds the owner name before queuing a ReformTask and queues nothing
     * while the name is present; the aid set plays the same role for NationFormationTask. Within
     * this class both sets are only cleared by bindWorld, and the tasks receive this instance.
     */
    public final Set<String> pendingCoupRequests = ConcurrentHashMap.newKeySet();
    /**
     * Keys of the form name|tag; the "holds the land" message is logged only the first time a key
     * is added.
     */
    public final HashSet<String> loggedWarnings = new HashSet<>();

    /**
     * Day from which worldGapElapsed measures the gap between wars; -100000 means no recent war,
     * so every gap counts as elapsed.
     */
    public volatile int cooldownTick = -100000;
    /**
     * Held-back war decisions since the last pacing log line; noteWarHeldBack resets it after
     * logging.
     */
    public int suppressedWarDecisions = 0;
    /**
     * Day of the last pacing log line, used to keep that summary to at most once per 365 days.
     */
    public int lastWarNoteTick = -100000;
    /**
     * Fixed seed, so the same sequence of calls gives the same AI rolls; every random choice in
     * this class draws from this one generator.
     */
    public XorShiftRandom random = new XorShiftRandom(42L);

    /**
     * In wartime the stored exhaustion is raised by ticks / 3000 and capped at 1: stored 0.2 over
     * 300 ticks gives 0.3. In peace the stored value is returned as is, with no cap.
     */
    public static float effectiveWarExhaustion(CountryState country, boolean wartime, int ticks) {
        return wartime ? Math.min(1.0f, (ticks / 3000.0f) + country.getWarExhaustion()) : country.getWarExhaustion();
    }

    /**
     * Rotates Economy to Military to Politics and back to Economy. A null or unknown focus counts
     * as index 0, so the next focus is Military; the change goes through WarBalance with the
     * current day.
     */
    public static void cycleResearchFocus(CountryState country) {
        String[] all = {"Economy", "Military", "Politics"};
        int idx = 0;
        for (int i = 0; i < 3; i++) if (all[i].equalsIgnoreCase(country.researchFocusBranch)) { idx = i; break; }
        String nextFocus = all[(idx + 1) % 3];
        WarBalance.setResearchFocus(GameState.current().day, nextFocus, country);
    }

    /** Lowest social security level (in steps of 5) whose support outweighs the projected grievances. */
    public static int findSustainableTax(CountryState country, int tax, int conscription, float warExhaustion) {
        // Tries social security levels 0, 5, ... 70 and returns the first at which social support
        // covers the total of base, conscription, tax and poverty grievances; if none does, it
        // returns 75. The tax and conscription inputs stay fixed while only the social level
        // varies.
        float[] unrestTerms = country.unrestTerms;
        float weight = unrestTerms[7];
        // A non-positive unrest weight makes every grievance zero, so no social security is
        // needed.
        if (weight <= 0.0F) return 0;
        // The larger of term 2 and the day's exhaustion unrest is used, so high war exhaustion
        // raises the floor even when term 2 is small.
        float baseGrievance = (Math.max(unrestTerms[2], CountryState.exhaustionUnrestPerDay(warExhaustion)) + unrestTerms[3] + unrestTerms[4]
                + unrestTerms[12] + unrestTerms[13]) * weight;
        // Militarism is clamped to 0..0.8, so warSentiment stays in 0.2..1 and the most
        // militaristic regime still feels a fifth of the war-driven grievances.
        float warSentiment = 1.0F - GovernmentAspects.clamp(GovernmentAspects.profileFor(country.currentForm).militarism, 0.0F, 0.8F);
        float conscriptionValue = conscription;
        // Only the draft above tolerance counts: conscription 30 against tolerance 20 with
        // sentiment 1 gives 10 * 0.0004 = 0.004 before the weight.
        float conscriptionGrievance = Math.max(0.0F, conscriptionValue - country.getDraftTolerance()) * 0.0004F * warSentiment * weight;
        // Support per social point; a zero ratio means no level can cover a positive grievance,
        // and the loop ends at 75.
        float socialBuffer = SocialBudget.computeSupportRatio(country.socialShares, 0.3F, 2.0F, 0.9F) * 0.0003F;
        for (int social = 0; social < 75; social += 5) {
            float taxValue = tax;
            float socialValue = social;
            // Happiness is projected again for each social level because social spending changes
            // it; the tax tolerance further down also depends on the social level tried.
            float happiness = country.projectHappiness01(taxValue, conscriptionValue, socialValue);
            // Poverty only counts below 0.2 happiness: at 0.1 it adds 0.1 * 0.02 = 0.002 times
            // sentiment and weight.
            float povertyGrievance = happiness < 0.2F ? (0.2F - happiness) * 0.02F * warSentiment * weight : 0.0F;
            if (socialValue * socialBuffer >= baseGrievance + conscriptionGrievance
                    + Math.max(0.0F, taxValue - country.taxToleranceAt(socialValue)) * 0.0005F * warSentiment * weight + povertyGrievance)
                return social;
        }
        // Returned when even level 70 leaves grievances uncovered.
        return 75;
    }

    public static double projectedGoldBalance(CountryState country, int tax, int conscription, int military, int social, int science, float warExhaustion, double clickIncome, int ticks, double costScale) {
        // Gross income is scaled linearly from the tax currently collected to the planned tax;
        // current taxation below 1 counts as 1. Example: planned 40 against current 20 with gross
        // 1000 gives 2000.
        double rawTaxIncome = (double) tax / Math.max(1.0F, country.actualTaxation) * country.lastGrossGold;
        // Share of the population still working at current conscription, on a 95-point scale and
        // capped at 1; conscription 24 gives 0.8.
        double conscriptionDelta = Math.min(1.0, (100.0 - country.actualConscription) / 95.0);
        // Income is rescaled by planned over current working share: conscription 43 gives 0.6, so
        // 0.6 / 0.8 cuts income to 75%. At a current share of 0.05 or less the rescale is skipped,
        // avoiding a division by a tiny share.
        double adjustedIncome = (conscriptionDelta > 0.05) ? rawTaxIncome * (Math.min(1.0, (100.0 - conscription) / 95.0) / conscriptionDelta) : rawTaxIncome;
        // Daily outlays at the planned military, social and science levels, plus the last
        // management cost.
        double costs = country.armyMaintenanceCostAt(military, warExhaustion) + country.lastMgmtCost + country.socialSecurityCostAt(social) + country.scienceCostAt(science);
        // Gold after the period: (income + click income - costs) * ticks + current gold, minus an
        // extra costs * ticks * costScale. With costScale 0.1 a 10% margin on costs must also be
        // covered; callers treat a negative result as a deficit.
        return (adjustedIncome + clickIncome - costs) * (double) ticks + country.getGold() - costs * (double) ticks * costScale;
    }

    public static void rebalanceMilitaryProduction(CountryState country) {
        Map<String, Integer> alloc = country.productionAllocation;
        // Nothing to balance without an allocation map.
        if (alloc == null || alloc.isEmpty()) return;
        int strikeForce = country.getUpgradeLevel("artilleryfactory") + country.getUpgradeLevel("tankfactory") + country.getUpgradeLevel("aircraftfactory");
        // Only countries with at least one artillery, tank or aircraft factory level rebalance
        // their military buildings.
        if (strikeForce <= 0) return;
        float attritionRate = country.getMilitaryEfficiency();
        // Efficiency below 0.95 counts as starved: military buildings are cut towards a reduced
        // median. At 1.0 or more they are raised to the median; in between they are left
        // unchanged.
        boolean isStarved = attritionRate < 0.95f;
        // Slightly inefficient (0.95..1.0) armies are left alone
        if (!isStarved && attritionRate < 1.0f) return;
        for (String mb : MILITARY_BUILDINGS) {
            Integer cur = alloc.get(mb);
            // Military buildings with no allocation are never rebalanced.
            if (cur == null || cur <= 0) continue;
            HashSet<String> group = BuildingUtils.buildingKeys(country, alloc, mb);
            int target = 0;
            if (group != null) {
                // Collects the positive allocations of the non-military buildings in the same
                // group to find their median.
                ArrayList<Integer> nonMil = new ArrayList<>();
                for (String key : group) {
                    if (!"barracks".equals(key) && !"mechbarracks".equals(key) && !"weaponsfactory".equals(key)) {
                        Integer v = alloc.get(key);
                        if (v != null && v > 0) nonMil.add(v);
                    }
                }
                if (!nonMil.isEmpty()) {
                    Collections.sort(nonMil);
                    int m = nonMil.size();
                    // Median of the sorted values; for an even count it is the rounded mean of the
                    // middle two, so [2, 4, 6, 9] gives 5.
                    target = (m % 2 == 1) ? nonMil.get(m / 2) : Math.round((nonMil.get(m / 2) + nonMil.get(m / 2 - 1)) / 2.0f);
                }
            }
            // A group with no positive non-military allocation gives no target and is skipped.
            if (target <= 0) continue;
            // A starved army gets the median reduced through Easing.scaleStep with 0.1 and 1.
            if (isStarved) target = Easing.scaleStep(target, 0.1f, 1);
            // Starved armies are only lowered (current above target) and healthy ones only raised,
            // so one pass never moves a building in the direction against the efficiency signal;
            // pinned allocations go to BuildingUtils with the group.
            if (isStarved ? cur > target : cur < target) BuildingUtils.rebalance(alloc, country.pinnedAllocations, mb, target, group);
        }
    }

    public static int scoreResourceAction(CountryState me, CountryState other, String finiteResource, boolean willBuy, long amount, int pricePerUnit) {
        // Null, identical or missing countries give 0, which lies outside the 2..98 range
        // relationFromScore produces.
        if (me == null || other == null || me == other) return 0;
        // Enemies get 2, the lowest value any scored deal can return.
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return 2;
        CountryState supplier = willBuy ? other : me;
        CountryState buyer = willBuy ? me : other;
        int dynamicBasePrice = ResourceMarket.getInstance().getTradeCost(supplier, buyer, finiteResource);
        // A non-positive market price is treated as 1 so the relative deviation below never
        // divides by zero.
        if (dynamicBasePrice <= 0) dynamicBasePrice = 1;
        // Starts from the price-threshold check; a selling deal can still lose it below when the
        // treasury is too thin.
        boolean safeToTrade = isWithinTradeBudget(me, other, finiteResource, willBuy, amount, pricePerUnit);
        // The amount expressed in 365-unit blocks, rounded up: 800 gives 3, and a non-positive
        // amount gives 0.
        long turnsToLast = amount > 0L ? Math.max(1L, (amount + 365L - 1L) / 365L) : 0L;
        // Relative distance of the offered price from the market price: 120 against 100 gives 0.2.
        // The sign is flipped when selling.
        float score = (float) (pricePerUnit - dynamicBasePrice) / dynamicBasePrice;
        if (!willBuy) score = -score;
        float bonus = 0.0F;
        try {
            long prod = me.getResourceProduction(finiteResource);
            long cons = me.getResourceConsumption(finiteResource);
            long stock = me.getResourceAmount(finiteResource);
            boolean isStarved = me.isResourceStarved(finiteResource);
            if (willBuy) {
                // When buying, a shortage or consumption above production gives -0.4, and surplus
                // production gives +0.25.
                if (isStarved || cons > prod) bonus = -0.4f;
                else if (prod > cons) bonus = 0.25f;
            } else {
                // Selling with no shortage: stock below 15 per block gives +0.15, while production
                // above twice consumption with stock above 60 per block gives -0.15.
                if (!isStarved && cons <= prod) {
                    if (stock < 15L * turnsToLast) bonus = 0.15f;
                    else if (prod > cons * 2L && stock > 60L * turnsToLast) bonus = -0.15f;
                } else {
                    // Selling during a shortage: coverage is blocks over the daily deficit, capped
                    // at 1, and the bonus comes from Easing.lerpClamped of it.
                    float coverage = Math.min(1.0F, (float) turnsToLast / Math.max(1L, cons - prod));
                    bonus = Easing.lerpClamped(coverage, 0.25f, 0.35f, 0.0F);
                }
                // Selling also checks that the deal does not strain the treasury
                long totalCost = turnsToLast * pricePerUnit;
                // A deal with no total cost skips the treasury check.
                if (totalCost > 0L) {
                    long flow = Math.max(0L, me.getLastNetGoldIncome());
                    // Liquidity counts ten days of positive net income plus gold; negative values
                    // are floored at zero.
                    long liquidity = flow * 10L + Math.max(0L, me.getGold());
                    // Below three times the cost the bonus drops by 0.35; below the cost itself it
                    // drops by another 0.5 and the deal is marked unaffordable, which sends
                    // relationFromScore to its unfriendly branch.
                    if (liquidity < 3L * totalCost) bonus -= 0.35f;
                    if (liquidity < totalCost) { bonus -= 0.5f; safeToTrade = false; }
                }
            }
        } catch (Exception ignored) {}
        // The score plus bonus is clamped to -1..1 before being mapped to a relation value.
        return relationFromScore(Math.max(-1.0f, Math.min(1.0f, score + bonus)), safeToTrade);
    }

    public static int tradeThresholdAmount(CountryState me, CountryState other, String finiteResource, boolean willBuy) {
        // When buying, the other country is the supplier; the market price is asked for that
        // direction.
        CountryState supplier = willBuy ? other : me;
        CountryState buyer = willBuy ? me : other;
        int dynamicBasePrice = Math.max(1, ResourceMarket.getInstance().getTradeCost(supplier, buyer, finiteResource));
        // A margin of 20% of the market price, at least 1: price 50 gives 10, so buyers need at
        // least 40 and sellers accept up to 60. Price 2 gives margin 1 and thresholds 1 and 3.
        int margin = (int) Math.max(1L, Math.round(dynamicBasePrice * 0.2F));
        return willBuy ? Math.max(1, dynamicBasePrice - margin) : dynamicBasePrice + margin;
    }

    public static float normalizeOpinion(int baseRelation) {
        // 50 is the neutral point. The distance above or below it goes through
        // LayoutMath.clampQuotient with 48 (the same scale relationFromScore uses), and the result
        // is negated below 50.
        if (baseRelation >= 50) return LayoutMath.clampQuotient(baseRelation - 50, 48.0F, 1.0f, 0.0F);
        return -LayoutMath.clampQuotient(50 - baseRelation, 48.0F, 1.0f, 0.0F);
    }

    public static double clickGoldIncome(CountryState country, Difficulty difficulty) {
        double base = country.getClickGoldPower();
        // During an active epoch the click power is multiplied by the epoch speed.
        if (EpochManager.getInstance().active) base *= EpochManager.getInstance().speedMultiplier;
        // Territory scales income up to 30000 cells: 15000 cells gives half, and larger countries
        // are capped at full.
        return base * country.getWorkerEfficiency() * difficulty.midValue * 5.0 * Math.min(1.0f, country.getTerritorySize() / 30000.0f);
    }

    public static int applyEfficiencyPenalty(int raw) {
        // 88% rounded: 32 becomes 28, 35 becomes 31 and 50 becomes 44; runAiTurn uses these as
        // conscription caps.
        return Math.round(raw * 0.88F);
    }

    public static long calculateDiplomacyCost(CountryState actor, CountryState target, int relationBoost) {
        // Nothing to pay without both countries or for a non-positive relation boost.
        if (actor == null || target == null || relationBoost <= 0) return 0L;
        // Total strength is floored at 30, so weak countries still pay a base rate.
        float log = Math.max(30.0f, actor.calculateTotalStrength());
        float rel = relationBoost;
        // Strength sets a per-point rate of strength * 0.2 + 10, blended through Easing.blendRange
        // over the boost, and at least 10 gold is always charged.
        return Math.max(10L, Math.round((log * 0.2f + 10.0f) * Easing.blendRange(rel, 0.15f, rel, 2.0f * rel)));
    }

    public static int countOnMapCountries(HashMap<String, CountryState> countries) {
        int onMap = 0;
        for (CountryState country : countries.values()) {
            if (country != null && country.isOnMap()) onMap++;
        }
        return onMap;
    }

    public static int calculateDraftTarget(CountryState country) {
        float groundStrength = country.getInfantry() * 1.2f + country.getArtillery() * 12L + country.getTanks() * 6L;
        long logisticStrength = (long) (country.getAircraft() * 2.4f + groundStrength + country.getShips() * 240L);
        return (int) Math.ceil((double) logisticStrength / Math.max(1L, country.getTotalPopulation()) * 100.0 / 0.95);
    }

    public static boolean isAllianceCandidate(CountryState country, CountryState potentialAlly, int minRelation, long goldLimit) {
        // A country is never its own candidate; the null-name check comes before the name lookups
        // below.
        if (country == potentialAlly) return false;
        if (potentialAlly.getName() == null) return false;
        if (country.activeEnemies != null && country.activeEnemies.contains(potentialAlly.getName())) return false;
        int rel = country.getAiRelation(potentialAlly.getName());
        // Relations below -30 rule the partner out even with unlimited gold.
        if (rel < -30) return false;
        // The partner qualifies when relation already meets minRelation, or when buying the
        // missing points fits goldLimit: min 40 and relation 10 price a boost of 30.
        return rel >= minRelation || (goldLimit >= calculateDiplomacyCost(country, potentialAlly, minRelation - rel));
    }

    public static boolean isStrongerRival(CountryState me, CountryState other, String candidateName) {
        if (me == null || other == null || candidateName == null) return false;
        if (candidateName.equals(me.getName())) return false;
        // The candidate is looked up by name in the global state; other only needs to be non-null.
        CountryState rival = GameState.current().countries.get(candidateName);
        // Needs a hostile relation (below -20) and more total strength than the candidate.
        return rival != null && rival != me && me.getAiRelation(candidateName) < -20 && me.calculateTotalStrength() > rival.calculateTotalStrength();
    }

    public static boolean isCheapBribe(long cost, CountryState me, CountryState other) {
        if (me == null || other == null || me == other || cost <= 0L) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        // The bribe must be payable from current gold.
        if (me.getGold() < cost) return false;
        // Relation must exceed 50 and the cost stay under a quarter of gold: cost 200 from 1000
        // gold gives 0.2 and passes.
        return me.getAiRelation(other.getName()) > 50 && ((float) cost / Math.max(1L, me.getGold())) < 0.25f;
    }

    public static boolean shouldProposeTreaty(CountryState me, CountryState other, boolean toMe, long totalGoldValue, long dailyPayment, int numTurns, Set offeredProvinces) {
        // Any non-positive value, term or payment rejects the treaty outright.
        if (me == null || other == null || me == other || totalGoldValue <= 0L || dailyPayment <= 0L || numTurns <= 0) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        GameState state = GameState.current();
        // The instalments must add up to at least the stated total.
        if (dailyPayment * (long) numTurns < totalGoldValue) return false;

        // Influence discounts the price this country will pay for provinces offered to it.
        float influence = TerritoryAppraiser.influenceBonus(other, me);

        if (toMe) {
            // Receiving side: the full total must be in the treasury.
            if (me.getGold() < totalGoldValue) return false;
            // Only accepted when the offered provinces are worth the discounted price
            if (offeredProvinces != null && !offeredProvinces.isEmpty()) {
                TerritoryAppraiser.Appraisal goods = TerritoryAppraiser.appraise(state, state.warManager, other, offeredProvinces);
                // Accepted price is total * (1 - influence) * 0.7: total 1000 with influence 0.2
                // gives 560, so provinces appraised at 560 or more are taken.
                long discountedPrice = Math.round(totalGoldValue * ((1.0f - influence) * 0.7f));
                return goods.value >= discountedPrice;
            }
            // An offer to this country with no provinces is always declined.
            return false;
        } else {
            // If what I am selling is worth way more than what I'm asking, reject
            if (offeredProvinces != null && !offeredProvinces.isEmpty()
                    && TerritoryAppraiser.appraise(state, state.warManager, me, offeredProvinces).value > totalGoldValue * 2.5f) return false;

            // Can I afford the payments over the whole term?
            long reverseDaily = me.lastDebtServiceCost + dailyPayment - Math.max(0L, me.getLastNetGoldIncome());
            // Selling side: reverseDaily is the daily shortfall after debt service and the payment
            // against positive net income. Zero or less means income covers it; otherwise gold
            // plus the total must cover the shortfall over the whole term.
            return reverseDaily <= 0L || Math.max(0L, me.getGold()) + totalGoldValue >= reverseDaily * (long) numTurns;
        }
    }

    public static boolean isFriendlyEnough(CountryState me, CountryState other) {
        if (me == null || other == null || me == other) return false;
        if (other.getName() == null) return false;
        // Enemies never count as friendly, whatever the relation value.
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        // The bar comes from requiredRelation: 40 to 100 depending on embargo level and relative
        // potential strength.
        return me.getAiRelation(other.getName()) >= requiredRelation(me, other);
    }

    public static boolean isRentAffordable(CountryState me, CountryState other, Set provinceIds, long proposedRent) {
        if (me == null || other == null || me == other || provinceIds == null || provinceIds.isEmpty() || proposedRent <= 0L) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        GameState state = GameState.current();
        // The provinces are appraised as the other country's land, since this country would be
        // renting them.
        TerritoryAppraiser.Appraisal appraisal = TerritoryAppraiser.appraise(state, state.warManager, other, provinceIds);
        long expectedRent = ProposeTerritoryLeaseAction.expectedDailyRent(appraisal.value, me, other);
        // Allows 20% above the expected rent, at least 1: expected 100 accepts proposals up to
        // 120.
        long safetyMargin = Math.max(1L, Math.round(expectedRent * (double) 0.2F));
        return proposedRent <= safetyMargin + expectedRent;
    }

    public static boolean shouldOfferLease(CountryState me, CountryState other, Set provinceIds, long proposedRent) {
        if (me == null || other == null || me == other || provinceIds == null || provinceIds.isEmpty() || proposedRent <= 0L) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        GameState state = GameState.current();
        // The province count is passed where isAtCreditLimit expects a cost; leasing out more than
        // a quarter of the nation's cells is refused.
        if (isAtCreditLimit(state, me, provinceIds.size())) return false;
        long expectedRent = 1L;
        if (!provinceIds.isEmpty()) {
            long baseValue = TerritoryAppraiser.appraise(state, state.warManager, me, provinceIds).value;
            long calculatedRent = ProposeTerritoryLeaseAction.expectedDailyRent(baseValue, other, me);
            // The lease is offered at 80% of the expected rent or more, never below 1: expected
            // 100 accepts 80 and up.
            expectedRent = Math.max(1L, calculatedRent - Math.round(calculatedRent * (double) 0.2F));
        }
        return proposedRent >= expectedRent;
    }

    public static boolean isPurchaseAffordable(CountryState me, CountryState other, Set provinceIds, long listedPrice) {
        if (me == null || other == null || me == other || provinceIds == null || provinceIds.isEmpty() || listedPrice <= 0L) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        GameState state = GameState.current();
        // The provinces are appraised as this country's own land before pricing.
        TerritoryAppraiser.Appraisal appraisal = TerritoryAppraiser.appraise(state, state.warManager, me, provinceIds);
        long expectedPrice = ProposeTerritoryPurchaseAction.discountedPrice(appraisal.value, other, me);
        long safetyMargin = Math.max(1L, Math.round(expectedPrice * (double) 0.2F));
        // The listed price may be up to 20% under the discounted value: expected 500 accepts 400
        // and above.
        return listedPrice >= expectedPrice - safetyMargin;
    }

    public static boolean isWithinTradeBudget(CountryState me, CountryState other, String finiteResource, boolean willBuy, long turns, int pricePerUnit) {
        // Any missing input, non-positive quantity or price rejects the trade.
        if (me == null || other == null || me == other || finiteResource == null || turns <= 0L || pricePerUnit <= 0) return false;
        if (me.activeEnemies != null && me.activeEnemies.contains(other.getName())) return false;
        int dynamicBasePrice = tradeThresholdAmount(me, other, finiteResource, willBuy);
        // Buyers need a price at or above the buy threshold, and sellers need one at or below the
        // sell threshold from tradeThresholdAmount.
        return willBuy ? pricePerUnit >= dynamicBasePrice : pricePerUnit <= dynamicBasePrice;
    }

    public static boolean isAtCreditLimit(GameState state, CountryState player, int goldCost) {
        WarManager manager = state.warManager;
        // Without a war manager there is no cell count, so no limit applies.
        if (manager == null) return false;

        NationInfo info = manager.getNation(manager.findNameId(player.getName()));

        // The limit is a quarter of the nation's cells: with 400 cells, a cost of 101 or more is
        // over it. Unknown nations or nations without cells have no limit.
        if (info != null && info.pixels > 0) {
            // More than a quarter of the nation's cells
            return goldCost > info.pixels * 0.25f;
        }
        return false;
    }

    // Maps a score in [-1, 1] to a relation value above 50 when friendly, below 50 otherwise
    public static int relationFromScore(float weight, boolean friendly) {
        // Friendly scores run 51..98 (weight 0.5 gives 74, and negative weights give 51).
        // Unfriendly scores run 2..49 (weight -0.5 gives 26, and positive weights give 49).
        if (friendly) {
            return Math.min(98, Math.max(51, Math.round(Math.max(0.0F, Math.min(1.0F, weight)) * 48.0F + 50.0F)));
        }
        return Math.max(2, Math.min(49, Math.round(50.0F - Math.max(0.0F, Math.min(1.0F, -weight)) * 48.0F)));
    }

    public static int requiredRelation(CountryState me, CountryState other) {
        if (me == null || other == null) return 40;
        // Embargo level clamped to 0..1 adds up to 40 points: 0.5 adds 20.
        int rel = Math.round(Math.max(0.0F, Math.min(1.0F, me.tradeEmbargo)) * 40.0F);
        // A partner with more than twice our potential strength needs 65 base points instead of
        // 40; the total is capped at 100.
        if (other.calculatePotentialStrength() > me.calculatePotentialStrength() * 2.0f) return Math.min(100, rel + 65);
        return Math.min(100, rel + 40);
    }

    public static float getPeaceInclination(CountryState country, boolean atWar) {
        // Used as the chance that an upgrade attempt is military. In peace and not flagged it
        // rises from 0.25 to 0.5 with aggression clamped to 0..1; in every other case it is 0.75.
        if (country.activeEnemies.count <= 0 && !atWar) return Math.max(0f, Math.min(1f, GameState.current().aiAggressivenessModifier)) * 0.25f + 0.25f;
        return 0.75f;
    }

    public final boolean isWarBlocked(float aggressionLevel, int ticks, CountryState player, boolean atWar) {
        // Home front readiness
        if (!atWar) {
            // A false readiness flag always blocks and counts as a held-back decision.
            // considerJustifiedWar passes its internal-stability result here.
            noteWarHeldBack(ticks, "home front not ready", player);
            return true;
        }
        // Post-war peace, shorter with higher aggression
        long timeSinceWar = (long) ticks - player.lastWarEndDay;
        // A last war end after the current day gives a negative gap, and the cooldown check is
        // skipped.
        if (timeSinceWar >= 0L) {
            // Peace period is clamp(0.5 / aggression, 0.35, 4) * 540 days: aggression 0.5 gives
            // 540, 2 gives 189, 0.1 gives 2160. Aggression of zero or below never ends it.
            int recovery = aggressionLevel <= 0.0F ? Integer.MAX_VALUE : Math.round(Math.max(0.35f, Math.min(4.0f, 0.5f / aggressionLevel)) * 540.0F);
            if (timeSinceWar < recovery) {
                noteWarHeldBack(ticks, "post-war peace, " + timeSinceWar + " d since its last war", player);
                return true;
            }
        }
        // Neither block applied, so the country may consider war.
        return false;
    }

    public final void withdrawFromAlliances(CountryState country, WarManager warManager) {
        if (country == null || warManager == null) return;
        String playerName = country.getName();
        int countryId = getCountryId(playerName);
        // getCountryId only knows names from the last runAiTurn, so the colour map is searched
        // directly as a fallback.
        if (countryId == -1) {
            // Fallback search
            if (warManager.playersByColor != null) {
                Object[] pairs = null;
                for (int tries = 0; pairs == null; tries++) {
                    try {
                        pairs = warManager.playersByColor.entrySet().toArray();
                    } catch (ConcurrentModificationException e) {
                        if (tries >= 8) throw e;
                    }
                }
                for (Object pair : pairs) {
                    @SuppressWarnings("unchecked") Map.Entry<Integer, NationInfo> entry = (Map.Entry<Integer, NationInfo>) pair;
                    if (entry.getValue().name.equals(playerName)) {
                        countryId = entry.getKey();
                        break;
                    }
                }
            }
            // Without any id the country takes part in no war and nothing is changed.
            if (countryId == -1) return;
        }

        for (WarManager.War war : warManager.wars) {
            // Ended, signed or resolved wars are skipped; only open ones are handled.
            if (war.ended || war.ended || war.ended) continue;
            // As attacker the support target is set with true and the wave aimed at the defender;
            // as defender it is set with false and aimed at the attacker, both at full weight.
            if (war.from.id == countryId) {
                warManager.assignSupportTarget(war, countryId, true, 1.0f);
                warManager.planWave(war, countryId, war.to.id, 1.0f, 1.0f);
            } else if (war.to.id == countryId) {
                warManager.assignSupportTarget(war, countryId, false, 1.0f);
                warManager.planWave(war, countryId, war.from.id, 1.0f, 1.0f);
            }
        }
    }

    /**
     * Swaps the world and empties everything keyed on it: project records, jobs, the order
     * snapshot, the tag index, history and both pending request sets, since their ids and scans
     * belong to the previous world.
     */
    public final void bindWorld(WarManager worldRef) {
        this.world = worldRef;
        RegimeChangeController projects = projectCache;
        projects.orderRecords.clear();
        projects.jobs.clear();
        projects.orders = new TerritoryInfo[0];
        projects.indexByName.clear();
        projects.history.clear();
        pendingAidRequests.clear();
        pendingCoupRequests.clear();
    }

    public final void runAiTurn(HashMap<String, CountryState> countries, CountryState player, Difficulty difficulty, HashSet<String> peaceWith, int daysPassed, int tickIndex) {
        // tick counts days; the phase counters count calls, so a multi-day call still moves each
        // rotation by one step.
        tick += daysPassed;
        tenTickPhase = (tenTickPhase + 1) % 10;
        monthPhase = (monthPhase + 1) % 120;
        fourTickPhase = (fourTickPhase + 1) % 4;

        // Emptied first so that ids of nations that left the colour map stop resolving.
        nameToId.clear();

        // Invert the color -> nation map for fast lookups by name
        if (this.world != null && this.world.playersByColor != null) {
            // Copying the entry set can throw ConcurrentModificationException if the map changes
            // during the copy; up to nine attempts are made before the exception is rethrown.
            Object[] pairs = null;
            for (int tries = 0; pairs == null; tries++) {
                try {
                    pairs = this.world.playersByColor.entrySet().toArray();
                } catch (ConcurrentModificationException e) {
                    if (tries >= 8) throw e;
                }
            }
            for (int i = 0, n = pairs.length; i < n; i++) {
                @SuppressWarnings("unchecked") Map.Entry<Integer, NationInfo> playerEntry = (Map.Entry<Integer, NationInfo>) pairs[i];
                // The inverse map keeps the last id seen when two nations share a name.
                nameToId.put(playerEntry.getValue().name, playerEntry.getKey());
            }
        }

        RegimeChangeController projects = projectCache;
        WarManager worldRef = world;
        HashMap<String, Integer> nameIdMap = nameToId;
        // The tick stamp seeds the per-session project pick in handleNationalProject.
        long sessionSeed = GameState.current().tickStamp;

        // One project scan per turn
        projects.scanBudget = 1;
        // One land scan per turn is shared by all countries, so projects are rescanned slowly
        // across turns.
        projects.seed = sessionSeed;
        ArrayList<TerritoryInfo> manifest = FormableManager.getInstance().formables;

        // Up to four snapshot attempts; if all fail, current stays empty, the order list counts as
        // changed and the project records are cleared.
        int manifestRetries = 4;
        TerritoryInfo[] current = new TerritoryInfo[0];
        while (manifestRetries > 0) {
            try {
                // Snapshot the list, retrying if it changes concurrently
                current = manifest.toArray(new TerritoryInfo[0]);
                break;
            } catch (RuntimeException ce) {
                manifestRetries--;
            }
        }

        TerritoryInfo[] prior = projects.orders;
        // Compares by length and element identity; any difference clears the per-order scans and
        // the country jobs before the new snapshot is stored.
        boolean dirty = current.length != prior.length;
        for (int i = 0; !dirty && i < current.length; i++) if (current[i] != prior[i]) dirty = true;
        if (dirty) {
            projects.orderRecords.clear();
            projects.jobs.clear();
            projects.orders = current;
        }

        // Index living nations by their upper-cased tag
        HashMap<String, Integer> idx = projects.indexByName;
        // Only nations still holding cells are indexed, with trimmed, Locale.ROOT upper-cased
        // tags, matching the lookup handleNationalProject uses for project tags.
        idx.clear();
        if (worldRef != null && nameIdMap != null) {
            for (Integer idObj : nameIdMap.values()) {
                if (idObj == null) continue;
                NationInfo info = worldRef.getNation(idObj);
                if (info != null && info.pixels > 0) {
                    String nationTag = info.tag;
                    if (nationTag == null) continue;
                    idx.put(nationTag.trim().toUpperCase(Locale.ROOT), idObj);
                }
            }
        }

        // Peace-set countries and the player never enter the loop, so they get no AI processing
        // from this method.
        orderedNames.clear();
        for (Map.Entry<String, CountryState> entry : countries.entrySet()) {
            if (peaceWith.contains(entry.getKey())) continue;
            if (player != null && entry.getKey().equals(player.getName())) continue;
            orderedNames.add(entry.getKey());
        }

        // Research statistics cover every country, including the player and peace partners, and
        // skip only those with no tech list.
        int sumResearch = 0;
        int simCount = 0;
        int maxResearch = 0;
        for (CountryState s : countries.values()) {
            if (s.researchedTechs != null) {
                int sz = s.researchedTechs.size();
                sumResearch += sz;
                if (sz > maxResearch) maxResearch = sz;
                simCount++;
            }
        }
        float avgResearch = simCount > 0 ? (float) sumResearch / simCount : 0.0F;

        // The planning period is thirty times the days passed; the budget and click sections below
        // work over it.
        int monthDays = daysPassed * 30;

        for (int i = 0; i < orderedNames.size; i++) {
            String name = orderedNames.get(i);
            CountryState c = countries.get(name);
            // Missing countries and those without territory are skipped for every task this turn.
            if (c == null || c.getTerritorySize() <= 0) continue;
            // Critical means no gold and no operating surplus after management and army costs.
            boolean isFinanciallyCritical = c.getGold() <= 0L && c.lastGrossGold - c.lastMgmtCost - c.lastArmyCost <= 0L;

            if (isFinanciallyCritical) {
                // The social target is parked in pendingSocialSecurity and set to zero while the
                // country cannot pay.
                if (c.targetSocialSecurity > 0) {
                    pendingSocialSecurity.put(name, c.targetSocialSecurity);
                    c.targetSocialSecurity = 0;
                }
            } else if (!pendingSocialSecurity.isEmpty()) {
                // Once finances recover the parked target is taken back, but only if nothing else
                // has set a target in the meantime.
                Integer pending = pendingSocialSecurity.remove(name);
                if (pending != null && c.targetSocialSecurity == 0) {
                    c.targetSocialSecurity = pending;
                }
            }

            // Full planning runs only for countries whose index modulo 30 equals tickIndex; all
            // others fall through to the lighter wartime and unrest adjustments.
            if (i % 30 == tickIndex) {
                if (!c.isPlayerCountry()) {
                    // Fixed unit mix for AI countries, reset on every planning pass.
                    c.targetInfantryPct = 75;
                    c.targetArtilleryPct = 18;
                    float incomeScale = GameState.current().economyScale;
                    int draftTarget = calculateDraftTarget(c);
                    int myId = getCountryId(c.getName());
                    // Someone is justifying a war against this country
                    boolean justifiedByAI = myId != -1 && countries.values().stream().anyMatch(x -> x.justificationTargetColorKey == myId);

                    // Peace needs both no active enemies and no country justifying a war against
                    // this one; each check scans every country's justification target.
                    if (c.activeEnemies.count <= 0 && !justifiedByAI) {
                        // Peacetime: minimal military
                        if (c.getManpower() > c.getTotalPopulation() * 0.05f) {
                            // With manpower above 5% of the population the draft target is used,
                            // otherwise one point more, never below 5.
                            c.targetConscription = Math.max(5, draftTarget);
                        } else {
                            c.targetConscription = Math.max(5, draftTarget + 1);
                        }
                        // Peacetime conscription is capped at 28, the efficiency-penalised 32.
                        c.targetConscription = Math.min(applyEfficiencyPenalty(32), c.targetConscription);

                        if (c.getWarExhaustion() > 0.05f) {
                            // Lingering war exhaustion above 0.05 halves peacetime tax to 25.
                            c.targetTaxation = 25;
                        } else {
                            c.targetTaxation = 50;
                        }
                    } else {
                        // Wartime or threatened: mobilize
                        c.targetConscription = Math.max(draftTarget + 5, 17);
                        // Starts at the draft target plus 5, at least 17. A country only being
                        // threatened is capped at 31.
                        if (justifiedByAI && c.activeEnemies.count == 0) {
                            c.targetConscription = Math.min(applyEfficiencyPenalty(35), c.targetConscription);
                        } else {
                            // In a real war the cap is 44, and the part above max(5, draft + 1)
                            // (at most 25) goes through TextUtils.scaleCapped with the war
                            // progress weight.
                            c.targetConscription = Math.min(applyEfficiencyPenalty(50), c.targetConscription);
                            int minConscription = Math.min(25, Math.max(5, draftTarget + 1));
                            if (c.targetConscription > minConscription) {
                                c.targetConscription = TextUtils.scaleCapped(c.targetConscription - minConscription, warProgressWeight(c), minConscription);
                            }
                        }

                        if (c.activeEnemies.count > 0) {
                            // Countries at war keep 50% tax; threatened ones drop to 25 if
                            // exhausted.
                            c.targetTaxation = 50;
                        } else {
                            c.targetTaxation = c.getWarExhaustion() > 0.05f ? 25 : 50;
                        }
                    }

                    // Science allocation relative to the average and the leader
                    int currentTechs = 0;
                    if (c.researchedTechs != null) {
                        currentTechs = c.researchedTechs.size();
                    }

                    // Research base is 30 in peace and 10 at war.
                    int wartimeBase = (c.activeEnemies.count > 0) ? 10 : 30;
                    int researchTarget;

                    // Behind the average, each tech of gap adds 3.5: average 12 and 8 techs in
                    // peace give 30 + 14 = 44.
                    if (currentTechs < avgResearch) {
                        float gap = avgResearch - currentTechs;
                        researchTarget = wartimeBase + (int) (gap * 3.5f);
                    } else if (currentTechs >= (maxResearch - 1)) {
                        // Within one tech of the leader the target falls to 20 in peace or 15 at
                        // war.
                        researchTarget = Math.max(15, wartimeBase - 10);
                    } else {
                        // Between average and leader, each tech behind the leader adds 1.5.
                        float gap = maxResearch - currentTechs;
                        researchTarget = wartimeBase + (int) (gap * 1.5f);
                    }

                    // Poor countries must scale back
                    if (c.getGold() < 300L) researchTarget = Math.min(researchTarget, 5);
                    else if (c.getGold() < 1000L) researchTarget = Math.min(researchTarget, 15);

                    // Final clamps are 5..45 at war and 15..75 in peace; the peace floor of 15
                    // overrides the poverty cap of 5.
                    if (c.activeEnemies.count > 0) {
                        researchTarget = Math.max(5, Math.min(45, researchTarget));
                    } else {
                        researchTarget = Math.max(15, Math.min(75, researchTarget));
                    }

                    c.targetScienceFunding = researchTarget;

                    // Military spending
                    long grossGold = c.getLastGrossGold();
                    // Gross income and army upkeep feed the peacetime armyRatio tiers further
                    // down.
                    long armyCost = c.getArmyMaintenanceCost();
                    float calculatedWarExhaustion;

                    // War exhaustion here is derived from losses rather than the stored value.
                    if (c.activeEnemies.count > 0) {
                        // Unit score weights: artillery 10, tanks 5, aircraft 2, ships 200 and
                        // infantry 1.
                        long currentScore = c.getInfantry() + (c.getArtillery() * 10L) + (c.getTanks() * 5L) + (c.getAircraft() * 2L) + (c.getShips() * 200L);
                        // Peak strength and starting territory are recorded on the first planning
                        // pass of a war and reset once the country is at peace.
                        if (c.peakMilitaryStrength <= 0L) c.peakMilitaryStrength = Math.max(1L, currentScore);
                        if (c.warStartTerritorySize <= 0) c.warStartTerritorySize = Math.max(1, c.coreTerritorySize);
                        long bestScore = Math.max(c.peakMilitaryStrength, currentScore);
                        c.peakMilitaryStrength = bestScore;
                        // Loss from the best score seen: peak 1000 and now 800 give 0.2.
                        float scoreLossRatio = 1.0f - ((float) currentScore / bestScore);
                        int warStartTerritorySize = c.warStartTerritorySize;
                        float spaceLossRatio = warStartTerritorySize > 0 ? Math.max(0.0f, 1.0f - c.territorySize / warStartTerritorySize) : 0.0f;
                        // Exhaustion is the larger of unit loss and 80% of land loss: land down
                        // from 1000 to 600 gives 0.32, which beats 0.2.
                        calculatedWarExhaustion = Math.max(0.0f, Math.min(1.0f, Math.max(scoreLossRatio, spaceLossRatio * 0.8f)));

                        float totalEnemyScore = 0.0f;
                        for (ActiveCountrySet.Cursor<String> cur = c.activeEnemies.iterator(); cur.hasNext(); ) {
                            CountryState enemyObj = countries.get(cur.next());
                            if (enemyObj != null) totalEnemyScore += (float) enemyObj.calculateTotalStrength();
                        }
                        float myScore = c.calculateTotalStrength();
                        // Enemy strength over ours; with no strength of our own the ratio counts
                        // as 1.
                        float superiorityRatio = myScore > 0.0F ? (totalEnemyScore / myScore) : 1.0f;
                        int targetMilitary;

                        // Overwhelming superiority with little exhaustion needs only 35 or 50.
                        // Otherwise spending climbs from 60 to 75 across exhaustion 0.1..0.3 (0.2
                        // gives 67), from 75 to 90 across 0.3..0.6 (0.45 gives 82), and is 100
                        // beyond that.
                        if (superiorityRatio < 0.2f && calculatedWarExhaustion < 0.1f) {
                            targetMilitary = 35;
                        } else if (superiorityRatio < 0.5f && calculatedWarExhaustion < 0.15f) {
                            targetMilitary = 50;
                        } else if (calculatedWarExhaustion < 0.1f) {
                            targetMilitary = 60;
                        } else if (calculatedWarExhaustion < 0.3f) {
                            targetMilitary = (int) ((calculatedWarExhaustion - 0.1f) / 0.2f * 15.0F) + 60;
                        } else if (calculatedWarExhaustion < 0.6f) {
                            targetMilitary = (int) ((calculatedWarExhaustion - 0.3f) / 0.3f * 15.0F) + 75;
                        } else {
                            targetMilitary = 100;
                        }

                        int minSpend = 32;
                        targetMilitary = Math.min(100, targetMilitary);
                        // Stored before scaling so restoreWarMilitarySpending can rescale it on
                        // the turns in between.
                        this.militaryTargets.put(c.getName(), targetMilitary);

                        if (targetMilitary > minSpend) {
                            // Only the part above 32 is scaled by TextUtils.scaleCapped, with
                            // three times the war progress weight capped at 1.
                            targetMilitary = TextUtils.scaleCapped(targetMilitary - minSpend, Math.min(1.0f, warProgressWeight(c) * 3.0f), minSpend);
                        }

                        c.targetMilitarySpending = targetMilitary;
                    } else {
                        // Peace drops the cached target and clears the war-start records, so the
                        // next war measures losses from fresh values.
                        this.militaryTargets.remove(c.getName());
                        c.peakMilitaryStrength = 0L;
                        c.warStartTerritorySize = 0;
                        // Peacetime spending falls as army upkeep grows: above 35% of gross it is
                        // 20, above 25% it is 25, otherwise 32. A justified threat raises it to
                        // 60.
                        float armyRatio = grossGold > 0L ? ((float) armyCost / grossGold) : 0.0f;
                        if (justifiedByAI) {
                            c.targetMilitarySpending = 60;
                        } else if (armyRatio > 0.35f) {
                            c.targetMilitarySpending = 20;
                        } else if (armyRatio > 0.25f) {
                            c.targetMilitarySpending = 25;
                        } else {
                            c.targetMilitarySpending = 32;
                        }
                        calculatedWarExhaustion = 0.0f;
                    }

                    // Nuclear weapons allocation
                    if (c.nuclearReactorLevel > 0) {
                        if (c.activeEnemies.count > 0) {
                            // Nuclear spending at war follows the same unit score measured against
                            // the recorded peak.
                            long currentScore = c.getInfantry() + (c.getArtillery() * 10L) + (c.getTanks() * 5L) + (c.getAircraft() * 2L) + (c.getShips() * 200L);
                            long bestScore = c.peakMilitaryStrength;
                            float lossRatio = Math.max(0.0f, Math.min(1.0f, bestScore > 0L ? 1.0f - (float) currentScore / bestScore : 0.0f));

                            // Loss below 0.1 gives 40. It rises by 30 over 0.1..0.3 (0.2 gives 55)
                            // and by 25 more over 0.3..1 (0.5 gives 77), capped at 95.
                            if (lossRatio < 0.1f) {
                                c.targetNuclearSpending = 40;
                            } else if (lossRatio < 0.3f) {
                                c.targetNuclearSpending = (int) ((lossRatio - 0.1f) / 0.2f * 30.0F) + 40;
                            } else {
                                c.targetNuclearSpending = (int) ((lossRatio - 0.3f) / 0.7f * 25.0F) + 70;
                            }
                            c.targetNuclearSpending = Math.min(95, c.targetNuclearSpending);
                        } else if (c.nuclearWeapons > 50L) {
                            // In peace a stock above 50 weapons keeps 18, otherwise 27.
                            c.targetNuclearSpending = 18;
                        } else {
                            c.targetNuclearSpending = 27;
                        }
                    } else {
                        c.targetNuclearSpending = 0;
                    }

                    // High-risk override: reduce demands if society is boiling
                    float risk = c.revolutionRisk;
                    // Gold before any purchase this turn; the reserve below is measured from it.
                    long currentGoldForBaseline = c.getGold();
                    boolean currentWartime = c.activeEnemies.count > 0;
                    int personalSafetyLimit;
                    GovernmentForm currentForm = c.currentForm;
                    // Minimum social security by regime: 25 democracy, 35 communism, 15
                    // totalitarian, 20 otherwise.
                    if (currentForm != null && currentForm.regime != null) {
                        switch (currentForm.regime) {
                            case DEMOCRACY: personalSafetyLimit = 25; break;
                            case COMMUNISM: personalSafetyLimit = 35; break;
                            case TOTALITARIANISM: personalSafetyLimit = 15; break;
                            default: personalSafetyLimit = 20; break;
                        }
                    } else {
                        personalSafetyLimit = 20;
                    }
                    // Risk levels replace the regime value instead of taking the larger, so
                    // communism at risk 0.2 drops from 35 to 30. Strikes and low living standards
                    // then raise it with max.
                    if (risk > 0.55f) personalSafetyLimit = 55;
                    else if (risk > 0.35f) personalSafetyLimit = 40;
                    else if (risk > 0.1f) personalSafetyLimit = 30;
                    if (c.isOnStrike()) personalSafetyLimit = Math.max(personalSafetyLimit, 50);
                    else if (c.livingStandard < 40.0f) personalSafetyLimit = Math.max(personalSafetyLimit, 40);
                    else if (c.livingStandard < 50.0f) personalSafetyLimit = Math.max(personalSafetyLimit, 30);
                    // Unrest terms 0, 1 and 5 decide whether tax is capped on top of conscription.
                    boolean hasUnrest = c.unrestTerms[0] > 0.0f || c.unrestTerms[1] > 0.0f || c.unrestTerms[5] > 0.0f;
                    // Above risk 0.5 conscription is capped at 15, and tax at 20 when there is
                    // unrest. Above 0.3 the caps are 30 and 35, and a strike alone caps tax at 30.
                    if (risk > 0.5f) {
                        if (hasUnrest) c.targetTaxation = Math.min(c.targetTaxation, 20);
                        c.targetConscription = Math.min(c.targetConscription, 15);
                    } else if (risk > 0.3f) {
                        if (hasUnrest) c.targetTaxation = Math.min(c.targetTaxation, 35);
                        c.targetConscription = Math.min(c.targetConscription, 30);
                    } else if (c.isOnStrike()) {
                        c.targetTaxation = Math.min(c.targetTaxation, 30);
                    }

                    // Budget solve: cut spending until the projected balance stays non-negative
                    int ticks = Math.max(1, monthDays);
                    // Daily click income adds to the projected balance in every solve step below.
                    double clickIncome = clickGoldIncome(c, difficulty);
                    float warExhaustion = effectiveWarExhaustion(c, currentWartime, ticks);
                    GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(c.currentForm);
                    // Tax is capped at the lower of tolerance at the planned social level (at
                    // least 15) and the tax habit plus 15.
                    int taxCap = Math.min(
                            Math.max(15, (int) c.taxToleranceAt(Math.max(personalSafetyLimit, c.effectiveSocialSecurity))),
                            Math.round(c.taxHabitOrLive()) + 15);
                    // Regime propaganda sets the floor for military spending.
                    int minMilitary = (int) profile.propaganda;
                    // Conscription may exceed draft tolerance by 15 at war or 8 in peace, after
                    // the 0.88 penalty and never below 5.
                    int conscriptionCap = Math.max(5, applyEfficiencyPenalty(c.getDraftTolerance() + (currentWartime ? 15 : 8)));
                    int tax = Math.max(0, Math.min(taxCap, c.targetTaxation));
                    int conscription = Math.max(0, Math.min(conscriptionCap, c.targetConscription));
                    int military = Math.max(minMilitary, Math.min(100, c.targetMilitarySpending));
                    int science = c.targetScienceFunding;
                    // The social level that keeps grievances covered at the planned tax and draft.
                    int socialNeed = findSustainableTax(c, tax, conscription, warExhaustion);
                    int social = Math.max(personalSafetyLimit, socialNeed);

                    // Fallback tax is 50, within the cap.
                    int fallbackTax = Math.max(0, Math.min(taxCap, 50));
                    int militaryFloor = Math.max(minMilitary, currentWartime ? 15 : 0);
                    // If the planned tax is below the fallback and runs a deficit, the fallback
                    // tax is tried and social need is computed again for it. Otherwise the
                    // fallback is set to the planned tax.
                    if (tax < fallbackTax && projectedGoldBalance(c, tax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        socialNeed = findSustainableTax(c, fallbackTax, conscription, warExhaustion);
                        social = Math.max(social, socialNeed);
                    } else {
                        fallbackTax = tax;
                    }
                    // Science is dropped entirely, not stepped down, when it leaves a deficit.
                    if (science > 0 && projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        science = 0;
                    }
                    // Cuts run in order: social down to need, military down to its floor, then
                    // social to zero and military to 15 at war (0 in peace), in steps of 5 while
                    // the projection stays negative.
                    while (social > socialNeed && projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        social = Math.max(socialNeed, social - 5);
                    }
                    while (military > militaryFloor && projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        military = Math.max(militaryFloor, military - 5);
                    }
                    while (social > 0 && projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        social = Math.max(0, social - 5);
                    }
                    while (military > Math.max(0, currentWartime ? 15 : 0)
                            && projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1) < 0.0) {
                        military = Math.max(currentWartime ? 15 : 0, military - 5);
                    }
                    // The raised tax is kept unless it still leaves a deficit with social security at zero
                    if (social != 0 || fallbackTax <= tax
                            || !(projectedGoldBalance(c, fallbackTax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.0) < 0.0)) {
                        // A raised tax is dropped only when social is already zero and the balance
                        // without the cost margin is still negative.
                        tax = fallbackTax;
                    }
                    // Number of upgrade rolls on hard difficulty; raised to 30 further down when
                    // gold exceeds 10000.
                    int upgradeRuns = 15;
                    // A still-negative balance lifts tax to the tax habit plus 15, up to 50 and
                    // never below the current value.
                    if (tax < 50 && projectedGoldBalance(c, tax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.0) < 0.0) {
                        int taxHabit = Math.round(c.taxHabitOrLive());
                        tax = Math.max(tax, Math.min(50, taxHabit + 15));
                    }
                    double projectedGold = projectedGoldBalance(c, tax, conscription, military, social, science, warExhaustion, clickIncome, ticks, 0.1);

                    // The solved values become the country's targets, and any parked social target
                    // is discarded.
                    c.targetTaxation = tax;
                    c.targetConscription = conscription;
                    c.targetScienceFunding = science;
                    c.targetMilitarySpending = military;
                    c.targetSocialSecurity = social;
                    pendingSocialSecurity.remove(c.getName());
                    // Reserve is gold the period is expected to consume, between 0 and 1e15: 5000
                    // gold and a projected 3000 keep 2000 back.
                    long reserve = (long) Math.min(1E15, Math.max(0.0, currentGoldForBaseline - projectedGold));
                    goldReserve.put(c.getName(), reserve);

                    // Goods coverage below half buys light industry when the tech allows and gold
                    // exceeds the reserve; negative coverage is skipped.
                    if (c.goodsCoverage >= 0.0f && c.goodsCoverage < 0.5f && c.hasTechForUpgrade("lightindustry") && c.getGold() > reserve) {
                        c.buySpecificUpgrade("lightindustry");
                    }

                    // Upgrade chance scales with difficulty and the global income scale.
                    float upgradeChance = difficulty.midValue * 0.65f * incomeScale;

                    // Save up for the next land integration batch
                    long upcomingCost = 0L;
                    // Only at peace, with integrations listed, a core territory and no request
                    // already running.
                    if (c.activeEnemies.count == 0 && c.landIntegrations != null && c.coreTerritorySize > 0 && c.pendingIntegrationRequest == 0) {
                        int homelandKey = 0;
                        float homelandUnpaid = 0.0F;
                        // Finds the region with the most unpaid cells; its homeland key prices the
                        // batch.
                        for (int k = 0; k < c.landIntegrations.size(); k++) {
                            CountryState.ConqueredRegion r = c.landIntegrations.get(k);
                            float cells = CountryState.unpaidCells(r);
                            if (cells > homelandUnpaid) {
                                homelandKey = r.homelandKey;
                                homelandUnpaid = cells;
                            }
                        }
                        // Saving starts only once unpaid cells reach 5% of the core territory.
                        if (!(c.getUnpaidIntegrationCells() < c.coreTerritorySize * 0.05f)) {
                            // Batch is min(unpaid, max(40, 10% of unpaid)): 1000 unpaid gives 100,
                            // and 30 gives 30, the same size handleLandIntegration asks for.
                            int batch = (int) Math.min(Math.floor(homelandUnpaid), Math.max(40.0F, homelandUnpaid * 0.1f));
                            if (batch > 0) {
                                // handleLandIntegration spends 60% of gold above 1000, so the cost
                                // is divided by 0.6 and 1000 added to find the gold that covers
                                // the batch.
                                upcomingCost = (long) Math.ceil(c.integrationCostFor(batch, homelandKey) / 0.6F) + 1000L;
                            }
                        }
                    }

                    if (upcomingCost > 0L && c.getGold() < upcomingCost) {
                        // Upgrades pause until the integration sum is saved.
                        upgradeChance = 0.0F;
                    }

                    // Gold at or below the reserve stops all upgrade buying this turn.
                    if (c.getGold() <= reserve) {
                        upgradeChance = 0.0F;
                    }

                    // Save up for the national project when a year of income covers it
                    if (upgradeChance > 0.0F && c.activeEnemies.count == 0) {
                        RegimeChangeController.OrderProgress pj = projectCache.jobs.get(getCountryId(c.getName()));

                        long needed = 0L;
                        if (pj != null) {
                            // A reform goal needs 40% support if the regime matches, otherwise
                            // 60%, and costs 12% or 24% of the population in gold.
                            GovernmentForm wantGov = RegimeChangeController.pickGovernment(pj.order, c);
                            if (wantGov != null) {
                                float popShare = c.getSupportForm(wantGov);
                                float threshold = (c.currentForm != null && c.currentForm.regime == wantGov.regime) ? 40.0f : 60.0f;
                                if (popShare >= threshold) {
                                    float population = c.getTotalPopulation();
                                    needed = (long) (population * ((c.currentForm != null && c.currentForm.regime == wantGov.regime) ? 0.12f : 0.24f));
                                }
                            } else if (pj.total > 0 && pj.done >= pj.total) {
                                needed = FormableManager.getFormationCost(c);
                            }
                        }

                        long shortfall = needed > 0L ? (needed - c.getGold()) : 0L;
                        if (shortfall > 0L) {
                            long netIncome = c.lastNetGoldIncome;
                            // Saving only pauses upgrades when a year of positive net income can
                            // close the shortfall.
                            if (netIncome > 0L && shortfall <= netIncome * 365L) {
                                upgradeChance = 0.0F;
                            }
                        }
                    }

                    // Tax offices are built only at difficulty midValue of 1.3 or more; the level
                    // cap starts at 5 and rises by one every 1095 days up to 16.
                    if (upgradeChance > 0.0F && !(difficulty.midValue < 1.3f)) {
                        int taxOfficeLevel = c.getEffectiveLevel("taxoffice");
                        if (taxOfficeLevel < Math.min(16, Math.max(0, GameState.current().day) / 1095 + 5)) {
                            // Finance is raised to level 2 first, and tax offices follow
                            // afterwards; each purchase must leave gold at or above the reserve.
                            if (c.getEffectiveLevel("finance") <= 1) {
                                if (c.canBuildUpgrade("finance")) {
                                    UpgradeCost infraCost = c.getResourceCostForUpgrade("finance", c.getEffectiveLevel("finance"));
                                    if (infraCost != null && c.getGold() - c.calculateEffectiveGoldCost(infraCost) >= reserve) {
                                        c.buySpecificUpgrade("finance");
                                    }
                                }
                            } else if (c.canBuildUpgrade("taxoffice")) {
                                UpgradeCost taxCost = c.getResourceCostForUpgrade("taxoffice", taxOfficeLevel);
                                if (taxCost != null && c.getGold() - c.calculateEffectiveGoldCost(taxCost) >= reserve) {
                                    c.buySpecificUpgrade("taxoffice");
                                }
                            }
                        }
                    }

                    if (difficulty != Difficulty.HARD) {
                        // One attempt per 5000 gold up to 10; the loop stops at the first failed
                        // chance roll, at gold reaching the reserve, or at a failed purchase.
                        int maxAttempts = Math.min(10, (int) (c.getGold() / 5000L) + 1);
                        for (int k = 0; k < maxAttempts && c.getGold() > reserve && random.chance(upgradeChance); k++) {
                            boolean attemptMilitary = random.chance(getPeaceInclination(c, justifiedByAI));
                            if (!c.tryBuyUpgrade(attemptMilitary)) break;
                            // The success is counted in the military or economy level, which
                            // chooseResearch compares when setting a focus.
                            if (attemptMilitary) c.incrementAiMilitaryLevel(); else c.incrementAiEconomyLevel();
                        }
                    } else {
                        // Hard difficulty runs 15 rolls (30 with over 10000 gold); failed rolls
                        // skip ahead instead of ending the loop.
                        if (c.getGold() > 10000L) upgradeRuns = 30;
                        for (int k = 0; k < upgradeRuns && c.getGold() > reserve; k++) {
                            if (!random.chance(upgradeChance)) continue;
                            boolean attemptMilitary = random.chance(getPeaceInclination(c, justifiedByAI));
                            if (!c.tryBuyUpgrade(attemptMilitary)) break;
                            if (attemptMilitary) c.incrementAiMilitaryLevel(); else c.incrementAiEconomyLevel();
                        }
                    }

                    // Simulated clicks for the period
                    float targetClicksPerDay = difficulty.midValue * 5.0F;
                    // The period length in days drives the click, repair and city-click amounts
                    // below.
                    float periodDays = monthDays;
                    float expectedClicks = targetClicksPerDay * periodDays;
                    // Click power includes the epoch speed and worker efficiency, truncated to
                    // whole numbers.
                    long clickPower = (long) (c.getClickGoldPower() * (EpochManager.getInstance().active ? EpochManager.getInstance().speedMultiplier : 1.0f));
                    long actualClickPower = (long) (clickPower * c.getWorkerEfficiency());

                    if (actualClickPower > 0L || !(expectedClicks <= 0.0F)) {
                        float clickFactor = actualClickPower;
                        // The click count for resources comes from LayoutMath.scaleAffine of the
                        // click power and expected clicks.
                        float clicksAmount = LayoutMath.scaleAffine(clickFactor, 0.048f, 0.5f, expectedClicks);
                        float bonus = c.getProductionSpeedBonus();

                        long consIron = (long) com.esotericsoftware.kryonet.a_2.c(c, "iron", c.getIronIncome() * bonus, 0.013066666F, clicksAmount);
                        long consCoal = (long) com.esotericsoftware.kryonet.a_2.c(c, "coal", c.getCoalIncome() * bonus, 0.013066666F, clicksAmount);
                        long consOil = (long) com.esotericsoftware.kryonet.a_2.c(c, "oil", c.getOilIncome() * bonus, 0.013066666F, clicksAmount);
                        long consTimber = (long) com.esotericsoftware.kryonet.a_2.c(c, "wood", c.getTimberIncome() * bonus, 0.013066666F, clicksAmount);
                        long consRubber = (long) com.esotericsoftware.kryonet.a_2.c(c, "rubber", c.getRubberIncome() * bonus, 0.013066666F, clicksAmount);
                        long consAlum = (long) com.esotericsoftware.kryonet.a_2.c(c, "aluminum", c.getAluminumIncome() * bonus, 0.013066666F, clicksAmount);
                        long consUranium = (long) com.esotericsoftware.kryonet.a_2.c(c, "uranium", c.getUraniumIncome() * bonus, 0.013066666F, clicksAmount);
                        long consCopper = (long) com.esotericsoftware.kryonet.a_2.c(c, "copper", c.getCopperIncome() * bonus, 0.013066666F, clicksAmount);

                        // Gold credit uses the same 30000-cell territory cap as clickGoldIncome.
                        c.addGold((long) (clickFactor * expectedClicks * Math.min(1.0f, c.getTerritorySize() / 30000.0f)));
                        // Copper has no dedicated adder and goes through addResourceAmount.
                        c.addIron(consIron); c.addCoal(consCoal); c.addOil(consOil); c.addTimber(consTimber); c.addRubber(consRubber); c.addAluminum(consAlum); c.addUranium(consUranium); c.addResourceAmount("copper", consCopper);
                    }

                    // Queue automatic repairs.
                    if (c.pendingAiCityRepair == 0.0F) c.pendingAiCityRepair = difficulty.midValue * periodDays;

                    // Queue automatic city clicks.
                    if (c.pendingAiCityClicks == 0 && (c.activeEnemies.count == 0 || calculatedWarExhaustion < 0.1f)) {
                        // City clicks are queued only when the previous batch is used up, and only
                        // in peace or at war exhaustion below 0.1.
                        c.pendingAiCityClicks = Math.max(0, (int) Easing.mapRange(difficulty.midValue, 5.0f, periodDays, 0.1f));
                    }
                }

                // Runs for every country reaching this slot, the player's included.
                rebalanceMilitaryProduction(c);

                if (!c.isPlayerCountry()) {
                    float effectiveMultiplier = c.getEconomyMultiplier();
                    // Growth comes only from difficulty targets above 1, scaled by the economy
                    // multiplier and never negative.
                    float growthRate = Math.max(0.0f, (difficulty.targetValue - 1.0f) * effectiveMultiplier);
                    if (c.activeEnemies.count == 0) {
                        long grossMonthly = c.getLastGrossGold();
                        long costMonthly = c.getArmyMaintenanceCost();

                        // Skip growth in peace while army upkeep exceeds 80% of gross income
                        if (grossMonthly <= 0L || !(costMonthly > grossMonthly * 0.8f)) {
                            // In peace, growth runs unless army upkeep exceeds 80% of a positive
                            // gross income; countries at war always grow.
                            c.runProductionTick(growthRate, monthDays, false);
                        }
                    } else {
                        c.runProductionTick(growthRate, monthDays, false);
                    }
                }
            } else if (!isFinanciallyCritical) {
                // Off-slot countries that can pay get their war spending raised back up and their
                // unrest checked.
                restoreWarMilitarySpending(c, difficulty, monthDays);
                relieveUnrest(c, difficulty, monthDays);
            }

            // Research and purchases run once every ten turns per index.
            if ((i % 10) == tenTickPhase) {
                chooseResearch(c, difficulty);
                buyMilitaryUpgrades(c);
            }
            if ((i % 4) == fourTickPhase) {
                adjustDiplomacy(c, countries, player, difficulty, peaceWith);
                considerLendLease(c, countries, difficulty);
                manageAllianceGold(c, countries);
                TributeAdjuster.updatePuppetTributes(c, countries, peaceWith, player);
                handleNationalProject(c);
                // War decisions wait until more than 45 days have passed.
                if (tick > 45) considerJustifiedWar(c, countries, difficulty);
            }

            if ((i % 120) == monthPhase) {
                considerAllianceWar(c);
            }

            // Integration is checked every turn for every processed country.
            if (c.hasUnstartedLandIntegration()) {
                handleLandIntegration(c);
            }

            ActiveCountrySet<String> byName = c.activeEnemies;
            // Standing is applied every turn with the war flag and current living standard.
            BuildingUtils.applyStanding(c, byName != null && byName.count > 0, c.livingStandard);
        }
    }

    public final void considerLendLease(CountryState me, HashMap<String, CountryState> countries, Difficulty difficulty) {
        if (me.isPlayerCountry()) return;
        GameState state = GameState.current();
        // Aggression times the difficulty scale sets how often blocs are joined or left.
        float aggroMod = difficulty.scaleFactor * state.aiAggressivenessModifier;

        // Membership is reviewed for both the military alliance (0) and the economic union (1)
        // before any lend-lease.
        considerAllianceJoin(state, me, countries, aggroMod, 0);
        considerAllianceJoin(state, me, countries, aggroMod, 1);

        // Lend-lease starts only on a 0.12 roll with a world loaded.
        if (world == null || !random.chance(0.12f)) return;
        List<CountryState.AidShipment> leases = me.lendLeases;
        // A country already running two lend-leases starts no third.
        if (leases != null && leases.size() >= 2) return; // Max 2 lend-leases at a time

        // Countries without neighbors can always give; others only while holding their land
        boolean borderless = AllianceHelper.getAdjacentCountries(world, me.getName()).isEmpty();
        // Countries with land borders give only while holding at least their starting land.
        if (!borderless && getTerritoryRatio(me.getName()) < 1.0f) return;

        CountryState bestTarget = null;
        // Partners at 1.02 of their starting land or more are ignored; among the rest the one that
        // lost most is chosen, with the player getting a 0.05 edge.
        float worstRatio = 1.02f;

        List<CountryState> allies = getSortedCountries(countries);

        search: for (int i = 0; i < allies.size(); i++) {
            CountryState s = allies.get(i);
            if (s == null || s == me || !s.isOnMap()) continue;
            // Partner must share an alliance or be in a puppet relation with us, and also pass
            // AllianceHelper.areAllied.
            if (!(me.isInSameAlliance(s.getName(), countries)
                    || (s.isPuppet() && me.getName().equals(s.getPuppetMasterName()))
                    || (me.isPuppet() && s.getName().equals(me.getPuppetMasterName())))) continue;
            if (!AllianceHelper.areAllied(state, me, s)) continue;
            // Partners without neighbours are skipped.
            if (AllianceHelper.getAdjacentCountries(world, s.getName()).isEmpty()) continue;

            // Skip partners we already supply
            String sName = s.getName();
            if (me.lendLeases != null) {
                for (int j = 0; j < me.lendLeases.size(); j++) {
                    CountryState.AidShipment rec = me.lendLeases.get(j);
                    // A partner already receiving from us is skipped for the whole outer loop.
                    if (rec != null && sName.equals(rec.receiverName)) continue search;
                }
            }

            float ratio = getTerritoryRatio(s.getName());
            if (s.isPlayerCountry()) ratio -= 0.05f;
            if (ratio < worstRatio) {
                bestTarget = s;
                worstRatio = ratio;
            }
        }

        if (bestTarget != null) {
            // Send the unit type where our surplus over the partner is largest
            float bestScore = -1.0f;
            int bestUnitType = 0;
            // Picks the unit type where our count over theirs plus one is highest, among types we
            // own: 900 against 2 gives 300.
            for (int type = 0; type < 3; type++) {
                long myUnits = AllianceHelper.getUnitCount(type, me);
                float score = (float) myUnits / (AllianceHelper.getUnitCount(type, bestTarget) + 1L);
                if (myUnits > 0L && score > bestScore) {
                    bestUnitType = type;
                    bestScore = score;
                }
            }

            // Sends 1.5% of that stock (3% when borderless): 20000 of type 0 gives 300, which
            // clears the 200 minimum; other types need at least 5.
            long amount = (long) (AllianceHelper.getUnitCount(bestUnitType, me) * (!borderless ? 0.015f : 0.03f));
            if (amount >= (bestUnitType == 0 ? 200L : 5L)) {
                LendLeaseAction act = new LendLeaseAction(0, bestTarget.getName(), bestUnitType, amount, 6);
                act.sourceCountryName = me.getName();
                state.queueAction(act);
                AppContext.logger.log("Diplomacy", me.getName() + " starts lend-lease to " + bestTarget.getName() + ": " + amount + " of type " + bestUnitType + " a month");
            }
        }
    }

    /**
     * Alliance gold logic: evacuates the treasury to an ally when losing a war,
     * and lets the leader's subsidy policy shift the members' relations to it.
     */
    public final void manageAllianceGold(CountryState me, HashMap<String, CountryState> countries) {
        // Player countries and countries outside any alliance are skipped.
        if (me.isPlayerCountry()) return;
        if (!me.isAlly()) return;

        // Evacuation when most of our land is lost
        if (world != null && me.getGold() >= 400L) {
            int myId = getCountryId(me.getName());
            // Triggers when the country holds 35% or less of its starting land.
            if (myId != -1 && !(getTerritoryRatio(me.getName()) > 0.35f)) {
                ArrayList<WarManager.War> wars = world.wars;
                if (wars != null) {
                    for (int i = 0; i < wars.size(); i++) {
                        WarManager.War war;
                        try {
                            // The list may shrink during the loop; an index past its end stops the
                            // scan.
                            war = wars.get(i);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        // Only the first open war involving this country is handled, because the
                        // loop breaks after it.
                        if (war == null || war.ended || (war.from.id != myId && war.to.id != myId)) continue;

                        // Look for the richest ally still holding its land
                        CountryState bestPartner = null;
                        long bestGold = -1L;

                        for (CountryState ally : countries.values()) {
                            // Allies holding under 40% of their land, or whose nation has no
                            // cells, are skipped.
                            if (ally == me || !me.isInSameAlliance(ally.getName(), countries) || getTerritoryRatio(ally.getName()) < 0.4f) continue;
                            int aid = getCountryId(ally.getName());
                            if (aid != -1) {
                                NationInfo ai = world.getNation(aid);
                                if (ai != null && ai.pixels <= 0) continue;
                            }

                            // The player gets 10000000 added to its gold, so a player ally always
                            // wins the comparison.
                            long allyGold = ally.getGold() + (ally.isPlayerCountry() ? 10000000L : 0L);
                            if (allyGold > bestGold) {
                                bestPartner = ally;
                                bestGold = allyGold;
                            }
                        }

                        if (bestPartner != null) {
                            // 85% of the treasury is queued for transfer.
                            long amount = (long) (me.getGold() * 0.85f);
                            if (amount > 0L) {
                                GameState.current().queueAction(new TransferGoldReserveAction(0, me.getName(), bestPartner.getName(), amount));
                                AppContext.logger.log("AIBrain", me.getName() + " evacuated " + amount + "g gold reserves to ally " + bestPartner.getName());
                            }
                        }
                        break;
                    }
                }
            }
        }

        String leaderName = me.getAllianceLeaderName();
        // Only the alliance leader shifts relations through its subsidy policy.
        if (leaderName == null || !leaderName.equals(me.getName())) return;

        int subsidyPct = me.getAllianceSubsidiesPercent();
        if (subsidyPct == 0) return;

        // Members warm to a subsidizing leader and cool to a taxing one
        for (Map.Entry<String, CountryState> entry : countries.entrySet()) {
            CountryState other = entry.getValue();
            if (other == me) continue;
            if (!me.isInSameAlliance(other.getName(), countries)) continue;

            // Positive subsidies give each member a 0.05 roll for +1 towards the leader; negative
            // ones give a 0.1 roll for -1.
            if (subsidyPct > 0) {
                if (random.chance(0.05f)) other.modifyAiRelation(me.getName(), 1);
            } else {
                if (random.chance(0.1f)) other.modifyAiRelation(me.getName(), -1);
            }
        }
    }

    /** Lets the AI leave a bloc it dislikes or seek to join or found one (type 0: military alliance, 1: economic union). */
    public final void considerAllianceJoin(GameState state, CountryState me, HashMap<String, CountryState> countries, float aggroMod, int type) {
        // The bloc kind is fixed here: type 0 is the military alliance, type 1 the economic union,
        // matching the log texts below.
        boolean isMil = (type == 0);
        String currentLeader = AllianceHelper.getLeaderName(type, me);

        if (currentLeader != null) {
            // A bloc leader never leaves its own bloc.
            if (currentLeader.equals(me.getName())) return;

            CountryState leaderCountry = countries.get(currentLeader);
            if (leaderCountry == null) return;

            // Members leave when their relation score to the leader is below -20, unless they are
            // puppets, on a roll of aggroMod * 0.05.
            if (AllianceHelper.computeRelationScore(me, leaderCountry, type, 0, true, null).total < -20 && !me.isPuppet() && random.chance(aggroMod * 0.05f)) {
                AllianceMembershipAction act = new AllianceMembershipAction(0, type, 0, null, null);
                act.sourceCountryName = me.getName();
                state.queueAction(act);
                AppContext.logger.log("Diplomacy", me.getName() + " leaves the " + (isMil ? "alliance" : "union") + " led by " + currentLeader);
            }
            // A member returns whether it left or not; it never looks for a new bloc in the same
            // call.
            return;
        }

        // Countries not ready for alliances, and military alliances still banned, go no further.
        if (!WarBalance.isAllianceReady(me)) return;

        int day = state.day;
        if (isMil && day < me.allianceBanUntilDay) return;

        // Base chance is 0.05 for alliances and 0.0384 for unions.
        float baseChance = isMil ? 0.05f : 0.0384f;

        // Blocs get more attractive over the first ten years
        float yearMod = isMil ? 0.25f : 0.7f;
        // The year modifier starts at 0.25 (alliances) or 0.7 (unions) and rises linearly to 1
        // between day 1825 and 3650: an alliance at day 2737 is near 0.62.
        if (day > 1825) {
            if (day >= 3650) yearMod = 1.0f;
            else yearMod += (1.0f - yearMod) * (day - 1825) / 1825.0F;
        }

        if (!random.chance(baseChance * yearMod * aggroMod)) return;

        List<CountryState> countriesOrdered = getSortedCountries(countries);
        // Candidates must score at least 66 for an alliance or 44 for a union.
        int bestScore = (type == 1 ? 44 : 66) - 1;
        CountryState bestTarget = null;

        for (int i2 = 0; i2 < countriesOrdered.size(); i2++) {
            CountryState s = countriesOrdered.get(i2);
            if (s == null || s == me || !s.isOnMap()) continue;
            int score = AllianceHelper.scoreAllianceCandidate(state, me, s, type);
            if (score > bestScore) {
                bestScore = score;
                bestTarget = s;
            }
        }

        if (bestTarget == null) return;
        String targetLeader = AllianceHelper.getLeaderName(type, bestTarget);
        // With no existing bloc the chosen country itself acts as the leader.
        CountryState leaderObj = targetLeader != null ? countries.get(targetLeader) : bestTarget;
        if (leaderObj == null) return;

        // Offers to the player's bloc become a pending proposal for the player
        GameState gs = state;
        // When the player leads or is the target, and the game is not frozen, a pending proposal
        // is created for the player instead of an action.
        if (gs.playerCountry != null && !gs.paused && (leaderObj == gs.playerCountry || bestTarget == gs.playerCountry)) {
            if (gs.peaceMode) return;

            int cooldown = type == 1 ? me.econUnionCooldownTargetTick : me.allianceCooldownTargetTick;
            // The per-type cooldown day must have passed.
            if (day < cooldown) return;

            if (!AllianceHelper.checkAllianceEligibility(state, me, gs.playerCountry, type).passes()) return;

            CountryState plObj = AllianceHelper.getLeader(type, gs.playerCountry);
            // The proposal needs a relation score of at least -15 with the player's bloc leader,
            // and only one pending proposal exists at a time.
            if (AllianceHelper.computeRelationScore(me, plObj != null ? plObj : gs.playerCountry, type, 10, false, null).total >= -15 && gs.pendingAlliance == null) {
                GameState.PendingAlliance pending = new GameState.PendingAlliance();
                pending.countryName = me.getName();
                pending.type = type;
                gs.pendingAlliance = pending;
            }
            return;
        }

        // A player leader or a locked leader cannot receive an AI invitation.
        if (leaderObj.isPlayerCountry() || state.isLocked(leaderObj.getName())) return;

        // The bloc's leader must like us as well
        if (AllianceHelper.scoreAllianceCandidate(state, leaderObj, me, type) < (type == 1 ? 44 : 66) - 5) return;

        // The stronger side sends the invitation when no bloc exists yet
        CountryState signer;
        // The signer sends the invitation and the ally receives it.
        CountryState ally;
        // Without a bloc the stronger of the two sends the invitation; joining an existing bloc,
        // this country signs.
        if (targetLeader == null && bestTarget.calculateTotalStrength() > me.calculateTotalStrength()) {
            signer = bestTarget;
            ally = me;
        } else {
            ally = bestTarget;
            signer = me;
        }

        AllianceInviteAction invite = new AllianceInviteAction(0, ally.getName(), type, null);
        invite.sourceCountryName = signer.getName();
        // Marked pre-approved, since both sides' scores were already checked above.
        invite.preApproved = true;
        state.queueAction(invite);
        AppContext.logger.log("Diplomacy", me.getName() + " seeks a " + (isMil ? "military alliance" : "economic union") + " with " + bestTarget.getName() + " (score " + bestScore + ")");
    }

    /** Looks for a free seat to found a colony and claims the best one. */
    public final void considerAllianceWar(CountryState me) {
        // Colonies need a loaded world, colony rules and owned land.
        if (me.isPlayerCountry() || world == null) return;
        GameState state = GameState.current();
        if (state.colonyRules == null) return;
        if (!world.blockedCells.hasOwnedLand()) return;
        Integer myKeyObj = nameToId.get(me.getName());
        if (myKeyObj == null) return;
        // Busy with a strong coalition against us
        if (hasStrongCoalition(state, me, myKeyObj)) return;

        ColonyRules rules = state.colonyRules;
        WarManager worldRef = world;
        int myKey = myKeyObj;
        // Cooldowns, candidate refresh and the claim all happen under the rules lock.
        synchronized (rules) {
            if (worldRef == null) return;
            ColonizationMap land = worldRef.blockedCells;
            if (!land.hasOwnedLand()) return;
            // The rules score is mapped from 0.3..1 onto 0..1, clamped, before it picks the gap.
            float s = Math.max(0f, Math.min(1f, (rules.score(state, worldRef, me, myKey) - 0.30f) / 0.70f));
            // The gap between attempts comes from LayoutMath.lerpInt between -2600 and 4000 days
            // at that position.
            int gap = LayoutMath.lerpInt(s, -2600.0F, 4000.0F);
            Integer last = rules.cooldownByKey.get(myKeyObj);
            if (last == null) {
                // Spread each nation's first attempt over the gap with a hash of its key
                long hash = myKey * -7046029254386353131L;
                // The multiply-and-shift hash gives a spread-out value. Mapping negatives through
                // -(x + 1) keeps the most negative long from overflowing, and the modulo gap sets
                // a negative start so first attempts fall at different days.
                long mixed = hash ^ hash >>> 29;
                last = -(int) ((mixed < 0L ? -(mixed + 1L) : mixed) % Math.max(1, gap));
                rules.cooldownByKey.put(myKeyObj, last);
            }
            // Attempts wait until the gap has passed since the last one.
            if (state.day - last < gap) return;

            rules.refresh(worldRef, land);
            if (rules.candidates.isEmpty()) return;
            int epoch = state.currentEpoch();
            int[][] seats = rules.candidateCells(myKey, worldRef);
            // The first pass uses a small budget: at least 64, at most the rule maximum.
            int first = Math.min(ColonyRules.maxCandidates(), Math.max(64, WarBalance.scaleBySpeed(3000)));
            int[] removedClaimed = rules.zoneCells(myKey, worldRef);
            ColonyRules.ColonyResult bestAttempt = null;
            int bestSeedX = 0;
            int bestSeedY = 0;
            float bestValue = 0f;
            // At most 12 seats are tried; the list ends at the first null.
            for (int i = 0; i < 12 && seats[i] != null; i++) {
                int sx = seats[i][0], sy = seats[i][1];
                if (!land.isFreeLand(sx, sy)) continue;
                ColonyRules.ColonyResult attempt = rules.evaluateAt(state, worldRef, me, myKey, sx, sy, first, false, removedClaimed);
                if (!attempt.isFeasible()) continue;
                int cells = attempt.scan != null ? attempt.scan.cellCount() : 0;
                // Colonies must reach a minimum size, 400 scaled cells for wide ones and 40
                // otherwise.
                if (cells < WarBalance.scaleBySpeed(attempt.wide ? 400 : 40)) continue;

                float spread = attempt.score;
                int mapWidth = worldRef.width;
                float wetland = attempt.scan.wetlandRatio;
                long gold = me.getGold();
                long cost = attempt.costGold;
                float flagged = attempt.scan.flaggedRatio;
                float value;
                // Seats the country cannot afford, or that cost nothing, are valued zero and never
                // chosen.
                if (cost > 0L && gold >= cost) {
                    float knownCost = Math.min(1f, Math.max(0, cells) / Math.max(1f, WarBalance.circleCost() * 3000.0F));
                    float compactness = 1.0f - Math.min(1.0f, spread / Math.max(1.0f, mapWidth * 0.22f));
                    float blend = Easing.blendRange(compactness, 0.35f, compactness, knownCost * 0.45f);
                    // The clamp of 0.5 always contributes 0.1, and wetland readiness in the
                    // current epoch divides the blend.
                    float zoneReadiness = (Math.max(0.0f, Math.min(1.0f, 0.5f)) * 0.2f + blend)
                            / ((WarBalance.readinessMultiplier(wetland, epoch) - 1.0f) * 0.35f + 1.0f);
                    float hollowness = Math.max(0f, Math.min(1f, flagged));
                    // Flagged ratio drives Easing.weightedMix with the readiness value.
                    value = Easing.weightedMix(hollowness, 0.85f, 1f, zoneReadiness);
                } else {
                    value = 0.0F;
                }
                if (value > bestValue) {
                    bestAttempt = attempt;
                    bestValue = value;
                    bestSeedX = sx;
                    bestSeedY = sy;
                }
            }
            if (bestAttempt == null) return;
            // Re-evaluate the best seat with the full budget before claiming it
            ColonyRules.ColonyResult attempt = rules.evaluateAt(state, worldRef, me, myKey, bestSeedX, bestSeedY,
                    ColonyRules.maxCandidates(), true, removedClaimed);
            // The full-budget evaluation must still pass the feasibility and size checks.
            if (!attempt.isFeasible()) return;
            if ((attempt.scan != null ? attempt.scan.cellCount() : 0) < WarBalance.scaleBySpeed(attempt.wide ? 400 : 40)) return;
            if (rules.tryClaim(worldRef, me, myKey, attempt) == null) return;
            // The cooldown is reset only after a successful claim.
            rules.cooldownByKey.put(myKeyObj, state.day);
        }
    }

    public final void adjustDiplomacy(CountryState me, HashMap<String, CountryState> countries, CountryState player, Difficulty difficulty, HashSet<String> peaceCountries) {
        if (me.isPlayerCountry()) return;
        float aggression = GameState.current().aiAggressivenessModifier;
        // Difficulty scale times aggression sets how often each pair is revisited and how often
        // diplomacy points are gained.
        float intensity = difficulty.scaleFactor * aggression;

        int currentTicks = GameState.current().day;

        for (Map.Entry<String, CountryState> entry : countries.entrySet()) {
            CountryState other = entry.getValue();
            if (other == me) continue;
            if (!other.isOnMap()) continue;

            String otherName = entry.getKey();
            // Each on-map partner is revisited on a roll of 0.2 * intensity.
            if (!random.chance(0.2F * intensity)) continue;

            // meaningfulChange collects losses that are scaled by distance below; pointChange
            // collects direct changes.
            int opinion = me.getAiRelation(otherName);

            float myScore = me.calculatePotentialStrength();
            float theirScore = other.calculatePotentialStrength();

            int friendlyBump;
            int meaningfulChange;

            // Reaction to relative strength
            if (theirScore > myScore * 2.0F) {
                // A partner over twice our strength worsens a non-positive opinion, and otherwise
                // gives a 0.1 roll for +1; a much weaker partner gives a 0.3 roll for -1.
                if (opinion <= 0) {
                    meaningfulChange = 0 - random.nextIntInRange(1, 2);
                    friendlyBump = 0;
                } else {
                    friendlyBump = random.chance(0.1f) ? 1 : 0;
                    meaningfulChange = 0;
                }
            } else if (myScore > theirScore * 2.0F && random.chance(0.3f)) {
                friendlyBump = 0;
                meaningfulChange = -1;
            } else {
                friendlyBump = 0;
                meaningfulChange = 0;
            }

            // Economic rivalry
            int myEcoLvl = me.getAiEconomyLevel();
            // Similar economy levels above 3 create rivalry on a 0.3 roll.
            if (Math.abs(myEcoLvl - other.getAiEconomyLevel()) <= 2 && myEcoLvl > 3 && random.chance(0.3f)) {
                meaningfulChange--;
            }

            // Opinion volatility and decay
            int pointChange = random.nextIntInRange(-1, 1) + friendlyBump;
            // Higher aggression raises the chance of a decay step.
            if (random.chance(0.21000001F * aggression)) meaningfulChange--;

            // Border tension: land lost to others
            float territoryRatio = getTerritoryRatio(otherName);
            // Partners above 1.15 of their starting land cause tension from 0 to 1 at 2.0: a ratio
            // of 1.575 gives 0.5, a 0.75 roll and a loss of 2.
            float tension = territoryRatio <= 1.15f ? 0.0F : Math.min(1.0f, (territoryRatio - 1.15f) / 0.85f);
            if (tension > 0.0F && random.chance(tension * 0.5f + 0.5f)) {
                meaningfulChange -= (int) (tension * 2.0F) + 1;
            }

            // Fear of infamous nations
            float infamy = other.getInfamy();
            // Infamy above 12 raises fear: infamy 54.5 gives risk 0.5, a 0.6 roll and a loss of 2,
            // plus another step against much stronger partners.
            if (infamy > 12.0F) {
                float infamyRisk = (infamy - 12.0F) / 85.0F;
                if (random.chance(0.5f * infamyRisk + 0.35f)) {
                    meaningfulChange -= (int) (3.0F * infamyRisk) + 1;
                }
                if (theirScore > 1.5f * myScore && random.chance(infamyRisk * 0.6f)) {
                    meaningfulChange--;
                }
            }

            // Random swings
            if (random.chance(0.15f)) {
                // Random swings favour losses slightly: a 0.51 roll chooses a drop of 4 to 10,
                // otherwise a gain of 5 to 12.
                if (random.chance(0.51f)) {
                    meaningfulChange -= random.nextIntInRange(4, 10);
                } else {
                    pointChange += random.nextIntInRange(5, 12);
                }
            }

            // Common enemies and friends
            if (random.chance(0.1f)) {
                boolean didSomething = false;
                for (ActiveCountrySet.Cursor<String> cur = me.activeEnemies.iterator(); cur.hasNext(); ) {
                    String en = cur.next();
                    if (en.equals(otherName)) continue;

                    CountryState common = countries.get(en);
                    if (common == null || common.getTerritorySize() <= 0) continue;
                    if (other.activeEnemies.contains(en)) {
                        // Common enemies smaller than 1000 cells do not count; a partner fighting
                        // our enemy gains 2 to 4.
                        if (common.getTerritorySize() < 1000) continue;
                        pointChange += random.nextIntInRange(2, 4);
                    } else {
                        if (!other.activeFriends.contains(en)) continue;
                        // A partner friendly with our enemy loses 1 to 3.
                        pointChange -= random.nextIntInRange(1, 3);
                    }
                    didSomething = true;
                    break;
                }

                // Shared friends are checked only if no common enemy was found.
                if (!didSomething) {
                    for (ActiveCountrySet.Cursor<String> cur = me.activeFriends.iterator(); cur.hasNext(); ) {
                        String fr = cur.next();
                        if (fr.equals(otherName)) continue;

                        CountryState common = countries.get(fr);
                        if (common != null && common.getTerritorySize() > 0 && other.activeFriends.contains(fr)
                                && common.getTerritorySize() >= 1000) {
                            pointChange++;
                            break;
                        }
                    }
                }
            }

            // Rivalry between great powers outside one alliance
            boolean inAlly = me.isInSameAlliance(otherName, countries);
            // Two powers of potential strength 80 or more outside one alliance and not puppets
            // compete, on a 0.35 roll.
            if (myScore >= 80.0F && theirScore >= 80.0F && !inAlly && !me.isPuppet() && !other.isPuppet() && random.chance(0.35f)) {
                meaningfulChange--;
            }

            // Negative changes are scaled by how close the two countries are
            float adjacencyFactor;
            // Losses scale by adjacency: 1.0 for value 2, 0.6 for value 1, 0.25 otherwise. The
            // fraction is rounded away from zero by chance: -3 * 0.6 = -1.8 gives -1, and -2 on a
            // 0.8 roll.
            if (meaningfulChange < 0) {
                int adj = AllianceHelper.getAdjacency(world, me.getName(), otherName);
                if (adj == 2) adjacencyFactor = 1.0f;
                else if (adj == 1) adjacencyFactor = 0.6f;
                else adjacencyFactor = 0.25f;
                float basePenalty = meaningfulChange * adjacencyFactor;
                int intPenalty = (int) basePenalty;
                float decimal = Math.abs(basePenalty - intPenalty);
                if (decimal > 0.0F && random.chance(decimal)) intPenalty--;
                pointChange += intPenalty;
            } else {
                adjacencyFactor = -1.0f;
            }

            // Allies never drift below their current standing
            if ((peaceCountries.contains(otherName) || other == player) && me.isAlly()) {
                // Peace partners and the player lose nothing here when this country is in an
                // alliance.
                pointChange = Math.max(pointChange, 0);
            }

            int meId = getCountryId(me.getName());
            int otherId = getCountryId(otherName);
            boolean hasBorder = meId != -1 && otherId != -1 && world != null && world.hasBorder(meId, otherId);
            boolean otherIsMyMaster = me.isPuppet() && otherName.equals(me.getPuppetMasterName());
            boolean otherIsMyPuppet = other.isPuppet() && me.getName().equals(other.getPuppetMasterName());

            // With no loss recorded, an infamous partner still gets an adjacency factor so infamy
            // drift is scaled by distance.
            if (adjacencyFactor < 0.0F && other.getInfamy() > 12.0F) {
                int adj = AllianceHelper.getAdjacency(world, me.getName(), otherName);
                adjacencyFactor = adj == 2 ? 1.0f : (adj == 1 ? 0.6f : 0.25f);
            }
            float adjMulLimit = adjacencyFactor < 0.0F ? 1.0f : adjacencyFactor;

            // Structural relation each pair drifts towards
            int target;
            // A shared border pulls towards -70 before any other case; master or puppet pairs head
            // to 75, allies to 60.
            if (hasBorder) target = -70;
            else if (!otherIsMyMaster && !otherIsMyPuppet) {
                if (inAlly) target = 60;
                else {
                    // Other pairs drift to the sum of pact, union and market-access terms minus an
                    // infamy term, clamped to -85..85.
                    int drift = me.hasNonAggressionPactWith(otherName, currentTicks) ? 25 : 0;
                    if (AllianceHelper.sameEconUnion(me, other)) drift += 20;
                    if (me.hasMarketAccessTo(otherName)) drift += 8;
                    if (other.hasMarketAccessTo(me.getName())) drift += 8;
                    float otherInfamy = other.getInfamy();
                    if (otherInfamy > 12.0F) drift -= Math.round((otherInfamy - 12.0F) * 0.45F * adjMulLimit);
                    target = Math.max(-85, Math.min(85, drift));
                }
            } else target = 75;

            int toTarget = target - opinion;
            if (toTarget != 0) {
                // Each visit pulls 8% of the distance to the target, with the fraction rounded by
                // chance: opinion 20 towards 60 gives 3, or 4 on a 0.2 roll.
                float basePull = toTarget * 0.08F;
                int pull = (int) basePull;
                float frac = Math.abs(basePull - pull);
                if (frac > 0.0F && random.chance(frac)) pull += Integer.signum(toTarget);
                pointChange += pull;
            }

            // A zero change still gives a 0.25 roll for +1.
            if (pointChange == 0 && random.chance(0.25f)) pointChange++;

            me.modifyAiRelation(otherName, pointChange);
            if (pointChange != 0) {
                // The partner's opinion moves by half, rounded towards zero but at least one step:
                // -3 gives -1, and 1 gives 1.
                int diff = pointChange / 2;
                if (diff == 0) diff = Integer.signum(pointChange);
                other.modifyAiRelation(me.getName(), diff);
            }
        }

        if (random.chance(intensity * 0.3f)) {
            // Diplomacy points grow by half the diplomat level plus one.
            me.addDiplomacyPoints((long) (me.getDiplomatLevel() * 0.5f + 1.0f));
        }
    }

    /** Picks the national project this country pursues and starts the reform or the formation once it is ready. */
    public final void handleNationalProject(CountryState me) {
        // Projects need a world, a known id and a nation that still holds cells.
        if (world == null) return;
        int myKey = getCountryId(me.getName());
        if (myKey == -1) return;
        GameState state = GameState.current();
        RegimeChangeController proj = projectCache;
        WarManager worldRef = world;
        int day = state.day;

        RegimeChangeController.OrderProgress job = null;
        NationInfo myInfo;
        if (worldRef != null && myKey > 0 && (myInfo = worldRef.getNation(myKey)) != null && myInfo.pixels > 0) {
            String tag = me.getTag();
            // The original tag is kept because a founder list may name the nation's first tag.
            String originalTag = worldRef.originalTags.get(myKey);
            float bestShare = 0.0F;
            for (TerritoryInfo order : proj.orders) {
                if (order == null) continue;
                String orderTag = order.tag;
                if (orderTag == null) continue;
                String trimmed = orderTag.trim();
                // The country's own tag is never a project.
                if (tag != null && trimmed.equalsIgnoreCase(tag.trim())) continue;
                // Skip projects whose nation already exists under another owner
                Integer holder = proj.indexByName.get(trimmed.toUpperCase(Locale.ROOT));
                // A project whose tag is held by another living nation is skipped.
                if (holder != null && holder.intValue() != myKey) continue;
                boolean restricted = FormableManager.hasFounderList(order);
                // Restricted projects allow only listed founders, checked against both the current
                // and the original tag.
                if (restricted && !FormableManager.allowsFounder(order, tag) && !FormableManager.allowsFounder(order, originalTag)) continue;
                // Deterministic per-session pick of about 0.04% of the pairs
                long salt = RegimeChangeController.mix(myKey * -7046029254386353131L + RegimeChangeController.mix(proj.seed ^ 0x4e4154494f4e414cL));
                // Salt depends on the key and session seed, so the pick is fixed for the session.
                // The top 24 bits must fall below 6710886 of 16777216, about 40% of the pairs.
                if (RegimeChangeController.mix(trimmed.toUpperCase(Locale.ROOT).hashCode() * -4417276706812531889L + salt) >>> 40 >= 6710886L) continue;
                // Skipped unless the country can form the nation or reform towards its government.
                if (!FormableManager.canForm(order, me) && RegimeChangeController.pickGovernment(order, me) == null) continue;

                RegimeChangeController.ProjectScan scan = proj.orderRecords.get(order);
                long stamp = worldRef.changeStamp;
                // A scan dated after today is discarded.
                if (scan != null && scan.day > day) scan = null;
                // Rescans when none exists, or when it is at least 30 days old and the world has
                // changed, while this turn's single scan budget lasts.
                if ((scan == null || day - scan.day >= 30 && scan.stamp != stamp) && proj.scanBudget > 0) {
                    SpanMask mask = FormableManager.getInstance().maskFor(order, worldRef);
                    if (mask != null) {
                        proj.scanBudget--;
                        IntGrid owners = worldRef.ownerGrid;
                        IntGrid cores = worldRef.coreGrid;
                        RegimeChangeController.ProjectScan previous = scan;
                        if (owners != null && cores != null) {
                            IntToIntMap held = new IntToIntMap();
                            IntToIntMap total = new IntToIntMap();
                            int[] rows = mask.spans;
                            int ownerWidth = owners.width;
                            int coreWidth = cores.width;
                            int minWidth = Math.min(ownerWidth, coreWidth);
                            int minHeight = Math.min(owners.height, cores.height);
                            // Rows are stored as (y, x0, x1) triples
                            for (int r = 0; r + 2 < rows.length; r += 3) {
                                // Rows outside the shared grid height are skipped, and x is
                                // clamped to the shared width.
                                int y = rows[r];
                                if (y < 0 || y >= minHeight) continue;
                                int ownerRow = y * ownerWidth;
                                int coreRow = y * coreWidth;
                                int end = Math.min(rows[r + 2], minWidth);
                                int run = 0;
                                int heldRun = 0;
                                int currentOwner = Integer.MIN_VALUE;
                                for (int x = Math.max(0, rows[r + 1]); x < end; x++) {
                                    int owner = owners.getFlat(ownerRow + x);
                                    if (owner != currentOwner) {
                                        // Runs are flushed when the owner changes; only positive
                                        // owners count. Held cells are those whose core owner is
                                        // the current owner.
                                        if (currentOwner > 0 && run > 0) {
                                            total.add(currentOwner, run);
                                            if (heldRun > 0) held.add(currentOwner, heldRun);
                                        }
                                        currentOwner = owner;
                                        run = 0;
                                        heldRun = 0;
                                    }
                                    run++;
                                    if (owner > 0 && cores.getFlat(coreRow + x) == owner) heldRun++;
                                }
                                if (currentOwner > 0 && run > 0) {
                                    total.add(currentOwner, run);
                                    if (heldRun > 0) held.add(currentOwner, heldRun);
                                }
                            }
                            scan = new RegimeChangeController.ProjectScan(mask, held, total, day, stamp);
                        } else {
                            scan = null;
                        }
                        // Without grids, the previous scan is kept and nothing is stored.
                        if (scan == null) {
                            scan = previous;
                        } else {
                            proj.orderRecords.put(order, scan);
                        }
                    }
                }
                if (scan != null && scan.cellCount > 0) {
                    int owned = scan.ownedCells.get(myKey, 0);
                    // Unrestricted projects must pass the land share rule first.
                    if (!restricted && !FormableManager.meetsLandShare(order, false, owned, scan.cellCount, myInfo.pixels)) continue;
                    int needed = FormableManager.requiredCells(FormableManager.requiredShare(order), scan.cellCount);
                    // Share is owned over needed cells: 50 of 200 gives 0.25. At least 0.15 is
                    // required; the highest share wins, and ties go to the smaller area.
                    float share = (float) owned / Math.max(1, needed);
                    if (!(share < 0.15F) && (job == null || share > bestShare + 0.0001F
                            || Math.abs(share - bestShare) <= 0.0001F && scan.cellCount < job.scan.cellCount)) {
                        job = new RegimeChangeController.OrderProgress(order, scan.shape, needed, owned, scan);
                        bestShare = share;
                    }
                }
            }
        }

        RegimeChangeController.OrderProgress prior = projectCache.jobs.get(myKey);
        ConcurrentHashMap<Integer, RegimeChangeController.OrderProgress> jobs = projectCache.jobs;
        if (job == null) {
            jobs.remove(Integer.valueOf(myKey));
        } else {
            jobs.put(myKey, job);
        }
        // The new project is logged only when it differs from the previous one.
        if (job != null && (prior == null || prior.order != job.order)) {
            float landShare = job.total > 0 ? (float) job.done / job.total : 0.0F;
            AppContext.logger.log("AIBrain", me.getName() + " (" + me.getTag() + ") takes up the national project " + job.order.tag + " ("
                    + Math.round(landShare * 100.0F) + "% of the land it needs)");
        }
        if (job == null) return;
        String owner = me.getName();
        TerritoryInfo order = job.order;
        GovernmentForm targetReg = RegimeChangeController.pickGovernment(order, me);
        if (targetReg != null) {
            // A reform in progress blocks another reform request for this owner.
            if (!pendingCoupRequests.add(owner)) return;
            AppContext.logger.postRunnable(new ReformTask(this, me, myKey, targetReg, order, owner));
            return;
        }
        if (job.total > 0 && job.done >= job.total) {
            long formCost = FormableManager.getFormationCost(me);
            // The land-held message is logged once per country and project.
            if (loggedWarnings.add(me.getName() + "|" + job.order.tag)) {
                AppContext.logger.log("AIBrain", me.getName() + " (" + me.getTag() + ") holds the land for " + job.order.tag + ": gold " + me.getGold() + " of " + formCost + " (net " + me.lastNetGoldIncome + "/day)");
            }
            if (me.getGold() < formCost) return;
            // A pending formation blocks a second one.
            if (!pendingAidRequests.add(owner)) return;
            AppContext.logger.postRunnable(new NationFormationTask(this, me, order, owner));
        }
    }

    /** Pays for the integration of conquered land with the most unrest. */
    public final void handleLandIntegration(CountryState c) {
        if (c.isPlayerCountry() || c.landIntegrations == null) return;

        float unrest = c.getMaxNationalUnrest();
        // Without unrest of 0.5 or more, or over 15% unintegrated land, a country facing a strong
        // coalition waits.
        if (!(unrest >= 0.5f) && !(c.getUnintegratedShare() > 0.15f)) {
            // Without pressing unrest, wait while a strong coalition fights us
            ActiveCountrySet<String> enemies = c.activeEnemies;
            if (enemies != null && enemies.count > 0) {
                Integer myColor = nameToId.get(c.getName());
                if (myColor != null && hasStrongCoalition(GameState.current(), c, myColor)) return;
            }
        }

        // No new batch starts while a request is pending.
        if (c.pendingIntegrationRequest != 0) return;

        CountryState.ConqueredRegion bestDebt = null;
        float bestScore = 0.0F;
        float bestDebtSize = 0.0F;
        for (int i = 0; i < c.landIntegrations.size(); i++) {
            CountryState.ConqueredRegion r = c.landIntegrations.get(i);
            float cells = CountryState.unpaidCells(r);
            if (cells <= 0.0F) continue;
            // Region score is (unrest + 0.25) * unpaid cells: unrest 0.75 and 200 cells give 200.
            float score = (r.unrest + 0.25f) * cells;
            if (score > bestScore) {
                bestDebt = r;
                bestDebtSize = cells;
                bestScore = score;
            }
        }
        if (bestDebt == null) return;

        // Unrest of 0.8 or more spends 80% of gold above 1000, otherwise 60%.
        float goldFraction = unrest >= 0.8f ? 0.8f : 0.6f;
        long goldBudget = (long) (Math.max(0L, c.getGold() - 1000L) * goldFraction);
        Long reserve = goldReserve.get(c.getName());
        // The budget is also held to gold above the stored reserve.
        int affordable = c.integrationCellsAffordable(reserve != null ? Math.min(goldBudget, Math.max(0L, c.getGold() - reserve)) : goldBudget, bestDebtSize, bestDebt.homelandKey);
        if (affordable <= 0) return;
        double debtSize = bestDebtSize;
        // The affordable cells must reach the batch minimum of min(unpaid, max(40, 10%)).
        if (affordable < (int) Math.min(Math.floor(debtSize), Math.max(40.0F, bestDebtSize * 0.1f))) return;
        // 0 integrates everything at once
        c.startLandIntegration(bestDebt.homelandKey, affordable < (int) Math.floor(debtSize) ? affordable : 0);
    }

    /** Buys ships, consumer goods, tanks and aircraft from the market when needed. */
    public final void buyMilitaryUpgrades(CountryState me) {
        // Player countries and worldless states skip purchases.
        if (me.isPlayerCountry()) return;
        if (world == null) return;
        long gold = me.getGold();

        int myId = getCountryId(me.getName());
        // Coastal status is taken from presence in the world's adjacency map.
        boolean isCoastal = myId != -1 && world.adjacency.containsKey(myId);
        boolean isAtNavalWar = false;
        if (isCoastal) {
            // Rebuild the set of nations in wars with a shared neighbor once per tick
            WarManager worldRef = world;
            int day = tick;
            ConcurrentHashMap cacheByKey = worldRef.cacheByKey;
            // The war cache is rebuilt once per tick value, stored in focusIndex.
            if (day != worldRef.focusIndex) {
                cacheByKey.clear();
                for (int wi = 0; wi < worldRef.wars.size(); wi++) {
                    WarManager.War w;
                    try { w = worldRef.wars.get(wi); } catch (IndexOutOfBoundsException ie) { break; }
                    if (w == null || w.ended || w.from == null || w.to == null) continue;
                    // Both sides of a war that share a neighbour are flagged.
                    if (worldRef.hasSharedNeighbor(w.from.id, w.to.id)) {
                        cacheByKey.put(w.from.id, Boolean.TRUE);
                        cacheByKey.put(w.to.id, Boolean.TRUE);
                    }
                }
                worldRef.focusIndex = day;
            }
            isAtNavalWar = (Boolean) MapUtils.getBooleanOrFalse(cacheByKey, myId);
        }

        ResourceMarket market = ResourceMarket.getInstance();
        // At naval war with no ships, one ship is bought on a 0.2 roll above 300 gold, and a
        // shipyard if missing.
        if (isAtNavalWar && me.getShips() == 0L) {
            if (gold > 300L && random.chance(0.20f)) market.buyResource(me, "ships", 1L, 1.0f);
            if (me.getEffectiveLevel("navalshipyard") == 0) {
                me.buySpecificUpgrade("navalshipyard");
            }
        }

        // Gold below 1500 stops further purchases.
        if (gold < 1500L) return;

        long delta = me.lastGoodsDemand - me.lastGoodsConsumed;
        if (delta > 0L && me.goodsCoverage >= 0.0f && me.goodsCoverage < 0.7f && gold > 3000L) {
            // Goods are bought up to the unmet demand, limited to gold / 88.
            market.buyResource(me, "consumerGoods", Math.min(delta, gold / 88L), 1.0f);
        }

        if (isCoastal && me.getShips() < 5L && random.chance(0.05f)) {
            market.buyResource(me, "ships", 1L, 1.0f);
        }

        // Tanks and aircraft are bought in small lots, on a 0.1 roll, only with the tech.
        if (me.getTanks() < 50L && random.chance(0.1f) && gold > 2000L && me.hasTech("tech_armor")) {
            market.buyResource(me, "tanks", 5L, 1.0f);
        }

        if (me.getAircraft() < 50L && random.chance(0.1f) && gold > 2500L && me.hasTech("tech_aviation")) {
            market.buyResource(me, "aircraft", 2L, 1.0f);
        }
    }

    /** Fills the research queue with random techs of the lowest available epoch in the focus branch. */
    public final void chooseResearch(CountryState c, Difficulty difficulty) {
        if (c.isPlayerCountry()) return;

        if (c.researchQueue == null) c.researchQueue = new ArrayList<String>();
        if (c.researchedTechs == null) c.researchedTechs = new ArrayList<String>();

        // Initialize the research focus
        if (c.researchFocusBranch == null || c.researchFocusBranch.isEmpty()) {
            // Wars or a military level above the economy level set Military.
            String focus = "Military";
            if (c.activeEnemies.count <= 0 && c.aiMilitaryLevel <= c.aiEconomyLevel) {
                if (c.lastNetGoldIncome > 0L) {
                    String nm = c.getName();
                    // With positive income, the name hash modulo 3 (made non-negative) picks the
                    // branch; otherwise Economy.
                    int hash = nm != null ? Math.abs(nm.hashCode() % 3) : 0;
                    switch (hash) {
                        case 0: focus = "Economy"; break;
                        case 1: focus = "Military"; break;
                        default: focus = "Politics"; break;
                    }
                } else {
                    focus = "Economy";
                }
            }
            c.researchFocusBranch = focus;
        }

        // Hard difficulty keeps five techs queued and counts queued prerequisites as met.
        if (difficulty == Difficulty.HARD) {
            // Keep five techs queued
            while (c.researchQueue.size() < 5) {
                ArrayList<Technology> available = new ArrayList<Technology>();
                int currentEpoch = GameState.current().currentEpoch();

                for (Technology t : Technology.ALL_TECHNOLOGIES) {
                    if (c.hasTech(t.id) || c.researchQueue.contains(t.id)) continue;
                    if (!Technology.isResearchable(t, c, currentEpoch)) continue;
                    if (t.branch != null && c.researchFocusBranch != null && !c.researchFocusBranch.isEmpty()) {
                        if (!c.researchFocusBranch.equalsIgnoreCase(t.branch)) continue;
                    }

                    boolean okPrereq = true;
                    if (t.prerequisites != null) {
                        for (String p : t.prerequisites) {
                            if (!c.hasTech(p) && !c.researchQueue.contains(p)) { okPrereq = false; break; }
                        }
                    }
                    if (okPrereq) {
                        Technology virtualParent = Technology.getVirtualParent(t);
                        if (virtualParent != null && !c.hasTech(virtualParent.id) && !c.researchQueue.contains(virtualParent.id)) {
                            okPrereq = false;
                        }
                    }
                    if (okPrereq) available.add(t);
                }
                if (available.isEmpty()) {
                    // No candidate left rotates the focus and stops until the next call.
                    cycleResearchFocus(c);
                    return;
                }

                // Find lowest epoch available
                int minEpoch = Integer.MAX_VALUE;
                for (Technology t : available) {
                    if (t.epoch < minEpoch) minEpoch = t.epoch;
                }

                // Pick random from lowest epoch available
                ArrayList<Technology> candidates = new ArrayList<Technology>();
                for (Technology t : available) {
                    if (t.epoch == minEpoch) candidates.add(t);
                }

                if (candidates.isEmpty()) return;
                // One tech of the lowest available epoch is picked at random and queued.
                int pickIdx = random.nextInt(candidates.size());
                c.researchQueue.add(candidates.get(pickIdx).id);
            }
            return;
        }

        // Other difficulties queue one tech only when the queue is empty, with all prerequisites
        // already researched.
        if (!c.researchQueue.isEmpty()) return;
        ArrayList<Technology> available = new ArrayList<Technology>();
        int currentEpoch = GameState.current().currentEpoch();

        for (Technology t : Technology.ALL_TECHNOLOGIES) {
            if (c.hasTech(t.id) || !Technology.isResearchable(t, c, currentEpoch)) continue;
            if (t.branch != null && c.researchFocusBranch != null && !c.researchFocusBranch.isEmpty()) {
                if (!c.researchFocusBranch.equalsIgnoreCase(t.branch)) continue;
            }

            boolean okPrereq = true;
            if (t.prerequisites != null) {
                for (String p : t.prerequisites) {
                    if (!c.hasTech(p)) { okPrereq = false; break; }
                }
            }
            if (okPrereq) {
                Technology virtualParent = Technology.getVirtualParent(t);
                if (virtualParent != null && !c.hasTech(virtualParent.id)) {
                    okPrereq = false;
                }
            }
            if (okPrereq) available.add(t);
        }

        if (available.isEmpty()) {
            cycleResearchFocus(c);
            return;
        }

        // Find lowest epoch available
        int minEpoch = Integer.MAX_VALUE;
        for (Technology t : available) {
            if (t.epoch < minEpoch) minEpoch = t.epoch;
        }

        // Pick random from lowest epoch available
        ArrayList<Technology> candidates1 = new ArrayList<Technology>();
        for (Technology t : available) {
            if (t.epoch == minEpoch) candidates1.add(t);
        }

        if (candidates1.isEmpty()) return;
        int pickIdx1 = random.nextInt(candidates1.size());
        c.researchQueue.add(candidates1.get(pickIdx1).id);
    }

    /** AI war decisions: joins allies' wars and picks a neighbor to declare war on. */
    public final void considerJustifiedWar(CountryState me, HashMap<String, CountryState> countries, Difficulty difficulty) {
        if (me.isPlayerCountry()) return;

        GameState state = GameState.current();
        if (state.peaceMode) return;

        if (world == null) return;

        // Countries below puppet tier 2 lose any justification.
        if (WarBalance.puppetTier(me) < 2 && me.justificationTargetColorKey != -1) {
            me.cancelJustification();
        }

        // While justifying and at war, a SettingsClickTask is queued with the target id.
        if (me.justificationTargetColorKey != -1) {
            WarManager worldRef = world;
            if (WarUtil.isCountryInWar(getCountryId(me.getName()), worldRef)) {
                int targetId = me.justificationTargetColorKey;
                AppContext.logger.postRunnable(new SettingsClickTask(me, targetId, 1));
            }
        }

        float aggressionLevel = GameState.current().aiAggressivenessModifier;
        float governmentWarMod = 1.0f;
        GovernmentForm currentForm = me.currentForm;
        if (currentForm != null && currentForm.regime != null) {
            switch (currentForm.regime) {
                // Regime multipliers: 0.5 democracy, 1.6 communism, 1.2 authoritarian, 2.2
                // totalitarian.
                case DEMOCRACY: governmentWarMod = 0.5f; break;
                case COMMUNISM: governmentWarMod = 1.6f; break;
                case AUTHORITARIANISM: governmentWarMod = 1.2f; break;
                case TOTALITARIANISM: governmentWarMod = 2.2f; break;
                default: governmentWarMod = 1.0f; break;
            }
        }

        float baseChance = 0.088f * difficulty.lowThreshold;
        // Below 0.5 aggression the chance falls off quadratically
        float aggressionCurve;
        // Aggression 0.25 gives a ramp of 0.5 and a curve of 0.125; from 0.5 on the curve equals
        // aggression.
        if (aggressionLevel <= 0.0f) {
            aggressionCurve = 0.0f;
        } else if (aggressionLevel >= 0.5f) {
            aggressionCurve = aggressionLevel;
        } else {
            float ramp = aggressionLevel / 0.5f;
            aggressionCurve = ramp * 0.5f * ramp;
        }
        // The final war chance comes from Easing.mapRange of these values.
        float warChance = Easing.mapRange(baseChance, aggressionCurve, governmentWarMod, 0.7f);

        if (!random.chance(warChance)) return;

        // Countries with potential strength below 12 never start wars.
        if (me.calculatePotentialStrength() < 12) return;

        int myId = getCountryId(me.getName());
        if (myId == -1) return;

        // No new wars during domestic upheaval or while already at war
        boolean internalStable = false;
        // Stability needs risk and exhaustion at most 0.3, gold or non-negative income, low
        // unrest, and no current war.
        if (!(me.revolutionRisk > 0.3f) && !(me.getWarExhaustion() > 0.3f) && (me.getGold() > 0L || me.lastNetGoldIncome >= 0L)) {
            boolean calm;
            try {
                calm = !(me.getUnintegratedShare() > 0.15f) && !(me.getMaxNationalUnrest() >= 0.5f);
            } catch (RuntimeException e) {
                calm = false;
            }
            internalStable = calm && !WarUtil.isCountryInWar(myId, world);
        }

        int day = GameState.current().day;
        double bestTargetScore = -Double.MAX_VALUE;

        if (difficulty == Difficulty.HARD) {
            // Hard mode joins alliance wars on a roll of 0.2 * aggression.
            if (me.isAlly() && random.chance(0.2f * aggressionLevel)) {
                joinAllianceWars(me, countries, myId, internalStable, 0, 1);
            }

            int warsInvolved = 0;
            for (WarManager.War war : new ArrayList<>(world.wars)) {
                if (war != null && !war.ended && (war.from.id == myId || war.to.id == myId)) warsInvolved++;
            }
            // Hard mode allows 2 wars, 3 above aggression 2 and 4 above 4.
            int limit = aggressionLevel > 4.0f ? 4 : (aggressionLevel > 2.0f ? 3 : 2);
            if (warsInvolved >= limit) return;

            if (WarBalance.puppetTier(me) < 2) return;

            if (isWarBlocked(aggressionLevel, day, me, internalStable)) return;

            Set<Integer> neighbors = world.getColorNeighbors(myId);
            if (neighbors.isEmpty()) return;

            RegimeChangeController.OrderProgress myProgress = projectCache.jobs.get(myId);
            float neighborBonusForUnit = 0.0F;
            String plannedTarget = null;
            int bestTargetId = -1;
            int bestRelation = 0;

            for (Integer neighborKey : neighbors) {
                int neighborId = neighborKey;
                NationInfo neighborInfo = world.getNation(neighborId);
                if (neighborInfo == null || me.isInSameAlliance(neighborInfo.name, countries)) continue;
                CountryState neighborObj = countries.get(neighborInfo.name);
                if (neighborObj == null || neighborObj.getTerritorySize() <= 0) continue;

                int rel = me.getAiRelation(neighborInfo.name);
                // Friends at 50 or above and pact partners are never targets.
                if (rel >= 50 || me.hasNonAggressionPactWith(neighborInfo.name, day)) continue;

                float myStrength = me.calculatePotentialStrength();
                float theirStrength = neighborObj.calculatePotentialStrength();
                float ideologicalAdj = ideologicalWarBias(me);
                float neighborPowerT = getInfamyRisk(neighborInfo.name);

                float currentScore = myProgress != null ? myProgress.progressRatio(neighborId) : 0.0F;
                // A project that needs this neighbour's land raises the thresholds by 15; any
                // other project lowers them by 10.
                float jobBonus = myProgress == null ? 0.0F : (currentScore > 0.0F ? 15.0F : -10.0F);

                float safetyThreshold = -9.5f + ideologicalAdj;
                if (aggressionLevel > 1.5f) safetyThreshold = Easing.shiftWithin(aggressionLevel, 1.5f, 20.0f, safetyThreshold);
                if (myStrength > theirStrength * 3.0F) safetyThreshold += 30.0F;
                if (myStrength > theirStrength * 5.0F) safetyThreshold += 50.0F;

                float effectiveSafetyThreshold = Easing.lerpClamped(neighborPowerT, 60.0F, safetyThreshold, jobBonus);
                float criticalSafetyThreshold = Easing.lerpClamped(neighborPowerT, 40.0F, (aggressionLevel > 4.0f ? 80.0f : 30.0f) + ideologicalAdj, jobBonus);

                float relation = rel;
                // A target needs relation at most the critical threshold and below the effective
                // threshold.
                if (relation > criticalSafetyThreshold || relation >= effectiveSafetyThreshold) continue;

                float rawSafetyFactor = aggressionLevel > 2.0f ? 0.392f : 0.56f;
                if (aggressionLevel > 4.0f) rawSafetyFactor *= 0.5f;
                // With no threat, aggression 1 needs 56% of their strength; full threat cuts it to
                // 14%.
                if (myStrength < (1.0f - 0.75f * neighborPowerT) * rawSafetyFactor * theirStrength) continue;

                float advantage;
                if (myStrength > theirStrength) {
                    // Against a weaker neighbour, strength 300 to 100 at relation -20 gives 65;
                    // small countries add up to 100.
                    advantage = myStrength / Math.max(1.0f, theirStrength) * 15.0f + (float) -rel;
                    long territory = neighborObj.getTerritorySize();
                    if (territory < 1000L) advantage += (1000L - territory) * 0.1f;
                } else {
                    advantage = (float) -rel - (1.0f - 0.8f * neighborPowerT) * (theirStrength / Math.max(1.0f, myStrength) * 25.0f);
                }
                float score = neighborPowerT * 50.0f + Easing.shiftWithin(aggressionLevel, 1.0f, 15.0f, advantage);
                if (currentScore > 0.0F) {
                    score = Easing.lerpClamped(currentScore, 25.0f, 15.0f, score);
                }

                if (score > bestTargetScore) {
                    plannedTarget = neighborInfo.name;
                    neighborBonusForUnit = currentScore;
                    bestTargetScore = score;
                    bestTargetId = neighborId;
                    bestRelation = rel;
                }
            }

            if (bestTargetId != -1 && plannedTarget != null) {
                CountryState target = countries.get(plannedTarget);
                if (target != null) {
                    int baseDuration = WarUtil.calculateDuration(aggressionLevel, countOnMapCountries(countries));
                    // Without project land the estimate is 25% longer.
                    int estimatedDuration = neighborBonusForUnit > 0.0F ? baseDuration : Math.round(baseDuration * 1.25f);

                    if (isHeldByWorldGap(me, bestTargetId, estimatedDuration, day)) return;
                    float strength = me.calculatePotentialStrength();
                    float targetStrength = target.calculatePotentialStrength();
                    String name = me.getName();
                    String ideologyInfo = neighborBonusForUnit > 0.0F && myProgress != null ? ", national project " + myProgress.order.tag : "";
                    float targetInfamy = getInfamyRisk(plannedTarget);
                    AppContext.logger.postRunnable(new AiWarScaledTask(this, me, bestTargetId, myId, name, plannedTarget, bestRelation, strength, targetStrength, ideologyInfo, estimatedDuration, target, targetInfamy));
                    // Both sides drop 40 relation points.
                    me.modifyAiRelation(plannedTarget, -40);
                    target.modifyAiRelation(me.getName(), -40);
                }
            }
        } else {
            // Normal difficulty joins alliance wars on a 0.1 roll.
            if (me.isAlly() && random.chance(0.10f)) {
                joinAllianceWars(me, countries, myId, internalStable, 2, 3);
            }

            // At most one war at a time
            for (WarManager.War war : new ArrayList<>(world.wars)) {
                // Any open war stops new declarations.
                if (war != null && !war.ended && (war.from.id == myId || war.to.id == myId)) return;
            }

            if (WarBalance.puppetTier(me) < 2) return;

            if (isWarBlocked(aggressionLevel, day, me, internalStable)) return;

            Set<Integer> neighbors = world.getColorNeighbors(myId);
            if (neighbors.isEmpty()) return;

            RegimeChangeController.OrderProgress myProgress = projectCache.jobs.get(myId);
            float neighborBonusForUnit = 0.0F;
            String plannedTarget = null;
            int bestTargetId = -1;
            int bestRelation = 0;

            for (Integer neighborKey : neighbors) {
                int neighborId = neighborKey;
                NationInfo neighborInfo = world.getNation(neighborId);
                if (neighborInfo == null || me.isInSameAlliance(neighborInfo.name, countries)) continue;
                CountryState neighborObj = countries.get(neighborInfo.name);
                if (neighborObj == null || neighborObj.getTerritorySize() <= 0) continue;

                int rel = me.getAiRelation(neighborInfo.name);
                if (rel >= 50 || me.hasNonAggressionPactWith(neighborInfo.name, day)) continue;

                float myStrength = me.calculatePotentialStrength();
                float theirStrength = neighborObj.calculatePotentialStrength();
                float ideologicalAdj = ideologicalWarBias(me);
                float neighborPowerT = getInfamyRisk(neighborInfo.name);

                float currentScore = myProgress != null ? myProgress.progressRatio(neighborId) : 0.0F;
                float jobBonus = myProgress == null ? 0.0F : (currentScore > 0.0F ? 15.0F : -10.0F);

                float safetyThreshold = -9.5f + ideologicalAdj;
                if (aggressionLevel > 1.5f) safetyThreshold = Easing.shiftWithin(aggressionLevel, 1.5f, 20.0f, safetyThreshold);
                if (myStrength > theirStrength * 3.0F) safetyThreshold += 30.0F;
                if (myStrength > theirStrength * 5.0F) safetyThreshold += 50.0F;

                // Normal mode uses milder thresholds, 30 and 20, in place of hard mode's 60 and
                // 40.
                float effectiveSafetyThreshold = Easing.lerpClamped(neighborPowerT, 30.0F, safetyThreshold, jobBonus);
                float criticalSafetyThreshold = Easing.lerpClamped(neighborPowerT, 20.0F, (aggressionLevel > 4.0f ? 80.0f : 30.0f) + ideologicalAdj, jobBonus);

                float relation = rel;
                if (relation > criticalSafetyThreshold || relation >= effectiveSafetyThreshold) continue;

                float rawSafetyFactor = aggressionLevel > 2.0f ? 0.392f : 0.56f;
                if (aggressionLevel > 4.0f) rawSafetyFactor *= 0.5f;
                // Full threat lowers the need to 60% of the base factor.
                if (myStrength < (1.0f - neighborPowerT * 0.4f) * rawSafetyFactor * theirStrength) continue;

                float advantage;
                if (myStrength > theirStrength) {
                    advantage = myStrength / Math.max(1.0f, theirStrength) * 15.0f + (float) -rel;
                    long territory = neighborObj.getTerritorySize();
                    if (territory < 1000L) advantage += (1000L - territory) * 0.1f;
                } else {
                    advantage = (float) -rel - (1.0f - neighborPowerT * 0.5f) * (theirStrength / Math.max(1.0f, myStrength) * 25.0f);
                }
                // Threat adds only 25 points here, half of hard mode's 50.
                float score = neighborPowerT * 25.0f + Easing.shiftWithin(aggressionLevel, 1.0f, 15.0f, advantage);
                if (currentScore > 0.0F) {
                    score = Easing.lerpClamped(currentScore, 25.0f, 15.0f, score);
                }

                if (score > bestTargetScore) {
                    plannedTarget = neighborInfo.name;
                    bestTargetScore = score;
                    bestTargetId = neighborId;
                    neighborBonusForUnit = currentScore;
                    bestRelation = rel;
                }
            }

            if (bestTargetId != -1 && plannedTarget != null) {
                CountryState target = countries.get(plannedTarget);
                if (target != null) {
                    int baseDuration = WarUtil.calculateDuration(aggressionLevel, countOnMapCountries(countries));
                    int estimatedDuration = neighborBonusForUnit > 0.0F ? baseDuration : Math.round(baseDuration * 1.25f);

                    if (isHeldByWorldGap(me, bestTargetId, estimatedDuration, day)) return;
                    float strength = me.calculatePotentialStrength();
                    float targetStrength = target.calculatePotentialStrength();
                    String name = me.getName();
                    String ideologyInfo = neighborBonusForUnit > 0.0F && myProgress != null ? ", national project " + myProgress.order.tag : "";
                    WarDeclarationTask task = new WarDeclarationTask(this, me, bestTargetId, myId, name, plannedTarget, bestRelation, strength, targetStrength, ideologyInfo, estimatedDuration, target);
                    AppContext.logger.postRunnable(task);
                    me.modifyAiRelation(plannedTarget, -40);
                    target.modifyAiRelation(me.getName(), -40);
                }
            }
        }
    }

    /** Joins wars of alliance members: defends attacked allies and, when stable, backs attacking ones. */
    private void joinAllianceWars(CountryState me, HashMap<String, CountryState> countries, int myId, boolean internalStable, int defenseKind, int offenseKind) {
        String leaderName = me.getAllianceLeaderName();
        CountryState leaderC;
        boolean canOffensive;
        if (leaderName != null && (leaderC = countries.get(leaderName)) != null) {
            // The leader's mandatory war flag allows joining; without it, only on a 0.1 roll.
            canOffensive = leaderC.isAllianceMandatoryWar();
        } else {
            canOffensive = true;
        }
        if (!canOffensive && !random.chance(0.10f)) return;
        for (WarManager.War war : new ArrayList<>(world.wars)) {
            if (war == null || war.ended) continue;

            NationInfo fromInfo = world.getNation(war.from.id);
            NationInfo toInfo = world.getNation(war.to.id);
            if (fromInfo == null || toInfo == null) continue;
            if (fromInfo.name.equals(me.getName()) || toInfo.name.equals(me.getName())) continue;

            // Defender is an ally
            if (me.isInSameAlliance(toInfo.name, countries) && !world.hasBorder(myId, war.from.id)) {
                // Allies defend when not bordering the attacker and stronger than 40% of it.
                CountryState enemyObj = countries.get(fromInfo.name);
                if (enemyObj != null && me.calculatePotentialStrength() > enemyObj.calculatePotentialStrength() * 0.4f) {
                    int targetId = war.from.id;
                    AppContext.logger.postRunnable(new AllyWarTask(this, myId, targetId, me.getName(), toInfo.name, fromInfo.name, defenseKind));
                    me.modifyAiRelation(fromInfo.name, -50);
                }
            }

            // Attacker is an ally
            if (internalStable && me.isInSameAlliance(fromInfo.name, countries) && !world.hasBorder(myId, war.to.id)) {
                // Allies join attacks only when stable, without a border, above 50% strength.
                CountryState enemyObj = countries.get(toInfo.name);
                if (enemyObj != null && me.calculatePotentialStrength() > enemyObj.calculatePotentialStrength() * 0.5f) {
                    int targetId = war.to.id;
                    AppContext.logger.postRunnable(new AllyWarTask(this, myId, targetId, me.getName(), fromInfo.name, toInfo.name, offenseKind));
                    me.modifyAiRelation(toInfo.name, -50);
                }
            }
        }
    }

    /** Regime bias added to the safety threshold of war target selection. */
    private static float ideologicalWarBias(CountryState me) {
        GovernmentForm form = me.currentForm;
        if (form == null || form.regime == null) return 0.0F;
        switch (form.regime) {
            // Democracy lowers, others raise the threshold.
            case DEMOCRACY: return -20.0F;
            case COMMUNISM: return 20.0F;
            case AUTHORITARIANISM: return 10.0F;
            case TOTALITARIANISM: return 30.0F;
            default: return 0.0F;
        }
    }

    /**
     * Weight in 0..1 of how far the most advanced war we take part in has progressed;
     * attackers are scaled against 90, defenders against 45.
     */
    public final float warProgressWeight(CountryState me) {
        // Without a world or id, full weight 1 is returned.
        if (world == null) return 1.0f;
        int myColor = getCountryId(me.getName());
        if (myColor == -1) return 1.0f;

        ArrayList<WarManager.War> wars = world.wars;
        if (wars == null) return 1.0f;

        float worstProgress = -1.0f;
        boolean worstIsAttacker = false;

        for (int i = 0; i < wars.size(); i++) {
            WarManager.War war;
            try {
                war = wars.get(i);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            if (war == null || war.ended) continue;
            if (war.from == null || war.to == null) continue;
            boolean attacker = war.from.id == myColor;
            if (attacker || war.to.id == myColor) {
                float progress = war.strength;
                if (progress > worstProgress) {
                    worstProgress = progress;
                    worstIsAttacker = attacker;
                }
            }
        }

        if (worstProgress < 0.0F) return 1.0f;

        // Defender at strength 30 gives 30 / 45 = 0.67.
        return Math.min(1.0f, worstProgress / (worstIsAttacker ? 90.0f : 45.0f));
    }

    /**
     * Raises wartime military spending back towards its planned target
     * as far as the budget allows.
     */
    public final void restoreWarMilitarySpending(CountryState me, Difficulty difficulty, int monthDays) {
        if (difficulty == null || me.isPlayerCountry()) return;
        if (me.activeEnemies.count <= 0) return;

        Integer cachedTarget = militaryTargets.get(me.getName());
        // Missing cached target defaults to 60.
        int planned = cachedTarget != null ? cachedTarget : 60;

        int minSpend = 32;
        if (planned > minSpend) {
            planned = TextUtils.scaleCapped(planned - minSpend, Math.min(1.0f, warProgressWeight(me) * 3.0f), minSpend);
        }

        int current = me.targetMilitarySpending;
        // Only raises, never lowers spending.
        if (planned <= current) return;
        int ticks = Math.max(1, monthDays);
        float ex = effectiveWarExhaustion(me, true, ticks);
        double clickIncome = clickGoldIncome(me, difficulty);
        while (planned > current
                && projectedGoldBalance(me, me.targetTaxation, me.targetConscription, planned, me.targetSocialSecurity, me.targetScienceFunding, ex, clickIncome, ticks, 0.0) < 0.0) {
            // Steps down by 5 until the balance is non-negative without margin.
            planned = Math.max(current, planned - 5);
        }
        if (planned > current) {
            me.targetMilitarySpending = planned;
        }
    }

    public final List<CountryState> getSortedCountries(HashMap<String, CountryState> countries) {
        cacheCheck:
        if (countries == lastCountries && sortedCountries != null) {
            int i = 0;
            for (CountryState c : countries.values()) {
                // Names compared by reference detect renames.
                if (i < cachedCount && c == cachedCountries[i] && (c != null ? c.getName() : null) == cachedNames[i]) {
                    i++;
                    continue;
                }
                break cacheCheck;
            }
            // Equal counts ensure no country was removed.
            if (i == cachedCount) return sortedCountries;
        }

        CountryState[] buf = cachedCountries;
        String[] namesBuf = cachedNames;
        int i = 0;
        for (CountryState c : countries.values()) {
            if (i == buf.length) {
                // Buffers grow to max(16, twice the count).
                int grow = Math.max(16, i * 2);
                buf = Arrays.copyOf(buf, grow);
                namesBuf = Arrays.copyOf(namesBuf, grow);
            }
            buf[i] = c;
            namesBuf[i] = c != null ? c.getName() : null;
            i++;
        }
        // Stale tail entries are cleared.
        Arrays.fill(buf, i, buf.length, null);
        Arrays.fill(namesBuf, i, namesBuf.length, null);
        cachedCountries = buf;
        cachedNames = namesBuf;
        cachedCount = i;
        lastCountries = countries;

        List<CountryState> sorted = new ArrayList<CountryState>(i);
        for (int j = 0; j < i; j++) sorted.add(buf[j]);
        Collections.sort(sorted, AllianceHelper.nameOrder);
        // Unmodifiable, so callers cannot change the cache.
        sortedCountries = Collections.unmodifiableList(sorted);
        return sortedCountries;
    }

    /**
     * True when a war declaration is held back because too little time
     * has passed since the last war anywhere in the world.
     */
    public final boolean isHeldByWorldGap(CountryState me, int enemyColor, int duration, int day) {
        // A general casus belli skips the gap.
        if (me.hasCasusBelli) return false;

        // A valid casus belli against this enemy lifts the gap
        Map<Integer, Integer> targets = me.casusBelliTargets;
        if (targets != null) {
            try {
                Integer expiry = targets.get(enemyColor);
                // Expiry day is inclusive.
                if (expiry != null && day <= expiry) {
                    return false;
                }
            } catch (RuntimeException e) {}
        }

        // Justifying countries skip the gap too.
        if (me.justificationTargetColorKey != -1) return false;

        if (worldGapElapsed(duration, day)) return false;

        noteWarHeldBack(day, "world gap of " + duration + " d", me);
        return true;
    }

    /**
     * Lowers other spending to fund social security when unrest would soon turn into a revolution.
     */
    public final void relieveUnrest(CountryState me, Difficulty difficulty, int monthDays) {
        if (difficulty == null || me.isPlayerCountry()) return;
        float relief = me.unrestTerms[10];
        if (relief <= 0.0F) return;

        // Only act when the revolution threshold is less than 120 days away
        if ((0.99F - me.revolutionRisk) / relief >= 120.0F) return;

        // Day of the action, checked against the 30-day limit.
        int tick = GameState.current().day;
        final String key = me.getName();
        Integer last = lastUnrestActionTick.get(key);
        if (last != null && (tick - last) < 30) return;
        lastUnrestActionTick.put(key, tick);

        boolean atWar = me.activeEnemies.count > 0;
        int ticks = Math.max(1, monthDays);
        float exhaustion = effectiveWarExhaustion(me, atWar, ticks);
        double clickIncome = clickGoldIncome(me, difficulty);

        int tax = me.targetTaxation, conscription = me.targetConscription;
        // Conscription in peace is bounded by the draft target
        if (!atWar) conscription = Math.min(conscription, Math.max(5, calculateDraftTarget(me)));
        int military = me.targetMilitarySpending, science = me.targetScienceFunding, social = me.targetSocialSecurity;

        // Target social level at current tax and draft.
        int target = findSustainableTax(me, tax, conscription, exhaustion);
        if (target > social) {
            // Science is cut entirely when it blocks funding.
            if (science > 0 && projectedGoldBalance(me, tax, conscription, military, target, science, exhaustion, clickIncome, ticks, 0.0) < 0.0) science = 0;
            if (atWar) {
                // War military floor is at least 15.
                int milFloor = Math.max(15, (int) GovernmentAspects.profileFor(me.currentForm).propaganda);
                while (military > milFloor && projectedGoldBalance(me, tax, conscription, military, target, science, exhaustion, clickIncome, ticks, 0.0) < 0.0)
                    military = Math.max(milFloor, military - 5);
            }
            // Target steps down by 5 but never below current social.
            while (target > social && projectedGoldBalance(me, tax, conscription, military, target, science, exhaustion, clickIncome, ticks, 0.0) < 0.0)
                target = Math.max(social, target - 5);
            social = target;
        }

        // Taxation is left unchanged.
        me.targetConscription = conscription;
        me.targetScienceFunding = science;
        me.targetMilitarySpending = military;
        me.targetSocialSecurity = social;
    }

    // The names the actions and tasks use; each hands on to the member of the same rule.
    public static double budgetBalance(CountryState country, int tax, int conscription, int military, int social, int science,
            float warExhaustion, double clickIncome, int ticks, double costScale) {
        return projectedGoldBalance(country, tax, conscription, military, social, science, warExhaustion, clickIncome, ticks, costScale);
    }

    public static double incomeFactor(CountryState country, Difficulty difficulty) {
        return clickGoldIncome(country, difficulty);
    }

    public final boolean isOnCooldown(int gapDays, int day) {
        return worldGapElapsed(gapDays, day);
    }

    public static boolean approvesWarRequest(CountryState me, CountryState other, String candidateName) {
        return isStrongerRival(me, other, candidateName);
    }

    public static boolean approvesGoldDemand(long cost, CountryState me, CountryState other) {
        return isCheapBribe(cost, me, other);
    }

    public static boolean acceptsLeaseRequest(CountryState me, CountryState other, Set provinceIds, long proposedRent) {
        return shouldOfferLease(me, other, provinceIds, proposedRent);
    }

    /** True when at least the given number of days has passed since the cooldown tick. */
    public final boolean worldGapElapsed(int gapDays, int day) {
        int cdTick = cooldownTick;
        // A cooldown in the future is reset.
        if (cdTick > day) {
            cdTick = -100000;
            cooldownTick = -100000;
        }
        // Long math avoids overflow: cooldown 100, day 400, gap 300 passes.
        return (long) day - cdTick >= gapDays;
    }

    /** Returns the color id of the named country or -1. */
    public final int getCountryId(String name) {
        // Empty before the first turn, so -1.
        return (Integer) CompatUtils.getIntOrMinusOne(nameToId, name);
    }

    /** Current land compared to the starting land of the named country. */
    public final float getTerritoryRatio(String name) {
        if (world != null && name != null) {
            int id = getCountryId(name);
            if (id == -1) return 1.0f;

            NationInfo info = world.getNation(id);
            // 300 of 400 start cells gives 0.75.
            if (info != null && info.startCells > 0) return (float) info.pixels / info.startCells;
        }
        return 1.0f;
    }

    /** Combined threat of a country from its land growth and its infamy, in 0..1. */
    public final float getInfamyRisk(String name) {
        float r = getTerritoryRatio(name);
        float growth = r <= 1.15f ? 0.0f : Math.min(1.0f, (r - 1.15f) / 0.85f);
        CountryState country = GameState.current().countries.get(name);
        // Ratio 1.575 or infamy 35 each give 0.5.
        return Math.max(growth, country != null ? Math.min(1.0f, country.getInfamy() / 70.0f) : 0.0f);
    }

    /** True if the countries fighting the given nation are stronger than 35% of our strength. */
    public final boolean hasStrongCoalition(GameState state, CountryState me, int targetColorId) {
        // Strength floored at 1.
        float myStrength = Math.max(1.0F, me.calculateTotalStrength());
        ConcurrentHashMap<String, CountryState> all = state.countries;
        ArrayList<WarManager.War> coalitionWars = world.wars;
        float contribution = 0.0F;
        for (int wi = 0; wi < coalitionWars.size(); wi++) {
            WarManager.War war;
            try { war = coalitionWars.get(wi); } catch (IndexOutOfBoundsException e) { break; }
            if (war == null || war.ended) continue;

            NationInfo opponentInfo;
            // Opponents of the given nation count.
            if (war.from != null && war.from.id == targetColorId) {
                opponentInfo = war.to;
            } else if (war.to != null && war.to.id == targetColorId) {
                opponentInfo = war.from;
            } else {
                continue;
            }

            CountryState opponent;
            if (opponentInfo != null && opponentInfo.name != null && all != null) {
                opponent = all.get(opponentInfo.name);
            } else {
                opponent = null;
            }

            // Unknown opponents count as half our strength
            contribution += opponent != null ? Math.max(0, opponent.calculateTotalStrength()) : 0.5f * myStrength;
        }
        // Strength 100, opponents 40 totals true.
        return contribution > myStrength * 0.35f;
    }

    /**
     * Counts held-back bot war decisions and logs a summary at most once a year.
     */
    public final void noteWarHeldBack(int day, String reason, CountryState c) {
        suppressedWarDecisions++;
        // A future note day is reset.
        if (lastWarNoteTick > day) lastWarNoteTick = -100000;
        // Summary at most once per 365 days.
        if (day - lastWarNoteTick < 365) return;
        AppContext.logger.log("AIBrain", "War pacing: " + suppressedWarDecisions
                + " bot war decision(s) held back since the last note (latest: " + c.getName() + " \u2014 " + reason + ")");
        suppressedWarDecisions = 0;
        lastWarNoteTick = day;
    }

    public static final class Valuation {
        public final double value;
        public final boolean flag;
        public final int count;

        /**
         * Value, flag and count fields.
         */
        public Valuation(double v, boolean k, int n) {
            value = v;
            flag = k;
            count = n;
        }

        public static Valuation fromValue(double v) {
            // Flag false, count zero.
            return new Valuation(v, false, 0);
        }
    }
}
