/*
 * The carousel's deferred launch under the name MenuScreen posts it by: the same work as
 * DeferredActionTask of that kind (kind 0 starts the scenario through the loading screen).
 */
package app.editor;

public final class MenuTask implements Runnable {
    public final DeferredActionTask task;

    public MenuTask(Object target, int kind, Object argument) {
        task = new DeferredActionTask(target, kind, argument);
    }

    @Override
    public void run() {
        task.run();
    }
}
