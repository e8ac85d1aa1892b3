/*
 * Checks a window of 2 requests per 200 ms. The third request is refused and not counted, and once
 * the window has passed the count starts again at 1.
 */
package com.dalteria.security.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateLimitEntryTest {

    @Test
    void refusesRequestsOverTheLimitUntilTheWindowEnds() throws Exception {
        RateLimitEntry entry = new RateLimitEntry(2, 200);
        assertTrue(entry.tryAcquire());
        assertTrue(entry.tryAcquire());
        assertFalse(entry.tryAcquire());
        assertEquals(2, entry.getRequestCount());
        // Sleeping 250 ms leaves a margin past the 200 ms window.
        Thread.sleep(250);
        assertTrue(entry.tryAcquire());
        assertEquals(1, entry.getRequestCount());
    }
}
