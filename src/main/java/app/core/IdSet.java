/*
 * A set of int ids, such as the countries flagged in the sandbox; libGDX's IntSet does the work.
 */
package app.core;

import com.badlogic.gdx.utils.IntSet;

/**
 * Set of ids.
 */
public class IdSet extends IntSet {
}
