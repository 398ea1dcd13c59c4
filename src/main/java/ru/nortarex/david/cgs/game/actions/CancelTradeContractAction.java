/*
 * Removes one of the acting country's trade contracts, found by matching all five identity fields,
 * and records a cancellation in the agreement history of both parties. Nothing changes if no
 * contract matches, but the description is still passed on.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

/**
 * Cancels the caller's own trade contract matching the parameters.
 */
public class CancelTradeContractAction extends InputAction {
    public String counterpartyName;
    public String resource;
    public boolean buying;
    public long totalAmount;
    public int lockedPrice;

    public CancelTradeContractAction() {}

    public CancelTradeContractAction(int playerId, String counterpartyName, String resource,
                                     boolean buying, long totalAmount, int lockedPrice) {
        this.playerId = playerId;
        this.counterpartyName = counterpartyName;
        this.resource = resource;
        this.buying = buying;
        this.totalAmount = totalAmount;
        this.lockedPrice = lockedPrice;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("CancelTradeContract(").append(buying ? "buy " : "sell ")
                .append(totalAmount).append(" ").append(resource).append(" @").append(lockedPrice).append(" with ");
        return Align.appendWithSuffix(counterpartyName, ")", sb);
    }

    @Override
    public void execute(GameState gs) {
        CountryState player = resolveSourceCountry(gs);
        // A null counterparty or resource could never match, so the action is dropped up front.
        if (player == null || counterpartyName == null || resource == null) return;
        if (player.tradeContracts == null || player.tradeContracts.isEmpty()) return;

        // Remove the last matching contract (identity fields) and record the cancellation on both sides.
        for (int i = player.tradeContracts.size() - 1; i >= 0; i--) {
            // Walking backwards picks the newest match and keeps remove(i) from shifting entries
            // still to be visited; the break below limits the call to one contract. Example: in
            // contracts [A, B, A2] where A and A2 both match, only index 2 is removed.
            CountryState.TradeContract tc = player.tradeContracts.get(i);
            if (tc == null) continue;
            // Called on each visited contract before its fields are compared, even on ones that
            // end up not matching.
            tc.migrateLegacy();
            if (buying != tc.buying) continue;
            if (totalAmount != tc.totalAmount) continue;
            if (lockedPrice != tc.lockedPrice) continue;
            if (!counterpartyName.equals(tc.counterpartyName)) continue;
            if (!resource.equals(tc.resource)) continue;

            player.tradeContracts.remove(i);

            String counterparty = tc.counterpartyName;
            player.recordAgreement(gs, "contract_cancelled", counterparty, tc.resource,
                    tc.deliveredAmount, tc.totalAmount, 0, 0L);
            // If the counterparty is no longer in gs.countries, only the player's side is
            // recorded.
            CountryState counterpartyCs = gs.countries.get(counterparty);
            if (counterpartyCs != null) {
                counterpartyCs.recordAgreement(gs, "contract_cancelled", player.getName(), tc.resource,
                        tc.deliveredAmount, tc.totalAmount, 0, 0L);
            }
            break;
        }

        b_2 cfg = AppSupport.platformConfig;
        if (cfg != null) cfg.log("InputAction", describe());
    }
}
