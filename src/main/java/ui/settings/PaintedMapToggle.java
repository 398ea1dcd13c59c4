/*
 * The settings page's switch for whether the map is drawn in the painted style.
 */
package ui.settings;

public final class PaintedMapToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public PaintedMapToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.paintedMapStyle;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.paintedMapStyle = value;
    }
}
