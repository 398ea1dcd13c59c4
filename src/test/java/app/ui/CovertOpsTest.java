/*
 * Job 17: covert operations from a foreign nation's diplomacy panel. Espionage runs a sabotage
 * operation whose bar shows what our intelligence knows of the nation. Regime change invests the
 * influence held there in the player's own form; a proxy war spends it to make that nation declare
 * war on a nation tapped on the map; a sponsored uprising, placed by a tap on the target's land,
 * raises a rebel country; a staged coup tells its outcome (here repelled) in the map's toast.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SupportCalc;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class CovertOpsTest {

    @Test
    public void regimeChangeProxyWarAndUprising() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        GameState state = m.state();
        CountryState me = m.player();
        NationInfo ger = m.nation("ger");
        NationInfo pol = m.nation("pol");
        CountryState germany = state.countries.get(ger.name);
        germany.setInfluence(me.getName(), 50);
        me.gold = 1_000_000L;

        // a tap on Germany opens its diplomacy panel; regime change invests influence in our form
        m.tap(ger);
        DiplomacyPanel3 panel = map.activePanel;
        assertTrue(panel.visible);
        // espionage starts a sabotage operation; its bar shows what our intelligence knows of Germany
        me.addDiplomacyPoints(1000);
        DiplomacyActionsTest.press(m, panel, panel.espionageButton);
        assertTrue(panel.sabotageActive);
        assertEquals(50, panel.operationProgress);
        DiplomacyActionsTest.press(m, panel, panel.espionageButton);
        assertFalse(panel.sabotageActive);
        DiplomacyActionsTest.press(m, panel, panel.regimeChangeButton);
        assertTrue(map.coupPanel.visible);
        float support = SupportCalc.getSupportShare(germany, me.currentForm);
        m.tap(map.coupPanel.children.get(1));
        m.app.frames(2);
        assertEquals(50 - CoupPanel.INVEST_POINTS, germany.getInfluence(me.getName()));
        assertTrue(SupportCalc.getSupportShare(germany, me.currentForm) > support);
        m.app.run("key BACK");
        assertFalse(map.coupPanel.visible);

        // proxy war: Germany, paid with 30 influence, declares war on Poland (tapped, then OK)
        DiplomacyActionsTest.press(m, panel, panel.proxyWarButton);
        m.tap(pol);
        assertTrue(map.menu.confirmDialog.active);
        m.app.run("key ENTER");
        assertTrue(state.warManager.isAtWar(ger.id, pol.id));
        assertEquals(10, germany.getInfluence(me.getName()));

        // uprising: the dialog's action, a tap on German land, the confirmation's OK
        m.tap(ger);
        DiplomacyActionsTest.press(m, panel, panel.uprisingButton);
        assertTrue(map.uprisingPanel.visible);
        m.app.frames(1);
        CoupPanel.Bounds action = map.uprisingPanel.actionButton;
        m.app.run("tap " + (action.x + action.width / 2) + " " + (action.y + action.height / 2));
        assertTrue(map.uprisingPanel.isPicking());
        int countries = state.countries.size();
        long gold = me.gold;
        m.tap(ger);
        app.editor.OptionDialog ok = map.optionDialog;
        assertTrue(ok.active);
        m.app.run("tap " + (ok.okX + ok.buttonWidth / 2) + " " + (ok.okY + ok.buttonHeight / 2));
        m.app.frames(2);
        assertEquals(countries + 1, state.countries.size());
        assertTrue(me.gold < gold);

        // the coup staged from the regime-change panel is repelled, and the map's toast tells so
        germany.setInfluence(me.getName(), 50);
        m.tap(ger);
        DiplomacyActionsTest.press(m, panel, panel.regimeChangeButton);
        m.tap(map.coupPanel.children.get(2));
        m.app.frames(2);
        assertEquals(4, me.regimeChangeHistory.get(me.regimeChangeHistory.size() - 1).outcome);
        assertEquals(LanguageManager.format("regime_change_failed", germany.getLocalizedName()), toast(map));
    }

    /** The toast the map draws. */
    static String toast(MapScreen map) {
        try {
            java.lang.reflect.Field f = MapScreen.class.getDeclaredField("toast");
            f.setAccessible(true);
            return (String) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
