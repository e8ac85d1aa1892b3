package com.dalteria.mcp.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RequestWindowTest {

	@Test
	void requestsLeaveTheWindowOnceItHasPassed() {
		RequestWindow window = new RequestWindow(1000);
		window.record(10_000);
		window.record(10_400);
		assertEquals(2, window.getCount(10_900));
		assertEquals(100, window.getRetryAfterMs(10_900));
		assertEquals(1, window.getCount(11_000));
		assertEquals(400, window.getRetryAfterMs(11_000));
		assertEquals(0, window.getCount(11_400));
		assertEquals(0, window.getRetryAfterMs(11_400));
		assertEquals(10_400, window.getLastRequestTime());
	}
}
