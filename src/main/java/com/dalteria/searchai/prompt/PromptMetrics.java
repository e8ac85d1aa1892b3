/*
 * Keeps in-memory prompt build figures in static state guarded by the class lock. recordBuild
 * pushes each event onto a bounded newest-first deque and folds it into a per-task accumulator,
 * and the getters hand back fresh lists and maps built from them. Every public method is
 * synchronized on the class, so recording and reading never interleave, and reset clears both
 * structures together.
 */
package com.dalteria.searchai.prompt;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Figures of the prompts built since the start, per task (number of builds, average and longest build time, builds
 * per platform and per source) and the most recent builds.
 */
public final class PromptMetrics {

	/** Recent builds kept. */
	static final int MAX_RECENT = 500;

	/**
	 * Newest event at the head; recordBuild trims from the tail so at most MAX_RECENT remain.
	 */
	private static final Deque<PromptBuildEvent> recent = new ArrayDeque<>();
	/**
	 * TreeMap so getAllMetrics lists tasks in sorted key order.
	 */
	private static final Map<String, TaskMetrics> byTask = new TreeMap<>();

	/** One prompt built: when, for which task, platform and collection, from which template source, how long it took. */
	public record PromptBuildEvent(Instant timestamp, String task, String platform, int collectionId, String source,
			long durationMs) {
	}

	private PromptMetrics() {
	}

	public static synchronized void recordBuild(PromptBuildEvent event) {
		recent.addFirst(event);
		// A single add happens per call, so at most one event leaves here: the 501st record drops
		// the oldest.
		while (recent.size() > MAX_RECENT) {
			recent.removeLast();
		}
		// Task figures accumulate from the start and are never trimmed, unlike the recent deque.
		// The task must be non-null, because the TreeMap orders its keys naturally.
		byTask.computeIfAbsent(event.task(), task -> new TaskMetrics()).add(event);
	}

	/** The most recent builds, newest first, at most limit. */
	public static synchronized List<PromptBuildEvent> getRecentBuilds(int limit) {
		// Copies into a new list so callers never see later changes; a limit of zero or less
		// yields an empty list.
		List<PromptBuildEvent> events = new ArrayList<>();
		Iterator<PromptBuildEvent> it = recent.iterator();
		while (it.hasNext() && events.size() < limit) {
			events.add(it.next());
		}
		return events;
	}

	/** The figures of the task (empty when it was never built). */
	public static synchronized Map<String, Object> getMetricsForTask(String task) {
		TaskMetrics metrics = byTask.get(task);
		// An unknown task gets an empty, mutable map rather than null, and toMap builds a new map
		// on each call.
		return metrics == null ? new LinkedHashMap<>() : metrics.toMap();
	}

	/** Task -> its figures. */
	public static synchronized Map<String, Object> getAllMetrics() {
		Map<String, Object> all = new LinkedHashMap<>();
		byTask.forEach((task, metrics) -> all.put(task, metrics.toMap()));
		return all;
	}

	static synchronized void reset() {
		recent.clear();
		byTask.clear();
	}

	/**
	 * Per-task accumulator, only touched under the PromptMetrics class lock, so its plain fields
	 * need no locking of their own.
	 */
	private static final class TaskMetrics {
		long builds;
		long totalMs;
		long maxMs;
		Instant lastBuild;
		final Map<String, Long> platforms = new TreeMap<>();
		final Map<String, Long> sources = new TreeMap<>();

		void add(PromptBuildEvent event) {
			builds++;
			totalMs += event.durationMs();
			// maxMs starts at 0, so a negative duration never becomes the maximum.
			maxMs = Math.max(maxMs, event.durationMs());
			lastBuild = event.timestamp();
			// String.valueOf turns a null platform or source into the key "null", so the TreeMap
			// never receives a null key.
			platforms.merge(String.valueOf(event.platform()), 1L, Long::sum);
			sources.merge(String.valueOf(event.source()), 1L, Long::sum);
		}

		Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("builds", builds);
			// Example: three builds of 10, 20 and 40 ms give totalMs 70 and an average of 23.33;
			// the double cast keeps the fraction.
			map.put("averageDurationMs", builds == 0 ? 0 : (double) totalMs / builds);
			map.put("maxDurationMs", maxMs);
			map.put("lastBuild", lastBuild == null ? null : lastBuild.toString());
			// Copies, so callers cannot change the accumulators, and the TreeMap order carries
			// over into the LinkedHashMap.
			map.put("platforms", new LinkedHashMap<>(platforms));
			map.put("sources", new LinkedHashMap<>(sources));
			return map;
		}
	}
}
