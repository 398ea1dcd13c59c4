package app.editor;

/**
 * No-op Runnable.
 */
public final class EmptyRunnable implements Runnable {
    @Override
    public void run() {}
}
