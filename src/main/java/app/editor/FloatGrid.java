/*
 * Holds a width-by-height grid of floats in row-major order, so cell (x, y) is at index y * width
 * + x. It uses a plain float[] or, when LowHeapDetector.isLowHeap() is true at construction, a
 * FloatBuffer over a ByteBuffer from NativeGridPool. Exactly one of view and buffer is non-null,
 * and every accessor checks view first.
 */
package app.editor;

import app.render2.LowHeapDetector;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FloatGrid {
    public final ByteBuffer byteStorage;
    public final Object lock = new Object();
    public final float[] view;
    public final int width;
    public final FloatBuffer buffer;
    public FloatBuffer spareBuffer;

    public FloatGrid(int width, int height) {
        this.width = width;
        // The cell count is computed as a long so overflow is caught: 50000 x 50000 = 2.5e9
        // exceeds int and throws ArithmeticException.
        long cells = (long) width * height;
        int count = (int) cells;
        if (cells != count) {
            throw new ArithmeticException();
        }
        if (LowHeapDetector.isLowHeap()) {
            // At 4 bytes per float the byte size is checked too: 600 million cells fit in an int,
            // but 2.4e9 bytes do not and throw.
            long bytes = (long) count * 4;
            int byteCount = (int) bytes;
            if (bytes != byteCount) {
                throw new ArithmeticException();
            }
            this.byteStorage = NativeGridPool.acquire(byteCount);
            this.buffer = this.byteStorage.asFloatBuffer();
            this.view = null;
        } else {
            this.byteStorage = null;
            this.buffer = null;
            this.view = new float[count];
        }
    }

    /**
     * Captures the array or its own duplicate of the buffer, so position changes through the view
     * do not affect the grid's buffer.
     */
    public static final class FloatGridView {
        public final float[] array;
        public final FloatBuffer buffer;
        public final FloatGrid grid;

        public FloatGridView(FloatGrid grid) {
            this.grid = grid;
            this.array = grid.view;
            this.buffer = this.array == null ? grid.buffer.duplicate() : null;
        }
    }

    public final float get(int x, int y) {
        int index = y * this.width + x;
        float[] array = this.view;
        return array != null ? array[index] : this.buffer.get(index);
    }

    public final float getFlat(int i) {
        float[] array = this.view;
        return array != null ? array[i] : this.buffer.get(i);
    }

    /**
     * The value comes between x and y in the parameter list.
     */
    public final void set(int x, float value, int y) {
        int index = y * this.width + x;
        float[] array = this.view;
        if (array != null) {
            array[index] = value;
        } else {
            this.buffer.put(index, value);
        }
    }

    public final void setFlat(float f, int i) {
        float[] array = this.view;
        if (array != null) {
            array[i] = f;
        } else {
            this.buffer.put(i, f);
        }
    }
}
