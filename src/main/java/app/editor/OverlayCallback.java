/*
 * A screen button's action, by kind: 1 the help screen's back button, 2 the language screen's
 * apply button (TaskRunner 2 stores the choice and moves on to the age gate).
 */
package app.editor;

public final class OverlayCallback implements Runnable {
    public final int kind;
    public final Object target;

    public OverlayCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ((HelpScreen) target).game.goBack();
        } else {
            new TaskRunner(2, target).run();
        }
    }
}
