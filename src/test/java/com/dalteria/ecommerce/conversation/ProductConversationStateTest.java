/*
 * Checks that the conversation state manager forgets idle conversations. It also checks that a
 * state lists mentioned products newest first, without repeats and up to a fixed cap.
 */
package com.dalteria.ecommerce.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProductConversationStateTest {

    @Test
    void managerKeepsStatesUntilIdle() {
        ProductConversationState.Manager manager = new ProductConversationState.Manager(null);
        ProductConversationState state = manager.getOrCreate("c1");
        assertSame(state, manager.get("c1"));
        // Moving the timestamp back past the idle limit makes the state count as expired without
        // waiting.
        state.lastUpdated -= ProductConversationState.Manager.MAX_IDLE_MILLIS + 1;
        assertNull(manager.get("c1"));
        // After expiry, getOrCreate starts a fresh state instead of reviving the old one.
        assertNotSame(state, manager.getOrCreate("c1"));
    }

    @Test
    void recentProductsNewestFirstWithoutRepeats() {
        ProductConversationState state = new ProductConversationState("c");
        state.mention("a", "A");
        state.mention("b", "B");
        // Mentioning a again moves it to the front rather than adding a second entry.
        state.mention("a", "A");
        assertEquals(List.of("a", "b"), state.getRecentProductIds(5));
        // With 32 distinct products in all, the list holds MAX_MENTIONED of them even when 100 are
        // asked for.
        for (int i = 0; i < 30; i++) {
            state.mention("p" + i, "P" + i);
        }
        assertEquals(ProductConversationState.MAX_MENTIONED, state.getRecentProductIds(100).size());
        state.setCurrentUseCase("hiking");
        // The current use case appears in the context string.
        assertTrue(state.buildContextString().contains("hiking"));
    }
}
