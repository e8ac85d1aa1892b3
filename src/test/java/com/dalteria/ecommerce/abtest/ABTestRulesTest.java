/*
 * Pins the arithmetic of A/B tests: assigning a bucket to an arm, audience targeting, z-scores and
 * confidence, and the dynamic traffic split.
 */
package com.dalteria.ecommerce.abtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ABTestRulesTest {

    @Test
    void multivariateArmsFollowCumulativeTraffic() {
        // Arms own cumulative ranges of buckets 0 to 99: 0-49, 50-79 and 80-99, so 49 and 50 fall
        // on either side of the first edge.
        int[] percents = { 50, 30, 20 };
        assertEquals(0, ABTestRules.armOf(49, percents));
        assertEquals(1, ABTestRules.armOf(50, percents));
        assertEquals(1, ABTestRules.armOf(79, percents));
        assertEquals(2, ABTestRules.armOf(80, percents));
        assertEquals(2, ABTestRules.armOf(99, percents));
    }

    @Test
    void targetingFilters() {
        assertTrue(ABTestRules.targets(null, Set.of()));
        // Segment matching ignores case. No targeting set accepts everyone, and a targeted test
        // excludes visitors with no segments.
        assertTrue(ABTestRules.targets(Set.of("vip"), Set.of("VIP", "new")));
        assertFalse(ABTestRules.targets(Set.of("vip"), Set.of("new")));
        assertFalse(ABTestRules.targets(Set.of("vip"), Set.of()));
    }

    @Test
    void significanceOfConversionRates() {
        double z = ABTestRules.proportionZ(100, 1000, 150, 1000);
        // Rates of 0.10 and 0.15 with a pooled rate of 0.125 give 0.05 / sqrt(0.125 * 0.875 *
        // 0.002) ≈ 3.38.
        assertEquals(3.38, z, 0.01);
        assertTrue(ABTestRules.confidence(z) > 0.99);
        assertEquals(0.95, ABTestRules.confidence(1.96), 0.002);
        assertEquals(0, ABTestRules.proportionZ(100, 1000, 100, 1000));
        // Equal rates give 0, and so does an arm with no visitors.
        assertEquals(0, ABTestRules.proportionZ(0, 0, 5, 10));
        assertTrue(ABTestRules.meanZ(1.0, 4, 100, 2.0, 4, 100) > 3);
    }

    @Test
    void dynamicTrafficStaysWithinBounds() {
        // The expected values fit the second rate's share of the total, clamped to 10-90. For
        // example, 0.3 / 0.5 gives 60, while 0.9 / 0.91 would give 99 but yields 90. With both
        // rates at 0, the current 40 stays.
        assertEquals(90, ABTestRules.dynamicPercent(0.01, 0.9, 50));
        assertEquals(10, ABTestRules.dynamicPercent(0.9, 0.01, 50));
        assertEquals(60, ABTestRules.dynamicPercent(0.2, 0.3, 50));
        assertEquals(40, ABTestRules.dynamicPercent(0, 0, 40));
    }
}
