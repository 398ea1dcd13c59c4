/*
 * The settings page's switch for whether countries are filled with their colour over the raster map.
 */
package ui.settings;

public final class CountryFillToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public CountryFillToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.rasterMapFill;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.rasterMapFill = value;
    }
}
