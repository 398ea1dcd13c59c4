/*
 * Turns automatic renewal on or off for existing trade contracts of the acting country. Contracts
 * are not picked by id. Every contract whose direction, total amount, locked price, counterparty
 * name and resource all equal this action's fields gets the new autoRenew flag. Identical
 * contracts therefore all change together, and an action that matches nothing changes nothing.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class SetTradeContractRenewAction extends InputAction {
    public String counterpartyName;
    public String resource;
    public boolean buying;
    public long totalAmount;
    public int lockedPrice;
    public boolean autoRenew;

    public SetTradeContractRenewAction() {
    }

    public SetTradeContractRenewAction(int player, String counterpartyName, String resource,
                                       boolean buying, long totalAmount, int lockedPrice, boolean autoRenew) {
        this.playerId = player;
        this.counterpartyName = counterpartyName;
        this.resource = resource;
        this.buying = buying;
        this.totalAmount = totalAmount;
        this.lockedPrice = lockedPrice;
        this.autoRenew = autoRenew;
    }

    @Override
    public void execute(GameState state) {
        CountryState sourceCountry = resolveSourceCountry(state);
        if (sourceCountry == null || counterpartyName == null || resource == null || sourceCountry.tradeContracts == null
        	|| sourceCountry.tradeContracts.isEmpty()) return;
        // Null entries in the contract list are skipped.
        for (int i = 0; i < sourceCountry.tradeContracts.size(); i++) {
            CountryState.TradeContract tc = sourceCountry.tradeContracts.get(i);
            if (tc != null) {
            	    // migrateLegacy runs on each contract before its fields are compared, so the
            	    // match uses the contract's state after that call.
            	    tc.migrateLegacy();
                if (buying == tc.buying
                        && totalAmount == tc.totalAmount
                        && lockedPrice == tc.lockedPrice
                        && counterpartyName.equals(tc.counterpartyName)
                        && resource.equals(tc.resource)) {
                    tc.autoRenew = autoRenew;
                }
            }
        }
        // The action is logged even when no contract matched.
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        return "SetTradeContractRenew(" + (autoRenew ? "on" : "off") + " " + (buying ? "buy " : "sell ")
                + totalAmount + " " + resource + " @" + lockedPrice + " with " + counterpartyName + ")";
    }
}
