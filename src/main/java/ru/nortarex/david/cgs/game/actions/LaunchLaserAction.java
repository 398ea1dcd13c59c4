/*
 * Fires a satellite laser at a map position on behalf of a country, using up one of the source
 * country's satellites.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.game.LaserSystem;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class LaunchLaserAction extends InputAction {
    public int targetX;
    public int targetY;
    public int ownerColorKey;
    public int targetColorKey;

    public LaunchLaserAction(int playerId, int targetX, int targetY, int launcherOwnerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.targetX = targetX;
        this.targetY = targetY;
        this.ownerColorKey = launcherOwnerColorKey;
        this.targetColorKey = targetColorKey;
    }

    public LaunchLaserAction() {
    }

    @Override
    public void execute(GameState gameState) {
        CountryState playerCountry = resolveSourceCountry(gameState);
        // When the source country resolves, it must hold at least one satellite, and one is
        // consumed before firing. When it does not resolve, the shot still fires with nothing
        // consumed.
        if (playerCountry != null) {
            long sats = playerCountry.satellites;
            if (sats <= 0) {
                AppSupport.platformConfig.error("LaunchLaserAction", "No satellites available for country: " + playerCountry.getName());
                return;
            }
            playerCountry.satellites = sats - 1;
        }
        // The shared LaserSystem is created on first use and stored in LaserSystem.instance, so
        // later actions reuse the same one.
        LaserSystem laser = LaserSystem.instance;
        if (laser == null) {
            laser = new LaserSystem();
            LaserSystem.instance = laser;
        }
        // Owner and target color keys come from the action itself, not from the resolved country.
        laser.fire(targetX, targetY, ownerColorKey, targetColorKey);
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return new StringBuilder("LaunchLaser(player=")
                   .append(Integer.toHexString(this.ownerColorKey))
                   .append(" to ").append(this.targetX).append(",").append(this.targetY).append(")").toString();
    }
}
