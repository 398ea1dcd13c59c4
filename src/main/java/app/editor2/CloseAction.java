/*
 * Runs AutoclickerPanel.performActivate with the stored slot and target, then closes the owning
 * panel. After that it clears the processor's inputEnabled flag unless keepInputEnabled is true.
 */
package app.editor2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

public final class CloseAction implements Runnable {
    public final AutoclickerPanel owner;
    public final int slot;
    public final CountryState target;
    public final boolean keepInputEnabled;
    public final GameState processor;

    public CloseAction(AutoclickerPanel owner, int slot, CountryState target, boolean keepInputEnabled, GameState processor) {
        this.owner = owner;
        this.slot = slot;
        this.target = target;
        this.keepInputEnabled = keepInputEnabled;
        this.processor = processor;
    }

    @Override
    public final void run() {
        AutoclickerPanel.performActivate(this.slot, this.target);
        this.owner.close();
        // Input is switched off only after the panel has closed, and only when keepInputEnabled is
        // false.
        if (!this.keepInputEnabled) {
            this.processor.inputEnabled = false;
        }
    }
}
