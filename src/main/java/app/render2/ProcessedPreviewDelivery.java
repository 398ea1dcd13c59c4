/*
 * Completes PreviewTask's processing path with no null check, since PreviewTask posts it only
 * after confirming that the keyed pixmap is non-null.
 */
package app.render2;

import app.graphics.Bitmap2;
import com.badlogic.gdx.graphics.Texture;

/** Turns a freshly processed preview pixmap into a texture and passes it to the callback. */
public final class ProcessedPreviewDelivery implements Runnable {
    public final PreviewTask owner;
    public final Bitmap2 pixmap;

    public ProcessedPreviewDelivery(PreviewTask owner, Bitmap2 pixmap) {
        this.owner = owner;
        this.pixmap = pixmap;
    }

    public void run() {
        // createTexture disposes the pixmap, so the cache PNG must already be written, as
        // PreviewTask ensures.
        Texture tex = TextureLoader.createTexture(pixmap, owner.scenario.folderName);
        if (owner.callback != null) owner.callback.onLoaded(tex);
    }
}
