/*
 * Holds one webhook target, checks it at construction, and decides for each event whether to take
 * it. Headers and event types are copied, so later changes to the caller's collections don't reach
 * it.
 */
package com.dalteria.searchai.agents.callbacks;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A webhook the agent events are posted to: its url, the headers sent and the event types it wants (all when none). */
public class WebhookConfig {

	private final String url;
	private final Map<String, String> headers;
	private final Set<AgentEventType> eventTypes;

	public WebhookConfig(String url, Map<String, String> headers, Set<AgentEventType> eventTypes) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			throw new IllegalArgumentException("A webhook needs an http(s) url");
		}
		this.url = url;
		this.headers = headers != null ? new LinkedHashMap<>(headers) : new LinkedHashMap<>();
		// An empty set stands for every type. The empty check comes first because EnumSet.copyOf
		// throws on an empty collection that is not an EnumSet.
		this.eventTypes = eventTypes == null || eventTypes.isEmpty() ? EnumSet.noneOf(AgentEventType.class)
				: EnumSet.copyOf(eventTypes);
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		// Returns the internal map itself, so changes made through it alter this config.
		return headers;
	}

	/** Whether the event is of a type this webhook wants. */
	public boolean accepts(AgentEvent event) {
		// A null event is never accepted.
		return event != null && (eventTypes.isEmpty() || eventTypes.contains(event.getType()));
	}
}
