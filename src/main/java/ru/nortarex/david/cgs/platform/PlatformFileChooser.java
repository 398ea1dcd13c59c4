/*
 * The platform's file chooser as the game sees it: pick an image, import a file of a MIME type,
 * export a file under a name, or open the scenarios folder. Each request reports back through its
 * callback; AndroidFileChooser is the Android implementation.
 */
package ru.nortarex.david.cgs.platform;

import com.badlogic.gdx.files.FileHandle;

public interface PlatformFileChooser {

    /** Result of pickImage: the picked image as PNG bytes, a cancel, or an image it could not read. */
    interface FileChooserCallback {
        void onImagePicked(byte[] bytes);

        void onCancelled();

        /** The pick could not be read; name is its sniffed format, or null. Counts as a cancel unless overridden. */
        default void onUnreadable(String name) {
            app.editor.FileChooserCallback.onUnreadable(this, name);
        }
    }

    /** Result of importFile: the imported file, a cancel, or the error that stopped it. */
    interface ImportCallback {
        void onFileImported(FileHandle file);

        void onCancelled();

        void onError(Throwable error);
    }

    /** Result of exportFile. */
    interface ExportCallback {
        void onSuccess();

        void onError(Throwable error);
    }

    void pickImage(FileChooserCallback callback);

    void importFile(String type, ImportCallback callback);

    void exportFile(FileHandle source, String name, String type, ExportCallback callback);

    void openScenariosFolder();
}
