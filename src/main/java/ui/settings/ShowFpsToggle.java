/*
 * The settings page's switch for whether the frame rate is shown.
 */
package ui.settings;

public final class ShowFpsToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public ShowFpsToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.showFps;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.showFps = value;
    }
}
