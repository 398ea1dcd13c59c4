/*
 * Lets an economic union's leader set the union's discount, tariff, common-market flag and fund
 * mode on its own country state. The new values are clamped and compared with the stored ones
 * before they are overwritten. When the tariff or fund mode becomes harsher, every other union
 * member's AI relation toward the leader drops by 5.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class EconomicUnionRulesAction extends InputAction {
    public int discount;
    public int tariff;
    public boolean commonMarket;
    public int fundMode;

    public EconomicUnionRulesAction() {}

    public EconomicUnionRulesAction(int playerId, int discount, int tariff, boolean commonMarket, int fundMode) {
        this.playerId = playerId;
        this.discount = discount;
        this.tariff = tariff;
        this.commonMarket = commonMarket;
        this.fundMode = fundMode;
    }

    @Override
    public void execute(GameState state) {
        CountryState player = resolveSourceCountry(state);
        if (player == null || !AllianceHelper.isLeader(1, player)) return;
        int tariffClamped = AllianceHelper.clamp(tariff, 100);
        int fundClamped = AllianceHelper.clamp(fundMode, 2);
        // This must run before the stores below, because it compares the new values with the old
        // ones. For example, an old tariff of 25 and a new one of 30 counts as harsher, but a new
        // tariff of exactly 20 never does. Switching the fund mode to 2 counts as harsher only if
        // it was not already 2.
        boolean rulesIntensified = (tariffClamped > 20 && tariffClamped > player.econUnionTariff)
                || (fundClamped == 2 && player.econUnionFundMode != 2);
        player.econUnionDiscount = AllianceHelper.clamp(discount, 100);
        player.econUnionTariff = tariffClamped;
        player.econUnionCommonMarket = commonMarket;
        player.econUnionFundMode = fundClamped;
        // Only harsher rules carry a relation penalty; loosening the rules or leaving them
        // unchanged costs nothing.
        if (rulesIntensified) {
            ArrayList<CountryState> members = AllianceHelper.listMembers(state.countryMap, player.getName(), 1);
            for (CountryState member : members) {
                if (member != player) member.modifyAiRelation(player.getName(), -5);
            }
        }
        // Logging is skipped when there is no app instance, so execute also works without one.
        if (AppSupport.app != null) {
            AppSupport.app.log("InputAction", describe());
        }
    }
    @Override
    public String describe() {
        return "EconomicUnionRules(discount=" + discount + ", tariff=" + tariff + ", market=" + commonMarket + ", fund=" + fundMode + ")";
    }
}
