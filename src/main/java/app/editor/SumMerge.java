/*
 * The merge function for counting maps: it adds the new count to the stored one.
 */
package app.editor;

import java.util.function.BiFunction;

/**
 * Sums two Integer counts.
 */
public final class SumMerge implements BiFunction<Object, Object, Object> {

    @Override
    public Object apply(Object stored, Object added) {
        return (Integer) stored + (Integer) added;
    }
}
