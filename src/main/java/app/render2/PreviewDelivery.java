/*
 * Completes PreviewTask's cached-preview path: given a pixmap it calls createTexture, which
 * disposes it, and passes the texture, possibly null, to the callback.
 */
package app.render2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/** Turns a cached preview pixmap into a texture and passes it to the callback. */
public final class PreviewDelivery implements Runnable {
    public final PreviewTask owner;
    public final Pixmap pixmap;

    public PreviewDelivery(PreviewTask owner, Pixmap pixmap) {
        this.owner = owner;
        this.pixmap = pixmap;
    }

    public void run() {
        // A null pixmap produces a null callback instead of a createTexture call.
        if (pixmap == null) {
            if (owner.callback != null) owner.callback.onLoaded(null);
            return;
        }
        // folderName serves only as the label in createTexture's failure message.
        Texture tex = TextureLoader.createTexture(pixmap, owner.scenario.folderName);
        if (owner.callback != null) owner.callback.onLoaded(tex);
    }
}
