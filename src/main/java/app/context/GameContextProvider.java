/*
 * Creates a new GameContext on every get call. Each call pulls every dependency from its stored
 * provider and hands the results to the GameContext constructor. Nothing is cached here, so
 * whether two contexts share a service depends only on what each provider returns.
 */
package app.context;


import R.TransportFactoryByName;

import retry.Retrier;

import storage.EventDatabase;

import tasks.TaskQueue;

import di.ScopedFactory;

import w0.a_2;

import java.util.concurrent.Executor;

public final class GameContextProvider implements ScopedFactory {

	public final a_2<Executor> executorProvider;
	public final a_2<TransportFactoryByName> rendererProvider;
	public final a_2<?> storeProvider;
	public final a_2<EventDatabase> inputProvider;
	public final a_2<TaskQueue> audioProvider;

	public GameContextProvider(
			a_2 executor,
			a_2 renderer,
			a_2 store,
			a_2 input,
			a_2 audio) {
		this.executorProvider = executor;
		this.rendererProvider = renderer;
		this.storeProvider = store;
		this.inputProvider = input;
		this.audioProvider = audio;
	}

	@Override
	public final Object get() {
		var executor = executorProvider.get();
		var renderer = rendererProvider.get();
		// The cast throws ClassCastException here if the store source returns anything other than
		// a Retrier.
		var store = (Retrier) storeProvider.get();
		var input = inputProvider.get();
		var audio = audioProvider.get();
		return new GameContext(
				renderer,
				store,
				input,
				audio);
	}
}
