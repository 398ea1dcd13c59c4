/*
 * Warm-up cache of a world's war grids: warmUp builds the march distance fields of both sides of
 * every ongoing war ahead of the first frame, so armies do not wait for them.
 */
package app.editor;

import java.util.ArrayList;

public final class GridCache {
    public final WarManager world;

    public GridCache(WarManager world) {
        this.world = world;
    }

    public void warmUp() {
        for (WarManager.War war : new ArrayList<WarManager.War>(world.wars)) {
            if (war.ended) continue;
            world.flowGridFor(war.from.id, war.to.id);
            world.flowGridFor(war.to.id, war.from.id);
        }
    }
}
