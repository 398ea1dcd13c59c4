/*
 * Adds to the map screen's selection every tile owned by each homeland in the player's land
 * integrations, then rebuilds the map state. The click sound always plays, but nothing else
 * happens without a context, a player or an integrations list.
 */
package app.ui;

import app.editor.MapScreen;
import app.game.SoundManager;
import java.util.HashSet;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.BaseActor;

// Selects on the map screen the tiles of every homeland in the player's land integrations.
public final class IntegrateLandButton extends BaseActor {
    public final LandIntegrationScreen owner;

    public IntegrateLandButton(LandIntegrationScreen owner, int x, int y, int width, int height) {
        super(x, y, width, height, true, true);
        this.owner = owner;
    }

    @Override
    public void act() {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        LandIntegrationScreen screen = owner;
        if (screen.context != null) {
            MapScreen outer = screen.context.outer;
            CountryState player = GameState.get().playerCountry;
            if (player != null && player.landIntegrations != null) {
                for (int i = 0; i < player.landIntegrations.size(); i++) {
                    CountryState.ConqueredRegion region = player.landIntegrations.get(i);
                    // Null entries are skipped. Tiles from several regions are merged into
                    // selectedCells, which keeps the earlier selection.
                    if (region != null) {
                        HashSet<Long> tiles = outer.getTilesOwnedBy(region.homelandKey);
                        outer.selectedCells.addAll(tiles);
                    }
                }
                // After the selection is built, pending tiles and the city layout are reset,
                // auto-progress is turned on and the snapshot is refreshed.
                outer.pendingTiles.clear();
                outer.cityLayout.reset();
                outer.autoProgress = true;
                outer.refreshSnapshot(true);
            }
        }
    }
}
