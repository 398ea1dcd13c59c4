/*
 * Every army unit on the map, keyed by unit id.
 */
package campaign.units;

import com.badlogic.gdx.utils.IntMap;

public class UnitRegistry {
    public final IntMap<ArmyUnit> units = new IntMap<ArmyUnit>();
}
