/*
 * Forwards a colour picker's confirmed hex string to a StringConsumer, then reruns the owning
 * page's deferred actions so they run against the new value. Cancelling does nothing.
 */
package ui.settings;

import app.editor2.ColorPicker;

public final class SectionCallbackAdapter implements ColorPicker.Listener {
    public final SettingsPage.Section section;
    public final SettingsPage.StringConsumer listener;

    public SectionCallbackAdapter(SettingsPage.Section section, SettingsPage.StringConsumer listener) {
        this.section = section;
        this.listener = listener;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String hex) {
        listener.onTextChanged(hex);
        section.page().runDeferred();
    }
}
