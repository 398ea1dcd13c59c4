/*
 * Raw Comparator that casts both arguments to Achievements.Achievement and swaps them so the
 * highest progress ratio sorts first; other types throw ClassCastException.
 */
package app.editor;

import app.game.Achievements;
import java.util.Comparator;

/**
 * Orders entries by descending score.
 */
public final class ByValueComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return Float.compare(((Achievements.Achievement) o2).progressRatio(),
                ((Achievements.Achievement) o1).progressRatio());
    }
}
