/*
 * Stateless helpers used by the A/B test managers. Assignment is bucket followed by armOf,
 * optionally with dynamicPercent deciding the variant share. Evaluation is proportionZ or meanZ
 * followed by confidence.
 */
package com.dalteria.ecommerce.abtest;

import java.util.Set;

/**
 * The rules of A/B tests: sticky hash buckets, traffic splits, targeting, dynamic traffic and the
 * significance statistics of an arm against control. The product, search and prompt tests share them.
 */
public final class ABTestRules {

    private ABTestRules() {
    }

    /**
     * A null or empty filter targets everyone. Otherwise one case-insensitive match between any
     * value and any filter entry is enough, and an empty values set never matches.
     */
    static boolean targets(Set<String> filter, Set<String> values) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return values.stream().anyMatch(v -> filter.stream().anyMatch(f -> f.equalsIgnoreCase(v)));
    }

    /** A stable bucket 0..99 of a user within a test. */
    public static int bucket(String testId, String userKey) {
        int h = (testId + '|' + userKey).hashCode();
        // These shifts and multiplications are the MurmurHash3 32-bit finalizer, which spreads
        // nearby hash codes across all bits before the modulo. String.hashCode is fixed by the
        // language, so the same test and user always land in the same bucket.
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        // floorMod keeps the result in 0..99 even when h is negative, where % would give a
        // negative bucket.
        return Math.floorMod(h, 100);
    }

    /** Index of the arm whose cumulative traffic range holds the bucket (the last arm past the sum). */
    public static int armOf(int bucket, int[] percents) {
        int cumulative = 0;
        for (int i = 0; i < percents.length; i++) {
            // With percents [50, 30, 20]: bucket 49 goes to arm 0, buckets 50 and 79 to arm 1, and
            // bucket 80 to arm 2.
            cumulative += percents[i];
            if (bucket < cumulative) {
                return i;
            }
        }
        // Reached when the bucket is at or past the sum. For example, percents summing to 90 send
        // bucket 95 to the last arm.
        return percents.length - 1;
    }

    static int dynamicPercent(double controlScore, double variantScore, int fallback) {
        double total = controlScore + variantScore;
        // The variant's share is proportional to its score and kept within 10..90. Scores 1 and 3
        // give 75; scores 1 and 19 give 95, which is clamped to 90. A total of zero or less keeps
        // the fallback.
        return total <= 0 ? fallback : (int) Math.max(10, Math.min(90, Math.round(100 * variantScore / total)));
    }

    /** Pooled two-proportion z statistic (variant minus control); 0 without data. */
    public static double proportionZ(double successControl, long totalControl, double successVariant, long totalVariant) {
        if (totalControl <= 0 || totalVariant <= 0) {
            return 0;
        }
        double pc = successControl / totalControl;
        double pv = successVariant / totalVariant;
        // Pooled rate under the no-difference assumption. For 50/1000 against 70/1000, pooled is
        // 0.06, se is about 0.0106 and z is about 1.88.
        double pooled = (successControl + successVariant) / (totalControl + totalVariant);
        double se = Math.sqrt(pooled * (1 - pooled) * (1.0 / totalControl + 1.0 / totalVariant));
        // Rates of all or nothing (pooled 0 or 1) make se 0, and the method then returns 0.
        return se == 0 ? 0 : (pv - pc) / se;
    }

    /** Welch's z statistic of two means (variant minus control); 0 without variance. */
    static double meanZ(double meanControl, double varControl, long nControl, double meanVariant, double varVariant,
            long nVariant) {
        if (nControl <= 0 || nVariant <= 0) {
            return 0;
        }
        // Variances are not pooled; each arm adds its own var/n.
        double se = Math.sqrt(varControl / nControl + varVariant / nVariant);
        return se == 0 ? 0 : (meanVariant - meanControl) / se;
    }

    /** Two-sided confidence of a z statistic, 1 - p (Zelen and Severo's approximation of the normal tail). */
    public static double confidence(double z) {
        double x = Math.abs(z);
        // tail approximates the one-sided normal tail P(Z > |z|), and doubling it gives the
        // two-sided p. For example, z 1.96 gives a confidence of about 0.95, and z 1.88 about
        // 0.94.
        double t = 1 / (1 + 0.2316419 * x);
        double tail = 0.3989422804014327 * Math.exp(-x * x / 2)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        // At z = 0 the approximation puts 2·tail at about 1, and the max keeps the result from
        // going below 0.
        return Math.max(0, 1 - 2 * tail);
    }
}
