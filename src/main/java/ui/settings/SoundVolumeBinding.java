/*
 * The settings page's sound effects volume slider: 0 to 100 percent of settings.soundVolume, applied to the
 * audio as it moves.
 */
package ui.settings;

import app.game.SoundManager;

public final class SoundVolumeBinding implements SliderWidget.ValueHolder {

    public final SettingsPage state;

    public SoundVolumeBinding(SettingsPage page) {
        this.state = page;
    }

    @Override
    public int get() {
        return Math.round(this.state.settings.soundVolume * 100.0F);
    }

    @Override
    public void setValue(int value) {
        this.state.settings.soundVolume = Math.max(0, Math.min(100, value)) / 100.0F;
        SoundManager.getInstance().applySettings();
    }
}
