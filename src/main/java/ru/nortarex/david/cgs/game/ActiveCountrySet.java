/*
 * An unordered set of country names (libGDX ObjectSet) that also keeps its size in count, the
 * name the game's rules read: a country's current enemies and friends. iterator() hands out a
 * fresh Cursor each time, so nested loops over the same set do not share one iterator.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.ObjectSet;

public class ActiveCountrySet<T> extends ObjectSet<T> {

    /** Number of entries; always equal to size. */
    public int count;

    public ActiveCountrySet() {
    }

    @Override
    public boolean add(T key) {
        boolean added = super.add(key);
        count = size;
        return added;
    }

    @Override
    public boolean remove(T key) {
        boolean removed = super.remove(key);
        count = size;
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        count = 0;
    }

    @Override
    public void clear(int maximumCapacity) {
        super.clear(maximumCapacity);
        count = 0;
    }

    @Override
    public Cursor<T> iterator() {
        return new Cursor<>(this);
    }

    /** A walk over the set's entries. */
    public static class Cursor<K> extends ObjectSet.ObjectSetIterator<K> {
        public Cursor(ObjectSet<K> set) {
            super(set);
        }
    }

    /**
     * Backing-table size for a hash table that must hold count entries at a load factor: the
     * next power of two of count / loadFactor, at least 2.
     */
    public static int nextCapacity(float loadFactor, int count) {
        int size = MathUtils.nextPowerOfTwo(Math.max(2, (int) Math.ceil(count / loadFactor)));
        if (size > 1 << 30) throw new IllegalArgumentException("The required capacity is too large: " + count);
        return size;
    }
}
