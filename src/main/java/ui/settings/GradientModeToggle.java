/*
 * The settings page's switch for whether the outline gradient takes each country's colour.
 */
package ui.settings;

public final class GradientModeToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public GradientModeToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.coloredGradientMode;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.coloredGradientMode = value;
    }
}
