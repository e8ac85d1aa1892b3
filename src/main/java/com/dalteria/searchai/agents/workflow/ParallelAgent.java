/*
 * Runs every configured sub-agent at once through the shared orchestrator and combines their
 * answers into one response. The constructor reads an aggregation mode from the config parameters.
 * execute maps that mode onto the orchestration plan's strategy, runs the plan, gathers sources
 * and token counts from each task result, removes duplicate sources, fires the callback hooks in a
 * fixed order and saves a checkpoint. executeStream wraps execute and sends the finished answer as
 * one token. Log text and some messages come from a string table built once in the static block,
 * which also creates the logger.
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
import com.dalteria.searchai.agents.core.BaseAgent;
import com.dalteria.searchai.agents.core.BaseAgent.StreamCallback;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator.OrchestrationResult;
import com.dalteria.searchai.agents.orchestration.MultiAgentOrchestrator.TaskResult;
import com.dalteria.searchai.agents.orchestration.OrchestrationPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ParallelAgent - Executes all sub-agents concurrently and aggregates results.
 *
 * <p>The sub-agents are run through a parallel orchestration plan and their
 * responses are combined according to the configured aggregation mode.
 */
public class ParallelAgent implements BaseAgent {

    /**
     * Assigned in the static block only after the string table is built, because its name is taken
     * from that table.
     */
    private static final SBLogger logger;

    private final AgentConfig               config;
    private final AgentRegistry             registry;
    private final MultiAgentOrchestrator    orchestrator;
    private final AgentCallbackRegistry     callbackRegistry;
    private final AgentCheckpointService    checkpointService;
    /**
     * Starts as CONCATENATE and is replaced by the constructor when the config names a valid mode;
     * setAggregationMode can change it later, which affects the plan built by any later execute
     * call.
     */
    private       AggregationMode           aggregationMode = AggregationMode.CONCATENATE;

    /**
     * How to aggregate results from parallel agents.
     */
    public enum AggregationMode {
        /**
         * Each constant maps onto one OrchestrationPlan strategy in execute's switch; MERGE_UNIQUE
         * becomes UNIQUE_MERGE and VOTE_MAJORITY becomes MAJORITY_VOTE.
         */
        CONCATENATE,
        MERGE_UNIQUE,
        FIRST_SUCCESS,
        VOTE_MAJORITY
    }

    /**
     * The orchestrator, callback registry and checkpoint service come from their shared
     * getInstance calls, so every ParallelAgent uses the same instances.
     */
    public ParallelAgent(AgentConfig config, AgentRegistry registry) {
        this.config = config;
        this.registry = registry;
        this.orchestrator = MultiAgentOrchestrator.getInstance();
        this.callbackRegistry = AgentCallbackRegistry.getInstance();
        this.checkpointService = AgentCheckpointService.getInstance();

        // Read aggregation mode from config
        if (config.getParameters() != null &&
                config.getParameters().containsKey(STRINGS[20])) {
            // The value is upper-cased before valueOf, so a lower-case mode name still matches its
            // constant; an unknown name or a null value throws, and the mode stays CONCATENATE.
            try {
                this.aggregationMode = AggregationMode.valueOf(
                    config.getParameters().get(STRINGS[3]).toString().toUpperCase());
            } catch (Exception e) {
                this.aggregationMode = AggregationMode.CONCATENATE;
            }
        }

        // The sub-agent count is logged as 0 when the list is null.
        logger.info(STRINGS[13] + config.getName()
            + STRINGS[7] + (config.getSubAgents() != null ? config.getSubAgents().size() : 0)
            + STRINGS[14] + aggregationMode);
    }

    /**
     * Set aggregation strategy at runtime.
     */
    public void setAggregationMode(AggregationMode mode) {
        // A null mode makes the switch in execute throw inside its try block, so that call returns
        // a FAILED response instead of propagating the error.
        this.aggregationMode = mode;
    }

    @Override public String getName()           { return config.getName(); }
    @Override public AgentConfig getConfig()     { return config; }

    @Override
    public AgentResponse execute(String query, AgentExecutionContext context) {
        // The start time is taken first so that even the early failure for an empty list reports a
        // duration.
        long startTime = System.currentTimeMillis();
        String executionId = context.getExecutionId();
        List<String> subAgents = config.getSubAgents();

        // With no sub-agents, nothing runs and no hooks fire; the caller gets a FAILED response
        // with a fixed message.
        if (subAgents == null || subAgents.isEmpty()) {
            return AgentResponse.builder()
                .executionId(executionId)
                .traceId(context.getTraceId())
                .status(AgentResponse.Status.FAILED)
                .errorMessage(STRINGS[21])
                .durationMs(System.currentTimeMillis() - startTime)
                .build();
        }

        logger.info("" + executionId + STRINGS[22] + config.getName()
            + STRINGS[0] + subAgents.size()
            + STRINGS[5] + aggregationMode);

        // Hook order is before-execution first, then one sub-agent-call per name in list order,
        // all before the plan runs; the completion hooks fire only after the orchestrator returns.
        callbackRegistry.fireBeforeExecution(context, query);

        // Fire SUB_AGENT_CALL hook for all sub-agents
        for (String agentName : subAgents) {
            callbackRegistry.fireSubAgentCall(context, agentName, query);
        }

        try {
            // Build orchestration plan (all agents run in parallel)
            OrchestrationPlan plan = OrchestrationPlan.parallel(
                subAgents.toArray(new String[0]));
            // A timeout of zero or below falls back to 60000 ms, which is one minute for the plan.
            plan.setTimeoutMs(config.getTimeoutMs() > 0 ? config.getTimeoutMs() : 60000L);

            // Apply aggregation strategy
            switch (aggregationMode) {
                case CONCATENATE:
                    plan.setAggregationStrategy(OrchestrationPlan.AggregationStrategy.CONCATENATE);
                    break;
                case MERGE_UNIQUE:
                    plan.setAggregationStrategy(OrchestrationPlan.AggregationStrategy.UNIQUE_MERGE);
                    break;
                case FIRST_SUCCESS:
                    plan.setAggregationStrategy(OrchestrationPlan.AggregationStrategy.FIRST_SUCCESS);
                    break;
                case VOTE_MAJORITY:
                    plan.setAggregationStrategy(OrchestrationPlan.AggregationStrategy.MAJORITY_VOTE);
                    break;
            }

            // Execute using orchestrator
            OrchestrationResult result = orchestrator.execute(plan, query, context);

            long durationMs = System.currentTimeMillis() - startTime;

            // Fire SUB_AGENT_RESULT hook for each completed sub-agent.
            for (TaskResult taskResult : result.getTaskResults()) {
                // Fires once for each task result, passing whatever response it carries, with no
                // null check here.
                callbackRegistry.fireSubAgentComplete(
                    context, taskResult.getAgentName(), taskResult.getResponse());
            }

            // Collect all sources from all parallel agent responses
            List<AgentResponse.Source> allSources = new ArrayList<>();
            // Tokens are summed only over task results with a non-null response; sources are
            // appended in task-result order, so the first occurrence of each wins in the duplicate
            // removal below.
            int totalTokens = 0;

            for (TaskResult taskResult : result.getTaskResults()) {
                if (taskResult.getResponse() != null) {
                    if (taskResult.getResponse().getSources() != null) {
                        allSources.addAll(taskResult.getResponse().getSources());
                    }
                    totalTokens += taskResult.getResponse().getTokensUsed();
                }
            }

            // Deduplicate sources by URL, falling back to title
            Map<String, AgentResponse.Source> uniqueSources = new LinkedHashMap<>();
            for (AgentResponse.Source source : allSources) {
                // The key is the URL, or the title when the URL is null, and the LinkedHashMap
                // keeps the first source per key in arrival order. For example, A(url u1), B(url
                // u1) and C(no url, title t) give the output A then C. Sources with neither URL
                // nor title all share the null key, so only the first of them is kept.
                String key = source.getUrl() != null ? source.getUrl() : source.getTitle();
                if (!uniqueSources.containsKey(key)) {
                    uniqueSources.put(key, source);
                }
            }

            // Status follows result.isSuccess(), and the error message is set only when that is
            // false; the duration is measured before the hooks and the checkpoint run, so it
            // excludes them.
            AgentResponse finalResponse = AgentResponse.builder()
                .executionId(executionId)
                .traceId(context.getTraceId())
                .status(result.isSuccess() ? AgentResponse.Status.SUCCESS : AgentResponse.Status.FAILED)
                .response(result.getAggregatedResponse())
                .sources(new ArrayList<>(uniqueSources.values()))
                .durationMs(durationMs)
                .tokensUsed(totalTokens)
                .errorMessage(result.isSuccess() ? null : STRINGS[10])
                .build();

            // Reports the orchestrator's success count next to the number of configured
            // sub-agents.
            logger.info("" + executionId + STRINGS[11] + config.getName()
                + STRINGS[1] + result.isSuccess()
                + STRINGS[9] + durationMs + STRINGS[19]
                + result.getSuccessCount() + "" + subAgents.size());

            // The after-execution hook sees the final response before the checkpoint is written;
            // recordCheckpoint catches its own exceptions, so a failed save cannot change what is
            // returned.
            callbackRegistry.fireAfterExecution(context, finalResponse);

            // Record parallel checkpoint
            recordCheckpoint(executionId, config.getName(), result, context);

            return finalResponse;

        } catch (Exception e) {
            // Reached by exceptions from plan building, orchestration, aggregation or the hooks;
            // the error hook fires and a FAILED response with the exception message is returned
            // rather than rethrown.
            long durationMs = System.currentTimeMillis() - startTime;
            logger.error("" + executionId + STRINGS[18] + config.getName()
                + STRINGS[12] + e.getMessage(), e);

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

    @Override
    public void executeStream(String query, AgentExecutionContext context, StreamCallback callback) {
        // A null sub-agent list is reported as zero here; execute then returns FAILED, and that
        // outcome reaches onError.
        int agentCount = config.getSubAgents() != null ? config.getSubAgents().size() : 0;
        callback.onThinking(STRINGS[17] + agentCount + STRINGS[2]);

        // For parallel agents, we can't stream individual tokens from all agents.
        // Execute fully then emit the result as a single token.
        AgentResponse response = execute(query, context);

        // On success, the whole answer goes out in one onToken call, then each source once
        // duplicates are removed, then onComplete. On failure, only onError is called, with the
        // error message wrapped in a RuntimeException.
        if (response.isSuccess()) {
            callback.onToken(response.getResponse());
            if (response.getSources() != null) {
                for (AgentResponse.Source source : response.getSources()) {
                    callback.onSource(source);
                }
            }
            callback.onComplete(response);
        } else {
            callback.onError(new RuntimeException(response.getErrorMessage()));
        }
    }

    /**
     * Record a parallel checkpoint.
     */
    private void recordCheckpoint(String executionId, String agentName,
                                   OrchestrationResult result,
                                   AgentExecutionContext context) {
        // Step number and total steps are both the task-result count, so the checkpoint is always
        // at its last step; for example, three task results give step 3 of 3.
        try {
            AgentCheckpoint checkpoint = new AgentCheckpoint();
            checkpoint.setExecutionId(executionId);
            checkpoint.setAgentName(agentName);
            checkpoint.setUserId(context.getAgentUserId());
            checkpoint.setSessionId(context.getSessionId());
            checkpoint.setStepNumber(result.getTaskResults().size());
            checkpoint.setTotalSteps(result.getTaskResults().size());
            checkpoint.setStepDescription(STRINGS[15]
                + result.getSuccessCount() + "" + result.getTaskResults().size() + STRINGS[6]);
            checkpoint.setStatus(result.isSuccess() ?
                AgentCheckpoint.Status.COMPLETED : AgentCheckpoint.Status.FAILED);
            checkpointService.saveCheckpoint(checkpoint);
            // The checkpoint hook fires only if saveCheckpoint returned without throwing.
            callbackRegistry.fireCheckpoint(context, checkpoint.getCheckpointId(), STRINGS[8]);
        } catch (Exception e) {
            // Failures are logged as warnings and swallowed, so a checkpoint problem never turns a
            // finished execute call into an error.
            logger.warn("" + executionId + STRINGS[4] + e.getMessage());
        }
    }

    /**
     * Filled once by the static block below; every index used in this class falls within its 23
     * entries.
     */
    private static final String[] STRINGS;
    // Decodes the string table from two length-prefixed encoded segments.
    static {
        // Entries are read as runs of characters from the current data string; the first run is 9
        // characters long, and the character right after each run gives the length of the next
        // one.
        String[] table = new String[23];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 9;
        int pos = -1;
        boolean secondPart = false;
        while (true) {
            // Advancing by one here skips the length character that precedes each run after the
            // first.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 36;
                        break;
                    case 4:
                        key = 126;
                        break;
                    case 5:
                        key = 72;
                        break;
                    default:
                        key = 116;
                        break;
                }
                // Each character is XORed with 44 XOR a key chosen by its position in the run
                // modulo 7, so the key sequence repeats every seven characters.
                chars[j] = (char) (chars[j] ^ (44 ^ key));
            }
            // Interning makes each entry share the JVM's canonical instance of that string.
            table[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // When the first data string runs out, the loop switches to a second one whose first
            // run length is the character '/'; running out of the second one ends the loop.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '/';
            pos = -1;
            secondPart = true;
        }
        STRINGS = table;
        // The logger is created last, once the table it takes its name from is complete.
        logger = LogManager.getLogger(STRINGS[16]);
    }

}
