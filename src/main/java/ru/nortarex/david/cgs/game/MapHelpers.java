/*
 * Thin static wrappers that call Map and Collection default methods on raw types, so results come
 * back as Object and defaults are boxed. The getOr methods differ only in their default, which is
 * Integer 0, Long 0L, Integer 1 or null; a caller that casts the result must expect that exact
 * type.
 */
package ru.nortarex.david.cgs.game;

import app.editor.KindPredicate;
import app.editor.SumMerge;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapHelpers {
    public static Object getOrZero(HashMap map, Object key) { return map.getOrDefault(key, 0); }
    public static Object getOrZeroLong(HashMap map, String key) { return map.getOrDefault(key, 0L); }
    public static Object getOrOne(HashMap map, String key) { return map.getOrDefault(key, 1); }
    public static Object getOrNull(Map map, Integer key) { return map.getOrDefault(key, null); }
    /**
     * merge stores 1 for an absent key; otherwise the SumMerge decides the new value, and a null
     * result removes the key.
     */
    public static Object incrementCount(Map map, Object key, SumMerge runnable) { return map.merge(key, 1, runnable); }
    public static Object incrementCounter(Map map, Object key, SumMerge runnable) { return map.merge(key, 1, runnable); }
    public static Object computeEntry(Map map, Object key, java.util.function.BiFunction merge) { return map.merge(key, 1, merge); }
    public static Object updateEntry(Map map, Object key, java.util.function.BiFunction merge) { return map.merge(key, 1, merge); }
    public static void removeMatching(Collection collection, KindPredicate predicate) { collection.removeIf(predicate); }
    public static void putIfAbsentCell(HashMap map, String key, Technology value) { map.putIfAbsent(key, value); }
    public static void retainKeys(ConcurrentHashMap.KeySetView view, HashSet set) { view.retainAll(set); }
}
