package com.dalteria.searchai.agents.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry;
import com.dalteria.mcp.external.ExternalMcpRegistry;
import com.dalteria.mcp.security.McpSecurityContext;
import com.dalteria.mcp.security.McpSecurityManager;
import com.dalteria.mcp.security.McpSecurityManager.AuthorizationResult;
import com.dalteria.searchai.agents.core.AgentExecutionContext;
import com.dalteria.searchai.agents.llm.SearchAIModelProvider.ToolDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Bridge between the existing McpToolRegistry and SearchAI agents.
 *
 * This component:
 * 1. Discovers tools from the existing MCP methods
 * 2. Converts them to the tool definition format expected by LLM providers
 * 3. Provides tool execution by delegating to McpToolRegistry
 *
 * Supports selective tool enablement per agent configuration.
 */
public class McpToolBridge {

    private static final SBLogger logger;

    static final ObjectMapper mapper;

    /** Maps agent tool names to backing MCP method names and default arguments */
    private static final java.util.Map<String, ToolCall> toolCallMap;

    /** Encoded string constants, decoded once at class load. */
    private static final String[] strings;

    static {
        String[] table = new String[387];
        int count = decodeStrings("", 8, 40, table, 0);
        decodeStrings("", 18, 127, table, count);
        strings = table;

        logger = LogManager.getLogger(strings[124]);
        mapper = new ObjectMapper();

        toolCallMap = new java.util.LinkedHashMap<>();
        toolCallMap.put(strings[62], new ToolCall(strings[120], strings[95], strings[287]));
        toolCallMap.put(strings[178], new ToolCall(strings[120], strings[280], strings[206]));
        toolCallMap.put(strings[365], new ToolCall(strings[120], strings[280], strings[98]));
        toolCallMap.put(strings[147], new ToolCall(strings[282], strings[24], strings[5]));
        toolCallMap.put(strings[272], new ToolCall(strings[61], strings[235], strings[102]));
        toolCallMap.put(strings[332], new ToolCall(strings[138], strings[278], strings[4]));
        toolCallMap.put(strings[226], new ToolCall(strings[369], strings[280], strings[200]));
        toolCallMap.put(strings[197], new ToolCall(strings[310], strings[280], strings[220]));
        toolCallMap.put(strings[251], new ToolCall(strings[310], strings[280], strings[68]));
        toolCallMap.put(strings[347], new ToolCall(strings[310], strings[280], strings[379]));
        toolCallMap.put(strings[161], new ToolCall(strings[310], strings[280], strings[171]));
        toolCallMap.put(strings[351], new ToolCall(strings[310], strings[280], strings[305]));
        toolCallMap.put(strings[172], new ToolCall(strings[310], strings[280], strings[13]));
        toolCallMap.put(strings[290], new ToolCall(strings[42], strings[114], strings[372]));
        toolCallMap.put(strings[322], new ToolCall(strings[302], strings[360], strings[183]));
        toolCallMap.put(strings[202], new ToolCall(strings[302], strings[360], strings[165]));
        toolCallMap.put(strings[245], new ToolCall(strings[302], strings[360], strings[155]));
        toolCallMap.put(strings[111], new ToolCall(strings[302], strings[360], strings[259]));
        toolCallMap.put(strings[236], new ToolCall(strings[302], strings[360], strings[155]));
        toolCallMap.put(strings[260], new ToolCall(strings[302], strings[360], strings[353]));
        toolCallMap.put(strings[140], new ToolCall(strings[249], strings[280], strings[94]));
        toolCallMap.put(strings[291], new ToolCall(strings[364], strings[280], strings[327]));
        toolCallMap.put(strings[307], new ToolCall(strings[194], strings[280], strings[0]));
        toolCallMap.put(strings[160], new ToolCall(strings[83], strings[280], strings[34]));
        toolCallMap.put(strings[189], new ToolCall(strings[83], strings[280], strings[296]));
        toolCallMap.put(strings[78], new ToolCall(strings[83], strings[280], strings[326]));
        toolCallMap.put(strings[141], new ToolCall(strings[83], strings[280], strings[297]));
        toolCallMap.put(strings[306], new ToolCall(strings[83], strings[280], strings[358]));
        toolCallMap.put(strings[128], new ToolCall(strings[310], strings[280], strings[139]));
        toolCallMap.put(strings[175], new ToolCall(strings[310], strings[280], strings[117]));
        toolCallMap.put(strings[228], new ToolCall(strings[310], strings[280], strings[169]));
        toolCallMap.put(strings[336], new ToolCall(strings[310], strings[280], strings[375]));
        toolCallMap.put(strings[157], new ToolCall(strings[349], strings[235], strings[334]));
        toolCallMap.put(strings[335], new ToolCall(strings[281], strings[235], strings[317]));
        toolCallMap.put(strings[219], new ToolCall(strings[281], strings[235], strings[101]));
        toolCallMap.put(strings[248], new ToolCall(strings[281], strings[235], strings[58]));
        toolCallMap.put(strings[73], new ToolCall(strings[208], strings[280], strings[106]));
        toolCallMap.put(strings[368], new ToolCall(strings[308], strings[280], strings[329]));
        toolCallMap.put(strings[180], new ToolCall(strings[308], strings[280], strings[21]));
        toolCallMap.put(strings[239], new ToolCall(strings[308], strings[280], strings[359]));
        toolCallMap.put(strings[323], new ToolCall(strings[2], strings[20], strings[143]));
        toolCallMap.put(strings[279], new ToolCall(strings[210], strings[20], strings[195]));
        toolCallMap.put(strings[125], new ToolCall(strings[314], strings[280], strings[41]));
        toolCallMap.put(strings[257], new ToolCall(strings[201], strings[235], strings[192]));
        toolCallMap.put(strings[179], new ToolCall(strings[201], strings[235], strings[109]));
        toolCallMap.put(strings[250], new ToolCall(strings[201], strings[235], strings[15]));
        toolCallMap.put(strings[44], new ToolCall(strings[201], strings[235], strings[69]));
        toolCallMap.put(strings[158], new ToolCall(strings[201], strings[235], strings[211]));
        toolCallMap.put(strings[377], new ToolCall(strings[163], strings[235], strings[75]));
        toolCallMap.put(strings[386], new ToolCall(strings[22], strings[235], strings[118]));
        toolCallMap.put(strings[205], new ToolCall(strings[22], strings[235], strings[151]));
        toolCallMap.put(strings[361], new ToolCall(strings[22], strings[235], strings[28]));
        toolCallMap.put(strings[35], new ToolCall(strings[22], strings[235], strings[177]));
        toolCallMap.put(strings[99], new ToolCall(strings[22], strings[235], strings[319]));
        toolCallMap.put(strings[36], new ToolCall(strings[22], strings[235], strings[150]));
        toolCallMap.put(strings[187], new ToolCall(strings[22], strings[235], strings[37]));
        toolCallMap.put(strings[80], new ToolCall(strings[22], strings[235], strings[110]));
        toolCallMap.put(strings[162], new ToolCall(strings[26], strings[235], strings[91]));
        toolCallMap.put(strings[300], new ToolCall(strings[265], strings[235], strings[254]));
        toolCallMap.put(strings[71], new ToolCall(strings[145], strings[235], strings[221]));
        toolCallMap.put(strings[129], new ToolCall(strings[46], strings[235], strings[222]));
        toolCallMap.put(strings[304], new ToolCall(strings[46], strings[235], strings[152]));
        toolCallMap.put(strings[324], new ToolCall(strings[46], strings[235], strings[47]));
        toolCallMap.put(strings[298], new ToolCall(strings[46], strings[235], strings[74]));
        toolCallMap.put(strings[284], new ToolCall(strings[382], strings[235], strings[76]));
        toolCallMap.put(strings[203], new ToolCall(strings[312], strings[235], strings[9]));
        toolCallMap.put(strings[105], new ToolCall(strings[312], strings[235], strings[225]));
        toolCallMap.put(strings[340], new ToolCall(strings[312], strings[235], strings[196]));
        toolCallMap.put(strings[261], new ToolCall(strings[185], strings[235], strings[354]));
        toolCallMap.put(strings[275], new ToolCall(strings[328], strings[235], strings[225]));
        toolCallMap.put(strings[237], new ToolCall(strings[191], strings[235], strings[273]));
        toolCallMap.put(strings[341], new ToolCall(strings[266], strings[235], strings[268]));
        toolCallMap.put(strings[166], new ToolCall(strings[256], strings[235], strings[225]));
        toolCallMap.put(strings[144],
                new ToolCall(strings[137], Map.of(strings[235], strings[168], strings[103], strings[342])));
        toolCallMap.put(strings[104],
                new ToolCall(strings[137], Map.of(strings[235], strings[350], strings[85], strings[82])));
        toolCallMap.put(strings[381], new ToolCall(strings[137], strings[235], strings[55]));
        toolCallMap.put(strings[63], new ToolCall(strings[256], strings[235], strings[225]));
        toolCallMap.put(strings[86], new ToolCall(strings[256], strings[235], strings[225]));
        toolCallMap.put(strings[263], new ToolCall(strings[309], null, null));
        toolCallMap.put(strings[65], new ToolCall(strings[256], strings[235], strings[225]));
        toolCallMap.put(strings[174], new ToolCall(strings[333], strings[235], strings[273]));
        toolCallMap.put(strings[49], new ToolCall(strings[256], strings[235], strings[225]));
        toolCallMap.put(strings[50],
                new ToolCall(strings[137], Map.of(strings[235], strings[350], strings[85], strings[199])));
        toolCallMap.put(strings[48], new ToolCall(strings[370], null, null));
        toolCallMap.put(strings[320], new ToolCall(strings[201], strings[235], strings[244]));
        toolCallMap.put(strings[362], new ToolCall(strings[201], strings[235], strings[244]));
        toolCallMap.put(strings[31], new ToolCall(strings[201], strings[235], strings[244]));
        toolCallMap.put(strings[373], new ToolCall(strings[201], strings[235], strings[244]));
        toolCallMap.put(strings[223], new ToolCall(strings[201], strings[235], strings[244]));
        toolCallMap.put(strings[79], new ToolCall(strings[17], strings[235], strings[58]));
        toolCallMap.put(strings[30], new ToolCall(strings[159], strings[235], strings[107]));
        toolCallMap.put(strings[346], new ToolCall(strings[159], strings[235], strings[317]));
        toolCallMap.put(strings[318], new ToolCall(strings[159], strings[235], strings[321]));
        toolCallMap.put(strings[339], new ToolCall(strings[159], strings[235], strings[317]));
        toolCallMap.put(strings[380], new ToolCall(strings[159], strings[235], strings[58]));
        toolCallMap.put(strings[1], new ToolCall(strings[159], null, null));
        toolCallMap.put(strings[59], new ToolCall(strings[159], strings[235], strings[321]));
        toolCallMap.put(strings[357], new ToolCall(strings[159], strings[235], strings[181]));
        toolCallMap.put(strings[184], new ToolCall(strings[159], strings[235], strings[273]));
        toolCallMap.put(strings[299], new ToolCall(strings[159], strings[235], strings[204]));
        toolCallMap.put(strings[233], new ToolCall(strings[81], strings[235], strings[366]));
        toolCallMap.put(strings[252], new ToolCall(strings[92], strings[235], strings[193]));
        toolCallMap.put(strings[294], new ToolCall(strings[274], strings[235], strings[116]));
        toolCallMap.put(strings[374], new ToolCall(strings[242], strings[235], strings[230]));
        toolCallMap.put(strings[286], new ToolCall(strings[242], strings[235], strings[331]));
        toolCallMap.put(strings[8], new ToolCall(strings[383], strings[235], strings[253]));
        toolCallMap.put(strings[6], new ToolCall(strings[383], strings[235], strings[132]));
        toolCallMap.put(strings[25], new ToolCall(strings[241], null, null));
        toolCallMap.put(strings[53], new ToolCall(strings[231], null, null));
        toolCallMap.put(strings[133], new ToolCall(strings[215], strings[235], strings[173]));
        toolCallMap.put(strings[167], new ToolCall(strings[371], null, null));
        toolCallMap.put(strings[7], new ToolCall(strings[283], strings[235], strings[238]));
        toolCallMap.put(strings[240], new ToolCall(strings[67], strings[235], strings[321]));
        toolCallMap.put(strings[190], new ToolCall(strings[96], strings[235], strings[317]));
        toolCallMap.put(strings[88], new ToolCall(strings[96], strings[235], strings[123]));
        toolCallMap.put(strings[276], new ToolCall(strings[96], strings[235], strings[38]));
        toolCallMap.put(strings[51], new ToolCall(strings[96], strings[235], strings[43]));
        toolCallMap.put(strings[270], new ToolCall(strings[96], strings[235], strings[87]));
        toolCallMap.put(strings[214], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[258], new ToolCall(strings[283], strings[235], strings[198]));
        toolCallMap.put(strings[18], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[186], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[384], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[267], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[243], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[176], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[293], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[134], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[285], new ToolCall(strings[283], strings[235], strings[182]));
        toolCallMap.put(strings[343], new ToolCall(strings[283], strings[235], strings[182]));
    }

    /**
     * Decodes one block of length-prefixed, masked entries into the table.
     * The first entry's length is given; each following entry is preceded by its length.
     *
     * @return the next free index in the table
     */
    private static int decodeStrings(String data, int firstLength, int key, String[] table, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char) (chars[n] ^ (key ^ maskAt(n)));
            }
            table[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Per-position mask of the string table encoding.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 4;
            case 1:
                return 56;
            case 2:
                return 7;
            case 3:
                return 80;
            case 4:
                return 25;
            case 5:
                return 70;
            default:
                return 32;
        }
    }

    // Singleton instance
    private static volatile McpToolBridge instance;

    // Dependencies
    private final McpToolRegistry toolRegistry;
    private final ExternalMcpRegistry externalRegistry;

    // Cache for tool definitions (LLM format)
    private final Map<String, ToolDefinition> tools;

    // Track which tools are external (from external MCP servers)
    private final Set<String> externalToolNames;

    // Initialization state
    private volatile boolean initialized = false;

    private McpToolBridge() {
        this.toolRegistry = McpToolRegistry.getInstance();
        this.externalRegistry = ExternalMcpRegistry.getInstance();
        this.tools = new ConcurrentHashMap<>();
        this.externalToolNames = ConcurrentHashMap.newKeySet();
    }

    public static McpToolBridge getInstance() {
        if (instance == null) {
            synchronized (McpToolBridge.class) {
                if (instance == null) {
                    instance = new McpToolBridge();
                    instance.initializeTools();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize tools from the MCP registry.
     * Called on first access.
     */
    private void initializeTools() {
        if (initialized) {
            return;
        }

        try {
            // Get tool definitions from the built-in MCP registry
            JsonNode toolList = toolRegistry.executeMethod(strings[121], null);

            if (toolList != null && toolList.has(strings[39]) && toolList.get(strings[356]).isArray()) {
                for (JsonNode toolNode : toolList.get(strings[356])) {
                    String name = toolNode.get(strings[108]).asText();

                    ToolDefinition toolDef = new ToolDefinition();
                    toolDef.setName(name);
                    toolDef.setDescription(toolNode.path(strings[363]).asText(""));

                    // Parse input schema
                    if (toolNode.has(strings[64])) {
                        Map<String, Object> schema = mapper.convertValue(
                            toolNode.get(strings[3]), Map.class);
                        toolDef.setInputSchema(schema);
                    }

                    tools.put(name, toolDef);
                }
            }

            // Add external tools from registered MCP servers
            loadExternalTools();

            // Populate tool definitions for all mapped agent tools
            int enriched = 0;
            for (Map.Entry<String, ToolCall> entry : toolCallMap.entrySet()) {
                String v2ToolName = entry.getKey();
                ToolCall call = entry.getValue();

                // Skip if already loaded as built-in or external tool
                if (tools.containsKey(v2ToolName)) continue;

                // Look up definition from the backing MCP method
                ToolDefinition source = tools.get(call.mcpMethod);
                if (source == null) {
                    logger.warn(strings[352] + v2ToolName + strings[344] + call.mcpMethod);
                    continue;
                }

                // Create definition for the agent tool name with same schema
                ToolDefinition def = new ToolDefinition();
                def.setName(v2ToolName);
                String description = source.getDescription() != null ? source.getDescription() : v2ToolName;
                // Enrich description with backing method and default args hint
                String argsHint = !call.defaultArgs.isEmpty() ? strings[316] + call.defaultArgs : "";
                def.setDescription(description + strings[19] + call.mcpMethod + argsHint);
                def.setInputSchema(source.getInputSchema());

                tools.put(v2ToolName, def);
                enriched++;
            }

            initialized = true;
            logger.info(strings[33] + (tools.size() - externalToolNames.size() - enriched)
                + strings[135] + enriched + strings[130]
                + externalToolNames.size() + strings[164] + tools.size());

        } catch (Exception e) {
            logger.error(strings[311] + e.getMessage(), e);
        }
    }

    /**
     * Load external tools from registered MCP servers.
     */
    private void loadExternalTools() {
        try {
            List<McpTool> extTools = externalRegistry.getAllExternalTools();
            for (McpTool tool : extTools) {
                ToolDefinition toolDef = new ToolDefinition();
                toolDef.setName(tool.getName());
                toolDef.setDescription(tool.getDescription() != null ? tool.getDescription() : "");
                if (tool.getInputSchema() != null) {
                    toolDef.setInputSchema(mapper.convertValue(tool.getInputSchema(), Map.class));
                }
                tools.put(tool.getName(), toolDef);
                externalToolNames.add(tool.getName());
            }
            logger.debug(strings[224] + extTools.size());
        } catch (Exception e) {
            logger.error(strings[66] + e.getMessage(), e);
        }
    }

    /**
     * Get all available tools in LLM-compatible format.
     *
     * @return List of tool definitions
     */
    public List<ToolDefinition> getAllTools() {
        ensureInitialized();
        return new ArrayList<>(tools.values());
    }

    /**
     * Get the total number of available tools (built-in + external).
     *
     * @return Total tool count
     */
    public int getToolCount() {
        ensureInitialized();
        return tools.size();
    }

    /**
     * Get specific tools by name.
     *
     * @param toolNames List of tool names to include
     * @return Filtered list of tool definitions
     */
    public List<ToolDefinition> getTools(List<String> toolNames) {
        ensureInitialized();

        if (toolNames == null || toolNames.isEmpty()) {
            return new ArrayList<>();
        }

        List<ToolDefinition> filtered = new ArrayList<>();
        for (String name : toolNames) {
            ToolDefinition tool = tools.get(name);
            if (tool != null) {
                filtered.add(tool);
            } else {
                logger.warn(strings[227] + name + strings[23]);
            }
        }
        return filtered;
    }

    /**
     * Get tools by name prefix.
     *
     * @param prefix Tool name prefix
     * @return List of matching tool definitions
     */
    public List<ToolDefinition> getToolsByPrefix(String prefix) {
        ensureInitialized();

        return tools.entrySet().stream()
            .filter(e -> e.getKey().startsWith(prefix))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
    }

    public List<ToolDefinition> getSearchTools() {
        return getTools(Arrays.asList(
            strings[120],
            strings[100],
            strings[154],
            strings[119],
            strings[170],
            strings[142]
        ));
    }

    /**
     * Get Knowledge Graph tools.
     */
    public List<ToolDefinition> getKnowledgeGraphTools() {
        return getToolsByPrefix(strings[348]);
    }

    /**
     * Get Chatbot/Conversation tools.
     */
    public List<ToolDefinition> getChatbotTools() {
        return getTools(Arrays.asList(
            strings[289],
            strings[131],
            strings[295]
        ));
    }

    /**
     * Get Product/E-commerce tools.
     */
    public List<ToolDefinition> getProductTools() {
        return getToolsByPrefix(strings[385]);
    }

    /**
     * Get Analytics tools.
     */
    public List<ToolDefinition> getAnalyticsTools() {
        List<ToolDefinition> result = new ArrayList<>();
        result.addAll(getToolsByPrefix(strings[72]));
        result.addAll(getToolsByPrefix(strings[27]));
        result.addAll(getToolsByPrefix(strings[45]));
        result.addAll(getToolsByPrefix(strings[122]));
        return result;
    }

    /**
     * Get FAQ tools.
     */
    public List<ToolDefinition> getFaqTools() {
        return getToolsByPrefix(strings[90]);
    }

    /**
     * Get Collection tools.
     */
    public List<ToolDefinition> getCollectionTools() {
        return getToolsByPrefix(strings[188]);
    }

    /**
     * Get Document tools.
     */
    public List<ToolDefinition> getDocumentTools() {
        return getToolsByPrefix(strings[185]);
    }

    /**
     * Execute a tool by delegating to the MCP registry.
     *
     * @param toolName  Tool name
     * @param arguments Tool arguments
     * @return Execution result
     */
    public ToolExecutionResult executeTool(String toolName, Map<String, Object> arguments) {
        return executeTool(toolName, arguments, null);
    }

    /**
     * Execute a tool with agent context for tracking.
     *
     * @param toolName  Tool name
     * @param arguments Tool arguments
     * @param context   Agent execution context
     * @return Execution result with metadata
     */
    public ToolExecutionResult executeTool(String toolName, Map<String, Object> arguments,
                                            AgentExecutionContext context) {
        return executeTool(toolName, arguments, context, false);
    }

    /**
     * Execute a tool with agent context and optional internal bypass.
     * Internal calls skip the per-agent allowed-tools check.
     *
     * @param toolName  Tool name (mapped agent tool name or direct MCP method name)
     * @param arguments Tool arguments
     * @param context   Agent execution context (may be null)
     * @param internal  true if called by an AI agent internally
     * @return Execution result with metadata
     */
    public ToolExecutionResult executeTool(String toolName, Map<String, Object> arguments,
                                            AgentExecutionContext context, boolean internal) {
        ensureInitialized();
        long startTime = System.currentTimeMillis();

        // If toolName is a mapped agent tool, map it to the backing MCP method
        String resolvedToolName = toolName;
        ToolCall toolCall = toolCallMap.get(toolName);
        if (toolCall != null) {
            resolvedToolName = toolCall.mcpMethod;
            // Merge provided args with the mapping's args; the mapping's args select the operation and win
            if (!toolCall.defaultArgs.isEmpty()) {
                Map<String, Object> mergedArgs = arguments != null ? new HashMap<>(arguments) : new HashMap<>();
                mergedArgs.putAll(toolCall.defaultArgs);
                arguments = mergedArgs;
            }
            logger.info(strings[93] + toolName + strings[113] + resolvedToolName + strings[277] + toolCall.defaultArgs);
        }

        // Per-agent tool restriction check
        if (context != null && internal == false && !context.isToolAllowed(toolName)) {
            logger.error(strings[136] + toolName + strings[218] + context.getAgentUserId()
                    + strings[247]);
            return errorResult(toolName, strings[148] + toolName);
        }

        // MCP role-based authorization
        if (context != null) {
            McpSecurityContext mcpCtx = context.getOrBuildMcpSecurityContext();
            if (mcpCtx != null) {
                AuthorizationResult authResult =
                        McpSecurityManager.getInstance().authorize(mcpCtx, toolName);
                if (!authResult.isAllowed()) {
                    logger.error(strings[313] + toolName + strings[325]
                            + context.getAgentUserId() + strings[212] + mcpCtx.getRoleName()
                            + strings[16] + authResult.getReason());
                    return errorResult(toolName, strings[355] + mcpCtx.getRoleName()
                            + strings[255] + toolName);
                } else {
                    logger.debug(strings[330] + toolName + strings[56]
                            + mcpCtx.getRoleName() + strings[234] + authResult.getPermission());
                }
            }
        }

        // Enrich arguments with agent context if available
        Map<String, Object> enrichedArgs = enrichArguments(resolvedToolName, arguments, context);

        try {
            JsonNode result;

            // Route external tools (by resolved name) to their MCP server
            if (isExternalTool(resolvedToolName)) {
                JsonNode argsNode = mapper.valueToTree(enrichedArgs != null ? enrichedArgs : new HashMap<>());
                result = externalRegistry.executeExternalTool(resolvedToolName, argsNode);
            } else {
                // Execute via built-in MCP registry
                ObjectNode params = mapper.createObjectNode();
                params.put(strings[217], resolvedToolName);
                params.set(strings[303], mapper.valueToTree(enrichedArgs != null ? enrichedArgs : new HashMap<>()));
                result = toolRegistry.executeMethod(strings[376], params);
            }

            long duration = System.currentTimeMillis() - startTime;

            ToolExecutionResult executionResult = new ToolExecutionResult();
            executionResult.setSuccess(true);
            executionResult.setToolName(toolName);
            executionResult.setDurationMs(duration);
            executionResult.setExternal(isExternalTool(resolvedToolName));

            // Extract result content
            String debugInfo = (!toolName.equals(resolvedToolName)) ? strings[271] + resolvedToolName : "";
            if (result.has(strings[97])) {
                JsonNode content = result.get(strings[10]);
                if (content.isArray()) {
                    JsonNode firstContent = content.get(0);
                    if (firstContent.has(strings[40])) {
                        String text = firstContent.get(strings[14]).asText();
                        // Try to parse as JSON
                        try {
                            Map<String, Object> parsed = mapper.readValue(text, Map.class);
                            executionResult.setResult(parsed);
                            executionResult.setResultText(text);
                        } catch (Exception e) {
                            executionResult.setResultText(text);
                            executionResult.setResult(Map.of(strings[14], text));
                        }
                    }
                }
            }

            // Check for error flag in result
            if (result.has(strings[337]) && result.get(strings[209]).asBoolean()) {
                executionResult.setSuccess(false);
                executionResult.setErrorMessage(executionResult.getResultText());
                logger.error(strings[52] + toolName + debugInfo
                        + strings[146] + executionResult.isExternal()
                        + strings[292] + duration + strings[89] + executionResult.getResultText());
            } else {
                logger.info(strings[345] + toolName + debugInfo
                        + strings[146] + executionResult.isExternal()
                        + strings[232] + duration
                        + strings[153] + (executionResult.getResultText() != null ? executionResult.getResultText().length() : 0));
            }

            return executionResult;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error(strings[127] + toolName + strings[269] + resolvedToolName
                    + strings[146] + isExternalTool(resolvedToolName)
                    + strings[232] + duration + strings[288] + e.getMessage(), e);

            ToolExecutionResult errorResult = new ToolExecutionResult();
            errorResult.setSuccess(false);
            errorResult.setToolName(toolName);
            errorResult.setErrorMessage(e.getMessage());
            errorResult.setDurationMs(duration);
            errorResult.setExternal(isExternalTool(resolvedToolName));
            return errorResult;
        }
    }

    /**
     * Check if a tool is from an external MCP server.
     *
     * @param toolName Tool name to check
     * @return true if the tool is from an external server
     */
    public boolean isExternalTool(String toolName) {
        return externalToolNames.contains(toolName);
    }

    /**
     * Check if a tool exists.
     *
     * @param toolName Tool name to check
     * @return true if the tool exists
     */
    public boolean toolExists(String toolName) {
        ensureInitialized();
        return tools.containsKey(toolName) || toolCallMap.containsKey(toolName);
    }

    /**
     * Get tool definition by name.
     *
     * @param toolName Tool name
     * @return Tool definition or null if not found
     */
    public ToolDefinition getTool(String toolName) {
        ensureInitialized();
        return tools.get(toolName);
    }

    /**
     * Get tool description for prompt building.
     *
     * @param toolName Tool name
     * @return Description or null if not found
     */
    public String getToolDescription(String toolName) {
        ToolDefinition tool = getTool(toolName);
        return tool != null ? tool.getDescription() : null;
    }

    /**
     * Refresh the tool cache (reload from MCP registry and external servers).
     */
    public void refreshCache() {
        tools.clear();
        initialized = false;
        initializeTools();
    }

    /**
     * Ensure tools are initialized.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    initializeTools();
                }
            }
        }
    }

    /**
     * Create an error result.
     */
    private ToolExecutionResult errorResult(String toolName, String error) {
        ToolExecutionResult result = new ToolExecutionResult();
        result.setSuccess(false);
        result.setToolName(toolName);
        result.setErrorMessage(error);
        result.setDurationMs(0);
        return result;
    }

    /**
     * Enrich tool arguments with agent context.
     */
    private Map<String, Object> enrichArguments(String toolName, Map<String, Object> arguments,
                                                 AgentExecutionContext context) {
        if (context == null) {
            return arguments;
        }

        Map<String, Object> enriched = new HashMap<>(arguments != null ? arguments : new HashMap<>());

        // Add agent user ID for tracking
        if (context.getAgentUserId() != null) {
            enriched.put(strings[84], context.getAgentUserId());
        }

        // Add accessible collection IDs
        if (context.getAccessibleCollectionIds() != null && !context.getAccessibleCollectionIds().isEmpty()) {
            enriched.put(strings[246], context.getAccessibleCollectionIds());
        }

        // Add tenant ID
        if (context.getTenantId() != null) {
            enriched.put(strings[301], context.getTenantId());
        }

        // Add the context's first collection unless already present
        if (!enriched.containsKey(strings[262]) && context.getCollections() != null && !context.getCollections().isEmpty()) {
            enriched.put(strings[57], context.getCollections().get(0));
        }

        return enriched;
    }

    /**
     * Get tool names grouped by category.
     */
    public Map<String, List<String>> getToolsByCategory() {
        ensureInitialized();

        Map<String, List<String>> categories = new LinkedHashMap<>();

        categories.put(strings[112], tools.keySet().stream()
            .filter(n -> n.startsWith(strings[32]) || n.startsWith(strings[29])
                      || n.startsWith(strings[12]) || n.startsWith(strings[213]))
            .collect(Collectors.toList()));

        categories.put(strings[126], tools.keySet().stream().filter(n -> n.startsWith(strings[315])).collect(Collectors.toList()));
        categories.put(strings[216], tools.keySet().stream().filter(n -> n.startsWith(strings[378])).collect(Collectors.toList()));
        categories.put(strings[54], tools.keySet().stream().filter(n -> n.startsWith(strings[264])).collect(Collectors.toList()));
        categories.put(strings[115], tools.keySet().stream().filter(n -> n.startsWith(strings[70])).collect(Collectors.toList()));
        categories.put(strings[156], tools.keySet().stream().filter(n -> n.contains(strings[207]) || n.contains(strings[77])).collect(Collectors.toList()));
        categories.put(strings[338], tools.keySet().stream().filter(n -> n.startsWith(strings[367])).collect(Collectors.toList()));
        categories.put(strings[149], tools.keySet().stream().filter(n -> n.startsWith(strings[229])).collect(Collectors.toList()));

        // Add external tools category
        if (!externalToolNames.isEmpty()) {
            categories.put(strings[60], new ArrayList<>(externalToolNames));
        }

        return categories;
    }

    // ==================== External Tool Methods ====================

    /**
     * Get external tools only.
     *
     * @return List of external tool definitions
     */
    public List<ToolDefinition> getExternalTools() {
        ensureInitialized();
        return externalToolNames.stream()
            .map(tools::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Get count of external tools.
     */
    public int getExternalToolCount() {
        ensureInitialized();
        return externalToolNames.size();
    }

    /**
     * Refresh external tools from registered MCP servers.
     */
    public void refreshExternalTools() {
        // Remove old external tools
        for (String name : externalToolNames) {
            tools.remove(name);
        }
        externalToolNames.clear();

        // Refresh from external registry
        externalRegistry.refreshAllTools();

        // Reload
        loadExternalTools();
        logger.info(strings[11] + externalToolNames.size());
    }

    /**
     * Get the external MCP registry.
     */
    public ExternalMcpRegistry getExternalRegistry() {
        return externalRegistry;
    }

    /**
     * Result of executing an MCP tool.
     */
    public static class ToolExecutionResult {
        private boolean success;
        private String toolName;
        private Map<String, Object> result;
        private String resultText;
        private String errorMessage;
        private long durationMs;
        private boolean external;
        private static final String[] STRINGS;

        // Decodes the encoded string table: length-prefixed chunks, XOR-masked per character.
        static {
            String[] decoded = new String[5];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            int chunkLength = '\r';
            int offset = -1;
            int key = 119;
            boolean secondPart = false;
            while (true) {
                offset++;
                char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 110;
                            break;
                        case 1:
                            mask = 4;
                            break;
                        case 2:
                            mask = 80;
                            break;
                        case 3:
                            mask = 67;
                            break;
                        case 4:
                            mask = 40;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 78;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset < encodedLength) {
                    chunkLength = encoded.charAt(offset);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                encoded = "";
                encodedLength = ""
                        .length();
                chunkLength = '\u0007';
                offset = -1;
                key = 122;
                secondPart = true;
            }
            STRINGS = decoded;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getToolName() {
            return toolName;
        }

        public void setToolName(String toolName) {
            this.toolName = toolName;
        }

        public Map<String, Object> getResult() {
            return result;
        }

        public void setResult(Map<String, Object> result) {
            this.result = result;
        }

        public String getResultText() {
            return resultText;
        }

        public void setResultText(String resultText) {
            this.resultText = resultText;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public void setDurationMs(long durationMs) {
            this.durationMs = durationMs;
        }

        public boolean isExternal() {
            return external;
        }

        public void setExternal(boolean external) {
            this.external = external;
        }

        /**
         * Gets the result formatted for LLM consumption.
         *
         * @return String representation suitable for LLM
         */
        public String getResultForLLM() {
            if (!success) {
                return STRINGS[3] + errorMessage;
            }

            if (resultText != null) {
                return resultText;
            }

            if (result != null) {
                try {
                    return McpToolBridge.mapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(result);
                } catch (Exception e) {
                    return result.toString();
                }
            }

            return STRINGS[1];
        }

        @Override
        public String toString() {
            return STRINGS[4] + toolName +
                STRINGS[2] + success +
                STRINGS[0] + durationMs +
                "";
        }
    }
}
