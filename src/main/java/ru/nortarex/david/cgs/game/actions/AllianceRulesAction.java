/*
 * Lets the leader of the source country's alliance set the bloc's subsidy percentage and its
 * mandatory-war flag. Leadership is checked through getAllianceLeaderName, and any other country's
 * request is ignored.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Лидер альянса устанавливает правила блока.
 */
public class AllianceRulesAction extends InputAction {

    public int subsidiesPercent;
    public boolean mandatoryWar;

    public AllianceRulesAction() {
    }

    public AllianceRulesAction(int playerId, int subsidiesPercent, boolean mandatoryWar) {
        this.playerId = playerId;
        this.subsidiesPercent = subsidiesPercent;
        this.mandatoryWar = mandatoryWar;
    }

    @Override
    public void execute(GameState game) {
        CountryState q = resolveSourceCountry(game);
        if (q == null) return;

        String leaderName = q.getAllianceLeaderName();
        // A country with no alliance, or one that is only a member, changes nothing.
        if (leaderName == null || !leaderName.equals(q.getName())) {
            return; // Только лидер может менять правила
        }

        // The value is stored exactly as passed; this method does no range checking.
        q.setAllianceSubsidiesPercent(subsidiesPercent);
        q.setAllianceMandatoryWar(mandatoryWar);
        AppSupport.platformConfig.log("AllianceRulesAction", q.getName() + " updated alliance rules: Subsidies = " + subsidiesPercent + ", MandatoryWar = " + mandatoryWar);
    }

    @Override
    public String describe() {
        return "AllianceRules(subsidies=" + subsidiesPercent + ", mandatoryWar=" + mandatoryWar + ")";
    }
}
