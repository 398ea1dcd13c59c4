/*
 * Static one-line wrappers over getOrDefault, removeIf and putIfAbsent with fixed defaults,
 * returning raw Object where a value comes back.
 */
package app.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Map and collection helpers: getOrDefault, removeIf, putIfAbsent. */
public final class MapUtils {

    /** Safe HashMap.getOrDefault fallback for primitive boxing Integer default 0. */
    public static Object getIntegerOrZero(HashMap map, Integer key) {
        // The default is a boxed Integer 0, and a key that is present with a null value still
        // returns null.
        return map.getOrDefault(key, 0);
    }

    /** Safe HashMap.getOrDefault for Boolean values. */
    public static Object getBooleanOrFalse(ConcurrentHashMap map, Integer key) {
        // ConcurrentHashMap rejects a null key with NullPointerException instead of returning
        // FALSE.
        return map.getOrDefault(key, Boolean.FALSE);
    }

    // --- removeIf(predicate) -> remove matching entries ---
    public static void removeIfEntity(ArrayList list, EntityFilter f) {
        list.removeIf(f);
    }

    // --- Map.putIfAbsent(key, value) -> put only if absent ---
    public static void putIfAbsentNation(HashMap map, String key, NationInfo val) {
        // An existing nation under the same key is kept and val is discarded.
        map.putIfAbsent(key, val);
    }

    /** The same for any map (MapCache's colour areas are a Map). */
    public static Object getIntegerOrZero(java.util.Map map, Integer key) {
        return map.getOrDefault(key, 0);
    }

    // The names some callers use for the two removeIf helpers.
    public static void removeIfJ(ArrayList list, EntityFilter f) {
        removeIfEntity(list, f);
    }

    public static void removeIfW(Set s, BoundsCollector f) {
        removeIfBounds(s, f);
    }

    /** removeIf on a set with the given predicate. */
    public static void removeIfBounds(Set s, BoundsCollector f) {
        s.removeIf(f);
    }
}
