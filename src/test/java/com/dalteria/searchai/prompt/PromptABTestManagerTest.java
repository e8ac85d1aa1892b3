package com.dalteria.searchai.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PromptABTestManagerTest {

	@Test
	void significanceOfTwoSuccessRates() {
		assertEquals(0.975, PromptABTestManager.normalCdf(1.96), 1e-4);
		assertTrue(PromptABTestManager.significance(60, 100, 40, 100) > 0.99);
		assertTrue(PromptABTestManager.significance(50, 100, 52, 100) < 0.5);
		assertEquals(0, PromptABTestManager.significance(5, 10, 0, 0));
	}

	@Test
	void aSessionAlwaysSeesTheSameSide() {
		String side = PromptABTestManager.side("session-42", 50);
		for (int i = 0; i < 5; i++) {
			assertEquals(side, PromptABTestManager.side("session-42", 50));
		}
		assertEquals(PromptABTestManager.CONTROL, PromptABTestManager.side("session-42", 0));
		assertEquals(PromptABTestManager.VARIANT, PromptABTestManager.side("session-42", 100));
	}
}
