/*
 * Holds a mutable zoom scale, starting at 1, and an offset starting at 0.
 */
package ru.nortarex.david.cgs.game;

public final class ZoomState {
	public float scale  = 1f;
	public float offset = 0f;
}
