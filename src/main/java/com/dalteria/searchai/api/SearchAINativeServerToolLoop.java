package com.dalteria.searchai.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.llm.SearchAIModelProvider;
import com.dalteria.searchai.agents.tools.McpToolBridge;
import com.dalteria.searchai.agents.tools.McpToolBridge.ToolExecutionResult;
import com.dalteria.searchai.inference.NativeInferenceException;
import com.dalteria.searchai.inference.NativeInferenceResult;
import com.dalteria.searchai.inference.SearchAINativeProvider;
import com.dalteria.searchai.inference.api.NativeParsedOutput;
import com.dalteria.searchai.inference.api.NativeToolCall;
import com.dalteria.searchai.inference.api.NativeToolCallParser;
import com.dalteria.searchai.inference.api.NativeToolMessageNormalizer;
import com.dalteria.searchai.inference.api.NativeToolPromptRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SearchAINativeServerToolLoop {
    private static final int maxResultChars = 4000;
    private static final ObjectMapper mapper;

    private static final Set<String> builtInToolNames;

    private SearchAINativeServerToolLoop() {}

    public static Outcome run(SearchAINativeProvider provider, Map<String, Object> body,
                              AgentExecutionContext ctx, int maxIterations, SBLogger logger)
            throws NativeInferenceException {
        return run(createGenerator(provider), provider, body, ctx, maxIterations, logger);
    }

    private static Generator createGenerator(SearchAINativeProvider provider) {
        return requestBody -> {
            NativeInferenceResult result = provider.chatResult(requestBody);
            return new GenResult(result.text(), result.promptTokens(),
                    result.completionTokens(), result.backend());
        };
    }

    public static Outcome run(Generator generator,
                              SearchAINativeProvider provider,
                              Map<String, Object> body, AgentExecutionContext ctx,
                              int maxIterations, SBLogger logger) throws NativeInferenceException {
        McpToolBridge bridge = McpToolBridge.getInstance();
        List<SearchAIModelProvider.ToolDefinition> defs = collectToolDefinitions(bridge, body, logger);
        List<Map<String, Object>> requestTools = toRequestTools(defs);
        requestTools = trimHistory(requestTools, provider, logger);

        List<Map<String, Object>> messages = NativeToolMessageNormalizer.normalize(
                body.get(strings[56]) instanceof List<?>
                        ? (List<Map<String, Object>>) body.get(strings[56])
                        : List.of());
        String systemToolBlock = NativeToolPromptRenderer.systemBlock(
                requestTools, body.getOrDefault(strings[10], strings[73]));
        if (systemToolBlock != null) {
            if (isStreamRequested(body)) {
                // streaming requests get an extra suffix on the tool block
                systemToolBlock += strings[30];
            }
            mergeSystemMessage(messages, systemToolBlock);
        }

        int totalPrompt = 0;
        int totalCompletion = 0;
        int totalToolCalls = 0;
        StringBuilder reasoning = new StringBuilder();

        for (int iter = 0; iter < maxIterations; iter++) {
            body.put(strings[57], messages);
            GenResult gen = generator.generate(body);
            totalPrompt += gen.promptTokens();
            totalCompletion += gen.completionTokens();

            NativeParsedOutput parsed = NativeToolCallParser.parse(gen.text());

            if (!parsed.hasToolCalls()) {
                SearchAINativeProvider.ThinkSplit split = SearchAINativeProvider.splitLeadingThink(
                        !parsed.content().isBlank() ? parsed.content() : orEmpty(gen.text()));
                appendReasoning(reasoning, split.reasoning());
                return new Outcome(split.answer(), blankToNull(reasoning.toString()),
                        strings[21], totalPrompt, totalCompletion,
                        gen.backend(), iter + 1, totalToolCalls);
            }

            SearchAINativeProvider.ThinkSplit split = SearchAINativeProvider.splitLeadingThink(parsed.content());
            appendReasoning(reasoning, split.reasoning());
            messages.add(assistantToolCallMessage(split.answer(), parsed.toolCalls()));

            for (NativeToolCall call : parsed.toolCalls()) {
                totalToolCalls++;
                String resultContent = executeToolCall(bridge, call, ctx, logger, iter + 1);
                messages.add(toolResultMessage(resultContent));
            }
        }

        messages.add(userMessage(strings[20]));
        body.put(strings[57], messages);
        GenResult finalGen = generator.generate(body);
        totalPrompt += finalGen.promptTokens();
        totalCompletion += finalGen.completionTokens();

        NativeParsedOutput finalParsed = NativeToolCallParser.parse(finalGen.text());
        SearchAINativeProvider.ThinkSplit finalSplit = SearchAINativeProvider.splitLeadingThink(
                !finalParsed.content().isBlank() ? finalParsed.content() : orEmpty(finalGen.text()));
        appendReasoning(reasoning, finalSplit.reasoning());

        logger.info(strings[46] + maxIterations + strings[7] + totalToolCalls);

        return new Outcome(finalSplit.answer(), blankToNull(reasoning.toString()),
                strings[38], totalPrompt, totalCompletion,
                finalGen.backend(), maxIterations, totalToolCalls);
    }

    private static List<Map<String, Object>> trimHistory(List<Map<String, Object>> tools,
                                                         SearchAINativeProvider provider,
                                                         SBLogger logger) {
        if (tools == null || tools.size() <= 1) return tools;
        int contextBudget = 4096;
        try {
            Object ctx = provider.health().toMap().get(strings[55]);
            if (ctx instanceof Number n && n.intValue() > 0) {
                contextBudget = n.intValue();
            }
        } catch (Exception ignored) {}
        int maxToolChars = Math.max(1500, (int)(contextBudget * 0.55) * 3);
        List<Map<String, Object>> kept = new ArrayList<>();
        int chars = 0;
        for (Map<String, Object> tool : tools) {
            int size = String.valueOf(tool).length() + 8;
            if (!kept.isEmpty() && chars + size > maxToolChars) break;
            kept.add(tool);
            chars += size;
        }
        if (kept.size() < tools.size()) {
            logger.warn(strings[15] + kept.size() + "" + tools.size() + strings[12] + contextBudget + strings[35]);
        }
        return kept;
    }

    private static String executeToolCall(McpToolBridge bridge, NativeToolCall call,
                                          AgentExecutionContext ctx, SBLogger logger,
                                          int iteration) {
        try {
            ToolExecutionResult result = bridge.executeTool(call.name(), call.arguments(), ctx);
            boolean success = result != null && result.isSuccess();
            logger.info(strings[34] + call.name() + strings[5] + success + strings[62] + iteration);
            String resultText = result != null ? result.getResultForLLM() : strings[68];
            return truncateResult(resultText);
        } catch (Exception e) {
            logger.error(strings[70] + call.name() + strings[14] + e.getMessage() + "");
            return strings[24] + e.getMessage();
        }
    }

    static List<SearchAIModelProvider.ToolDefinition> collectToolDefinitions(McpToolBridge bridge,
                                                        Map<String, Object> body, SBLogger logger) {
        Map<String, SearchAIModelProvider.ToolDefinition> byName = new LinkedHashMap<>();
        Object requestedRaw = body.get(strings[32]);
        boolean requestedAuto = isAutoToolChoice(requestedRaw);
        if (requestedAuto) {
            for (SearchAIModelProvider.ToolDefinition def : bridge.getAllTools()) byName.putIfAbsent(def.getName(), def);
        } else if (requestedRaw instanceof String requested) {
            if (!requested.isBlank()) addToolsNamed(bridge, requested.trim(), byName);
        } else if (requestedRaw instanceof Map<?, ?> requestedMap) {
            addToolsNamed(bridge, extractText(requestedMap), byName);
        } else if (requestedRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) addToolsNamed(bridge, extractText(item), byName);
            }
        }
        Object mcpServers = body.get(strings[74]);
        if (mcpServers instanceof List<?> list && !list.isEmpty()) {
            bridge.refreshExternalTools();
            for (Object server : list) {
                if (server != null) {
                    for (McpTool tool : bridge.getExternalRegistry().getToolsFromServer(server.toString()))
                        byName.putIfAbsent(tool.getName(),
                                toToolDefinition(tool));
                }
            }
        } else if (mcpServers instanceof Boolean enabled && enabled) {
            bridge.refreshExternalTools();
            for (McpTool tool : bridge.getExternalRegistry().getAllExternalTools())
                byName.putIfAbsent(tool.getName(),
                        toToolDefinition(tool));
        }
        List<SearchAIModelProvider.ToolDefinition> defs = new ArrayList<>(byName.values());
        if (defs.size() > 40) logger.warn(strings[45] + defs.size() + strings[60]);
        if (defs.isEmpty() && requestedRaw != null) logger.warn(strings[4] + requestedRaw + strings[1]);
        logger.info(strings[67] + defs.size());
        return defs;
    }

    private static String extractText(Object raw) {
        if (raw instanceof Map<?, ?> map) {
            for (String key : new String[]{strings[22], strings[25], strings[9], strings[80], strings[66]}) {
                Object value = map.get(key);
                if (value != null && !value.toString().isBlank()) return value.toString().trim();
            }
            return "";
        }
        return raw == null ? "" : raw.toString().trim();
    }

    private static void addToolsNamed(McpToolBridge bridge, String name,
            Map<String, SearchAIModelProvider.ToolDefinition> byName) {
        if (name == null || name.isBlank()) return;
        name = name.equalsIgnoreCase(strings[8]) || name.equalsIgnoreCase(strings[44])
                || name.equalsIgnoreCase(strings[41])
                ? strings[58]
                : name;
        List<SearchAIModelProvider.ToolDefinition> tools;
        if (builtInToolNames.contains(name.toLowerCase())) {
            tools = toolsForGroup(bridge, name.toLowerCase());
        } else {
            tools = bridge.getTools(List.of(name));
            if (tools.isEmpty()) tools = bridge.getToolsByPrefix(name);
        }
        for (SearchAIModelProvider.ToolDefinition def : tools) byName.putIfAbsent(def.getName(), def);
    }

    private static List<SearchAIModelProvider.ToolDefinition> toolsForGroup(McpToolBridge bridge, String group) {
        if (group.equals(strings[58])) return bridge.getSearchTools();
        if (group.equals(strings[23]) || group.equals(strings[81])) return bridge.getKnowledgeGraphTools();
        if (group.equals(strings[18])) return bridge.getChatbotTools();
        if (group.equals(strings[2])) return bridge.getProductTools();
        if (group.equals(strings[0])) return bridge.getAnalyticsTools();
        if (group.equals(strings[19])) return bridge.getFaqTools();
        if (group.equals(strings[6])) return bridge.getCollectionTools();
        if (group.equals(strings[39])) return bridge.getDocumentTools();
        return List.of();
    }

    private static boolean isAutoToolChoice(Object raw) {
        if (Boolean.TRUE.equals(raw)) return true;
        if (!(raw instanceof String s)) return false;
        String c = s.trim();
        return strings[72].equalsIgnoreCase(c)
                || strings[65].equalsIgnoreCase(c);
    }

    private static SearchAIModelProvider.ToolDefinition toToolDefinition(McpTool tool) {
        Map<String, Object> inputSchema = null;
        if (tool.getInputSchema() != null)
            inputSchema = mapper.convertValue(tool.getInputSchema(), Map.class);
        return SearchAIModelProvider.ToolDefinition.of(tool.getName(), tool.getDescription() != null
                ? tool.getDescription() : "", inputSchema);
    }

    static List<Map<String, Object>> toRequestTools(List<SearchAIModelProvider.ToolDefinition> defs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (SearchAIModelProvider.ToolDefinition def : defs) {
            Map<String, Object> function = new LinkedHashMap<>();
            function.put(strings[53], def.getName());
            function.put(strings[75],
                    def.getDescription() != null ? def.getDescription() : "");
            function.put(strings[13],
                    def.getInputSchema() != null ? def.getInputSchema() : emptyInputSchema());
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put(strings[42], strings[3]);
            wrapper.put(strings[37], function);
            out.add(wrapper);
        }
        return out;
    }

    private static Map<String, Object> emptyInputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put(strings[42], strings[54]);
        schema.put(strings[50], new LinkedHashMap<>());
        return schema;
    }

    private static Map<String, Object> assistantToolCallMessage(String answer, List<NativeToolCall> calls) {
        StringBuilder content = new StringBuilder();
        if (answer != null && !answer.isBlank()) content.append(answer).append('\n');
        for (NativeToolCall call : calls) {
            content.append(strings[28]).append(toJson(call.name()))
                    .append(strings[82]).append(call.argumentsJson()).append(strings[63]);
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put(strings[40], strings[26]);
        msg.put(strings[29], content.toString().trim());
        return msg;
    }

    private static Map<String, Object> toolResultMessage(String resultContent) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put(strings[17], strings[43]);
        msg.put(strings[48], strings[52] + resultContent + strings[49]);
        return msg;
    }

    private static Map<String, Object> userMessage(String content) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put(strings[17], strings[79]);
        msg.put(strings[48], content);
        return msg;
    }

    private static void mergeSystemMessage(List<Map<String, Object>> messages, String toolBlock) {
        if (!messages.isEmpty() && strings[69].equals(String.valueOf(messages.get(0).get(strings[17])))) {
            Map<String, Object> first = messages.get(0);
            String existing = first.get(strings[48]) instanceof String s ? s : "";
            Map<String, Object> merged = new LinkedHashMap<>(first);
            merged.put(strings[48], existing.isBlank() ? toolBlock : existing + strings[33] + toolBlock);
            messages.set(0, merged);
            return;
        }
        messages.add(0, userMessage(toolBlock));
    }

    private static String toJson(Object value) {
        try { return mapper.writeValueAsString(value != null ? value.toString() : ""); }
        catch (Exception e) { return strings[11]; }
    }

    private static String truncateResult(String result) {
        if (result == null) return "";
        if (result.length() <= maxResultChars) return result;
        return result.substring(0, maxResultChars) + strings[51];
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static void appendReasoning(StringBuilder target, String reasoning) {
        if (reasoning == null || reasoning.isBlank()) return;
        if (target.length() > 0) target.append(strings[71]);
        target.append(reasoning.trim());
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    private static boolean isStreamRequested(Map<String, Object> body) {
        Object stream = body == null ? null : body.get(strings[76]);
        if (stream instanceof Boolean b) return b;
        if (stream instanceof String s) return strings[27].equalsIgnoreCase(s.trim());
        return false;
    }

    private static final String[] strings;

    // decodes the string table used throughout this class
    static {
        String[] decoded = new String[83];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int pos = -1;

        outer:
        while (true) {
            int key = 4;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 7;
                            break;
                        case 1:
                            mask = 3;
                            break;
                        case 2:
                            mask = 120;
                            break;
                        case 3:
                            mask = 123;
                            break;
                        case 4:
                            mask = 20;
                            break;
                        case 5:
                            mask = 74;
                            break;
                        default:
                            mask = 42;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (phase == 0) {
                    decoded[count++] = value;
                    pos += chunkLength;
                    if (pos < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                    } else {
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    pos += chunkLength;
                    if (pos < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u000f';
                    pos = -1;
                }
                key = 93;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                phase = 0;
            }
        }

        strings = decoded;
        mapper = new ObjectMapper();
        builtInToolNames = Set.of(strings[36], strings[64], strings[59], strings[61],
                strings[47], strings[77], strings[31], strings[16], strings[78]);
    }

    public record GenResult(String text, int promptTokens, int completionTokens, String backend) {}

    @FunctionalInterface
    public interface Generator {
        GenResult generate(Map<String, Object> body) throws NativeInferenceException;
    }

    public static final class Outcome {
        public final String content;
        public final String reasoning;
        public final String finishReason;
        public final int promptTokens;
        public final int completionTokens;
        public final String backend;
        public final int iterations;
        public final int toolCalls;

        Outcome(String content, String reasoning, String finishReason,
                                             int promptTokens, int completionTokens, String backend,
                                             int iterations, int toolCalls) {
            this.content = content;
            this.reasoning = reasoning;
            this.finishReason = finishReason;
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.backend = backend;
            this.iterations = iterations;
            this.toolCalls = toolCalls;
        }
    }
}
