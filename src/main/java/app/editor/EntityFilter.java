/*
 * A predicate whose meaning depends on aux. For codes 0 to 2 it checks a building, silo or air
 * defense site against the current owner of its map cell in a WarManager. Any other code checks
 * whether a country pair names the given tag, ignoring case.
 */
package app.editor;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class EntityFilter implements Predicate<Object> {

    public final int aux;

    public final Object source;

    public EntityFilter(int aux, Object source) {
        this.aux = aux;
        this.source = source;
    }

    @Override
    public final boolean test(Object t) {
        switch (this.aux) {
            case 0: {
                // Case 0 is true when the cell's owner differs from the building's recorded owner.
                // For a building whose owner still holds the cell, it is true only if that owner
                // is not the selected one and takes part in no unfinished war.
                WarManager state = (WarManager) this.source;
                WarManager.Building building = (WarManager.Building) t;
                int owner = state.colorAt(building.x, building.y);
                if (owner != building.ownerColorKey) {
                    return true;
                }
                if (building.ownerColorKey == state.selectedId) {
                    return false;
                }
                // True only while the owner takes part in no ongoing war
                boolean atWar = false;
                ArrayList<?> wars = state.wars;
                for (int i = 0; i < wars.size(); i++) {
                    WarManager.War war = (WarManager.War) wars.get(i);
                    if (!war.ended
                            && (war.from.id == building.ownerColorKey
                            || war.to.id == building.ownerColorKey)) {
                        atWar = true;
                        break;
                    }
                }
                return !atWar;
            }
            case 1: {
                WarManager.Launcher silo = (WarManager.Launcher) t;
                // A silo matches when the owner of its cell differs from the owner it records.
                return ((WarManager) this.source).colorAt(silo.x, silo.y) != silo.ownerColorKey;
            }
            case 2: {
                WarManager.Artillery site = (WarManager.Artillery) t;
                // A site matches the same way, when its cell's owner differs from its recorded
                // owner.
                return ((WarManager) this.source).colorAt(site.x, site.y) != site.ownerColorKey;
            }
        }
        // For any other code, source is a tag string and t a CountryPair, matched when either side
        // equals the tag, ignoring case.
        return ((MapEditor.CountryPair) t).first.equalsIgnoreCase((String) this.source) || ((MapEditor.CountryPair) t).second.equalsIgnoreCase((String) this.source);
    }
}
