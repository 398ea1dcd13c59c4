/*
 * The settings page's switch for whether clouds are drawn over the map.
 */
package ui.settings;

public final class CloudsToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public CloudsToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.cloudsEnabled;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.cloudsEnabled = value;
    }
}
