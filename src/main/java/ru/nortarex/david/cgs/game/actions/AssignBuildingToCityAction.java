/*
 * Moves count buildings of type key between a city and the country's unassigned pool, or between
 * two cities. execute checks availability at the source and free slots at the destination before
 * changing anything, so a failed check leaves the country untouched. It then decrements the source
 * and increments the destination. UNASSIGNED stands for the pool on either side.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.HashMap;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.MapHelpers;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

/** Перемещает здания страны между городами и нераспределённым пулом. */
public class AssignBuildingToCityAction extends InputAction {

    /** Значение {@link #fromCityId} / {@link #toCityId}: нераспределённый пул страны, а не город. */
    public static final int UNASSIGNED = -1;

    public String key;
    public int fromCityId = UNASSIGNED;
    public int toCityId = UNASSIGNED;
    public int count;

    public AssignBuildingToCityAction() {
    }

    public AssignBuildingToCityAction(int playerId, String key, int fromCityId, int toCityId, int count) {
        this.playerId = playerId;
        // Keys passed through this constructor are normalized; the no-argument constructor leaves
        // key for the caller to set.
        this.key = key != null ? BuildingUtils.normalizeKey(key) : null;
        this.fromCityId = fromCityId;
        this.toCityId = toCityId;
        this.count = count;
    }

    @Override
    public void execute(GameState game) {
        CountryState country = resolveSourceCountry(game);
        // Moves of zero or negative counts, and moves to the same place, are rejected outright.
        if (country == null || key == null || count <= 0 || fromCityId == toCityId) return;

        int have;
        if (fromCityId == UNASSIGNED) {
            // A country with no pool map simply has zero unassigned buildings.
            have = country.unassignedBuildings != null
                    ? ((Integer) MapHelpers.getOrZero(country.unassignedBuildings, key)).intValue() : 0;
        } else {
            have = country.placedCountInCity(fromCityId, key);
        }
        if (have < count) return;

        // Only city destinations are capacity-limited; the pool accepts any count.
        if (toCityId != UNASSIGNED && destinationFreeSlots(game, country, toCityId) < count) return;

        if (fromCityId == UNASSIGNED) {
            // The availability check guarantees the pool map exists and holds at least count here.
            int left = ((Integer) MapHelpers.getOrZero(country.unassignedBuildings, key)).intValue() - count;
            // A count that reaches zero is removed instead of being stored as 0.
            if (left > 0) country.unassignedBuildings.put(key, Integer.valueOf(left));
            else country.unassignedBuildings.remove(key);
        } else {
            country.removeBuildingFromCity(fromCityId, key, count);
        }

        if (toCityId == UNASSIGNED) {
            // The pool map is created lazily on the first return of buildings to it.
            if (country.unassignedBuildings == null) country.unassignedBuildings = new HashMap<>();
            country.unassignedBuildings.put(key,
                    Integer.valueOf(((Integer) MapHelpers.getOrZero(country.unassignedBuildings, key)).intValue() + count));
        } else {
            country.placeBuildingInCity(toCityId, key, count);
        }
    }

    /** Сколько ещё зданий {@link #key} помещается в город {@code cityId}. */
    private long destinationFreeSlots(GameState game, CountryState country, int cityId) {
        CityManager cm = game.cityManager;
        // A missing city manager or an unknown city id gives zero capacity, so the move is
        // rejected.
        if (cm == null) return 0L;
        int index = cm.indexOfId(cityId);
        if (index < 0) return 0L;
        UpgradeRegistry registry = game.upgradeRegistry();
        // The cost is kept at least 1, which guards the division below and covers a missing
        // registry (null params).
        int cost = Math.max(1, BuildingUtils.slotsPerBuilding(
                registry != null ? country.resolveUpgradeParams(registry, key) : null));
        // Example: level slots 10, used slots 4 and cost 2 give 6 / 2 = 3 buildings. Overfull
        // cities clamp to 0, and integer division drops partial fits.
        return Math.max(0L, BuildingUtils.slotsForLevel(cm.levels[index]) - country.cityUsedSlots(cityId)) / cost;
    }

    @Override
    public String describe() {
        return "AssignBuildingToCity(" + key + " x" + count + ": " + fromCityId + " -> " + toCityId + ")";
    }
}
