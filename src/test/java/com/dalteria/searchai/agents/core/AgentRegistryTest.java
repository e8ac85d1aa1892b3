/*
 * Checks that AgentRegistry keys agents by name while ignoring case and surrounding spaces.
 * Registering a name again returns the agent it replaces, a null name finds nothing and a blank
 * name is refused.
 */
package com.dalteria.searchai.agents.core;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AgentRegistryTest {

	/**
	 * Minimal agent whose only behaviour is its name; its config and execution methods return null
	 * or do nothing.
	 */
	private record Named(String name) implements BaseAgent {
		public String getName() {
			return name;
		}

		public AgentConfig getConfig() {
			return null;
		}

		public AgentResponse execute(String query, AgentExecutionContext context) {
			return null;
		}

		public void executeStream(String query, AgentExecutionContext context, BaseAgent.StreamCallback callback) {
		}
	}

	@Test
	void findsAgentsByNameIgnoringCaseAndReplacesSameName() {
		AgentRegistry registry = new AgentRegistry();
		BaseAgent first = new Named("Research Agent");
		assertNull(registry.register(first));
		assertSame(first, registry.getAgent("research agent"));
		BaseAgent second = new Named(" RESEARCH AGENT ");
		// " RESEARCH AGENT " maps to the same key as the first agent, so the first agent comes
		// back as the replaced entry.
		assertSame(first, registry.register(second));
		assertSame(second, registry.getAgent("Research Agent"));
		assertNull(registry.getAgent(null));
		assertThrows(IllegalArgumentException.class, () -> registry.register(new Named(" ")));
	}
}
