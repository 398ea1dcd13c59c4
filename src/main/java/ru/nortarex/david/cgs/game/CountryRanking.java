/*
 * Ranks countries by their share of the world total in four measures (gold, army strength,
 * population, territory) and caches the result. fromCountries gathers each country's raw values
 * into RankEntry objects, reading territory from the current GameState's WarManager when there is
 * one, and passes them to the constructor. The constructor sums and maxes each measure, turns each
 * entry into a weighted share score, then sorts to give per-measure and overall positions, with
 * equal values sharing a position. Later lookups go through entryByCountry, and a country that was
 * filtered out or never passed in gets 0 from every getter.
 */
package ru.nortarex.david.cgs.game;

import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Сравнительный рейтинг стран по доле в мировом пуле по четырём критериям:
 *   золото, сила армии, население, территория.
 * score = Σ w_i * (x_i / Σ x_i).
 */
public final class CountryRanking {

    // Веса критериев (сумма = 1)
    public static final double[] WEIGHTS = { 0.35, 0.30, 0.20, 0.15 };

    /** Одна страна с показателями и итоговым score. */
    public static final class RankEntry {
        public final CountryState country;
        public final double[] criteria = new double[4];   // 0 золото, 1 сила, 2 население, 3 территория
        /** criteria under the name the diplomacy panel reads. */
        public final double[] values = criteria;
        public final int[] criterionRanks = new int[4];   // позиция (1 = первая) по каждому критерию
        /**
         * Sum of weight times share over the four measures; with non-negative values each share
         * lies between 0 and 1.
         */
        public double score;
        /**
         * Stays 0 until the constructor sets it, so 0 from getRank means the country was not
         * ranked.
         */
        public int rank;                 // 1 = первая позиция

        public RankEntry(CountryState country) { this.country = country; }
    }

    /**
     * Keys are compared by reference, so a different Country object that is equal by equals()
     * finds no entry.
     */
    public final IdentityHashMap<CountryState, RankEntry> entryByCountry;   // быстрый поиск записи по стране
    /** entryByCountry under the name the diplomacy panel reads; set with it in the constructor. */
    public final IdentityHashMap<CountryState, RankEntry> entries;
    public final List<CountryState> sortedCountries;   // все страны в порядке итогового рейтинга (immutable)
    /**
     * Built as a raw generic array; each slot holds an unmodifiable list filled by the
     * constructor.
     */
    public final List<CountryState>[] sortedByCriterion = new List[4];   // рейтинги по каждому критерию
    public final double[] criterionTotals = new double[4];          // Σ по критериям (знаменатели долей)
    public final double[] totals = criterionTotals;
    /**
     * Starts at 0, so a max never goes below zero even if the list is empty.
     */
    public final double[] criterionMaxes = new double[4];           // max по критериям
    public double maxScore;                                          // наибольший score среди стран

    /** Строит закэшированные рейтинги из построенных записей. */
    public CountryRanking(ArrayList<RankEntry> list) {
        int size = list.size();
        entryByCountry = new IdentityHashMap<>(size * 2);
        entries = entryByCountry;
        // If the same Country appears twice, the later entry wins here while both stay in the
        // sorted lists.
        for (RankEntry entry : list) entryByCountry.put(entry.country, entry);

        // Итоги по критериям + max (знаменатели долей)
        for (RankEntry entry : list) {
            for (int i = 0; i < 4; i++) {
                criterionTotals[i] += entry.criteria[i];
                criterionMaxes[i] = Math.max(criterionMaxes[i], entry.criteria[i]);
            }
        }

        // Сравнительный score: доля страны в пуле мира → сумма взвешенных долей
        for (RankEntry entry : list) {
            // Example: gold values 30 and 70 give a total of 100, so the first country's gold term
            // is 0.35 * 30 / 100 = 0.105.
            double score = 0;
            for (int i = 0; i < 4; i++) {
                // A measure whose world total is zero adds nothing, which avoids dividing by zero
                // when, for instance, no one has gold.
                if (criterionTotals[i] > 0)
                    score += WEIGHTS[i] * entry.criteria[i] / criterionTotals[i];
            }
            entry.score = score;
            // maxScore starts at 0, so an empty list leaves it at 0.
            maxScore = Math.max(maxScore, score);
        }

        // Позиция страны по каждому критерию (ничья → делят позицию)
        ArrayList<RankEntry> byCriterion = new ArrayList<>(list);
        // A copy is re-sorted for each measure so the caller's list keeps its order until the
        // final score sort.
        for (int i = 0; i < 4; i++) {
            Collections.sort(byCriterion, new IndexedComparator(i));
            ArrayList<CountryState> order = new ArrayList<>(size);
            for (int j = 0; j < size; j++) {
                RankEntry entry = byCriterion.get(j);
                // Competition ranking: values 50, 50, 20 become positions 1, 1, 3; it relies on
                // the comparator placing equal values next to each other.
                entry.criterionRanks[i] = (j > 0 && byCriterion.get(j - 1).criteria[i] == entry.criteria[i])
                        ? byCriterion.get(j - 1).criterionRanks[i] : j + 1;
                order.add(entry.country);
            }
            sortedByCriterion[i] = Collections.unmodifiableList(order);
        }

        // Итоговый рейтинг по score (ничья → делят позицию)
        Collections.sort(list, new RankingComparator());
        ArrayList<CountryState> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            RankEntry entry = list.get(i);
            // Ties use exact double equality of scores, so two scores that differ only by rounding
            // get separate positions.
            entry.rank = (i > 0 && list.get(i - 1).score == entry.score)
                    ? list.get(i - 1).rank : i + 1;
            order.add(entry.country);
        }
        sortedCountries = Collections.unmodifiableList(order);
    }

    /** Сравнение записей по имени страны (null — как пустая строка). */
    public static int compareByName(RankEntry first, RankEntry second) {
        // A null name compares as an empty string, so nameless countries sort together with
        // empty-named ones.
        String nameFirst = first.country.getName() == null ? "" : first.country.getName();
        String nameSecond = second.country.getName() != null ? second.country.getName() : "";
        return nameFirst.compareTo(nameSecond);
    }

    // Собирает абсолютные показатели стран и строит по ним рейтинг.
    public static CountryRanking fromCountries(Collection<CountryState> countries) {
        ArrayList<RankEntry> list = new ArrayList<>();
        // A null collection yields an empty ranking rather than an exception.
        if (countries != null) {
            // Территория по тегу нации из WarManager (максимум по тегу)
            WarManager wm = GameState.current != null ? GameState.current.warManager : null;
            Map<Integer, NationInfo> byColor = (wm != null) ? wm.playersByColor : null;
            Map<String, Double> territoryByName = null;
            if (byColor != null) {
                territoryByName = new HashMap<>(byColor.size() * 2);
                for (NationInfo nation : new ArrayList<>(byColor.values())) {
                    // Nations with no tag or a count of zero or less are skipped.
                    if (nation == null || nation.tag == null || nation.pixels <= 0) continue;
                    double value = Math.max(0, wm.getTerritoryValue(nation.id));
                    Double prev = territoryByName.get(nation.tag);
                    // When several nations share a tag, the largest territory value is kept;
                    // negative values are clamped to 0 first.
                    if (prev == null || value > prev) territoryByName.put(nation.tag, value);
                }
            }
            for (CountryState country : countries) {
                // Countries with no territory or no tag are left out entirely, so every getter
                // returns 0 for them.
                if (country == null || country.territorySize <= 0) continue;
                if (country.tag == null || country.tag.isEmpty()) continue;
                RankEntry entry = new RankEntry(country);
                for (int i = 0; i < 4; i++) {
                    double value;
                    switch (i) {
                        case 0: {   // Золото: валовый доход, иначе производство золота
                            long grossGold = country.getLastGrossGold();
                            // Falls back to gold production when gross gold is zero or negative.
                            if (grossGold <= 0) grossGold = country.getResourceProduction("gold");
                            value = Math.max(0, grossGold);
                            break;
                        }
                        case 1: {   // Сила армии
                            float strength = Math.max(0, country.calculateTotalStrength());
                            // Неигровые страны: сила × 1.2 × множитель сложности
                            if (!country.isPlayerCountry()) {
                                // Without a difficulty setting eValue is 1.0, so a non-player
                                // strength of 1000 becomes 1200; with endValue 1.5 it becomes
                                // 1800.
                                float eValue = GameState.current != null && GameState.current.difficulty != null ? GameState.current.difficulty.endValue : 1.0f;
                                strength *= 1.2f * eValue;
                            }
                            value = strength;
                            break;
                        }
                        case 2: value = Math.max(0, country.getTotalPopulation()); break;
                        case 3: {   // Территория: из WarManager по тегу, иначе размер территории страны
                            // The map's keys are nation tags, and the lookup here uses the
                            // country's tag.
                            Double idealTerritory = territoryByName != null ? territoryByName.get(country.tag) : null;
                            if (idealTerritory != null) value = idealTerritory;
                            else {
                                // findNameId returns -1 when no id is found; it is also -1 when
                                // there is no WarManager or name, and then territorySize is used.
                                int hexes = wm != null && country.getName() != null
                                        ? wm.findNameId(country.getName()) : -1;
                                value = hexes != -1 ? Math.max(0, wm.getTerritoryValue(hexes)) : Math.max(0, country.territorySize);
                            }
                            break;
                        }
                        default: value = 0; break;
                    }
                    entry.criteria[i] = value;
                }
                list.add(entry);
            }
        }
        return new CountryRanking(list);
    }
    /**
     * Both getters return 0 for a null country or one with no entry.
     */
    public float getScore(CountryState country) { RankEntry entry = country != null ? entryByCountry.get(country) : null; return entry != null ? (float) entry.score : 0f; }
    public int getRank(CountryState country) { RankEntry entry = country != null ? entryByCountry.get(country) : null; return entry != null ? entry.rank : 0; }
    public int getCriterionRank(int criterion, CountryState country) {
        // A criterion outside 0..3 returns 0 instead of indexing past the array.
        RankEntry entry = country != null && criterion >= 0 && criterion < 4 ? entryByCountry.get(country) : null;
        return entry != null ? entry.criterionRanks[criterion] : 0;
    }
}
