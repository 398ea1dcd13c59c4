/*
 * Rebuilds territory geometry for a set of changed color ids and hands the results to a
 * TerritoryRenderer. run builds an owner grid and pixel index, then reuses or creates the
 * renderer's MapTopology. It partially rebuilds and re-noises the topology's edges, builds
 * polygons and mesh parts, and then bakes either a partial SDF update for the changed region or a
 * full SDF. Results go in final locals that a runnable passed to platformConfig.o installs on the
 * renderer or discards when it is busy. Any failure clears bakeRunning.
 */
package app.editor;

import app.core.AppSupport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.render2.LowHeapDetector;
import ru.nortarex.david.cgs.game.GameSettings;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Background job that rebuilds the territory topology, meshes and SDF for the changed colors of a
 * `TerritoryRenderer`, then stages the results on the GL thread, where the renderer applies them.
 */
public final class PartialRebuildTask implements Runnable {
  @Override public final void run() {
    try {
      long startTime = System.currentTimeMillis();

      // Build owner grid
      int[][] grid = territoryMap.buildOwnerGrid(changedIds);
      WarManager map = territoryMap;
      int w = map.width, h = map.height;
      long t1 = System.currentTimeMillis();

      // Build pixel indexes; on low heap only the run-length form is built
      boolean lowHeap = LowHeapDetector.isLowHeap();
      // Only one index is built. On low heap within these size bounds the run-length index
      // replaces the color index, the other stays null, and partialRebuild receives both
      // references.
      boolean canRleDefer = lowHeap && w <= 32768 && h <= 65536;
      TerritoryRenderer.BorderPass borderPass = null;
      TerritoryRenderer.PixelIndex clrPix = canRleDefer ? null : new TerritoryRenderer.PixelIndex<>(grid, w, h, false);
      TerritoryRenderer.PixelIndex rlePix = canRleDefer ? new TerritoryRenderer.PixelIndex<>(grid, w, h, true) : null;
      long t1b = System.currentTimeMillis();

      // Get the renderer's topology, or create and initialize a new one on first run
      MapTopology topology = owner.context;
      boolean needsInit;
      // A topology left on the renderer by an earlier run is reused; needsInit marks a fresh one,
      // which skips the outline and region step, so the region stays equal to the bbox.
      if (topology != null) {
        needsInit = false;
      } else {
        topology = new MapTopology();
        topology.noise = NoiseFactory.create(owner.noiseScale, owner.noiseType, owner.noiseAmplitude);
        topology.build(grid, w, h, colorMap, PolygonExtractor.simplificationTolerance(owner.capacity));
        topology.reprocessEdges(owner.bufferWidth, owner.cacheScale, owner.bufferHeight);
        needsInit = true;
      }
      long t2 = System.currentTimeMillis();

      // Phase A: rebuild the topology for the changed colors
      int br = owner.capacity;
      HashSet newEdges = topology.partialRebuild(changedIds, grid, w, h, colorMap, clrPix, rlePix);
      long t3 = System.currentTimeMillis();

      // Phase A2: re-process newly created edges (noise)
      topology.reprocessAffected(newEdges, owner.bufferWidth, owner.bufferHeight, owner.cacheScale);
      long t3r = System.currentTimeMillis();

      // Mesh build
      ArrayList freshPolys = topology.buildRenderPolygons();
      ArrayList bboxChunks = TerritoryRenderer.buildMeshParts(freshPolys);
      long t5 = System.currentTimeMillis();

      // Grid-space bounding box of the changed colors' polygons
      int bboxX0 = gridWidth, bboxY0 = gridHeight, bboxX1 = 0, bboxY1 = 0;
      for (PolygonExtractor.ColoredPolygon poly : (ArrayList<PolygonExtractor.ColoredPolygon>) freshPolys) {
        if (!changedIds.contains(poly.id)) { continue; }
        float[] pts = poly.points;
        for (int i = 0; i < pts.length; i += 2) {
          bboxX0 = Math.min(bboxX0, (int) pts[i]);
          bboxY0 = Math.min(bboxY0, (int) pts[i + 1]);
          bboxX1 = Math.max(bboxX1, (int) Math.ceil(pts[i]));
          bboxY1 = Math.max(bboxY1, (int) Math.ceil(pts[i + 1]));
        }
      }
      bboxX0 = Math.max(0, bboxX0);
      bboxY0 = Math.max(0, bboxY0);
      bboxX1 = Math.min(gridWidth, bboxX1);
      bboxY1 = Math.min(gridHeight, bboxY1);

      // Region touched by the new edges, padded by one pixel and clipped to the bbox;
      // falls back to the bbox when empty
      ArrayList outlines = null;
      int regionX0 = bboxX0, regionY0 = bboxY0, regionX1 = bboxX1, regionY1 = bboxY1;
      if (!needsInit) {
        outlines = topology.collectOutlines(newEdges);
        if (outlines.isEmpty()) { outlines = null; }
        // The region is the union of the new-edge bounds and topology.bounds. For example, tb
        // [10,20,50,60] and fb [5,25,40,70] give 5..50 by 20..70, padded to 4..51 by 19..71 and
        // then clipped to the bbox. An inverted union leaves the region at the bbox.
        float[] tb = topology.computeBounds(newEdges);
        float[] fb = topology.bounds;
        float minX = Math.min(tb[0], fb[0]);
        float minY = Math.min(tb[1], fb[1]);
        float maxX = Math.max(tb[2], fb[2]);
        float maxY = Math.max(tb[3], fb[3]);
        if (minX <= maxX && minY <= maxY) {
          regionX0 = Math.max(bboxX0, (int) Math.floor(minX) - 1);
          regionY0 = Math.max(bboxY0, (int) Math.floor(minY) - 1);
          regionX1 = Math.min(bboxX1, (int) Math.ceil(maxX) + 1);
          regionY1 = Math.min(bboxY1, (int) Math.ceil(maxY) + 1);
          // Clipping empties the region when it lies outside the bbox, and the whole bbox is then
          // used instead.
          if (regionX1 <= regionX0 || regionY1 <= regionY0) {
            regionX0 = bboxX0;
            regionY0 = bboxY0;
            regionX1 = bboxX1;
            regionY1 = bboxY1;
          }
        }
      }

      // Bbox rows in the Y-flipped space of the renderer's textures
      int rowStart = Math.max(0, h - 1 - bboxY1 - 1);
      int rowEnd = Math.min(h, h - bboxY0 + 1);

      TerritoryRenderer.DistanceIndex cached = owner.gridPixels;
      boolean lowHeapForSdf = LowHeapDetector.isLowHeap();
      // On low heap the partial path is skipped when the padded region needs more than 24 MB
      boolean regionFits = !(lowHeapForSdf
          && (long) (regionX1 - regionX0 + 41) * (regionY1 - regionY0 + 41) * 4L > 25165824L);

      Pixmap newBg;
      Pixmap texBg;
      int[] sdfData;
      TerritoryRenderer.DistanceIndex newCache;

      // The partial path needs raster fill off, a cached index covering exactly
      // gridWidth*gridHeight pixels, a non-empty bbox and a fitting region; failing any one of
      // these selects the full rebuild.
      boolean usePartialSdf = !GameSettings.getInstance().rasterMapFill
          && cached != null && cached.pixelCount == gridWidth * gridHeight
          && bboxX1 > bboxX0 && bboxY1 > bboxY0 && regionFits;

      if (usePartialSdf) {
        // Partial path: bake only the dirty tile and update the SDF for the dirty region
        texBg = TerritoryRenderer.renderTile(owner, grid, bboxX0, rowStart, bboxX1, rowEnd);
        try {
          borderPass = TerritoryRenderer.renderPartialSdf(bboxChunks, gridWidth, gridHeight, regionX0, regionY0, regionX1, regionY1, outlines, cached);
          sdfData = null;
          newCache = null;
          newBg = null;
        } catch (Throwable t) {
          if (texBg != null) { texBg.dispose(); }
          throw t;
        }
      } else {
        // Full path: build SDF from scratch
        AppSupport.platformConfig.log("TerritoryRenderer", "FULL SDF fallback: cachedData=" + (cached == null ? "null" : (cached.pixelCount + " (expected=" + gridWidth * gridHeight + ")")) + " bbox=[" + bboxX0 + "," + bboxY0 + "]-[" + bboxX1 + "," + bboxY1 + "]");
        if (GameSettings.getInstance().rasterMapFill) {
          newBg = TerritoryRenderer.buildSdfTexture(grid, gridWidth, gridHeight);
        } else {
          newBg = TerritoryRenderer.buildSdf(bboxChunks, gridWidth, gridHeight, cellWidth, cellHeight);
        }
        owner.buildIdPixmap(grid, null, w, h, colorMap);

        // Off low heap the SDF pixels are copied into an int array, with position reset before and
        // after the bulk read so the buffer stays readable from the start. On low heap a
        // DistanceIndex is built instead, so exactly one of the two is non-null.
        if (!lowHeapForSdf) {
          sdfData = new int[gridWidth * gridHeight];
          ByteBuffer sdfBuf = newBg.getPixels();
          ((Buffer) sdfBuf).position(0);
          sdfBuf.asIntBuffer().get(sdfData);
          ((Buffer) sdfBuf).position(0);
          newCache = null;
        } else {
          newCache = TerritoryRenderer.DistanceIndex.fromPixmap(newBg);
          sdfData = null;
        }
        // Downscale SDF if it exceeds the texture size limit
        int maxSize = TerritoryRenderer.maxTextureSize;
        // A maxTextureSize of 0 or less disables downscaling. Otherwise, when the pixmap's b or c
        // exceeds it, the SDF is replaced by downscaleSdf's result and the original is disposed.
        // The int copy above was taken before this step.
        if (maxSize > 0) {
          Pixmap npx = newBg;
          if (npx.getWidth() > maxSize || npx.getHeight() > maxSize) {
            Pixmap scaled = TerritoryRenderer.downscaleSdf(newBg, maxSize);
            newBg.dispose();
            newBg = scaled;
          }
        }
        // The full path leaves borderPass and texBg null, while the partial path leaves newBg,
        // sdfData and newCache null.
        texBg = null;
      }
      long t6 = System.currentTimeMillis();

      // Stage results for GL-thread application
      final TerritoryRenderer.DistanceIndex stagedCache = newCache;
      final Pixmap stagedBg = newBg;
      final int[] stagedSdf = sdfData;
      final Pixmap stagedTexBg = texBg;
      final ArrayList stagedPolys = freshPolys;
      final ArrayList stagedMesh = bboxChunks;
      final MapTopology stagedTopo = topology;

      long t7 = System.currentTimeMillis();
      AppSupport.platformConfig.log("TerritoryRenderer", "PARTIAL rebuild done in " + (t7 - startTime) + "ms (" + freshPolys.size() + " polys, " + newEdges.size() + " new edges) BREAKDOWN: grid=" + (t1 - startTime) + " pixIdx=" + (t1b - t1) + " topoInit=" + (t2 - t1b) + (needsInit ? "(FIRST)" : "") + " rebuildPartial=" + (t3 - t2) + " noise=" + (t3r - t3) + " mesh=" + (t5 - t3r) + " sdf=" + (t6 - t5) + (usePartialSdf ? "(partial)" : "(FULL)"));

      final TerritoryRenderer.BorderPass stagedBp = borderPass;
      // The tile origin is the bbox x and the flipped rowStart, the same corner passed to
      // renderTile on the partial path.
      final int sx = bboxX0, sy = rowStart;
      AppSupport.platformConfig.postRunnable(new Runnable() {
        @Override
        public final void run() {
          // When the renderer is busy, every bitmap and border texture produced here is disposed
          // and bakeRunning cleared, so nothing is staged.
          if (owner.busy) {
            // Discard the result
            if (stagedBg != null) { stagedBg.dispose(); }
            if (stagedBp != null && stagedBp.texture != null) {
              stagedBp.texture.dispose();
            }
            if (stagedTexBg != null) { stagedTexBg.dispose(); }
            owner.bakeRunning = false;
            return;
          }
          TerritoryRenderer r = owner;

          // Stage all data for GL-thread application
          r.deferredList = stagedMesh;
          r.overlayList = stagedPolys;
          r.labelTexture = stagedTopo;
          r.backgroundTexture = stagedBg;
          r.layerIndices = stagedSdf;
          r.cache = stagedCache;
          r.borderPass = stagedBp;
          r.dirtyColors = changedIds;
          r.bakeTexture = stagedTexBg;

          r.borderX = sx;
          r.borderY = sy;

          // Rebuild the vertex-to-polygon lookup
          r.cacheCount = 0;
          r.chunkIndexMap = new HashMap<>();
          for (TerritoryRenderer.PolygonData c : r.polygons) {
            if (c != null && c.vertices != null) {
              r.chunkIndexMap.put(c.vertices, c);
            }
          }

          // The fill shader is recreated only when it is missing or not compiled.
          if (r.batchTexture == null || !r.batchTexture.isCompiled()) {
            r.batchTexture = TerritoryRenderer.createFillShader();
          }
          r.lastLayer = 0;
          HashSet changed = changedIds;
          AppSupport.platformConfig.log("TerritoryRenderer", "Staged rebuild started (" + "partial, " + changed.size() + " colors" + ", " + stagedMesh.size() + " meshes)");
        }
      });
    } catch (Throwable e) {
      // Any Throwable before the hand-off, including one rethrown from the partial SDF path, ends
      // here with nothing passed to o; clearing bakeRunning is the only cleanup.
      AppSupport.platformConfig.error("TerritoryRenderer", "Partial rebuild failed: " + e);
      owner.bakeRunning = false;
    }
  }

  /** Renderer whose territories are rebuilt. */
  public final TerritoryRenderer owner;
  /** Map the owner grid is built from. */
  public final WarManager territoryMap;
  /** Color IDs that need rebaking. */
  public final HashSet changedIds;
  /** Color map passed to topology and id pixmap building. */
  public final HashMap colorMap;
  /** Cell width passed to the full SDF build. */
  public final float cellWidth;
  /** Cell height passed to the full SDF build. */
  public final float cellHeight;
  /** Width in pixels of the grid the territories are baked to. */
  public final int gridWidth;
  /** Height in pixels of the grid the territories are baked to. */
  public final int gridHeight;

  public PartialRebuildTask(TerritoryRenderer outer, WarManager tm, HashSet ids, HashMap cm, float pw, float ph, int sw, int sh) {
    owner = outer;
    territoryMap = tm;
    changedIds = ids;
    colorMap = cm;
    cellWidth = pw;
    cellHeight = ph;
    gridWidth = sw;
    gridHeight = sh;
  }

}
