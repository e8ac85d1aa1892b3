/*
 * Keeps an in-memory history of agent execution records in one LinkedHashMap keyed by execution
 * id, whose iteration order is the order of saving. saveExecution adds or replaces a record and
 * trims the oldest-saved ones. queryExecutions filters the same map with an ExecutionQuery and
 * pages the matches sorted by timestamp, and getStatistics sums them for one agent and period.
 * Every public method that touches the map is synchronized on the instance, so reads never overlap
 * a save.
 */
package com.dalteria.searchai.agents.store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The history of the agents' runs: the last {@value #MAX_RECORDS} execution records, newest first, with queries by
 * agent, status, trigger and time and the statistics of a period.
 */
public class AgentExecutionStore {

	/**
	 * Once a save pushes the count to 10001, the record saved earliest is dropped.
	 */
	static final int MAX_RECORDS = 10000;
	private static final String STORE_KEY = "agent_executions";
	private static final AgentExecutionStore INSTANCE = new AgentExecutionStore();

	/**
	 * The order here is save order, not timestamp order; only queryExecutions sorts by time.
	 */
	private final LinkedHashMap<String, AgentExecutionRecord> records = new LinkedHashMap<>();

	public static AgentExecutionStore getInstance() {
		return INSTANCE;
	}

	/** Key (index name) of the execution store; the stores of the agents read it as their guard. */
	public static String getStoreKey() {
		return STORE_KEY;
	}

	/** Filter and page of a history query; null fields don't filter. */
	public static class ExecutionQuery {
		private String agentName;
		private String status;
		private Boolean scheduled;
		private Instant fromTime;
		private Instant toTime;
		/**
		 * A query where setLimit is never called returns pages of 100, starting at offset 0.
		 */
		private int limit = 100;
		private int offset;

		public void setAgentName(String agentName) {
			this.agentName = agentName;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setScheduled(Boolean scheduled) {
			this.scheduled = scheduled;
		}

		public void setFromTime(Instant fromTime) {
			this.fromTime = fromTime;
		}

		public void setToTime(Instant toTime) {
			this.toTime = toTime;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		/**
		 * A null or blank name or status matches every record, and both compare ignoring case; a
		 * null scheduled flag matches both kinds of run.
		 */
		boolean matches(AgentExecutionRecord r) {
			return (agentName == null || agentName.isBlank() || agentName.equalsIgnoreCase(r.getAgentName()))
					&& (status == null || status.isBlank() || status.equalsIgnoreCase(r.getStatus()))
					&& (scheduled == null || scheduled == r.isScheduled())
					&& inPeriod(r, fromTime, toTime);
		}
	}

	/**
	 * Both bounds are inclusive. A record without a timestamp fails any non-null bound but passes
	 * when both bounds are null.
	 */
	private static boolean inPeriod(AgentExecutionRecord r, Instant from, Instant to) {
		Instant t = r.getTimestamp();
		return (from == null || (t != null && !t.isBefore(from))) && (to == null || (t != null && !t.isAfter(to)));
	}

	/**
	 * Any other status, null included, counts as a failure in the statistics.
	 */
	private static boolean isSuccess(AgentExecutionRecord r) {
		return "SUCCESS".equalsIgnoreCase(r.getStatus());
	}

	/** Stores the record (replacing one of the same execution id), dropping the oldest beyond the limit. */
	public synchronized void saveExecution(AgentExecutionRecord record) {
		if (record == null || record.getExecutionId() == null) {
			throw new IllegalArgumentException("An execution record needs an execution id");
		}
		// Removing before putting moves a re-saved id to the end of the order, so trimming treats
		// it as newest; a plain put would keep its old position.
		records.remove(record.getExecutionId());
		records.put(record.getExecutionId(), record);
		while (records.size() > MAX_RECORDS) {
			// The first key in iteration order is the earliest-saved record still held.
			records.remove(records.keySet().iterator().next());
		}
	}

	public synchronized AgentExecutionRecord getExecution(String executionId) {
		return executionId == null ? null : records.get(executionId);
	}

	/** The records the query matches, newest first, from its offset on, at most its limit. */
	public synchronized List<AgentExecutionRecord> queryExecutions(ExecutionQuery query) {
		List<AgentExecutionRecord> matched = new ArrayList<>();
		for (AgentExecutionRecord r : records.values()) {
			if (query.matches(r)) {
				matched.add(r);
			}
		}
		// Newest timestamp first and null timestamps last; records with equal times keep save
		// order, because List.sort is stable.
		matched.sort(Comparator.comparing(AgentExecutionRecord::getTimestamp,
				Comparator.nullsLast(Comparator.reverseOrder())));
		// With 5 matches, offset 3 and limit 10, from is 3 and to is min(5, 13) = 5, so 2 records
		// come back. A negative limit gives an empty list.
		int from = Math.min(Math.max(0, query.offset), matched.size());
		int to = Math.min(matched.size(), from + Math.max(0, query.limit));
		return new ArrayList<>(matched.subList(from, to));
	}

	/** Counts, success rate, mean duration and tokens of the runs of the period (of one agent when named). */
	public synchronized Map<String, Object> getStatistics(String agentName, Instant from, Instant to) {
		int total = 0;
		int succeeded = 0;
		int scheduled = 0;
		long duration = 0;
		long tokens = 0;
		Map<String, Integer> byAgent = new TreeMap<>();
		for (AgentExecutionRecord r : records.values()) {
			if ((agentName != null && !agentName.isBlank() && !agentName.equalsIgnoreCase(r.getAgentName()))
					|| !inPeriod(r, from, to)) {
				continue;
			}
			total++;
			succeeded += isSuccess(r) ? 1 : 0;
			scheduled += r.isScheduled() ? 1 : 0;
			duration += r.getDurationMs();
			tokens += r.getTokensUsed();
			// String.valueOf counts records with no agent name under the key "null"; the TreeMap
			// keeps the names sorted.
			byAgent.merge(String.valueOf(r.getAgentName()), 1, Integer::sum);
		}
		Map<String, Object> stats = new LinkedHashMap<>();
		stats.put("totalExecutions", total);
		stats.put("successCount", succeeded);
		stats.put("failureCount", total - succeeded);
		// With 2 successes out of 3 runs the rate is 0.666…; with no runs it is 0.0 rather than a
		// division by zero.
		stats.put("successRate", total == 0 ? 0.0 : (double) succeeded / total);
		stats.put("scheduledExecutions", scheduled);
		// This is long integer division: durations of 100, 200 and 250 ms give 550 / 3 = 183.
		stats.put("averageDurationMs", total == 0 ? 0 : duration / total);
		stats.put("totalTokens", tokens);
		stats.put("executionsByAgent", byAgent);
		return stats;
	}
}
