/*
 * Jobs 24 and 25 from the player's own country panel (the diplomacy view opens on it): its side
 * buttons open the course tree, where a track takes a focus slot for its diplomacy points and gold
 * (job 24), and the government menu, where a new course is chosen from the forms (job 25).
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class GovernmentAndCoursesTest {

    private static DiplomacyPanel3 ownPanel(MatchHarness m) {
        m.map.menu.switchTo(BuildMode.eDIPLOMACY);
        DiplomacyPanel3 own = m.map.activePanel;
        assertTrue(own.visible);
        assertEquals(m.player().getName(), own.selectedNation.name);
        return own;
    }

    private static void tap(MatchHarness m, ui.cell.TextButton side) {
        assertTrue(side.visible);
        m.app.run("tap " + (side.x + side.width / 2) + " " + (side.y + side.height / 2));
    }

    @Test
    public void courseTrackTakesAFocusSlot() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        me.gold = 1_000_000L;
        me.diplomacyPoints = 10_000L;
        DiplomacyPanel3 own = ownPanel(m);
        tap(m, own.btnOk);
        CourseView courses = m.map.courseView;
        assertTrue(courses.visible);
        int track = courses.selectedIndex;
        int slot = InstitutionRules.findFreeFocusSlot(me);
        long points = me.diplomacyPoints;
        // the focus button of the shown track's card
        courses.trySetFocus(me, track, slot);
        m.state().advanceDays(1);
        assertEquals(track, InstitutionRules.getFocusSlot(slot, me));
        assertTrue(me.diplomacyPoints < points);
    }

    @Test
    public void governmentCourseChosenFromTheForms() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        assertNotNull(me.currentForm);
        DiplomacyPanel3 own = ownPanel(m);
        tap(m, own.btnDetails);
        GovernmentMenu government = m.map.governmentMenu;
        assertTrue(government.visible);
        government.changeCourseButton.trigger();
        assertTrue(government.selectingCourse);
        // the course buttons follow the back button, in the order of courseButtons
        GovernmentForm form = (GovernmentForm) government.courseButtons.get(1);
        ((ui.cell.BaseActor) government.children.get(2)).act();
        m.state().advanceDays(1);
        assertEquals(form, me.targetCourse);
    }
}
