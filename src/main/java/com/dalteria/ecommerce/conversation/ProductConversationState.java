/*
 * Tracks what one product conversation is about and turns it into prompt lines, while the nested
 * Manager keeps one state per conversation id. Callers take a state from getOrCreate, change it
 * through the setters and addMentionedProduct, then pass it to update, which restamps lastUpdated
 * and puts it back. Mentioned products sit in a LinkedHashMap in mention order, capped at
 * MAX_MENTIONED. buildContextString reads the primary product and the five newest mentions. Expiry
 * is lazy: a state idle past an hour is only removed when Manager.get next reads it.
 */
package com.dalteria.ecommerce.conversation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.dalteria.ecommerce.model.ProductEntity;
import com.hazelcast.core.HazelcastInstance;

/**
 * What a product conversation is about: the product in focus, the products mentioned (newest last), the use case,
 * persona and type of the last question. Serializable so it can live in a Hazelcast map.
 */
public class ProductConversationState implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Cap on mentionedProducts; the oldest mention is dropped first once a mention pushes the
     * count past it.
     */
    static final int MAX_MENTIONED = 20;

    private final String conversationId;
    private String primaryProductId;
    private String primaryProductName;
    /**
     * Maps product id to product name. mention removes a key before re-putting it, so iteration
     * order is mention order with the newest last.
     */
    private final LinkedHashMap<String, String> mentionedProducts = new LinkedHashMap<>();
    private String currentUseCase;
    private String currentPersona;
    private ProductQueryType lastQueryType;
    /**
     * Package-private so the Manager can read and stamp it. Only Manager.update refreshes it; the
     * setters and mention leave it alone, so a changed state still ages until it is stored again.
     */
    long lastUpdated = System.currentTimeMillis();

    public ProductConversationState(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean hasPrimaryProduct() {
        return primaryProductId != null;
    }

    public String getPrimaryProductId() {
        return primaryProductId;
    }

    /**
     * Sets the focus only; the product is not added to the mentioned products. A null product
     * throws NullPointerException.
     */
    public void setPrimaryProduct(ProductEntity product) {
        primaryProductId = product.entityId();
        primaryProductName = product.name();
    }

    /** Moves the product to the newest end of the mentioned products, keeping the newest {@value #MAX_MENTIONED}. */
    public void addMentionedProduct(ProductEntity product) {
        mention(product.entityId(), product.name());
    }

    void mention(String productId, String name) {
        // Removing first is what moves a repeated mention to the end. Re-putting an existing key
        // in an insertion-ordered LinkedHashMap keeps its old slot, so a product mentioned again
        // could otherwise be evicted as the oldest.
        mentionedProducts.remove(productId);
        mentionedProducts.put(productId, name);
        // The first key is the oldest. With 20 stored, mentioning a 21st new id makes the size 21,
        // and one pass removes the first entry.
        while (mentionedProducts.size() > MAX_MENTIONED) {
            mentionedProducts.remove(mentionedProducts.keySet().iterator().next());
        }
    }

    /** The ids of the most recently mentioned products, newest first. */
    public List<String> getRecentProductIds(int limit) {
        // The keys are copied into a list so they can be walked from the newest end, stopping at
        // limit. With mentions A, B, C and limit 2 the result is [C, B]; a limit of 0 or less
        // gives an empty list.
        List<String> ids = new ArrayList<>(mentionedProducts.keySet());
        List<String> recent = new ArrayList<>();
        for (int i = ids.size() - 1; i >= 0 && recent.size() < limit; i--) {
            recent.add(ids.get(i));
        }
        return recent;
    }

    public void setCurrentUseCase(String useCase) {
        currentUseCase = useCase;
    }

    public void setCurrentPersona(String persona) {
        currentPersona = persona;
    }

    public void setLastQueryType(ProductQueryType queryType) {
        lastQueryType = queryType;
    }

    /** The state as prompt lines; empty when nothing is known yet. */
    public String buildContextString() {
        StringBuilder context = new StringBuilder();
        if (primaryProductName != null) {
            context.append("Product in focus: ").append(primaryProductName).append('\n');
        }
        List<String> others = new ArrayList<>();
        // The five newest are taken before the focus product is filtered out, so this line lists
        // four names when the focus product is among them.
        for (String id : getRecentProductIds(5)) {
            if (!id.equals(primaryProductId)) {
                others.add(mentionedProducts.get(id));
            }
        }
        if (!others.isEmpty()) {
            context.append("Also discussed: ").append(String.join(", ", others)).append('\n');
        }
        if (currentUseCase != null) {
            context.append("Use case: ").append(currentUseCase).append('\n');
        }
        if (currentPersona != null) {
            context.append("Shopper: ").append(currentPersona).append('\n');
        }
        if (lastQueryType != null) {
            // The enum name is lower-cased as is, so PROS_CONS prints as pros_cons.
            context.append("Previous question type: ").append(lastQueryType.name().toLowerCase()).append('\n');
        }
        return context.toString();
    }

    /**
     * Keeps the product conversation states, in a Hazelcast map shared by the cluster when Hazelcast runs, else in
     * memory. States idle for longer than an hour are dropped.
     */
    public static class Manager {

        static final long MAX_IDLE_MILLIS = TimeUnit.HOURS.toMillis(1);

        private final Map<String, ProductConversationState> states;

        public Manager(HazelcastInstance hazelcastInstance) {
            // Without Hazelcast the states live in a ConcurrentHashMap owned by this Manager alone
            // and are not seen by other nodes.
            this.states = hazelcastInstance != null ? hazelcastInstance.getMap("productConversationStates")
                    : new ConcurrentHashMap<>();
        }

        /** The live state of the conversation, or null. */
        public ProductConversationState get(String conversationId) {
            if (conversationId == null) {
                return null;
            }
            ProductConversationState state = states.get(conversationId);
            // Strictly greater than: a state idle exactly one hour is still returned, and one
            // minute more removes it and yields null.
            if (state != null && System.currentTimeMillis() - state.lastUpdated > MAX_IDLE_MILLIS) {
                states.remove(conversationId);
                return null;
            }
            return state;
        }

        /**
         * Returns a fresh state for a missing or expired id and stores it at once, so an immediate
         * get finds it.
         */
        public ProductConversationState getOrCreate(String conversationId) {
            ProductConversationState state = get(conversationId);
            if (state == null) {
                state = new ProductConversationState(conversationId);
                // A null id gives a state that is never stored, and update skips it as well, so
                // its changes live only in the returned object.
                if (conversationId != null) {
                    states.put(conversationId, state);
                }
            }
            return state;
        }

        /** Stores the changed state (a copy lives in a Hazelcast map, so changes must be put back). */
        public void update(ProductConversationState state) {
            if (state.getConversationId() != null) {
                // Stamped before the put so the stored copy carries the new time, which resets the
                // one-hour idle window in get.
                state.lastUpdated = System.currentTimeMillis();
                states.put(state.getConversationId(), state);
            }
        }
    }
}
