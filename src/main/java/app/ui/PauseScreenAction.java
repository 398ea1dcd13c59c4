/*
 * Runs one of the owner's actions, chosen by kind: 0 is close, 1 is cancel and any other value is
 * confirm.
 */
package app.ui;

public final class PauseScreenAction implements Runnable {
    public final int kind;
    public final PauseScreen owner;

    public PauseScreenAction(PauseScreen owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            if (owner.closeAction != null) owner.closeAction.run();
            break;
        case 1:
            if (owner.cancelAction != null) owner.cancelAction.run();
            else if (owner.gameState != null) {
                owner.setVisible(false);
                owner.gameState.restore(owner.gameState.savedState);
            }
            break;
        default:
            if (owner.confirmAction != null) owner.confirmAction.run();
            break;
        }
    }
}
