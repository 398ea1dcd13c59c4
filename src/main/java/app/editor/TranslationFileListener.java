/*
 * Runs the row picked in the event editor's translations-file list: "export" writes every
 * translatable text of the document to the scenario's events_translations.json, "import" reads
 * that file back into the matching texts. Rows with other keys do nothing.
 */
package app.editor;

import com.badlogic.gdx.files.FileHandle;
import events.EventTranslations;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class TranslationFileListener implements EventEditor.SelectionListener {
    public static final String FILE_NAME = "events_translations.json";

    public final EventEditor editor;

    public TranslationFileListener(EventEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onSelected(String key) {
        String directory = editor.layoutConfig.directory;
        if ("export".equals(key)) {
            FileHandle file = ScenarioFileResolver.resolveLocalizedHandle(directory, FILE_NAME);
            file.writeString(EventTranslations.exportJson(editor.document), false, "UTF-8");
            editor.showMessage(file.path());
        } else if ("import".equals(key)) {
            FileHandle file = ScenarioFileResolver.resolveLocalizedFile(directory, FILE_NAME);
            if (!file.exists()) return;
            EventTranslations.ImportResult result = EventTranslations.importTranslations(editor.document, file.readString("UTF-8"));
            if (result.imported > 0) editor.markModified();
            editor.showMessage(LanguageManager.translate("eved_tr_import") + ": " + result.imported);
        }
    }
}
