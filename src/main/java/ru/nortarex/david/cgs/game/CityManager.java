/*
 * Keeps per-city state for a list of map nodes in parallel arrays indexed by list position; every
 * array has cityCount entries, and foundCity grows them all together. Cities are located three
 * ways: cached grid cells from cachePositions and cityCell, a bucketed SpatialGrid built by
 * buildIndex and queried by cityAt, and linear distance scans. applySnapshots merges incoming city
 * snapshots, founding unknown cities, and queues level increases of unowned or player-owned cities
 * in eventQueue. changeCount is incremented on each merged snapshot and each founding.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;
import app.editor.Easing;
import app.editor.MapNode;
import app.editor.NationInfo;
import app.editor.WarManager;
import registry.AnchorPoint;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

public final class CityManager {

    public final List<MapNode> cities;
    /**
     * Length of every parallel array. foundCity raises it only after all arrays have been resized
     * and filled.
     */
    public int cityCount;
    public int[] levels;
    public int[] growthClicks;
    public float[] growthRates;
    public int[] boostClicks;
    public float[] damage;
    /**
     * A value of -1 means no coalition. cityFaction, findMainCity and nearestOwnedCity treat -1 as
     * none.
     */
    public int[] coalitionIds;
    public float[] pendingBonus;
    public String[] ownerNames;
    public float[] defenseValues;
    public boolean[] mainFlags;
    /**
     * Packed cells from packCell. Read through cityCell only once positionsCached is set;
     * foundCity writes the new city's entry directly.
     */
    public long[] cellKeys;
    public boolean dirty = false;
    public boolean positionsCached = false;
    public final IntIntMap listeners = new IntIntMap();
    public int changeCount;
    public int worldWidth;
    public int worldHeight;
    public float progressTimer = 0;
    /**
     * Volatile so a newly assigned grid is visible to other threads. cityAt copies it into a local
     * once per query.
     */
    public volatile SpatialGrid spatialIndex;
    /**
     * When set, foundCity rebuilds the spatial index right after adding a city.
     */
    public boolean indexStale = false;
    public float accumulator = 0;
    /**
     * Indexes of cities whose level rose in applySnapshots.
     */
    public final IntArray eventQueue = new IntArray();
    public final IntArray levelUpEvents = eventQueue;
    public volatile CityLink lastCityLink;

    public CityManager(List<MapNode> cities) {
        this.cities  = cities;
        this.cityCount = cities != null ? cities.size() : 0;
        this.levels = new int[cityCount];
        this.growthClicks = new int[cityCount];
        this.growthRates = new float[cityCount];
        this.boostClicks = new int[cityCount];
        this.damage = new float[cityCount];
        this.coalitionIds = new int[cityCount];
        this.pendingBonus = new float[cityCount];
        this.ownerNames = new String[cityCount];
        this.defenseValues = new float[cityCount];
        this.mainFlags = new boolean[cityCount];
        this.cellKeys = new long[cityCount];

        for (int i = 0; i < cityCount; i++) {
            // Node levels are clamped to 1..10, so a stored 0 becomes 1 and a stored 12 becomes
            // 10.
            levels[i] = Math.max(1, Math.min(10, cities.get(i).level));
            coalitionIds[i] = -1;
        }
    }

    public static long tributeCost(float offerFraction, int level, boolean tradepostBonus) {
        long base = 0;
        // An offer of 95% or more costs nothing. Example at level 4 with offer 0.5: rawBase = 24 +
        // 60 = 84, scaled to 58.8, base = 29, and with the tradepost bonus 29 + 7 = 36.
        if (!(offerFraction >= 0.95f)) {
            long rawBase   = (3L * level * level / 2) + (15L * level);
            float scaledCost = rawBase * 0.7f;
            base      = Math.max(0, (long)((1f - offerFraction) * scaledCost));
            if (tradepostBonus) base = base + (long)(base * 0.25f);
        }
        return base;
    }

    /**
     * Level 1 gives 1.5, and each further level adds about 0.105, so level 11 gives about 2.55.
     */
    public static float levelScale(int level) { return 1.5f + (level - 1) * 0.105000004f; }

    /** The cell under the point, or the closest free cell within a small ring when that one is taken. */
    public static long nearestFreeCell(WarManager map, float ax, float ay) {
        int w  = map.width;
        int h  = map.height;
        int cx = (int) Math.floor(ax);
        // Points off the map are clamped to the nearest edge cell.
        if (cx < 0) { cx = 0; } else if (cx > w-1) { cx = w-1; }
        int cy = (int) Math.floor(ay);
        if (cy < 0) { cy = 0; } else if (cy > h-1) { cy = h-1; }

        // Returns the clamped cell as soon as isFreeOrOutside is false for it. Otherwise it
        // searches nearby for the closest cell where isFreeOrOutside is false.
        if (!map.isFreeOrOutside(cx, cy)) return packCell(cx, cy);

        // Search radius in cells.
        int maxRing = Easing.clampedRadius(4f, WarBalance.scale, 1);
        long best = packCell(cx, cy);
        float bestDist = Float.MAX_VALUE;
        for (int y = Math.max(0, cy - maxRing); y <= Math.min(h-1, cy + maxRing); y++) {
            for (int x = Math.max(0, cx - maxRing); x <= Math.min(w-1, cx + maxRing); x++) {
                // Distances are measured from the point to cell centers.
                float dx = x + 0.5f - ax;
                float dy = y + 0.5f - ay;
                float d2 = dx*dx + dy*dy;
                // The (maxRing+0.5)^2 bound turns the square scan into a disc, so with maxRing 4
                // the corner cells are skipped. Strict < keeps the first cell found on ties,
                // scanning row by row.
                if (d2 < bestDist && d2 <= (maxRing+0.5f) * (maxRing+0.5f)) {
                    if (!map.isFreeOrOutside(x, y)) { bestDist = d2; best = packCell(x, y); }
                }
            }
        }
        // If no cell in the disc qualifies, this is still the clamped starting cell.
        return best;
    }

    /** Packs a cell into one long: x in the high 32 bits, y in the low 32 bits. */
    public static long packCell(int gx, int gy)   { return ((long) gx << 32) | (gy & 0xFFFFFFFFL); }
    /**
     * The arithmetic shift restores x's sign.
     */
    public static int unpackX(long key)   { return (int)(key >> 32); }
    /**
     * The int cast keeps the low 32 bits. Because packCell masked y, negative values round-trip:
     * packCell(-1, 2) unpacks to -1 and 2.
     */
    public static int unpackY(long key)   { return (int) key; }

    /**
     * Pairs a city index with an AnchorPoint, as stored in lastCityLink.
     */
    public static final class CityLink {
        public final int cityIndex;
        public final AnchorPoint battleSlot;
        public CityLink(int cityIndex, AnchorPoint battleSlot) {
            this.cityIndex = cityIndex;
            this.battleSlot = battleSlot;
        }
    }

    /** Cities bucketed by grid cell: the cities of cell c are cellCities[cellStarts[c] .. cellStarts[c + 1]). */
    public static final class SpatialGrid {
        public final int[] cellStarts;
        public final int[] cellCities;
        /**
         * City positions rounded when the grid was built. They are not updated if cities move
         * later.
         */
        public final int[] xs;
        public final int[] ys;
        public final int cols;
        public final int rows;
        public final int cellSize;
        /**
         * Equals cellSize squared, so a match is never more than one cell away. That is why cityAt
         * only scans the 3x3 block around the point.
         */
        public final int radiusSq;
        public SpatialGrid(int[] cellStarts, int[] cellCities, int[] xs, int[] ys, int cols, int rows, int cellSize, int radiusSq) {
            this.cellStarts = cellStarts;
            this.cellCities = cellCities;
            this.xs = xs;
            this.ys = ys;
            this.cols = cols;
            this.rows = rows;
            this.cellSize = cellSize;
            this.radiusSq = radiusSq;
        }
    }

    /** The faction holding a city (by index): cityFaction of the city's coalition. */
    public static CountryState factionOf(GameState game, int city) {
        CityManager cm = game == null ? null : game.cityManager;
        if (cm == null || city < 0 || city >= cm.cityCount) return null;
        return cityFaction(game, cm.coalitionIds[city]);
    }

    /** ownerNameBonus under the name the city card asks it by. */
    public final float ownerBonus(int coalitionId, String name) {
        return ownerNameBonus(coalitionId, name);
    }

    /**
     * Resolves the coalition color to a NationInfo, then to a country through countryMap. Returns
     * null if any step is missing.
     */
    public static CountryState cityFaction(GameState game, int coalitionId) {
        if (coalitionId == -1 || game == null) return null;
        WarManager map = game.warManager;
        if (map == null) return null;
        NationInfo p = map.getPlayerByColor(coalitionId);
        return p != null ? game.countryMap.get(p.name) : null;
    }

    public final void applySnapshots(ArrayList<WorldStateSnapshot.CitySnapshot> snapshots) {
        if (snapshots == null) return;
        for (WorldStateSnapshot.CitySnapshot cs : snapshots) {
            int idx = indexOfId(cs.id);
            // Only founded snapshots that carry a name create a city. Other unknown ids are
            // skipped.
            if (idx < 0 && cs.founded && cs.name != null) {
                idx = foundCity(cs.id, Math.round(cs.x), Math.round(cs.y), cs.name);
            }
            if (idx < 0) continue;
            // Compared before the overwrite below, so only increases are queued; decreases are
            // applied silently.
            if (cs.level > levels[idx]) {
                GameState g = GameState.current();
                CountryState owner = cityFaction(g, coalitionIds[idx]);
                // Cities owned by other countries are not queued.
                if (owner == null || owner == g.playerCountry) eventQueue.add(idx);
            }
            // Coalition, growth rate and owner data are not part of the snapshot and stay as they
            // were.
            levels[idx]      = cs.level;
            growthClicks[idx] = cs.growthClicks;
            boostClicks[idx]  = cs.boostClicks;
            damage[idx]      = cs.damage;
            changeCount++;
            // A null or empty snapshot name keeps the local name.
            if (cs.name != null && !cs.name.isEmpty()) {
                cities.get(idx).name = cs.name;
            }
        }
    }

    public final SpatialGrid buildIndex() {
        int cellSize  = Math.max(1, WarBalance.scaleSpeed(18));
        // Ceiling division, so a world 100 wide with 18-wide cells gets 6 columns.
        int cols = Math.max(1, (worldWidth + cellSize - 1) / cellSize);
        int rows = Math.max(1, (worldHeight + cellSize - 1) / cellSize);
        int n  = cols * rows;
        int radiusSq   = cellSize * cellSize;
        int[] xs = new int[cityCount];
        int[] ys = new int[cityCount];
        // One extra slot: the counts go in at c+1, and the prefix sum below turns them into start
        // offsets.
        int[] cellStarts = new int[n + 1];
        for (int i = 0; i < cityCount; i++) {
            xs[i]  = Math.round(cities.get(i).x);
            ys[i]  = Math.round(cities.get(i).y);
            // Cities outside the world are clamped into the edge cells.
            int cx = Math.min(cols - 1, Math.max(0, xs[i] / cellSize));
            int cy = Math.min(rows - 1, Math.max(0, ys[i] / cellSize));
            cellStarts[cy * cols + cx + 1]++;
        }
        // After this, cellStarts[c] is the first slot of cell c, and cellStarts[n] equals
        // cityCount.
        for (int i = 0; i < n; i++) cellStarts[i + 1] += cellStarts[i];
        int[] cellFill = new int[n];
        int[] cellCities = new int[cityCount];
        for (int i = 0; i < cityCount; i++) {
            // Must use the same clamping as the counting pass, or the cellFill offsets would
            // overrun into other cells. Because i ascends, each cell lists its cities in index
            // order.
            int cx = Math.min(cols - 1, Math.max(0, xs[i] / cellSize));
            int cy = Math.min(rows - 1, Math.max(0, ys[i] / cellSize));
            int idx = cy * cols + cx;
            cellCities[cellStarts[idx] + cellFill[idx]++] = i;
        }
        return new SpatialGrid(cellStarts, cellCities, xs, ys, cols, rows, cellSize, radiusSq);
    }

    public final void cachePositions(WarManager map) {
        // Runs once. Until the map has a positive size nothing is cached, and cityCell falls back
        // to the floored raw position.
        if (positionsCached || map == null || map.width <= 0 || map.height <= 0) return;
        for (int i = 0; i < cityCount; i++) {
            MapNode c = cities.get(i);
            cellKeys[i] = nearestFreeCell(map, c.x, c.y);
        }
        positionsCached = true;
    }

    /** The main city on the coalition's color, preferring ones it owns, then the lowest id. */
    public final int findMainCity(int coalitionId, WarManager map) {
        if (map == null || coalitionId == -1) return -1;
        int best = -1, bestOwned = 0;
        for (int i = 0; i < cityCount; i++) {
            // Only nodes flagged main are considered, and the color at the city cell must match
            // the coalition.
            if (!cities.get(i).main) continue;
            long key = cityCell(i, map);
            if (map.colorAt(unpackX(key), unpackY(key)) != coalitionId) continue;
            long k = cityCell(i, map);
            boolean owned = map.getOwner(unpackX(k), unpackY(k)) == coalitionId;
            // If ownership differs from the current best, the owned city wins; otherwise the lower
            // id wins. Example: unowned id 3, then owned id 9 replaces it, then owned id 5
            // replaces that.
            if (best < 0 || ((owned ? 1 : 0) != bestOwned ? owned : cities.get(i).id < cities.get(best).id)) {
                best = i; bestOwned = owned ? 1 : 0;
            }
        }
        return best;
    }

    public final int nearestCity(int wx, int wy) {
        // Only cities strictly within 8 * scale of the point count; at scale 1 that means d2 < 64.
        // Ties keep the earlier index, and -1 means nothing is in range.
        float maxDist = 8f * WarBalance.scale;
        float bestD2 = maxDist * maxDist;
        int best = -1;
        for (int i = 0; i < cityCount; i++) {
            float dx = wx - cities.get(i).x;
            float dy = wy - cities.get(i).y;
            float d2 = dx*dx + dy*dy;
            if (d2 < bestD2) { bestD2 = d2; best = i; }
        }
        return best;
    }

    public final int nearestOwnedCity(int wx, int wy, int coalitionId) {
        if (coalitionId == -1) return -1;
        int best = -1;
        float bestD2 = Float.MAX_VALUE;
        for (int i = 0; i < cityCount; i++) {
            if (coalitionIds[i] != coalitionId) continue;
            MapNode c = cities.get(i);
            // The capture radius grows with level: 85 at level 1 and 130 at level 10, at scale 1.
            // The point must lie inside that city's own radius.
            float r = (80f + levels[i] * 5f) * WarBalance.scale;
            float dx = wx - c.x, dy = wy - c.y;
            float d2 = dx*dx + dy*dy;
            if (d2 <= r*r && d2 < bestD2) { bestD2 = d2; best = i; }
        }
        return best;
    }

    /** Adds a newly founded city at level 1 and returns its index. */
    public final int foundCity(int id, int x, int y, String name) {
        float fx = x;
        float fy = y;
        // The node is added to the shared list first, but cityCount is raised only at the end, so
        // index cityCount below still addresses the new slot.
        MapNode node = new MapNode(id, name, fx, fy, true);
        node.founded = true;
        cities.add(node);
        int newCount = cityCount + 1;
        // copyOf pads the new slot with 0, false or null. Only level and coalition get explicit
        // values.
        levels = Arrays.copyOf(levels, newCount);
        growthClicks = Arrays.copyOf(growthClicks, newCount);
        growthRates = Arrays.copyOf(growthRates, newCount);
        boostClicks = Arrays.copyOf(boostClicks, newCount);
        damage = Arrays.copyOf(damage, newCount);
        coalitionIds = Arrays.copyOf(coalitionIds, newCount);
        pendingBonus = Arrays.copyOf(pendingBonus, newCount);
        ownerNames = Arrays.copyOf(ownerNames, newCount);
        defenseValues = Arrays.copyOf(defenseValues, newCount);
        mainFlags = Arrays.copyOf(mainFlags, newCount);
        cellKeys = Arrays.copyOf(cellKeys, newCount);
        levels[cityCount] = 1;
        coalitionIds[cityCount] = -1;
        changeCount++;
        GameState game = GameState.current();
        // GameState.current() is dereferenced here, so a game must exist when founding a city.
        WarManager map = game.warManager;
        // snap to a free cell once the map is loaded, else keep the raw position
        cellKeys[cityCount] = map != null && map.width > 0 && map.height > 0 ? nearestFreeCell(map, fx, fy) : packCell(x, y);
        // The result is read as a String owner name followed by a Float defense value, searched
        // within 90 * scale.
        Object[] nearby = game.findNearest(fx, fy, 90f * WarBalance.scale);
        if (nearby != null) {
            ownerNames[cityCount] = (String) nearby[0];
            defenseValues[cityCount] = (Float) nearby[1];
        }
        // Raised only after every array holds the new slot, so cityCount - 1 is the new city's
        // index.
        cityCount = newCount;
        // Without this rebuild, cityAt cannot find the new city until buildIndex is called again.
        if (indexStale) spatialIndex = buildIndex();
        Budget.logger.log("CityManager", "Founded city: " + name + " id=" + id + " at " + x + "," + y);
        return cityCount - 1;
    }

    /** Sum over the coalition's cities tagged with {@code name} of (1 - damage) * level * 0.035, capped at 1. */
    public final float ownerNameBonus(int coalitionId, String name) {
        float total = 0f;
        // Example: one matching city at level 5 with damage 0.2 adds 0.8 * 5 * 0.035 = 0.14. Name
        // matching ignores case.
        if (coalitionId != -1 && name != null && cityCount != 0 && ownerNames != null) {
            for (int i = 0; i < cityCount; i++) {
                if (coalitionIds[i] == coalitionId && name.equalsIgnoreCase(ownerNames[i])) {
                    total = (1f - damage[i]) * levels[i] * 0.035f + total;
                }
            }
            return Math.min(1f, total);
        }
        return 0f;
    }

    public final String ownerName(int i) {
        // Indexes out of range give null.
        if (i >= 0 && i < cityCount && ownerNames != null) {
            return ownerNames[i];
        }
        return null;
    }

    public final long nextCityCost(int coalitionId) {
        int owned = 0;
        for (int i = 0; i < cityCount; i++)
            if (cities.get(i).main && coalitionIds[i] == coalitionId) owned++;
        // The cost doubles with each main city the coalition holds, with at most 6 doublings: 0
        // cities cost 3750, 2 cost 15000, and 6 or more cost 240000.
        return 3750L << Math.min(6, owned);
    }
    public final String cityName(int i)       { return cities.get(i).name; }
    public final int indexOfId(int cityId) {
        // Linear scan that returns the first index with the id.
        for (int i = 0; i < cityCount; i++) if (cities.get(i).id == cityId) return i;
        return -1;
    }
    public final boolean isMainCity(int i)     { return cities.get(i).main; }
    public final long cityCell(int cityIndex, WarManager map) {
        // Fills the cell cache lazily on first use.
        cachePositions(map);
        if (positionsCached) return cellKeys[cityIndex];
        MapNode c = cities.get(cityIndex);
        return packCell((int) Math.floor(c.x), (int) Math.floor(c.y));
    }

    /** The lowest-index city within the grid radius of the point, searching the surrounding 3x3 cells. */
    public final int cityAt(int wx, int wy) {
        // Reads the volatile field once, so one query uses one grid even if it is replaced
        // meanwhile. Returns -1 until an index has been built.
        SpatialGrid grid = spatialIndex;
        if (grid == null) return -1;
        int best = -1;
        int currentX = Math.min(grid.cols - 1, Math.max(0, wx / grid.cellSize));
        int currentY = Math.min(grid.rows - 1, Math.max(0, wy / grid.cellSize));

        for (int y = Math.max(0, currentY - 1); y <= Math.min(grid.rows - 1, currentY + 1); y++) {
            int rowOffset = y * grid.cols;
            // The cells of one row are stored contiguously, so the three neighboring cells form a
            // single range from the left cell's start to the right cell's end.
            int start = grid.cellStarts[rowOffset + Math.max(0, currentX - 1)];
            int end   = grid.cellStarts[rowOffset + Math.min(grid.cols - 1, currentX + 1) + 1];
            for (int k = start; k < end; k++) {
                int cityIndex = grid.cellCities[k];
                // After the first hit, only cities with a lower or equal index are tested, so the
                // result is the lowest index within radiusSq.
                if (best < 0 || cityIndex <= best) {
                    int dx = wx - grid.xs[cityIndex];
                    int dy = wy - grid.ys[cityIndex];
                    if (dx*dx + dy*dy <= grid.radiusSq) best = cityIndex;
                }
            }
        }
        return best;
    }
}
