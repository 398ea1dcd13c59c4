/*
 * Turns a picked image into a GovernmentForm symbol inside a Runnable handed to AppSupport.app.o.
 * It decodes the bytes, crops them square with GameSession.cropToSquare and writes a PNG into the
 * scenario's icons folder. It then points the form's iconName at that file before refreshing the
 * screen.
 */
package app.editor;

import app.core.AppSupport;
import java.util.Locale;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import app.render2.PngWriter;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class SymbolImageCallback implements PlatformFileChooser.FileChooserCallback {
    public final GameSession screen;
    public final GovernmentForm government;

    public SymbolImageCallback(GameSession screen, GovernmentForm government) {
        this.screen = screen;
        this.government = government;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onImagePicked(final byte[] bytes) {
        AppSupport.app.postRunnable(new Runnable() {
            @Override
            public final void run() {
                Pixmap source = null;
                Pixmap square = null;
                try {
                    source = new Pixmap(bytes, 0, bytes.length);
                    square = GameSession.cropToSquare(source);
                    StringBuilder sb = new StringBuilder();
                    GameSession m = SymbolImageCallback.this.screen;
                    GovernmentForm gf = SymbolImageCallback.this.government;
                    FileHandle iconsDir = ScenarioFileResolver.getFileHandle(sb.append(m.prefs.directory).append("icons/").toString());
                    iconsDir.mkdirs();
                    // The file name is the lowercased form name, an underscore, the current time
                    // in milliseconds and .png, so each pick gets its own timestamped name.
                    String stored = gf.name().toLowerCase(Locale.ROOT) + "_" + System.currentTimeMillis() + ".png";
                    PngWriter.writePng(iconsDir.child(stored), square);
                    // iconName is set only after the PNG is written, so a failed decode or write
                    // leaves the old icon name in place.
                    gf.iconName = stored;
                    GovernmentForm.forgetMissingSymbols();
                    gf.resetResolvedIcon();
                    SymbolImageCallback.this.screen.refresh();
                } catch (Throwable t) {
                    try {
                        AppSupport.app.error("GovernmentsEditor", "Failed to store the picked symbol", t);
                    } finally {
                        if (source != null) {
                            source.dispose();
                        }
                        if (square != null) {
                            square.dispose();
                        }
                    }
                    return;
                }
                // On success, both images are disposed here, after the PNG has been written.
                source.dispose();
                square.dispose();
            }
        });
    }

    @Override
    public final void onUnreadable(String message) {
        // Unreadable picks are handed to FileChooserCallback.onUnreadable along with this
        // callback.
        FileChooserCallback.onUnreadable(this, message);
    }
}
