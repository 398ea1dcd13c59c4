/*
 * Adapts the page settings' holdToClick flag to a boolean source, reading and writing that field
 * directly with no validation or side effects.
 */
package ui.settings;

public final class HoldToClickSetting implements MapUtils.BoolSource {

    public final SettingsPage state;

    public HoldToClickSetting(SettingsPage page) {
        this.state = page;
    }

    @Override
    public final void setValue(boolean value) {
        this.state.settings.holdToClick = value;
    }

    @Override
    public final boolean get() {
        return this.state.settings.holdToClick;
    }
}
