/*
 * Stand-in for the map's country-name label renderer (a renderer, not rebuilt here). It keeps the
 * bookkeeping DispatchTask kind 5 drives: changed country ids wait in pendingUpdates, a scheduled
 * pass hands them to recalculate, and another pass is scheduled while changes keep arriving. The
 * label layout itself is not computed: recalculate only records that the ids were handled.
 */
package app.editor;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public final class CountryNameRenderer {
    private static final Timer SCHEDULER = new Timer("CountryNameRenderer", true);

    public boolean disposed;
    public boolean dirty;
    public boolean recalculating;
    public long lastRecalculation;
    /** Country ids changed since the last pass; lock on it before reading or changing the flags. */
    public final HashSet<Object> pendingUpdates = new HashSet<>();
    /** Ids handled by the last pass. */
    public final HashSet<Object> laidOut = new HashSet<>();

    public void recalculate(HashSet changed) {
        laidOut.clear();
        if (changed != null) laidOut.addAll(changed);
    }

    /** Runs a recalculation pass (DispatchTask kind 5) with the pending ids after delayMs. */
    public void scheduleRecalculation(long delayMs) {
        recalculating = true;
        SCHEDULER.schedule(new TimerTask() {
            @Override
            public void run() {
                HashSet<Object> changed;
                synchronized (pendingUpdates) {
                    changed = new HashSet<>(pendingUpdates);
                    pendingUpdates.clear();
                    dirty = false;
                }
                new DispatchTask(CountryNameRenderer.this, 5, changed).run();
            }
        }, delayMs);
    }
}
