/*
 * Takes the text from the name dialog and trims it, using the default name when the result is
 * blank. It then posts an action to the platform carrying this callback, the prefix and the chosen
 * name; cancelling does nothing.
 */
package app.ui;

import app.core.Budget;
import app.editor.ActionRunnable;
import app.editor2.NumberInputDialog;

public final class NameEntryCallback implements NumberInputDialog.Listener2 {
    public final SaveListScreen parent;
    public final String defaultName;
    public final String prefix;

    public NameEntryCallback(SaveListScreen parent, String defaultName, String prefix) {
        this.parent = parent;
        this.defaultName = defaultName;
        this.prefix = prefix;
    }

    @Override
    public final void onConfirm(String text) {
        String raw = text.trim();
        // For example, input of three spaces trims to an empty string, so defaultName is used.
        String name = raw.isEmpty() ? this.defaultName : raw;
        Budget.platformConfig.postRunnable(
                new ActionRunnable((Object) this, (Object) this.prefix, (Object) name, 9));
    }

    @Override
    public final void onCancel() {
    }
}
