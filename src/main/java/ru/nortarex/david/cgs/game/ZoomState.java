/*
 * Holds a mutable ratio (the tutorial reads it as a border share), starting at 1, and a terrain
 * average starting at 0.
 */
package ru.nortarex.david.cgs.game;

public final class ZoomState {
	public float borderRatio = 1f;
	public float terrainAverage = 0f;
}
