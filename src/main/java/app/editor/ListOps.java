/*
 * List helpers.
 */
package app.editor;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * List helpers.
 */
public final class ListOps {

    private ListOps() {
    }

    /** Removes every element that matches. */
    public static boolean removeIfX(Collection list, Predicate filter) { return list.removeIf(filter); }
}
