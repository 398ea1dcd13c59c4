/*
 * Turns one diplomat click into diplomacy points for the issuing player's country. A base weight
 * from the diplomat level is scaled by the epoch speed and floored at 1. It is then raised by the
 * institution multiplier before addDiplomacyPoints is called. Nothing happens if the source
 * country or the player state cannot be resolved.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.UiDraw;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.PlayerState;

/**
 * Diplomat generates diplomacy points via a map click.
 */
public class ClickDiplomacyAction extends InputAction {

    public boolean debugCheatMode;

    public ClickDiplomacyAction() {
    }

    public ClickDiplomacyAction(int playerId, boolean debugCheatMode) {
        this.playerId = playerId;
        this.debugCheatMode = debugCheatMode;
    }

    @Override
    public void execute(GameState state) {
        CountryState cs = resolveSourceCountry(state);
        PlayerState ps = resolvePlayerState(state);
        if (cs == null || ps == null) return;

        long baseWeight = debugCheatMode ? (long) ps.diplomatLevel * 100 : CountryState.diplomatClickPower(ps.diplomatLevel);
        
        float speed = ru.nortarex.david.cgs.game.EpochManager.getInstance().getSpeedMultiplier();
        // Speeds above 1 are doubled again. Speed 1.5 becomes 3, so a base of 10 gives weight 30,
        // while speed 0.5 stays as is and gives 5.
        if (speed > 1.0f) speed *= 2.0f;
        long weight = Math.max(1L, (long) (baseWeight * speed));

        // Мультиплиер складываем к итоговому weight с fraction-аккумулятором —
        // дробная часть не теряется при truncate в long, а копится между кликами.
        float mult = InstitutionRules.totalMultiplier(15, cs);
        if (mult > 1f) {
            // Example: weight 3, mult 1.5 and a stored frac of 0.4 give extra 1.9. So 1 point is
            // added now and 0.9 is kept for the next click.
            float extra = weight * (mult - 1f) + cs.diplomacyFrac;
            long whole = (long) extra;
            cs.diplomacyFrac = extra - whole;
            weight += whole;
        }

        cs.addDiplomacyPoints(weight);
        int debugLevel = UiDraw.debugLevel;
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return "ClickDiplomacy(cheat=" + debugCheatMode + ")";
    }
}
