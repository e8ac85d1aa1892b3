/*
 * Exposes the agent registry over HTTP: list agents, describe one, run one, or run several
 * together. Every endpoint first checks the SB-PKEY header through checkAccess and returns its
 * error before doing anything else. A single run goes to a one-thread executor, so the request
 * thread can wait with a timeout. Finished and timed-out single runs are written to the execution
 * store by record; runs that throw are only logged, and orchestrated runs are not recorded here.
 * context builds the execution context that both run paths share.
 */
package com.dalteria.searchai.agents.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentRegistry;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.core.BaseAgent;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator;
import com.dalteria.searchai.agents.store.AgentExecutionRecord;
import com.dalteria.searchai.agents.store.AgentExecutionStore;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

/**
 * REST API of the agents: list them, read one's configuration, run one on a query, and run several together
 * (in parallel, in sequence or as a pipeline). Runs are recorded in the execution store.
 */
@Path("/v2/api/agents")
public class AgentRestService extends BaseWinkAPIController {

	private static final SBLogger logger = LogManager.getLogger(AgentRestService.class.getName());

	/** Time a run may take when its agent sets no timeout. */
	static final long DEFAULT_TIMEOUT_MS = 300_000;

	/**
	 * List the registered agents.
	 *
	 * GET /v2/api/agents
	 */
	@GET
	@Produces("application/json")
	public Response listAgents(@HeaderParam("SB-PKEY") String pkHeader) {
		Response authError = checkAccess(pkHeader);
		if (authError != null) {
			return authError;
		}
		// An agent without a config is listed with null description and type and counts as
		// enabled, which matches executeAgent refusing only an explicitly disabled config.
		List<Map<String, Object>> agents = new ArrayList<>();
		for (BaseAgent agent : AgentRegistry.getInstance().getAgents()) {
			AgentConfig config = agent.getConfig();
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("name", agent.getName());
			item.put("description", config != null ? config.getDescription() : null);
			item.put("type", config != null && config.getType() != null ? config.getType().name() : null);
			item.put("enabled", config == null || config.isEnabled());
			agents.add(item);
		}
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("success", true);
		response.put("agents", agents);
		response.put("total", agents.size());
		return Response.ok(response).build();
	}

	/**
	 * The configuration of an agent.
	 *
	 * GET /v2/api/agents/{agentName}
	 */
	@GET
	@Path("/{agentName}")
	@Produces("application/json")
	public Response getAgent(@PathParam("agentName") String agentName, @HeaderParam("SB-PKEY") String pkHeader) {
		Response authError = checkAccess(pkHeader);
		if (authError != null) {
			return authError;
		}
		// The registry returns null for a blank name, so that also ends as agent-not-found.
		BaseAgent agent = AgentRegistry.getInstance().getAgent(agentName);
		if (agent == null) {
			return AgentErrorResponse.agentNotFound(agentName);
		}
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("success", true);
		// An agent without a config is described by its name alone.
		response.put("agent", agent.getConfig() != null ? agent.getConfig().toMap() : Map.of("name", agent.getName()));
		return Response.ok(response).build();
	}

	/**
	 * Run an agent on a query.
	 *
	 * POST /v2/api/agents/{agentName}/execute
	 *
	 * Body: query (required), sessionId, collections
	 */
	@POST
	@Path("/{agentName}/execute")
	@Consumes("application/json")
	@Produces("application/json")
	public Response executeAgent(@PathParam("agentName") String agentName, Map<String, Object> request,
			@HeaderParam("SB-PKEY") String pkHeader) {
		Response authError = checkAccess(pkHeader);
		if (authError != null) {
			return authError;
		}
		BaseAgent agent = AgentRegistry.getInstance().getAgent(agentName);
		if (agent == null) {
			return AgentErrorResponse.agentNotFound(agentName);
		}
		// Only an explicit disabled flag blocks a run; no config means the agent is runnable.
		if (agent.getConfig() != null && !agent.getConfig().isEnabled()) {
			return AgentErrorResponse.agentDisabled(agentName);
		}
		// The query is taken through toString, so a JSON number is accepted; a blank query counts
		// as missing.
		String query = request != null && request.get("query") != null ? request.get("query").toString() : null;
		if (query == null || query.isBlank()) {
			return AgentErrorResponse.missingQuery();
		}
		AgentExecutionContext context = context(request);
		// A zero or negative configured timeout falls back to the default.
		long timeoutMs = agent.getConfig() != null && agent.getConfig().getTimeoutMs() > 0
				? agent.getConfig().getTimeoutMs() : DEFAULT_TIMEOUT_MS;
		long start = System.currentTimeMillis();
		// A new single-thread executor per request lets the HTTP thread bound its wait with
		// Future.get; finally shuts it down whatever the outcome.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<AgentResponse> future = executor.submit(() -> agent.execute(query, context));
			// Blocks until the agent returns or the timeout passes. An exception from the agent
			// arrives wrapped in an ExecutionException and lands in the generic catch.
			AgentResponse result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
			// The duration recorded is the wall-clock time measured here, which is kept apart from
			// the durationMs the agent reports in its result.
			record(agent.getName(), query, context, result, System.currentTimeMillis() - start);
			Map<String, Object> response = new LinkedHashMap<>();
			response.put("success", result.isSuccess());
			response.put("executionId", result.getExecutionId());
			response.put("status", result.getStatus() != null ? result.getStatus().name() : null);
			response.put("response", result.getResponse());
			response.put("error", result.getErrorMessage());
			response.put("sources", result.getSources());
			response.put("durationMs", result.getDurationMs());
			response.put("tokensUsed", result.getTokensUsed());
			return Response.ok(response).build();
		} catch (TimeoutException e) {
			record(agent.getName(), query, context, AgentResponse.builder().status(AgentResponse.Status.TIMEOUT).build(),
					System.currentTimeMillis() - start);
			return AgentErrorResponse.timeout(agent.getName(), timeoutMs);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			return AgentErrorResponse.fromException(e);
		} catch (Exception e) {
			logger.error("Agent " + agent.getName() + " failed: " + e.getMessage(), e);
			// Unwraps one level so the client sees the agent's own exception rather than the
			// ExecutionException. A null cause, or one that is an Error, leaves e itself.
			Throwable cause = e.getCause() instanceof Exception ? e.getCause() : e;
			return AgentErrorResponse.fromException((Exception) cause);
		} finally {
			executor.shutdownNow();
		}
	}

	/**
	 * Run several agents on a query.
	 *
	 * POST /v2/api/agents/orchestrate
	 *
	 * Body: query (required), agents (names, required), mode (parallel, sequential or pipeline; parallel by default)
	 */
	@POST
	@Path("/orchestrate")
	@Consumes("application/json")
	@Produces("application/json")
	public Response orchestrate(Map<String, Object> request, @HeaderParam("SB-PKEY") String pkHeader) {
		Response authError = checkAccess(pkHeader);
		if (authError != null) {
			return authError;
		}
		String query = request != null && request.get("query") != null ? request.get("query").toString() : null;
		if (query == null || query.isBlank()) {
			return AgentErrorResponse.missingQuery();
		}
		// request cannot be null here, because a null body already failed the query check.
		Object names = request.get("agents");
		// The list is rejected if it is not a list or is empty. Entries are turned to strings, so
		// a null entry becomes "null" and must then match an agent of that name.
		if (!(names instanceof List<?> list) || list.isEmpty()) {
			return AgentErrorResponse.create(AgentErrorResponse.AgentErrorCode.INVALID_REQUEST, "agents: a list of agent names");
		}
		String[] agentNames = list.stream().map(String::valueOf).toArray(String[]::new);
		// Every name is checked before anything runs, so one unknown name fails the whole request
		// with nothing executed.
		for (String name : agentNames) {
			if (AgentRegistry.getInstance().getAgent(name) == null) {
				return AgentErrorResponse.agentNotFound(name);
			}
		}
		// The mode is matched without regard to case; a missing mode means parallel.
		String mode = request.get("mode") != null ? request.get("mode").toString().toLowerCase() : "parallel";
		MultiAgentOrchestrator orchestrator = MultiAgentOrchestrator.getInstance();
		orchestrator.initialize(AgentRegistry.getInstance());
		AgentExecutionContext context = context(request);
		try {
			MultiAgentOrchestrator.OrchestrationResult result = switch (mode) {
				case "sequential" -> orchestrator.executeSequential(query, context, agentNames);
				case "pipeline" -> orchestrator.executePipeline(query, context, agentNames);
				case "parallel" -> orchestrator.executeParallel(query, context, agentNames);
				default -> null;
			};
			// The default branch yields null for an unknown mode, which is reported here as an
			// invalid request.
			if (result == null) {
				return AgentErrorResponse.create(AgentErrorResponse.AgentErrorCode.INVALID_REQUEST,
						"mode: parallel, sequential or pipeline");
			}
			if (!result.isSuccess()) {
				// A failed orchestration sends its aggregated response as the message and the full
				// result map as detail.
				return AgentErrorResponse.orchestrationFailed(result.getAggregatedResponse(), result.toMap());
			}
			Map<String, Object> response = new LinkedHashMap<>();
			response.put("success", true);
			response.put("result", result.toMap());
			return Response.ok(response).build();
		} catch (Exception e) {
			// An exception thrown by the orchestrator is logged with its stack trace; the client
			// gets only its message.
			logger.error("Orchestration failed: " + e.getMessage(), e);
			return AgentErrorResponse.orchestrationFailed(e.getMessage(), null);
		}
	}

	/**
	 * Returns null when access is allowed and an error response otherwise, so callers return
	 * anything non-null. A missing header fails without calling checkPKHeader.
	 */
	private Response checkAccess(String pkHeader) {
		if (pkHeader == null || !checkPKHeader(pkHeader)) {
			return AgentErrorResponse.authenticationFailed("Invalid or missing SB-PKEY header");
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static AgentExecutionContext context(Map<String, Object> request) {
		AgentExecutionContext context = AgentExecutionContext.forApiCall("api", "REST API");
		context.setExecutionId(UUID.randomUUID().toString());
		Object sessionId = request.get("sessionId");
		if (sessionId != null) {
			context.setSessionId(sessionId.toString());
		}
		Object collections = request.get("collections");
		if (collections instanceof List<?> list) {
			context.setCollections(list.stream().map(String::valueOf).toList());
		}
		return context;
	}

	private static void record(String agentName, String query, AgentExecutionContext context, AgentResponse result,
			long durationMs) {
		// Best-effort write. The result's own execution id wins over the context's. A failure
		// while building or saving the record is logged without a stack trace and never reaches
		// the caller, so a store failure does not fail a run.
		try {
			AgentExecutionRecord record = new AgentExecutionRecord();
			record.setExecutionId(result.getExecutionId() != null ? result.getExecutionId() : context.getExecutionId());
			record.setAgentName(agentName);
			record.setQuery(query);
			record.setResponse(result.getResponse());
			record.setStatus(result.getStatus() != null ? result.getStatus().name() : null);
			record.setDurationMs(durationMs);
			record.setTokensUsed(result.getTokensUsed());
			record.setErrorMessage(result.getErrorMessage());
			record.setSessionId(context.getSessionId());
			record.setCollection(context.getCollection());
			// A null source list counts as zero sources.
			record.setSourcesCount(result.getSources() != null ? result.getSources().size() : 0);
			AgentExecutionStore.getInstance().saveExecution(record);
		} catch (RuntimeException | LinkageError e) {
			logger.error("The run of agent " + agentName + " was not recorded: " + e.getMessage());
		}
	}
}
