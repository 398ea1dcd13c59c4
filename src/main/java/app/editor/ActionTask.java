/*
 * A step handed to another thread. Kind 7 runs the next step of a BackgroundJob on the job's own
 * executor (MainThreadTask kind 9 posts it there); a job with no step left does nothing.
 */
package app.editor;

import app.work.BackgroundJob;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 7) {
            Runnable step = ((BackgroundJob) target).step;
            if (step != null) step.run();
        }
    }
}
