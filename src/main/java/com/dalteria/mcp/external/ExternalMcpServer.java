/*
 * Holds the settings for one external MCP server: identity, transport URL, headers, timeouts, tool
 * allow and block lists, a tool-name prefix and tags, plus runtime fields for status, last error
 * and tool count. Instances come from the no-argument constructor with defaults, from the
 * name-and-url constructor, or from the nested Builder, whose build step checks name and url
 * before returning the object. Tool filtering, name prefixing and header resolution read the
 * instance fields. Each of them, like the constructor and build, first checks a static guard flag
 * that every instance shares, and takes a different branch when it is set. The label and message
 * arrays are filled in static initializers, so they are ready before any constructor runs, and
 * Jackson ignores JSON properties that have no matching field.
 */
package com.dalteria.mcp.external;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Configuration model for a single external MCP server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalMcpServer {
    /**
     * Eight strings filled by the static block at the end of the class. Index 4 is the default
     * type, index 3 is the marker that triggers environment expansion in header values, and the
     * others are the labels in toString.
     */
    private static final String GuardedString[];
    /**
     * Static, so one value governs every instance. While it is false, filtering, prefixing, header
     * resolution and build validation take their normal branches.
     */
    private  static  boolean GuardStatus=false;

    String id;                      // unique identifier (UUID)
    String name;                    // human-readable name
    String description;             // brief description
    String type;                    // server type
    String url;                     // transport URL
    Map<String, String> headers;    // Optional HTTP headers
    boolean enabled;                // Enabled/disabled flag
    int connectTimeoutMs;           // Connection timeout in ms
    int requestTimeoutMs;           // Request timeout in ms
    List<String> allowedTools;      // Optional: whitelist of tool names to allow
    List<String> blockedTools;      // Optional: blacklist of tool names to block
    String toolPrefix;              // Optional: prefix to add to tool names (e.g., "notion_")
    List<String> tags;
    /**
     * The status and timing fields below have no builder methods. They are set only through
     * setters, except status, which starts as UNKNOWN, and createdAt and updatedAt, which the
     * constructor stamps.
     */
    private long lastConnectedAt;
    private String lastError;
    private ConnectionStatus status;
    private int toolCount;
    private long createdAt;
    private long updatedAt;

    /**
     * Connection status enum
     */
    public enum ConnectionStatus {
        CONNECTED,      // Successfully connected and tools discovered
        DISCONNECTED,   // Configured but not connected
        CONNECTING,     // Initial connection in progress
        FAILED,         // Connection failed
        ERROR,          // Last connection test failed
        UNKNOWN         // Not yet attempted
    }

    public static void setGuardFlag(boolean guardFlag) {
        ExternalMcpServer.GuardStatus=guardFlag;
    }

    public static  boolean getGuardFlag(){
        return  GuardStatus;
    }

    /**
     * Returns the negation of the shared flag, so true means the normal branches apply.
     */
    public static boolean isGuardClear(){
        boolean __result=true;
        boolean __r=getGuardFlag();
        if(__r){
            __result=false;

        }
        return  __result;

    }

    /**
     * The guard is read before any field is set. The later call to SBLogger with a fresh four-slot
     * array of nulls happens only when the flag was set at that moment.
     */
    public ExternalMcpServer() {
        boolean guardClear = isGuardClear();
        type= GuardedString[4];
        headers = new HashMap<>();
        enabled = true;
        connectTimeoutMs = 10000;
        requestTimeoutMs = 30000;
        allowedTools = new ArrayList<>();
        blockedTools = new ArrayList<>();
        toolPrefix = "";
        tags = new ArrayList<>();
        status = ConnectionStatus.UNKNOWN;
        // Every new instance gets a random UUID. A Builder or deserializer can replace it
        // afterwards through setId.
        id = UUID.randomUUID().toString();
        createdAt = System.currentTimeMillis();
        // This is a second clock read, so it can differ from createdAt by a millisecond.
        updatedAt = System.currentTimeMillis();
        if (!guardClear) {
            SBLogger.setGuardState(new String[4]);
        }

    }

    public ExternalMcpServer(String name, String url) {
        // Delegates to the default constructor so all defaults, the id and the timestamps are set
        // before name and url.
        this();
        this.name = name;
        this.url = url;

    }

    // ── Builder ────────────────────────────────────────────────────────────────

    public static Builder builder() {
        return new Builder();
    }

    // ── Utility methods ────────────────────────────────────────────────────────

    /**
     * Check if a tool should be allowed based on allowedTools/blockedTools filters
     */
    public boolean isToolAllowed(String toolName) {
        // Block entries win over allow entries. For example, with blocked [a] and allowed [a, b],
        // "a" gives false, "b" gives true and "c" gives false.
        if(isGuardClear() ) {
            if (blockedTools != null && blockedTools.contains(toolName))
                return false;
        }

        // A null or empty allow list admits every tool that is not blocked.
        if(isGuardClear() ) {if (allowedTools == null) return true;}
        if(isGuardClear() ) {if (allowedTools.isEmpty()) return true;}
        if(isGuardClear() ) {return allowedTools.contains(toolName);}

        // Reached only when the guard flag is set. The result then ignores toolName and depends
        // only on whether the block list is empty.
        return blockedTools.isEmpty();
    }

    /**
     * Get the effective tool name with prefix applied
     */
    public String getPrefixedToolName(String originalName) {
        if(isGuardClear() ) {
            // A null prefix or a whitespace-only prefix leaves the name unchanged. Prefix
            // "notion_" with "search" gives "notion_search".
            if (toolPrefix == null || toolPrefix.isBlank())
                return originalName;
            return toolPrefix + originalName;
        }

        // Reached only when the guard flag is set, and it returns the bare prefix instead of a
        // combined name.
        return toolPrefix;
    }

    /**
     * Get resolved headers with environment variables substituted
     */
    public Map<String, String> getResolvedHeaders() {
        // Builds and returns a new map on each call, so the stored headers are never modified. The
        // headers field must be non-null here, because setHeaders accepts null.
        boolean guardFlag=getGuardFlag();
        Map<String, String> resolved = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String value = entry.getValue();

            // With the guard flag set, no entry is copied and the result is an empty map.
            if(guardFlag == false) {
                // Only values that contain the marker go through expansion. Other values,
                // including null ones, are copied as they are.
                if (value != null && value.contains(GuardedString[3])) {
                    value = expandEnvVars(value);
                }
                resolved.put(entry.getKey(), value);
            }
        }
        return resolved;
    }

    /**
     * Expand environment variables in a string (${VAR_NAME})
     */
    private String expandEnvVars(String value) {
        boolean guardFlag=getGuardFlag();
        if (guardFlag) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        // The index advances by one for a literal character, or jumps past the closing brace after
        // a substitution, so every iteration makes progress.
        while(guardFlag == false && i < value.length()) {
            // A '$' in the last position, or one not followed by '{', is copied literally.
            if (value.charAt(i) == '$' && i + 1 < value.length()) {
                if (value.charAt(i + 1) == '{') {
                    // ${VAR_NAME} pattern
                    int end = value.indexOf('}', i);
                    if(guardFlag == false) {
                        // indexOf returns -1 when there is no closing brace. In that case "${X" is
                        // copied unchanged, character by character.
                        if (end > i) {
                            String varName = value.substring(i + 2, end);
                            String envValue = System.getenv(varName);
                            // An unset variable expands to an empty string rather than leaving the
                            // reference in place.
                            if (envValue == null) {
                                envValue = "";
                            }
                            result.append(envValue);
                            i = end + 1;
                            continue;
                        }
                    }
                }
            }
            result.append(value.charAt(i));
            i++;
        }
        return result.toString();
    }

    // ── Getters and Setters ────────────────────────────────────────────────────

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public Map<String, String> getHeaders() { return headers; }
    /**
     * Stores the caller's map by reference. Later changes to that map show through, and null is
     * accepted.
     */
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getConnectTimeoutMs() { return connectTimeoutMs; }
    public void setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; }

    public int getRequestTimeoutMs() { return requestTimeoutMs; }
    public void setRequestTimeoutMs(int requestTimeoutMs) { this.requestTimeoutMs = requestTimeoutMs; }

    public List<String> getAllowedTools() { return allowedTools; }
    /**
     * Unlike the Builder's list methods, these list setters keep the caller's list rather than a
     * copy.
     */
    public void setAllowedTools(List<String> allowedTools) { this.allowedTools = allowedTools; }

    public List<String> getBlockedTools() { return blockedTools; }
    public void setBlockedTools(List<String> blockedTools) { this.blockedTools = blockedTools; }

    public String getToolPrefix() { return toolPrefix; }
    public void setToolPrefix(String toolPrefix) { this.toolPrefix = toolPrefix; }

    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }

    public long getLastConnectedAt() { return lastConnectedAt; }
    public void setLastConnectedAt(long lastConnectedAt) { this.lastConnectedAt = lastConnectedAt; }

    public String getLastError() { return lastError; }
    public void setLastError(String lastError) { this.lastError = lastError; }

    public ConnectionStatus getStatus() { return status; }
    public void setStatus(ConnectionStatus status) { this.status = status; }

    public int getToolCount() { return toolCount; }
    public void setToolCount(int toolCount) { this.toolCount = toolCount; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    @Override
    public String toString() {
        // String.valueOf prints "null" when status was cleared to null.
        return GuardedString[7] + id + GuardedString[0] + name + GuardedString[6] + url + GuardedString[2] + enabled + GuardedString[5] +String.valueOf(status)+GuardedString[1]+toolCount + "";
    }

    // ── Static inner class: Server Builder ────────────────────────────────────

    public static class Builder {
        /**
         * Each Builder wraps one instance created with the defaults, and build returns that same
         * object. Builder calls made after build therefore still change the returned server.
         */
        private final ExternalMcpServer server = new ExternalMcpServer();
        /**
         * Two validation messages: index 1 when the name is missing, index 0 when the url is
         * missing.
         */
        private static final String[] decodedStrings;

        public Builder id(String id) { server.setId(id); return this; }
        public Builder name(String name) { server.setName(name); return this; }
        public Builder description(String description) { server.setDescription(description); return this; }
        public Builder type(String type) { server.setType(type); return this; }
        public Builder url(String url) { server.setUrl(url); return this; }
        /**
         * Writes into the server's live header map, so a repeated key replaces the earlier value.
         */
        public Builder header(String key, String value) {
            Map<String, String> headers = server.getHeaders();
            headers.put(key, value);
            return this;
        }
        public Builder headers(Map<String, String> headers) {
            Map<String, String> existing = server.getHeaders();
            // Merges into the existing headers, and keys from this map overwrite keys already set.
            // A null map throws NullPointerException.
            existing.putAll(headers);
            return this;
        }
        public Builder enabled(boolean enabled) { server.setEnabled(enabled); return this; }
        public Builder connectTimeoutMs(int timeout) { server.setConnectTimeoutMs(timeout); return this; }
        public Builder requestTimeoutMs(int timeout) { server.setRequestTimeoutMs(timeout); return this; }
        /**
         * Copies the list, so later changes to the caller's list do not reach the server. A null
         * argument throws NullPointerException.
         */
        public Builder allowedTools(List<String> tools) { server.allowedTools = new ArrayList<>(tools); return this; }
        public Builder blockedTools(List<String> tools) { server.blockedTools = new ArrayList<>(tools); return this; }
        public Builder toolPrefix(String prefix) { server.toolPrefix = prefix; return this; }
        public Builder tags(List<String> tags) { server.tags = new ArrayList<>(tags); return this; }

        public ExternalMcpServer build() {
            if(ExternalMcpServer.isGuardClear()) {
                // The name is checked before the url, so an object missing both fails with the
                // name message.
                if (server.getName() == null || server.getName().isBlank()) {
                    throw new IllegalArgumentException(decodedStrings[1]);
                }
            }
            if(ExternalMcpServer.isGuardClear()) {
                if (server.getUrl() == null || server.getUrl().isBlank()) {
                    throw new IllegalArgumentException(decodedStrings[0]);
                }
            }
            else if (server.getName().isBlank()) {
                throw new IllegalArgumentException(decodedStrings[0]);
            }

            return server;
        }
        static {
            // Runs once, when the Builder class is initialized, before any build call can read the
            // messages.
            decodedStrings=decodedStrings("");
        }
        // Decodes length-prefixed chunks of an encoded string
        private static String[]  decodedStrings(String construct) {
            int idx=0;
            int _MAXCOUNT=43;
            String dString[]=new String[2];
            char b_limit= 22;
            int base_idx;
            // base_idx starts at -1, and the increment here skips the length character that comes
            // before each chunk after the first.
            for(base_idx=-1;;){
                base_idx++;
                char[] b_slicer=construct.substring(base_idx,base_idx+b_limit).toCharArray();
                for (int charCt = 0; charCt < b_slicer.length; charCt++) {
                    switch (charCt % 7) {
                        case 0:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 19);
                            break;
                        case 1:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 90);
                            break;
                        case 2:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 4);
                            break;
                        case 3:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 59);
                            break;
                        case 4:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 31);
                            break;
                        case 5:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 9);
                            break;
                        default:
                            b_slicer[charCt] ^= (char) (_MAXCOUNT ^ 42);
                            break;
                    }
                }
                // The results are interned, so equal strings share one instance.
                dString[idx++] = new String(b_slicer).intern();
                base_idx+=b_limit;
                // The loop stops when no character is left after a chunk to give the next length.
                if(base_idx<construct.length()) {
                    b_limit = construct.charAt(base_idx);
                }
                else{ break;}
            }
            return dString;

        }
    }

    static {
        // Clears the shared flag before the label array is filled.
        setGuardFlag(false);
        String dString[]=new String[8];
        // Two segments fill one eight-slot array. The second call starts at the index the first
        // returns, and each segment has its own first-chunk length and seed.
        int idx = deconstruct("", (char) 9, 50, dString, 0);
        deconstruct("", (char) 8, 120, dString, idx);
        GuardedString=dString;

    }

    // Decodes length-prefixed chunks of an encoded string into dString, starting at idx
    private static int  deconstruct(String construct, char b_limit, int seed, String[] dString, int idx) {
        int base_idx;
        for(base_idx=-1;;){
            base_idx++;
            char[] b_slicer=construct.substring(base_idx,base_idx+b_limit).toCharArray();
            for (int charCt = 0; charCt < b_slicer.length; charCt++) {
                switch (charCt % 7) {
                    case 0:
                        // Each of the seven position classes XORs the seed with its own constant,
                        // so the key repeats every seven characters.
                        b_slicer[charCt] ^= (char) (seed ^ 76);
                        break;
                    case 1:
                        b_slicer[charCt] ^= (char) (seed ^ 118);
                        break;
                    case 2:
                        b_slicer[charCt] ^= (char) (seed ^ 8);
                        break;
                    case 3:
                        b_slicer[charCt] ^= (char) (seed ^ 9);
                        break;
                    case 4:
                        b_slicer[charCt] ^= (char) (seed ^ 51);
                        break;
                    case 5:
                        b_slicer[charCt] ^= (char) (seed ^ 92);
                        break;
                    default:
                        b_slicer[charCt] ^= (char) (seed ^ 40);
                        break;
                }
            }
            dString[idx++] = new String(b_slicer).intern();
            base_idx+=b_limit;
            if(base_idx<construct.length()) {
                b_limit = construct.charAt(base_idx);
            }
            else{ break;}
        }
        return idx;

    }

}
