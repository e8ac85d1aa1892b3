package com.dalteria.searchai.agents.analytics;

/** Periods the agent metrics are summed over. */
public enum AgentMetricsService$TimePeriod {
    TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, LAST_30_DAYS, LAST_90_DAYS, ALL_TIME
}
