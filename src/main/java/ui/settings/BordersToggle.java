/*
 * The settings page's switch for whether country borders are shown (bordersDisabled off).
 */
package ui.settings;

public final class BordersToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public BordersToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return !this.state.settings.bordersDisabled;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.bordersDisabled = !value;
    }
}
