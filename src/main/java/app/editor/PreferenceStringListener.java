/*
 * Writes the confirmed text under key into the holder's eventRef, then marks the event editor
 * modified so the change is tracked.
 */
package app.editor;

import app.editor2.TextInputDialog;

public final class PreferenceStringListener implements TextInputDialog.ConfirmListener {
    public final EventEditor settings;
    public final EventEditor.EventHolder section;
    public final String key;

    public PreferenceStringListener(EventEditor settings, EventEditor.EventHolder section, String key) {
        this.settings = settings;
        this.section = section;
        this.key = key;
    }

    @Override
    public void onConfirm(String result) {
        // The result is stored as entered, with no trimming or validation.
        section.eventRef.set(key, result);
        settings.markModified();
    }
}
