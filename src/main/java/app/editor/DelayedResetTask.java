/*
 * Sleeps, then clears MatchSession.waiting and passes MainThreadTask kind 2 to AppSupport.app.o.
 */
package app.editor;

import app.core.AppSupport;

public final class DelayedResetTask implements Runnable {

    public final MatchSession target;
    public final long delayMs;

    public DelayedResetTask(MatchSession target, long delayMs) {
        this.target = target;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        MatchSession m = this.target;
        long delay = this.delayMs;
        try {
            // The wait is at least 500 ms: a delay of 200 waits 500, and a delay of 2000 waits
            // 2000. An interrupt cuts it short, but the reset still happens.
            Thread.sleep(Math.max(500L, delay));
        } catch (InterruptedException e) {
        }
        m.waiting = false;
        AppSupport.app.postRunnable(new MainThreadTask(2, m));
    }
}
