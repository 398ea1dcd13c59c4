/*
 * Updates the owner screen's preview selection and its appraisal each time the map selection
 * changes, then marks the screen for refresh and redraws it. Unlike the purchase listener, it
 * appraises the land for the player's own country and needs no target country.
 */
package app.ui;

import app.editor.MapScreen;
import java.util.AbstractSet;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;

public final class PurchasePreviewListener implements MapScreen.Callback2 {
    public final TerritoryScreen owner;

    public PurchasePreviewListener(TerritoryScreen owner) {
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
        owner.previewSelection = selection;
        // The appraisal is null when there is no player country or nothing is selected, and the
        // screen is refreshed in either case.
        owner.previewAppraisal = (player == null || selection.isEmpty())
                ? null
                : TerritoryAppraiser.appraise(state, state.warManager, player, selection);
        owner.needsRefresh = true;
        owner.refreshView();
    }
}
