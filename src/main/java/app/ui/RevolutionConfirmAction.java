/*
 * The government menu's confirmed revolution: a GovernmentAction of kind REVOLUTION for the
 * country, through the menu's forwarder.
 */
package app.ui;

import app.editor.GovernmentActionForwarder;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class RevolutionConfirmAction implements Runnable {
    public final GovernmentMenu panel;
    public final CountryState country;

    public RevolutionConfirmAction(GovernmentMenu panel, CountryState country) {
        this.panel = panel;
        this.country = country;
    }

    @Override
    public void run() {
        GovernmentActionForwarder listener = panel.listener;
        if (listener != null) {
            listener.forward(new GovernmentAction(0, country.getName(), GovernmentAction.ActionType.REVOLUTION));
        }
    }
}
