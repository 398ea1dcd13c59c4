/*
 * Creates daemon background threads named WM-BG-0, WM-BG-1 and so on, so they never keep the
 * process alive. nextIndex is a plain field that is incremented once per thread.
 */
package app.editor;

import app.render2.LowHeapDetector;
import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public int nextIndex;
    @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "WM-BG-" + nextIndex++);
        t.setDaemon(true);
        // Lowest priority on low-heap devices, otherwise one below normal.
        t.setPriority(LowHeapDetector.isLowHeap()
            ? Thread.MIN_PRIORITY
            : Thread.NORM_PRIORITY - 1);
        return t;
    }
}
