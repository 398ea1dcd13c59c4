/*
 * Runnable that holds a map cell, a faction, a target and a game, so that a "Coalition"
 * declaration and the join run together later. A non-null result from declareWar counts as
 * success; on null the faction does not join. The join is made for game.localPlayerId.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;

/**
 * CoalitionJoinTask — creates a coalition at the given cell and, when that
 * succeeds, has the faction join it against the target.
 */
public final class CoalitionJoinTask implements Runnable {
    public final WarManager map;
    public final int x;
    public final int y;
    public final CountryState faction;
    public final String target;
    public final GameState game;

    public CoalitionJoinTask(WarManager map, int x, int y, CountryState faction, String target, GameState game) {
        this.map = map;
        this.x = x;
        this.y = y;
        this.faction = faction;
        this.target = target;
        this.game = game;
    }

    @Override
    public final void run() {
        if (map.declareWar(x, y, "Coalition", false) != null) faction.joinCoalitionAgainst(target, game.localPlayerId);
    }
}
