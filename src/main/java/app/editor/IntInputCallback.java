/*
 * Parses the dialog's text as the defense bonus of one TerrainType and marks the map editor dirty
 * when the assignment succeeds.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import deposits.TerrainType;

public final class IntInputCallback implements NumberInputDialog.Listener2 {
    public final MapEditor editor;
    public final TerrainType terrainType;

    @Override
    public final void onCancel() {
    }

    public IntInputCallback(MapEditor mapEditor, TerrainType terrainType) {
        this.editor = mapEditor;
        this.terrainType = terrainType;
    }

    @Override
    public final void onSubmit(String text) {
        // Any failure, such as null or "12a", is swallowed. The parse throws before the
        // assignment, so the old bonus stays and dirty is not set.
        try {
            this.terrainType.defenseBonus = Integer.parseInt(text.trim());
            this.editor.dirty = true;
        } catch (Exception unused) {
        }
    }
}
