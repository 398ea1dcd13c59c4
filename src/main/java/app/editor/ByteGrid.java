/*
 * Keeps cells in row-major order at index ty * width + tx. Storage is chosen once in the
 * constructor, so get and set only check which field is non-null.
 */
package app.editor;

import java.nio.ByteBuffer;

import app.render2.LowHeapDetector;

/**
 * A one-byte-per-cell grid, backed by a buffer from NativeGridPool when
 * LowHeapDetector reports a low heap and by a plain array otherwise.
 */
public final class ByteGrid {
	public final ByteBuffer buffer;
	public final byte[] array;
	public final int width;

	public ByteGrid(int width, int height) {
		this.width = width;
		// The product is computed as a long so an int overflow is caught; e.g. 70000 by 70000
		// exceeds int range and throws ArithmeticException.
		long length = (long)width * (long)height;
		int size = (int)length;
		if (length != size) {
			throw new ArithmeticException();
		}
		if (LowHeapDetector.isLowHeap()) {
			this.buffer = NativeGridPool.acquire(size);
			this.array = null;
		} else {
			this.buffer = null;
			this.array = new byte[size];
		}
	}

	/**
	 * tx is not checked against width, so callers must keep it in 0..width-1, or the index lands
	 * on another row.
	 */
	public byte get(int tx, int ty) {
		int index = ty * width + tx;
		return array != null ? array[index] : buffer.get(index);
	}

	public void set(int tx, int ty, byte value) {
		int index = ty * width + tx;
		if (array != null) {
			array[index] = value;
		} else {
			buffer.put(index, value);
		}
	}
}
