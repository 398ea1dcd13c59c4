/*
 * The settings page's switch for whether the advanced combat mode (combatMode 1) is on instead of the classic one (0).
 */
package ui.settings;

public final class CombatModeToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public CombatModeToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.combatMode == 1;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.combatMode = value ? 1 : 0;
    }
}
