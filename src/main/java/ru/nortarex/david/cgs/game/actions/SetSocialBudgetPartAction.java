/*
 * Changes one category of the acting country's social budget. The ordinal picks a category from
 * SocialBudget.categories, and the country's shares are normalized first.
 * SocialBudget.allocateSpending then works out a new target social security level from the current
 * target, the shares, the category and the requested points. The result is clamped to 0..100.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.SocialBudget;

public class SetSocialBudgetPartAction extends InputAction {
    public int partOrdinal;
    public int valuePoints;

    public SetSocialBudgetPartAction() {
    }

    public SetSocialBudgetPartAction(int player, int partOrdinal, int valuePoints) {
        this.playerId = player;
        this.partOrdinal = partOrdinal;
        this.valuePoints = valuePoints;
    }

    @Override
    public void execute(GameState state) {
        CountryState c = resolveSourceCountry(state);
        if (c == null) return;

        // An out-of-range ordinal ends the action before the shares are normalized or stored.
        if (partOrdinal < 0 || partOrdinal >= SocialBudget.categories.length) return;
        c.socialShares = SocialBudget.normalize(c.socialShares);
        c.targetSocialSecurity = Math.max(
    	        0, Math.min(100,
    	                SocialBudget.allocateSpending(
    	                        c.targetSocialSecurity,
    	                        c.socialShares,
    	                        SocialBudget.categories[partOrdinal],
    	                        valuePoints)));
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        // describe still works for a bad ordinal by printing it after a "#", for example "#7".
        String part = partOrdinal >= 0 && partOrdinal < SocialBudget.categories.length
        	? SocialBudget.categories[partOrdinal].name()
                : "#" + partOrdinal;
        return "SetSocialBudgetPart(" + part + "=" + valuePoints + ")";
    }
}
