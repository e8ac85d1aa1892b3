package com.dalteria.ecommerce.conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.hazelcast.core.HazelcastInstance;

/**
 * Keeps the product conversation states, in a Hazelcast map shared by the cluster when Hazelcast runs, else in
 * memory. States idle for longer than an hour are dropped.
 */
public class ProductConversationState$Manager {

    static final long MAX_IDLE_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final Map<String, ProductConversationState> states;

    public ProductConversationState$Manager(HazelcastInstance hazelcastInstance) {
        this.states = hazelcastInstance != null ? hazelcastInstance.getMap("productConversationStates")
                : new ConcurrentHashMap<>();
    }

    /** The live state of the conversation, or null. */
    public ProductConversationState get(String conversationId) {
        if (conversationId == null) {
            return null;
        }
        ProductConversationState state = states.get(conversationId);
        if (state != null && System.currentTimeMillis() - state.lastUpdated > MAX_IDLE_MILLIS) {
            states.remove(conversationId);
            return null;
        }
        return state;
    }

    public ProductConversationState getOrCreate(String conversationId) {
        ProductConversationState state = get(conversationId);
        if (state == null) {
            state = new ProductConversationState(conversationId);
            if (conversationId != null) {
                states.put(conversationId, state);
            }
        }
        return state;
    }

    /** Stores the changed state (a copy lives in a Hazelcast map, so changes must be put back). */
    public void update(ProductConversationState state) {
        if (state.getConversationId() != null) {
            state.lastUpdated = System.currentTimeMillis();
            states.put(state.getConversationId(), state);
        }
    }
}
