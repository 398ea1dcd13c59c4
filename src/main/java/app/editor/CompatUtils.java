/*
 * Static one-line wrappers over Map.getOrDefault, computeIfAbsent and merge, Collection.removeIf,
 * Spliterators.spliterator and LocaleList.get. Each passes a fixed default, flag set or weight so
 * callers need not box it themselves. The return values are raw Object, so callers cast them to
 * the boxed type of the default.
 */
package app.editor;

import android.os.LocaleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;

/** Small wrappers around Map, Collection and LocaleList calls. */
public final class CompatUtils {

    // --- Map.getOrDefault(): HashMap/Map -> value or default ---
    public static Object getIntOrZero(String key, Map map) {
        // Returns the stored value when the key is present, even if that value is null. The
        // default is a boxed Integer, so casting it to Long would throw.
        return map.getOrDefault(key, 0);
    }

    public static Object getLongOrDefault(String key, Map map) {
        // The default is a boxed Long 0L, so it must be cast to Long and not Integer.
        return map.getOrDefault(key, 0L);
    }

    public static Object getFloatOrDefault(String key, Map map) {
        return map.getOrDefault(key, 0f);
    }

    public static int getIntOrDefault(HashMap<String, Integer> map, String key) {
        return map.getOrDefault(key, 0);
    }

    public static Object getNameOrUnknown(HashMap map, Integer key) {
        // Returns the String "?" for an absent key, so the result is not always the map's value
        // type.
        return map.getOrDefault(key, "?");
    }

    public static Object getIntOrMinusOne(HashMap map, String key) {
        return map.getOrDefault(key, -1);
    }

    // --- Collection.removeIf(): list + predicate ---
    public static void removeFronts(ArrayList list, FrontFilter p) {
        // The boolean from removeIf is dropped, so callers can't tell whether anything was
        // removed.
        list.removeIf(p);
    }

    public static void removeIfMatches(ArrayList list, KindPredicate p) {
        removeIfKind(list, p);
    }

    public static void removeIfKind(ArrayList list, KindPredicate p) {
        list.removeIf(p);
    }

    public static void removeByKind(ArrayList list, KindPredicate p) {
        list.removeIf(p);
    }

    // --- LocaleList.get(0) -> first locale ---
    public static Locale firstLocale(LocaleList list) {
        return list.get(0);
    }

    // --- Spliterators.spliterator(collection, flags) -- flags=1296 (ORDERED|NONNULL|IMMUTABLE) ---
    public static Spliterator spliteratorOf(java.util.Collection collection) {
        return Spliterators.spliterator(collection, 1296);
    }

    // --- Map.computeIfAbsent(key, factory) -> put on miss ---
    public static void computeIfAbsentValue(HashMap map, String key, DefaultValueFactory factory) {
        // The factory runs only when the key is absent or mapped to null. If it returns null,
        // nothing is stored.
        map.computeIfAbsent(key, factory);
    }

    public static void computeEntry(HashMap map, String key, DefaultValueFactory factory) {
        computeIfAbsentValue(map, key, factory);
    }

    // --- Map.merge(key, 1.4f, reducer) -> merge 1.4f into the entry ---
    public static void mergeWeight(HashMap map, String key, IntReducer reducer) {
        // An absent key gets 1.4f. A present key gets reducer(old, 1.4f), and a null result
        // removes the entry.
        map.merge(key, 1.4f, reducer);
    }
}
