/*
 * Runs the wrapped task and catches any Throwable it throws, passing a message to K.p_2.p.i
 * instead of rethrowing.
 */
package ru.nortarex.david.cgs.game;

public final class SafeTask implements Runnable {
    public final Runnable task;

    public SafeTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable error) {
            K.p_2.p.i("FormableManager", "Background task failed: " + error);
        }
    }
}
