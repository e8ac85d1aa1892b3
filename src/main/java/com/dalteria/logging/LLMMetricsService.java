/*
 * Keeps one counters object per model, created on the first call recorded for that model. All of
 * them are reported as one JSON object keyed by model name.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects the metrics of LLM calls: counters per model, reported as JSON.
 */
public final class LLMMetricsService {

    static final ObjectMapper jsonMapper = new ObjectMapper();

    private static final Map<String, LLMMetricsCounters> countersByModel = new ConcurrentHashMap<>();

    private LLMMetricsService() {
    }

    /** One LLM call. */
    public static class LLMMetric {
        public String model;
        public long totalLatencyMs;
        public boolean success;
        public boolean cacheHit;
    }

    public static void record(LLMMetric metric) {
        // Calls with no model are counted together under "unknown".
        String model = metric.model == null ? "unknown" : metric.model;
        // computeIfAbsent on the concurrent map creates the counters once per model, even when
        // threads record at the same time.
        countersByModel.computeIfAbsent(model, m -> new LLMMetricsCounters()).record(metric);
    }

    /** The counters of every model seen, by model name. */
    public static ObjectNode toJson() {
        ObjectNode out = jsonMapper.createObjectNode();
        countersByModel.forEach((model, counters) -> out.set(model, counters.toJson()));
        return out;
    }
}
