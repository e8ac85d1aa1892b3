/*
 * Holds the action, frequency and start timestamp of one schedule, all fixed at construction, plus
 * one suspended flag shared by the whole process. The flag is static and volatile, so a change
 * made through setSuspended is seen by the next isSuspended or isActive call in any thread.
 */
package com.dalteria.scheduler;

/**
 * A scheduled action of a collection (e.g. index or refresh): how often it runs and when it starts.
 * The periodic system jobs check the shared suspended state before running.
 */
public class Schedule {
	/**
	 * Starts false, so scheduling is active until something suspends it.
	 */
	private static volatile boolean suspended;

	private final String action;
	private final String frequency;
	private final String timestamp;

	public Schedule(String action, String frequency, String timestamp) {
		this.action = action;
		this.frequency = frequency;
		this.timestamp = timestamp;
	}

	public String getAction() {
		return action;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static void setSuspended(boolean suspended) {
		Schedule.suspended = suspended;
	}

	/** Whether the system jobs may run, i.e. scheduling is not suspended. */
	public static boolean isActive() {
		// Simply the negation of isSuspended.
		return !suspended;
	}
}
