/*
 * Confirm handler that calls MapScreen.launchNuke with the Launcher and the x, y and z values
 * captured at construction. The CountryState passed to the constructor is not stored, and
 * cancelling does nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;
import ru.nortarex.david.cgs.game.CountryState;

public final class DeferredTaskRunnable implements ConfirmDialog.ConfirmListener {

    public final MapScreen owner;
    public final WarManager.Launcher region;

    public final int x;
    public final int y;
    public final int z;

    public DeferredTaskRunnable(MapScreen owner, CountryState game,
                                  WarManager.Launcher region, int x, int y, int z) {
        this.owner = owner; this.region = region;
        this.x = x; this.y = y; this.z = z;
    }

    @Override
    public void onConfirm() { owner.launchNuke(region, x, y, z); }

    @Override public void onCancel() {}
}
