/*
 * Captures the time and the summary from SystemMetricsService once, at construction, and returns
 * that same summary object on every toJson call.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One entry of the metrics history of {@link SystemMetricsService}: the system summary taken when it was created.
 */
class MetricsSample {
	final long timestamp = System.currentTimeMillis();
	private final ObjectNode summary = SystemMetricsService.getSummary();

	ObjectNode toJson() {
		return summary;
	}
}
