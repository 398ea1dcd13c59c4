/*
 * A title-menu action posted to the game: run() navigates to the screen that ScreenFactory builds
 * for the code (3 help, 8 scenario selection, 9 mods, 10 recap ...), so back returns to the menu.
 */
package app.editor;

public class GameTask implements Runnable {
    public final GameContext game;
    public final int code;

    public GameTask(GameContext game, int code) {
        this.game = game;
        this.code = code;
    }

    @Override
    public void run() {
        game.navigate(new ScreenFactory(game, code));
    }
}
