/*
 * Creates worker threads named by kind: kind 0 yields "FormableOverlay" and any other kind yields
 * "FormableTerritory".
 */
package app.editor;

import java.util.concurrent.ThreadFactory;

/** Thread factory for the formable overlay and territory daemon threads. */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) { 
        this.kind = kind; 
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (kind) {
            case 0:
                Thread overlayThread = new Thread(r, "FormableOverlay");
                // As daemon threads they never keep the process alive on their own, and they run
                // one step below normal priority.
                overlayThread.setDaemon(true);
                overlayThread.setPriority(Thread.NORM_PRIORITY - 1);
                return overlayThread;
            default:
                Thread territoryThread = new Thread(r, "FormableTerritory");
                territoryThread.setDaemon(true);
                territoryThread.setPriority(Thread.NORM_PRIORITY - 1);
                return territoryThread;
        }
    }
}
