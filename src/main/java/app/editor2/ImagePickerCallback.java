/*
 * Receives the outcome of a platform image chooser for a NewLevelDialog. A picked image's bytes
 * are wrapped in a DispatchTask and posted for later execution, an unreadable file is reported by
 * name, and cancellation is ignored.
 */
package app.editor2;

import app.core.AppSupport;
import app.editor.FileChooserCallback;
import app.editor.DispatchTask;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * {@link PlatformFileChooser} callback of a {@link NewLevelDialog}. The picked
 * image's bytes are handed on as a posted {@link DispatchTask}; unreadable
 * files are reported, cancellation is ignored.
 */
public final class ImagePickerCallback implements PlatformFileChooser.FileChooserCallback {

	/**
	 * Owning dialog (back-reference).
	 */
	public final NewLevelDialog owner;

	/**
	 * Creates the callback bound to the given dialog.
	 *
	 * @param glassDialog owning dialog
	 */
	public ImagePickerCallback(NewLevelDialog glassDialog) {
		super();
		owner = glassDialog;
	}

	@Override
	public void onImagePicked(final byte[] fileData) {
		// Queues the task instead of handling the bytes directly inside the chooser callback.
		AppSupport.platformConfig.postRunnable(new DispatchTask(this, 26, fileData));
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onUnreadable(final String displayName) {
		// Passes this callback and the file's display name on for reporting.
		FileChooserCallback.onUnreadable(this, displayName);
	}

}
