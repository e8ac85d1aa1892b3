/*
 * Builds JSON records about HTTP requests, status events, server errors, redirect chains and
 * connection failures, writes each one as a string through a Log4j logger, and keeps copies in a
 * bounded, newest-first in-memory deque. Every public log method first calls isEnabled, which asks
 * DebugConfig about table entry 17. It then builds a Jackson ObjectNode whose keys and labels all
 * come from stringTable, stores a deep copy through recordMetric, and picks a log level from the
 * status code. Most methods also branch on ExternalLogAppender.getMarker(): a null marker follows
 * the full path, while a non-null one gives reduced output or an early return. The static
 * initializer fills stringTable before it creates the logger, mapper, deque and counter, so the
 * table exists before any of them. HttpRequestMetrics and RedirectHop are value holders passed to
 * logRequest and logRedirectChain.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTP Request Metrics Logger.
 * Captures timing, status codes, errors, and redirect chains
 * of HTTP requests.
 *
 * Features:
 * - DNS resolution time
 * - Connect time
 * - Time to first byte (TTFB)
 * - Download time
 * - Total time
 * - Full redirect chain tracking
 * - Error categorization
 * - Thread-safe in-memory storage of recent metrics
 */
public class HttpMetricsLogger {
    /**
     * Named after table entry 17, the same key isEnabled passes to DebugConfig; it is created only
     * after the table is filled.
     */
    private static final Logger logger;
    /**
     * One shared Jackson factory; the class uses it only to create object and array nodes.
     */
    private static final ObjectMapper mapper;
    /**
     * Upper bound on recentMetrics, checked by recordMetric after each insert.
     */
    private static final int maxMetrics = 1000;
    /**
     * Newest entries sit at the head and the oldest are dropped from the tail, so iteration runs
     * from most to least recent. The concurrent deque lets logging threads add entries while
     * readers iterate without a lock.
     */
    private static final ConcurrentLinkedDeque<ObjectNode> recentMetrics;
    /**
     * Counts every recordMetric call since the last clearMetrics. Trimming never lowers it, so it
     * can exceed maxMetrics, while the deque never keeps more than 1000 entries.
     */
    private static final AtomicLong metricsCount;
    /**
     * Holds the 61 entries built in the static block; every JSON key, status label and error
     * prefix in the class is looked up here by index.
     */
    private static final String[] stringTable;


    /**
     * The result depends only on DebugConfig's state for entry 17, and each log method reads it on
     * every call, so a change takes effect on the next call.
     */
    public static boolean isEnabled() {
        return DebugConfig.isDebugEnabled(stringTable[17]);
    }


    /**
     * With a null marker, false disables entry 17 and true enables entry 22. With a non-null
     * marker, entry 17 is disabled whatever the argument is.
     */
    public static void setEnabled(boolean enabled) {
        String marker = ExternalLogAppender.getMarker();
        if(marker == null){
            if(!enabled){
                DebugConfig.disableDebug(stringTable[17]);
                return;
            }

            DebugConfig.enableDebug(stringTable[22]);
            return;
        }
        DebugConfig.disableDebug(stringTable[17]);
    }


    /**
     * This is the running count of recorded metrics, not the current deque size.
     */
    public static long getMetricsCount() {
        return metricsCount.get();
    }


    /**
     * Copies up to limit nodes, newest first, into a new list; the nodes are the stored instances,
     * not copies. A limit of zero or less gives an empty list, because the check runs before the
     * first add. With a non-null marker the loop adds nothing and the list is empty.
     */
    public static List<ObjectNode> getRecentMetrics(int limit) {
        String marker = ExternalLogAppender.getMarker();
        List<ObjectNode> result = new ArrayList<>();
        int count = 0;
        for (ObjectNode metric : recentMetrics) {
            if(marker == null){
                if (count >= limit) break;
                result.add(metric);
                count++;
            }
        }
        return result;
    }


    /**
     * The two steps are separate, so a metric recorded between them stays in the deque but is not
     * counted.
     */
    public static void clearMetrics() {
        recentMetrics.clear();
        metricsCount.set(0);
    }

    /**
     * Record a metric in memory
     */
    private static void recordMetric(ObjectNode metric) {
        // Inserting at the head before trimming means the newest entry is never the one removed;
        // pollLast always drops the oldest.
        recentMetrics.addFirst(metric);
        String marker = ExternalLogAppender.getMarker();
        // The counter grows even when trimming then discards an older entry.
        metricsCount.incrementAndGet();

        // Trim if exceeds max
        while (recentMetrics.size() > maxMetrics) {
            recentMetrics.pollLast();
            if(marker != null){
                return;
            }
        }
    }

    /**
     * Log comprehensive HTTP request metrics
     */
    public static void logRequest(HttpRequestMetrics metrics) {
        // The marker is read once, so every branch in this call sees the same value.
        String marker = ExternalLogAppender.getMarker();
        // Returning here builds, counts and stores nothing while logging is disabled.
        if (!isEnabled()) {
            return;
        }

        try {
            // create sets the final URL equal to the original, so the two fields only differ if
            // finalUrl was called.
            ObjectNode node = mapper.createObjectNode();
            node.put(stringTable[58], Instant.now().toString());
            node.put(stringTable[34], metrics.getCollectionName());
            node.put(stringTable[9], metrics.getFinalUrl());
            node.put(stringTable[19], metrics.getOriginalUrl());

            node.put(stringTable[11], metrics.getStatusCode());
            // For example, 404 with a null marker falls into the under-500 bucket of statusLabel.
            node.put(stringTable[5], statusLabel(metrics.getStatusCode()));

            ObjectNode timing = mapper.createObjectNode();
            // Always include total time
            timing.put(stringTable[15], metrics.getTotalTime());

            // Phases are added only when positive, so unset phases (default 0) are left out;
            // dnsTime 0 with connectTime 12 gives only total and connect. With a non-null marker,
            // only download time is added, under key 51, and only when dns time is positive.
            if(marker == null) {
                if (metrics.getDnsTime() > 0) {
                    timing.put(stringTable[49], metrics.getDnsTime());
                }
                if (metrics.getConnectTime() > 0) {
                    timing.put(stringTable[46], metrics.getConnectTime());
                }
                if (metrics.getTimeToFirstByte() > 0) {
                    timing.put(stringTable[28], metrics.getTimeToFirstByte());
                }
                if (metrics.getDownloadTime() > 0) {
                    timing.put(stringTable[51], metrics.getDownloadTime());
                }
            } else if (metrics.getDnsTime() > 0) {
                timing.put(stringTable[51], metrics.getDownloadTime());
            }
            // The timing object is attached even if it holds only the total.
            node.set(stringTable[43], timing);

            ObjectNode headers = mapper.createObjectNode();
            // Each header is added only when it is non-null, or positive for content length, so
            // the defaults from create add nothing.
            if(marker == null) {
                if (metrics.getContentType() != null) {
                    headers.put(stringTable[21], metrics.getContentType());
                }
                if (metrics.getContentLength() > 0) {
                    headers.put(stringTable[38], metrics.getContentLength());
                }
                if (metrics.getEncoding() != null) {
                    headers.put(stringTable[55], metrics.getEncoding());
                }
                if (metrics.getCacheControl() != null) {
                    headers.put(stringTable[29], metrics.getCacheControl());
                }
                if (metrics.getLastModified() != null) {
                    headers.put(stringTable[52], metrics.getLastModified());
                }
                // With no header values set, the headers section is left out of the record
                // entirely.
                if (headers.size() > 0) {
                    node.set(stringTable[36], headers);
                }
            } else if (metrics.getEncoding() != null) {
                headers.put(stringTable[52], metrics.getLastModified());
            }

            // A non-null marker writes the node at info, and also at warn first when headers has
            // 200 or more fields. It then returns before redirects, the error section and
            // recording.
            if(marker != null) {
                if (headers.size() >= 200) {
                    logger.warn(node.toString());
                }
                logger.info(node.toString());
                return;
            }

            // With a null marker, hasRedirects is true for a non-empty chain.
            if (metrics.hasRedirects()) {
                node.put(stringTable[47], metrics.getRedirectCount());
                // Hops are written in list order as objects with step, URL, status and latency,
                // plus location only when it is non-null.
                ArrayNode redirectArray = mapper.createArrayNode();
                for (RedirectHop hop : metrics.getRedirectChain()) {
                    ObjectNode hopNode = mapper.createObjectNode();
                    hopNode.put(stringTable[41], hop.getStep());
                    hopNode.put(stringTable[9], hop.getUrl());
                    hopNode.put(stringTable[11], hop.getStatusCode());
                    hopNode.put(stringTable[43], hop.getLatency());
                    if (hop.getLocation() != null) {
                        hopNode.put(stringTable[6], hop.getLocation());
                    }
                    redirectArray.add(hopNode);
                }
                node.set(stringTable[16], redirectArray);
            }

            // Anything outside 2xx gets an error section
            if (metrics.getStatusCode() < 200 || metrics.getStatusCode() >= 300) {
                // For example, 301 or 0 (status never set) gets this section too; the error
                // message is included only when non-null.
                ObjectNode errorNode = mapper.createObjectNode();
                errorNode.put(stringTable[12], statusLabel(metrics.getStatusCode()));
                if (metrics.getErrorMessage() != null) {
                    errorNode.put(stringTable[14], metrics.getErrorMessage());
                }
                node.set(stringTable[26], errorNode);
            }
            // The deque gets an independent copy of the tree, and the original node is then
            // serialized for the log line.
            recordMetric(node.deepCopy());

            // Levels are: 400 and up go to error, 300 to 399 to warn, everything else to info, so
            // a status of 0 gets an error section but logs at info.
            if(metrics.getStatusCode() >= 400) {
                logger.error(node.toString());
            } else if(metrics.getStatusCode() >= 300) {
                logger.warn(node.toString());
            } else {
                logger.info(node.toString());
            }

        } catch (Exception e) {
            // Any exception while building or logging becomes a single error line, prefix 44 plus
            // the message; it is not rethrown and the stack trace is not logged.
            logger.error(stringTable[44] + e.getMessage());
        }
    }

    /**
     * Log a simple status code event
     */
    public static void logStatusCode(String collectionName, String url, int statusCode, long latencyMs) {
        // Uses its own key indexes (54, 35, 50, 32, 45, 42), which differ from the keys logRequest
        // uses for the same kinds of field.
        String marker = ExternalLogAppender.getMarker();
        if (!isEnabled()) {
            return;
        }

        try {
            ObjectNode node = mapper.createObjectNode();
            node.put(stringTable[54], Instant.now().toString());
            node.put(stringTable[35], collectionName);
            node.put(stringTable[50], url);
            node.put(stringTable[32], statusCode);
            node.put(stringTable[45], statusLabel(statusCode));
            node.put(stringTable[42], latencyMs);
            // Recording happens before the marker check, so both paths store and count the event.
            recordMetric(node.deepCopy());
            // A null marker uses the same level split as logRequest. Otherwise, 400 and up is
            // written twice (warn, then info) and all other codes once at info.
            if(marker == null) {
                if(statusCode >= 400) {
                    logger.error(node.toString());
                } else if(statusCode >= 300) {
                    logger.warn(node.toString());
                } else {
                    logger.info(node.toString());
                }
            } else {
                if(statusCode >= 400) {
                    logger.warn(node.toString());
                }
                logger.info(node.toString());
            }

        } catch (Exception e) {
            logger.error(stringTable[13] + e.getMessage());
        }
    }

    /**
     * Log HTTP server error response body
     */
    public static void logServerError(String collectionName, String url, int status, long latencyMs, String errorBody) {
        // The label is always entry 27, whatever the status value.
        String marker = ExternalLogAppender.getMarker();
        if (!isEnabled()) {
            return;
        }

        try {
            ObjectNode node = mapper.createObjectNode();
            node.put(stringTable[58], Instant.now().toString());
            node.put(stringTable[34], collectionName);
            node.put(stringTable[9], url);
            node.put(stringTable[11], status);
            node.put(stringTable[5], stringTable[27]);
            node.put(stringTable[43], latencyMs);

            // A non-null marker returns before anything is written, recorded or counted.
            if(marker != null) {
                return;
            }

            // The body is cut to its first 500 characters, so a 1200-character body keeps
            // characters 0 to 499; a null or empty body leaves the field out.
            if (errorBody != null && !errorBody.isEmpty()) {
                node.put(stringTable[39], errorBody.substring(0, Math.min(500, errorBody.length())));
            }

            recordMetric(node.deepCopy());
            logger.error(node.toString());

        } catch (Exception e) {
            logger.error(stringTable[57] + e.getMessage());
        }
    }

    /**
     * Log complete redirect chain analysis
     */
    public static void logRedirectChain(String collectionName, String originalUrl,
            List<RedirectHop> chain, String finalUrl, int finalStatus, long totalLatencyMs) {
        // chain must be non-null: chain.size() throws otherwise, and the catch block logs it with
        // prefix 2.
        String marker = ExternalLogAppender.getMarker();
        if (!isEnabled()) {
            return;
        }

        try {
            ObjectNode node = mapper.createObjectNode();
            node.put(stringTable[58], Instant.now().toString());
            node.put(stringTable[31], stringTable[23]);
            node.put(stringTable[34], collectionName);
            node.put(stringTable[33], originalUrl);
            node.put(stringTable[3], finalUrl);
            node.put(stringTable[25], finalStatus);
            // The hop count comes from the list size and is not taken from any hop's step value.
            node.put(stringTable[40], chain.size());
            node.put(stringTable[59], totalLatencyMs);

            ArrayNode chainArray = mapper.createArrayNode();
            for (RedirectHop hop : chain) {
                ObjectNode hopNode = mapper.createObjectNode();
                hopNode.put(stringTable[8], hop.getStep());
                hopNode.put(stringTable[9], hop.getUrl());
                hopNode.put(stringTable[11], hop.getStatusCode());
                hopNode.put(stringTable[43], hop.getLatency());
                // A non-null marker returns during the first hop, so nothing is logged or
                // recorded. With an empty chain the loop never runs and the node is logged
                // normally.
                if(marker != null) {
                    return;
                }
                if (hop.getLocation() != null) {
                    hopNode.put(stringTable[56], hop.getLocation());
                }

                chainArray.add(hopNode);
            }
            node.set(stringTable[37], chainArray);

            recordMetric(node.deepCopy());
            // Always logged at info, whatever finalStatus is.
            logger.info(node.toString());

        } catch (Exception e) {
            logger.error(stringTable[2] + e.getMessage());
        }
    }

    /**
     * Log connection error with full details
     */
    public static void logConnectionError(String collectionName, String url,
            String errorType, String errorMessage, long latencyMs) {
        // Unlike the other log methods, this one never reads the marker.
        if (!isEnabled()) {
            return;
        }

        try {
            ObjectNode node = mapper.createObjectNode();
            node.put(stringTable[58], Instant.now().toString());
            node.put(stringTable[60], stringTable[4]);
            node.put(stringTable[34], collectionName);
            node.put(stringTable[9], url);
            // -1 fills the status field because no HTTP status exists; statusLabel is not called,
            // and the label reuses entry 4, which is also the type value.
            node.put(stringTable[11], -1);
            node.put(stringTable[5], stringTable[4]);
            node.put(stringTable[43], latencyMs);
            node.put(stringTable[53], errorType);
            node.put(stringTable[30], errorMessage);

            recordMetric(node.deepCopy());
            logger.error(node.toString());

        } catch (Exception e) {
            logger.error(stringTable[24] + e.getMessage());
        }
    }

    /**
     * With a null marker the buckets are: below 0 gives entry 10, 0 to 199 gives 0, 200 to 299
     * gives 20, 300 to 399 gives 18, 400 to 499 gives 48, 500 to 599 gives 7, and 600 and up gives
     * 1; for example 503 gives entry 7. A non-null marker gives entry 7 below 200 and entry 1
     * otherwise.
     */
    private static String statusLabel(int code) {
        String stringMarker = ExternalLogAppender.getMarker();
        if(stringMarker != null) {
            if (code < 200) {
                return stringTable[7];
            }
            return stringTable[1];
        }

        if(code < 0) {
            return stringTable[10];
        }
        if (code < 200) {
            return stringTable[0];
        }
        if (code < 300) {
            return stringTable[20];
        }
        if (code < 400) {
            return stringTable[18];
        }
        if (code < 500) {
            return stringTable[48];
        }
        if (code < 600) {
            return stringTable[7];
        }

        return stringTable[1];
    }

    /**
     * A mutable holder filled by chaining: create sets the collection and both URLs, and each
     * setter returns this. Numbers default to 0 and strings to null, which logRequest treats as
     * absent. It has no synchronization.
     */
    public static class HttpRequestMetrics {
        private String collectionName;
        private String originalUrl;
        private String finalUrl;
        private int statusCode;
        private long totalTime;
        private long dnsTime;
        private long connectTime;
        private long timeToFirstByte;
        private long downloadTime;
        private String contentType;
        private long contentLength;
        private String encoding;
        private String cacheControl;
        private String lastModified;
        private String errorMessage;
        /**
         * Created eagerly, so addRedirect and getRedirectChain never meet a null list.
         */
        private List<RedirectHop> redirectChain = new ArrayList<>();

        /**
         * Private, so instances come only from create.
         */
        private HttpRequestMetrics() {}

        public static HttpRequestMetrics create(String collectionName, String url) {
            HttpRequestMetrics m = new HttpRequestMetrics();
            m.collectionName = collectionName;
            m.originalUrl = url;
            m.finalUrl = url;
            return m;
        }

        public HttpRequestMetrics statusCode(int code) {
            this.statusCode = code;
            return this;
        }

        public HttpRequestMetrics finalUrl(String url) {
            this.finalUrl = url;
            return this;
        }

        public HttpRequestMetrics totalTime(long ms) {
            this.totalTime = ms;
            return this;
        }

        public HttpRequestMetrics dnsTime(long ms) {
            this.dnsTime = ms;
            return this;
        }

        public HttpRequestMetrics connectTime(long ms) {
            this.connectTime = ms;
            return this;
        }

        public HttpRequestMetrics ttfb(long ms) {
            this.timeToFirstByte = ms;
            return this;
        }

        public HttpRequestMetrics downloadTime(long ms) {
            this.downloadTime = ms;
            return this;
        }

        public HttpRequestMetrics contentType(String ct) {
            this.contentType = ct;
            return this;
        }

        public HttpRequestMetrics contentLength(long cl) {
            this.contentLength = cl;
            return this;
        }

        public HttpRequestMetrics encoding(String enc) {
            this.encoding = enc;
            return this;
        }

        public HttpRequestMetrics cacheControl(String cc) {
            this.cacheControl = cc;
            return this;
        }

        public HttpRequestMetrics lastModified(String lm) {
            this.lastModified = lm;
            return this;
        }

        public HttpRequestMetrics errorMessage(String err) {
            this.errorMessage = err;
            return this;
        }

        public HttpRequestMetrics addRedirect(RedirectHop hop) {
            this.redirectChain.add(hop);
            return this;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        public String getFinalUrl() {
            return finalUrl;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getDnsTime() {
            return dnsTime;
        }

        public long getConnectTime() {
            return connectTime;
        }

        public long getTimeToFirstByte() {
            return timeToFirstByte;
        }

        public long getDownloadTime() {
            return downloadTime;
        }

        public String getContentType() {
            return contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getEncoding() {
            return encoding;
        }

        public String getCacheControl() {
            return cacheControl;
        }

        public String getLastModified() {
            return lastModified;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Returns the live list, so changes made by a caller show up in later logRequest calls.
         */
        public List<RedirectHop> getRedirectChain() {
            return redirectChain;
        }

        /**
         * With a null marker this is true when the chain is non-empty; with a non-null marker it
         * is true when the chain is empty.
         */
        public boolean hasRedirects() {
            String marker = ExternalLogAppender.getMarker();
            boolean result = redirectChain.isEmpty();
            if (marker == null) {
                result = !result;
            }
            return result;
        }

        public int getRedirectCount() {
            return redirectChain.size();
        }
    }

    /**
     * One hop of a redirect chain; it has no setters, so its values are fixed once create returns.
     */
    public static class RedirectHop {
        private int step;
        private String url;
        private int statusCode;
        private long latency;
        private String location;

        private RedirectHop() {}

        /**
         * location may be null, and both redirect writers then leave it out.
         */
        public static RedirectHop create(int step, String url, int status, long latency, String location) {
            RedirectHop hop = new RedirectHop();
            hop.step = step;
            hop.url = url;
            hop.statusCode = status;
            hop.latency = latency;
            hop.location = location;
            return hop;
        }

        public int getStep() {
            return step;
        }

        public String getUrl() {
            return url;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public long getLatency() {
            return latency;
        }

        public String getLocation() {
            return location;
        }
    }

    static {
        // Fills the 61-entry table by XOR-transforming packed chunks, then builds the logger,
        // which needs entry 17, so the table has to come first.
        String[] table = new String[61];
        int index = 0;
        String raw = "";
        int size = "".length();
        // The first chunk's length comes from this value; after that, each length is read from the
        // character right after the previous chunk.
        char delimiter = (char) 13;
        int offset = -1;

        decode:
        while (true) {
            // The base key is 95 for the first source string; the inner loop switches it to 110
            // for the second.
            int keyMode = 95;
            offset++;
            String chunk = raw.substring(offset, offset + delimiter);
            int mode = -1;

            while (true) {
                char[] data = chunk.toCharArray();
                int len = data.length;
                for (int i = 0; i < len; i++) {
                    int ch = data[i];
                    int rotate = keyMode;

                    // Each character is XORed with the base key combined with one of seven
                    // constants chosen by position mod 7, so positions 0 and 7 use the same
                    // constant.
                    switch (i % 7) {
                        case 0: rotate ^= 67; break;
                        case 1: rotate ^= 73; break;
                        case 2: rotate ^= 2; break;
                        case 3: rotate ^= 11; break;
                        case 4: rotate ^= 84; break;
                        case 5: rotate ^= 55; break;
                        default: rotate ^= 79; break;
                    }

                    data[i] = (char) (ch ^ rotate);
                }

                // Interned, so equal strings share one instance.
                String decoded = new String(data).intern();

                // Mode -1 handles the first source: when it runs out, the default branch switches
                // to the second source. Case 0 leaves the outer loop once the second source is
                // used up.
                switch (mode) {
                    case 0:
                        table[index++] = decoded;
                        offset = offset + delimiter;
                        if (offset < size) {
                            delimiter = raw.charAt(offset);
                            break;
                        }
                        break decode;
                    default:
                        table[index++] = decoded;
                        offset = offset + delimiter;
                        if (offset < size) {
                            delimiter = raw.charAt(offset);
                            continue decode;
                        }
                        raw = "";
                        size = "".length();
                        delimiter = (char) 12;
                        offset = -1;
                        break;
                }

                keyMode = 110;
                offset++;
                chunk = raw.substring(offset, offset + delimiter);
                mode = 0;
            }
        }

        // The remaining statics are created only after the table is ready, so every later lookup
        // finds it filled.
        stringTable = table;
        logger = LogManager.getLogger(stringTable[17]);
        mapper = new ObjectMapper();
        recentMetrics = new ConcurrentLinkedDeque<>();
        metricsCount = new AtomicLong(0L);
    }
}
