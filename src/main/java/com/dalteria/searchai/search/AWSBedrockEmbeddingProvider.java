/*
 * Turns text into float vectors by posting each text as JSON to a regional endpoint built from the
 * region and model id, then reading a numeric array back from the response. embedBatch drives the
 * work, calling embedText once per text in order; embedText has buildRequest sign the call through
 * deriveSigningKey, hmacHex and sha256Hex. Header names, formats, JSON keys and messages all come
 * from a shared string table, which the static initializer decodes before it sets the logger, name
 * and media type. One OkHttpClient serves every call until shutdown releases it and clears the
 * active flag.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.SBLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AWS Bedrock embedding provider implementation.
 *
 * Uses AWS Signature Version 4 for
 * authentication.
 */
public class AWSBedrockEmbeddingProvider
    implements EmbeddingProvider
{

  private static final SBLogger logger;

  private static final MediaType mediaType;
  private static final String name;
  private static final String serviceName;

  private final String accessKeyId;
  private final String secretAccessKey;
  private final String region;
  private final String modelId;
  private final int dimension;
  private final OkHttpClient httpClient;
  private final ObjectMapper objectMapper;
  /**
   * Volatile so that a shutdown on one thread is seen by isAvailable on others.
   */
  private volatile boolean active = true;

  private static final String[] strings;

  public AWSBedrockEmbeddingProvider(String accessKeyId, String secretAccessKey, String region, String modelId,
      int dimension) {
    this.accessKeyId = accessKeyId;
    this.secretAccessKey = secretAccessKey;
    this.region = region;
    this.modelId = modelId;
    this.dimension = dimension;
    this.objectMapper = new ObjectMapper();
    // One client is built per provider and reused for every request.
    this.httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();

    logger.info(strings[12] + region + strings[40] + modelId);
  }

  @Override
  public float[] embed(String text)
      throws EmbeddingException {
    // The batch holds exactly one text, so a successful batch returns exactly one vector.
    List<float[]> results = embedBatch(List.of(text));
    return results.get(0);
  }

  @Override
  public List<float[]> embedBatch(List<String> texts)
      throws EmbeddingException {
    List<float[]> results = new ArrayList<>();
    // Texts are embedded one HTTP call at a time, in order. The first failure aborts the whole
    // batch and drops the vectors already computed. An empty list makes no calls and returns an
    // empty list.
    for (String text : texts) {
      try {
        results.add(embedText(text));
      } catch (Exception e) {
        throw new EmbeddingException(strings[13] + e.getMessage(), e);
      }
    }
    return results;
  }

  private float[] embedText(String text)
      throws EmbeddingException {
    try {
      // Build the request body
      Map<String, Object> requestBody = new HashMap<>();
      requestBody.put(strings[16], text);

      String jsonBody = objectMapper.writeValueAsString(requestBody);

      // Build the endpoint URL
      String endpoint = strings[42] + region + strings[39];

      // Build and sign the request
      Request request = buildRequest(strings[30] + endpoint + strings[27] + modelId + strings[31],
          endpoint, jsonBody);

      try (Response response = httpClient.newCall(request).execute()) {
        if (!response.isSuccessful()) {
          // The error body is read before throwing so that the service's own message reaches the
          // caller.
          String errorBody = response.body() != null ? response.body().string() : strings[15];
          throw new EmbeddingException(
              strings[24] + response.code() + strings[37] + errorBody);
        }

        String responseBody = response.body().string();
        JsonNode jsonResponse = objectMapper.readTree(responseBody);

        // Parse the embedding from response
        JsonNode embeddingNode = jsonResponse.get(strings[43]);
        // A missing or non-array field is reported as an error rather than returning an empty
        // vector.
        if (embeddingNode == null || !embeddingNode.isArray()) {
          throw new EmbeddingException(strings[18]);
        }

        // The vector length follows the response, not the configured dimension. Each value is
        // narrowed from double to float.
        float[] embedding = new float[embeddingNode.size()];
        for (int i = 0; i < embeddingNode.size(); i++) {
          embedding[i] = (float) embeddingNode.get(i).asDouble();
        }

        return embedding;
      }
    } catch (EmbeddingException e) {
      // Rethrown unchanged so that the message is not prefixed a second time by the generic
      // handler below.
      throw e;
    } catch (Exception e) {
      throw new EmbeddingException(strings[17] + e.getMessage(), e);
    }
  }

  private Request buildRequest(String endpoint, String host, String body)
      throws Exception {
    // Parse the endpoint URL
    java.net.URL url = new java.net.URL(endpoint);
    String path = url.getPath();

    // AWS Signature V4 signing
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(strings[41]);
    SimpleDateFormat dateFormat = new SimpleDateFormat(strings[35]);
    dateTimeFormat.setTimeZone(TimeZone.getTimeZone(strings[7]));
    dateFormat.setTimeZone(TimeZone.getTimeZone(strings[33]));

    // Both stamps come from the same instant, so the date in the scope always matches the date in
    // the header.
    Date now = new Date();
    String amzDate = dateTimeFormat.format(now);
    String dateStamp = dateFormat.format(now);

    // Step 1: Create canonical request
    String canonicalMethod = strings[36];
    String canonicalUri = path;
    String canonicalQueryString = "";
    // Each header line ends in a newline, and the join below adds one more, leaving the blank line
    // the canonical form expects.
    String canonicalHeaders = strings[9] + host + strings[22] + amzDate + "\n";
    String signedHeaders = strings[10];

    // The body hash is part of the signature, so the exact body string signed here must be the one
    // sent.
    String payloadHash = sha256Hex(body);

    String canonicalRequest = canonicalMethod + "\n" + canonicalUri + "\n" +
        canonicalQueryString + "\n" + canonicalHeaders + "\n" +
        signedHeaders + "\n" + payloadHash;

    // Step 2: Create string to sign
    String credentialScope = dateStamp + "" + region + strings[11];
    String stringToSign = strings[23] + amzDate + "\n" +
        credentialScope + "\n" + sha256Hex(canonicalRequest);

    // Step 3: Calculate signature
    byte[] signingKey = deriveSigningKey(secretAccessKey, dateStamp, region, strings[5]);
    String signature = hmacHex(signingKey, stringToSign);

    // Step 4: Add signing information to the request
    String authorizationHeader = strings[25] + accessKeyId + "" +
        credentialScope + strings[3] + signedHeaders + strings[14] + signature;

    // The date and host headers sent must match those in canonicalHeaders, or the signature will
    // not verify.
    return new Request.Builder().url(endpoint)
        .post(RequestBody.create(body, mediaType)).addHeader(strings[1],
            strings[2])
        .addHeader(strings[19], host).addHeader(strings[29], amzDate)
        .addHeader(strings[6], authorizationHeader).build();
  }

  private byte[] deriveSigningKey(String secretKey, String dateStamp, String region, String service)
      throws Exception {
    // Each HMAC output becomes the key for the next step: date, then region, then service, then a
    // fixed terminal string. The secret itself enters only here, behind a fixed prefix.
    byte[] kDate = hmacSha256((strings[38] + secretKey).getBytes(StandardCharsets.UTF_8),
        dateStamp);
    byte[] kRegion = hmacSha256(kDate, region);
    byte[] kService = hmacSha256(kRegion, service);
    byte[] kSigning = hmacSha256(kService, strings[34]);
    return kSigning;
  }

  private byte[] hmacSha256(byte[] key, String data)
      throws Exception {
    // A new Mac is obtained per call, so concurrent signings share no state.
    Mac mac = Mac.getInstance(strings[4]);
    mac.init(new SecretKeySpec(key, strings[26]));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private String hmacHex(byte[] key, String data)
      throws Exception {
    return toHex(hmacSha256(key, data));
  }

  private String sha256Hex(String data)
      throws Exception {
    MessageDigest digest = MessageDigest.getInstance(strings[8]);
    byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
    return toHex(hash);
  }

  private String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Each byte is formatted separately with the table's pattern and appended in order.
      sb.append(String.format(strings[21], b));
    }
    return sb.toString();
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getModel() {
    return modelId;
  }

  @Override
  public boolean isAvailable() {
    // Reports false after shutdown, or when either credential is null or empty. No network check
    // is made.
    return active && accessKeyId != null && !accessKeyId.isEmpty() && secretAccessKey != null &&
        !secretAccessKey.isEmpty();
  }

  @Override
  public void shutdown() {
    // Stops the dispatcher's threads and drops pooled connections; the flag is then cleared so
    // isAvailable reports false.
    httpClient.dispatcher().executorService().shutdown();
    httpClient.connectionPool().evictAll();
    active = false;
  }

  /**
   * Decodes one block of length-prefixed chunks into {@code out}, starting at
   * {@code count}, and returns the next free index.
   */
  private static int decodeBlock(String encoded, int firstLength, int key, String[] out, int count) {
    // The first chunk's length is passed in. Every later length is read from the character that
    // follows the previous chunk.
    int chunkLength = firstLength;
    // Starts at -1 so that the increment at the top of the loop lands on 0 for the first chunk and
    // skips each length character after that. For example, with a first length of 7, characters 0
    // to 6 form the first string, the character at 7 gives the next length, and the next chunk
    // starts at 8.
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        // The mask cycles through seven values by position within the chunk, restarting at each
        // chunk, and is combined with the block's key.
        switch (k % 7) {
          case 0:
            mask = 92;
            break;
          case 1:
            mask = 65;
            break;
          case 2:
            mask = 121;
            break;
          case 3:
            mask = 40;
            break;
          case 4:
            mask = 68;
            break;
          case 5:
            mask = 14;
            break;
          default:
            mask = 9;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      // Decoded strings are interned and stored at consecutive indices.
      out[count++] = new String(chars).intern();
      pos += chunkLength;
      // Decoding stops when a chunk ends at or past the end of the input, so the input must end
      // exactly after a chunk.
      if (pos >= encoded.length()) {
        return count;
      }
      chunkLength = encoded.charAt(pos);
    }
  }

  static {
    // Sized for the entries read by the two blocks together. The second block continues at the
    // index where the first one stopped.
    String[] decoded = new String[44];
    int count = decodeBlock("", 7, 125, decoded, 0);
    decodeBlock("", 16, 33, decoded, count);
    // The table must be filled before the fields below read from it, and before the constructor's
    // log call uses the logger.
    strings = decoded;
    name = strings[0];
    serviceName = strings[28];
    logger = new SBLogger(strings[20]);
    mediaType = MediaType.parse(strings[32]);
  }
}
