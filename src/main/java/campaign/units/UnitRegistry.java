/*
 * Every army unit on the map, keyed by unit id. update advances each unit one step and drops the
 * units whose removal timer ran out, then rebuilds the map's unit index.
 */
package campaign.units;

import com.badlogic.gdx.utils.IntMap;
import app.editor.WarManager;

import java.util.ArrayList;

public class UnitRegistry {
    public final IntMap<ArmyUnit> units = new IntMap<ArmyUnit>();

    public void update(float dt, WarManager map, int width, int height) {
        ArrayList<ArmyUnit> all = new ArrayList<ArmyUnit>();
        for (ArmyUnit unit : units.values()) all.add(unit);
        for (ArmyUnit unit : all) {
            if (!unit.update(dt, map, width, height)) units.remove(unit.id);
        }
        map.unitIndex.rebuild(this, width, height);
    }
}
