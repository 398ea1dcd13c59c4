/*
 * Lets an alliance member take over leadership when its computed power exceeds the current
 * leader's by more than half. execute checks membership and the leader, then compares
 * calculatePower for both sides. On success, every member of the old leader is repointed to the
 * attacker, and the alliance name, subsidies and mandatory-war setting move over. canUsurp applies
 * the same power test without changing anything.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

/**
 * Action to usurp leadership in an alliance.
 * A country can take over the leadership if it is significantly more powerful
 * than the current leader.
 */
public class UsurpLeadershipAction extends InputAction {
    
    public UsurpLeadershipAction() {
        super();
    }
    
    public UsurpLeadershipAction(int playerId) {
        this.playerId = playerId;
    }
    
    @Override
    public void execute(GameState state) {
        CountryState attacker = resolveSourceCountry(state);
        if (attacker == null) {
            AppSupport.platformConfig.log("UsurpLeadershipAction", "FAILED: resolveSourceCountry returned null");
            return;
        }

        if (!attacker.isAlly()) {
            AppSupport.platformConfig.log("UsurpLeadershipAction", "FAILED: " + attacker.getName() + " is not in an alliance");
            return;
        }

        String leaderName = attacker.getAllianceLeaderName();
        if (leaderName == null || leaderName.equals(attacker.getName())) {
            AppSupport.platformConfig.log("UsurpLeadershipAction", "FAILED: " + attacker.getName() + " is already the leader or leader is null");
            return;
        }

        // The leader is looked up by name; an unknown name ends the action without sending a
        // message.
        CountryState currentLeader = state.countries.get(leaderName);

        if (currentLeader == null) {
            return;
        }

        float attackerPower = calculatePower(attacker);
        float leaderPower = calculatePower(currentLeader);

        // The test is strictly greater than 1.5 times: against a leader of 200 the attacker needs
        // more than 300, and exactly 300 fails.
        if (attackerPower > leaderPower * 1.5f) {
            String oldAlliance = currentLeader.allianceName;
            
            // Every ally whose leader name matches is repointed, the attacker included, since it
            // matched the same name above.
            for (Object v : state.countries.values()) {
                CountryState c = (CountryState) v;
                if (c.isAlly() && leaderName.equals(c.getAllianceLeaderName())) {
                    c.setAllyOfCountryName(attacker.getName());
                }
            }

            attacker.allianceName = oldAlliance;
            attacker.setAllianceSubsidiesPercent(currentLeader.getAllianceSubsidiesPercent());
            attacker.setAllianceMandatoryWar(currentLeader.isAllianceMandatoryWar());
            
            // The old leader loses its alliance name, and its relation with the attacker drops by
            // 80.
            currentLeader.allianceName = null;
            currentLeader.modifyAiRelation(attacker.getName(), -80); 

            AppSupport.platformConfig.log("UsurpLeadershipAction", "SUCCESS: " + attacker.getName() + " usurped leadership from " + leaderName);
        } else {
            AppSupport.platformConfig.log("UsurpLeadershipAction", "FAILED: " + attacker.getName() + " power (" + attackerPower + ") not high enough compared to leader (" + leaderPower + ")");
        }
    }
    
    /**
     * Returns 0 for null. Example: 1000 gold, population 1,000,000, base strength 10, 100 infantry
     * and 5 tanks give 50 + 1010 + 100 + 20 = 1180.
     */
    private static float calculatePower(CountryState c) {
        if (c == null) return 0;
        float baseStrength = c.baseStrength + (c.getTotalPopulation() * 0.001f);
        return (c.gold * 0.05f) + baseStrength + c.infantry + (c.artillery * 2L) + (c.tanks * 4L) + (c.aircraft * 8L) + (c.ships * 15L);
    }

    public static boolean canUsurp(CountryState attacker, CountryState leader) {
        // Also false when both arguments are the same object.
        if (attacker == null || leader == null || attacker == leader) return false;
        return calculatePower(attacker) > calculatePower(leader) * 1.5f;
    }
    
    @Override
    public String describe() {
        return "UsurpLeadership()";
    }
}
