/*
 * A growable list of booleans indexed like the dense country indices; libGDX's BooleanArray does
 * the work.
 */
package app.core;

import com.badlogic.gdx.utils.BooleanArray;

/**
 * Boolean list.
 */
public class CityGraph extends BooleanArray {
}
