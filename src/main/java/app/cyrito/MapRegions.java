/*
 * Holds the region table of one map and the lookups that tie it to a colour-coded region image.
 * load reads the table from JSON, save writes it back by hand, and regionByColor maps an RGB value
 * to a region through an index that is rebuilt whenever indexDirty is set. computeBounds scans the
 * image once into colorCache, giving each colour its bounding box and pixel count; later calls
 * only look up until colorCacheDirty is set again. Both flags start true, so the first lookup of
 * each kind does the work.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Budget;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public final class MapRegions {

    public static final class Region {
        /**
         * Defaults for a region created directly; load replaces them from each JSON entry.
         */
        public String id = "";
        public String color = "#FFFFFF";
        public String nameEn = "";
        public String nameRu = "";
        public String group = "";

        /** The display name for the requested language, falling back to the other one. */
        public final String localizedName(boolean russian) {
            String primary = russian ? this.nameRu : this.nameEn;
            if (primary != null && !primary.trim().isEmpty()) return primary;
            String fallback = russian ? this.nameEn : this.nameRu;
            if (fallback != null && !fallback.trim().isEmpty()) return fallback;
            // When both names are blank or null, it falls back to the id.
            return this.id;
        }
    }

    /**
     * Raw list of Region objects; changes reach regionByColor only after indexDirty is set again.
     */
    public final ArrayList<Region> regions = new ArrayList<Region>();
    /** The same list (the map editor's import name). */
    public final ArrayList<Region> entries = regions;
    /** Map editor flags: the region image changed (entries to be checked), the table was edited. */
    public boolean needsRebuild, modified;
    /** Regions by RGB colour, rebuilt while {@code indexDirty} is set. */
    public final IntMap<Region> regionsById = new IntMap<Region>();
    public boolean indexDirty = true;
    /** colour -> [minX, minY, maxX, maxY, pixel count]. */
    public final IntMap<int[]> colorCache = new IntMap<int[]>();
    public boolean colorCacheDirty = true;

    public static String escapeJson(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        // прочие управляющие символы записываются шестнадцатеричным escape
                        b.append(String.format("\\u%04x", Integer.valueOf(c)));
                    } else {
                        b.append(c);
                    }
                    break;
            }
        }
        return b.toString();
    }

    public static MapRegions load(String basePath, String mapId) {
        MapRegions out = new MapRegions();
        FileHandle f = ScenarioFileResolver
            .resolveFile(basePath + mapId + "_regions.json");
        // The map-specific file wins and the shared regions.json is the fallback; with neither,
        // the result is an empty table.
        if (!f.exists()) f = ScenarioFileResolver
            .resolveFile(basePath + "regions.json");
        if (!f.exists()) return out;

        try {
            JsonValue root = new JsonReader().parse(f);
            // Accepts either a top-level array or an object holding a regions array.
            JsonValue arr = root == null ? null : (root.isArray() ? root : root.get("regions"));
            if (arr != null) {
                for (JsonValue r = arr.child; r != null; r = r.next) {
                    Region reg = new Region();
                    reg.id = r.getString("id", "");
                    // Entries with a blank id are skipped; nameEn defaults to the id and nameRu to
                    // nameEn.
                    if (reg.id.trim().isEmpty()) continue;
                    reg.color = r.getString("color", "#FFFFFF");
                    reg.nameEn = r.getString("nameEn", reg.id);
                    reg.nameRu = r.getString("nameRu", reg.nameEn);
                    reg.group = r.getString("group", "");
                    out.regions.add(reg);
                }
            }
            Budget.platformConfig.log("MapRegions", "Loaded " + out.regions.size()
                + " regions from " + f.path());
        } catch (Exception e) {
            // A parse error is only logged, and entries read before it stay in the result.
            AppSupport.platformConfig.error("MapRegions", "Failed to read regions of " + mapId, e);
        }
        out.indexDirty = true;
        return out;
    }

    public static int parseColor(String colorText) {
        if (colorText == null) return 0;
        String t = colorText.trim().replace("#", "");
        try {
            // '#' is removed wherever it appears and only the first six hex digits count, so
            // "#FF8000AA" gives 0xFF8000; fewer than six digits or bad hex give 0.
            if (t.length() >= 6) return (int) (Long.parseLong(t.substring(0, 6), 16) & 0xFFFFFFL);
        } catch (Exception e) {
            Budget.platformConfig.log("MapRegions", "Bad region colour: " + colorText);
        }
        return 0;
    }


    public static byte[] readPixels(Pixmap pm) {
        if (pm == null) return null;
        try {
            ByteBuffer buf = pm.getPixels();
            // Assumes 4 bytes per pixel, copies from position 0 and restores the buffer's position
            // afterwards; if the buffer holds fewer bytes, get throws and null is returned.
            byte[] out = new byte[pm.getWidth() * pm.getHeight() * 4];
            int pos = buf.position();
            buf.position(0);
            buf.get(out);
            buf.position(pos);
            return out;
        } catch (Exception e) {
            AppSupport.platformConfig.error("MapRegions", "Failed to read pixmap buffer", e);
            return null;
        }
    }

    /** RGB key of an RGBA pixel, or -1 when it is (nearly) transparent. */
    public static int toColorKey(int rgba) {
        // Expects alpha in the low byte: 0x11223380 gives 0x112233, while alpha 8 or less gives
        // -1.
        int a = rgba & 255;
        if (a <= 8) return -1;
        return (rgba >>> 8) & 0xFFFFFF;
    }


    public static String normalizeId(String in) {
        if (in == null) return "";
        // Example: " North-East Coast! " becomes "north_east_coast". Inner runs of underscores are
        // kept, and only leading and trailing ones are stripped.
        String lower = in.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')
                out.append(c);
        }
        while (out.length() > 0 && out.charAt(0) == '_') out.deleteCharAt(0);
        while (out.length() > 0 && out.charAt(out.length() - 1) == '_')
            out.deleteCharAt(out.length() - 1);
        return out.toString();
    }


    /**
     * The first call after the cache is marked dirty scans mtm once for every colour; later calls
     * ignore mtm and only look up, so a changed image needs colorCacheDirty set again. The
     * returned arrays are the cached ones, so changing them changes the cache.
     */
    public int[] computeBounds(Pixmap mtm, int wantedColor) {
        if (colorCacheDirty) {
            colorCache.clear();
            colorCacheDirty = false;
            int w = mtm.getWidth();
            int h = mtm.getHeight();
            byte[] data = readPixels(mtm);
            if (data != null) {
                for (int iy = 0; iy < h; iy++) {
                    int rowOff = iy * w * 4;
                    for (int ix = 0; ix < w; ix++) {
                        int off = rowOff + ix * 4;
                        int a = data[off + 3] & 255;
                        // Same transparency cut as toColorKey: alpha 8 or less is ignored.
                        if (a <= 8) continue;
                        int key = ((data[off] & 255) << 16)
                            | ((data[off + 1] & 255) << 8)
                            | (data[off + 2] & 255);
                        int[] b = colorCache.get(key);
                        if (b == null) {
                            b = new int[]{ix, iy, ix, iy, 1};
                            colorCache.put(key, b);
                        } else {
                            if (ix < b[0]) b[0] = ix;
                            if (iy < b[1]) b[1] = iy;
                            if (ix > b[2]) b[2] = ix;
                            if (iy > b[3]) b[3] = iy;
                            b[4]++;
                        }
                    }
                }
            }
        }
        return colorCache.get(wantedColor & 0xFFFFFF);
    }

    public int[] getBounds(int wantedColor) {
        // Never scans; returns null until computeBounds has built the cache.
        if (colorCacheDirty) return null;
        return colorCache.get(wantedColor & 0xFFFFFF);
    }

    public boolean isColorCacheReady() {
        return !colorCacheDirty;
    }

    public Region regionByColor(int rgb) {
        if (indexDirty) rebuildIndex();
        return regionsById.get(rgb & 0xFFFFFF);
    }

    /** The region of a colour key (RGB), as the region image stores it; null when none. */
    public Region getRegion(int rgb) {
        return regionByColor(rgb);
    }

    /** The region of this id (case ignored), or null. */
    public Region find(String id) {
        return findRegionById(id);
    }

    public Region findRegionById(String id) {
        if (id == null) return null;
        for (Region r : regions) {
            if (r.id.equalsIgnoreCase(id)) return r;
        }
        return null;
    }

    public String uniqueId(String wanted) {
        String base = normalizeId(wanted);
        // Blank or all-symbol input falls back to "region".
        if (base.isEmpty()) base = "region";
        String s = base;
        // Matching is case-insensitive: with "coast" and "coast_2" taken, "Coast" yields
        // "coast_3".
        int i = 2;
        while (findRegionById(s) != null) s = base + "_" + i++;
        return s;
    }

    public void rebuildIndex() {
        regionsById.clear();
        // Keys are the parsed colours: when regions share a colour, the later one stays in the
        // index, and unparsable colours all land on 0.
        for (Region r : regions) regionsById.put(parseColor(r.color) & 0xFFFFFF, r);
        indexDirty = false;
    }

    public void save(String basePath, String mapId) {
        // Always writes the map-specific file, even when load read the shared one.
        FileHandle f = ScenarioFileResolver.getFileHandle(basePath + mapId + "_regions.json");
        // An empty table deletes the map-specific file instead of writing an empty list; the
        // shared regions.json is left alone.
        if (regions.isEmpty()) {
            if (f.exists()) f.delete();
            return;
        }


        String nl = "\n";
        StringBuilder b = new StringBuilder(regions.size() * 96 + 64);
        b.append("{").append(nl);
        b.append("  \"regions\": [").append(nl);
        for (int i = 0; i < regions.size(); i++) {
            Region r = regions.get(i);
            b.append("    { ");
            b.append("\"id\": \"").append(escapeJson(r.id)).append("\"");
            b.append(", \"color\": \"").append(escapeJson(r.color)).append("\"");
            b.append(", \"nameEn\": \"").append(escapeJson(r.nameEn)).append("\"");
            b.append(", \"nameRu\": \"").append(escapeJson(r.nameRu)).append("\"");

            // group is written only when not blank, and load reads a missing group as an empty
            // string.
            if (r.group != null && !r.group.trim().isEmpty()) {
                b.append(", \"group\": \"").append(escapeJson(r.group)).append("\"");
            }
            // A comma follows every entry except the last, so the output stays valid JSON.
            b.append(" }").append(i < regions.size() - 1 ? "," : "").append(nl);
        }
        b.append("  ]").append(nl);
        b.append("}").append(nl);
        f.writeString(b.toString(), false, "UTF-8");
    }

}
