/*
 * Checks that side puts a test and session on the same arm at every call, and that a third
 * argument of 0 gives CONTROL while 100 gives VARIANT.
 */
package com.dalteria.searchai.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PromptABTestManagerTest {

	@Test
	void aSessionAlwaysSeesTheSameSide() {
		String side = PromptABTestManager.side("t1", "session-42", 50);
		for (int i = 0; i < 5; i++) {
			assertEquals(side, PromptABTestManager.side("t1", "session-42", 50));
		}
		assertEquals(PromptABTestManager.CONTROL, PromptABTestManager.side("t1", "session-42", 0));
		assertEquals(PromptABTestManager.VARIANT, PromptABTestManager.side("t1", "session-42", 100));
	}
}
