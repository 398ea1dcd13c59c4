/*
 * The same screen action as GameTask, posted by the first-run flow (code 7: the age gate after the
 * language choice).
 */
package app.editor;

public final class StartMenuTask extends GameTask {
    public StartMenuTask(GameContext game, int code) {
        super(game, code);
    }
}
