/*
 * Opens an editor for a scenario once posted to the game: kind 0 the map editor, 1 governments,
 * 2 formables, 3 upgrades (ActionScreenFactory's kinds). The blank-scenario form posts it with
 * kind 0 after writing the new scenario, while game.openingEditor is set.
 */
package app.editor;

public final class ScenarioTask implements Runnable {
    public final GameContext game;
    public final ScenarioData scenario;
    public final int kind;

    public ScenarioTask(GameContext game, ScenarioData scenario, int kind) {
        this.game = game;
        this.scenario = scenario;
        this.kind = kind;
    }

    @Override
    public final void run() {
        game.openingEditor = false;
        game.busy = true;
        game.navigate(new ActionScreenFactory(game, scenario, kind));
    }
}
