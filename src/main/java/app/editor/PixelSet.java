/*
 * Stores pixel coordinates as packed ints in an IntSet while exposing them as longs. Each half
 * must fit in 16 bits: adding one outside throws, while lookups and removals just return false. A
 * weight sum over the current MapAreas grid is kept alongside; it is valid while cacheVersion
 * equals MapAreas.version, is adjusted on each add or remove, and is recomputed by totalWeight
 * after a version change. Methods lock on the set itself, and bulk copies hold one monitor at a
 * time.
 */
package app.editor;

import com.badlogic.gdx.utils.IntSet;
import java.util.AbstractSet;
import java.util.Iterator;
import ru.nortarex.david.cgs.game.MapAreas;

/**
 * Set of pixel coordinates, each given as a long (x in the high 32 bits, y in the
 * low 32 bits). Pixels are packed 16 bits each along x/y and stored as a single int
 * ((x << 16) | y) in a primitive int hash set to avoid boxing every coordinate.
 */
public final class PixelSet extends AbstractSet<Long> {

    public final IntSet store;
    /**
     * Cached raw weight sum of the current membership. {@link #cacheVersion}
     * records which {@link MapAreas#version} it corresponds to, or -1 once invalidated;
     * membership changes adjust it while it is valid, otherwise the weight is
     * recomputed on demand.
     */
    public long cachedWeight;
    public int cacheVersion = -1;

    public PixelSet() {
        store = new IntSet();
    }

    /**
     * Example: x=3, y=5 arrives as 0x0000000300000005 and packs to 0x00030005. Any bit above the
     * low 16 in either half throws, including negative values.
     */
    public static int packPixel(long coordinate) {
        int x = (int) (coordinate >> 32);
        int y = (int) coordinate;
        if (((x | y) & ~0xFFFF) != 0)
            throw new IllegalArgumentException("PixelSet: pixel (" + x + "," + y + ") is outside the 16-bit range");
        // When x is 0x8000 or more the packed int is negative; readers decode with >>> so the
        // coordinate survives.
        return (x << 16) | y;
    }

    /**
     * Same range test as packPixel, but it returns false instead of throwing, so lookups can
     * reject stray keys.
     */
    public static boolean isPackable(long coordinate) {
        int x = (int) (coordinate >> 32);
        int y = (int) coordinate;
        return ((x | y) & ~0xFFFF) == 0;
    }

    @Override
    public boolean add(Long hash) {
        return addPixel(hash);
    }

    public boolean insert(Long hash) {
        return addPixel(hash);
    }

    public boolean discard(Long hash) {
        return hash != null && removePixel(hash);
    }

    @Override
    public synchronized void clear() {
        store.clear();
        cachedWeight = 0;
        // An empty set weighs zero, so a valid cache stays valid at the current version; an
        // invalid one stays -1.
        if (cacheVersion != -1) cacheVersion = MapAreas.version;
    }

    @Override
    public boolean contains(Object hash) {
        return hash instanceof Long && containsPixel((Long) hash);
    }

    /** Copies {@code toCopy}'s backing table and cached weight under its lock. */
    public PixelSet(PixelSet toCopy) {
        synchronized (toCopy) {
            IntSet src = toCopy.store;
            // Copies the key table slot by slot instead of re-adding each pixel, and carries over
            // size and flags as well.
            IntSet copy = new IntSet(src);
            store = copy;
            cachedWeight = toCopy.cachedWeight;
            cacheVersion = toCopy.cacheVersion;
        }
    }

    /** Adds every pixel of {@code other} to this set (no-op for {@code null} or itself). */
    public void unionWith(PixelSet other) {
        if (other == null || other == this) return;
        // Copy the source's packed ints under its monitor, then add them under ours.
        // Never hold two pixel-set monitors at once.
        int[] srcPixels;
        int srcCount;
        // Reading the source under its own lock and writing under ours, never both at once, keeps
        // two sets that union each other concurrently from deadlocking.
        synchronized (other) {
            IntSet os = other.store;
            int capacity = os.size;
            srcPixels = new int[capacity];
            srcCount = 0;
            IntSet.IntSetIterator it = os.iterator();
            while (it.hasNext && srcCount < capacity) srcPixels[srcCount++] = it.next();
        }
        synchronized (this) {
            store.ensureCapacity(srcCount);
            for (int i = 0; i < srcCount; i++) {
                // Only newly added pixels change the weight; duplicates are skipped.
                if (store.add(srcPixels[i]) && cacheVersion != -1) adjustWeight(srcPixels[i], 1);
            }
        }
    }

    /**
     * Adds the first {@code count} coordinates from {@code src}; like
     * {@link #packPixel(long)}, throws for coordinates outside the 16-bit range.
     */
    public synchronized void addPixels(int count, long[] src) {
        if (count <= 0) return;
        // If a coordinate is out of range, packPixel throws mid-loop and the pixels before it stay
        // added.
        store.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            int encoded = packPixel(src[i]);
            if (store.add(encoded) && cacheVersion != -1) adjustWeight(encoded, 1);
        }
    }

    public synchronized boolean addPixel(long coordinate) {
        int encoded = packPixel(coordinate);
        if (!store.add(encoded)) return false;          // already present
        if (cacheVersion != -1) adjustWeight(encoded, 1);
        return true;
    }

    public synchronized double totalWeight() {
        int epoch = MapAreas.version;
        // Recomputes from scratch when the cache was invalidated (-1) or built against an older
        // grid version, then stamps it with the current one.
        if (cacheVersion != epoch) {
            MapAreas.MapGrid grid = MapAreas.current;
            long sum = 0;
            IntSet.IntSetIterator it = store.iterator();
            while (it.hasNext) {
                int h = it.next();
                sum += grid.fixedAt(h >>> 16, h & 0xFFFF);
            }
            cachedWeight = sum;
            // The stamped sum is what gets scaled below; for example a raw sum of 2048 returns
            // 2.0.
            cacheVersion = epoch;
        }
        // raw sum scaled by 1/1024
        return cachedWeight * 0.0009765625;
    }

    /**
     * Bounding box of this pixel set: {@code out = {minX, minY, maxX, maxY}}.
     * Returns {@code false} if the set is empty.
     */
    public synchronized boolean getBounds(int[] out) {
        // out must hold at least four ints, and the max values are inclusive; for example pixels
        // (2,7) and (5,1) give {2, 1, 5, 7}.
        if (store.size == 0) return false;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        IntSet.IntSetIterator it = store.iterator();
        while (it.hasNext) {
            int h = it.next();
            int px = h >>> 16;
            int py = h & 0xFFFF;
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
        }
        out[0] = minX; out[1] = minY; out[2] = maxX; out[3] = maxY;
        return true;
    }

    @Override
    public synchronized boolean isEmpty() {
        return store.size == 0;
    }

    @Override
    public Iterator<Long> iterator() {
        // Snapshot the coordinates so iteration is safe even under concurrent mutation.
        final long[] snapshot = toLongArray();
        // remove() deletes the last returned pixel from the live set via removePixel; the snapshot
        // is untouched, so changes made elsewhere after this point are not seen.
        return new Iterator<Long>() {
            private int position = 0;
            private boolean removable = false;

            @Override
            public boolean hasNext() {
                return position < snapshot.length;
            }

            @Override
            public Long next() {
                removable = true;
                return snapshot[position++];
            }

            @Override
            public void remove() {
                if (!removable) throw new IllegalStateException();
                removable = false;
                PixelSet.this.removePixel(snapshot[position - 1]);
            }
        };
    }

    public synchronized void reset() {
        store.clear(32);
        cachedWeight = 0;
        if (cacheVersion != -1) cacheVersion = MapAreas.version;
    }

    /** containsPixel under the name the selection overlay calls it by. */
    public boolean containsKey(long coordinate) {
        return containsPixel(coordinate);
    }

    public synchronized boolean containsPixel(long coordinate) {
        // Out-of-range coordinates could never have been added, so they answer false rather than
        // throw.
        if (!isPackable(coordinate)) return false;
        return store.contains(packPixel(coordinate));
    }

    /**
     * Writes every coordinate into {@code dst} under a single acquisition of the set lock.
     *
     * <p>Returns the number of entries written, OR {@code -1} if {@code dst} is
     * {@code null} or cannot hold the snapshot.</p>
     */
    public synchronized int copyToLongArray(long[] dst) {
        // dst may be longer than the set; only the first returned-count entries are written.
        if (dst == null || dst.length < store.size) return -1;
        int idx = 0;
        IntSet.IntSetIterator it = store.iterator();
        while (it.hasNext) {
            int h = it.next();
            long px = (h >>> 16);
            long py = (h & 0xFFFF);
            // Rebuilds the long form: for example packed 0x00030005 gives x=3, y=5 and so
            // 0x0000000300000005.
            long coord = (px << 32) | py;
            dst[idx++] = coord;
        }
        return idx;
    }

    /**
     * Copies the packed ints straight out (no decode), returning {@code -1} if
     * {@code dst} is {@code null}, too small, or a packed value is negative.
     */
    public synchronized int copyToIntArray(int[] dst) {
        if (dst == null || dst.length < store.size) return -1;
        int idx = 0;
        IntSet.IntSetIterator it = store.iterator();
        while (it.hasNext) {
            int h = it.next();
            // A negative packed value means x is 0x8000 or more; entries before it are already
            // written when -1 is returned.
            if (h < 0) return -1;
            dst[idx++] = h;
        }
        return idx;
    }

    public synchronized double averageWeight(double memoizedAverage) {
        // An empty set returns the caller's fallback instead of dividing by zero; totalWeight
        // re-enters this lock without blocking.
        return store.size > 0 ? totalWeight() / store.size : memoizedAverage;
    }

    /** Sets (OR) the bit for every stored pixel inside the [x0,x0+w) x [y0,y0+h) window. */
    public synchronized void fillRectBits(long[] bits, int x0, int y0, int w, int h) {
        IntSet.IntSetIterator it = store.iterator();
        while (it.hasNext) {
            int enc = it.next();
            int dx = (enc >>> 16) - x0;
            int dy = (enc & 0xFFFF) - y0;
            if (dx < 0 || dy < 0 || dx >= w || dy >= h) continue;
            // Row-major bit index, so bits must hold at least w*h bits; for example w=10, dx=3,
            // dy=7 gives idx 73, which is word 1, and the shift uses idx mod 64, so bit 9.
            int idx = dy * w + dx;
            bits[idx >>> 6] |= (1L << idx);
        }
    }

    public synchronized boolean removePixel(long coordinate) {
        if (!isPackable(coordinate)) return false;   // unpackable keys can never be present
        int encoded = packPixel(coordinate);
        if (!store.remove(encoded)) return false;
        // Only an actual removal subtracts the pixel's weight.
        if (cacheVersion != -1) adjustWeight(encoded, -1);
        return true;
    }

    @Override
    public boolean remove(Object toRemove) {
        return toRemove instanceof Long && removePixel((Long) toRemove);
    }

    /** Bulk export of the coordinates for external consumers. */
    public long[] toLongArray() {
        // Size is read before locking to allocate the array; if the set changed in between, the
        // array is reallocated under the lock so its length matches.
        int expectedSize = size();
        long[] result = new long[expectedSize];
        synchronized (this) {
            if (expectedSize != store.size) result = new long[store.size];
            IntSet.IntSetIterator it = store.iterator();
            int idx = 0;
            while (it.hasNext) {
                int h = it.next();
                result[idx] = ((long) (h >>> 16) << 32) | ((long) (h & 0xFFFF));
                ++idx;
            }
        }
        return result;
    }

    @Override
    public synchronized int size() {
        return store.size;
    }

    /** Shifts the cached weight by {@code sign * weight(encoded)} if still valid. */
    public void adjustWeight(int encoded, int sign) {
        // Every caller here holds the set's lock. If the grid version changed since the cache was
        // built, the cache is marked invalid instead of adjusted, and totalWeight recomputes it
        // later.
        if (cacheVersion != MapAreas.version) { cacheVersion = -1; return; }
        int x = encoded >>> 16;
        int y = encoded & 0xFFFF;
        cachedWeight += (long) sign * MapAreas.current.fixedAt(x, y);
    }
}
