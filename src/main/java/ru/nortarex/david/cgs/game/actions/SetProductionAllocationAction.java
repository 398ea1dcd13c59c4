/*
 * Sets the share, in permille, of one production line for the acting country. The constructor
 * normalizes the key through BuildingUtils. execute creates the allocation map and the pinned set
 * if they are missing, and adds the line at zero if it is absent. It then hands the change to
 * BuildingUtils.setAllocation, with a cap worked out for that line.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.HashMap;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class SetProductionAllocationAction extends InputAction {
    public String key;
    public int permille;

    /**
     * The no-arg constructor leaves key null, so execute does nothing until key is set.
     */
    public SetProductionAllocationAction() {
    }

    public SetProductionAllocationAction(int player, String key, int permille) {
        this.playerId = player;
        // A null key stays null, and execute then returns without touching the country.
        this.key = (key == null) ? null : BuildingUtils.normalizeKey(key);
        this.permille = permille;
    }

    @Override
    public void execute(GameState state) {
        CountryState sourceCountry = resolveSourceCountry(state);
        if (sourceCountry == null) return;
        if (key == null) return;

        if (sourceCountry.productionAllocation == null) {
            sourceCountry.productionAllocation = new HashMap<>();
        }

        if (sourceCountry.pinnedAllocations == null) {
            sourceCountry.pinnedAllocations = new HashSet<>();
        }

        // Make sure the line exists before its share is changed
        if (!sourceCountry.productionAllocation.containsKey(key)) {
             sourceCountry.productionAllocation.put(key, 0);
        }

        // The cap is computed after the zero seed, so allocationCap always sees the line in the
        // map.
        BuildingUtils.setAllocation(
            sourceCountry.productionAllocation,
            sourceCountry.pinnedAllocations,
            key,
            permille,
            BuildingUtils.allocationCap(sourceCountry, sourceCountry.productionAllocation, key)
        );
    }

    @Override
    public String describe() {
        return "SetProductionAllocation(" + key + " -> " + permille + "\u2030)";
    }
}
