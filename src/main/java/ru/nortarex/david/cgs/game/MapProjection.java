/*
 * Converts world coordinates (map pixels, as cities store them) to the map tile under them,
 * clamped to the map, packed as x in the high and y in the low 32 bits.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;

public final class MapProjection {
    private MapProjection() {
    }

    public static long worldToTile(WarManager world, float x, float y) {
        int tx = Math.max(0, Math.min(world.width - 1, (int) Math.floor(x)));
        int ty = Math.max(0, Math.min(world.height - 1, (int) Math.floor(y)));
        return WarManager.packPair(tx, ty);
    }
}
