/*
 * Counts one webhook client's requests in fixed windows and refuses every request past the limit
 * until the current window runs out.
 */
package com.dalteria.security.sync;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-window request counter of one webhook client: at most
 * {@link PermissionSyncWebhookService#maxRequests} requests per {@link PermissionSyncWebhookService#windowMillis}.
 */
class RateLimitEntry {

    private final int maxRequests;
    private final long windowMillis;
    /**
     * Start of the current window; requestCount is reset by the first request arriving
     * windowMillis or more after it.
     */
    private long windowStart = System.currentTimeMillis();
    private int requestCount;
    /** When the client last sent a request; idle entries are dropped after two windows. */
    final AtomicLong lastAccessTime = new AtomicLong(System.currentTimeMillis());

    RateLimitEntry() {
        this(PermissionSyncWebhookService.maxRequests, PermissionSyncWebhookService.windowMillis);
    }

    RateLimitEntry(int maxRequests, long windowMillis) {
        this.maxRequests = maxRequests;
        this.windowMillis = windowMillis;
    }

    /** Counts a request; false when the client is over its limit in the current window. */
    synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        lastAccessTime.set(now);
        // A window restarts at the request that finds it expired, not on a fixed grid: with a
        // 60000 ms window starting at 0, a request at 75000 opens a new window that runs to
        // 135000.
        if (now - windowStart >= windowMillis) {
            windowStart = now;
            requestCount = 0;
        }
        // A refused request is not counted, so requestCount never exceeds maxRequests.
        if (requestCount >= maxRequests) {
            return false;
        }
        requestCount++;
        return true;
    }

    synchronized int getRequestCount() {
        return requestCount;
    }
}
