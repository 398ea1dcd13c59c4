/*
 * The rules a declared war rests on, in a 1936 match as Germany against Poland: the player's
 * declaration needs a casus belli and uses it up; while the war lasts each country counts the
 * other among its enemies (and tires of the war day by day); a white peace ends that for both,
 * and for its cooldown a new declaration is refused without spending the casus belli.
 */
package ru.nortarex.david.cgs.game.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.editor.NationInfo;
import app.editor.WarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class DeclareWarActionTest {

    /** Sends the action as the map's buttons do; it runs on the next frame. */
    private static <A extends InputAction> A send(MatchHarness m, A action) {
        m.map.sendAction(action);
        m.app.frames(1);
        return action;
    }

    @Test
    public void warNeedsACasusBelliAndMarksBothCountriesUntilPeace() {
        MatchHarness m = MatchHarness.start("ger");
        GameState state = GameState.getInstance();
        WarManager world = state.warManager;
        NationInfo ger = m.nation("ger"), pol = m.nation("pol");
        CountryState us = m.player(), them = state.countries.get(pol.name);

        assertFalse(send(m, new DeclareWarAction(0, ger.id, pol.id)).success);
        assertFalse(world.isAtWar(ger.id, pol.id));

        us.grantCasusBelliAgainst(pol.id, state.day + 100);
        assertTrue(send(m, new DeclareWarAction(0, ger.id, pol.id)).success);
        assertTrue(world.isAtWar(ger.id, pol.id));
        assertFalse(us.hasCasusBelliAgainst(pol.id, state.day));
        assertTrue(us.activeEnemies.contains(pol.name));
        assertTrue(them.activeEnemies.contains(ger.name));
        float exhaustion = us.warExhaustion;
        m.days(3);
        assertTrue(us.warExhaustion > exhaustion);

        send(m, new PeaceAction(0, ger.id, pol.id, true, 8));
        assertFalse(world.isAtWar(ger.id, pol.id));
        assertFalse(us.activeEnemies.contains(pol.name));
        assertFalse(them.activeEnemies.contains(ger.name));
        us.grantCasusBelliAgainst(pol.id, state.day + 100);
        assertFalse(send(m, new DeclareWarAction(0, ger.id, pol.id)).success);
        assertTrue(us.hasCasusBelliAgainst(pol.id, state.day));
    }
}
