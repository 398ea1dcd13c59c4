/*
 * Recomputes the lease appraisal and daily rent on the screen it wraps whenever the map selection
 * changes or is reset, then asks that screen to refresh.
 */
package app.ui;

import app.editor.MapScreen;

import java.util.AbstractSet;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryLeaseAction;

public final class TerritoryLeaseListener implements MapScreen.SelectionListener {
    public final LeaseScreen screen;

    public TerritoryLeaseListener(LeaseScreen s) {
        this.screen = s;
    }

    @Override
    public final void onReset() {
        // A reset only triggers a refresh; it does not clear the screen's selection or appraisal.
        this.screen.refresh();
    }

    @Override
    public final void onSelectionChanged(AbstractSet territories) {
        LeaseScreen s = this.screen;
        GameState game = GameState.getInstance();
        CountryState player;

        player = GameState.getInstance().playerCountry;
        s.selectedTerritories = territories;
        // With no player, no target country or an empty selection, the appraisal is cleared and
        // both rent values become 0.
        if ((player == null) || (s.selectedCountry == null) || (territories.isEmpty())) {
            s.appraisal = null;
            s.displayedRent = 0L;
            s.dailyRent = s.displayedRent;
        } else {
            s.appraisal = TerritoryAppraiser.appraise(game, game.warManager, s.selectedCountry, territories);
            // The daily rent comes from the appraised value together with the player and the
            // chosen country.
            s.dailyRent = ProposeTerritoryLeaseAction.expectedDailyRent(s.appraisal.value, player, s.selectedCountry);
            s.displayedRent = s.dailyRent;
        }
        // dirty is set before refresh(), so the screen picks up the new rent during this same
        // refresh.
        s.dirty = true;
        s.refresh();
    }
}
