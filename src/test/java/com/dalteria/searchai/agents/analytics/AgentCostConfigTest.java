package com.dalteria.searchai.agents.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class AgentCostConfigTest {

	@Test
	void pricesTokensComputeAndManualWork() {
		AgentCostConfig config = AgentCostConfig.getInstance();
		assertEquals(0, new BigDecimal("0.002").compareTo(config.calculateTokenCost("any", 1000, 1000)));
		assertEquals(0, new BigDecimal("0.1").compareTo(config.calculateComputeCost(1_000_000)));
		assertEquals(0, BigDecimal.ZERO.compareTo(config.calculateComputeCost(-5)));
		assertEquals(0, new BigDecimal("75").compareTo(config.calculateManualCost(3600, "ADMIN")));
		assertEquals(0, new BigDecimal("25").compareTo(config.calculateManualCost(1800, "guest")));
	}
}
