/*
 * A job that runs its steps on its own executor thread: MainThreadTask kind 9 posts the job's next
 * step (ActionTask kind 7) to executor.
 */
package app.work;

import android.os.Handler;

public final class BackgroundJob {
    public final Handler executor;
    /** The step the job runs next on its executor (ActionTask kind 7); null when there is none. */
    public Runnable step;

    public BackgroundJob(Handler executor) {
        this.executor = executor;
    }
}
