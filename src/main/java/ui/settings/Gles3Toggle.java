/*
 * The settings page's switch for whether OpenGL ES 3 is tried automatically (gles3Mode 1) rather than kept off (0).
 */
package ui.settings;

public final class Gles3Toggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public Gles3Toggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.gles3Mode == 1;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.gles3Mode = value ? 1 : 0;
    }
}
