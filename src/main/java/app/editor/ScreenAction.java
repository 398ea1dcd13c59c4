/*
 * A command button of the editor hub (back, search, new scenario, import, restore, open folder,
 * publish): the hub's name for EditorButtonTask.
 */
package app.editor;

public final class ScreenAction extends EditorButtonTask {

    public ScreenAction(EditorSelectScreen editor, int kind) {
        super(editor, kind);
    }

    public ScreenAction(EditorSelectScreen editor, ScenarioData entry, int kind) {
        super(editor, entry, kind);
    }
}
