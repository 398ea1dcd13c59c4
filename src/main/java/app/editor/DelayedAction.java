/*
 * Deferred flag change: it holds a session, a flag index and a mode, and applies the flag to the
 * session only when run.
 */
package app.editor;

/**
 * Sets the flag at {@code index} on the session: true for mode 0, false otherwise.
 */
public final class DelayedAction implements Runnable {
    public final int mode;
    public final GameSession target;
    public final int index;

    public DelayedAction(GameSession gameSession, int i, int i2) {
        this.mode = i2;
        this.target = gameSession;
        this.index = i;
    }

    @Override
    public final void run() {
        // Any mode other than 0, including a negative one, clears the flag.
        switch (this.mode) {
            case 0:
                this.target.setFlag(this.index, true);
                return;
            default:
                this.target.setFlag(this.index, false);
                return;
        }
    }
}
