package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

/**
 * Collects the product search events of A/B test arms (impressions, clicks, views, carts, purchases) into
 * per-arm metrics, per-collection totals, sessions and a window of recent events, and hands each event on to
 * the persistence service when it runs.
 */
public final class ProductMetrics {

    private static final SBLogger logger = LogManager.getLogger(ProductMetrics.class.getName());
    private static final int MAX_RECENT_EVENTS = 1000;

    private static final Map<String, Map<String, ProductVariantMetrics>> metrics = new ConcurrentHashMap<>();
    private static final Map<String, ProductCollectionMetrics> collections = new ConcurrentHashMap<>();
    private static final Map<String, SessionData> sessions = new ConcurrentHashMap<>();
    private static final Deque<ProductEvent> recentEvents = new ConcurrentLinkedDeque<>();

    private ProductMetrics() {
    }

    private static ProductVariantMetrics arm(String testId, String variant) {
        return metrics.computeIfAbsent(testId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(variant, v -> new ProductVariantMetrics(testId, v));
    }

    private static ProductCollectionMetrics collection(String collectionId) {
        return collections.computeIfAbsent(String.valueOf(collectionId), ProductCollectionMetrics::new);
    }

    private static SessionData session(String sessionId, String userId, String testId, String variant,
            String collectionId) {
        if (sessionId == null) {
            return null;
        }
        SessionData session = sessions.computeIfAbsent(sessionId,
                id -> new SessionData(id, userId, testId, variant, collectionId));
        session.lastActivity = System.currentTimeMillis();
        return session;
    }

    private static void event(ProductEvent event) {
        recentEvents.addFirst(event);
        while (recentEvents.size() > MAX_RECENT_EVENTS) {
            recentEvents.pollLast();
        }
        try {
            ProductABTestPersistenceService persistence = ProductABTestPersistenceService.getInstance();
            if (persistence.isInitialized()) {
                persistence.bufferEvent(event.toMap());
            }
        } catch (RuntimeException e) {
            logger.debug("Product A/B event not persisted: " + e.getMessage());
        }
    }

    public static void recordSearchImpression(String testId, String variant, String collectionId, String query,
            int resultCount, long latencyMs, String sessionId, String userId) {
        ProductVariantMetrics m = arm(testId, variant);
        m.searchImpressions.increment();
        if (resultCount == 0) {
            m.zeroResultSearches.increment();
        }
        m.totalResultsShown.add(resultCount);
        m.totalLatencyMs.add(latencyMs);
        collection(collectionId).totalSearches.increment();
        SessionData session = session(sessionId, userId, testId, variant, collectionId);
        if (session != null) {
            session.searchCount.incrementAndGet();
        }
        event(new ProductEvent(Instant.now(), "impression", testId, variant, collectionId, sessionId, userId, query,
                null, null, 0, 0, 0, latencyMs));
    }

    public static void recordProductClick(String testId, String variant, String collectionId, String productId,
            int position, String sessionId) {
        ProductVariantMetrics m = arm(testId, variant);
        m.productClicks.increment();
        m.totalClickPosition.add(position);
        SessionData session = session(sessionId, null, testId, variant, collectionId);
        if (session != null && productId != null) {
            session.clickedProducts.add(productId);
        }
        event(new ProductEvent(Instant.now(), "click", testId, variant, collectionId, sessionId, null, null,
                productId, null, 0, position, 0, 0));
    }

    public static void recordProductView(String testId, String variant, String collectionId, String productId,
            String sessionId, long dwellTimeMs) {
        ProductVariantMetrics m = arm(testId, variant);
        m.productViews.increment();
        m.totalDwellTimeMs.add(dwellTimeMs);
        SessionData session = session(sessionId, null, testId, variant, collectionId);
        if (session != null && productId != null) {
            session.viewedProducts.add(productId);
        }
        event(new ProductEvent(Instant.now(), "view", testId, variant, collectionId, sessionId, null, null,
                productId, null, 0, 0, 0, dwellTimeMs));
    }

    public static void recordAddToCart(String testId, String variant, String collectionId, String productId,
            int quantity, double price, String sessionId) {
        ProductVariantMetrics m = arm(testId, variant);
        double value = price * quantity;
        m.addToCartCount.increment();
        m.addToCartItems.add(quantity);
        m.addToCartValue.add(value);
        collection(collectionId).totalAddToCarts.increment();
        SessionData session = session(sessionId, null, testId, variant, collectionId);
        if (session != null && productId != null) {
            session.cartProducts.add(productId);
            session.cartValue.add(value);
        }
        event(new ProductEvent(Instant.now(), "add_to_cart", testId, variant, collectionId, sessionId, null, null,
                productId, null, quantity, 0, value, 0));
    }

    /** Records an order; products bought without being clicked in the session count as cross-sell. */
    public static void recordPurchase(String testId, String variant, String collectionId, String orderId,
            List<String> productIds, double orderValue, String sessionId) {
        ProductVariantMetrics m = arm(testId, variant);
        m.purchases.increment();
        m.purchasedItems.add(productIds.size());
        m.revenue.add(orderValue);
        m.revenueSquaredSum.add(orderValue * orderValue);
        m.orderValueSquaredSum.add(orderValue * orderValue);
        ProductCollectionMetrics totals = collection(collectionId);
        totals.totalPurchases.increment();
        totals.totalRevenue.add(orderValue);
        SessionData session = session(sessionId, null, testId, variant, collectionId);
        if (session != null) {
            long crossSell = productIds.stream().filter(id -> !session.clickedProducts.contains(id)).count();
            if (crossSell > 0 && !session.clickedProducts.isEmpty()) {
                m.crossSellConversions.add(crossSell);
                m.crossSellRevenue.add(orderValue * crossSell / productIds.size());
            }
            session.purchasedProducts.addAll(productIds);
            session.orderValue.add(orderValue);
            session.purchased.set(true);
        }
        event(new ProductEvent(Instant.now(), "purchase", testId, variant, collectionId, sessionId, null, null,
                null, orderId, productIds.size(), 0, orderValue, 0));
    }

    /** The arms' metrics of a test (empty when none recorded). */
    public static Map<String, ProductVariantMetrics> getTestMetrics(String testId) {
        Map<String, ProductVariantMetrics> arms = testId == null ? null : metrics.get(testId);
        return arms == null ? Collections.emptyMap() : new LinkedHashMap<>(arms);
    }

    public static ProductVariantMetrics getVariantMetrics(String testId, String variant) {
        return getTestMetrics(testId).get(variant);
    }

    public static Map<String, Map<String, ProductVariantMetrics>> getAllMetrics() {
        Map<String, Map<String, ProductVariantMetrics>> all = new LinkedHashMap<>();
        metrics.forEach((testId, arms) -> all.put(testId, new LinkedHashMap<>(arms)));
        return all;
    }

    /** The newest events first. */
    public static List<ProductEvent> getRecentEvents(int limit) {
        List<ProductEvent> events = new ArrayList<>();
        for (ProductEvent event : recentEvents) {
            if (events.size() >= limit) {
                break;
            }
            events.add(event);
        }
        return events;
    }

    public static SessionData getSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** Drops sessions idle for longer than the age. */
    public static void cleanupSessions(long maxAgeMs) {
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        sessions.values().removeIf(s -> s.lastActivity < cutoff);
    }

    /**
     * Aggregated metrics for a single test variant in product search.
     */
    public static class ProductVariantMetrics {
        public final String testId;
        public final String variant;
        public final long createdAt;

        // Volume metrics
        public final LongAdder searchImpressions = new LongAdder();
        public final LongAdder zeroResultSearches = new LongAdder();
        public final LongAdder totalResultsShown = new LongAdder();
        public final LongAdder totalLatencyMs = new LongAdder();

        // Engagement metrics
        public final LongAdder productClicks = new LongAdder();
        public final LongAdder totalClickPosition = new LongAdder();
        public final LongAdder productViews = new LongAdder();
        public final LongAdder totalDwellTimeMs = new LongAdder();
        public final LongAdder addToCartCount = new LongAdder();
        public final LongAdder addToCartItems = new LongAdder();
        public final DoubleAdder addToCartValue = new DoubleAdder();

        // Conversion metrics
        public final LongAdder purchases = new LongAdder();
        public final LongAdder purchasedItems = new LongAdder();
        public final DoubleAdder revenue = new DoubleAdder();

        // For variance calculation (Sum of squares)
        public final DoubleAdder revenueSquaredSum = new DoubleAdder();
        public final DoubleAdder orderValueSquaredSum = new DoubleAdder();

        // Cross-sell metrics
        public final LongAdder relatedProductViews = new LongAdder();
        public final LongAdder crossSellConversions = new LongAdder();
        public final DoubleAdder crossSellRevenue = new DoubleAdder();

        // Facet usage
        public final LongAdder facetUsageCount = new LongAdder();
        public final Map<String, LongAdder> facetUsage = new ConcurrentHashMap<>();

        private static final String[] STRINGS;

        // Decodes the string table used for the map keys
        static {
            String[] decoded = new String[33];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\t';
            int position = -1;
            int key = 58;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 111;
                            break;
                        case 1:
                            mask = 35;
                            break;
                        case 2:
                            mask = 70;
                            break;
                        case 3:
                            mask = 38;
                            break;
                        case 4:
                            mask = 82;
                            break;
                        case 5:
                            mask = 110;
                            break;
                        default:
                            mask = 47;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u0015';
                position = -1;
                key = 116;
                secondPart = true;
            }
            STRINGS = decoded;
        }

        public ProductVariantMetrics(String testId, String variant) {
            this.testId = testId;
            this.variant = variant;
            this.createdAt = System.currentTimeMillis();
        }

        // Calculated KPIs

        /** Click-through rate: clicks / impressions */
        public double getCTR() {
            long impressions = searchImpressions.sum();
            return impressions > 0 ? (double) productClicks.sum() / impressions : 0;
        }

        /** View rate: product views / clicks */
        public double getViewRate() {
            long clicks = productClicks.sum();
            return clicks > 0 ? (double) productViews.sum() / clicks : 0;
        }

        /** Add-to-cart rate: cart additions / views */
        public double getAddToCartRate() {
            long views = productViews.sum();
            return views > 0 ? (double) addToCartCount.sum() / views : 0;
        }

        /** Purchase conversion rate: purchases / cart additions */
        public double getPurchaseConversionRate() {
            long carts = addToCartCount.sum();
            return carts > 0 ? (double) purchases.sum() / carts : 0;
        }

        /** Overall conversion rate: purchases / impressions */
        public double getOverallConversionRate() {
            long impressions = searchImpressions.sum();
            return impressions > 0 ? (double) purchases.sum() / impressions : 0;
        }

        /** Revenue per search */
        public double getRevenuePerSearch() {
            long impressions = searchImpressions.sum();
            return impressions > 0 ? revenue.sum() / impressions : 0;
        }

        /** Average order value */
        public double getAverageOrderValue() {
            long orders = purchases.sum();
            return orders > 0 ? revenue.sum() / orders : 0;
        }

        /** Average click position */
        public double getAverageClickPosition() {
            long clicks = productClicks.sum();
            return clicks > 0 ? (double) totalClickPosition.sum() / clicks : 0;
        }

        /** Average latency */
        public double getAverageLatency() {
            long searches = searchImpressions.sum();
            return searches > 0 ? (double) totalLatencyMs.sum() / searches : 0;
        }

        /** Zero-result rate */
        public double getZeroResultRate() {
            long searches = searchImpressions.sum();
            return searches > 0 ? (double) zeroResultSearches.sum() / searches : 0;
        }

        /** Average dwell time */
        public double getAverageDwellTime() {
            long views = productViews.sum();
            return views > 0 ? (double) totalDwellTimeMs.sum() / views : 0;
        }

        /** Cross-sell rate */
        public double getCrossSellRate() {
            long relatedViews = relatedProductViews.sum();
            return relatedViews > 0 ? (double) crossSellConversions.sum() / relatedViews : 0;
        }

        /** Revenue variance per search */
        public double getRevenueVariance() {
            long n = purchases.sum();
            if (n < 2) return 0;
            double mean = getRevenuePerSearch(); // E[X]
            long searches = searchImpressions.sum();
            double meanSquare = searches > 0 ? revenueSquaredSum.sum() / searches : 0; // E[X^2]
            return Math.max(0, meanSquare - (mean * mean));
        }

        /** Order value variance */
        public double getOrderValueVariance() {
            long n = purchases.sum();
            if (n < 2) return 0;
            double mean = getAverageOrderValue();
            double meanSquare = orderValueSquaredSum.sum() / n;
            return Math.max(0, meanSquare - (mean * mean));
        }

        /** Composite score for variant comparison (default weights) */
        public double getCompositeScore() {
            return getCompositeScore(10.0, 0.10);
        }

        /** Composite score with calibrated normalization */
        public double getCompositeScore(double revenueNormMax, double ctrNormMax) {
            // Weighted combination of key metrics
            double ctrScore = Math.min(getCTR() / ctrNormMax, 1.0) * 0.15;
            double conversionScore = Math.min(getOverallConversionRate() * 50, 1.0) * 0.30;
            double revenueScore = Math.min(getRevenuePerSearch() / revenueNormMax, 1.0) * 0.35;
            double engagementScore = (getViewRate() + getAddToCartRate()) / 2 * 0.20;

            return ctrScore + conversionScore + revenueScore + engagementScore;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(STRINGS[5], testId);
            map.put(STRINGS[14], variant);
            map.put(STRINGS[8], createdAt);

            // Raw counts
            Map<String, Object> rawCounts = new LinkedHashMap<>();
            rawCounts.put(STRINGS[17], searchImpressions.sum());
            rawCounts.put(STRINGS[25], zeroResultSearches.sum());
            rawCounts.put(STRINGS[23], productClicks.sum());
            rawCounts.put(STRINGS[26], productViews.sum());
            rawCounts.put(STRINGS[10], addToCartCount.sum());
            rawCounts.put(STRINGS[32], addToCartItems.sum());
            rawCounts.put(STRINGS[18], addToCartValue.sum());
            rawCounts.put(STRINGS[0], purchases.sum());
            rawCounts.put(STRINGS[1], purchasedItems.sum());
            rawCounts.put(STRINGS[15], revenue.sum());
            rawCounts.put(STRINGS[7], relatedProductViews.sum());
            rawCounts.put(STRINGS[28], crossSellConversions.sum());
            rawCounts.put(STRINGS[4], crossSellRevenue.sum());
            map.put(STRINGS[30], rawCounts);

            // KPIs
            Map<String, Object> kpis = new LinkedHashMap<>();
            kpis.put(STRINGS[27], getCTR());
            kpis.put(STRINGS[6], getViewRate());
            kpis.put(STRINGS[24], getAddToCartRate());
            kpis.put(STRINGS[29], getPurchaseConversionRate());
            kpis.put(STRINGS[31], getOverallConversionRate());
            kpis.put(STRINGS[16], getRevenuePerSearch());
            kpis.put(STRINGS[22], getAverageOrderValue());
            kpis.put(STRINGS[3], getCrossSellRate());
            kpis.put(STRINGS[20], getCompositeScore());
            map.put(STRINGS[21], kpis);

            // Performance
            Map<String, Object> perf = new LinkedHashMap<>();
            perf.put(STRINGS[2], getAverageLatency());
            perf.put(STRINGS[19], getAverageClickPosition());
            perf.put(STRINGS[9], getAverageDwellTime());
            perf.put(STRINGS[13], getZeroResultRate());
            map.put(STRINGS[12], perf);

            // Facet usage
            Map<String, Object> facets = new LinkedHashMap<>();
            facetUsage.forEach((facet, count) -> facets.put(facet, count.sum()));
            map.put(STRINGS[11], facets);

            return map;
        }
    }

    public record ProductEvent(
            Instant timestamp,
            String eventType,
            String testId,
            String variant,
            String collectionId,
            String sessionId,
            String userId,
            String query,
            String productId,
            String orderId,
            int quantity,
            int position,
            double value,
            long latencyMs) {

        private static final String[] STRINGS;

        // Decodes the string table used for the map keys
        static {
            String[] decoded = new String[14];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\t';
            int position = -1;
            int key = 87;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 40;
                            break;
                        case 1:
                            mask = 127;
                            break;
                        case 2:
                            mask = 67;
                            break;
                        case 3:
                            mask = 97;
                            break;
                        case 4:
                            mask = 31;
                            break;
                        case 5:
                            mask = 65;
                            break;
                        default:
                            mask = 40;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u0007';
                position = -1;
                key = 98;
                secondPart = true;
            }
            STRINGS = decoded;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(STRINGS[1], timestamp.toString());
            map.put(STRINGS[6], eventType);
            map.put(STRINGS[3], testId);
            map.put(STRINGS[12], variant);
            map.put(STRINGS[7], collectionId);
            if (sessionId != null) map.put(STRINGS[4], sessionId);
            if (userId != null) map.put(STRINGS[2], userId);
            if (query != null) map.put(STRINGS[5], query);
            if (productId != null) map.put(STRINGS[9], productId);
            if (orderId != null) map.put(STRINGS[11], orderId);
            if (quantity > 0) map.put(STRINGS[10], quantity);
            if (position > 0) map.put(STRINGS[13], position);
            if (value > 0) map.put(STRINGS[8], value);
            if (latencyMs > 0) map.put(STRINGS[0], latencyMs);
            return map;
        }
    }

    /**
     * Session data for tracking user behavior within a session.
     */
    public static class SessionData {
        public final String sessionId;
        public final String userId;
        public final String testId;
        public final String variant;
        public final String collectionId;
        public final long startTime;
        public volatile long lastActivity;
        public final AtomicInteger searchCount = new AtomicInteger(0);
        public final Set<String> clickedProducts = ConcurrentHashMap.newKeySet();
        public final Set<String> viewedProducts = ConcurrentHashMap.newKeySet();
        public final Set<String> cartProducts = ConcurrentHashMap.newKeySet();
        public final Set<String> purchasedProducts = ConcurrentHashMap.newKeySet();
        public final DoubleAdder cartValue = new DoubleAdder();
        public final DoubleAdder orderValue = new DoubleAdder();
        public final AtomicBoolean purchased = new AtomicBoolean(false);
        private static final String[] STRINGS;

        // Decodes the string table used for the map keys
        static {
            String[] decoded = new String[16];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\f';
            int position = -1;
            int key = 47;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 124;
                            break;
                        case 1:
                            mask = 46;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 31;
                            break;
                        case 5:
                            mask = 82;
                            break;
                        default:
                            mask = 26;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\t';
                position = -1;
                key = 89;
                secondPart = true;
            }
            STRINGS = decoded;
        }

        public SessionData(String sessionId, String userId, String testId, String variant,
                String collectionId) {
            this.sessionId = sessionId;
            this.userId = userId;
            this.testId = testId;
            this.variant = variant;
            this.collectionId = collectionId;
            this.startTime = System.currentTimeMillis();
            this.lastActivity = System.currentTimeMillis();
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(STRINGS[11], sessionId);
            map.put(STRINGS[7], userId);
            map.put(STRINGS[5], testId);
            map.put(STRINGS[15], variant);
            map.put(STRINGS[12], collectionId);
            map.put(STRINGS[14], startTime);
            map.put(STRINGS[0], lastActivity);
            map.put(STRINGS[3], lastActivity - startTime);
            map.put(STRINGS[10], searchCount.get());
            map.put(STRINGS[13], clickedProducts.size());
            map.put(STRINGS[6], viewedProducts.size());
            map.put(STRINGS[4], cartProducts.size());
            map.put(STRINGS[8], purchasedProducts.size());
            map.put(STRINGS[2], cartValue.sum());
            map.put(STRINGS[9], orderValue.sum());
            map.put(STRINGS[1], purchased.get());
            return map;
        }
    }

    /**
     * Metrics breakdown by collection.
     */
    public static class ProductCollectionMetrics {
        public final String collectionId;
        public final LongAdder totalSearches = new LongAdder();
        public final LongAdder totalAddToCarts = new LongAdder();
        public final LongAdder totalPurchases = new LongAdder();
        public final DoubleAdder totalRevenue = new DoubleAdder();
        private static final String[] STRINGS;

        // Decodes the string table used for the map keys
        static {
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\f';
            int position = -1;
            int key = 106;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 46;
                            break;
                        case 1:
                            mask = 2;
                            break;
                        case 2:
                            mask = 37;
                            break;
                        case 3:
                            mask = 30;
                            break;
                        case 4:
                            mask = 28;
                            break;
                        case 5:
                            mask = 125;
                            break;
                        default:
                            mask = 115;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u000f';
                position = -1;
                key = 61;
                secondPart = true;
            }
            STRINGS = decoded;
        }

        public ProductCollectionMetrics(String collectionId) {
            this.collectionId = collectionId;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(STRINGS[0], collectionId);
            map.put(STRINGS[1], totalSearches.sum());
            map.put(STRINGS[3], totalAddToCarts.sum());
            map.put(STRINGS[4], totalPurchases.sum());
            map.put(STRINGS[2], totalRevenue.sum());
            return map;
        }
    }
}
