/*
 * When tiles are selected, groups them by the id the world grid holds for each one, skipping -1,
 * this player's own id and coordinates outside the grid, then calls applyBorderSet once per other
 * id. The player's stat is read before and after, and a toast shows the gain, clamped at zero.
 */
package app.editor;

import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SandboxBorderListener implements MapScreen.Callback2 {
    public final MapScreen owner;
    public final int playerId;

    public SandboxBorderListener(MapScreen owner, int playerId) {
        this.owner = owner;
        this.playerId = playerId;
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onSelectionChanged(AbstractSet tiles) {
        MapScreen e = owner;
        if (e.world == null) return;
        if (tiles.isEmpty()) return;
        IntGrid grid = e.world.colorGrid;
        if (grid == null) return;
        int idx = playerId;
        Map<Integer, Set<Long>> bordersByEnemy = new HashMap<>();
        for (Object tile : tiles) {
            // Tile keys pack x in the high 32 bits and y in the low 32; for example (3L << 32) | 7
            // is x 3, y 7.
            Long key = (Long) tile;
            int x = (int) (key >> 32);
            int y = (int) (key & 0xFFFFFFFFL);
            if (x < 0 || x >= grid.width || y < 0 || y >= grid.height) continue;
            int oid = grid.get(x, y);
            if (oid == -1 || oid == idx) continue;
            Set<Long> pairs = bordersByEnemy.get(oid);
            if (pairs == null) {
                pairs = new HashSet<>();
                bordersByEnemy.put(oid, pairs);
            }
            pairs.add(key);
        }
        var player = e.world.getPlayerByColor(idx);
        // Without a player both readings are 0, so the toast shows 0.
        e.world.refresh();
        double before = player != null
                ? player.pixels : 0;
        for (var entry : bordersByEnemy.entrySet()) {
            e.world.transferTiles(idx, entry.getKey(), entry.getValue());
        }
        e.world.refresh();
        double after = player != null
                ? player.pixels : 0;
        e.showToast(LanguageManager.format("sandbox_borders_applied",
                UiDraw.formatNumber(Math.max(0, after - before))));
    }
}
