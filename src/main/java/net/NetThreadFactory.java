/*
 * Creates daemon threads named NetThread plus the next counter value, so they never keep the JVM
 * alive.
 */
package net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetThreadFactory implements ThreadFactory
	{
		public AtomicInteger counter = new AtomicInteger();

		@Override
		public final Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "NetThread" + counter.getAndIncrement());
				t.setDaemon(true);
				return t;
			}
	}
