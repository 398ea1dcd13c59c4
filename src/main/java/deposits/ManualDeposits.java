/*
 * Reads per-map resource deposit settings from resources.json in a folder, or falls back to the
 * eight built-in resource types when only resources.png exists, and turns coloured regions of that
 * PNG into deposit sites. loadFromFolder fills the generation knobs and the type list.
 * buildTypeMap then tags each pixel with its nearest type colour through nearestType, and
 * collectSites flood-fills same-type regions into sites placed at each region's centroid and sized
 * by its pixel count. The order of the types list matters, because its indices are what the type
 * map stores. toJson writes the same keys loadFromFolder reads, and isDefault reports whether the
 * knobs and weights are all neutral.
 */
package deposits;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.files.FileHandle;

import app.editor.LayoutMath;

import app.editor.ScenarioFileResolver;

import app.core.Budget;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import app.core.StringUtil;


import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ManualDeposits {
    /**
     * Parallel to resourceColors: index i names a built-in resource, and the same index holds its
     * 0xRRGGBB colour. Both createDefault and the colour fallback in loadFromFolder use these
     * arrays.
     */
    public static final String[] resourceNames = { "iron", "coal", "oil", "wood", "uranium", "copper", "aluminum", "rubber" };

    public static final int[] resourceColors = {0x4C9BE8, 0x23262E, 0x00B08F, 0x8CC63F, 0xE84FC0, 0xF08A3C, 0xA78BFA, 0xD8443C };

    /**
     * A DepositType's position in this list is the value buildTypeMap stores per pixel, cast to a
     * byte, and collectSites uses it to look the type up again.
     */
    public final ArrayList<DepositType> types = new ArrayList<>();

    public boolean generateProcedural = true;

    /**
     * loadFromFolder clamps density, richness, beltSize and beltFocus to the range 0.25 to 3.
     */
    public float density = 1.0F;

    public float richness = 1.0F;

    public float beltSize = 1.0F;

    public float beltFocus = 1.0F;

    public float fairness = 1.0F;

    /**
     * Stays 0 when GENERATE_SEED is missing, null or not a number.
     */
    public long seed = 0L;

    public static final class DepositType {

        public final String name;

        public final int color;

        /**
         * loadFromFolder keeps only types with a positive richness. collectSites multiplies it by
         * the cluster size to get a site's size.
         */
        public float richness;

        /**
         * Clamped to the range 0 to 3 on load. isDefault treats any value other than exactly 1 as
         * a change.
         */
        public float weight = 1.0F;

        public DepositType(final String name, final int color, final float richness) {
            this.name = name;
            this.color = color;
            this.richness = richness;
        }

    }


    public static final class DepositSite {

        public final int x, y;

        /**
         * Index returned by Curves.findResourceIndex, not an index into types.
         */
        public final int type;

        /**
         * Always at least 0.05, from richness times a cluster size clamped to the range 0.45 to 3.
         */
        public final float size;

        public DepositSite(final int x, final int y, final float size, final int type) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.size = size;
        }

    }


    /**
     * Example: 0.1 becomes 0.25, 5 becomes 3, and 1.5 is returned unchanged.
     */
    public static float clampScale(final float value) {
        if (value < 0.25f) return 0.25f;
        if (value > 3.0f) return 3.0f;
        return value;
    }

    /**
     * Example: -1 becomes 0, and 4 becomes 3.
     */
    public static float clampNonNegative(final float value) {
        if (value < 0.0f) return 0.0f;
        if (value > 3.0f) return 3.0f;
        return value;
    }

    /**
     * Every built-in resource gets richness 1 and weight 1, and all knobs keep their field
     * defaults.
     */
    public static ManualDeposits createDefault() {
        final ManualDeposits result = new ManualDeposits();
        for (int i = 0; i < resourceNames.length; i++) {
            result.types.add(new DepositType(resourceNames[i], resourceColors[i], 1.0F));
        }
        return result;
    }

    /**
     * Returns null when folder is null, when neither file exists, when no entry survives
     * validation, or when parsing throws (after logging). A PNG without JSON yields
     * createDefault().
     */
    public static ManualDeposits loadFromFolder(final String folder) {
        if (folder == null) return null;
        final FileHandle jsonFile = ScenarioFileResolver.resolveFile(folder + "resources.json");
        if (!jsonFile.exists()) {
            final FileHandle pngFile = ScenarioFileResolver.resolveFile(folder + "resources.png");
            return pngFile.exists() ? createDefault() : null;
        }
        try {
            final JsonReader jsonParser = new JsonReader();
            final JsonValue root = jsonParser.parse(jsonFile);
            final ManualDeposits result = new ManualDeposits();
            final ArrayList types = result.types;
            result.generateProcedural = root.getBoolean("GENERATE_PROCEDURAL", true);
            result.density = clampScale(root.getFloat("GENERATE_DENSITY", 1.0F));
            result.richness = clampScale(root.getFloat("GENERATE_RICHNESS", 1.0F));
            result.beltSize = clampScale(root.getFloat("GENERATE_BELT_SIZE", 1.0F));
            result.beltFocus = clampScale(root.getFloat("GENERATE_BELT_FOCUS", 1.0F));
            result.fairness = clampNonNegative(root.getFloat("GENERATE_FAIRNESS", 1.0F));
            final JsonValue seedValue = root.get("GENERATE_SEED");
            result.seed = (seedValue == null || !seedValue.isNumber() || seedValue.isNull()) ? 0L : seedValue.asLong();
            final JsonValue resources = root.get("RESOURCES");
            for (JsonValue entry = (resources != null) ? resources.child : null; entry != null; entry = entry.next) {
                // TAG is preferred and NAME is the fallback. Lower-casing with Locale.ROOT lets
                // tags match the lower-case built-in names whatever the default locale is.
                String tag = entry.getString("TAG", entry.getString("NAME", ""));
                tag = tag.trim().toLowerCase(Locale.ROOT);
                final float richness = entry.getFloat("RICHNESS", 0);
                // RICHNESS defaults to 0, so an entry that omits it is dropped along with entries
                // that have blank tags.
                if (tag.isEmpty() || richness <= 0) continue;
                int color = -1;
                final String colorString = entry.getString("COLOR", null);
                if (colorString != null) {
                    String hex = colorString.trim();
                    if (hex.startsWith("#")) hex = hex.substring(1);
                    // An eight-digit value keeps its first six digits, so "#FF8800CC" becomes
                    // "FF8800".
                    if (hex.length() == 8) hex = hex.substring(0, 6);
                    if (hex.length() == 6) {
                        try {
                            // The mask keeps the result non-negative, so a color below zero still
                            // means "no colour yet".
                            color = Integer.parseInt(hex, 16) & 0xFFFFFF;
                        } catch (final NumberFormatException ignored) {
                            // invalid hex falls back to the built-in colour for the tag
                        }
                    }
                }
                // Without a usable COLOR, a tag that matches a built-in name borrows that colour.
                // For example, "copper" gets 0xF08A3C.
                if (color < 0) {
                    for (int i = 0; i < resourceNames.length; i++) {
                        if (resourceNames[i].equals(tag)) {
                            color = resourceColors[i];
                            break;
                        }
                    }
                }
                // An unknown tag with no valid COLOR cannot be matched to pixels, so it is
                // skipped.
                if (color < 0) continue;
                final DepositType resType = new ManualDeposits.DepositType(tag, color, richness);
                resType.weight = clampNonNegative(entry.getFloat("WEIGHT", 1.0F));
                types.add(resType);
            }
            // If every entry was rejected, the caller gets null, the same as when no file exists.
            if (types.isEmpty()) return null;
            return result;
        } catch (final Exception e) {
            LayoutMath.logError(e, new StringBuilder(StringUtil.concat("Failed to read ", folder, "resources.json: ")), app.core.Budget.platformConfig, "ManualDeposits");
            return null;
        }
    }

    // Index of the deposit type whose colour is closest to the given RGB, or -1 if none is close enough.
    public int nearestType(final int r, final int g, final int b) {
        int bestIndex = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < types.size(); i++) {
            final int c = types.get(i).color;
            final int dr = r - ((c >> 16) & 0xFF);
            final int dg = g - ((c >> 8) & 0xFF);
            final int db = b - (c & 0xFF);
            final int dist = dr * dr + dg * dg + db * db;
            // An exact match returns at once. For ties, the strict comparison below keeps the
            // earlier index.
            if (dist == 0) return i;
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        // 432 is 3 × 12², so a pixel whose channels each differ by 12 is just accepted. Example:
        // (80,150,230) against 0x4C9BE8 = (76,155,232) gives 16+25+4 = 45, so it maps to iron.
        return (bestDist <= 432) ? bestIndex : -1;
    }

    /**
     * Entries are -1 for transparent or unmatched pixels, and otherwise hold the index into types.
     * width and height must match the bitmap so that n pixels can be read.
     */
    public byte[] buildTypeMap(final Pixmap bitmap, final int width, final int height) {
        final int n = width * height;
        final byte[] typeMap = new byte[n];
        java.util.Arrays.fill(typeMap, (byte) -1);
        final ByteBuffer pixels = bitmap.getPixels();
        final boolean rgba8888 = bitmap.getFormat() == Pixmap.Format.RGBA8888;
        final boolean rgb888 = bitmap.getFormat() == Pixmap.Format.RGB888;
        if (rgba8888 || rgb888) {
            final int bytesPerPixel = rgba8888 ? 4 : 3;
            // Reads use absolute offsets from the buffer's current position, so the position is
            // never moved.
            final int base = pixels.position();
            for (int idx = 0; idx < n; idx++) {
                final int o = base + idx * bytesPerPixel;
                final int r = pixels.get(o) & 0xFF;
                final int g = pixels.get(o + 1) & 0xFF;
                final int b = pixels.get(o + 2) & 0xFF;
                // An alpha below 8 leaves the entry at -1, even when the RGB would match.
                if (rgba8888 && (pixels.get(o + 3) & 0xFF) < 8) continue;
                typeMap[idx] = (byte) nearestType(r, g, b);
            }
        } else {
            int idx = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++, idx++) {
                    // The returned int is read with red in bits 24 to 31, then green, then blue,
                    // and alpha in the low byte.
                    final int px = bitmap.getPixel(x, y);
                    if ((px & 0xFF) < 8) continue;
                    typeMap[idx] = (byte) nearestType((px >>> 24) & 0xFF, (px >>> 16) & 0xFF, (px >>> 8) & 0xFF);
                }
            }
        }
        return typeMap;
    }

    /**
     * visited is a bitset: word idx>>6, bit idx&63. For example, idx 130 is word 2, bit 2. Marking
     * before the push ensures each cell enters the stack at most once.
     */
    public static void enqueueIfMatch(final IntArray stack, final long[] visited, final byte[] typeMap, final int idx, final byte type) {
        if (typeMap[idx] != type) return;
        final int w = idx >> 6;
        final long bit = 1L << (idx & 63);
        if ((visited[w] & bit) != 0L) return;
        visited[w] |= bit;
        stack.add(idx);
    }

    /**
     * Returns sites in map coordinates of width by height. On every failure it returns an empty or
     * partial list, never null.
     */
    public ArrayList<DepositSite> collectSites(final int width, final String folder, final int height, final float scale) {
        final ArrayList<DepositSite> sites = new ArrayList<DepositSite>();
        if (types.isEmpty()) return sites;
        final FileHandle png = ScenarioFileResolver.resolveFile(folder + "resources.png");
        if (!png.exists()) return sites;
        Pixmap bitmap = null;
        try {
            bitmap = new Pixmap(png);
            final Pixmap pixmap = bitmap;
            final int w = pixmap.getWidth(), h = pixmap.getHeight();
            if (w <= 0 || h <= 0) return sites;
            // Image pixels per map cell. For example, a 2048-pixel-wide image on a 512-wide map
            // gives 4. Math.max keeps a zero dimension from dividing by zero.
            final float scaleX = (float) w / Math.max(1, width);
            final float scaleY = (float) h / Math.max(1, height);
            final byte[] typeMap = buildTypeMap(bitmap, w, h);
            final long[] visited = new long[(w * h + 63) >> 6];
            final IntArray stack = new IntArray(1024);
            // The pixel area that makes a cluster count as size 1, with a floor of 0.05. Example:
            // scale 1 with scaleX = scaleY = 4 gives 16.
            final float minCluster = Math.max(0.05f, scale * scale * scaleX * scaleY);
            // flood-fill each unvisited region of one type and turn it into a site at its centroid
            for (int start = 0; start < typeMap.length; start++) {
                final byte type = typeMap[start];
                if (type < 0) continue;
                final int w2 = start >> 6;
                final long bit = 1L << (start & 63);
                if ((visited[w2] & bit) != 0L) continue;
                // The stack is reused for every region, so its size is reset instead of allocating
                // a new one.
                stack.size = 0;
                stack.add(start);
                visited[w2] |= bit;
                long sumX = 0L, sumY = 0L;
                int count = 0;
                while (stack.size > 0) {
                    final int cell = stack.pop();
                    final int x = cell % w, y = cell / w;
                    sumX += x;
                    sumY += y;
                    count++;
                    // The x and y bounds checks stop neighbours from wrapping onto the adjacent
                    // row or past the image edges.
                    if (x > 0) enqueueIfMatch(stack, visited, typeMap, cell - 1, type);
                    if (x < w - 1) enqueueIfMatch(stack, visited, typeMap, cell + 1, type);
                    if (y > 0) enqueueIfMatch(stack, visited, typeMap, cell - w, type);
                    if (y < h - 1) enqueueIfMatch(stack, visited, typeMap, cell + w, type);
                }
                // Regions of fewer than six pixels produce no site.
                if (count < 6) continue;
                final DepositType pngType = types.get(type);
                // A type whose name Curves does not know produces no site.
                final int depositIdx = Curves.findResourceIndex(pngType.name);
                if (depositIdx < 0) continue;
                // Example: 7200 pixels with minCluster 16 gives sqrt(7200 / 16 / 450) = 1.
                float clusterSize = (float) Math.sqrt(count / minCluster / 450.0f);
                if (clusterSize < 0.45f) clusterSize = 0.45f;
                if (clusterSize > 3.0f) clusterSize = 3.0f;
                // The centroid in image pixels is divided back into map cells. For example, a mean
                // x of 1000 with scaleX 4 gives 250.
                final int siteX = Math.round(sumX / (float) count / scaleX);
                final int siteY = Math.round(sumY / (float) count / scaleY);
                final int clampedX = Math.max(0, Math.min(width - 1, siteX));
                final int clampedY = Math.max(0, Math.min(height - 1, siteY));
                sites.add(new DepositSite(clampedX, clampedY, Math.max(0.05f, pngType.richness * clusterSize), depositIdx));
            }

            app.core.Budget.platformConfig.log("ManualDeposits", "Collected " + sites.size() + " hand-placed deposit sites from " + folder + "resources.png" + " (" + w + "x" + h + ")");
        } catch (final Exception e) {
            app.core.Budget.platformConfig.error("ManualDeposits", "Failed to read " + folder + "resources.png: " + e.getMessage());
        } finally {
            // Runs on every exit, including the early return for an empty image, so the bitmap is
            // always released.
            if (bitmap != null) bitmap.dispose();
        }
        return sites;
    }

    /**
     * Returns the live list, so changes to it alter this object.
     */
    public ArrayList getTypes() {
        return types;
    }

    public String toJson() {
        final StringBuilder json = new StringBuilder(256);
        json.append("{\n");
        json.append("  \"GENERATE_PROCEDURAL\": ").append(generateProcedural).append(",\n");
        // Locale.US keeps the decimal point as '.', which the JSON needs. Two decimals means 1.234
        // is saved as 1.23.
        json.append("  \"GENERATE_DENSITY\": ").append(String.format(Locale.US, "%.2f", density)).append(",\n");
        json.append("  \"GENERATE_RICHNESS\": ").append(String.format(Locale.US, "%.2f", richness)).append(",\n");
        json.append("  \"GENERATE_BELT_SIZE\": ").append(String.format(Locale.US, "%.2f", beltSize)).append(",\n");
        json.append("  \"GENERATE_BELT_FOCUS\": ").append(String.format(Locale.US, "%.2f", beltFocus)).append(",\n");
        json.append("  \"GENERATE_FAIRNESS\": ").append(String.format(Locale.US, "%.2f", fairness)).append(",\n");
        json.append("  \"GENERATE_SEED\": ").append(seed).append(",\n");
        json.append("  \"RESOURCES\": [\n");
        for (int i = 0; i < types.size(); i++) {
            final DepositType rt = types.get(i);
            // Colours are written as six upper-case hex digits, for example "#4C9BE8". Every entry
            // except the last is followed by a comma.
            json.append("    { \"TAG\": \"").append(rt.name).append("\", \"COLOR\": \"#").append(String.format(Locale.US, "%06X", rt.color & 0xFFFFFF)).append("\", \"RICHNESS\": ").append(String.format(Locale.US, "%.2f", rt.richness)).append(", \"WEIGHT\": ").append(String.format(Locale.US, "%.2f", rt.weight)).append(" }").append(i < types.size() - 1 ? "," : "").append("\n");
        }

        json.append("  ]\n");
        json.append("}\n");
        return json.toString();
    }

    public boolean isDefault() {
        // generateProcedural and each type's richness and colour are not compared. Exact float
        // equality works because the defaults are exactly 1.
        if (density != 1f || richness != 1f || beltSize != 1f || beltFocus != 1f || fairness != 1f || seed != 0L) return false;
        for (int i = 0, n = types.size(); i < n; i++) if (types.get(i).weight != 1f) return false;
        return true;
    }

}
