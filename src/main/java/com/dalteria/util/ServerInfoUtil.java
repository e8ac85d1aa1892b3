/*
 * Reports facts about the host and the JVM, each read fresh on every call from system properties,
 * the Runtime or the operating-system MX bean.
 */
package com.dalteria.util;

import java.lang.management.ManagementFactory;

import org.apache.commons.io.FileUtils;

/**
 * Describes the server the application runs on.
 */
public final class ServerInfoUtil {

	private ServerInfoUtil() {
	}

	public static String getOperatingSystem() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")";
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * This counts the processors available to this JVM, which can be fewer than the machine has.
	 */
	public static int getCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Physical memory of the machine, in human-readable form. */
	public static String getMemory() {
		// The com.sun bean gives the machine's physical memory. Where that bean is absent, the
		// fallback reports the JVM's maximum heap instead, which is a different quantity.
		if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
			return FileUtils.byteCountToDisplaySize(os.getTotalMemorySize());
		}
		return FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory());
	}
}
