/*
 * Grows a region of map cells for one side and scores sets of cells by the pull of cities and
 * deposits. computeBounds finds a rectangle around a faction's cells and a war front.
 * buildInfluence fills a grid of 4x4-pixel cells with city and deposit influence inside that
 * rectangle. findPaths then floods outward from the edge of own territory, cheapest cell first,
 * using that influence as the cost. countEnclosedCells trims pieces of a cell set cut off from a
 * target colour, and totalScore and countActiveUnits score a set; cells are packed as longs with x
 * in the high 32 bits and y in the low 32.
 */
package app.editor;

import deposits.DepositField;
import java.util.List;
import java.util.Set;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.SpanMask;
import ru.nortarex.david.cgs.game.WarBalance;
import app.core.LongSet;
import com.badlogic.gdx.utils.IntArray;

/**
 * Holds only static helpers; the one state kept between calls is the keys buffer inside an
 * InfluenceGrid.
 */
public final class InfluenceUtils {
    
    // Grows a region of up to targetLimit cells, taking cheap cells first from a ring of 9 buckets.
    public static InfluenceResult findPaths(WarManager level, WarManager.War selectedWar, 
            int myColor, int selectedArmyId, int targetLimit, SpanMask pathSpanMask) {
        
        // Every early exit returns this empty set rather than null, so callers can always read the
        // cells of the result.
        PixelSet result = new PixelSet();
        if (level == null || targetLimit <= 0) return new InfluenceResult(result, false, null);

        final IntGrid colorGrid = level.colorGrid;
        final IntGrid ownerGrid = level.ownerGrid2;
        // The bounds cover the owned cells of selectedArmyId, the front cells of the side whose id
        // equals myColor, and the war's extra cells; they are null when none lie on the map.
        int[] scratch = computeBounds(level, selectedWar, myColor, selectedArmyId);
        
        if (colorGrid == null || ownerGrid == null || scratch == null) return new InfluenceResult(result, false, null);
        
        // The early exit above returns a null grid, while every later return carries the grid used
        // for costs.
        InfluenceGrid influence = buildInfluence(level, myColor, selectedArmyId, scratch);

        final int w = level.width;
        final int h = level.height;
        final int minX = scratch[0];
        final int minY = scratch[1];
        final int maxX = scratch[2];
        final int maxY = scratch[3];
        final int localW = maxX - minX + 1;
        final int localH = maxY - minY + 1;
        // Local indices are (x - minX) + (y - minY) * localW; the product is taken in long so that
        // an oversized rectangle is caught on the next line instead of wrapping.
        final long localSize = (long) localW * (long) localH;
        
        // Indices must fit in an int for the bit set and the queues, hence the cap a little below
        // Integer.MAX_VALUE.
        if (localSize <= 0L || localSize > Integer.MAX_VALUE - 64L) return new InfluenceResult(result, false, influence);

            // One bit per cell of the rectangle, set when a cell is first queued rather than when
            // it is popped, so each cell enters at most one bucket.
            final long[] visited = BitSets.newBits(localSize);
            // Costs run from 1 to 8, so a push to slot + weight modulo 9 always lands ahead of the
            // current slot and never in it, which gives a ring of cost levels.
            final BitSets.IntRingQueue[] buckets = new BitSets.IntRingQueue[9];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new BitSets.IntRingQueue();
        }
        int seeded = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Only cells that isReachable accepts are ever seeded or expanded: owned by
                // selectedArmyId and coloured either selectedArmyId or myColor.
                if (!isReachable(colorGrid, ownerGrid, x, y, myColor, selectedArmyId)) continue;
                boolean border = false;
                // This neighbour test uses whole-map bounds, so a seed may border a myColor cell
                // that lies outside the rectangle.
                for (int d = 0; d < 4; d++) {
                    int nx = x + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                    int ny = y + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && colorGrid.get(nx, ny) == myColor && ownerGrid.get(nx, ny) == myColor) {
                        border = true;
                        break;
                    }
                }
                if (!border) continue;
                int idx = (x - minX) + (y - minY) * localW;
                BitSets.setBit(idx, visited);
                // All seeds start at cost 0 in slot 0.
                buckets[0].push(idx);
                seeded++;
            }
        }

        // No border cell: seed from own cells, then cells next to the map edge or unowned cells, then any single cell.
        boolean fallbackUsed = false;
        if (seeded == 0) {
            fallbackUsed = true;
            // Modes are tried in order, and the scan stops after the first mode that yields any
            // seed; mode 2 takes only the first reachable cell in row-major order.
            for (int mode = 0; mode < 3 && seeded == 0; mode++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int x = minX; x <= maxX; x++) {
                        if (!isReachable(colorGrid, ownerGrid, x, y, myColor, selectedArmyId)) continue;
                        boolean ok;
                        if (mode == 0) {
                            ok = colorGrid.get(x, y) == myColor;
                        } else if (mode == 1) {
                            ok = false;
                            for (int d = 0; d < 4; d++) {
                                int nx = x + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                                int ny = y + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                                // Mode 1 accepts a cell next to the map edge or next to a cell
                                // coloured -1.
                                if (nx < 0 || ny < 0 || nx >= w || ny >= h || colorGrid.get(nx, ny) == -1) {
                                    ok = true;
                                    break;
                                }
                            }
                        } else {
                            ok = true;
                        }
                        if (!ok) continue;
                        int idx = (x - minX) + (y - minY) * localW;
                        BitSets.setBit(idx, visited);
                        buckets[0].push(idx);
                        seeded++;
                        // This break and the one below leave the scan after a single mode-2 seed.
                        if (mode == 2) break;
                    }
                    if (seeded > 0 && mode == 2) break;
                }
            }
        }
        // Nothing in the rectangle is reachable, so the result is empty and the fallback flag is
        // set.
        if (seeded == 0) return new InfluenceResult(result, fallbackUsed, influence);

                        GameState gs = GameState.instance;
        CityManager cityManager;
        int mainCityIndex;
        int mainX = Integer.MIN_VALUE;
        int mainY = Integer.MIN_VALUE;
        long mainRadiusSq = 0L;
        // The main city is used only when the game state and city manager exist and the index
        // falls inside the city list; otherwise mainRadiusSq stays 0 and no cell is held back.
        if (gs != null && (cityManager = gs.cityManager) != null && (mainCityIndex = cityManager.findMainCity(selectedArmyId, level)) >= 0 
                && mainCityIndex < cityManager.cities.size()) {
                        final MapNode mainNode = cityManager.cities.get(mainCityIndex);
            mainX = Math.round(mainNode.x);
            mainY = Math.round(mainNode.y);
            // The radius is squared once, so the loop compares squared distances without taking a
            // root.
            long radius = WarBalance.scaleSpeed(18);
            mainRadiusSq = radius * radius;
        }

        // Cells near the main city are held back until everything else is used up.
        BitSets.IntRingQueue mainQueue = null;
        if (mainRadiusSq > 0L) {
            mainQueue = new BitSets.IntRingQueue();
        }

        // assignedWeight counts accepted cells, one each whatever their cost; slot is the current
        // cost level, and idleSlots counts empty buckets met in a row.
        int assignedWeight = 0;
        int slot = 0;
        int idleSlots = 0;
        boolean mainPriorityDone = false;
        // Divisor for influence weights, kept at least 1 so the division below is never by zero.
        final int queueShift = Math.max(1, WarBalance.scaleBySpeed(20));
        
        // Ends when targetLimit cells are accepted or, through the break below, when every bucket
        // and the held-back queue are empty.
        while (assignedWeight < targetLimit) {
                        final BitSets.IntRingQueue queue = buckets[slot % buckets.length];
            if (!queue.isEmpty()) {
                                final int idx = queue.pop();
                                final int x = minX + idx % localW;
                    final int y = minY + idx / localW;

                // The hold-back test runs at pop time, so a held cell stays marked visited and is
                // not queued again from another neighbour; it is not expanded until it is
                // released.
                if (mainQueue != null && !mainPriorityDone) {
                    long dx = x - mainX;
                    long dy = y - mainY;
                    if (dx * dx + dy * dy <= mainRadiusSq) {
                        mainQueue.push(idx);
                        idleSlots = 0;
                        continue;
                    }
                }

                // Packs x into the high 32 bits and y into the low 32; & binds tighter than |, so
                // y is masked before the OR.
                result.addPixel((long) x << 32 | y & 0xffffffffL);
                assignedWeight++;

                for (int d = 0; d < 4; d++) {
                    int nx = x + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                    int ny = y + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                    // Expansion stays inside the bounds rectangle even where the map extends
                    // further.
                    if (nx < minX || ny < minY || nx > maxX || ny > maxY) continue;

                    int nidx = (nx - minX) + (ny - minY) * localW;
                    if (BitSets.getBit(nidx, visited)) continue;
                    if (!isReachable(colorGrid, ownerGrid, nx, ny, myColor, selectedArmyId)) continue;
                    // The cell is marked before its cost is known, so the first neighbour to reach
                    // it fixes its bucket, and a later, cheaper route is not considered.
                    BitSets.setBit(nidx, visited);
                    int weight;
                    // Cells already coloured myColor cost 1; others cost 8 minus their influence
                    // weight divided by queueShift, floored at 1. Example: weight 60 with
                    // queueShift 20 gives 8 - 3 = 5, and a cell outside the grid has score 0 and
                    // costs 8.
                    if (colorGrid.get(nx, ny) == myColor) {
                        weight = 1;
                    } else {
                        final int influenceIndex = influence.indexOf(nx, ny);
                        final int score = influenceIndex < 0 ? 0 : influence.weights[influenceIndex];
                        weight = Math.max(1, 8 - score / queueShift);
                    }
                    // Cells inside one of the mask's spans of this row cost half.
                    if (pathSpanMask != null && weight > 1) {
                        // spans holds triples whose second and third entries are a start and an
                        // exclusive end; rowIndex[r] and rowIndex[r + 1] bound the triples of row
                        // minStart + r, and each row's spans must be sorted by start for this
                        // binary search.
                        int[] sm = pathSpanMask.spans;
                        // The range test keeps r inside rowIndex; a weight of 1 skips the search
                        // because halving cannot lower it.
                        if (sm.length != 0 && ny >= pathSpanMask.minStart && ny <= pathSpanMask.maxStart 
                                && nx >= pathSpanMask.minValue && nx <= pathSpanMask.maxEnd) {
                            int r = ny - pathSpanMask.minStart;
                            int si = pathSpanMask.rowIndex[r] / 3;
                            int ei = pathSpanMask.rowIndex[r + 1] / 3 - 1;
                            while (si <= ei) {
                                int m = si + ei >>> 1;
                                int off = m * 3;
                                if (nx < sm[off + 1]) {
                                    ei = m - 1;
                                } else {
                                    final int end;
                                    if (nx < (end = sm[off + 2])) {
                                        // Example: cost 5 becomes 2, and cost 3 becomes 1.
                                        weight = Math.max(1, weight / 2);
                                        break;
                                    }
                                    si = m + 1;
                                }
                            }
                        }
                    }

                    // The cost is counted from the slot of the cell that pushed it, so cells come
                    // out in cheapest-first order around the ring.
                    buckets[(slot + weight) % buckets.length].push(nidx);
                }
                idleSlots = 0;
                continue;
            }

            idleSlots++;
            // Fewer than 9 empty slots in a row can still leave work further round the ring, so
            // the scan moves on to the next cost.
            if (idleSlots < buckets.length) {
                slot++;
                continue;
            }
            // A full turn of the ring found nothing, so stop unless held-back cells remain to
            // release.
            if (mainQueue == null || mainPriorityDone || mainQueue.isEmpty()) break;
            while (!mainQueue.isEmpty()) {
                // Released cells go into the current, empty bucket; slot is not advanced, so the
                // next pass pops them at once and expands them like any other cell.
                queue.push(mainQueue.pop());
            }
            idleSlots = 0;
            // Set once, so no cell is held back after the release.
            mainPriorityDone = true;
        }

        return new InfluenceResult(result, fallbackUsed, influence);
    }
    
    /**
     * Result of findPaths: cells holds the accepted pixels, complete carries the fallbackUsed
     * flag, which is true only when border seeding found nothing, and grid is null only when
     * findPaths stopped before building it.
     */
    public static final class InfluenceResult {
        public final PixelSet cells;
        public final boolean complete;
        public final InfluenceGrid grid;

        public InfluenceResult(PixelSet pixelSet, boolean fallbackUsed, InfluenceGrid grid) {
            this.cells = pixelSet;
            this.complete = fallbackUsed;
            this.grid = grid;
        }
    }
    
    /**
     * Returns {minX, minY, maxX, maxY}, inclusive and clamped to the map, covering factionId's
     * cells in ownerSets, the front cells of the side whose from.id equals attackerId (toCells
     * otherwise) and war.extraCells; returns null when nothing was found or nothing lies on the
     * map.
     */
    public static int[] computeBounds(WarManager level, WarManager.War war, int attackerId, int factionId) {
        if (level == null) return null;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        // A maxX of -1 is the "nothing found" mark tested after collection; the MAX_VALUE minima
        // give way to any real cell.
        int maxX = -1;
        int maxY = -1;
        // The cast is unchecked; a null set is ignored by expandBoundsBySet.
        Set<Long> cells = level.ownerSets != null ? level.ownerSets.get(factionId) : null;
        int[] b = new int[]{minX, minY, maxX, maxY};
        expandBoundsBySet(b, cells);
        if (war != null) {
            LongSet frontCells = war.from.id == attackerId ? war.fromCells : war.toCells;
            if (frontCells != null && frontCells.size != 0) {
                LongSet.LongSetIterator iterator = new LongSet.LongSetIterator(frontCells);
                while (iterator.hasNext) {
                    long key = iterator.next();
                    // Unpacks x from the high 32 bits and y from the low 32.
                    int x = (int) (key >> 32);
                    int y = (int) (key & 0xFFFFFFFFL);
                    expandBounds(b, x, y, x, y);
                }
            }
            expandBoundsBySet(b, war.extraCells);
        }
        if (b[2] < 0) {
            return null;
        }
        b[0] = Math.max(0, b[0]);
        b[1] = Math.max(0, b[1]);
        b[2] = Math.min(level.width - 1, b[2]);
        b[3] = Math.min(level.height - 1, b[3]);
        // Every cell lay off the map, so clamping crossed the edges.
        if (b[2] < b[0] || b[3] < b[1]) {
            return null;
        }
        return b;        
    }
    
    // Grid of 4x4 pixel cells.
    public static final class InfluenceGrid {
        /**
         * The origin and the size are in cell units, where a cell is a pixel coordinate divided by
         * 4 with floorDiv.
         */
        public final int originX;
        public final int originY;
        public final int width;
        public final int height;
        /**
         * Per-cell totals from addInfluence: totalScore sums scores, and findPaths turns weights
         * into path cost.
         */
        public final int[] scores;
        public final int[] weights;
        /**
         * Scratch buffer reused across totalScore calls and reallocated only when too small, with
         * at least 1024 entries.
         */
        public int[] keys;

        public InfluenceGrid(int originX, int originY, int width, int height) {
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
            int size = width * height;
            this.scores = new int[size];
            this.weights = new int[size];
        }

        public final int indexOf(int x, int y) {
            // floorDiv keeps negative pixels in the cell to their left: x = -1 maps to cell -1,
            // not 0.
            int cx = Math.floorDiv(x, 4) - originX;
            int cy = Math.floorDiv(y, 4) - originY;
            if (cx < 0 || cy < 0 || cx >= width || cy >= height) return -1;
            return cx + cy * width;
        }
        
        /**
         * Returns the cell count plus the summed scores over 1000, each cell adding 1000 + score
         * before a single integer division. Example: three cells scoring 0, 500 and 1700 give 5200
         * / 1000 = 5.
         */
        public final long totalScore(Set<Long> cells) {
            if (cells == null || cells.isEmpty()) return 0L;
            long sum = 0L;
            if (cells instanceof PixelSet) {
                final PixelSet pixelSet = (PixelSet) cells;
                int size = pixelSet.size();
                if (this.keys == null || this.keys.length < size) {
                    this.keys = new int[Math.max(size, 1024)];
                }
                // Packed keys hold x in the upper 16 bits and y in the lower 16; a negative n
                // sends the set through the generic loop below instead.
                int n = pixelSet.copyToIntArray(this.keys);
                if (n >= 0) {
                    for (int i = 0; i < n; i++) {
                        int key = this.keys[i];
                        int idx = indexOf(key >>> 16, key & 0xffff);
                        int score = idx < 0 ? 0 : this.scores[idx];
                        sum += (1000 + score);
                    }
                    return sum / 1000L;
                }
            }
            
            for (Long cell : cells) {
                if (cell == null) continue;
                int idx = indexOf((int) (cell >> 32), (int) (cell & 0xFFFFFFFFL));
                int score = idx < 0 ? 0 : this.scores[idx];
                sum += (1000 + score);
            }
            return sum / 1000L;
        }

        public final long sumWeight(Set<Long> cells) {
            return totalScore(cells);
        }
    }

    /**
     * Sizes the grid to the cells that cover bounds and adds influence from each city and deposit
     * site that lies on the map and passes isReachable; returns an all-zero grid when a grid or
     * the game state is missing. Example: bounds x from 5 to 18 span cells 1 to 4, so width is 4.
     */
    public static InfluenceGrid buildInfluence(WarManager level, int attackerId, int defenderId, int[] bounds) {
        InfluenceGrid grid = new InfluenceGrid(
                Math.floorDiv(bounds[0], 4),
                Math.floorDiv(bounds[1], 4),
                Math.floorDiv(bounds[2], 4) - Math.floorDiv(bounds[0], 4) + 1,
                Math.floorDiv(bounds[3], 4) - Math.floorDiv(bounds[1], 4) + 1
        );

        final IntGrid colorGrid = level.colorGrid;
        final IntGrid ownerGrid = level.ownerGrid2;
        GameState gs = GameState.instance;
        if (colorGrid == null || ownerGrid == null || gs == null) return grid;
        
        final int w = level.width;
        final int h = level.height;
        // Reach of the falloff weights, shared by cities and deposits.
        final int localRadius = Math.max(4, WarBalance.scaleSpeed(50));
        CityManager cities = gs.cityManager;
        
        if (cities != null) {
            final int mainCityId = cities.findMainCity(defenderId, level);
            List<MapNode> sources = cities.cities;
            // Only the first cityCount entries are used, capped by the length of the list.
            int totalCities = Math.min(cities.cityCount, sources.size());
            int cityRadius = Math.max(4, WarBalance.scaleSpeed(18));
            long baseWeight = WarBalance.scaleBySpeed(150);

            for (int i = 0; i < totalCities; i++) {
                MapNode node = sources.get(i);
                if (node == null) continue;
                int px = Math.round(node.x);
                int py = Math.round(node.y);
                if (px < 0 || py < 0 || px >= w || py >= h || !isReachable(colorGrid, ownerGrid, px, py, attackerId, defenderId)) continue;
                int cityLevel = Math.max(1, cities.levels[i]);
                // Example with level 1 and baseWeight 150: (1 + 2) * 150 / 3 = 150; a city that is
                // not a main city drops to 50, and damage 0.4 (400) leaves 50 * 800 / 1000 = 40.
                long weight = (cityLevel + 2) * baseWeight / 3L;
                // The defender's main city is doubled, and the division below can also apply to
                // the same city.
                if (i == mainCityId) weight *= 2L;
                if (!cities.isMainCity(i)) weight /= 3L;
                // Damage is clamped to 0 to 1000 thousandths and takes away at most half of the
                // weight.
                int damage = Math.max(0, Math.min(1000, Math.round(cities.damage[i] * 1000.0f)));
                weight = weight * (1000 - (damage / 2)) / 1000L;
                addInfluence(grid, px, py, cityRadius, localRadius, weight);
            }
        }

        DepositField depositField = gs.depositField;
        if (depositField != null) {
            long baseWeight = WarBalance.scaleBySpeed(90);
            int radius = Math.max(4, WarBalance.scaleSpeed(6));
            for (int i = 0; i < depositField.siteCount; i++) {
                int px = depositField.siteX[i];
                int py = depositField.siteY[i];
                if (px < 0 || py < 0 || px >= w || py >= h || !isReachable(colorGrid, ownerGrid, px, py, attackerId, defenderId)) continue;
                float score = Math.max(0.0f, depositField.siteValue[i]);
                long weight = Math.round(baseWeight * score);
                // A site with zero or negative value adds nothing.
                if (weight <= 0L) continue;
                // The radius is the larger of the default and the site's own radius.
                addInfluence(grid, px, py, Math.max(radius, Math.round(depositField.siteRadius[i])), localRadius, weight);
            }
        }

        return grid;
    }
    
    /**
     * Widens bounds in place to include cells; a PixelSet reports its box in one call, and other
     * sets are scanned cell by cell with nulls skipped.
     */
    public static void expandBoundsBySet(int[] bounds, Set<Long> cells) {
        if (cells == null || cells.isEmpty()) {
            return;
        }
        if (cells instanceof PixelSet) {
            int[] tmp = new int[4];
            // A false return means the set reported no box, so bounds stay as they are.
            if (((PixelSet) cells).getBounds(tmp)) {
                expandBounds(bounds, tmp[0], tmp[1], tmp[2], tmp[3]);
            }
            return;
        }
        for (Long packed : cells) {
            if (packed == null) continue;
                        int x = (int) (packed >> 32);
            int y = (int) (packed & 0xFFFFFFFFL);
            expandBounds(bounds, x, y, x, y);
        }
    }
    
    /**
     * Only widens and never shrinks, so calls can come in any order.
     */
    public static void expandBounds(int[] bounds, int minX, int minY, int maxX, int maxY) {
        if (minX < bounds[0]) bounds[0] = minX;
        if (minY < bounds[1]) bounds[1] = minY;
        if (maxX > bounds[2]) bounds[2] = maxX;
        if (maxY > bounds[3]) bounds[3] = maxY;
    }
    
    // Spreads power over the cells within radius (scores) and adds a falloff within localRadius (weights).
    public static void addInfluence(InfluenceGrid grid, int px, int py, int radius, int localRadius, long power) {
        final int cx = Math.floorDiv(px, 4);
        final int cy = Math.floorDiv(py, 4);
        // One cell of slack makes sure every cell whose centre lies within radius is visited.
        final int cellRadius = radius / 4 + 1;
        long radiusSq = (long) radius * radius;
        int outWeight = 0;
        
        for (int y = -cellRadius; y <= cellRadius; y++) {
            for (int x = -cellRadius; x <= cellRadius; x++) {
                // The source's own cell always counts, so outWeight is at least 1 and the division
                // below is never by zero.
                if (!withinRadius(radiusSq, cx + x, cy + y, px, py) && (x != 0 || y != 0)) continue;
                outWeight++;
            }
        }

        // Shares power out as thousandths per pixel: each counted cell has 16 pixels, so summing
        // scores over every covered pixel and dividing by 1000, as totalScore does, gives back
        // about power. Example: power 150 over 5 cells gives 150000 / 80 = 1875.
        int local = (int) Math.min(536870911L, 1000L * power / (outWeight * 16L));
        
        for (int y = -cellRadius; y <= cellRadius; y++) {
            for (int x = -cellRadius; x <= cellRadius; x++) {
                if (!withinRadius(radiusSq, cx + x, cy + y, px, py) && (x != 0 || y != 0)) continue;
                final int lx = cx + x - grid.originX;
                final int ly = cy + y - grid.originY;
                // Cells outside the grid are skipped, so influence falling beyond the bounds is
                // lost rather than moved.
                if (lx < 0 || ly < 0 || lx >= grid.width || ly >= grid.height) continue;
                grid.scores[lx + ly * grid.width] += local;
            }
        }

        int localCellRadius = localRadius / 4 + 1;
        for (int y = -localCellRadius; y <= localCellRadius; y++) {
            for (int x = -localCellRadius; x <= localCellRadius; x++) {
                final int cellX = cx + x;
                final int cellY = cy + y;
                final int lx = cellX - grid.originX;
                final int ly = cellY - grid.originY;
                if (lx < 0 || ly < 0 || lx >= grid.width || ly >= grid.height) continue;
                // Chebyshev distance from the cell's centre pixel to the source.
                final int dist = Math.max(Math.abs(cellX * 4 + 2 - px), Math.abs(cellY * 4 + 2 - py));
                if (dist >= localRadius) continue;
                // Linear falloff: with localRadius 50, dist 10 and power 150, this adds 40 * 150 /
                // 50 = 120.
                long add = (long) (localRadius - dist) * power / localRadius;
                final int index = lx + ly * grid.width;
                // The running total is capped at 536870911.
                grid.weights[index] = (int) Math.min(536870911L, (long) grid.weights[index] + add);
            }
        }
    }
    
    /**
     * Measures from the cell's centre pixel (cellX * 4 + 2) using long arithmetic.
     */
    public static boolean withinRadius(long radiusSq, int cellX, int cellY, int px, int py) {
        long cx = cellX * 4L + 2L;
        long cy = cellY * 4L + 2L;
        long dx = cx - px;
        long dy = cy - py;
        return dx * dx + dy * dy <= radiusSq;
    }

    /**
     * No bounds check happens here; every caller in this class keeps x and y on the map or inside
     * clamped bounds first.
     */
    public static boolean isReachable(IntGrid colorGrid, IntGrid ownerGrid, int x, int y, int attackerId, int defenderId) {
        if (ownerGrid.get(x, y) != defenderId) {
            return false;
        }
        int color = colorGrid.get(x, y);
        return color == defenderId || color == attackerId;
    }
    
    // Removes the components of pixelSet that are cut off from targetId and returns how many cells were removed.
    public static int countEnclosedCells(WarManager level, PixelSet pixelSet, int targetId, boolean treatBoundaryAsInside) {
        // pixelSet is dereferenced, so it must not be null, while level may be null.
        if (level == null || pixelSet.isEmpty()) return 0;
        final IntGrid colorGrid = level.colorGrid;
        if (colorGrid == null) return 0;

        final int[] bounds = new int[4];
        if (!pixelSet.getBounds(bounds)) return 0;
        
        final int w = level.width;
        final int h = level.height;
        final int losLeft = bounds[0];
        final int losTop = bounds[1];
        final int losRight = bounds[2];
        final int losBottom = bounds[3];
        final int losWidth = losRight - losLeft + 1;
        final int losHeight = losBottom - losTop + 1;
        
        final long losSize = (long) losWidth * (long) losHeight;
        if (losSize <= 0L || losSize > Integer.MAX_VALUE - 64L) return 0;

            final long[] losMask = BitSets.newBits(losSize);
        // One bit per pixel of the set's bounding box marks membership; the flood follows only
        // marked bits, so each component is a 4-connected piece of the set.
        pixelSet.fillRectBits(losMask, losLeft, losTop, losWidth, losHeight);

            final long[] losVisited = BitSets.newBits(losSize);
        final BitSets.IntRingQueue queue = new BitSets.IntRingQueue();
        final IntArray component = new IntArray();
        int count = 0;
        
        for (int wordIndex = 0; wordIndex < losMask.length; wordIndex++) {
            // The word is read once, so bits already visited by a flood started earlier in it are
            // caught by the getBit test below.
            long word = losMask[wordIndex] & ~losVisited[wordIndex];
            while (word != 0L) {
                int bit = Long.numberOfTrailingZeros(word);
                word &= (word - 1L);
                final int startIndex = (wordIndex << 6) + bit;
                // Bits past losSize in the last word are skipped as well.
                if (startIndex >= losSize || BitSets.getBit(startIndex, losVisited)) continue;

                component.size = 0;
                BitSets.setBit(startIndex, losVisited);
                queue.push(startIndex);
                boolean leaked = false;

                while (!queue.isEmpty()) {
                    final int idx = queue.pop();
                    component.add(idx);
                    final int localX = idx % losWidth;
                    final int localY = idx / losWidth;
                    final int worldX = losLeft + localX;
                    final int worldY = losTop + localY;

                    // Once a component has leaked, the checks stop, but the flood continues so
                    // that the whole component is marked visited and kept.
                    if (!leaked) {
                        if (colorGrid.get(worldX, worldY) == targetId) {
                            leaked = true;
                        } else {
                            for (int d = 0; d < 4; d++) {
                                int nx = worldX + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                                int ny = worldY + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                                if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                                    // When treatBoundaryAsInside is true, touching the map edge or
                                    // a cell coloured -1 also counts as a leak, so such components
                                    // are kept.
                                    if (treatBoundaryAsInside) {
                                        leaked = true;
                                        break;
                                    }
                                    continue;
                                }
                                int n = colorGrid.get(nx, ny);
                                if (n == targetId) {
                                    leaked = true;
                                    break;
                                }
                                if (treatBoundaryAsInside && n == -1) {
                                    leaked = true;
                                    break;
                                }
                            }
                        }
                    }

                    for (int d = 0; d < 4; d++) {
                        int nx = worldX + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                        int ny = worldY + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                        if (nx < losLeft || ny < losTop || nx >= losLeft + losWidth || ny >= losTop + losHeight) continue;
                        int nidx = (nx - losLeft) + (ny - losTop) * losWidth;
                        if (!BitSets.getBit(nidx, losMask) || BitSets.getBit(nidx, losVisited)) continue;
                        BitSets.setBit(nidx, losVisited);
                        queue.push(nidx);
                    }
                }

                // Only components that never touched targetId are removed.
                if (leaked) continue;
                for (int i = 0; i < component.size; i++) {
                    final int cellIndex = component.get(i);
                    final int wx = losLeft + cellIndex % losWidth;
                    final int wy = losTop + cellIndex / losWidth;
                    // Counts only the removals the set reports as having happened.
                    if (pixelSet.removePixel((long) wx << 32 | wy & 0xffffffffL)) count++;
                }
            }
        }

        return count;
    }
    
    /**
     * Counts cities among the first cityCount entries whose rounded position is in source; returns
     * 0 when source is empty or no city manager exists.
     */
    public static int countActiveUnits(Set<Long> source) {
        if (source == null || source.isEmpty()) return 0;
        final GameState gs = GameState.instance;
        CityManager cities = gs != null ? gs.cityManager : null;
        if (cities == null) return 0;
        List<MapNode> list = cities.cities;
        int n = Math.min(cities.cityCount, list.size());
        int found = 0;
        final boolean pixelSet = source instanceof PixelSet;
        for (int i = 0; i < n; i++) {
            MapNode city = list.get(i);
            if (city == null) continue;
            final long key = (long) Math.round(city.x) << 32 | Math.round(city.y) & 0xffffffffL;
            // A PixelSet is queried by its raw key, which avoids boxing a Long for each city.
            final boolean has = pixelSet ? ((PixelSet) source).containsPixel(key) : source.contains(Long.valueOf(key));
            if (has) found++;
        }
        return found;
    }
}
