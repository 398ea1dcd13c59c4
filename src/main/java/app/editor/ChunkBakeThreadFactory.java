/*
 * Names threads ChunkBake-0, ChunkBake-1 and so on from threadCount, and marks them daemon so
 * unfinished bake work does not keep the JVM running.
 */
package app.editor;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that creates low-priority daemon threads for chunk baking.
 */
public final class ChunkBakeThreadFactory implements ThreadFactory
  {
  /** Number of threads that have been minted from this factory. */
  public int threadCount;

  @Override
  public Thread newThread(Runnable r)
    {
    Thread t = new Thread(r, "ChunkBake-" + threadCount++);
    t.setDaemon(true);
    t.setPriority(Thread.NORM_PRIORITY - 1);
    return t;
    }
  }
