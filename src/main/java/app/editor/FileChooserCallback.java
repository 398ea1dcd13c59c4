/*
 * What a file chooser callback does with a pick it could not read when it has no handling of its
 * own: the request simply ends as cancelled.
 */
package app.editor;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class FileChooserCallback {

    private FileChooserCallback() {
    }

    public static void onUnreadable(PlatformFileChooser.FileChooserCallback callback, String name) {
        callback.onCancelled();
    }
}
