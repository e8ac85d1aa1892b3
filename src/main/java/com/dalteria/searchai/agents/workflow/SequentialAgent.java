/*
 * Runs a configured list of sub-agents as a stop-on-first-error pipeline through the shared
 * orchestrator, then merges the per-task results into one response. execute validates the list,
 * fires the before-execution callback, builds and runs the plan, saves one completed checkpoint,
 * and sums sources and token counts. executeStream wraps execute and replays the finished result
 * to a stream callback. The orchestrator, callback registry and checkpoint service are
 * process-wide instances fetched at construction, so all agents share them, while log texts and
 * the logger come from a static initializer that runs before any instance exists.
 */
package com.dalteria.searchai.agents.workflow;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.callbacks.AgentCallbackRegistry;
import com.dalteria.searchai.agents.checkpoint.AgentCheckpoint;
import com.dalteria.searchai.agents.checkpoint.AgentCheckpointService;
import com.dalteria.searchai.agents.core.AgentConfig;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.core.AgentRegistry;
import com.dalteria.searchai.agents.core.AgentResponse;
import com.dalteria.searchai.agents.core.AgentResponse.Source;
import com.dalteria.searchai.agents.core.BaseAgent;
import com.dalteria.searchai.agents.core.BaseAgent.StreamCallback;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator.OrchestrationResult;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator.TaskResult;
import com.dalteria.searchai.agents.orchestration.OrchestrationPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequential Agent - executes sub-agents in order.
 *
 * Use this agent when you have a series of steps that must be
 * executed in a specific order, like a pipeline.
 */
public class SequentialAgent implements BaseAgent {

    /**
     * Assigned in the static initializer only after MESSAGES is filled, because the logger name is
     * read from that array.
     */
    private static final SBLogger logger;

    private final AgentConfig config;
    private final AgentRegistry registry;
    private final MultiAgentOrchestrator orchestrator;
    private final AgentCallbackRegistry callbackRegistry;
    private final AgentCheckpointService checkpointService;

    /**
     * config must be non-null since getName is called here; a null sub-agent list is logged as a
     * count of 0 rather than failing.
     */
    public SequentialAgent(AgentConfig config, AgentRegistry registry) {
        this.config = config;
        this.registry = registry;
        this.orchestrator = MultiAgentOrchestrator.getInstance();
        this.callbackRegistry = AgentCallbackRegistry.getInstance();
        this.checkpointService = AgentCheckpointService.getInstance();

        logger.info(MESSAGES[13] + config.getName() +
                   MESSAGES[10] +
                   (config.getSubAgents() != null ? config.getSubAgents().size() : 0));
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public AgentConfig getConfig() {
        return config;
    }

    /**
     * Every path returns a response: a missing list gives FAILED without any callback, and
     * exceptions inside the try become a FAILED response after fireError.
     */
    @Override
    public AgentResponse execute(String query, AgentExecutionContext context) {
        long startTime = System.currentTimeMillis();
        String executionId = context.getExecutionId();

        List<String> subAgents = config.getSubAgents();
        // Checked before fireBeforeExecution, so an agent with no sub-agents produces no callbacks
        // at all.
        if (subAgents == null || subAgents.isEmpty()) {
            return AgentResponse.builder()
                    .executionId(executionId)
                    .traceId(context.getTraceId())
                    .status(AgentResponse.Status.FAILED)
                    .errorMessage(MESSAGES[9])
                    .durationMs(System.currentTimeMillis() - startTime)
                    .build();
        }

        logger.info(executionId + MESSAGES[15] + config.getName() +
                   MESSAGES[3] + subAgents.size());

        // Outside the try, so an exception thrown by a before-callback propagates to the caller
        // instead of becoming a FAILED response.
        callbackRegistry.fireBeforeExecution(context, query);

        try {
            // Build pipeline plan
            OrchestrationPlan plan = OrchestrationPlan.pipeline(subAgents.toArray(new String[0]));
            // The orchestrator is told to halt the pipeline at the first failing task instead of
            // continuing with later agents.
            plan.setStopOnFirstError(true);
            // A non-positive configured timeout falls back to 120000 ms, so 0 or -1 gives two
            // minutes while 30000 is kept as is.
            plan.setTimeoutMs(config.getTimeoutMs() > 0 ? config.getTimeoutMs() : 120000L);

            // Execute pipeline
            MultiAgentOrchestrator.OrchestrationResult result = orchestrator.execute(plan, query, context);

            // Record checkpoint
            recordCheckpoint(executionId, config.getName(), subAgents.size(), subAgents.size(),
                           MESSAGES[17], context);

            // Measured after the checkpoint save, so checkpoint time is included in the reported
            // duration; the checkpoint is recorded whether or not the pipeline succeeded.
            long durationMs = System.currentTimeMillis() - startTime;

            // Collect sources from all agents
            List<AgentResponse.Source> sources = new ArrayList<>();
            int totalTokens = 0;
            // Tasks without a response are skipped; for three tasks using 120 tokens, none, and 80
            // tokens, totalTokens is 200, and sources are appended in task order.
            for (MultiAgentOrchestrator.TaskResult taskResult : result.getTaskResults()) {
                if (taskResult.getResponse() != null) {
                    if (taskResult.getResponse().getSources() != null) {
                        sources.addAll(taskResult.getResponse().getSources());
                    }
                    totalTokens += taskResult.getResponse().getTokensUsed();
                }
            }

            // Success is taken from the orchestration result alone, so a failed pipeline still
            // carries its partial aggregated text, sources and tokens.
            AgentResponse response = AgentResponse.builder()
                    .executionId(executionId)
                    .traceId(context.getTraceId())
                    .status(result.isSuccess() ? AgentResponse.Status.SUCCESS : AgentResponse.Status.FAILED)
                    .response(result.getAggregatedResponse())
                    .sources(sources)
                    .durationMs(durationMs)
                    .tokensUsed(totalTokens)
                    .errorMessage(result.isSuccess() ? null : MESSAGES[1])
                    .build();

            logger.info(executionId + MESSAGES[14] + config.getName() +
                       MESSAGES[7] + result.isSuccess() +
                       MESSAGES[8] + durationMs +
                       MESSAGES[11] + result.getSuccessCount() + "" + subAgents.size());

            // Because this call is inside the try, an exception from an after-callback is caught
            // below and also fires the error callback.
            callbackRegistry.fireAfterExecution(context, response);

            return response;

        } catch (Exception e) {
            // Duration here also runs from startTime, covering any work done before the failure.
            long durationMs = System.currentTimeMillis() - startTime;
            logger.error(executionId +
                        MESSAGES[12] + config.getName() + MESSAGES[6] + e.getMessage(), e);

            AgentResponse errorResponse = AgentResponse.builder()
                    .executionId(executionId)
                    .traceId(context.getTraceId())
                    .status(AgentResponse.Status.FAILED)
                    .errorMessage(e.getMessage())
                    .durationMs(durationMs)
                    .build();

            callbackRegistry.fireError(context, e);

            return errorResponse;
        }
    }

    /**
     * Nothing is streamed while the pipeline runs: the whole execution finishes first, then its
     * result is replayed through the callback.
     */
    @Override
    public void executeStream(String query, AgentExecutionContext context, BaseAgent.StreamCallback callback) {
        int totalAgents = config.getSubAgents() != null ? config.getSubAgents().size() : 0;
        callback.onThinking(MESSAGES[16] +
                           totalAgents + MESSAGES[0]);

        // For sequential, we execute and then stream results
        AgentResponse response = execute(query, context);

        if (response.isSuccess()) {
            // The entire aggregated text is delivered as a single token rather than piece by
            // piece.
            callback.onToken(response.getResponse());

            // Stream sources
            if (response.getSources() != null) {
                for (AgentResponse.Source source : response.getSources()) {
                    callback.onSource(source);
                }
            }

            callback.onComplete(response);
        } else {
            // The failure's message is wrapped in a new RuntimeException, so the original
            // exception and stack trace are not passed on.
            callback.onError(new RuntimeException(response.getErrorMessage()));
        }
    }

    /**
     * Record a completed checkpoint for this execution.
     */
    private void recordCheckpoint(String executionId, String currentAgent,
                                  int step, int totalSteps, String description,
                                  AgentExecutionContext context) {
        // Step and total are both the sub-agent count, marking the run complete; any exception
        // here is only logged as a warning so a checkpoint failure never changes the execution
        // result.
        try {
            AgentCheckpoint checkpoint = new AgentCheckpoint();
            checkpoint.setExecutionId(executionId);
            checkpoint.setAgentName(currentAgent);
            checkpoint.setUserId(context.getAgentUserId());
            checkpoint.setSessionId(context.getSessionId());
            checkpoint.setStepNumber(step);
            checkpoint.setTotalSteps(totalSteps);
            checkpoint.setStepDescription(description);
            checkpoint.setStatus(AgentCheckpoint.Status.COMPLETED);

            checkpointService.saveCheckpoint(checkpoint);
            // The checkpoint id is read after saveCheckpoint has been called, and the callback
            // receives the same description stored on the checkpoint.
            callbackRegistry.fireCheckpoint(context, checkpoint.getCheckpointId(), description);

            logger.debug(executionId + MESSAGES[4] +
                        step + "" + totalSteps);
        } catch (Exception e) {
            logger.warn(executionId +
                       MESSAGES[2] + e.getMessage());
        }
    }

    // Encoded string constants
    private static final String[] MESSAGES;

    static {
        // Holds eighteen entries; the second block starts writing at the count returned by the
        // first, so the blocks fill the array back to back.
        String[] decoded = new String[18];
        int count = 0;
        count = decodeBlock("", '\t', 90, decoded, count);
        decodeBlock("", '#', 40, decoded, count);
        MESSAGES = decoded;
        // Must come after MESSAGES is assigned, since the logger name is one of its entries.
        logger = LogManager.getLogger(MESSAGES[5]);
    }

    /**
     * Decodes a block of chunks; each chunk after the first is preceded by a char holding its length.
     */
    private static int decodeBlock(String data, int firstLength, int key, String[] out, int count) {
        // Starting at -1 makes the first pos++ land on 0; on later rounds the same pos++ steps
        // over the length character, so with firstLength 9 the first chunk is [0,9), the length is
        // read at 9, and the next chunk begins at 10.
        int pos = -1;
        int length = firstLength;
        while (true) {
            pos++;
            String chunk = data.substring(pos, pos + length);
            out[count++] = decodeChunk(chunk, key);
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            // The length character's numeric value is used directly as the next chunk's length;
            // the returned count lets a later block continue filling the array.
            length = data.charAt(pos);
        }
    }

    /**
     * Each character is XORed with key ^ mask, where mask cycles through seven values by index mod
     * 7; with key 90, index 0 uses 90 ^ 19 = 73, and index 7 repeats that mask.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 123;
                    break;
                case 4:
                    mask = 24;
                    break;
                case 5:
                    mask = 22;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning returns the pooled instance for equal text, so identical entries share one
        // String object.
        return new String(chars).intern();
    }
}
