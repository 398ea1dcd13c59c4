/*
 * Bundles four shared services as public final fields, so each reference is set once in the
 * constructor and never replaced. Loading the class also calls Logger.getLogger for
 * FileChooserHelper, which creates that logger if it does not exist yet.
 */
package app.context;

import app.cyrito.ScenarioTransfer;

import R.TransportFactoryByName;

import retry.Retrier;

import storage.EventDatabase;

import tasks.TaskQueue;

import java.util.logging.Logger;
import app.editor.InputAdapterImpl;

public final class GameContext implements InputAdapterImpl {

	static {
		// Makes sure the ScenarioTransfer logger exists.
		Logger.getLogger(ScenarioTransfer.class.getName());
	}

	public final TransportFactoryByName renderer;
	public final Retrier store;
	public final EventDatabase input;
	public final TaskQueue audio;

	public GameContext(
			TransportFactoryByName renderer,
			Retrier store,
			EventDatabase input,
			TaskQueue audio) {
		this.renderer = renderer;
		this.store = store;
		this.input = input;
		this.audio = audio;
	}
}
