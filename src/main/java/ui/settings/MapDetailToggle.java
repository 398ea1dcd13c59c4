/*
 * The settings page's switch for whether the map uses its high-detail textures.
 */
package ui.settings;

public final class MapDetailToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public MapDetailToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.mapDetailHigh;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.mapDetailHigh = value;
    }
}
