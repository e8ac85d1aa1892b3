package com.dalteria.scanner.storm.csv;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

/**
 * Memory monitoring utility for controlling batch processing when memory is
 * high. Provides methods to check memory availability and pause operations when
 * necessary.
 */
public class CSVMemoryMonitor {
	private static final SBLogger logger;

	// Configuration
	private final long minAvailableBytes;

	// Monitoring
	private final Runtime runtime;
	private long lastLogTime = 0;
	private static final long LOG_INTERVAL_MS = 60000; // Log memory status every 1 minute
	private static final String[] strings;

	// Decodes the string table, then creates the logger
	static {
		String[] decoded = new String[20];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 6;
		int offset = -1;
		outer:
		while (true) {
			int seed = 89;
			offset++;
			String chunk = data.substring(offset, offset + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int key;
					switch (pos % 7) {
						case 0:
							key = 116;
							break;
						case 1:
							key = 51;
							break;
						case 2:
							key = 39;
							break;
						case 3:
							key = 6;
							break;
						case 4:
							key = 81;
							break;
						case 5:
							key = 80;
							break;
						default:
							key = 122;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				if (phase == 0) {
					decoded[count++] = value;
					offset += chunkLength;
					if (offset >= dataLength) {
						strings = decoded;
						logger = LogManager.getLogger(strings[0]);
						break outer;
					}
					chunkLength = data.charAt(offset);
				} else {
					decoded[count++] = value;
					offset += chunkLength;
					if (offset < dataLength) {
						chunkLength = data.charAt(offset);
						continue outer;
					}
					data = "";
					dataLength = data.length();
					chunkLength = 39;
					offset = -1;
				}
				seed = 108;
				offset++;
				chunk = data.substring(offset, offset + chunkLength);
				phase = 0;
			}
		}
	}

	/**
	 * Creates a memory monitor with specified minimum available bytes
	 * 
	 * @param minAvailableMB Minimum available memory in MB before pausing
	 */
	public CSVMemoryMonitor(long minAvailableMB) {
		this.minAvailableBytes = minAvailableMB * 1024 * 1024;
		this.runtime = Runtime.getRuntime();
	}

	/**
	 * Check if sufficient memory is available to continue processing
	 * 
	 * @return true if memory is available, false if should pause
	 */
	public boolean isMemoryAvailable() {
		long used = runtime.totalMemory() - runtime.freeMemory();
		String[] flags = CSVHeaderDetector.HeaderDetectionResult.getControlFlags();
		long available = runtime.maxMemory() - used;
		int comparison = Long.compare(available, minAvailableBytes);

		if (flags == null) {
			if (comparison < 0) {
				logger.warn(strings[10] + formatBytes(available) + strings[1] + formatBytes(minAvailableBytes));
				return false;
			}
			comparison = 1;
		}
		return (comparison & 1) != 0;
	}

	/**
	 * Get current memory usage percentage
	 * 
	 * @return Memory usage as percentage (0-100)
	 */
	public double getMemoryUsagePercent() {
		long used = runtime.totalMemory() - runtime.freeMemory();
		long max = runtime.maxMemory();
		return (double) used / max * 100.0;
	}

	/**
	 * Get available memory in bytes
	 * 
	 * @return Available memory in bytes
	 */
	public long getAvailableMemory() {
		long max = runtime.maxMemory();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return max - used;
	}

	/**
	 * Log current memory status (throttled to avoid spam)
	 */
	public void logMemoryStatus() {
		String[] flags = CSVHeaderDetector.HeaderDetectionResult.getControlFlags();
		long now = System.currentTimeMillis();
		long used;
		if (flags == null) {
			if (now - lastLogTime < LOG_INTERVAL_MS) {
				return;
			}

			lastLogTime = now;
			used = runtime.totalMemory() - runtime.freeMemory();
		} else {
			used = (now - lastLogTime) - LOG_INTERVAL_MS;
		}
		long max = runtime.maxMemory();
		long available = max - used;

		logger.info(strings[15] + formatBytes(used) + strings[17]
				+ formatBytes(max) + strings[16] + formatBytes(available)
				+ strings[19] + String.format(strings[9], this.getMemoryUsagePercent())
				+ strings[14]);
	}

	/**
	 * Force log memory status (bypasses throttling)
	 */
	public void forceLogMemoryStatus() {
		lastLogTime = 0;
		logMemoryStatus();
	}

	/**
	 * Suggests garbage collection if memory is low
	 * 
	 * @return true if GC was requested, false otherwise
	 */
	public boolean requestGCIfNeeded() {
		String[] flags = CSVHeaderDetector.HeaderDetectionResult.getControlFlags();
		boolean memoryAvailable = isMemoryAvailable();
		if (flags == null) {
			if (!memoryAvailable) {
				logger.info(strings[5]);
				System.gc();
				return true;
			}
			memoryAvailable = false;
		}
		return memoryAvailable;
	}

	/**
	 * Wait until memory becomes available (with timeout)
	 * 
	 * @param maxWaitMs Maximum time to wait in milliseconds
	 * @return true if memory became available, false if timeout
	 */
	public boolean waitForMemory(long maxWaitMs) {
		String[] flags = CSVHeaderDetector.HeaderDetectionResult.getControlFlags();
		long startTime = System.currentTimeMillis();
		int attempts = 0;
		int state;
		while (true) {
			if (isMemoryAvailable()) {
				state = attempts;
				break;
			}
			++attempts;

			final long elapsed = System.currentTimeMillis() - startTime;
			state = Long.compare(elapsed, maxWaitMs);
			if (flags != null) {
				break;
			}
			if (state > 0) {
				logger.warn(strings[3] + maxWaitMs + strings[7]
						+ attempts + strings[4]);
				return false;
			}

			// Try garbage collection
			if (attempts <= 3) {
				System.gc();
			}

			// Wait before checking again
			try {
				Thread.sleep(Math.min(1000L * attempts, 5000L)); // Progressive backoff up to 5 seconds
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		if (flags != null) {
			return (state & 1) != 0;
		}
		if (attempts > 0) {
			logger.info(strings[18] + attempts + strings[12]);
		}
		return true;
	}

	/**
	 * Get memory summary string for logging
	 * 
	 * @return Formatted memory summary
	 */
	public String getMemorySummary() {
		long used = runtime.totalMemory() - runtime.freeMemory();
		long max = runtime.maxMemory();
		long available = max - used;

		return String.format(strings[2], formatBytes(used), formatBytes(max),
				formatBytes(available), this.getMemoryUsagePercent());
	}

	/**
	 * Format bytes to human-readable string
	 */
	private String formatBytes(long bytes) {
		String[] flags = CSVHeaderDetector.HeaderDetectionResult.getControlFlags();
		int comparison = Long.compare(bytes, 1024);
		if (flags == null) {
			if (comparison < 0) {
				return bytes + strings[8];
			}
			comparison = Long.compare(bytes, 1024 * 1024);
		}
		if (flags == null) {
			if (comparison < 0) {
				return String.format(strings[6], bytes / 1024.0);
			}
			comparison = Long.compare(bytes, 1024 * 1024 * 1024);
		}
		if (comparison < 0) {
			return String.format(strings[13], bytes / (1024.0 * 1024.0));
		}
		return String.format(strings[11], bytes / (1024.0 * 1024.0 * 1024.0));
	}
}
