/*
 * An action on the world map posted from its HUD. Code 0 cancels picking a site for a new city:
 * the pick mode, the picked tile and the selection are dropped and the HUD's cancel button hides.
 */
package app.editor;

import ru.nortarex.david.cgs.menus.HudPanel;

public final class WorldMapTask implements Runnable {
    public final WorldMap map;
    public final int code;

    public WorldMapTask(WorldMap map, int code) {
        this.map = map;
        this.code = code;
    }

    @Override
    public void run() {
        if (code != 0) return;
        map.pickingCitySite = false;
        map.pickedTileX = -1;
        map.pickedTileY = -1;
        map.tileSelection.clear();
        map.hint = null;
        HudPanel hud = map.hud;
        if (hud != null) {
            hud.cancelVisible = false;
            hud.cancelAction = null;
        }
    }
}
