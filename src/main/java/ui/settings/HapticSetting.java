/*
 * Adapts the page settings' hapticEnabled flag to a boolean source, reading and writing that field
 * directly with no side effects.
 */
package ui.settings;

public final class HapticSetting implements MapUtils.BoolSource {

    public final SettingsPage state;

    public HapticSetting(SettingsPage page) {
        this.state = page;
    }

    @Override
    public final void setValue(boolean value) {
        this.state.settings.hapticEnabled = value;
    }

    @Override
    public final boolean get() {
        return this.state.settings.hapticEnabled;
    }
}
