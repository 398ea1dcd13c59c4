/*
 * Colonies: settling unclaimed land. A colony plan grows a region of free land from a seed cell
 * (ColonizationMap.expandFrontier), prices it by size and distance from the home country, and
 * checks that the founder can pay the deposit. An applied plan becomes an expedition (CityRef)
 * that takes its cells day by day while the founder pays the daily cost; the AI looks for seeds
 * through refresh, candidateCells and evaluateAt.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColonyRules {

    /** Free-land cells (x, y) the AI may seed colonies from, refreshed from the land map. */
    public final ArrayList<int[]> candidates = new ArrayList<>();
    /** Expeditions under way. */
    public final ArrayList<CityRef> cities = new ArrayList<>();
    /** Day of each country's last colony, by colour key. */
    public final HashMap<Integer, Integer> cooldownByKey = new HashMap<>();
    private int nextCityId = 1;

    public enum DenyReason { NONE, NO_LAND, TOO_POOR, BUSY }

    /** An expedition: cells still to take, days and the gold it costs a day. */
    public static class CityRef {
        public int cityId;
        public int ownerKey;
        public String ownerName;
        public int tileX, tileY;
        public final IntArray counts = new IntArray();
        public int filled;
        public int capacity;
        public int baseValue;
        public long yieldValue;
        public long goldCost;
        public int totalDays;
        public int elapsedDays;
        public boolean closed;
        public int cachedSize = -1;
        public int cachedVersion = -1;
    }

    /** The price and outcome of one colony plan. */
    public static class ColonyResult {
        public ColonizationMap.ScanState scan;
        public ColonizationMap.ScanState region;
        public DenyReason deny = DenyReason.NO_LAND;
        public String reason = "no_land";
        public long deposit;
        public long dailyCost;
        public long totalCost;
        public long costGold;
        public int days;
        public float distance;
        public float score;
        public boolean overseas;
        public boolean metropolis;
        public boolean wide;
        public final HashSet<Long> pixels = new HashSet<>();

        public int landSize() { return pixels.size(); }

        /** There is land to take. */
        public boolean isFeasible() { return !pixels.isEmpty(); }

        /** The founder may start it now. */
        public boolean isAllowed() { return deny == DenyReason.NONE; }

        public boolean isValid() { return isFeasible() && isAllowed(); }
    }

    /** Cells a colony takes by default. */
    public static int defaultCells() { return WarBalance.scaleBySpeed(600); }

    public static int defaults() { return defaultCells(); }

    /** Cells the largest colony may take. */
    public static int maxCandidates() { return WarBalance.scaleBySpeed(4000); }

    /** Re-reads where free land is: up to 512 evenly spread free cells. */
    public void refresh(WarManager wm, ColonizationMap land) {
        candidates.clear();
        if (wm == null || land == null || !land.hasOwnedLand()) return;
        int step = Math.max(1, (int) Math.sqrt((double) land.width * land.height / 512.0));
        for (int y = step / 2; y < land.height; y += step) {
            for (int x = step / 2; x < land.width; x += step) {
                if (land.isFreeLand(x, y)) candidates.add(new int[]{x, y});
            }
        }
    }

    /** The twelve candidates nearest to the country's land, nearest first (null-padded). */
    public int[][] candidateCells(int key, WarManager wm) {
        int[][] out = new int[12][];
        NationInfo nation = wm != null ? wm.getPlayerByColor(key) : null;
        if (nation == null) return out;
        float cx = (nation.minX + nation.maxX) / 2f, cy = (nation.minY + nation.maxY) / 2f;
        ArrayList<int[]> sorted = new ArrayList<>(candidates);
        sorted.sort((a, b) -> Float.compare(dist2(a, cx, cy), dist2(b, cx, cy)));
        for (int i = 0; i < out.length && i < sorted.size(); i++) out[i] = sorted.get(i);
        return out;
    }

    private static float dist2(int[] c, float x, float y) {
        float dx = c[0] - x, dy = c[1] - y;
        return dx * dx + dy * dy;
    }

    /** Cells already promised to other expeditions, packed as x << 16 | y. */
    public int[] zoneCells(int key, WarManager wm) {
        IntArray all = new IntArray();
        for (CityRef c : cities) {
            if (c.closed || c.ownerKey == key) continue;
            for (int i = 0; i < c.counts.size; i++) all.add(c.counts.get(i));
        }
        int[] out = new int[all.size];
        for (int i = 0; i < out.length; i++) out[i] = all.get(i);
        return out;
    }

    /** How much a country wants colonies (0..1): small, rich and at peace wants more. */
    public float score(GameState state, WarManager wm, CountryState country, int key) {
        if (country == null) return 0f;
        float wealth = Math.min(1f, country.getGold() / 50000f);
        float room = 1f - Math.min(1f, country.getTerritorySize() / 20000f);
        float peace = country.activeEnemies.count > 0 ? 0.2f : 1f;
        return Math.max(0f, Math.min(1f, (wealth * 0.5f + room * 0.5f) * peace));
    }

    /** A plan seeded at (x, y) growing up to maxCells of free land not in excluded. */
    public ColonyResult evaluateAt(GameState state, WarManager wm, CountryState country, int key, int x, int y,
                                   int maxCells, boolean full, int[] excluded) {
        ColonyResult result = new ColonyResult();
        ColonizationMap land = wm != null ? wm.blockedCells : null;
        if (land == null || !land.isFreeLand(x, y)) return price(result, wm, country, key, x, y);
        ColonizationMap.ScanState scan = new ColonizationMap.ScanState();
        IntSet blocked = new IntSet();
        if (excluded != null) for (int cell : excluded) blocked.add(cell);
        IntArray seeds = new IntArray();
        seeds.add(x << 16 | y);
        land.expandFrontier(scan, seeds, blocked, Math.max(1, maxCells), wm.terrain, wm);
        land.computeStats(scan, scan.cells.size, wm.terrain, wm, full);
        for (int i = 0; i < scan.cells.size; i++) {
            int c = scan.cells.get(i);
            result.pixels.add((long) (c >>> 16) << 32 | (c & 0xFFFF));
        }
        result.scan = scan;
        result.region = scan;
        result.wide = maxCells > defaultCells();
        return price(result, wm, country, key, x, y);
    }

    public ColonyResult planAt(GameState state, WarManager wm, CountryState country, int key, int x, int y,
                               int maxCells, boolean full, int[] excluded) {
        return evaluateAt(state, wm, country, key, x, y, maxCells, full, excluded);
    }

    public ColonyResult computeColony(GameState state, WarManager wm, CountryState country, int key, int x, int y,
                                      int maxCells, boolean full, int[] excluded) {
        return evaluateAt(state, wm, country, key, x, y, maxCells, full, excluded);
    }

    /** A plan over cells the player painted (only the free ones count). */
    public ColonyResult planWithPixels(GameState state, WarManager wm, CountryState country, int key,
                                       Set<Long> pixels, int x, int y) {
        ColonyResult result = new ColonyResult();
        ColonizationMap land = wm != null ? wm.blockedCells : null;
        if (land != null && pixels != null) {
            ColonizationMap.ScanState scan = new ColonizationMap.ScanState();
            for (Long p : pixels) {
                if (p != null && land.isFreeLand((int) (p >>> 32), (int) (long) p)) {
                    result.pixels.add(p);
                    scan.cells.add((int) (p >>> 32) << 16 | (int) (p & 0xFFFF));
                }
            }
            // the painted cells' scan, as evaluateAt makes one for the callout's plan
            if (scan.cells.size > 0) {
                land.computeStats(scan, scan.cells.size, wm.terrain, wm, true);
                result.scan = scan;
                result.region = scan;
            }
        }
        return price(result, wm, country, key, x, y);
    }

    /** Prices a plan: a deposit now, then a daily cost until every cell is settled. */
    private ColonyResult price(ColonyResult r, WarManager wm, CountryState country, int key, int x, int y) {
        int cells = r.pixels.size();
        NationInfo nation = wm != null ? wm.getPlayerByColor(key) : null;
        if (nation != null) {
            float cx = (nation.minX + nation.maxX) / 2f, cy = (nation.minY + nation.maxY) / 2f;
            r.distance = (float) Math.hypot(x - cx, y - cy);
            r.overseas = x < nation.minX - 2 || x > nation.maxX + 2 || y < nation.minY - 2 || y > nation.maxY + 2;
        }
        r.metropolis = country != null && country.getTerritorySize() > cells * 4;
        r.score = r.distance;
        r.days = Math.max(30, cells / Math.max(1, WarBalance.scaleBySpeed(10)));
        float distanceFactor = 1f + (r.overseas ? r.distance / 500f : 0f);
        r.deposit = (long) (cells * 8L * distanceFactor) + 500L;
        r.dailyCost = Math.max(1L, (long) (cells * 0.5f * distanceFactor / 10f));
        r.totalCost = r.deposit + r.dailyCost * r.days;
        r.costGold = r.totalCost;
        if (cells == 0) {
            r.deny = DenyReason.NO_LAND;
            r.reason = "no_land";
        } else if (country != null && country.getGold() < r.deposit) {
            r.deny = DenyReason.TOO_POOR;
            r.reason = "too_poor";
        } else if (country != null && hasExpedition(key)) {
            r.deny = DenyReason.BUSY;
            r.reason = "busy";
        } else {
            r.deny = DenyReason.NONE;
            r.reason = null;
        }
        return r;
    }

    private boolean hasExpedition(int key) {
        for (CityRef c : cities) if (!c.closed && c.ownerKey == key) return true;
        return false;
    }

    /** Starts an expedition for a valid plan: the deposit is paid and the cells are reserved. */
    public CityRef apply(WarManager wm, CountryState country, int key, ColonyResult result) {
        if (result == null || !result.isValid() || country == null || !country.spendGold(result.deposit)) return null;
        CityRef ref = new CityRef();
        ref.cityId = nextCityId++;
        ref.ownerKey = key;
        ref.ownerName = country.getName();
        ref.totalDays = result.days;
        ref.goldCost = result.dailyCost;
        ref.baseValue = result.pixels.size();
        for (Long p : result.pixels) {
            ref.counts.add((int) (p >>> 32) << 16 | (int) (long) p & 0xFFFF);
            if (ref.counts.size == 1) {
                ref.tileX = (int) (p >>> 32);
                ref.tileY = (int) (long) p;
            }
        }
        cities.add(ref);
        return ref;
    }

    /** The AI's claim: the plan is applied when it is valid and affordable. */
    public CityRef tryClaim(WarManager wm, CountryState country, int key, ColonyResult result) {
        return apply(wm, country, key, result);
    }

    /**
     * Days of every expedition: the founder pays the daily cost and its share of cells comes
     * under its flag; an expedition it cannot pay stalls, and a finished one closes.
     */
    public void advanceDays(GameState state, int days) {
        WarManager wm = state.warManager;
        if (wm == null) return;
        for (CityRef c : cities) {
            if (c.closed) continue;
            CountryState owner = state.countries.get(c.ownerName);
            if (owner == null) {
                c.closed = true;
                continue;
            }
            if (!owner.spendGold(c.goldCost * days)) continue;
            c.elapsedDays += days;
            int due = c.totalDays <= 0 ? c.counts.size
                    : (int) Math.min(c.counts.size, (long) c.counts.size * c.elapsedDays / c.totalDays);
            HashSet<Long> settle = new HashSet<>();
            for (int i = c.filled; i < due; i++) {
                int cell = c.counts.get(i);
                int x = cell >>> 16, y = cell & 0xFFFF;
                if (wm.blockedCells == null || wm.blockedCells.isFreeLand(x, y)) settle.add((long) x << 32 | y);
            }
            if (!settle.isEmpty()) wm.transferTiles(c.ownerKey, -1, (Set<Long>) settle);
            c.capacity += settle.size();
            c.yieldValue = c.capacity;
            c.filled = due;
            if (c.filled >= c.counts.size) c.closed = true;
        }
    }
}
