/*
 * Does nothing when run. It serves as the cancel callback of confirmation dialogs, such as the
 * justification-cancel dialog.
 */
package app.ui;

public final class NoOpTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
    }
}
