/*
 * Runs one deferred action picked by kind, casting target and argument to the types that kind
 * expects. Kind 0 starts a scenario from the scenario screen, and kind 1 integrates a vassal from
 * the diplomacy panel. Any other kind removes a subscribed listener from its registry, and its
 * argument is unused.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.core.Subscription;
import app.listeners.Listener;
import app.listeners.ListenerHolder;
import app.ui.DiplomacyPanel3;
import app.util.ListenerRegistry;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.IntegrateVassalAction;

public final class DeferredActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredActionTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch(this.kind) {
        case 0:
            // The global session is reset before the loading screen is constructed for the
            // scenario's directory.
            GameState.sessionReset();
            ScenarioScreen scenarioScreen = (ScenarioScreen)this.target;
            scenarioScreen.game.setScreen(new LoadingScreen(scenarioScreen.game, ((ScenarioData)this.argument).directory, null, null));
            break;
        case 1:
            IntegrateVassalAction action = new IntegrateVassalAction(GameState.session().localPlayerId, (String)this.argument, 1);
            DiplomacyPanel3 panel = (DiplomacyPanel3)this.target;
            panel.dispatchAction(action);
            // The success message is shown right after dispatch, without waiting on any result
            // from the action.
            panel.showMessage(LanguageManager.translate("dip_vassal_msg_integrated"), Color.GREEN);
            break;
        default:
            ListenerHolder holder = (ListenerHolder)this.target;
            // The removal runs under the holder's lock, so it cannot interleave with other code
            // that synchronizes on the same object.
            synchronized(holder.lock) {
                Subscription subscription = holder.subscription;
                ((ListenerRegistry)subscription.owner).listeners.remove((Listener)subscription.listener);
            }
        }

    }
}
