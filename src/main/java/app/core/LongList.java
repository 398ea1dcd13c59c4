/*
 * A growable list of long values, such as packed cell keys; libGDX's LongArray does the work.
 */
package app.core;

import com.badlogic.gdx.utils.LongArray;

/**
 * Long list.
 */
public class LongList extends LongArray {
}
