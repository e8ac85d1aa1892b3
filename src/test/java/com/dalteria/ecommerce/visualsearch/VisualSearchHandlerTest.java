/*
 * Checks that parseItems splits "label: description" lines out of a model answer.
 */
package com.dalteria.ecommerce.visualsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class VisualSearchHandlerTest {

    @Test
    void deconstructAnswerItems() {
        // The "-" and "2." prefixes are stripped. The "Items:" header, which has nothing after its
        // colon, and the line without a colon yield no item.
        List<String[]> items = VisualSearchHandler.parseItems("Items:\n- Jacket: navy wool blazer\n2. Shoes: brown loafers\nnothing here");
        assertEquals(2, items.size());
        assertArrayEquals(new String[] { "Jacket", "navy wool blazer" }, items.get(0));
        assertArrayEquals(new String[] { "Shoes", "brown loafers" }, items.get(1));
    }
}
