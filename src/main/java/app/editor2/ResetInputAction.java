/*
 * When run, clears the processor's inputEnabled flag unless it was built with keepInputEnabled
 * true, in which case it does nothing.
 */
package app.editor2;

import ru.nortarex.david.cgs.game.GameState;

public final class ResetInputAction implements Runnable {
    public final boolean keepInputEnabled;
    public final GameState processor;

    public ResetInputAction(GameState processor, boolean keepInputEnabled) {
        this.keepInputEnabled = keepInputEnabled;
        this.processor = processor;
    }

    @Override
    public final void run() {
        if (!this.keepInputEnabled) {
            this.processor.inputEnabled = false;
        }
    }
}
