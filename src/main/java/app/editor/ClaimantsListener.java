/*
 * The colony callout over a free-land tile: it opens (IN), stays (SHOWN) and closes (OUT) with a
 * progress clock; its primary button starts painting a colony at the tile, the secondary one
 * closes it. owner is the HUD that shows it.
 */
package app.editor;

import app.ui.ColonyCalloutButton;

public final class ClaimantsListener {
    public enum Phase {
        IDLE, IN, SHOWN, OUT
    }

    public static final float SECONDS = 0.25F;

    public Object owner;
    public Phase phase = Phase.IDLE;
    public float progress;
    public int tileX = -1, tileY = -1;
    public final ColonyCalloutButton primary = new ColonyCalloutButton(this, 0);
    public final ColonyCalloutButton secondary = new ColonyCalloutButton(this, 1);

    public ClaimantsListener(Object owner) {
        this.owner = owner;
    }

    /** Opens the callout on the map tile. */
    public void open(int x, int y) {
        tileX = x;
        tileY = y;
        phase = Phase.IN;
        progress = 0;
        primary.visible = secondary.visible = true;
    }

    public void update(float delta) {
        if (phase == Phase.IDLE) return;
        progress = Math.min(1.0F, progress + delta / SECONDS);
        if (progress < 1.0F) return;
        if (phase == Phase.IN) {
            phase = Phase.SHOWN;
        } else if (phase == Phase.OUT) {
            phase = Phase.IDLE;
            primary.visible = secondary.visible = false;
        }
    }
}
