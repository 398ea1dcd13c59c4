/*
 * Delivers a file import's outcome to its callback on the thread that runs it: mode 0 passes the
 * imported file, any other mode passes the error.
 */
package app.editor;

import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Import result delivery.
 */
public final class ResultRunnable implements Runnable {
    public final PlatformFileChooser.ImportCallback callback;
    public final int mode;
    public final Object result;

    public ResultRunnable(PlatformFileChooser.ImportCallback callback, int mode, Object result) {
        this.callback = callback;
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void run() {
        if (mode == 0) {
            callback.onFileImported((FileHandle) result);
        } else {
            callback.onError((Throwable) result);
        }
    }
}
