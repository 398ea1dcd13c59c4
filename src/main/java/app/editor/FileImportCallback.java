/*
 * Stores an image picked through the platform file chooser in the scenario's events folder and
 * sets it as image slot `slot` of the event. The file gets a free name (import_<time>.png) so an
 * earlier import is never overwritten; the work runs on the render thread.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import events.Event;
import events.EventStore;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class FileImportCallback implements PlatformFileChooser.FileChooserCallback {
    public final EventEditor editor;
    public final Event event;
    public final int slot;

    public FileImportCallback(EventEditor editor, Event event, int slot) {
        this.editor = editor;
        this.event = event;
        this.slot = slot;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onImagePicked(final byte[] bytes) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                FileHandle dir = ScenarioFileResolver.getFileHandle(editor.layoutConfig.directory + EventStore.IMAGE_DIR + "/");
                dir.mkdirs();
                String name = "import_" + System.currentTimeMillis() + ".png";
                dir.child(name).writeBytes(bytes, false);
                editor.setEventImage(slot, event, EventStore.IMAGE_DIR + "/" + name);
            }
        });
    }
}
