/*
 * Swaps its arguments in Float.compare, so sorting puts the highest
 * CoalitionManager.CoalitionCandidate score first.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;

/** Orders coalition candidates by descending score. */
public final class ScoreComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        return Float.compare(((CoalitionManager.CoalitionCandidate) o2).score, ((CoalitionManager.CoalitionCandidate) o1).score);
    }
}
