/*
 * Selection callback that resets the map screen's drag state for the stored War on a reset and on
 * every selection change, ignoring the new paths.
 */
package app.editor;

import java.util.AbstractSet;

public final class SetUpdateListener implements MapScreen.SelectionCallback {
    public final MapScreen owner;
    public final WarManager.War model;

    public SetUpdateListener(MapScreen owner, WarManager.War model) {
        this.owner = owner;
        this.model = model;
    }

    @Override
    public void onReset() {
        MapScreen.resetDragState(this.owner, this.model);
    }

    @Override
    public void onSelectionChanged(AbstractSet paths) {
        MapScreen.resetDragState(this.owner, this.model);
    }
}
