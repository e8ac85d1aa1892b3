/*
 * Holds the outcome of one agent execution, meaning the query, the response, status, timing, the
 * user and session context, the tools called and free-form metadata, with the creation time
 * stamped when an instance is built. toMap flattens a record into an ordered map and fromMap
 * rebuilds one from such a map. Both use keys taken from the lookupStrings table, which the static
 * initializer fills once at class load. Both also consult AgentExecutionStore.getStoreKey(), which
 * decides how the timestamp is written and how many fields are read back.
 */
package com.dalteria.searchai.agents.store;

import com.dalteria.index.SBLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model for agent execution results.
 */
public class AgentExecutionRecord {
    
    private String executionId;
    private String agentName;
    private String query;
    private String response;
    private String status;
    private long durationMs;
    private int tokensUsed;
    private String errorMessage;
    
    // Context
    private String userId;
    private String sessionId;
    private String collection;
    /**
     * Starts as an empty list, so getToolsCalled() returns null only after setToolsCalled(null) or
     * a fromMap that supplies null.
     */
    private List<String> toolsCalled = new ArrayList<>();
    
    // Metadata
    private int sourcesCount;
    private boolean scheduled;
    private String scheduleId;
    private Instant timestamp;
    /**
     * Starts empty. toMap puts this reference itself into its output, so changes made through
     * either one show in the other.
     */
    private Map<String, Object> metadata = new HashMap<>();
    /**
     * Filled by the static block below and read by index in toMap, fromMap and toString, so moving
     * an entry changes every key and label that uses that index.
     */
    private static final String[] lookupStrings;

    // Decodes the lookup strings
    static {
        // Holds 39 entries, written in order by the counter. The loop runs two passes over two
        // inputs, each with its own starting chunk length and key.
        String[] decoded = new String[39];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '"';
        int key = 97;
        boolean lastPart = false;
        int position = -1;
        while (true) {
            position++;
            // The first chunk length is preset for each pass; every later length is read from the
            // character just after the previous chunk.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                // Each character is XORed with the pass key combined with a mask that repeats
                // every 7 positions.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the first pass the loop resets position, data, chunk length and key for a
            // second pass, and it stops once that second pass reaches its end.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\n';
            key = 61;
            lastPart = true;
            position = -1;
        }
        lookupStrings = decoded;
    }
    
    /**
     * Stamps the record with the current instant, so a record built by fromMap keeps this time
     * unless a timestamp is set later.
     */
    public AgentExecutionRecord() {
        this.timestamp = Instant.now();
    }
    
    // Convert to Map
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in the order they are put, so callers that iterate the
        // result see fields in this order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(lookupStrings[11], executionId);
	String scLookupKeyA = AgentExecutionStore.getStoreKey();
        map.put(lookupStrings[31], agentName);
        map.put(lookupStrings[34], query);
        map.put(lookupStrings[21], response);
        map.put(lookupStrings[18], status);
        // Primitive fields are boxed as Long, Integer and Boolean. fromMap accepts any Number for
        // these fields, so both Integer and Long values read back.
        map.put(lookupStrings[22], durationMs);
        map.put(lookupStrings[9], tokensUsed);
        map.put(lookupStrings[38], errorMessage);
        map.put(lookupStrings[35], userId);
        map.put(lookupStrings[6], sessionId);
        map.put(lookupStrings[37], collection);
        map.put(lookupStrings[29], toolsCalled);
        map.put(lookupStrings[19], sourcesCount);
        map.put(lookupStrings[20], scheduled);
        map.put(lookupStrings[30], scheduleId);
        // The timestamp is written as ISO-8601 text from Instant.toString, which Instant.parse in
        // fromMap reads back. With a store key set, a null timestamp is written as null.
        map.put(lookupStrings[15], scLookupKeyA != null ? (timestamp == null ? null : timestamp.toString()) : timestamp.toString());
        map.put(lookupStrings[3], metadata);
        if (scLookupKeyA == null) {
            SBLogger.setScopes(new String[5]);
        }
        return map;
    }
    
    // Create from Map
    public static AgentExecutionRecord fromMap(Map<String, Object> map) {
    	String scLookupKeyA = AgentExecutionStore.getStoreKey();
        // A null map yields a null record rather than an empty one, so callers must check the
        // result.
        if (map == null) {
            return null;
        }
        AgentExecutionRecord record = new AgentExecutionRecord();
        record.setExecutionId((String) map.get(lookupStrings[16]));
        record.setAgentName((String) map.get(lookupStrings[23]));
        record.setQuery((String) map.get(lookupStrings[12]));
        record.setResponse((String) map.get(lookupStrings[32]));
        record.setStatus((String) map.get(lookupStrings[26]));
        Object value = map.get(lookupStrings[13]);
	if(scLookupKeyA != null) {
	    // Any Number is narrowed. An Integer 1500 becomes the long 1500, while a Long of
	    // 5000000000 read as tokens becomes 705032704 through intValue.
	    if(value instanceof Number) {
		record.setDurationMs(((Number)value).longValue());
	    }
	    value = map.get(lookupStrings[25]);
	    if(value instanceof Number) {
		record.setTokensUsed(((Number)value).intValue());
	    }
	    record.setErrorMessage((String) map.get(lookupStrings[1]));
	    record.setUserId((String) map.get(lookupStrings[24]));
	    record.setSessionId((String) map.get(lookupStrings[17]));
	    record.setCollection((String) map.get(lookupStrings[8]));
	    value = map.get(lookupStrings[27]);
	    if(value instanceof List) {
		// The cast is unchecked: the list is stored as given, and its elements are not checked to
		// be strings.
		record.setToolsCalled((List<String>) value);
	    }
	    value = map.get(lookupStrings[2]);
	    if(value instanceof Number) {
		record.setSourcesCount(((Number)value).intValue());
	    }
	    value = map.get(lookupStrings[33]);
	    if(value instanceof Boolean) {
		record.setScheduled((Boolean) value);
	    }
	    record.setScheduleId((String) map.get(lookupStrings[36]));
	    value = map.get(lookupStrings[5]);
	    if(value instanceof String) {
		// Instant.parse throws DateTimeParseException on text it cannot read, and fromMap does not
		// catch it.
		record.setTimestamp(Instant.parse((String) value));
	    }
	    value = map.get(lookupStrings[7]);
	}
	if(value instanceof Map) {
	    // The map is stored as given under an unchecked cast, so later changes to the caller's map
	    // show in the record.
	    record.setMetadata((Map<String, Object>) value);
	}
        return record;
    }

    // Getters and Setters
    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }
    
    public String getAgentName() { return agentName; }
    public void setAgentName(String agentName) { this.agentName = agentName; }
    
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    
    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }
    
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
    
    public int getTokensUsed() { return tokensUsed; }
    public void setTokensUsed(int tokensUsed) { this.tokensUsed = tokensUsed; }
    
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    
    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }
    
    public List<String> getToolsCalled() { return toolsCalled; }
    public void setToolsCalled(List<String> toolsCalled) { this.toolsCalled = toolsCalled; }
    
    public int getSourcesCount() { return sourcesCount; }
    public void setSourcesCount(int sourcesCount) { this.sourcesCount = sourcesCount; }
    
    public boolean isScheduled() { return scheduled; }
    public void setScheduled(boolean scheduled) { this.scheduled = scheduled; }
    
    public String getScheduleId() { return scheduleId; }
    public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
    
    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
    
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    
    @Override
    public String toString() {
        // Joins labels from the lookup table with the id, agent, status, duration and scheduled
        // flag, so null fields print as "null".
        String str = lookupStrings[0] + executionId + lookupStrings[4] + agentName + lookupStrings[28] + status;
	str = str + lookupStrings[10] + durationMs + lookupStrings[14] + scheduled + "";
        return str;
    }
}
