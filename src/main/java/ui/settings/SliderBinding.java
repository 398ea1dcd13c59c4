/*
 * A slider over a float setting of the page, read and written through a getter and a setter, in
 * hundredths (a slider value of 150 is the setting 1.5).
 */
package ui.settings;

public final class SliderBinding implements SliderWidget.ValueHolder {

    public final SettingsPage state;
    public final SettingsPage.FloatSupplier getter;
    public final SettingsPage.FloatConsumer setter;

    public SliderBinding(SettingsPage page, SettingsPage.FloatSupplier getter, SettingsPage.FloatConsumer setter) {
        this.state = page;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public int get() {
        return Math.round(getter.get() * 100.0F);
    }

    @Override
    public void setValue(int value) {
        setter.setValue(value / 100.0F);
    }
}
