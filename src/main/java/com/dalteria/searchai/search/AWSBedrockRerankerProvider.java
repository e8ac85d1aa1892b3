package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * AWS Bedrock reranker provider.
 * Uses AWS Signature Version 4 for request signing.
 */
public class AWSBedrockRerankerProvider implements RerankerProvider {

    private static final SBLogger logger;

    private static final MediaType mediaType;

    private static final String serviceName;

    private static final String algorithm;

    private final String accessKeyId;

    private final String secretAccessKey;

    private final String region;

    private final String modelId;

    private final int topN;

    private final int maxLength;

    private final OkHttpClient httpClient;

    private final ObjectMapper objectMapper;

    private volatile boolean running = true;

    /**
     * Creates an AWS Bedrock reranker provider.
     *
     * @param accessKeyId AWS access key ID
     * @param secretAccessKey AWS secret access key
     * @param region AWS region
     * @param modelId Bedrock model ID (a default is used when null)
     * @param topN Default maximum number of results
     */
    public AWSBedrockRerankerProvider(String accessKeyId, String secretAccessKey, String region, String modelId, int topN) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.region = region;
        this.modelId = modelId != null ? modelId : lookupStrings[6];
        this.topN = topN > 0 ? topN : 10;
        this.maxLength = 512;
        this.objectMapper = new ObjectMapper();
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

        logger.info(lookupStrings[9] + region + lookupStrings[4] + this.modelId);
    }

    @Override
    public List<Double> rerank(String query, List<String> documents) throws RerankerException {
        try {
            // Build request body
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(lookupStrings[11], query);
            requestBody.put(lookupStrings[0], documents);
            requestBody.put(lookupStrings[26], documents.size());
            requestBody.put(lookupStrings[30], false);

            String bodyJson = objectMapper.writeValueAsString(requestBody);

            // Build the endpoint URL
            String host = lookupStrings[45] + region + lookupStrings[17];
            String endpoint = lookupStrings[33] + host + lookupStrings[43] + modelId + lookupStrings[28];

            // Create signed request
            Request request = buildRequest(endpoint, host, bodyJson);

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    ResponseBody errorBody = response.body();
                    String errorStr = errorBody != null ? response.body().string() : lookupStrings[48];
                    throw new RerankerException(lookupStrings[8] + response.code() + lookupStrings[27] + errorStr);
                }

                String responseBody = response.body().string();
                JsonNode root = objectMapper.readTree(responseBody);
                JsonNode results = root.get(lookupStrings[1]);

                if (results == null || !results.isArray()) {
                    throw new RerankerException(lookupStrings[41]);
                }

                // Create array and fill with zeros
                Double[] scores = new Double[documents.size()];
                Arrays.fill(scores, 0.0);

                // Fill in the scores from results
                for (JsonNode result : results) {
                    int index = result.get(lookupStrings[3]).asInt();
                    double score = result.get(lookupStrings[37]).asDouble();
                    if (index >= 0 && index < scores.length) {
                        scores[index] = score;
                    }
                }

                return Arrays.asList(scores);
            }
        } catch (RerankerException e) {
            throw e;
        } catch (Exception e) {
            throw new RerankerException(lookupStrings[46] + e.getMessage(), e);
        }
    }

    @Override
    public List<RankedResult> rerankTopN(String query, List<String> documents, int topN) throws RerankerException {
        List<Double> scores = rerank(query, documents);
        return IntStream.range(0, documents.size())
            .mapToObj(i -> new RankedResult(i, scores.get(i), documents.get(i)))
            .sorted(Comparator.comparingDouble(RankedResult::getScore).reversed())
            .limit(topN)
            .collect(Collectors.toList());
    }

    /**
     * Builds a signed HTTP request for AWS Bedrock.
     */
    private Request buildRequest(String endpoint, String host, String body) throws Exception {
        URL url = new URL(endpoint);
        String path = url.getPath();

        SimpleDateFormat amzDateFormat = new SimpleDateFormat(lookupStrings[31]);
        SimpleDateFormat dateStampFormat = new SimpleDateFormat(lookupStrings[47]);
        amzDateFormat.setTimeZone(TimeZone.getTimeZone(lookupStrings[19]));
        dateStampFormat.setTimeZone(TimeZone.getTimeZone(lookupStrings[22]));

        Date now = new Date();
        String amzDate = amzDateFormat.format(now);
        String dateStamp = dateStampFormat.format(now);

        // Create canonical request
        String method = lookupStrings[29];
        String canonicalUri = path;
        String canonicalQueryString = "";
        String payloadHash = sha256Hex(body);
        String canonicalHeaders = lookupStrings[21] + host + lookupStrings[2] + amzDate + "\n";
        String signedHeaders = lookupStrings[15];

        String canonicalRequest = method + "\n" +
            canonicalUri + "\n" +
            canonicalQueryString + "\n" +
            canonicalHeaders + "\n" +
            signedHeaders + "\n" +
            payloadHash;

        // Create string to sign
        String credentialScope = dateStamp + "" + region + lookupStrings[23];
        String hashedCanonicalRequest = sha256Hex(canonicalRequest);
        String stringToSign = lookupStrings[10] +
            amzDate + "\n" +
            credentialScope + "\n" +
            hashedCanonicalRequest;

        // Calculate signature
        byte[] signingKey = deriveSigningKey(secretAccessKey, dateStamp, region, serviceName);
        String signature = hmacHex(signingKey, stringToSign);

        // Create authorization header
        String authorizationHeader = lookupStrings[44] + accessKeyId + "" + credentialScope + lookupStrings[34] + signedHeaders + lookupStrings[32] + signature;

        return new Request.Builder()
            .url(endpoint)
            .post(RequestBody.create(body, mediaType))
            .addHeader(lookupStrings[39], lookupStrings[40])
            .addHeader(lookupStrings[13], host)
            .addHeader(lookupStrings[16], amzDate)
            .addHeader(lookupStrings[12], authorizationHeader)
            .build();
    }

    /**
     * Derives the AWS Signature Version 4 signing key.
     */
    private byte[] deriveSigningKey(String secretKey, String dateStamp, String region, String serviceName) throws Exception {
        byte[] kDate = hmacSha256((lookupStrings[18] + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
        byte[] kRegion = hmacSha256(kDate, region);
        byte[] kService = hmacSha256(kRegion, serviceName);
        return hmacSha256(kService, lookupStrings[42]);
    }

    /**
     * Computes an HMAC of the data with the given key.
     */
    private byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(lookupStrings[5]);
        mac.init(new SecretKeySpec(key, lookupStrings[14]));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Computes an HMAC and returns it as a hex string.
     */
    private String hmacHex(byte[] key, String data) throws Exception {
        return toHex(hmacSha256(key, data));
    }

    /**
     * Computes a digest of the data and returns it as a hex string.
     */
    private String sha256Hex(String data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(lookupStrings[24]);
        byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
        return toHex(hash);
    }

    /**
     * Converts byte array to hex string.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(lookupStrings[36], b));
        }
        return sb.toString();
    }

    @Override
    public String getName() {
        return lookupStrings[35];
    }

    @Override
    public String getModel() {
        return modelId;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public boolean isAvailable() {
        return running && accessKeyId != null && !accessKeyId.isEmpty() &&
               secretAccessKey != null && !secretAccessKey.isEmpty();
    }

    @Override
    public void shutdown() {
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        running = false;
    }

    private static final String[] lookupStrings;

    // Decodes the string table used throughout this class
    static {
        String[] decoded = new String[49];
        int decodedIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int key = 4;
        boolean secondPart = false;
        int position = -1;
        while (true) {
            position++;
            char[] array = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < array.length; i++) {
                array[i] = (char) (array[i]
                        ^ (key ^ (i % 7 == 0 ? ',' : i % 7 == 1 ? '\t' : i % 7 == 2 ? '\u0006' :
                        i % 7 == 3 ? '\\'
                                : i % 7 == 4 ? 's' : i % 7 == 5 ? ')' : 'i')));
            }
            decoded[decodedIndex++] = new String(array).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\b';
            key = 107;
            secondPart = true;
            position = -1;
        }
        lookupStrings = decoded;
        algorithm = lookupStrings[7];
        serviceName = lookupStrings[25];
        logger = new SBLogger(lookupStrings[20]);
        mediaType = MediaType.parse(lookupStrings[38]);
    }
}
