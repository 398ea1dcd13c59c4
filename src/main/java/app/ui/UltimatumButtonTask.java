/*
 * Runs one control of an UltimatumDialog, chosen by action id. Ids 0 to 3 toggle annexation,
 * tribute, leaving an alliance and a gold demand, keeping annexation exclusive with tribute and
 * gold, and then call refreshControls. Any other id validates the dialog and submits an
 * UltimatumAction, either through demandHandler or by running it directly on the game state.
 */
package app.ui;

import java.util.HashSet;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.UltimatumAction;

public final class UltimatumButtonTask implements Runnable {
    public final int action;
    public final UltimatumDialog owner;

    public UltimatumButtonTask(UltimatumDialog t, int id) {
        this.action = id;
        this.owner = t;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Turning annexation on clears tribute and gold; turning it off leaves them
                // unchanged.
                owner.annexSelected = !owner.annexSelected;
                if (owner.annexSelected) {
                    owner.tributeDemanded = false;
                    owner.goldDemanded = false;
                }
                owner.refreshControls();
                break;


            case 1:
                owner.tributeDemanded = !owner.tributeDemanded;
                // Tribute excludes annexation but can be combined with a gold demand.
                if (owner.tributeDemanded) owner.annexSelected = false;
                owner.refreshControls();
                break;


            case 2:
                // Leaving an alliance combines with any other demand.
                owner.leaveAlliance = !owner.leaveAlliance;
                owner.refreshControls();
                break;


            case 3:
                CountryState t3 = GameState.getInstance().countries.get(owner.targetNation.name);
                if (t3 != null) {
                    // A gold demand may only be repeated 730 days after the last one
                    int daysPassed3 = GameState.getInstance().day - t3.lastGoldUltimatumDay;
                    // For example, day 1000 with the last demand on day 500 gives 230 days left.
                    // The toggle is then ignored in both directions, so an active gold demand
                    // cannot be switched off either.
                    int cooldown3 = 730 - daysPassed3;
                    if (cooldown3 > 0) {
                        return;
                    }
                }
                owner.goldDemanded = !owner.goldDemanded;
                if (owner.goldDemanded) {
                    owner.annexSelected = false;
                    // Selecting a gold demand also drops any extra demands.
                    owner.extraDemands.clear();
                }
                owner.refreshControls();
                break;


            default:
                if (owner.targetNation == null) {
                    return;
                }
                // At least one demand must be selected; otherwise nothing is sent.
                if (!owner.annexSelected && !owner.tributeDemanded && !owner.leaveAlliance && !owner.goldDemanded) {
                    return;
                }
                CountryState player = GameState.getInstance().playerCountry;
                if (player != null) {
                    // Without a player country or with fewer than 75 diplomacy points, nothing is
                    // sent and the dialog stays open.
                    if (player.diplomacyPoints < 75L) {
                        return;
                    }
                    // Acceptance is decided now from the dialog's estimate and is passed into the
                    // action.
                    boolean accepted = owner.estimateAcceptance() >= 0;
                    UltimatumAction action = new UltimatumAction(
                            0, owner.targetNation.tag,
                            owner.annexSelected,
                            owner.tributeDemanded,
                            owner.leaveAlliance,
                            owner.goldDemanded,
                            owner.armyPercent,
                            accepted,
                            owner.extraDemands.isEmpty() ? null : new HashSet<>(owner.extraDemands)
                    );
                    if (owner.demandHandler != null) {
                        owner.demandHandler.sendAction(action);
                    } else {
                        action.execute(GameState.getInstance());
                    }
                    owner.setVisible(false);
                    // closeAction runs only when the ultimatum is accepted, after the dialog is
                    // hidden.
                    if (accepted && owner.closeAction != null) {
                        owner.closeAction.run();
                    }
                }
                break;
        }
    }
}
