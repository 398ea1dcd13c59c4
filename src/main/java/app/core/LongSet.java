/*
 * An unordered set of long keys, such as pixels packed as x << 32 | y, kept in an open-addressing
 * table with linear probing. Key 0 is held in a flag beside the table so that an empty slot can
 * be marked by 0. size is a public field, as on libGDX's IntSet.
 */
package app.core;

/**
 * Set of longs.
 */
public class LongSet {

  public int size;
  long[] keys = new long[32];
  boolean hasZero;

  public boolean isEmpty() {
    return size == 0;
  }

  /** Adds key; returns false when it was already present. */
  public boolean add(long key) {
    if (key == 0) {
      if (hasZero) return false;
      hasZero = true;
      size++;
      return true;
    }
    int i = find(keys, key);
    if (keys[i] == key) return false;
    keys[i] = key;
    if (++size * 2 > keys.length) resize(keys.length * 2);
    return true;
  }

  public void addAll(LongSet other) {
    if (other.hasZero) add(0);
    for (long key : other.keys) {
      if (key != 0) add(key);
    }
  }

  public boolean contains(long key) {
    if (key == 0) return hasZero;
    return keys[find(keys, key)] == key;
  }

  /** Removes key; returns false when it was absent. */
  public boolean remove(long key) {
    if (key == 0) {
      if (!hasZero) return false;
      hasZero = false;
      size--;
      return true;
    }
    int i = find(keys, key);
    if (keys[i] != key) return false;
    keys[i] = 0;
    size--;
    // Re-inserts the rest of the probe run so that later lookups do not stop at the hole.
    int mask = keys.length - 1;
    for (int j = (i + 1) & mask; keys[j] != 0; j = (j + 1) & mask) {
      long moved = keys[j];
      keys[j] = 0;
      keys[find(keys, moved)] = moved;
    }
    return true;
  }

  public void clear() {
    java.util.Arrays.fill(keys, 0);
    hasZero = false;
    size = 0;
  }

  public LongSetIterator iterator() {
    return new LongSetIterator(this);
  }

  /** The slot that holds key, or the empty slot where it would go. */
  static int find(long[] table, long key) {
    int mask = table.length - 1;
    int i = (int) ((key ^ (key >>> 32)) * 0x9E3779B9L >>> 7) & mask;
    while (table[i] != 0 && table[i] != key) i = (i + 1) & mask;
    return i;
  }

  void resize(int capacity) {
    long[] old = keys;
    keys = new long[capacity];
    for (long key : old) {
      if (key != 0) keys[find(keys, key)] = key;
    }
  }

  /**
   * Walks the keys once, 0 first when present. hasNext is a field that is true while next() has
   * a key to give. The set must not change during the walk.
   */
  public static class LongSetIterator {
    public boolean hasNext;
    final LongSet set;
    int index = -1;

    public LongSetIterator(LongSet set) {
      this.set = set;
      if (!set.hasZero) advance();
      else hasNext = true;
    }

    public long next() {
      long key = index < 0 ? 0 : set.keys[index];
      advance();
      return key;
    }

    void advance() {
      long[] keys = set.keys;
      while (++index < keys.length) {
        if (keys[index] != 0) {
          hasNext = true;
          return;
        }
      }
      hasNext = false;
    }
  }
}
