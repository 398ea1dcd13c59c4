/*
 * The government menu's confirmed reform (the reform dialog's onSelect): runs a ReformTask for the
 * country, which forwards a REFORM government action.
 */
package app.ui;

import ru.nortarex.david.cgs.game.CountryState;

public final class ReformConfirmAction implements Runnable {
    public final ReformTask task;

    public ReformConfirmAction(GovernmentMenu panel, CountryState country) {
        task = new ReformTask(panel, country);
    }

    @Override
    public void run() {
        task.run();
    }
}
