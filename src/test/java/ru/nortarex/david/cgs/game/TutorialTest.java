/*
 * Job 9: the tutorial. The tutorial match (started as the title menu's tutorial button starts it,
 * from behind the genuine lock) opens its first chapter once the player's country is picked; the
 * HUD's upgrades button and taps on the player's land in the economy view move it on, and those
 * taps earn gold.
 */
package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.Navigator;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class TutorialTest {

    @Test
    public void tutorialStepsFollowThePlayer() {
        MatchHarness m = MatchHarness.openTutorial();
        NationInfo germany = m.pick("ger");
        m.play();
        TutorialManager tutorial = TutorialManager.getInstance();
        assertTrue(tutorial.isActive());
        assertEquals("nav_upgrades", tutorial.currentStep().targetTag);

        TextButton upgrades = (TextButton) m.map.menu.findWidget("nav_upgrades");
        m.app.run("tap " + (upgrades.x + upgrades.width / 2) + " " + (upgrades.y + upgrades.height / 2));
        assertEquals(Navigator.ScreenType.ECONOMY, Navigator.getInstance().screenType);
        assertEquals("map_eco_own", tutorial.currentStep().targetTag);

        m.map.upgradesMenu.setVisible(false);
        long gold = m.player().getGold();
        for (int i = 0; i < 5; i++) m.tap(germany);
        assertTrue(m.player().getGold() > gold);
        assertEquals(Analytics.EventCategory.BUY_UPGRADE, tutorial.currentStep().category);
    }
}
