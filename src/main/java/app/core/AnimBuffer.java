/*
 * Caches one float per int key, such as a city's remembered bonus, on libGDX's IntFloatMap. The
 * callers pass the value or default before the key, so get and put are offered in that order too.
 */
package app.core;

import com.badlogic.gdx.utils.IntFloatMap;

/**
 * Int-keyed float cache.
 */
public class AnimBuffer extends IntFloatMap {

  /** The value stored for key, or defaultValue when there is none. */
  public float get(float defaultValue, int key) {
    return get(key, defaultValue);
  }

  public void put(float value, int key) {
    put(key, value);
  }
}
