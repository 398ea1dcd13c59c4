/*
 * Map variant of OwnerStore that matches keys by reference and hashes them with
 * System.identityHashCode. Lookups probe linearly through keyTable.
 */
package app.core;

public final class IdentityMap<K, V> extends OwnerStore<K, V> {

  @Override
  public final int hashCode() {
    // Adds the size, each key's identity hash and each non-null value's hashCode. Addition makes
    // the result independent of slot order.
    int hash = this.size;
    K[] table = this.keyTable;
    V[] values = this.valueTable;
    int length = table.length;

    for (int i = 0; i < length; i++) {
      K key = table[i];
      if (key != null) {
        hash += System.identityHashCode(key);
        V value = values[i];
        if (value != null) {
          hash += value.hashCode();
        }
      }
    }
    return hash;
  }

  // Returns the key's slot, or -(free slot + 1) when the key is absent.
  @Override
  public final int findSlot(K key) {
    if (key == null) {
      throw new IllegalArgumentException("key cannot be null.");
    }

    K[] table = this.keyTable;
    int index = hashSlot(key);
    for (;;) {
      K slot = table[index];
      if (slot == null) {
        return -(index + 1);
      }
      if (slot == key) {
        return index;
      }
      // Steps to the next slot, wrapping through mask. The loop ends only on the key or an empty
      // slot, so it relies on the table always keeping a free slot.
      index = (index + 1) & mask;
    }
  }

  @Override
  public final int hashSlot(K key) {
    // The unsigned shift keeps the high bits of the identity hash, so the slot index is never
    // negative.
    return System.identityHashCode(key) >>> shift;
  }
}
