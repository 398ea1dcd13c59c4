/*
 * A pending single-choice request of the formable picker: the formable entry of the editor whose
 * achievement the picked id becomes.
 */
package app.editor;

public final class AchievementPick {
    public final FormableEditor editor;
    public final FormableEditor.FormableEntry entry;

    public AchievementPick(FormableEditor editor, FormableEditor.FormableEntry entry) {
        this.editor = editor;
        this.entry = entry;
    }
}
