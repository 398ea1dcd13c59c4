/*
 * Maps a boolean onto the menu background mode: true writes mode 0 and false writes mode 2, while
 * any mode other than 2 reads back as true.
 */
package ui.settings;

public final class WindowModeSetting implements MapUtils.BoolSource {

    public final SettingsPage state;

    public WindowModeSetting(SettingsPage page) {
        this.state = page;
    }

    @Override
    public final void setValue(boolean enabled) {
        this.state.settings.setMenuBackgroundMode(enabled ? 0 : 2);
    }

    @Override
    public final boolean get() {
        return this.state.settings.menuBackgroundMode != 2;
    }
}
