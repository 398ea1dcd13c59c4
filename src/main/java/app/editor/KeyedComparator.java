/*
 * Compares players in one of three ways chosen by mode, and the type of context depends on mode.
 * Mode 0 uses a map of city counts keyed by id, mode 1 an identity map of weights, and any other
 * mode a release-countries menu that supplies neighbour counts.
 */
package app.editor;

import app.ui.ReleaseCountriesMenu;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

public final class KeyedComparator implements Comparator<NationInfo> {

    public final int mode;

    public final Object context;

    public KeyedComparator(int mode, Object context) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final int compare(NationInfo a, NationInfo b) {
        switch (this.mode) {
            case 0: {
                HashMap<Integer, Integer> cityCounts = (HashMap<Integer, Integer>) this.context;
                // Mode 0 sorts by city count, highest first, then by display name. Every compared
                // id must be in the map, because a null count cannot be unboxed to int.
                int cmp = Integer.compare(cityCounts.get(b.id), cityCounts.get(a.id));
                return cmp == 0 ? a.getDisplayName().compareToIgnoreCase(b.getDisplayName()) : cmp;
            }
            case 1: {
                IdentityHashMap<NationInfo, Double> weights = (IdentityHashMap<NationInfo, Double>) this.context;
                // Mode 1 puts higher weights first, and a player missing from the map counts as 0.
                // Example: weights 2.0 and 5.0 put the 5.0 player first.
                Double wb = weights.get(a);
                Double wa = weights.get(b);
                return Double.compare(wa != null ? wa : 0.0, wb != null ? wb : 0.0);
            }
            default: {
                ReleaseCountriesMenu menu = (ReleaseCountriesMenu) this.context;
                int dist1 = menu.getNeighborCount(a.id);
                int dist2 = menu.getNeighborCount(b.id);
                // Players with neighbours come first
                if ((dist1 > 0) != (dist2 > 0)) {
                    return dist1 > 0 ? -1 : 1;
                }
                // Among players on the same side, more neighbours come first, and equal counts
                // fall back to display name.
                if (dist1 != dist2) return dist2 - dist1;
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        }
    }
}
