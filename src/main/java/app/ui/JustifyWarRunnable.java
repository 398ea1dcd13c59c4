/*
 * Dispatches a JustifyWarAction built from the current player, the panel's selectedId and filter,
 * the target nation's id, the contributor count and getFillRatio. It then calls resetFilter(-1)
 * and reports a dip_justify_war UI click.
 */
package app.ui;

import app.editor.NationInfo;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.actions.JustifyWarAction;

/** Dispatches a justify-war action against the chosen nation and resets the panel. */
public final class JustifyWarRunnable implements Runnable {

    public final DiplomacyPanel3 screen;
    public final NationInfo war;

    public JustifyWarRunnable(DiplomacyPanel3 screen, NationInfo target) {
        this.screen = screen;
        war = target;
    }

    @Override public final void run() {
        DiplomacyPanel3 diplomacy = screen;
        // The action is built before resetFilter runs, so it captures the filter and contributors
        // as they were before the reset.
        diplomacy.actionHandler.dispatch(new JustifyWarAction(GameState.current().localPlayerId,
                diplomacy.selectedId, war.id, diplomacy.filter, diplomacy.contributors.size(), diplomacy.getFillRatio()));
        diplomacy.resetFilter(-1);
        TutorialManager.getInstance().onClickEvent("dip_justify_war", Analytics.EventCategory.CLICK_UI);
    }
}
