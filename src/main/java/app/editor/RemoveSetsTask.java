/*
 * While the WarManager isn't running and has a dirtyTracker, visits the owner sets of two owner
 * ids with the manager's borderPolicy, then adds both ids through addSelected.
 */
package app.editor;

import java.util.Set;

public final class RemoveSetsTask implements Runnable {
    public final WarManager owner;
    public final int ownerA;
    public final int ownerB;

    public RemoveSetsTask(WarManager owner, int ownerA, int ownerB) {
        this.owner = owner;
        this.ownerA = ownerA;
        this.ownerB = ownerB;
    }

    @Override
    public final void run() {
        if (!this.owner.running) {
            WarManager manager = this.owner;
            RegionTracker tracker = manager.dirtyTracker;
            // Without a tracker, neither set is visited and neither owner is selected.
            if (tracker != null) {
                Set set = (Set) manager.ownerSets.get(this.ownerA);
                Set set2 = (Set) this.owner.ownerSets.get(this.ownerB);
                CctUploader policy = this.owner.borderPolicy;
                // Both sets are visited before either owner is selected.
                tracker.visitAll(set, policy);
                tracker.visitAll(set2, policy);
                this.owner.addSelected(this.ownerA);
                this.owner.addSelected(this.ownerB);
            }
        }
    }
}
