/*
 * Checks how AgentCostConfig prices an agent run from a settings map. It covers token cost per
 * thousand input and output tokens, compute cost, manual-work cost by role, and time estimates per
 * agent and per task. One test uses an empty map to show the defaults. The other supplies prices
 * and estimates and shows how model names pick them up.
 */
package com.dalteria.searchai.agents.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentCostConfigTest {

	@Test
	void pricesTokensComputeAndManualWork() {
		AgentCostConfig config = new AgentCostConfig(Map.of());
		// With the defaults, 1000 input and 1000 output tokens cost 0.002. compareTo is used so
		// that BigDecimal scale differences do not fail the check.
		assertEquals(0, new BigDecimal("0.002").compareTo(config.calculateTokenCost("any", 1000, 1000)));
		assertEquals(0, new BigDecimal("0.1").compareTo(config.calculateComputeCost(1_000_000)));
		assertEquals(0, BigDecimal.ZERO.compareTo(config.calculateComputeCost(-5)));
		// An hour for ADMIN costs 75, and 25 for 1800 s means 50 an hour for guest, so the role
		// changes the rate.
		assertEquals(0, new BigDecimal("75").compareTo(config.calculateManualCost(3600, "ADMIN")));
		assertEquals(0, new BigDecimal("25").compareTo(config.calculateManualCost(1800, "guest")));
		assertEquals(300, config.getManualTimeEstimate("agent-1"));
		assertEquals(0, config.getTaskTimeEstimate("search"));
	}

	@Test
	void readsModelPricesAndTimeEstimatesFromTheSettings() {
		AgentCostConfig config = new AgentCostConfig(Map.of("input_token_price_per_1k", "0.001",
				"model_prices", Map.of("gpt-4o", Map.of("output_token_price_per_1k", 0.01)),
				"default_manual_time_seconds", 600, "manual_time_by_agent", Map.of("agent-1", 120),
				"task_time_estimates", Map.of("search", 90)));
		// gpt-4o-mini gets 0.011: 0.001 for input plus the 0.01 output price of the gpt-4o entry,
		// which therefore applies to the longer name.
		assertEquals(0, new BigDecimal("0.011").compareTo(config.calculateTokenCost("gpt-4o-mini", 1000, 1000)));
		// llama3 has no entry, so 0.0025 less the 0.001 input price leaves 0.0015 as the default
		// output price.
		assertEquals(0, new BigDecimal("0.0025").compareTo(config.calculateTokenCost("llama3", 1000, 1000)));
		assertEquals(120, config.getManualTimeEstimate("agent-1"));
		assertEquals(600, config.getManualTimeEstimate("agent-2"));
		assertEquals(90, config.getTaskTimeEstimate("search"));
	}
}
