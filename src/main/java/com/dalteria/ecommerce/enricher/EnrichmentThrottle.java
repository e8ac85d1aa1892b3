package com.dalteria.ecommerce.enricher;

import java.util.concurrent.Semaphore;

/**
 * Global throttle for product-KG enrichment runs.
 *
 * <p>Wrapping each enrichment in this gate caps in-flight enrichments to the
 * configured size (a system property, default 4, never below 1). Waiting
 * callers are served in arrival order.
 */
public final class EnrichmentThrottle {

    private static final int maxConcurrency =
            Math.max(1, Integer.getInteger(decode(""), 4));
    private static final Semaphore semaphore = new Semaphore(maxConcurrency, true);

    private EnrichmentThrottle() {
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = switch (i % 7) {
                case 0 -> 86;
                case 1 -> 57;
                case 2 -> 35;
                case 3 -> 50;
                case 4 -> 52;
                case 5 -> 75;
                default -> 22;
            };
            chars[i] = (char) (chars[i] ^ (26 ^ mask));
        }
        return new String(chars).intern();
    }

    /** Run {@code task} under the enrichment concurrency cap, blocking the caller if at capacity. */
    public static void run(Runnable task) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            task.run();
        } finally {
            semaphore.release();
        }
    }

    /** Start a virtual thread running {@code task} under the enrichment concurrency cap. */
    public static Thread startThrottledVirtualThread(Runnable task) {
        return Thread.startVirtualThread(() -> run(task));
    }
}
