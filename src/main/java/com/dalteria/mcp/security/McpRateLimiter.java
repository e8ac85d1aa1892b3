package com.dalteria.mcp.security;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Rate limiter for MCP API endpoints.
 *
 * Implements windowed rate limiting with configurable limits.
 *
 * Security features:
 * - Per-IP rate limiting to prevent abuse
 * - Per-user rate limiting for authenticated requests
 * - Global rate limiting for overall system protection
 * - Configurable limits and windows
 * - Automatic cleanup of expired windows
 *
 * Rate Limits:
 * - Per IP: Default 100 requests per minute
 * - Per User: Default 200 requests per minute
 * - Global: Default 1000 requests per minute
 */
public class McpRateLimiter {

    private static final SBLogger logger;

    // Singleton instance
    private static volatile McpRateLimiter instance;

    // Rate limit configuration
    private volatile int ipLimit = 100;
    private volatile int userLimit = 200;
    private volatile int globalLimit = 1000;
    private volatile long windowSizeMs = 60000L; // 1 minute

    // Feature flags
    private volatile boolean enabled = true;
    private volatile boolean ipLimitEnabled = true;
    private volatile boolean userLimitEnabled = true;
    private volatile boolean globalLimitEnabled = true;

    // Windows for tracking
    private final Map<String, RequestWindow> ipWindows = new ConcurrentHashMap<>();
    private final Map<String, RequestWindow> userWindows = new ConcurrentHashMap<>();
    private final RequestWindow globalWindow;

    // Scheduled executor for cleanup
    private final ScheduledExecutorService scheduler;

    // Whitelist support
    private final Map<String, Boolean> whitelistedIps = new ConcurrentHashMap<>();
    private final Map<String, Boolean> whitelistedUsers = new ConcurrentHashMap<>();

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[40];
        int[] mask = {84, 4, 74, 82, 80, 47, 84};
        int count = decodeStrings("", 7, 32, mask, decoded, 0);
        decodeStrings("", 2, 67, mask, decoded, count);
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[25]);
    }

    /**
     * Decodes length-prefixed, XOR-masked chunks of {@code data} into {@code out},
     * starting at index {@code count}. Returns the next free index.
     */
    private static int decodeStrings(String data, int firstLength, int key, int[] mask, String[] out, int count) {
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                chars[idx] = (char) (chars[idx] ^ (key ^ mask[idx % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    private McpRateLimiter() {
        this.globalWindow = new RequestWindow(windowSizeMs);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, STRINGS[33]);
            t.setDaemon(true);
            return t;
        });

        // Schedule cleanup every 5 minutes
        scheduler.scheduleAtFixedRate(this::cleanup, 5, 5, TimeUnit.MINUTES);

        logger.info(STRINGS[35] + ipLimit + STRINGS[32] + userLimit + STRINGS[2] + globalLimit
            + STRINGS[21] + windowSizeMs);
    }

    /**
     * Get the singleton instance.
     */
    public static McpRateLimiter getInstance() {
        if (instance == null) {
            synchronized (McpRateLimiter.class) {
                if (instance == null) {
                    instance = new McpRateLimiter();
                }
            }
        }
        return instance;
    }

    /**
     * Check if a request is allowed.
     *
     * @param clientIp The client IP address
     * @param username The authenticated username (null if not authenticated)
     * @return RateLimitResult indicating if allowed and limit info
     */
    public RateLimitResult checkLimit(String clientIp, String username) {
        if (!enabled) {
            return RateLimitResult.allowed();
        }

        long now = System.currentTimeMillis();

        // Check global limit first
        if (globalLimitEnabled) {
            int globalCount = globalWindow.getCount(now);
            if (globalCount >= globalLimit) {
                logger.info(STRINGS[16] + clientIp + STRINGS[18] + username + STRINGS[10] + globalCount
                    + STRINGS[0] + globalLimit);
                return RateLimitResult.denied(STRINGS[26], globalCount, globalLimit, globalWindow.getRetryAfterMs(now));
            }
        }

        // Check IP limit, skipping whitelisted IPs
        if (ipLimitEnabled && clientIp != null && !whitelistedIps.containsKey(clientIp)) {
            RequestWindow ipWindow = ipWindows.computeIfAbsent(clientIp, k -> new RequestWindow(windowSizeMs));
            int ipCount = ipWindow.getCount(now);
            if (ipCount >= ipLimit) {
                logger.info(STRINGS[19] + clientIp + STRINGS[31] + ipCount + STRINGS[24] + ipLimit);
                return RateLimitResult.denied(STRINGS[38], ipCount, ipLimit, ipWindow.getRetryAfterMs(now));
            }
        }

        // Check user limit
        if (userLimitEnabled && username != null) {
            // Skip whitelisted users
            if (whitelistedUsers.containsKey(username)) {
                return RateLimitResult.allowed();
            }

            RequestWindow userWindow = userWindows.computeIfAbsent(username, k -> new RequestWindow(windowSizeMs));
            int userCount = userWindow.getCount(now);
            if (userCount >= userLimit) {
                logger.info(STRINGS[6] + username + STRINGS[31] + userCount + STRINGS[24] + userLimit);
                return RateLimitResult.denied(STRINGS[23], userCount, userLimit, userWindow.getRetryAfterMs(now));
            }
        }

        return RateLimitResult.allowed();
    }

    /**
     * Record a request and consume from rate limits.
     *
     * @param clientIp The client IP address
     * @param username The authenticated username (null if not authenticated)
     */
    public void recordRequest(String clientIp, String username) {
        if (!enabled) return;

        long now = System.currentTimeMillis();

        // Record global request
        if (globalLimitEnabled) {
            globalWindow.record(now);
        }

        // Record IP request
        if (ipLimitEnabled && clientIp != null && !whitelistedIps.containsKey(clientIp)) {
            ipWindows.computeIfAbsent(clientIp, k -> new RequestWindow(windowSizeMs)).record(now);
        }

        // Record user request
        if (userLimitEnabled && username != null && !whitelistedUsers.containsKey(username)) {
            userWindows.computeIfAbsent(username, k -> new RequestWindow(windowSizeMs)).record(now);
        }
    }

    /**
     * Try to acquire permission for a request.
     * This combines checkLimit and recordRequest.
     *
     * @param clientIp The client IP address
     * @param username The authenticated username (null if not authenticated)
     * @return RateLimitResult indicating if allowed and limit info
     */
    public RateLimitResult tryAcquire(String clientIp, String username) {
        RateLimitResult result = checkLimit(clientIp, username);
        if (result.isAllowed()) {
            recordRequest(clientIp, username);
        }
        return result;
    }

    /**
     * Get current rate limit statistics.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new ConcurrentHashMap<>();

        stats.put(STRINGS[27], enabled);
        stats.put(STRINGS[5], ipLimitEnabled);
        stats.put(STRINGS[20], userLimitEnabled);
        stats.put(STRINGS[29], globalLimitEnabled);
        stats.put(STRINGS[39], ipLimit);
        stats.put(STRINGS[1], userLimit);
        stats.put(STRINGS[4], globalLimit);
        stats.put(STRINGS[17], windowSizeMs);
        stats.put(STRINGS[8], ipWindows.size());
        stats.put(STRINGS[34], userWindows.size());
        stats.put(STRINGS[13], whitelistedIps.size());
        stats.put(STRINGS[37], whitelistedUsers.size());

        // Global window current count
        long now = System.currentTimeMillis();
        stats.put(STRINGS[28], globalWindow.getCount(now));

        return stats;
    }

    /**
     * Cleanup expired windows to free memory.
     */
    private void cleanup() {
        long now = System.currentTimeMillis();
        int removedIps = 0;
        int removedUsers = 0;

        // Cleanup IP windows
        for (Iterator<Map.Entry<String, RequestWindow>> it = ipWindows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RequestWindow> entry = it.next();
            RequestWindow window = entry.getValue();

            // Remove if last request older than 2x window size
            if (now - window.getLastRequestTime() > windowSizeMs * 2) {
                ipWindows.remove(entry.getKey());
                removedIps++;
            }
        }

        // Cleanup user windows
        for (Iterator<Map.Entry<String, RequestWindow>> it = userWindows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RequestWindow> entry = it.next();
            RequestWindow window = entry.getValue();

            if (now - window.getLastRequestTime() > windowSizeMs * 2) {
                userWindows.remove(entry.getKey());
                removedUsers++;
            }
        }

        if (removedIps > 0 || removedUsers > 0) {
            logger.debug(STRINGS[9] + removedIps + STRINGS[15] + removedUsers);
        }
    }

    // ==================== Configuration Methods ====================

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        logger.info(STRINGS[3] + enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIpLimitEnabled(boolean enabled) {
        this.ipLimitEnabled = enabled;
    }

    public void setUserLimitEnabled(boolean enabled) {
        this.userLimitEnabled = enabled;
    }

    public void setGlobalLimitEnabled(boolean enabled) {
        this.globalLimitEnabled = enabled;
    }

    public void setIpRateLimit(int limit) {
        if (limit > 0) {
            this.ipLimit = limit;
            logger.info(STRINGS[22] + limit);
        }
    }

    public void setUserRateLimit(int limit) {
        if (limit > 0) {
            this.userLimit = limit;
            logger.info(STRINGS[14] + limit);
        }
    }

    public void setGlobalRateLimit(int limit) {
        if (limit > 0) {
            this.globalLimit = limit;
            logger.info(STRINGS[30] + limit);
        }
    }

    public void setWindowSizeMs(long windowSizeMs) {
        if (windowSizeMs > 0) {
            this.windowSizeMs = windowSizeMs;
            logger.info(STRINGS[36] + windowSizeMs);
        }
    }

    public void addWhitelistedIp(String ip) {
        if (ip != null && !ip.isBlank()) {
            whitelistedIps.put(ip.trim(), true);
            logger.info(STRINGS[11] + ip);
        }
    }

    public void removeWhitelistedIp(String ip) {
        if (ip != null) {
            whitelistedIps.remove(ip.trim());
        }
    }

    public void addWhitelistedUser(String username) {
        if (username != null && !username.isBlank()) {
            whitelistedUsers.put(username.trim(), true);
            logger.info(STRINGS[12] + username);
        }
    }

    public void removeWhitelistedUser(String username) {
        if (username != null) {
            whitelistedUsers.remove(username.trim());
        }
    }

    public void clearWhitelists() {
        whitelistedIps.clear();
        whitelistedUsers.clear();
    }

    /**
     * Reset all rate limit windows.
     */
    public void reset() {
        ipWindows.clear();
        userWindows.clear();
        globalWindow.reset();
        logger.info(STRINGS[7]);
    }

    /**
     * Shutdown the rate limiter and cleanup resources.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Result of a rate limit check.
     *
     * Contains information about whether the request is allowed
     * and details about the rate limit status.
     */
    public static class RateLimitResult {

        private final boolean allowed;
        private final String limitType;
        private final int currentCount;
        private final int limit;
        private final long retryAfterMs;

        private static final String[] MESSAGES;

        static {
            String[] decoded = new String[2];
            decodeStrings("", 15, 125, new int[] {5, 94, 93, 88, 81, 88, 56}, decoded, 0);
            MESSAGES = decoded;
        }

        private RateLimitResult(boolean allowed, String limitType, int currentCount, int limit, long retryAfterMs) {
            this.allowed = allowed;
            this.limitType = limitType;
            this.currentCount = currentCount;
            this.limit = limit;
            this.retryAfterMs = retryAfterMs;
        }

        /**
         * Create an allowed result.
         */
        public static RateLimitResult allowed() {
            return new RateLimitResult(true, null, 0, 0, 0);
        }

        /**
         * Create a denied result.
         *
         * @param limitType Type of limit that was exceeded
         * @param currentCount Current request count
         * @param limit The limit that was exceeded
         * @param retryAfterMs Milliseconds until the limit resets
         */
        public static RateLimitResult denied(String limitType, int currentCount, int limit, long retryAfterMs) {
            return new RateLimitResult(false, limitType, currentCount, limit, retryAfterMs);
        }

        /**
         * Check if the request is allowed.
         */
        public boolean isAllowed() {
            return allowed;
        }

        /**
         * Get the type of limit that was exceeded.
         */
        public String getLimitType() {
            return limitType;
        }

        /**
         * Get the current request count.
         */
        public int getCurrentCount() {
            return currentCount;
        }

        /**
         * Get the configured limit.
         */
        public int getLimit() {
            return limit;
        }

        /**
         * Get milliseconds until the limit resets.
         */
        public long getRetryAfterMs() {
            return retryAfterMs;
        }

        /**
         * Get seconds until the limit resets.
         */
        public int getRetryAfterSeconds() {
            return (int) Math.ceil(retryAfterMs / 1000.0);
        }

        /**
         * Get the message describing this result.
         */
        public String getMessage() {
            if (allowed) {
                return MESSAGES[0];
            }
            return String.format(MESSAGES[1],
                limitType, currentCount, limit, getRetryAfterSeconds());
        }
    }
}
