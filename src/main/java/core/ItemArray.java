/*
 * An ordered, growable array of items; libGDX's Array does the work.
 */
package core;

import com.badlogic.gdx.utils.Array;

/**
 * Item array.
 */
public class ItemArray<T> extends Array<T> {
}
