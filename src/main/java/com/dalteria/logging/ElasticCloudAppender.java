package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Appender that sends logs to Elastic Cloud.
 * Supports both Cloud ID and direct endpoint URL configurations.
 * Uses Elasticsearch Bulk API for efficient log shipping.
 */
public class ElasticCloudAppender extends ExternalLogAppender {

    private String cloudId;
    private String endpointUrl;
    private String apiKey;
    private String username;
    private String password;
    private String indexPrefix;
    private boolean useDataStream;

    private boolean usesApiKey;

    private static final String[] strings;

    // Decodes the packed string table: two blobs of length-prefixed chunks, each with its own XOR key
    static {
        String[] table = new String[92];
        int count = 0;
        String[] blobs = {"", ""};
        char[] firstLengths = {'\u0007', '\u0004'};
        int[] blobKeys = {73, 120};
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int chunkLength = firstLengths[part];
            int index = -1;
            while (true) {
                index++;
                char[] chars = blob.substring(index, index + chunkLength).toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 46;
                            break;
                        case 1:
                            mask = 74;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 9;
                            break;
                        case 4:
                            mask = 89;
                            break;
                        case 5:
                            mask = 42;
                            break;
                        default:
                            mask = 13;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (blobKeys[part] ^ mask));
                }
                table[count++] = new String(chars).intern();
                if ((index += chunkLength) >= blob.length()) {
                    break;
                }
                chunkLength = blob.charAt(index);
            }
        }
        strings = table;
    }

    private static final String dataStreamType = strings[66];
    private static final String dataStreamDataset = strings[77];
    private static final String dataStreamNamespace = strings[75];

    private static final String hostName = getLocalHostName();

    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();

        } catch (Exception e) {
            return strings[30];
        }

    }

    private static final DateTimeFormatter timestampFormatter =
            DateTimeFormatter.ofPattern(strings[58]).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter indexDateFormatter =
            DateTimeFormatter.ofPattern(strings[27]).withZone(ZoneOffset.UTC);


    public ElasticCloudAppender() {
        super(strings[47]);
        this.indexPrefix = strings[67];
        this.useDataStream = false;
        this.usesApiKey = false;
    }

    /**
     * Configure with Cloud ID.
     *
     * @param cloudId The Elastic Cloud ID
     * @param apiKey  The API key for authentication
     */
    public void configureWithCloudId(String cloudId, String apiKey) {
        this.cloudId = cloudId;
        this.endpointUrl = parseCloudId(cloudId);
        this.apiKey = apiKey;
        this.usesApiKey = true;
        this.username = null;
        this.password = null;
    }

    /**
     * Configure with direct endpoint URL and API key.
     *
     * @param endpoint The Elasticsearch endpoint URL
     * @param apiKey   The API key for authentication
     */
    public void configureWithEndpoint(String endpoint, String apiKey) {
        this.endpointUrl = normalizeEndpoint(endpoint);
        this.cloudId = null;
        this.apiKey = apiKey;
        this.usesApiKey = true;
        this.username = null;
        this.password = null;
    }

    /**
     * Configure with basic authentication.
     *
     * @param endpoint The Elasticsearch endpoint URL or Cloud ID
     * @param username The username
     * @param password The password
     */
    public void configureWithBasicAuth(String endpoint, String username, String password) {
        if (endpoint.contains("") && !endpoint.startsWith(strings[39])) {
            this.cloudId = endpoint;
            this.endpointUrl = parseCloudId(endpoint);
        } else {
            this.endpointUrl = normalizeEndpoint(endpoint);
            this.cloudId = null;
        }
        this.username = username;
        this.password = password;
        this.usesApiKey = false;
        this.apiKey = null;
    }

    public void setIndexPrefix(String indexPrefix) {
        this.indexPrefix = indexPrefix;
    }

    public void setUseDataStream(boolean useDataStream) {
        this.useDataStream = useDataStream;
    }

    /**
     * Parses the Elastic Cloud ID to extract the endpoint URL.
     * Format: deployment-name:base64encodedinfo
     */
    private String parseCloudId(String cloudId) {
        try {
            String[] parts = cloudId.split("");
            if (parts.length != 2) {
                throw new IllegalArgumentException(strings[85]);
            }

            String decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String[] decodedParts = decoded.split(strings[38]);

            if (decodedParts.length < 2) {
                throw new IllegalArgumentException(strings[71]);
            }

            String elasticsearchHost = decodedParts[0];
            String elasticsearchPort = decodedParts[1];

            return strings[86] + elasticsearchPort + ""
                    + elasticsearchHost + strings[65];
        } catch (Exception e) {
            System.err.println(strings[29] + e.getMessage());
            return null;
        }
    }

    /**
     * Normalizes the endpoint URL.
     */
    private String normalizeEndpoint(String endpoint) {
        if (endpoint == null) {
            return null;
        }

        endpoint = endpoint.trim();

        if (!endpoint.startsWith(strings[63]) && !endpoint.startsWith(strings[26])) {
            endpoint = strings[63] + endpoint;
        }

        if (endpoint.endsWith("")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }

        return endpoint;
    }

    @Override
    protected boolean validateConfig() {
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            return false;
        }

        if (usesApiKey) {
            return apiKey != null && !apiKey.isEmpty();
        } else {
            return username != null && !username.isEmpty() && password != null && !password.isEmpty();
        }
    }

    @Override
    protected String getEndpointUrl() {
        return endpointUrl + strings[78];
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(strings[34], strings[22]);

        if (usesApiKey) {
            String authHeader;
            if (apiKey.contains("")) {
                String encoded = Base64.getEncoder().encodeToString(apiKey.getBytes(StandardCharsets.UTF_8));
                authHeader = strings[68] + encoded;
            } else {
                authHeader = strings[48] + apiKey;
            }
            headers.put(strings[35], authHeader);
        } else {
            String credentials = username + "" + password;
            String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            headers.put(strings[82], strings[23] + encodedCredentials);
        }

        return headers;
    }

    @Override
    protected String formatBatch(List<LogEntry> entries) {
        StringBuilder bulkBody = new StringBuilder();
        String today = indexDateFormatter.format(Instant.now());

        for (LogEntry entry : entries) {
            String loggerName = entry.logger != null
                    ? entry.logger.replace("", "")
                    : strings[30];

            ObjectNode actionMeta = mapper.createObjectNode();

            if (useDataStream) {
                ObjectNode index = mapper.createObjectNode();
                index.put(strings[37], indexPrefix + "" + loggerName);
                actionMeta.set(strings[31], index);
            } else {
                ObjectNode index = mapper.createObjectNode();
                index.put(strings[33], indexPrefix + "" + loggerName + "" + today);
                actionMeta.set(strings[46], index);
            }

            try {
                bulkBody.append(mapper.writeValueAsString(actionMeta)).append("\n");

                ObjectNode entryNode = createEntryNode(entry);
                bulkBody.append(mapper.writeValueAsString(entryNode)).append("\n");
            } catch (Exception e) {
                System.err.println(strings[36] + e.getMessage());
            }
        }

        return bulkBody.toString();
    }

    private ObjectNode createEntryNode(LogEntry entry) {
        ObjectNode node = mapper.createObjectNode();

        node.put(strings[72], entry.timestamp != null
                ? entry.timestamp
                : timestampFormatter.format(Instant.now()));

        node.put(strings[14], entry.message);

        ObjectNode ecs = mapper.createObjectNode();
        ecs.put(strings[52], strings[53]);
        node.set(strings[25], ecs);

        ObjectNode log = mapper.createObjectNode();
        log.put(strings[6], entry.level != null
                ? entry.level.toLowerCase()
                : strings[21]);
        log.put(strings[87], entry.logger != null
                ? entry.logger
                : strings[0]);
        node.set(strings[20], log);

        ObjectNode event = mapper.createObjectNode();
        event.put(strings[90], strings[61]);
        event.put(strings[19], strings[73]);
        event.put(strings[7], strings[91]);
        node.set(strings[9], event);

        ObjectNode host = mapper.createObjectNode();
        host.put(strings[89], entry.host != null ? entry.host : hostName);
        host.put(strings[69], entry.host != null ? entry.host : hostName);
        node.set(strings[79], host);

        ObjectNode service = mapper.createObjectNode();
        service.put(strings[70], strings[44]);
        service.put(strings[45], strings[10]);
        node.set(strings[84], service);

        ObjectNode process = mapper.createObjectNode();
        ObjectNode thread = mapper.createObjectNode();
        thread.put(strings[69], entry.thread != null ? entry.thread : strings[30]);
        process.set(strings[49], thread);
        node.set(strings[81], process);

        ObjectNode logLevel = mapper.createObjectNode();
        logLevel.put(strings[32], strings[50]);
        logLevel.put(strings[4], strings[62]);
        String level = entry.level != null ? entry.level.toUpperCase() : strings[12];

        if (strings[42].equals(level) || strings[54].equals(level)) {
            logLevel.put(strings[51], strings[40]);
            logLevel.put(strings[8], strings[1]);
        } else if (strings[55].equals(level)) {
            logLevel.put(strings[51], strings[28]);
            logLevel.put(strings[88], strings[30]);
        } else {
            logLevel.put(strings[51], strings[28]);
            logLevel.put(strings[88], strings[2]);
        }
        node.set(strings[56], logLevel);

        if (useDataStream) {
            ObjectNode labels = mapper.createObjectNode();
            labels.put(strings[51], strings[18]);
            labels.put(strings[5], entry.logger != null ? entry.logger : strings[30]);
            labels.put(strings[57], strings[77]);
            node.set(strings[74], labels);
        }

        if (entry.errorType != null) {
            ObjectNode error = mapper.createObjectNode();
            error.put(strings[51], entry.errorType);
            if (entry.errorMessage != null) {
                error.put(strings[80], entry.errorMessage);
            }

            String stackTrace = entry.stackTrace;
            if (stackTrace != null) {
                if (stackTrace.length() > 10000) {
                    stackTrace = stackTrace.substring(0, 10000) + strings[41];
                }
                error.put(strings[76], stackTrace);
            }

            node.set(strings[59], error);
        }

        if (entry.context != null && !entry.context.isEmpty()) {
            ObjectNode context = mapper.createObjectNode();
            entry.context.forEach(context::put);
            node.set(strings[11], context);
        }

        return node;
    }

    @Override
    public ObjectNode getStats() {
        ObjectNode stats = super.getStats();
        stats.put(strings[15], endpointUrl != null ? endpointUrl : strings[16]);
        stats.put(strings[17], cloudId != null
                ? cloudId.split("")[0] + strings[60]
                : strings[3]);
        stats.put(strings[43], usesApiKey ? strings[64] : strings[24]);
        stats.put(strings[13], indexPrefix);
        stats.put(strings[83], useDataStream);
        return stats;
    }
}
