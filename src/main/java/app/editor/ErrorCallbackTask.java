/*
 * Passes a stored exception to the file chooser's import callback when type is 0, and otherwise to
 * its export callback.
 */
package app.editor;

/**
 * Reports an error to one of the {@link AndroidFileChooser}'s callbacks on
 * the render thread; the type code picks the callback.
 */
public final class ErrorCallbackTask implements Runnable {
    private static final int IMPORT = 0;
    public final int type;
    public final AndroidFileChooser source;
    public final Exception error;
    public ErrorCallbackTask(final AndroidFileChooser source, final Exception error, final int type) {
        this.type = type;
        this.source = source;
        this.error = error;
    }
    @Override
    public void run() {
        // Any type other than 0, not only 1, goes to the export callback.
        if (type == IMPORT) source.importCallback.onError(error);
        else source.exportCallback.onError(error);
    }
}
