/*
 * Handles the outcome of the platform file chooser for a flag picture by posting each result to
 * the game thread. On that thread, the captured editCount is compared with the editor's current
 * one, and stale results are dropped. A decoded picture is scaled into pixels that become the
 * current part and, if the editor is open, layer 3. A failure or an unreadable picture instead
 * sets hasPhoto and may record the format name in pendingName.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Budget;
import app.flag.FlagRasterizer;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.platform.ImageSniff;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Result of picking a flag picture. Each callback is posted to the game
 * thread and ignored if the editor session it was started for is over.
 * A picture that can't be decoded marks the editor as holding an unreadable
 * photo and remembers its format name when the game can't read that format.
 */
public final class ImagePickCallback implements PlatformFileChooser.FileChooserCallback {

    public final FlagEditor owner;
    public final int expectedId;

    public ImagePickCallback(FlagEditor owner, int expectedId) {
        this.owner = owner;
        this.expectedId = expectedId;
    }

    @Override
    public void onCancelled() {
        Budget.platformConfig.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The picking flag is cleared only for the session that started the pick.
                if (expectedId == owner.editCount) owner.picking = false;
            }
        });
    }

    @Override
    public void onImagePicked(final byte[] bytes) {
        Budget.platformConfig.postRunnable(new Runnable() {
            @Override
            public void run() {
                FlagEditor o = owner;
                if (expectedId != o.editCount) return;
                o.picking = false;
                FlagRasterizer.Pixels pixels = null;
                if (bytes != null && bytes.length > 0) {
                    Pixmap pm = null;
                    try {
                        pm = new Pixmap(bytes, 0, bytes.length);
                        // The picture is scaled to 384×252 pixels.
                        pixels = FlagRasterizer.loadScaledPixels(pm, 384, 252);
                    } catch (Throwable t) {
                        // undecodable picture — log it and treat it as unreadable
                        AppSupport.platformConfig.log("FlagRasterizer", "Could not decode a flag picture: " + t);
                        pixels = null;
                    } finally {
                        // The decoded bitmap is disposed in all cases, because only the scaled
                        // pixels are kept.
                        if (pm != null) pm.dispose();
                    }
                }
                if (pixels == null) {
                    // remember the format name only when the game itself can't read it
                    String name = ImageSniff.format(bytes);
                    if (expectedId == o.editCount) {
                        o.picking = false;
                        o.hasPhoto = true;
                        // pendingName keeps a format name only when the sniffed format is known
                        // and not game-readable. Otherwise it is null.
                        o.pendingName = (name != null && !ImageSniff.gameReadable(name)) ? name : null;
                    }
                } else {
                    // A successful decode clears any earlier unreadable-photo state and sets
                    // dirtyTools.
                    o.hasPhoto = false;
                    o.currentPart = pixels;
                    o.dirtyTools = true;
                    // The pixels are stored even when the editor is closed, but layer 3 is updated
                    // only while it is open.
                    if (o.active) o.setLayerColor(3, pixels);
                }
            }
        });
    }

    @Override
    public void onUnreadable(final String name) {
        Budget.platformConfig.postRunnable(new Runnable() {
            @Override
            public void run() {
                FlagEditor o = owner;
                if (expectedId != o.editCount) return;
                o.picking = false;
                o.hasPhoto = true;
                // Applies the same rule as the failed-decode branch above.
                o.pendingName = (name != null && !ImageSniff.gameReadable(name)) ? name : null;
            }
        });
    }
}
