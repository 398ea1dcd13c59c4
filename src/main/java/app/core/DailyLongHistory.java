/*
 * A growable list of float values (libGDX's FloatArray) with a helper that appends an x, y pair.
 * Outlines, tessellated paths and the growth table collect their coordinates in it.
 */
package app.core;

import com.badlogic.gdx.utils.FloatArray;

/**
 * Float list with pair appends.
 */
public class DailyLongHistory extends FloatArray {

  public DailyLongHistory() {
  }

  public DailyLongHistory(boolean ordered, int capacity) {
    super(ordered, capacity);
  }

  /** Appends x then y. */
  public void addPair(float x, float y) {
    add(x, y);
  }
}
