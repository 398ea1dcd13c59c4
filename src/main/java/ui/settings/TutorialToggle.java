/*
 * The settings page's switch for whether the tutorial is offered.
 */
package ui.settings;

public final class TutorialToggle implements ToggleWidget.BooleanHolder {

    public final SettingsPage state;

    public TutorialToggle(SettingsPage page) {
        this.state = page;
    }

    @Override
    public boolean get() {
        return this.state.settings.tutorialEnabled;
    }

    @Override
    public void setValue(boolean value) {
        this.state.settings.tutorialEnabled = value;
    }
}
