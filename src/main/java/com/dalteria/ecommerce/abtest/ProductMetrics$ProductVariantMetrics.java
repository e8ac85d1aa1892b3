package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;

/**
 * Aggregated metrics for a single test variant in product search.
 */
public class ProductMetrics$ProductVariantMetrics {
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

    public ProductMetrics$ProductVariantMetrics(String testId, String variant) {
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
        double meanSquare = revenueSquaredSum.sum() / n; // E[X^2]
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
