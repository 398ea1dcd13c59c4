/*
 * Switches the acting country's research focus to one of three branches. execute checks the branch
 * name, ignoring case, against Economy, Military and Politics. It then calls
 * WarBalance.setResearchFocus with the current turn, and logs the action only when that call
 * returns true. countryName appears only in the description text; the country itself comes from
 * resolveSourceCountry.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

public class SetResearchFocusAction extends InputAction {

    private String branch;
    private String countryName;

    public SetResearchFocusAction() {
    }

    public SetResearchFocusAction(int player, String countryName, String branch) {
        this.playerId = player;
        this.countryName = countryName;
        this.branch = branch;
    }

    @Override
    public void execute(GameState state) {
        if (state == null) return;
        CountryState c = resolveSourceCountry(state);
        if (c == null) return;
        // Any other branch name, null included, ends the action without a change.
        if (!"Economy".equalsIgnoreCase(branch) && !"Military".equalsIgnoreCase(branch) && !"Politics".equalsIgnoreCase(branch)) {
            return;
        }
        if (WarBalance.setResearchFocus(state.day, branch, c)) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        return "Set research focus of " + countryName + " to " + branch;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getBranch() {
        return branch;
    }
}
