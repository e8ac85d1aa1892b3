package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

/**
 * The prices the return on investment of the agents is computed with: model tokens (per 1,000, input and output),
 * compute time (per second), the hourly cost of the people the agents save work for (by role) and the time a task
 * would take them by hand (by agent or kind of task, in seconds).
 */
public class AgentCostConfig {

	private static final AgentCostConfig INSTANCE = new AgentCostConfig();

	private static final BigDecimal THOUSAND = new BigDecimal(1000);
	private static final BigDecimal SECONDS_PER_HOUR = new BigDecimal(3600);
	private static final int SCALE = 6;

	private final String currency = "USD";
	private final boolean roiEnabled = true;
	private final boolean trackTokenUsage = true;
	private final BigDecimal inputTokenPricePer1k = new BigDecimal("0.0005");
	private final BigDecimal outputTokenPricePer1k = new BigDecimal("0.0015");
	private final BigDecimal computeCostPerSecond = new BigDecimal("0.0001");
	private final BigDecimal defaultHourlyRate = new BigDecimal("50");
	private final Map<String, BigDecimal> hourlyRateByRole = Map.of("admin", new BigDecimal("75"),
			"manager", new BigDecimal("65"), "user", new BigDecimal("50"));
	private final int defaultManualTimeSeconds = 300;

	public static AgentCostConfig getInstance() {
		return INSTANCE;
	}

	/** Cost of the tokens of one model call. */
	public BigDecimal calculateTokenCost(String modelName, int inputTokens, int outputTokens) {
		BigDecimal input = inputTokenPricePer1k.multiply(new BigDecimal(Math.max(0, inputTokens)));
		BigDecimal output = outputTokenPricePer1k.multiply(new BigDecimal(Math.max(0, outputTokens)));
		return input.add(output).divide(THOUSAND, SCALE, RoundingMode.HALF_UP);
	}

	/** Cost of the compute time of a run. */
	public BigDecimal calculateComputeCost(long durationMs) {
		return computeCostPerSecond.multiply(new BigDecimal(Math.max(0, durationMs))).divide(THOUSAND, SCALE,
				RoundingMode.HALF_UP);
	}

	/** Cost of that many seconds of work by hand, at the hourly rate of the role (the default rate for others). */
	public BigDecimal calculateManualCost(int seconds, String userRole) {
		BigDecimal rate = userRole == null ? defaultHourlyRate
				: hourlyRateByRole.getOrDefault(userRole.toLowerCase(Locale.ROOT), defaultHourlyRate);
		return rate.multiply(new BigDecimal(Math.max(0, seconds))).divide(SECONDS_PER_HOUR, SCALE, RoundingMode.HALF_UP);
	}

	/** Seconds the work of an agent would take by hand (no estimates per agent are configured: the default). */
	public int getManualTimeEstimate(String agentId) {
		return defaultManualTimeSeconds;
	}

	/** Seconds a task of that kind would take by hand; 0 (unknown) as no estimates per kind are configured. */
	public int getTaskTimeEstimate(String queryType) {
		return 0;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isRoiEnabled() {
		return roiEnabled;
	}

	public boolean isTrackTokenUsage() {
		return trackTokenUsage;
	}
}
