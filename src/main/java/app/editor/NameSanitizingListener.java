/*
 * Cleans a typed name and, if anything is left, hands an ActionRunnable of kind 4 carrying the
 * cleaned name to AppSupport.platformConfig.o.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;

public final class NameSanitizingListener implements NumberInputDialog.Listener2 {

    public final EditorSelectScreen owner;
    /** The hub under the name the clone task reads it by. */
    public final EditorSelectScreen screen;
    public final ScenarioData list;

    public NameSanitizingListener(EditorSelectScreen owner, ScenarioData list) {
        this.owner = owner; this.list = list;
        this.screen = owner;
    }

    @Override
    public void onText(String text) {
        // Keeps only ASCII letters, digits and underscores, so "My Map-1" becomes "MyMap1"; text
        // made only of other characters ends up empty and is dropped.
        final String safe = text.replaceAll("[^a-zA-Z0-9_]", "").trim();
        if (safe.isEmpty()) return;

        AppSupport.platformConfig.postRunnable(new ActionRunnable(this, list, safe, 4));
    }

    @Override public void onCancel() { }
}
