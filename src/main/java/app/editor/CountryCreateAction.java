/*
 * On confirmation, posts a DispatchTask built from itself, the number 16 and the pending tag to
 * the platform's runnable queue; cancel does nothing. CountryTagInput reaches the editor through
 * owner.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.ConfirmDialog;

/** On confirm, posts a {@link DispatchTask} for the pending country to the main thread. */
public final class CountryCreateAction implements ConfirmDialog.ConfirmListener {
    public final MapEditorInputHandler owner;
    public final String tag;
    public CountryCreateAction(MapEditorInputHandler owner, String tag) { this.owner = owner; this.tag = tag; }

    @Override public void onConfirm() {
        AppSupport.platformConfig.postRunnable(new DispatchTask(this, 16, tag));
    }

    @Override public void onCancel() {}
}
