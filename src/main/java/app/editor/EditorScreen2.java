/*
 * The map editor screen (ActionScreenFactory opens it for a scenario). Everything it does is
 * MapEditor's; this is the concrete screen the editor's helpers name.
 */
package app.editor;

public final class EditorScreen2 extends MapEditor {

    public EditorScreen2(GameContext game, ScenarioData scenario) {
        super(game, scenario);
    }
}
