/*
 * Pairs a GameState with a raw set of captured items; both references are stored as passed.
 */
package ru.nortarex.david.cgs.game;

import java.util.HashSet;

public final class CaptureHolder {
	public final GameState game;
	public final HashSet captured;
	public CaptureHolder(GameState game, HashSet captured) {
		this.game = game; this.captured = captured;
	}
}
