/*
 * Applies a colour picked for a terrain type. It stores the parsed RGB in the type, records an
 * undo step, recolours every matching pixel on landscape layer 1 and copies the result into that
 * layer's texture. The picked colour also becomes the editor's current drawing colour.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.editor2.ColorPicker;
import deposits.TerrainType;
import com.badlogic.gdx.graphics.Pixmap;

public final class TerrainColorListener implements ColorPicker.ColorPickerListener {

    public final EditorScreen2 state;
    public final TerrainType                   field;

    public TerrainColorListener(EditorScreen2 state, TerrainType field) {
        this.state = state; this.field = field;
    }

    @Override
    public void onConfirm(String hex) {
        Integer parsed = null;
        try {
            // "#336699" parses to 0x336699. Text that is not hex leaves parsed null, so the
            // terrain and the layer stay untouched.
            parsed = Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception ignored) {}
        if (parsed != null) {
            int oldColor = field.color;
            field.color = parsed;
            state.modified = true;
            // Pixels store the RGB value shifted into RGBA with full alpha.
            int oldRgba = oldColor << 8 | 0xff;
            int newRgba = parsed << 8 | 0xff;
            // When the colour is unchanged, the undo entry and the full-layer scan are both
            // skipped.
            if (oldRgba != newRgba) {
                // The undo step is recorded before any pixel changes, so undo restores the old
                // layer.
                state.recordUndo(EditorScreen2.Layer.LANDSCAPE, "Terrain Color Change");
                Pixmap pixmap = state.layerPixmaps[1];
                Pixmap pixels = pixmap;
                int width = pixels.getWidth();
                int height = pixels.getHeight();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Only exact matches of the old colour with full alpha are rewritten, so
                        // pixels belonging to other terrains keep their colour.
                        if (pixmap.getPixel(x, y) == oldRgba) {
                            pixmap.drawPixel(x, y, newRgba);
                        }
                    }
                }
                state.layerTextures[1].draw(pixmap, 0, 0);
                state.layerDirty[1] = true;
            }
        }
        // This runs even when the hex parse above failed; errors from Color.valueOf are swallowed.
        try { state.currentColor = Color.valueOf(hex.replace("#","")); }
        catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}
