/*
 * Per-country territory figures read from the world: a country's index is its nation's colour
 * key (found by country name), its count the pixels that nation holds.
 */
package app.editor;

public class TerritoryTable {
    public final WarManager world;

    public TerritoryTable(WarManager world) {
        this.world = world;
    }

    public final int indexOf(String countryName) {
        return world.findNameId(countryName);
    }

    public final int countOf(int colorKey) {
        NationInfo nation = world.getPlayerByColor(colorKey);
        return nation != null ? nation.pixels : 0;
    }

    public final double getTerritoryValue(int colorKey) {
        return world.getTerritoryValue(colorKey);
    }
}
