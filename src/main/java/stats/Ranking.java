/*
 * Countries in rank order (first = best) by one measure: overall strength (from CountryRanking)
 * or living standard. rankOf is 1-based and 0 for a country not ranked.
 */
package stats;

import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Ranking {
    public final List<CountryState> ranking = new ArrayList<>();

    /** Countries on the map ordered by their overall rank. */
    public Ranking(CountryRanking overall) {
        if (overall == null) return;
        for (CountryRanking.RankEntry e : overall.entryByCountry.values()) {
            if (e.rank > 0) ranking.add(e.country);
        }
        ranking.sort((a, b) -> Integer.compare(overall.entryByCountry.get(a).rank, overall.entryByCountry.get(b).rank));
    }

    /** Countries on the map ordered by living standard, highest first. */
    public static Ranking byLivingStandard(Collection<CountryState> countries) {
        Ranking r = new Ranking(null);
        for (CountryState c : countries) if (c != null && c.isOnMap()) r.ranking.add(c);
        r.ranking.sort((a, b) -> Float.compare(b.livingStandard, a.livingStandard));
        return r;
    }

    public boolean isRanked(CountryState country) { return ranking.contains(country); }

    public int rankOf(CountryState country) { return ranking.indexOf(country) + 1; }

    public int rankedCount() { return ranking.size(); }
}
