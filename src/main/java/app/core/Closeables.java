/*
 * Closes a stream or writer and ignores any failure, for cleanup paths that already report their
 * own error.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quiet closing.
 */
public final class Closeables {

  private Closeables() {
  }

  /** Closes c unless it is null; an IOException is ignored. */
  public static void closeQuietly(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException ignored) {
      // The caller is already cleaning up.
    }
  }
}
