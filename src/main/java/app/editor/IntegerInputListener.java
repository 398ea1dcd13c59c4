/*
 * Parses the dialog text as a trimmed integer into the terrain's attackBonus and marks the session
 * dirty. Unparsable text is silently ignored, leaving both unchanged.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import deposits.TerrainType;

public final class IntegerInputListener implements NumberInputDialog.Listener2 {
    public final EditorScreen2 session; public final TerrainType terrain;
    public IntegerInputListener(EditorScreen2 session, TerrainType terrain) { this.session = session; this.terrain = terrain; }
    @Override public void onText(String text) {
        try { terrain.attackBonus = Integer.parseInt(text.trim()); session.dirty = true; }
        catch (Exception ignored) {}
    }
    @Override public void onCancel() {}
}
