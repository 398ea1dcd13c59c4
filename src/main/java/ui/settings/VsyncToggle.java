/*
 * The settings page's switch for whether frames wait for vertical sync.
 */
package ui.settings;

public final class VsyncToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public VsyncToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.vsync;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.vsync = value;
    }
}
