/*
 * Exposes the settings' uiTheme as a boolean, where true means theme 1 and false means theme 0.
 */
package ui.settings;

import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.GameSettings;

public final class FullscreenSetting implements MapUtils.BoolSource {

    public final SettingsPage state;

    public FullscreenSetting(SettingsPage page) {
        this.state = page;
    }

    @Override
    public final void setValue(boolean enabled) {
        GameSettings settings = this.state.settings;
        boolean cur = settings.uiTheme == 1;
        // Acts only when the requested state differs from the current one, so repeated calls never
        // reapply the theme; flipping the current value here always yields the requested one.
        if (enabled != cur) {
            boolean next = settings.uiTheme != 1;
            settings.uiTheme = next ? 1 : 0;
            UiDraw.applyTheme(next ? 1 : 0);
        }
    }

    @Override
    public final boolean get() {
        return this.state.settings.uiTheme == 1;
    }
}
