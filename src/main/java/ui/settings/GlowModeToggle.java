/*
 * The settings page's switch for whether the selection glow takes each country's colour.
 */
package ui.settings;

public final class GlowModeToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public GlowModeToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.coloredGlowMode;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.coloredGlowMode = value;
    }
}
