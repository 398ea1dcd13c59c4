/*
 * A slider over a float setting of the page, read and written through a getter and a setter, in
 * hundredths (a slider value of 150 is the setting 1.5).
 */
package ui.settings;

public final class SliderBinding extends PercentBinding {

    public final SettingsPage state;

    public SliderBinding(SettingsPage page, SettingsPage.FloatSupplier getter, SettingsPage.FloatConsumer setter) {
        super(getter, setter);
        this.state = page;
    }
}
