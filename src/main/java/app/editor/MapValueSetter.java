/*
 * Writes one editor value into the checkState values map of an EditorScreen, always under the
 * fixed key given at construction.
 */
package app.editor;

import java.util.Map;

public final class MapValueSetter implements EventEditor.EventListener {
    public final String key;
    public final EventEditor state;

    public MapValueSetter(EventEditor editorScreen, String key) {
        this.state = editorScreen;
        this.key = key;
    }

    @Override
    public final void onValue(String value) {
        Map map = this.state.checkState.values;
        String mapKey = this.key;
        // A null or empty value removes the key instead of storing "", so a missing entry is the
        // only way a value reads as unset.
        if (value == null || value.isEmpty()) {
            map.remove(mapKey);
        } else {
            map.put(mapKey, value);
        }
    }
}
