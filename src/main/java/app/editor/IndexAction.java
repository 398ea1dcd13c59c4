/*
 * A tab (kind 0) or list filter (kind 1) button of the editor hub: the hub's name for
 * ModeSelectTask.
 */
package app.editor;

public final class IndexAction extends ModeSelectTask {

    public IndexAction(EditorSelectScreen editor, int value, int kind) {
        super(editor, value, kind);
    }
}
