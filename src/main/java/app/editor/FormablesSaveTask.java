/*
 * Saves the editor's formable entries in the background, staging every new or changed mask PNG and
 * then formables.json as ".tmp" siblings. Only when all writes succeed are the temporaries moved
 * over the real files and unused mask files from keptPaths deleted. Results collect in a
 * FormablesSnapshot (infos, usedPaths, error), which a Runnable handed to
 * AppSupport.platformConfig.o copies back onto the same entries by index. A failure before the
 * move phase leaves the existing files as they were and removes the temporaries.
 */
package app.editor;

import app.core.AppSupport;
import ru.nortarex.david.cgs.game.FormableJsonIO;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.FormableMask;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import com.badlogic.gdx.files.FileHandle;

public final class FormablesSaveTask implements Runnable {
    public final FormableEditor editor;
    /**
     * Entries to save, in the same order as snapshot.infos; the completion step pairs the two
     * lists by index.
     */
    public final ArrayList entries;
    /**
     * Mask paths that may be deleted after a successful save: each one is removed if this save did
     * not add it to usedPaths, it starts with "formables/" and it has no "..".
     */
    public final HashSet keptPaths;

    public FormablesSaveTask(FormableEditor editor, ArrayList entries, HashSet keptPaths) {
        this.editor = editor;
        this.entries = entries;
        this.keptPaths = keptPaths;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ArrayList entries = this.entries;
        HashSet keptPaths = this.keptPaths;
        FormableEditor formableEditor = this.editor;
        // Declared final because the completion Runnable reads it after run has returned.
        final FormableEditor.FormablesSnapshot snapshot = new FormableEditor.FormablesSnapshot();
        // tempFiles and targetFiles are parallel lists: the temp at index i is moved onto the
        // target at index i.
        ArrayList tempFiles = new ArrayList();
        ArrayList targetFiles = new ArrayList();
        FileHandle jsonTemp = null;
        try {
            HashSet usedPaths = snapshot.usedPaths;
            ArrayList infos = snapshot.infos;
            String rootPath = formableEditor.rootPath;
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                FormableEditor.FormableEntry entry = (FormableEditor.FormableEntry) it.next();
                // Work on a copy so entry.info stays unchanged until the completion step; a failed
                // save leaves every entry as it was.
                TerritoryInfo info = FormableEditor.copyTerritoryInfo(entry.info);
                if (entry.mask == null) {
                    String territory = entry.info.territory;
                    // The existing territory is kept when keepMask is set, or when a mask image is
                    // loaded and not reset. Example: territory "formables/X.png", keepMask false,
                    // maskImage null gives a null territory with size and origin zeroed.
                    if (territory != null && (entry.keepMask || (entry.maskImage != null && !entry.maskReset))) {
                        usedPaths.add(territory);
                    } else {
                        info.territory = null;
                        info.mapW = 0;
                        info.mapH = 0;
                        info.bx = 0;
                        info.by = 0;
                    }
                } else {
                    // Masks are always stored as formables/<tag>.png under rootPath, so a changed
                    // tag writes a new file and the old path becomes unused.
                    String path = "formables/" + entry.info.tag + ".png";
                    FileHandle target = ScenarioFileResolver.getFileHandle(rootPath + path);
                    // The write is skipped when the mask was not reset, already lives at this
                    // exact path and the file exists; nothing is staged for this entry.
                    if (!entry.maskReset && path.equals(entry.info.territory) && target.exists()) {
                        info.territory = path;
                        usedPaths.add(path);
                    } else {
                        // The mask is written next to its target first and moved into place once everything succeeded.
                        FileHandle temp = target.sibling(target.file().getName() + ".tmp");
                        tempFiles.add(temp);
                        targetFiles.add(target);
                        // A reset mask ignores the old file, so the in-memory mask is encoded
                        // instead of copied.
                        String oldPath = entry.maskReset ? null : entry.info.territory;
                        // When the old file exists its bytes are copied, and size and origin stay
                        // as copied from entry.info.
                        FileHandle oldFile = oldPath != null ? formableEditor.resolveMaskFile(oldPath) : null;
                        if (oldFile != null && oldFile.exists()) {
                            FileHandle parent = temp.parent();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            oldFile.copyTo(temp);
                        } else {
                            // A false result stops the loop with snapshot.error set to the mask
                            // path, so infos hold only the entries handled so far and the error
                            // branch below deletes the staged files.
                            if (!entry.mask.saveTo(temp)) {
                                snapshot.error = path;
                                break;
                            }
                            FormableMask formableMask = entry.mask;
                            info.mapW = formableMask.fullWidth;
                            info.mapH = formableMask.fullHeight;
                            info.bx = formableMask.originX;
                            info.by = formableMask.originY;
                        }
                        info.territory = path;
                        usedPaths.add(path);
                    }
                }
                // fillInfo runs for every entry only after its territory fields are settled.
                formableEditor.fillInfo(entry, info);
                infos.add(info);
            }
            FileHandle jsonFile = null;
            // formables.json is written only if every mask was staged.
            if (snapshot.error == null) {
                jsonFile = ScenarioFileResolver.getFileHandle(rootPath + "formables.json");
                jsonTemp = jsonFile.sibling(jsonFile.file().getName() + ".tmp");
                FileHandle parent = jsonTemp.parent();
                if (parent != null) {
                    parent.mkdirs();
                }
                jsonTemp.writeString(FormableJsonIO.toJson(infos), false, "UTF-8");
                // A missing or empty temp file counts as a failed write.
                if (!jsonTemp.exists() || jsonTemp.length() == 0L) {
                    snapshot.error = "formables.json";
                }
            }
            if (snapshot.error != null) {
                FormableEditor.deleteTempFiles(tempFiles, jsonTemp);
            } else {
                // Move each temporary file into place, copying it when a move is not possible.
                for (int i = 0; i < tempFiles.size(); i++) {
                    FileHandle temp = (FileHandle) tempFiles.get(i);
                    FileHandle target = (FileHandle) targetFiles.get(i);
                    try {
                        temp.moveTo(target);
                    } catch (RuntimeException e) {
                        temp.copyTo(target);
                        temp.delete();
                    }
                }
                try {
                    // Both JSON handles are set here, because a null error means the JSON branch
                    // above ran.
                    jsonTemp.moveTo(jsonFile);
                } catch (RuntimeException e) {
                    jsonTemp.copyTo(jsonFile);
                    jsonTemp.delete();
                }
                // Remove mask files that are no longer referenced by any formable.
                for (Object pathObject : keptPaths) {
                    String path = (String) pathObject;
                    // The prefix and ".." checks keep deletions inside the formables folder under
                    // rootPath.
                    if (!usedPaths.contains(path) && path.startsWith("formables/") && !path.contains("..")) {
                        try {
                            FileHandle stale = ScenarioFileResolver.getFileHandle(rootPath + path);
                            if (stale.exists()) {
                                stale.delete();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // An earlier error is kept; otherwise the message is used, and String.valueOf turns a
            // missing message into "null".
            AppSupport.platformConfig.error("FormablesEditor", "Save failed", th);
            if (snapshot.error == null) {
                snapshot.error = String.valueOf(th.getMessage());
            }
            FormableEditor.deleteTempFiles(tempFiles, jsonTemp);
        }
        // This Runnable is handed over on both success and failure, and it reads snapshot and
        // entries after run has returned.
        AppSupport.platformConfig.postRunnable(new Runnable() {
            @Override
            public final void run() {
                FormableEditor owner = FormablesSaveTask.this.editor;
                FormableEditor.FormablesSnapshot result = snapshot;
                ArrayList savedEntries = FormablesSaveTask.this.entries;
                // saving is reset before the disposed check, so it is cleared in every case.
                owner.saving = false;
                if (owner.disposed) {
                    return;
                }
                if (result.error != null) {
                    owner.showMessage(LanguageManager.format("editor_formables_save_failed", result.error));
                    return;
                }
                // Entries and infos pair by index, and the loop stops at the shorter list.
                for (int i = 0; i < savedEntries.size() && i < result.infos.size(); i++) {
                    FormableEditor.FormableEntry entry = (FormableEditor.FormableEntry) savedEntries.get(i);
                    TerritoryInfo info = (TerritoryInfo) result.infos.get(i);
                    TerritoryInfo territoryInfo = entry.info;
                    territoryInfo.territory = info.territory;
                    territoryInfo.mapW = info.mapW;
                    territoryInfo.mapH = info.mapH;
                    territoryInfo.bx = info.bx;
                    territoryInfo.by = info.by;
                    // A size of zero (no mask) falls back to the editor default: mapW 0 gives
                    // maskWidth = defaultMapWidth.
                    int width = info.mapW;
                    if (width <= 0) {
                        width = owner.defaultMapWidth;
                    }
                    entry.maskWidth = width;
                    int height = info.mapH;
                    if (height <= 0) {
                        height = owner.defaultMapHeight;
                    }
                    entry.maskHeight = height;
                    entry.capitalX = info.capitalX;
                    entry.capitalY = info.capitalY;
                    // The base capital comes from entry.info, which this loop does not overwrite,
                    // while capitalX and capitalY come from the saved copy.
                    entry.baseCapitalX = territoryInfo.capitalX;
                    entry.baseCapitalY = territoryInfo.capitalY;
                    entry.maskReset = false;
                    // keepMask survives only for entries without a mask object.
                    entry.keepMask = entry.keepMask && entry.mask == null;
                    // The cached mask image is dropped when there is no territory or the mask is
                    // exactly the default map size.
                    if (info.territory == null || (width == owner.defaultMapWidth && height == owner.defaultMapHeight)) {
                        entry.maskImage = null;
                    }
                }
                // The paths written or kept by this save replace the previous set.
                owner.savedMaskPaths.clear();
                owner.savedMaskPaths.addAll(result.usedPaths);
                owner.dirty = false;
                owner.masksDirty = false;
                owner.saveRevision++;
                FormableManager.getInstance().loadedSignature = null;
                owner.showMessage(LanguageManager.format("editor_formables_saved", String.valueOf(savedEntries.size())));
            }
        });
    }
}
