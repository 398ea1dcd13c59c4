/*
 * The scenario editor's hub as the title menu's Editor button opens it (jobs 52 to 56 and 68):
 * duplicating, renaming, dating, searching, filtering and deleting scenarios; reverting, hiding
 * and restoring the built-in one; a new blank scenario; an exported archive imported back; the
 * Workshop section without Steam; the scenarios folder handed to a file manager; the map preview
 * shown again on coming back from the map editor.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.editor2.NewLevelDialog;
import app.game.TradeRules;
import com.badlogic.gdx.files.FileHandle;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.LanguageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class EditorHubTest {

    /**
     * Maps scenarios to their folder names in list order, so a whole list can be compared as one
     * string such as "[1936]".
     */
    private static ArrayList<String> ids(ArrayList<ScenarioData> list) {
        ArrayList<String> out = new ArrayList<>();
        for (ScenarioData s : list) out.add(s.folderName);
        return out;
    }

    /**
     * Reads the scenarios again from disk with loadAll(false) instead of using the hub's lists, so
     * what it finds is what was written; returns null when no folder name matches id.
     */
    private static ScenarioData listed(String id) {
        for (ScenarioData s : ScenarioData.loadAll(false)) {
            if (s.folderName.equals(id)) return s;
        }
        return null;
    }

    @Test
    public void duplicateRenameDateSearchFilterAndDelete() {
        EditorDriver d = new EditorDriver();
        EditorSelectScreen hub = d.openHub();
        // At the start the built-in scenario is the only one listed, so every later list is
        // checked against this single entry.
        assertEquals("[1936]", ids(hub.filteredScenarios).toString());

        // Clone asks twice through the same text input dialog: first for the new folder id, then
        // for the title, so the two answers must come in this order.
        d.tapHub("editor_btn_clone");
        d.answer(hub.textInputDialog, "mycopy");
        d.answer(hub.textInputDialog, "My Copy");
        // The copy is made in the background; waitIdle lets it finish before the selection and the
        // copied files are checked.
        d.waitIdle();
        assertEquals("mycopy", hub.selectedMod.folderName);
        // The copy's files are renamed after its new id: the political map of mycopy is stored as
        // mycopy_political.png.
        assertTrue(ScenarioFileResolver.getFileHandle("scenarios/mycopy/mycopy_political.png").exists());

        d.tapHub("editor_btn_rename_short");
        d.answer(hub.backgroundPanel, "Renamed Copy");
        d.tapHub("editor_btn_year_short");
        d.answer(hub.backgroundPanel, "1950");
        // The new title and year are read back from disk by listed(), so both edits are shown to
        // have been written, not only displayed.
        ScenarioData copy = listed("mycopy");
        assertEquals("Renamed Copy", copy.title);
        assertEquals(1950, copy.year);

        d.tapHub("editor_search");
        // The search matches regardless of case: the lower-case "renamed" finds the title "Renamed
        // Copy" and nothing else.
        d.answer(hub.backgroundPanel, "renamed");
        assertEquals("[mycopy]", ids(hub.filteredScenarios).toString());
        // Escape clears the search, so both scenarios are listed again.
        d.run("key Escape");
        assertEquals(2, hub.filteredScenarios.size());
        // The built-in filter leaves 1936 and the mine filter leaves mycopy; the all filter is
        // tapped last so the selection below can reach mycopy.
        d.tapHub("editor_filter_builtin");
        assertEquals("[1936]", ids(hub.filteredScenarios).toString());
        d.tapHub("editor_filter_mine");
        assertEquals("[mycopy]", ids(hub.filteredScenarios).toString());
        d.tapHub("editor_filter_all");

        d.selectScenario("mycopy");
        assertEquals("mycopy", hub.selectedMod.folderName);
        d.tapHub("editor_btn_delete");
        // Enter confirms the delete dialog; the whole folder is removed and the list is back to
        // the one built-in entry.
        d.run("key Enter");
        assertFalse(ScenarioFileResolver.getFileHandle("scenarios/mycopy/").exists());
        assertEquals("[1936]", ids(hub.filteredScenarios).toString());
    }

    @Test
    public void revertKeepsABackupThenTheBuiltInCanBeHiddenAndRestored() {
        EditorDriver d = new EditorDriver();
        // A change of the built-in scenario's copy, as the editors make them.
        ScenarioFileResolver.getFileHandle("scenarios/1936/notes.txt").writeString("changed", false);
        EditorSelectScreen hub = d.openHub();

        d.tapHub("editor_btn_revert");
        d.run("key Enter");
        d.waitIdle();
        // Revert moves the changed copy aside into 1936_backup instead of discarding it, then
        // restores the shipped files, so notes.txt now exists only in the backup.
        assertEquals("changed", ScenarioFileResolver.getFileHandle("scenarios/1936_backup/notes.txt").readString());
        assertFalse(ScenarioFileResolver.getFileHandle("scenarios/1936/notes.txt").exists());
        // The shipped scenario is listed again as it was; unchanged, it can only be hidden.
        d.selectScenario("1936");
        // hubButton returns null for a button the hub does not show.
        assertNull(d.hubButton("editor_btn_revert"));

        d.tapHub("editor_btn_delete");
        d.run("key Enter");
        // Deleting a built-in scenario only hides it: it leaves the hub's list and TradeRules no
        // longer reports it enabled.
        assertFalse(ids(hub.scenarios).contains("1936"));
        assertFalse(TradeRules.getInstance().isEnabled("1936"));

        d.tapHub("editor_restore_builtins");
        d.run("key Enter");
        // Restoring, once confirmed, lists the hidden built-in scenario again.
        assertTrue(ids(hub.scenarios).contains("1936"));
    }

    @Test
    public void newBlankScenarioOpensInTheMapEditor() {
        EditorDriver d = new EditorDriver();
        EditorSelectScreen hub = d.openHub();
        d.tapHub("editor_create_new");
        // newScreenPanel is the dialog the create-new button opens; active tells whether it is
        // open.
        NewLevelDialog dialog = hub.newScreenPanel;
        assertTrue(dialog.active);
        d.run("type Probe World");
        // An id already in use is refused and the dialog stays open.
        for (int i = 0; i < 4; i++) d.run("key Tab");
        // Deletes as many characters as fields[0] holds, so the id typed next replaces the
        // prefilled one.
        for (int i = dialog.fields[0].length(); i > 0; i--) d.run("key Delete");
        d.run("type 1936");
        // Taps the centre of the dialog's Create button; with 1936 already taken the dialog stays
        // active.
        d.tap(dialog.createX + dialog.createW / 2F, dialog.createY + dialog.createH / 2F);
        assertTrue(dialog.active);
        // Appending b makes the id 1936b, which is free, so the second tap on Create succeeds.
        d.run("type b");
        d.tap(dialog.createX + dialog.createW / 2F, dialog.createY + dialog.createH / 2F);
        // Three frames let the switch to the map editor take place before the screen is checked.
        d.frames(3);

        assertTrue("map editor not shown: " + d.harness.screen(), d.harness.screen() instanceof EditorScreen2);
        assertEquals("1936b", ((MapEditor) d.harness.screen()).scenario.folderName);
        ScenarioData made = listed("1936b");
        assertEquals("Probe World", made.title);
        assertEquals(1936, made.year);
    }

    @Test
    public void exportedArchiveImportsAsANewScenario() throws Exception {
        EditorDriver d = new EditorDriver();
        EditorSelectScreen hub = d.openHub();
        // The same cache file answers both pickers: export writes the archive into it and import
        // reads it back.
        File zip = new File(d.harness.launcher().getCacheDir(), "picked.zip");

        d.tapHub("editor_btn_export");
        d.waitIdle();
        // answerPicker answers the document request the hub started and returns it; for export it
        // is ACTION_CREATE_DOCUMENT with the id plus .zip as the suggested name.
        ShadowActivity.IntentForResult save = d.answerPicker(zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("1936.zip", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The export ends off the main thread; up to 100 frames are run until its notice toast
        // appears, and the assertion after the loop fails if it never does.
        for (int i = 0; i < 100 && !hub.toastPanel.active; i++) d.frames(1);
        assertTrue("no export notice", hub.toastPanel.active);
        ArrayList<String> entries = new ArrayList<>();
        try (ZipFile archive = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) entries.add(e.nextElement().getName());
        }
        // The archive stores the files at its root, without the scenario's folder, e.g.
        // scenario.txt and 1936_political.png.
        assertTrue(entries.toString(), entries.contains("1936_political.png") && entries.contains("scenario.txt"));
        // Enter dismisses the export notice so the hub takes the next tap.
        d.run("key Enter");

        d.tapHub("editor_import_zip");
        ShadowActivity.IntentForResult open = d.answerPicker(zip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        for (int i = 0; i < 100 && !hub.toastPanel.active; i++) d.frames(1);
        d.waitIdle();
        // The archive's id is taken by the scenario it came from: it gets a free one, and its
        // files are renamed with it.
        assertEquals("19362", hub.selectedMod.folderName);
        // The notice is the localized editor_import_done text filled in with the id the import
        // chose.
        assertEquals(LanguageManager.format("editor_import_done", "19362"), hub.toastPanel.subtitle);
        assertTrue(ScenarioFileResolver.getFileHandle("scenarios/19362/19362_political.png").exists());
        // Reading from disk shows the imported scenario was written and is the one the hub
        // selected.
        assertEquals(hub.selectedMod.folderName, listed("19362").folderName);
    }

    @Test
    public void mapPreviewIsShownAgainAfterTheMapEditorIsLeft() {
        EditorDriver d = new EditorDriver();
        EditorSelectScreen hub = d.openHub();
        // The preview is built asynchronously, so up to 300 frames are allowed for it to appear.
        for (int i = 0; i < 300 && hub.mapPreview == null; i++) d.frames(1);
        assertNotNull("no preview before the map editor", hub.mapPreview);
        MapEditor ed = d.openMapEditor();
        d.tap(ed.exitX + ed.exitW / 2F, ed.exitY + ed.exitH / 2F);
        d.frames(2);
        // Leaving the map editor returns to the same hub instance, not a new one, and 1936 is
        // still selected.
        assertSame(hub, d.hub());
        assertEquals("1936", hub.selectedMod.folderName);
        // The preview is built again after coming back, so the same wait is repeated.
        for (int i = 0; i < 300 && hub.mapPreview == null; i++) d.frames(1);
        assertNotNull("the detail panel shows the missing-image placeholder", hub.mapPreview);
    }

    @Test
    public void workshopPublishingIsNotOfferedWithoutSteam() {
        EditorDriver d = new EditorDriver();
        EditorSelectScreen hub = d.openHub();
        // The publish button is shown but disabled, with a tooltip giving the localized no-Steam
        // message.
        EditorSelectScreen.MenuButton publish = d.hubButton("editor_publish");
        assertNotNull(publish);
        assertFalse(publish.enabled);
        assertEquals(LanguageManager.get("workshop_err_no_steam"), publish.tooltip);
        // A tap on the disabled button opens neither the dialog panel nor a toast.
        d.tap(publish.x + publish.width / 2F, publish.y + publish.height / 2F);
        assertFalse(hub.dialogPanel.visible);
        assertFalse(hub.toastPanel.active);
    }

    @Test
    public void openFolderHandsTheScenariosFolderToAFileManager() {
        EditorDriver d = new EditorDriver();
        d.openHub();
        d.tapHub("editor_btn_open_folder");
        // Under Robolectric a started activity is recorded instead of launched; the hub starts a
        // chooser that wraps an ACTION_VIEW intent, so the user picks the file manager.
        Intent chooser = Shadows.shadowOf(d.harness.launcher()).getNextStartedActivity();
        assertNotNull("no activity started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String folder = new File(ScenarioFileResolver.scenariosRoot, "scenarios").getAbsolutePath();
        // The viewed path must end with the absolute path of the scenarios folder under
        // scenariosRoot.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith(folder));
        FileHandle scenarios = ScenarioFileResolver.getFileHandle("scenarios/");
        // That folder holds the scenario folders themselves, such as 1936.
        assertTrue(scenarios.child("1936").isDirectory());
    }
}
