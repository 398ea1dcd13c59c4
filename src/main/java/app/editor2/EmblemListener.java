/*
 * Stores picked emblem PNG bytes in the design and then calls reset() on the owning screen.
 */
package app.editor2;

public final class EmblemListener implements GovernmentDesignScreen.BytesCallback {
    public final GovernmentDesignScreen owner;

    public EmblemListener(GovernmentDesignScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onPngPicked(byte[] png) {
        // A null pick keeps the previous emblem, but reset() still runs.
        if (png != null) owner.design.emblemPng = png;
        owner.reset();
    }
}
