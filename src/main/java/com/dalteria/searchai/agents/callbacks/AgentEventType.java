/*
 * Lists the events of an agent run, each fixed to a severity that isError and isWarning test. A
 * stream code and a readable name are both derived from the constant's own name, so renaming a
 * constant changes both.
 */
package com.dalteria.searchai.agents.callbacks;

import java.util.Locale;

/** Events of an agent run sent to the callbacks, with their severity. */
public enum AgentEventType {
	EXECUTION_STARTED(Severity.INFO), EXECUTION_COMPLETED(Severity.INFO), EXECUTION_FAILED(Severity.ERROR),
	LLM_CALL_STARTED(Severity.DEBUG), LLM_CALL_COMPLETED(Severity.DEBUG), TOOL_CALLED(Severity.DEBUG),
	TOOL_COMPLETED(Severity.DEBUG), TOOL_FAILED(Severity.ERROR), SUB_AGENT_INVOKED(Severity.INFO),
	SUB_AGENT_COMPLETED(Severity.INFO), SUB_AGENT_FAILED(Severity.ERROR), CHECKPOINT_CREATED(Severity.INFO),
	CHECKPOINT_RESUMED(Severity.INFO), GUARDRAIL_TRIGGERED(Severity.WARNING), THRESHOLD_EXCEEDED(Severity.WARNING);

	/** How much an event matters. */
	public enum Severity {
		DEBUG, INFO, WARNING, ERROR
	}

	/** Flag read by the callback registry; null while none is set. */
	private static String runtimeFlag;

	private final Severity severity;

	AgentEventType(Severity severity) {
		this.severity = severity;
	}

	public static String getRuntimeFlag() {
		return runtimeFlag;
	}

	public Severity getSeverity() {
		return severity;
	}

	/** Code of the event in the event streams, such as "tool_failed". */
	public String getCode() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Name for people, such as "Tool failed". */
	public String getDisplayName() {
		// Example: LLM_CALL_STARTED becomes "llm call started", then "LLM call started", and the
		// first letter is upper-cased. The replace would also change "llm" inside any other word.
		String words = name().toLowerCase(Locale.ROOT).replace('_', ' ').replace("llm", "LLM");
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	public boolean isError() {
		return severity == Severity.ERROR;
	}

	public boolean isWarning() {
		return severity == Severity.WARNING;
	}
}
