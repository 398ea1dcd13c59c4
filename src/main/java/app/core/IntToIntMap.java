/*
 * Maps int keys to int values on libGDX's IntIntMap, for example country ids to dense indices or
 * owners to cell counts.
 */
package app.core;

import com.badlogic.gdx.utils.IntIntMap;

/**
 * Int to int map with counting.
 */
public class IntToIntMap extends IntIntMap {

  public IntToIntMap() {
  }

  /** A map sized for initialCapacity entries; the second argument does not change the map. */
  public IntToIntMap(int initialCapacity, int unused) {
    super(initialCapacity);
  }

  /** Adds amount to the value under key, starting from 0. */
  public void add(int key, int amount) {
    getAndIncrement(key, 0, amount);
  }
}
