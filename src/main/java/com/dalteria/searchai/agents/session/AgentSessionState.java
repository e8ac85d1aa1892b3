/*
 * Holds one session's conversation and working data as plain serializable maps and lists. Access
 * to messages, context, agent state and executions is synchronized on the instance. Readers get
 * copies, so callers cannot change the internal collections through them. The ids of the session,
 * app and user are fixed at construction. The agent name and the conversation id are set later
 * without locking.
 */
package com.dalteria.searchai.agents.session;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of an agent session kept between requests (in Hazelcast): the conversation's messages (the last
 * {@value #MAX_MESSAGES}), context values, the agent's own state and the runs made in the session.
 */
public class AgentSessionState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Messages kept; older ones are dropped first. */
	public static final int MAX_MESSAGES = 50;

	private final String sessionId;
	private final String appName;
	private final String userId;
	private String agentName;
	private String conversationId;
	/**
	 * Each message is a map with role and content, plus tool_call_id and name for tool results;
	 * append keeps at most MAX_MESSAGES of them.
	 */
	private final List<Map<String, Object>> messages = new ArrayList<>();
	private final Map<String, Object> context = new HashMap<>();
	private final Map<String, Object> agentState = new HashMap<>();
	private final List<Map<String, Object>> executions = new ArrayList<>();

	public AgentSessionState(String sessionId, String appName, String userId) {
		this.sessionId = sessionId;
		this.appName = appName;
		this.userId = userId;
	}

	public void addUserMessage(String content) {
		addMessage("user", content);
	}

	public void addAssistantMessage(String content) {
		addMessage("assistant", content);
	}

	/** The result of a tool call, answering the assistant's call of that id. */
	public void addToolMessage(String toolCallId, String toolName, String content) {
		// The tool fields sit beside role "tool" and the content in the same map.
		Map<String, Object> message = message("tool", content);
		message.put("tool_call_id", toolCallId);
		message.put("name", toolName);
		append(message);
	}

	public void addMessage(String role, String content) {
		append(message(role, content));
	}

	private static Map<String, Object> message(String role, String content) {
		// A blank role is refused here, before the message reaches the list.
		if (role == null || role.isBlank()) {
			throw new IllegalArgumentException("A message needs a role");
		}
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("role", role);
		// A null content is stored as "", so readers never see a null content.
		message.put("content", content != null ? content : "");
		return message;
	}

	private synchronized void append(Map<String, Object> message) {
		messages.add(message);
		// Example: with 50 messages held, adding one removes the oldest and leaves 50.
		while (messages.size() > MAX_MESSAGES) {
			messages.remove(0);
		}
	}

	public synchronized List<Map<String, Object>> getMessages() {
		return new ArrayList<>(messages);
	}

	/** Copies of the messages in the form the model providers take (role, content and the tool fields). */
	public synchronized List<Map<String, Object>> getMessagesForLLM() {
		List<Map<String, Object>> copies = new ArrayList<>(messages.size());
		for (Map<String, Object> message : messages) {
			// Each message map is copied one level deep; the values inside are shared.
			copies.add(new LinkedHashMap<>(message));
		}
		return copies;
	}

	public synchronized void clearMessages() {
		messages.clear();
	}

	public synchronized void recordExecution(String executionId, String agentName, long durationMs, boolean success) {
		Map<String, Object> run = new LinkedHashMap<>();
		run.put("executionId", executionId);
		run.put("agentName", agentName);
		run.put("durationMs", durationMs);
		run.put("success", success);
		run.put("timestamp", Instant.now().toString());
		// Unlike messages, executions have no cap.
		executions.add(run);
	}

	public synchronized void setContextValue(String key, Object value) {
		// A null value removes the key, so getContextValue then returns null.
		if (value == null) {
			context.remove(key);
		} else {
			context.put(key, value);
		}
	}

	/** The context value of that key if it is of that type, else null. */
	public synchronized <T> T getContextValue(String key, Class<T> type) {
		Object value = context.get(key);
		// A value of another type gives null, not an exception: an Integer read as String.class
		// returns null.
		return type.isInstance(value) ? type.cast(value) : null;
	}

	public synchronized Map<String, Object> getAgentState() {
		return new HashMap<>(agentState);
	}

	public synchronized void setAgentStateValue(String key, Object value) {
		// Unlike setContextValue, a null value is stored as a null entry and does not remove the
		// key.
		agentState.put(key, value);
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getAgentName() {
		return agentName;
	}

	/**
	 * Not synchronized, unlike the message and context methods.
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}
}
