/*
 * Bridges a model's token stream to an agent's stream callback. Each token is appended to a shared
 * buffer and forwarded at once. On completion the answer goes through the after-LLM callbacks and
 * the output filter, the sources are sent one at a time, and a success response with timing and
 * token counts is built. That response goes to the after-execution callbacks and then to the
 * agent's callback, while errors reach the registry's error callbacks before the agent's.
 */
package com.dalteria.searchai.agents.core;

import java.util.List;

import com.dalteria.searchai.agents.callbacks.AgentCallbackRegistry;
import com.dalteria.searchai.agents.llm.SearchAIModelProvider;
import com.dalteria.searchai.agents.safety.SafetyGuardrailService;

/**
 * Hands the tokens of a model's stream on to an agent's stream callback, collects the full answer and, at the end,
 * sends the sources and the agent's response.
 */
class LlmStreamForwarder implements SearchAIModelProvider.StreamCallback {

	private final BaseAgent agent;
	private final BaseAgent.StreamCallback callback;
	/**
	 * Passed in by the caller and filled here token by token, so onComplete still has the answer
	 * when the model reports no full content.
	 */
	private final StringBuilder fullResponse;
	/**
	 * Must come from System.currentTimeMillis, since durationMs subtracts it from that clock.
	 */
	private final long startTime;
	private final List<AgentResponse.Source> sources;
	private final String executionId;
	private final AgentExecutionContext context;

	LlmStreamForwarder(BaseAgent agent, BaseAgent.StreamCallback callback, StringBuilder fullResponse, long startTime,
			List<AgentResponse.Source> sources, String executionId, AgentExecutionContext context) {
		this.agent = agent;
		this.callback = callback;
		this.fullResponse = fullResponse;
		this.startTime = startTime;
		this.sources = sources;
		this.executionId = executionId;
		this.context = context;
	}

	@Override
	public void onToken(String token) {
		fullResponse.append(token);
		callback.onToken(token);
	}

	@Override
	public void onComplete(String fullContent, int inputTokens, int outputTokens) {
		// A non-empty full content wins; otherwise tokens "Hel" and "lo" with a null fullContent
		// give "Hello".
		String content = fullContent != null && !fullContent.isEmpty() ? fullContent : fullResponse.toString();
		AgentCallbackRegistry.getInstance().fireAfterLLMCall(context, content, inputTokens, outputTokens);
		// Output guardrail (PII filtering) on the full answer, as in execute; the tokens already sent are not filtered
		String processed = SafetyGuardrailService.getInstance().filterOutput(content).getProcessedContent();
		// A null or empty filter result keeps the unfiltered content, so the answer is never
		// blanked.
		if (processed != null && !processed.isEmpty()) {
			content = processed;
		}
		if (sources != null) {
			for (AgentResponse.Source source : sources) {
				callback.onSource(source);
			}
		}
		AgentResponse response = AgentResponse.builder()
				.executionId(executionId)
				.traceId(context.getTraceId())
				.status(AgentResponse.Status.SUCCESS)
				.response(content)
				.sources(sources)
				.durationMs(System.currentTimeMillis() - startTime)
				.tokensUsed(inputTokens + outputTokens)
				.build();
		// After-execution callbacks see the response before the agent's callback does.
		AgentCallbackRegistry.getInstance().fireAfterExecution(context, response);
		callback.onComplete(response);
	}

	@Override
	public void onError(Exception error) {
		AgentCallbackRegistry.getInstance().fireError(context, error);
		callback.onError(error);
	}
}
