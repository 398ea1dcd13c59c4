/*
 * Turns an image picked through the platform file chooser into a new editor layer. It decodes the
 * bytes, enlarges the canvas to fit, scales the image to the canvas size and adds it as the
 * selected layer. The work runs inside a Runnable handed to AppSupport.platformConfig, and any
 * Exception there is caught and reported instead of propagating.
 */
package app.editor;

import app.core.AppSupport;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class BackgroundImageCallback implements PlatformFileChooser.FileChooserCallback {
    public final EditorScreen2 editor;

    public BackgroundImageCallback(EditorScreen2 editor2) {
        this.editor = editor2;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onImagePicked(byte[] fileBytes) {
        AppSupport.platformConfig.postRunnable(new Runnable() {
            @Override
            public final void run() {
                try {
                    Pixmap src = new Pixmap(fileBytes, 0, fileBytes.length);
                    BackgroundImageCallback backgroundImageCallback = BackgroundImageCallback.this;
                    EditorScreen2 editorScreen2 = backgroundImageCallback.editor;
                    Pixmap p0p = editorScreen2.canvasLayers[0];
                    int finalW = p0p.getWidth();
                    int finalH = p0p.getHeight();
                    // The larger of the two source-to-canvas ratios makes the canvas cover the
                    // whole image. It is clamped so the canvas never shrinks and never exceeds
                    // maxTextureSize on either side. A 1024x512 canvas and a 3000x1000 image give
                    // max(2.93, 1.95) = 2.93; with a 4096 limit the cap is min(4, 8) = 4, so the
                    // canvas becomes 3000x1500.
                    float scale = Math.max(((float) src.getWidth()) / ((float) finalW), ((float) src.getHeight()) / ((float) finalH));
                    float scale2 = Math.max(1.0f, Math.min(scale, Math.min(((float) EditorScreen2.maxTextureSize()) / ((float) finalW), ((float) EditorScreen2.maxTextureSize()) / ((float) finalH))));
                    editorScreen2.resizeCanvas(Math.max(1, Math.round(((float) finalW) * scale2)), Math.max(1, Math.round(((float) finalH) * scale2)));
                    Pixmap tempPix = backgroundImageCallback.editor.canvasLayers[3];
                    Pixmap scaled = EditorScreen2.scaleBitmap(src, tempPix.getWidth(), tempPix.getHeight());
                    src.dispose();
                    EditorScreen2.Layer layer = new EditorScreen2.Layer();
                    layer.bitmap = scaled;
                    layer.texture = new Texture(scaled);
                    layer.texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    // The layer is numbered one past the current layer count, and the code then
                    // marks dirty slot 3 and asks for a redraw.
                    layer.name = LanguageManager.translate("editor_layer_default_name") + " " + (backgroundImageCallback.editor.backgroundLayers.size() + 1);
                    backgroundImageCallback.editor.backgroundLayers.add(layer);
                    backgroundImageCallback.editor.selectedLayer = layer;
                    backgroundImageCallback.editor.dirtyLayers[3] = true;
                    backgroundImageCallback.editor.needsRedraw = true;
                    backgroundImageCallback.editor.overlay.showMessage(LanguageManager.translate("editor_map_bg_layer_added"));
                } catch (Exception e) {
                    AppSupport.platformConfig.error("MapEditorScreen", "Error loading background image", e);
                }
            }
        });
    }
}
