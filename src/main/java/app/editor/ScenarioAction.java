/*
 * A button of the editor hub's selected scenario (open an editor, rename, year, duplicate,
 * delete, export): the hub's name for EditorMenuTask.
 */
package app.editor;

public final class ScenarioAction extends EditorMenuTask {

    public ScenarioAction(EditorSelectScreen editor, ScenarioData entry, int kind) {
        super(editor, entry, kind);
    }
}
