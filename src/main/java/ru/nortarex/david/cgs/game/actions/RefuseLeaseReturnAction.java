/*
 * Marks a lease as refused-to-return, scanning the lessor's lease list for the first entry whose
 * lessee is the acting country.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.Align;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Lessee refuses to return a territory leased from the lessor.
 */
public class RefuseLeaseReturnAction extends InputAction {
    public String lessorCountryName;

    public RefuseLeaseReturnAction() {}

    public RefuseLeaseReturnAction(int playerId, String lessorCountryName) {
        this.playerId = playerId;
        this.lessorCountryName = lessorCountryName;
    }

    @Override
    public void execute(GameState gameState) {
        if (gameState == null || lessorCountryName == null) return;
        CountryState lessee = resolveSourceCountry(gameState);
        CountryState lessor = gameState.countriesByName.get(lessorCountryName);
        if (lessee == null || lessor == null) return;
        // A lessor without a lease list has nothing to refuse, so the action has no effect.
        if (lessor.territoryLeases == null) return;
        for (int i = 0; i < lessor.territoryLeases.size(); i++) {
            CountryState.TerritoryLease lease = lessor.territoryLeases.get(i);
            if (lease == null) continue;
            // Matching is by lessee name only, and the return after flagging means only the first
            // matching lease is marked, even if the lessee holds several from this lessor.
            if (!lessee.getName().equals(lease.lesseeCountryName)) continue;
            lease.refusedReturn = true;
            return;
        }
    }

    @Override
    public String describe() {
        StringBuilder b = new StringBuilder("RefuseLeaseReturn(lessor=");
        return Align.appendPart(lessorCountryName, ")", b);
    }
}
