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
import com.dalteria.searchai.agents.core.AgentResponse.Status;
import com.dalteria.searchai.agents.core.BaseAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loop agent that repeats a sub-agent until an exit condition is met.
 *
 * The loop terminates when:
 * - A sub-agent's response contains an exit keyword
 * - A max iteration limit is reached
 * - The response text length reaches a threshold
 * - The execution context times out
 *
 * Each iteration feeds the previous response as context to the next iteration.
 */
public class LoopAgent implements BaseAgent {

    private static final SBLogger logger;

    private final AgentConfig config;
    private final AgentRegistry registry;
    private final AgentCallbackRegistry callbackRegistry;
    private final AgentCheckpointService checkpointService;
    private static final int defaultMaxIterations = 5;
    private LoopAgent.TerminationCondition terminationCondition =
            LoopAgent.TerminationCondition.MAX_ITERATIONS;
    private List<String> exitKeywords;
    private int maxTextLength = 500;
    private static final String[] strings;

    // Decodes the string table: two packed blocks of length-prefixed segments, each XOR-encoded with its own key.
    static {
        String[] table = new String[47];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\n';
        int position = -1;
        int key = 124;
        boolean lastBlock = false;
        int[] mask = {90, 117, 63, 80, 42, 84, 64};
        while (true) {
            position++;
            String segment = packed.substring(position, position + segmentLength);
            char[] chars = segment.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
            }
            table[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u000f';
            position = -1;
            key = 6;
            lastBlock = true;
        }
        strings = table;
        logger = LogManager.getLogger(strings[31]);
    }

    public LoopAgent(AgentConfig config, AgentRegistry registry) {
        this.config = config;
        this.registry = registry;
        this.callbackRegistry = AgentCallbackRegistry.getInstance();
        this.checkpointService = AgentCheckpointService.getInstance();

        if (config.getParameters() != null) {
            Map<String, Object> params = config.getParameters();
            if (params.containsKey(strings[39])) {
                try {
                    terminationCondition = LoopAgent.TerminationCondition.valueOf(
                            params.get(strings[5]).toString().toUpperCase());
                } catch (Exception e) {
                    // Use default
                }
            }
            if (params.containsKey(strings[22])) {
                Object kw = params.get(strings[24]);
                if (kw instanceof List) {
                    exitKeywords = (List<String>) kw;
                } else if (kw instanceof String) {
                    exitKeywords = Arrays.asList(((String) kw).split(""));
                }
            }
            if (params.containsKey(strings[43])) {
                maxTextLength = Integer.parseInt(params.get(strings[27]).toString());
            }
        }

        if (exitKeywords == null) {
            exitKeywords = Arrays.asList(strings[17], strings[25], strings[0], strings[21], strings[23], strings[14], strings[42]);
        }

        logger.info(strings[36] + this.config.getName() + strings[12] + this.config.getMaxIterations() + strings[34] + this.terminationCondition);
    }

    @Override
    public String getName() {
        return this.config.getName();
    }

    @Override
    public AgentConfig getConfig() {
        return this.config;
    }

    @Override
    public AgentResponse execute(String query, AgentExecutionContext context) {
        long startTime = System.currentTimeMillis();
        String execId = context.getExecutionId();

        List<String> subAgents = this.config.getSubAgents();
        if (subAgents == null || subAgents.isEmpty()) {
            return AgentResponse.builder()
                    .executionId(execId)
                    .traceId(context.getTraceId())
                    .status(Status.FAILED)
                    .errorMessage(strings[26])
                    .durationMs(System.currentTimeMillis() - startTime)
                    .build();
        } else {
            String subAgentName = subAgents.get(0);
            int maxIter = this.config.getMaxIterations() > 0 ? this.config.getMaxIterations() : defaultMaxIterations;

            logger.info("" + execId + strings[32] + this.config.getName() + strings[3] + subAgentName + strings[45] + maxIter + strings[40] + this.terminationCondition);
            this.callbackRegistry.fireBeforeExecution(context, query);

            try {
                BaseAgent agent = this.registry.getAgent(subAgentName);
                String currentQuery = query;
                AgentResponse lastResponse = null;
                List<Source> accumulatedSources = new ArrayList();
                int totalTokens = 0;
                StringBuilder accumulatedResponse = new StringBuilder();
                int i = 1;

                while (i <= maxIter) {
                    if (context.isTimedOut()) {
                        logger.warn("" + execId + strings[6] + i);
                        break;
                    }

                    logger.info("" + execId + strings[41] + i + "" + maxIter);
                    this.callbackRegistry.fireSubAgentCall(context, subAgentName, currentQuery);

                    AgentExecutionContext subContext = context.createChildContext();
                    lastResponse = agent.execute(currentQuery, subContext);

                    this.callbackRegistry.fireSubAgentComplete(context, subAgentName, lastResponse);
                    this.saveStepCheckpoint(execId, this.config.getName(), i, maxIter,
                            lastResponse.isSuccess(), context);

                    if (!lastResponse.isSuccess()) {
                        // A failed iteration is logged and the same query is tried again
                        logger.warn("" + execId + strings[11] + i + strings[4] + lastResponse.getErrorMessage());
                        ++i;
                        continue;
                    }

                    String iterResponse = lastResponse.getResponse();
                    if (iterResponse != null) {
                        accumulatedResponse.append(strings[46]).append(i).append(strings[35]);
                        accumulatedResponse.append(iterResponse).append(strings[38]);
                    }
                    totalTokens += lastResponse.getTokensUsed();
                    if (lastResponse.getSources() != null) {
                        accumulatedSources.addAll(lastResponse.getSources());
                    }

                    if (this.shouldStop(iterResponse, i, maxIter)) {
                        logger.info("" + execId + strings[16] + i + strings[13] + this.terminationCondition);
                        break;
                    }

                    currentQuery = this.buildContinuationPrompt(query, iterResponse, i);
                    ++i;
                }

                long durationMs = System.currentTimeMillis() - startTime;
                String finalResponseText = lastResponse != null && lastResponse.getResponse() != null
                        ? lastResponse.getResponse() : accumulatedResponse.toString();

                Map<String, Source> uniqueSources = new LinkedHashMap();
                Iterator sourceIterator = accumulatedSources.iterator();

                while (sourceIterator.hasNext()) {
                    Source src = (Source) sourceIterator.next();
                    String key = src.getUrl() != null ? src.getUrl() : src.getTitle();
                    if (!uniqueSources.containsKey(key)) {
                        uniqueSources.put(key, src);
                    }
                }

                AgentResponse response = AgentResponse.builder()
                        .executionId(execId)
                        .traceId(context.getTraceId())
                        .status(lastResponse != null && lastResponse.isSuccess() ? Status.SUCCESS : Status.PARTIAL)
                        .response(finalResponseText)
                        .sources(new ArrayList(uniqueSources.values()))
                        .durationMs(durationMs)
                        .tokensUsed(totalTokens)
                        .build();

                logger.info("" + execId + strings[29] + this.config.getName() + strings[33] + durationMs + strings[18] + totalTokens);
                this.callbackRegistry.fireAfterExecution(context, response);
                return response;
            } catch (Exception e) {
                long elapsedMs = System.currentTimeMillis() - startTime;
                logger.error("" + execId + strings[30] + this.config.getName() + strings[1] + e.getMessage(), e);
                AgentResponse errorResponse = AgentResponse.builder()
                        .executionId(execId)
                        .traceId(context.getTraceId())
                        .status(Status.FAILED)
                        .errorMessage(e.getMessage())
                        .durationMs(elapsedMs)
                        .build();
                this.callbackRegistry.fireError(context, e);
                return errorResponse;
            }
        }
    }

    // Returns true when the loop should stop after this iteration.
    private boolean shouldStop(String response, int iteration, int maxIterations) {
        if (response != null && !response.isEmpty()) {
            switch (this.terminationCondition.ordinal()) {
                case 0:
                    return iteration >= maxIterations;
                case 1:
                case 4:
                    String lowerResponse = response.toLowerCase();
                    Iterator keywordIterator = this.exitKeywords.iterator();

                    String keyword;
                    do {
                        if (!keywordIterator.hasNext()) {
                            return iteration >= maxIterations;
                        }

                        keyword = (String) keywordIterator.next();
                    } while (!lowerResponse.contains(keyword.toLowerCase()));

                    return true;
                case 2:
                    return response.length() >= this.maxTextLength || iteration >= maxIterations;
                case 3:
                    return iteration >= maxIterations;
                default:
                    return iteration >= maxIterations;
            }
        } else {
            return false;
        }
    }

    private String buildContinuationPrompt(String originalQuery, String previousResponse, int iteration) {
        return strings[28] + originalQuery + strings[10] + iteration + strings[15] + previousResponse + strings[8];
    }

    @Override
    public void executeStream(String query, AgentExecutionContext context, BaseAgent.StreamCallback callback) {
        int maxIter = this.config.getMaxIterations() > 0 ? this.config.getMaxIterations() : defaultMaxIterations;
        callback.onThinking(strings[44] + maxIter + strings[19]);
        AgentResponse response = this.execute(query, context);
        if (response.isSuccess() || response.getStatus() == Status.PARTIAL) {
            callback.onToken(response.getResponse());
            if (response.getSources() != null) {
                Iterator sourceIterator = response.getSources().iterator();

                while (sourceIterator.hasNext()) {
                    Source source = (Source) sourceIterator.next();
                    callback.onSource(source);
                }
            }

            callback.onComplete(response);
        } else {
            callback.onError(new RuntimeException(response.getErrorMessage()));
        }
    }

    private void saveStepCheckpoint(String executionId, String agentName, int step,
                                    int totalSteps, boolean success, AgentExecutionContext context) {
        try {
            AgentCheckpoint checkpoint = new AgentCheckpoint();
            checkpoint.setExecutionId(executionId);
            checkpoint.setAgentName(agentName);
            checkpoint.setUserId(context.getAgentUserId());
            checkpoint.setSessionId(context.getSessionId());
            checkpoint.setStepNumber(step);
            checkpoint.setTotalSteps(totalSteps);
            checkpoint.setStepDescription(strings[2] + step + "" + totalSteps);
            checkpoint.setStatus(success ? AgentCheckpoint.Status.ACTIVE : AgentCheckpoint.Status.FAILED);
            this.checkpointService.saveCheckpoint(checkpoint);
            this.callbackRegistry.fireCheckpoint(context, checkpoint.getCheckpointId(), strings[9] + step + strings[20]);
            logger.debug("" + executionId + strings[7] + step);
        } catch (Exception e) {
            logger.warn("" + executionId + strings[37] + e.getMessage());
        }
    }

    private static enum TerminationCondition {
        MAX_ITERATIONS,
        EXIT_KEYWORD,
        EMPTY_RESPONSE,
        CUSTOM;
    }
}
