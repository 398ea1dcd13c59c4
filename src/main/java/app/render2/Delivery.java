/*
 * Finishes a PixmapTask once platformConfig.o runs it: a null pixmap, meaning the load failed,
 * yields a null callback; otherwise createTexture builds the texture and disposes the pixmap.
 */
package app.render2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/** Turns the pixmap loaded by a PixmapTask into a texture and passes it to the callback. */
public final class Delivery implements Runnable {
    public final PixmapTask owner;
    public final Pixmap pixmap;

    public Delivery(PixmapTask owner, Pixmap pixmap) {
        this.owner = owner;
        this.pixmap = pixmap;
    }

    public void run() {
        if (pixmap == null) {
            if (owner.callback != null) owner.callback.onLoaded(null);
            return;
        }
        // createTexture may itself return null, which is passed on unchanged.
        Texture tex = TextureLoader.createTexture(pixmap, owner.file.file().getName());
        if (owner.callback != null) owner.callback.onLoaded(tex);
    }
}
