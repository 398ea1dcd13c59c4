/*
 * Writes one game save in the background: gameState goes to data.json through a JSON serializer,
 * the war pixel arrays go to a binary wars.bin, and the flag, map, naval map and preview go to PNG
 * temp files beside the slot file. Each piece keeps its own success flag. The temp files are
 * committed, with data.json last, only when the required pieces succeeded; otherwise they are
 * deleted and a SaveFailedNotice is passed to the platform config. On every path the bitmaps
 * handed in are disposed, the slot cache for name is evicted and SaveManager.saveInProgress is
 * cleared, so each task owns its bitmaps and runs once.
 */
package ru.nortarex.david.cgs.game;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Locale;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import app.core.Budget;

public final class SaveGameTask implements Runnable {
    public final Pixmap map;
    public final Pixmap navalMap;
    public final Pixmap preview;
    public final ru.nortarex.david.cgs.game.GameSave gameState;
    public final Pixmap flagBitmap;
    public final FileHandle file;
    /**
     * When non-null, these bytes are written as custom_flag.png and flagCode is never consulted.
     */
    public final byte[] customFlagBytes;
    /**
     * True makes naval_map.png required for the commit; false skips the naval map entirely.
     */
    public final boolean hasActiveNavalContent;
    public final String name; // slot name whose cache is evicted when the save ends

    // Code and folder prefix used to look up a built-in flag image.
    public final String flagCode;
    public final String flagAssetPath;

    /**
     * Stores references only; nothing is written until run() is invoked.
     */
    public SaveGameTask(ru.nortarex.david.cgs.game.GameSave gameState, FileHandle file,
                        byte[] customFlagBytes, String flagCode, String flagAssetPath,
                        Pixmap flagBitmap, Pixmap map,
                        boolean hasActiveNavalContent, Pixmap navalMap,
                        Pixmap preview, String name) {
        this.file = file;
        this.map = map;
        this.navalMap = navalMap;
        this.preview = preview;
        this.gameState = gameState;
        this.flagBitmap = flagBitmap;
        this.customFlagBytes = customFlagBytes;
        this.hasActiveNavalContent = hasActiveNavalContent;
        this.name = name;
        this.flagCode = flagCode;
        this.flagAssetPath = flagAssetPath;
    }

    @Override
    public void run() {
        // Used only for the elapsed time reported after a successful commit.
        long startTime = System.currentTimeMillis();
        boolean dataSuccess = false, warsSuccess = false;
        // Becomes true only when the final data.json commit returns true, and the finally block
        // decides its cleanup on this flag alone.
        boolean updated = false;

        try {
            try {
                // A new serializer is built on every run, so the GovernmentForm registration and
                // the JSON output type apply to this save only.
                Json serializer = new Json();
                GovernmentForm.registerSerializer(serializer);
                serializer.setOutputType(com.badlogic.gdx.utils.JsonWriter.OutputType.json);
                // Any exception here leaves dataSuccess false, which later blocks the commit, but
                // the remaining files are still written.
                serializer.toJson(gameState, GameFlags.getTempSaveFile(file, "data.json"));
                dataSuccess = true;
            } catch (Exception ex) {
                Budget.platformConfig.error("SaveManager", "Failed to serialize and write data.json!", ex);
            }

            // wars.bin: per war its id with the attacker and defender arrays, then a marker,
            // the number of wars with retaken pixels and those wars' retaken arrays.
            FileHandle fWrs2 = GameFlags.getTempSaveFile(file, "wars.bin");
            // Declared outside the try so both catch blocks can close it.
            DataOutputStream dosWrs2 = null;
            try {
                dosWrs2 = new DataOutputStream(new BufferedOutputStream(fWrs2.write(false)));
                // Example: one war with id 7, two attacker longs and a null defender array gives
                // the ints 1, 7, 2, then the two longs, then 0.
                dosWrs2.writeInt(gameState.activeWars.size());
                Iterator<GameSave.War> itrWe = gameState.activeWars.iterator();
                while (itrWe.hasNext()) {
                    GameSave.War wae2 = itrWe.next();
                    dosWrs2.writeInt(wae2.uniqueId);
                    if (wae2.attackerCapturedPixelsArr != null) {
                        dosWrs2.writeInt(wae2.attackerCapturedPixelsArr.length);
                        for (long val : wae2.attackerCapturedPixelsArr) {
                            dosWrs2.writeLong(val);
                        }
                    } else {
                        // A null array is written as length 0, so null and empty arrays produce
                        // the same bytes.
                        dosWrs2.writeInt(0);
                    }
                    if (wae2.defenderCapturedPixelsArr != null) {
                        dosWrs2.writeInt(wae2.defenderCapturedPixelsArr.length);
                        for (long val : wae2.defenderCapturedPixelsArr) {
                            dosWrs2.writeLong(val);
                        }
                    } else {
                        dosWrs2.writeInt(0);
                    }
                }

                // The count has to precede the retaken records, so a first pass counts them; its
                // test must stay identical to the skip test in the loop below or the count will
                // not match the records.
                int warsCount = 0;
                Iterator<GameSave.War> itrCnt = gameState.activeWars.iterator();
                while (itrCnt.hasNext()) {
                    long[] retaken = itrCnt.next().parentRetakenPixelsArr;
                    if (retaken != null && retaken.length > 0) {
                        warsCount++;
                    }
                }

                // Written after the last war record and before the retaken count.
                dosWrs2.writeInt(1380275275); // marks the start of the retaken section
                dosWrs2.writeInt(warsCount);
                Iterator<GameSave.War> itrWs = gameState.activeWars.iterator();
                while (itrWs.hasNext()) {
                    GameSave.War gsw = itrWs.next();
                    if (gsw.parentRetakenPixelsArr == null || gsw.parentRetakenPixelsArr.length == 0) {
                        continue;
                    }
                    dosWrs2.writeInt(gsw.uniqueId);
                    dosWrs2.writeInt(gsw.parentRetakenPixelsArr.length);
                    for (long val : gsw.parentRetakenPixelsArr) {
                        dosWrs2.writeLong(val);
                    }
                }
                // Closing flushes the buffered stream, and warsSuccess is set only after close
                // returns, so a failed flush counts as a failed wars.bin.
                dosWrs2.close();
                warsSuccess = true;
            } catch (Exception e) {
                Budget.platformConfig.error("SaveManager", "Failed to write wars.bin", e);
                if (dosWrs2 != null) try { dosWrs2.close(); } catch (Exception ignored) { }
            } catch (Throwable t) {
                // Close the stream on errors too, then hand them to the outer handlers.
                if (dosWrs2 != null) try { dosWrs2.close(); } catch (Exception ignored) { }
                // Errors such as OutOfMemoryError are rethrown to the outer handlers, which leave
                // updated false.
                throw t;
            }

            // The pixel arrays have been written; drop them from the wars.
            Iterator<GameSave.War> itrClr = gameState.activeWars.iterator();
            while (itrClr.hasNext()) {
                GameSave.War gsw = itrClr.next();
                gsw.attackerCapturedPixelsArr = null;
                gsw.defenderCapturedPixelsArr = null;
                gsw.parentRetakenPixelsArr = null;
            }

            // Save Flag
            boolean customFlagSaved = false;
            // Both branches write custom_flag.png, and customFlagSaved alone decides whether that
            // temp file is committed.
            if (customFlagBytes != null) {
                try {
                    GameFlags.getTempSaveFile(file, "custom_flag.png").writeBytes(customFlagBytes, false);
                    customFlagSaved = true;
                } catch (Exception ex) {
                    Budget.platformConfig.error("SaveManager", "Failed to write the custom flag", ex);
                }
            } else if (flagCode != null) {
                // Built-in flag: look in the asset folder, then in the bundled images,
                // each time with the code as given and lower-cased.
                try {
                    com.badlogic.gdx.backends.android.g_2 flagHandle =
                            Budget.fileHandler.c(flagAssetPath + "flags/" + flagCode + ".png");
                    // Four candidate paths are tried in order and the first for which i() returns
                    // true is copied; if none does, nothing is written and customFlagSaved stays
                    // false.
                    if (!flagHandle.exists()) {
                        flagHandle = Budget.fileHandler.c(flagAssetPath + "flags/"
                                + flagCode.toLowerCase(Locale.ROOT) + ".png");
                    }
                    if (!flagHandle.exists()) {
                        flagHandle = Budget.fileHandler.c("images/flags/" + flagCode + ".png");
                        if (!flagHandle.exists()) {
                            flagHandle = Budget.fileHandler.c("images/flags/"
                                    + flagCode.toLowerCase(Locale.ROOT) + ".png");
                        }
                    }
                    if (flagHandle.exists()) {
                        byte[] flagBytes = flagHandle.readBytes();
                        GameFlags.getTempSaveFile(file, "custom_flag.png").writeBytes(flagBytes, false);
                        customFlagSaved = true;
                    }
                } catch (Exception ex) {
                    Budget.platformConfig.error("SaveManager", "Failed to copy built-in flag: " + flagCode, ex);
                }
            }

            boolean flagSuccess = false;
            // When the flag bitmap is absent, flagSuccess stays false and no flag.png is
            // committed.
            if (flagBitmap != null) {
                FileHandle flagFile = GameFlags.getTempSaveFile(file, "flag.png");
                flagSuccess = app.render2.PngWriter.tryWritePng(
                        flagFile, flagBitmap, flagFile.file().getName());
            }

            FileHandle mapFile = GameFlags.getTempSaveFile(file, "map.png");
            // Unlike the other bitmaps, map has no null check here or at its dispose in the
            // finally block.
            boolean mapSuccess = app.render2.PngWriter.tryWritePng(
                    mapFile, map, mapFile.file().getName());

            // The naval map is required only when naval content is active.
            boolean navalSuccess;
            if (hasActiveNavalContent) {
                navalSuccess = false;
                if (navalMap != null) {
                    FileHandle navalFile = GameFlags.getTempSaveFile(file, "naval_map.png");
                    navalSuccess = app.render2.PngWriter.tryWritePng(
                            navalFile, navalMap, navalFile.file().getName());
                }
            } else {
                // With no naval content the naval map counts as written, so it never blocks the
                // commit.
                navalSuccess = true;
            }

            boolean mapPreviewSaved = false;
            // The preview is optional and does not take part in the commit condition.
            if (preview != null) {
                FileHandle previewFile = GameFlags.getTempSaveFile(file, "preview.png");
                mapPreviewSaved = app.render2.PngWriter.tryWritePng(
                        previewFile, preview, previewFile.file().getName());
            }

            // Commit only when data.json, wars.bin, map.png and the naval map were written;
            // otherwise the slot keeps its previous save.
            if (dataSuccess && warsSuccess && mapSuccess && navalSuccess) {
                // Each call gets that piece's own success flag as its third argument, so optional
                // pieces that failed are passed false while the required ones are passed true.
                GameFlags.commitTempFile(file, "map.png", true);
                GameFlags.commitTempFile(file, "naval_map.png", hasActiveNavalContent);
                GameFlags.commitTempFile(file, "wars.bin", true);
                GameFlags.commitTempFile(file, "custom_flag.png", customFlagSaved);
                GameFlags.commitTempFile(file, "flag.png", flagSuccess);
                GameFlags.commitTempFile(file, "preview.png", mapPreviewSaved);
                // data.json is committed last and its result alone sets updated, so a failure of
                // this one commit still runs the failure cleanup below.
                updated = GameFlags.commitTempFile(file, "data.json", true);
            } else {
                Budget.platformConfig.error("SaveManager", "Save NOT written (data=" + dataSuccess + " wars=" + warsSuccess + " map=" + mapSuccess + " naval=" + navalSuccess + "): the slot keeps its previous save.");
                updated = false;
            }

            if (updated) {
                long elapsed = System.currentTimeMillis() - startTime;
                Budget.platformConfig.log("SaveManager", "Game saved successfully in " + elapsed + "ms.");
            }
        } catch (OutOfMemoryError e) {
            Budget.platformConfig.error("SaveManager", "OutOfMemoryError during save! The slot keeps its previous save.", e);
            // Requests a collection after logging; the bitmaps are still disposed in the finally
            // block.
            System.gc();
        } catch (Exception e) {
            Budget.platformConfig.error("SaveManager", "Save failed!", e);
        } finally {
            // Reached on every failure path, including the uncommitted branch and both outer
            // catches, so deleteTempFiles runs whenever the slot was not updated.
            if (!updated) {
                // Delete the temporary files and tell the player on the app thread.
                GameFlags.deleteTempFiles(file);
                com.badlogic.gdx.backends.android.b_2 platformConfig = Budget.platformConfig;
                // The null check keeps a missing platform config from throwing inside finally and
                // skipping the disposal below.
                if (platformConfig != null) {
                    platformConfig.postRunnable(new SaveFailedNotifier());
                }
            }

            // Each dispose is wrapped separately so one failure cannot skip the others, the cache
            // eviction or the flag reset.
            try { map.dispose(); } catch (Throwable ignored) { }
            if (navalMap != null) try { navalMap.dispose(); } catch (Throwable ignored) { }
            if (preview != null) try { preview.dispose(); } catch (Throwable ignored) { }
            if (flagBitmap != null) try { flagBitmap.dispose(); } catch (Throwable ignored) { }
            GameFlags.evictCache(name);
            // Cleared last, after disposal and cache eviction, on every path through run().
            GameFlags.saveInProgress = false;
        }
    }
}
