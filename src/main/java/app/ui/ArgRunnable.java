/*
 * A tutorial step hook chosen by kind. Kind 3 runs the target task and then the argument task.
 * Kind 4 is the enter hook of the own-country diplomacy steps: it brings up the diplomacy view
 * (as UiResetTask kind 0 does), where the step's tag, given as the argument, marks the element the
 * tutorial overlay highlights; the panel scrolls that element into view.
 */
package app.ui;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.UiResetTask;

/**
 * Tutorial hook.
 */
public final class ArgRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public ArgRunnable(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((Runnable) target).run();
            ((Runnable) argument).run();
        } else {
            new UiResetTask(0).run();
            MapScreen screen = MapScreen.instance;
            if (screen != null && screen.activePanel != null) screen.activePanel.scrollIntoView((String) argument);
        }
    }
}
