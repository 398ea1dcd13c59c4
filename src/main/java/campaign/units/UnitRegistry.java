/*
 * Every army unit on the map, keyed by unit id.
 */
package campaign.units;

import app.core.IntMap;

public class UnitRegistry {
    public final IntMap<ArmyUnit> units = new IntMap<ArmyUnit>();
}
