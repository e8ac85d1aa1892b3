/*
 * Checks that boost rules of the form "field:value^weight" add their weights for matching
 * documents.
 */
package com.dalteria.ecommerce.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SmartSearchParamsTest {

    @Test
    void boostRulesAddTheirWeightsWhenTheirValueMatches() {
        SmartSearchParams params = new SmartSearchParams();
        // "category:Shoes" has no weight and counts as 1, and "garbage" has no colon and adds
        // nothing. The values match without regard to case, so 1.5 + 1 = 2.5.
        params.setBoostFields(List.of("brand:Acme^1.5", "category:Shoes", "garbage"));
        assertEquals(2.5, params.boostFor(Map.of("brand", "acme", "category", "shoes")), 1e-9);
        assertEquals(0, params.boostFor(Map.of("brand", "other")), 1e-9);
    }
}
