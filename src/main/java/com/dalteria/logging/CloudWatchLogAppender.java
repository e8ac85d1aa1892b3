package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends log entries to CloudWatch Logs over HTTP.
 * Each request is signed with an HMAC key derived from the secret key, without an SDK.
 *
 * Configuration:
 *   - Access key and secret key for authentication
 *   - Region
 *   - Log group name
 *   - Log stream name (defaults to the hostname, or can be set)
 */
public class CloudWatchLogAppender extends ExternalLogAppender {

    private static volatile CloudWatchLogAppender instance;

    private String accessKey;
    private String secretKey;
    private String region = STRINGS[59];
    private String logGroupName;
    private String logStreamName;

    private static final String RESERVED_NAME;
    private static final String RESERVED_VALUE;

    private volatile String sequenceToken;
    private volatile boolean logGroupReady = false;
    private volatile boolean logStreamReady = false;

    private static final String[] STRINGS;

    // Decodes the string table used throughout this class
    static {
        String[] table = new String[86];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\t';
        int position = -1;
        int key = 21;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 104;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\u0002';
            position = -1;
            key = 120;
            secondPart = true;
        }
        STRINGS = table;
        RESERVED_VALUE = STRINGS[22];
        RESERVED_NAME = STRINGS[82];
    }

    private CloudWatchLogAppender() {
        super(STRINGS[15]);
        try {
            logStreamName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logStreamName = STRINGS[80] + System.currentTimeMillis();
        }
    }

    public static CloudWatchLogAppender getInstance() {
        if (instance == null) {
            synchronized (CloudWatchLogAppender.class) {
                if (instance == null) {
                    instance = new CloudWatchLogAppender();
                }
            }
        }
        return instance;
    }

    public void configure(String accessKeyId, String secretAccessKey, String region, String logGroupName) {
        this.accessKey = accessKeyId;
        this.secretKey = secretAccessKey;
        if (region != null && !region.isEmpty()) {
            this.region = region;
        }
        this.logGroupName = logGroupName;
    }

    public void setLogStreamName(String logStreamName) {
        this.logStreamName = logStreamName;
    }

    public String getRegion() {
        return region;
    }

    public String getLogGroupName() {
        return logGroupName;
    }

    public String getLogStreamName() {
        return logStreamName;
    }

    @Override
    protected boolean validateConfig() {
        if (accessKey == null || accessKey.isEmpty()) {
            System.err.println(STRINGS[85]);
            return false;
        }
        if (secretKey == null || secretKey.isEmpty()) {
            System.err.println(STRINGS[8]);
            return false;
        }
        if (logGroupName == null || logGroupName.isEmpty()) {
            System.err.println(STRINGS[34]);
            return false;
        }
        return true;
    }

    @Override
    protected String getEndpointUrl() {
        return STRINGS[28] + region + STRINGS[35];
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Headers are set in sendRequest (each request is signed separately)
        return new HashMap<>();
    }

    @Override
    protected String formatBatch(List<LogEntry> logs) {
        ObjectNode payload = mapper.createObjectNode();
        payload.put(STRINGS[42], logGroupName);
        payload.put(STRINGS[11], logStreamName);

        if (sequenceToken != null) {
            payload.put(STRINGS[31], sequenceToken);
        }

        ArrayNode logEvents = mapper.createArrayNode();
        for (LogEntry log : logs) {
            ObjectNode event = mapper.createObjectNode();

            // Convert timestamp to epoch milliseconds
            long timestampMs;
            try {
                Instant instant = Instant.parse(log.timestamp);
                timestampMs = instant.toEpochMilli();
            } catch (Exception e) {
                sLogger.warn(STRINGS[16] + e.getMessage());
                timestampMs = System.currentTimeMillis();
            }
            event.put(STRINGS[25], timestampMs);

            // Message as JSON
            ObjectNode message = mapper.createObjectNode();
            message.put(STRINGS[14], log.level);
            message.put(STRINGS[38], log.logger);
            message.put(STRINGS[44], log.message);
            message.put(STRINGS[1], log.thread);
            if (log.errorType != null) {
                message.put(STRINGS[54], log.errorType);
                message.put(STRINGS[56], log.errorMessage);
                if (log.stackTrace != null) {
                    // Truncate stack trace if too long
                    String stack = log.stackTrace;
                    if (stack.length() > 50000) {
                        stack = stack.substring(0, 50000) + STRINGS[81];
                    }
                    message.put(STRINGS[6], stack);
                }
            }
            if (log.context != null && !log.context.isEmpty()) {
                message.set(STRINGS[26], mapper.valueToTree(log.context));
            }

            try {
                event.put(STRINGS[62], mapper.writeValueAsString(message));
            } catch (Exception e) {
                event.put(STRINGS[62], log.message);
            }

            logEvents.add(event);
        }

        payload.set(STRINGS[0], logEvents);

        try {
            return mapper.writeValueAsString(payload);
        } catch (Exception e) {
            System.err.println(STRINGS[3] + e.getMessage());
            return STRINGS[84];
        }
    }

    @Override
    protected void sendWithRetry(String json) throws IOException, InterruptedException {
        // Ensure log group and stream exist
        ensureLogGroup();
        ensureLogStream();

        IOException lastException = null;

        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                if (attempt > 0) {
                    retryCount.incrementAndGet();
                    long delay = retryDelayMs * (long) Math.pow(2, attempt - 1);
                    Thread.sleep(delay);
                }

                String response = sendRequest(STRINGS[47], json);

                // Update sequence token from response
                try {
                    ObjectNode responseNode = (ObjectNode) mapper.readTree(response);
                    if (responseNode.has(STRINGS[65])) {
                        sequenceToken = responseNode.get(STRINGS[10]).asText();
                    }
                } catch (Exception e) {
                    // Ignore parse errors
                }

                return;

            } catch (IOException e) {
                lastException = e;
                if (e.getMessage() != null && e.getMessage().contains(STRINGS[5])) {
                    try {
                        String errorMsg = e.getMessage();
                        int idx = errorMsg.indexOf(STRINGS[40]);
                        if (idx > 0) {
                            sequenceToken = null;
                        }
                    } catch (Exception ex) {
                        sLogger.warn(STRINGS[12] + ex.getMessage());
                    }
                }
            }
        }

        if (lastException != null) {
            throw lastException;
        }
    }

    private String sendRequest(String target, String payload) throws IOException, InterruptedException {
        String endpoint = getEndpointUrl();
        String host = STRINGS[58] + region + STRINGS[29];

        Instant now = Instant.now();
        String amzDate = DateTimeFormatter.ofPattern(STRINGS[76]).withZone(ZoneOffset.UTC).format(now);
        String dateStamp = DateTimeFormatter.ofPattern(STRINGS[60]).withZone(ZoneOffset.UTC).format(now);

        String method = STRINGS[70];
        String canonicalUri = "";
        String canonicalQueryString = "";

        // Create canonical request
        String payloadHash = sha256Hex(payload);
        String canonicalHeaders = STRINGS[18] + host + STRINGS[64] + amzDate + STRINGS[63] + target + "\n";
        String signedHeaders = STRINGS[19];

        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQueryString + "\n" +
                                  canonicalHeaders + "\n" + signedHeaders + "\n" + payloadHash;

        // Create string to sign
        String credentialScope = dateStamp + "" + region + STRINGS[78];
        String stringToSign = STRINGS[41] + amzDate + "\n" + credentialScope + "\n" +
                              sha256Hex(canonicalRequest);

        // Calculate signature
        byte[] signingKey = deriveSigningKey(secretKey, dateStamp, region, STRINGS[9]);
        String signature = hmacSha256Hex(signingKey, stringToSign);

        // Create authorization header
        String authorizationHeader = STRINGS[48] + accessKey + "" + credentialScope +
                                     STRINGS[52] + signedHeaders + STRINGS[61] + signature;

        // Send request
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .header(STRINGS[21], STRINGS[30])
            .header(STRINGS[24], host)
            .header(STRINGS[51], amzDate)
            .header(STRINGS[23], STRINGS[36] + target)
            .header(STRINGS[74], authorizationHeader)
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(STRINGS[53] + response.statusCode() + STRINGS[72] + response.body());
        }

        return response.body();
    }

    private void ensureLogGroup() throws IOException, InterruptedException {
        if (logGroupReady) return;

        String payload = STRINGS[73] + logGroupName + STRINGS[13];
        try {
            sendRequest(STRINGS[2], payload);
            logGroupReady = true;
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains(STRINGS[43])) {
                logGroupReady = true; // Already exists
            } else {
                throw e;
            }
        }
    }

    private void ensureLogStream() throws IOException, InterruptedException {
        if (logStreamReady) return;

        String payload = STRINGS[20] + logGroupName + STRINGS[69] + logStreamName + STRINGS[45];
        try {
            sendRequest(STRINGS[83], payload);
            logStreamReady = true;
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains(STRINGS[75])) {
                logStreamReady = true; // Already exists
            } else {
                throw e;
            }
        }
    }

    // Request signing helper methods

    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(STRINGS[33]);
            mac.init(new SecretKeySpec(key, STRINGS[37]));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[77], e);
        }
    }

    private static String hmacSha256Hex(byte[] key, String data) {
        return toHex(hmacSha256(key, data));
    }

    private static byte[] deriveSigningKey(String secretKey, String dateStamp, String region, String service) {
        byte[] kDate = hmacSha256((STRINGS[67] + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
        byte[] kRegion = hmacSha256(kDate, region);
        byte[] kService = hmacSha256(kRegion, service);
        return hmacSha256(kService, STRINGS[39]);
    }

    private static String sha256Hex(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance(STRINGS[68]);
            byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
            return toHex(hash);
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[27], e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(STRINGS[46], b));
        }
        return sb.toString();
    }

    @Override
    public ObjectNode getStats() {
        ObjectNode stats = super.getStats();
        stats.put(STRINGS[49], region);
        stats.put(STRINGS[42], logGroupName);
        stats.put(STRINGS[11], logStreamName);
        stats.put(STRINGS[4], logGroupReady);
        stats.put(STRINGS[50], logStreamReady);
        return stats;
    }

    public ObjectNode getConfig() {
        ObjectNode config = mapper.createObjectNode();
        config.put(STRINGS[71], accessKey != null && !accessKey.isEmpty());
        config.put(STRINGS[79], region);
        config.put(STRINGS[57], getEndpointUrl());
        config.put(STRINGS[32], logGroupName);
        config.put(STRINGS[55], logStreamName);
        config.put(STRINGS[17], bufferSize);
        config.put(STRINGS[66], batchSize);
        config.put(STRINGS[7], flushIntervalMs);
        return config;
    }
}
