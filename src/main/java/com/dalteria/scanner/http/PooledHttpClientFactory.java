package com.dalteria.scanner.http;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.pool.PoolStats;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Factory for creating and managing pooled HTTP clients for web crawling.
 * <ul>
 *   <li>Connection pooling with configurable limits</li>
 *   <li>Connection reuse (keep-alive)</li>
 *   <li>Idle connection reaping</li>
 *   <li>Timeout configuration</li>
 *   <li>Pool statistics for monitoring</li>
 * </ul>
 *
 * This class is thread-safe and uses a singleton connection manager
 * shared across all HTTP client instances for optimal resource usage.
 */
public class PooledHttpClientFactory {

    private static final SBLogger logger;

    private static final int MAX_TOTAL_CONNECTIONS = 200;

    private static final int MAX_CONNECTIONS_PER_ROUTE = 50;

    private static final int CONNECT_TIMEOUT_MS = 30_000;

    private static final int SOCKET_TIMEOUT_MS = 60_000;

    private static final int REQUEST_TIMEOUT_MS = 30_000;

    private static final int IDLE_TIMEOUT_SECONDS = 60;

    private static volatile PoolingHttpClientConnectionManager connectionManager;

    private static volatile CloseableHttpClient client;

    private static volatile CloseableHttpClient trustAllClient;

    // When set, lazy initialization and null checks are skipped and the current fields are used as they are
    private static SBLogger[] guardLoggers;

    private static final String[] strings;

    static {
        String[] decoded = new String[10];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '%';
        int key = 102;
        boolean lastData = false;
        setGuardLoggers(null);
        int offset = -1;
        // Decode the length-prefixed, XOR-masked string table
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < dataLength) {
                partLength = data.charAt(offset);
            } else if (lastData) {
                break;
            } else {
                data = "";
                dataLength = data.length();
                partLength = '"';
                key = 107;
                offset = -1;
                lastData = true;
            }
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[3]);
    }

    private PooledHttpClientFactory() {
        // Utility class - prevent instantiation
    }

    /**
     * Gets or creates the shared connection manager.
     * Thread-safe synchronized lazy initialization.
     *
     * @return the shared PoolingHttpClientConnectionManager instance
     */
    private static synchronized PoolingHttpClientConnectionManager getConnectionManager() {
        SBLogger[] guard = getGuardLoggers();
        if (guard == null && connectionManager == null) {
            PoolingHttpClientConnectionManagerBuilder builder = PoolingHttpClientConnectionManagerBuilder.create()
                    .setMaxConnTotal(MAX_TOTAL_CONNECTIONS)
                    .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setSocketTimeout(Timeout.ofMilliseconds(SOCKET_TIMEOUT_MS))
                            .setConnectTimeout(Timeout.ofMilliseconds(CONNECT_TIMEOUT_MS))
                            .build());

            connectionManager = builder.build();

            // Start idle connection reaper thread
            startIdleConnectionReaper();

            logger.info(strings[9]);
        }
        return connectionManager;
    }

    /**
     * Gets the shared pooled HTTP client instance.
     * The client uses connection pooling for better performance.
     *
     * @return the pooled CloseableHttpClient
     */
    public static synchronized CloseableHttpClient getClient() {
        SBLogger[] guard = getGuardLoggers();
        if (guard == null && client == null) {
            client = HttpClients.custom()
                    .setConnectionManager(getConnectionManager())
                    .setConnectionManagerShared(true)
                    .setDefaultRequestConfig(createDefaultRequestConfig())
                    .build();
        }
        return client;
    }

    /**
     * Gets the shared trust-all HTTP client instance.
     * Uses SSLContextBuilder + TrustAllStrategy — trusts all certificates and skips hostname verification.
     * WARNING: Only use for web crawling where SSL validation is not required.
     *
     * @return CloseableHttpClient that trusts all certificates (or falls back to default client on error)
     */
    public static synchronized CloseableHttpClient getTrustAllClient() {
        SBLogger[] guard = getGuardLoggers();
        if (guard == null && trustAllClient == null) {
            try {
                SSLContext sslContext = SSLContextBuilder.create()
                        .loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
                        .build();

                PoolingHttpClientConnectionManager sslConnectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                                .setSslContext(sslContext)
                                .setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                                .build())
                        .setMaxConnTotal(MAX_TOTAL_CONNECTIONS)
                        .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
                        .setDefaultConnectionConfig(ConnectionConfig.custom()
                                .setSocketTimeout(Timeout.ofMilliseconds(SOCKET_TIMEOUT_MS))
                                .setConnectTimeout(Timeout.ofMilliseconds(CONNECT_TIMEOUT_MS))
                                .build())
                        .build();

                trustAllClient = HttpClients.custom()
                        .setConnectionManager(sslConnectionManager)
                        .setConnectionManagerShared(true)
                        .setDefaultRequestConfig(createDefaultRequestConfig())
                        .build();
                logger.warn(strings[6]);
            } catch (Exception e) {
                logger.error(strings[4] + e.getMessage(), e);
                return getClient();
            }
        }
        return trustAllClient;
    }

    /**
     * Creates a new pooled HTTP client with default settings.
     * All clients share the same connection pool.
     *
     * @return a new pooled CloseableHttpClient
     */
    public static CloseableHttpClient createClient() {
        return HttpClients.custom()
                .setConnectionManager(getConnectionManager())
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(createDefaultRequestConfig())
                .build();
    }

    /**
     * Creates default request configuration with appropriate timeouts.
     *
     * @return the default RequestConfig
     */
    private static RequestConfig createDefaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(REQUEST_TIMEOUT_MS))
                .setResponseTimeout(Timeout.ofMilliseconds(SOCKET_TIMEOUT_MS))
                .setRedirectsEnabled(true)
                .setMaxRedirects(10)
                .build();
    }

    /**
     * Creates a custom request configuration with specific timeouts.
     *
     * @param connectTimeoutMs connection timeout in milliseconds
     * @param socketTimeoutMs socket/read timeout in milliseconds
     * @return the custom RequestConfig
     */
    public static RequestConfig createRequestConfig(int connectTimeoutMs, int socketTimeoutMs) {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(connectTimeoutMs))
                .setResponseTimeout(Timeout.ofMilliseconds(socketTimeoutMs))
                .setRedirectsEnabled(true)
                .setMaxRedirects(10)
                .build();
    }

    /**
     * Starts a background thread that periodically closes idle connections.
     * This helps reclaim resources from connections that are no longer needed.
     */
    private static void startIdleConnectionReaper() {
        Thread reaper = new Thread(() -> {
            SBLogger[] guard = getGuardLoggers();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(30_000); // Check every 30 seconds
                    if (guard != null) {
                        connectionManager.closeIdle(TimeValue.of(IDLE_TIMEOUT_SECONDS, TimeUnit.SECONDS));
                    } else if (connectionManager != null) {
                        connectionManager.closeExpired();
                        connectionManager.closeIdle(TimeValue.of(IDLE_TIMEOUT_SECONDS, TimeUnit.SECONDS));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, strings[1]);
        reaper.setDaemon(true);
        reaper.start();
    }

    /**
     * Gets connection pool statistics for monitoring.
     *
     * @return a formatted string with pool statistics, or a placeholder message if not yet created
     */
    public static String getPoolStats() {
        SBLogger[] guard = getGuardLoggers();
        if (guard == null && connectionManager == null) {
            return strings[5];
        }

        PoolStats totalStats = connectionManager.getTotalStats();

        return String.format(
                strings[7],
                totalStats.getAvailable(),
                totalStats.getLeased(),
                totalStats.getPending(),
                totalStats.getMax()
        );
    }

    /**
     * Closes the shared HTTP clients and connection manager.
     * Call this when the application is shutting down to release resources.
     */
    public static synchronized void shutdown() {
        SBLogger[] guard = getGuardLoggers();
        CloseableHttpClient closing = client;
        if (guard == null) {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error(strings[8] + e.getMessage());
                }
                client = null;
            }
            closing = trustAllClient;
        }
        if (guard != null || closing != null) {
            try {
                closing.close();
            } catch (Exception e) {
                logger.error(strings[0] + e.getMessage());
            }
            trustAllClient = null;
        }
        if (guard != null || connectionManager != null) {
            connectionManager.close();
            connectionManager = null;
        }
        logger.info(strings[2]);
    }

    public static void setGuardLoggers(SBLogger[] loggers) {
        guardLoggers = loggers;
    }

    public static SBLogger[] getGuardLoggers() {
        return guardLoggers;
    }

    private static SBLogger[] loggers;

    /** Loggers of the http connectors: null, as nothing sets them. */
    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
