/*
 * Compares the first three ints lexicographically, so {1,5,2} sorts before {1,6,0}.
 * Integer.compare avoids subtraction overflow, and each array needs at least three elements.
 */
package app.editor;

import java.util.Comparator;

/** Comparator: sort int arrays by element 0, then 1, then 2 (all ascending). */
public final class IntTripleComparator implements Comparator<int[]> {
    @Override public int compare(int[] a, int[] b) {
        if (a[0] != b[0]) return Integer.compare(a[0], b[0]);
        if (a[1] != b[1]) return Integer.compare(a[1], b[1]);
        int ka = a[2];
        int kb = b[2];
        return Integer.compare(ka, kb);
    }
}
