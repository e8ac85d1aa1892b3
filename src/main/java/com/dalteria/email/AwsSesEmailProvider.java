/*
 * Sends HTML email by posting a JSON body to a regional HTTPS endpoint, signing each request by
 * hand with JDK digest and MAC classes. The constructor reads the region and credentials from a
 * config map. sendEmail builds the body from escaped fragments, passes it to buildSignedHeaders,
 * attaches the returned headers and posts through one shared HttpClient. Signing chains sha256Hex,
 * deriveSigningKey and hmacSha256Hex. Every text constant comes from a static table filled when
 * the class loads, so that table must be ready before any method runs.
 */
package com.dalteria.email;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS SES Email Provider implementation.
 *
 * <p>Uses the AWS SES REST API with Signature Version 4 (SigV4) request signing.
 * Implemented using Java's built-in HttpClient and MessageDigest — no external
 * AWS SDK is required.
 */
public class AwsSesEmailProvider implements EmailProvider {

    private static final Logger LOG;
    private static final HttpClient httpClient;
    private static final String[] strings;

    // Decodes the string constants used by this class.
    static {
        // Fills the strings table by cutting the encoded text into chunks and transforming each
        // chunk's characters in place. After the first chunk, each chunk is preceded by a
        // character whose code gives its length. The mode value decides whether a second pass
        // follows or the table is published.
        String[] decoded = new String[54];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '#';
        int position = -1;
        outer:
        while (true) {
            int seed = 116;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                // The table, logger and client are assigned only after the last
                                // chunk of the second pass, so all three static finals get their
                                // values in one place before class initialization ends.
                                strings = decoded;
                                LOG = LoggerFactory.getLogger(AwsSesEmailProvider.class);
                                httpClient = HttpClient.newHttpClient();
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                // Once the first text is used up, decoding restarts on a second
                                // text with a fresh length and position. The seed also changes,
                                // and mode 0 marks this pass so that its end publishes the table.
                                encoded = "";
                                encodedLength = encoded.length();
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        seed = 39;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int key;
                    // The key cycles with period 7 over the character index and is combined with
                    // the current pass's seed before the XOR.
                    switch (index % 7) {
                        case 0:
                            key = 34;
                            break;
                        case 1:
                            key = 112;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 39;
                            break;
                        case 4:
                            key = 43;
                            break;
                        case 5:
                            key = 6;
                            break;
                        default:
                            key = 126;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    /**
     * Region and credentials are trimmed once at construction and never change; isConfigured and
     * the signing code read them directly.
     */
    private final String region;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, Object> config;

    /**
     * Creates an AWS SES email provider.
     *
     * @param config configuration map holding AWS SES credentials and region
     */
    public AwsSesEmailProvider(Map<String, Object> config) {
        this.config = config;
        // The region falls back to a table default when its key is missing, while both credentials
        // fall back to empty strings, which isConfigured treats as unconfigured.
        this.region = config.getOrDefault(strings[28], strings[49]).toString().trim();
        this.accessKey = config.getOrDefault(strings[2], "").toString().trim();
        this.secretKey = config.getOrDefault(strings[12], "").toString().trim();
    }

    @Override
    public boolean sendEmail(String to, String subject, String htmlContent,
                             String fromEmail, String fromName) {
        // Delegates with no CC list and no attachment list, so the full overload's null checks
        // decide which parts are left out.
        return sendEmail(to, subject, htmlContent, fromEmail, fromName, null, null);
    }

    @Override
    public boolean sendEmail(String to, String subject, String htmlContent,
                             String fromEmail, String fromName,
                             List<String> cc, List<String> attachmentUrls) {
        try {
            // With a non-empty display name, the sender becomes the name joined to the address by
            // a table separator; a null or empty name leaves the bare address.
            String actualFrom = (fromName != null && !fromName.isEmpty())
                    ? fromName + strings[43] + fromEmail + ""
                    : fromEmail;

            // The JSON is assembled from fixed fragments around values passed through escapeText,
            // so any caller text added to the body must also go through escapeText to keep the
            // JSON well-formed.
            StringBuilder jsonBody = new StringBuilder();
            jsonBody.append("");
            jsonBody.append(strings[37]).append(escapeText(actualFrom)).append(strings[36]);
            jsonBody.append(strings[14]).append(escapeText(to)).append(strings[45]);
            // The CC block is emitted only for a non-null, non-empty list, and a separator goes
            // before every entry except the first.
            boolean hasCc = cc != null && !cc.isEmpty();
            if (hasCc) {
                jsonBody.append(strings[46]);
                for (int i = 0; i < cc.size(); i++) {
                    if (i > 0) jsonBody.append("");
                    jsonBody.append("").append(escapeText(cc.get(i))).append("");
                }
                jsonBody.append("");
            }
            jsonBody.append(strings[25]);
            jsonBody.append(strings[13]);
            jsonBody.append(strings[4]).append(escapeText(subject)).append(strings[22]);
            jsonBody.append(strings[38]).append(escapeText(htmlContent)).append(strings[19]);
            jsonBody.append(strings[39]);
            jsonBody.append("");

            // The endpoint and the signed host are both built from the configured region, so
            // changing the region changes both the URL and the credential scope.
            String endpoint = strings[18] + region + strings[9];
            String body = jsonBody.toString();
            // Headers are signed over this exact body string; altering the body after this point
            // would make the signed payload hash disagree with what is sent.
            Map<String, String> headers = buildSignedHeaders(body);

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header(strings[23], strings[21]);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                reqBuilder.header(header.getKey(), header.getValue());
            }
            HttpRequest request = reqBuilder
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as success; any other status is logged with its response body
            // and reported as false.
            if (response.statusCode() == 200) {
                LOG.debug(strings[26], to);
                return true;
            }
            LOG.error(strings[11], response.statusCode(), response.body());
            return false;

        } catch (Exception e) {
            // Any exception from signing, URI creation or transport is logged and turned into
            // false, so callers get a boolean rather than a thrown exception.
            LOG.error(strings[48], to, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String getProviderName() {
        return strings[41];
    }

    @Override
    public boolean isConfigured() {
        // Requires all three values to be non-empty after trimming; it does not check that the
        // credentials are accepted by the service.
        return !accessKey.isEmpty() && !secretKey.isEmpty() && !region.isEmpty();
    }

    // -------------------------------------------------------------------------
    // AWS Signature Version 4 helpers
    // -------------------------------------------------------------------------

    /**
     * Builds the set of signed headers required for an AWS SES request.
     *
     * @param body the JSON request body
     * @return map of header name → header value to be attached to the request
     * @throws Exception if any cryptographic operation fails
     */
    private Map<String, String> buildSignedHeaders(String body) throws Exception {
        // amzDate and dateStamp are both formatted from the same instant, so the timestamp header
        // and the credential scope cannot fall on different days.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(strings[35]));
        String amzDate = now.format(DateTimeFormatter.ofPattern(strings[16]));
        String dateStamp = now.format(DateTimeFormatter.ofPattern(strings[47]));

        // The canonical request joins a fixed prefix, the host and timestamp headers, a blank
        // line, the signed header list and the body hash; the string to sign then carries a hash
        // of that whole request.
        String payloadHash = sha256Hex(body);
        String host = strings[34] + region + strings[10];
        String canonicalHeaders = strings[0] + host
                + strings[17] + amzDate + "\n";
        String signedHeaders = strings[29];
        String canonicalRequest = strings[1] + canonicalHeaders + "\n"
                + signedHeaders + "\n" + payloadHash;
        // The credential scope ties the signature to this date and region, and it reappears
        // unchanged in the authorization header.
        String credentialScope = dateStamp + "" + region + strings[40];
        String canonicalRequestHash = sha256Hex(canonicalRequest);

        String stringToSign = strings[3] + amzDate + "\n"
                + credentialScope + "\n" + canonicalRequestHash;

        // The signing key depends on the secret, the date, the region and the service name; the
        // signature is the hex HMAC of stringToSign under that key.
        byte[] signingKey = deriveSigningKey(secretKey, dateStamp, region, strings[24]);
        String signature = hmacSha256Hex(signingKey, stringToSign);

        // The authorization value joins the access key, the credential scope, the signed header
        // list and the signature with table separators.
        String authHeader = strings[50] + accessKey + "" + credentialScope
                + strings[42] + signedHeaders + strings[51] + signature;

        // LinkedHashMap keeps the host, timestamp and authorization entries in insertion order
        // when sendEmail copies them onto the request.
        Map<String, String> result = new java.util.LinkedHashMap<>();
        result.put(strings[33], host);
        result.put(strings[30], amzDate);
        result.put(strings[8], authHeader);
        return result;
    }

    private static String sha256Hex(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(strings[6]);
        byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        return toHex(bytes);
    }

    private static byte[] hmacSha256(byte[] key, String data) throws Exception {
        // A fresh Mac is created on each call, so the static helpers share no MAC state between
        // concurrent sends.
        Mac mac = Mac.getInstance(strings[7]);
        mac.init(new SecretKeySpec(key, strings[52]));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hmacSha256Hex(byte[] key, String data) throws Exception {
        return toHex(hmacSha256(key, data));
    }

    private static byte[] deriveSigningKey(String key, String dateStamp,
                                            String region, String service) throws Exception {
        // Each HMAC step uses the previous step's output as its key, starting from the secret
        // joined to a table prefix; the chain consumes date, region and service in that order,
        // then a final constant.
        byte[] kDate = hmacSha256((strings[44] + key).getBytes(StandardCharsets.UTF_8), dateStamp);
        byte[] kRegion = hmacSha256(kDate, region);
        byte[] kService = hmacSha256(kRegion, service);
        return hmacSha256(kService, strings[27]);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Formats each byte with a table pattern in array order and concatenates the pieces into
        // the returned string.
        for (byte b : bytes) sb.append(String.format(strings[53], b));
        return sb.toString();
    }

    private static String escapeText(String text) {
        // A null argument becomes an empty string, so a missing subject, body or address yields an
        // empty JSON value instead of an exception; newline, carriage return and tab are each
        // replaced by table escapes.
        if (text == null) return "";
        return text.replace("", strings[15]).replace("", strings[5])
                .replace("\n", strings[31]).replace("\r", strings[32])
                .replace("\t", strings[20]);
    }
}
