/*
 * The settings page's switch for whether the game draws into the display cutout.
 */
package ui.settings;

public final class CutoutModeToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public CutoutModeToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.cutoutMode;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.cutoutMode = value;
    }
}
