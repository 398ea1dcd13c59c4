/*
 * Orders CountryRanking.RankEntry objects by the criterion at index, highest first, breaking ties
 * with CountryRanking.compareByName.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;

public final class IndexedComparator implements Comparator {
    public final int index;

    public IndexedComparator(int index)
    {
        this.index = index;
    }

    @Override
    public final int compare(Object entryA, Object entryB)
    {
        CountryRanking.RankEntry firstEntry = (CountryRanking.RankEntry) entryA;
        CountryRanking.RankEntry secondEntry = (CountryRanking.RankEntry)entryB;
        // Arguments are swapped for descending order: 5.0 against 3.0 gives a negative result, so
        // the 5.0 entry sorts first.
        int rankingResult = Double.compare(secondEntry.criteria[index], firstEntry.criteria[index]
        );

        if (rankingResult == 0) {
            rankingResult = CountryRanking.compareByName(firstEntry, secondEntry);
        }
        return rankingResult;
    }
  
}
