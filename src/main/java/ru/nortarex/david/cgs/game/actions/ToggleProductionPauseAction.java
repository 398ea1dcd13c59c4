/*
 * Flips whether one upgrade's production is paused for the acting country by adding or removing a
 * normalized key in that country's pausedProductions set. The key is built from customUpgradeKey
 * when present, otherwise from the upgradeType enum name.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.HashSet;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

/**
 * Toggles production pause state for a specific upgrade.
 */
public class ToggleProductionPauseAction extends InputAction {
    public CGSUpgradesMenu.UpgradeType upgradeType;
    public String customUpgradeKey;

    public ToggleProductionPauseAction() {
        super();
    }

    public ToggleProductionPauseAction(int playerId, CGSUpgradesMenu.UpgradeType upgradeType, String customUpgradeKey) {
        this.playerId = playerId;
        this.upgradeType = upgradeType;
        this.customUpgradeKey = customUpgradeKey;
    }

    @Override
    public void execute(GameState state) {
        CountryState c = resolveSourceCountry(state);
        if (c == null) return;
        // The custom key wins over upgradeType, and with both null the action does nothing. Either
        // form is stripped of underscores and lowercased with Locale.ROOT, so a name like
        // GOLD_MINE becomes "goldmine" on every device locale.
        String key = customUpgradeKey != null ? customUpgradeKey.replace("_", "").toLowerCase(java.util.Locale.ROOT) : (upgradeType != null ? upgradeType.name().replace("_", "").toLowerCase(java.util.Locale.ROOT) : null);
        if (key != null) {
            // The set is created on first use, so the first toggle for a country with no set
            // always pauses the upgrade.
            if (c.pausedProductions == null) c.pausedProductions = new HashSet<>();
            if (c.pausedProductions.contains(key)) {
                c.pausedProductions.remove(key);
            } else {
                c.pausedProductions.add(key);
            }
        }
    }

    @Override
    public String describe() {
        return "ToggleProductionPause(" + (customUpgradeKey != null ? customUpgradeKey : upgradeType) + ")";
    }
}
