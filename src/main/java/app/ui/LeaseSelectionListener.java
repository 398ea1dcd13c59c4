/*
 * Recomputes the owner screen's lease figures when the map selection changes. It stores the
 * selection and appraises it for the player's country, then turns the appraised value into an
 * expected daily rent against the screen's country. The rent is copied to leaseRentCost, and the
 * screen is then flagged and redrawn.
 */
package app.ui;

import app.editor.MapScreen;
import java.util.AbstractSet;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryLeaseAction;

public final class LeaseSelectionListener implements MapScreen.Callback2 {
    public final TerritoryScreen owner;

    public LeaseSelectionListener(TerritoryScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onReset() {
        this.owner.refreshView();
    }

    @Override
    public final void onSelectionChanged(AbstractSet selection) {
        TerritoryScreen owner = this.owner;
        GameState state = GameState.getCurrent();
        CountryState player = GameState.getCurrent().playerCountry;
        owner.leaseSelection = selection;
        // A missing player, a missing counterpart country or an empty selection clears the
        // appraisal and both rent figures.
        if ((player == null) || (owner.country == null) || (selection.isEmpty())) {
            owner.leaseAppraisal = null;
            owner.leaseDailyRent = 0L;
            owner.leaseRentCost = 0L;
        } else {
            owner.leaseAppraisal = TerritoryAppraiser.appraise(state, state.warManager, player, selection);
            // The rent is derived from the appraisal's value alone, together with the two
            // countries.
            owner.leaseDailyRent = ProposeTerritoryLeaseAction.expectedDailyRent(
                    owner.leaseAppraisal.value, owner.country, player);
            owner.leaseRentCost = owner.leaseDailyRent;
        }
        owner.needsRefresh = true;
        owner.refreshView();
    }
}
