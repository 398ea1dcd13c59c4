/*
 * Pins or unpins a production allocation key on the acting country. It adds the key to, or removes
 * it from, that country's pinnedAllocations set, which is created on first use.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.HashSet;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

public class PinProductionAllocationAction extends InputAction {
    public String key;
    public boolean pinned;

    public PinProductionAllocationAction() {}

    public PinProductionAllocationAction(int playerId, String key, boolean pinned) {
        this.playerId = playerId;
        // Keys are normalized once here, so add and remove in execute match the same stored form.
        // A null key makes execute do nothing.
        this.key = key != null ? BuildingUtils.normalizeKey(key) : null;
        this.pinned = pinned;
    }

    @Override
    public String describe() {
        return "PinProductionAllocation(" + key + " -> " + pinned + ")";
    }

    @Override
    public void execute(GameState s) {
        CountryState c = resolveSourceCountry(s);
        if (c == null || key == null) return;
        if (c.pinnedAllocations == null) c.pinnedAllocations = new HashSet<>();
        if (pinned) c.pinnedAllocations.add(key);
        else c.pinnedAllocations.remove(key);
    }
}
