/*
 * Configures automatic trading for the acting country: on or off, buying, selling, and a budget
 * normalized through TradeHelper. When the new settings widen what automation may do, the cycle
 * counters are reset. TradeHelper.runAutomation is then called at once instead of waiting for the
 * next cycle.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.TradeHelper;

public class SetTradeAutomationAction extends InputAction {
    public boolean on;
    public boolean buy;
    public boolean sell;
    public int budget;

    public SetTradeAutomationAction() {
    }

    public SetTradeAutomationAction(int player, boolean on, boolean buy, boolean sell, int budget) {
        this.playerId = player;
        this.on = on;
        this.buy = buy;
        this.sell = sell;
        this.budget = budget;
    }

    @Override
    public void execute(GameState state) {
        CountryState sourceCountry = resolveSourceCountry(state);
        if (sourceCountry == null) return;
        // Automation was switched on or widened: restart its cycle and run it now
        boolean expandedScope = on
                && (!sourceCountry.tradeAutoOn
                || (buy && !sourceCountry.tradeAutoBuy)
                || (sell && !sourceCountry.tradeAutoSell)
                || TradeHelper.normalizeBudget(budget) > sourceCountry.tradeAutoBudget);
        sourceCountry.tradeAutoOn = on;
        sourceCountry.tradeAutoBuy = buy;
        sourceCountry.tradeAutoSell = sell;
        sourceCountry.tradeAutoBudget = TradeHelper.normalizeBudget(budget);
        if (expandedScope) {
            sourceCountry.tradeAutoDays = 30;
            sourceCountry.tradeAutoChecks = 0;
            TradeHelper.runAutomation(state, sourceCountry, true);
        }
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        return "SetTradeAutomation(" + (on ? "on" : "off") + (buy ? " buy" : "") + (sell ? " sell" : "") + " " + budget + "%)";
    }
}
