/*
 * Handles attempts to move a country to a target government form and holds records of order
 * progress. pickGovernment chooses which required form an order should aim for.
 * attemptRegimeChange either completes the change or, failing that, buys support on a per-province
 * cooldown. It returns 0, 1 or 2 for nothing, progress and formed. The maps are concurrent, and
 * the nested OrderProgress and ProjectScan carry the counts that progressRatio compares. mix is a
 * standalone 64-bit bit mixer.
 */
package ru.nortarex.david.cgs.game;

import app.core.IntToIntMap;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RegimeChangeController {
    private static final int RESULT_NONE = 0;
    private static final int RESULT_PROGRESS = 1;
    private static final int RESULT_FORMED = 2;

    // Turns that must pass before support can be bought again for the same key
    private static final int SUPPORT_COOLDOWN_TURNS = 60;

    public int lastTurn;
    public long seed;
    public final ConcurrentHashMap<TerritoryInfo, ProjectScan> orderRecords = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, OrderProgress> jobs = new ConcurrentHashMap<>();
    public TerritoryInfo[] orders = new TerritoryInfo[0];
    public final HashMap<String, Integer> indexByName = new HashMap<>();
    public final ConcurrentHashMap<Integer, Integer> lastAttempt = new ConcurrentHashMap<>();
    /** The per-province attempt history, lastAttempt under the name the AI clears it by. */
    public final ConcurrentHashMap<Integer, Integer> history = lastAttempt;
    /** Project land scans still allowed this turn; the AI sets it each turn and spends it. */
    public int scanBudget;

    /**
     * The result is null when the country already meets the order's requirements. Otherwise it
     * prefers a listed form whose regime equals the current form's regime, and failing that the
     * first usable listed form. Blank entries are skipped and names are trimmed before lookup.
     */
    public static GovernmentForm pickGovernment(final TerritoryInfo order, final CountryState countryState) {
        if (FormableManager.meetsGovernment(order, countryState)) {
            return null;
        }
        GovernmentForm first = null;
        for (int i = 0, n = order.requiredGovernments.size(); i < n; i++) {
            final String requirement = order.requiredGovernments.get(i);
            if (requirement != null && !requirement.trim().isEmpty()) {
                final GovernmentForm form = GovernmentForm.valueOf(requirement.trim());
                if (form != null && form.name().equalsIgnoreCase(requirement.trim())) {
                    if (first == null) {
                        first = form;
                    }
                    if (countryState.currentForm != null && form.regime == countryState.currentForm.regime) {
                        return form;
                    }
                }
            }
        }
        return first;
    }

    // SplitMix64 finalizer
    public static long mix(long z) {
        // Each xor-shift and multiply round spreads high bits into low bits. Equal inputs always
        // give equal outputs.
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** attemptRegimeChange under the name the reform task calls it by. */
    public final int progressFor(final CountryState country, final int provinceId, final GovernmentForm target, final int turn) {
        return attemptRegimeChange(country, provinceId, target, turn);
    }

    public final int attemptRegimeChange(final CountryState country, final int provinceId, final GovernmentForm target, final int turn) {
        // An attempt toward the form already held returns at once and leaves targetCourse
        // untouched.
        if (country.currentForm == target) return RESULT_NONE;
        // The target course is recorded even when the rest of the attempt fails.
        country.targetCourse = target;
        float support = country.getSupportForm(target);
        boolean sameCourse = country.currentForm != null && country.currentForm.regime == target.regime;
        // Within the same regime, the change needs support of 40 and costs 12% of population.
        // Otherwise it needs 60 and costs 24%. For example, a population of 1,000,000 costs
        // 120,000 or 240,000 gold.
        float threshold = sameCourse ? 40f : 60f;
        float gaugeStep = sameCourse ? 0.12f : 0.24f;

        // On success, gold is paid before the form changes. The change is followed by the rule
        // refresh and adjust calls, the change handler and a reset of revolution risk.
        if (support >= threshold) {
            long cost = (long) (country.getTotalPopulation() * gaugeStep);
            if (country.gold < cost) return RESULT_NONE;
            country.gold -= cost;
            country.currentForm = target;
            CountryRules.refresh(country);
            CountryRules.adjust(country, 5, 40);
            GovernmentChangeHandler.onChanged(country);
            country.revolutionRisk = 0f;
            return RESULT_FORMED;
        }

        Integer last = lastAttempt.get(provinceId);
        // The cooldown is keyed by provinceId, not by country. A stored turn later than the
        // current turn also reopens it. For example, last = 100 blocks turn 150 and allows turn
        // 160.
        if (last == null || last > turn || turn - last >= SUPPORT_COOLDOWN_TURNS) {
            // Support costs 2.4% of population, but the country must hold twice that amount. For a
            // population of 1,000,000 the cost is 24,000 and the required balance is 48,000.
            long cost = (long) (country.getTotalPopulation() * 0.24f * 0.1f);
            if (country.gold >= 2 * cost) {
                country.gold -= cost;
                country.setSupportForm(target, country.getSupportForm(target) + 10f);
                // Support values are normalized again after one form is raised.
                country.normalizeSupportForms();
                // The turn is stored only after a successful purchase, so a failed attempt does
                // not start the cooldown.
                lastAttempt.put(provinceId, turn);
                return RESULT_PROGRESS;
            }
        }
        return RESULT_NONE;
    }

    public static final class OrderProgress {
        public final TerritoryInfo order;
        public final SpanMask province;
        public final int total;
        public final int done;
        public final ProjectScan record;
        public final ProjectScan scan;

        public OrderProgress(TerritoryInfo order, SpanMask province, int total, int done, ProjectScan record) {
            this.order = order;
            this.province = province;
            this.total = total;
            this.done = done;
            this.record = record;
            this.scan = record;
        }

        /**
         * Divides the record's target amount for the key by the remaining count (total − done) and
         * caps the result at 1. For example, total 10, done 4 and amount 3 give 3/6 = 0.5. No work
         * left, a non-positive key or no amount gives 0.
         */
        public final float progressRatio(final int key) {
            final int remaining = total - done;
            if (remaining <= 0 || key <= 0) {
                return 0.0f;
            }

            final int amount = record.target.get(key, 0);
            if (amount <= 0) {
                return 0.0f;
            }

            return Math.min(1.0f, (float) amount / remaining);
        }
    }

    public static final class ProjectScan {
        public final SpanMask province;
        public final int totalLength;
        public final IntToIntMap source;
        public final IntToIntMap target;
        public final int totalCount;
        public final long createdAt;
        // The names the AI reads: the scanned shape, its cell count, cells per owner, scan day
        // and world stamp.
        public final SpanMask shape;
        public final int cellCount;
        public final IntToIntMap ownedCells;
        public final int day;
        public final long stamp;

        /**
         * province must be non-null, because its totalLength is copied here when the record is
         * created.
         */
        public ProjectScan(final SpanMask province, final IntToIntMap source, final IntToIntMap target, final int totalCount, final long createdAt) {
            this.province = province;
            this.totalLength = province.totalLength;
            this.source = source;
            this.target = target;
            this.totalCount = totalCount;
            this.createdAt = createdAt;
            this.shape = province;
            this.cellCount = this.totalLength;
            this.ownedCells = target;
            this.day = totalCount;
            this.stamp = createdAt;
        }
    }
}
