/*
 * Buys one level of an autoclicker upgrade for the acting country, where the upgrade is identified
 * by a mode index and a track index. The pair must pass WarBalance.isValidUpgrade, the current
 * level must be below 200, and WarBalance must produce a cost that executeUpgradePurchase accepts.
 * Only then does the level rise by one. A purchase by the local player's country also increments
 * and saves the global upgrade statistic.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Purchases an Autoclicker upgrade for the source country.
 */
public class UpgradeAutoclickerAction extends InputAction {

    public int mode;
    public int track;

    public UpgradeAutoclickerAction() {
        super();
    }

    public UpgradeAutoclickerAction(int playerId, int mode, int track) {
        this.playerId = playerId;
        this.mode = mode;
        this.track = track;
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) return;

        if (!ru.nortarex.david.cgs.game.WarBalance.isValidUpgrade(mode, track)) return;
        int level = source.getAutoclickerUpgradeLevel(mode, track);
        // The cap allows level 199 to reach 200 but nothing beyond it.
        if (level >= 200) return;

        ru.nortarex.david.cgs.game.UpgradeCost cost = ru.nortarex.david.cgs.game.WarBalance.createUpgradeCost(source, mode, track);
        if (cost == null) return;

        if (source.executeUpgradePurchase(cost)) {
            // The level is raised only after the purchase reports success, so a failed payment
            // leaves it unchanged.
            source.setAutoclickerUpgradeLevel(mode, track, level + 1);
            if (source == state.playerCountry) {
                app.game.GameStatistics stats = app.game.GameStatistics.getInstance();
                stats.upgradesPurchased++;
                stats.save();
            }
            AppSupport.logger.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        // Indices 0 to 2 map to these labels, so mode 2 with track 0 prints "mil" and "duration".
        // Any other index is printed as its number.
        String[] modes = {"eco", "diplo", "mil"};
        String[] tracks = {"duration", "cooldown", "tempo"};
        String mStr = (mode >= 0 && mode < modes.length) ? modes[mode] : String.valueOf(mode);
        String tStr = (track >= 0 && track < tracks.length) ? tracks[track] : String.valueOf(track);
        return "UpgradeAutoclicker(mode=" + mStr + ", track=" + tStr + ")";
    }
}
