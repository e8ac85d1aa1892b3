/*
 * Declares the contract every agent keeps: a name, a configuration, and a query run against an
 * execution context, either to one response or as a stream of callback events.
 */
package com.dalteria.searchai.agents.core;

/** An agent: runs a query in an execution context and answers, at once or as a stream. */
public interface BaseAgent {

	/** Receives the parts of a streamed answer as they come. */
	interface StreamCallback {
		void onThinking(String message);

		void onToken(String token);

		void onSource(AgentResponse.Source source);

		void onComplete(AgentResponse response);

		void onError(Exception error);
	}

	String getName();

	AgentConfig getConfig();

	AgentResponse execute(String query, AgentExecutionContext context);

	void executeStream(String query, AgentExecutionContext context, StreamCallback callback);
}
