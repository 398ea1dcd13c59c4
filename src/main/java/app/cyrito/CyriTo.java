/*
 * Builds a reusable library of country shapes from scenario data. Tag, name and government tables
 * become Entry records, and extractMasks scans an RGBA political map so that each entry's colour
 * becomes a cropped mask PNG, with its bounding box and pixel count recorded on the entry. Loaded
 * masks are shared through maskCache by uid, and the entries list is written out only when
 * saveLibrary runs. buildOwnerMap later rescales the saved masks onto a map of another size to
 * build a per-pixel owner grid, and extractRegion copies one id's cells out of such a grid into a
 * new bitmap. Pixels are handled throughout as big-endian ints, with R in the top byte and alpha
 * in the lowest.
 */
package app.cyrito;

import app.core.Align;
import app.core.Budget;
import app.editor.EditorScreen2;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.MathUtil;
import app.render2.PngWriter;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import app.ui.CardData;

public final class CyriTo {
    private static final String ROOT = "editor_library/";
    private static final String FILE = ROOT + "library.json";
    /**
     * Library contents in insertion order; saveMask keeps uids unique by replacing an entry with
     * the same uid in place.
     */
    public final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Maps uid to a decoded RGBA8888 mask filled by loadMask; nothing in this class removes or
     * disposes these bitmaps, so callers receive shared objects and must not dispose them.
     */
    public final HashMap<String, Pixmap> maskCache = new HashMap<String, Pixmap>();
    /** The same map as maskCache, under the name the pool panel reads. */
    public final HashMap<String, Pixmap> bitmaps = maskCache;

    /**
     * Progress hook for extractMasks: index and total count only the entries that actually
     * received a mask.
     */
    public interface EntryCallback {
        void onEntry(int index, int total, String name);
    }

    /**
     * Wraps a pixmap's pixels as a big-endian int view plus its size, for fast per-pixel darkness
     * tests.
     */
    public static final class PixelMask {
        public final IntBuffer buffer;
        public final int width;
        public final int height;

        public PixelMask(Pixmap pixmap) {
            buffer = pixelBuffer(pixmap);
            Pixmap pix = pixmap;
            width = pix.getWidth();
            height = pix.getHeight();
        }

        // True for pixels inside the mask whose summed RGB is at most 400.
        public final boolean isDark(int x, int y) {
            // Coordinates outside the pixmap are reported as not dark, so callers can probe freely
            // near edges.
            if (x < 0 || y < 0 || x >= width || y >= height) return false;
            int rgba = buffer.get(y * width + x);
            // Alpha (the low byte) is ignored; for example 0x808080FF sums to 384 and is dark,
            // while 0x909090FF sums to 432 and is not.
            int r = rgba >>> 24 & 0xff, g = rgba >>> 16 & 0xff, b = rgba >>> 8 & 0xff;
            return r + g + b <= 400;
        }

        /**
         * Returns null, meaning no border filtering, when filtering is off, the overlay is hidden,
         * layers[5] is absent or it is not RGBA8888; otherwise wraps layers[5] directly.
         */
        public static PixelMask fromPoliticalMap(PoolMapContext ctx, boolean excludeDarkBorders) {
            if (!excludeDarkBorders) return null;
            EditorScreen2 screen = ctx.owner.host.owner;
            Pixmap political = !screen.overlayVisible ? null : screen.layers[5];
            if (political == null || political.getFormat() != Pixmap.Format.RGBA8888) return null;
            return new PixelMask(political);
        }
    }

    /**
     * The sea lock of the pool panel: the dark border pixels of the political overlay that
     * applying templates must leave alone; create returns null when the lock is off.
     */
    public static final class SeaLock {
        public final PixelMask mask;

        private SeaLock(PixelMask mask) {
            this.mask = mask;
        }

        public static SeaLock create(PoolMapContext ctx, boolean apply) {
            PixelMask mask = PixelMask.fromPoliticalMap(ctx, apply);
            return mask == null ? null : new SeaLock(mask);
        }

        public final boolean blocks(int x, int y) {
            return mask.isDark(x, y);
        }
    }

    // --- Entries and file names ---

    private static final String COUNTRY_TAGS_FILE = "country_tags.txt";
    private static final String COUNTRY_NAMES_EN_FILE = "country_names_Eng.txt";
    private static final String COUNTRY_NAMES_RU_FILE = "country_names_Rus.txt";
    private static final String GOVERNMENTS_FILE = "governments.txt";

    private static final int THUMBNAIL_MAX = 192;

    /**
     * bx, by, bw and bh give the bounding box in pixels of the mapW by mapH source map and pixels
     * gives its coloured pixel count; mapW and mapH default to 1 so the scaling divisions in
     * buildOwnerMap never divide by zero.
     */
    public static final class Entry {
        public String uid = "", tag = "", nameEn = "", nameRu = "", government = "PRESIDENTIAL_REPUBLIC", color = "#808080";
        public String sourceId = "", sourceName = "";
        public int sourceYear;
        public long savedAt;
        public int mapW = 1, mapH = 1, bx, by, bw, bh, pixels;
        public boolean hasFlag;

        /**
         * Falls back from the requested language to the other one and then to the tag; for example
         * russian with empty nameRu and nameEn "France" returns "France".
         */
        public final String getDisplayName(boolean russian) {
            String name = russian ? nameRu : nameEn;
            if (name == null || name.trim().isEmpty()) name = russian ? nameEn : nameRu;
            if (name == null || name.trim().isEmpty()) name = tag;
            return name;
        }

        /**
         * The path is derived only from uid, so entries sharing a uid share a flag file.
         */
        public final String getFlagPath() {
            StringBuilder sb = new StringBuilder();
            sb.append(ROOT + "flags/");
            return Align.concat(uid, ".png", sb);
        }

        /**
         * Same uid-based naming as flags but under masks/, which is where saveMask writes and
         * loadMask reads.
         */
        public final String getMaskPath() {
            StringBuilder sb = new StringBuilder();
            sb.append(ROOT + "masks/");
            return Align.concat(uid, ".png", sb);
        }

        public final String flagPath() {
            return getFlagPath();
        }

        public final String imagePath() {
            return getMaskPath();
        }
    }
    /**
     * Only backslashes and double quotes are escaped, backslashes first so the ones added for
     * quotes are not doubled; null becomes an empty string.
     */
    public static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    /**
     * Produces a file-name-safe token; for example " My Mod! " becomes "my_mod_".
     */
    private static String toLowerTrim(String s) {
        s = s.trim().toLowerCase(Locale.ROOT);
        return s.replaceAll("[^a-z0-9_\\-]", "_");
    }
    /**
     * Parses key=value lines with the key trimmed and lowercased. A leading BOM, blank lines and
     * // or # lines are skipped, and later duplicates overwrite earlier ones. Text after a second
     * '=' is dropped by the split. A missing file gives an empty map, and a read error is logged
     * while keeping whatever was parsed before it.
     */
    public static LinkedHashMap<String, String> readNameMap(String gapDir, String fileName) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        FileHandle file = ScenarioFileResolver.resolveLocalizedFile(gapDir, fileName);
        if (!file.exists()) return map;
        try {
            for (String rawLine : file.readString("UTF-8").split("\\r?\\n")) {
                String line = rawLine.startsWith("\uFEFF") ? rawLine.substring(1) : rawLine;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
                String[] p = line.split("=");
                if (p.length >= 2) {
                    map.put(p[0].trim().toLowerCase(Locale.ROOT), p[1].trim());
                }
            }
        } catch (Exception e) {
            Budget.app.error("CyriTo", "Failed to read " + fileName + " of " + gapDir, e);
        }
        return map;
    }

    /**
     * Each tag line reads colour=tag; for example "#FF0000=USA" yields colour "#FF0000", tag "usa"
     * and names looked up under "usa". A missing tag file gives an empty list.
     */
    public static ArrayList<Entry> loadCountries(int year, String gapDir, String sourceId, String sourceName) {
        ArrayList<Entry> list = new ArrayList<>();
        FileHandle tagsFile = ScenarioFileResolver.resolveLocalizedFile(gapDir, COUNTRY_TAGS_FILE);
        if (!tagsFile.exists()) return list;

        LinkedHashMap<String, String> enNames = readNameMap(gapDir, COUNTRY_NAMES_EN_FILE);
        LinkedHashMap<String, String> ruNames = readNameMap(gapDir, COUNTRY_NAMES_RU_FILE);
        LinkedHashMap<String, String> govs = readNameMap(gapDir, GOVERNMENTS_FILE);

        for (String rawLine : tagsFile.readString("UTF-8").split("\\r?\\n")) {
            String line = rawLine.startsWith("\uFEFF") ? rawLine.substring(1) : rawLine;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            // Colours themselves begin with '#', so a '#' line counts as a comment only when it
            // has no '='.
            if (line.startsWith("#") && !line.contains("=")) continue;

            String[] p = line.split("=");
            if (p.length < 2) continue;

            Entry entry = new Entry();
            entry.color = p[0].trim();
            entry.tag = p[1].trim().toLowerCase(Locale.ROOT);
            if (entry.tag.isEmpty()) continue;

            // For example sourceId "Base Game" with tag "usa" gives "base_game_usa", and a null or
            // blank sourceId gives "x_usa"; entry.sourceId below still keeps the raw value.
            entry.uid = toLowerTrim(sourceId == null || sourceId.trim().isEmpty() ? "x" : sourceId) + "_"
                      + toLowerTrim(entry.tag);
            entry.nameEn = enNames.containsKey(entry.tag) ? enNames.get(entry.tag) : entry.tag;
            // The Russian name falls back to the resolved English name, which may itself be the
            // tag.
            entry.nameRu = ruNames.containsKey(entry.tag) ? ruNames.get(entry.tag) : entry.nameEn;
            entry.government = govs.containsKey(entry.tag)
                    ? govs.get(entry.tag) : "PRESIDENTIAL_REPUBLIC";
            entry.sourceId = sourceId;
            entry.sourceName = sourceName;
            entry.sourceYear = year;
            list.add(entry);
        }
        return list;
    }

    // --- Core operations ---

    public static final class Workspace {
        public Pixmap sourceMap;
        public Pixmap workMap;
        public Pixmap resultMap;
        public int width, height;
        public int offsetX, offsetY;

        public final int[] minBounds = new int[4];
        public final int[] maxBounds = new int[4];
        public final int[] sizeBounds = new int[4];
        // Preview counts: cells already in their colour, cells to paint, cells to clear, and
        // selected tags that have no country yet.
        public int keptPixels, addedPixels, removedPixels;
        public int newCountries;
    }

    /**
     * Returns an RGBA8888 bitmap owned by the caller, disposing the decoded original when a
     * converted copy was made; returns null on a missing file or any load error.
     */
    public static Pixmap loadPoliticalMap(String sourceId) {
        try {
            FileHandle file = ScenarioFileResolver.resolveFile(ScenarioData.getPoliticalMapPath(sourceId));
            if (!file.exists()) return null;
            Pixmap source = new Pixmap(file);
            Pixmap converted = toRgba8888(source);
            if (converted != source) source.dispose();
            return converted;
        } catch (Exception e) {
            Budget.app.error("CyriTo", "Failed to load political map of " + sourceId, e); return null;
        }
    }

    /**
     * On a cache hit the shared bitmap is returned; a missing file or read error is not cached, so
     * a later call tries again.
     */
    public final Pixmap loadMask(Entry entry) {
        if (entry == null) return null;
        Pixmap cached = maskCache.get(entry.uid);
        if (cached != null) return cached;
        try {
            FileHandle file = ScenarioFileResolver.resolveFile(entry.getMaskPath());
            if (!file.exists()) { Budget.app.log("CyriTo", "Missing mask for " + entry.uid); return null; }
            Pixmap mask = toRgba8888(new Pixmap(file));
            maskCache.put(entry.uid, mask);
            return mask;
        } catch (Exception e) {
            Budget.app.error("CyriTo", "Failed to read mask for " + entry.uid, e); return null;
        }
    }

    /**
     * Takes ownership of mask and disposes it on every path, including rejection and write
     * failure. Entries with an empty box (bw or bh of 0 or less) are refused. On success the entry
     * replaces any entry with the same uid at the same position, or is appended.
     */
    public final Entry saveMask(Entry entry, Pixmap mask) {
        if (entry == null || mask == null || entry.bw <= 0 || entry.bh <= 0) {
            if (mask != null) mask.dispose();
            return null;
        }
        try {
            FileHandle dir = ScenarioFileResolver.getFileHandle(ROOT + "masks/");
            if (!dir.exists()) dir.mkdirs();
            PngWriter.writePng(ScenarioFileResolver.getFileHandle(entry.getMaskPath()), mask);
        } catch (Throwable e) {
            Budget.app.error("CyriTo", "Failed to write mask for " + entry.uid, e); mask.dispose(); return null;
        }
        mask.dispose();

        String uid = entry.uid;
        Entry existing = null;
        for (Entry other : entries) if (other.uid.equals(uid)) { existing = other; break; }
        if (existing != null) entries.set(entries.indexOf(existing), entry);
        else entries.add(entry);
        return entry;
    }

    /**
     * Scales the mask so its longer side fits THUMBNAIL_MAX; for example bw 384 and bh 96 give
     * scale min(0.5, 2) = 0.5 and bilinear filtering, while enlarging uses nearest-neighbour. The
     * mask stays cached and is not disposed here; the returned thumbnail belongs to the caller.
     */
    public final Pixmap renderThumbnail(Entry entry) {
        Pixmap mask = loadMask(entry);
        if (mask == null) return null;
        float scale = Math.min((float) THUMBNAIL_MAX / entry.bw, (float) THUMBNAIL_MAX / entry.bh);
        int tw = MathUtil.scaledSize(entry.bw, scale, 4);
        int th = MathUtil.scaledSize(entry.bh, scale, 4);
        Pixmap thumb = new Pixmap(tw, th, Pixmap.Format.RGBA8888);
        thumb.setBlending(Pixmap.Blending.None);
        thumb.setColor(0, 0, 0, 0);
        thumb.fill();
        thumb.setFilter(scale < 1f ? Pixmap.Filter.BiLinear : Pixmap.Filter.NearestNeighbour);
        int bw = entry.bw, bh = entry.bh;
        // The source rectangle is the full bw by bh area, matching the exact size extractMasks
        // gave each mask.
        thumb.drawPixmap(mask, 0, 0, bw, bh, 0, 0, tw, th);
        return thumb;
    }

    /**
     * Runs two full passes over the map: the first gathers bounding boxes and pixel counts per
     * colour, and the second copies the pixels into per-entry crops, which are then saved one by
     * one. Returns the number of masks written successfully.
     */
    public final int extractMasks(Pixmap politicalMap, ArrayList<Entry> entries, EntryCallback onEntry) {
        if (entries.isEmpty()) return 0;
        Pixmap source = toRgba8888(politicalMap);
        boolean toDispose = source != politicalMap;
        try {
            Pixmap pix = source;
            int width = pix.getWidth(), height = pix.getHeight();
            IntBuffer buf = pixelBuffer(source);

            // Keys are 0xRRGGBB without alpha. When several entries share a colour only the first
            // gets pixels, and near-white colours are skipped because isBackground would discard
            // their pixels anyway.
            HashMap<Integer, Integer> colorToIndex = new HashMap<>();
            for (int i = 0; i < entries.size(); i++) {
                int rgba = parseHexColor(entries.get(i).color);
                if (rgba < 0) continue;
                int r = rgba >>> 16 & 0xff, g = rgba >>> 8 & 0xff, b = rgba & 0xff;
                if (r >= 250 && g >= 250 && b >= 250) continue;
                if (!colorToIndex.containsKey(rgba)) colorToIndex.put(rgba, i);
            }
            if (colorToIndex.isEmpty()) return 0;

            int n = entries.size();
            int[] minX = new int[n], minY = new int[n], maxX = new int[n], maxY = new int[n], pixelCounts = new int[n];
            // Sentinel bounds so the first matching pixel sets all four; an entry left at these
            // values has pixelCounts 0 and is skipped.
            for (int i = 0; i < n; i++) { minX[i] = Integer.MAX_VALUE; minY[i] = Integer.MAX_VALUE; maxX[i] = -1; maxY[i] = -1; }

            for (int y = 0; y < height; y++) {
                int base = y * width;
                for (int x = 0; x < width; x++) {
                    int rgba = buf.get(base + x);
                    if (isBackground(rgba)) continue;
                    // Shifting out the alpha byte turns the big-endian RGBA pixel into the same
                    // 24-bit key used by colorToIndex.
                    Integer ci = colorToIndex.get(rgba >>> 8);
                    if (ci == null) continue;
                    int idx = ci;
                    if (x < minX[idx]) minX[idx] = x;
                    if (y < minY[idx]) minY[idx] = y;
                    if (x > maxX[idx]) maxX[idx] = x;
                    if (y > maxY[idx]) maxY[idx] = y;
                    pixelCounts[idx]++;
                }
            }

            Pixmap[] masks = new Pixmap[n];
            IntBuffer[] maskBufs = new IntBuffer[n];
            int total = 0;
            // Records the box on the Entry; for example matching pixels spanning x 10..19 and y
            // 5..7 give bx 10, bw 10, by 5 and bh 3.
            for (int i = 0; i < n; i++) {
                if (pixelCounts[i] <= 0) continue;
                Entry entry = entries.get(i);
                entry.mapW = width; entry.mapH = height;
                entry.bx = minX[i]; entry.by = minY[i];
                entry.bw = maxX[i] - minX[i] + 1; entry.bh = maxY[i] - minY[i] + 1;
                entry.pixels = pixelCounts[i];
                entry.savedAt = System.currentTimeMillis();
                masks[i] = new Pixmap(entry.bw, entry.bh, Pixmap.Format.RGBA8888);
                masks[i].setBlending(Pixmap.Blending.None); masks[i].setColor(0, 0, 0, 0); masks[i].fill();
                maskBufs[i] = pixelBuffer(masks[i]);
                total++;
            }
            if (total == 0) return 0;

            for (int y = 0; y < height; y++) {
                int base = y * width;
                for (int x = 0; x < width; x++) {
                    int rgba = buf.get(base + x);
                    if (isBackground(rgba)) continue;
                    Integer ci = colorToIndex.get(rgba >>> 8);
                    if (ci == null || masks[ci] == null) continue;
                    Entry entry = entries.get(ci);
                    // Writes at crop-local coordinates and forces alpha to 0xFF, so each mask is
                    // the country's colour on a transparent background.
                    maskBufs[ci].put((y - entry.by) * entry.bw + (x - entry.bx), (rgba & 0xFFFFFF00) | 0xFF);
                }
            }

            // i numbers only the entries that have a mask, matching total; onEntry is called for
            // each one, so it must be non-null whenever any mask exists.
            int done = 0, i = 0;
            for (int idx = 0; idx < n; idx++) {
                if (masks[idx] == null) continue;
                onEntry.onEntry(i, total, entries.get(idx).getDisplayName(false));
                if (saveMask(entries.get(idx), masks[idx]) != null) done++;
                // saveMask has already disposed this bitmap, so the reference is dropped.
                masks[idx] = null;
                i++;
            }
            return done;
        } finally {
            // Only the converted copy is disposed; a politicalMap passed in as RGBA8888 stays
            // owned by the caller.
            if (toDispose) source.dispose();
        }
    }

    // --- Colour helpers ---

    // Transparent pixels and pure-white (all channels >= 250) pixels count as background.
    public static boolean isBackground(int rgba) {
        // Alpha below 10 is background; for example 0xFAFAFAFF is background (white) but
        // 0xF9FFFFFF is not.
        if ((rgba & 0xFF) < 10) return true;
        int r = rgba >>> 24 & 0xff, g = rgba >>> 16 & 0xff, b = rgba >>> 8 & 0xff;
        return r >= 250 && g >= 250 && b >= 250;
    }

    public static boolean isBlankPixel(int rgba) {
        return isBackground(rgba);
    }

    // --- Persistence ---

    public final void save() {
        saveLibrary();
    }

    public final void saveLibrary() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                sb.append("  { \"uid\": \"").append(escapeJson(entry.uid)).append("\"")
                  .append(", \"tag\": \"").append(escapeJson(entry.tag)).append("\"")
                  .append(", \"nameEn\": \"").append(escapeJson(entry.nameEn)).append("\"")
                  .append(", \"nameRu\": \"").append(escapeJson(entry.nameRu)).append("\"")
                  .append(", \"government\": \"").append(escapeJson(entry.government)).append("\"")
                  .append(", \"color\": \"").append(escapeJson(entry.color)).append("\"")
                  .append(", \"sourceId\": \"").append(escapeJson(entry.sourceId)).append("\"")
                  .append(", \"sourceName\": \"").append(escapeJson(entry.sourceName)).append("\"")
                  .append(", \"sourceYear\": ").append(entry.sourceYear)
                  .append(", \"savedAt\": ").append(entry.savedAt)
                  .append(", \"mapW\": ").append(entry.mapW)
                  .append(", \"mapH\": ").append(entry.mapH)
                  .append(", \"bx\": ").append(entry.bx)
                  .append(", \"by\": ").append(entry.by)
                  .append(", \"bw\": ").append(entry.bw)
                  .append(", \"bh\": ").append(entry.bh)
                  .append(", \"pixels\": ").append(entry.pixels)
                  .append(", \"hasFlag\": ").append(entry.hasFlag).append(" }");
                if (i < entries.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("]\n");
            FileHandle out = ScenarioFileResolver.getFileHandle(FILE);
            FileHandle dir = out.parent();
            if (dir != null && !dir.exists()) dir.mkdirs();
            out.writeString(sb.toString(), false, "UTF-8");
        } catch (Exception e) {
            Budget.app.error("CyriTo", "Failed to write " + FILE, e);
        }
    }

    /**
     * Tries the upper-case then lower-case file name under gapDir + "flags/", then for each case
     * the resolved and then the internal images/flags/ location. gapDir is concatenated directly,
     * so it must end with a separator. Returns null when nothing exists.
     */
    public static FileHandle flagFile(String gapDir, String tag) {
        return findFlag(gapDir, tag);
    }

    public static FileHandle findFlag(String gapDir, String tag) {
        if (tag == null || tag.isEmpty()) return null;
        String[] cases = {tag.toUpperCase(Locale.ROOT) + ".png", tag.toLowerCase(Locale.ROOT) + ".png"};
        if (gapDir != null && !gapDir.isEmpty())
            for (String name : cases) {
                FileHandle f = ScenarioFileResolver.resolveFile(gapDir + "flags/" + name);
                if (f.exists()) return f;
            }
        for (String name : cases) {
            FileHandle f = ScenarioFileResolver.resolveFile("images/flags/" + name);
            if (f.exists()) return f;
            f = Budget.files.c("images/flags/" + name);
            if (f.exists()) return f;
        }
        return null;
    }

    public static void copyFlag(Entry entry, FileHandle source) {
        if (source == null || !source.exists()) return;
        try {
            FileHandle outDir = ScenarioFileResolver.getFileHandle(ROOT + "flags/");
            if (!outDir.exists()) outDir.mkdirs();
            source.copyTo(ScenarioFileResolver.getFileHandle(entry.getFlagPath()));
            // hasFlag is set only after the copy returns without an exception.
            entry.hasFlag = true;
        } catch (Exception e) {
            Budget.app.error("CyriTo", "Failed to copy flag for " + entry.uid, e);
        }
    }

    // --- Region extraction ---

    /** buildOwnerMap with the sea lock's border mask; replaceBorders widens the area as usePoliticalMap. */
    public static short[] buildLabelMap(ArrayList<Entry> list, CyriTo library, PoolMapContext ctx,
            int[] outBounds, int[] colors, SeaLock seaLock, boolean replaceBorders, int width, int height) {
        return buildOwnerMap(list, library, ctx, outBounds, colors, seaLock == null ? null : seaLock.mask,
                replaceBorders, width, height);
    }

    // Maps each pixel of the covered area to the 1-based index of the entry whose mask covers it (0 = none).
    public static short[] buildOwnerMap(ArrayList<Entry> list, CyriTo library, PoolMapContext ctx,
            int[] outBounds, int[] colors, PixelMask borderMask, boolean usePoliticalMap, int width, int height) {
        // Ids are stored as i + 1 in a short, so the count must leave the largest id within 32767.
        if (list.size() > 32766) return null;
        int n = list.size();
        int[][] rects = new int[n][4];
        int maxX = -1, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxY = -1;
        for (int i = 0; i < n; i++) {
            Entry entry = list.get(i);
            // Rescales the entry's box from its own source size to the target size; for example
            // mapW 1000, bx 200 and bw 50 on width 500 give sx 0.5, x0 100 and w 25.
            float sx = (float) width / entry.mapW;
            float sy = (float) height / entry.mapH;
            int x0 = (int) Math.floor(entry.bx * sx);
            int y0 = (int) Math.floor(entry.by * sy);
            int w = Math.max(1, (int) Math.ceil(entry.bw * sx));
            int h = Math.max(1, (int) Math.ceil(entry.bh * sy));
            // The rectangle is clamped into the target map, and w and h are kept to at least 1
            // before clamping.
            int x = Math.max(0, Math.min(width - 1, x0));
            int y = Math.max(0, Math.min(height - 1, y0));
            w = Math.min(w, width - x);
            h = Math.min(h, height - y);
            int[] rect = rects[i];
            rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = h;
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x + w - 1 > maxX) maxX = x + w - 1;
            if (y + h - 1 > maxY) maxY = y + h - 1;
        }
        // maxX stays -1 only when the list is empty.
        if (maxX < 0) return null;

        // Widens the area to every non-background pixel in layers[0] whose colour is in colors.
        // That buffer is read as width by height pixels, and colors must hold at least n values.
        if (usePoliticalMap) {
            IntBuffer political = pixelBuffer(ctx.owner.host.owner.layers[0]);
            HashSet<Integer> wanted = new HashSet<>();
            for (int i = 0; i < n; i++) wanted.add(colors[i] & 0xffffff);
            for (int y = 0; y < height; y++) {
                int base = y * width;
                for (int x = 0; x < width; x++) {
                    int rgba = political.get(base + x);
                    if (isBackground(rgba) || !wanted.contains(rgba >>> 8)) continue;
                    if (x < minX) minX = x;
                    if (y < minY) minY = y;
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                }
            }
        }

        int areaW = maxX - minX + 1, areaH = maxY - minY + 1;
        outBounds[0] = minX; outBounds[1] = minY;
        outBounds[2] = areaW; outBounds[3] = areaH;
        // Row-major grid covering only the area, where 0 means unowned.
        short[] owners = new short[areaH * areaW];
        for (int i = 0; i < n; i++) {
            Entry entry = list.get(i);
            Pixmap mask = library.loadMask(entry);
            if (mask == null) continue;
            IntBuffer maskBuf = pixelBuffer(mask);
            Pixmap pix = mask;
            int mw = pix.getWidth(), mh = pix.getHeight();
            float sx = (float) width / entry.mapW;
            float sy = (float) height / entry.mapH;
            // Ids are 1-based, and where masks overlap the later entry in the list overwrites the
            // earlier one.
            short id = (short) (i + 1);
            int[] rect = rects[i];
            int rx = rect[0], ry = rect[1], rw = rect[2], rh = rect[3];
            for (int y = ry; y < ry + rh; y++) {
                // Samples the mask at the pixel centre mapped back to source-map coordinates, then
                // makes it crop-local; for example sy 0.5 and y 100 give 201 - by.
                int my = (int) ((y + 0.5F) / sy) - entry.by;
                if (my < 0 || my >= mh) continue;
                for (int x = rx; x < rx + rw; x++) {
                    int mx = (int) ((x + 0.5F) / sx) - entry.bx;
                    // A mask pixel counts when its alpha is at least 8, and dark pixels of the
                    // border mask (in target coordinates) stay unowned.
                    if (mx >= 0 && mx < mw && (maskBuf.get(my * mw + mx) & 0xff) >= 8
                            && (borderMask == null || !borderMask.isDark(x, y))) {
                        owners[x - minX + (y - minY) * areaW] = id;
                    }
                }
            }
        }
        return owners;
    }

    /**
     * cache holds minX, minY, maxX and maxY of the region in grid coordinates relative to the
     * origin, with a negative maxX meaning empty. outBounds receives the absolute box, and each
     * grid cell equal to id is copied as an opaque pixel.
     */
    public static Pixmap extractRegion(
            int[] outBounds, int[] cache, byte[] idm, byte id,
            short[] outerMap, int[] colors, IntBuffer buf,
            int originX, int originY, int gridWidth, int bufWidth, boolean useOuterMap) {

        if (cache[2] < 0) return null;
        int ox = originX, oy = originY;
        int dinX = cache[0], dinY = cache[1];
        int dmx = cache[2], dmy = cache[3];
        int dw = dmx - dinX + 1, dh = dmy - dinY + 1;

        outBounds[0] = ox + dinX; outBounds[1] = oy + dinY;
        outBounds[2] = dw; outBounds[3] = dh;

        Pixmap result = new Pixmap(Math.max(1, dw), Math.max(1, dh), Pixmap.Format.RGBA8888);
        result.setBlending(Pixmap.Blending.None);
        result.setColor(0, 0, 0, 0);
        result.fill();
        IntBuffer mb = pixelBuffer(result);

        for (int dy = 0; dy < dh; dy++) {
            int idmBase = MathUtil.gridIndex(dinY, dy, gridWidth, dinX);
            // buf is addressed in absolute coordinates, so the origin is added back, while the id
            // grid row comes from MathUtil.gridIndex.
            int bufBase = (oy + dinY + dy) * bufWidth + ox + dinX;
            int masterBase = dy * dw;
            for (int dx = 0; dx < dw; dx++) {
                int idmIdx = idmBase + dx;
                if (idm[idmIdx] != id) continue;
                int col = useOuterMap
                        ? (colors[outerMap[idmIdx] - 1] & 0xFFFFFF)
                        : (buf.get(bufBase + dx) >>> 8);
                mb.put(masterBase + dx, col << 8 | 0xFF);
            }
        }
        return result;
    }

    public static Pixmap renderLayer(
            int[] outBounds, int[] cache, byte[] idm, byte id,
            short[] outerMap, int[] colors, IntBuffer buf,
            int originX, int originY, int gridWidth, int bufWidth, boolean useOuterMap) {
        return extractRegion(outBounds, cache, idm, id, outerMap, colors, buf, originX, originY, gridWidth,
                bufWidth, useOuterMap);
    }

    // --- Parsing helpers ---

    public static int parseHexColor(String value) {
        if (value == null) return -1;
        try {
            String hex = value.trim().replace("#", "");
            if (hex.length() >= 8) hex = hex.substring(0, 6);
            if (hex.length() != 6) return -1;
            return (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
        } catch (Exception e) {
            return -1;
        }
    }

    // --- Static pixel helpers ---

    public static IntBuffer pixels(Pixmap pixmap) {
        return pixelBuffer(pixmap);
    }

    public static IntBuffer pixelBuffer(Pixmap pixmap) {
        ByteBuffer bb = pixmap.getPixels();
        ((Buffer) bb).rewind();
        return bb.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
    }

    /**
     * Returns the same object when already RGBA8888, otherwise a new caller-owned copy; callers
     * compare identity to decide whether to dispose.
     */
    public static Pixmap toRgba8888(Pixmap pixmap) {
        if (pixmap.getFormat() == Pixmap.Format.RGBA8888) return pixmap;
        Pixmap pix = pixmap;
        Pixmap r = new Pixmap(pix.getWidth(), pix.getHeight(), Pixmap.Format.RGBA8888);
        r.setBlending(Pixmap.Blending.None);
        r.drawPixmap(pixmap, 0, 0);
        return r;
    }
}
