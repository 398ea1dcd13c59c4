/*
 * Applies a production boost for one building category of the issuing player's country. The
 * constructor normalises the category key once. execute looks up the source country and passes the
 * key to applyClickBoost, skipping when either the country or the key is missing.
 */
package ru.nortarex.david.cgs.game.actions;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.BuildingUtils;

/**
 * Applies a click-driven production boost to the player's country.
 */
public class ClickBoostProductionAction extends InputAction {

    /** Normalised category key. */
    public String key;

    public ClickBoostProductionAction() {
    }

    public ClickBoostProductionAction(int playerId, String categoryKey) {
        this.playerId = playerId;
        // A null category stays null, which makes execute a no-op.
        this.key = categoryKey != null ? BuildingUtils.normalizeCategoryKey(categoryKey) : null;
    }

    @Override
    public void execute(GameState state) {
        CountryState cs = resolveSourceCountry(state);
        if (cs == null || key == null) return;
        cs.applyClickBoost(key);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClickBoostProduction(");
        sb.append(key).append(")");
        return sb.toString();
    }
}
