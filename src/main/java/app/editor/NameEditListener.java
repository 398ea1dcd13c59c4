/*
 * Stores the trimmed dialog text as the MapNode's name and marks EditorScreen2 dirty. It then asks
 * the CityGrid, if one exists, to refresh from the editor's node list. Cancelling does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;

public final class NameEditListener implements NumberInputDialog.Listener2 {
    public final EditorScreen2 editor;
    public final MapNode target;

    public NameEditListener(EditorScreen2 editor, MapNode mapNode) {
        this.editor = editor;
        this.target = mapNode;
    }

    @Override // app.editor2.NumberInputDialog.Listener2
    public final void onSubmit(String text) {
        this.target.name = text.trim();
        EditorScreen2 editorScreen = this.editor;
        editorScreen.dirty = true;
        CityGrid cityGrid = editorScreen.cityGrid;
        // Without a city grid the rename is still recorded and marked dirty.
        if (cityGrid != null) {
            cityGrid.refresh(editorScreen.nodes);
        }
    }

    @Override // app.editor2.NumberInputDialog.Listener2
    public final void onCancel() {
    }
}
