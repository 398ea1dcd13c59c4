/*
 * Orders boxed Integer indices by the float scores they point at, lowest first. Float.compare puts
 * NaN last and -0.0 before 0.0.
 */
package app.editor;

import java.util.Comparator;

/** Comparator: sort index array by score (ascending). */
public final class ScoreIndexComparator implements Comparator {
    public final float[] scores;
    public ScoreIndexComparator(float[] s) { scores = s; }
    @Override public int compare(Object a, Object b) {
        return Float.compare(scores[((Integer) a).intValue()], scores[((Integer) b).intValue()]);
    }
}
