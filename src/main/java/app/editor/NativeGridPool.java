/*
 * Hands out native-ordered ByteBuffers for grids and recycles the blocks behind them. Each acquire
 * returns a new duplicate tracked by a weak BufferHandle, and a block's refCount drops when a
 * duplicate is garbage-collected. release puts the block into a per-size pool, and acquire reuses
 * only exact-size blocks after zeroing them. Blocks with no live handles that have been idle for a
 * minute leave the lists, and native ones are disposed. acquire and release synchronize on the
 * class and drive the helpers that update these shared static lists.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.BufferUtils;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class NativeGridPool {
    /**
     * Keyed by byte capacity; a block is reused only for a request of exactly that size.
     */
    public static final IntMap<Array<NativeGridBlock>> pools = new IntMap<>();
    /**
     * Every block allocated and not yet dropped; releaseUnused scans it from the end.
     */
    public static final ArrayList<NativeGridBlock> allocations = new ArrayList<>();
    public static final ArrayList<BufferHandle> weakRefs = new ArrayList<>();
    /**
     * Set after the first native dispose and never reset; from then on new native blocks are
     * zeroed.
     */
    public static boolean nativeFreed;

    public static final class NativeGridBlock {
        public final ByteBuffer buffer;
        public final boolean isNative;
        /**
         * Number of BufferHandles for this block not yet seen as collected.
         */
        public int refCount;
        public boolean pooled;
        public long lastUsed;

        public NativeGridBlock(ByteBuffer buffer, boolean isNative, long lastUsed) {
            this.buffer = buffer;
            this.isNative = isNative;
            this.lastUsed = lastUsed;
        }
    }

    /**
     * Weakly holds the exact duplicate returned by acquire, so release can find it by identity and
     * purgeCollected notices when it is collected.
     */
    public static final class BufferHandle extends WeakReference<ByteBuffer> {
        public final NativeGridBlock block;
        public boolean released;

        public BufferHandle(ByteBuffer referent, NativeGridBlock block) {
            super(referent);
            this.block = block;
        }
    }

    public static synchronized ByteBuffer acquire(int byteSize) {
        long now = System.nanoTime();
        // Collected handles lower refCounts first, then idle blocks are freed, except blocks of
        // the requested size, which may be reused just below.
        purgeCollected(now);
        releaseUnused(byteSize, now);
        Array<NativeGridBlock> pool = pools.get(byteSize);
        NativeGridBlock nativeGridBlock;
        if (pool != null && pool.size > 0) {
            nativeGridBlock = pool.pop();
            nativeGridBlock.pooled = false;
            // Reused blocks are zeroed so a new grid starts all zero, as a new Java array would.
            clearBuffer(nativeGridBlock.buffer);
        } else {
            nativeGridBlock = allocateNew(byteSize, now);
        }
        // ByteBuffer.duplicate does not keep byte order, so native order is set again on each
        // caller's duplicate.
        ByteBuffer byteBufferOrder = nativeGridBlock.buffer.duplicate().order(ByteOrder.nativeOrder());
        weakRefs.add(new BufferHandle(byteBufferOrder, nativeGridBlock));
        nativeGridBlock.refCount++;
        return byteBufferOrder;
    }

    public static NativeGridBlock allocateNew(int byteSize, long now) {
        NativeGridBlock nativeGridBlock;
        try {
            // If the libGDX unsafe allocation throws, allocateDirect is used instead and isNative
            // is false, so that buffer is never passed to disposeUnsafeByteBuffer.
            nativeGridBlock = new NativeGridBlock(BufferUtils.newUnsafeByteBuffer(byteSize).order(ByteOrder.nativeOrder()), true, now);
        } catch (Throwable th) {
            log("native allocation unavailable (" + th + "), falling back to a heap buffer");
            nativeGridBlock = new NativeGridBlock(ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder()), false, now);
        }
        allocations.add(nativeGridBlock);
        // Once native memory has been freed, a fresh native block may hold stale data.
        if (nativeGridBlock.isNative && nativeFreed) {
            clearBuffer(nativeGridBlock.buffer);
        }
        return nativeGridBlock;
    }

    public static void releaseUnused(int keepCapacity, long now) {
        for (int size = allocations.size() - 1; size >= 0; size--) {
            NativeGridBlock nativeGridBlock = allocations.get(size);
            // Frees blocks nobody references that have been idle for at least a minute.
            if (nativeGridBlock.refCount <= 0 && now - nativeGridBlock.lastUsed >= 60000000000L) {
                ByteBuffer byteBuffer = nativeGridBlock.buffer;
                int iCapacity = byteBuffer.capacity();
                // keepCapacity spares one size; release passes -1 so that no size is spared.
                // Non-native blocks are only dropped from the lists.
                if (iCapacity != keepCapacity) {
                    allocations.remove(size);
                    if (nativeGridBlock.pooled) {
                        // A pooled block is also removed from its pool by identity, so acquire
                        // cannot hand out a disposed buffer.
                        pools.get(iCapacity).removeValue(nativeGridBlock, true);
                        nativeGridBlock.pooled = false;
                    }
                    if (nativeGridBlock.isNative) {
                        try {
                            BufferUtils.disposeUnsafeByteBuffer(byteBuffer);
                            nativeFreed = true;
                            log("freed " + (iCapacity / (1024 * 1024)) + " MB grid no longer used (" + iCapacity + " bytes)");
                        } catch (Throwable th) {
                            log("could not free a " + iCapacity + "-byte grid: " + th);
                        }
                    }
                }
            }
        }
    }

    public static void log(String message) {
        try {
            com.badlogic.gdx.backends.android.b_2 app = AppSupport.platformConfig;
            if (app != null) {
                app.log("NativeGrids", message);
            }
        } catch (Throwable th) {
        }
    }

    public static void purgeCollected(long now) {
        for (int size = weakRefs.size() - 1; size >= 0; size--) {
            BufferHandle bufferHandle = weakRefs.get(size);
            // A cleared referent means the caller's duplicate was collected; when refCount reaches
            // 0, lastUsed starts the idle clock.
            if (bufferHandle.get() == null) {
                weakRefs.remove(size);
                NativeGridBlock nativeGridBlock = bufferHandle.block;
                if (--nativeGridBlock.refCount == 0) {
                    nativeGridBlock.lastUsed = now;
                }
            }
        }
    }

    public static void free(ByteBuffer byteBuffer) {
        release(byteBuffer);
    }

    public static synchronized void release(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return;
        }
        long now = System.nanoTime();
        purgeCollected(now);
        BufferHandle bufferHandle = null;
        // Matches by identity against the weak referents; a buffer not from acquire, or one whose
        // handle was already purged, is ignored.
        for (int i = 0; i < weakRefs.size(); i++) {
            if (weakRefs.get(i).get() == byteBuffer) {
                bufferHandle = weakRefs.get(i);
                break;
            }
        }
        // The released flag makes a second release of the same buffer a no-op, so the block is
        // pooled only once.
        if (bufferHandle != null && !bufferHandle.released) {
            bufferHandle.released = true;
            NativeGridBlock nativeGridBlock = bufferHandle.block;
            int iCapacity = nativeGridBlock.buffer.capacity();
            Array<NativeGridBlock> bufferHolder = pools.get(iCapacity);
            if (bufferHolder == null) {
                bufferHolder = new Array<>(true, 16);
                pools.put(iCapacity, bufferHolder);
            }
            // At most 16 blocks of one size are kept for reuse.
            if (bufferHolder.size < 16) {
                bufferHolder.add(nativeGridBlock);
                nativeGridBlock.pooled = true;
                nativeGridBlock.lastUsed = now;
            } else {
                // A block that is not pooled stays in allocations and is freed by releaseUnused
                // once its refCount is 0 and it has been idle for a minute.
                log("pool full for " + iCapacity + "-byte grids; " + (iCapacity / (1024 * 1024)) + " MB of native memory waits to be freed instead of reused");
            }
        }
        releaseUnused(-1, now);
    }

    /**
     * Zeroes the whole capacity in 64 KiB chunks through a duplicate, so the buffer's own position
     * and limit stay unchanged. For example, 100000 bytes take one full chunk and then 34464
     * bytes.
     */
    public static void clearBuffer(ByteBuffer byteBuffer) {
        ByteBuffer byteBufferDuplicate = byteBuffer.duplicate();
        ((Buffer) byteBufferDuplicate).clear();
        byte[] bArr = new byte[65536];
        while (byteBufferDuplicate.remaining() >= 65536) {
            byteBufferDuplicate.put(bArr, 0, 65536);
        }
        if (byteBufferDuplicate.remaining() > 0) {
            byteBufferDuplicate.put(bArr, 0, byteBufferDuplicate.remaining());
        }
    }
}
