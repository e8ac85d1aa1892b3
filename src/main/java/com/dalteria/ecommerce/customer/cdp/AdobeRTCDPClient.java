/*
 * Talks to a customer-data REST service over HttpURLConnection: it gets OAuth-style access tokens
 * with a client-credentials form post, reads a profile by identity namespace and value, and posts
 * JSON event payloads to a streaming endpoint. One shared instance comes from getInstance, and its
 * token cache is shared by all callers and keyed by client id plus sandbox. fetchProfile and
 * postStreamingEvent each call getAccessToken first, and it reuses a cached token until shortly
 * before expiry. A 401 or 403 on a profile read removes that cache entry so the next call gets a
 * fresh token. Network and parse failures are logged and turned into null or false.
 */
package com.dalteria.ecommerce.customer.cdp;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Adobe Real-Time CDP REST client. Obtains access tokens (cached and refreshed
 * shortly before expiry), fetches customer profiles and posts streaming events.
 * Network failures are logged and reported as null or false instead of being thrown.
 */
public class AdobeRTCDPClient {
    /**
     * Assigned at the end of the static initializer, after the string table is built, because its
     * name is an entry of that table.
     */
    private static final SBLogger logger;

    /**
     * Every connection from openConnection gets these limits: 5 seconds to connect, then 8 seconds
     * per read.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 8000;

    /** Refresh the token this long before its reported expiry. */
    private static final long TOKEN_EXPIRY_SKEW_MS = 60 * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built instance.
     */
    private static volatile AdobeRTCDPClient instance;

    /** Cached access tokens keyed by clientId+sandbox. */
    private final ConcurrentHashMap<String, ExpiringValue> tokenCache = new ConcurrentHashMap<>();

    /**
     * Holds the literals (header names, form fields, URL parts, log prefixes) that the methods
     * index into; its order must match every index used below.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        // Makes two passes, one over each encoded source string. Each pass cuts the source into
        // chunks: the length of the first chunk is fixed and each later length is read from the
        // character that follows the previous chunk.
        String[] decoded = new String[42];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 15;
        int position = -1;
        int key = 95;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chunk = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chunk.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 24;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // The XOR key is the pass key combined with a mask that cycles every 7 characters;
                // for example, the first pass at j=0 uses 95 ^ 54 = 105.
                chunk[j] = (char) (chunk[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chunk).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // After the first source runs out, the loop resets its cursor and key for the second
            // source, then stops once that second pass is done.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 3;
            position = -1;
            key = 40;
            lastPart = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[17]);
    }

    /**
     * Private so that getInstance is the only way to get an instance and the token cache stays
     * shared.
     */
    private AdobeRTCDPClient() {
    }

    public static AdobeRTCDPClient getInstance() {
        if (instance == null) {
            synchronized (AdobeRTCDPClient.class) {
                if (instance == null) {
                    instance = new AdobeRTCDPClient();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached access token for the credentials' client and sandbox,
     * requesting a new one when it is missing or expired. Returns null on failure.
     */
    public String getAccessToken(AdobeRTCDPCredentials creds) {
        if (creds == null || creds.getClientId() == null) {
            return null;
        }
        // The same key is rebuilt in requestAccessToken and in fetchProfile's eviction, so all
        // three must stay in step.
        String cacheKey = creds.getClientId() + "" + creds.getSandbox();
        ExpiringValue cached = tokenCache.get(cacheKey);
        if (cached != null && !cached.isExpired()) {
            return cached.value;
        }
        // Locks an interned string per cache key, so callers for one client and sandbox refresh
        // one at a time while other pairs are not blocked.
        synchronized ((STRINGS[37] + cacheKey).intern()) {
            // Re-check under the lock in case another thread refreshed while we waited.
            cached = tokenCache.get(cacheKey);
            if (cached != null && !cached.isExpired()) {
                return cached.value;
            }
            return requestAccessToken(creds);
        }
    }

    /**
     * Requests a new access token and caches it until shortly before its
     * reported lifetime ends.
     */
    private String requestAccessToken(AdobeRTCDPCredentials creds) {
        HttpURLConnection con = null;
        try {
            // Builds an application/x-www-form-urlencoded body; each value is percent-encoded, and
            // null values become empty fields.
            String form = STRINGS[19] + urlEncode(creds.getClientId())
                    + STRINGS[21] + urlEncode(creds.getClientSecret())
                    + STRINGS[30] + urlEncode(cleanScopes(creds.getScopes()));
            con = openConnection(creds.getImsTokenUrl(), STRINGS[1]);
            con.setRequestProperty(STRINGS[29], STRINGS[22]);
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }

            JSONObject response = readJsonResponse(con);
            if (response == null) {
                return null;
            }
            String accessToken = response.optString(STRINGS[39], null);
            // Falls back to 3600 seconds when the response has no lifetime field.
            long expiresInSeconds = response.optLong(STRINGS[31], 3600L);
            if (accessToken != null) {
                // Example: a 3600 s lifetime gives now + 3,600,000 − 60,000 ms, so the token is
                // treated as expired after 59 minutes.
                long expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000L - TOKEN_EXPIRY_SKEW_MS;
                tokenCache.put(creds.getClientId() + "" + creds.getSandbox(),
                        new ExpiringValue(accessToken, expiresAt));
                logger.debug(STRINGS[4] + expiresInSeconds);
            }
            return accessToken;
        } catch (Exception e) {
            logger.warn(STRINGS[26] + e.getMessage());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Fetches the profile for the given identity namespace and value. Returns
     * null on 404, on authorization failure or on error.
     */
    public JSONObject fetchProfile(AdobeRTCDPCredentials creds, String namespace, String value) {
        // isBlank also rejects values that are empty or contain only whitespace.
        if (creds == null || namespace == null || value == null || value.isBlank()) {
            return null;
        }
        String token = getAccessToken(creds);
        if (token == null) {
            logger.warn(STRINGS[14]);
            return null;
        }

        HttpURLConnection con = null;
        try {
            StringBuilder url = new StringBuilder(creds.getProfileApiBaseUrl());
            url.append(STRINGS[41])
               .append(STRINGS[3])
               .append(STRINGS[20]).append(urlEncode(namespace))
               .append(STRINGS[9]).append(urlEncode(value));
            // The merge-policy parameter is added only when one is configured.
            String id = creds.getMergePolicyId();
            if (id != null && !id.isBlank()) {
                url.append(STRINGS[28]).append(urlEncode(creds.getMergePolicyId()));
            }

            con = openConnection(url.toString(), STRINGS[40]);
            con.setRequestProperty(STRINGS[5], STRINGS[34] + token);
            con.setRequestProperty(STRINGS[27], creds.getClientId());
            con.setRequestProperty(STRINGS[24], creds.getImsOrgId());
            con.setRequestProperty(STRINGS[7], creds.getSandbox());
            con.setRequestProperty(STRINGS[33], STRINGS[10]);

            // getResponseCode sends the request and waits for the status; readJsonResponse reads
            // the same cached status later.
            int status = con.getResponseCode();
            if (status == 404) {
                logger.debug(STRINGS[18] + namespace);
                return null;
            }
            if (status == 401 || status == 403) {
                // Drop the cached token so the next call fetches a new one.
                tokenCache.remove(creds.getClientId() + "" + creds.getSandbox());
                logger.warn(STRINGS[8] + status);
                return null;
            }

            // Other non-2xx statuses also end as null here, because readJsonResponse logs the
            // error body and returns null.
            JSONObject body = readJsonResponse(con);
            return body;
        } catch (Exception e) {
            logger.warn(STRINGS[32] + e.getMessage());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Posts an XDM payload to the streaming endpoint. Returns true on a 2xx response.
     */
    public boolean postStreamingEvent(AdobeRTCDPCredentials creds, JSONObject xdmPayload) {
        if (creds == null || creds.getStreamingEndpoint() == null || xdmPayload == null) {
            return false;
        }
        // The token may be null, and the event is still posted, just without the authorization
        // header.
        String streamToken = getAccessToken(creds);
        HttpURLConnection con = null;
        try {
            con = openConnection(creds.getStreamingEndpoint(), STRINGS[6]);
            con.setRequestProperty(STRINGS[36], STRINGS[15]);
            if (streamToken != null) {
                con.setRequestProperty(STRINGS[12], STRINGS[16] + streamToken);
            }
            if (creds.getClientId() != null) {
                con.setRequestProperty(STRINGS[23], creds.getClientId());
            }
            if (creds.getImsOrgId() != null) {
                con.setRequestProperty(STRINGS[0], creds.getImsOrgId());
            }
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(xdmPayload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // For example, 202 counts as success, while 400 or 500 return false after a debug log.
            boolean ok = status >= 200 && status < 300;
            if (!ok) {
                logger.debug(STRINGS[38] + status);
            }
            return ok;
        } catch (Exception e) {
            logger.warn(STRINGS[11] + e.getMessage());
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static HttpURLConnection openConnection(String urlString, String method) throws Exception {
        // Going through URI.create rejects malformed URLs with an exception, which each caller's
        // catch turns into null or false.
        URL url = URI.create(urlString).toURL();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(CONNECT_TIMEOUT_MS);
        con.setReadTimeout(READ_TIMEOUT_MS);
        return con;
    }

    /**
     * Reads the response body and parses JSON, or returns null for an empty
     * body or a non-2xx status.
     */
    private static JSONObject readJsonResponse(HttpURLConnection con) throws Exception {
        int status = con.getResponseCode();
        // For non-2xx responses the body comes from the error stream, which can be null when the
        // server sent nothing.
        InputStream stream = (status >= 200 && status < 300) ? con.getInputStream() : con.getErrorStream();
        if (stream == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks, so the lines are joined without separators; this is
            // harmless for JSON.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        // A non-2xx body is logged, cut to 300 characters, and never parsed, so callers cannot
        // tell it apart from an empty response.
        if (status < 200 || status >= 300) {
            logger.debug(STRINGS[25] + status + STRINGS[13] + truncate(sb.toString()));
            return null;
        }
        // A body that is not valid JSON throws here, and the calling method catches it as a
        // general failure.
        return new JSONObject(sb.toString());
    }

    /** Cleans the configured scope list; null becomes an empty string. */
    private static String cleanScopes(String value) {
        if (value == null) {
            return "";
        }
        // Removes every match of the pattern held in the string table, then trims spaces at both
        // ends.
        return value.replaceAll(STRINGS[35], "").trim();
    }

    private static String urlEncode(String value) {
        // The Charset overload throws no checked exception; null becomes an empty string instead
        // of failing.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String truncate(String value) {
        // A 500-character body logs as its first 300 characters followed by the table's suffix;
        // bodies of 300 characters or fewer are kept as they are.
        return value.length() > 300 ? value.substring(0, 300) + STRINGS[2] : value;
    }
}
