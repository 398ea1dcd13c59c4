/*
 * The settings page's switch for whether the map is drawn with multisampling.
 */
package ui.settings;

public final class MapMsaaToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public MapMsaaToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.mapMsaa;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.mapMsaa = value;
    }
}
