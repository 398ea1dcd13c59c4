/*
 * Runs the action of one toolbar button on the editor select screen, picked by an integer kind.
 * The buttons open the scenarios folder, return to the menu, edit or clear the search text, open
 * the new-scenario dialog, or import a zip. Two further buttons show confirm dialogs, one for
 * restoring built-ins and one for publishing. An unknown kind does nothing.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.InputProcessor;

import app.editor2.ConfirmDialog;
import app.editor2.NewLevelDialog;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.game.SoundManager;

public class EditorButtonTask implements Runnable {
    public final int kind;
    public final EditorSelectScreen editor;

    public EditorButtonTask(EditorSelectScreen editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                this.editor.game.fileChooser.openScenariosFolder();
                break;
            case 1:
                EditorSelectScreen screen = this.editor;
                screen.getClass();
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                screen.game.returnToMenu();
                break;
            case 2:
                screen = this.editor;
                screen.getClass();
                String title = LanguageManager.translate("editor_search_title");
                // The prompt is prefilled with the current query, using an empty string when none
                // has been typed.
                String query = screen.searchText;
                if (query == null) {
                    query = "";
                }

                screen.backgroundPanel.showPrompt(title, query, LanguageManager.translate("editor_search_hint"), new EditorSearchCallback(screen));
                break;
            case 3:
                screen = this.editor;
                // Clearing the text alone does not change the list; applyFilter and layout must
                // follow so that the shown entries match.
                screen.searchText = "";
                screen.applyFilter();
                screen.layout();
                break;
            case 4:
                screen = this.editor;
                screen.getClass();
                // The default id is made unique from "my_scenario" before the dialog opens.
                String name = EditorSelectScreen.uniqueName("my_scenario");
                ScreenHolder holder = new ScreenHolder(screen);
                GameContext game = screen.game;
                NewLevelDialog dialog = screen.newScreenPanel;
                dialog.game = game;
                dialog.project = holder;
                // Default values for the new scenario form fields
                String[] fields = dialog.fields;
                fields[0] = name;
                fields[1] = "";
                fields[2] = "1936";
                fields[3] = String.valueOf(1486);
                fields[4] = String.valueOf(999);
                // The dialog object is reused, so every field and flag is reset here; otherwise
                // image data, typed text or pressed states from an earlier opening would carry
                // over.
                dialog.imageData = null;
                dialog.pendingText = "";
                dialog.selectedField = 1;
                dialog.replaceOnType = false;
                dialog.active = true;
                dialog.shakeTime = 0.0F;
                dialog.createPressed = false;
                dialog.confirmPressed = false;
                dialog.imagePressed = false;
                com.badlogic.gdx.backends.android.w_2 input = AppSupport.inputHandler;
                InputProcessor previous = input.getInputProcessor();
                // The current processor is saved only when it is not the dialog itself, so opening
                // the dialog while it already has input keeps the earlier saved processor.
                if (previous != dialog) {
                    dialog.previousProcessor = previous;
                }

                input.setInputProcessor(dialog);
                SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
                break;
            case 5:
                screen = this.editor;
                // The picker is limited to the zip MIME type, and ImportHandler receives the
                // chosen file.
                screen.game.fileChooser.importFile("application/zip", new ImportHandler(screen));
                break;
            case 6:
                screen = this.editor;
                screen.getClass();
                String restoreTitle = LanguageManager.translate("editor_restore_builtins");
                String restoreMessage = LanguageManager.translate("editor_restore_builtins_confirm");
                ActionCallback restoreCallback = new ActionCallback(screen);
                ConfirmDialog restoreDialog = screen.toastPanel;
                restoreDialog.show(restoreTitle, restoreMessage, restoreCallback);
                break;
            case 7:
                screen = this.editor;
                screen.getClass();
                ConfirmDialog publishDialog = screen.toastPanel;
                String publishTitle = LanguageManager.translate("editor_publish");
                String publishMessage = LanguageManager.translate("workshop_err_no_steam");
                // The publish dialog only shows an explanatory message, and its callback does
                // nothing when confirmed.
                EmptyCallback publishCallback = new EmptyCallback();
                publishDialog.show(publishTitle, publishMessage, publishCallback);
                break;
            default:
                this.editor.getClass();
        }

    }

    /**
     * This overload accepts a scenario entry but does not store it, so it behaves like the
     * two-argument constructor.
     */
    public EditorButtonTask(EditorSelectScreen editor, ScenarioData entry, int kind) {
        this.kind = kind;
        this.editor = editor;
    }
}
