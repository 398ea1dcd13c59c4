/*
 * Turns a growth map image and a text file of color-to-growth rules into a per-pixel table of
 * indices into a small array of distinct growth values, then combines that table with a country id
 * grid to get one growth modifier per country. loadGrowthFiles must run first: it parses the text
 * into growthByColor, then either reuses the static cache or decodes the PNG and has buildTable
 * resolve every pixel through paletteIndex and LookupBuilder. computeCountryGrowth and getTexture
 * read the table, size and cached source file that loading leaves behind. The static cache is
 * shared by all instances and outlives dispose, which drops only per-instance state and the
 * texture.
 */
package deposits;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.editor.ByteGrid;
import app.editor.CompatUtils;
import app.editor.DefaultValueFactory;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.NativeGridPool;
import app.editor.ScenarioFileResolver;

import app.core.Budget;
import app.core.Align;
import app.core.CityGraph;
import app.core.DailyLongHistory;
import app.core.IntToIntMap;

import com.badlogic.gdx.files.FileHandle;

import app.editor.LayoutMath;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads and caches the growth map (PNG) and its companion growth data (.txt).
 *
 * <p>Each pixel of the growth map is mapped to an index into the unique growth
 * values found in the map. The resulting {@link GrowthTable} is kept in a static
 * cache keyed by the file paths and lengths, so loading the same files again
 * reuses it instead of scanning every pixel.
 *
 * <p>Growth data format:
 * <pre>
 *   // color = growth%
 *   #FF0000 = 0.07
 *   #00FF00 = -0.03
 * </pre>
 *
 * Each value is doubled, read as a percentage and clamped to [0, 1].
 */
public final class GrowthMapManager {

    // Color -> growth value (parsed from text, already doubled and clamped)
    public final HashMap growthByColor = new HashMap();

    // Cached texture
    public Texture texture;
    // Growth map file of this instance's last successful load; getTexture decodes it.
    private FileHandle textureSource;
    /**
     * Size of the map as last loaded, either from the decoded bitmap or from the cache. buildTable
     * sizes its pixel array from these, and computeCountryGrowth uses width as the row stride of
     * the table.
     */
    public int width, height;

    // The growth table: one entry per pixel, storing an index into the
    // unique growth values array. Packed as byte[] while there are <=256
    // unique values, short[] otherwise.
    public GrowthTable table;
    /**
     * Set once texture creation fails; getTexture then returns null on every later call instead of
     * decoding the file again.
     */
    public boolean textureUnavailable = false;

    /**
     * True after loadGrowthFiles succeeds and false again after dispose; computeCountryGrowth
     * returns an empty map while it is false.
     */
    public boolean loaded = false;
    public volatile boolean loading = false;
    public volatile boolean disposed = false;

    // Static cache: survives across GrowthMapManager instances.
    public static CacheEntry cache;

    /**
     * Cache entry: stores the growth table plus the key of the files it was loaded from.
     * If different files are loaded, the keys won't match and the table is rebuilt.
     */
    public static final class CacheEntry {
        public final String key; // pngPath|pngFileLength|dataPath|dataFileLength
        /**
         * The same object is handed to every instance that hits the cache, so its native byte
         * buffer is released only when loadGrowthFiles replaces the entry.
         */
        public final GrowthTable table;
        public final int width, height;
        /**
         * The growth map file itself, kept alongside the table it was built from.
         */
        public final FileHandle source;
        public CacheEntry(String key, GrowthTable table, int w, int h, FileHandle source) {
            this.key = key;
            this.table = table;
            this.width = w;
            this.height = h;
            this.source = source;
        }
    }

    /**
     * Growth table: maps each pixel to a growth value via an index.
     *
     * <p>Indices are stored as unsigned bytes in {@link #indexBuffer} while all
     * of them fit in 0-255, otherwise as shorts in {@link #indices}.
     */
    public static final class GrowthTable {
        /** Per-pixel byte indices; null when shorts are used. */
        public final ByteGrid indexBuffer;
        /** Per-pixel short indices for > 256 unique values; null otherwise. */
        public final short[] indices;
        /** Unique growth values found in the map. */
        public final float[] growthValues;

        /**
         * When built by LookupBuilder.build, exactly one of buf and lgcy is non-null, and each
         * stored index is a position in vals.
         */
        public GrowthTable(ByteGrid buf, short[] lgcy, float[] vals) {
            indexBuffer = buf;
            indices = lgcy;
            growthValues = vals;
        }
    }

    /**
     * Accumulates per-pixel indices as bytes until an index exceeds 255,
     * then as shorts.
     */
    public static final class LookupBuilder {
        /**
         * Must be allocated to the pixel count before the first setIndex call, because wideIndices
         * is only created by promotion.
         */
        public byte[] bytes;       // byte[] accumulator; null after overflow
        public short[] wideIndices; // short[] accumulator; set when bytes overflows

        /**
         * While bytes is in use, indices up to 255 go straight into it. The first index above 255
         * copies every byte, read as unsigned, into a new short array, drops bytes, and writes
         * that index and all later ones as shorts. For example, index 200 is stored as the signed
         * byte -56 and becomes short 200 after promotion.
         */
        public final void setIndex(int p, short index) {
            if (bytes != null) {
                if (index <= 255) {
                    bytes[p] = (byte) index;
                    return;
                }
                short[] promoted = new short[bytes.length];
                for (int i = 0; i < bytes.length; i++) promoted[i] = (short) (bytes[i] & 0xFF);
                wideIndices = promoted;
                bytes = null;
            }
            // Reached both right after promotion and on every later call once bytes is null.
            wideIndices[p] = index;
        }

        public final GrowthTable build(float[] values) {
            // After promotion the short array is used as it is and the byte path is skipped.
            if (bytes == null) {
                return new GrowthTable(null, wideIndices, values);
            }
            // Copy accumulated bytes into the grid's backing storage.
            ByteGrid buf = new ByteGrid(bytes.length, 1);
            byte[] saved = bytes;
            {
                // ByteGrid may be backed by a heap array or by a ByteBuffer, so the copy goes to
                // whichever one exists.
                byte[] target = buf.array;
                if (target != null) System.arraycopy(saved, 0, target, 0, saved.length);
                else {
                    // Clearing a duplicate lets the write start at index 0 without moving the
                    // position or limit of the grid's own buffer.
                    ByteBuffer dup = buf.buffer.duplicate();
                    ((Buffer) dup).clear();
                    dup.put(saved, 0, saved.length);
                }
            }
            // Dropping the accumulator leaves the grid as the only holder of the indices.
            bytes = null;
            return new GrowthTable(buf, null, values);
        }
    }

    /**
     * Builds a growth table from a decoded bitmap, mapping each pixel to the
     * index of its growth value.
     */
    public final GrowthTable buildTable(Pixmap source) {
        // Pixels are stored row by row, so pixel p is at x = p % width and y = p / width in both
        // scan paths.
        final int total = width * height;
        final LookupBuilder lut = new LookupBuilder();
        lut.bytes = new byte[total];
        final HashMap valueToIndex = new HashMap(256);
        // Color-to-index cache shared by every pixel of this scan, so each distinct color is
        // matched against growthByColor only once.
        final HashMap sharedColorToIndex = new HashMap(8192);
        // Position i holds the growth value for index i; the filled part becomes the growthValues
        // array.
        final DailyLongHistory valuesList = new DailyLongHistory(true, 128);  // discovery order, NOT sorted
        final short UNKNOWN_IDX = 0; // index used before the first color is resolved
        // -1 lies outside the 24-bit color range, so the first pixel always goes through
        // paletteIndex and cachedIdx is replaced before it is used.
        int lastGrowthColor = -1;
        short cachedIdx = UNKNOWN_IDX;

        // Read raw RGB bytes from the pixel buffer when the format allows it.
        Pixmap.Format format = source.getFormat();
        // Only these two layouts start each pixel with red, green and blue bytes. Any other format
        // gets 0 and takes the slower getPixel path.
        int bytesPerPixel = (format == Pixmap.Format.RGBA8888) ? 4
                : (format == Pixmap.Format.RGB888) ? 3
                : 0;

        ByteBuffer buf = (bytesPerPixel > 0) ? source.getPixels() : null;

        // Check if buffer is available and large enough
        boolean canReadBuffer = (buf != null) && (buf.capacity() >= (long) total * bytesPerPixel);

        // The size check is done in long so a large map cannot overflow int. A 100 by 50 RGBA map
        // needs at least 20000 bytes.
        if (canReadBuffer) {
            // Enumerate pixels via direct buffer access (no per-pixel get(x,y))
            int off = 0;
            for (int p = 0; p < total; p++) {
                // Read RGB bytes directly
                final int r = buf.get(off) & 0xFF;
                final int g = buf.get(off + 1) & 0xFF;
                final int b = buf.get(off + 2) & 0xFF;

                final int color = (r << 16) | (g << 8) | b;
                short idx;
                // Runs of equal colors reuse the last index and skip the hash lookup.
                if (color != lastGrowthColor) {
                    idx = paletteIndex(r, g, b, sharedColorToIndex, valuesList, valueToIndex);
                    lastGrowthColor = color;
                    cachedIdx = idx;
                } else {
                    idx = cachedIdx;
                }
                lut.setIndex(p, idx);
                // Absolute get(off) reads leave the buffer position untouched. The step of
                // bytesPerPixel skips the alpha byte in RGBA.
                off += bytesPerPixel;
            }
        } else {
            // Fallback: per-pixel get(x,y)
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = source.getPixel(x, y);
                    // getPixel returns red in the top byte, then green and blue, with alpha in the
                    // low byte, which is dropped.
                    final int r = (rgba >>> 24) & 0xFF;
                    final int g = (rgba >>> 16) & 0xFF;
                    final int b = (rgba >>> 8) & 0xFF;
                    final int color = (r << 16) | (g << 8) | b;

                    short idx;
                    if (color != lastGrowthColor) {
                        idx = paletteIndex(r, g, b, sharedColorToIndex, valuesList, valueToIndex);
                        lastGrowthColor = color;
                        cachedIdx = idx;
                    } else {
                        idx = cachedIdx;
                    }
                    // Same row-major position as p in the buffer path.
                    lut.setIndex(y * width + x, idx);
                }
            }
        }

        // Only the filled part of the history is copied, so growthValues has exactly one entry per
        // index handed out.
        float[] vals = new float[valuesList.size];
        System.arraycopy(valuesList.items, 0, vals, 0, valuesList.size);
        return lut.build(vals);
    }

    // ── Parse growth data ────────────────────────────────────────────────

    public final void parseGrowthData(FileHandle dataFile) {
        // Lines are handled one by one. A line without '=' or with unparsable parts is skipped,
        // and a later line for the same color replaces the earlier value.
        String content = dataFile.readString("UTF-8");
        // Strip carriage returns and the UTF-8 BOM
        content = content.replace("\r", "").replace("\uFEFF", "");
        String[] lines = content.split("\n");

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;

            int eq = line.indexOf('=');
            if (eq < 0) continue;

            String colorPart = line.substring(0, eq).trim();
            String valuePart = line.substring(eq + 1).trim();

            try {
                // The leading '#' is optional. The rest is read as hexadecimal, so FF0000 gives
                // 0xFF0000, the same RGB packing paletteIndex uses.
                if (colorPart.startsWith("#")) colorPart = colorPart.substring(1);

                int color = Integer.parseInt(colorPart, 16);
                float growth = Float.parseFloat(valuePart);

                // Double the value, read it as a percentage and clamp to [0, 1]
                float doubled = 2.0f * growth;
                // Worked values: 0.07 becomes 0.14, then 0.0014; -0.03 becomes -0.06 and clamps to
                // 0; 60 becomes 120, then 1.2, and clamps to 1.
                float value = Math.min(1.0f, Math.max(0.0f, doubled / 100.0f));

                // Keys are boxed Integers, so lookups must use the same 24-bit RGB int.
                growthByColor.put(color, value);
                AppSupport.logger.log("GrowthMapManager", "  #" + colorPart + " = " + growth + " → ×2 = " + doubled + "% → " + String.format("%.2f", value));
            } catch (NumberFormatException e) {
                // Integer.parseInt and Float.parseFloat both throw NumberFormatException on bad
                // text, including hex too large for a positive int, so one bad line never stops
                // the rest.
                AppSupport.logger.error("GrowthMapManager", "Bad growth data line: " + line);
            }
        }
    }

    // ── Growth table builder ─────────────────────────────────────────────

    /**
     * Looks up (and on cache miss creates) the index for the growth value of
     * the given color. Colors without a close enough match default to full
     * growth (index of 1.0f).
     */
    public final short paletteIndex(
        int r, int g, int b,
        HashMap colorToIndex,
        DailyLongHistory values,
        HashMap valueToIndex
    ) {
        int color = (r << 16) | (g << 8) | b;

        // Cache hit
        Short existing = (Short) colorToIndex.get(color);
        // Every color resolved before, whether by exact match or by approximation, is served from
        // this map.
        if (existing != null) return existing;

        // Cache miss: exact match, else nearest color with squared distance below 675
        float growth;
        // An exact match in the parsed table wins without any distance search.
        Float exact = (Float) growthByColor.get(color);
        if (exact != null) {
            growth = exact;
        } else {
            growth = 1.0f; // default for unmapped colors
            int bestDist = Integer.MAX_VALUE;
            // Linear scan over all parsed colors, keeping the one with the smallest squared RGB
            // distance.
            for (Iterator it = growthByColor.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                int mc = (Integer) entry.getKey();

                int dr = r - ((mc >> 16) & 0xFF);
                int dg = g - ((mc >> 8) & 0xFF);
                int db = b - (mc & 0xFF);
                int dist = dr * dr + dg * dg + db * db;
                if (dist < bestDist) {
                    bestDist = dist;
                    growth = (Float) entry.getValue();
                }
            }
            // Beyond roughly 26 units of straight-line RGB distance, no entry counts as close.
            // Example: pixel (250, 5, 5) against #FF0000 gives 25+25+25 = 75 and takes its value,
            // while a gap of 15 in every channel gives 675 and falls back to 1.0. With an empty
            // table bestDist stays at Integer.MAX_VALUE, so the result is also 1.0.
            if (bestDist >= 675) growth = 1.0f;
        }

        // Index the growth value (hard ceiling 2^15-1)
        Short vi = (Short) valueToIndex.get(growth);
        short idx;
        // Growth values are keyed as boxed Floats, so colors with the same parsed value share one
        // index and the values array holds each number once.
        if (vi == null) {
            // Indices are shorts, so 32767 values is the most the table can hold. Past that, a new
            // value borrows the index of the closest stored value and is not added, so colors
            // resolved this way get that neighbor's growth.
            if (values.size >= 32767) {
                // Table full: use the index of the nearest existing value.
                float minDist = Float.MAX_VALUE;
                idx = 0;
                for (int i = 0; i < values.size; i++) {
                    float dist = Math.abs(values.get(i) - growth);
                    if (dist < minDist) {
                        minDist = dist;
                        idx = (short) i;
                    }
                }
            } else {
                // The next index equals the current size, which keeps index i in step with
                // position i of values.
                idx = (short) values.size;
                values.add(growth);
                valueToIndex.put(growth, idx);
            }
        } else {
            idx = vi;
        }

        // The color is cached even when its growth came from the nearest-color search or from the
        // full-table case, so later pixels of that color skip both searches.
        colorToIndex.put(color, idx);
        return idx;
    }

    // ── Public API ───────────────────────────────────────────────────────

    public final boolean loadGrowthFiles(String pngPath, String dataPath) {
        // Paths go through ScenarioFileResolver before the existence and length checks.
        FileHandle png = ScenarioFileResolver.resolveFile(pngPath);
        FileHandle data = ScenarioFileResolver.resolveFile(dataPath);

        if (!png.exists() || !data.exists()) {
            AppSupport.logger.log("GrowthMapManager", "Growth files not found: " + pngPath + " / " + dataPath);
            return false;
        }

        // Parse the growth data text file before building the table so
        // growthByColor is populated.
        try {
            // Parsing runs even on a cache hit, because growthByColor belongs to the instance and
            // the cached table stores only indices and values. Entries from any earlier load are
            // cleared first.
            growthByColor.clear();
            parseGrowthData(data);
        } catch (Exception e) {
            LayoutMath.logError(e, new StringBuilder("Failed to parse growth data: "), Budget.logger, "GrowthMapManager");
            return false;
        }

        // Check static cache: same PNG and data file paths + file lengths?
        String cacheKey = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(pngPath, "|").append(png.length())
            .append("|").append(dataPath).append("|").append(data.length()).toString();

        // The key compares paths and file lengths only. A hit copies the shared table and size
        // without decoding the PNG.
        if (cache != null && cache.key.equals(cacheKey)) {
            table = cache.table;
            width = cache.width;
            height = cache.height;
            textureSource = png;
            loaded = true;
            LayoutMath.logWithValue(new StringBuilder("Loaded ").append(growthByColor.size())
                    .append(" growth color entries, map ").append(width).append("x"),
                height, ", cache REUSED (already built for this scenario)", AppSupport.logger, "GrowthMapManager");
            return true;
        }

        // Different files or first load: release stale cache, build fresh table
        if (cache != null) {
            // A native index buffer is handed back to NativeGridPool before the entry is dropped;
            // heap arrays are left to the garbage collector.
            GrowthTable stale = cache.table;
            if (stale != null && stale.indexBuffer != null && stale.indexBuffer.buffer != null)
                NativeGridPool.release(stale.indexBuffer.buffer);
            cache = null;
        }

        Pixmap source = null;
        try {
            source = new Pixmap(png);
            // Width and height must be set before buildTable, which sizes its index array from
            // them.
            width = source.getWidth();
            height = source.getHeight();
        } catch (Exception e) {
            LayoutMath.logError(e, new StringBuilder("Failed to load growth PNG: "), Budget.logger, "GrowthMapManager");
            return false;
        }

        long t0 = System.currentTimeMillis();
        try {
            table = buildTable(source);
        } finally {
            // The bitmap is freed in every case. An exception from buildTable still reaches the
            // caller, and no new cache entry is made.
            source.dispose();
        }
        long elapsed = System.currentTimeMillis() - t0;

        // Warm the cache for subsequent loads
        cache = new CacheEntry(cacheKey, table, width, height, png);
        textureSource = png;

        // Only reached after buildTable has returned, so loaded being true here always comes with
        // a non-null table.
        loaded = true;
        Align.logWithSuffix(new StringBuilder("Loaded ").append(growthByColor.size())
                .append(" growth color entries, map ").append(width)
                .append("x").append(height).append(", cache built in ").append(elapsed),
            "ms", AppSupport.logger, "GrowthMapManager");
        return true;
    }

    /**
     * Lazily loads the growth texture from this instance's source file. Returns the
     * existing texture once loaded, and never retries after a failure.
     */
    public final Texture getTexture() {

        // An existing texture, a dispose or a failed attempt ends every later call here.
        if (texture != null || disposed || textureUnavailable) return texture;
        // Without a source file from a successful load, nothing can be built and the
        // current texture, null here, is returned.
        if (textureSource == null) return texture;

        Pixmap p = null;
        try {
            // The file is decoded again because loadGrowthFiles frees its bitmap right after
            // building the table.
            p = new Pixmap(textureSource);
            texture = new Texture(p);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        } catch (Exception e) {
            // Mark unavailable so we never retry.
            textureUnavailable = true;
            AppSupport.logger.error("GrowthMapManager", "Growth texture unavailable: " + e.getMessage());
        } finally {
            // The bitmap is needed only for the upload into the texture, so it is freed whether or
            // not the upload worked.
            if (p != null) p.dispose();
        }
        return texture;
    }

    /**
     * Computes a per-country growth modifier: the root mean square of the
     * growth values of the country's pixels, clamped to [0.1, 1].
     *
     * <p>When {@code countries} is non-null only those countries are computed,
     * and an empty map is returned if none of them appears in the mapping.
     */
    public final HashMap computeCountryGrowth(HashMap countryMapping,
                                              IntGrid countryGrid,
                                              HashSet countries) {
        HashMap growths = new HashMap();
        // Without a loaded table the result is an empty map rather than null.
        if (!loaded || table == null) return growths;

        int cH = countryGrid.height;
        int tW = width;
        int tH = height;
        // Min safe dimensions for pixel enumeration
        int scanW = Math.min(tW, countryGrid.width);
        // Only the overlap of the two grids is scanned, and pixels outside the smaller one are
        // ignored. The growth table is still indexed with its own width and the country grid with
        // its own.
        int scanH = Math.min(tH, cH);

        // Map country id -> dense country index, and index -> name
        IntToIntMap countryIdToIndex = new IntToIntMap(countryMapping.size(), 0);
        // Country ids that share a name collapse to one dense index, so their pixels feed one
        // accumulator and one result.
        HashMap nameToIndex = new HashMap();
        ArrayList indexToName = new ArrayList();
        // Per index: whether the country is in the requested set
        CityGraph indexMatchesCountries = new CityGraph();

        boolean matchesCountries;
        boolean anyMatch = false;
        for (Iterator it = countryMapping.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            NationInfo info = (NationInfo) e.getValue();
            String nationId = info.name;
            // With no requested set, every country is marked false here; countryAllowed is then
            // null, so these flags are not consulted.
            matchesCountries = countries != null && countries.contains(nationId);
            if (matchesCountries) anyMatch = true;

            // Entries whose NationInfo has no name get no index, and their pixels are skipped
            // later.
            if (nationId != null) {
                // Index the name for country lookup
                Integer idx = (Integer) nameToIndex.get(nationId);
                if (idx == null) {
                    idx = indexToName.size();
                    nameToIndex.put(nationId, idx);
                    indexToName.add(nationId);
                    // The flag list grows in step with indexToName, so flag i belongs to name i.
                    indexMatchesCountries.add(matchesCountries);
                }
                countryIdToIndex.put((Integer) e.getKey(), idx);
            }
        }
        // None of the requested countries is present
        if (countries != null && !anyMatch) return growths;

        // Materialize as a boolean or null (full set)
        boolean[] countryAllowed;
        // countryAllowed is indexed by dense country index; null means every named country counts.
        if (countries != null) {
            countryAllowed = new boolean[indexMatchesCountries.size];
            System.arraycopy(indexMatchesCountries.items, 0, countryAllowed, 0, indexMatchesCountries.size);
        } else {
            countryAllowed = null;
        }

        // Per country name: {sum, count, sum of squares}
        HashMap appendTable = new HashMap();
        // Holds, per dense index, a direct reference to the accumulator in appendTable, so the
        // hash lookup happens once per country instead of once per pixel.
        float[][] nameOffsets = new float[indexToName.size()][];

        String prevId = null;
        boolean inMap = false;

        final GrowthTable gt = table;
        float[] gvalues = gt.growthValues;

        // Country grid flat array; native buffers are duplicated
        // to avoid moving the shared position.
        int[] gframeArray = countryGrid.view;
        IntBuffer gridIds;
        if (gframeArray == null) {
            // Reading through a duplicate gives this scan its own position, so the grid's shared
            // buffer is not moved.
            gridIds = countryGrid.buffer.duplicate();
        } else {
            gridIds = null;
        }
        int[] rowIds = new int[scanW];

        // Reusable row of table indices for the byte-index path.
        byte[] rowIndices;
        if (gt.indexBuffer != null) rowIndices = new byte[scanW];
        else rowIndices = null;

        // Last seen country id and its resolved index
        int lastPxId = -1;
        int cachedIdx = -1;

        for (int y = 0; y < scanH; y++) {
            // Row start in the growth table, using the table's width as the stride.
            int ui = y * tW;
            int yArrIdx = y * countryGrid.width;

            // Bulk-copy this row of country ids to the reusable buffer.
            if (gframeArray != null) {
                System.arraycopy(gframeArray, yArrIdx, rowIds, 0, scanW);
            } else {
                ((Buffer) gridIds).position(yArrIdx);
                // The relative get reads scanW ids from the row start and advances only the
                // duplicate.
                gridIds.get(rowIds, 0, scanW);
            }

            // cur marks whether this row of table indices has been copied yet. It resets every
            // row, so rows with no counted pixel cost no copy.
            boolean cur = false;
            for (int x = 0; x < scanW; x++) {
                int pxId = rowIds[x];
                // -1 marks a pixel with no country.
                if (pxId == -1) continue;

                if (pxId != lastPxId) {
                    // Ids missing from countryMapping resolve to -1 and are skipped.
                    cachedIdx = countryIdToIndex.get(pxId, -1);
                    lastPxId = pxId;
                }

                int idx = cachedIdx;
                if (idx < 0) continue;
                // Pixels of countries outside the requested set are dropped here.
                if (countryAllowed != null && !countryAllowed[idx]) continue;

                float growth;
                if (rowIndices != null) {
                    if (!cur) {
                        // Fetch the table row only when a pixel in it is needed.
                        byte[] gtIntArr = gt.indexBuffer.array;
                        if (gtIntArr != null) {
                            // Copies scanW entries starting at ui, the start of table row y.
                            System.arraycopy(gtIntArr, ui, rowIndices, 0, scanW);
                        } else {
                            // The duplicate is cleared and positioned so the bulk read starts at
                            // ui without moving the grid's own buffer.
                            ByteBuffer tmpDup = gt.indexBuffer.buffer.duplicate();
                            ((Buffer) tmpDup).clear();
                            ((Buffer) tmpDup).position(ui);
                            tmpDup.get(rowIndices, 0, scanW);
                        }
                        cur = true;
                    }
                    // The byte is read as unsigned so indices 128 to 255 don't turn negative.
                    growth = gvalues[rowIndices[x] & 0xFF];
                } else {
                    // Short-index path: the per-pixel index selects the growth value directly.
                    int offsetIndex = ui + x;
                    growth = (gt.indexBuffer != null)
                        ? gvalues[(gt.indexBuffer.array != null ? gt.indexBuffer.array[offsetIndex] : gt.indexBuffer.buffer.get(offsetIndex)) & 0xFF]
                        : gt.growthValues[gt.indices[offsetIndex]];
                }
                float[] sE = nameOffsets[idx];
                // On a country's first pixel, the accumulator is fetched or created through the
                // factory and then cached by dense index.
                if (sE == null) {
                    prevId = (String) indexToName.get(idx);
                    sE = nameOffsets[idx] =
                        (float[]) appendTable.computeIfAbsent(
                            prevId, new DefaultValueFactory(28)
                        );
                    inMap = false;
                } else {
                    inMap = true;
                }
                // Slot 0 sums growth, slot 1 counts pixels and slot 2 sums squares; only slots 1
                // and 2 feed the result.
                sE[0] += growth;
                sE[1]++;
                sE[2] += growth * growth;
            }
        }

        if (inMap) CompatUtils.computeEntry(appendTable, prevId, new DefaultValueFactory(27));

        // Root mean square per country, clamped to [0.1, 1]
        for (Iterator it = appendTable.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            float[] sums = (float[]) e.getValue();
            float count = sums[1];
            float sumSquares = sums[2];
            // Example: two pixels with growth 0.2 and 0.4 give (0.04 + 0.16) / 2 = 0.1 and a root
            // of about 0.316. A country whose pixels all have growth 0 rises to the 0.1 floor, and
            // a zero count yields 1.0.
            float rms = Math.min(1.0f, Math.max(0.1f, count > 0.0f ? (float) Math.pow(sumSquares / count, 0.5) : 1.0f));
            // Only countries with at least one counted pixel get an entry, so a requested country
            // with no pixels in the scanned area is absent.
            growths.put((String) e.getKey(), rms);
        }

        // Diagnostic: log per-country growths unless there are many
        if (growths.size() <= 12) {
            // Values are printed as percentages with one decimal, so 0.316 shows as 31.6%.
            for (Iterator it = growths.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                AppSupport.logger.log("GrowthMapManager",
                    (String) e.getKey() + " growth modifier: "
                        + String.format("%.1f%%", (Float) e.getValue() * 100));
            }
        } else {
            AppSupport.logger.log("GrowthMapManager",
                "Computed growth modifiers for " + growths.size() + " countries (per-country lines suppressed above 12)");
        }

        return growths;
    }

    public final void dispose() {
        // Set first so that getTexture, which checks this flag, no longer creates a texture for
        // this instance.
        disposed = true;
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        // Static cache intentionally NOT cleared so the table can be reused;
        // only the texture is released.
        table = null;
        // The static cache keeps its table, so a later load of the same files on any instance
        // still reuses it. This instance must call loadGrowthFiles again before
        // computeCountryGrowth gives results.
        growthByColor.clear();
        loaded = false;
    }
}
