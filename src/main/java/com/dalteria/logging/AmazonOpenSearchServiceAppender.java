package com.dalteria.logging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Log appender for Amazon OpenSearch Service.
 * Uses basic authentication, or signs each request itself when IAM credentials are configured.
 */
public class AmazonOpenSearchServiceAppender extends ExternalLogAppender {

    private String endpointBase;
    private String region;

    private String accessKeyId;
    private String secretAccessKey;

    private String username;
    private String password;

    private String indexPrefix = strings[19];

    private boolean useIam = false;

    private static final String serviceName;
    private static final String signingAlgorithm;
    private static final String credentialPrefix;
    private static final String signingKeyPrefix;
    private static final String scopeTerminator;

    private static final DateTimeFormatter amzDateFormatter;
    private static final DateTimeFormatter dateStampFormatter;
    private static final DateTimeFormatter indexDateFormatter;

    public AmazonOpenSearchServiceAppender() {
        super(strings[87]);
    }

    public void configureWithIam(String endpoint, String region, String accessKeyId, String secretAccessKey) {
        this.endpointBase = normalizeEndpoint(endpoint);
        this.region = region;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.useIam = true;
        this.username = null;
        this.password = null;
    }

    public void configureWithBasicAuth(String endpoint, String region, String username, String password) {
        this.endpointBase = normalizeEndpoint(endpoint);
        this.region = region;
        this.username = username;
        this.password = password;
        this.useIam = false;
        this.accessKeyId = null;
        this.secretAccessKey = null;
    }

    public void setIndexPrefix(String indexPrefix) {
        this.indexPrefix = indexPrefix;
    }

    private String normalizeEndpoint(String endpoint) {
        if (endpoint != null) {
            endpoint = endpoint.trim();
        } else {
            return null;
        }
        if (!endpoint.startsWith(strings[65])) {
            endpoint = strings[20] + endpoint;
        }
        if (endpoint.endsWith("")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint;
    }

    @Override
    protected boolean validateConfig() {
        if (endpointBase == null || endpointBase.isEmpty()) {
            return false;
        }
        if (useIam) {
            return accessKeyId != null && !accessKeyId.isEmpty() 
                && secretAccessKey != null && !secretAccessKey.isEmpty()
                && region != null && !region.isEmpty();
        } else {
            return username != null && !username.isEmpty()
                && password != null && !password.isEmpty();
        }
    }

    @Override
    protected String getEndpointUrl() {
        return endpointBase + strings[5];
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(strings[96], strings[85]);
        if (!useIam) {
            if (username != null && password != null) {
                String credentials = username + "" + password;
                String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                headers.put(strings[106], strings[63] + encoded);
            }
        }
        return headers;
    }

    @Override
    protected String formatBatch(List<LogEntry> entries) {
        StringBuilder ndjson = new StringBuilder();
        String dateSuffix = indexDateFormatter.format(Instant.now());

        for (LogEntry entry : entries) {
            String logger = entry.logger != null ? entry.logger.replace("", "") : strings[17];
            String indexName = indexPrefix + "" + logger + "" + dateSuffix;

            ObjectNode action = mapper.createObjectNode();
            ObjectNode indexAction = mapper.createObjectNode();
            indexAction.put(strings[34], indexName);
            action.set(strings[8], indexAction);

            try {
                ndjson.append(mapper.writeValueAsString(action)).append("\n");
                ObjectNode document = buildDocument(entry);
                ndjson.append(mapper.writeValueAsString(document)).append("\n");
            } catch (Exception e) {
                System.err.println(strings[30] + e.getMessage());
            }
        }

        return ndjson.toString();
    }

    @Override
    protected void sendWithRetry(String payload) throws IOException, InterruptedException {
        if (!useIam) {
            super.sendWithRetry(payload);
            return;
        }

        IOException lastException = null;

        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                if (attempt > 0) {
                    retryCount.incrementAndGet();
                    long delay = retryDelayMs * (long) Math.pow(2, attempt - 1);
                    Thread.sleep(delay);
                }

                HttpRequest request = buildRequest(getEndpointUrl(), payload);
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    if (response.body().contains(strings[42])) {
                        System.err.println(strings[7]);
                    }
                    return;
                } else if (response.statusCode() >= 400 && response.statusCode() < 500) {
                    throw new IOException(strings[95] + response.statusCode() + strings[14] + response.body());
                } else {
                    lastException = new IOException(strings[88] + response.statusCode() + strings[1] + response.body());
                }

            } catch (IOException e) {
                lastException = e;
            } catch (Exception e) {
                lastException = new IOException(e.getMessage(), e);
            }
        }

        if (lastException != null) {
            throw (lastException instanceof IOException) ? (IOException) lastException : new IOException(lastException);
        }
    }

    private ObjectNode buildDocument(LogEntry entry) {
        ObjectNode doc = mapper.createObjectNode();

        doc.put(strings[39], entry.timestamp != null ? entry.timestamp : timestampFormatter.format(Instant.now()));
        doc.put(strings[22], entry.message);

        ObjectNode labels = mapper.createObjectNode();
        labels.put(strings[10], strings[83]);
        doc.set(strings[50], labels);

        ObjectNode log = mapper.createObjectNode();
        log.put(strings[68], entry.level != null ? entry.level.toLowerCase() : strings[94]);
        log.put(strings[3], entry.logger != null ? entry.logger : strings[17]);
        doc.set(strings[62], log);

        ObjectNode logFile = mapper.createObjectNode();
        logFile.put(strings[46], strings[24]);
        logFile.put(strings[0], strings[11]);
        logFile.put(strings[47], strings[91]);
        doc.set(strings[81], logFile);

        ObjectNode host = mapper.createObjectNode();
        host.put(strings[41], entry.host != null ? entry.host : localHostName);
        host.put(strings[43], entry.host != null ? entry.host : localHostName);
        doc.set(strings[90], host);

        ObjectNode cloud = mapper.createObjectNode();
        cloud.put(strings[78], strings[66]);
        cloud.put(strings[72], strings[71]);
        if (region != null) {
            cloud.put(strings[70], region);
        }
        doc.set(strings[56], cloud);

        ObjectNode process = mapper.createObjectNode();
        ObjectNode thread = mapper.createObjectNode();
        thread.put(strings[43], entry.thread != null ? entry.thread : strings[17]);
        process.set(strings[6], thread);
        doc.set(strings[101], process);

        ObjectNode event = mapper.createObjectNode();
        event.put(strings[74], strings[69]);
        event.put(strings[60], strings[75]);
        
        String level = entry.level != null ? entry.level.toUpperCase() : strings[37];
        if (strings[26].equals(level) || strings[98].equals(level)) {
            event.put(strings[9], strings[54]);
            event.put(strings[80], strings[49]);
        } else if (strings[59].equals(level)) {
            event.put(strings[9], strings[44]);
            event.put(strings[25], strings[17]);
        } else {
            event.put(strings[9], strings[44]);
            event.put(strings[25], strings[4]);
        }
        doc.set(strings[104], event);

        if (entry.errorType != null) {
            ObjectNode error = mapper.createObjectNode();
            error.put(strings[9], entry.errorType);
            if (entry.errorMessage != null) {
                error.put(strings[51], entry.errorMessage);
            }
            if (entry.stackTrace != null) {
                String stack = entry.stackTrace;
                if (stack.length() > 10000) {
                    stack = stack.substring(0, 10000) + strings[84];
                }
                error.put(strings[21], stack);
            }
            doc.set(strings[15], error);
        }

        if (entry.context != null && !entry.context.isEmpty()) {
            ObjectNode labels_extra = mapper.createObjectNode();
            entry.context.forEach(labels_extra::put);
            doc.set(strings[89], labels_extra);
        }

        return doc;
    }

    private HttpRequest buildRequest(String url, String payload) throws Exception {
        URI uri = URI.create(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            path = "";
        }

        Instant now = Instant.now();
        String amzDate = amzDateFormatter.format(now);
        String dateStamp = dateStampFormatter.format(now);

        String method = strings[45];
        String canonicalUri = path;
        String canonicalQueryString = "";
        String payloadHash = sha256Hex(payload);

        TreeMap<String, String> headers = new TreeMap<>();
        headers.put(strings[105], strings[64]);
        headers.put(strings[16], host);
        headers.put(strings[36], amzDate);
        headers.put(strings[23], payloadHash);

        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            canonicalHeaders.append(h.getKey().toLowerCase()).append("").append(h.getValue().trim()).append("\n");
            if (signedHeaders.length() > 0) {
                signedHeaders.append("");
            }
            signedHeaders.append(h.getKey().toLowerCase());
        }

        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQueryString + "\n"
                + canonicalHeaders + "\n" + signedHeaders + "\n" + payloadHash;

        String credentialScope = dateStamp + "" + region + strings[53];
        String stringToSign = strings[102] + amzDate + "\n" + credentialScope + "\n" + sha256Hex(canonicalRequest);

        byte[] signingKey = getSigningKey(secretAccessKey, dateStamp, region, strings[12]);
        String signature = hmacSha256Hex(signingKey, stringToSign);

        String authHeader = strings[93] + accessKeyId + "" + credentialScope + strings[61] + signedHeaders
                + strings[67] + signature;

        return HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(requestTimeoutSeconds))
                .header(strings[35], strings[64])
                .header(strings[2], host)
                .header(strings[73], amzDate)
                .header(strings[48], payloadHash)
                .header(strings[99], authHeader)
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();
    }

    private byte[] getSigningKey(String secretKey, String dateStamp, String regionName, String serviceNameParam) throws Exception {
        byte[] kDate = hmacSha256((strings[107] + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
        byte[] kRegion = hmacSha256(kDate, regionName);
        byte[] kService = hmacSha256(kRegion, serviceNameParam);
        byte[] kSigning = hmacSha256(kService, strings[92]);
        return kSigning;
    }

    private byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(strings[28]);
        mac.init(new SecretKeySpec(key, strings[58]));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private String hmacSha256Hex(byte[] key, String data) throws Exception {
        return toHex(hmacSha256(key, data));
    }

    private String sha256Hex(String data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(strings[77]);
        byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
        return toHex(hash);
    }

    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(strings[31], b));
        }
        return hex.toString();
    }

    @Override
    public ObjectNode getStats() {
        ObjectNode stats = super.getStats();
        stats.put(strings[82], endpointBase != null ? endpointBase : strings[97]);
        stats.put(strings[76], region != null ? region : strings[33]);
        stats.put(strings[100], useIam ? strings[57] : strings[27]);
        stats.put(strings[38], indexPrefix);
        return stats;
    }

    private static final DateTimeFormatter timestampFormatter;
    private static final String localHostName;

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return strings[29];
        }
    }

    private static final String[] strings;

    // Decodes the string table from two XOR-encoded blobs of length-prefixed chunks.
    static {
        String[] decoded = new String[108];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 25;
        boolean secondBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 15;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = '\r';
            pos = -1;
            key = 40;
            secondBlob = true;
        }
        strings = decoded;
        signingKeyPrefix = strings[103];
        serviceName = strings[86];
        scopeTerminator = strings[18];
        signingAlgorithm = strings[79];
        credentialPrefix = strings[52];
        localHostName = localHostName();
        timestampFormatter = DateTimeFormatter.ofPattern(strings[40]).withZone(ZoneOffset.UTC);
        amzDateFormatter = DateTimeFormatter.ofPattern(strings[13]).withZone(ZoneOffset.UTC);
        dateStampFormatter = DateTimeFormatter.ofPattern(strings[55]).withZone(ZoneOffset.UTC);
        indexDateFormatter = DateTimeFormatter.ofPattern(strings[32]).withZone(ZoneOffset.UTC);
    }
}
