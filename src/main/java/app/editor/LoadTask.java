/*
 * Loads the named data into a fresh LoadedData on the calling thread. On failure it logs the
 * error, records a message on the owner, discards the data and returns. On success the data is
 * published to owner.pending under owner.lock, unless the owner is cancelled.
 */
package app.editor;

import app.core.AppSupport;

/**
 * Loads editor data in the background and hands it to the editor unless
 * loading was cancelled meanwhile.
 */
public final class LoadTask implements Runnable {
	public final FormableEditor owner;
	public final String name;

	public LoadTask(FormableEditor owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@Override
	public void run() {
		FormableEditor.LoadedData data = new FormableEditor.LoadedData();
		try {
			FormableEditor.loadInto(owner, data, name);
		} catch (Throwable e) {
			AppSupport.platformConfig.error("FormablesEditor", "Load failed", e);
			// String.valueOf(e) falls back to the exception's toString when there is no message,
			// so errorMessage is never null on this path.
			owner.errorMessage = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
			data.discard();
			return;
		}
		// The cancelled check and the write to pending happen together with respect to any other
		// code that holds owner.lock.
		synchronized (owner.lock) {
			if (owner.cancelled) {
				data.discard();
			} else {
				owner.pending = data;
			}
		}
	}
}
