/*
 * Takes the scenario picked in the event editor's "import from" list (the key is its index in the
 * list of sources), loads that scenario's event store and opens a multi-select list of its events.
 * Confirming that list ("ov_confirm") copies the ticked events into the editor's document through
 * EventStore.importFrom, reading importSource and importedEvents set here.
 */
package app.editor;

import events.Event;
import events.EventStore;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ImportSourceListener implements EventEditor.SelectionListener {
    public final EventEditor editor;
    public final ArrayList sources;

    public ImportSourceListener(EventEditor editor, ArrayList sources) {
        this.editor = editor;
        this.sources = sources;
    }

    @Override
    public final void onSelected(String key) {
        int index;
        try {
            index = Integer.parseInt(key);
        } catch (Exception e) {
            return;
        }
        if (index < 0 || index >= sources.size()) return;
        ScenarioData source = (ScenarioData) sources.get(index);
        EventStore store = EventStore.load(source.directory);
        if (store == null || store.events.isEmpty()) {
            editor.showMessage(LanguageManager.translate("eved_import_none"));
            return;
        }
        ArrayList choices = new ArrayList();
        for (Event event : store.events) {
            if (event != null) choices.add(new EventEditor.Choice(event.id, event.listLabel(), event.id));
        }
        editor.importSource = source;
        editor.importedEvents = store;
        editor.open(LanguageManager.translate("eved_import_from") + " " + source.title, "", choices, null);
        // open() clears both; the list stays open for ticking and confirms into the editor.
        editor.multiSelect = true;
        editor.pendingDialog = new ActivityBridge(editor);
    }
}
