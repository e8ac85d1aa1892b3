/*
 * Checks the throttling helpers for Graph requests. A status check flags 429 but not 404. A
 * Retry-After reader turns seconds into milliseconds, caps the result at a minute and otherwise
 * falls back to the default it is given.
 */
package com.dalteria.scanner.akka.business.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.hc.core5.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

class GraphThrottleHandlerTest {

	@Test
	void throttledRequestsWaitAsRetryAfterAsksAtMostAMinute() {
		assertTrue(GraphThrottleHandler.isThrottled(429));
		assertFalse(GraphThrottleHandler.isThrottled(404));
		assertEquals(5000, GraphThrottleHandler.retryAfterMillis(new BasicHeader("Retry-After", "5"), 1000));
		// 600 seconds would be 600000 ms, so the cap brings it down to 60000.
		assertEquals(60000, GraphThrottleHandler.retryAfterMillis(new BasicHeader("Retry-After", "600"), 1000));
		// An HTTP-date is not read as seconds, so the 2000 ms fallback comes back unchanged.
		assertEquals(2000, GraphThrottleHandler.retryAfterMillis(new BasicHeader("Retry-After", "Wed, 21 Oct 2015 07:28:00 GMT"), 2000));
	}
}
