/*
 * Applies several production allocation lines at once, all or nothing. The constructor normalizes
 * keys and drops entries whose key or value is null. execute first sums what the country's lines
 * would become, with decreed values clamped to 0..1000 and other lines kept as they are. It writes
 * the decreed values only if that sum is at most 1000. Decree keys that are not already lines of
 * the country are ignored.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.HashMap;
import java.util.Map;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/** One-shot production decree: sets several allocation lines at once. */
public class SetProductionDecreeAction extends InputAction {
    public HashMap<String, Integer> allocation;

    public SetProductionDecreeAction() {
    }

    public SetProductionDecreeAction(int player, Map<String, Integer> allocation) {
        this.playerId = player;
        this.allocation = new HashMap<>();
        if (allocation != null) {
            for (Map.Entry<String, Integer> e : allocation.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    this.allocation.put(BuildingUtils.normalizeKey(e.getKey()), e.getValue());
                }
            }
        }
    }

    @Override
    public void execute(GameState state) {
        CountryState c = resolveSourceCountry(state);
        // Without an existing allocation map there are no lines to update, and unlike the
        // single-line action none is created here.
        if (c == null || allocation == null || c.productionAllocation == null) return;
        // The decree is rejected as a whole if the resulting total exceeds 1000 permille
        int total = 0;
        for (Map.Entry<String, Integer> e : c.productionAllocation.entrySet()) {
            Integer nv = allocation.get(e.getKey());
            // Example: lines {a=400, b=300} and decree {a=800} give 800+300 = 1100, so nothing
            // changes; a decree of {a=600} gives 900 and is applied.
            int val = (nv != null) ? clamp(nv)
                : (e.getValue() != null) ? e.getValue() : 0;
            total += val;
        }
        if (total > 1000) return;
        for (Map.Entry<String, Integer> e : c.productionAllocation.entrySet()) {
            Integer nv = allocation.get(e.getKey());
            if (nv != null) {
                e.setValue(clamp(nv));
            }
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(1000, v));
    }

    @Override
    public String describe() {
        return "SetProductionDecree(" + (allocation != null ? allocation.size() : 0) + " lines)";
    }
}
