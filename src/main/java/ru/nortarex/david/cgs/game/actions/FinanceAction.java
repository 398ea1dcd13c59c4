/*
 * Moves gold from the acting country to a named target country. Only if the payment succeeds does
 * it raise their AI relations in both directions, add influence on the target for the payer, and
 * call InstitutionRules.addTempo on the payer.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;

public class FinanceAction extends InputAction {
    public String targetCountryName;
    public long goldAmount;
    public int relationGain;

    public FinanceAction() {}

    public FinanceAction(int playerId, String targetCountryName, long goldAmount, int relationGain) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.goldAmount = goldAmount;
        this.relationGain = relationGain;
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) return;
        // Zero or negative gold and a negative relation gain are rejected, so this action can
        // never take gold from the target or lower relations.
        if (goldAmount <= 0L || relationGain < 0) return;
        CountryState target = state.countryMap.get(targetCountryName);
        if (target == null) return;
        // The result of spendGold gates every effect below; when it fails nothing changes, but the
        // action is still logged.
        if (source.spendGold(goldAmount)) {
            target.addGold(goldAmount);
            target.modifyAiRelation(source.getName(), relationGain);
            source.modifyAiRelation(target.getName(), relationGain);
            // Influence grows by 2 while the target's influence for the source is below 75, then
            // by 1; for example, 74 gives +2 and 75 gives +1.
            target.addInfluence(source.getName(), target.getInfluence(source.getName()) >= 75 ? 1 : 2);
            InstitutionRules.addTempo(source, 4, 3);
        }
        AppSupport.app.log("InputAction", describe());
    }
    @Override
    public String describe() {
        return "Finance(target=" + targetCountryName + " gold=" + goldAmount + " rel=+" + relationGain + ")";
    }
}
