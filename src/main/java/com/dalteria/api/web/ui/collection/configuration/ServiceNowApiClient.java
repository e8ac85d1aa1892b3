/*
 * Builds an HTTP client for a remote REST API that authenticates once and then issues requests for
 * JSON documents and raw attachment bytes. Which authentication path runs depends on the
 * credentials' auth type: a form-encoded token request that stores a bearer token, or a credential
 * check that leaves the token null. Each public data method first calls ensureAuthenticated, then
 * goes through fetchJson or fetchBytes. Those retry exactly once after re-authenticating when the
 * error text contains a given table entry. The accessToken and authenticated fields are shared
 * state written by the authentication methods and read by addAuthHeader and ensureAuthenticated.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * HTTP client for the ServiceNow REST API.
 * Supports request-body OAuth 2.0 authentication and Basic authentication.
 */
public class ServiceNowApiClient {

    // Encoded string table, decoded once when the class is loaded
    private static final String[] strings;

    static {
        // The two decode calls together must fit within these 55 slots, or the store in
        // decodeStrings throws ArrayIndexOutOfBoundsException.
        String[] table = new String[55];
        int count = decodeStrings("", 63, table, 0);
        // The second call starts at the count returned by the first, so its entries follow the
        // first batch in the same table.
        decodeStrings("", 92, table, count);
        strings = table;
    }

    private final ServiceNowCredentials credentials;
    /**
     * Set only by a successful token request and cleared by verifyBasicAuth, so addAuthHeader
     * falls back to Basic credentials whenever it is null.
     */
    private String accessToken;
    /**
     * Only ever set to true in this class, so after one success ensureAuthenticated stops calling
     * authenticate; fetchJson and fetchBytes re-authenticate only when their error text matches.
     */
    private boolean authenticated;
    private SBLogger logger = LogManager.getLogger(strings[50]);

    /**
     * Connect timeout is 15 seconds and read timeout is 60 seconds, applied to every connection in
     * openConnection.
     */
    private static final int connectTimeoutMs = 15000;
    private static final int readTimeoutMs = 60000;
    private static final int defaultPageSize = 100;

    public ServiceNowApiClient(ServiceNowCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Decodes length-prefixed chunks of the packed text into the table, starting at the given index.
     * Returns the index after the last decoded entry.
     */
    private static int decodeStrings(String packed, int seed, String[] table, int count) {
        // The first chunk has a fixed length of 16. Every later chunk's length is read from the
        // single character that precedes it.
        int length = 16;
        int position = 0;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles through seven constants by position mod 7. Each character is
                // XORed with seed ^ key; for example, with seed 63 at index 8, 8 % 7 = 1 gives key
                // 116, and the mask is 63 ^ 116 = 75.
                switch (i % 7) {
                    case 0:
                        key = 42;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 12;
                        break;
                    case 4:
                        key = 79;
                        break;
                    case 5:
                        key = 37;
                        break;
                    default:
                        key = 67;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ key));
            }
            table[count++] = new String(chars).intern();
            position += length;
            // Stops as soon as the read position reaches the end of the packed text and returns
            // the next free index for the caller to continue from.
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /** Authentication type that requests an OAuth token. */
    static String getOAuthType() {
        // Returns the same table entry that authenticate compares the auth type against to choose
        // the token path.
        return strings[38];
    }

    /**
     * Authenticate with ServiceNow.
     * Supports OAuth request-body authentication and Basic authentication.
     */
    public void authenticate() throws IOException {
        // Any auth type other than this entry, including null, takes the Basic verification path.
        if (strings[38].equals(credentials.getAuthType())) {
            requestAccessToken();
            return;
        }
        verifyBasicAuth();
    }

    /**
     * Request a token using OAuth 2.0 request-body authentication.
     */
    private void requestAccessToken() throws IOException {
        String tokenUrl = credentials.getTokenUrl();
        // Each value is URL-encoded so that characters such as '&' or '=' inside a secret cannot
        // break the form body.
        String clientId = URLEncoder.encode(credentials.getClientId(), StandardCharsets.UTF_8);
        String clientSecret = URLEncoder.encode(credentials.getClientSecret(), StandardCharsets.UTF_8);
        String username = URLEncoder.encode(credentials.getUsername(), StandardCharsets.UTF_8);
        String password = URLEncoder.encode(credentials.getPassword(), StandardCharsets.UTF_8);

        String body = strings[12] + clientId
                + strings[42] + clientSecret
                + strings[6] + username
                + strings[24] + password;

        HttpURLConnection conn = openConnection(tokenUrl, strings[43]);
        conn.setRequestProperty(strings[27], strings[3]);
        conn.setDoOutput(true);

        try {
            // The body must be written and closed before getResponseCode, because reading the
            // status sends the request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = conn.getResponseCode();
            String responseBody = readBody(conn);

            if (responseCode == 200) {
                JSONObject json = new JSONObject(responseBody);
                // org.json's getString throws JSONException if the key is missing, so a 200
                // response without a token leaves authenticated false.
                accessToken = json.getString(strings[8]);
                authenticated = true;
                logger.info(strings[30] + credentials.getInstanceUrl());
            } else {
                throw new IOException(strings[7] + responseCode + strings[22] + responseBody);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Verify Basic authentication credentials against the ServiceNow REST API.
     */
    private void verifyBasicAuth() throws IOException {
        // Clearing the token makes later requests send Basic credentials even after an earlier
        // token login.
        accessToken = null;
        String url = credentials.getInstanceUrl() + strings[29];
        HttpURLConnection conn = openConnection(url, strings[35]);
        String auth = credentials.getUsername() + "" + credentials.getPassword();
        String encoded = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty(strings[48], strings[16] + encoded);
        conn.setRequestProperty(strings[33], strings[53]);

        try {
            int responseCode = conn.getResponseCode();
            // Only 401 and 403 count as rejection; every other status code marks the client
            // authenticated. A connection failure surfaces as an IOException from getResponseCode.
            if (responseCode == 401 || responseCode == 403) {
                throw new IOException(strings[32] + responseCode + strings[11]);
            }
            authenticated = true;
            logger.info(strings[39] + credentials.getInstanceUrl());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Query a ServiceNow table using the Table API.
     */
    public JSONObject queryTable(String tableName, String query, String fields,
                                 int offset, int limit) throws IOException {
        ensureAuthenticated();

        StringBuilder url = new StringBuilder();
        url.append(credentials.getInstanceUrl())
           .append(strings[19])
           .append(URLEncoder.encode(tableName, StandardCharsets.UTF_8));
        url.append(strings[34]);

        // Null and empty query or fields values are both skipped, so their parameters are left out
        // of the URL.
        if (query != null && !query.isEmpty()) {
            url.append(strings[23]).append(URLEncoder.encode(query, StandardCharsets.UTF_8));
        }

        if (fields != null && !fields.isEmpty()) {
            url.append(strings[51]).append(URLEncoder.encode(fields, StandardCharsets.UTF_8));
        }

        // The offset is appended as given, without validation. A limit of zero or less becomes
        // defaultPageSize; for example, limit -5 gives 100 and limit 25 stays 25.
        url.append(strings[0]).append(offset);
        url.append(strings[52]).append(limit > 0 ? limit : defaultPageSize);

        return fetchJson(url.toString());
    }

    /**
     * List available tables.
     */
    public JSONObject listTables() throws IOException {
        ensureAuthenticated();
        String url = credentials.getInstanceUrl() + strings[5];
        return fetchJson(url);
    }

    /**
     * Get metadata for a table.
     */
    public JSONObject describeTable(String tableName) throws IOException {
        ensureAuthenticated();
        String url = credentials.getInstanceUrl()
                + strings[37] + URLEncoder.encode(tableName, StandardCharsets.UTF_8)
                + strings[21];
        return fetchJson(url);
    }

    /**
     * Get attachments for a table row.
     */
    public JSONObject getAttachments(String tableName, String sysId) throws IOException {
        ensureAuthenticated();
        String url = credentials.getInstanceUrl()
                + strings[4] + URLEncoder.encode(tableName, StandardCharsets.UTF_8)
                + strings[10] + URLEncoder.encode(sysId, StandardCharsets.UTF_8);
        return fetchJson(url);
    }

    /**
     * Download attachment content.
     */
    public byte[] downloadAttachment(String attachmentSysId) throws IOException {
        ensureAuthenticated();
        String url = credentials.getInstanceUrl()
                + strings[18] + URLEncoder.encode(attachmentSysId, StandardCharsets.UTF_8)
                + strings[13];
        return fetchBytes(url);
    }

    /**
     * Test connectivity to ServiceNow.
     */
    public JSONObject testConnection() throws IOException {
        // Always re-authenticates, even if already authenticated. An authentication failure
        // propagates as an exception instead of being recorded in the result.
        authenticate();
        JSONObject result = new JSONObject();
        result.put(strings[1], true);
        result.put(strings[44], credentials.getInstanceUrl());

        // Try a request to verify API access
        String url = credentials.getInstanceUrl() + strings[47];
        try {
            // Calls requestJson directly, so the probe gets no re-authentication retry. Any
            // failure, including a JSONException from an unparseable body, is caught and recorded
            // in the result.
            requestJson(url);
            result.put(strings[25], true);
        } catch (Exception e) {
            result.put(strings[14], false);
            result.put(strings[41], e.getMessage());
        }

        return result;
    }

    public ServiceNowCredentials getCredentials() {
        return credentials;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    private void ensureAuthenticated() throws IOException {
        if (!authenticated) {
            authenticate();
        }
    }

    // --- HTTP helpers ---

    // Retries once after re-authenticating when the error message matches
    private JSONObject fetchJson(String url) throws IOException {
        try {
            // The retry runs at most once; an exception from the second requestJson propagates
            // unchanged.
            return requestJson(url);
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains(strings[15])) {
                logger.info(strings[54]);
                authenticate();
                // Runs authenticate regardless of the current state, so a token login requests a
                // fresh token before the repeat.
                return requestJson(url);
            }
            throw e;
        }
    }

    // Retries once after re-authenticating when the error message matches
    private byte[] fetchBytes(String url) throws IOException {
        try {
            return requestBytes(url);
        } catch (IOException e) {
            // Same single-retry rule as fetchJson, matched against a different table entry.
            if (e.getMessage() != null && e.getMessage().contains(strings[28])) {
                logger.info(strings[26]);
                authenticate();
                return requestBytes(url);
            }
            throw e;
        }
    }

    private JSONObject requestJson(String url) throws IOException {
        HttpURLConnection conn = openConnection(url, strings[45]);
        try {
            addAuthHeader(conn);
            // Sets one extra request property on top of the auth header; its name and value come
            // from the table.
            conn.setRequestProperty(strings[17], strings[40]);
            int responseCode = conn.getResponseCode();
            String body = readBody(conn);
            // Only 200 is accepted. Other 2xx codes also throw, with the status and body in the
            // message.
            if (responseCode == 200) {
                return new JSONObject(body);
            } else {
                throw new IOException(strings[46] + responseCode + strings[20] + body);
            }
        } finally {
            conn.disconnect();
        }
    }

    private byte[] requestBytes(String urlStr) throws IOException {
        HttpURLConnection conn = openConnection(urlStr, strings[45]);
        try {
            addAuthHeader(conn);
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                try (InputStream is = conn.getInputStream();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    // Copies in 8192-byte chunks into an in-memory buffer, so the whole attachment
                    // is held in memory before it is returned.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    return bos.toByteArray();
                }
            } else {
                // The error body is read only on failure, so that it can be included in the
                // exception message.
                String body = readBody(conn);
                throw new IOException(strings[36] + responseCode + strings[20] + body);
            }
        } finally {
            conn.disconnect();
        }
    }

    private void addAuthHeader(HttpURLConnection conn) {
        String authHeader;
        // Sends the bearer token only when the auth type matches this entry and a token is
        // present; otherwise the credentials are Base64-encoded on each call.
        if (strings[49].equals(credentials.getAuthType()) && accessToken != null) {
            authHeader = strings[2] + accessToken;
        } else {
            String auth = credentials.getUsername() + "" + credentials.getPassword();
            String encoded = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            authHeader = strings[31] + encoded;
        }
        conn.setRequestProperty(strings[9], authHeader);
    }

    private HttpURLConnection openConnection(String urlStr, String method) throws IOException {
        // URI.create throws an unchecked IllegalArgumentException for malformed text. toURL throws
        // MalformedURLException, an IOException, for a URI that is not absolute.
        URL url = URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        return conn;
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        // HttpURLConnection's getInputStream throws for status 400 and above, so those responses
        // are read from the error stream instead.
        InputStream is = (conn.getResponseCode() >= 400)
                ? conn.getErrorStream() : conn.getInputStream();
        // getErrorStream can return null when there is no body, which yields an empty string
        // instead of an exception.
        if (is == null) return "";
        try (InputStream stream = is) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
