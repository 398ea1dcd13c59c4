/*
 * Orders int pairs by their second element descending, then by their first element ascending.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;

public final class PairComparator implements Comparator<int[]> {
    @Override
    public final int compare(int[] pair1, int[] pair2) {
        int cmp = Integer.compare(pair2[1], pair1[1]);
        return cmp == 0 ? Integer.compare(pair1[0], pair2[0]) : cmp;
    }
}
