package com.dalteria.searchai.inference.hardware;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Cross-platform hardware probe using JDK standard APIs ({@link Runtime}) plus the JDK-provided
 * {@link com.sun.management.OperatingSystemMXBean} for physical memory. No shelling out.
 */
public final class HardwareProbe {

  private HardwareProbe() {
  }

  /** Java feature release of the running JVM (e.g. 21, 25). */
  public static int javaMajorVersion() {
    return Runtime.version().feature();
  }

  public static int cpuCores() {
    return Math.max(1, Runtime.getRuntime().availableProcessors());
  }

  /**
   * Total RAM in GB; falls back to {@code maxMemory()} when the JDK management bean is absent or
   * reports no size.
   */
  public static double totalRamGb() {
    Long totalBytes = totalMemoryBytes();
    if (totalBytes == null || totalBytes <= 0L) {
      totalBytes = Runtime.getRuntime().maxMemory();
    }
    return totalBytes / 1_073_741_824.0;
  }

  /** Free RAM in GB, or {@code -1.0} when not measurable. */
  public static double freeRamGb() {
    Long freeBytes = freeMemoryBytes();
    if (freeBytes == null || freeBytes <= 0L) {
      return -1.0;
    }
    return freeBytes / 1_073_741_824.0;
  }

  private static Long totalMemoryBytes() {
    return readMemoryBytes(false);
  }

  private static Long freeMemoryBytes() {
    return readMemoryBytes(true);
  }

  private static Long readMemoryBytes(boolean free) {
    OperatingSystemMXBean base =
        ManagementFactory.getOperatingSystemMXBean();
    if (!(base instanceof com.sun.management.OperatingSystemMXBean bean)) {
      return null;
    }
    long bytes = free ? bean.getFreeMemorySize() : bean.getTotalMemorySize();
    return bytes <= 0L ? null : bytes;
  }
}
