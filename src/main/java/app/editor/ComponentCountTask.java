/*
 * Computes WarManager.fillRegion for two owner ids against one WarManager, then passes a Runnable
 * to AppSupport.app.o that writes both counts into that manager's cooldowns map, keyed by owner
 * id.
 */
package app.editor;

import app.core.AppSupport;
import app.util.MathUtil;

public final class ComponentCountTask implements Runnable {
    public final WarManager owner;
    public final int ownerA;
    public final int ownerB;

    public ComponentCountTask(WarManager owner, int ownerA, int ownerB) {
        this.owner = owner;
        this.ownerA = ownerA;
        this.ownerB = ownerB;
    }

    @Override
    public final void run() {
        // A set running flag skips the whole task, so neither count is computed or stored.
        if (this.owner.running) {
            return;
        }
        // Both counts are computed before the Runnable is built. If either fillRegion call throws,
        // nothing is stored and the exception goes to MathUtil.logError tagged WarManager.
        try {
            WarManager managerA = this.owner;
            final int countA = WarManager.fillRegion(this.ownerA, managerA);
            WarManager managerB = this.owner;
            final int countB = WarManager.fillRegion(this.ownerB, managerB);
            AppSupport.app.postRunnable(new Runnable() {
                @Override
                public final void run() {
                    ComponentCountTask.this.owner.cooldowns.put(ComponentCountTask.this.ownerA, countA);
                    ComponentCountTask.this.owner.cooldowns.put(ComponentCountTask.this.ownerB, countB);
                }
            });
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Async component count failed: "), AppSupport.app, "WarManager");
        }
    }
}
