/*
 * Reports a finished export to its callback on the thread it is posted to; mode 0 is success.
 */
package app.editor;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ExportCallbackRunner implements Runnable {
    public final PlatformFileChooser.ExportCallback callback;
    public final int mode;

    public ExportCallbackRunner(PlatformFileChooser.ExportCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        callback.onSuccess();
    }
}
