/*
 * Queues a reform government action for one country through the menu's forwarder when run; nothing
 * happens while no forwarder is set.
 */
package app.ui;

import app.editor.GovernmentActionForwarder;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class ReformTask implements Runnable {
    public final GovernmentMenu panel;
    public final CountryState country;

    public ReformTask(GovernmentMenu panel, CountryState country) {
        this.panel = panel;
        this.country = country;
    }

    @Override
    public final void run() {
        // The listener is read at run time, not at construction, so the current forwarder is used.
        GovernmentActionForwarder listener = panel.listener;
        if (listener != null) {
            listener.forward(new GovernmentAction(
                    0, country.getName(), GovernmentAction.ActionType.REFORM));
        }
    }
}
