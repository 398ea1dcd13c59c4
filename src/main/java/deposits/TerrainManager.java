/*
 * Turns a terrain bitmap plus a list of terrain types into a per-pixel grid of type indices, then
 * answers lookups by pixel. load resolves both files, parses the JSON into terrainTypes and
 * typeIndexByColor, then builds the grid from the bitmap. loadFromMemory does the same from a
 * bitmap and types the caller supplies. buildTypeGrid needs terrainTypes, typeIndexByColor,
 * gridWidth and gridHeight set first, and it fills speedMultipliers too. The getters return
 * neutral values (1, TerrainType.DEFAULT or -1) until loaded is true, and for any pixel outside
 * the grid or without a type.
 */
package deposits;

import app.core.AppSupport;
import com.badlogic.gdx.utils.JsonValue;

import app.core.Align;
import com.badlogic.gdx.utils.JsonReader;

import app.editor.ByteGrid;
import app.editor.NativeGridPool;
import app.editor.ScenarioFileResolver;

import com.badlogic.gdx.graphics.Pixmap;

import app.util.Numbers;

import java.nio.ByteBuffer;
import java.util.HashMap;
import com.badlogic.gdx.files.FileHandle;

/**
 * Loads terrain.png + terrain.json and builds a grid of terrain type indices
 * for per-pixel lookup.
 */
public final class TerrainManager {

    // ---- Data ----

    /** All terrain types (index = byte type ID). */
    public TerrainType[]           terrainTypes;
    /** Terrain color → type index lookup. */
    public HashMap typeIndexByColor;

    /** Grid of terrain type indices per pixel, -1 = unmapped. */
    public ByteGrid typeGrid;
    /** Cached capture speed multiplier per terrain type. */
    public float[]              speedMultipliers;

    /** Map dimensions (from the terrain bitmap). */
    public int gridWidth, gridHeight;

    /** True if successfully loaded. */
    public boolean loaded = false;

    // ---- Build type grid from bitmap ----

    public final void buildTypeGrid(Pixmap bitmap) {
        // A rebuild returns the previous grid's buffer to NativeGridPool before allocating a new
        // grid sized from gridWidth and gridHeight, so those fields must already match the bitmap.
        if (typeGrid != null && typeGrid.buffer != null) {
            NativeGridPool.release(typeGrid.buffer);
        }
        typeGrid = new ByteGrid(gridWidth, gridHeight);

        int numTypes = terrainTypes.length;
        // Colors are copied into a flat int array so the nearest-color search below loops over
        // ints rather than objects.
        int[] colors = new int[numTypes];
        for (int i = 0; i < numTypes; i++) colors[i] = terrainTypes[i].color;

        int unmapped = 0;

        // One-entry cache of the last color seen and its result, so runs of identical pixels skip
        // both the map lookup and the nearest-color search. cachedColor starts at -1, which no
        // 24-bit rgb value equals, so the first pixel always misses.
        int cachedColor = -1;
        int cachedTerrainIndex = 0;
        boolean cachedIsUnmapped = false;
        ByteBuffer pixelBuf = bitmap.getPixels();
        Pixmap.Format format = bitmap.getFormat();
        // Bytes per pixel for direct buffer reads; 0 sends every other format through the
        // per-pixel call below.
        int bpp = (format == Pixmap.Format.RGB888) ? 3
                : (format == Pixmap.Format.RGBA8888) ? 4 : 0;
        for (int y = 0; y < gridHeight; y++) {
            int row = y * gridWidth;
            for (int x = 0; x < gridWidth; x++) {
                int r, g, b;
                if (bpp != 0) {
                    // Rows are read as packed with no padding: at width 10 in RGBA8888, pixel (2,
                    // 1) starts at byte (10 + 2) * 4 = 48. Only its first three bytes are read, so
                    // alpha is ignored.
                    int off = (row + x) * bpp;
                    r = pixelBuf.get(off) & 0xFF;
                    g = pixelBuf.get(off + 1) & 0xFF;
                    b = pixelBuf.get(off + 2) & 0xFF;
                } else {
                    // For other formats the packed int holds red, green and blue in its top three
                    // bytes, and the low byte is dropped.
                    int packed = bitmap.getPixel(x, y);
                    r = (packed >>> 24) & 0xFF;
                    g = (packed >>> 16) & 0xFF;
                    b = (packed >>> 8) & 0xFF;
                }
                // Keys in typeIndexByColor must be plain 24-bit values to match this rgb.
                int rgb = (r << 16) | (g << 8) | b;

                if (rgb == cachedColor) {
                    typeGrid.set(x, y, (byte) cachedTerrainIndex);
                    // Unmapped pixels still count on a cache hit, so the logged total counts every
                    // pixel, not every distinct color.
                    if (cachedIsUnmapped) unmapped++;
                    continue;
                }
                // An exact match is tried first; if two types share a color, the later index put
                // into the map is the one found.
                Integer idx = (Integer) typeIndexByColor.get(rgb);
                if (idx != null) {
                    cachedTerrainIndex = idx;
                    cachedColor = rgb;
                    cachedIsUnmapped = false;
                    // Storage is a byte, so an index of 128 or more reads back negative, and the
                    // getters then treat that pixel as having no type.
                    typeGrid.set(x, y, (byte) cachedTerrainIndex);
                    continue;
                }

                // Nearest color fallback
                int bestDist = Integer.MAX_VALUE;
                int bestIdx = -1;
                for (int i = 0; i < numTypes; i++) {
                    int tc = colors[i];
                    int dr = r - ((tc >> 16) & 0xFF);
                    int dg = g - ((tc >> 8) & 0xFF);
                    int db = b - (tc & 0xFF);
                    // Squared Euclidean distance in RGB; no square root is needed because only the
                    // ordering and the squared threshold matter.
                    int dist = dr * dr + dg * dg + db * db;
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = i;
                    }
                }
                // Max squared RGB distance accepted for a nearest-color match
                final int nearestThreshold = 2700;
                // A miss by 29 in every channel gives 3 × 841 = 2523 and is accepted. A miss by 30
                // gives 2700 and is rejected, because the test is strict. With no types, bestIdx
                // stays -1 and the pixel is unmapped.
                final boolean isValid = bestIdx >= 0 && bestDist < nearestThreshold;
                cachedColor = rgb;
                cachedIsUnmapped = !isValid;
                // The result is cached whether or not it matched, so later pixels of this color
                // repeat neither search; -1 marks unmapped.
                cachedTerrainIndex = isValid ? bestIdx : -1;
                if (cachedIsUnmapped) unmapped++;
                typeGrid.set(x, y, (byte) cachedTerrainIndex);
            }
        }

        // Logged only when some pixels had no type, as that count over the total pixel count.
        if (unmapped > 0) {
            AppSupport.platformConfig.log("TerrainManager",
                    Align.startCountedMessage(unmapped, "Unmapped terrain pixels: ", " / ")
                    .append((gridWidth * gridHeight)).toString());
        }

        // Cache capture speed multipliers
        speedMultipliers = new float[terrainTypes.length];
        // Kept as a separate float array so getSpeedMultiplier reads one array slot per call.
        for (int i = 0; i < terrainTypes.length; i++) {
            speedMultipliers[i] = terrainTypes[i].captureSpeed;
        }
    }

    // ---- Public API ----

    /** Capture speed multiplier at pixel coords; 1 if unknown. */
    public final float getSpeedMultiplier(int px, int py) {
        // Out-of-grid or not-loaded lookups yield 1, a neutral multiplier.
        if (!loaded || px < 0 || py < 0 || px >= gridWidth || py >= gridHeight) return 1f;
        byte idx = typeGrid.get(px, py);
        // Catches -1 for unmapped pixels and any index past the cached array.
        if (idx < 0 || idx >= speedMultipliers.length) return 1f;
        return speedMultipliers[idx];
    }

    /** Get terrain type at pixel coords. */
    public final TerrainType getTerrainType(int px, int py) {
        if (!loaded || px < 0 || py < 0 || px >= gridWidth || py >= gridHeight) return TerrainType.DEFAULT;
        byte idx = typeGrid.get(px, py);
        if (idx < 0 || idx >= terrainTypes.length) return TerrainType.DEFAULT;
        return terrainTypes[idx];
    }

    /** Get terrain byte index at pixel coords. */
    public final int getTerrainIndex(int px, int py) {
        // Returns -1 both for unmapped pixels and for out-of-range or not-loaded calls, so a
        // caller can't tell these cases apart.
        if (!loaded || px < 0 || py < 0 || px >= gridWidth || py >= gridHeight) return -1;
        return typeGrid.get(px, py);
    }

    // ---- Load from disk ----

    /** Load from the terrain bitmap and terrain.json files. */
    public final boolean load(String mapFileName, String terrainJsonName) {
        FileHandle mapFile  = ScenarioFileResolver.resolveFile(mapFileName);
        FileHandle jsonFile = ScenarioFileResolver.resolveFile(terrainJsonName);

        // If either resolved file fails i(), the method logs both names and returns false before
        // changing any state.
        if (!mapFile.exists() || !jsonFile.exists()) {
            AppSupport.platformConfig.log("TerrainManager",
                    "Terrain files not found: " + mapFileName + " / " + terrainJsonName);
            return false;
        }

        // Parse TERRAIN.json
        try {
            // JSON is parsed first because buildTypeGrid reads terrainTypes and typeIndexByColor.
            // Any exception, including a bad hex color, ends the load with false.
            parseTerrainJson(jsonFile);
        } catch (Exception e) {
            Numbers.logException(e, new StringBuilder("Failed to parse terrain.json: "),
                    AppSupport.platformConfig, "TerrainManager");
            return false;
        }

        // Load the map PNG
        Pixmap map = null;
        try {
            map = new Pixmap(mapFile);
            // Grid size must be set before buildTypeGrid, which allocates the grid from these
            // fields.
            this.gridWidth  = map.getWidth();
            this.gridHeight = map.getHeight();

            buildTypeGrid(map);
        } catch (Exception e) {
            AppSupport.platformConfig.error("TerrainManager", "Failed to load terrain.png: " + e.getMessage());
            return false;
        } finally {
            // The bitmap is disposed on every path, success included, since the grid holds
            // everything needed afterward.
            if (map != null) map.dispose();
        }
        // loaded is set only once parsing and the grid build have both succeeded.
        loaded = true;
        AppSupport.platformConfig.log("TerrainManager",
                "Loaded " + terrainTypes.length + " terrain types, grid " + gridWidth + "x" + gridHeight);
        return true;
    }

    /** Load from an in-memory bitmap and the given terrain types. */
    public final boolean loadFromMemory(Pixmap bitmap, TerrainType[] types) {
        if (types == null || types.length == 0) return false;

        // The array is cloned so later changes to the caller's array don't reach this manager; the
        // TerrainType objects themselves are shared.
        terrainTypes = types.clone();
        typeIndexByColor = new HashMap();
        for (int i = 0; i < terrainTypes.length; i++) {
            typeIndexByColor.put(terrainTypes[i].color & 0xFFFFFF, i); // mask off alpha for color matching
        }

        // Unlike load, the bitmap stays with the caller and is not disposed here.
        gridWidth  = bitmap.getWidth();
        gridHeight = bitmap.getHeight();

        try {
            buildTypeGrid(bitmap);
            loaded = true;
            return true;
        } catch (Exception e) {
            Numbers.logException(e, new StringBuilder("loadFromMemory failed: "),
                    AppSupport.platformConfig, "TerrainManager");
            return false;
        }
    }

    /** Parse terrain.json into the terrain types and the color lookup. */
    public final void parseTerrainJson(FileHandle file) {
        JsonReader parser = new JsonReader();
        JsonValue root = parser.parse(file);
        JsonValue terrainArr = root.get("TERRAIN");
        // A null or x()-failing TERRAIN value throws, which load turns into a logged false.
        if (terrainArr == null || !terrainArr.isArray()) {
            throw new RuntimeException("terrain.json has no TERRAIN array");
        }

        terrainTypes = new TerrainType[terrainArr.size];
        typeIndexByColor = new HashMap();

        int idx = 0;
        // Walks the children from terrainArr.f by following t.i. idx gives each type's position,
        // which becomes its byte ID in the grid.
        for (JsonValue t = terrainArr.child; t != null; t = t.next, idx++) {
            String name     = t.getString("NAME", "unknown");
            String colorStr = t.getString("COLOR", "#000000");
            float speed     = t.getFloat("CAPTURE_SPEED_MULTIPLIER", 1.0f);
            int attackB     = t.getInt("ATTACK_BONUS", 10);
            int defenseB    = t.getInt("DEFENSE_BONUS", 10);
            float moveSpd   = t.getFloat("MOVEMENT_SPEED_MULTIPLIER", 1.0f);
            boolean water   = t.getBoolean("IS_WATER", false);
            boolean transp  = t.getBoolean("TRANSPARENT", false);
            JsonValue resTagsVal = t.get("RESOURCE_TAGS");
            String[] resTags = (resTagsVal != null && resTagsVal.isArray())
                    ? resTagsVal.asStringArray() : null;

            // A leading # is optional: "#3A7D2F" and "3A7D2F" both parse to 0x3A7D2F. No alpha
            // mask is applied here, unlike loadFromMemory.
            String hex = colorStr.startsWith("#") ? colorStr.substring(1) : colorStr;
            int color = Integer.parseInt(hex, 16);

            TerrainType tt = new TerrainType(name, color, speed, attackB, defenseB,
                    moveSpd, water, transp, resTags);
            terrainTypes[idx] = tt;
            // A later type with the same color replaces the earlier map entry, while both stay in
            // terrainTypes.
            typeIndexByColor.put(color, idx);
            AppSupport.platformConfig.log("TerrainManager",
                    "  [" + idx + "] " + name + " color=" + colorStr
                    + " capture=" + speed + " atk=" + attackB + " def=" + defenseB);
        }
    }
}
