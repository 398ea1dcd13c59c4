/*
 * Runnable that copies one slice of a shared byte buffer into an IntGrid through
 * SaveManager.fillPixelRows. Several tasks can share one buffer, one target grid and one
 * single-slot error array.
 */
package ru.nortarex.david.cgs.game;

import app.editor.IntGrid;

import java.nio.ByteBuffer;

/**
 * Fills one band of pixel rows and records the first failure in the shared
 * {@code errors} slot instead of letting it escape the worker.
 */
public final class ErrorCapturingTask implements Runnable {
    public final ByteBuffer buffer;
    public final int offset;
    public final int length;
    public final int stride;
    public final IntGrid target;
    public final Throwable[] errors;

    public ErrorCapturingTask(ByteBuffer buffer, int offset, int length, int stride, IntGrid target, Throwable[] errors) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.stride = stride;
        this.target = target;
        this.errors = errors;
    }

    @Override
    public final void run() {
        try {
            GameFlags.fillPixelRows(buffer, offset, length, stride, target);
        } catch (Throwable throwable) {
            // Locks on the shared array so concurrent failures do not race. Only the first
            // throwable is kept, and later ones are dropped.
            synchronized (errors) {
                if (errors[0] == null) errors[0] = throwable;
            }
        }
    }
}
