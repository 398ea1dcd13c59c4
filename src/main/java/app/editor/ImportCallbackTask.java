/*
 * The first step of importing a scenario archive picked in the file chooser: run unpacks the zip
 * into the staging folder and finds the scenario folder inside it (the one holding scenario*.txt);
 * onComplete then either reports the failure, dropping the staging folder, or hands the unpacked
 * scenario to EditorSelectScreen.startImport under its own id (made unique).
 */
package app.editor;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class ImportCallbackTask implements EditorSelectScreen.Task {
    public final EditorSelectScreen screen;
    public final FileHandle staging;
    public final FileHandle archive;
    public final EditorSelectScreen.ImportJob state;

    public ImportCallbackTask(EditorSelectScreen screen, FileHandle staging, FileHandle archive,
                              EditorSelectScreen.ImportJob state) {
        this.screen = screen;
        this.staging = staging;
        this.archive = archive;
        this.state = state;
    }

    @Override
    public void run() throws IOException {
        if (staging.exists()) staging.deleteDirectory();
        staging.mkdirs();
        File root = staging.file().getCanonicalFile();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(archive.read())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                // An entry whose path leads out of the staging folder is not unpacked.
                if (!target.toPath().startsWith(root.toPath())) continue;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) != -1) out.write(buffer, 0, n);
                }
            }
        }
        FileHandle scenarioDir = EditorSelectScreen.findScenarioDir(staging, 0);
        if (scenarioDir == null) throw new IOException("no scenario in " + archive.name());
        state.extractDir = staging;
        state.scenarioDir = scenarioDir;
        state.targetId = scenarioId(scenarioDir);
    }

    /**
     * The id the archive's files are prefixed with: the scenario folder's name, or, for an archive
     * holding the files at its root (as the export writes it), the prefix of its political map.
     */
    public final String scenarioId(FileHandle scenarioDir) {
        if (!scenarioDir.file().getAbsoluteFile().equals(staging.file().getAbsoluteFile())) return scenarioDir.name();
        for (FileHandle child : scenarioDir.list()) {
            String name = child.name();
            if (name.endsWith("_political.png")) return name.substring(0, name.length() - "_political.png".length());
        }
        return "";
    }

    @Override
    public void onComplete(Throwable error) {
        if (error != null) {
            try {
                staging.deleteDirectory();
            } catch (Exception ignored) {
            }
            screen.showMessage(LanguageManager.format("editor_import_failed_msg", EditorSelectScreen.describeError(error)));
            return;
        }
        // An id already in use gets a free one, so the import never replaces another scenario.
        state.archiveName = EditorSelectScreen.uniqueId(state.targetId);
        EditorSelectScreen.startImport(state, screen, state.archiveName);
    }
}
