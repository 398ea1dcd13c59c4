/*
 * Runs on asyncExecutor: loads the file capped at the smaller of maxSize and getMaxTextureSize,
 * then passes a Delivery carrying the result to platformConfig.o.
 */
package app.render2;

import app.core.AppSupport;
import app.core.Budget;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

/** Background task that loads a capped pixmap and posts it to the main thread for texture creation. */
public final class PixmapTask implements Runnable {
    public final FileHandle file;
    public final int maxSize;
    public final TextureLoader.TextureCallback callback;

    public PixmapTask(FileHandle f, int max, TextureLoader.TextureCallback cb) {
        this.file = f;
        this.maxSize = max;
        this.callback = cb;
    }

    public void run() {
        Pixmap p = null;
        try {
            // On a worker thread getMaxTextureSize returns 4096 unless a value was cached earlier,
            // so with nothing cached the cap here is min(maxSize, 4096).
            p = TextureLoader.loadPixmapCapped(file, Math.min(maxSize, TextureLoader.getMaxTextureSize()));
        } catch (Throwable t) {
            Budget.platformConfig.error("SafeTexture", "Async pixmap load failed for " + file.file().getName() + ": " + t.getMessage());
        }
        final Pixmap fp = p;
        // A failed load leaves p null and the Delivery is still posted, so the callback receives
        // null instead of never being called.
        AppSupport.platformConfig.postRunnable(new Delivery(this, fp));
    }
}
