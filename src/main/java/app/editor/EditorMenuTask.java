/*
 * Carries out one action from a scenario's menu in the editor select screen, chosen by an integer
 * kind fixed at construction. Prompt kinds open a text prompt on the screen's background panel,
 * with a listener that applies the answer. Delete-type choices go through the screen's confirm
 * dialog, and export runs in the background. The remaining kinds mark the Game busy and navigate
 * to an editor or game screen for the same scenario entry.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.ConfirmDialog;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.backends.android.g_2;

public class EditorMenuTask implements Runnable {
    public final EditorSelectScreen editor;
    public final int kind;
    public final ScenarioData entry;

    public EditorMenuTask(EditorSelectScreen editor, ScenarioData entry, int kind) {
        this.kind = kind;
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final void run() {
        ScenarioData eData = this.entry;
        EditorSelectScreen ES = this.editor;
        switch(this.kind) {
            case 0:
                ES.getClass();
                // The prompt is prefilled with the entry's current year, so the user edits the
                // value rather than retyping it.
                ES.backgroundPanel.showPrompt(LanguageManager.translate("editor_year_title"), String.valueOf(eData.year), LanguageManager.translate("editor_year_hint"), new IntegerInputCallback(ES, eData));
                break;
            case 1:
                ES.getClass();
                // The suggested id is the folder name with "_custom" appended, passed through
                // uniqueName so the default does not clash with an existing one.
                ES.backgroundPanel.showPrompt(LanguageManager.translate("editor_enter_id"), EditorSelectScreen.uniqueName(eData.folderName + "_custom"), LanguageManager.translate("editor_hint_unique_id"), new NameSanitizingListener(ES, eData));
                break;
            case 2:
                ES.getClass();
                boolean builtIn = ScenarioData.isBuiltIn(eData.folderName);
                FileHandle file = ScenarioFileResolver.getFileHandle(eData.directory);
                ConfirmDialog dialog = ES.toastPanel;
                // There are three outcomes: a built-in scenario with mod files offers a revert, a
                // built-in one without them can only be hidden, and any other scenario is deleted
                // through its resolved file handle.
                if (builtIn) {
                    if (EditorSelectScreen.hasModFiles(eData)) {
                        dialog.show(LanguageManager.translate("editor_revert_title"), LanguageManager.translate("editor_revert_msg"), new NavigateListener(ES, eData, file));
                    } else {
                        dialog.show(LanguageManager.translate("editor_hide_builtin_title"), LanguageManager.format("editor_hide_builtin_msg", eData.title), new PostLoadListener(ES, eData));
                    }
                } else {
                    dialog.show(LanguageManager.translate("editor_delete"), LanguageManager.translate("editor_confirm_delete"), new AgeScreenCallback(ES, file));
                }
                break;
            case 3:
                ES.getClass();
                // Both paths are fixed Local files, so every export reuses the same staging folder
                // and zip name.
                AndroidFileHandle stageDir = new g_2(null, "temp_export_stage/", Files.FileType.Local);
                AndroidFileHandle exportZip = new g_2(null, "temp_export.zip", Files.FileType.Local);
                ES.runBackground(LanguageManager.format("editor_busy_export", eData.title), new ExportTask(ES, stageDir, eData, exportZip));
                break;
            case 4:
                ES.getClass();
                // Nothing happens for unpublished entries; the page address is built from the
                // trimmed published id.
                if (EditorSelectScreen.isPublished(eData)) {
                    String url = com.esotericsoftware.kryonet.a_2.l("https://steamcommunity.com/sharedfiles/filedetails/?id=", eData.steamPublishedId.trim());
                    if (url != null && !url.isEmpty()) {
                        // An exception from opening the address is logged and shown to the user as
                        // an error with that address, instead of leaving run().
                        try {
                            AppSupport.preferences.openUrl(url);
                        } catch (Exception e) {
                            AppSupport.platformConfig.log("EditorSelectScreen", "Cannot open " + url, e);
                            ES.showError(url);
                        }
                    }
                }
                break;
            case 5:
                GameContext game = ES.game;
                // busy is set before every navigation below. Kinds 5, 6, 7 and 9 pass
                // ActionScreenFactory kinds 0, 3, 1 and 2, which build EditorScreen2,
                // UpgradesEditorScreen, GameSession and FormableEditor.
                game.busy = true;
                game.navigate(new ActionScreenFactory(game, eData, 0));
                break;
            case 6:
                game = ES.game;
                game.busy = true;
                game.navigate(new ActionScreenFactory(game, eData, 3));
                break;
            case 7:
                game = ES.game;
                game.busy = true;
                game.navigate(new ActionScreenFactory(game, eData, 1));
                break;
            case 8:
                game = ES.game;
                game.busy = true;
                // Unlike the other navigation kinds, the event editor is constructed right away
                // and passed to navigateNow rather than built later by a factory.
                game.navigateNow(new EventEditor(game, this.entry, null, 0, false));
                break;
            case 9:
                game = ES.game;
                game.busy = true;
                game.navigate(new ActionScreenFactory(game, eData, 2));
                break;
            default:
                ES.getClass();
                // A null title is shown as an empty field, so the prompt never receives null.
                ES.backgroundPanel.showPrompt(LanguageManager.translate("editor_rename_title"), eData.title != null ? eData.title : "", LanguageManager.translate("editor_rename_hint"), new TextLengthValidator(ES, eData));
        }

    }
}
