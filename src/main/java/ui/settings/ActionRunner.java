/*
 * Runnable that runs a wrapped action and then has the section's page run its deferred work, so
 * anything queued during the action is handled right after it.
 */
package ui.settings;

public final class ActionRunner implements Runnable {

    public final int mode;

    public final SettingsPage.Section target;

    public final Runnable action;

    public ActionRunner(SettingsPage.Section section, Runnable runnable, int mode) {
        this.mode = mode;
        this.target = section;
        this.action = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every mode, including 0, takes this same path.
        switch (this.mode) {
            case 0:
            default:
                SettingsPage.Section page = this.target;
                this.action.run();
                page.page.runDeferred();
                return;
        }
    }
}
