/*
 * Compares pairs of unrelated types, and the kind decides both the cast and the rule. A pair of
 * the wrong type for the kind throws ClassCastException.
 */
package app.editor;

import java.util.Comparator;
import java.util.Map;

import app.ui.AllianceView;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameSave;

// Comparator whose ordering is chosen by kind.
public final class SortComparator2 implements Comparator {
    public final int kind;

    public SortComparator2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (kind) {
            // Ascending score; Float.compare also gives NaN a fixed place, after every other
            // value.
            case 0:
                MatchSession.Candidate p1 = (MatchSession.Candidate) o1;
                MatchSession.Candidate p2 = (MatchSession.Candidate) o2;
                return Float.compare(p1.score, p2.score);
            case 1:
                // Ascending lastFrame, so the tile with the smallest frame number sorts first.
                PaintedMap.Tile t1 = (PaintedMap.Tile) o1;
                PaintedMap.Tile t2 = (PaintedMap.Tile) o2;
                return Long.compare(t1.lastFrame, t2.lastFrame);
            case 2:
                // Kinds 2 and 4 compare element 1 and kinds 3 and 5 compare element 0, each
                // ascending; an array too short for the index throws.
                int[] p3 = (int[]) o1;
                int[] p4 = (int[]) o2;
                return Integer.compare(p3[1], p4[1]);
            case 3:
                int[] p5 = (int[]) o1;
                int[] p6 = (int[]) o2;
                return Integer.compare(p5[0], p6[0]);
            case 4:
                int[] p7 = (int[]) o1;
                int[] p8 = (int[]) o2;
                return Integer.compare(p7[1], p8[1]);
            case 5:
                int[] p9 = (int[]) o1;
                int[] p10 = (int[]) o2;
                return Integer.compare(p9[0], p10[0]);
            case 6:
                // Larger amount first, then country name ascending. Amounts 5 and 3 put the 5
                // first, and equal amounts fall back to the names.
                AllianceView.Binding b1 = (AllianceView.Binding) o1;
                AllianceView.Binding b2 = (AllianceView.Binding) o2;
                return b2.amount != b1.amount ? Integer.compare(b2.amount, b1.amount) : b1.country.getName().compareTo(b2.country.getName());
            case 7:
                // Descending total strength, recalculated on every comparison.
                CountryState c1 = (CountryState) o1;
                CountryState c2 = (CountryState) o2;
                return Integer.compare(c2.calculateTotalStrength(), c1.calculateTotalStrength());
            case 8:
                Map.Entry e1 = (Map.Entry) o1;
                Map.Entry e2 = (Map.Entry) o2;
                return CountryState.compareReparationEntries(e1, e2);
            // Newest save first: creation times 2000 and 1000 put the 2000 save ahead.
            default:
                GameSave gs1 = (GameSave) o1;
                GameSave gs2 = (GameSave) o2;
                return Long.compare(gs2.creationTimeMs, gs1.creationTimeMs);
        }
    }
}
