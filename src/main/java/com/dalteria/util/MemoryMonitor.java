/*
 * Estimates how much heap is still available and allows crawls only while at least a tenth of the
 * maximum heap is free.
 */
package com.dalteria.util;

/**
 * Watches the JVM heap: crawls are only started while enough of it is free.
 */
public final class MemoryMonitor {

	/** Share of the maximum heap that must be free for a crawl to start. */
	private static final double MIN_FREE_SHARE = 0.10;

	private MemoryMonitor() {
	}

	/** Heap memory still available to the JVM in bytes: the maximum heap less the memory in use. */
	public static long getFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Used memory is the committed heap minus its free part. For example, a max of 1024 MB
		// with 600 committed and 100 free gives 1024 − 500 = 524 MB.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	public static boolean isCrawlAllowed() {
		// With a 1024 MB maximum, the threshold is about 102.4 MB.
		return getFreeMemory() >= Runtime.getRuntime().maxMemory() * MIN_FREE_SHARE;
	}
}
