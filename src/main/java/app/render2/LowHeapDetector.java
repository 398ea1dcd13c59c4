/*
 * Decides whether to use low-heap mode. A set cgs.lowHeap property decides alone; otherwise a
 * platform config or a max heap under 1536 MiB means yes.
 */
package app.render2;

import app.core.Budget;

public final class LowHeapDetector {

	public static volatile Boolean cached;

	public static boolean isLowHeap() {
		Boolean result = cached;
		if (result != null) return result;
		String heapProperty = System.getProperty("cgs.lowHeap");
		if (heapProperty != null) {
			// parseBoolean gives true only for "true" in any letter case; anything else is false.
			result = Boolean.parseBoolean(heapProperty);
		} else {
			boolean hasPlatformConfig;
			try {
				hasPlatformConfig = Budget.platformConfig != null;
			} catch (Throwable ignored) {
				hasPlatformConfig = false;
			}
			long maxHeap = Runtime.getRuntime().maxMemory();
			result = hasPlatformConfig || maxHeap < 1536L * 1024L * 1024L;
		}
		// Cache a positive result, or any result once the platform config exists.
		if (result || Budget.platformConfig != null) cached = result;
		return result;
	}
}
