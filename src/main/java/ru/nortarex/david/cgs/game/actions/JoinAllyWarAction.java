/*
 * Lets a country enter an existing war on the side of a partner that is already fighting the
 * chosen enemy. allyAtWarWith finds such a partner. It checks alliance members first, then the
 * country's puppet master, then the country's own puppets in name order. execute needs that check
 * to pass, may switch to the ally the player named, and declares war through WarManager. It then
 * raises the ally's opinion of the joining country and, for the local player, shows a toast.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.MapScreen;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;

public class JoinAllyWarAction extends InputAction {
    public String enemyName;
    public String allyName;

    public JoinAllyWarAction(int playerId, String enemyName, String allyName) {
        this.playerId = playerId;
        this.enemyName = enemyName;
        this.allyName = allyName;
    }

    public JoinAllyWarAction() {
    }

    /**
     * Returns an alliance member, the puppet master or one of the player's puppets that is
     * already at war with the enemy, or null if there is none.
     */
    public static CountryState allyAtWarWith(GameState gs, CountryState player, CountryState enemy) {
        // No partner is returned when any input is missing or a country is paired with itself.
        if (gs == null || player == null || enemy == null || player == enemy) return null;
        WarManager wm = gs.warManager;
        if (wm == null) return null;
        // A country already at war with the enemy, or one that shares an alliance leader with it,
        // has nothing to join, so it gets null.
        if (AllianceHelper.areAtWar(wm, player, enemy)) return null;
        if (AllianceHelper.sameLeader(player, enemy, 0)) return null;
        ConcurrentHashMap<String, CountryState> all = gs.countriesByName;
        if (player.isAlly()) {
            String leader = player.getAllianceLeaderName();
            // Every member listed under the shared leader is checked in the order
            // AllianceHelper.listMembers returns them, and the first one at war with the enemy
            // wins.
            for (CountryState ally : AllianceHelper.listMembers(all, leader, 0)) {
                if (ally == player) continue;
                if (AllianceHelper.areAtWar(wm, ally, enemy)) return ally;
            }
        }
        // A puppet can also follow its master into the master's war, but only after no alliance
        // member matched.
        if (player.isPuppet() && player.getPuppetMasterName() != null) {
            CountryState master = all.get(player.getPuppetMasterName());
            if (master != null && AllianceHelper.areAtWar(wm, master, enemy)) return master;
        }
        // Puppets are found by scanning every country for one whose master name equals the
        // player's name.
        ArrayList<CountryState> myPuppets = new ArrayList<CountryState>();
        for (CountryState c : all.values()) {
            if (c == null) continue;
            if (c.isPuppet() && player.getName().equals(c.getPuppetMasterName())) {
                myPuppets.add(c);
            }
        }
        // The map's values have no fixed order, so sorting by name makes the chosen puppet the
        // same on every run.
        Collections.sort(myPuppets, AllianceHelper.BY_NAME);
        for (CountryState ally : myPuppets) {
            if (AllianceHelper.areAtWar(wm, ally, enemy)) return ally;
        }
        return null;
    }

    @Override
    public void execute(GameState gameState) {
        CountryState playerState = resolveSourceCountry(gameState);
        WarManager wm = gameState.warManager;
        if (playerState == null || wm == null) return;
        // Without an enemy name the action is dropped before any lookup, because the map rejects
        // null keys.
        if (enemyName == null) return;

        ConcurrentHashMap<String, CountryState> countriesByName = gameState.countriesByName;
        CountryState enemy = countriesByName.get(enemyName);
        CountryState ally = (allyName != null) ? countriesByName.get(allyName) : null;
        if (enemy == null) return;

        // The eligibility check decides whether the action proceeds at all. The named ally is used
        // only as an override after that check passes.
        CountryState allyToUse = allyAtWarWith(gameState, playerState, enemy);
        if (allyToUse == null) return;
        // The player's chosen ally replaces the found one only if that ally is a partner (alliance
        // member, puppet master or own puppet) and is itself at war with the enemy; otherwise the
        // first partner found is kept.
        if (ally != null && AllianceHelper.areAtWar(wm, ally, enemy)
                && ((playerState.isAlly() && AllianceHelper.sameLeader(playerState, ally, 0))
                || (playerState.isPuppet() && ally.getName().equals(playerState.getPuppetMasterName()))
                || (ally.isPuppet() && playerState.getName().equals(ally.getPuppetMasterName())))) {
            allyToUse = ally;
        }

        // WarManager works with name ids, and -1 means a name is unknown to it, so the declaration
        // is skipped.
        int playerNameId = wm.findNameId(playerState.getName());
        int enemyNameId = wm.findNameId(enemy.getName());
        if (playerNameId == -1 || enemyNameId == -1) return;

        // If the enemy attacked the ally in an open war, the reason becomes "Defending Ally"; any
        // other case, including the ally being the attacker, keeps "Calling Allies".
        String cb = "Calling Allies";
        for (WarManager.War war : wm.wars) {
            if (war == null || war.ended) continue;
            if (war.from == null || war.to == null) continue;
            if (allyToUse.getName().equals(war.to.name) && enemy.getName().equals(war.from.name)) {
                cb = "Defending Ally";
                break;
            }
        }

        // A null result from declareWar ends the action, so a failed declaration leaves relations
        // and UI untouched.
        if (wm.declareWar(playerNameId, enemyNameId, cb, true) == null) return;

        // The ally's AI opinion of the joining country rises by 10. The synced player relation and
        // the toast apply only when the joining country is the local player.
        allyToUse.modifyAiRelation(playerState.getName(), 10);
        if (playerState == gameState.playerCountry) {
            allyToUse.syncPlayerRelation(allyToUse.getAiRelation(playerState.getName()));
            MapScreen screen = MapScreen.instance;
            if (screen != null) {
                screen.showToast(LanguageManager.format(
                        "alliance_toast_joined_war", allyToUse.getLocalizedName(), enemy.getLocalizedName()));
            }
        }
        // The platform config is checked for null before this final describe() entry is passed on.
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        return new StringBuilder("JoinAllyWar(enemy=")
                .append(enemyName)
                .append(", ally=")
                .append(allyName)
                .append(")").toString();
    }
}
