/*
 * Recently used flag designs of the flag editor by flag key, least recently used first. It holds
 * at most the capacity given at construction; putting one more drops the least recently used.
 */
package app.editor2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FlagCache extends LinkedHashMap<String, Object> {
    public final int capacity;

    public FlagCache(int capacity, float loadFactor, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
        return size() > capacity;
    }
}
