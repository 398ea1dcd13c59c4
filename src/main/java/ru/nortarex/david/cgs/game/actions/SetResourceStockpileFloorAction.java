/*
 * Records a minimum stockpile level for one resource on the acting country. The resource name is
 * lower-cased with Locale.ROOT to form the map key, so names that differ only in case share one
 * entry. The floor is clamped to 0..MAX_FLOOR and replaces any earlier floor for that resource.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.HashMap;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class SetResourceStockpileFloorAction extends InputAction {
    private static final long MAX_FLOOR = 100_000_000L;

    public String resource;
    public long floor;

    public SetResourceStockpileFloorAction() {
    }

    public SetResourceStockpileFloorAction(int player, String resource, long floor) {
        this.playerId = player;
        this.resource = resource;
        this.floor = floor;
    }

    @Override
    public void execute(GameState state) {
        CountryState sourceCountry = resolveSourceCountry(state);
        if (sourceCountry == null || resource == null || resource.isEmpty()) return;
        if (sourceCountry.resourceStockpileFloor == null) {
            sourceCountry.resourceStockpileFloor = new HashMap<>();
        }
        long clamped = Math.max(0, Math.min(MAX_FLOOR, floor));
        sourceCountry.resourceStockpileFloor.put(resource.toLowerCase(Locale.ROOT), clamped);
        // The log shows the requested floor, not the stored one: a floor of -5 is stored as 0 but
        // described as -5.
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return "SetResourceStockpileFloor(" + resource + "=" + floor + ")";
    }
}
