/*
 * Generates a deterministic field of resource deposit sites for a map and indexes them for point
 * lookups. build classifies terrain types, measures coarse shore distance, scatters candidate
 * sites block by block using seeded hashing and value noise, merges nearby same-kind sites, tops
 * up belts that hold too few kinds, and appends hand-placed sites before calling buildIndex.
 * buildIndex copies the sites into the parallel site arrays, buckets them into a uniform grid that
 * nearestSite scans, and derives one cluster marker per coarse cell. Every random choice comes
 * from hash, so identical map name, size and settings always yield the same field.
 */
package deposits;

import ru.nortarex.david.cgs.game.AppContext;
import app.core.AppSupport;
import app.core.Budget;
import app.editor.GridGraph;
import app.editor.LayoutMath;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DepositField {
  /**
   * Area tiers used when guaranteeing kinds per belt: an equivalent area below the first threshold
   * wants TIER_VALUES[0] kinds, and so on, with the last value used once every threshold is
   * reached.
   */
  public static final int[] TIER_THRESHOLDS = {900, 4000, 20000};
  public static final int[] TIER_VALUES = {1, 2, 3, 5};
  public String name;
  public int width;
  public int height;
  /**
   * siteX, siteY, siteKind, siteValue and siteRadius are parallel arrays; only the first siteCount
   * entries are meaningful, and buildIndex sizes them exactly to siteCount.
   */
  public int[] siteX;
  public int[] siteY;
  public byte[] siteKind;
  public float[] siteValue;
  public float[] siteRadius;
  public int siteCount;
  public float maxValue;
  public int cellSize;
  public int gridCols;
  public int gridRows;
  /**
   * Bucket offsets: the sites in grid cell c are cellSites[cellStart[c]] up to, but not including,
   * cellSites[cellStart[c + 1]], so cellStart has one more entry than there are cells.
   */
  public int[] cellStart;
  public int[] cellSites;
  /**
   * Cluster arrays are parallel and filled by buildIndex, one entry per coarse cell that holds any
   * site value; only the first clusterCount entries are used.
   */
  public int[] clusterX;
  public int[] clusterY;
  public byte[] clusterKind;
  public float[] clusterValue;
  public int clusterCount;
  public float maxClusterValue;
  /**
   * Tuning multipliers that stay at 1 unless build copies them from the ManualDeposits settings;
   * categoryWeights stays null in that case and is then skipped by every weighting step.
   */
  public float densityScale = 1f;
  public float sizeScale = 1f;
  public float spacingScale = 1f;
  public float rareScale = 1f;
  public float clusterScale = 1f;
  public float[] categoryWeights;

  /**
   * Starts with empty arrays and a cell size of 1, so a field that build returns early still
   * answers nearestSite with -1 instead of failing on null arrays.
   */
  public DepositField() {
    siteX = new int[0];
    siteY = new int[0];
    siteKind = new byte[0];
    siteValue = new float[0];
    siteRadius = new float[0];
    cellSize = 1;
    cellStart = new int[0];
    cellSites = new int[0];
    clusterX = new int[0];
    clusterY = new int[0];
    clusterKind = new byte[0];
    clusterValue = new float[0];
  }

  /**
   * Returns a field with no sites whenever the terrain is missing or unloaded, or either dimension
   * is not positive. When manual is null or allows generation, procedural sites are produced;
   * manual sites are added only when includeManual is true.
   */
  public static DepositField build(TerrainManager map, ColonizationMap mapHost, GridGraph terrain, String mapName, int widthRaw, int heightRaw, ManualDeposits manual, boolean includeManual) {
    DepositField field = new DepositField();
    field.name = mapName;
    field.width = widthRaw;
    field.height = heightRaw;
    if (map == null || !map.loaded || widthRaw <= 0 || heightRaw <= 0) {
      return field;
    }

    long startedAt = System.currentTimeMillis();
    TerrainType[] biomes = map.terrainTypes;
    int terrainTypeCount = biomes != null ? biomes.length : 0;
    // Per terrain-type kind byte; kind 0 marks water and is treated as not land throughout build
    // and the helper classes.
    byte[] genericKindByType = new byte[terrainTypeCount];
    // Classify each terrain type by name keywords, falling back to the nearest reference colour.
    for (int i = 0; i < terrainTypeCount; i++) {
      int kind;
      boolean inRange = biomes != null && i >= 0 && i < biomes.length;
      if (inRange && biomes[i].isWater) {
        kind = 0;
      } else {
        String typeName = inRange ? biomes[i].name : null;
        // Masking to the low 24 bits keeps a real colour non-negative, so -1 can stand for the
        // case where there is no type entry.
        int typeColor = inRange ? biomes[i].color & 0xffffff : -1;
        String lower = typeName == null ? "" : typeName.toLowerCase(Locale.ROOT);
        // Kind 15 is the default for an unclassified type; only a name keyword hit or a close
        // enough colour replaces it.
        kind = 15;
        boolean matched = false;
        for (int j = 0; j < Curves.biomeNames.length; j++) {
          if (lower.contains(Curves.biomeNames[j])) {
            kind = Curves.biomeKinds[j];
            matched = true;
            break;
          }
        }
        if (!matched && typeColor >= 0) {
          int red = typeColor >> 16 & 255;
          int green = typeColor >> 8 & 255;
          int blue = typeColor & 255;
          int bestDistance = Integer.MAX_VALUE;
          int bestBand = -1;
          for (int j = 0; j < Curves.biomeColors.length; j++) {
            int candidate = Curves.biomeColors[j];
            int dr = red - (candidate >> 16 & 255);
            int dg = green - (candidate >> 8 & 255);
            int db = blue - (candidate & 255);
            // Squared RGB distance; the colour match is only accepted within 3000, e.g. a
            // difference of (30, 30, 30) gives 2700 and is accepted, (40, 30, 0) gives 2500 and is
            // accepted, (40, 40, 0) gives 3200 and is rejected.
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
              bestDistance = d;
              bestBand = j;
            }
          }
          if (bestBand >= 0 && bestDistance <= 3000) kind = Curves.resourceLevels[bestBand];
        }
      }
      genericKindByType[i] = (byte) kind;
    }

    // Stays null unless at least one type carries a recognised resource tag; rows remain null for
    // types without tags, which FeatureSampler checks before using them.
    float[][] typeTagWeights = null;
    for (int i = 0; i < terrainTypeCount; i++) {
      String[] tags = biomes != null && i >= 0 && i < biomes.length ? biomes[i].resourceTags : null;
      if (tags == null || tags.length == 0) continue;
      float[] weights = new float[11];
      boolean any = false;
      for (String tag : tags) {
        int catId = Curves.findResourceIndex(tag);
        if (catId < 0) continue;
        // Each recognised tag gives its category a flat weight of 20; unrecognised tags are
        // ignored, and a type whose tags are all unknown gets no row.
        weights[catId] = 20f;
        any = true;
      }
      if (!any) continue;
      if (typeTagWeights == null) typeTagWeights = new float[terrainTypeCount][];
      typeTagWeights[i] = weights;
    }

    PassabilityGrid openness = new PassabilityGrid(mapHost, map, genericKindByType, widthRaw, heightRaw);
    // The seed folds in width, height and a polynomial hash of the map name, so the same map
    // always regenerates the same deposits.
    long nameHash = mapName == null ? 0L : 1125899906842597L;
    if (mapName != null) for (int i = 0; i < mapName.length(); i++) nameHash = nameHash * 31L + mapName.charAt(i);
    long seed = hash(97417746L, ((long) widthRaw << 20) ^ heightRaw, nameHash);

    float mapScale = Math.max(0.25f, WarBalance.scale);
    float bandBase = 48f * mapScale;
    // Coarse corridor cell size in pixels, about 48 pixels scaled by the map scale with a minimum
    // of 1.
    int corridorCell = Math.max(1, Math.round(bandBase));
    int corridorCols = LayoutMath.scaleIndex(widthRaw, corridorCell, 1, corridorCell);
    int corridorRows = LayoutMath.scaleIndex(heightRaw, corridorCell, 1, corridorCell);
    int corridorCellCount = corridorCols * corridorRows;
    int[] land = new int[corridorCellCount];
    int[] shore = new int[corridorCellCount];
    int corridorStep = MathUtil.scaledStep(mapScale, 4f, 1);
    // Only every corridorStep-th pixel in each direction is counted, so land and shore hold sample
    // counts per coarse cell rather than exact pixel areas.
    for (int y = 0; y < heightRaw; y += corridorStep) {
      // Clamping to the last row and column folds any partial strip at the right or bottom edge
      // into the final cell.
      int cell0 = Math.min(corridorRows - 1, y / corridorCell) * corridorCols;
      for (int x = 0; x < widthRaw; x += corridorStep) {
        if (!openness.open(x, y)) continue;
        int ti = map.getTerrainIndex(x, y);
        if (ti < 0 || ti >= terrainTypeCount) continue;
        byte kind = genericKindByType[ti];
        if (kind == 0) continue;
        int cell = cell0 + Math.min(corridorCols - 1, x / corridorCell);
        land[cell]++;
        // Kinds 1 and 2 are the ones counted as shore for the 30 percent shoreline test below.
        if (kind == 1 || kind == 2) shore[cell]++;
      }
    }
    // Distance in coarse cells from shoreline cells and from the top and bottom rows.
    byte[] distance = new byte[corridorCellCount];
    boolean coastal = false;
    for (int i = 0; i < corridorCellCount; i++) {
      int sand = shore[i];
      int rim = land[i];
      // A cell counts as shoreline when at least 30 percent of its sampled open land is shore,
      // e.g. 3 shore samples out of 10 land samples.
      if (rim > 0 && sand >= rim * 0.3f) { coastal = true; break; }
    }
    Arrays.fill(distance, (byte) 0);
    // Without any shoreline cell the distance array stays all zero, so FeatureSampler never sees a
    // value of 8 or more anywhere.
    if (coastal) {
      // 127 marks cells not yet reached; the breadth-first search below lowers each one to its
      // step count from the nearest seed cell.
      Arrays.fill(distance, (byte) 127);
      int[] queue = new int[corridorCellCount];
      int head = 0;
      int tail = 0;
      for (int i = 0; i < corridorCellCount; i++) {
        int cy = i / corridorCols;
        // Every cell in the top and bottom rows is seeded at distance 0 regardless of its land, in
        // addition to the shoreline cells.
        if (cy != 0 && cy != corridorRows - 1) {
          int rim = land[i];
          if (rim <= 0 || shore[i] < rim * 0.3f) continue;
        }
        distance[i] = 0;
        queue[tail++] = i;
      }
      int[] neighbor = {1, -1, 0, 0};
      int[] neighborY = {0, 0, 1, -1};
      while (head < tail) {
        int cell = queue[head++];
        int cx = cell % corridorCols;
        int cy = cell / corridorCols;
        int next = distance[cell] + 1;
        // Expansion stops at 126 so distances fit in a signed byte and never reach the 127
        // "unreached" mark.
        if (next > 126) continue;
        for (int dir = 0; dir < 4; dir++) {
          int nx = cx + neighbor[dir];
          int ny = cy + neighborY[dir];
          if (nx < 0 || ny < 0 || nx >= corridorCols || ny >= corridorRows) continue;
          int ncell = ny * corridorCols + nx;
          // Only strictly shorter distances are written and queued, so each cell enters the queue
          // a bounded number of times and the queue array cannot overflow.
          if (distance[ncell] <= next) continue;
          distance[ncell] = (byte) next;
          queue[tail++] = ncell;
        }
      }
    }

    // spawnCell and spawnGridCols use the same formulas as corridorCell and corridorCols, so
    // FeatureSampler's coarse index lines up with the distance array it receives.
    int spawnCell = Math.max(1, Math.round(bandBase));
    int spawnGridCols = LayoutMath.scaleIndex(widthRaw, spawnCell, 1, spawnCell);
    SiteList samples = new SiteList();
    samples.xs = new int[1024];
    samples.ys = new int[1024];
    samples.kinds = new byte[1024];
    samples.values = new float[1024];
    // FeatureSampler is an inner class, so it is created through the field instance; the distance
    // array is passed in as its cellKinds.
    FeatureSampler features = field.new FeatureSampler(map, genericKindByType, typeTagWeights, openness, distance, spawnCell, spawnGridCols, MathUtil.scaledStep(mapScale, 9f, 2));

    boolean generateProcedural = manual == null || manual.generateProcedural;
    if (manual != null) {
      field.densityScale = manual.density;
      field.sizeScale = manual.richness;
      field.spacingScale = manual.beltSize;
      field.rareScale = manual.beltFocus;
      field.clusterScale = manual.fairness;
      field.categoryWeights = new float[11];
      Arrays.fill(field.categoryWeights, 1f);
      for (ManualDeposits.DepositType type : manual.types) {
        int catId = Curves.findResourceIndex(type.name);
        // Categories not named by any manual type keep a weight of 1; names that Curves does
        // not recognise are ignored.
        if (catId >= 0) field.categoryWeights[catId] = type.weight;
      }
      // A non-zero manual seed is mixed into the map seed, so different manual seeds give
      // different layouts on the same map.
      if (manual.seed != 0L) seed = hash(seed, manual.seed, 0x9E3779B97F4A7C15L);
    }
    int manualPlaced = 0;
    int naturalCount = 0;
    int mergedAway = 0;
    if (generateProcedural) {
    int siteStep = MathUtil.scaledStep(mapScale, 26f, 2);
    int blockSize = MathUtil.scaledStep(130f * mapScale, field.spacingScale, 4);
    float[] columnWeights = new float[11];
    float[] columnProbe = new float[11];
    // The map is walked in square blocks; each block first chooses one belt category, and then
    // candidate sites inside the block are favoured toward that category.
    for (int blockY = 0; blockY < field.height; blockY += blockSize) {
      for (int blockX = 0; blockX < field.width; blockX += blockSize) {
      Arrays.fill(columnProbe, 0f);
      int weightSamples = 0;
      for (int sy = 0; sy < 5; sy++) {
        for (int sx = 0; sx < 5; sx++) {
          // A 5 by 5 grid of probes at block-fraction centres, e.g. a block size of 130 puts
          // probes at offsets 13, 39, 65, 91 and 117.
          int lx = blockX + (int) ((sx + .5f) * blockSize / 5f);
          int ly = blockY + (int) ((sy + .5f) * blockSize / 5f);
          if (lx >= field.width || ly >= field.height || !openness.open(lx, ly)) continue;
          if (!features.sampleWeights(columnWeights, lx, ly)) continue;
          for (int catId = 0; catId < 11; catId++) columnProbe[catId] += columnWeights[catId];
          weightSamples++;
        }
      }
      // A block whose probes all fall on closed or water terrain gets no belt and no sites.
      if (weightSamples == 0) continue;

      long columnSeed = hash(seed, 45477L, (blockX * 73856093L) ^ (blockY * 19349663L));
      int beltCategory = -1;
      float totalWeight = 0f;
      for (int catId = 0; catId < 11; catId++) {
        float probe = columnProbe[catId];
        if (probe > 0f) {
          // Raising the summed weights to the power 2.2 sharpens the choice toward the dominant
          // category, e.g. sums of 2 and 1 become about 4.59 and 1.
          columnProbe[catId] = (float) Math.pow(probe, 2.2f);
          totalWeight += columnProbe[catId];
        }
      }
      boolean columnWeightsUsable = !(totalWeight <= 0f);
      if (columnWeightsUsable) {
        // Weighted roulette pick: 16 hash bits scale to a target in [0, totalWeight], and the
        // first category whose running sum reaches the target wins. For example, with weights 2 at
        // index 1 and 1 at index 5, a roll of 0.5 gives a target of 1.5, which index 1 already
        // covers.
        float target = (columnSeed >>> 17 & 0xffffL) / 65535f * totalWeight;
        float acc = 0f;
        int pick = 10;
        for (int catId = 0; catId < 11; catId++) {
          acc += columnProbe[catId];
          if (target <= acc && columnProbe[catId] > 0f) { pick = catId; break; }
        }
        while (pick >= 0 && columnProbe[pick] <= 0f) pick--;
        if (pick >= 0) beltCategory = pick;
      }
      if (beltCategory < 0) continue;

      for (int y = blockY; y < blockY + blockSize && y < field.height; y += siteStep) {
        for (int x = blockX; x < blockX + blockSize && x < field.width; x += siteStep) {
          long siteSeed = hash(seed, x * 73856093L, y * 19349663L);
          // The unsigned shifts keep the hash bits non-negative, so each jitter offset lies in [0,
          // siteStep) and at most one candidate comes from each step cell.
          int px = x + (int) ((siteSeed >>> 32) % siteStep);
          int py = y + (int) ((siteSeed >>> 44) % siteStep);
          if (px >= field.width || py >= field.height || !openness.open(px, py)) continue;

          int ti = features.map.getTerrainIndex(px, py);
          byte kind = ti < 0 || ti >= features.terrain.length ? -1 : features.terrain[ti];
          if (kind < 0 || kind == 0) continue;

          // Two octaves of value noise, weighted .62 and .38, define where belts run inside a
          // block.
          float noise = valueNoise(seed, blockSize, px, py) * .62f +
              valueNoise(seed ^ 0x2F1D93L, Math.max(2, blockSize / 2), px + 811, py + 433) * .38f;
          // Noise below .46 rejects the point; above that it ramps linearly and reaches full fit
          // at .76, e.g. noise .61 gives a fit of 0.5.
          float beltFit = noise < .46f ? 0f :
              Math.min(1f, (noise - .46f) / .30f);
          if (beltFit <= 0f) continue;

          float chance = kind >= 0 && kind < 16 ? Curves.spawnChances[kind] : 0f;
          // A uniform roll must not exceed spawn chance times density times belt fit, e.g. chance
          // .4, density 1 and fit .5 accept rolls up to .2.
          boolean localChance = !((siteSeed >>> 1 & 0xffffL) / 65535f > chance * field.densityScale * beltFit);
          if (!localChance) continue;

          if (!features.sampleWeights(columnWeights, px, py)) continue;
          if (field.categoryWeights != null) {
            boolean any = false;
            for (int catId = 0; catId < 11; catId++) {
              columnWeights[catId] *= field.categoryWeights[catId];
              if (columnWeights[catId] > 0f) any = true;
            }
            // When the manual category weights zero out every category at this point, no site is
            // placed here.
            if (!any) continue;
          }
          float belt = columnWeights[beltCategory];
          // The block's belt category is boosted to rareScale times 28 times its own weight, e.g.
          // 28 for a weight of 1 at default tuning, so most sites in a block share its kind.
          if (belt > 0f) columnWeights[beltCategory] = field.rareScale * 28f * belt;
          float siteRoll = (siteSeed >>> 17 & 0xffffL) / 65535f;
          float siteTotal = 0f;
          for (int catId = 0; catId < 11; catId++) siteTotal += columnWeights[catId];
          boolean siteWeightsUsable = !(siteTotal <= 0f);
          if (siteWeightsUsable) {
            float target = siteRoll * siteTotal;
            float acc = 0f;
            int pick = 10;
            for (int catId = 0; catId < 11; catId++) {
              acc += columnWeights[catId];
              if (target <= acc && columnWeights[catId] > 0f) { pick = catId; break; }
            }
            while (pick >= 0 && columnWeights[pick] <= 0f) pick--;
            if (pick >= 0) {
              // Site value is a hash-derived fraction r raised to the power 1.7, then times 1.45
              // plus .35, giving .35 to 1.8 before sizeScale; e.g. r of .5 gives about .80. The
              // result is then clamped to 3.2.
              float value = ((float) Math.pow((hash(siteSeed, 24301L) >>> 8 & 0x3ffL) / 1023f, 1.7f) * 1.45f + .35f) * field.sizeScale;
              if (value > 3.2f) value = 3.2f;
              samples.add(px, py, value, pick);
            }
          }
        }
      }
      }
    }
    // Merge same-kind sites that lie closer together than the spacing radius.
    int sampleCount = samples.count;
    // Merging is greedy in sample order: each surviving site absorbs later same-kind sites within
    // this distance, takes the position of a higher-valued partner, and its moved position is used
    // for the comparisons that follow.
    float noMergeDistance = mapScale * 34f;
    float dropDistSq = noMergeDistance * noMergeDistance;
    boolean[] absorbed = new boolean[sampleCount];
    int[] sx = samples.xs;
    int[] sy = samples.ys;
    byte[] sk = samples.kinds;
    float[] sv = samples.values;
    for (int i = 0; i < sampleCount; i++) {
      if (absorbed[i]) continue;
      for (int j = i + 1; j < sampleCount; j++) {
        if (absorbed[j] || sk[j] != sk[i]) continue;
        float dx = sx[i] - sx[j];
        float dy = sy[i] - sy[j];
        if (dx * dx + dy * dy > dropDistSq) continue;
        if (sv[j] > sv[i]) { sx[i] = sx[j]; sy[i] = sy[j]; }
        // The survivor's value is replaced by MathUtil.mergeValues applied to both values with .55
        // and 3.2 as the remaining arguments.
        sv[i] = MathUtil.mergeValues(sv[j], .55f, sv[i], 3.2f);
        absorbed[j] = true;
        mergedAway++;
      }
    }
    // Survivors are compacted to the front of the sample arrays in their original order, and
    // naturalCount becomes the number kept.
    for (int i = 0; i < sampleCount; i++) {
      if (absorbed[i]) continue;
      sx[naturalCount] = sx[i];
      sy[naturalCount] = sy[i];
      sk[naturalCount] = sk[i];
      sv[naturalCount] = sv[i];
      naturalCount++;
    }
    samples.count = naturalCount;
    // Guarantee a minimum number of enabled resource kinds per belt, scaled by belt area.
    if (terrain != null && !(field.clusterScale <= 0f)) {
      int tileStep = MathUtil.scaledStep(mapScale, 3f, 1);
      // Each sampled tile stands for tileStep squared pixels, so tillageTiles holds an approximate
      // area per belt id.
      int tileArea = tileStep * tileStep;
      HashMap<Integer, int[]> tillageTiles = new HashMap<>();
      HashMap<Integer, int[]> tileSamples = new HashMap<>();
      HashMap<Integer, int[]> tileCounts = new HashMap<>();
      // Up to 192 sample positions are kept per belt as interleaved x and y pairs.
      int perBelt = 192;
      for (int y = 0; y < field.height; y += tileStep) {
        int[] startRow = terrain.getStartRow(y);
        int[] valueRow = terrain.getValueRow(y);
        if (startRow == null || valueRow == null) continue;
        int run = 0;
        for (int x = 0; x < field.width; x += tileStep) {
          while (run + 1 < startRow.length && startRow[run + 1] <= x) run++;
          int tillage = valueRow[run];
          if (tillage == -1) continue;
          if (!openness.open(x, y)) continue;
          tillageTiles.computeIfAbsent(tillage, k -> new int[1])[0] += tileArea;
          int[] buffer = tileSamples.computeIfAbsent(tillage, k -> new int[perBelt * 2]);
          int[] seen = tileCounts.computeIfAbsent(tillage, k -> new int[1]);
          if (seen[0] < perBelt) {
            buffer[seen[0] * 2] = x;
            buffer[seen[0] * 2 + 1] = y;
            seen[0]++;
          } else {
            // Buffer full: overwrite a hash-chosen slot so sampling stays deterministic.
            int slot = (int) ((hash(seed, tillage, ((long) x << 20) ^ y) >>> 17) % (perBelt * 3L));
            // A slot is drawn from three times the buffer size, so roughly one later tile in three
            // replaces an existing entry and the rest are dropped.
            if (slot < perBelt) {
              buffer[slot * 2] = x;
              buffer[slot * 2 + 1] = y;
            }
          }
        }
      }
      HashMap<Integer, boolean[]> present = new HashMap<>();
      for (int i = 0; i < samples.count; i++) {
        int belt = terrain.valueAt(samples.xs[i], samples.ys[i]);
        if (belt == -1) continue;
        // The boolean rows record which kinds already exist in each belt; the same arrays are
        // updated in place further below as guaranteed sites are added.
        present.computeIfAbsent(belt, k -> new boolean[11])[samples.kinds[i]] = true;
      }
      float[] probe = new float[11];
      float[] scores = new float[11];
      for (Map.Entry<Integer, int[]> entry : tillageTiles.entrySet()) {
        int belt = entry.getKey();
        // Area is divided by WarBalance.speedSquared, floored at 0.01 to avoid dividing by zero.
        // An equivalent below 4 wants no kinds; otherwise, e.g., 2500 wants 2 kinds, and with a
        // clusterScale of 1.5 that rounds to 3.
        int equivalent = Math.round(entry.getValue()[0] / Math.max(0.01f, WarBalance.speedSquared()));
        int desired = 0;
        if (equivalent >= 4) {
          desired = TIER_VALUES[TIER_VALUES.length - 1];
          for (int threshold = 0; threshold < TIER_THRESHOLDS.length; threshold++) {
            if (equivalent < TIER_THRESHOLDS[threshold]) {
              desired = TIER_VALUES[threshold];
              break;
            }
          }
        }
        desired = Math.round(desired * field.clusterScale);
        if (desired <= 0) continue;
        boolean[] kinds = present.computeIfAbsent(belt, k -> new boolean[11]);
        int enabledKinds = 0;
        for (int catId = 0; catId < 11; catId++) {
          // Only kinds marked enabled in Curves count toward the requirement.
          if (kinds[catId] && Curves.enabled[catId]) enabledKinds++;
        }
        if (enabledKinds >= desired) continue;
        int[] tileList = tileSamples.get(belt);
        int[] tileTally = tileCounts.get(belt);
        if (tileList == null || tileTally == null) continue;
        int tileCount = tileTally[0];
        if (tileCount == 0) continue;
        Arrays.fill(scores, 0f);
        // Each kind is scored by summing its weight over the belt's sampled positions, so kinds
        // that suit more of the belt rank higher.
        for (int i = 0; i < tileCount; i++) {
          int px = tileList[i * 2];
          int py = tileList[i * 2 + 1];
          if (features.sampleWeights(probe, px, py)) {
            for (int k = 0; k < 11; k++) {
              if (Curves.enabled[k]) scores[k] += probe[k];
            }
          }
        }
        if (field.categoryWeights != null) {
          for (int k = 0; k < 11; k++) scores[k] *= field.categoryWeights[k];
        }
        int placed = 0;
        // Each round adds the highest-scoring kind that is still missing and not disabled by a
        // zero manual weight; the loop ends early once no candidate kind is left.
        while (enabledKinds < desired) {
          int best = -1;
          for (int k = 0; k < 11; k++) {
            if (kinds[k] || scores[k] <= 0f) continue;
            float[] cw = field.categoryWeights;
            boolean disabled = cw != null && cw[k] <= 0f;
            if (!disabled && (best < 0 || scores[k] > scores[best])) best = k;
          }
          if (best < 0) break;
          float bestScore = -1f;
          int bestX = -1;
          int bestY = -1;
          for (int i = 0; i < tileCount; i++) {
            int px = tileList[i * 2];
            int py = tileList[i * 2 + 1];
            if (!features.sampleWeights(probe, px, py)) continue;
            if (probe[best] <= 0f) continue;
            // Each tile's weight for the chosen kind is multiplied by a hash jitter between .75
            // and 1.25; including placed in the hash gives every round its own jitter.
            float score = ((hash(seed, px, py, placed) >>> 12 & 0xffL) / 255f * .5f + .75f) * probe[best];
            if (score > bestScore) { bestScore = score; bestX = px; bestY = py; }
          }
          // When no sampled tile supports the kind, it is dropped by zeroing its score, and the
          // next best kind is tried.
          if (bestX < 0) { scores[best] = 0f; continue; }
          samples.add(bestX, bestY, AppSupport.unitScale(hash(seed, bestX, bestY, placed + 64027L) >>> 8 & 0x3ffL, 1023f, .75f, .45f), best);
          kinds[best] = true;
          scores[best] = 0f;
          enabledKinds++;
          placed++;
        }
      }
    }
    }
    // Everything after beforeManual is hand-placed, so beforeManual minus naturalCount is the
    // number of guaranteed sites reported in the log line.
    int beforeManual = samples.count;
    if (manual != null && includeManual) for (ManualDeposits.DepositSite site : manual.collectSites(widthRaw, mapName, heightRaw, mapScale)) {
      samples.add(site.x, site.y, site.size, site.type);
      manualPlaced++;
    }
    // The manual sites go through the same indexing as generated ones, but they are not merged and
    // are added after the belt guarantees have been checked.
    field.buildIndex(samples, mapScale);
    StringBuilder builder = new StringBuilder("Built ");
    LayoutMath.appendFields(builder, field.siteCount, " deposit sites (", naturalCount, " natural, ");
    AppSupport.logLine(builder.append(mergedAway).append(" of them merged away, ").append(beforeManual - naturalCount).append(" guaranteed, ")
        .append(manualPlaced).append(" hand-placed").append(generateProcedural ? "" : ", generator OFF")
        .append(manual == null || manual.isDefault() ? "" : ", tuned").append(") for ").append(widthRaw).append("x").append(heightRaw)
        .append(" in ").append(System.currentTimeMillis() - startedAt), "ms", AppContext.backend, "DepositField");
    return field;
  }

  /**
   * Replaces all site, grid and cluster arrays from scored; only the first scored.count entries of
   * scored are read.
   */
  public final void buildIndex(SiteList scored, float mapScale) {
    siteCount = scored.count;
    siteX = Arrays.copyOf(scored.xs, siteCount);
    siteY = Arrays.copyOf(scored.ys, siteCount);
    siteKind = Arrays.copyOf(scored.kinds, siteCount);
    siteValue = Arrays.copyOf(scored.values, siteCount);
    siteRadius = new float[siteCount];
    // Starting from 1 makes the largest radius, and with it the grid cell size derived from it, at
    // least 1; maxValue ends up holding this largest radius rather than the largest site value.
    float strongest = 1f;
    for (int i = 0; i < siteCount; i++) {
      siteRadius[i] = LayoutMath.scaleAffine(siteValue[i], 12f, 6.5f, mapScale);
      if (siteRadius[i] > strongest) strongest = siteRadius[i];
    }
    maxValue = siteCount > 0 ? strongest : 0f;

    // A cell at least as wide as the largest radius means any site whose radius reaches a point
    // lies in that point's cell or one of its eight neighbours, which is what nearestSite scans.
    cellSize = Math.max(8, (int) Math.ceil(strongest));
    gridCols = Math.max(1, (width + cellSize - 1) / cellSize);
    gridRows = Math.max(1, (height + cellSize - 1) / cellSize);
    int cellCount = gridCols * gridRows;
    cellStart = new int[cellCount + 1];
    // Counting sort: counts are stored one slot ahead, and the prefix sum turns them into start
    // offsets; e.g. counts 2, 0, 3 become offsets 0, 2, 2, 5.
    for (int i = 0; i < siteCount; i++) cellStart[cellIndex(siteX[i], siteY[i]) + 1]++;
    for (int i = 0; i < cellCount; i++) cellStart[i + 1] += cellStart[i];
    cellSites = new int[siteCount];
    int[] cursor = new int[cellCount];
    for (int i = 0; i < siteCount; i++) {
      int cell = cellIndex(siteX[i], siteY[i]);
      cellSites[cellStart[cell] + cursor[cell]++] = i;
    }

    // Coarse cells: each keeps the strongest site of its dominant kind as a cluster marker.
    int depositCell = MathUtil.scaledStep(mapScale, 105f, 8);
    int depositCols = Math.max(1, (width + depositCell - 1) / depositCell);
    int depositRows = Math.max(1, (height + depositCell - 1) / depositCell);
    float[] depositCellWeights = new float[depositCols * depositRows * 11];
    float[] depositTotals = new float[depositCols * depositRows];
    int[] depositBestSite = new int[depositCols * depositRows * 11];
    Arrays.fill(depositBestSite, -1);
    for (int i = 0; i < siteCount; i++) {
      int cx = Math.min(depositCols - 1, siteX[i] / depositCell);
      int cy = Math.min(depositRows - 1, siteY[i] / depositCell);
      int cell = cy * depositCols + cx;
      byte kind = siteKind[i];
      float weight = siteValue[i];
      int slot = cell * 11 + kind;
      depositCellWeights[slot] += weight;
      // For each coarse cell and kind, the summed value and the index of the strongest site are
      // tracked.
      if (depositBestSite[slot] < 0 || siteValue[i] > siteValue[depositBestSite[slot]]) depositBestSite[slot] = i;
      depositTotals[cell] += weight;
    }
    int clusterCellCount = 0;
    for (int i = 0; i < depositTotals.length; i++) if (depositTotals[i] > 0f) clusterCellCount++;
    clusterX = new int[clusterCellCount];
    clusterY = new int[clusterCellCount];
    clusterKind = new byte[clusterCellCount];
    clusterValue = new float[clusterCellCount];
    clusterCount = 0;
    for (int i = 0; i < depositTotals.length; i++) {
      if (depositTotals[i] <= 0f) continue;
      int bestCategory = -1;
      float bestWeight = 0f;
      for (int kind = 0; kind < 11; kind++) {
        float value = depositCellWeights[i * 11 + kind];
        // A strict comparison starting from 0 means ties go to the lower kind index and kinds with
        // no value are never chosen.
        if (value > bestWeight) {
          bestCategory = kind;
          bestWeight = value;
        }
      }
      int cityIndex = bestCategory < 0 ? -1 : depositBestSite[i * 11 + bestCategory];
      if (cityIndex < 0) continue;
      clusterX[clusterCount] = siteX[cityIndex];
      clusterY[clusterCount] = siteY[cityIndex];
      clusterKind[clusterCount] = (byte) bestCategory;
        // Cluster strength uses the square root of the cell's total over all kinds, so doubling
        // the total raises the strength by about 41 percent before scaling.
        clusterValue[clusterCount] = LayoutMath.scaleAffine((float) Math.sqrt(depositTotals[i]), 9f, 11f, mapScale);
        if (clusterValue[clusterCount] > maxClusterValue) maxClusterValue = clusterValue[clusterCount];
      clusterCount++;
    }
  }

  /**
   * Clamps to the grid, so coordinates outside the map map to the nearest edge cell instead of an
   * invalid index.
   */
  public final int cellIndex(int x, int y) {
    int cx = Math.min(gridCols - 1, Math.max(0, x / cellSize));
    int cy = Math.min(gridRows - 1, Math.max(0, y / cellSize));
    return cy * gridCols + cx;
  }

  /**
   * Returns the highest-valued site whose radius covers the point, not the closest one, or -1 when
   * none covers it; on equal values the first site scanned is kept.
   */
  public final int nearestSite(int x, int y) {
    if (siteCount == 0) return -1;
    int cx = Math.min(gridCols - 1, Math.max(0, x / cellSize));
    int cy = Math.min(gridRows - 1, Math.max(0, y / cellSize));
    int best = -1;
    float bestScore = -1f;
    for (int yy = cy - 1; yy <= cy + 1; yy++) {
      if (yy < 0 || yy >= gridRows) continue;
      for (int xx = cx - 1; xx <= cx + 1; xx++) {
        if (xx < 0 || xx >= gridCols) continue;
        int cell = yy * gridCols + xx;
        for (int i = cellStart[cell]; i < cellStart[cell + 1]; i++) {
          int site = cellSites[i];
          float dx = siteX[site] - x;
          float dy = siteY[site] - y;
          if (dx * dx + dy * dy > siteRadius[site] * siteRadius[site]) continue;
          if (siteValue[site] > bestScore) {
            bestScore = siteValue[site];
            best = site;
          }
        }
      }
    }
    return best;
  }

  /**
   * Folds each value into the state with an xor, a multiply and a shift, then finishes with one
   * more multiply and shift. Order matters, so hash(a, b) and hash(b, a) generally differ.
   */
  public static long hash(long... values) {
    long value = 0x9E3779B97F4A7C15L;
    for (long item : values) {
      value ^= item;
      value *= 0xBF58476D1CE4E5B9L;
      value ^= value >>> 31;
    }
    value *= 0x94D049BB133111EBL;
    return value ^ (value >>> 29);
  }

  /**
   * Lattice value noise: the four corner values of the cell containing the point come from
   * hashUnit, the fractions are eased with MathUtil.smoothCurve, and the corners are blended
   * bilinearly. Math.floor keeps negative coordinates such as the offset inputs on the correct
   * lattice cell.
   */
  public static float valueNoise(long seed, int wavelength, int x, int y) {
    float fx = x / (float) wavelength;
    float fy = y / (float) wavelength;
    int x0 = (int) Math.floor(fx);
    int y0 = (int) Math.floor(fy);
    float dx = fx - x0;
    float dy = fy - y0;
    dx = MathUtil.smoothCurve(dx, 2f, 3f, dx * dx);
    dy = MathUtil.smoothCurve(dy, 2f, 3f, dy * dy);
    float v00 = hashUnit(x0, seed, y0);
    float v10 = hashUnit(x0 + 1, seed, y0);
    float v01 = hashUnit(x0, seed, y0 + 1);
    float v11 = hashUnit(x0 + 1, seed, y0 + 1);
    float top = v00 * (1f - dx) + v10 * dx;
    float bottom = v01 * (1f - dx) + v11 * dx;
    return top * (1f - dy) + bottom * dy;
  }

  public static float hashUnit(int x, long seed, int y) {
    long value = hash(seed, 2841L, (x * 374761393L) ^ (y * 668265263L));
    // Takes 16 bits starting at bit 11 and divides by 65535, giving a value from 0 to 1 inclusive.
    return (int) ((value >>> 11) & 0xFFFF) / (float) 0xFFFF;
  }

  /**
   * Answers whether a pixel may hold a site, using the world land mask when one exists and
   * otherwise the terrain kind table.
   */
  public static final class PassabilityGrid {
    public final ColonizationMap world;
    public final TerrainManager map;
    public final byte[] terrain;
    public final int width;
    public final int height;
    public final boolean hasWorld;

    public PassabilityGrid(ColonizationMap world, TerrainManager palette, byte[] terrain, int width, int height) {
      this.world = world;
      this.map = palette;
      this.terrain = terrain;
      this.width = width;
      this.height = height;
      hasWorld = world != null && world.landMask != null;
    }

    public final boolean open(int x, int y) {
      // Anything outside the map is closed, which lets FeatureSampler probe around a point near
      // the edge without extra bounds checks.
      if (x < 0 || y < 0 || x >= width || y >= height) return false;
      if (hasWorld) return world.isLand(x, y);
      int ti = map.getTerrainIndex(x, y);
      if (ti < 0 || ti >= terrain.length) return false;
      byte kind = terrain[ti];
      // Without a world mask, terrain kinds 0 and 6 are closed, as is any terrain index outside
      // the table.
      return kind != 0 && kind != 6;
    }
  }

  /**
   * Growable parallel arrays of candidate sites; the caller must allocate the four arrays with
   * equal, non-zero lengths before calling add.
   */
  public static final class SiteList {
    public int[] xs;
    public int[] ys;
    public byte[] kinds;
    public float[] values;
    public int count;

    public final void add(int x, int y, float value, int kind) {
      // The capacity doubles when full; a zero-length start would stay empty and fail on the write
      // that follows.
      if (count == xs.length) {
        xs = Arrays.copyOf(xs, count * 2);
        ys = Arrays.copyOf(ys, count * 2);
        kinds = Arrays.copyOf(kinds, count * 2);
        values = Arrays.copyOf(values, count * 2);
      }
      xs[count] = x;
      ys[count] = y;
      kinds[count] = (byte) kind;
      values[count] = value;
      count++;
    }
  }

  /**
   * Produces per-category weights for a single pixel, combining terrain kind, tag overrides, the
   * coarse distance grid and nearby passability.
   */
  public final class FeatureSampler {
    public final TerrainManager map;
    public final byte[] terrain;
    public final float[][] weights;
    public final PassabilityGrid passability;
    public final byte[] cellKinds;
    public final int cellPixels;
    public final int gridCellSize;
    public final int radius;

    public FeatureSampler(TerrainManager map, byte[] terrain, float[][] weights, PassabilityGrid passability, byte[] cellKinds, int cellPixels, int gridCellSize, int radius) {
      this.map = map;
      this.terrain = terrain;
      this.weights = weights;
      this.passability = passability;
      this.cellKinds = cellKinds;
      this.cellPixels = cellPixels;
      this.gridCellSize = gridCellSize;
      this.radius = radius;
    }

    /**
     * Returns false only for an out-of-range terrain index or kind 0, leaving output unchanged;
     * otherwise it fills output.length entries, so callers pass arrays of 11 floats.
     */
    public final boolean sampleWeights(float[] output, int x, int y) {
      int ti = map.getTerrainIndex(x, y);
      if (ti < 0 || ti >= terrain.length) return false;
      byte kind = terrain[ti];
      if (kind == 0) return false;
      // Tagged terrain types bypass the kind tables entirely: their tag weights are copied
      // unchanged, with no coast or blocked-side adjustment.
      if (weights != null && ti < weights.length && weights[ti] != null) {
        System.arraycopy(weights[ti], 0, output, 0, output.length);
        return true;
      }
      boolean touchesWater = false;
      if (cellKinds.length != 0) {
        // The column is clamped but the row is not, so the bounds check guards rows beyond the
        // grid; a coarse distance of 8 or more sets the flag.
        int cell = Math.min(gridCellSize - 1, x / cellPixels) + y / cellPixels * gridCellSize;
        touchesWater = cell >= 0 && cell < cellKinds.length && cellKinds[cell] >= 8;
      }
      // Eight probes at the given radius, straight and diagonal; any closed or off-map probe sets
      // the flag.
      boolean hasBlockedSide = !passability.open(x + radius, y) || !passability.open(x - radius, y) ||
          !passability.open(x, y + radius) || !passability.open(x, y - radius) ||
          !passability.open(x + radius, y + radius) || !passability.open(x - radius, y + radius) ||
          !passability.open(x + radius, y - radius) || !passability.open(x - radius, y - radius);
      if (kind >= 0 && kind < 16) {
        System.arraycopy(Curves.neighborWeights[kind], 0, output, 0, output.length);
        if (touchesWater) {
          float coast = Curves.coastWeights[kind];
          // Category 10 is raised to the kind's coast weight when that is larger, and never
          // lowered.
          if (coast > 0f) output[10] = Math.max(output[10], coast);
        }
        // Category 2 gains a flat 8 next to blocked ground, but only if the kind already gives it
        // weight.
        if (hasBlockedSide && output[2] > 0f) output[2] += 8f;
      } else {
        // Kinds outside 0 to 15 yield all-zero weights but still return true, so callers see a
        // usable point with no category chosen.
        Arrays.fill(output, 0f);
      }
      return true;
    }
  }
}
