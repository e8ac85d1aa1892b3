/*
 * Keeps request times in arrival order in a deque. Every synchronized read or write first evicts
 * entries that have left the window. Counts and retry delays are relative to the now value the
 * caller passes, so callers must use one clock consistently.
 */
package com.dalteria.mcp.security;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Sliding window of request times for rate limiting: counts the requests of the last window size milliseconds.
 */
class RequestWindow {

    private final long windowSizeMs;
    private final Deque<Long> times = new ArrayDeque<>();
    /**
     * Read without the lock. record is its only writer.
     */
    private volatile long lastRequestTime;

    RequestWindow(long windowSizeMs) {
        this.windowSizeMs = windowSizeMs;
    }

    /** Requests recorded within the window that ends at now. */
    synchronized int getCount(long now) {
        evict(now);
        return times.size();
    }

    /** Records a request made at now. */
    synchronized void record(long now) {
        evict(now);
        times.addLast(now);
        lastRequestTime = now;
    }

    /** Milliseconds until the oldest request of the window leaves it (0 when the window is empty). */
    synchronized long getRetryAfterMs(long now) {
        evict(now);
        Long oldest = times.peekFirst();
        // Example: with a window of 1000 and the oldest entry at 200, a call at now 700 returns
        // 200 + 1000 - 700 = 500.
        return oldest == null ? 0 : Math.max(0, oldest + windowSizeMs - now);
    }

    long getLastRequestTime() {
        return lastRequestTime;
    }

    synchronized void reset() {
        times.clear();
    }

    private void evict(long now) {
        // Only the head is checked, which relies on times being recorded in non-decreasing order.
        // An entry exactly windowSizeMs old is evicted: with a window of 1000, an entry at 0 is
        // removed at now 1000.
        while (!times.isEmpty() && times.peekFirst() <= now - windowSizeMs) {
            times.removeFirst();
        }
    }
}
