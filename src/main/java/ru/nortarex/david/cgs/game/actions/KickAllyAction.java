/*
 * Removes a country from the acting country's alliance, but only when the actor leads that
 * alliance and the target is one of its members. The target's alliance flag and leader name are
 * cleared. Any country that listed the target as its alliance leader is released the same way. The
 * target's opinion of the kicker then drops sharply. Each failure path and the success are
 * reported under the KickAllyAction tag instead of being raised as errors.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class KickAllyAction extends InputAction {
    public String targetCountryName;

    public KickAllyAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    public KickAllyAction() {
    }

    @Override
    public void execute(GameState gameState) {
        CountryState playerCountry = resolveSourceCountry(gameState);
        if (playerCountry == null) {
            AppSupport.platformConfig.log("KickAllyAction", "FAILED: resolveSourceCountry returned null");
            return;
        }

        // targetCountryName must be non-null, because the ConcurrentHashMap behind countriesByName
        // rejects null keys with NullPointerException.
        CountryState targetCountry = gameState.countriesByName.get(targetCountryName);
        if (targetCountry == null) {
            AppSupport.platformConfig.log("KickAllyAction", "FAILED: target '" + targetCountryName + "' not found in worldCountries");
            return;
        }

        String playerLeader = playerCountry.getAllianceLeaderName();
        AppSupport.platformConfig.log("KickAllyAction", "execute: player=" + playerCountry.getName()
            + " leader=" + playerLeader
            + " target=" + targetCountryName
            + " targetIsAlly=" + targetCountry.isAlly()
            + " targetLeader=" + targetCountry.getAllianceLeaderName());

        // Only the leader may kick: the player's alliance leader name must be the player's own
        // name, so a member whose leader is someone else is refused.
        if (playerLeader == null || !playerLeader.equals(playerCountry.getName())) {
            AppSupport.platformConfig.log("KickAllyAction", "FAILED: player is not leader (leaderName=" + playerLeader
                + " playerName=" + playerCountry.getName() + ")");
            return;
        }

        // The membership test is delegated to CountryState.isInSameAlliance with the full country
        // map.
        if (!targetCountry.isInSameAlliance(playerCountry.getName(), gameState.countriesByName)) {
            AppSupport.platformConfig.log("KickAllyAction", "FAILED: target not in same alliance (isAlly=" + targetCountry.isAlly()
                + " targetLeader=" + targetCountry.getAllianceLeaderName() + ")");
            return;
        }

        targetCountry.setAlly(false);
        targetCountry.setAllyOfCountryName(null);

        // Countries that followed the kicked country as their leader leave too
        for (CountryState country : gameState.countriesByName.values()) {
            if (country == targetCountry) continue;
            // Only direct followers of the kicked country are released; a country whose leader is
            // one of those followers keeps its alliance fields.
            if (country.isAlly() && targetCountry.getName().equals(country.getAllianceLeaderName())) {
                country.setAlly(false);
                country.setAllyOfCountryName(null);
            }
        }

        // Only the kicked country's opinion of the kicker changes, by -60; the released followers'
        // opinions are untouched.
        targetCountry.modifyAiRelation(playerCountry.getName(), -60);
        AppSupport.platformConfig.log("KickAllyAction", "SUCCESS: " + targetCountry.getName() + " was kicked from alliance by " + playerCountry.getName());
    }

    @Override
    public String describe() {
        return new StringBuilder("KickAlly(target=").append(this.targetCountryName).append(")").toString();
    }
}
