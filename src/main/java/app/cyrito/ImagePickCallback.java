/*
 * Receives the raw bytes of an image chosen through the platform file chooser and turns them into
 * a new reference layer of the owning workspace. The work is posted to the application thread with
 * postRunnable, where it writes the bytes under a fresh timestamped name in the workspace image
 * folder. It then builds and loads a RefLayer, fits it, and puts it on top of the layer stack as
 * the selected layer before saving. It mutates the workspace's shared layers, selectedLayer,
 * scrollOffset and dirty fields, and it reports success or any failure through the host's message
 * display.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Budget;
import app.editor.ScenarioFileResolver;
import app.editor.GameContext;
import com.badlogic.gdx.files.FileHandle;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/** Callback that writes a picked image into the workspace's image folder and adds it as a reference layer. */
public final class ImagePickCallback implements PlatformFileChooser.FileChooserCallback {
    public final RefLayerWorkspace owner;

    public ImagePickCallback(RefLayerWorkspace owner) {
        this.owner = owner;
    }

    @Override
    public void onImagePicked(final byte[] bytes) {
        final RefLayerWorkspace workspace = owner;
        AppSupport.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                GameContext lib = workspace.host;
                // Null or empty input is dropped without any message.
                if (bytes == null || bytes.length == 0) return;
                try {
                    // Checks the first two PNG signature bytes (0x89, 'P'); anything else is
                    // written with a .jpg extension.
                    boolean isPng = bytes.length > 4
                            && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50;
                    String ext = isPng ? ".png" : ".jpg";
                    String safeName = "ref_" + System.currentTimeMillis() + ext;
                    FileHandle dir = ScenarioFileResolver.getFileHandle(workspace.getImageFolder());
                    if (!dir.exists()) dir.mkdirs();
                    FileHandle dest = dir.child(safeName);
                    dest.writeBytes(bytes, false);

                    RefLayerWorkspace.RefLayer layer = new RefLayerWorkspace.RefLayer();
                    layer.fileName = safeName;
                    // The number is the layer count before insertion plus one; for example, with
                    // two existing layers the new one gets the suffix 3.
                    layer.name = RefLayerWorkspace.localizedText("editor_ref_layer_default_name", "Reference")
                            + " " + (workspace.layers.size() + 1);
                    // On a failed load the method returns before the layer is added, so the
                    // workspace list stays unchanged.
                    if (!RefLayerWorkspace.loadReferenceImage(layer, dest)) {
                        lib.showMessage(
                                RefLayerWorkspace.localizedText("editor_ref_load_failed",
                                        "Could not read that image"));
                        return;
                    }

                    workspace.fitLayer(layer);
                    layer.opacity = 0.6f;
                    layer.above = true;

                    // Insert at top, select, save.
                    workspace.layers.add(0, layer);
                    workspace.selectedLayer = layer;
                    workspace.scrollOffset = 0f;
                    workspace.dirty = true;
                    workspace.save();

                    lib.showMessage(
                            RefLayerWorkspace.localizedText("editor_ref_layer_added", "Reference layer added"));
                } catch (Exception e) {
                    Budget.app.error("RefLayerWorkspace", "Failed to import reference image", e);
                    lib.showMessage(
                            RefLayerWorkspace.localizedText("editor_ref_load_failed",
                                    "Could not read that image"));
                }
            }
        });
    }

    @Override
    public void onCancelled() {
    }
}
