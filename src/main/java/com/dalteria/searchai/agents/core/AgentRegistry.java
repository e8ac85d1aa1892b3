package com.dalteria.searchai.agents.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agents of the application by name (case-insensitive), shared by the orchestrator, the workflows and the API. */
public class AgentRegistry {

	private static final AgentRegistry INSTANCE = new AgentRegistry();

	private final Map<String, BaseAgent> agents = new ConcurrentHashMap<>();

	public static AgentRegistry getInstance() {
		return INSTANCE;
	}

	private static String key(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("An agent needs a name");
		}
		return name.trim().toLowerCase(java.util.Locale.ROOT);
	}

	/** Adds the agent under its name, replacing an agent of the same name; returns the replaced one or null. */
	public BaseAgent register(BaseAgent agent) {
		return agents.put(key(agent.getName()), agent);
	}

	public BaseAgent unregister(String name) {
		return agents.remove(key(name));
	}

	/** The agent of that name, or null. */
	public BaseAgent getAgent(String name) {
		return name == null || name.isBlank() ? null : agents.get(key(name));
	}

	public List<BaseAgent> getAgents() {
		return new ArrayList<>(agents.values());
	}

	public int getAgentCount() {
		return agents.size();
	}
}
