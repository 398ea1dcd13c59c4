/*
 * Saves and loads game sessions, each in its own folder under "saves/". saveGame gathers live
 * state from GameState, WarManager and the other managers into a GameSave and renders the map
 * grids and a cropped country preview on the calling thread. It then hands the data and those
 * pixmaps to a daemon thread running SaveGameTask, and the static saveInProgress flag keeps saves
 * from overlapping. Files go to ".tmp" siblings named by resolveTempFile, and commitTempFile moves
 * them into place. loadGame reads data.json and merges the per-war pixel lists from wars.bin,
 * while findColorKeyForCountry and migrateLegacyColorKey remap saves that used colour key 0 for
 * the player.
 */
package ru.nortarex.david.cgs.game;

import app.core.AppSupport;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.core.Budget;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.Json;
import app.core.LongSet;
import app.draw.CountryFlagManager;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.MapNode;
import editor.MapRenderer;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import com.badlogic.gdx.files.FileHandle;
import app.flag.FlagRasterizer;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.Files;
import campaign.units.ArmyUnit;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.Gdx;

public final class GameFlags {
    /**
     * Volatile, so a check made on one thread sees a write made on another. saveGame sets it
     * before the snapshot work and clears it on each failure return after that point. While it is
     * true, further saveGame calls return at once.
     */
    public static volatile boolean saveInProgress = false;

    /**
     * Keyed by the raw save folder name, the same string saveGame and loadGame put after "saves/".
     * evictCache drops one entry; ConcurrentHashMap allows access from the UI thread and the save
     * thread at once.
     */
    public static final ConcurrentHashMap<String, CachedSave> cache = new ConcurrentHashMap<>();

    /**
     * The files a save folder can hold. deleteTempFiles walks this list to remove each file's
     * ".tmp" companion, so any new save file that is written through a temp file must be added
     * here too.
     */
    public static final String[] saveFileNames = {
        "data.json",
        "wars.bin",
        "map.png",
        "naval_map.png",
        "custom_flag.png",
        "flag.png",
        "preview.png"
    };

    /**
     * Writers should write here, not to the final name, so a partly written file never replaces a
     * good one until commitTempFile runs.
     */
    public static FileHandle getTempSaveFile(FileHandle folder, String fileName) {
        return resolveTempFile(folder, fileName);
    }

    /**
     * With success true, replaces the target with the temp file: it deletes the old target, tries
     * an atomic rename, and falls back to copy then delete. With success false, it removes both
     * the target and the temp file, so a failed write leaves neither behind. Returns false when
     * success is asked for but no temp file exists, or when anything throws. Returns true once
     * either branch completes, including the cleanup branch.
     */
    public static boolean commitTempFile(FileHandle folder, String fileName, boolean success) {
        FileHandle temp = resolveTempFile(folder, fileName);
        FileHandle target = folder.child(fileName);
        boolean deliveredToFinalLocation = false;
        try {
            if (success) {
                if (!temp.exists()) {
                    return false;
                }
                File tempPhysical = temp.file();
                File targetPhysical = target.file();
                // File.renameTo can fail when the destination already exists on some platforms, so
                // the old target is removed first.
                if (targetPhysical.exists()) {
                    targetPhysical.delete();
                }
                // renameTo reports failure by returning false, for example across file systems.
                // Copying and then deleting gives the same end state, only without atomicity.
                if (!tempPhysical.renameTo(targetPhysical)) {
                    temp.copyTo(target);
                    temp.delete();
                }
            } else {
                // A failed write must not leave an older file of the same name that would be read
                // as part of the new save.
                if (target.exists()) {
                    target.delete();
                }
                if (temp.exists()) {
                    temp.delete();
                }
            }
            deliveredToFinalLocation = true;
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SaveManager", "Failed to move " + fileName + " into place", t);
        }
        return deliveredToFinalLocation;
    }

    /**
     * Best effort: each temp file has its own try, so one failed delete does not stop the others,
     * and errors are swallowed.
     */
    public static void deleteTempFiles(FileHandle folder) {
        for (String fileName : saveFileNames) {
            try {
                FileHandle temp = resolveTempFile(folder, fileName);
                if (temp.exists()) {
                    temp.delete();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns -1 when the save has no country under the legacy key "0". Returns 0 when key 0 still
     * names a live player. Otherwise it returns the replacement key that findColorKeyForCountry
     * finds, which may also be -1.
     */
    public static int findPlayerColorKey(ru.nortarex.david.cgs.game.GameSave loaded, WarManager wm) {
        if (loaded.countryNameByColorKey != null && loaded.countryNameByColorKey.containsKey("0")) {
            if (!wm.playersByColor.containsKey(0)) {
                return findColorKeyForCountry(loaded, wm);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Builds an RGBA8888 pixmap with one pixel per grid cell: a cell's colour key fills the top 24
     * bits and the low byte is 0xFF, while a key of -1 becomes the all-ones word. Rows are split
     * into bands filled in parallel. The returned pixmap has its buffer position at 0, and the
     * caller owns it.
     */
    public static Pixmap renderMapPixmap(int width, int height, IntGrid source) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        ByteBuffer buf = pixmap.getPixels();
        buf.position(0);

        int cores = Runtime.getRuntime().availableProcessors();
        // Leaves one core free and caps at eight. For example, 4 cores give 3 threads, 16 cores
        // give 8, and a single core gives 1.
        int threadCount = Math.min(8, Math.max(1, cores - 1));

        // Small maps or a single thread are filled inline, because starting threads would cost
        // more than the work.
        if (threadCount == 1 || height < 256) {
            fillPixelRows(buf, width, 0, height, source);
            buf.position(0);
            return pixmap;
        }

        // Helper t fills rows from t*rowsPerThread up to (t+1)*rowsPerThread, both clamped to
        // height, so a band past the end is empty. The calling thread takes band 0.
        int rowsPerThread = LayoutMath.scaleIndex(height, threadCount, 1, threadCount);
        // Shared one-slot holder for a throwable raised by a helper task. It is read under its own
        // monitor only after every helper has joined.
        Throwable[] errHolder = new Throwable[1];

        // The calling thread fills the first band, helper threads fill the rest.
        Thread[] threads = new Thread[threadCount - 1];
        for (int t = 1; t < threadCount; t++) {
            final int start = Math.min(height, t * rowsPerThread);
            final int end = Math.min(height, (t + 1) * rowsPerThread);
            // Each helper gets its own view of the same memory. Byte order is set again because
            // ByteBuffer.duplicate does not carry it over, and fillPixelRows would otherwise write
            // the ints in big-endian order.
            final ByteBuffer duplicate = buf.duplicate().order(buf.order());
            Thread th = new Thread(new ErrorCapturingTask(duplicate, width, start, end, source, errHolder),
                "SaveMapFill-" + t);
            threads[t - 1] = th;
            th.start();
        }

        fillPixelRows(buf, width, 0, Math.min(height, rowsPerThread), source);

        for (Thread th : threads) {
            boolean interrupted = false;
            // The join is retried after an interrupt, so this method never returns while a helper
            // is still writing into the pixmap. The interrupt status is restored afterwards.
            while (true) {
                try {
                    th.join();
                    break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        // The first stored failure is rethrown: RuntimeExceptions and Errors as they are, and
        // checked throwables wrapped in a RuntimeException.
        synchronized (errHolder) {
            if (errHolder[0] instanceof RuntimeException) throw (RuntimeException) errHolder[0];
            if (errHolder[0] instanceof Error) throw (Error) errHolder[0];
            if (errHolder[0] != null) throw new RuntimeException(errHolder[0]);
        }

        // The buffer's position is reset so that readers of the pixmap start at the first pixel.
        buf.position(0);
        return pixmap;
    }

    /**
     * Fills rows startY (inclusive) to endY (exclusive) of a row-major buffer, four bytes per cell
     * at byte offset (y*width + x)*4. Only absolute putInt is used, so the buffer's position never
     * moves, and several threads can fill separate bands through duplicates. For example, key
     * 0x123456 is written as 0x123456FF.
     */
    public static void fillPixelRows(ByteBuffer buf, int width, int startY, int endY, IntGrid source) {
        for (int y = startY; y < endY; y++) {
            int base = (y * width);
            int pos = base * 4;
            for (int x = 0; x < width; x++) {
                int colorKey = source.getFlat(base + x);
                if (colorKey == -1) {
                    buf.putInt(pos, -1);
                } else {
                    buf.putInt(pos, (colorKey << 8) | 0xFF);
                }
                pos += 4;
            }
        }
    }

    /**
     * Formats a save timestamp for the save list in the device's default time zone. Zero or
     * negative input gives an empty string. Today and yesterday use translated templates where
     * "{0}" is replaced by HH:mm. Older saves read "day month, HH:mm", for example "5 Mar, 09:07".
     */
    public static String formatSaveTime(long saveTimeMs) {
        if (saveTimeMs <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar sc = Calendar.getInstance();
        sc.setTimeInMillis(saveTimeMs);
        int h = sc.get(Calendar.HOUR_OF_DAY);
        int m = sc.get(Calendar.MINUTE);
        String timeText = String.format("%02d:%02d", h, m);
        boolean isToday = now.get(Calendar.YEAR) == sc.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == sc.get(Calendar.DAY_OF_YEAR);
        Calendar yesterday = Calendar.getInstance();
        // The day is subtracted through Calendar rather than by comparing day numbers, so a save
        // from Dec 31 still counts as yesterday on Jan 1.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = yesterday.get(Calendar.YEAR) == sc.get(Calendar.YEAR)
            && yesterday.get(Calendar.DAY_OF_YEAR) == sc.get(Calendar.DAY_OF_YEAR);
        if (isToday) {
            String tpl = LanguageManager.translate("save_today");
            // A translation that is missing, or that comes back as its own key, means it is not
            // defined, so the English template is used.
            if (tpl == null || tpl.equals("save_today")) tpl = "Today {0}";
            return tpl.replace("{0}", timeText);
        }
        if (isYesterday) {
            String tpl = LanguageManager.translate("save_yesterday");
            if (tpl == null || tpl.equals("save_yesterday")) tpl = "Yesterday {0}";
            return tpl.replace("{0}", timeText);
        }
        int day = sc.get(Calendar.DAY_OF_MONTH);
        int monthIdx = sc.get(Calendar.MONTH);
        String[] monthKeys = {
            "month_jan", "month_feb", "month_mar", "month_apr",
            "month_may", "month_jun", "month_jul", "month_aug",
            "month_sep", "month_oct", "month_nov", "month_dec"
        };
        String[] defaultNames = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        String monthName = LanguageManager.translate(monthKeys[monthIdx]);
        // The same fallback applies here: a result that still starts with "month_" is treated as
        // untranslated.
        if (monthName == null || monthName.startsWith("month_")) {
            monthName = defaultNames[monthIdx];
        }
        return day + " " + monthName + ", " + timeText;
    }

    /**
     * Counts only subfolders of the local "saves/" folder that contain data.json, so empty or
     * half-created folders are not counted. Returns 0 when the folder is missing.
     */
    public static int countSavesWithData() {
        final AndroidFileHandle dir = new g_2(null, "saves/", Files.FileType.Local);
        if (dir.exists() && dir.isDirectory()) {
            int count = 0;
            FileHandle[] subDirs = dir.list();
            for (FileHandle sub : subDirs) {
                if (sub.isDirectory() && sub.child("data.json").exists()) count++;
            }
            return count;
        }
        return 0;
    }

    /**
     * Null is skipped because ConcurrentHashMap.remove throws on a null key.
     */
    public static void evictCache(String saveNameRaw) {
        if (saveNameRaw != null) {
            cache.remove(saveNameRaw);
        }
    }

    /**
     * Older saves stored the player under colour key 0. This finds the live player that should
     * take over that key. Returns -1 when there is no WarManager, no name map, no "0" entry, or
     * when 0 is still a live key. Otherwise it tries key 65793 directly, then a lookup by the
     * stored country name, then the country's tag matched case-insensitively against each player's
     * flagTag.
     */
    public static int findColorKeyForCountry(ru.nortarex.david.cgs.game.GameSave loaded, WarManager wm) {
        if (wm == null || loaded.countryNameByColorKey == null) return -1;
        String legacyCountry = loaded.countryNameByColorKey.get("0");
        if (legacyCountry == null || wm.playersByColor.containsKey(0)) return -1;

        // This key is chosen before any name lookup whenever a player exists under it.
        if (wm.playersByColor.containsKey(65793)) return 65793;

        NationInfo byName = wm.findPlayerByName(legacyCountry);
        // Runs only when the name lookup failed: it finds the saved country with that name and
        // takes its tag.
        if (byName == null && loaded.countries != null) {
            String tag = null;
            for (ru.nortarex.david.cgs.game.CountryState c : loaded.countries) {
                if (c != null && legacyCountry.equals(c.getName())) {
                    tag = c.tag;
                    break;
                }
            }
            if (tag != null) {
                for (NationInfo p : wm.playersByColor.values()) {
                    if (p != null && tag.equalsIgnoreCase(p.tag)) {
                        byName = p;
                        break;
                    }
                }
            }
        }
        // Only positive ids are accepted, so the result can never send the save back to key 0.
        return byName != null && byName.id > 0 ? byName.id : -1;
    }

    /**
     * Rewrites, in place, every reference to colour key 0 in the loaded save to the key found by
     * findColorKeyForCountry. Returns that key, or -1 and leaves the save unchanged. Every int
     * slot listed below that holds 0 is treated as the legacy key.
     */
    public static int migrateLegacyColorKey(ru.nortarex.david.cgs.game.GameSave loaded, WarManager wm) {
        int key = findColorKeyForCountry(loaded, wm);
        if (key == -1) return -1;

        // Cannot be null here: findColorKeyForCountry returns a key only when the "0" entry
        // exists.
        String legacyCountry = loaded.countryNameByColorKey.remove("0");
        // An existing name under the new key is kept rather than overwritten.
        if (!loaded.countryNameByColorKey.containsKey(String.valueOf(key))) {
            loaded.countryNameByColorKey.put(String.valueOf(key), legacyCountry);
        }

        // Player tags are hex colour keys, so "0" becomes for example "10101" when key is 0x10101.
        if ("0".equals(loaded.playerCountryTag)) {
            loaded.playerCountryTag = Integer.toHexString(key);
        }
        if (loaded.noCapitulationCountries != null) {
            for (int i = 0; i < loaded.noCapitulationCountries.length; i++)
                if (loaded.noCapitulationCountries[i] == 0) loaded.noCapitulationCountries[i] = key;
        }
        if (loaded.unitFlagCountries != null) {
            for (int i = 0; i < loaded.unitFlagCountries.length; i++)
                if (loaded.unitFlagCountries[i] == 0) loaded.unitFlagCountries[i] = key;
        }
        if (loaded.activeUnits != null) {
            for (ArmyUnit u : loaded.activeUnits) {
                if (u == null) continue;
                if (u.ownerColorKey == 0) u.ownerColorKey = key;
                if (u.targetEnemyColor == 0) u.targetEnemyColor = key;
            }
        }
        if (loaded.activeFortifications != null) {
            for (WarManager.Building b : loaded.activeFortifications)
                if (b != null && b.ownerColorKey == 0) b.ownerColorKey = key;
        }
        if (loaded.activeMissileSilos != null) {
            for (WarManager.Launcher m : loaded.activeMissileSilos)
                if (m != null && m.ownerColorKey == 0) m.ownerColorKey = key;
        }
        if (loaded.activeAirDefenses != null) {
            for (WarManager.Artillery a : loaded.activeAirDefenses)
                if (a != null && a.ownerColorKey == 0) a.ownerColorKey = key;
        }
        if (loaded.activeWars != null) {
            for (ru.nortarex.david.cgs.game.GameSave.War w : loaded.activeWars) {
                if (w == null) continue;
                if (w.rebelColorKey == 0) w.rebelColorKey = key;
                if (w.parentColorKey == 0) w.parentColorKey = key;
            }
        }
        if (loaded.countries != null) {
            for (ru.nortarex.david.cgs.game.CountryState c : loaded.countries) {
                if (c == null) continue;
                if (c.justificationTargetColorKey == 0) c.justificationTargetColorKey = key;
                if (c.warGoalTargetColorKey == 0) c.warGoalTargetColorKey = key;
                // The casus belli entry under 0 moves to the new key and replaces any entry
                // already stored there.
                if (c.casusBelliTargets != null && c.casusBelliTargets.containsKey(0)) {
                    c.casusBelliTargets.put(key, c.casusBelliTargets.remove(0));
                }
                if (c.landIntegrations != null) {
                    for (ru.nortarex.david.cgs.game.CountryState.ConqueredRegion r : c.landIntegrations)
                        if (r != null && r.homelandKey == 0) r.homelandKey = key;
                }
                if (c.integrationJobs != null) {
                    for (ru.nortarex.david.cgs.game.CountryState.IntegrationJob j : c.integrationJobs)
                        if (j != null && j.homelandKey == 0) j.homelandKey = key;
                }
            }
        }

        AppSupport.platformConfig.log("SaveManager", "Old save: colour key 0 ("
            + legacyCountry + ") moved to #" + Integer.toHexString(key));
        return key;
    }

    /**
     * For example, "map.png" becomes "map.png.tmp" in the same folder.
     */
    public static FileHandle resolveTempFile(FileHandle folder, String fileName) {
        return folder.child(fileName + ".tmp");
    }

    /**
     * True only for a normal (not observer, not sandbox) save whose player country still held
     * territory in the save, but whose player in the live WarManager is either absent under the
     * hex tag or has population 0 or less. Missing data, an unparseable tag, or a country with no
     * saved territory all give false.
     */
    public static boolean isPlayerCountryMissing(ru.nortarex.david.cgs.game.GameSave loaded, WarManager wm) {
        if (loaded.observerMode || loaded.sandboxMode) return false;
        if (loaded.playerCountryTag == null) return false;
        if (loaded.playerCountryName == null) return false;
        if (loaded.countries == null) return false;
        int colorKey;
        try {
            // Parsed as a long and then narrowed, so eight-digit tags with the top bit set still
            // parse. For example, "ffffffff" gives -1 instead of throwing.
            colorKey = (int) Long.parseLong(loaded.playerCountryTag, 16);
        } catch (NumberFormatException e) {
            return false;
        }

        int territorySize = 0;
        for (ru.nortarex.david.cgs.game.CountryState c : loaded.countries) {
            if (c != null && loaded.playerCountryName.equals(c.getName())) {
                territorySize = c.getTerritorySize();
                break;
            }
        }
        if (territorySize <= 0) return false;

        NationInfo player = wm.playersByColor.get(colorKey);
        if (player == null) return true;
        if (player.population <= 0) return true;

        return false;
    }

    /**
     * Runs renderPreviewImage with a PreviewResources record that notes each object as it is
     * created. If rendering throws before the record is marked completed, the framebuffer is
     * unbound if still bound, every object recorded so far is disposed, each in its own try so one
     * failure does not skip the rest, and the original throwable is rethrown.
     */
    public static Pixmap renderPreviewSafely(int width, int height, IntGrid source, int playerColorKey, NationInfo player) {
        final PreviewResources res = new PreviewResources();
        try {
            return renderPreviewImage(width, height, source, playerColorKey, player, res);
        } catch (Throwable t) {
            // Once completed is set, renderPreviewImage disposes its own objects and has handed
            // pixmap3 to the caller, so nothing is released twice.
            if (!res.completed) {
                if (res.batch != null && res.batch.isDrawing()) {
                    try {
                        res.batch.end();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.framebufferBound) {
                    try {
                        res.framebuffer.unbind();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.pixels != null) {
                    try {
                        res.pixels.dispose();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.mapRenderer != null) {
                    try {
                        res.mapRenderer.dispose();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.textureRegion != null) {
                    try {
                        res.textureRegion.dispose();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.batch != null) {
                    try {
                        res.batch.dispose();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.framebuffer != null) {
                    try {
                        res.framebuffer.dispose();
                    } catch (Throwable ignored) {
                    }
                }
                if (res.texture != null) {
                    try {
                        res.texture.dispose();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // The throwable is rethrown unchanged, so the caller sees the first failure rather
            // than a later cleanup error.
            throw t;
        }
    }

    /**
     * Renders the player's country as a thumbnail whose longer side is 400 px. It finds the
     * country's bounding box on the grid, fills a pixmap with a brightened player colour and dark
     * borders, uploads it as a texture, and draws it through a framebuffer with a MapRenderer
     * overlay. It then reads the pixels back and flips them top-down. Returns null for an empty
     * grid, a box less than one cell wide or tall, or a target side that rounds to 0. The caller
     * owns the returned pixmap.
     */
    public static Pixmap renderPreviewImage(int width, int height, IntGrid source, int playerColorKey, NationInfo player, PreviewResources res) {
        if (source == null || width == 0 || height == 0) {
            AppSupport.platformConfig.error("SaveManager", "Cannot generate preview: grid is null or empty");
            return null;
        }

        int minX = width;
        int minY = height;
        int maxX = 0;
        int maxY = 0;
        boolean found = false;

        // Only every fourth cell in each direction is tested, so the box is approximate and can
        // fall up to three cells short of the true edges. A 1000x800 map checks 250x200 cells.
        final int step = 4;

        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if (source.get(x, y) == playerColorKey) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    found = true;
                }
            }
        }

        // When no sampled cell matches, the whole map becomes the box.
        if (!found) {
            AppSupport.platformConfig.log("SaveManager", "Player country not found on map! Using default.");
            minX = 0;
            minY = 0;
            maxX = width - 1;
            maxY = height - 1;
        }

        float countryWidth = maxX - minX;
        float countryHeight = maxY - minY;
        if (countryWidth < 1 || countryHeight < 1) return null;

        float ratio = countryWidth / countryHeight;
        int targetW;
        int targetH;
        int maxDim = 400;

        // The aspect ratio is kept with the longer side at 400. A 300x150 box (ratio 2) gives
        // 400x200, and a 100x300 box gives 133x400.
        if (ratio > 1) {
            targetW = maxDim;
            targetH = (int) (maxDim / ratio);
        } else {
            targetH = maxDim;
            targetW = (int) (maxDim * ratio);
        }

        // Extreme ratios can round the short side to 0. For example, ratio 500 gives 400/500,
        // which truncates to 0.
        if (targetW < 1 || targetH < 1) return null;

        final Pixmap pixmap = new Pixmap(targetW, targetH, Pixmap.Format.RGBA8888);
        // Recorded as soon as it exists, so renderPreviewSafely can dispose it if a later step
        // throws.
        res.texture = pixmap;
        pixmap.setColor(0);
        pixmap.fill();

        // Stays -1 (all bits set) when no player colour is known. Otherwise each channel is
        // multiplied by 1.5 and clamped to 1, so 0.4 becomes 0.6 and 0.8 becomes 1.0.
        int countryColor = -1;
        if (player != null && player.color != null) {
            Color pc = player.color;
            float boostR = Math.min(1.0f, pc.r * 1.5f);
            float boostG = Math.min(1.0f, pc.g * 1.5f);
            float boostB = Math.min(1.0f, pc.b * 1.5f);
            countryColor = com.badlogic.gdx.graphics.Color.rgba8888(boostR, boostG, boostB, 1.0f);
        }

        ByteBuffer pixels = pixmap.getPixels();
        pixels.position(0);
        // An int view over the same bytes. Writes use absolute indices y*targetW + x, and cells
        // that are not the player's are skipped and left as allocated.
        IntBuffer intBuf = pixels.asIntBuffer();

        final int borderColor = 0x222222FF;

        for (int y = 0; y < targetH; y++) {
            for (int x = 0; x < targetW; x++) {
                // Maps each output pixel back into the box by truncation. For a 300-wide box drawn
                // at 400 px, x=200 reads column minX + 150.
                int worldX = (int) ((countryWidth / targetW) * x) + minX;
                int worldY = (int) ((countryHeight / targetH) * y) + minY;

                if (worldX >= width || worldY >= height) continue;

                int currentColorKey = source.get(worldX, worldY);

                if (currentColorKey != playerColorKey) {
                    continue;
                }

                // A cell is a border when any in-bounds four-neighbour has a different key.
                // Neighbours outside the map are not tested, so the map edge itself does not count
                // as a border.
                boolean isBorder = false;
                if (worldX > 0 && source.get(worldX - 1, worldY) != currentColorKey) isBorder = true;
                else if (worldX < width - 1 && source.get(worldX + 1, worldY) != currentColorKey) isBorder = true;
                else if (worldY > 0 && source.get(worldX, worldY - 1) != currentColorKey) isBorder = true;
                else if (worldY < height - 1 && source.get(worldX, worldY + 1) != currentColorKey) isBorder = true;

                intBuf.put(y * targetW + x, isBorder ? borderColor : countryColor);
            }
        }

        AppSupport.platformConfig.log("SaveManager", "Preview saved box = " + minX + " to " + maxX + " size=" + targetW + "x" + targetH);

        final Pixmap pixmap2 = pixmap;
        final Texture texture = new Texture(pixmap);
        res.textureRegion = texture;

        final FrameBuffer fbo = new FrameBuffer(com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, targetW, targetH, false);
        res.framebuffer = fbo;
        // 36160 = GL_FRAMEBUFFER
        AppSupport.secondaryStore.glBindFramebuffer(36160, fbo.getFramebufferHandle());
        Budget.secondaryStore.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
        res.framebufferBound = true;

        // Cleared to fully transparent, so areas outside the country stay clear in the saved
        // image.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // 16384 = GL_COLOR_BUFFER_BIT
        Gdx.gl.glClear(16384);

        res.batch = new SpriteBatch();
        final SpriteBatch batch = res.batch;
        final OrthographicCamera cam = new OrthographicCamera();
        cam.zoom = 1.0f;
        new Vector2();

        // The viewport matches the box in world units, so the box exactly fills the targetW x
        // targetH framebuffer.
        cam.viewportWidth = countryWidth;
        cam.viewportHeight = countryHeight;
        cam.near = 0;
        cam.update();

        // The render target is flipped vertically relative to the grid.
        float drawX = minX;
        // For example, with height 800 and maxY 500, the box's flipped bottom edge is at 300.
        float drawY = height - maxY;

        // The camera is centred on the box so that its full extent is in view.
        cam.position.set(drawX + countryWidth / 2, drawY + countryHeight / 2, 0);
        cam.update();

        batch.setProjectionMatrix(cam.combined);
        // GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA for both colour and alpha
        batch.setBlendFunctionSeparate(770, 771, 770, 771);
        batch.begin();

        batch.draw(texture, drawX, drawY, countryWidth, countryHeight, 0, 0, targetW, targetH, false, false);

        // Holds only the player, stored again under playerColorKey with an upper-case name. The
        // name falls back from displayName to getDisplayName() to countryName. When player is null
        // the map stays empty.
        HashMap<Integer, NationInfo> previewPlayers = new HashMap<>();
        if (player != null) {
            String displayCountryName = player.customName;
            if (displayCountryName == null) {
                displayCountryName = player.getDisplayName();
                if (displayCountryName == null) {
                    displayCountryName = player.name;
                }
            }

            displayCountryName = displayCountryName.toUpperCase();

            NationInfo previewPlayer = new NationInfo(playerColorKey, player.color, displayCountryName);
            previewPlayers.put(playerColorKey, previewPlayer);
        }

        final MapRenderer mapRenderer = new MapRenderer(previewPlayers, source, width, height);
        res.mapRenderer = mapRenderer;
        mapRenderer.scale = 2.5f;
        mapRenderer.prepare();
        // The highlight is set only when exactly one player is present, which is whenever a player
        // was passed in.
        mapRenderer.setHighlight(mapRenderer.players.size() == 1 ? mapRenderer.players.keySet() : null);
        mapRenderer.draw(batch, cam);

        batch.end();

        // 3333 = GL_PACK_ALIGNMENT
        Gdx.gl.glPixelStorei(3333, 1);
        Pixmap pixmap3 = new Pixmap(targetW, targetH, Pixmap.Format.RGBA8888);
        ByteBuffer pixels2 = pixmap3.getPixels();
        // 6408 = GL_RGBA, 5121 = GL_UNSIGNED_BYTE
        Gdx.gl.glReadPixels(0, 0, targetW, targetH, 6408, 5121, pixels2);
        // Recorded before unbinding, so a failure from here on still frees this pixmap.
        res.pixels = pixmap3;

        fbo.unbind();
        res.framebufferBound = false;

        ByteBuffer imageData = pixmap3.getPixels();

        // glReadPixels returns rows bottom-up; swap them to top-down order.
        int rowSizeBytes = targetW * 4;
        byte[] tempTop = new byte[rowSizeBytes];
        byte[] tempBottom = new byte[rowSizeBytes];

        // Swaps row y with row targetH-1-y. For targetH 5, rows 0 and 4 swap, rows 1 and 3 swap,
        // and row 2 stays where it is.
        for (int y = 0; y < targetH / 2; y++) {
            int topOffset = y * rowSizeBytes;
            int bottomOffset = (targetH - 1 - y) * rowSizeBytes;

            imageData.position(topOffset);
            imageData.get(tempTop);
            imageData.position(bottomOffset);
            imageData.get(tempBottom);
            imageData.position(topOffset);
            imageData.put(tempBottom);
            imageData.position(bottomOffset);
            imageData.put(tempTop);
        }

        imageData.position(0);
        // Set before disposal, so a throw from any dispose below does not lead renderPreviewSafely
        // to free pixmap3 or the objects a second time.
        res.completed = true;
        texture.dispose();
        batch.dispose();
        fbo.dispose();
        pixmap2.dispose();
        mapRenderer.dispose();
        return pixmap3;
    }

    /**
     * Mutable record of what renderPreviewImage has created so far. Each field stays null until
     * its object exists. framebufferBound is true only between the bind and the unbind, and
     * completed marks that cleanup and ownership have passed back to the normal path.
     */
    public static final class PreviewResources {
        public Pixmap texture;
        public Texture textureRegion;
        public FrameBuffer framebuffer;
        public boolean framebufferBound;
        public SpriteBatch batch;
        public MapRenderer mapRenderer;
        public Pixmap pixels;
        public boolean completed;
    }

    /**
     * Saves the running game into "saves/<saveNameRaw>". It returns early when a save is already
     * in progress, when the tutorial lock is on (showing a toast only for manual saves), or when
     * there is no WarManager. All state is copied into a GameSave, and the map, AI grid, preview
     * and flag pixmaps are rendered on the calling thread. A daemon thread running SaveGameTask
     * receives the data and owns those pixmaps.
     */
    public static void saveGame(int autosaveSlotIndex, String saveNameRaw, String displayName, boolean isAutosave) {
        if (saveInProgress) {
            AppSupport.platformConfig.log("SaveManager", "Save already in progress, skipping.");
            return;
        }
        final ru.nortarex.david.cgs.game.GameState gsPre = ru.nortarex.david.cgs.game.GameState.current;
        if (gsPre != null && gsPre.tutorialActive) {
            if (!isAutosave) {
                final MapScreen mapScreen = MapScreen.instance;
                if (mapScreen != null) mapScreen.showToast(LanguageManager.translate("tut_saves_off"));
            }
            return;
        }
        // Set only after the tutorial check, so that return path leaves the flag as it was.
        saveInProgress = true;

        AppSupport.platformConfig.log("SaveManager", "Starting game save to slot: " + saveNameRaw);
        app.game.GameStatistics.getInstance().save();

        final AndroidFileHandle directory = AppSupport.fileHandler.d("saves/" + saveNameRaw);
        final GameState gs = GameState.getInstance();
        final long __tSaveStart = System.nanoTime();

        // Waits for the previous save thread to end so two writers never touch save files at once.
        // An interrupt ends the wait early and restores the interrupt status.
        Thread oldThread = gs.saveThread;
        if (oldThread != null && oldThread.isAlive()) {
            try {
                gs.saveThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        final long __tJoinDone = System.nanoTime();

        final WarManager wm = gs.warManager;
        final EpochManager epochMgr = EpochManager.getInstance();

        if (wm == null) {
            AppSupport.platformConfig.error("SaveManager", "WarManager is null, cannot save.");
            saveInProgress = false;
            return;
        }

        final GameSave data = new GameSave();
        data.saveName = saveNameRaw;
        data.displayName = displayName;
        data.scenarioPath = wm.label;

        CountryState selCountry = gs.playerCountry;
        if (selCountry != null) {
            data.playerCountryName = selCountry.getName();

            // The selected id is used when it names a live player. Otherwise the first player
            // whose raw or localised name equals the country name is used, in HashMap order. Tags
            // are lower-case hex, so key 0xFF0000 is saved as "ff0000".
            int playerId = wm.selectedId;
            NationInfo playerInfo = wm.getPlayerByColor(playerId);
            if (playerInfo == null) {
                for (Map.Entry<Integer, NationInfo> en : wm.playersByColor.entrySet()) {
                    String localizedName = LanguageManager.countryName(en.getValue().name);
                    if (en.getValue().name.equals(selCountry.getName()) || (localizedName != null && localizedName.equals(selCountry.getName()))) {
                        data.playerCountryTag = Integer.toHexString(en.getKey());
                        data.playerFlagTag = en.getValue().tag;
                        break;
                    }
                }
            } else {
                data.playerCountryTag = Integer.toHexString(playerId);
                data.playerFlagTag = playerInfo.tag;
            }
        }

        data.gameTimeTotal = wm.clock;

        data.difficulty = gs.difficulty.ordinal();
        // Each random generator's state is stored so a load resumes the same sequences. The AI
        // generator's state is 0 when there is no AI brain or it has no generator.
        data.randomSeed = gs.randomSource.state;
        data.gameSeed   = gs.seed;
        data.warRngState     = gs.warRng.state;
        data.unitRngState    = gs.unitRng.state;
        data.economyRngState = gs.economyRng.state;
        data.missionRngState = gs.missionRng.state;
        data.eventRngState   = gs.eventRng.state;
        final AiBrain __save_aiBrain = gs.aiBrain;
        data.aiRngState = (__save_aiBrain != null && __save_aiBrain.random != null)
            ? __save_aiBrain.random.state : 0L;
        data.gameDays = gs.day;
        data.playSpeed = gs.speed;
        data.observerMode = gs.observerMode;
        data.sandboxMode = gs.sandboxEnabled;
        data.sandboxCountryLocked = gs.sandboxCountryLocked;
        data.scenarioStartYear = gs.startYear;
        data.cleanRunEnabled = WarBalance.cleanRunEnabled;
        data.cleanRunBroken  = WarBalance.cleanRunBroken;
        data.cleanRunBreachKey = (WarBalance.cleanRunBreakReason != null) ? WarBalance.cleanRunBreakReason : "";

        GameState state = GameState.getInstance();
        // Falls back to the scenario label and country name joined by "_", with empty parts when
        // either is missing.
        data.sessionId = (state.sessionName != null && !state.sessionName.isEmpty()) ? state.sessionName : ((state.warManager != null ? state.warManager.label : "") + "_" + (state.playerCountry != null ? state.playerCountry.getName() : ""));
        data.creationTimeMs = System.currentTimeMillis();
        data.dateStr = GameState.formatDate(data.gameDays);

        data.isAutosave = isAutosave;
        data.autosaveSlotIndex = autosaveSlotIndex;

        data.aiAggressivenessModifier = gs.aiAggressivenessModifier;
        data.aiBattleBuffModifier = gs.aiBattleBuffModifier;
        data.aiDevelopmentBuffModifier = gs.aiDevelopmentBuffModifier;
        data.epidemicsEnabled = gs.epidemicsEnabled;
        data.aiDisabled = gs.aiDisabled;
        data.capitulationDisabled = gs.capitulationDisabled;

        // Each set is copied into a plain int array, in the set's iteration order.
        data.noCapitulationCountries = new int[gs.noCapitulationSet.size()];
        int idx0 = 0;
        for (int uid0 : gs.noCapitulationSet) data.noCapitulationCountries[idx0++] = uid0;

        data.unitFlagsMode = gs.unitFlagsMode;
        IntSet flagSetObj = gs.unitFlagSet;
        data.unitFlagCountries = new int[flagSetObj.size];
        IntSet.IntSetIterator flagIt = flagSetObj.iterator();
        int idx1 = 0;
        while (flagIt.hasNext) data.unitFlagCountries[idx1++] = flagIt.next();

        data.epidemicStrengthModifier = gs.epidemicStrengthModifier;
        data.rebelStrengthModifier = gs.rebelStrengthModifier;
        data.daysPerTick = gs.daysPerTick;
        data.rebellionGlobalCooldown = gs.rebellionGlobalCooldown;
        AiBrain __dbg_ab = gs.aiBrain; if (__dbg_ab != null) data.aiBrainGameTick = __dbg_ab.tick;

        for (CountryState c : gs.countryMap.values()) {
            data.countries.add(c);
        }

        {
            java.util.ArrayList<GameSave.CustomGovernment> __cgList = new java.util.ArrayList<>();
            for (GovernmentForm __cg : GovernmentForm.playerForms()) {
                GameSave.CustomGovernment m = new GameSave.CustomGovernment();
                m.id = __cg.name();
                m.name = __cg.displayName;
                // A null regime is saved as DEMOCRACY. Aspects are cloned, and images are stored
                // as base64 text inside the JSON.
                m.regime = (__cg.regime != null ? __cg.regime : GovernmentForm.Regime.DEMOCRACY).name();
                m.colorHex = __cg.colorHex;
                m.ownerName = __cg.ownerName;
                m.countryName = __cg.countryName;
                m.aspects = (__cg.aspects != null) ? __cg.aspects.clone() : new int[0];
                m.emblemPng = PlayerFormUtils.base64Encode(__cg.emblemPng);
                m.flagPng = PlayerFormUtils.base64Encode(__cg.flagPng);
                __cgList.add(m);
            }
            data.customGovernments = __cgList;
        }

        // Set bits are stored row by row as (row, startColumn, length) triples;
        // all-zero 64-bit words are skipped at once.
        if (wm.eventSink != null) {
            // Held on the grid's own monitor, so the bits cannot change during the scan.
            synchronized (wm.eventSink) {
                if (wm.eventSink.setBits == null) {
                    data.integrationRuns = new int[0];
                } else {
                    IntArray list = new IntArray(1024);
                    final long[] lw = wm.eventSink.setBits;
                    for (int row = 0; row < wm.eventSink.height; row++) {
                        int base = row * wm.eventSink.width;
                        for (int col = 0; col < wm.eventSink.width; ) {
                            final int bit = base + col;
                            int run;
                            // A whole word is skipped only when col starts a 64-bit word and all
                            // 64 bits lie within this row. For width 128, a zero word 0 on row 0
                            // jumps straight to col 64.
                            if ((bit & 63) == 0 && col + 64 <= wm.eventSink.width && lw[bit >>> 6] == 0L) {
                                col += 64; continue;
                            }
                            if ((lw[bit >>> 6] & (1L << (bit & 63))) == 0L) { col++; continue; }
                            // Shift binds more loosely than addition, so the word index is
                            // (base+run)>>>6. Runs stop at the row end and never span rows. For
                            // example, cols 5 to 7 set on row 2 give the triple 2, 5, 3.
                            run = col; while (run < wm.eventSink.width && (lw[base + run >>> 6] & (1L << ((base + run) & 63))) != 0L) run++;
                            list.add(row); list.add(col); list.add(run - col); col = run;
                        }
                    }
                    data.integrationRuns = list.toArray();
                }
            }
        } else {
            data.integrationRuns = new int[0];
        }
        data.nextWarId = wm.nextId2;
        // Wars are saved with the two sides' country names rather than player references.
        for (WarManager.War war : wm.wars) {
            ru.nortarex.david.cgs.game.GameSave.War fw = new ru.nortarex.david.cgs.game.GameSave.War();
            fw.uniqueId = war.id;
            fw.attackerName = war.from.name;
            fw.defenderName = war.to.name;
            fw.progress = war.progress;
            fw.warDuration = war.warDuration;
            fw.attackerCasualties = war.attackerCasualties;
            fw.defenderCasualties = war.defenderCasualties;
            fw.attackerEquipLoss = war.attackerEquipLoss;
            fw.defenderEquipLoss = war.defenderEquipLoss;
            fw.attackerBattlesWon = war.attackerBattlesWon;
            fw.defenderBattlesWon = war.defenderBattlesWon;
            fw.attackerProxyPixels = war.attackerProxyPixels;
            fw.defenderProxyPixels = war.defenderProxyPixels;
            fw.attackerSponsoredPixels = war.attackerSponsoredPixels;
            fw.defenderSponsoredPixels = war.defenderSponsoredPixels;
            fw.ceasefireActive = war.ceasefireActive;
            fw.ceasefireTimer = war.ceasefireTimer;
            fw.ceasefireStatus = war.ceasefireStatus;
            fw.peaceOffered = war.peaceOffered;

            // Captured-pixel sets are copied into arrays. A null set leaves its array unset, and
            // retaken pixels are copied only when there are any.
            LongSet attCaps = war.attackerCapturedPixels;
            if (attCaps != null) {
                fw.attackerCapturedPixelsArr = new long[attCaps.size];
                int i2 = 0;
                LongSet.LongSetIterator it2 = attCaps.iterator();
                while (it2.hasNext) fw.attackerCapturedPixelsArr[i2++] = it2.next();
            }
            LongSet defCaps = war.defenderCapturedPixels;
            if (defCaps != null) {
                fw.defenderCapturedPixelsArr = new long[defCaps.size];
                int i2 = 0;
                LongSet.LongSetIterator it2 = defCaps.iterator();
                while (it2.hasNext) fw.defenderCapturedPixelsArr[i2++] = it2.next();
            }

            LongSet retaken = war.parentRetakenPixels;
            if (retaken != null && retaken.size > 0) {
                fw.parentRetakenPixelsArr = new long[retaken.size];
                int i2 = 0;
                LongSet.LongSetIterator it2 = retaken.iterator();
                while (it2.hasNext) fw.parentRetakenPixelsArr[i2++] = it2.next();
            }

            fw.isRebellion = war.isRebellion;
            fw.rebelColorKey   = war.rebelColorKey;
            fw.parentColorKey  = war.parentColorKey;
            fw.originalParentName = war.originalParentName;
            fw.rebelFormId        = war.rebelFormId;
            fw.sponsorColorKey    = war.sponsorColorKey;
            fw.reason = war.reason;
            fw.isCapitulation = war.isCapitulation;
            fw.attackerWonPinned = war.attackerWonPinned;
            fw.concessionRejects = war.concessionRejects;

            data.activeWars.add(fw);
        }

        data.activeFortifications.addAll(wm.listeners);
        data.activeMissileSilos.addAll(wm.listeners2);
        data.activeAirDefenses.addAll(wm.airDefenses);

        if (gs.cityManager != null) {
            CityManager cm = gs.cityManager;
            List<GameSave.CityState> targetList = data.cityStates;
            // A city's level, clicks and damage come from arrays that run in step with cm.cities
            // by index. Name and position are saved only for founded cities. The list is built
            // first and then appended in one call.
            java.util.ArrayList<GameSave.CityState> tempList = new java.util.ArrayList<>(cm.cityCount);
            for (int i = 0; i < cm.cityCount; i++) {
                GameSave.CityState st = new GameSave.CityState();
                MapNode n = cm.cities.get(i);
                st.id = n.id;
                st.level = cm.levels[i];
                st.growthClicks = cm.growthClicks[i];
                st.boostClicks = cm.boostClicks[i];
                st.damage = cm.damage[i];
                st.founded = n.founded;
                if (st.founded) {
                    st.name = n.name;
                    st.x = n.x;
                    st.y = n.y;
                }
                tempList.add(st);
            }
            targetList.addAll(tempList);
        }

        for (ArmyUnit unit : wm.spatialIndex.units.values()) data.activeUnits.add(unit);

        // Map keys are decimal strings, so key 255 is "255". This differs from playerCountryTag,
        // which is hex.
        for (Map.Entry<Integer, NationInfo> entry : wm.playersByColor.entrySet()) {
            data.originalPixels.put(String.valueOf(entry.getKey()), entry.getValue().pixels);
        }

        for (Map.Entry<Integer, NationInfo> entry : wm.playersByColor.entrySet()) {
            data.countryNameByColorKey.put(String.valueOf(entry.getKey()), entry.getValue().name);
        }

        for (Map.Entry<Long, Float> entry : wm.peaceCooldowns.entrySet()) {
            data.peaceCooldowns.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        {
            GameSave.EpochData ed = new GameSave.EpochData();
            ed.activity = epochMgr.progress;
            ed.completedEpochs = epochMgr.levels;
            ed.epochActive = epochMgr.active;
            ed.activeSphere = epochMgr.activeIndex;
            ed.epochTimer = epochMgr.duration;
            ed.epochDuration = epochMgr.remaining;
            ed.epochMultiplier = epochMgr.speedMultiplier;
            data.epochData = ed;
        }

        {
            // Encoded as one string. First come the comma-separated globally fired ids, then ";".
            // Then each fire record whose key contains "|" is written as
            // key|count|lastDay|lastChoice; and then each pending event as
            // @|eventId|countryTag|fireDay;. For example, globals a and b with record "x|TAG" (2,
            // 10, 1) give "a,b;x|TAG|2|10|1;".
            events.EventsManager em = events.EventsManager.getInstance();
            StringBuilder es = new StringBuilder();
            boolean first = true;
            for (String glob : em.globallyFired) {
                if (!first) es.append(',');
                es.append(glob);
                first = false;
            }
            es.append(';');
            for (Map.Entry<String, events.EventsManager.FireRecord> rec : em.fireRecords.entrySet()) {
                // Only the first "|" is located, and the key is written back split at that point,
                // so the key text itself is kept exactly.
                int bar = rec.getKey().indexOf('|');
                if (bar < 0) continue;
                es.append(rec.getKey(), 0, bar).append('|')
                  .append(rec.getKey(), bar + 1, rec.getKey().length()).append('|')
                  .append(rec.getValue().count).append('|')
                  .append(rec.getValue().lastDay).append('|')
                  .append(rec.getValue().lastChoice).append(';');
            }
            for (int pi = 0; pi < em.pendingEvents.size(); pi++) {
                final events.EventsManager.PendingEvent p = em.pendingEvents.get(pi);
                es.append("@|").append(p.eventId).append('|')
                  .append(p.countryTag).append('|').append(p.fireDay).append(';');
            }
            data.eventsState = es.toString();
        }

        int openPlayerColorKey;
        try {
            // Converts the hex tag back to a colour key. A missing or unparseable tag gives -1,
            // which later skips the player lookups.
            openPlayerColorKey = data.playerCountryTag != null ? (int)Long.parseLong(data.playerCountryTag, 16) : -1;
        } catch (Exception ignored) {
            openPlayerColorKey = -1;
        }
        final int playerColorKey = openPlayerColorKey;

        final long __t1 = System.nanoTime();

        final int width = wm.width;
        final int height = wm.height;

        Pixmap pixmapSnapshot = null;
        Pixmap aiPixmapSnapshot = null;
        boolean aiPixmapCreated = false;
        long __t2;
        Pixmap previewPixmap;

        // Any throwable while snapshotting disposes the map pixmaps made so far, clears
        // saveInProgress and abandons the save. renderPreviewSafely already frees its own
        // resources before the throwable arrives here.
        try {
            IntGrid warColorGridSnapshot = wm.colorGrid;
            pixmapSnapshot = renderMapPixmap(width, height, warColorGridSnapshot);
            IntGrid aiGrid = wm.ai;
            aiPixmapSnapshot = (aiGrid != null) ? renderMapPixmap(width, height, aiGrid) : null;
            aiPixmapCreated = (aiGrid != null);

            __t2 = System.nanoTime();
            final NationInfo playerFinalSnapshot = (playerColorKey != -1) ? wm.playersByColor.get(playerColorKey) : null;
            previewPixmap = renderPreviewSafely(width, height, warColorGridSnapshot, playerColorKey, playerFinalSnapshot);
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SaveManager", "Error during save snapshot! Aborting save.", t);
            if (pixmapSnapshot != null) {
                try { pixmapSnapshot.dispose(); } catch (Throwable ignored) {}
            }
            if (aiPixmapSnapshot != null) {
                try { aiPixmapSnapshot.dispose(); } catch (Throwable ignored) {}
            }
            System.gc();
            saveInProgress = false;
            if (AppSupport.platformConfig != null) AppSupport.platformConfig.postRunnable(new SaveFailedNotifier());
            return;
        }

        // A folder that already exists has its noisy_cache and sdf_cache files removed for every
        // listed quality, so caches built from the earlier map are not left beside the new save.
        if (!directory.exists()) {
            directory.mkdirs();
        } else {
            final int[] cacheQualities = {-1, 0, 1, 2, 3, 99};
            for (int q : cacheQualities) {
                FileHandle nc = directory.child("noisy_cache_q" + q + ".bin");
                if (nc.exists()) nc.delete();
                FileHandle sc = directory.child("sdf_cache_q" + q + ".png");
                if (sc.exists()) sc.delete();
            }
        }
        final int pwCount = UiDraw.drawCount;
        final long __tEnd = System.nanoTime();
        // Reports the time from the start to each step in ms: waiting for the previous save
        // thread, collecting data, building map pixmaps, and the preview plus folder step.
        AppSupport.platformConfig.log("SaveManager",
            new StringBuilder("GL phase ").append((__tEnd - __tSaveStart) / 1_000_000L)
                .append("ms (joinAi=").append((__tJoinDone - __tSaveStart) / 1_000_000L)
                .append(" data=").append((__t1 - __tJoinDone) / 1_000_000L)
                .append(" mapPixmaps=").append((__t2 - __t1) / 1_000_000L)
                .append(" preview+folder=").append((__tEnd - __t2) / 1_000_000L).append(")").toString());

        final boolean needsAiPixmap = aiPixmapCreated;

        final byte[] saveCustomFlagBuffer = gs.customFlagBytes;
        final String saveFlagKey;
        String fk = data.playerFlagTag;
        // The player's country name is used when there is no flag tag.
        saveFlagKey = (fk == null) ? data.playerCountryName : fk;
        final String saveMapFileName = wm.label;
        final HashMap<Integer, NationInfo> pc0 = wm.playersByColor;
        Pixmap flagPreviewSnap;
        // A flag thumbnail is fitted inside 240x160 and never enlarged. A 480x320 flag gives scale
        // 0.5 and 240x160, and a 600x200 flag gives scale 0.4 and 240x80. Any failure leaves it
        // null, and the save goes on without it.
        try {
            NationInfo playerInfoFinal = (playerColorKey != -1 && pc0 != null) ? pc0.get(playerColorKey) : null;
            flagPreviewSnap = null;
            CountryFlagManager cfm = CountryFlagManager.getInstance();
            if (playerInfoFinal != null && cfm != null) {
                int fid = cfm.findFlagId(playerInfoFinal.tag, playerInfoFinal.color);
                LazyTexture lz = ImageManager.getImage(fid);
                if (lz != null) {
                    lz.ensureLoaded();
                    if (lz.width > 0) {
                        lz.ensureLoaded();
                        if (lz.height > 0) {
                            lz.ensureLoaded();
                            float fs = Math.min(1.0f, Math.min(240f / lz.width, 160f / lz.height));
                            lz.ensureLoaded();
                            int dw = Math.max(1, Math.round(lz.width * fs));
                            lz.ensureLoaded();
                            int dh = Math.max(1, Math.round(lz.height * fs));
                            FlagRasterizer.Pixels rf = FlagRasterizer.rasterizeFlag(fid, dw, dh);
                            if (rf != null && rf.width > 0 && rf.height > 0) {
                                flagPreviewSnap = new Pixmap(rf.width, rf.height, Pixmap.Format.RGBA8888);
                                FlagRasterizer.writePixels(rf.pixels, flagPreviewSnap);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SaveManager", "Could not read the player's flag for the save list: " + t);
            flagPreviewSnap = null;
        }
        final Pixmap flagPreviewFinal = flagPreviewSnap;

        // From here on the task owns every pixmap passed to it. As a daemon thread, it does not
        // keep the process alive on exit.
        Thread saveThr = new Thread(new SaveGameTask(data, directory, saveCustomFlagBuffer, saveFlagKey, saveMapFileName, flagPreviewFinal, pixmapSnapshot, needsAiPixmap, aiPixmapSnapshot, previewPixmap, saveNameRaw));
        saveThr.setName("SaveGameThread");
        saveThr.setDaemon(true);
        gs.saveThread = saveThr;
        saveThr.start();
    }

    /**
     * Returns null when the folder or data.json is missing, or when the JSON fails to parse.
     * Unknown fields are ignored. wars.bin is optional: when it is absent the JSON data is
     * returned as is. A read error there is caught, and the data is returned with whatever wars
     * were filled before the error.
     */
    public static GameSave loadGame(String saveNameRaw) {
        AndroidFileHandle directory = AppSupport.fileHandler.d("saves/" + saveNameRaw);
        if (!directory.exists() || !directory.isDirectory()) {
            return null;
        }

        FileHandle dataFile = directory.child("data.json");
        if (!dataFile.exists()) return null;

        Json json = new Json();
        // The government serializer must be registered before fromJson, or custom governments
        // cannot be read.
        GovernmentForm.registerSerializer(json);
        json.setIgnoreUnknownFields(true);

        ru.nortarex.david.cgs.game.GameSave data;
        FileHandle warsBin;
        try {
            data = json.fromJson(ru.nortarex.david.cgs.game.GameSave.class, dataFile);

            if (data == null) return null;

            if (data.countries != null) {
                for (CountryState cs : data.countries) {
                    if (cs != null) cs.normalizeJsonLoadedKeys();
                }
            }

            warsBin = directory.child("wars.bin");
            if (!warsBin.exists()) return data;
        } catch (Exception e) {
            AppSupport.platformConfig.error("SaveManager", "Failed to load save data: " + saveNameRaw, e);
            return null;
        }

        // wars.bin layout: an int war count, then for each war its id, the attacker count and
        // attacker longs, then the defender count and defender longs. Entries for ids not in
        // data.json are still read in full so the stream stays aligned, then dropped.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(warsBin.read()));
            int warsFoundInBin = dis.readInt();

            HashMap<Integer, ru.nortarex.david.cgs.game.GameSave.War> savedWarsById = new HashMap<>();

            // When two saved wars share an id, the later one receives the pixel lists.
            for (ru.nortarex.david.cgs.game.GameSave.War w : data.activeWars) {
                savedWarsById.put(w.uniqueId, w);
            }

            for (int i = 0; i < warsFoundInBin; i++) {
                int warId = dis.readInt();
                int attackerCapturedCount = dis.readInt();
                long[] attackerCapturedLong = new long[attackerCapturedCount];
                for (int j = 0; j < attackerCapturedCount; j++) {
                    attackerCapturedLong[j] = dis.readLong();
                }
                int defenderCapturedCount = dis.readInt();
                long[] defenderCapturedLong = new long[defenderCapturedCount];
                for (int j = 0; j < defenderCapturedCount; j++) {
                    defenderCapturedLong[j] = dis.readLong();
                }

                ru.nortarex.david.cgs.game.GameSave.War targetWar = savedWarsById.get(warId);
                if (targetWar != null) {
                    targetWar.attackerCapturedPixels = new ArrayList<>(attackerCapturedCount);
                    for (long v : attackerCapturedLong) {
                        targetWar.attackerCapturedPixels.add(v);
                    }

                    targetWar.defenderCapturedPixels = new ArrayList<>(defenderCapturedCount);
                    for (long v : defenderCapturedLong) {
                        targetWar.defenderCapturedPixels.add(v);
                    }
                }
            }

            // Optional trailer with the pixels each war's parent country has retaken;
            // files written without it simply end here.
            try {
                // Any other tag value is ignored. An EOFException here only means the file has no
                // trailer.
                int tag = dis.readInt();
                if (tag == 0x5245544B) {
                    int nRet = dis.readInt();
                    for (int i = 0; i < nRet; i++) {
                        int warId = dis.readInt();
                        int cnt = dis.readInt();
                        ArrayList<Long> keys = new ArrayList<>(cnt);
                        for (int j = 0; j < cnt; j++) keys.add(dis.readLong());
                        ru.nortarex.david.cgs.game.GameSave.War w = savedWarsById.get(warId);
                        if (w != null) w.parentRetakenPixels = keys;
                    }
                }
            } catch (EOFException ignored) {
            }

        } catch (Exception e) {
            AppSupport.platformConfig.error("SaveManager", "Failed to read wars.bin", e);
        } finally {
            // The stream is closed on every path, and close errors are swallowed so the loaded
            // data is still returned.
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }
        }

        return data;
    }

    /**
     * Immutable cache entry: all three fields are final and set once in the constructor.
     */
    public static final class CachedSave {
        public final long timestampMs;
        public final long sizeBytes;
        public final SaveData data;

        public CachedSave(long timestampMs, long sizeBytes, SaveData data) {
            this.timestampMs = timestampMs;
            this.sizeBytes = sizeBytes;
            this.data = data;
        }
    }

    /**
     * Plain data holder. These defaults stand whenever a field is not otherwise assigned: day 1,
     * difficulty 2, autosave slot -1, and clean run enabled but not broken.
     */
    public static class SaveData {
        public String saveName;
        public String displayName;
        public boolean isAutosave = false;
        public int autosaveSlotIndex = -1;
        public String scenarioPath;
        public String playerCountryName;
        public String playerCountryTag;
        public String playerFlagTag;
        public String sessionId;

        public int gameDays = 1;

        public int scenarioStartYear = 1;

        public int difficulty = 2;

        public boolean observerMode = false;

        public boolean sandboxMode = false;

        public boolean cleanRunEnabled = true;
        public boolean cleanRunBroken  = false;

        public long gameSeed = 0;
        public long creationTimeMs;
        public String dateStr;
    }
}
