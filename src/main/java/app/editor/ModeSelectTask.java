/*
 * Handles two kinds of choice on the editor select screen. Kind 0 opens a mode given by value, and
 * any other kind switches the list's filter mode to value.
 */
package app.editor;

import app.game.SoundManager;
import app.ui.ModsScreen;

public class ModeSelectTask implements Runnable {
    public final int kind;
    public final EditorSelectScreen editor;
    public final int value;

    public ModeSelectTask(EditorSelectScreen editor, int value, int kind) {
        this.kind = kind;
        this.editor = editor;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(this.kind) {
        case 0:
            EditorSelectScreen screen = this.editor;
            screen.getClass();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            int mode = this.value;
            GameContext game = screen.game;
            // Mode 1 navigates through ScreenFactory kind 1 to the background editor. Mode 2
            // disposes any cached mods screen and immediately opens a new one with the true flag.
            // Other values only play the click sound.
            switch(mode) {
            case 1:
                game.getClass();
                game.navigate(new ScreenFactory(game, 1));
                break;
            case 2:
                ModsScreen modsScreen = game.modsScreen;
                if (modsScreen != null) {
                    modsScreen.dispose();
                }

                game.busy = true;
                game.modsScreen = new ModsScreen(game, true);
                game.navigateNow(game.modsScreen);
                break;
            default:
                break;
            }
            break;
        default:
            EditorSelectScreen current = this.editor;
            int currentMode = current.filterMode;
            int requestedMode = this.value;
            // Selecting the filter that is already active skips the refilter and relayout.
            if (currentMode != requestedMode) {
                current.filterMode = requestedMode;
                current.applyFilter();
                current.layout();
            }
        }

    }
}
