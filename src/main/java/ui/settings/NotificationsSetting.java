/*
 * Adapts the page settings' notifications flag to a boolean source, reading and writing that field
 * directly with no validation or side effects.
 */
package ui.settings;

public final class NotificationsSetting implements MapUtils.BoolSource {

    public final SettingsPage state;

    public NotificationsSetting(SettingsPage page) {
        this.state = page;
    }

    @Override
    public final void setValue(boolean value) {
        this.state.settings.notifications = value;
    }

    @Override
    public final boolean get() {
        return this.state.settings.notifications;
    }
}
