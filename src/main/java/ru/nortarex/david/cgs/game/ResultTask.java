/*
 * Background job that computes territory stats through FormableManager.buildScore and stores them
 * in the manager's scoreCache under key.
 */
package ru.nortarex.david.cgs.game;

import app.editor.IntGrid;
import app.editor.NationInfo;
import app.editor.WarManager;

public final class ResultTask
implements Runnable {
	public final FormableManager manager;
	public final WarManager warManager;
	public final NationInfo nation;
	public final SpanMask mask;
	public final IntGrid firstGrid;
	public final IntGrid secondGrid;
	public final int threshold;
	public final int epoch;
	public final FormableManager.ScoreKey key;

	public ResultTask(FormableManager manager, WarManager warManager, NationInfo nation, SpanMask mask, IntGrid firstGrid, IntGrid secondGrid, int threshold, int epoch, FormableManager.ScoreKey key) {
		this.manager = manager;
		this.warManager = warManager;
		this.nation = nation;
		this.mask = mask;
		this.firstGrid = firstGrid;
		this.secondGrid = secondGrid;
		this.threshold = threshold;
		this.epoch = epoch;
		this.key = key;
	}

	@Override
	public final void run() {
		try {
			long version = this.warManager.stateVersion;
			// A missing nation counts as strength 0.
			int strength = this.nation != null ? this.nation.strength : 0;
			FormableManager.TerritoryStats stats = FormableManager.buildScore(this.mask, this.firstGrid, this.secondGrid, threshold, version, strength);
			// The result is dropped if the manager's epoch changed after the task was created, so
			// stale stats do not enter the cache.
			if (this.manager.epoch == this.epoch) {
				this.manager.scoreCache.put(key, stats);
			}
		} finally {
			// The key is removed from pendingScores even if buildScore throws, so it is never left
			// marked pending.
			this.manager.pendingScores.remove(key);
		}
	}
}
