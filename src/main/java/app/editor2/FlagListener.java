/*
 * Stores picked flag PNG bytes in the design, then calls reset() on the owning screen.
 */
package app.editor2;

public final class FlagListener implements GovernmentDesignScreen.BytesCallback {
    public final GovernmentDesignScreen owner;

    public FlagListener(GovernmentDesignScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onPngPicked(byte[] png) {
        // A null pick leaves the existing flag unchanged, but reset() still runs.
        if (png != null) owner.design.flagPng = png;
        owner.reset();
    }
}
