/*
 * Checks AgentSessionState's message history. It keeps at most MAX_MESSAGES and drops the oldest
 * ones. getMessagesForLLM returns copies that callers may change. Also covers tool replies tagged
 * with their call id, typed context lookups and rejection of a blank first argument to addMessage.
 */
package com.dalteria.searchai.agents.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentSessionStateTest {

	@Test
	void keepsOnlyTheLastMessagesAndCopiesThemForTheModel() {
		AgentSessionState session = new AgentSessionState("s1", "app", "u1");
		// Two more messages than the limit are added, so m0 and m1 are dropped and m2 comes first.
		for (int i = 0; i < AgentSessionState.MAX_MESSAGES + 2; i++) {
			session.addUserMessage("m" + i);
		}
		List<Map<String, Object>> messages = session.getMessagesForLLM();
		assertEquals(AgentSessionState.MAX_MESSAGES, messages.size());
		assertEquals("m2", messages.get(0).get("content"));
		// Editing a returned map does not reach the stored message, since the next call still
		// shows m2.
		messages.get(0).put("content", "changed");
		assertEquals("m2", session.getMessagesForLLM().get(0).get("content"));
	}

	@Test
	void toolMessagesAnswerTheirCallAndContextValuesKeepTheirType() {
		AgentSessionState session = new AgentSessionState("s1", "app", "u1");
		session.addToolMessage("call-1", "search", "3 results");
		Map<String, Object> tool = session.getMessagesForLLM().get(0);
		assertEquals("tool", tool.get("role"));
		assertEquals("call-1", tool.get("tool_call_id"));
		session.setContextValue("limit", 5);
		assertEquals(5, session.getContextValue("limit", Integer.class));
		// A value stored as an Integer comes back as null, not an exception, when it is asked for
		// as a String.
		assertNull(session.getContextValue("limit", String.class));
		assertThrows(IllegalArgumentException.class, () -> session.addMessage(" ", "x"));
	}
}
