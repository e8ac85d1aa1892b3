/*
 * Turns a settings map into money and time figures for return-on-investment reports. Every lookup
 * goes through a few helpers that read a section or a key. A missing or non-numeric value falls
 * back to a default instead of throwing. Amounts stay BigDecimal, and every division rounds half
 * up to six decimal places. An instance reads the map it was given on each call, so a fresh
 * instance from getInstance sees the current settings.
 */
package com.dalteria.searchai.agents.analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;

import com.dalteria.searchai.utils.SearchAIManager;

/**
 * The prices the return on investment of the agents is computed with, read from the "agent_costs" section of the
 * SearchAI settings ({@link SearchAIManager#getAgentCostConfig()}): model tokens (per 1,000, input and output, with
 * prices per model), compute time (per second), the hourly cost of the people the agents save work for (by role) and
 * the time a task would take them by hand (by agent and by kind of task, in seconds). A setting that is not there
 * takes its default.
 */
public class AgentCostConfig {

	/**
	 * Divisor for two things: the per-1,000 token prices, and the conversion of milliseconds to
	 * seconds.
	 */
	private static final BigDecimal THOUSAND = new BigDecimal(1000);
	private static final BigDecimal SECONDS_PER_HOUR = new BigDecimal(3600);
	/**
	 * Decimal places every cost is rounded to, half up.
	 */
	private static final int SCALE = 6;
	/**
	 * Used only when the settings have no hourly_rate_by_role section. A section that is present
	 * replaces these completely, even if it lacks a role.
	 */
	private static final Map<String, String> DEFAULT_ROLE_RATES = Map.of("admin", "75", "manager", "65", "user", "50");

	private final Map<String, Object> settings;

	/**
	 * A null map is treated as empty, so every lookup finds nothing and takes its default. Code
	 * outside the package goes through getInstance.
	 */
	AgentCostConfig(Map<String, Object> settings) {
		this.settings = settings == null ? Map.of() : settings;
	}

	/** The prices as the SearchAI settings hold them now. */
	public static AgentCostConfig getInstance() {
		return new AgentCostConfig(SearchAIManager.getAgentCostConfig());
	}

	/**
	 * Null-tolerant lookup, so a missing section reads the same as a missing key.
	 */
	private static Object get(Map<?, ?> map, String key) {
		return map == null ? null : map.get(key);
	}

	/**
	 * Parses any value by its trimmed string form; a missing or unparsable value gives the
	 * fallback, so the fallback string must itself be a valid number. Example: " 0.002 " gives
	 * 0.002, while "abc" with fallback "0.0005" gives 0.0005.
	 */
	private static BigDecimal decimal(Object value, String fallback) {
		try {
			return value == null ? new BigDecimal(fallback) : new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return new BigDecimal(fallback);
		}
	}

	/**
	 * Accepts fractions and truncates toward zero, so "90.9" gives 90; a missing or unparsable
	 * value gives the fallback.
	 */
	private static int seconds(Object value, int fallback) {
		try {
			return value == null ? fallback : new BigDecimal(value.toString().trim()).intValue();
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Returns the entry only when it is a nested map; any other type reads as an absent section.
	 */
	private Map<?, ?> section(String key) {
		return settings.get(key) instanceof Map<?, ?> map ? map : null;
	}

	/**
	 * The prices of the model: those under its name in "model_prices", else under the longest name it starts with
	 * (a model family), else none.
	 */
	private Map<?, ?> modelPrices(String modelName) {
		Map<?, ?> models = section("model_prices");
		if (models == null || modelName == null) {
			return null;
		}
		// An exact name match wins and skips the prefix search.
		Object best = models.get(modelName);
		int length = -1;
		if (best == null) {
			for (Map.Entry<?, ?> entry : models.entrySet()) {
				String name = String.valueOf(entry.getKey());
				// Longest prefix wins: with entries "alpha" and "alpha-2", the name
				// "alpha-2-small" takes "alpha-2".
				if (modelName.startsWith(name) && name.length() > length) {
					best = entry.getValue();
					length = name.length();
				}
			}
		}
		// A matched entry that is not a map counts as no prices.
		return best instanceof Map<?, ?> map ? map : null;
	}

	/** Cost of the tokens of one model call, at the model's prices (the general prices for other models). */
	public BigDecimal calculateTokenCost(String modelName, int inputTokens, int outputTokens) {
		Map<?, ?> model = modelPrices(modelName);
		// Each price comes from the model entry when it has that key, else from the top-level key,
		// else the default; the input and output prices are chosen independently.
		BigDecimal inputPrice = decimal(model != null && get(model, "input_token_price_per_1k") != null
				? get(model, "input_token_price_per_1k") : settings.get("input_token_price_per_1k"), "0.0005");
		BigDecimal outputPrice = decimal(model != null && get(model, "output_token_price_per_1k") != null
				? get(model, "output_token_price_per_1k") : settings.get("output_token_price_per_1k"), "0.0015");
		// Negative token counts count as zero.
		BigDecimal input = inputPrice.multiply(new BigDecimal(Math.max(0, inputTokens)));
		BigDecimal output = outputPrice.multiply(new BigDecimal(Math.max(0, outputTokens)));
		// Example at the defaults: 2000 input tokens times 0.0005 is 1.0, and 1000 output tokens
		// times 0.0015 is 1.5. Together that is 2.5, and 2.5 / 1000 gives 0.002500.
		return input.add(output).divide(THOUSAND, SCALE, RoundingMode.HALF_UP);
	}

	/** Cost of the compute time of a run. */
	public BigDecimal calculateComputeCost(long durationMs) {
		// Dividing by 1000 turns milliseconds into seconds: 2500 ms at the default 0.0001 per
		// second is 0.25 / 1000 = 0.000250.
		return decimal(settings.get("compute_cost_per_second"), "0.0001").multiply(new BigDecimal(Math.max(0, durationMs)))
				.divide(THOUSAND, SCALE, RoundingMode.HALF_UP);
	}

	/** Cost of that many seconds of work by hand, at the hourly rate of the role (the default rate for others). */
	public BigDecimal calculateManualCost(int seconds, String userRole) {
		BigDecimal defaultRate = decimal(settings.get("default_hourly_rate"), "50");
		Map<?, ?> rates = section("hourly_rate_by_role");
		// The role is lower-cased, so "Admin" finds "admin"; a null role goes straight to the
		// default rate.
		Object rate = userRole == null ? null
				: get(rates != null ? rates : DEFAULT_ROLE_RATES, userRole.toLowerCase(Locale.ROOT));
		// A rate that is found but unparsable falls back to the default rate. Example: a manager
		// at 65 for 1800 seconds costs 65 * 1800 / 3600 = 32.500000.
		BigDecimal hourly = rate == null ? defaultRate : decimal(rate, defaultRate.toPlainString());
		return hourly.multiply(new BigDecimal(Math.max(0, seconds))).divide(SECONDS_PER_HOUR, SCALE, RoundingMode.HALF_UP);
	}

	/** Seconds the work of the agent would take by hand: its estimate in "manual_time_by_agent", else the default. */
	public int getManualTimeEstimate(String agentId) {
		// The fallback is 300 seconds unless default_manual_time_seconds says otherwise; an
		// unparsable agent estimate also takes it.
		int fallback = seconds(settings.get("default_manual_time_seconds"), 300);
		return seconds(agentId == null ? null : get(section("manual_time_by_agent"), agentId), fallback);
	}

	/** Seconds a task of that kind would take by hand ("task_time_estimates"); 0 (unknown) without an estimate. */
	public int getTaskTimeEstimate(String queryType) {
		return seconds(queryType == null ? null : get(section("task_time_estimates"), queryType), 0);
	}

	public String getCurrency() {
		Object currency = settings.get("currency");
		// A blank or missing currency gives USD; a set value is trimmed.
		return currency == null || currency.toString().isBlank() ? "USD" : currency.toString().trim();
	}

	public boolean isRoiEnabled() {
		// Only "false", in any case, turns this off. A missing key becomes "null" through
		// String.valueOf, so ROI is on by default and for any other value.
		return !"false".equalsIgnoreCase(String.valueOf(settings.get("roi_enabled")));
	}

	/**
	 * Same rule as isRoiEnabled: on unless the value is "false" in any case.
	 */
	public boolean isTrackTokenUsage() {
		return !"false".equalsIgnoreCase(String.valueOf(settings.get("track_token_usage")));
	}
}
