/*
 * Runs and removes every queued main-thread task until the queue is empty. It then resets both
 * cell-key arrays to the shared empty array and clears dirty6 and running2, even if a task throws
 * or the owner is already running.
 */
package app.editor;

/** Drains the queued main-thread tasks. */
public final class RunnableQueueDrainer implements Runnable {
    public final WarManager owner;
    public RunnableQueueDrainer(WarManager o) { this.owner = o; }

    @Override public void run() {
        if (owner.running) { owner.dirty6 = false; owner.running2 = false; return; }
        try {
            for (Runnable task; (task = owner.mainThreadTasks.poll()) != null; ) task.run();
        } finally {
            owner.cellKeysB = owner.cellKeysA = WarManager.EMPTY_LONGS2;
            owner.dirty6 = false;
            owner.running2 = false;
        }
    }
}
