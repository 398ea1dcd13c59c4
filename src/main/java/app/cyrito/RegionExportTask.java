/*
 * Runs one export of the given entries: extractMasks cuts each entry's mask out of the pixmap and
 * reports progress to the panel, entries left with a positive pixel count get their flag copied
 * from the folder at path, and saveLibrary then persists the library. The task owns the pixmap and
 * always disposes it, even on failure. It then posts a panel refresh and a toast with the
 * extracted count, which stays 0 when extraction throws.
 */
package app.cyrito;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Воркер экспорта выбранных записей пула: извлекает их маски с карты,
 * копирует флаги записей, у которых есть пиксели, и сохраняет библиотеку.
 * Ход работы пишет в {@code busyProgress / busyMessage} панели.
 */
public final class RegionExportTask implements Runnable {
    public final CountryPoolPanel panel;
    public final CyriTo exporter;
    public final Pixmap pixmap;
    public final ArrayList regions;
    public final String path;

    public RegionExportTask(CountryPoolPanel panel, CyriTo exporter, Pixmap pixmap, ArrayList regions, String path) {
        this.panel = panel;
        this.exporter = exporter;
        this.pixmap = pixmap;
        this.regions = regions;
        this.path = path;
    }

    @Override
    public void run() {
        int saved = 0;
        try {
            try {
                saved = exporter.extractMasks(pixmap, regions, new CyriTo.EntryCallback() {
                    @Override
                    public void onEntry(int step, int total, String tag) {
                        // Progress fraction for the panel: step 3 of 12 gives 0.25, and a total of
                        // 0 or less reports done (1) instead of dividing by zero.
                        float rowCount = total <= 0 ? 1f : (float) step / total;
                        panel.busyProgress = rowCount;
                        panel.busyMessage = tag;
                    }
                });
                Iterator i = regions.iterator();
                while (i.hasNext()) {
                    CyriTo.Entry c = (CyriTo.Entry) i.next();
                    // Entries that ended extraction with no pixels get no flag; an exception in
                    // this loop skips saveLibrary.
                    if (c.pixels <= 0) continue;
                    CyriTo.copyFlag(c, CyriTo.findFlag(path, c.tag));
                }
                exporter.saveLibrary();
            } catch (Exception e) {
                AppSupport.platformConfig.error("CyriToPanel", "Export failed", e);
            }
        } finally {
            pixmap.dispose();
        }
        final int savedCount = saved;
        AppSupport.platformConfig.postRunnable(new Runnable() {
            @Override
            public void run() {
                panel.busy = false;
                panel.disposeThumbnails();
                panel.applyFilter();
                panel.showToast(LanguageManager.format("editor_pool_saved_n", savedCount));
            }
        });
    }

}
