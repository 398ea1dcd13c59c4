/*
 * Builds and steps through a plan for the nation facing a given player in a war. create takes the
 * root war entry plus entries for that opponent's other active wars, moves puppet weight onto
 * master entries, sorts by rank and places a cursor. advance walks the cursor over non-priority
 * entries through stages 0 to 2, and allowance releases each entry's weight a third per stage.
 * expandEntry and FrontierExpander grow sets of packed pixels by four-neighbour flood fill,
 * filtered through canExpandTo and entryCovering, which scan the entries list. The score helpers
 * read capacity, unitValue and claimedCount, so their results depend on covered sets that
 * expansion fills.
 */
package app.editor;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import app.core.LongSet;
import app.util.MathUtil;

public final class ConquestPlan {

    /**
     * Selects the bonus fraction in bonusFor and the discount in turnsUntilFull: 1 gives one half,
     * 2 one quarter, any other value none.
     */
    public int      level = 0;
    /**
     * The root is added first, then the list is sorted by rank descending; every lookup below
     * scans it in that order, so the first match wins.
     */
    public final    ArrayList<PlanEntry> entries = new ArrayList<>();
    /**
     * True when more than one entry is not priority; while false the cursor is unused and
     * currentEntry always returns null.
     */
    public boolean  multiTarget = false;
    public boolean  finished = false;
    /**
     * Index into entries of the entry being worked on; create and advance keep it on a
     * non-priority entry when one exists.
     */
    public int      cursor = 0;
    /**
     * Pass count of the cursor, from 0 to 2; expandEntry hands it to allowance as the depth.
     */
    public int      stage = 0;
    /**
     * Wars in which the opponent faces an ally of playerId that create dropped for near-zero
     * elasticity.
     */
    public final    ArrayList<WarManager.War> skippedEntries = new ArrayList<>();

    /**
     * City ids of every entry plus the opponent's id, filled once in create.
     */
    public final HashSet<Integer> claimedIds = new HashSet<>();

    /**
     * War pressure of the root entry's city, set in create.
     */
    public int minCost = 1;
    /**
     * ratioScore of capacity against minCost; divided by capacity it gives unitValue.
     */
    public int maxUnits = 100;
    /**
     * War pressure of the opponent, the nation stored in player.
     */
    public int capacity;
    public final ArrayList<NationInfo> scoreHistory = new ArrayList();

    /**
     * One war seen from one side: city is the party the entry stands for, pair the war, and
     * covered the pixels that flood fill has assigned to it.
     */
    public static final class PlanEntry {
        public NationInfo  city;
        public WarManager.War pair;
        /**
         * True when city is pair.from; it selects fromTiles over toTiles as the city's own tiles.
         */
        public boolean     side;
        /**
         * Support score; entries are sorted by it, highest first.
         */
        public int         rank;
        /**
         * Transfer value; for a priority entry it is moved to the puppet master's entry and then
         * set to zero.
         */
        public int         weight;
        public final       PixelSet covered;
        public boolean     isPlayer;
        /**
         * Added on top of both allowance and the cap in expandEntry.
         */
        public int         extraUnits;
        /**
         * Set for cities whose puppet tier is below 2; the cursor and expandEntry both skip such
         * entries.
         */
        public boolean     isPriority;
        /** Tiles given to this entry by conference gifts that it did not already cover. */
        public int         giftedTiles;

        public PlanEntry() {
            this.covered = new PixelSet();
        }
    }


    /** The plan's entries, in order. */
    public List<PlanEntry> getEntries() {
        return entries;
    }

    /**
     * city is the party on the given side, so the same flag later decides which tile set is read
     * for this entry.
     */
    public static PlanEntry newEntry(WarManager game, WarManager.War war, boolean side) {
        PlanEntry entry = new PlanEntry();
        entry.city = side ? war.from : war.to;
        entry.pair = war;
        entry.side = side;
        entry.rank = game.computeSupportScore(war, side);
        entry.weight = game.computeTransfer(war, side);
        return entry;
    }

    /**
     * Entry for the war passed to create, standing for playerId's side; claimedCount and
     * expandEntry both leave it out.
     */
    public PlanEntry root;

    /**
     * The opponent of playerId in the root war, even though the root entry stands for playerId.
     */
    public NationInfo player;
    /** The nation the plan is built against (player): the conference takes its land and gold. */
    public NationInfo anchor;

    public WarManager.War war;

    public final ArrayList pendingEntries = new ArrayList();
    public final ArrayList queuedEntries = new ArrayList();
    /**
     * Read only by bonusOffset: hasBonus adds bonusStep and hasBonusFlag adds a fixed 20.
     */
    public boolean hasBonus;
    public boolean hasBonusFlag;
    /**
     * Credited in create with puppet weight moved onto the root at unitValue per unit; baseScore
     * adds it to root.rank.
     */
    public float bonusScore;
    public float bonusStep;
    /**
     * Any value other than -1 makes bonusOffset add half a unit value per depth step.
     */
    public int lastIndex = -1;
    public String defaultTerm = "pconference_term_alliance_none";


    /**
     * Returns null when game or war is null, when playerId is neither party, or when that side has
     * no pending supply.
     */
    public static ConquestPlan create(WarManager game, WarManager.War war, int playerId) {
        if (game != null && war != null) {
            int id = playerId;

            boolean side;
            // side is true when playerId is war.from; the plan's player is then the other party.
            if (war.from.id == playerId) {
                side = true;
            } else {
                if (war.to.id != playerId) {
                    return null;
                }

                side = false;
            }

            if (!WarManager.hasPendingSupply(war, side)) {
                return null;
            } else {
                ConquestPlan plan = new ConquestPlan();
                plan.war = war;
                plan.player = side ? war.to : war.from;
                plan.anchor = plan.player;
                // capacity, minCost and maxUnits must all be set before the puppet loop below,
                // because unitValue there reads them.
                plan.capacity = game.warPressure(plan.player);
                plan.root = newEntry(game, war, side);
                plan.root.isPlayer = playerId == game.selectedId;
                plan.entries.add(plan.root);
                plan.minCost = game.warPressure(plan.root.city);
                plan.maxUnits = WarBalance.ratioScore(plan.capacity, plan.minCost);
                // From here on other wars are matched against the opponent, not against playerId.
                int playerId0 = plan.player.id;

                // Scans the opponent's other wars that are not ended, halted or resolved; the
                // other party becomes an entry unless a filter below drops it.
                for (int i = 0; i < game.wars.size(); ++i) {
                    WarManager.War war1 = game.wars.get(i);
                    if (war1 != war && !war1.ended && !war1.paused && !war1.ended) {
                        NationInfo other0 = war1.from;
                        boolean side0;
                        // side0 is true when the other party is war1.from, matching the city
                        // newEntry picks.
                        if (other0.id == playerId0) {
                            other0 = war1.to;
                            side0 = false;
                        } else {
                            if (war1.to.id != playerId0) {
                                continue;
                            }

                            side0 = true;
                        }

                        int otherId0 = other0.id;

                        // A second war between playerId and the opponent is not added again.
                        if (otherId0 == id) {
                            continue;
                        }

                        boolean allied = game.areAllied(otherId0, playerId);
                        // Non-allies of playerId that border it or pass isAlliedKey are left out;
                        // allies always survive this step.
                        if (!allied && (game.hasBorder(otherId0, playerId) || game.isAlliedKey(otherId0))) {
                            continue;
                        }
                        // The elasticity test runs unless the war is pinned with attackerSide
                        // equal to side0 and supply still pending.
                        if (!war1.pinned || war1.attackerSide != side0 || !WarManager.hasPendingSupply(war1, side0)) {
                            LongSet tiles = side0 ? war1.fromTiles : war1.toTiles;
                            long siege = side0 ? war1.fromBase : war1.toBase;
                            long used = side0 ? war1.fromUsed : war1.toUsed;
                            long remaining = Math.max(0L, tiles.size - used);
                            float power = game.computeDefensePower(war1, !side0);
                            // Untaken tiles plus the base, divided by computeDefensePower and
                            // clamped to 0..1: 40 tiles, 30 used, base 2 and power 100 give 0.12,
                            // which is kept; below 0.01 the war is dropped.
                            float elasticity = MathUtil.clamp((float)(remaining + siege) / power, 0.0F, 1.0F);
                            if (elasticity < 0.01f) {
                                if (allied) {
                                    plan.skippedEntries.add(war1);
                                }
                                continue;
                            }
                        }

                        PlanEntry entry = newEntry(game, war1, side0);
                        CountryState state2 = GameState.getInstance().countries.get(entry.city.name);
                        // Entries whose city has puppet tier below 2 become priority: the next
                        // loop hands their weight to their master and the cursor skips them.
                        if (WarBalance.puppetTier(state2) < 2) {
                            entry.isPriority = true;
                        }

                        plan.entries.add(entry);
                    }
                }

                ConcurrentHashMap<String, CountryState> countries = GameState.getInstance().countries;

                // Each priority entry with weight gives it to the first other entry whose city key
                // equals its puppet master's name; weight 30 moved onto the root with unitValue
                // 0.5 adds 15 to bonusScore.
                for (int i = 0; i < plan.entries.size(); ++i) {
                    PlanEntry item2 = plan.entries.get(i);
                    if (item2.isPriority && item2.weight > 0) {
                        CountryState state1 = countries.get(item2.city.name);
                        String masterKey = state1 != null ? state1.getPuppetMasterName() : null;
                        if (masterKey != null) {
                            for (int j = 0; j < plan.entries.size(); ++j) {
                                PlanEntry item3 = plan.entries.get(j);
                                if (item3 != item2 && masterKey.equals(item3.city.name)) {
                                    item3.weight += item2.weight;
                                    if (item3 == plan.root) {
                                        plan.bonusScore = plan.bonusScore + item2.weight * plan.unitValue();
                                    }
                                    break;
                                }
                            }
                        }

                        // Zeroed even when no master entry was found, so a priority entry never
                        // keeps weight.
                        item2.weight = 0;
                    }
                }

                // Descending rank; the root has no fixed position after this, so code reaches it
                // through the root field.
                Collections.sort(plan.entries, new Comparator() {
                    public int compare(Object a, Object b) {
                        PlanEntry ai = (PlanEntry)a;
                        PlanEntry bi = (PlanEntry)b;
                        return Integer.compare(bi.rank, ai.rank);
                    }
                });

                for (PlanEntry entry : plan.entries) {
                    plan.claimedIds.add(entry.city.id);
                }

                // The terms: the opponent's puppets (freed by the vassals term, priced by their
                // land at unitValue a cell), the nations with land to get back from it (release),
                // and the alliance term for an opponent in an alliance that is nobody's puppet.
                CountryState anchorState = countries.get(plan.anchor.name);
                for (NationInfo nation : game.playersByColor.values()) {
                    CountryState state = countries.get(nation.name);
                    if (state != null && anchorState != null && anchorState.getName().equals(state.getPuppetMasterName())) {
                        plan.scoreHistory.add(nation);
                        plan.bonusStep += nation.pixels * plan.unitValue();
                    }
                    if (nation.id != playerId0 && !plan.hasEntryFor(nation.id) && plan.collectTargets(nation.id, game).length > 0) {
                        plan.pendingEntries.add(nation);
                    }
                }
                if (anchorState != null && anchorState.isAlly() && !anchorState.isPuppet()) {
                    plan.defaultTerm = null;
                }

                // The opponent is claimed too, so claimedIds covers both sides of every entry.
                plan.claimedIds.add(playerId0);
                plan.stage = 0;
                plan.cursor = 0;
                // Counts entries that are not priority; two or more make the plan multi-target.
                int priorityCount = 0;

                for (int i = 0; i < plan.entries.size(); ++i) {
                    if (!plan.entries.get(i).isPriority) {
                        ++priorityCount;
                    }
                }

                plan.multiTarget = priorityCount > 1;
                // A single-target plan starts finished, so currentEntry returns null from the
                // start.
                plan.finished = !plan.multiTarget;

                // Clears any coverage and extra units before work begins.
                for (PlanEntry item4 : plan.entries) {
                    item4.covered.clear();
                    item4.extraUnits = 0;
                }

                // Moves the cursor to the first non-priority entry; if every entry is priority it
                // falls back to 0.
                while (plan.cursor < plan.entries.size() && plan.entries.get(plan.cursor).isPriority) {
                    ++plan.cursor;
                }

                if (plan.cursor >= plan.entries.size()) {
                    plan.cursor = 0;
                }

                return plan;
            }
        } else {
            return null;
        }
    }

    /**
     * Steps the cursor to the next non-priority entry, wrapping to 0 and raising stage at each
     * wrap; a wrap that would reach stage 3 leaves stage at 2 and marks the plan finished. With 3
     * entries and the cursor at 2, the next step wraps to 0 and stage goes from 0 to 1. The loop
     * allows size plus 2 steps, so it ends even if every entry is priority.
     */
    public void advance() {
        if (!this.multiTarget) {
            this.finished = true;
        } else {
            for (int i = this.entries.size() + 1; i-- >= 0; ) {
                ++this.cursor;
                if (this.cursor >= this.entries.size()) {
                    this.cursor = 0;
                    ++this.stage;
                    if (this.stage >= 3) {
                        this.stage = 2;
                        this.finished = true;
                        return;
                    }
                }

                if (!this.entries.get(this.cursor).isPriority) {
                    return;
                }
            }
        }
    }

    /**
     * Grows a set of packed pixels outward from source pixels into chosen, stopping once chosen
     * holds limit pixels. pendingSet marks pixels already decided, seenSet holds pixels covered by
     * non-root entries, and buffer is the growing queue that expandFrontier scans.
     */
    public static final class FrontierExpander {
        public final ConquestPlan plan;
        public final LongSet seenSet;
        public final LongSet pendingSet;
        public final IntGrid blockMap;
        public final IntGrid map;
        public final int sourceId;
        public final int width;
        public final WarManager game;
        public final int height;
        /**
         * The root entry's own tiles in the plan's war; in mode 0 only these may be added.
         */
        public final LongSet sourceSet;
        /**
         * Shared output passed in by the caller; isFull reads only its size, so pixels already in
         * it count toward limit.
         */
        public final Set<Long> chosen;

        public long[] buffer;
        public final int limit;
        public int bufferSize;

        public FrontierExpander(ConquestPlan plan, WarManager game, IntGrid map, IntGrid blockMap, Set<Long> chosen, int limit) {
            this.seenSet = new LongSet();
            this.pendingSet = new LongSet();
            // Starts at 1024 keys and doubles in tryAdd when full.
            this.buffer = new long[1024];
            this.bufferSize = 0;
            this.plan = plan;
            this.game = game;
            this.map = map;
            this.blockMap = blockMap;
            this.chosen = chosen;
            this.limit = limit;
            this.width = map.width;
            this.height = map.height;
            PlanEntry rootEntry = plan.root;
            this.sourceId = rootEntry.city.id;
            this.sourceSet = rootEntry.side ? plan.war.fromTiles : plan.war.toTiles;

            // Pixels owned by other entries are marked seen, so tryAdd refuses them before any
            // candidate check.
            for (int i = 0; i < plan.entries.size(); ++i) {
                PlanEntry entry = plan.entries.get(i);
                if (entry != plan.root) {

                    for (Long id : entry.covered) {
                        this.seenSet.add(id);
                    }
                }
            }
        }

        public boolean isFull() {
            return this.chosen.size() >= this.limit;
        }

        /**
         * Breadth-first scan from index start; bufferSize is reread on each pass, so pixels that
         * tryAdd appends are expanded in the same loop. The minX argument is passed to tryAdd as
         * its mode.
         */
        public void expandFrontier(int start, int minX) {
            for (int i = start; i < this.bufferSize; ++i) {
                if (this.isFull()) {
                    break;
                }

                long currKey = this.buffer[i];
                // x is packed in the high 32 bits, y in the low 32 bits
                int x = (int) (currKey >> 32);
                int y = (int) (currKey & 0xffffffffL);
                // Neighbours are bounds-checked before packing, so no negative or off-grid key is
                // ever tested.
                if (x + 1 < this.width) {
                    this.tryAdd(minX, PointUtil.pack(x + 1, y));
                }

                if (x > 0) {
                    this.tryAdd(minX, PointUtil.pack(x - 1, y));
                }

                if (y + 1 < this.height) {
                    this.tryAdd(minX, PointUtil.pack(x, y + 1));
                }

                if (y > 0) {
                    this.tryAdd(minX, PointUtil.pack(x, y - 1));
                }
            }

        }

        /**
         * Moves in-bounds keys to the front of the given array in place, sorts them, and copies
         * only when some were dropped; the caller's array is reordered either way.
         */
        public long[] filterValid(long[] keys) {
            int j = 0;

            for (int i = 0; i < keys.length; ++i) {
                long key = keys[i];
                int x = (int) (key >> 32);
                int y = (int) (key & 0xffffffffL);
                if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
                    keys[j++] = key;
                }
            }

            Arrays.sort(keys, 0, j);
            return j != keys.length ? Arrays.copyOf(keys, j) : keys;
        }

        /**
         * Each source that tryAdd accepts is flooded at once from its buffer position, so sources
         * are handled one after another and each fill is breadth-first; work stops once isFull.
         */
        public void addAll(int mode, long[] sources) {
            for (int i = 0; i < sources.length && !this.isFull(); ++i) {
                int startIndex = this.bufferSize;
                if (this.tryAdd(mode, sources[i])) {
                    this.expandFrontier(startIndex, mode);
                }
            }

        }

        public long[] toSortedArray(LongSet set) {
            int count = set.size;
            long[] result = new long[count];
            int index = 0;

            // The index guard stops at the recorded size even if the iterator yields more, and a
            // shorter run is trimmed before filtering.
            for (LongSet.LongSetIterator it = set.iterator(); it.hasNext && index < count; result[index++] = it.next()) {
            }

            return this.filterValid(index < count ? Arrays.copyOf(result, index) : result);
        }

        /**
         * Null elements of a general set are skipped and the array is trimmed to what was copied.
         */
        public long[] toArray(Set<Long> set) {
            long[] array;
            if (set instanceof PixelSet) {
                array = ((PixelSet)set).toLongArray();
            } else {
                int count = set.size();
                long[] temp = new long[count];
                int index = 0;

                for (Long encoded : set) {
                    if (encoded != null && index < count) {
                        temp[index++] = encoded;
                    }
                }

                array = index < count ? Arrays.copyOf(temp, index) : temp;
            }

            return this.filterValid(array);
        }

        /**
         * Returns true only when the pixel is newly added to chosen and buffer. Mode 0 limits
         * growth to sourceSet and mode 1 refuses pixels covered by a non-root entry. Refusals from
         * seenSet or the candidate test mark the pixel pending so it is not retested; a full set
         * or a mode 0 pixel outside sourceSet returns false without marking.
         */
        public boolean tryAdd(int mode, long encoded) {
            if (this.isFull()) {
                return false;
            } else if (this.pendingSet.contains(encoded)) {
                return false;
            } else if (mode == 0 && !this.sourceSet.contains(encoded)) {
                return false;
            } else if (this.seenSet.contains(encoded)) {
                this.pendingSet.add(encoded);
                return false;
            } else {
                ConquestPlan plan = this.plan;
                PlanEntry root = plan.root;
                if (plan.isCandidate(this.map, encoded)) {
                    if (mode == 1) {
                        // entryCovering returns the first match in rank order, so a pixel shared
                        // with the root is refused when a higher-ranked entry also covers it.
                        PlanEntry item = plan.entryCovering(encoded);
                        if (item != null && item != plan.root) {
                            return false;
                        }
                    }

                    this.pendingSet.add(encoded);
                    this.chosen.add(encoded);
                    // Doubling keeps appends amortised constant; 1024 slots grow to 2048 on the
                    // next add.
                    if (this.bufferSize == this.buffer.length) {
                        this.buffer = Arrays.copyOf(this.buffer, this.bufferSize * 2);
                    }

                    this.buffer[this.bufferSize++] = encoded;
                    return true;
                } else {
                    this.pendingSet.add(encoded);
                    return false;
                }
            }
        }

        /**
         * True when any in-bounds four-neighbour of the pixel holds the root city's id in
         * blockMap; the pixel itself is not checked.
         */
        public boolean hasNeighbourOfSource(long encoded) {
            int x = (int) (encoded >> 32);
            int y = (int) (encoded & 0xffffffffL);
            int width = this.width;
            int height = this.height;
            int sourceId = this.sourceId;
            IntGrid blockMap = this.blockMap;
            return x + 1 < width && blockMap.get(x + 1, y) == sourceId
                    || x > 0 && blockMap.get(x - 1, y) == sourceId
                    || y + 1 < height && blockMap.get(x, y + 1) == sourceId
                    || y > 0 && blockMap.get(x, y - 1) == sourceId;
        }
    }

    /**
     * Mode 1 pays half and mode 2 a quarter of unitValue for each unit of capacity left after
     * weight, pixels claimed by other entries and extra; other modes pay nothing. With capacity
     * 100, weight 20, 30 claimed and extra 10, 40 units remain, so mode 1 gives 20 times
     * unitValue.
     */
    public float bonusFor(int mode, int weight, int extra) {
        float fraction = 0.0F;
        if (mode == 1) {
            fraction = 0.5F;
        } else if (mode == 2) {
            fraction = 0.25F;
        }

        if (fraction <= 0.0F) {
            return 0.0F;
        } else {
            // Clamped at 0, so overcommitted capacity never yields a negative bonus.
            int used = Math.max(0, this.capacity - weight - this.claimedCount() - extra);
            return fraction * used * this.unitValue();
        }
    }

    /**
     * In a multi-target plan the weight is released in steps of ceil(weight/3), at least 1, per
     * depth: weight 10 gives 4, 8 and then 10 at depths 0, 1 and 2. A single-target plan gets the
     * full weight at once, and extraUnits is added in both cases.
     */
    public int allowance(PlanEntry entry, int depth) {
        int visible = this.multiTarget ? Math.min(entry.weight,
                (depth + 1) * (this.multiTarget ? Math.max(1, (int)Math.ceil(entry.weight / 3.0F)) : entry.weight))
                : entry.weight;
        return visible + entry.extraUnits;
    }

    /**
     * Null whenever the plan is single-target or finished, or the cursor lies outside entries.
     */
    public PlanEntry currentEntry() {
        return !this.multiTarget || this.finished || this.cursor < 0 || this.cursor >= this.entries.size()
                ? null
                : this.entries.get(this.cursor);
    }

    /**
     * Sum of optional extras; depth only counts while lastIndex is set.
     */
    public float bonusOffset(int depth) {
        float total = 0.0F;
        if (this.hasBonus) {
            total += this.bonusStep;
        }

        if (this.hasBonusFlag) {
            total += 20.0F;
        }

        if (this.lastIndex != -1) {
            total += depth * 0.5F * this.unitValue();
        }

        return total;
    }

    /**
     * Returns a sorted array of packed pixels: the cells collectCells reports for the opponent and
     * id, plus each entry's own tiles and its war's extraTiles whose valueAt equals id. Returns an
     * empty array when game is null, id is -1 or either grid is missing.
     */
    public long[] collectTargets(int id, WarManager game) {
        if (game != null && id != -1) {
            GridGraph ownerGrid = game.fallbackOwnerMap;
            IntGrid colorGrid = game.colorGrid;
            if (ownerGrid != null && colorGrid != null) {
                PixelSet set = new PixelSet();
                ownerGrid.collectCells(colorGrid, this.player.id, id, set);

                for(int i = 0; i < this.entries.size(); ++i) {
                    PlanEntry item = this.entries.get(i);
                    LongSet tiles = item.side ? item.pair.fromTiles : item.pair.toTiles;

                    LongSet.LongSetIterator it = tiles.iterator();
                    while(it.hasNext) {
                        long encoded = it.next();
                        // A tile counts only where colorGrid still shows the entry's city, since
                        // valueAt gives -1 otherwise.
                        if (valueAt(ownerGrid, colorGrid, encoded, item.city.id) == id) {
                            set.addPixel(encoded);
                        }
                    }

                    if (!item.pair.extraTiles.isEmpty()) {
                        for(long encoded : item.pair.extraTiles) {
                            if (valueAt(ownerGrid, colorGrid, encoded, item.city.id) == id) {
                                set.addPixel(encoded);
                            }
                        }
                    }
                }

                long[] array = set.toLongArray();
                Arrays.sort(array);
                return array;
            } else {
                return new long[0];
            }
        } else {
            return new long[0];
        }
    }

    /**
     * Returns the graph's value at the pixel, or -1 when the pixel is off the grid or colorGrid
     * does not hold fallbackOwnerId there.
     */
    public static int valueAt(GridGraph graph, IntGrid colorGrid, long encoded, int fallbackOwnerId) {
        int x = (int) (encoded >> 32);
        int y = (int) (encoded & 0xffffffffL);
        if (y >= 0 && y < colorGrid.height && x >= 0 && x < colorGrid.width) {
            return colorGrid.get(x, y) != fallbackOwnerId ? -1 : graph.valueAt(x, y);
        } else {
            return -1;
        }
    }

    /**
     * Bounds check first, so canExpandTo only receives in-grid coordinates.
     */
    public boolean isCandidate(IntGrid map, long encoded) {
        int x = (int) (encoded >> 32);
        int y = (int) (encoded & 0xffffffffL);
        return x >= 0 && y >= 0 && y < map.height && x < map.width ? this.canExpandTo(x, y, map) : false;
    }

    /**
     * Scans every other entry's covered set, so each test costs time in proportion to the number
     * of entries.
     */
    public boolean isClaimedByOther(long encoded, PlanEntry entry) {
        for(int i = 0; i < this.entries.size(); ++i) {
            PlanEntry item = this.entries.get(i);
            if (item != entry && item.covered.containsPixel(encoded)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasEntryFor(int id) {
        return this.entryById(id) != null;
    }

    public boolean isCurrentMain() {
        PlanEntry item = this.currentEntry();
        return item != null && item.isPlayer;
    }

    /**
     * Refuses any pixel held, in some entry's war, by the party opposite that entry's city.
     * Otherwise pixels coloured with the opponent's id are open, unowned pixels (-1) are closed,
     * and any other owner is open only if some entry's city tiles or extraTiles include the pixel.
     */
    public boolean canExpandTo(int x, int y, IntGrid colorGrid) {
        int ownerNow = colorGrid.get(x, y);
        long encoded = PointUtil.pack(x, y);
        PlanEntry source = null;

        PlanEntry target;
        for(int i = 0; i < this.entries.size(); ++i) {
            target = this.entries.get(i);
            // side true means the city is pair.from, so this reads the other party's tiles.
            LongSet tiles = target.side ? target.pair.toTiles : target.pair.fromTiles;
            if (tiles.contains(encoded)) {
                source = target;
                break;
            }
        }

        if (source != null) {
            return false;
        } else if (ownerNow == this.player.id) {
            return true;
        } else if (ownerNow == -1) {
            return false;
        } else {
            target = this.entryCovering(encoded);
            return target != null;
        }
    }

    /**
     * The first hit in list order wins, which after create means highest rank; returns null when
     * no entry covers the pixel.
     */
    public PlanEntry entryCovering(long encoded) {
        for(int i = 0; i < this.entries.size(); ++i) {
            PlanEntry item = this.entries.get(i);
            LongSet tiles = item.side ? item.pair.fromTiles : item.pair.toTiles;
            if (tiles.contains(encoded)) {
                return item;
            }

            if (!item.pair.extraTiles.isEmpty() && item.pair.extraTiles.contains(encoded)) {
                return item;
            }
        }

        return null;
    }

    /**
     * First entry whose city has this id, or null.
     */
    public PlanEntry entryById(int id) {
        for(int i = 0; i < this.entries.size(); ++i) {
            PlanEntry item = this.entries.get(i);
            if (item.city.id == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Score value of one unit; capacity below 1 counts as 1, so maxUnits 50 with capacity 200
     * gives 0.25 and with capacity 0 gives 50.
     */
    public float unitValue() {
        return (float)this.maxUnits / Math.max(1, this.capacity);
    }

    /**
     * Adds the offset, the level bonus, and one unit value for each unit of weight plus extra;
     * depth goes both to bonusOffset and to bonusFor as its extra deduction.
     */
    public float totalScore(int weight, int extra, int depth) {
        return bonusOffset(depth) + (bonusFor(level, weight, depth) + unitValue() * (extra + weight));
    }

    /**
     * Root support plus any puppet weight credited in create.
     */
    public float baseScore() {
        return root.rank + bonusScore;
    }

    /**
     * A copy without the root; entries is untouched, and writing to the returned list throws.
     */
    public List<PlanEntry> otherEntries() {
        ArrayList<PlanEntry> list = new ArrayList<>(entries);
        list.remove(root);

        return Collections.unmodifiableList(list);
    }

    /**
     * Pixels assigned to entries other than the root; the root's covered set is never counted.
     */
    public int claimedCount() {
        int count = 0;

        for (int i = 0; i < this.entries.size(); ++i) {
            PlanEntry item = this.entries.get(i);
            if (item != this.root) {
                count = item.covered.size() + count;
            }
        }

        return count;
    }

    /**
     * Turns the gap between baseScore and bonusOffset into units by dividing by unitValue; returns
     * 0 when the gap is not positive and Integer.MAX_VALUE when unitValue is not positive.
     */
    public int turnsUntilFull(int weight, int extra) {
        float value = unitValue();
        if (value <= 0.0F) {
            return Integer.MAX_VALUE;
        } else {
            // extra also serves as the depth given to bonusOffset.
            float target = (baseScore() - bonusOffset(extra)) / value;
            float discount = 0.0F;
            if (this.level == 1) {
                discount = 0.5F;
            } else if (this.level == 2) {
                discount = 0.25F;
            }

            if (discount <= 0.0F) {
                // Adding 0.001 lifts a value a float rounding step below an integer, such as
                // 2.9999998, to 3; anything at or above the float nearest Integer.MAX_VALUE is
                // reported as Integer.MAX_VALUE.
                return target <= 0.0F ? 0 : (target >= 2.14748365E9F ? Integer.MAX_VALUE : (int)Math.floor(target + 0.001F));
            } else {
                // Subtracts the discounted share of reserved and rescales by 1 minus the discount:
                // at level 1 a target of 12 with reserved 20 gives (12 - 10) / 0.5 = 4. A result
                // above reserved, such as 40 from a target of 30, is replaced by the undiscounted
                // target 30.
                float reserved = this.capacity - (claimedCount() - weight) - extra;
                float remaining = (target - discount * reserved) / (1.0F - discount);
                if (remaining > reserved) {
                    remaining = target;
                }

                return remaining <= 0.0F
                        ? 0
                        : (remaining >= 2.14748365E9F ? Integer.MAX_VALUE : (int)Math.floor(remaining + 0.001F));
            }
        }
    }

    /**
     * Grows the entry's covered set by breadth-first fill, seeded from its city's tiles that
     * colorGrid still shows as the city plus pixels already covered. Does nothing for the root, a
     * null game, a priority entry or a missing grid. Growth stops at the smaller of the stage
     * allowance and the cap below, and skips pixels that another entry already covers.
     */
    public void expandEntry(WarManager game, PlanEntry item) {
        if (item != this.root) {
            if (game != null) {
                if (item.isPriority) {
                    return;
                }

                IntGrid ownerGrid = game.ownerGrid2;
                IntGrid colorGrid = game.colorGrid;
                if (ownerGrid != null && colorGrid != null) {
                    LongSet ownTiles = item.side ? item.pair.fromTiles : item.pair.toTiles;
                    PixelSet pixelSet = item.covered;
                    long[] current = pixelSet.toLongArray();
                    long[] sourceArray = new long[ownTiles.size + current.length];
                    int index = 0;

                    LongSet.LongSetIterator it = ownTiles.iterator();
                    while(it.hasNext && index < ownTiles.size) {
                        long encoded = it.next();
                        int x = (int) (encoded >> 32);
                        int y = (int) (encoded & 0xffffffffL);
                        if (x >= 0 && x < colorGrid.width && y >= 0 && y < colorGrid.height && colorGrid.get(x, y) == item.city.id) {
                            sourceArray[index++] = encoded;
                        }
                    }

                    // Existing coverage is appended so seeds include earlier growth; sorting and
                    // then dropping repeats leaves each seed once.
                    System.arraycopy(current, 0, sourceArray, index, current.length);
                    int sourceCount = index + current.length;
                    Arrays.sort(sourceArray, 0, sourceCount);
                    int uniqueCount = 0;

                    for(int i = 0; i < sourceCount; ++i) {
                        if (uniqueCount == 0 || sourceArray[i] != sourceArray[uniqueCount - 1]) {
                            sourceArray[uniqueCount++] = sourceArray[i];
                        }
                    }

                    if (uniqueCount == 0) {
                        return;
                    }

                    // The cap is 15% above the seed count plus extraUnits, but never above weight
                    // plus extraUnits. With 20 seeds, 2 extra units and weight 30 the cap is
                    // min(32, 25) = 25, and in a multi-target plan at stage 0 the allowance is
                    // min(30, 10) + 2 = 12, so growth stops at 12 pixels.
                    int buffer = Math.round(uniqueCount * 1.15F);
                    int limit = buffer + item.extraUnits;
                    int cap = Math.min(item.weight + item.extraUnits, limit);
                    int minX = this.allowance(item, this.stage);
                    int maxX = Math.min(minX, cap);
                    // Coverage already meets the target, so no fill runs.
                    if (pixelSet.size() >= maxX) {
                        return;
                    }

                    BitSets.IntRingQueue queue = new BitSets.IntRingQueue();
                    // One visited bit per grid cell, indexed y * width + x; every seed is marked
                    // so each is queued once.
                    long[] bitmap = BitSets.newBits((long)colorGrid.width * colorGrid.height);

                    for(int i = 0; i < uniqueCount; ++i) {
                        long encoded = sourceArray[i];
                        int x = (int) (encoded >> 32);
                        int y = (int) (encoded & 0xffffffffL);
                        if (x >= 0 && x < colorGrid.width && y >= 0 && y < colorGrid.height) {
                            int index0 = y * colorGrid.width + x;
                            BitSets.setBit(index0, bitmap);
                            queue.push(index0);
                        }
                    }

                    // breadth-first growth from the entry's own tiles until the allowance is reached
                    while(!queue.isEmpty() && pixelSet.size() < maxX) {
                        int index0 = queue.pop();
                        int x = index0 % colorGrid.width;
                        int y = index0 / colorGrid.width;
                        long encoded = PointUtil.pack(x, y);
                        // Seeds pass through these checks too, so a seed that another entry holds
                        // or that canExpandTo refuses is never added, though it stays marked
                        // visited.
                        if (!this.isClaimedByOther(encoded, item) && this.isCandidate(colorGrid, encoded)) {
                            pixelSet.addPixel(encoded);

                            for(int dir = 0; dir < 4; ++dir) {
                                int nx = x + (dir == 0 ? 1 : (dir == 1 ? -1 : 0));
                                int ny = y + (dir == 2 ? 1 : (dir == 3 ? -1 : 0));
                                // Only neighbours that canExpandTo allows are queued; each is
                                // checked against other entries again when popped.
                                if (nx >= 0 && nx < colorGrid.width && ny >= 0 && ny < colorGrid.height && this.canExpandTo(nx, ny, colorGrid)) {
                                    int idx = ny * colorGrid.width + nx;
                                    if (!BitSets.getBit(idx, bitmap)) {
                                        BitSets.setBit(idx, bitmap);
                                        queue.push(idx);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
