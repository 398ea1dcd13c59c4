/*
 * Holds a name already passed through NameSanitizingListener. Once non-blank text is entered, it
 * hands a MultiActionTask of kind 1 with the list, that name and the trimmed text to
 * AppSupport.platformConfig.o.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;

public final class NameCommitListener implements NumberInputDialog.Listener2 {

    public final NameSanitizingListener sanitizer;
    public final ScenarioData list;
    public final String name;

    public NameCommitListener(NameSanitizingListener sanitizer, ScenarioData list, String name) {
        this.sanitizer = sanitizer; this.list = list; this.name = name;
    }

    @Override
    public void onText(String text) {
        final String finalName = text.trim();
        if (finalName.isEmpty()) return;

        AppSupport.platformConfig.postRunnable(new MultiActionTask(this, list, name, finalName, 1));
    }

    @Override public void onCancel() { }
}
