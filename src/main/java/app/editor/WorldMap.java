/*
 * The map screen's view of the world: which country is at a map pixel, the map-level UI state of
 * founding a city (picking a site, the picked tile, the selection) and the panels it talks to,
 * and a hint line shown over the map.
 */
package app.editor;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.HudPanel;

public class WorldMap {

    /** Hands the city-founding request of the upgrades menu to this map. */
    public static class CityFoundListener {
        public final WorldMap worldMap;

        public CityFoundListener(WorldMap worldMap) {
            this.worldMap = worldMap;
        }
    }

    public final WarManager world;
    /** The world's free land (its blockedCells). */
    public final ColonizationMap freeLand;
    public final TileSelection tileSelection = new TileSelection();
    public HudPanel hud;
    public CGSUpgradesMenu upgradesMenu;
    public boolean pickingCitySite;
    public int pickedTileX = -1;
    public int pickedTileY = -1;
    /** Text shown over the map, and when it was set. */
    public String hint;
    public long hintTime;

    public WorldMap(WarManager world) {
        this.world = world;
        this.freeLand = world != null ? world.blockedCells : null;
    }

    /** Colour key of the nation controlling the map pixel, -1 for none. */
    public final int countryIdAt(int x, int y) {
        return world != null ? world.colorAt(x, y) : -1;
    }

    /** The country of a nation, or null. */
    public final CountryState getCountry(int colorKey) {
        NationInfo nation = world != null ? world.getPlayerByColor(colorKey) : null;
        GameState state = GameState.getInstance();
        return nation != null && state.countries != null ? state.countries.get(nation.name) : null;
    }

    public final boolean atWar(int a, int b) {
        return world != null && world.isAtWar(a, b);
    }

    public final void showHint(String text) {
        hint = text;
        hintTime = System.currentTimeMillis();
    }
}
