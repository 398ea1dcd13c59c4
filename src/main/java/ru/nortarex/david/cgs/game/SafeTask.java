/*
 * Runs the wrapped task and catches any Throwable it throws, passing a message to Gdx.p.i
 * instead of rethrowing.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.Gdx;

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
            Gdx.app.error("FormableManager", "Background task failed: " + error);
        }
    }
}
