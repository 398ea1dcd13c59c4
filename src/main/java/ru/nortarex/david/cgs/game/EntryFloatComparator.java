/*
 * Orders Map.Entry objects by their Float values in ascending order, for example to sort a map's
 * entries by value.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;
import java.util.Map;

/** Сравнивает записи {@link Map.Entry} по их значениям типа {@link Float}. */
public final class EntryFloatComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        Map.Entry firstEntry = (Map.Entry)first;
        Map.Entry secondEntry = (Map.Entry)second;
        Float firstValue = (Float)firstEntry.getValue();
        Float secondValue = (Float)secondEntry.getValue();
        // Float.compare keeps the order consistent: NaN sorts after every other value and -0.0
        // sorts before 0.0. A non-entry argument or a non-Float value fails the casts above.
        return Float.compare(firstValue.floatValue(), secondValue.floatValue());
    }
}
