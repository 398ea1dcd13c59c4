/*
 * Applies a colour picked for a growth type. It stores the hex string, records an undo step,
 * recolours every pixel of the old colour on growth layer 2 and refreshes that layer's texture.
 * The hex also becomes the editor's current colour.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.editor2.ColorPicker;
import com.badlogic.gdx.graphics.Pixmap;

public final class GrowthColorListener implements ColorPicker.ColorPickerListener {

    public final EditorScreen2 state;
    public final EditorScreen2.GrowthType                   field;

    public GrowthColorListener(EditorScreen2 state, EditorScreen2.GrowthType field) {
        this.state = state; this.field = field;
    }

    @Override
    public void onConfirm(String hex) {
        String oldHex = field.color;
        field.color = hex;
        state.modified = true;
        int oldColor = EditorScreen2.parseColor(oldHex);
        int newColor = EditorScreen2.parseColor(hex);
        // No recolour happens when the colour is unchanged or when either parsed value is 0,
        // although colorHex and the modified flag are already updated by then.
        if (oldColor != newColor && oldColor != 0 && newColor != 0) {
            state.recordUndo(EditorScreen2.Layer.GROWTH, "Growth Color Change");
            Pixmap pixmap = state.layerPixmaps[2];
            Pixmap pixels = pixmap;
            int width = pixels.getWidth();
            int height = pixels.getHeight();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (pixmap.getPixel(x, y) == oldColor) {
                        pixmap.drawPixel(x, y, newColor);
                    }
                }
            }
            // The edited pixmap is copied into the layer texture, and layer 2 is flagged dirty.
            state.layerTextures[2].draw(pixmap, 0, 0);
            state.layerDirty[2] = true;
        }
        try { state.currentColor = Color.valueOf(hex.replace("#","")); }
        catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}
