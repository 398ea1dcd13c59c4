/*
 * Runs on asyncExecutor, and each path ends by posting one Runnable through platformConfig.o: the
 * cached preview through PreviewDelivery, a freshly keyed map through ProcessedPreviewDelivery, or
 * a null callback.
 */
package app.render2;

import app.core.AppSupport;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

/** Background task that loads a scenario preview, preferring the cached preview file
 *  and otherwise processing the map image and saving it as the cache. */
public final class PreviewTask implements Runnable {
    public final ScenarioData scenario;
    public final int maxSize;
    public final TextureLoader.TextureCallback callback;

    public PreviewTask(ScenarioData sc, int max, TextureLoader.TextureCallback cb) {
        this.scenario = sc;
        this.maxSize = max;
        this.callback = cb;
    }

    public void run() {
        ScenarioData sc = scenario;
        try {
            // The cache is used only when getPreviewPath is non-null and the resolved file passes
            // both i() and l() > 0; otherwise the raw map is processed.
            String cachedPreviewPath = sc.getPreviewPath();
            if (cachedPreviewPath != null) {
                FileHandle cachedFile2 = ScenarioFileResolver.resolveFile(cachedPreviewPath);
                if (cachedFile2.exists() && cachedFile2.length() > 0) {
                    AppSupport.platformConfig.log("SafeTexture",
                        "Async fast-loading cached preview for scenario " + sc.folderName + " (" + cachedFile2.file().getName() + ")");
                    // A throw while loading the cached file reaches the outer catch and yields
                    // null; it does not fall back to processing the raw map.
                    Pixmap cachedBpm2 = TextureLoader.loadPixmapCapped(cachedFile2, Math.min(maxSize, TextureLoader.getMaxTextureSize()));
                    AppSupport.platformConfig.postRunnable(new PreviewDelivery(this, cachedBpm2));
                    return;
                }
            }
            FileHandle rawFile2 = ScenarioFileResolver.resolveFile(ScenarioData.getPoliticalMapPath(sc.directory));
            FileHandle cacheFile2 = ScenarioFileResolver.getFileHandle(sc.directory + sc.folderName + "_preview.png");
            // maxSize is passed unclamped because loadOceanKeyedPixmap applies getMaxTextureSize
            // itself.
            Pixmap bpm2 = TextureLoader.loadOceanKeyedPixmap(rawFile2, maxSize);
            if (bpm2 == null) {
                AppSupport.platformConfig.error("SafeTexture",
                    "Process ocean keyed pixmap returned null for " + sc.folderName);
                AppSupport.platformConfig.postRunnable(new Runnable() {
                    public void run() {
                        if (callback != null) callback.onLoaded(null);
                    }
                });
                return;
            }
            try {
                // The PNG is written before the pixmap is posted, because the delivery's
                // createTexture disposes it.
                PngWriter.writePng(cacheFile2, bpm2);
                AppSupport.platformConfig.log("SafeTexture",
                    "Saved preview cache (async) to: " + cacheFile2.path());
            } catch (Throwable saveT) {
                // A failed save loses only the cache; the processed pixmap is still delivered.
                AppSupport.platformConfig.error("SafeTexture",
                    "Could not save preview cache (async): " + saveT.getMessage());
            }
            AppSupport.platformConfig.postRunnable(new ProcessedPreviewDelivery(this, bpm2));
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SafeTexture",
                "Could not async load preview for " + sc.folderName + ": " + t.getMessage());
            AppSupport.platformConfig.postRunnable(new Runnable() {
                public void run() {
                    if (callback != null) callback.onLoaded(null);
                }
            });
        }
    }
}
