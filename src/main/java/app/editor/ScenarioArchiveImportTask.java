/*
 * Copies a staged scenario archive into scenarios/<scenarioName>/ in run, replacing any folder of
 * that name and renaming file prefixes from the archive name to the new name. When the name
 * changed, run rewrites each top-level scenario metadata file with steam_published_id cleared.
 * onComplete then either shows the error or selects, reloads and announces the new scenario.
 */
package app.editor;

import app.core.AppSupport;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.files.FileHandle;

/**
 * Background task that imports a scenario archive under a folder name: copies the staged files
 * into `scenarios/<name>/`, clears the Steam published id in the copy's metadata when the name
 * differs from the original, deletes the staged files, and on completion selects the new
 * scenario or shows the error.
 */
public final class ScenarioArchiveImportTask implements EditorSelectScreen.Task {
  @Override public final void onComplete(Throwable error) {
    EditorSelectScreen.ImportJob importState = this.importState;
    try {
      // Any exception from this i/f step on the archive handle is ignored, so the error or success
      // report below always runs.
      if (importState.extractDir.exists()) {
        importState.extractDir.deleteDirectory();
      }
    } catch (Exception e) {
    }
    EditorSelectScreen owner = editor;
    if (error != null) {
      AppSupport.platformConfig.error("EditorSelectScreen", "Import failed", error);
      owner.showError(LanguageManager.format("editor_import_failed_msg", EditorSelectScreen.describeError(error)));
    } else {
      // selectedMod is assigned before reload, with a path string matching the folder run wrote
      // to.
      owner.selectedMod = new ScenarioData(scenarioName, importState.archiveName, "", 0, "scenarios/" + scenarioName + "/");
      owner.reload();
      owner.toastPanel.show(LanguageManager.translate("editor_import_zip"), LanguageManager.format("editor_import_done", importState.archiveName), new NoOpListener());
    }
  }

  @Override public final void run() throws IOException {
    String name = scenarioName;
    FileHandle dest = ScenarioFileResolver.getFileHandle("scenarios/" + name + "/");
    if (dest.exists()) {
      dest.deleteDirectory();
    }
    dest.mkdirs();
    EditorSelectScreen.ImportJob importState = this.importState;
    // The old and new prefixes are passed as a pair; for example, archive mod imported as mod2
    // gives "mod_" and "mod2_".
    int copied = EditorSelectScreen.copyFiles(importState.scenarioDir, dest, "", importState.targetId + "_", name + "_");
    // A zero count throws before any metadata rewrite and before the final f call on the archive
    // handle.
    if (copied == 0) {
      throw new IOException("empty archive");
    }
    // Importing under the original name leaves the metadata untouched, so the Steam id survives; a
    // different name has it cleared.
    if (!name.equals(importState.targetId)) {
      final String modDir = "scenarios/" + name + "/";
      // Metadata keys written into every scenario file of the copy; null clears the Steam id.
      final Map<String, String> stamp = new LinkedHashMap<>();
      stamp.put("steam_published_id", null);
      if (!stamp.isEmpty()) {
        Map<String, FileHandle> metaFiles = new LinkedHashMap<>();
        try {
          for (Map.Entry<String, FileHandle> e : ScenarioFileResolver.listFiles(modDir).entrySet()) {
            String fn = e.getKey();
            // Only files directly in the folder count; keys containing a slash are nested entries
            // and are skipped.
            if (fn.indexOf('/') >= 0) {
              continue;
            }
            String lower = fn.toLowerCase(Locale.ROOT);
            // Matching ignores case: scenario.txt and names like Scenario_en.TXT qualify, while
            // scenario.txt.bak does not.
            if (lower.equals("scenario.txt") || (lower.startsWith("scenario_") && lower.endsWith(".txt"))) {
              metaFiles.put(fn, e.getValue());
            }
          }
        } catch (Exception e) {
          AppSupport.platformConfig.error("ScenarioMetadata", "Failed to list metadata for " + modDir, e);
        }
        // When no metadata file is found, or listing failed, scenario.txt is still written from
        // empty content with the stamp merged in.
        if (metaFiles.isEmpty()) {
          metaFiles.put("scenario.txt", null);
        }
        for (Map.Entry<String, FileHandle> entry : metaFiles.entrySet()) {
          String fn = entry.getKey();
          FileHandle metaFile = entry.getValue();
          String rawContent = "";
          if (metaFile != null) {
            try {
              if (metaFile.exists()) {
                rawContent = metaFile.readString("UTF-8").replace("\r", "");
                // 65279 is the byte order mark U+FEFF, stripped so the first key parses; carriage
                // returns were removed first, so CRLF content merges as LF.
                if (!rawContent.isEmpty() && rawContent.charAt(0) == 65279) {
                  rawContent = rawContent.substring(1);
                }
              }
            } catch (Exception e) {
              AppSupport.platformConfig.error("ScenarioMetadata", "Failed to read " + modDir + fn, e);
              // A read failure falls back to empty content, so the file is rewritten holding only
              // the merged stamp.
              rawContent = "";
            }
          }
          try {
            FileHandle writeHandle = ScenarioFileResolver.getFileHandle(modDir + fn);
            writeHandle.parent().mkdirs();
            writeHandle.writeString(MetadataFormat.mergeProperties(rawContent, stamp), false, "UTF-8");
          } catch (Exception e) {
            AppSupport.platformConfig.error("ScenarioMetadata", "Failed to write " + modDir + fn, e);
          }
        }
      }
    }
    importState.extractDir.deleteDirectory();
  }

  /** Screen that started the import. */
  public final EditorSelectScreen editor;
  /** Folder name the new scenario is written to. */
  public final String scenarioName;
  /** Source archive and user-facing metadata being imported. */
  public final EditorSelectScreen.ImportJob importState;

  public ScenarioArchiveImportTask(EditorSelectScreen.ImportJob importState, EditorSelectScreen editor, String scenarioName) {
    this.editor = editor;
    this.scenarioName = scenarioName;
    this.importState = importState;
  }

}
