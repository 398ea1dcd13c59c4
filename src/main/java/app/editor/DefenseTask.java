/*
 * Deferred game action run as a Runnable: mode 0 declares a defensive war and raises relations
 * with the defended nation, and mode 1 resolves a capitulation. The two int fields and target
 * carry different arguments in each mode, as the two constructors show.
 */
package app.editor;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

import java.util.concurrent.ConcurrentHashMap;

public final class DefenseTask implements Runnable {

    /**
     * 0 from the first constructor, 1 from the second; run treats any value but 0 as a
     * capitulation.
     */
    public final int mode;

    public final WarManager game;
    public final int cellX;
    public final int cellY;
    public final Object target;

    public DefenseTask(WarManager game, int capital, int number, NationInfo parentId) {
        this.mode = 0;
        this.game = game;
        this.cellX = capital;
        this.cellY = number;
        this.target = parentId;
    }

    public DefenseTask(WarManager game, WarManager.War pair, int cityX, int buildingId) {
        this.mode = 1;
        this.game = game;
        this.target = pair;
        this.cellX = cityX;
        this.cellY = buildingId;
    }

    @Override
    public void run() {
        switch(this.mode) {
            case 0:
                int capital = this.cellX;
                int number = this.cellY;
                this.game.declareWar(capital, number, "Defending ally", false);
                CountryState state = GameState.getInstance().playerCountry;
                ConcurrentHashMap map = GameState.getInstance().countries;
                NationInfo parentState = (NationInfo)this.target;
                CountryState country = (CountryState)map.get(parentState.name);
                // Relations change only when both the player state and the defended nation's state
                // exist; each side gains 50, capped at 100, so 70 becomes 100.
                if (state != null && country != null) {
                    String key = parentState.name;
                    state.setAiRelation(key, Math.min(100, state.getAiRelation(key) + 50));
                    country.syncPlayerRelation(Math.min(100, country.playerRelation + 50));
                }
                break;
            default:
                WarManager.War pair = (WarManager.War)this.target;
                int cityX = this.cellX;
                int buildingId = this.cellY;
                this.game.resolveCapitulation(pair, cityX, buildingId);
        }

    }
}
