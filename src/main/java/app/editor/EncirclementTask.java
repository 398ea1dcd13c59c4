/*
 * Background job that calls WarManager.expandRegion for each queued int pair, once in each order.
 * Any exception is logged. dirty3 is cleared on every exit path, including the early return taken
 * when owner.running is set.
 */
package app.editor;

import app.core.AppSupport;
import java.util.ArrayList;

/** Runs expandRegion in both directions for each queued pair. */
public final class EncirclementTask implements Runnable {
    public final WarManager owner;
    public final ArrayList pairs;
    public EncirclementTask(WarManager o, ArrayList p) { this.owner = o; this.pairs = p; }

    @Override public void run() {
        if (owner.running) { owner.dirty3 = false; return; }
        try {
            for (int[] p : (ArrayList<int[]>)
                    pairs) {
                // p[0] and p[1] are expanded against each other in both directions, so every pair
                // must hold at least two ints.
                WarManager.expandRegion(owner, p[0], p[1]);
                WarManager.expandRegion(owner, p[1], p[0]);
            }
        } catch (Exception e) {
            AppSupport.platformConfig.log("WarManager",
                    "Async encirclement failed: " + e.getMessage());
        } finally {
            owner.dirty3 = false;
        }
    }
}
