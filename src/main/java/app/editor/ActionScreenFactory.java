/*
 * Supplies one of four scenario editing or play screens for a given scenario entry, chosen by
 * kind: 0 builds EditorScreen2, 1 builds GameSession, 2 builds FormableEditor, and any other value
 * builds UpgradesEditorScreen. EditorMenuTask creates these factories with kinds 0 to 3 and hands
 * them to Game.navigate. Each call to create() builds a new screen.
 */
package app.editor;

import com.badlogic.gdx.Screen;

public final class ActionScreenFactory implements GameContext.ScreenSupplier {
    public final GameContext screen;
    public final int kind;
    public final ScenarioData entry;

    public ActionScreenFactory(GameContext screen, ScenarioData entry, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final Screen create() {
        switch(this.kind) {
        case 0:
            GameContext editorGame = this.screen;
            editorGame.getClass();
            return new EditorScreen2(editorGame, this.entry);
        case 1:
            GameContext sessionGame = this.screen;
            sessionGame.getClass();
            return new GameSession(sessionGame, this.entry);
        case 2:
            GameContext formableGame = this.screen;
            formableGame.getClass();
            return new FormableEditor(formableGame, this.entry);
        default:
            GameContext upgradesGame = this.screen;
            upgradesGame.getClass();
            return new UpgradesEditorScreen(upgradesGame, this.entry);
        }
    }
}
