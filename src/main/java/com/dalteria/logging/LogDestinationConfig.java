/*
 * Holds the process-wide logging settings in volatile static fields that any thread can read or
 * replace. Setters check or clamp their input: the destination set is copied, the index prefix is
 * trimmed and lower-cased, and the buffer, batch and flush values are raised to a minimum. The
 * defaults are console and file output, daily rotation, 30-day retention and the dalteria-logs
 * prefix.
 */
package com.dalteria.logging;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where application logs go (console, files, OpenSearch, external services) and how the OpenSearch
 * log indices are buffered, rotated and kept.
 */
public final class LogDestinationConfig {

    /** Log sinks. */
    public enum Destination { CONSOLE, FILE, OPENSEARCH, DATADOG, SPLUNK, CLOUDWATCH, ELASTIC_CLOUD, AMAZON_OPENSEARCH }

    /** How long log indices are kept. */
    public enum RetentionPolicy {
        DAYS_7(7, "7 days"), DAYS_14(14, "14 days"), DAYS_30(30, "30 days"), DAYS_60(60, "60 days"),
        DAYS_90(90, "90 days"), DAYS_180(180, "180 days"), DAYS_365(365, "1 year");

        private final int days;
        private final String displayName;

        RetentionPolicy(int days, String displayName) {
            this.days = days;
            this.displayName = displayName;
        }

        public int getDays() {
            return days;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** How often a new log index is started. */
    public enum RotationStrategy { DAILY, WEEKLY, MONTHLY }

    /**
     * Replaced as a whole by the setter and never changed in place.
     */
    private static volatile Set<Destination> destinations = EnumSet.of(Destination.CONSOLE, Destination.FILE);
    private static volatile RetentionPolicy retention = RetentionPolicy.DAYS_30;
    private static volatile RotationStrategy rotation = RotationStrategy.DAILY;
    private static volatile String indexPrefix = "dalteria-logs";
    private static volatile int bufferSize = 10000;
    private static volatile int batchSize = 500;
    private static volatile long flushIntervalMs = 5000;
    private static volatile boolean consoleEnabled = true;

    private LogDestinationConfig() {
    }

    public static Set<Destination> getGlobalDestinations() {
        // A read-only view of the current set; because the setter installs a new set, a view
        // returned earlier keeps showing the old one.
        return Collections.unmodifiableSet(destinations);
    }

    public static void setGlobalDestinations(Set<Destination> d) {
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the separate
        // empty case; copying also keeps later changes to the caller's set out. A null set throws.
        destinations = d.isEmpty() ? EnumSet.noneOf(Destination.class) : EnumSet.copyOf(d);
    }

    /** OpenSearch is a destination, or switched on by the system property logging.opensearch.enabled. */
    public static boolean isOpenSearchEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return destinations.contains(Destination.OPENSEARCH) || Boolean.getBoolean("logging.opensearch.enabled");
    }

    public static RetentionPolicy getGlobalRetention() {
        return retention;
    }

    public static void setGlobalRetention(RetentionPolicy r) {
        retention = r;
    }

    public static RotationStrategy getGlobalRotation() {
        return rotation;
    }

    public static void setGlobalRotation(RotationStrategy r) {
        rotation = r;
    }

    public static String getOpenSearchIndexPrefix() {
        return indexPrefix;
    }

    /** Sets the prefix of the log indices (lower case, as OpenSearch index names must be); blank is ignored. */
    public static void setOpenSearchIndexPrefix(String prefix) {
        if (prefix != null && !prefix.isBlank()) {
            // Also trimmed, so " Logs " becomes "logs".
            indexPrefix = prefix.trim().toLowerCase();
        }
    }

    public static int getOpenSearchBufferSize() {
        return bufferSize;
    }

    public static void setOpenSearchBufferSize(int size) {
        // Sizes below 1 become 1, so 0 or a negative size gives a buffer of one.
        bufferSize = Math.max(1, size);
    }

    public static int getOpenSearchBatchSize() {
        return batchSize;
    }

    public static void setOpenSearchBatchSize(int size) {
        // Clamped the same way: any batch size below 1 becomes 1.
        batchSize = Math.max(1, size);
    }

    public static long getOpenSearchFlushIntervalMs() {
        return flushIntervalMs;
    }

    public static void setOpenSearchFlushIntervalMs(long ms) {
        // Intervals under 100 ms are raised to 100, so 20 becomes 100.
        flushIntervalMs = Math.max(100, ms);
    }

    public static boolean isConsoleEnabled() {
        return consoleEnabled;
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }
}
