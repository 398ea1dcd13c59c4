/*
 * Casts both arguments to CountryRanking.RankEntry, so any other type fails with
 * ClassCastException.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;

/** Orders country-ranking entries by descending score, then by name. */
public final class RankingComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        CountryRanking.RankEntry a = (CountryRanking.RankEntry) first;
        CountryRanking.RankEntry b = (CountryRanking.RankEntry) second;
        // Arguments are swapped here so higher scores sort first.
        int byScore = Double.compare(b.score, a.score);
        return byScore == 0 ? CountryRanking.compareByName(a, b) : byScore;
    }
}
