/*
 * Satellite laser strikes: a strike on a map point hits the army of the country owning it (a
 * tenth of its infantry, artillery and tanks) and shows the strike effect.
 */
package app.game;

import app.editor.NationInfo;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

public final class LaserSystem {

    public static LaserSystem instance;

    /** Strikes that have hit so far. */
    public int strikes;

    public void fire(int x, int y, int ownerColorKey, int targetColorKey) {
        Effects.getInstance().launchStrike(x, y - 400, x, y, ownerColorKey, targetColorKey);
        GameState gs = GameState.current;
        if (gs == null || gs.warManager == null) return;
        NationInfo nation = gs.warManager.getPlayerByColor(targetColorKey);
        CountryState target = nation != null ? gs.countries.get(nation.name) : null;
        if (target == null) return;
        target.infantry -= target.infantry / 10L;
        target.artillery -= target.artillery / 10L;
        target.tanks -= target.tanks / 10L;
        strikes++;
    }
}
