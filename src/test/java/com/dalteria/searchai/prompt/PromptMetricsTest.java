/*
 * PromptMetrics holds static state shared across tests, so each test starts with reset. Builds go
 * in through recordBuild and come out either as per-task figures or as a capped, newest-first list
 * of recent builds.
 */
package com.dalteria.searchai.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PromptMetricsTest {

	private static PromptMetrics.PromptBuildEvent build(String task, String platform, long ms) {
		return new PromptMetrics.PromptBuildEvent(Instant.now(), task, platform, 0, "default", ms);
	}

	@Test
	void figuresPerTaskAndRecentBuildsNewestFirst() {
		PromptMetrics.reset();
		PromptMetrics.recordBuild(build("summary", "openai", 10));
		PromptMetrics.recordBuild(build("summary", "ollama", 30));
		PromptMetrics.recordBuild(build("faq", "openai", 5));

		Map<String, Object> summary = PromptMetrics.getMetricsForTask("summary");
		assertEquals(2L, summary.get("builds"));
		// The average of 10 and 30 ms is 20.0 as a Double, the count and maximum are Longs, and
		// platforms maps each platform name to its count.
		assertEquals(20.0, summary.get("averageDurationMs"));
		assertEquals(30L, summary.get("maxDurationMs"));
		assertEquals(Map.of("ollama", 1L, "openai", 1L), summary.get("platforms"));
		// An unseen task gives an empty map, not null.
		assertTrue(PromptMetrics.getMetricsForTask("unknown").isEmpty());

		List<PromptMetrics.PromptBuildEvent> recent = PromptMetrics.getRecentBuilds(2);
		assertEquals(List.of("faq", "summary"), recent.stream().map(PromptMetrics.PromptBuildEvent::task).toList());
	}

	@Test
	void keepsOnlyTheMostRecentBuilds() {
		PromptMetrics.reset();
		for (int i = 0; i < PromptMetrics.MAX_RECENT + 10; i++) {
			PromptMetrics.recordBuild(build("t" + i, "p", 1));
		}
		assertEquals(PromptMetrics.MAX_RECENT, PromptMetrics.getRecentBuilds(10_000).size());
		// MAX_RECENT + 10 builds leave only the last MAX_RECENT, and the newest, number MAX_RECENT
		// + 9, comes first.
		assertEquals("t" + (PromptMetrics.MAX_RECENT + 9), PromptMetrics.getRecentBuilds(1).get(0).task());
	}
}
