/*
 * Timer task that polls the save manager and, once no save is running, posts a main-thread task
 * that refers back to itself; until then it keeps rescheduling itself.
 */
package app.ui;

import app.core.Budget;
import app.core.GameTimer;
import app.editor.MainThreadTask;
import ru.nortarex.david.cgs.game.GameFlags;

public final class PollTask extends GameTimer.TimerTask {
    public final NameEntryCallback callback;

    public PollTask(NameEntryCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Wait until a running save has finished, checking again every 0.1 seconds.
        if (!GameFlags.saveInProgress) {
            Budget.platformConfig.postRunnable(
                    new MainThreadTask(7, this));
        } else {
            GameTimer.schedule(this, 0.1F);
        }
    }
}
