/*
 * Decides whether two map ids connect through other provinces, for routeLinkStatus.
 * rebuildAdjacency caches the map's adjacency as arrays of link ids, plus an inverse index from
 * each link id to the ids that list it; it rebuilds only when the map instance or its version
 * changes. isReachable then runs a breadth-first search over colour neighbours and shared links.
 * All search and cache state is static and reused, so calls must not overlap; the synchronized
 * routeLinkStatus ensures this for its callers.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;

public final class MapReachability {
    /**
     * Held weakly so the cache does not keep a replaced map alive; together with cacheVersion it
     * lets rebuildAdjacency skip work.
     */
    public static WeakReference<WarManager> cachedMap = new WeakReference<WarManager>(null);
    public static int cacheVersion;
    public static final IntMap<int[]> neighbors = new IntMap<int[]>();
    public static final IntMap<IntArray> linkedByProvince = new IntMap<IntArray>();

    /**
     * Scratch state for one search, cleared at its start. frontier serves as the queue as its
     * index is walked.
     */
    public static final IntSet visitedNodes = new IntSet();
    public static final IntSet visitedLinks = new IntSet();
    public static final IntArray frontier = new IntArray();

    /**
     * Returns true as soon as end appears as a neighbour, before canExpand runs, so end itself is
     * never tested against requireLand.
     */
    public static boolean isReachable(WarManager map, int start, int end, boolean requireLand) {
        visitedNodes.clear();
        visitedLinks.clear();
        frontier.size = 0;
        visitedNodes.add(start);
        frontier.add(start);
        for (int index = 0; index < frontier.size; index++) {
            int province = frontier.get(index);
            for (Integer colorNeighbor : map.getColorNeighbors(province)) {
                if (colorNeighbor == null) continue;
                int neighbor = colorNeighbor;
                if (neighbor == end) return true;
                if (canExpand(map, neighbor, start, end, requireLand)) frontier.add(neighbor);
            }
            int[] linked = neighbors.get(province);
            if (linked == null) continue;
            // Each link id is followed once per search, and every id listing it is a candidate.
            for (int linkId : linked) {
                if (!visitedLinks.add(linkId)) continue;
                IntArray sides = linkedByProvince.get(linkId);
                if (sides == null) continue;
                for (int i = 0; i < sides.size; i++) {
                    int side = sides.get(i);
                    if (side == end) return true;
                    if (canExpand(map, side, start, end, requireLand)) frontier.add(side);
                }
            }
        }
        return false;
    }

    /**
     * Marks the candidate visited and reports whether to enqueue it. It refuses -1 and already
     * visited ids, and with requireLand it refuses any id that borders start or end.
     */
    public static boolean canExpand(WarManager map, int candidate, int start, int end, boolean requireLand) {
        if (candidate == -1 || !visitedNodes.add(candidate)) return false;
        return !requireLand || (!map.hasBorder(candidate, start) && !map.hasBorder(candidate, end));
    }

    /**
     * Example: adjacency {5: {9, 12}, 7: {9}} gives neighbors 5 → [9, 12] and 7 → [9], and
     * linkedByProvince 9 → [5, 7] and 12 → [5]. A search from 5 then reaches 7 through link 9.
     * Null entries are skipped and the array is trimmed.
     */
    public static void rebuildAdjacency(WarManager map) {
        int version = map.version;
        if (cachedMap.get() == map && version == cacheVersion) return;
        neighbors.clear();
        linkedByProvince.clear();
        for (Map.Entry<Integer, Set<Integer>> entry : map.adjacency.entrySet()) {
            Set<Integer> sourceNeighbors = entry.getValue();
            if (entry.getKey() == null || sourceNeighbors == null || sourceNeighbors.isEmpty()) continue;
            int[] target = new int[sourceNeighbors.size()];
            int targetIndex = 0;
            for (Integer neighbor : sourceNeighbors) {
                if (neighbor == null) continue;
                if (targetIndex < target.length) target[targetIndex++] = neighbor.intValue();
            }
            if (targetIndex != target.length) target = Arrays.copyOf(target, targetIndex);
            neighbors.put(entry.getKey().intValue(), target);
        }
        IntMap.Entries routes = neighbors.entries();
        while (routes.hasNext()) {
            IntMap.Entry route = routes.next();
            for (int linkId : (int[]) route.value) {
                IntArray sides = linkedByProvince.get(linkId);
                if (sides == null) { sides = new IntArray(); linkedByProvince.put(linkId, sides); }
                sides.add(route.key);
            }
        }
        cachedMap = new WeakReference<WarManager>(map);
        cacheVersion = version;
    }

    // 2 — общая граница, 1 — путь находится только без ограничения requireLand, 0 — иначе
    public static synchronized int routeLinkStatus(GameState state, CountryState from, CountryState to) {
        // Returns 0 for missing inputs, the same country, or ids that are unknown or equal.
        // Without a shared border, it also returns 0 unless start or end is a side of an unended
        // war and cache3 is non-empty. Any runtime failure during the search gives 0.
        if (state == null || from == null || to == null || from == to) return 0;
        WarManager map = state.warManager;
        if (map == null) return 0;
        int start = map.findNameId(from.getName());
        int end = map.findNameId(to.getName());
        if (start == -1 || end == -1 || start == end) return 0;
        if (map.hasBorder(start, end)) return 2;
        if (!touchesProvince(start, map) && !touchesProvince(end, map)) return 0;
        if (map.cache3.isEmpty()) return 0;
        try {
            rebuildAdjacency(map);
            if (isReachable(map, start, end, true)) return 0;
            return isReachable(map, start, end, false) ? 1 : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Compares the id with each side of every war that has not ended and has both sides set.
     */
    public static boolean touchesProvince(int province, WarManager map) {
        for (int warIndex = 0; warIndex < map.wars.size(); warIndex++) {
            WarManager.War war = map.wars.get(warIndex);
            if (war == null || war.ended || war.from == null || war.to == null) continue;
            if (war.from.id == province || war.to.id == province) return true;
        }
        return false;
    }
}
