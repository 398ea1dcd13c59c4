/*
 * Map tiles picked on the world map (packed x << 32 | y) and the id of the entity in focus
 * (Integer.MIN_VALUE for none).
 */
package app.editor;

import java.util.HashSet;

public class TileSelection {
    public final HashSet<Long> tiles = new HashSet<Long>();
    public int focusId = Integer.MIN_VALUE;

    public final void clear() {
        tiles.clear();
    }
}
