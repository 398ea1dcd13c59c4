/*
 * Builds a zip of one scenario and exports it. run, which may fail, copies the scenario's resolved
 * files into a fresh staging folder, zips that folder and deletes it. onFinished then either
 * cleans up and shows an error or hands the zip to the platform file chooser. ExportListener
 * removes the zip after the chooser finishes and, on success, posts DispatchTask kind 9 for the
 * confirmation.
 */
package app.editor;

import app.util.ParcelZipUtil;

import app.core.Budget;
import app.util.Strings;

import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import ru.nortarex.david.cgs.game.Texts;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Copies a scenario's files into a staging folder, zips them and hands the
 * zip to the platform export dialog.
 */
public final class ExportTask implements EditorSelectScreen.Task {

    /** Staging folder, rebuilt for every export. */
    public final FileHandle     staging;

    /** Zip archive handed to the platform export dialog. */
    public final FileHandle     zipTarget;

    /**
     * Scenario being exported; its folder name names the zip and its directory is the copy source.
     */
    public final ScenarioData request;

    public final EditorSelectScreen screen;

    public ExportTask(final EditorSelectScreen screen, final FileHandle staging,
            final ScenarioData request, final FileHandle zipTarget) {
        this.screen =screen;
        this.staging =staging;
        this.request =request;
        this.zipTarget =zipTarget;
    }

    @Override
    public void onComplete(final Throwable e) {
        final ScenarioData request =this.request;
        final EditorSelectScreen view = this.screen;
        final FileHandle fileHandle =zipTarget;
        if (e != null) {
            Budget.platformConfig.error("EditorSelectScreen", "Export staging failed", e);
            try { staging.deleteDirectory(); } catch (Exception ignored) {}
            try { fileHandle.delete(); } catch (Exception ignored) {}
            view.showError(Texts.format("editor_export_pack_failed", request.folderName));
            return;
        }
        final PlatformFileChooser chooser = view.game.fileChooser;
        // The suggested name is the folder name plus ".zip" and the MIME type is application/zip.
        chooser.exportFile(
            fileHandle,
            Strings.concat(request.folderName, ".zip", new StringBuilder()),
            "application/zip", new ExportTask.ExportListener(this));
    }

    @Override
    public void run() throws IOException {
        final FileHandle staging =this.staging;
        // A staging folder left from an earlier export is removed first, so the zip holds only
        // this scenario's current files.
        if (staging.exists()) staging.deleteDirectory();
        staging.mkdirs();
        int files = 0;
        for (final Map.Entry<String, FileHandle> cursor : ScenarioFileResolver.collectFiles(request.directory).entrySet()) {
            // Skipped keys are neither copied nor counted, so a scenario whose files are all
            // skipped fails like an empty one.
            if (ScenarioFileResolver.isSkipped(cursor.getKey())) continue;
            final FileHandle handle = staging.child(cursor.getKey());
            // Parent folders are created per file because keys may contain subfolders.
            handle.parent().mkdirs();
            cursor.getValue().copyTo(handle);
            files++;
        }
        // An export with nothing copied throws here before any zip is written.
        if (files == 0)
            throw new IOException("no files found for " + request.folderName);
        // try-with-resources closes the zip stream even when adding entries fails, and the empty
        // prefix places the staged files at the archive root.
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(zipTarget.write(false)))) {
            ParcelZipUtil.addDirectoryToZip(staging, "", zos);
        }

        staging.deleteDirectory();
    }

    /** Outcome of the platform export: the zip is removed either way, and
     *  success also posts the confirmation. */
    public static final class ExportListener implements PlatformFileChooser.ExportCallback {
        /**
         * The export task this listener reports for; it supplies both the zip to remove and the
         * scenario for the message.
         */
        final ExportTask outer;

        ExportListener(ExportTask outer) {
            this.outer = outer;
        }

        @Override
        public void onSuccess() {
            Budget.platformConfig.log("EditorSelectScreen", "Export succeeded");
            final ExportTask task = outer;
            // The zip is deleted before the confirmation is posted, since the chooser has already
            // taken it.
            task.zipTarget.delete();
            Budget.platformConfig.postRunnable(new DispatchTask(this, 9, task.request));
        }

        @Override
        public void onError(Throwable e) {
            Budget.platformConfig.error("EditorSelectScreen", "Export failed", e);
            final ExportTask task = outer;
            // A failed export also deletes the zip, but shows no message.
            task.zipTarget.delete();
        }
    }
}
