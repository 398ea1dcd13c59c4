/*
 * Carries out a nuclear launch from a silo to a target cell. It takes one nuclear weapon from the
 * source country, and opens a war if the owner and target are not already linked in WarManager. It
 * records one use on the matching launcher and spawns the strike effect. A turn is recorded for
 * achievements when the local player launched. Nothing happens without a war manager.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.WarManager;

import app.game.Achievements;
import app.game.Effects;
import app.game.GameStatistics;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class LaunchNukeAction extends InputAction {
    public int siloX;
    public int siloY;
    public int targetX;
    public int targetY;
    public int ownerColorKey;
    public int targetColorKey;

    public LaunchNukeAction(int playerId, int siloX, int siloY, int targetX, int targetY, int ownerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.siloX = siloX;
        this.siloY = siloY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.ownerColorKey = ownerColorKey;
        this.targetColorKey = targetColorKey;
    }

    public LaunchNukeAction() {
    }

    @Override
    public void execute(GameState gameState) {
        WarManager warManager = gameState.warManager;
        if (warManager == null) return;

        CountryState playerCountry = resolveSourceCountry(gameState);
        // One weapon is deducted per execution from the resolved country; the count is not
        // compared against zero here.
        if (playerCountry != null) {
            playerCountry.nuclearWeapons -= 1L;
        }

        // Striking a country not yet at war starts a war, paid by a casus belli or diplomacy points
        if (ownerColorKey != targetColorKey && !warManager.hasBorder(ownerColorKey, targetColorKey)) {
            if (playerCountry != null) {
                // An active casus belli against the target is used up first. Otherwise 100
                // diplomacy points are deducted only if the country holds at least 100, and
                // declareWar below runs in both cases.
                if (playerCountry.hasCasusBelliAgainst(targetColorKey, gameState.day)) {
                    playerCountry.consumeCasusBelliAgainst(targetColorKey);
                } else {
                    long cost = 100L;
                    long dp = playerCountry.getDiplomacyPoints();
                    if (dp >= cost) playerCountry.addDiplomacyPoints(-cost);
                }
            }
            warManager.declareWar(ownerColorKey, targetColorKey, "Nuclear Strike", false);
        }

        // Launchers are matched by silo coordinates and owner color key. Only the first match gets
        // its launchesUsed count raised, and a strike from a position with no matching launcher
        // changes no launcher.
        for (int i = 0; i < warManager.listeners2.size(); i++) {
            WarManager.Launcher launcher = warManager.listeners2.get(i);
            if (launcher.x == siloX && launcher.y == siloY && launcher.ownerColorKey == ownerColorKey) {
                launcher.launchesUsed++;
                break;
            }
        }

        Effects.getInstance().spawnNukeEffect(siloX, siloY, targetX, targetY, ownerColorKey, targetColorKey);

        // The local player is recognised by comparing country names rather than object identity.
        if (playerCountry != null && gameState.playerCountry != null && playerCountry.getName().equals(gameState.playerCountry.getName())) {
            Achievements.getInstance().recordTurn(gameState.day);
            GameStatistics.getInstance().nukesLaunched++;
        }
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return new StringBuilder("LaunchNuke(player=")
                   .append(Integer.toHexString(this.ownerColorKey))
                   .append(" from ").append(this.siloX).append(",").append(this.siloY)
                   .append(" to ").append(this.targetX).append(",").append(this.targetY).append(")").toString();
    }
}
