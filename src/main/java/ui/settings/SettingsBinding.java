/*
 * A settings row's binding under the name SettingsBinding: SettingProvider's kinds and members.
 */
package ui.settings;

public final class SettingsBinding extends SettingProvider {
    public SettingsBinding(SettingsPage screen, int kind) {
        super(screen, kind);
    }
}
