/*
 * Open-addressing hash map with linear probing over parallel key and value tables, the base of
 * IdentityMap. Subclasses decide how keys hash (hashSlot) and compare (findSlot); the table size is
 * a power of two, grown when it becomes more than 80% full.
 */
package app.core;

public class OwnerStore<K, V> {
    public int size;
    public K[] keyTable;
    public V[] valueTable;
    public int shift;
    public int mask;

    public OwnerStore() {
        allocate(32);
    }

    @SuppressWarnings("unchecked")
    private void allocate(int capacity) {
        keyTable = (K[]) new Object[capacity];
        valueTable = (V[]) new Object[capacity];
        mask = capacity - 1;
        shift = Long.numberOfLeadingZeros(mask) - 32;
    }

    /** The slot a key starts probing from. */
    public int hashSlot(K key) {
        return (int) (key.hashCode() * 0x9E3779B97F4A7C15L >>> shift) & mask;
    }

    /** The key's slot, or -(free slot + 1) when the key is absent. */
    public int findSlot(K key) {
        if (key == null) throw new IllegalArgumentException("key cannot be null.");
        for (int i = hashSlot(key); ; i = (i + 1) & mask) {
            K k = keyTable[i];
            if (k == null) return -(i + 1);
            if (k.equals(key)) return i;
        }
    }

    public V put(K key, V value) {
        int slot = findSlot(key);
        if (slot >= 0) {
            V old = valueTable[slot];
            valueTable[slot] = value;
            return old;
        }
        slot = -(slot + 1);
        keyTable[slot] = key;
        valueTable[slot] = value;
        if (++size > keyTable.length * 4 / 5) {
            K[] oldKeys = keyTable;
            V[] oldValues = valueTable;
            allocate(oldKeys.length << 1);
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldKeys[i] != null) {
                    int s = -(findSlot(oldKeys[i]) + 1);
                    keyTable[s] = oldKeys[i];
                    valueTable[s] = oldValues[i];
                }
            }
        }
        return null;
    }

    public V get(K key) {
        int slot = findSlot(key);
        return slot >= 0 ? valueTable[slot] : null;
    }
}
