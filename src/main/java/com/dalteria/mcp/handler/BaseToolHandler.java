package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolHandler;
import com.dalteria.mcp.McpToolRegistry;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.mcp.security.McpSecurityContext;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseToolHandler implements McpToolHandler {

    protected static final ObjectMapper mapper = new ObjectMapper();

    protected final SBLogger logger;
    protected final Map<String, McpTool> toolMap = new LinkedHashMap<>();

    protected BaseToolHandler(String loggerName) {
        this.logger = LogManager.getLogger(loggerName);
    }

    protected void registerTool(String name, String description, ObjectNode inputSchema) {
        toolMap.put(name, new McpTool(name, description, inputSchema));
    }

    @Override
    public List<McpTool> getTools() {
        return new ArrayList<>(toolMap.values());
    }

    @Override
    public boolean canHandle(String toolName) {
        return toolMap.containsKey(toolName);
    }

    // ========== Common Helper Methods ==========

    protected String getRequiredString(JsonNode args, String key) throws McpException {
        if (args == null || !args.has(key) || args.get(key).isNull() ||
            args.get(key).asText().isEmpty()) {
            throw new McpException(-32602, stringTable[5] + key);
        }
        return args.get(key).asText();
    }

    protected String getString(JsonNode args, String key, String defaultValue) {
        if (args == null || !args.has(key) || args.get(key).isNull()) {
            return defaultValue;
        }
        return args.get(key).asText();
    }

    protected int getInt(JsonNode args, String key, int defaultValue) {
        if (args == null || !args.has(key) || args.get(key).isNull()) {
            return defaultValue;
        }
        return args.get(key).asInt(defaultValue);
    }

    protected long getLong(JsonNode args, String key, long defaultValue) {
        if (args == null || !args.has(key) || args.get(key).isNull()) {
            return defaultValue;
        }
        return args.get(key).asLong(defaultValue);
    }

    protected boolean getBoolean(JsonNode args, String key, boolean defaultValue) {
        if (args == null || !args.has(key) || args.get(key).isNull()) {
            return defaultValue;
        }
        return args.get(key).asBoolean(defaultValue);
    }

    protected Boolean getBooleanOrNull(JsonNode args, String key) {
        if (args == null || !args.has(key) || args.get(key).isNull()) {
            return null;
        }
        return args.get(key).asBoolean();
    }

    protected List<String> getStringList(JsonNode args, String key) {
        List<String> result = new ArrayList<>();
        if (args == null || !args.has(key)) {
            return result;
        }
        JsonNode arrayNode = args.get(key);
        if (arrayNode.isArray()) {
            for (JsonNode node : arrayNode) {
                result.add(node.asText());
            }
        }
        return result;
    }

    protected JsonNode getObject(JsonNode args, String key) {
        if (args == null || !args.has(key)) {
            return null;
        }
        return args.get(key);
    }

    protected ObjectNode createResult() {
        return mapper.createObjectNode();
    }

    protected ObjectNode successResult(String message) {
        ObjectNode result = mapper.createObjectNode();
        result.put(stringTable[4], true);
        result.put(stringTable[2], message);
        return result;
    }

    protected ObjectNode errorResult(String message) {
        ObjectNode result = mapper.createObjectNode();
        result.put(stringTable[7], false);
        result.put(stringTable[1], message);
        return result;
    }

    /**
     * The JSON of a REST service's answer: its entity (JSON text is parsed), under "error" with the
     * status when the status is not a success.
     */
    protected JsonNode fromResponse(jakarta.ws.rs.core.Response response) {
        Object entity = response.getEntity();
        JsonNode body;
        if (entity instanceof String text) {
            try {
                body = mapper.readTree(text);
            } catch (Exception e) {
                body = mapper.getNodeFactory().textNode(text);
            }
        } else {
            body = entity == null ? mapper.createObjectNode() : mapper.valueToTree(entity);
        }
        if (response.getStatus() >= 300) {
            ObjectNode error = mapper.createObjectNode();
            error.put("status", response.getStatus());
            error.set("error", body);
            return error;
        }
        return body;
    }

    protected ArrayNode createArray() {
        return mapper.createArrayNode();
    }

    protected String getDefaultStartDate() {
        return LocalDate.now().minusDays(30).toString();
    }

    protected String getDefaultEndDate() {
        return LocalDate.now().toString();
    }

    // ========== Restricted Tools Support ==========

    /**
     * Gets the security context for the current request.
     *
     * @return The security context, or null if not available
     */
    protected McpSecurityContext getSecurityContext() {
        return McpToolRegistry.getSecurityContext();
    }

    /**
     * Checks if the current user can access a given collection.
     * Uses the collection's group from ConfigFile and the user's group from the security context.
     *
     * Rules:
     * - SUPER_ADMIN and ADMIN can access all collections
     * - A user without a group can access no collection
     * - Collections without a group are accessible to any user with a group
     * - Otherwise the collection's group must match the user's group
     *
     * @param collectionId The collection ID to check
     * @return true if the user can access the collection, false otherwise
     */
    protected boolean canAccessCollection(int collectionId) {
        McpSecurityContext ctx = getSecurityContext();
        if (ctx == null) {
            return false;
        }

        // SUPER_ADMIN and ADMIN can access everything
        DalteRiaUserRoles role = ctx.getRole();
        if (role == DalteRiaUserRoles.SUPER_ADMIN || role == DalteRiaUserRoles.ADMIN) {
            return true;
        }

        // Check group match using ConfigFile
        String userGroup = ctx.getGroup();
        if (userGroup == null || userGroup.trim().isEmpty()) {
            // No group set: no access
            return false;
        }

        String collectionGroup = ConfigFile.getCollectionGroup(collectionId);
        if (collectionGroup == null || collectionGroup.trim().isEmpty()) {
            // Collection has no group assigned - accessible
            return true;
        }

        // Compare groups (case-insensitive)
        return userGroup.equalsIgnoreCase(collectionGroup.trim());
    }

    /**
     * Checks if the current user is group-restricted (i.e., MANAGER role).
     * Group-restricted users have limited access based on group membership.
     *
     * @return true if the user is restricted by group
     */
    protected boolean isGroupRestricted() {
        McpSecurityContext ctx = getSecurityContext();
        if (ctx == null) {
            return false;
        }
        return ctx.getRole() == DalteRiaUserRoles.MANAGER;
    }

    /**
     * Gets the current user's group.
     *
     * @return The user's group, or null if not available
     */
    protected String getUserGroup() {
        McpSecurityContext ctx = getSecurityContext();
        return ctx != null ? ctx.getGroup() : null;
    }

    /**
     * Checks access to a collection and throws an exception if denied.
     *
     * @param collectionId The collection ID
     * @param collectionName The collection name (for error message)
     * @throws McpException if access is denied
     */
    protected void checkCollectionAccess(int collectionId, String collectionName) throws McpException {
        if (!canAccessCollection(collectionId)) {
            String userGroup = getUserGroup();
            String collectionGroup = ConfigFile.getCollectionGroup(collectionId);
            throw new McpException(-32603,
                stringTable[8] +
                collectionName + stringTable[9] +
                (userGroup != null ? userGroup : stringTable[0]) + stringTable[6] +
                (collectionGroup != null ? collectionGroup : stringTable[3]));
        }
    }

    private static int flowState;

    /** State of the shared handler flow; 0 unless set. */
    static int flowState() {
        return flowState;
    }

    private static final String[] stringTable;

    // Decodes the string constants: chunks of the encoded data, each prefixed by its length,
    // XOR-ed with a per-part key and a 7-step rotating mask.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0004';
        int key = 103;
        boolean secondPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = '\u001b';
            key = 121;
            pos = -1;
        }
        stringTable = decoded;
    }
}
