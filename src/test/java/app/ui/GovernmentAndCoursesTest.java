/*
 * Jobs 24 and 25 from the player's own country panel (the diplomacy view opens on it): its side
 * buttons open the course tree, where a track takes a focus slot for its diplomacy points and gold
 * (job 24), and the government menu, where a new course is chosen from the forms, a reform not yet
 * open is cancelled, propaganda and a confirmed reform adopt it, and the designer proclaims a
 * custom government (job 25); an AI nation's reform for its national project (job 25).
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.UiKit;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class GovernmentAndCoursesTest {

    private static DiplomacyPanel3 ownPanel(MatchHarness m) {
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        DiplomacyPanel3 own = m.map.activePanel;
        assertTrue(own.visible);
        assertEquals(m.player().getName(), own.selectedNation.name);
        return own;
    }

    @Test
    public void courseTrackTakesAFocusSlot() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        me.gold = 1_000_000L;
        me.diplomacyPoints = 10_000L;
        DiplomacyPanel3 own = ownPanel(m);
        m.tap(own.btnOk);
        CourseView courses = m.map.courseView;
        assertTrue(courses.visible);
        // an allowed track's cell, then the focus button of its card
        int allowed = 0;
        while (!InstitutionRules.isFormAllowed(me.currentForm, allowed) || allowed == courses.selectedIndex) allowed++;
        CourseView.Rect cell = courses.cellRects[allowed];
        m.app.run("tap " + (cell.x + cell.width / 2) + " " + (cell.y + cell.height / 2));
        int track = courses.selectedIndex;
        assertEquals(allowed, track);
        int slot = InstitutionRules.findFreeFocusSlot(me);
        long points = me.diplomacyPoints;
        CourseView.Rect focus = courses.buttonRect;
        m.app.run("tap " + (focus.x + focus.width / 2) + " " + (focus.y + focus.height / 2));
        assertTrue(m.app.screen() == m.map);
        m.state().advanceDays(1);
        assertEquals(track, InstitutionRules.getFocusSlot(slot, me));
        assertTrue(me.diplomacyPoints < points);
        // with a point earned, an open reform node of the tree: its cell, then the adopt button of its card
        InstitutionRules.setTrackXp(me, track, 1_000_000);
        m.app.frames(2);
        int node = 0;
        while (InstitutionRules.blockReason(me, track, node) != 1) node++;
        CourseView.Rect nodeCell = courses.cellButtons[node];
        m.app.run("tap " + (nodeCell.x + nodeCell.width / 2) + " " + (nodeCell.y + nodeCell.height / 2));
        m.app.frames(2);
        CourseView.Rect adopt = courses.actionButton;
        m.app.run("tap " + (adopt.x + adopt.width / 2) + " " + (adopt.y + adopt.height / 2));
        m.state().advanceDays(1);
        assertTrue(InstitutionRules.isOwned(me, track, node));
    }

    @Test
    public void governmentCourseChosenFromTheForms() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        assertNotNull(me.currentForm);
        DiplomacyPanel3 own = ownPanel(m);
        m.tap(own.btnDetails);
        GovernmentMenu government = m.map.governmentMenu;
        assertTrue(government.visible);
        m.tap(government.changeCourseButton);
        assertTrue(government.selectingCourse);
        // the course buttons follow the back button, in the order of courseButtons
        GovernmentForm form = (GovernmentForm) government.courseButtons.get(1);
        m.tap(government.children.get(2));
        m.state().advanceDays(1);
        assertEquals(form, me.targetCourse);
        // BACK closes the menu; a second BACK while it slides out closes the own country panel
        m.app.run("key BACK");
        assertTrue(!government.visible2);
        m.app.run("key BACK");
        assertTrue(!own.visible);
    }

    /** Drags the government menu's content until the button shows, then taps it. */
    private static void tapScrolled(MatchHarness m, GovernmentMenu government, ui.cell.BaseActor button) {
        int x = government.x + government.width / 2, foot = government.y + government.height - government.backButtonHeight;
        for (int i = 0; i < 10 && (button.y + button.height > foot || button.y < government.y); i++) {
            int dy = button.y < government.y ? 1 : -1;
            m.app.run("drag " + x + " " + (government.y + government.height / 2) + " " + x + " " + (government.y + government.height / 2 + dy * 200));
        }
        m.tap(button);
    }

    @Test
    public void reformConfirmedInTheDialogAdoptsTheCourse() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        GovernmentForm target = null;
        for (GovernmentForm f : GovernmentForm.values()) {
            if (f != me.currentForm && f.regime == me.currentForm.regime) target = f;
        }
        assertNotNull(target);
        me.setSupportForm(target, 30f);
        me.normalizeSupportForms();
        me.gold = 1_000_000_000L;
        me.diplomacyPoints = 10_000L;
        DiplomacyPanel3 own = ownPanel(m);
        m.tap(own.btnDetails);
        GovernmentMenu government = m.map.governmentMenu;
        // the target chosen as the course (its row in the course list)
        m.app.frames(1);
        tapScrolled(m, government, government.changeCourseButton);
        m.app.frames(1);
        tapScrolled(m, government, government.children.get(government.courseButtons.indexOf(target) + 1));
        m.state().advanceDays(1);
        assertEquals(target, me.targetCourse);
        ModalScreen dialog = government.confirmDialog;
        // the reform while it is not open yet: its dialog's cancel closes it
        assertTrue(!dialog.options.isAvailable(ModalScreen.ModalType.REFORM.ordinal()));
        tapScrolled(m, government, government.reformButton);
        assertTrue(dialog.active);
        m.app.frames(1);
        m.app.run("tap " + (dialog.secondX + dialog.buttonWidth / 2) + " " + (dialog.secondY + dialog.buttonHeight / 2));
        assertTrue(!dialog.active);
        // BACK closes the dialog alone, as its cancel does: the menu stays
        tapScrolled(m, government, government.reformButton);
        m.app.run("key BACK");
        assertTrue(!dialog.active);
        assertTrue(government.visible2);
        // propaganda for the course: its slider at the top, then confirm, until the reform is open
        for (int i = 0; i < 5 && !government.confirmDialog.options.isAvailable(ModalScreen.ModalType.REFORM.ordinal()); i++) {
            float support = me.getSupportForm(target);
            tapScrolled(m, government, government.propagandaButton);
            m.app.frames(1);
            // its slider dragged to the right end (30%)
            int[] track = government.getSliderBounds();
            int sliderY = government.propagandaButton.y + government.propagandaButton.height + UiKit.scale(16);
            m.app.run("drag " + (track[0] + 2) + " " + sliderY + " " + (track[0] + track[1] + 5) + " " + sliderY);
            assertEquals(30, government.propagandaPercent);
            tapScrolled(m, government, government.confirmPropagandaButton);
            m.state().advanceDays(1);
            assertTrue(me.getSupportForm(target) > support);
        }
        tapScrolled(m, government, government.reformButton);
        assertTrue(dialog.active);
        m.app.frames(1);
        m.app.run("tap " + (dialog.firstX + dialog.buttonWidth / 2) + " " + (dialog.firstY + dialog.buttonHeight / 2));
        assertTrue(!dialog.active);
        m.state().advanceDays(1);
        assertEquals(target, me.currentForm);
        assertTrue(me.diplomacyPoints < 10_000L);
    }

    @Test
    public void aiNationalProjectReformChangesTheFormAndTellsThePlayer() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState germany = m.state().countries.get(m.nation("ger").name);
        GovernmentForm target = null;
        for (GovernmentForm f : GovernmentForm.values()) {
            if (f.regime != germany.currentForm.regime) target = f;
        }
        germany.setSupportForm(target, 70f);
        germany.gold = 1_000_000_000L;
        ru.nortarex.david.cgs.game.AiBrain brain = m.state().aiBrain;
        ru.nortarex.david.cgs.game.TerritoryInfo project = new ru.nortarex.david.cgs.game.TerritoryInfo();
        project.tag = "GER";
        // the task AiBrain.handleNationalProject queues for the project
        brain.pendingCoupRequests.add(germany.getName());
        new ru.nortarex.david.cgs.game.ReformTask(brain, germany, m.nation("ger").id, target, project, germany.getName()).run();
        assertEquals(target, germany.currentForm);
        assertTrue(!brain.pendingCoupRequests.contains(germany.getName()));
        Notice notice = m.map.menu.cardTray.recentEntries.get(m.map.menu.cardTray.recentEntries.size() - 1);
        assertEquals(ru.nortarex.david.cgs.game.LanguageManager.format("notice_gov_reformed_abroad",
                germany.getLocalizedName(), target.getLocalizedName()), notice.message);
    }

    /** Taps the centre of the designer's first hit region of the kind (its code's high bits). */
    private static void tapRegion(MatchHarness m, app.editor2.GovernmentDesignScreen designer, int kind) {
        for (int i = 0; i < designer.hitCount; i++) {
            if (designer.hitRegionCode[i] >>> 8 != kind) continue;
            m.app.run("tap " + (designer.hitRegionX[i] + designer.hitRegionW[i] / 2) + " "
                    + (designer.hitRegionY[i] + designer.hitRegionH[i] / 2));
            return;
        }
        throw new AssertionError("no region of kind " + kind + " on the designer");
    }

    private static boolean hasRegion(app.editor2.GovernmentDesignScreen designer, int kind) {
        for (int i = 0; i < designer.hitCount; i++) {
            if (designer.hitRegionCode[i] >>> 8 == kind) return true;
        }
        return false;
    }

    @Test
    public void designedGovernmentIsProclaimed() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        me.setSupportForm(me.currentForm, 80f);
        me.gold = 1_000_000_000L;
        me.diplomacyPoints = 10_000L;
        DiplomacyPanel3 own = ownPanel(m);
        m.tap(own.btnDetails);
        m.app.frames(1);
        tapScrolled(m, m.map.governmentMenu, m.map.governmentMenu.designButton);
        app.editor2.GovernmentDesignScreen designer = m.map.menu.governmentDesignScreen;
        assertTrue(designer.open);
        m.app.frames(2);
        // the name field asks through the text prompt
        tapRegion(m, designer, 4);
        m.app.run("type Commonwealth");
        m.app.run("key ENTER");
        assertEquals("Commonwealth", designer.design.name);
        // an aspect card (dragging the content up until one shows), then proclaim
        for (int i = 0; i < 8 && !hasRegion(designer, 13); i++) {
            int x = designer.scrollArea.x + designer.scrollArea.width / 2;
            m.app.run("drag " + x + " " + (designer.scrollArea.maxY() - 10) + " " + x + " " + (designer.scrollArea.y + 10));
        }
        tapRegion(m, designer, 13);
        assertEquals(1, designer.design.aspects.length);
        tapRegion(m, designer, 3);
        assertTrue(!designer.open);
        m.state().advanceDays(1);
        assertEquals("Commonwealth", me.currentForm.displayName);
        assertTrue(me.diplomacyPoints < 10_000L);
    }
}
