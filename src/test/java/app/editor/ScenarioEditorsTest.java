/*
 * The scenario's content editors as the hub's buttons open them (jobs 62 to 66): events (add,
 * validate, save, undo and redo), an event's window layout, government forms, formable nations
 * and upgrades with their technology tree; each edit saved to the scenario and read back.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.editor2.WidgetPanel;
import com.badlogic.gdx.files.FileHandle;
import events.EventStore;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.FormableJsonIO;
import ru.nortarex.david.cgs.game.FormableMask;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.TerritoryInfo;

/**
 * Each test builds a new EditorDriver, opens one editor from the hub, edits through taps and
 * dialog answers, saves into the scenario directory and reads the result back from disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScenarioEditorsTest {

    /**
     * The trailing slash matters: file names are appended directly, as in DIR + info.territory.
     */
    private static final String DIR = "scenarios/1936/";

    /**
     * Opens the hub, taps the button with the given key and runs three frames; the assertion
     * message names the screen that actually opened, and the result is cast to the expected type.
     */
    private static <T> T open(EditorDriver d, String button, Class<T> screen) {
        d.openHub();
        d.tapHub(button);
        d.frames(3);
        assertTrue(button + " opened " + d.harness.screen(), screen.isInstance(d.harness.screen()));
        return screen.cast(d.harness.screen());
    }

    @Test
    public void eventIsAddedValidatedSavedAndUndone() {
        EditorDriver d = new EditorDriver();
        EventEditor ed = open(d, "editor_btn_events_short", EventEditor.class);
        // The editor starts from a scenario with no events.
        assertEquals(0, ed.document.events.size());
        // A -1 index is used for single buttons; repeated regions such as tabs and effect rows are
        // picked by index, as "tab" 3 and "eff_type" 0 below.
        d.tapRegion(ed.widgets, "new", -1);
        assertEquals(1, ed.document.events.size());
        // Its effect's type picker names the "none" effect in words, not by its id.
        d.tapRegion(ed.widgets, "tab", 3);
        d.tapRegion(ed.widgets, "eff_type", 0);
        assertNotEquals("none", ed.pendingActions.get(0).label);
        // Escape closes the effect type picker before the next button is tapped.
        d.run("key Escape");
        // The new event is validated again: its description is missing, and its "none" effect is known.
        d.tapRegion(ed.widgets, "problems", -1);
        // Validation finds no error and one warning, the missing description, while the "none"
        // effect passes.
        assertEquals(0, ed.errorCount);
        assertEquals(1, ed.warningCount);
        assertTrue(ed.active);
        d.run("key Escape");
        d.tapRegion(ed.widgets, "save", -1);
        assertFalse(ed.dirty);
        // Reading the scenario back from disk shows the saved event.
        assertEquals(1, EventStore.load(DIR).events.size());

        // Undo history survives the save: undo removes the event and its warning, redo brings it
        // back, and a second undo removes it again.
        d.tapRegion(ed.widgets, "undo", -1);
        assertEquals(0, ed.document.events.size());
        assertEquals(0, ed.warningCount);
        d.tapRegion(ed.widgets, "redo", -1);
        assertEquals(1, ed.document.events.size());
        d.tapRegion(ed.widgets, "undo", -1);
        assertEquals(0, ed.document.events.size());
    }

    @Test
    public void undoAfterSaveLeavesTheEventsUnsaved() {
        EditorDriver d = new EditorDriver();
        EventEditor ed = open(d, "editor_btn_events_short", EventEditor.class);
        d.tapRegion(ed.widgets, "new", -1);
        d.tapRegion(ed.widgets, "save", -1);
        assertFalse(ed.dirty);
        d.tapRegion(ed.widgets, "undo", -1);
        assertEquals(0, ed.document.events.size());
        // Undo after a save makes the editor dirty again, since its events no longer match the
        // saved file.
        assertTrue(ed.dirty);
    }

    @Test
    public void eventWindowLayoutGetsAnElementAndIsSaved() {
        EditorDriver d = new EditorDriver();
        EventEditor ed = open(d, "editor_btn_events_short", EventEditor.class);
        d.tapRegion(ed.widgets, "new", -1);
        // The layout button sits far down the event's text tab: the detail is scrolled to it.
        for (int i = 0; i < 10 && EditorDriver.region(ed.widgets, "edit_layout", -1) == null; i++) {
            d.run("drag 500 400 500 200");
        }
        d.tapRegion(ed.widgets, "edit_layout", -1);
        assertTrue(d.harness.screen() instanceof LayoutEditorScreen);
        LayoutEditorScreen layout = (LayoutEditorScreen) d.harness.screen();
        int elements = layout.layout.elements.size();
        d.tapRegion(layout.elementsPanel, "add", -1);
        assertTrue(layout.overlayOpen);
        // Add opens an overlay of element kinds; its first item appends one element.
        d.tapRegion(layout.elementsPanel, "ov_item", 0);
        assertEquals(elements + 1, layout.layout.elements.size());
        d.tapRegion(layout.elementsPanel, "save", -1);
        assertFalse(layout.dirty);
        d.tapRegion(layout.elementsPanel, "back", -1);
        assertTrue(d.harness.screen() instanceof EventEditor);

        EventStore saved = EventStore.load(DIR);
        // The saved file holds one layout, linked to the event through its layoutId.
        assertEquals(1, saved.layouts.size());
        assertEquals(elements + 1, saved.layouts.get(0).elements.size());
        assertEquals(saved.layouts.get(0).id, saved.events.get(0).layoutId);
    }

    @Test
    public void newGovernmentFormIsSaved() {
        EditorDriver d = new EditorDriver();
        GameSession g = open(d, "editor_btn_regimes", GameSession.class);
        int forms = g.forms.size();
        ArrayList<GameSession.MenuButton> all = new ArrayList<>();
        // The add button may sit in either list, so both are searched; if none holds the new-form
        // action, add stays null and the tap fails.
        all.addAll((ArrayList<GameSession.MenuButton>) g.buttons);
        all.addAll((ArrayList<GameSession.MenuButton>) g.gridButtons);
        GameSession.MenuButton add = null;
        for (GameSession.MenuButton b : all) {
            if (b.action == g.newFormAction) add = b;
        }
        d.tap(add.x + add.width / 2F, add.y + add.height / 2F);
        d.answer(g.inputDialog, "Sun Council");
        assertEquals(forms + 1, g.forms.size());
        // The typed name becomes the form name in capitals with the space replaced by an
        // underscore.
        assertEquals("SUN_COUNCIL", g.selectedForm.form.name());
        assertTrue(g.dirty);
        d.tap(g.saveButton.x + g.saveButton.width / 2F, g.saveButton.y + g.saveButton.height / 2F);
        assertFalse(g.dirty);
        FileHandle config = ScenarioFileResolver.resolveLocalizedFile(DIR, "governments_config.json");
        assertTrue(config.readString("UTF-8").contains("SUN_COUNCIL"));
    }

    @Test
    public void formableTerritoryIsPaintedAndSaved() {
        EditorDriver d = new EditorDriver();
        FormableEditor f = open(d, "editor_btn_formables_short", FormableEditor.class);
        // The map loads over several frames; up to 200 frames are run until it is ready.
        for (int i = 0; i < 200 && !f.mapReady; i++) d.frames(1);
        FormableEditor.FormableEntry entry = f.getSelected();
        assertNotNull(entry);
        int cells = f.mask.count;
        int cx = -1, cy = -1;
        // Searches the central half of the map for the first unpainted cell; the break ends the
        // row scan and the outer loop stops once cx is set.
        for (int y = f.mapHeight / 4; y < f.mapHeight * 3 / 4 && cx < 0; y++) {
            for (int x = f.mapWidth / 4; x < f.mapWidth * 3 / 4; x++) {
                if (!f.mask.get(x, y)) {
                    cx = x;
                    cy = y;
                    break;
                }
            }
        }
        d.tapRegion(f.panel, "t_brush", -1);
        // Cell to screen: view centre plus the cell centre's offset from the camera times zoom; cx
        // 100, cameraX 90 and zoom 2 give a tap 21 px right of centre.
        d.tap(f.viewX + f.viewWidth / 2F + (cx + 0.5F - f.cameraX) * f.zoom, f.viewY + f.viewHeight / 2F + (cy + 0.5F - f.cameraY) * f.zoom);
        assertTrue(f.mask.get(cx, cy));
        int painted = f.mask.count;
        // The brush may paint more than one cell, so only growth of the count is required.
        assertTrue(painted > cells);
        // the details scrolled to their end: the rows scrolled above their body leave Save to its tap
        float dx = f.detailsX + f.detailsWidth / 2F;
        // Dragging from near the bottom of the details body to near its top scrolls them to their
        // end, bringing Save into reach.
        d.run("drag " + dx + " " + (f.detailsBodyY + f.detailsBodyHeight - 10) + " " + dx + " " + (f.detailsBodyY + 10));
        assertTrue(f.detailsScroll > 0);
        d.tapRegion(f.panel, "save", -1);
        // Saving runs over several frames; up to 200 are run while it lasts.
        for (int i = 0; i < 200 && f.saving; i++) d.frames(1);
        assertFalse(f.dirty);

        ArrayList<TerritoryInfo> saved = FormableJsonIO.parse(FormableJsonIO.readJson(ScenarioFileResolver.findFile(DIR)), DIR);
        TerritoryInfo info = saved.get(0);
        assertEquals(entry.info.tag, info.tag);
        // The territory mask is loaded with the map size and offsets stored with it, and its bit
        // count must equal the painted count.
        FormableMask territory = FormableMask.load(ScenarioFileResolver.resolveFile(DIR + info.territory),
            info.mapW, info.mapH, info.bx, info.by);
        assertEquals(painted, territory.bitCount);
    }

    @Test
    public void upgradeAndTechnologyCostsAreEditedAndSaved() {
        EditorDriver d = new EditorDriver();
        UpgradesEditorScreen u = open(d, "editor_btn_upgrades", UpgradesEditorScreen.class);
        String key = u.upgradeKeys.get(0);
        // Selects row 0 by tapping 10 scaled px below its top, shifted by the list's scroll.
        d.tap(u.contentX + u.contentWidth / 2F, u.rowYOffset(0, u.contentY) - u.listScroll + UiDraw.scaled(10));
        assertEquals(0, u.selectedRowIndex);
        // The expanded row's first button edits the base cost.
        int top = u.rowYOffset(0, u.contentY) - (int) u.listScroll + u.collapsedRowHeight;
        // The expanded row splits its width, less 20 and 12 scaled px of margins, into three
        // buttons; the tap lands in the middle of the first.
        int width = (u.contentWidth - UiDraw.scaled(20) - UiDraw.scaled(12)) / 3;
        d.tap(u.contentX + UiDraw.scaled(10) + width / 2F, top + UiDraw.scaled(16));
        assertTrue(u.promptDialogs.active);
        d.answer(u.promptDialogs, "777");
        assertEquals(777, u.findUpgrade(key).baseCost, 0.001);

        // A tapped technology node opens its details at once; their third button edits the science cost.
        d.tap(u.tabTechX + u.tabTechWidth / 2F, u.tabTechY + u.tabTechHeight / 2F);
        // A node of the shown epoch below the epoch buttons.
        UpgradesEditorScreen.Vec2 node = null;
        // Keeps the last node of the shown epoch that lies inside the panel and more than 80
        // scaled px below its top, clear of the epoch buttons.
        for (Technology t : u.config.technologies) {
            UpgradesEditorScreen.Vec2 p = u.techNodePosition(t, u.techPanelX + u.techPanelWidth / 2F + u.techPanOffsetX,
                u.techPanelY + u.techPanelHeight / 2F + u.techPanOffsetY, u.techZoom);
            if (t.epoch == u.selectedEpoch && p.y > u.techPanelY + UiDraw.scaled(80) && p.y < u.techPanelY + u.techPanelHeight
                && p.x > u.techPanelX && p.x < u.techPanelX + u.techPanelWidth) node = p;
        }
        d.tap(node.x, node.y);
        Technology tech = u.selectedTech;
        assertNotNull(tech);
        int button = UiDraw.scaled(34);
        // Detail buttons stack 34 scaled px high with 4 px gaps from 44 px below the top; index 2
        // is the third button, and index 10 below is the starting button.
        d.tap(u.techDetailsX + UiDraw.scaled(30), u.techDetailsY + UiDraw.scaled(44) + 2 * (button + UiDraw.scaled(4)) + button / 2F);
        d.answer(u.promptDialogs, "250");
        // Poland starts with it: the country button's list picks Poland, the details' starting button
        d.tap(u.countryButtonX + u.countryButtonWidth / 2F, u.countryButtonY + u.countryButtonHeight / 2F);
        int pol = 0;
        while (!u.countryRows.get(pol).name.equals("pol")) pol++;
        // Row pol of the country list is tapped at its middle, (pol + 0.5) row heights down.
        d.tap(u.targetListX + u.targetListWidth / 2F, u.targetListY + (pol + 0.5F) * UpgradesEditorScreen.rowHeight());
        d.tap(u.techDetailsX + UiDraw.scaled(30), u.techDetailsY + UiDraw.scaled(44) + 10 * (button + UiDraw.scaled(4)) + button / 2F);

        d.tap(u.saveButtonX + u.saveButtonWidth2 / 2F, u.saveButtonY + u.saveButtonHeight2 / 2F);
        assertTrue(ScenarioFileResolver.resolveLocalizedFile(DIR, "upgrades_config.json").exists());
        // A new editor reads the saved file, so the checks see what was written and not the open
        // editor's memory.
        UpgradesEditorScreen saved = new UpgradesEditorScreen(d.game, u.editorPaths);
        assertEquals(777, saved.findUpgrade(key).baseCost, 0.001);
        Technology kept = null;
        for (Technology t : saved.config.technologies) if (t.id.equals(tech.id)) kept = t;
        assertEquals(250, kept.baseScienceCost, 0.001);
        // the scenario's next match: Poland holds the technology from the start, its tree is the scenario's
        MatchHarness m = MatchHarness.open(d.harness, DIR);
        assertTrue(m.state().countries.get("pol").hasTech(tech.id));
        // and researches it at the edited cost
        assertEquals(250, Technology.getById(tech.id).baseScienceCost, 0.001);
        assertFalse(m.state().countries.get("fra").hasTech(tech.id));
    }
}
