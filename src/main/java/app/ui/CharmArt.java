/*
 * Turns country art into charm images and caches them as ImageManager textures. saveFlag
 * rasterizes a flag asset. buildSilhouette and saveSilhouette turn the map cells of one asset into
 * an alpha mask. Both write timestamped PNGs into the local charms/ folder and return the bare
 * file name. loadCharm and loadFlagForScenario find a file and pass it to loadTexture, which fills
 * the three static maps shared by every caller. A key whose load failed stays in failedKeys, so
 * later lookups of it return -1 without touching disk.
 */
package app.ui;

import app.core.Budget;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.Files;
import app.flag.FlagRasterizer;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.files.FileHandle;
import app.render2.PngWriter;
import com.badlogic.gdx.backends.android.AndroidFileHandle;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import com.badlogic.gdx.backends.android.g_2;

public final class CharmArt {
    /**
     * Maps each key to the ImageManager id of its last successful load; it is read together with
     * handlesByKey to tell whether that id still refers to the same image.
     */
    public static final HashMap<String, Integer> idsByKey = new HashMap<>();
    /**
     * Holds the image object that the id's slot returned at load time. A different object in that
     * slot later means the cached id is stale.
     */
    public static final HashMap<String, LazyTexture> handlesByKey = new HashMap<>();
    /**
     * Keys whose file was missing or unreadable; checked before any cache or disk access.
     */
    public static final HashSet<String> failedKeys = new HashSet<>();

    public static String saveFlag(int flagAsset, String displayName) {
        if (flagAsset < 0) return null;
        try {
            LazyTexture source = ImageManager.getImage(flagAsset);
            if (source == null) return null;
            // every size read goes through ensureLoaded()
            source.ensureLoaded();
            if (source.width <= 0) return null;
            source.ensureLoaded();
            if (source.height <= 0) return null;

            source.ensureLoaded();
            // The scale fits the source into 144 by 96 without enlarging it. A 300 by 100 flag
            // gets min(1, 0.48, 0.96) = 0.48 and becomes 144 by 48, while a 100 by 50 flag keeps
            // scale 1.
            float widthScale = 144f / source.width;
            source.ensureLoaded();
            float scale = Math.min(1f, Math.min(widthScale, 96f / source.height));
            source.ensureLoaded();
            int w = Math.max(1, Math.round(source.width * scale));
            source.ensureLoaded();
            int h = Math.max(1, Math.round(source.height * scale));
            FlagRasterizer.Pixels rgba = FlagRasterizer.rasterizeFlag(flagAsset, w, h);
            if (rgba == null || rgba.height <= 0 || rgba.width <= 0) return null;

            Pixmap bitmap = new Pixmap(rgba.width, rgba.height, Pixmap.Format.RGBA8888);
            // With blending off, each drawPixel stores the RGBA value as given, so the flag's own
            // alpha is kept instead of being mixed into the empty bitmap.
            bitmap.setBlending(Pixmap.Blending.None);
            for (int y = 0; y < rgba.height; y++) {
                int row = y * rgba.width;
                for (int x = 0; x < rgba.width; x++) bitmap.drawPixel(x, y, rgba.pixels[row + x]);
            }

            AndroidFileHandle dir = new g_2(null, "charms/", Files.FileType.Local);
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp keeps repeated saves for the same country from overwriting
            // each other.
            String name = "flag_" + sanitizeForFile(displayName) + "_" + System.currentTimeMillis() + ".png";
            try {
                PngWriter.writePng(dir.child(name), bitmap);
            } finally {
                bitmap.dispose();
            }
            return name;
        } catch (Exception e) {
            Budget.platformConfig.error("CharmArt", "не удалось снять флаг страны", e);
        }
        return null;
    }

    public static int loadTexture(FileHandle file, String key, boolean keepAlive) {
        // Old entries are removed first, so a failed load leaves no stale id for the key.
        idsByKey.remove(key);
        handlesByKey.remove(key);
        try {
            Texture texture = new Texture(file);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            int id = ImageManager.addImage(texture);
            // keepAlive decides whether the new id is pinned in ImageManager; loadFlagForScenario
            // always passes false.
            if (keepAlive) ImageManager.pinImage(id);
            idsByKey.put(key, id);
            // The handle stored here is taken from getImage(id), the same call the cache check
            // later compares against.
            handlesByKey.put(key, ImageManager.getImage(id));
            return id;
        } catch (Exception e) {
            Budget.platformConfig.error("CharmArt", "не удалось прочитать картинку брелка " + file.path(), e);
            // Marking the key as failed stops loadCharm and loadFlagForScenario from retrying it.
            failedKeys.add(key);
        }
        return -1;
    }

    public static int loadCharm(String key, String fileName, boolean keepAlive) {
        if (failedKeys.contains(key)) return -1;
        Integer id = idsByKey.get(key);
        // the cached id is reused only while its slot still holds the same image
        if (id != null && ImageManager.getImage(id) == handlesByKey.get(key)) return id;

        Files.FileType type = Files.FileType.Local;
        File dir = new File("charms/".replace('\\', '/'));
        // Backslashes become forward slashes, so names stored with either separator resolve under
        // charms/.
        String path = fileName.replace('\\', '/');
        FileHandle file;
        if (dir.getPath().length() == 0) {
            file = new g_2(null, new File(path), type);
        } else {
            file = new g_2(null, new File(dir, path), type);
        }
        if (!file.exists()) {
            // A missing file also counts as a failure, so a file written later under the same key
            // is not picked up while the key stays in failedKeys.
            failedKeys.add(key);
            return -1;
        }
        return loadTexture(file, key, keepAlive);
    }

    public static Pixmap buildSilhouette(int flagAsset, IntGrid cells) {
        if (cells == null) return null;
        try {
            int w = cells.width;
            int h = cells.height;
            if (w <= 0 || h <= 0) return null;

            // Tracks the bounding box of cells equal to flagAsset. The minimums start past the
            // grid and the maximums at -1, so the first match sets all four.
            int minX = w, minY = h, maxX = -1, maxY = -1;
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                // The row buffer is refilled from offset w * y, which is the start of row y in the
                // grid.
                cells.copyOut(w * y, 0, row, w);
                int left = -1;
                int right = -1;
                for (int x = 0; x < w; x++) {
                    if (row[x] != flagAsset) continue;
                    if (left < 0) left = x;
                    right = x;
                }
                if (left < 0) continue;
                if (left < minX) minX = left;
                if (right > maxX) maxX = right;
                if (y < minY) minY = y;
                maxY = y;
            }
            // If no cell matches, maxX stays at -1, so an asset that is absent from the grid gives
            // null.
            if (maxX < minX || maxY < minY) return null;

            int srcW = maxX - minX + 1;
            int srcH = maxY - minY + 1;
            // step is the block size that brings the longer side down to at most 128 output
            // pixels; a 300 by 200 box gives ceil(300 / 128) = 3.
            int step = Math.max(1, (int) Math.ceil(Math.max(srcW, srcH) / 128.0F));
            int outW = Math.max(1, LayoutMath.scaleIndex(srcW, step, 1, step));
            int outH = Math.max(1, LayoutMath.scaleIndex(srcH, step, 1, step));

            Pixmap out = new Pixmap(outW, outH, Pixmap.Format.RGBA8888);
            out.setBlending(Pixmap.Blending.None);
            // Clearing to fully transparent white with blending off leaves alpha 0 wherever no
            // cell matches, and each filled pixel carries only its own alpha.
            out.setColor(1f, 1f, 1f, 0f);
            out.fill();

            int[] colCounts = new int[outW];
            for (int oy = 0; oy < outH; oy++) {
                Arrays.fill(colCounts, 0);
                // Each output row covers source rows yStart to yEnd. The last block is cut at maxY
                // and may be shorter than step.
                int yStart = minY + oy * step;
                int yEnd = Math.min(maxY, yStart + step - 1);
                for (int y = yStart; y <= yEnd; y++) {
                    cells.copyOut(y * w, 0, row, w);
                    for (int x = minX; x <= maxX; x++) {
                        if (row[x] != flagAsset) continue;
                        int ox = (x - minX) / step;
                        colCounts[ox]++;
                    }
                }
                int spanY = yEnd - yStart + 1;
                // Coverage is the matching cells divided by spanY * step. With step 3 and a full
                // block, 4 of 9 cells give 0.444, and the power of 0.45 lifts that to about 0.69
                // so thin edges stay visible.
                int denom = Math.max(1, spanY * step);
                for (int ox = 0; ox < outW; ox++) {
                    if (colCounts[ox] == 0) continue;
                    float a = Math.min(1f, colCounts[ox] / (float) denom);
                    out.setColor(1f, 1f, 1f, (float) Math.pow(a, 0.45));
                    out.drawPixel(ox, oy);
                }
            }
            return out;
        } catch (Exception e) {
            Budget.platformConfig.error("CharmArt", "не удалось снять силуэт страны", e);
        }
        return null;
    }

    public static String sanitizeForFile(String value) {
        if (value == null || value.isEmpty()) return "country";
        StringBuilder out = new StringBuilder();
        // Only ASCII letters and digits are kept, at most 16 of them; "Côte d'Ivoire" becomes
        // "CtedIvoire". Null, empty or all-symbol input falls back to "country".
        for (int i = 0; i < value.length() && out.length() < 16; i++) {
            char c = value.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) continue;
            out.append(c);
        }
        return out.length() == 0 ? "country" : out.toString();
    }

    public static String saveSilhouette(Pixmap source, String displayName) {
        if (source == null) return null;
        try {
            AndroidFileHandle dir = new g_2(null, "charms/", Files.FileType.Local);
            if (!dir.exists()) dir.mkdirs();
            String name = "sil_" + sanitizeForFile(displayName) + "_" + System.currentTimeMillis() + ".png";
            // The caller keeps ownership of source; unlike the bitmap in saveFlag, it is not
            // disposed here.
            PngWriter.writePng(dir.child(name), source);
            return name;
        } catch (Exception e) {
            Budget.platformConfig.error("CharmArt", "не удалось записать силуэт страны", e);
        }
        return null;
    }

    public static int loadFlagForScenario(String scenarioCode) {
        if (scenarioCode == null || scenarioCode.isEmpty()) return -1;
        // The code is uppercased for the key, so "us" and "US" share one cache entry and one
        // failure mark.
        String key = "scenario-flag:" + scenarioCode.toUpperCase(Locale.ROOT);
        if (failedKeys.contains(key)) return -1;
        Integer id = idsByKey.get(key);
        if (id != null && ImageManager.getImage(id) == handlesByKey.get(key)) return id;

        FileHandle file = null;
        String lowercase = scenarioCode.toLowerCase(Locale.ROOT);
        String uppercase = scenarioCode.toUpperCase(Locale.ROOT);
        try {
            // Scenario folders are tried in list order, the lowercase file name before the
            // uppercase one, and the first existing flags/<code>.png wins.
            for (FileHandle dir : ScenarioFileResolver.listScenarios()) {
                FileHandle flags = dir.child("flags");
                file = flags.child(lowercase + ".png");
                if (file.exists()) break;
                file = flags.child(uppercase + ".png");
                if (file.exists()) break;
                // Resetting file means a miss in the last folder leaves null rather than a handle
                // to a file that does not exist.
                file = null;
            }
        } catch (Exception e) {
            Budget.platformConfig.error("CharmArt", "не удалось поискать флаг " + scenarioCode + " по сценариям", e);
            // An error while listing is treated like no match, so the key is marked failed as
            // well.
            file = null;
        }
        if (file == null) {
            failedKeys.add(key);
            return -1;
        }
        return loadTexture(file, key, false);
    }

    public static int findFlag(String scenarioCode) {
        return loadFlagForScenario(scenarioCode);
    }
}
