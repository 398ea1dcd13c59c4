/*
 * Starts one of three timed clickers for the acting country by writing end timestamps onto its
 * CountryState. execute picks the field group by type and takes the active duration and the
 * cooldown from WarBalance. It rejects a purchase only while the cooldown is still running after
 * the active window has ended. A successful purchase also clears any paused state for that
 * clicker.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.WarBalance;

public class BuyAutoclickerAction extends InputAction {
    public int type; // 0 = economic, 1 = diplomatic, 2 = military
    /**
     * Wall-clock time set by the two-argument constructor; execute reads its own clock instead.
     */
    public long activatedAtMs; 

    public BuyAutoclickerAction() {}

    public BuyAutoclickerAction(int playerId, int type) {
        this.playerId = playerId;
        this.type = type;
        this.activatedAtMs = System.currentTimeMillis();
    }

    @Override
    public String describe() { 
        String[] names = {"eco", "diplo", "mil"};
        // Types outside 0..2 print as the raw number, e.g. type=5 gives BuyAutoclicker(type=5),
        // rather than indexing past the array.
        return "BuyAutoclicker(type=" + (type >= 0 && type < 3 ? names[type] : type) + ")"; 
    }

    @Override
    public void execute(GameState state) {
        CountryState player = resolveSourceCountry(state);
        if (player == null) return;
        long now = System.currentTimeMillis();

        long duration = WarBalance.autoclickerIncome(type, player);
        // The cooldown is the same duration plus autoclickerCost for the level that upgradeLevel
        // returns, so when that cost is non-negative it ends at or after the active window.
        long cooldownMs = WarBalance.autoclickerIncome(type, player) + WarBalance.autoclickerCost(type, WarBalance.upgradeLevel(player, type, 1));

        switch(type) {
            case 0: // Economic
                // Example: active window ended at 1000, cooldown ends at 5000, now 3000 →
                // rejected; now 500 (still active) or 6000 (cooled down) → both timers restart
                // from now. The other two types follow the same rule.
                if (player.autoclickerCooldownEnd > now && player.autoclickerActiveEnd < now) return;
                player.autoclickerActiveEnd = now + duration;
                player.autoclickerCooldownEnd = now + cooldownMs;
                player.isAutoclickerPaused = false;
                player.autoclickerPausedRemainingMs = 0L;
                break;
            case 1: // Diplomatic
                if (player.diploClickerCooldownEnd > now && player.diploClickerActiveEnd < now) return;
                player.diploClickerActiveEnd = now + duration;
                player.diploClickerCooldownEnd = now + cooldownMs;
                player.isDiploClickerPaused = false;
                player.diploClickerPausedRemainingMs = 0L;
                break;
            case 2: // Military
                if (player.milClickerCooldownEnd > now && player.milClickerActiveEnd < now) return;
                player.milClickerActiveEnd = now + duration;
                player.milClickerCooldownEnd = now + cooldownMs;
                player.isMilClickerPaused = false;
                player.milClickerPausedRemainingMs = 0L;
                player.milClickerExpiredNotified = false;
                break;
        }

        // Reached for any type, including one the switch ignores.
        AppSupport.platformConfig.log("InputAction", describe());
    }
}
