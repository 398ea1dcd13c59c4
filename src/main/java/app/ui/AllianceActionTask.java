/*
 * A deferred diplomacy action for DiplomacyPanel3, whose mode is fixed by the constructor that
 * built it: mode 0 pulls a country out of an alliance, and mode 1 cedes a selection of land.
 * payload holds a GameState in mode 0 and the selected set in mode 1, and run casts it according
 * to the mode.
 */
package app.ui;

import app.editor.MapScreen.InputActionForwarderAlt;

import com.badlogic.gdx.graphics.Color;

import java.util.AbstractSet;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;
import ru.nortarex.david.cgs.game.actions.PullOutOfAllianceAction;

public final class AllianceActionTask implements Runnable {
    public final int mode;
    public final DiplomacyPanel3 owner;
    public final Object payload;
    public final String tag;

    public AllianceActionTask(DiplomacyPanel3 owner, GameState gs, String tag) {
        this.mode = 0;
        this.owner = owner;
        this.payload = gs;
        this.tag = tag;
    }

    public AllianceActionTask(DiplomacyPanel3 owner, String tag, AbstractSet cededSelection) {
        this.mode = 1;
        this.owner = owner;
        this.tag = tag;
        this.payload = cededSelection;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                GameState game = (GameState) payload;
                // Выход страны из союза: через обработчик действий, если он есть, иначе локально
                PullOutOfAllianceAction action = new PullOutOfAllianceAction(game.localPlayerId, tag);
                InputActionForwarderAlt handler = owner.actionHandler;
                if (handler != null) {
                    // The action goes to the forwarding handler when one is set and otherwise runs
                    // directly on the game. The panel refreshes in both cases.
                    handler.forward(action);
                } else {
                    action.execute(game);
                }
                owner.refresh();
                break;
            }

            default: {
                int playerId = GameState.getInstance().localPlayerId;
                AbstractSet selectedSet = (AbstractSet) payload;
                // The selection is copied, so later changes to the panel's set do not alter what
                // the action carries. The done message is shown right after dispatch, without
                // checking any result.
                HashSet set = new HashSet<>(selectedSet);
                CedeLandAction action = new CedeLandAction(
                    playerId,
                    tag,
                    set
                );
                owner.dispatchAction(action);
                owner.showMessage(LanguageManager.translate("dip_cede_msg_done"), Color.GREEN);
                break;
            }
        }
    }
}
