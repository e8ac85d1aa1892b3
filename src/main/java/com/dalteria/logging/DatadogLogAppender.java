/*
 * Sends log entries to Datadog as JSON batches through a single shared appender built on
 * ExternalLogAppender. Loading the class fills a string table and a site-to-endpoint map;
 * getInstance creates the one instance, and callers set it up with configure and the setters.
 * validateConfig checks the API key and site, getEndpointUrl and getHeaders give the request
 * target, and formatBatch turns each LogEntry into an event object with tags, status, error
 * details and context. getStats and getConfig report the current settings as JSON.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datadog Logs Appender for remote log collection.
 */
public class DatadogLogAppender extends ExternalLogAppender {
    
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile DatadogLogAppender instance;
    
    // Encoded string table, decoded once when the class loads
    private static final String[] STRINGS;
    
    // Datadog site endpoints
    private static final Map<String, String> siteEndpoints;
    static {
        // Both segments fill this 69-slot table: the second call starts writing at the index the
        // first returns, so the two segments together must hold exactly 69 chunks.
        String[] table = new String[69];
        // The first chunk's length is passed as a char; each later chunk's length is read from the
        // blob itself.
        int count = decodeSegment("", '-', 91, table, 0);
        decodeSegment("", '\b', 70, table, count);
        STRINGS = table;
        
        // Keys are the only site values validateConfig accepts, and getEndpointUrl returns the
        // value stored for the current site.
        siteEndpoints = new HashMap<>();
        siteEndpoints.put(STRINGS[47], STRINGS[28]);
        siteEndpoints.put(STRINGS[40], STRINGS[35]);
        siteEndpoints.put(STRINGS[56], STRINGS[43]);
        siteEndpoints.put(STRINGS[18], STRINGS[21]);
        siteEndpoints.put(STRINGS[59], STRINGS[38]);
    }
    
    private String apiKey;
    /**
     * This default must be one of the map's keys, or validateConfig fails until configure supplies
     * another site.
     */
    private String site = STRINGS[19];
    private String service = STRINGS[52];
    private String source;
    private String hostname;
    private String environment;
    private List<String> tags;
    
    private DatadogLogAppender() {
        super(STRINGS[16]);
        this.source = STRINGS[33];
        try {
            // If the local host name cannot be resolved, a fixed fallback from the table is used
            // instead, so construction never fails on this step.
            this.hostname = java.net.InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            this.hostname = STRINGS[17];
        }
    }
    
    /**
     * Decodes one segment of the string table: chunks whose length is given by
     * the character before each chunk, each character XORed with the key and a
     * position-dependent mask.
     */
    private static int decodeSegment(String blob, int chunkLength, int key, String[] table, int count) {
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                // Each character is XORed with the key and a mask that repeats every 7 positions;
                // for example, positions 1 and 8 both use mask(1), which is 124.
                chars[n] = (char) (chars[n] ^ (key ^ mask(n % 7)));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= blob.length()) {
                return count;
            }
            // After a chunk, the char at pos gives the next chunk's length and is skipped; the
            // loop ends once pos reaches the blob's end and returns the next free table index.
            chunkLength = blob.charAt(pos);
            pos++;
        }
    }
    
    private static int mask(int index) {
        switch (index) {
            case 0:
                return 49;
            case 1:
                return 124;
            case 2:
                return 63;
            case 3:
                return 123;
            case 4:
                return 12;
            case 5:
                return 96;
            default:
                return 88;
        }
    }
    
    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads from both constructing one.
     */
    public static DatadogLogAppender getInstance() {
        if (instance == null) {
            synchronized (DatadogLogAppender.class) {
                if (instance == null) {
                    instance = new DatadogLogAppender();
                }
            }
        }
        return instance;
    }
    
    /**
     * apiKey is always replaced, even with null, while site and service change only when a
     * non-empty value is given, so passing null keeps the current ones.
     */
    public void configure(String apiKey, String site, String service) {
        this.apiKey = apiKey;
        if (site != null && !site.isEmpty()) {
            this.site = site;
        }
        if (service != null && !service.isEmpty()) {
            this.service = service;
        }
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public void setEnvironment(String environment) {
        this.environment = environment;
    }
    
    public void setTags(List<String> tags) {
        // Keeps the caller's list itself, so later addTag calls append to that same list.
        this.tags = tags;
    }
    
    public void addTag(String tag) {
        if (this.tags == null) {
            this.tags = new java.util.ArrayList<>();
        }
        this.tags.add(tag);
    }
    
    public String getSite() {
        return site;
    }
    
    public String getService() {
        return service;
    }
    
    @Override
    protected boolean validateConfig() {
        // Each failure prints a reason to standard error and returns false instead of throwing.
        if (apiKey == null || apiKey.isEmpty()) {
            System.err.println(STRINGS[61]);
            return false;
        }
        if (!siteEndpoints.containsKey(site)) {
            System.err.println(STRINGS[64] + site + STRINGS[6] + siteEndpoints.keySet());
            return false;
        }
        return true;
    }
    
    @Override
    protected String getEndpointUrl() {
        // Returns null for a site that is not a map key; validateConfig rejects that case.
        return siteEndpoints.get(site);
    }
    
    @Override
    protected Map<String, String> getHeaders() {
        // A new map is built on every call, so callers may change it freely.
        Map<String, String> headers = new HashMap<>();
        headers.put(STRINGS[41], apiKey);
        headers.put(STRINGS[39], STRINGS[50]);
        return headers;
    }
    
    @Override
    protected String formatBatch(List<LogEntry> batch) {
        ArrayNode events = mapper.createArrayNode();
        
        for (LogEntry entry : batch) {
            ObjectNode event = mapper.createObjectNode();
            
            // Standard fields
            event.put(STRINGS[1], source);
            event.put(STRINGS[44], service);
            event.put(STRINGS[8], hostname);
            
            // Tags
            StringBuilder ddtags = new StringBuilder();
            // The tag string always starts with the service, then adds the environment if set,
            // each configured tag, and finally the entry's logger name.
            ddtags.append(STRINGS[10]).append(service);
            if (environment != null && !environment.isEmpty()) {
                ddtags.append(STRINGS[26]).append(environment);
            }
            if (tags != null) {
                for (String tag : tags) {
                    ddtags.append("").append(tag);
                }
            }
            if (entry.logger != null) {
                ddtags.append(STRINGS[62]).append(entry.logger);
            }
            event.put(STRINGS[25], ddtags.toString());
            
            // Status
            event.put(STRINGS[48], toStatus(entry.level));
            
            // Message
            event.put(STRINGS[22], entry.message);
            event.put(STRINGS[53], entry.timestamp);
            
            // Logger name
            event.put(STRINGS[42], entry.logger);
            event.put(STRINGS[14], entry.thread);
            
            // Error details
            if (entry.errorType != null) {
                // The error object is added only when errorType is set, and the stack trace only
                // when it is non-null.
                ObjectNode error = mapper.createObjectNode();
                error.put(STRINGS[63], entry.errorType);
                error.put(STRINGS[20], entry.errorMessage);
                if (entry.stackTrace != null) {
                    error.put(STRINGS[2], entry.stackTrace);
                }
                event.set(STRINGS[15], error);
            }
            
            // Additional context
            if (entry.context != null && !entry.context.isEmpty()) {
                for (Map.Entry<String, String> ctx : entry.context.entrySet()) {
                    // Context keys are written after the standard fields, so a key with the same
                    // name as a standard field replaces that field's value.
                    event.put(ctx.getKey(), ctx.getValue());
                }
            }
            
            events.add(event);
        }
        
        try {
            // If serialization fails, the exception message is printed and a fixed fallback string
            // from the table is returned in place of the batch.
            return mapper.writeValueAsString(events);
        } catch (Exception e) {
            System.err.println(STRINGS[0] + e.getMessage());
            return STRINGS[31];
        }
    }
    
    /**
     * Maps log level to Datadog status
     */
    private String toStatus(String level) {
        // A null level gets its own status; other levels are upper-cased, so matching ignores
        // case.
        if (level == null) {
            return STRINGS[49];
        }
        String upper = level.toUpperCase();
        if (upper.equals(STRINGS[4]) || upper.equals(STRINGS[36])) {
            return STRINGS[7];
        }
        if (upper.equals(STRINGS[34])) {
            return STRINGS[27];
        }
        if (upper.equals(STRINGS[29]) || upper.equals(STRINGS[3])) {
            return STRINGS[55];
        }
        if (upper.equals(STRINGS[60])) {
            return STRINGS[65];
        }
        if (upper.equals(STRINGS[9])) {
            return STRINGS[66];
        }
        if (upper.equals(STRINGS[37])) {
            return STRINGS[30];
        }
        // Any level not matched above gets the same status as the level tested just before.
        return STRINGS[65];
    }
    
    @Override
    public ObjectNode getStats() {
        // Adds this appender's settings to the base stats; a null environment is reported as a
        // fixed placeholder.
        ObjectNode stats = super.getStats();
        stats.put(STRINGS[11], site);
        stats.put(STRINGS[44], service);
        stats.put(STRINGS[13], source);
        stats.put(STRINGS[8], hostname);
        stats.put(STRINGS[32], environment != null ? environment : STRINGS[24]);
        return stats;
    }
    
    public ObjectNode getConfig() {
        ObjectNode config = mapper.createObjectNode();
        // Reports only whether an API key is set, never the key itself; the endpoint entry is null
        // when the site is unknown.
        config.put(STRINGS[58], apiKey != null && !apiKey.isEmpty());
        config.put(STRINGS[68], site);
        config.put(STRINGS[57], siteEndpoints.get(site));
        config.put(STRINGS[45], service);
        config.put(STRINGS[23], source);
        config.put(STRINGS[67], hostname);
        config.put(STRINGS[5], environment);
        config.set(STRINGS[54], mapper.valueToTree(tags));
        // The buffer, batch and flush settings are inherited from ExternalLogAppender.
        config.put(STRINGS[51], bufferSize);
        config.put(STRINGS[46], batchSize);
        config.put(STRINGS[12], flushIntervalMs);
        return config;
    }
}
