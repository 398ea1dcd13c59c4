/*
 * Adapts a float setting read and written through a getter and a setter to a percent slider
 * (value 1.0 shows as 100).
 */
package ui.settings;

public class PercentBinding implements SliderWidget.ValueHolder {

    public final SettingsPage.FloatSupplier getter;
    public final SettingsPage.FloatConsumer setter;

    public PercentBinding(SettingsPage.FloatSupplier getter, SettingsPage.FloatConsumer setter) {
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
