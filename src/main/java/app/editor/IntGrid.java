/*
 * Holds a width-by-height grid of ints in row-major order, backed by an int[] or, under low heap,
 * by a pooled NativeGridPool buffer. Exactly one of view and buffer is non-null. On top of
 * FloatGrid's cell access it adds bulk copies to and from int arrays, filling with -1 and
 * conversion to int[][]. release hands pooled storage back to the pool.
 */
package app.editor;

import app.render2.LowHeapDetector;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public final class IntGrid {
    public final int height;
    public final int[] view;
    public final int width;
    public final ByteBuffer byteStorage;
    public final IntBuffer buffer;

    public IntGrid(int width, int height) {
        this.width = width;
        this.height = height;
        // Cell and byte counts are checked for int overflow: 40000 x 60000 = 2.4e9 cells throws
        // ArithmeticException.
        long cells = (long) width * height;
        int count = (int) cells;
        if (cells != count) {
            throw new ArithmeticException();
        }
        if (LowHeapDetector.isLowHeap()) {
            long bytes = (long) count * 4;
            int byteCount = (int) bytes;
            if (bytes != byteCount) {
                throw new ArithmeticException();
            }
            this.byteStorage = NativeGridPool.acquire(byteCount);
            this.buffer = this.byteStorage.asIntBuffer();
            this.view = null;
        } else {
            this.byteStorage = null;
            this.buffer = null;
            this.view = new int[count];
        }
    }

    /**
     * Holds the array or its own duplicate of the buffer; read moves only that duplicate's
     * position, leaving the grid and other views untouched.
     */
    public static final class IntGridView {
        public final int[] array;
        public final IntBuffer buffer;
        public final IntGrid grid;

        public IntGridView(IntGrid grid) {
            this.grid = grid;
            this.array = grid.view;
            this.buffer = this.array == null ? grid.buffer.duplicate() : null;
        }

        /**
         * Copies count cells starting at grid index offset into target, beginning at target[0].
         */
        public final void read(int offset, int count, int[] target) {
            int[] array = this.array;
            if (array != null) {
                System.arraycopy(array, offset, target, 0, count);
            } else {
                IntBuffer buffer = this.buffer;
                ((Buffer) buffer).position(offset);
                buffer.get(target, 0, count);
            }
        }
    }

    public final int get(int x, int y) {
        int index = y * this.width + x;
        int[] array = this.view;
        return array != null ? array[index] : this.buffer.get(index);
    }

    // Fills every cell with -1.
    public final void clear() {
        int[] array = this.view;
        if (array != null) {
            Arrays.fill(array, -1);
            return;
        }
        // The buffer path writes one row of -1s height times from position 0 of a duplicate; a 3x2
        // grid takes two puts of three values.
        int width = this.width;
        int[] row = new int[width];
        Arrays.fill(row, -1);
        IntBuffer bufferDuplicate = this.buffer.duplicate();
        ((Buffer) bufferDuplicate).clear();
        for (int i = 0; i < this.height; i++) {
            bufferDuplicate.put(row, 0, width);
        }
    }

    public final int getFlat(int index) {
        int[] array = this.view;
        return array != null ? array[index] : this.buffer.get(index);
    }

    /**
     * Copies count cells from grid index from into dst starting at index to. A duplicate is used
     * so positioning does not disturb the shared buffer.
     */
    public final void copyOut(int from, int to, int[] dst, int count) {
        int[] array = this.view;
        if (array != null) {
            System.arraycopy(array, from, dst, to, count);
        } else {
            IntBuffer bufferDuplicate = this.buffer.duplicate();
            ((Buffer) bufferDuplicate).position(from);
            bufferDuplicate.get(dst, to, count);
        }
    }

    public final void set(int x, int y, int value) {
        int index = y * this.width + x;
        int[] array = this.view;
        if (array != null) {
            array[index] = value;
        } else {
            this.buffer.put(index, value);
        }
    }

    /**
     * The argument order is to, then from, the reverse of copyOut: grid index first, then source
     * index.
     */
    public final void copyIn(int to, int from, int[] src, int count) {
        int[] array = this.view;
        if (array != null) {
            System.arraycopy(src, from, array, to, count);
        } else {
            IntBuffer bufferDuplicate = this.buffer.duplicate();
            ((Buffer) bufferDuplicate).position(to);
            bufferDuplicate.put(src, from, count);
        }
    }

    /**
     * Array-backed grids hold nothing to return. After this call the buffer must not be used,
     * because the pooled block may be zeroed and handed to a later acquire.
     */
    public final void release() {
        ByteBuffer bytes = this.byteStorage;
        if (bytes != null) {
            NativeGridPool.release(bytes);
        }
    }

    public final void setFlat(int i, int i2) {
        int[] array = this.view;
        if (array != null) {
            array[i] = i2;
        } else {
            this.buffer.put(i, i2);
        }
    }

    /**
     * Copies one row per copyOut: with width 4, row 2 starts at flat index 8. Array.newInstance
     * with two dimensions allocates every row at full width.
     */
    public final int[][] toArray() {
        int height = this.height;
        int width = this.width;
        int[][] rows = (int[][]) Array.newInstance(int.class, height, width);
        for (int row = 0; row < height; row++) {
            copyOut(row * width, 0, rows[row], width);
        }
        return rows;
    }
}
