/*
 * Supplies a 0/1 state by mode: mode 0 reads whether the map screen is hovered, giving 1 when
 * there is no screen; mode 1 reads primaryToggle and any other mode reads secondaryToggle, and
 * each returns 0 when its flag is set.
 */
package app.ui;

import app.editor.MapScreen;

import java.util.function.IntSupplier;

import ru.nortarex.david.cgs.game.GameState;

/**
 * Toggle states selected by mode: 1 while the flag is off, 0 while it is on.
 */
public final class ToggleSupplier implements IntSupplier {
    public final int mode;

    public ToggleSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final int getAsInt() {
        switch (mode) {
            case 0: {
                MapScreen screen = MapScreen.instance;
                return (screen != null && screen.hovered) ? 0 : 1;
            }
            case 1:
                return GameState.current().primaryToggle ? 0 : 1;
            default:
                return GameState.current().secondaryToggle ? 0 : 1;
        }
    }
}
