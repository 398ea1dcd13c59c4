/*
 * Gives O(1) add and remove per tile. Packed keys fill the first queueSize slots of queue. The
 * index maps each tile position to its slot, or to -1. That index is an int[] normally, or an
 * IntGrid when LowHeapDetector reports low heap. visit, visitAll and updateAround re-test tiles
 * with isBoundary and push or remove them. Callers must hold this tracker's lock when they call
 * push, removeInternal or clearRect directly.
 */
package app.editor;

import java.util.Arrays;
import java.util.Set;

import app.render2.LowHeapDetector;

/**
 * Tracks boundary tiles between differing regions as a swap-remove list,
 * with a per-tile index into that list.
 */
public final class RegionTracker {

    private static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private final int width;
    private final int height;
    /**
     * Changed alongside queueSize by push and by each removal.
     */
    private int count = 0;

    /**
     * Starts at 1024 entries, doubles when full and never shrinks.
     */
    private long[] queue = new long[1024];
    private int queueSize = 0;
    private IntGrid sparseIndex;
    private int[] grid;
    private final IntGrid source;
    private boolean disposed;

    public RegionTracker(int width, int height, IntGrid source) {
        this.source = source;
        this.width = width;
        this.height = height;
    }

    /**
     * Allocated lazily on the first push. An int[] index is filled with -1, meaning "not queued".
     * Only the low-heap path checks disposed; after release it returns false and push does
     * nothing.
     */
    public boolean ensureStorage() {
        if (grid != null || sparseIndex != null) return true;
        if (LowHeapDetector.isLowHeap()) {
            if (disposed) return false;
            IntGrid index = new IntGrid(width, height);
            index.clear();
            sparseIndex = index;
            return true;
        }
        grid = new int[width * height];
        Arrays.fill(grid, -1);
        return true;
    }

    public void push(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        if (!ensureStorage()) return;
        int[] g = grid;
        IntGrid idx = sparseIndex;
        int pos = width * y + x;
        int currentIdx = g != null ? g[pos] : idx.getFlat(pos);
        // Duplicate pushes are ignored, so each tile is queued at most once.
        if (currentIdx >= 0) return;
        count++;
        if (queueSize >= queue.length) {
            long[] nextQueue = new long[queue.length * 2];
            System.arraycopy(queue, 0, nextQueue, 0, queueSize);
            queue = nextQueue;
        }
        if (g != null) g[pos] = queueSize;
        else idx.setFlat(pos, queueSize);
        queue[queueSize++] = packKey(x, y);
    }

    public boolean isBoundary(int x, int y, CctUploader tracker) {
        int code = source.get(x, y);
        // -1 marks a tile with no region. Such a tile is never a boundary and never counts as a
        // differing neighbour.
        if (code == -1) return false;
        for (int[] direction : DIRECTIONS) {
            int nx = x + direction[0];
            int ny = y + direction[1];
            if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
            int neighbor = source.get(nx, ny);
            // Diagonals count too. A tile is a boundary only if an in-bounds neighbour has another
            // non-empty code and the owner, cast to WarManager, reports a border between the two
            // codes.
            if (neighbor != code && neighbor != -1 && ((WarManager) tracker.owner).hasBorder(code, neighbor)) return true;
        }
        return false;
    }

    public static int unpackX(long key) {
        return (int) (key >> 32);
    }

    public static int unpackY(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    /**
     * Example: (3, 5) packs to 3·2^32 + 5 = 12884901893. Masking y keeps a negative y out of the
     * high half, and unpackY's int cast restores it.
     */
    private static long packKey(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    public synchronized void release() {
        disposed = true;
        if (sparseIndex != null) {
            IntGrid old = sparseIndex;
            sparseIndex = null;
            old.release();
        }
    }

    public synchronized void remove(int x, int y) {
        removeInternal(x, y);
    }

    public void removeInternal(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        int[] g = grid;
        IntGrid index = sparseIndex;
        if (g == null && index == null) return;
        int pos = y * width + x;
        int qIdx = g != null ? g[pos] : index.getFlat(pos);
        if (qIdx < 0) return;
        count--;
        if (g != null) g[pos] = -1;
        else index.setFlat(pos, -1);
        // Swap-remove: the last key fills the hole and its index entry is repointed. With queue
        // [A, B, C], removing A moves C to slot 0, sets C's index to 0 and leaves size 2. Slot
        // order is not stable.
        if (qIdx < queueSize) {
            int last = queueSize - 1;
            if (qIdx != last) {
                long movedKey = queue[last];
                queue[qIdx] = movedKey;
                int mx = unpackX(movedKey);
                int my = unpackY(movedKey);
                if (mx >= 0 && mx < width && my >= 0 && my < height) {
                    int movedPos = my * width + mx;
                    if (g != null) g[movedPos] = qIdx;
                    else index.setFlat(movedPos, qIdx);
                }
            }
            queueSize--;
        }
    }

    /**
     * Swap-removes every queued tile in the clipped rectangle. It uses the caller's target index,
     * not grid or sparseIndex, and takes no lock.
     */
    public void clearRect(IntGrid target, int minX, int minY, int maxX, int maxY) {
        int cMinX = Math.max(0, minX);
        int cMaxX = Math.min(width - 1, maxX);
        int cMinY = Math.max(0, minY);
        int cMaxY = Math.min(height - 1, maxY);
        for (int py = cMinY; py <= cMaxY; py++) {
            for (int px = cMinX; px <= cMaxX; px++) {
                int pos = py * width + px;
                int qIdx = target.getFlat(pos);
                if (qIdx < 0) continue;
                count--;
                target.setFlat(pos, -1);
                if (qIdx < queueSize) {
                    int last = queueSize - 1;
                    if (qIdx != last) {
                        long movedKey = queue[last];
                        queue[qIdx] = movedKey;
                        int mx = unpackX(movedKey);
                        int my = unpackY(movedKey);
                        if (mx >= 0 && mx < width && my >= 0 && my < height) {
                            target.setFlat(my * width + mx, qIdx);
                        }
                    }
                    queueSize--;
                }
            }
        }
    }

    public void visitAll(Set<Long> tiles, CctUploader consumer) {
        if (tiles == null) return;
        if (tiles instanceof PixelSet) {
            long[] array = ((PixelSet) tiles).toLongArray();
            for (long l : array) {
                int tx = unpackX(l);
                int ty = unpackY(l);
                visit(tx, ty, consumer);
            }
        } else {
            for (long l : tiles) { // each Long is unboxed
                int tx = unpackX(l);
                int ty = unpackY(l);
                visit(tx, ty, consumer);
            }
        }
    }

    /**
     * push runs under this tracker's lock, and remove takes that lock itself.
     */
    public void visit(int x, int y, CctUploader tracker) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        if (isBoundary(x, y, tracker)) {
            synchronized (this) {
                push(x, y);
            }
        } else {
            remove(x, y);
        }
    }

    public synchronized void updateAround(int cx, int cy, CctUploader consumer) {
        // Re-tests the 25 tiles of the 5x5 square around (cx, cy), clipped to the map. The lock is
        // already held, so push and removeInternal are called directly.
        for (int y = -2; y <= 2; y++) {
            for (int x = -2; x <= 2; x++) {
                int tx = cx + x;
                int ty = cy + y;
                if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
                    if (isBoundary(tx, ty, consumer)) {
                        push(tx, ty);
                    } else {
                        removeInternal(tx, ty);
                    }
                }
            }
        }
    }

    /**
     * Returns the number of tracked boundary tiles.
     */
    public synchronized int getCount() {
        return count;
    }

    /**
     * The live array, not a copy. Only the first getQueueSize entries are valid, and a push that
     * grows the queue replaces the array.
     */
    public synchronized long[] getQueue() {
        return queue;
    }

    public synchronized int getQueueSize() {
        return queueSize;
    }
}
