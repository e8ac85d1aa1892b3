/*
 * Builds AuditRecord values for run start, run end and safety checks, and hands each to add. add
 * writes one info log line with only the event type, execution id, agent name and success. When a
 * context is given, withContext copies its trace, session, user, group and collection into the
 * record. Query and answer text are cut to 200 characters before they go in.
 */
package com.dalteria.searchai.agents.audit;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentResponse;

/**
 * The audit trail of the agents: who ran which agent on what, how it ended, what the safety checks found. Records
 * go to the audit log.
 */
public class AgentAuditService {

	private static final int SUMMARY_LENGTH = 200;
	private static final SBLogger logger = LogManager.getLogger(AgentAuditService.class.getName());
	private static final AgentAuditService INSTANCE = new AgentAuditService();

	public static AgentAuditService getInstance() {
		return INSTANCE;
	}

	/** A safety check of a run: whether it was flagged and blocked, the category found and how much personal data. */
	public void logSafetyCheck(String executionId, boolean flagged, boolean blocked, String category, int piiCount) {
		// Logged as a guardrail event. Success means the run was not blocked, so a flagged run
		// that was allowed still counts as success.
		add(AuditRecord.builder()
				.eventType(AuditRecord.EventType.GUARDRAIL_TRIGGERED)
				.executionId(executionId)
				.safetyFlagged(flagged, category)
				.piiDetected(piiCount)
				.success(!blocked)
				.metadata("blocked", blocked)
				.build());
	}

	public void logAgentInvoked(String executionId, String agentName, String query, AgentExecutionContext context) {
		add(withContext(AuditRecord.builder().eventType(AuditRecord.EventType.EXECUTION_STARTED), context)
				.executionId(executionId)
				.agentName(agentName)
				.inputSummary(summary(query))
				.success(true)
				.build());
	}

	public void logAgentCompleted(String executionId, String agentName, AgentResponse response,
			AgentExecutionContext context, long durationMs) {
		// A null response counts as a failure and adds no output or error fields.
		boolean success = response != null && response.isSuccess();
		AuditRecord.Builder builder = withContext(AuditRecord.builder()
				.eventType(success ? AuditRecord.EventType.EXECUTION_COMPLETED : AuditRecord.EventType.EXECUTION_FAILED),
				context)
				.executionId(executionId)
				.agentName(agentName)
				.durationMs(durationMs)
				.success(success);
		if (response != null) {
			builder.outputSummary(summary(response.getResponse()));
			if (!success) {
				// The status is written through String.valueOf, so a null status appears as
				// "null".
				builder.error(String.valueOf(response.getStatus()), response.getErrorMessage());
			}
		}
		add(builder.build());
	}

	private static AuditRecord.Builder withContext(AuditRecord.Builder builder, AgentExecutionContext context) {
		if (context == null) {
			return builder;
		}
		// The invoker, when set, is recorded as the user ahead of the agent's own user.
		String userId = context.getInvokerId() != null ? context.getInvokerId() : context.getAgentUserId();
		return builder.traceId(context.getTraceId()).sessionId(context.getSessionId()).userId(userId)
				.userGroup(context.getAgentUserGroup()).collection(context.getCollection());
	}

	private void add(AuditRecord record) {
		logger.info("agent audit " + record.getEventType() + " execution=" + record.getExecutionId() + " agent="
				+ record.getAgentName() + " success=" + record.isSuccess());
	}

	private static String summary(String text) {
		if (text == null) {
			return null;
		}
		// Example: a 250-character text becomes its first 200 characters plus "...", 203 in all;
		// text of 200 characters or fewer is kept as is.
		return text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) + "..." : text;
	}
}
