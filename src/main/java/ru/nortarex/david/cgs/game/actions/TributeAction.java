/*
 * Lets a puppet master set the gold and resource tribute percentages that its puppet pays. The
 * percentages are stored exactly as given, and the request is logged whether or not it was
 * applied.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class TributeAction extends InputAction {
    public String targetCountryName;
    public int goldTributePercent;
    public int resourceTributePercent;

    public TributeAction() {
        super();
    }

    public TributeAction(int playerId, String targetCountryName, int gold, int resource) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.goldTributePercent = gold;
        this.resourceTributePercent = resource;
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) return;
        CountryState target = state.countries.get(targetCountryName);
        if (target == null) return;

        // Only the puppet master may set its puppet's tribute
        if (target.isPuppet() && source.getName().equals(target.getPuppetMasterName())) {
            target.setGoldTributePercent(goldTributePercent);
            target.setResourceTributePercent(resourceTributePercent);
        }
        AppSupport.logger.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return "Tribute(" + targetCountryName + " gold=" + goldTributePercent + "% res=" + resourceTributePercent + "%)";
    }
}
