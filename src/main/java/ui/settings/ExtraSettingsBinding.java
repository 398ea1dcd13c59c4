/*
 * More bindings of settings rows, picked by kind: 0 sets and 3/4 get and set the fill density of
 * the other map modes (0 the political one), 5/6 the frame grade, each clamped to its slider's
 * range; 1 names the window mode and 2 the language in its own script.
 */
package ui.settings;

import app.editor.LanguageSelectScreen;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ExtraSettingsBinding implements SettingsPage.FloatSupplier, SettingsPage.FloatConsumer,
        SettingsPage.TextSupplier {

    private static final String[] MODE_KEYS = {"settings_mode_windowed", "settings_mode_fullscreen", "settings_mode_borderless"};
    private static final String[] MODE_NAMES = {"Windowed", "Fullscreen", "Borderless"};

    public final SettingsPage screen;
    public final int kind;

    public ExtraSettingsBinding(SettingsPage screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public float get() {
        GameSettings s = screen.settings;
        switch (kind) {
            case 3:
            case 4:
                return s.fillDensityModes;
            case 5:
            case 6:
                return s.frameGrade;
            default:
                return s.fillDensityPolitical;
        }
    }

    @Override
    public void setValue(float value) {
        GameSettings s = screen.settings;
        switch (kind) {
            case 3:
            case 4:
                s.fillDensityModes = Math.max(0.2F, Math.min(1.25F, value));
                break;
            case 5:
            case 6:
                s.frameGrade = Math.max(0.0F, Math.min(1.0F, value));
                break;
            default:
                s.fillDensityPolitical = Math.max(0.2F, Math.min(1.25F, value));
        }
    }

    @Override
    public String getText() {
        GameSettings s = screen.settings;
        if (kind == 1) {
            int m = Math.max(0, Math.min(2, s.windowMode));
            String t = LanguageManager.translate(MODE_KEYS[m]);
            return t == null || t.equals(MODE_KEYS[m]) ? MODE_NAMES[m] : t;
        }
        int i = s.getLanguageIndex();
        if (i >= 0 && i < LanguageSelectScreen.LANGUAGE_NAMES.length) return LanguageSelectScreen.LANGUAGE_NAMES[i];
        return i == 12 ? "\u7e41\u9ad4\u4e2d\u6587" : String.valueOf(s.language);
    }
}
