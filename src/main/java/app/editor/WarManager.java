/*
 * The world of a match: the map grids, the nations on it (playersByColor, keyed by colour key, the
 * 0xRRGGBB colour a nation has on the political map), the wars between them and the map objects
 * (fortifications, silos, air defence sites, army units). colorGrid holds who controls each pixel,
 * ownerGrid2 (also ownerGrid) who owns it by treaty and coreGrid who held it when the scenario
 * started; -1 marks a pixel nobody holds. A war moves control along its front every advance; peace
 * turns control into ownership (or hands it back), and transferTiles moves ownership directly.
 * Derived data (pixel sets, neighbours, centres, nation sizes) is rebuilt by refresh when dirty.
 */
package app.editor;

import app.core.Budget;
import app.core.LongSet;
import app.game.GameStatistics;
import campaign.units.ArmyComposition;
import campaign.units.ArmyUnit;
import campaign.units.UnitIndex;
import campaign.units.UnitRegistry;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import deposits.TerrainManager;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WarManager {

    /** The four axis neighbours, then the four diagonals. */
    public static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    public static final long[] EMPTY_LONGS2 = new long[0];
    /** Offsets up to 12 px away sorted by distance, each packed as dx << 16 | (dy & 0xFFFF). */
    public static final int[] RING_OFFSETS = buildRingOffsets(12);

    /** A war between two nations; from started it, to was attacked. */
    public static class War {
        public int id;
        public NationInfo from;
        public NationInfo to;
        public String reason;
        public String reasonKey;
        public boolean ended;
        public boolean paused;
        public boolean locked;
        public boolean rebellion;
        public boolean isRebellion;
        public boolean isRebel;
        public boolean civilWar;
        public boolean isCapitulation;
        public boolean capitulated;
        public boolean capitulating;
        public boolean started = true;
        public boolean wasAlly;
        public boolean flipped;
        public boolean reversed;
        public boolean pinned;
        public boolean attackerSide = true;
        public boolean attackerWonPinned;
        public boolean playerSide;
        public boolean adjacent = true;
        public boolean ready = true;
        public boolean active = true;
        public boolean shown;
        public boolean autoSign;
        public boolean borderOnly;
        /** Progress of the war from -1 (defender winning) to 1 (attacker winning). */
        public float progress;
        public float strength;
        public float direction;
        public float warScore;
        public float ageTicks;
        public float warDuration;
        public float cooldown;
        public float peaceCooldown;
        public float timer;
        public float ceasefireTimer;
        public boolean ceasefireActive;
        public String ceasefireStatus;
        public boolean peaceOffered;
        public boolean peaceAgreed;
        public boolean peaceCancelled;
        public boolean peaceTerms;
        public boolean offerOpen;
        public boolean offerSent;
        public boolean hasDemand;
        public boolean demandActive;
        public boolean demandReversed;
        public boolean cessionOpen;
        public boolean rejectionPending;
        public int rejections;
        public int concessionRejects;
        public int demandType;
        public String demandedForm;
        public int optionIndex;
        public int requiredValue;
        public int totalPixels;
        public float minScore;
        public int minSize;
        /** The land a bot's demand asks for (openDemand). */
        public PixelSet wanted;
        public int radius;
        public int opponentId = -1;
        public String opponentKey;
        public long attackerCasualties;
        public long defenderCasualties;
        public long attackerEquipLoss;
        public long defenderEquipLoss;
        public long attackerBattlesWon;
        public long defenderBattlesWon;
        public long attackerProxyPixels;
        public long defenderProxyPixels;
        public long attackerSponsoredPixels;
        public long defenderSponsoredPixels;
        public long manpower;
        public long defenderManpower;
        public long equipment;
        public long defenderEquipment;
        public int rebelColorKey = -1;
        public int parentColorKey = -1;
        public String originalParentName;
        public String rebelFormId;
        public int sponsorColorKey = -1;
        /** Pixels each side has taken from the other in this war. */
        public LongSet attackerCapturedPixels = new LongSet();
        public LongSet defenderCapturedPixels = new LongSet();
        public LongSet parentRetakenPixels = new LongSet();
        /** Front pixels of each side, rebuilt as the front moves. */
        public LongSet fromTiles = new LongSet();
        public LongSet toTiles = new LongSet();
        public LongSet fromCells = new LongSet();
        public LongSet toCells = new LongSet();
        public long fromBase;
        public long toBase;
        public long fromUsed;
        public long toUsed;
        /** Peace-conference claims of each side, and the land actually claimed. */
        public LongSet claimsA = new LongSet();
        public LongSet claimsB = new LongSet();
        public LongSet pendingClaims = new LongSet();
        public final HashSet<Long> claimed = new HashSet<Long>();
        public final HashSet<Long> extraTiles = new HashSet<Long>();
        public final PixelSet extraCells = new PixelSet();
        public Set<Long> cededPixels;
        public final HashSet<Object> participants = new HashSet<Object>();
        public final ArrayList<FrontUnit> units = new ArrayList<FrontUnit>();
        public final ArrayList<Object> battleLog = new ArrayList<Object>();
        public final HashSet<Integer> capturedRegions = new HashSet<Integer>();
        public final HashSet<Integer> occupiedRegions = new HashSet<Integer>();
        public final Losses attackerLosses = new Losses();
        public final Losses defenderLosses = new Losses();
        public final Losses attackerTracker = attackerLosses;
        public final Losses defenderTracker = defenderLosses;

        public static final class Losses {
            public long count;

            public void reset() {
                count = 0;
            }
        }

        /** Capitulation pressure on one side: losses, exhaustion and nuclear damage, each 0..1. */
        public static float combinedScore(float loss, float exhaustion, float nuclear, boolean nuclearWar) {
            // without the nuclear term, losing all the land counts as full capitulation (0.75)
            float score = nuclearWar ? loss * 0.5f + exhaustion * 0.25f + nuclear * 0.25f : loss * 0.75f + exhaustion * 0.25f;
            return Math.max(0f, Math.min(1f, score));
        }
    }

    /** A peace stance: row 0 advancing, 1 hopeful (col days until it reconsiders), 2 ready to sign. */
    public static class AttackDecision {
        public int row;
        public int col;

        public AttackDecision(int row, int col) {
            this.row = row;
            this.col = col;
        }
    }

    /** A missile silo. */
    public static class Launcher {
        public int x;
        public int y;
        public int ownerColorKey;
        public int clicks;
        public int launchesUsed;
    }

    /** A fortification. */
    public static class Building {
        public int x;
        public int y;
        public int ownerColorKey;
        public int clicks;
        public boolean planned;
    }

    /** An air defence site. */
    public static class Artillery {
        public int x;
        public int y;
        public int ownerColorKey;
        public int clicks;
    }

    /** A diplomatic offer waiting for the player: its title and text and what accepting does. */
    public static class PendingAction {
        public int kind;
        public String title;
        public String label;
        public Runnable onAccept;
        public Runnable onEnd;
    }

    /** Binary min-heap of (key, value) pairs. */
    public static class MinHeap {
        public float[] keys = new float[16];
        public long[] values = new long[16];
        public int size;

        public void push(float key, long value) {
            if (size == keys.length) {
                keys = java.util.Arrays.copyOf(keys, size * 2);
                values = java.util.Arrays.copyOf(values, size * 2);
            }
            int hole = size++;
            while (hole > 0) {
                int parent = (hole - 1) >> 1;
                if (keys[parent] <= key) break;
                keys[hole] = keys[parent];
                values[hole] = values[parent];
                hole = parent;
            }
            keys[hole] = key;
            values[hole] = value;
        }
    }

    /** Distances, in cells of cellSize pixels, from every cell to the nearest cell of a target nation. */
    public static class FlowGrid {
        public static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        public final int cellSize;
        public final int cols;
        public final int rows;
        public int[] cells;
        public long stamp;

        public FlowGrid(int cellSize, int cols, int rows) {
            this.cellSize = cellSize;
            this.cols = cols;
            this.rows = rows;
        }

        /** Distance of a cell, or -1 outside the grid or where the target cannot be reached. */
        public int valueAt(int cx, int cy) {
            if (cells == null || cx < 0 || cy < 0 || cx >= cols || cy >= rows) return -1;
            return cells[cy * cols + cx];
        }

        public int valueAtPixel(int x, int y) {
            return valueAt(x / cellSize, y / cellSize);
        }
    }

    /** A war to be started again when a match is set up: the two sides and the reason. */
    public static class WarRecord {
        public int attacker;
        public int defender;
        public String reason;
    }

    // --- the map ---
    public final int width;
    public final int height;
    public final IntGrid colorGrid;
    public final IntGrid ownerGrid2;
    public final IntGrid ownerGrid;
    public final IntGrid coreGrid;
    /** Pixels whose control changed this turn (1) and the AI's attention map. */
    public final IntGrid strengthLayer;
    public final IntGrid ai;
    /** Controller at the time the last peace conference opened. */
    public final IntGrid MetropolisField;
    private final long[] land;
    /** Scenario directory this world was loaded from. */
    public String label;
    public TerrainManager terrain;
    public ColonizationMap blockedCells;
    public GridGraph fallbackOwnerMap;
    public GridGraph politicalGrid;
    public GridGraph originGrid;
    public final BitGrid eventSink;
    public final BitGrid transferMask;
    private final BitGrid flagGrid;
    public RegionTracker dirtyTracker;
    public final CctUploader borderPolicy = new CctUploader(0, this);
    public GridCache gridCache = new GridCache(this);

    // --- nations ---
    public final HashMap<Integer, NationInfo> playersByColor = new HashMap<Integer, NationInfo>();
    public final HashMap<Integer, String> originalTags = new HashMap<Integer, String>();
    /** Each nation's starting government form id by tag (the scenario's governments.txt). */
    public final HashMap<String, String> startForms = new HashMap<String, String>();
    public final HashMap<Integer, String> armyMap = new HashMap<Integer, String>();
    public final HashMap<Integer, Set<Long>> ownerSets = new HashMap<Integer, Set<Long>>();
    public final HashMap<Integer, Set<Integer>> adjacency = new HashMap<Integer, Set<Integer>>();
    public final HashMap<Integer, float[]> centers = new HashMap<Integer, float[]>();
    public final HashMap<Integer, float[]> centroids = centers;
    public final HashMap<Integer, Object> countries = new HashMap<Integer, Object>();
    public final HashMap<Integer, Integer> cooldowns = new HashMap<Integer, Integer>();
    public final HashMap<Integer, Object> routeCache4 = new HashMap<Integer, Object>();
    public final ConcurrentHashMap<Object, Object> cacheByKey = new ConcurrentHashMap<Object, Object>();
    public final HashSet<Integer> builtIds = new HashSet<Integer>();
    public final HashSet<Integer> changedKeys = new HashSet<Integer>();
    /** Colour keys played by humans. */
    public final HashSet<Integer> visited2 = new HashSet<Integer>();
    private final HashSet<Integer> takenColors = new HashSet<Integer>();
    private final HashSet<Integer> selectedIds = new HashSet<Integer>();
    /** Colour key of the local player's nation, -1 before one is chosen. */
    public int selectedId = -1;

    // --- wars ---
    public final ArrayList<War> wars = new ArrayList<War>();
    /** Wars with an open peace offer. */
    public final ArrayList<War> activeWars = new ArrayList<War>();
    public final HashMap<Long, War> warsByPair = new HashMap<Long, War>();
    public final HashMap<Long, Integer> pairCounts = new HashMap<Long, Integer>();
    /** Days left before two nations may fight again, keyed by the lower colour key of the pair. */
    public final HashMap<Integer, Float> cityMap = new HashMap<Integer, Float>();
    public final HashMap<Long, Float> peaceCooldowns = new HashMap<Long, Float>();
    public final ArrayList<Object> fronts = new ArrayList<Object>();
    /** Naval-invasion front units by packPair2(from, to), kept across front rebuilds. */
    public final HashMap<Long, List<FrontUnit>> navalFronts = new HashMap<Long, List<FrontUnit>>();
    private long frontStamp = -1;
    public final ArrayList<Object> allianceList = new ArrayList<Object>();
    public War selectedWar;
    public PendingAction activeDemand;
    public boolean peaceConferenceActive;
    public int nextId2 = 1;
    public final AttackController attackController = new AttackController(this);

    // --- map objects and units ---
    public final ArrayList<Building> listeners = new ArrayList<Building>();
    public final ArrayList<Launcher> listeners2 = new ArrayList<Launcher>();
    public final ArrayList<Artillery> airDefenses = new ArrayList<Artillery>();
    public final UnitRegistry spatialIndex = new UnitRegistry();
    public final UnitRegistry simulation = spatialIndex;
    public final UnitIndex unitIndex;
    public final ArrayList<int[]> pendingSpawns = new ArrayList<int[]>();
    /** The loaded political map (null until a map is loaded); nation spawns wait for it. */
    public GridGraph map;
    private final HashMap<Long, FlowGrid> flowGrids = new HashMap<Long, FlowGrid>();
    public long[] musterCacheKey = new long[64];
    public long[] musterCacheStamp = new long[64];
    public long[] musterCacheValue = new long[64];
    public boolean musterCacheReady;

    // --- bookkeeping ---
    public float clock;
    public int focusIndex = -1;
    public volatile long stateVersion;
    public volatile int version;
    public volatile long changeStamp;
    private final HashMap<Integer, Long> territoryVersions = new HashMap<Integer, Long>();
    public final HashSet<Long> changedTiles = new HashSet<Long>();
    public final HashSet<Long> dirtyTiles = new HashSet<Long>();
    public final HashSet<Long> visitedKeys = new HashSet<Long>();
    public final HashSet<Long> snapshotSet = new HashSet<Long>();
    public final HashMap<Integer, Object> cache3 = new HashMap<Integer, Object>();
    public final ConcurrentLinkedQueue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<Runnable>();
    public long[] cellKeysA = EMPTY_LONGS2;
    public long[] cellKeysB = EMPTY_LONGS2;
    public final AtomicBoolean deltaOverflow = new AtomicBoolean();
    /** Stops advance, for a paused multiplayer match. */
    public volatile boolean paused;
    /** Set while the world is being torn down; background jobs then skip their work. */
    public volatile boolean running;
    public volatile boolean running2;
    public volatile boolean disposed;
    public volatile boolean busy;
    public boolean dirty3;
    public boolean dirty6;
    public boolean paused2;
    public boolean warmUpPending;
    private boolean derivedDirty = true;
    private final Random random = new Random(1);

    public WarManager(int width, int height) {
        this.width = width;
        this.height = height;
        colorGrid = new IntGrid(width, height);
        colorGrid.clear();
        ownerGrid2 = new IntGrid(width, height);
        ownerGrid2.clear();
        ownerGrid = ownerGrid2;
        coreGrid = new IntGrid(width, height);
        coreGrid.clear();
        strengthLayer = new IntGrid(width, height);
        ai = new IntGrid(width, height);
        MetropolisField = new IntGrid(width, height);
        MetropolisField.clear();
        land = new long[(int) (((long) width * height + 63) >> 6)];
        eventSink = new BitGrid(width, height);
        // the integrated-land marks: the integration jobs write them, the save reads them
        transferMask = eventSink;
        flagGrid = new BitGrid(width, height);
        unitIndex = new UnitIndex(width, height);
    }

    /**
     * Loads the world of a scenario directory: the political map gives every pixel's colour,
     * country_tags.txt names the colours that are nations ("#RRGGBB = tag"), and the country names
     * file gives their display names.
     */
    public static WarManager load(String dir) {
        FileHandle file = ScenarioFileResolver.resolveFile(ScenarioData.getPoliticalMapPath(dir));
        Pixmap pixmap = new Pixmap(file);
        WarManager world;
        try {
            world = new WarManager(pixmap, readTags(dir));
        } finally {
            pixmap.dispose();
        }
        world.label = dir;
        // the area grid of the match's map for the land figures: a cell is km_per_pixel squared km²
        float km = 0f;
        try {
            km = Float.parseFloat(readKeyValues(dir, "scenario.txt").getOrDefault("km_per_pixel", "0"));
        } catch (NumberFormatException ignored) {
        }
        ru.nortarex.david.cgs.game.MapAreas.setMapSize(world.width, km * km, world.height);
        world.startForms.putAll(readKeyValues(dir, "governments.txt"));
        world.terrain = new TerrainManager();
        String json = ScenarioFileResolver.resolveFile(dir + "terrain.json").exists() ? "terrain.json" : "terrain_config.json";
        try {
            world.terrain.load(dir + ScenarioData.getFileName(dir) + "_landscape.png", dir + json);
            world.blockedCells = new ColonizationMap();
            world.blockedCells.load(world.ownerGrid2, world.width, world.height, dir, world.terrain);
        } catch (RuntimeException e) {
            // Terrain and free land are optional: without them terrain factors are 1 and no land is free.
            if (Budget.platformConfig != null) Budget.platformConfig.log("WarManager", "No terrain for " + dir + ": " + e);
        }
        HashMap<String, String> names = readKeyValues(dir, "country_names_" + LanguageManager.languageSuffix() + ".txt");
        if (names.isEmpty()) names = readKeyValues(dir, "country_names.txt");
        for (NationInfo nation : world.playersByColor.values()) {
            String display = names.get(nation.tag.toLowerCase(Locale.ROOT));
            if (display != null) nation.customName = display;
        }
        return world;
    }

    /**
     * The world of a political map: white (R, G, B >= 250) or transparent pixels are sea, every
     * other pixel land; pixels of a colour listed in tags (0xRRGGBB to tag) belong to that nation,
     * other land to nobody.
     */
    public WarManager(Pixmap political, java.util.Map<Integer, String> tags) {
        this(political.getWidth(), political.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgba = political.getPixel(x, y);
                int r = rgba >>> 24, g = rgba >>> 16 & 0xFF, b = rgba >>> 8 & 0xFF;
                if ((rgba & 0xFF) < 10 || r >= 250 && g >= 250 && b >= 250) continue;
                setLand(x, y);
                int key = rgba >>> 8;
                if (tags.containsKey(key)) {
                    colorGrid.set(x, y, key);
                    ownerGrid2.set(x, y, key);
                    coreGrid.set(x, y, key);
                }
            }
        }
        for (java.util.Map.Entry<Integer, String> e : tags.entrySet()) {
            int key = e.getKey();
            playersByColor.put(key, new NationInfo(key, new Color(key << 8 | 0xFF), e.getValue()));
            originalTags.put(key, e.getValue());
        }
        refresh();
        for (NationInfo nation : playersByColor.values()) {
            nation.startCells = nation.pixels;
            nation.coreSize = nation.pixels;
            nation.initialPopulation = nation.pixels;
        }
        politicalGrid = GridGraph.fromRuns(colorGrid.toArray(), width, height);
        originGrid = GridGraph.fromRuns(coreGrid.toArray(), width, height);
        map = politicalGrid;
    }

    private static HashMap<Integer, String> readTags(String dir) {
        HashMap<Integer, String> tags = new LinkedHashMap<Integer, String>();
        for (java.util.Map.Entry<String, String> e : readKeyValues(dir, "country_tags.txt").entrySet()) {
            String hex = e.getKey().replace("#", "");
            if (hex.length() >= 6) {
                try {
                    tags.put(Integer.parseInt(hex.substring(0, 6), 16), e.getValue());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return tags;
    }

    /** key = value lines of a scenario file, keys lower-cased; a missing file gives an empty map. */
    private static HashMap<String, String> readKeyValues(String dir, String name) {
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        FileHandle file = ScenarioFileResolver.resolveLocalizedFile(dir, name);
        if (!file.exists()) return map;
        for (String raw : file.readString("UTF-8").replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("//") || eq <= 0) continue;
            map.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
        }
        return map;
    }

    // --- static helpers ---

    private static int[] buildRingOffsets(int radius) {
        ArrayList<int[]> list = new ArrayList<int[]>();
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++)
                if ((dx != 0 || dy != 0) && dx * dx + dy * dy <= radius * radius) list.add(new int[]{dx, dy});
        Collections.sort(list, (a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i)[0] << 16 | (list.get(i)[1] & 0xFFFF);
        return out;
    }

    /** A pixel position packed as x in the high and y in the low 32 bits. */
    public static long packPair(int x, int y) {
        return (long) x << 32 | (y & 0xFFFFFFFFL);
    }

    /** An ordered pair of colour keys. */
    public static long packPair2(int a, int b) {
        return (long) a << 32 | (b & 0xFFFFFFFFL);
    }

    /** An unordered pair of colour keys: the lower key first. */
    public static long packSortedPair(int a, int b) {
        return a <= b ? packPair2(a, b) : packPair2(b, a);
    }

    /** A stable pseudo-random value in [0, 1) for a lattice point and a seed. */
    public static float hashToUnitFloat(int x, long seed, int y) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 40) / (float) (1 << 24);
    }

    public static int[] buildTileIndex(int size) {
        return new int[size];
    }

    /** Ratio of two combat scores, kept within 0.25 .. 4. */
    public static float computeSpeedRatio(float score, float other) {
        return Math.max(0.25f, Math.min(4f, score / Math.max(0.001f, other)));
    }

    /** Slows a value by the logarithm of a ratio of 1 or more; the divisor is at most cap. */
    public static float computeLogFactor(float ratio, float value, float weight, float cap) {
        float divisor = 1f + weight * (float) Math.log(Math.max(1f, ratio));
        return value / Math.min(cap, divisor);
    }

    /** Scales a value by the inverse of a ratio below the log range (at most 4x faster). */
    public static float speedPenalty(float ratio, float value) {
        return value / Math.max(0.25f, ratio);
    }

    /** Splits points into clusters whose members lie within 6 px of another member. */
    public static List<List<int[]>> groupNearbyPoints(List<int[]> points) {
        List<List<int[]>> clusters = new ArrayList<List<int[]>>();
        boolean[] used = new boolean[points.size()];
        for (int i = 0; i < points.size(); i++) {
            if (used[i]) continue;
            List<int[]> cluster = new ArrayList<int[]>();
            used[i] = true;
            cluster.add(points.get(i));
            for (int c = 0; c < cluster.size(); c++) {
                int[] p = cluster.get(c);
                for (int j = 0; j < points.size(); j++) {
                    int[] q = points.get(j);
                    if (!used[j] && (p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) <= 36) {
                        used[j] = true;
                        cluster.add(q);
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** True when the pixel lies on a border: a neighbour is held by someone else. */
    public static boolean touchesOwned(WarManager world, int x, int y) {
        int c = world.colorAt(x, y);
        for (int d = 0; d < 4; d++) {
            int n = world.colorAt(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1]);
            if (n != c && world.isLand(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1])) return true;
        }
        return false;
    }

    /** Number of separate pieces of land a nation holds. */
    public static int fillRegion(int owner, WarManager world) {
        return world.components(owner).size();
    }

    /**
     * Encirclement: every piece of owner's land except the largest that is surrounded only by
     * enemy's land (and sea) passes to enemy, unless it holds a beach where owner's troops landed
     * (supplied over sea).
     */
    public static void expandRegion(WarManager world, int owner, int enemy) {
        List<List<Long>> parts = world.components(owner);
        if (parts.size() < 2) return;
        List<Long> largest = Collections.max(parts, (a, b) -> Integer.compare(a.size(), b.size()));
        for (List<Long> part : parts) {
            if (part == largest) continue;
            boolean enclosed = true;
            for (long key : part) {
                int x = (int) (key >> 32), y = (int) key;
                if (world.landedAt(owner, x, y)) enclosed = false;
                for (int d = 0; d < 4 && enclosed; d++) {
                    int n = world.colorAt(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1]);
                    if (n != owner && n != enemy && world.isLand(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1])) enclosed = false;
                }
                if (!enclosed) break;
            }
            if (enclosed) for (long key : part) world.capture((int) (key >> 32), (int) key, enemy, world.findWar(owner, enemy));
        }
    }

    public static void finishWarmUp(WarManager world) {
        world.stateVersion++;
    }

    public static boolean isLocked(War war) {
        return war.locked;
    }

    /** True while a side still has supply left to spend on this war. */
    public static boolean hasPendingSupply(War war, boolean fromSide) {
        return fromSide ? war.fromUsed < war.fromBase : war.toUsed < war.toBase;
    }

    /** Clears a war's pending demand. */
    public static void resetPlayer(War war) {
        war.hasDemand = false;
        war.demandActive = false;
        war.demandReversed = false;
        war.cessionOpen = false;
    }

    public static String describeWarReason(War war) {
        String key = war.reasonKey != null ? war.reasonKey : war.reason;
        if (key == null || key.isEmpty()) return "";
        if (key.startsWith("stated:")) return key.substring(7);
        return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : key;
    }

    // --- grid queries ---

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    private void setLand(int x, int y) {
        int i = y * width + x;
        land[i >>> 6] |= 1L << (i & 63);
    }

    /** True for land pixels, false for sea and outside the map. */
    public boolean isLand(int x, int y) {
        if (!inside(x, y)) return false;
        int i = y * width + x;
        return (land[i >>> 6] & 1L << (i & 63)) != 0L;
    }

    /** Controller of a pixel, -1 for nobody or outside the map. */
    public int colorAt(int x, int y) {
        return inside(x, y) ? colorGrid.get(x, y) : -1;
    }

    public int tileIdAt(int x, int y) {
        return colorAt(x, y);
    }

    public int getCellValueAt(int x, int y) {
        return colorAt(x, y);
    }

    public int nationIndexAt(int x, int y) {
        return colorAt(x, y);
    }

    /** Owner by treaty of a pixel, -1 for nobody or outside the map. */
    public int ownerAt(int x, int y) {
        return inside(x, y) ? ownerGrid2.get(x, y) : -1;
    }

    public int getOwner(int x, int y) {
        return ownerAt(x, y);
    }

    public boolean isOwnedBy(int colorKey, int x, int y) {
        return ownerAt(x, y) == colorKey;
    }

    /** True on the sea: inside the map and not land. */
    public boolean isReachable(int x, int y) {
        return inside(x, y) && !isLand(x, y);
    }

    /** True where an army may stand on unclaimed ground: any land pixel. */
    public boolean isPassable(int x, int y) {
        return isLand(x, y);
    }

    /** True outside the map or where nobody holds the pixel. */
    public boolean isFreeOrOutside(int x, int y) {
        return colorAt(x, y) == -1;
    }

    /** True when a 4-neighbour of the pixel is held by the local player. */
    public boolean isAdjacentToOwned(int x, int y) {
        for (int d = 0; d < 4; d++) if (colorAt(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1]) == selectedId && selectedId != -1) return true;
        return false;
    }

    public boolean ownsSectorAt(int colorKey, int x, int y) {
        return colorAt(x, y) == colorKey;
    }

    /** An army of colorKey may enter: land held by itself, an ally, an enemy at war, or nobody. */
    public boolean canEnter(int colorKey, int x, int y) {
        if (!isLand(x, y)) return false;
        int c = colorAt(x, y);
        return c == -1 || c == colorKey || areAllied(colorKey, c) || hasBorder(colorKey, c);
    }

    /** Movement speed factor of the terrain under a pixel (1 without terrain data). */
    public float getTerrainFactor(int x, int y) {
        return terrain != null && terrain.loaded ? terrain.getSpeedMultiplier(x, y) : 1f;
    }

    public boolean hasGridData() {
        return width > 0 && height > 0;
    }

    // --- nations ---

    public NationInfo getPlayerByColor(int colorKey) {
        return playersByColor.get(colorKey);
    }

    public NationInfo getPlayerByColor(Integer colorKey) {
        return colorKey == null ? null : playersByColor.get(colorKey);
    }

    public NationInfo getNation(int colorKey) {
        return playersByColor.get(colorKey);
    }

    public NationInfo getNation(Integer colorKey) {
        return getPlayerByColor(colorKey);
    }

    public NationInfo getNationInfo(int colorKey) {
        return playersByColor.get(colorKey);
    }

    public NationInfo findNationByColor(int colorKey) {
        return playersByColor.get(colorKey);
    }

    public NationInfo nationAt(int colorKey) {
        return playersByColor.get(colorKey);
    }

    /** The nation whose country name or tag is name (ignoring case), or null. */
    public NationInfo findPlayerByName(String name) {
        if (name == null) return null;
        for (NationInfo n : playersByColor.values()) if (name.equals(n.name)) return n;
        for (NationInfo n : playersByColor.values()) if (name.equalsIgnoreCase(n.name) || name.equalsIgnoreCase(n.tag)) return n;
        return null;
    }

    /** Colour key of the nation with that name, or -1. */
    public int findNameId(String name) {
        NationInfo n = findPlayerByName(name);
        return n != null ? n.id : -1;
    }

    public int indexOf(String name) {
        return findNameId(name);
    }

    public void selectCountry(String name) {
        int id = findNameId(name);
        if (id != -1) setPlayerColor(id);
    }

    /** Makes colorKey the local player's nation. */
    public void setPlayerColor(int colorKey) {
        if (selectedId != -1) visited2.remove(selectedId);
        selectedId = colorKey;
        visited2.add(colorKey);
        markColorTaken(colorKey);
    }

    /** A human player joined with this nation. */
    public void addHumanPlayer(int colorKey) {
        visited2.add(colorKey);
        markColorTaken(colorKey);
    }

    /** Nation colours changed: every nation is redrawn. */
    public void syncOwnerIds() {
        changedKeys.addAll(playersByColor.keySet());
        stateVersion++;
    }

    /** Control changed outside the war code: derived data is rebuilt. */
    public void invalidateTiles() {
        derivedDirty = true;
        refresh();
    }

    public boolean isColorTaken(int colorKey) {
        return takenColors.contains(colorKey);
    }

    public void markColorTaken(int colorKey) {
        takenColors.add(colorKey);
    }

    /** A human player left: the nation goes back to the AI. */
    public void removeHumanPlayer(int colorKey) {
        visited2.remove(colorKey);
        takenColors.remove(colorKey);
        if (selectedId == colorKey) selectedId = -1;
    }

    public void addSelected(int colorKey) {
        selectedIds.add(colorKey);
        changedKeys.add(colorKey);
    }

    public boolean isAlliedKey(int colorKey) {
        return colorKey != selectedId && areAllied(colorKey, selectedId);
    }

    /** The local player's nation or one of its allies. */
    public boolean isLocalOrAllied(int colorKey) {
        return colorKey != -1 && (visited2.contains(colorKey) || selectedId != -1 && areAllied(selectedId, colorKey));
    }

    /** Two nations are allies when their countries share an alliance (or are one nation). */
    public boolean areAllied(int a, int b) {
        if (a == b) return a != -1;
        NationInfo na = playersByColor.get(a), nb = playersByColor.get(b);
        if (na == null || nb == null) return false;
        ru.nortarex.david.cgs.game.GameState state = ru.nortarex.david.cgs.game.GameState.current();
        if (state == null || state.countries == null) return false;
        ru.nortarex.david.cgs.game.CountryState ca = state.countries.get(na.name);
        return ca != null && ca.isInSameAlliance(nb.name, state.countries);
    }

    /** Nations whose land touches this nation's land. */
    public Set<Integer> getColorNeighbors(int colorKey) {
        refresh();
        Set<Integer> set = adjacency.get(colorKey);
        return set != null ? set : Collections.<Integer>emptySet();
    }

    public Set<Integer> getColorNeighbors(Integer colorKey) {
        return getColorNeighbors(colorKey.intValue());
    }

    /** True when the two nations share a neighbour: a nation that borders both. */
    public boolean hasSharedNeighbor(int colorKey, Color color) {
        return hasSharedNeighbor(colorKey, Color.rgb888(color));
    }

    public boolean hasSharedNeighbor(int colorKey, int other) {
        Set<Integer> mine = getColorNeighbors(colorKey);
        for (int n : getColorNeighbors(other)) if (n != colorKey && mine.contains(n)) return true;
        return false;
    }

    /** Colours other than a and b that touch both a and b. */
    public int[] findAdjacentColors(int a, int b) {
        Set<Integer> na = getColorNeighbors(a), nb = getColorNeighbors(b);
        ArrayList<Integer> both = new ArrayList<Integer>();
        for (int n : na) if (n != b && nb.contains(n)) both.add(n);
        int[] out = new int[both.size()];
        for (int i = 0; i < out.length; i++) out[i] = both.get(i);
        return out;
    }

    /** Centre of a nation's land, or null when it holds none. */
    public float[] centerOf(int colorKey) {
        refresh();
        return centers.get(colorKey);
    }

    public float[] getColorValues(int colorKey) {
        return centerOf(colorKey);
    }

    public float[] countryCenter(int colorKey) {
        return centerOf(colorKey);
    }

    /** A nation's land in km² (MapAreas' measure of its pixels). */
    public double getTerritoryValue(int colorKey) {
        NationInfo n = playersByColor.get(colorKey);
        return n == null ? 0.0 : ru.nortarex.david.cgs.game.MapAreas.sumCellSet(ownerSetOf(colorKey));
    }

    /** Mean area of a pixel of the nation's neighbours' land (0 without neighbours). */
    public double averageNeighbourValue(int colorKey) {
        Set<Integer> near = getColorNeighbors(colorKey);
        double sum = 0.0, pixels = 0.0;
        for (int n : near) {
            sum += getTerritoryValue(n);
            pixels += ownerSetOf(n).size();
        }
        return pixels == 0.0 ? 0.0 : sum / pixels;
    }

    /** Military weight of a nation's land: its size relative to the largest nation. */
    public float getTerritoryStrength(int colorKey) {
        NationInfo n = playersByColor.get(colorKey);
        if (n == null) return 0f;
        int max = 1;
        for (NationInfo o : playersByColor.values()) max = Math.max(max, o.pixels);
        return (float) n.pixels / max;
    }

    /** Share of the nation's army that is deployed at a front: 1 in one war, split over several. */
    public float getDeployRatio(int colorKey) {
        int n = 0;
        for (War w : wars) if (!w.ended && (w.from.id == colorKey || w.to.id == colorKey)) n++;
        return n == 0 ? 0f : 1f / n;
    }

    /** Combat multiplier of a nation: 1 plus 0.1 for each technology level. */
    public float getMultiplier(int colorKey) {
        NationInfo n = playersByColor.get(colorKey);
        return n == null ? 1f : 1f + 0.1f * n.techLevel;
    }

    /** Strength of a nation for rankings: its strength field, or its size when that is unset. */
    public double powerOf(int colorKey) {
        NationInfo n = playersByColor.get(colorKey);
        if (n == null) return 0.0;
        return n.strength > 0 ? n.strength : n.pixels;
    }

    public long territoryVersion(int colorKey) {
        Long v = territoryVersions.get(colorKey);
        return v != null ? v : 0L;
    }

    /** The pixel of the nation nearest to (x, y), or null when it holds none. */
    public int[] findNearestTile(int colorKey, int x, int y) {
        for (int r = 0; r < Math.max(width, height); r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.abs(dx) != r && Math.abs(dy) != r) continue;
                    if (colorAt(x + dx, y + dy) == colorKey) return new int[]{x + dx, y + dy};
                }
            }
        }
        return null;
    }

    /** Front pixels of a against b: a's pixels touching b's. slot[0] receives how many there are. */
    public List<int[]> findNearestTiles(int a, int b, int[] slot) {
        List<int[]> out = new ArrayList<int[]>();
        Set<Long> tiles = ownerSetOf(a);
        for (long key : tiles) {
            int x = (int) (key >> 32), y = (int) key;
            for (int d = 0; d < 4; d++) {
                if (colorAt(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1]) == b) {
                    out.add(new int[]{x, y});
                    break;
                }
            }
        }
        if (slot != null && slot.length > 0) slot[0] = out.size();
        return out;
    }

    /** Pixels a nation controls. */
    private Set<Long> ownerSetOf(int colorKey) {
        refresh();
        Set<Long> set = ownerSets.get(colorKey);
        return set != null ? set : Collections.<Long>emptySet();
    }

    /** Distance field towards target's land for armies of owner, in 8 px cells. */
    public FlowGrid flowGridFor(int owner, int target) {
        long key = packPair2(owner, target);
        FlowGrid grid = flowGrids.get(key);
        if (grid != null && grid.stamp == stateVersion) return grid;
        int cs = 8, cols = (width + cs - 1) / cs, rows = (height + cs - 1) / cs;
        grid = new FlowGrid(cs, cols, rows);
        int[] cells = new int[cols * rows];
        java.util.Arrays.fill(cells, -1);
        int[] queue = new int[cols * rows];
        int head = 0, tail = 0;
        for (int cy = 0; cy < rows; cy++)
            for (int cx = 0; cx < cols; cx++)
                if (colorAt(Math.min(width - 1, cx * cs + cs / 2), Math.min(height - 1, cy * cs + cs / 2)) == target) {
                    cells[cy * cols + cx] = 0;
                    queue[tail++] = cy * cols + cx;
                }
        while (head < tail) {
            int c = queue[head++], cx = c % cols, cy = c / cols;
            for (int d = 0; d < 4; d++) {
                int nx = cx + DIRECTIONS[d][0], ny = cy + DIRECTIONS[d][1];
                if (nx < 0 || ny < 0 || nx >= cols || ny >= rows || cells[ny * cols + nx] >= 0) continue;
                int px = Math.min(width - 1, nx * cs + cs / 2), py = Math.min(height - 1, ny * cs + cs / 2);
                if (!canEnter(owner, px, py)) continue;
                cells[ny * cols + nx] = cells[c] + 1;
                queue[tail++] = ny * cols + nx;
            }
        }
        grid.cells = cells;
        grid.stamp = stateVersion;
        flowGrids.put(key, grid);
        return grid;
    }

    /** Days an army needs to march from one pixel to another, at WarBalance.moveSpeed on the terrain there. */
    public int estimateMarchTime(int colorKey, int fromX, int fromY, int toX, int toY) {
        double d = Math.hypot(toX - fromX, toY - fromY);
        return (int) Math.ceil(d / WarBalance.moveSpeed(getTerrainFactor(toX, toY), 0f, 0));
    }

    /**
     * True when an army of the nation can march to the target nation's land: over land of nations
     * it may enter (itself, allies, enemies at war) that touch, starting from its own land.
     */
    public boolean canReachWithUnit(int colorKey, int target) {
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        HashSet<Integer> seen = new HashSet<Integer>();
        queue.add(colorKey);
        seen.add(colorKey);
        while (!queue.isEmpty()) {
            int n = queue.poll();
            for (int next : getColorNeighbors(n)) {
                if (next == target) return true;
                boolean enterable = next == colorKey || areAllied(colorKey, next) || hasBorder(colorKey, next);
                if (enterable && seen.add(next)) queue.add(next);
            }
        }
        return false;
    }

    /** A landing force may fall back from the beach to its embarkation point over sea. */
    public boolean canRetreatTo(int colorKey, int beachX, int beachY, int embarkX, int embarkY, int target) {
        return colorAt(embarkX, embarkY) == colorKey && isLand(beachX, beachY)
                && (target == -1 || colorAt(beachX, beachY) == target || colorAt(beachX, beachY) == -1);
    }

    // --- wars ---

    /** True when a and b fight each other. */
    public boolean hasBorder(int a, int b) {
        return findWar(a, b) != null;
    }

    public boolean isAtWar(int a, int b) {
        return findWar(a, b) != null;
    }

    public boolean areAtWar(int a, int b) {
        return findWar(a, b) != null;
    }

    public boolean isAtWarWith(int a, int b) {
        return findWar(a, b) != null;
    }

    /** True while the nation takes part in any war. */
    public boolean isAtWar(int colorKey) {
        for (War w : wars) if (!w.ended && (w.from.id == colorKey || w.to.id == colorKey)) return true;
        return false;
    }

    private War findWar(int a, int b) {
        War w = warsByPair.get(packSortedPair(a, b));
        return w != null && !w.ended ? w : null;
    }

    /** The side the local player fights on: its own colour key, -1 when it has no nation. */
    public int playerSideId() {
        return selectedId;
    }

    /** True when a has a standing claim to war on b (a casus belli of its country). */
    public boolean hasCasusBelli(int a, int b) {
        NationInfo na = playersByColor.get(a);
        ru.nortarex.david.cgs.game.GameState state = ru.nortarex.david.cgs.game.GameState.current();
        if (na == null || state == null || state.countries == null) return false;
        ru.nortarex.david.cgs.game.CountryState c = state.countries.get(na.name);
        // a war under way is its own cause (declaring it used up the casus belli it rested on)
        return c != null && (c.hasCasusBelliAgainst(b, state.day) || isAtWar(a, b));
    }

    /** True while the two nations are in the cooldown that follows a peace. */
    public boolean wasRecentlyFought(int a, int b) {
        Float days = peaceCooldowns.get(packSortedPair(a, b));
        return days != null && days > 0f;
    }

    public boolean wasRecentlyFought(int a, Color color) {
        return wasRecentlyFought(a, Color.rgb888(color));
    }

    /**
     * Starts a war of attacker on defender. Returns null when either nation is missing, they are
     * the same, already at war, allied (unless forced), or still in their peace cooldown.
     */
    public War declareWar(int attacker, int defender, String reason, boolean force) {
        NationInfo a = playersByColor.get(attacker), d = playersByColor.get(defender);
        if (a == null || d == null || attacker == defender || findWar(attacker, defender) != null) return null;
        if (!force && (areAllied(attacker, defender) || wasRecentlyFought(attacker, defender))) return null;
        War war = new War();
        war.id = nextId2++;
        war.from = a;
        war.to = d;
        war.reason = reason;
        war.reasonKey = reason;
        war.isRebel = war.isRebellion = war.rebellion = reason != null && reason.startsWith("reason_national_uprising");
        war.totalPixels = d.pixels;
        war.fromBase = war.attackerProxyPixels = a.pixels;
        war.toBase = war.defenderProxyPixels = d.pixels;
        wars.add(war);
        warsByPair.put(packSortedPair(attacker, defender), war);
        markEnemies(a, d, true);
        Long pair = packPair2(attacker, defender);
        pairCounts.put(pair, pairCounts.getOrDefault(pair, 0) + 1);
        changedKeys.add(attacker);
        changedKeys.add(defender);
        rebuildFront(war);
        if (Budget.platformConfig != null) Budget.platformConfig.log("WarManager", "WAR DECLARED: " + a.name + " -> " + d.name + (reason != null ? " (" + reason + ")" : ""));
        return war;
    }

    /** Ends a war with the given peace option; see signPeace. winner 0 means a white peace. */
    public void endWar(War war, int option) {
        signPeace(war, option == 0 ? 8 : option);
    }

    /**
     * Signs a peace. Option 5: the attacker keeps the land it took; 6: the defender keeps the land
     * it took; 8 (and any other): white peace, every captured pixel goes back to its owner. A war a
     * peace conference signed for a side (strength != 0) reads them for that side: 5 gives the
     * claimed land only, 6 also the land the winner took, 7 all the loser's land. Each side may
     * then not fight the other again for 30 days.
     */
    public void signPeace(War war, int option) {
        if (war == null || war.ended) return;
        int att = war.from.id, def = war.to.id;
        boolean signed = war.strength != 0f, winnerKeeps = option == 6 || option == 7;
        boolean attackerKeeps = signed ? war.strength > 0 && winnerKeeps : option == 5 || option == 1;
        boolean defenderKeeps = signed ? war.strength < 0 && winnerKeeps : option == 6 || option == 2;
        // the winner: the side a peace conference dictated for, else the side that keeps its gains (-1: white peace)
        int winner = war.strength != 0f ? (war.strength > 0 ? att : def) : attackerKeeps ? att : defenderKeeps ? def : -1;
        if (war.cededPixels != null && !war.cededPixels.isEmpty()) {
            transferTiles(war.flipped ? att : def, war.flipped ? def : att, war.cededPixels);
        }
        // the land a peace conference claimed goes to the side it was claimed for (strength > 0: attacker)
        if (!war.claimed.isEmpty()) {
            transferTiles(war.strength > 0 ? att : def, war.strength > 0 ? def : att, war.claimed);
        }
        settle(war.attackerCapturedPixels, att, def, attackerKeeps);
        settle(war.defenderCapturedPixels, def, att, defenderKeeps);
        if (signed && option == 7) {
            for (int i = 0; i < width * height; i++) {
                if (ownerGrid2.getFlat(i) == (winner == att ? def : att)) setOwner(i % width, i / width, winner);
            }
        }
        finish(war);
        recordPlayerWar(war, winner);
        peaceCooldowns.put(packSortedPair(att, def), 30f);
        cityMap.put(Math.min(att, def), 30f);
        if (Budget.platformConfig != null) Budget.platformConfig.log("WarManager", "PEACE SIGNED: " + war.from.name + " vs " + war.to.name + " (option " + option + ")");
    }

    /** A war of the player's that ended won or lost, for the lifetime statistics (the win streak, a put-down rebellion). */
    private void recordPlayerWar(War war, int winner) {
        if (selectedId == -1 || winner == -1 || war.from.id != selectedId && war.to.id != selectedId) return;
        GameStatistics statistics = GameStatistics.getInstance();
        if (winner == selectedId) {
            statistics.warsWon++;
            statistics.bestWinStreak = Math.max(statistics.bestWinStreak, ++statistics.currentWinStreak);
            if (war.rebellion && war.to.id == selectedId) statistics.revolutionsSuppressed++;
        } else {
            statistics.warsLost++;
            statistics.currentWinStreak = 0;
        }
        statistics.save();
    }

    /** Pixels taken by taker from loser: kept as taker's land, or handed back to their owner. */
    private void settle(LongSet captured, int taker, int loser, boolean keep) {
        LongSet.LongSetIterator it = captured.iterator();
        HashSet<Long> keys = new HashSet<Long>();
        while (it.hasNext) keys.add(it.next());
        for (long key : keys) {
            int x = (int) (key >> 32), y = (int) key;
            if (colorAt(x, y) != taker) continue;
            if (keep) setOwner(x, y, taker);
            else capture(x, y, ownerAt(x, y), null);
        }
    }

    private void finish(War war) {
        war.ended = true;
        war.active = false;
        wars.remove(war);
        activeWars.remove(war);
        warsByPair.remove(packSortedPair(war.from.id, war.to.id));
        markEnemies(war.from, war.to, false);
        if (selectedWar == war) selectedWar = null;
        changedKeys.add(war.from.id);
        changedKeys.add(war.to.id);
        stateVersion++;
        refresh();
    }

    /** While their war lasts, the two nations' countries list each other among their active enemies. */
    private static void markEnemies(NationInfo a, NationInfo b, boolean atWar) {
        ConcurrentHashMap<String, ru.nortarex.david.cgs.game.CountryState> countries = ru.nortarex.david.cgs.game.GameState.current().countries;
        ru.nortarex.david.cgs.game.CountryState ca = countries.get(a.name), cb = countries.get(b.name);
        if (ca == null || cb == null) return;
        if (atWar) {
            ca.activeEnemies.add(b.name);
            cb.activeEnemies.add(a.name);
        } else {
            ca.activeEnemies.remove(b.name);
            cb.activeEnemies.remove(a.name);
            // the AI's post-war peace counts from here
            ca.lastWarEndDay = cb.lastWarEndDay = GameState.current().day;
        }
    }

    /** The winner of the pending demand gets the land the loser ceded, then peace is signed. */
    public void signDemand(War war) {
        int winner = (war.demandReversed ? war.to : war.from).id;
        signPeace(war, winner == war.from.id ? 5 : 6);
        resetPlayer(war);
    }

    /** Capitulation: the loser hands every pixel the winner occupies over and the war ends. */
    public void resolveCapitulation(War war, int winner, int loser) {
        war.capitulated = true;
        war.isCapitulation = true;
        if (winner == selectedId) GameStatistics.getInstance().countriesCapitulated++;
        signPeace(war, winner == war.from.id ? 5 : 6);
    }

    /**
     * A side whose capitulation score is full (the war report's meter) capitulates, unless the
     * match turned capitulation off or listed its nation: a war of the player's is marked
     * capitulating and announced (its event's button resolves it), any other is resolved at once.
     */
    private void checkCapitulation(War war) {
        GameState gs = GameState.current;
        if (war.capitulating || war.rebellion || gs == null || gs.capitulationDisabled) return;
        boolean defenderFalls = capitulationScore(war, false) >= 0.75f;
        if (!defenderFalls && capitulationScore(war, true) < 0.75f) return;
        NationInfo loser = defenderFalls ? war.to : war.from, winner = defenderFalls ? war.from : war.to;
        if (gs.noCapitulationSet.contains(loser.id)) return;
        DefenseTask resolve = new DefenseTask(this, war, winner.id, loser.id);
        if (selectedId == -1 || war.from.id != selectedId && war.to.id != selectedId) {
            war.capitulating = true;
            resolve.run();
            return;
        }
        // another prompt is up: the capitulation is announced on a later day
        if (activeDemand != null) return;
        war.capitulating = true;
        PendingAction event = new PendingAction();
        event.kind = 1;
        event.title = loser.getDisplayName();
        event.label = winner.getDisplayName();
        event.onAccept = resolve;
        activeDemand = event;
    }

    /**
     * A bot winning its war against the player (by the measure that lets the player dictate,
     * MapScreen.DICTATE_PROGRESS, turned round) demands once the land it occupies, measured by measureDemand
     * (the Sign check measures it again); the prompt's accept opens the concession painting, its refuse
     * (PeaceAction, accept false) starts the war's cooldown, after which the bot asks again. flipped
     * and reversed: the player is the to side; demandReversed: the bot is.
     */
    private void openDemand(War war) {
        boolean playerIsTo = war.to.id == selectedId;
        NationInfo bot = playerIsTo ? war.from : war.to;
        if (war.hasDemand || war.cooldown > 0f || activeDemand != null || !playerIsTo && war.from.id != selectedId || visited2.contains(bot.id)
                || (playerIsTo ? war.progress : -war.progress) < MapScreen.DICTATE_PROGRESS) return;
        PixelSet wanted = war.wanted = new PixelSet();
        LongSet.LongSetIterator it = (playerIsTo ? war.attackerCapturedPixels : war.defenderCapturedPixels).iterator();
        while (it.hasNext) wanted.addPixel(it.next());
        measureDemand(war, bot.id, null);
        war.hasDemand = war.demandActive = war.cessionOpen = true;
        war.flipped = war.reversed = playerIsTo;
        war.demandReversed = !playerIsTo;
        war.optionIndex = playerIsTo ? 0 : 1;
        PendingAction event = new PendingAction();
        event.kind = 6;
        event.title = bot.getDisplayName();
        event.label = (playerIsTo ? war.to : war.from).getDisplayName();
        event.onAccept = () -> {
            app.ui.MapLayer layer = MapScreen.instance.warLayer;
            layer.pendingWar = war;
            layer.setInteractive(true);
            new app.ui.ConcessionOfferTask(layer).run();
        };
        event.onEnd = () -> MapScreen.instance.sendAction(new ru.nortarex.david.cgs.game.actions.PeaceAction(0, war.from.id, war.to.id, false));
        activeDemand = event;
    }

    /**
     * Measures a bot's demand as the checks measure an offer: its land as it stands, only the cells
     * that the board's OK takes (isReachable) kept and the parts cut off from the bot's land dropped;
     * requiredValue and totalPixels on a fresh influence map, as the board's OK, minScore and minSize
     * on the painting's map (grid) as the Sign check, or on the fresh one when grid is null.
     */
    public void measureDemand(War war, int botId, InfluenceUtils.InfluenceGrid grid) {
        PixelSet measured = new PixelSet();
        for (Long key : war.wanted)
            if (InfluenceUtils.isReachable(colorGrid, ownerGrid2, (int) (key >> 32), (int) (key & 0xFFFFFFFFL), botId, selectedId)) measured.addPixel(key);
        InfluenceUtils.countEnclosedCells(this, measured, botId, war.borderOnly);
        int[] bounds = InfluenceUtils.computeBounds(this, war, botId, selectedId);
        war.requiredValue = bounds == null ? 0 : (int) InfluenceUtils.buildInfluence(this, botId, selectedId, bounds).sumWeight(measured);
        war.minScore = grid != null ? grid.totalScore(measured) : war.requiredValue;
        war.totalPixels = war.minSize = measured.size();
    }

    /** A side's capitulation score as the war report computes it (0.75 is full capitulation). */
    public float capitulationScore(War war, boolean attacker) {
        NationInfo side = attacker ? war.from : war.to;
        CountryState state = GameState.current().countries.get(side.name);
        float occupied = Math.max(0f, Math.min(1f, 1f - (float) side.population / Math.max(1, side.maxPopulation)));
        float loss = Math.max(occupied, (float) (attacker ? war.attackerLosses : war.defenderLosses).count / Math.max(1, side.maxPopulation));
        boolean nuclear = isAlliedKey(war.from.id) || isAlliedKey(war.to.id);
        return War.combinedScore(loss, state != null ? state.getWarExhaustion() : 0f,
                state != null ? state.getNuclearDevastation() : 0f, nuclear);
    }

    /** A rebellion that has won: the rebels keep what they hold. */
    public void resolveRebellion(War war) {
        signPeace(war, 5);
    }

    /** Once a war ends in peace, the allies of either side leave their wars against the other side. */
    public void handleAllyLeavesWar(War war) {
        for (War other : new ArrayList<War>(wars)) {
            if (other == war || other.ended) continue;
            boolean sameFrom = other.to == war.to && areAllied(other.from.id, war.from.id);
            boolean sameTo = other.to == war.from && areAllied(other.from.id, war.to.id);
            if (sameFrom || sameTo) signPeace(other, 8);
        }
    }

    /** True while a diplomatic offer waits for the player. */
    public boolean hasPendingAction() {
        return activeDemand != null;
    }

    /** True while a peace offer involving the nation is open. */
    public boolean hasPendingPeace(int colorKey) {
        for (War w : activeWars) if (w.from.id == colorKey || w.to.id == colorKey) return true;
        return false;
    }

    /** An AI wave in a war: the nation commits its supply to its side against the target. */
    public void planWave(War war, int colorKey, int targetKey, float intensity, float scale) {
        assignSupportTarget(war, colorKey, targetKey == war.to.id, intensity * scale);
    }

    /** Closes a war's open peace offer. */
    public void removeCountry(War war) {
        activeWars.remove(war);
        war.peaceOffered = false;
        war.offerOpen = false;
    }

    /** Queues a call-to-arms: ally joins the war against target unless it already fights it. */
    public boolean queueOrMove(int ally, int target, NationInfo sender, NationInfo receiver) {
        if (sender == null || receiver == null || findWar(ally, target) != null) return false;
        PendingAction action = new PendingAction();
        action.kind = 3;
        action.title = sender.getDisplayName();
        action.label = receiver.getDisplayName();
        action.onAccept = () -> declareWar(ally, target, "Calling Allies", true);
        if (activeDemand != null) return false;
        activeDemand = action;
        return true;
    }

    /** Points a nation's supply in a war at a side. */
    public void assignSupportTarget(War war, int colorKey, boolean fromSide, float share) {
        NationInfo n = playersByColor.get(colorKey);
        long amount = (long) ((n != null ? n.pixels : 0) * share);
        if (fromSide) war.fromBase += amount;
        else war.toBase += amount;
        if (fromSide) war.attackerSponsoredPixels += amount;
        else war.defenderSponsoredPixels += amount;
    }

    /**
     * A side's war score in percent, 0..100: the two sides' scores add up to 100, 50 each while
     * the war is even, and follow the war's progress (progress 0.8 gives the attacker 90, the
     * defender 10). The war report names the leader with it; the peace conference's budget is it.
     */
    public int computeSupportScore(War war, boolean fromSide) {
        return Math.round(50f * (1f + (fromSide ? war.progress : -war.progress)));
    }

    /** Land that would change hands if the side won now. */
    public int computeTransfer(War war, boolean fromSide) {
        return (fromSide ? war.attackerCapturedPixels : war.defenderCapturedPixels).size;
    }

    /** Defence of a side: its strength scaled by how much of its land it still holds. */
    public float computeDefensePower(War war, boolean fromSide) {
        NationInfo n = fromSide ? war.from : war.to;
        if (n == null) return 0f;
        return Math.max(1, n.strength) * (n.startCells > 0 ? (float) n.pixels / n.startCells : 1f);
    }

    /** How hard the nation pushes in its wars: its strength over the number of wars it fights. */
    public int warPressure(NationInfo nation) {
        if (nation == null) return 0;
        int n = 0;
        for (War w : wars) if (!w.ended && (w.from == nation || w.to == nation)) n++;
        return Math.max(1, nation.strength > 0 ? nation.strength : nation.pixels) / Math.max(1, n);
    }

    /**
     * The opponent's peace stance: 2 (accept) once it has lost 15% of the war (at a quarter the player
     * dictates), 1 (hopeful) while the war is even, giving the days until it reconsiders, 0 while it
     * is advancing.
     */
    public AttackDecision evaluateAttack(War war, int colorKey) {
        if (war == null || war.ended) return null;
        float mine = colorKey == war.from.id ? war.progress : -war.progress;
        if (mine < -0.15f) return new AttackDecision(2, 0);
        if (mine <= 0.05f) return new AttackDecision(1, Math.max(1, 30 - (int) war.warDuration % 30));
        return new AttackDecision(0, 0);
    }

    /** True while the nation is the target of the local player's current attack. */
    public boolean hasActiveBubble(int colorKey) {
        Region region = attackController.getTarget();
        return region != null && region.phase == 0 && region.targetId == colorKey;
    }

    /**
     * Tests whether attacker could take the pixel from defender now: defender holds it and the
     * attacker holds a pixel next to it.
     */
    public boolean tryFlipTile(int x, int y, int attacker, int defender) {
        if (colorAt(x, y) != defender) return false;
        for (int d = 0; d < 4; d++) if (colorAt(x + DIRECTIONS[d][0], y + DIRECTIONS[d][1]) == attacker) return true;
        return false;
    }

    /** Ends a clicked attack: a won one takes the defender's pixels within 5 px of its centre. */
    public void resolveBubble(Region region, boolean won) {
        War war = findWar(region.ownerId, region.targetId);
        if (!won || war == null) return;
        for (int dy = -5; dy <= 5; dy++)
            for (int dx = -5; dx <= 5; dx++)
                if (dx * dx + dy * dy <= 25 && colorAt(region.x + dx, region.y + dy) == region.targetId)
                    capture(region.x + dx, region.y + dy, region.ownerId, war);
        if (war.from.id == region.ownerId) war.attackerBattlesWon++;
        else war.defenderBattlesWon++;
    }

    /** A click attack on another nation's land: takes the pixel if the two are at war. */
    public void fireAt(int attacker, int target, float power, int x, int y, boolean naval, float scaleX, float scaleY) {
        War war = findWar(attacker, target);
        if (war == null) return;
        int r = Math.max(1, (int) (power * scaleX));
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++)
                if (tryFlipTile(x + dx, y + dy, attacker, target) || colorAt(x + dx, y + dy) == target && dx == 0 && dy == 0 && naval)
                    capture(x + dx, y + dy, attacker, war);
    }

    /** Moves control of a pixel to taker and records it on the war. */
    private void capture(int x, int y, int taker, War war) {
        int before = colorAt(x, y);
        if (before == taker || !isLand(x, y)) return;
        colorGrid.set(x, y, taker);
        strengthLayer.set(x, y, 1);
        long key = packPair(x, y);
        if (war != null) {
            if (taker == selectedId) GameStatistics.getInstance().provincesConquered++;
            LongSet mine = taker == war.from.id ? war.attackerCapturedPixels : war.defenderCapturedPixels;
            LongSet theirs = taker == war.from.id ? war.defenderCapturedPixels : war.attackerCapturedPixels;
            if (!theirs.remove(key)) mine.add(key);
        }
        changedTiles.add(key);
        touched(before);
        touched(taker);
    }

    private void setOwner(int x, int y, int owner) {
        int before = ownerAt(x, y);
        countConquest(x, y, before, owner);
        ownerGrid2.set(x, y, owner);
        colorGrid.set(x, y, owner);
        changedTiles.add(packPair(x, y));
        touched(before);
        touched(owner);
    }

    /**
     * Land that changed hands since the last refresh, by packPair2(owner, homeland): cells gained
     * (or, negative, lost) of another nation's homeland (the core grid). refresh books them as the
     * owner's conquered regions, which land integration then makes its own.
     */
    private final HashMap<Long, Integer> conquests = new HashMap<Long, Integer>();

    private void countConquest(int x, int y, int before, int owner) {
        int home = coreGrid.get(x, y);
        if (home == -1 || before == owner) return;
        if (before != -1 && before != home && !transferMask.isSetCell(x, y)) conquests.merge(packPair2(before, home), -1, Integer::sum);
        if (owner != -1 && owner != home) {
            conquests.merge(packPair2(owner, home), 1, Integer::sum);
            // conquered land is not integrated (yet) in its new owner
            transferMask.markCellsFromRegions(new int[]{y, x, 1}, null, 0);
        }
    }

    private void bookConquests() {
        ru.nortarex.david.cgs.game.GameState gs = ru.nortarex.david.cgs.game.GameState.current;
        if (gs == null) {
            conquests.clear();
            return;
        }
        for (java.util.Map.Entry<Long, Integer> e : conquests.entrySet()) {
            int owner = (int) (e.getKey() >> 32), home = (int) (long) e.getKey();
            NationInfo nation = playersByColor.get(owner);
            ru.nortarex.david.cgs.game.CountryState country = nation != null ? gs.countries.get(nation.name) : null;
            if (country == null) continue;
            ru.nortarex.david.cgs.game.CountryState.ConqueredRegion region = country.getLandIntegration(home);
            if (region == null) {
                if (e.getValue() <= 0) continue;
                region = new ru.nortarex.david.cgs.game.CountryState.ConqueredRegion();
                region.homelandKey = home;
                NationInfo homeland = playersByColor.get(home);
                region.homelandName = homeland != null ? homeland.name : originalTags.get(home);
                country.landIntegrations.add(region);
            }
            region.cells = Math.max(0f, region.cells + e.getValue());
            region.paidCells = Math.min(region.paidCells, region.cells);
            region.integratedCells = Math.min(region.integratedCells, region.cells);
            if (region.cells <= 0f) country.landIntegrations.remove(region);
        }
        conquests.clear();
    }

    private void touched(int colorKey) {
        if (colorKey != -1) {
            changedKeys.add(colorKey);
            territoryVersions.put(colorKey, territoryVersion(colorKey) + 1);
        }
        derivedDirty = true;
        changeStamp++;
        stateVersion++;
    }

    /** Hands pixels from one nation to another (ownership and control). */
    public void transferTiles(int to, int from, Set<Long> pixels) {
        if (pixels == null) return;
        for (Long key : new ArrayList<Long>(pixels)) {
            int x = (int) (key >> 32), y = (int) (long) key;
            if (inside(x, y) && (from == -1 || ownerAt(x, y) == from || colorAt(x, y) == from)) setOwner(x, y, to);
        }
        refresh();
    }

    public void transferTiles(int to, Integer from, Set<Long> pixels) {
        transferTiles(to, from == null ? -1 : from.intValue(), pixels);
    }

    /** Annexes: every pixel of from passes to to; with integrate the nation is removed. */
    public void transferProvince(int to, int from, boolean integrate) {
        for (int i = 0; i < width * height; i++) {
            if (ownerGrid2.getFlat(i) == from || colorGrid.getFlat(i) == from) setOwner(i % width, i / width, to);
        }
        for (War w : new ArrayList<War>(wars)) if (w.from.id == from || w.to.id == from) signPeace(w, 8);
        if (integrate) playersByColor.remove(from);
        refresh();
    }

    /** Applies one pixel of a peace treaty: control and ownership pass from cur to newColor. */
    public void ownershipTransitionApplier(int x, int y, int newColor, int cur, War war, boolean keepControl) {
        if (colorAt(x, y) != cur && ownerAt(x, y) != cur) return;
        if (keepControl) capture(x, y, newColor, war);
        else setOwner(x, y, newColor);
    }

    // --- map objects ---

    /** Adds clicks to the player's silo at (x, y), building one there first if needed. */
    public void addClick(int owner, int x, int y, int clicks) {
        for (Launcher l : listeners2) if (l.x == x && l.y == y && l.ownerColorKey == owner) { l.clicks += clicks; return; }
        Launcher l = new Launcher();
        l.x = x; l.y = y; l.ownerColorKey = owner; l.clicks = clicks;
        listeners2.add(l);
    }

    /** Adds clicks to the fortification at (x, y), building one there first if needed. */
    public void addClickAt(int owner, int x, int y, int clicks) {
        for (Building b : listeners) if (b.x == x && b.y == y && b.ownerColorKey == owner) { b.clicks += clicks; return; }
        Building b = new Building();
        b.x = x; b.y = y; b.ownerColorKey = owner; b.clicks = clicks;
        listeners.add(b);
    }

    /** Adds clicks to the air defence site at (x, y), building one there first if needed. */
    public void addClickPoints(int owner, int x, int y, int clicks) {
        for (Artillery a : airDefenses) if (a.x == x && a.y == y && a.ownerColorKey == owner) { a.clicks += clicks; return; }
        Artillery a = new Artillery();
        a.x = x; a.y = y; a.ownerColorKey = owner; a.clicks = clicks;
        airDefenses.add(a);
    }

    /** Marks the fortification at (x, y) as planned, to be started by startPlannedForts. */
    public void addPlannedClick(int owner, int x, int y, int clicks) {
        for (Building b : listeners) if (b.x == x && b.y == y && b.ownerColorKey == owner) b.planned = true;
    }

    public void startPlannedForts(int owner) {
        for (Building b : listeners) if (b.ownerColorKey == owner) b.planned = false;
    }

    /** Puts a new army unit of the owner at (x, y) with the given share of full strength. */
    public ArmyUnit spawnUnit(int owner, ArmyComposition composition, String name, float strength, int x, int y) {
        ArmyUnit unit = new ArmyUnit(owner, x, y, composition);
        unit.name = name;
        unit.maxStrength = composition.getTotal();
        unit.strength = unit.maxStrength * strength;
        spatialIndex.units.put(unit.id, unit);
        NationInfo n = playersByColor.get(owner);
        if (n != null) n.armies++;
        return unit;
    }

    /**
     * Spawns the armies WarBalance queued ({colour key, tier 1..6}): one division per queued
     * entry, of the nation's professional template (WarBalance.buildProTemplate), on its land
     * nearest its centre.
     */
    private void spawnQueued() {
        for (int[] spawn : new ArrayList<int[]>(pendingSpawns)) {
            pendingSpawns.remove(spawn);
            NationInfo nation = playersByColor.get(spawn[0]);
            float[] c = centerOf(spawn[0]);
            int[] at = nation != null && c != null ? findNearestTile(spawn[0], (int) c[0], (int) c[1]) : null;
            if (at == null) continue;
            CountryState country = countryOf(spawn[0]);
            spawnUnit(spawn[0], WarBalance.buildProTemplate(country != null ? country.armyDoctrine : null, country, false),
                    nation.tag, 1f, at[0], at[1]);
        }
    }

    /** A grid for marking pixels, cleared for each use. */
    public BitGrid acquireFlagGrid() {
        flagGrid.clear();
        return flagGrid;
    }

    // --- the simulation ---

    /** One step of the world: every war's front moves and the peace cooldowns run down. */
    public void advance(float delta) {
        if (paused) return;
        clock += delta;
        land();
        for (War war : new ArrayList<War>(wars)) {
            if (war.ended) continue;
            war.ageTicks += delta;
            war.warDuration += delta;
            war.peaceCooldown = Math.max(0f, war.peaceCooldown - delta);
            war.cooldown = Math.max(0f, war.cooldown - delta);
            if (!war.paused && !war.ceasefireActive) fight(war);
            if (!war.ended) checkCapitulation(war);
            if (!war.ended) openDemand(war);
        }
        spawnQueued();
        if (dirty3) {
            // Pockets cut off by this step's captures fall to the side around them.
            ArrayList<int[]> pairs = new ArrayList<int[]>();
            for (War war : wars) if (!war.ended) pairs.add(new int[]{war.from.id, war.to.id});
            new EncirclementTask(this, pairs).run();
        }
        if (!paused2 && frontStamp != stateVersion && Budget.platformConfig != null) {
            // The front units (war.units) follow the moved fronts; the task merges them on the
            // application thread and clears paused2.
            frontStamp = stateVersion;
            paused2 = true;
            ArrayList<int[]> pairs = new ArrayList<int[]>();
            for (War war : wars) if (!war.ended) pairs.add(new int[]{war.from.id, war.to.id});
            new FrontRebuildTask(this, pairs, navalFronts).run();
        }
        for (java.util.Map.Entry<Long, Float> e : peaceCooldowns.entrySet()) e.setValue(e.getValue() - delta);
        for (java.util.Map.Entry<Integer, Float> e : cityMap.entrySet()) e.setValue(e.getValue() - delta);
    }

    /**
     * One day of battle along a war's front: each side takes front pixels of the other in
     * proportion to its battle odds (CombatMath: forces, technology, efficiency, difficulty), along
     * its attack routes and not where the other's plans hold (takeFront), and both sides' forces
     * wear down, the side the odds favour less.
     */
    private void fight(War war) {
        rebuildFront(war);
        int att = war.from.id, def = war.to.id;
        double odds = battleOdds(war);
        int front = Math.max(war.fromTiles.size, war.toTiles.size);
        int takeA = share((float) (front * 0.1 * odds / (odds + 1)));
        int takeD = share((float) (front * 0.1 / (odds + 1)));
        takeFront(war, war.toTiles, att, def, takeA);
        takeFront(war, war.fromTiles, def, att, takeD);
        // A period's 45% loss split by the odds, as CombatMath.refinedOdds projects it, spread over the period's days.
        GameState gs = GameState.current;
        float periodDays = (gs != null ? Math.max(1, gs.turnLength) : 1) * 73f;
        attrition(war, true, 0.45 / (odds + 1) / periodDays);
        attrition(war, false, 0.45 * odds / (odds + 1) / periodDays);
        int a = war.attackerCapturedPixels.size, d = war.defenderCapturedPixels.size;
        war.warScore = a - d;
        war.progress = Math.max(-1f, Math.min(1f, (a - d) / (float) Math.max(1, Math.min(war.fromBase, war.toBase))));
        refresh();
    }

    /** Odds of the attacker against the defender; a world without their countries compares strength, or else size. */
    private double battleOdds(War war) {
        GameState gs = GameState.current;
        CountryState ca = gs != null ? gs.countries.get(war.from.name) : null;
        CountryState cd = gs != null ? gs.countries.get(war.to.name) : null;
        if (ca != null && cd != null) {
            // two sides with no forces at all fight even (duelOdds would give the attacker its floor)
            if (ca.calculateTotalStrength() <= 0 && cd.calculateTotalStrength() <= 0) return CombatMath.strengthRatio(ca, cd);
            return CombatMath.oddsWithFallback(ca, cd, war.from.id, war.to.id, this);
        }
        float sa = Math.max(1, war.from.strength > 0 ? war.from.strength : war.from.pixels);
        float sd = Math.max(1, war.to.strength > 0 ? war.to.strength : war.to.pixels);
        return sa / sd;
    }

    /** One side loses this fraction of its forces: infantry as casualties, the rest as equipment. */
    private void attrition(War war, boolean attacker, double fraction) {
        GameState gs = GameState.current;
        CountryState c = gs != null ? gs.countries.get((attacker ? war.from : war.to).name) : null;
        if (c == null) return;
        long men = Math.round(c.infantry * fraction);
        long art = Math.round(c.artillery * fraction), tanks = Math.round(c.tanks * fraction), air = Math.round(c.aircraft * fraction);
        c.infantry -= men;
        c.artillery -= art;
        c.tanks -= tanks;
        c.aircraft -= air;
        c.totalCasualties += men;
        if ((attacker ? war.to : war.from).id == selectedId) GameStatistics.getInstance().casualtiesInflicted += men;
        if (attacker) {
            war.manpower = war.attackerCasualties += men;
            war.equipment = war.attackerEquipLoss += art + tanks + air;
        } else {
            war.defenderManpower = war.defenderCasualties += men;
            war.defenderEquipment = war.defenderEquipLoss += art + tanks + air;
        }
    }

    /** A share of pixels as a count: the whole part, plus one with the fraction as probability. */
    private int share(float amount) {
        int whole = (int) amount;
        return whole + (random.nextFloat() < amount - whole ? 1 : 0);
    }

    /**
     * taker takes count of loser's front pixels at random, but an attack route of taker's on loser
     * (or on no one) draws them along it (alongRoute); a pixel that holds for loser (holds) stays
     * its own.
     */
    private void takeFront(War war, LongSet tiles, int taker, int loser, int count) {
        if (count > 0 && tiles.size > 0) dirty3 = true;
        if (count <= 0 || tiles.size == 0) return;
        long[] keys = new long[tiles.size];
        LongSet.LongSetIterator it = tiles.iterator();
        int n = 0;
        while (it.hasNext && n < keys.length) keys[n++] = it.next();
        CountryState attacking = countryOf(taker), holding = countryOf(loser);
        int[] routes = attacking != null && WarBalance.hasLineFor(loser, attacking.armyPlans) ? attacking.armyPlans : null;
        for (int i = 0; i < count && n > 0; i++) {
            int pick = random.nextInt(n);
            if (routes != null) pick = alongRoute(keys, n, loser, routes, pick);
            long key = keys[pick];
            keys[pick] = keys[--n];
            int x = (int) (key >> 32), y = (int) key;
            if (!holds(holding, taker, x, y)) capture(x, y, taker, war);
        }
    }

    /**
     * The front pixel nearest an attack route (the nearest route's segment from its start toward
     * the target's point).
     */
    private int alongRoute(long[] keys, int n, int loser, int[] routes, int pick) {
        int best = pick;
        float nearest = Float.MAX_VALUE;
        for (int k = 0; k < n; k++) {
            int x = (int) (keys[k] >> 32), y = (int) keys[k];
            int r = WarBalance.nearestLine(x, y, loser, routes);
            float d = WarBalance.distanceSquaredToSegment(x, y, WarBalance.lineX1(r, routes), WarBalance.lineY1(r, routes),
                    routes[r * 6 + 3], WarBalance.lineY2(r, routes));
            if (d < nearest) {
                nearest = d;
                best = k;
            }
        }
        return best;
    }

    /**
     * True when a front pixel holds for its country: within a stroke's point spacing (7) of its
     * defence line, or of a guard (plan kind 0) it keeps on its border with taker.
     */
    private static boolean holds(CountryState c, int taker, int x, int y) {
        if (c == null) return false;
        float r = 7f * WarBalance.scale;
        if (WarBalance.isNearPath(c.defenceLine, x, y, r)) return true;
        int[] plans = c.armyPlans;
        for (int k = 0; k < WarBalance.routeCount(plans); k++) {
            int i = k * 6;
            if (plans[i] == 0 && plans[i + 5] == taker
                    && WarBalance.distanceSquaredToSegment(x, y, plans[i + 1], plans[i + 2], plans[i + 3], plans[i + 4]) <= r * r) return true;
        }
        return false;
    }

    /**
     * Landings under way (a country's landingOps: beach, embark point, target, days under way,
     * ETA, landed): each day brings them a day nearer. Once one's ETA has passed in a war with its
     * target, its troops land: the target's pixels at the beach change hands and a front opens.
     */
    private void land() {
        for (NationInfo nation : new ArrayList<NationInfo>(playersByColor.values())) {
            CountryState c = countryOf(nation.id);
            int[] ops = c != null ? c.landingOps : null;
            for (int i = 0; i < WarBalance.markerCount(ops); i++) {
                int at = i * 8, target = ops[at + 4], days = ops[at + 5] + 1;
                if (ops[at + 7] == 1) continue;
                War war = findWar(nation.id, target);
                boolean landed = war != null && days >= ops[at + 6];
                for (int d = -1; landed && d < DIRECTIONS.length; d++) {
                    int x = ops[at] + (d < 0 ? 0 : DIRECTIONS[d][0]), y = ops[at + 1] + (d < 0 ? 0 : DIRECTIONS[d][1]);
                    if (colorAt(x, y) == target) capture(x, y, nation.id, war);
                }
                ops = WarBalance.updateMarker(i, days, ops, landed ? 1 : 0);
            }
            if (c != null) c.landingOps = ops;
        }
    }

    /** True when one of the nation's landings put its troops on this beach. */
    private boolean landedAt(int colorKey, int x, int y) {
        CountryState c = countryOf(colorKey);
        int[] ops = c != null ? c.landingOps : null;
        for (int i = 0; i < WarBalance.markerCount(ops); i++) {
            if (ops[i * 8 + 7] == 1 && ops[i * 8] == x && ops[i * 8 + 1] == y) return true;
        }
        return false;
    }

    /** The country of a nation in the running match, or null. */
    private CountryState countryOf(int colorKey) {
        GameState gs = GameState.current;
        NationInfo n = playersByColor.get(colorKey);
        return gs != null && n != null ? gs.countries.get(n.name) : null;
    }

    /** Front pixels of both sides of a war: pixels each controls next to the other's. */
    private void rebuildFront(War war) {
        war.fromTiles.clear();
        war.toTiles.clear();
        int att = war.from.id, def = war.to.id;
        for (long key : ownerSetOf(def)) {
            int x = (int) (key >> 32), y = (int) key;
            for (int d = 0; d < 4; d++) {
                int nx = x + DIRECTIONS[d][0], ny = y + DIRECTIONS[d][1];
                if (colorAt(nx, ny) == att) {
                    war.toTiles.add(key);
                    war.fromTiles.add(packPair(nx, ny));
                }
            }
        }
        war.fromCells = war.fromTiles;
        war.toCells = war.toTiles;
    }

    /**
     * Rebuilds what is derived from the grids when they changed: each nation's pixel set, size,
     * centre and neighbours.
     */
    public void refresh() {
        if (!conquests.isEmpty()) bookConquests();
        if (!derivedDirty) return;
        derivedDirty = false;
        HashMap<Integer, PixelSet> sets = new HashMap<Integer, PixelSet>();
        HashMap<Integer, double[]> sums = new HashMap<Integer, double[]>();
        HashMap<Integer, Set<Integer>> adj = new HashMap<Integer, Set<Integer>>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = colorGrid.get(x, y);
                if (c == -1) continue;
                PixelSet set = sets.get(c);
                if (set == null) sets.put(c, set = new PixelSet());
                set.addPixel(packPair(x, y));
                double[] s = sums.get(c);
                if (s == null) sums.put(c, s = new double[3]);
                s[0] += x; s[1] += y; s[2]++;
                for (int d = 0; d < 2; d++) {
                    int n = colorAt(x + DIRECTIONS[d * 2][0], y + DIRECTIONS[d * 2][1]);
                    if (n != -1 && n != c) {
                        adj.computeIfAbsent(c, k -> new HashSet<Integer>()).add(n);
                        adj.computeIfAbsent(n, k -> new HashSet<Integer>()).add(c);
                    }
                }
            }
        }
        ownerSets.clear();
        ownerSets.putAll(sets);
        adjacency.clear();
        adjacency.putAll(adj);
        centers.clear();
        for (java.util.Map.Entry<Integer, double[]> e : sums.entrySet()) {
            double[] s = e.getValue();
            centers.put(e.getKey(), new float[]{(float) (s[0] / s[2]), (float) (s[1] / s[2])});
        }
        for (NationInfo n : playersByColor.values()) {
            PixelSet set = sets.get(n.id);
            n.pixels = set != null ? set.size() : 0;
            n.defeated = n.pixels == 0;
            // the land a nation controls is its population (the war report's occupied share)
            n.population = n.pixels;
            n.maxPopulation = Math.max(n.maxPopulation, n.pixels);
        }
        ArrayList<NationInfo> bySize = new ArrayList<NationInfo>(playersByColor.values());
        Collections.sort(bySize, (a, b) -> Integer.compare(b.pixels, a.pixels));
        for (int i = 0; i < bySize.size(); i++) bySize.get(i).rank = i + 1;
        fallbackOwnerMap = GridGraph.fromRuns(ownerGrid2.toArray(), width, height);
        version++;
    }

    /** Readies the derived data before the first frame. */
    public void prepareGrid() {
        refresh();
        if (dirtyTracker == null) dirtyTracker = new RegionTracker(width, height, colorGrid);
    }

    /** Sets up the match from a record: re-declares the recorded war. */
    public void applyRecord(WarRecord record) {
        if (record != null) declareWar(record.attacker, record.defender, record.reason, true);
    }

    /** Pieces (4-connected) of a nation's land, each a list of packed pixels. */
    private List<List<Long>> components(int owner) {
        List<List<Long>> parts = new ArrayList<List<Long>>();
        HashSet<Long> seen = new HashSet<Long>();
        for (long start : ownerSetOf(owner)) {
            if (!seen.add(start)) continue;
            List<Long> part = new ArrayList<Long>();
            part.add(start);
            for (int i = 0; i < part.size(); i++) {
                long key = part.get(i);
                int x = (int) (key >> 32), y = (int) key;
                for (int d = 0; d < 4; d++) {
                    int nx = x + DIRECTIONS[d][0], ny = y + DIRECTIONS[d][1];
                    long nk = packPair(nx, ny);
                    if (colorAt(nx, ny) == owner && seen.add(nk)) part.add(nk);
                }
            }
            parts.add(part);
        }
        return parts;
    }

    /** Per-row owner colours restricted to the given colours (others -1), for the renderer. */
    public int[][] buildOwnerGrid(HashSet ids) {
        int[][] rows = colorGrid.toArray();
        if (ids != null) {
            for (int[] row : rows)
                for (int x = 0; x < row.length; x++)
                    if (row[x] != -1 && !ids.contains(row[x])) row[x] = -1;
        }
        return rows;
    }

    /** The whole control map, run-length encoded, for a multiplayer guest. */
    public NetworkProtocol.FullTerritorySyncMessage createFullSyncMessage(int tick) {
        NetworkProtocol.FullTerritorySyncMessage msg = new NetworkProtocol.FullTerritorySyncMessage();
        msg.mapWidth = width;
        msg.mapHeight = height;
        msg.tickNumber = tick;
        ArrayList<int[]> runs = new ArrayList<int[]>();
        int n = width * height;
        for (int i = 0; i < n; ) {
            int c = colorGrid.getFlat(i), j = i + 1;
            while (j < n && colorGrid.getFlat(j) == c) j++;
            runs.add(new int[]{c, j - i});
            i = j;
        }
        msg.runColors = new int[runs.size()];
        msg.runLengths = new int[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            msg.runColors[i] = runs.get(i)[0];
            msg.runLengths[i] = runs.get(i)[1];
        }
        return msg;
    }

    /** Replaces the control map with the host's. */
    public void applyFullSync(NetworkProtocol.FullTerritorySyncMessage msg) {
        if (msg.mapWidth != width || msg.mapHeight != height) return;
        int i = 0;
        for (int r = 0; r < msg.runColors.length; r++)
            for (int k = 0; k < msg.runLengths[r] && i < width * height; k++) colorGrid.setFlat(i++, msg.runColors[r]);
        touched(-1);
        refresh();
    }

    // --- save and load ---

    /**
     * Puts a saved match back on this freshly loaded world: the control map (map.png in the save
     * folder, one pixel a cell, white for nobody) and the AI map (naval_map.png), the nations that
     * the match made or removed, the wars with the land each side took, the map objects and army
     * units, the integration marks, the peace cooldowns and the clock. Ownership follows control
     * except where a war's captured pixels say the other side owns them.
     */
    public void restore(ru.nortarex.david.cgs.game.GameSave save, FileHandle folder) {
        if (save == null) return;
        ru.nortarex.david.cgs.game.GameFlags.migrateLegacyColorKey(save, this);
        if (folder != null) {
            readGrid(folder.child("map.png"), colorGrid);
            readGrid(folder.child("naval_map.png"), ai);
        }
        for (int i = 0; i < width * height; i++) ownerGrid2.setFlat(i, colorGrid.getFlat(i));
        if (save.countryNameByColorKey != null && !save.countryNameByColorKey.isEmpty()) {
            HashMap<Integer, String> names = new HashMap<Integer, String>();
            for (java.util.Map.Entry<String, String> e : save.countryNameByColorKey.entrySet()) {
                names.put(Integer.valueOf(e.getKey()), e.getValue());
            }
            playersByColor.keySet().retainAll(names.keySet());
            for (java.util.Map.Entry<Integer, String> e : names.entrySet()) {
                NationInfo nation = playersByColor.get(e.getKey());
                if (nation == null) {
                    ru.nortarex.david.cgs.game.CountryState country = null;
                    if (save.countries != null) {
                        for (ru.nortarex.david.cgs.game.CountryState c : save.countries) {
                            if (c != null && e.getValue().equals(c.getName())) country = c;
                        }
                    }
                    nation = new NationInfo(e.getKey(), new Color(e.getKey() << 8 | 0xFF),
                            country != null && country.tag != null ? country.tag : e.getValue());
                    nation.customName = country != null ? country.customName : null;
                    playersByColor.put(e.getKey(), nation);
                }
                nation.name = e.getValue();
            }
        }
        wars.clear();
        warsByPair.clear();
        pairCounts.clear();
        if (save.activeWars != null) {
            for (ru.nortarex.david.cgs.game.GameSave.War sw : save.activeWars) {
                NationInfo a = nationNamed(sw.attackerName), d = nationNamed(sw.defenderName);
                if (a == null || d == null) continue;
                War war = new War();
                war.id = sw.uniqueId;
                war.from = a;
                war.to = d;
                war.reason = war.reasonKey = sw.reason;
                war.progress = sw.progress;
                war.warDuration = sw.warDuration;
                war.attackerCasualties = sw.attackerCasualties;
                war.defenderCasualties = sw.defenderCasualties;
                war.attackerEquipLoss = sw.attackerEquipLoss;
                war.defenderEquipLoss = sw.defenderEquipLoss;
                war.attackerBattlesWon = sw.attackerBattlesWon;
                war.defenderBattlesWon = sw.defenderBattlesWon;
                war.attackerProxyPixels = sw.attackerProxyPixels;
                war.defenderProxyPixels = sw.defenderProxyPixels;
                war.attackerSponsoredPixels = sw.attackerSponsoredPixels;
                war.defenderSponsoredPixels = sw.defenderSponsoredPixels;
                war.ceasefireActive = sw.ceasefireActive;
                war.ceasefireTimer = sw.ceasefireTimer;
                war.ceasefireStatus = sw.ceasefireStatus;
                war.peaceOffered = sw.peaceOffered;
                war.isRebel = war.isRebellion = war.rebellion = sw.isRebellion;
                war.rebelColorKey = sw.rebelColorKey;
                war.parentColorKey = sw.parentColorKey;
                war.originalParentName = sw.originalParentName;
                war.rebelFormId = sw.rebelFormId;
                war.sponsorColorKey = sw.sponsorColorKey;
                war.isCapitulation = sw.isCapitulation;
                war.attackerWonPinned = sw.attackerWonPinned;
                war.concessionRejects = sw.concessionRejects;
                if (sw.attackerCapturedPixels != null) for (Long k : sw.attackerCapturedPixels) war.attackerCapturedPixels.add(k);
                if (sw.defenderCapturedPixels != null) for (Long k : sw.defenderCapturedPixels) war.defenderCapturedPixels.add(k);
                if (sw.parentRetakenPixels != null) for (Long k : sw.parentRetakenPixels) war.parentRetakenPixels.add(k);
                markOwner(war.attackerCapturedPixels, d.id);
                markOwner(war.defenderCapturedPixels, a.id);
                wars.add(war);
                warsByPair.put(packSortedPair(a.id, d.id), war);
                Long pair = packPair2(a.id, d.id);
                pairCounts.put(pair, pairCounts.getOrDefault(pair, 0) + 1);
            }
        }
        nextId2 = save.nextWarId;
        listeners.clear();
        listeners2.clear();
        airDefenses.clear();
        if (save.activeFortifications != null) listeners.addAll(save.activeFortifications);
        if (save.activeMissileSilos != null) listeners2.addAll(save.activeMissileSilos);
        if (save.activeAirDefenses != null) airDefenses.addAll(save.activeAirDefenses);
        spatialIndex.units.clear();
        for (NationInfo n : playersByColor.values()) n.armies = 0;
        if (save.activeUnits != null) {
            for (ArmyUnit unit : save.activeUnits) {
                if (unit == null) continue;
                spatialIndex.units.put(unit.id, unit);
                ArmyUnit.reserveId(unit.id);
                NationInfo n = playersByColor.get(unit.ownerColorKey);
                if (n != null) n.armies++;
            }
        }
        eventSink.clear();
        int[] runs = save.integrationRuns;
        if (runs != null) {
            for (int i = 0; i + 2 < runs.length; i += 3) {
                for (int x = runs[i + 1]; x < runs[i + 1] + runs[i + 2]; x++) eventSink.set(x, runs[i]);
            }
        }
        cityMap.clear();
        if (save.peaceCooldowns != null) {
            for (java.util.Map.Entry<String, Float> e : save.peaceCooldowns.entrySet()) {
                long pair = Long.parseLong(e.getKey());
                peaceCooldowns.put(pair, e.getValue());
                cityMap.merge((int) (pair >> 32), e.getValue(), Math::max);
            }
        }
        clock = save.gameTimeTotal;
        touched(-1);
        refresh();
        for (War war : wars) {
            // the sizes declareWar took and the supply pointed at each side; a save without them: each side's cells less what it took plus what it lost
            war.fromBase = war.attackerProxyPixels + war.attackerSponsoredPixels;
            war.toBase = war.defenderProxyPixels + war.defenderSponsoredPixels;
            war.totalPixels = (int) war.defenderProxyPixels;
            if (war.fromBase + war.toBase == 0) {
                war.fromBase = war.from.pixels - war.attackerCapturedPixels.size + war.defenderCapturedPixels.size;
                war.toBase = war.to.pixels - war.defenderCapturedPixels.size + war.attackerCapturedPixels.size;
                war.totalPixels = (int) war.toBase;
            }
            rebuildFront(war);
        }
        politicalGrid = GridGraph.fromRuns(colorGrid.toArray(), width, height);
        map = politicalGrid;
    }

    private NationInfo nationNamed(String name) {
        if (name == null) return null;
        for (NationInfo n : playersByColor.values()) if (name.equals(n.name)) return n;
        return findPlayerByName(name);
    }

    private void markOwner(LongSet pixels, int owner) {
        LongSet.LongSetIterator it = pixels.iterator();
        while (it.hasNext) {
            long key = it.next();
            int x = (int) (key >> 32), y = (int) key;
            if (inside(x, y)) ownerGrid2.set(x, y, owner);
        }
    }

    /** A grid as the save draws it: each pixel's colour is the cell's key, white is -1. */
    private void readGrid(FileHandle file, IntGrid grid) {
        if (!file.exists()) return;
        Pixmap image = new Pixmap(file);
        try {
            if (image.getWidth() != width || image.getHeight() != height) return;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int key = image.getPixel(x, y) >>> 8;
                    grid.set(x, y, key == 0xFFFFFF ? -1 : key);
                }
            }
        } finally {
            image.dispose();
        }
    }
}
