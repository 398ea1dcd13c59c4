/*
 * Per-nation score for the country list: a nation's share of the world's combined power
 * (WarManager.powerOf), 0 for an unknown nation.
 */
package editor;

import app.editor.WarManager;

public class WorldStats {
    public final WarManager world;

    public WorldStats(WarManager world) {
        this.world = world;
    }

    public final double getScore(int colorKey) {
        double total = 0.0;
        for (int key : world.playersByColor.keySet()) total += world.powerOf(key);
        return total > 0.0 ? world.powerOf(colorKey) / total : 0.0;
    }
}
