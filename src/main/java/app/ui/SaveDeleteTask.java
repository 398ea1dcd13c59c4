/*
 * Makes a delete wait for any running save to finish. Each run checks SaveManager.saveInProgress
 * and posts a DispatchTask carrying onDeleted once it is clear; otherwise it reschedules itself
 * after 0.1 seconds.
 */
package app.ui;

import app.core.Input2;
import app.core.GameTimer;
import app.editor.DispatchTask;
import app.editor.MainThreadTask;

import ru.nortarex.david.cgs.game.GameFlags;

public final class SaveDeleteTask extends GameTimer.TimerTask {
    public final SaveListScreen owner;
    public final Runnable onDeleted;
    /**
     * A one-element array so the countdown survives across reschedules of this same task; with a
     * starting value of n, the nth busy check gives up.
     */
    public final int[] retriesLeft;

    public SaveDeleteTask(SaveListScreen owner, Runnable onDeleted, int[] retriesLeft) {
        this.owner = owner;
        this.onDeleted = onDeleted;
        this.retriesLeft = retriesLeft;
    }

    @Override
    public final void run() {
        if (!GameFlags.saveInProgress) {
            Input2.app.postRunnable(new DispatchTask(this, 25, onDeleted));
        } else {
            if (--retriesLeft[0] <= 0) {
                Input2.app.error("CGSSaveLoadMenu",
                        "Save still in progress after 10s - skipping delete to avoid corrupting the slot");
                Input2.app.postRunnable(new MainThreadTask(8, this));
                return;
            }

            // check again shortly
            GameTimer.schedule(this, 0.1F);
        }

    }
}
