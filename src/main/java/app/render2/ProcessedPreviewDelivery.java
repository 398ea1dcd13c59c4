/*
 * Completes PreviewTask's processing path with no null check, since PreviewTask posts it only
 * after confirming that the keyed pixmap is non-null.
 */
package app.render2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/** Turns a freshly processed preview pixmap into a texture and passes it to the callback. */
public final class ProcessedPreviewDelivery implements Runnable {
    public final PreviewTask owner;
    public final Pixmap pixmap;

    public ProcessedPreviewDelivery(PreviewTask owner, Pixmap pixmap) {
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
