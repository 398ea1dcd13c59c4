/*
 * Imports countries from a scenario folder. It loads that folder's political map, builds the entry
 * list with loadCountries from the scenario's year, folder and title, extracts masks from the map
 * with progress sent to the panel, copies flags for entries that gained pixels, and saves the
 * library. A missing map or any exception is only logged, so the panel is still refreshed with a
 * count of 0. The loaded map is disposed in the finally block. The UI follow-up then labels the
 * panel with the scenario title.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Budget;
import app.editor.ScenarioData;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Воркер импорта страны-подложки: читает политическую карту каталога выбранной
 * {@link ScenarioData}, извлекает маски её стран, копирует флаги стран,
 * у которых есть пиксели, и сохраняет библиотеку. Компаньон
 * {@link RegionExportTask}; ход работы пишет в
 * {@code busyProgress / busyMessage} панели.
 */
public final class RegionImportTask implements Runnable {
    public final CountryPoolPanel panel;
    public final ScenarioData request;
    public final CyriTo regionIo;

    public RegionImportTask(CountryPoolPanel panel, ScenarioData request, CyriTo regionIo) {
        this.panel = panel;
        this.request = request;
        this.regionIo = regionIo;
    }

    @Override
    public void run() {
        int imported = 0;
        Pixmap source = null;
        try {
            // When this returns null, source stays null, so the finally block skips dispose and
            // nothing is extracted.
            source = CyriTo.loadPoliticalMap(request.directory);
            if (source == null) {
                Budget.platformConfig.log("CyriToPanel",
                    "No political map in " + request.directory);
            } else {
                ArrayList picked = CyriTo.loadCountries(
                    request.year, request.directory, request.folderName, request.title);
                imported = regionIo.extractMasks(source, picked, new CyriTo.EntryCallback() {
                    @Override
                    public void onEntry(int step, int total, String tag) {
                        // Same progress rule as the export: step over total, and 1 when total is 0
                        // or less; 5 of 20 gives 0.25.
                        float progress = total <= 0 ? 1f : (float) step / total;
                        panel.busyProgress = progress;
                        panel.busyMessage = tag;
                    }
                });
                Iterator i = picked.iterator();
                while (i.hasNext()) {
                    CyriTo.Entry c = (CyriTo.Entry) i.next();
                    // Only entries that received pixels get a flag, looked up in the scenario's
                    // own folder rather than the library.
                    if (c.pixels <= 0) continue;
                    CyriTo.copyFlag(c, CyriTo.findFlag(request.directory, c.tag));
                }
                regionIo.saveLibrary();
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("CyriToPanel", "Import failed", e);
        } finally {
            if (source != null) source.dispose();
        }
        final int importedCount = imported;
        AppSupport.platformConfig.postRunnable(new Runnable() {
            @Override
            public void run() {
                panel.busy = false;
                panel.disposeThumbnails();
                panel.filterSource = request.title;
                panel.applyFilter();
                panel.showToast(LanguageManager.format(
                    "editor_pool_imported_n", importedCount, request.title));
            }
        });
    }

}
