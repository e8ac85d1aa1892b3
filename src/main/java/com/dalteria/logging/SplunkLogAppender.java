package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log appender that sends batched log entries to Splunk.
 */
public class SplunkLogAppender extends ExternalLogAppender {

    private static final String[] STRINGS;

    // Decodes the class's string table at load time.
    static {
        String[] decoded = new String[42];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char segmentLength = '\t';
        int key = 22;
        boolean secondBlob = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 127;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\u0006';
            key = 31;
            secondBlob = true;
            pos = -1;
        }
        STRINGS = decoded;
    }

    private volatile static SplunkLogAppender instance = null;

    private String endpoint;
    private String token;
    private String index;
    private String source = STRINGS[4];
    private String sourcetype = STRINGS[14];
    private String host;

    private SplunkLogAppender() {
        super(STRINGS[30]);
        try {
            this.host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            this.host = STRINGS[37];
        }
    }

    public static SplunkLogAppender getInstance() {
        if (instance == null) {
            synchronized (SplunkLogAppender.class) {
                if (instance == null) {
                    instance = new SplunkLogAppender();
                }
            }
        }
        return instance;
    }

    public void configure(String endpoint, String token, String index) {
        this.endpoint = endpoint;
        this.token = token;
        this.index = index;
        if (this.endpoint != null && !this.endpoint.endsWith(STRINGS[5])) {
            if (!this.endpoint.endsWith("")) {
                this.endpoint += "";
            }
            this.endpoint += STRINGS[34];
        }
    }

    public void setSource(String source) { this.source = source; }
    public void setSourcetype(String sourcetype) { this.sourcetype = sourcetype; }
    public void setHost(String host) { this.host = host; }
    public String getEndpoint() { return endpoint; }
    public String getIndex() { return index; }

    @Override
    protected boolean validateConfig() {
        if (endpoint == null || endpoint.isEmpty()) {
            System.err.println(STRINGS[39]);
            return false;
        }
        if (token == null || token.isEmpty()) {
            System.err.println(STRINGS[35]);
            return false;
        }
        return true;
    }

    @Override
    protected String getEndpointUrl() {
        return endpoint;
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(STRINGS[18], STRINGS[27] + token);
        headers.put(STRINGS[15], STRINGS[10]);
        return headers;
    }

    @Override
    protected String formatBatch(List<LogEntry> batch) {
        StringBuilder sb = new StringBuilder();
        for (LogEntry entry : batch) {
            ObjectNode event = mapper.createObjectNode();

            // Epoch seconds from the entry's ISO timestamp, falling back to the current time.
            double epochSeconds = System.currentTimeMillis() / 1000.0;
            try {
                epochSeconds = Instant.parse(entry.timestamp).toEpochMilli() / 1000.0;
            } catch (Exception e) {
                sLogger.debug(STRINGS[32] + e.getMessage());
            }
            event.put(STRINGS[19], epochSeconds);

            event.put(STRINGS[7], host);
            event.put(STRINGS[33], source);
            event.put(STRINGS[23], sourcetype);
            // The index is only sent when one is set
            if (index != null && !index.isEmpty()) {
                event.put(STRINGS[28], index);
            }

            // The log fields go into a nested object
            ObjectNode logEvent = mapper.createObjectNode();
            logEvent.put(STRINGS[9], entry.level);
            logEvent.put(STRINGS[2], entry.logger);
            logEvent.put(STRINGS[24], entry.message);
            logEvent.put(STRINGS[21], entry.thread);
            logEvent.put(STRINGS[12], entry.application);

            if (entry.errorType != null) {
                logEvent.put(STRINGS[8], entry.errorType);
                logEvent.put(STRINGS[17], entry.errorMessage);
                if (entry.stackTrace != null) {
                    String trace = entry.stackTrace;
                    if (trace.length() > 8000) {
                        trace = trace.substring(0, 8000) + STRINGS[31];
                    }
                    logEvent.put(STRINGS[20], trace);
                }
            }
            if (entry.context != null && !entry.context.isEmpty()) {
                for (Map.Entry<String, String> ctx : entry.context.entrySet()) {
                    logEvent.put(STRINGS[22] + ctx.getKey(), ctx.getValue());
                }
            }

            event.set(STRINGS[41], logEvent);

            try {
                sb.append(mapper.writeValueAsString(event));
            } catch (Exception e) {
                System.err.println(STRINGS[25] + e.getMessage());
            }
        }
        return sb.toString();
    }

    @Override
    public ObjectNode getStats() {
        ObjectNode config = super.getStats();
        config.put(STRINGS[11], endpoint != null ? endpoint : STRINGS[29]);
        config.put(STRINGS[3], index != null ? index : STRINGS[13]);
        config.put(STRINGS[40], source);
        config.put(STRINGS[16], sourcetype);
        return config;
    }

    public ObjectNode getConfig() {
        ObjectNode config = mapper.createObjectNode();
        config.put(STRINGS[6], endpoint);
        config.put(STRINGS[38], token != null && !token.isEmpty());
        config.put(STRINGS[3], index);
        config.put(STRINGS[40], source);
        config.put(STRINGS[16], sourcetype);
        config.put(STRINGS[1], host);
        config.put(STRINGS[36], bufferSize);
        config.put(STRINGS[0], batchSize);
        config.put(STRINGS[26], flushIntervalMs);
        return config;
    }
}
