/*
 * The settings page's music volume slider: 0 to 100 percent of settings.musicVolume, applied to the
 * audio as it moves.
 */
package ui.settings;

import app.game.SoundManager;

public final class MusicVolumeBinding implements SliderWidget.ValueHolder {

    public final SettingsPage state;

    public MusicVolumeBinding(SettingsPage page) {
        this.state = page;
    }

    @Override
    public int get() {
        return Math.round(this.state.settings.musicVolume * 100.0F);
    }

    @Override
    public void setValue(int value) {
        this.state.settings.musicVolume = Math.max(0, Math.min(100, value)) / 100.0F;
        SoundManager.getInstance().applySettings();
    }
}
