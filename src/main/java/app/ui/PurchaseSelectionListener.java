/*
 * Recomputes the owner screen's purchase figures whenever the map selection changes. It stores the
 * selection and appraises the selected territory for the screen's target country. It then asks the
 * purchase action for the effective price, marks the screen for refresh and redraws it. All
 * results are kept in fields of the shared TerritoryScreen, which reads them once refreshView
 * runs.
 */
package app.ui;

import app.editor.MapScreen;
import java.util.AbstractSet;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryPurchaseAction;

public final class PurchaseSelectionListener implements MapScreen.Callback2 {
    public final TerritoryScreen owner;

    public PurchaseSelectionListener(TerritoryScreen owner) {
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
        owner.selection = selection;
        // A missing player country, a missing target country or an empty selection zeroes every
        // figure, so a price from an earlier selection is never left on screen.
        if ((player == null) || (owner.country == null) || (selection.isEmpty())) {
            owner.purchaseAppraisal = null;
            owner.purchasePrice = 0L;
            owner.purchaseCost = 0L;
            owner.purchaseFee = 0L;
        } else {
            owner.purchaseAppraisal = TerritoryAppraiser.appraise(state, state.warManager, owner.country, selection);
            owner.purchasePrice = ProposeTerritoryPurchaseAction.effectivePrice(state, player, owner.country, selection);
            // Cost is copied straight from the price and the fee stays zero on both branches.
            owner.purchaseCost = owner.purchasePrice;
            owner.purchaseFee = 0L;
        }
        owner.needsRefresh = true;
        owner.refreshView();
    }
}
