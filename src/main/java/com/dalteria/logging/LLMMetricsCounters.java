/*
 * Keeps running totals of LLM requests, failures, cache hits and summed latency in atomic longs.
 * record updates them once per metric, and toJson reads them into a JSON object whose keys come
 * from a string table built when the class loads. toJson reads each counter separately, so a
 * snapshot taken during concurrent record calls can mix values from before and after one call.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counters for LLM metrics.
 */
class LLMMetricsCounters {

    private final AtomicLong requestCount = new AtomicLong(0);
    private final AtomicLong failureCount = new AtomicLong(0);
    /**
     * Sum of per-request latencies; toJson divides it by requestCount to give a whole-millisecond
     * mean.
     */
    private final AtomicLong totalLatencyMs = new AtomicLong(0);
    private final AtomicLong cacheHitCount = new AtomicLong(0);
    /**
     * Filled by the static block before any method runs; the index order decides which counter
     * each JSON key names.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table at load time.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char segmentLength = '\b';
        int key = 115;
        boolean secondBlob = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            // Each character is XORed with key ^ mask, where mask cycles through seven values by
            // position j % 7.
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 57;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The character after a segment gives the next segment's length. When the first blob
            // runs out, the loop switches once to a second blob with its own key, then stops.
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\t';
            key = 104;
            secondBlob = true;
            pos = -1;
        }
        STRINGS = decoded;
    }

    void record(LLMMetricsService.LLMMetric metric) {
        requestCount.incrementAndGet();
        // Latency is added for every request, failed or not, so the mean includes failures.
        totalLatencyMs.addAndGet(metric.totalLatencyMs);
        if (!metric.success) {
            failureCount.incrementAndGet();
        }
        if (metric.cacheHit) {
            cacheHitCount.incrementAndGet();
        }
    }

    ObjectNode toJson() {
        ObjectNode json = LLMMetricsService.jsonMapper.createObjectNode();
        json.put(STRINGS[0], requestCount.get());
        json.put(STRINGS[3], failureCount.get());
        json.put(STRINGS[2], cacheHitCount.get());
        // Integer division truncates: 3 requests totalling 1000 ms give 333, and zero requests
        // give 0 rather than dividing by zero.
        json.put(STRINGS[1], requestCount.get() > 0
                ? totalLatencyMs.get() / requestCount.get() : 0L);
        return json;
    }
}
