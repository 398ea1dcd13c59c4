/*
 * Stand-in for the map's territory renderer (the GPU renderer that bakes country fills and border
 * distance fields into textures and draws them with a fill shader; a renderer is not rebuilt
 * here). It keeps the state PartialRebuildTask stages on it and the members the map overlays
 * call. It bakes nothing: the bake steps throw, which PartialRebuildTask logs as a failed
 * rebuild, isFrameReady stays false and drawTerritory draws nothing, so the overlays take their
 * own mask path. PixelIndex, the
 * per-colour cell index that MapTopology.partialRebuild reads, is real.
 */
package app.editor;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class TerritoryRenderer {
    private static final String NO_BAKE = "territory bake is not available (renderer stand-in)";
    /** Largest texture side the bake may produce; 0 or less disables downscaling. */
    public static int maxTextureSize;

    /** Guards revision; overlays read it before classifying cells. */
    public final Object lock = new Object();
    /** Bumped whenever the baked territories change. */
    public int revision;
    /** Map height in cells, for flipping overlay coordinates. */
    public int mapHeight;

    // Topology and bake settings read by PartialRebuildTask.
    public MapTopology context;
    public float noiseScale;
    public int noiseType;
    public float noiseAmplitude;
    /** Map quality level; PartialRebuildTask turns it into the simplification tolerance. */
    public int capacity;
    public int bufferWidth;
    public int bufferHeight;
    public float cacheScale;
    public DistanceIndex gridPixels;
    public volatile boolean busy;
    public volatile boolean bakeRunning;

    // Results PartialRebuildTask stages for the GL thread.
    public ArrayList deferredList;
    public ArrayList overlayList;
    public MapTopology labelTexture;
    public Pixmap backgroundTexture;
    public int[] layerIndices;
    public DistanceIndex cache;
    public BorderPass borderPass;
    public HashSet dirtyColors;
    public Pixmap bakeTexture;
    public int borderX;
    public int borderY;
    public int cacheCount;
    public HashMap<Object, PolygonData> chunkIndexMap = new HashMap<>();
    public final ArrayList<PolygonData> polygons = new ArrayList<>();
    public ShaderProgram batchTexture;
    public int lastLayer;

    /** Border texture of a partial bake. */
    public static final class BorderPass {
        public Texture texture;
    }

    /** Mesh chunk of the fill geometry, keyed by its vertex array. */
    public static final class PolygonData {
        public float[] vertices;
    }

    /** Distance field kept between bakes, one value per grid pixel. */
    public static final class DistanceIndex {
        public int pixelCount;

        public static DistanceIndex fromPixmap(Pixmap sdf) {
            DistanceIndex index = new DistanceIndex();
            index.pixelCount = sdf.getWidth() * sdf.getHeight();
            return index;
        }
    }

    /** Per-id coverage of a mask, handed to drawTerritory with it. */
    public static final class Holder {
        public final IntIntMap spans;

        public Holder(IntIntMap spans) {
            this.spans = spans;
        }
    }

    /**
     * Index from a colour id to the grid cells of that colour. Cells are gathered, in one scan of
     * the grid, for the colours named by notifyAffected; get returns null for any other colour.
     * The wide form packs a cell as x &lt;&lt; 32 | y in a long[]; the compact form (compact true)
     * packs it as x &lt;&lt; 16 | y in an int[], so both coordinates must stay below 65536.
     */
    public static final class PixelIndex<T> implements MapTopology.RebuildListener {
        public final int[][] grid;
        public final int width;
        public final int height;
        public final boolean compact;
        private final HashMap<Integer, Object> cells = new HashMap<>();

        public PixelIndex(int[][] grid, int width, int height, boolean compact) {
            this.grid = grid;
            this.width = width;
            this.height = height;
            this.compact = compact;
        }

        @Override
        public void notifyAffected(Set<Integer> colors) {
            HashMap<Integer, int[]> counts = new HashMap<>();
            for (Integer c : colors) {
                counts.put(c, new int[1]);
            }
            if (counts.isEmpty()) return;
            for (int y = 0; y < height; y++) {
                int[] row = grid[y];
                for (int x = 0; x < width; x++) {
                    int[] n = counts.get(row[x]);
                    if (n != null) n[0]++;
                }
            }
            HashMap<Integer, int[]> fill = new HashMap<>();
            for (Integer c : counts.keySet()) {
                int n = counts.get(c)[0];
                cells.put(c, compact ? new int[n] : new long[n]);
                fill.put(c, new int[1]);
            }
            for (int y = 0; y < height; y++) {
                int[] row = grid[y];
                for (int x = 0; x < width; x++) {
                    int[] at = fill.get(row[x]);
                    if (at == null) continue;
                    Object refs = cells.get(row[x]);
                    if (compact) ((int[]) refs)[at[0]++] = x << 16 | y;
                    else ((long[]) refs)[at[0]++] = (long) x << 32 | y;
                }
            }
        }

        /** The cells of a colour notified so far (long[] or int[]), or null. */
        public Object get(int color) {
            return cells.get(color);
        }
    }

    /** Stand-in: no fills are ever baked, so no frame is ready to draw through. */
    public boolean isFrameReady() {
        return false;
    }

    /** Stand-in: draws nothing and returns false, so the caller draws its mask itself. */
    public boolean drawTerritory(OrthographicCamera camera, ShaderProgram shader, Texture mask, int originX, int originY,
            boolean flag, float[] tint, float[] rimColor, float rimWidth, IntSet labels, float[] wash, Holder meta) {
        return false;
    }

    /** Stand-in: with no baked territories there is nothing to classify against (-1). */
    public int classifyCells(long[] keys, int count, IntSet cellIndex) {
        return -1;
    }

    /** Stand-in: no id texture is built. */
    public void buildIdPixmap(int[][] grid, Pixmap target, int width, int height, HashMap colors) {
    }

    /** Stand-in: no mesh is built; the list of chunks is empty. */
    public static ArrayList buildMeshParts(ArrayList polygons) {
        return new ArrayList();
    }

    /** Stand-in: bakes no tile. */
    public static Pixmap renderTile(TerritoryRenderer owner, int[][] grid, int x0, int y0, int x1, int y1) {
        throw new UnsupportedOperationException(NO_BAKE);
    }

    /** Stand-in: bakes no border pass. */
    public static BorderPass renderPartialSdf(ArrayList chunks, int gridWidth, int gridHeight, int x0, int y0, int x1,
            int y1, ArrayList outlines, DistanceIndex cached) {
        throw new UnsupportedOperationException(NO_BAKE);
    }

    /** Stand-in: bakes no distance field. */
    public static Pixmap buildSdfTexture(int[][] grid, int gridWidth, int gridHeight) {
        throw new UnsupportedOperationException(NO_BAKE);
    }

    /** Stand-in: bakes no distance field. */
    public static Pixmap buildSdf(ArrayList chunks, int gridWidth, int gridHeight, float cellWidth, float cellHeight) {
        throw new UnsupportedOperationException(NO_BAKE);
    }

    /** Stand-in: scales no distance field. */
    public static Pixmap downscaleSdf(Pixmap sdf, int maxSize) {
        throw new UnsupportedOperationException(NO_BAKE);
    }

    /** Stand-in: no fill shader is compiled. */
    public static ShaderProgram createFillShader() {
        return null;
    }
}
