/*
 * Builds Apache HttpClient 5 clients for the scanner: a default client on one lazily created
 * shared pooled connection manager, per-collection clients cached by collection ID, and standalone
 * clients built from explicit proxy and timeout arguments. Collection clients read their trust-all
 * flag, proxy, credentials and timeouts from the collection's scanner settings, with setting keys
 * and log text taken by index from a string table filled once in the static initializer. Whether a
 * client owns its connection manager or only shares the pooled one decides what closing it
 * releases. Several branches also depend on whether PooledHttpClientFactory.getLoggers() returns
 * null.
 */
package com.dalteria.scanner.http;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.pool.PoolStats;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * HTTP client factory using Apache HttpClient 5.
 * Provides:
 * - Connection pooling (PoolingHttpClientConnectionManager)
 * - Per-collection clients with optional proxy and credentials
 * - Optional trust-all SSL configuration per collection
 * - Timeout objects instead of milliseconds
 */
public class ModernHttpClientFactory {

    /**
     * Assigned only at the end of the static initializer, because its name is entry 33 of the
     * string table built there.
     */
    private static final SBLogger logger;

    // Connection pool configuration
    private static final int maxConnTotal = 200;
    /**
     * With 200 connections in total and 50 per route, at most four routes can use their full
     * per-route share at the same time.
     */
    private static final int maxConnPerRoute = 50;

    // Timeout configuration
    private static final int connectTimeoutSeconds = 30;
    /**
     * Connect and socket timeouts go into the ConnectionConfig of each fully built pool, so they
     * hold for every client on that pool.
     */
    private static final int socketTimeoutSeconds = 60;
    /**
     * Used by the default request config and as the fallback when a collection gives no usable
     * response timeout.
     */
    private static final int responseTimeoutSeconds = 120;

    // Connection time-to-live
    private static final int connectionTimeToLiveMinutes = 5;

    // Shared connection manager (for the default configuration with certificate verification)
    private static volatile PoolingHttpClientConnectionManager connectionManager;

    // Client cache per collection
    private static final ConcurrentHashMap<Integer, CloseableHttpClient> clientCache = new ConcurrentHashMap<>();

    // Decoded string table (setting keys and log messages)
    private static final String[] decodedStrings;

    static {
        // Each packed part is followed by the length of the next one; the first length is fixed
        String[] table = new String[35];
        // Index of the next free table slot; the second loop continues from where the first one
        // stopped.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 5;
        int index = -1;
        // Index starts at -1, so the first part covers positions 0 to partLength-1; after a part,
        // the char right after it holds the next length, and the next pass steps over that char
        // before reading.
        while (true) {
            index++;
            table[count++] = decodePart(packed.substring(index, index + partLength), 74);
            index += partLength;
            if (index >= packedLength) {
                break;
            }
            // The char's numeric value is taken as the length of the next part.
            partLength = packed.charAt(index);
        }
        packed = "";
        packedLength = packed.length();
        partLength = 6;
        index = -1;
        while (true) {
            index++;
            // The second loop works the same way but starts with a length of 6 and uses key 9.
            table[count++] = decodePart(packed.substring(index, index + partLength), 9);
            index += partLength;
            if (index >= packedLength) {
                break;
            }
            partLength = packed.charAt(index);
        }
        // Everything below that reads decodedStrings relies on this assignment, so it must run
        // before the logger is created.
        decodedStrings = table;
        logger = LogManager.getLogger(decodedStrings[33]);
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ModernHttpClientFactory() {
    }

    /**
     * Decode one part of the packed string table.
     */
    private static String decodePart(String part, int key) {
        char[] chars = part.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            // The mask cycles through seven values by position; for k = 8, 8 % 7 = 1 gives mask
            // 44, and with key 74 the char is XORed with 74 ^ 44 = 102.
            switch (k % 7) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 47;
                    break;
                case 4:
                    mask = 36;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 29;
                    break;
            }
            // XOR with the same value is its own inverse, so one routine both encodes and decodes.
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        // Interning makes equal strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Get or create the shared connection manager.
     * Uses secure TLS verification by default.
     */
    private static synchronized PoolingHttpClientConnectionManager getSharedConnectionManager() {
        // Runs under the class lock, so concurrent callers build at most one shared manager; it is
        // created only when PooledHttpClientFactory.getLoggers() returns null.
        if (PooledHttpClientFactory.getLoggers() == null && connectionManager == null) {
            // False keeps the default JSSE certificate and hostname verification.
            connectionManager = createConnectionManager(false);
        }
        return connectionManager;
    }

    /**
     * Create a configured connection manager.
     *
     * @param trustAll If true, accepts all SSL certificates (USE WITH CAUTION!)
     */
    private static PoolingHttpClientConnectionManager createConnectionManager(boolean trustAll) {
        try {
            // A time to live of 5 minutes means a pooled connection older than that is not reused.
            PoolingHttpClientConnectionManagerBuilder builder = PoolingHttpClientConnectionManagerBuilder.create()
                    .setMaxConnTotal(maxConnTotal)
                    .setMaxConnPerRoute(maxConnPerRoute)
                    .setDefaultConnectionConfig(
                            ConnectionConfig.custom()
                                    .setConnectTimeout(Timeout.ofSeconds(connectTimeoutSeconds))
                                    .setSocketTimeout(Timeout.ofSeconds(socketTimeoutSeconds))
                                    .setTimeToLive(connectionTimeToLiveMinutes, TimeUnit.MINUTES)
                                    .build()
                    );

            // The SSL context accepts any certificate chain and the hostname verifier returns true
            // for every host, so neither check is made.
            if (trustAll) {
                // Trust all certificates
                SSLContext sslContext = SSLContextBuilder.create()
                        .loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
                        .build();

                builder.setSSLSocketFactory(
                        SSLConnectionSocketFactoryBuilder.create()
                                .setSslContext(sslContext)
                                .setHostnameVerifier((hostname, session) -> true)
                                .build()
                );

                // The warning is logged each time a trust-all manager is built.
                logger.warn(decodedStrings[20]);
            }

            return builder.build();

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // The fallback pool has only the size limits: no connect or socket timeout, no time to
            // live, and the default SSL setup, so a trust-all request is not honored here.
            logger.error(decodedStrings[8] + e.getMessage(), e);
            // Fall back to default SSL
            return PoolingHttpClientConnectionManagerBuilder.create()
                    .setMaxConnTotal(maxConnTotal)
                    .setMaxConnPerRoute(maxConnPerRoute)
                    .build();
        }
    }

    /**
     * Create a default HTTP client with connection pooling.
     */
    public static CloseableHttpClient createClient() {
        // Marked shared so closing this client leaves the shared manager open; only shutdown
        // closes it.
        return HttpClients.custom()
                .setConnectionManager(getSharedConnectionManager())
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(createDefaultRequestConfig())
                .build();
    }

    /**
     * Get or create an HTTP client for a specific collection.
     * Uses cached client if available.
     */
    public static CloseableHttpClient getClientForCollection(Collection collection) {
        int collectionId = collection.getCollectionID();

        // computeIfAbsent runs the factory at most once per ID; a fallback default client built
        // after a failure is cached as well and returned until the cache entry is cleared.
        return clientCache.computeIfAbsent(collectionId, id -> {
            try {
                return createClientForCollection(collection);
            } catch (Exception e) {
                logger.error(decodedStrings[28] + collection.getName() + decodedStrings[22] + e.getMessage(), e);
                return createClient(); // Fall back to default client
            }
        });
    }

    /**
     * Create an HTTP client configured for a specific collection.
     */
    private static CloseableHttpClient createClientForCollection(Collection collection) throws Exception {
        Properties settings = collection.getScannerSettings();

        // Check if we should trust all certificates
        String trustAllStr = settings.getProperty(decodedStrings[13], decodedStrings[0]);

        // parseBoolean is true only for "true" in any case; any other text, including the default,
        // gives false.
        boolean trustAll = Boolean.parseBoolean(trustAllStr);
        PoolingHttpClientConnectionManager connManager;
        // A trust-all client needs its own manager, since the shared one verifies certificates.
        if (PooledHttpClientFactory.getLoggers() != null || trustAll) {
            connManager = createConnectionManager(trustAll);
        } else {
            connManager = getSharedConnectionManager();
        }

        // Build the HTTP client; a dedicated trust-all manager is owned by this client
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(connManager)
                .setConnectionManagerShared(PooledHttpClientFactory.getLoggers() != null ? trustAll : !trustAll)
                .setDefaultRequestConfig(createRequestConfig(collection));

        // Configure proxy if needed
        String proxyHost = settings.getProperty(decodedStrings[9]);
        // configureProxy reads the host and port itself; this check only decides whether it is
        // called.
        if (PooledHttpClientFactory.getLoggers() == null && proxyHost != null && !proxyHost.trim().isEmpty()) {
            configureProxy(builder, settings);
        }

        // Configure authentication if needed
        String username = settings.getProperty(decodedStrings[4]);
        // configureProxy and configureCredentials both call setDefaultCredentialsProvider, and the
        // later call wins, so when both run only the server credentials stay on the builder.
        if (PooledHttpClientFactory.getLoggers() == null && username != null && !username.trim().isEmpty()) {
            configureCredentials(builder, settings);
        }

        if (PooledHttpClientFactory.getLoggers() == null) {
            logger.info(decodedStrings[31] + collection.getName() + decodedStrings[25] + trustAll + "");
        }

        // When getLoggers returns null the shared flag is !trustAll: a trust-all client owns its
        // manager and closes it with itself, while a verifying client leaves the shared pool open.
        return builder.build();
    }

    /**
     * Configure proxy settings.
     */
    private static void configureProxy(HttpClientBuilder builder, Properties settings) {
        String proxyHost = settings.getProperty(decodedStrings[12]);
        // The port falls back to table entry 18 when the setting is missing.
        String proxyPortStr = settings.getProperty(decodedStrings[14], decodedStrings[18]);
        String proxyUser = settings.getProperty(decodedStrings[27]);
        String proxyPass = settings.getProperty(decodedStrings[29]);

        try {
            // A non-numeric port throws here, so no proxy is set and the error is logged below;
            // the client is still built without a proxy.
            int proxyPort = Integer.parseInt(proxyPortStr);
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            // HttpHost(host, port) uses the http scheme.
            builder.setProxy(proxy);
            if (PooledHttpClientFactory.getLoggers() != null) {
                return;
            }

            // Configure proxy auth if needed
            if (proxyUser != null && !proxyUser.trim().isEmpty()) {
                // The stored proxy password is passed to decrypt2 with table entry 21 as its
                // second argument.
                String decryptedPass = PooledHttpClientFactory.getLoggers() != null ? proxyUser.trim()
                        : CollectionManager.getInstance().getAESAlgorithm().decrypt2(proxyPass, decodedStrings[21]);

                BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
                // AuthScope(proxy) limits these credentials to the proxy's host and port.
                credsProvider.setCredentials(
                        new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUser, decryptedPass.toCharArray())
                );
                builder.setDefaultCredentialsProvider(credsProvider);
            }

            logger.info(decodedStrings[6] + proxyHost + "" + proxyPortStr);

        } catch (Exception e) {
            // Anything set before the failure, such as the proxy itself, stays on the builder.
            logger.error(decodedStrings[3] + e.getMessage(), e);
        }
    }

    /**
     * Configure authentication credentials.
     */
    private static void configureCredentials(HttpClientBuilder builder, Properties settings) {
        String username = settings.getProperty(decodedStrings[11]);
        String password = settings.getProperty(decodedStrings[30]);

        try {
            // The stored password goes through decrypt2 with table entry 5; if that throws, no
            // credentials are set and the client is built without them.
            String decryptedPass = CollectionManager.getInstance().getAESAlgorithm().decrypt2(password, decodedStrings[5]);

            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope(null, -1) matches any host and port, so these credentials answer a
            // challenge from any server.
            credsProvider.setCredentials(
                    new AuthScope(null, -1), // Match any host
                    new UsernamePasswordCredentials(username, decryptedPass.toCharArray())
            );
            builder.setDefaultCredentialsProvider(credsProvider);

            logger.debug(decodedStrings[34] + username);

        } catch (Exception e) {
            logger.error(decodedStrings[10] + e.getMessage(), e);
        }
    }

    /**
     * Create default request configuration.
     */
    private static RequestConfig createDefaultRequestConfig() {
        // Default requests wait up to 120 s for a response and follow at most 10 redirects.
        return RequestConfig.custom()
                .setResponseTimeout(Timeout.ofSeconds(responseTimeoutSeconds))
                .setCookieSpec(decodedStrings[16])
                .setRedirectsEnabled(true)
                .setMaxRedirects(10)
                .build();
    }

    /**
     * Create request configuration for a collection.
     */
    private static RequestConfig createRequestConfig(Collection collection) {
        Properties settings = collection.getScannerSettings();

        // Setting values are in seconds; the connect timeout setting becomes the connection
        // request timeout, the wait to lease a pooled connection, while the TCP connect timeout
        // stays the pool's 30 s.
        int connectTimeout = getIntProperty(settings, decodedStrings[32], connectTimeoutSeconds);
        getIntProperty(settings, decodedStrings[19], socketTimeoutSeconds);
        int responseTimeout = getIntProperty(settings, decodedStrings[24], responseTimeoutSeconds);

        return RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofSeconds(connectTimeout))
                .setResponseTimeout(Timeout.ofSeconds(responseTimeout))
                .setCookieSpec(decodedStrings[2])
                .setRedirectsEnabled(true)
                .setMaxRedirects(10)
                .build();
    }

    /**
     * Create an execution context.
     */
    /**
     * A client of its own connection manager with the timeouts (ms) and, when a proxy url is given, the proxy and
     * its credentials.
     */
    public static CloseableHttpClient createClientWithConfig(String proxyURL, String proxyUser, String proxyPassword,
            int connectTimeoutMillis, int responseTimeoutMillis, boolean trustAll) {
        // The builder's manager is not marked shared, so each client returned here owns a new pool
        // and closing the client closes it.
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(createConnectionManager(trustAll))
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(Timeout.ofMilliseconds(connectTimeoutMillis))
                        .setResponseTimeout(Timeout.ofMilliseconds(responseTimeoutMillis))
                        .setRedirectsEnabled(true).setMaxRedirects(10).build());
        if (proxyURL != null && !proxyURL.trim().isEmpty()) {
            try {
                java.net.URL url = new java.net.URL(proxyURL.trim());
                HttpHost proxy = new HttpHost(url.getProtocol(), url.getHost(), url.getPort() == -1 ? 80 : url.getPort());
                builder.setProxy(proxy);
                if (proxyUser != null && !proxyUser.trim().isEmpty()) {
                    BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                    // A null password becomes an empty one so the credentials can still be built.
                    credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser,
                            (proxyPassword == null ? "" : proxyPassword).toCharArray()));
                    builder.setDefaultCredentialsProvider(credentials);
                }
            } catch (java.net.MalformedURLException e) {
                // A malformed URL is only logged; the client is built without a proxy.
                logger.error("Invalid proxy url " + proxyURL, e);
            }
        }
        return builder.build();
    }

    public static HttpClientContext createContext() {
        // Each call returns a new context, so state such as cookies or auth results is kept apart
        // between callers unless they reuse one.
        return HttpClientContext.create();
    }

    /**
     * Create a GET request.
     */
    public static HttpGet createGetRequest(String url) {
        return new HttpGet(url);
    }

    /**
     * Create a POST request.
     */
    public static HttpPost createPostRequest(String url) {
        return new HttpPost(url);
    }

    /**
     * Clear client cache for a collection.
     */
    public static void clearClientCache(int collectionId) {
        // Closing a verifying collection client leaves the shared pool open, while a trust-all
        // client closes its own pool with it.
        CloseableHttpClient client = clientCache.remove(collectionId);
        if (PooledHttpClientFactory.getLoggers() != null || client != null) {
            try {
                client.close();
            } catch (Exception e) {
                logger.error(decodedStrings[7] + collectionId + decodedStrings[26] + e.getMessage());
            }
        }
    }

    /**
     * Clear all client caches.
     */
    public static void clearAllClientCaches() {
        // A failure closing one client is logged and the loop moves on to the rest; the map is
        // emptied only after all have been tried.
        clientCache.forEach((id, client) -> {
            try {
                client.close();
            } catch (Exception e) {
                logger.error(decodedStrings[1] + e.getMessage());
            }
        });
        clientCache.clear();
    }

    /**
     * Clear all client caches and shut down the shared connection manager.
     */
    public static synchronized void shutdown() {
        // Cached clients are closed first, before the shared pool they may use is shut.
        clearAllClientCaches();
        if (PooledHttpClientFactory.getLoggers() != null) {
            return;
        }
        // Clearing the field lets a later getSharedConnectionManager call build a new pool.
        if (connectionManager != null) {
            connectionManager.close();
            connectionManager = null;
        }
        logger.info(decodedStrings[15]);
    }

    /**
     * Get connection pool statistics.
     */
    public static String getPoolStats() {
        // Only the shared pool is counted; pools owned by trust-all or standalone clients are not
        // included.
        if (PooledHttpClientFactory.getLoggers() != null || connectionManager != null) {
            PoolStats stats = connectionManager.getTotalStats();
            // The four values are filled in order: available, leased, pending and max.
            return String.format(decodedStrings[23],
                    stats.getAvailable(), stats.getLeased(), stats.getPending(), stats.getMax());
        }
        return decodedStrings[17];
    }

    /**
     * Helper to get integer property with default.
     */
    private static int getIntProperty(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        if (PooledHttpClientFactory.getLoggers() != null) {
            return value.isEmpty() ? 1 : 0;
        }
        // Text is trimmed before parsing, so " 45 " gives 45, while "abc", a blank or a missing
        // value gives the default.
        if (value != null && !value.trim().isEmpty()) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
