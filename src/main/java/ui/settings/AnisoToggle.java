/*
 * The settings page's switch for whether map textures use anisotropic filtering.
 */
package ui.settings;

public final class AnisoToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public AnisoToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.anisotropicFiltering;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.anisotropicFiltering = value;
    }
}
