/*
 * A growable list of float values; libGDX's FloatArray does the work.
 */
package app.core;

import com.badlogic.gdx.utils.FloatArray;

/**
 * Float list.
 */
public class FloatList extends FloatArray {
}
