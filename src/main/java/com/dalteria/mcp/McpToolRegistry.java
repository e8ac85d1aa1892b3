/*
 * Dispatches MCP JSON-RPC requests. executeMethod maps a method name to a handshake reply, a tool
 * listing, a tool call, a collection listing or read, or a ping, and throws McpException for any
 * other name. Tool work is delegated to a fixed, ordered list of McpToolHandler objects built once
 * in the private constructor; calls are offered to those handlers in registration order. The tool
 * list sent to clients is built lazily from the handlers and cached. Collections come from
 * CollectionManager, and a per-thread McpSecurityContext is kept alongside.
 */
package com.dalteria.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.handler.A2AHandler;
import com.dalteria.mcp.handler.AdobeRTCDPHandler;
import com.dalteria.mcp.handler.AemHandler;
import com.dalteria.mcp.handler.AgentHandler;
import com.dalteria.mcp.handler.AiAssistHandler;
import com.dalteria.mcp.handler.AiOverviewHandler;
import com.dalteria.mcp.handler.ChatActionsHandler;
import com.dalteria.mcp.handler.ChatbotAnalyticsHandler;
import com.dalteria.mcp.handler.ChatbotHandler;
import com.dalteria.mcp.handler.CollectionHandler;
import com.dalteria.mcp.handler.ContentSearchHandler;
import com.dalteria.mcp.handler.CustomerProfileHandler;
import com.dalteria.mcp.handler.DocumentConvertHandler;
import com.dalteria.mcp.handler.DocumentHandler;
import com.dalteria.mcp.handler.DocumentRecommendationHandler;
import com.dalteria.mcp.handler.EdsHandler;
import com.dalteria.mcp.handler.FaqAnalyticsHandler;
import com.dalteria.mcp.handler.FaqInsightsHandler;
import com.dalteria.mcp.handler.FeaturedResultHandler;
import com.dalteria.mcp.handler.KnowledgeGraphHandler;
import com.dalteria.mcp.handler.ManualRankHandler;
import com.dalteria.mcp.handler.PcodeHandler;
import com.dalteria.mcp.handler.ProductKGHandler;
import com.dalteria.mcp.handler.PromptHandler;
import com.dalteria.mcp.handler.QueryAnalyticsHandler;
import com.dalteria.mcp.handler.RecommendationHandler;
import com.dalteria.mcp.handler.SearchAnalyticsHandler;
import com.dalteria.mcp.handler.SearchHandler;
import com.dalteria.mcp.handler.SearchInsightsHandler;
import com.dalteria.mcp.handler.SitemapHandler;
import com.dalteria.mcp.handler.SmartFaqHandler;
import com.dalteria.mcp.handler.SmartSuggestHandler;
import com.dalteria.mcp.handler.UCPHandler;
import com.dalteria.mcp.handler.UserHandler;
import com.dalteria.mcp.handler.UserProfileHandler;
import com.dalteria.mcp.handler.VfsHandler;
import com.dalteria.mcp.handler.VisualSearchMcpHandler;
import com.dalteria.mcp.handler.WebSearchHandler;
import com.dalteria.mcp.security.McpSecurityContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only getInstance can create the object, because the constructor is private, so there is at most
 * one registry per class loader once it is built.
 */
public class McpToolRegistry {

    private static final SBLogger logger;
    private static final ObjectMapper mapper;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built registry.
     */
    private static volatile McpToolRegistry instance;
    /**
     * Set to true only after getInstance builds the registry, and never reset afterwards.
     */
    private static volatile boolean initialized;
    private static final String pooledString39;
    private static final String pooledString17;
    private static final String pooledString21;
    /**
     * Filled only by registerHandlers. The list order decides which handler wins when more than
     * one can handle the same tool name.
     */
    private final List<McpToolHandler> handlers = new ArrayList<>();
    /**
     * Static, so all instances share it, but each thread sees only the value it set itself.
     */
    private static final ThreadLocal<McpSecurityContext> securityContext;
    /**
     * Null until getToolsJson first builds it. Volatile so other threads see the finished array,
     * not one still being filled.
     */
    private volatile ArrayNode toolsJson;
    /**
     * Lookup table for the log text, JSON keys and method names used below. Every reference to it
     * is by index.
     */
    private static final String[] strings;

    static {
        // The table has room for 76 entries and is filled in order by the loop below.
        String[] pool = new String[76];
        int count = 0;
        // Two encoded blocks of length-prefixed entries; the first entry of each block has a fixed length.
        String[] blocks = {"", ""};
        int[] firstLengths = {2, 18};
        int[] blockKeys = {5, 37};
        // Each block is a run of entries. The first entry's length comes from firstLengths, and
        // every later entry is preceded by one character holding its length.
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int encodedLength = encoded.length();
            int entryLength = firstLengths[block];
            int pos = -1;
            while (true) {
                pos++;
                // For example, in block 0, pos moves from -1 to 0 and the first two characters are
                // read. pos then becomes 2, charAt(2) gives the next length L, and the next pass
                // reads from 3 to 3+L.
                char[] chars = encoded.substring(pos, pos + entryLength).toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 52;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 110;
                            break;
                        case 5:
                            mask = 99;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    // Each character is XORed with the block's key combined with a mask. The mask
                    // depends on the character's position and repeats every seven characters.
                    chars[n] = (char) (chars[n] ^ (blockKeys[block] ^ mask));
                }
                // Entries are interned, so equal pooled strings are the same object.
                pool[count++] = new String(chars).intern();
                pos += entryLength;
                if (pos >= encodedLength) {
                    break;
                }
                // The length character is skipped by the pos++ at the top of the next pass.
                entryLength = encoded.charAt(pos);
            }
        }
        strings = pool;
        pooledString39 = pool[39];
        pooledString21 = pool[21];
        pooledString17 = pool[17];
        // The logger name itself comes from the table, so the table must be filled before this
        // line runs.
        logger = LogManager.getLogger(strings[2]);
        mapper = new ObjectMapper();
        initialized = false;
        securityContext = new ThreadLocal<>();
    }

    /**
     * Returns null while McpTool.isEnabled() is false and nothing has been built yet. Once the
     * registry exists, it is returned whatever the flag says. The flag is read once, before taking
     * the lock.
     */
    public static McpToolRegistry getInstance() {
        boolean enabled = McpTool.isEnabled();
        if (instance == null && enabled) {
            synchronized (McpToolRegistry.class) {
                if (instance == null && enabled) {
                    instance = new McpToolRegistry();
                    initialized = true;
                }
            }
        }

        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Building the registry creates every handler right away, so handler constructors run inside
     * getInstance.
     */
    private McpToolRegistry() {
        this.registerHandlers();
    }

    /**
     * Registers each handler, then sums their tools for one summary log line. This calls getTools
     * on every handler, and getToolsJson calls it again later.
     */
    private void registerHandlers() {
        this.handlers.add(new SearchHandler());
        this.handlers.add(new SmartSuggestHandler());
        boolean enabledFlag = McpTool.isEnabled();
        this.handlers.add(new CollectionHandler());
        boolean enabled = enabledFlag;
        this.handlers.add(new DocumentHandler());
        this.handlers.add(new SmartFaqHandler());
        this.handlers.add(new QueryAnalyticsHandler());
        this.handlers.add(new ChatbotHandler());
        this.handlers.add(new AiAssistHandler());
        this.handlers.add(new PromptHandler());
        this.handlers.add(new SearchAnalyticsHandler());
        this.handlers.add(new FaqAnalyticsHandler());
        this.handlers.add(new SearchInsightsHandler());
        this.handlers.add(new FaqInsightsHandler());
        this.handlers.add(new ChatbotAnalyticsHandler());
        this.handlers.add(new RecommendationHandler());
        this.handlers.add(new FeaturedResultHandler());
        this.handlers.add(new ManualRankHandler());
        this.handlers.add(new ContentSearchHandler());
        this.handlers.add(new ProductKGHandler());
        this.handlers.add(new KnowledgeGraphHandler());
        this.handlers.add(new AgentHandler());
        this.handlers.add(new SitemapHandler());
        this.handlers.add(new CustomerProfileHandler());
        this.handlers.add(new UserProfileHandler());
        this.handlers.add(new DocumentRecommendationHandler());
        this.handlers.add(new UCPHandler());
        this.handlers.add(new PcodeHandler());
        this.handlers.add(new VisualSearchMcpHandler());
        this.handlers.add(new VfsHandler());
        this.handlers.add(new AdobeRTCDPHandler());
        this.handlers.add(new EdsHandler());
        this.handlers.add(new AemHandler());
        this.handlers.add(new AiOverviewHandler());
        this.handlers.add(new DocumentConvertHandler());
        this.handlers.add(new A2AHandler());
        this.handlers.add(new ChatActionsHandler());
        this.handlers.add(new UserHandler());
        this.handlers.add(new WebSearchHandler());
        int toolCount = 0;
        Iterator<McpToolHandler> iterator = this.handlers.iterator();

        // Walks the handlers adding up their tool counts. The log line and the return happen only
        // when the iterator is exhausted.
        do {
            if (!iterator.hasNext()) {
                logger.info(strings[50] + toolCount + strings[6] + this.handlers.size() + strings[61]);
                return;
            }

            McpToolHandler handler = iterator.next();
            toolCount += handler.getTools().size();
        } while (enabled);

    }

    /**
     * Counts entries in the cached JSON array, so the first call also builds that cache.
     */
    public int getToolCount() {
        return this.getToolsJson().size();
    }

    /**
     * Matching uses exact, case-sensitive String.equals. An unrecognised name raises McpException
     * with -32601, which is JSON-RPC's "method not found" code.
     */
    public JsonNode executeMethod(String method, JsonNode params) throws Exception {
        logger.info(strings[65] + method);
        if (method.equals(strings[32])) {
            return this.initialize(params);
        }
        // These methods are only logged and answered with an empty object.
        if (method.equals(strings[69]) || method.equals(strings[64])
                || method.equals(strings[57]) || method.equals(strings[71])) {
            logger.info(strings[46] + method);
            return mapper.createObjectNode();
        }
        if (method.equals(strings[34])) {
            return this.listTools();
        }
        if (method.equals(strings[44])) {
            return this.callTool(params);
        }
        if (method.equals(strings[16])) {
            return this.listCollections();
        }
        if (method.equals(strings[30])) {
            return this.readCollectionResource(params);
        }
        if (method.equals(strings[7])) {
            return this.ping();
        }
        throw new McpException(-32601, strings[74] + method);
    }

    /**
     * Returns a fixed reply built from table entries: two top-level strings, a server-info object
     * with two strings, and a capabilities object. Its tools and resources sub-objects carry only
     * false flags.
     */
    private JsonNode initialize(JsonNode params) {
        ObjectNode result = mapper.createObjectNode();
        result.put(strings[33], strings[37]);
        ObjectNode serverInfo = mapper.createObjectNode();
        serverInfo.put(strings[60], strings[55]);
        serverInfo.put(strings[26], strings[20]);
        result.set(strings[23], serverInfo);
        ObjectNode capabilities = mapper.createObjectNode();
        ObjectNode toolsCapability = mapper.createObjectNode();
        toolsCapability.put(strings[48], false);
        capabilities.set(strings[14], toolsCapability);
        ObjectNode resourcesCapability = mapper.createObjectNode();
        resourcesCapability.put(strings[5], false);
        resourcesCapability.put(strings[1], false);
        capabilities.set(strings[62], resourcesCapability);
        result.set(strings[53], capabilities);
        return result;
    }

    /**
     * Returns a status string plus System.currentTimeMillis(), so callers can see the server clock
     * in epoch milliseconds.
     */
    private JsonNode ping() {
        ObjectNode result = mapper.createObjectNode();
        result.put(strings[22], strings[0]);
        result.put(strings[72], System.currentTimeMillis());
        return result;
    }

    /**
     * Double-checked lazy build. Every tool's toJson is added in handler order, then the array is
     * published through the volatile field. Returns null if the flag is false and nothing has been
     * cached yet.
     */
    private ArrayNode getToolsJson() {
        boolean enabled = McpTool.isEnabled();
        ArrayNode tools = this.toolsJson;
        if (tools == null && enabled) {
            synchronized (this) {
                tools = this.toolsJson;
                if (tools == null && enabled) {
                    tools = mapper.createArrayNode();
                    for (McpToolHandler handler : this.handlers) {
                        for (McpTool tool : handler.getTools()) {
                            tools.add(tool.toJson());
                        }
                    }

                    this.toolsJson = tools;
                }
            }
        }

        return tools;
    }

    /**
     * The same cached ArrayNode is placed into every reply, so changing a returned listing changes
     * later listings too.
     */
    private JsonNode listTools() {
        ObjectNode result = mapper.createObjectNode();
        result.set(strings[13], this.getToolsJson());
        return result;
    }

    /**
     * A missing params object or tool name throws McpException with -32602, JSON-RPC's "invalid
     * params" code. This happens before the try block, so that exception reaches the caller.
     * Arguments default to an empty object.
     */
    private JsonNode callTool(JsonNode params) throws Exception {
        boolean disabled = McpTool.isDisabled();
        if (params == null || !params.has(strings[24])) {
            throw new McpException(-32602, strings[63]);
        }

        String toolName = params.get(strings[24]).asText();
        JsonNode arguments;
        if (params.has(strings[40])) {
            arguments = params.get(strings[18]);
        } else {
            arguments = mapper.createObjectNode();
        }

        logger.info(strings[35] + toolName);

        try {
            // The first handler whose canHandle accepts the name executes the call. Its result is
            // serialised to JSON text inside a single content item, and the error flag is false.
            for (McpToolHandler handler : this.handlers) {
                if (handler.canHandle(toolName)) {
                    JsonNode toolResult = handler.execute(toolName, arguments);
                    ObjectNode response = mapper.createObjectNode();
                    ArrayNode content = mapper.createArrayNode();
                    ObjectNode textItem = mapper.createObjectNode();
                    textItem.put(strings[3], strings[12]);
                    textItem.put(strings[75], mapper.writeValueAsString(toolResult));
                    content.add(textItem);
                    response.set(strings[59], content);
                    response.put(strings[4], false);
                    return response;
                }

                // When McpTool.isDisabled() is true, the loop stops after the first handler, so
                // only that handler can accept the call.
                if (disabled) {
                    break;
                }
            }

            // This exception is caught by the block just below. Callers therefore get an
            // error-flagged reply, not an exception, when no handler accepts the name.
            throw new McpException(-32601, strings[68] + toolName);
        } catch (Exception e) {
            // Any handler or serialisation failure is logged and returned as one content item
            // holding the exception message, with the error flag set to true.
            logger.error(strings[56] + toolName + strings[19] + e.getMessage());
            ObjectNode response = mapper.createObjectNode();
            ArrayNode content = mapper.createArrayNode();
            ObjectNode textItem = mapper.createObjectNode();
            textItem.put(strings[42], strings[75]);
            textItem.put(strings[75], strings[58] + e.getMessage());
            content.add(textItem);
            response.set(strings[45], content);
            response.put(strings[54], true);
            return response;
        }
    }

    /**
     * Builds one resource per collection: a URI made of a prefix plus the name, the name itself, a
     * description made from name, type and size, and a fixed fourth entry.
     */
    private JsonNode listCollections() {
        ObjectNode result = mapper.createObjectNode();
        boolean enabledFlag = McpTool.isEnabled();
        ArrayNode resources = mapper.createArrayNode();
        boolean enabled = enabledFlag;

        // A missing manager or a null list gives an empty array. An exception part-way through is
        // logged, and whatever resources were gathered so far are still returned.
        try {
            CollectionManager manager = CollectionManager.getInstance();
            if (manager != null) {
                // getCollectionListOnly returns a raw List that is cast to List<Collection>. A
                // non-Collection element would throw ClassCastException, which the catch below
                // logs.
                List collections = manager.getCollectionListOnly();
                if (collections != null) {
                    for (Collection collection : (List<Collection>) collections) {
                        ObjectNode resource = mapper.createObjectNode();
                        resource.put(strings[8], strings[41] + collection.getName());
                        resource.put(strings[24], collection.getName());
                        String name = collection.getName();
                        int collectionType = collection.getCollectionType();
                        long size = collection.getSize();
                        resource.put(strings[49], strings[27] + name + strings[70] + collectionType + strings[10] + size + "");
                        resource.put(strings[31], strings[43]);
                        resources.add(resource);
                        // When the flag read at entry is false, the method returns after the first
                        // collection. The resources array is never attached in that case, so the
                        // reply has no resource list.
                        if (!enabled) {
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(strings[51] + e.getMessage());
        }

        result.set(strings[73], resources);
        return result;
    }

    /**
     * A missing key or a URI without the expected prefix throws -32602 to the caller. These checks
     * are not inside a try block.
     */
    private JsonNode readCollectionResource(JsonNode params) throws Exception {
        if (params == null || !params.has(strings[66])) {
            throw new McpException(-32602, strings[11]);
        }

        String uri = params.get(strings[8]).asText();
        if (!uri.startsWith(strings[28])) {
            throw new McpException(-32602, strings[52] + uri);
        }

        // The collection name is whatever follows the first strings[41].length() characters.
        // strings[41] is the same prefix that listCollections and getCollectionDetails put in
        // front of names.
        String collectionName = uri.substring(strings[41].length());
        return this.getCollectionDetails(collectionName);
    }

    /**
     * An unknown name or an absent manager gives an empty contents array, not an error. Failures,
     * including serialising the details, are logged the same way.
     */
    private JsonNode getCollectionDetails(String collectionName) throws Exception {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode contents = mapper.createArrayNode();

        try {
            CollectionManager manager = CollectionManager.getInstance();
            if (manager != null) {
                Collection collection = manager.getCollection(collectionName);
                if (collection != null) {
                    // The details object collects name, type, size, scanner status, language and
                    // ID. It is then embedded as JSON text in a single content entry keyed by the
                    // collection's URI.
                    ObjectNode details = mapper.createObjectNode();
                    details.put(strings[24], collection.getName());
                    details.put(strings[42], collection.getCollectionType());
                    details.put(strings[38], collection.getSize());
                    details.put(strings[36], collection.getScannerStatus());
                    details.put(strings[25], collection.getLanguage());
                    details.put(strings[15], collection.getCollectionID());
                    ObjectNode content = mapper.createObjectNode();
                    content.put(strings[8], strings[41] + collectionName);
                    content.put(strings[47], strings[9]);
                    content.put(strings[75], mapper.writeValueAsString(details));
                    contents.add(content);
                }
            }
        } catch (Exception e) {
            logger.error(strings[67] + e.getMessage());
        }

        result.set(strings[29], contents);
        return result;
    }

    /**
     * The value stays on this thread until clearSecurityContext is called. On pooled threads,
     * skipping that call leaves the context visible to the next request handled by the same
     * thread.
     */
    public void setSecurityContext(McpSecurityContext context) {
        securityContext.set(context);
    }

    public void clearSecurityContext() {
        securityContext.remove();
    }

    /**
     * Static, so code without a registry reference can read the calling thread's context. Returns
     * null if none was set on this thread.
     */
    public static McpSecurityContext getSecurityContext() {
        return securityContext.get();
    }

    /**
     * Carries a numeric JSON-RPC error code alongside the message. getCode exposes it.
     */
    public static class McpException extends Exception {
        private final int errorCode;

        public McpException(int code, String message) {
            super(message);
            this.errorCode = code;
        }

        public int getCode() {
            return this.errorCode;
        }
    }
}
