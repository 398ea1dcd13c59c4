/*
 * Plans a colony for the source country and, if the plan is valid, applies it to the war map. The
 * source's war-grid id is looked up by name, and ColonyRules plans either from the painted pixel
 * set or from the default cell count around (x, y). An invalid plan is logged with its reason and
 * nothing is changed; missing war state, colony rules or grid id make the action do nothing
 * without a log.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.editor.WarManager;

import java.util.Set;

import ru.nortarex.david.cgs.game.ColonyRules;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Plants a colony at the chosen site (x, y). If painted pixels are given, the
 * colony is planned from those instead.
 */
public class StartColonyAction extends InputAction {

    public int x;
    public int y;
    /**
     * Null in the two-argument constructor; an empty set is treated the same as null.
     */
    public Set<Long> pixels;

    public StartColonyAction() {
    }

    public StartColonyAction(int playerId, int x, int y) {
        this.playerId = playerId;
        this.x = x;
        this.y = y;
    }

    public StartColonyAction(int playerId, int x, int y, Set<Long> extraMask) {
        this(playerId, x, y);
        this.pixels = extraMask;
    }

    @Override
    public String describe() {
        StringBuilder v0 = new StringBuilder().append("StartColony(at ").append(this.x).append(",").append(this.y);
        // For example, at 3,4 with 12 pixels this gives "StartColony(at 3,4, painted 12 px)".
        String v2 = this.pixels != null ? ", painted " + this.pixels.size() + " px" : "";
        return Align.joinWithSuffix(v2, ")", v0);
    }

    @Override
    public void execute(GameState state) {
        WarManager war = state.warManager;
        CountryState source = resolveSourceCountry(state);
        if (war == null || source == null) {
            return;
        }
        ColonyRules colonies = state.colonyRules;
        if (colonies == null) {
            return;
        }
        int y2 = war.findNameId(source.getName());
        // A source with no id on the war grid cannot own cells, so the action is silently dropped.
        if (y2 == -1) {
            return;
        }
        ColonyRules.ColonyResult result;
        // Painted pixels take priority; the site x, y is still passed along to the painted-pixel
        // plan.
        if (this.pixels != null && !this.pixels.isEmpty()) {
            result = colonies.planWithPixels(state, war, source, y2, this.pixels, this.x, this.y);
        } else {
            result = colonies.planAt(state, war, source, y2, this.x, this.y, ColonyRules.defaultCells(), true, null);
        }
        if (!result.isValid()) {
            AppSupport.platformConfig.log("InputAction", this.describe() + " refused: " + result.reason);
            return;
        }
        // Only a result that passed isValid reaches apply, with the same grid id used for
        // planning.
        colonies.apply(war, source, y2, result);
    }
}
