/*
 * Applies submitted search text as the filter of the CountryPoolPanel held in callback.target.
 * Null text becomes an empty filter. The cast throws ClassCastException when target is not that
 * panel.
 */
package app.editor;

import app.cyrito.CountryPoolPanel;
import app.editor2.NumberInputDialog;

/** Callback: user entered search text -> apply as the panel's filter. */
public final class TextSetterCallback implements NumberInputDialog.Listener2 {
    public final ActivityBridge callback;
    public TextSetterCallback(ActivityBridge c) { callback = c; }
    @Override public void onCancel() {}
    @Override public void onSubmit(String text) {
        CountryPoolPanel panel = (CountryPoolPanel) callback.target;
        panel.filterText = text != null ? text : "";
        panel.applyFilter();
    }
}
