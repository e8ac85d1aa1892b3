package com.dalteria.searchai.agents.core;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.analytics.AgentMetricsService;
import com.dalteria.searchai.agents.audit.AgentAuditService;
import com.dalteria.searchai.agents.callbacks.AgentCallbackRegistry;
import com.dalteria.searchai.agents.llm.SearchAIModelProvider;
import com.dalteria.searchai.agents.safety.PiiFilter;
import com.dalteria.searchai.agents.safety.SafetyGuardrailService;
import com.dalteria.searchai.agents.session.AgentSessionState;
import com.dalteria.searchai.agents.session.HazelcastSessionService;
import com.dalteria.searchai.agents.tools.McpToolBridge;
import com.dalteria.searchai.utils.SearchAIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple LLM Agent implementation.
 *
 * A single-purpose agent that:
 * 1. Reads its system instruction
 * 2. Gathers context (RAG search results, or MCP tools when streaming)
 * 3. Assembles the LLM payload
 * 4. Calls the configured LLM via SearchAIModelProvider
 * 5. Returns the response with sources
 *
 * Supports:
 * - Conversation memory via Hazelcast session
 * - Multi-provider LLM (via SearchAIModelProvider)
 * - RAG with DalteRia context
 * - Safety guardrails (input/output filtering)
 * - Audit logging
 * - Callback hooks
 * - Streaming responses (if provider supports)
 */
public class SimpleLlmAgent implements BaseAgent {

    static final SBLogger logger;

    private final AgentConfig config;
    private final McpToolBridge toolBridge;
    private final HazelcastSessionService sessionService;
    private final SearchAIModelProvider modelProvider;
    private final RagContextBuilder ragContextBuilder;
    private final SafetyGuardrailService guardrailService;
    private final AgentAuditService auditService;
    private final AgentCallbackRegistry callbackRegistry;
    private final AgentMetricsService metricsService;

    private static final String[] STRINGS;

    static {
        // Decode the string table
        String[] decoded = new String[85];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = '&';
        int pos = -1;
        int key = 32;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 65;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\u000e';
            pos = -1;
            key = 75;
            lastBlock = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[36]);
    }

    public SimpleLlmAgent(AgentConfig config, McpToolBridge toolBridge, HazelcastSessionService sessionService) {
        this.config = config;
        this.toolBridge = toolBridge;
        this.sessionService = sessionService;

        // Initialize LLM provider, falling back to a default task provider
        String provider = config.getTaskProvider();
        if (provider == null || provider.isEmpty()) {
            provider = STRINGS[3];
        }
        this.modelProvider = new SearchAIModelProvider(provider);

        // Initialize context builder
        this.ragContextBuilder = new RagContextBuilder(toolBridge)
            .setSearchResultLimit(config.getRagResultLimit())
            .setKgFactsLimit(10)
            .setIncludeKgFacts(config.isIncludeKgFacts())
            .setIncludeSearchResults(true);

        this.guardrailService = SafetyGuardrailService.getInstance();
        this.auditService = AgentAuditService.getInstance();
        this.callbackRegistry = AgentCallbackRegistry.getInstance();
        this.metricsService = AgentMetricsService.getInstance();

        logger.info(STRINGS[64] + config.getName() + STRINGS[42] + provider + STRINGS[50] + config.getExecutionMode());
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public AgentConfig getConfig() {
        return config;
    }

    @Override
    public AgentResponse execute(String query, AgentExecutionContext context) {
        String executionId = context.getExecutionId();
        long startTime = System.currentTimeMillis();
        int totalTokens = 0;

        try {
            // 0. INPUT GUARDRAIL: Validate input
            SafetyGuardrailService.SafetyCheckResult inputCheck = guardrailService.validateInput(query);
            if (inputCheck.isBlocked()) {
                String reason = inputCheck.getWarnings().isEmpty() ? STRINGS[66] : inputCheck.getWarnings().get(0);
                logger.info(executionId + STRINGS[75] + config.getName() + STRINGS[45] + reason);

                PiiFilter.FilterResult piiResult = inputCheck.getPiiResult();
                int piiCount = piiResult != null ? inputCheck.getPiiResult().getPiiCount() : 0;
                String category = inputCheck.getModerationResult() != null && inputCheck.getModerationResult().getCategory() != null
                    ? inputCheck.getModerationResult().getCategory().name()
                    : STRINGS[41];
                auditService.logSafetyCheck(executionId, true, true, category, piiCount);
                callbackRegistry.fireGuardrailTriggered(context, STRINGS[59], category,
                    inputCheck.getWarnings().isEmpty() ? STRINGS[40] : inputCheck.getWarnings().get(0));

                return AgentResponse.builder()
                    .executionId(executionId)
                    .traceId(context.getTraceId())
                    .status(AgentResponse.Status.FAILED)
                    .errorMessage(STRINGS[62] +
                        (inputCheck.getWarnings().isEmpty() ? STRINGS[4] : inputCheck.getWarnings().get(0)))
                    .durationMs(System.currentTimeMillis() - startTime)
                    .build();
            }
            if (inputCheck.hasWarnings()) {
                logger.info(executionId + STRINGS[56] + config.getName() + STRINGS[17] + inputCheck.getWarnings());
            }

            // 0.5 AUDIT: Log agent invocation
            auditService.logAgentInvoked(executionId, config.getName(), query, context);
            callbackRegistry.fireBeforeExecution(context, query);

            logger.info(executionId + STRINGS[37] + config.getName() + STRINGS[82] + config.getType() + STRINGS[8] + config.getModel() + STRINGS[19] + (config.getTools() != null ? config.getTools().size() : 0) + STRINGS[78] + query.length());

            // Get or create session for conversation memory
            AgentSessionState session = getOrCreateSession(context);
            session.addUserMessage(query);

            logger.info(executionId + STRINGS[7] + session.getSessionId() + STRINGS[83] + session.getMessages().size());

            // 1. Generate response with context
            SourceBatch result = generateWithContext(query, context, session);
            String fullResponse = result.content;
            totalTokens = result.count;

            // Apply output guardrails (PII filtering)
            SafetyGuardrailService.SafetyCheckResult outputCheck = guardrailService.filterOutput(fullResponse);
            if (outputCheck.getProcessedContent() != null && !outputCheck.getProcessedContent().isEmpty()) {
                fullResponse = outputCheck.getProcessedContent();
            } else if (outputCheck.getProcessedContent() != null) {
                logger.warn(executionId + STRINGS[6] + config.getName() + STRINGS[46] + (result.content != null ? result.content.length() : 0));
            }
            if (outputCheck.getPiiResult() != null && outputCheck.getPiiResult().containsPii()) {
                logger.info(executionId + STRINGS[67] + config.getName() + STRINGS[38] + outputCheck.getPiiResult().getPiiCount());
            }

            // 2. Update session with assistant response
            session.addAssistantMessage(fullResponse);
            sessionService.updateSession(session);

            long duration = System.currentTimeMillis() - startTime;
            session.recordExecution(context.getExecutionId(), config.getName(), duration, true);
            sessionService.updateSession(session);

            logger.info(executionId + STRINGS[74] + config.getName() + STRINGS[2] + duration + STRINGS[72] + totalTokens + STRINGS[73] + (result.sources != null ? result.sources.size() : 0) + STRINGS[15] + (fullResponse != null ? fullResponse.length() : 0));

            // Build final response
            AgentResponse response = AgentResponse.builder()
                    .executionId(context.getExecutionId())
                    .traceId(context.getTraceId())
                    .status(AgentResponse.Status.SUCCESS)
                    .response(fullResponse)
                    .sources(result.sources)
                    .durationMs(duration)
                    .tokensUsed(totalTokens)
                    .build();

            // AUDIT: Log agent completion
            auditService.logAgentCompleted(executionId, config.getName(), response, context, duration);

            // METRICS: Record execution
            try {
                metricsService.recordExecution(
                    executionId,
                    config.getName(),
                    config.getName(),
                    duration,
                    0,
                    totalTokens,
                    config.getModel() != null ? config.getModel() : STRINGS[30]
                );
            } catch (Exception e) {
                // Log metrics errors at debug level without a stack trace
                logger.debug(executionId + STRINGS[24] + e.getMessage() + "");
            }

            // CALLBACK: Fire after execution
            callbackRegistry.fireAfterExecution(context, response);

            return response;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error(executionId + STRINGS[49] + config.getName() + STRINGS[70] + duration + STRINGS[26] + e.getMessage() + "", e);

            // CALLBACK: Fire error callback
            callbackRegistry.fireError(context, e);

            AgentResponse response = AgentResponse.builder()
                    .executionId(context.getExecutionId())
                    .traceId(context.getTraceId())
                    .status(AgentResponse.Status.FAILED)
                    .errorMessage(e.getMessage())
                    .durationMs(duration)
                    .tokensUsed(totalTokens)
                    .build();

            // AUDIT: Log failed completion
            auditService.logAgentCompleted(executionId, config.getName(), response, context, duration);

            return response;
        }
    }

    private static class SourceBatch {
        final String content; final List<AgentResponse.Source> sources; final int count;
        SourceBatch(String c, List<AgentResponse.Source> s, int cnt) { content=c; sources=s; count=cnt; }
    }

    /**
     * Build the LLM request with RAG context.
     */
    private SearchAIModelProvider.GenerateRequest buildGenerateRequest(String query, AgentSessionState session, String ragContext, List<String> collections) {
        String systemPrompt = config.getSystemInstruction();
        if(collections != null && !collections.isEmpty() ){
            String collectionNote = STRINGS[18]+String.join(STRINGS[9],collections)+STRINGS[81];
            systemPrompt = systemPrompt != null ? systemPrompt + collectionNote : collectionNote.trim();
        }
        // Build messages with RAG context
        String enrichedSystem = systemPrompt;
        if (ragContext != null && !ragContext.isEmpty()) {
            enrichedSystem = enrichedSystem != null ? enrichedSystem + "\n" + ragContext
                    : ragContext;
        }
        // Resolve task provider from SearchAIManager - use agent's configured provider
        String taskProvider = config.getTaskProvider();
        if (taskProvider == null || taskProvider.isEmpty()) {
            taskProvider = STRINGS[3];
        }
        SearchAIManager.TaskProviderConfig providerConfig = SearchAIManager.getTaskProviderConfig(taskProvider);
        String resolvedModel = providerConfig.getModel();

        logger.info(STRINGS[27] + config.getName() +
                    STRINGS[84] + taskProvider +
                    STRINGS[22] + providerConfig.getPlatform() +
                    STRINGS[60] + resolvedModel +
                    STRINGS[80] + (enrichedSystem != null ? enrichedSystem.length() : 0) +
                    STRINGS[47] + (ragContext != null && !ragContext.isEmpty()) +
                    STRINGS[53] + (collections != null ? collections : STRINGS[34]));

        return SearchAIModelProvider.GenerateRequest.builder()
                .prompt(query)
                .systemInstruction(enrichedSystem)
                .messages(session.getMessagesForLLM())
                .temperature(config.getTemperature())
                .maxTokens(config.getMaxTokens())
                .model(resolvedModel)
                .build();
    }

    private SourceBatch generateWithContext(String query, AgentExecutionContext context, AgentSessionState session) {
        String executionId = context.getExecutionId();
        List<String> collections = context.getCollections();
        if(collections==null||collections.isEmpty()){
            collections= config.getCollections();
        }
        logger.info(executionId + STRINGS[32] + (collections != null && !collections.isEmpty() ? String.join("", collections) : STRINGS[68]));
        // 1. Build context via RAG - pass execution context for callback hooks
        RagContextBuilder.RagContext ragContext = ragContextBuilder.buildContext(query, collections,
                executionId, context);
        List<AgentResponse.Source> sources = new ArrayList<>();
        if (ragContext.getSearchResults() != null) {
            for (RagContextBuilder.SearchResult searchResult : ragContext.getSearchResults()) {
                AgentResponse.Source source = new AgentResponse.Source();
                source.setTitle(searchResult.getTitle());
                source.setUrl(searchResult.getUrl());
                source.setSnippet(searchResult.getContent());
                source.setScore(searchResult.getScore());
                sources.add(source);
            }
        }
        String contextText = ragContextBuilder.formatContextForLLM(ragContext);

        logger.info(executionId + STRINGS[63] + ragContext.getSearchResults().size() +
                   STRINGS[71] + ragContext.getKgFacts().size() + STRINGS[5] + contextText.length());

        // 2. Build LLM request
        SearchAIModelProvider.GenerateRequest request = buildGenerateRequest(query,  session,  contextText,collections);

        // 3. Call LLM with hooks
        long startTime = System.currentTimeMillis();
        logger.info(executionId + STRINGS[20] + contextText.length());
        String modelName = config.getModel() != null ? config.getModel() : STRINGS[16];
        callbackRegistry.fireBeforeLLMCall(context, query, modelName);

        SearchAIModelProvider.GenerateResponse response = modelProvider.generate(request);
        long llmDuration = System.currentTimeMillis() - startTime;

        callbackRegistry.fireAfterLLMCall(context, response.getContent(),
                response.getInputTokens(), response.getOutputTokens());

        if (!response.isSuccess()) {
            logger.error(executionId + STRINGS[13] + llmDuration + STRINGS[51] +
                        response.getErrorMessage() + "");
            throw new RuntimeException(STRINGS[54] + response.getErrorMessage());
        }

        logger.info(executionId + STRINGS[0] +
                   llmDuration + STRINGS[57] + response.getTotalTokens() + STRINGS[31] + (response.getContent() != null ? response.getContent().length() : 0));

        return new SourceBatch(response.getContent(), sources, response.getTotalTokens());
    }

    /**
     * Get or create agent session for conversation memory.
     */
    private AgentSessionState getOrCreateSession(AgentExecutionContext context) {
        String sessionId = context.getSessionId() != null && !context.getSessionId().isEmpty() ? context.getSessionId() : context.getExecutionId();
        String userId = context.getInvokerId() != null ? context.getInvokerId() : context.getAgentUserId();

        AgentSessionState session = sessionService.getOrCreate(sessionId, config.getName(), userId);
        session.setAgentName(config.getName());
        return session;
    }

    /**
     * Add sources from tool result to response.
     */
    @SuppressWarnings("unchecked")
    private void addSources(McpToolBridge.ToolExecutionResult result, List<AgentResponse.Source> sources) {
        try {
            Map<String, Object> data = result.getResult();
            if (data == null)
                return;

            Object results = data.get(STRINGS[77]);
            if (results == null) {
                results = data.get(STRINGS[58]);
            }
            if (results == null) {
                results = data.get(STRINGS[65]);
            }

            if (results instanceof List) {
                for (Map<String, Object> item : (List<Map<String, Object>>) results) {
                    AgentResponse.Source source = new AgentResponse.Source();
                    source.setTitle(getStringOrDefault(item, STRINGS[14], STRINGS[12]));
                    source.setUrl(getStringOrDefault(item, STRINGS[76], getStringOrDefault(item, STRINGS[1], "")));
                    source.setSnippet(getStringOrDefault(item, STRINGS[43], getStringOrDefault(item, STRINGS[29], "")));
                    source.setScore(getDoubleOrDefault(item, STRINGS[48], 0.0));
                    sources.add(source);
                }
            }
        } catch (Exception e) {
            logger.debug(STRINGS[23], e);
        }
    }

    private String getStringOrDefault(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    private double getDoubleOrDefault(Map<String, Object> map, String key, double defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return defaultValue;
    }

    @Override
    public void executeStream(String query, AgentExecutionContext context, StreamCallback callback) {
        String executionId = context.getExecutionId();
        long startTime = System.currentTimeMillis();

        try {
            // Fire thinking event
            callback.onThinking(STRINGS[69] + config.getName() + STRINGS[55]);

            // Check if provider supports streaming
            if (!modelProvider.supportsStreaming()) {
                // Fall back to regular execution with simulated streaming
                logger.info(executionId + STRINGS[44]);
                streamViaExecute(query, context, callback);
                return;
            }

            // Input guardrail, as in execute
            SafetyGuardrailService.SafetyCheckResult inputCheck = guardrailService.validateInput(query);
            if (inputCheck.isBlocked()) {
                callback.onError(new RuntimeException(STRINGS[62] +
                    (inputCheck.getWarnings().isEmpty() ? STRINGS[4] : inputCheck.getWarnings().get(0))));
                return;
            }

            // Streaming with tools - we need to execute tools first
            logger.info(executionId + STRINGS[33] + config.getName() + STRINGS[52]);

            // Execute tools to get context
            streamWithTools(query, context, callback, executionId, startTime);

        } catch (Exception e) {
            logger.error(executionId + STRINGS[10] + e.getMessage() + "", e);
            callback.onError(e);
        }
    }

    /**
     * Stream response with tool integration.
     * Executes tools first to get context, then streams the LLM response.
     */
    private void streamWithTools(String query, AgentExecutionContext context, StreamCallback callback,
                                 String executionId, long startTime) {
        try {
            // First, execute tools to get context (non-streaming)
            String toolContext = "";
            List<AgentResponse.Source> sources = new ArrayList<>();

            // Execute search tool if configured
            if (config.getTools() != null && !config.getTools().isEmpty()) {
                // Find search-related tool
                String toolName = config.getTools().stream()
                        .filter(t -> t.contains(STRINGS[21]) || t.contains(STRINGS[11]))
                        .findFirst()
                        .orElse(config.getTools().get(0));

                Map<String, Object> params = new HashMap<>();
                params.put(STRINGS[61], query);
                params.put(STRINGS[39], config.getRagResultLimit());

                McpToolBridge.ToolExecutionResult toolResult = toolBridge.executeTool(toolName, params, context);
                if (toolResult.isSuccess()) {
                    toolContext = toolResult.getResultForLLM();
                    addSources(toolResult, sources);
                }
            }

            // Build system instruction with context
            String systemInstruction = config.getSystemInstruction() != null ? config.getSystemInstruction() : "";
            if (!toolContext.isEmpty()) {
                systemInstruction += STRINGS[79] + toolContext +
                                    STRINGS[35];
            }

            // Resolve provider from agent config - use agent's configured provider
            String taskProvider = config.getTaskProvider();
            if (taskProvider == null || taskProvider.isEmpty()) {
                taskProvider = STRINGS[28];
            }
            SearchAIManager.TaskProviderConfig providerConfig = SearchAIManager.getTaskProviderConfig(taskProvider);

            // Build request and start streaming
            SearchAIModelProvider.GenerateRequest request = SearchAIModelProvider.GenerateRequest.builder()
                    .systemInstruction(systemInstruction)
                    .prompt(query)
                    .temperature(config.getTemperature())
                    .maxTokens(config.getMaxTokens())
                    .model(providerConfig.getModel())
                    .build();

            final StringBuilder fullResponse = new StringBuilder();

            // Create streaming callback that wraps agent stream callback and start streaming
            modelProvider.generateStream(request, new LlmStreamForwarder(this, callback, fullResponse,
                    startTime, sources, executionId, context));

        } catch (Exception e) {
            logger.error(executionId + STRINGS[25] + e.getMessage() + "", e);
            callback.onError(e);
        }
    }

    /**
     * Stream via regular execute (fallback for non-streaming providers).
     */
    private void streamViaExecute(String query, AgentExecutionContext context, StreamCallback callback) {
        try {
            AgentResponse response = execute(query, context);

            if (response.isSuccess()) {
                // Simulate streaming by emitting the response one character at a time
                String fullResponse = response.getResponse();
                if (fullResponse != null) {
                    for (int i = 0; i < fullResponse.length(); i++) {
                        callback.onToken(String.valueOf(fullResponse.charAt(i)));
                    }
                }

                // Send sources
                if (response.getSources() != null) {
                    for (AgentResponse.Source source : response.getSources()) {
                        callback.onSource(source);
                    }
                }

                callback.onComplete(response);
            } else {
                callback.onError(new RuntimeException(response.getErrorMessage()));
            }
        } catch (Exception e) {
            callback.onError(e);
        }
    }

}
