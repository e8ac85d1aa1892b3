/*
 * Keeps per-conversation context (mentioned entities, the primary entity and the last query) in a
 * Hazelcast IMap keyed by conversation id, with each write expiring after STATE_TTL_SECONDS.
 * Callers resolve entities and classify a query, then pass both to updateState, which folds them
 * into the stored ConversationState and writes it back; the getters later read the primary entity
 * from that stored state. With no Hazelcast instance, stateMap stays null: reads return null or
 * false, and getOrCreate hands out fresh states that are never kept. The static initializer must
 * finish before any instance exists, because initStateMap reads STRINGS.
 */
package com.dalteria.kg.conversation;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.QueryClassification;
import com.dalteria.kg.conversation.model.ResolvedEntity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConversationStateManager {
    
    /**
     * Assigned only in the static initializer, from the second entry of STRINGS.
     */
    private static final String CONVERSATION_STATE_MAP;
    private static final long STATE_TTL_SECONDS = 3600L;
    private static final long SHORT_TTL_SECONDS = 1800L;
    
    private final HazelcastInstance hazelcast;
    /**
     * Null when the constructor got a null instance; every method checks this before touching the
     * map.
     */
    private IMap<String, ConversationState> stateMap;

    private static final String[] STRINGS;
    
    public ConversationStateManager(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        initStateMap();
    }
    
    private void initStateMap() {
        if (hazelcast != null) {
            // The map is looked up by the first table entry, once per manager.
            stateMap = hazelcast.getMap(STRINGS[0]);
        }
    }
    
    /**
     * Never returns null, but only a non-empty id with a live map yields a state that is stored
     * and shared across calls.
     */
    public ConversationState getOrCreate(String conversationId) {
        if (conversationId == null || conversationId.isEmpty()) {
            // A null or empty id gets a throwaway state under a fixed table id, so callers can
            // still read from it without a null check.
            return new ConversationState(STRINGS[2]);
        }
        
        if (stateMap == null) {
            return new ConversationState(conversationId);
        }
        
        ConversationState state = stateMap.get(conversationId);
        if (state == null) {
            state = new ConversationState(conversationId);
            // Stores a brand-new state at once with a one-hour expiry, so a second call with the
            // same id finds the same entry.
            stateMap.put(conversationId, state, STATE_TTL_SECONDS, TimeUnit.SECONDS);
        }
        
        return state;
    }
    
    public ConversationState get(String conversationId) {
        if (conversationId == null || stateMap == null) {
            return null;
        }
        return stateMap.get(conversationId);
    }
    
    /**
     * The order matters: getOrCreate first, then mutate, then write back; skipping the final put
     * would leave the map holding the state as it was before the mentions were added.
     */
    public void updateState(String conversationId, List<ResolvedEntity> entities, QueryClassification classification) {
        if (conversationId == null || conversationId.isEmpty()) {
            return;
        }
        
        ConversationState state = getOrCreate(conversationId);
        
        if (entities != null && !entities.isEmpty()) {
            // The primary entity is the first one in list order with confidence of at least 0.8
            // that did not come from coreference; for confidences 0.9 (coreference), 0.85 and
            // 0.95, the 0.85 entity wins. If none qualifies, no mention in this call is marked
            // primary.
            ResolvedEntity primaryEntity = entities.stream()
                .filter(e -> e.confidence() >= 0.8 && !e.isFromCoreference())
                .findFirst()
                .orElse(null);
            
            for (ResolvedEntity entity : entities) {
                // Equality, not position, decides this, so a later entry equal to the chosen one
                // is also flagged primary; with primaryEntity null every comparison is false.
                boolean isPrimary = entity.equals(primaryEntity);
                state.addEntityMention(
                    entity.entityId(),
                    entity.entityName(),
                    entity.entityType(),
                    isPrimary
                );
            }
        }
        
        if (classification != null) {
            state.setLastQuery(classification.normalizedQuery(), classification.queryType());
        }
        
        if (stateMap != null) {
            // Writing the state back also restarts the one-hour expiry, so an active conversation
            // stays alive as long as it keeps being updated.
            stateMap.put(conversationId, state, STATE_TTL_SECONDS, TimeUnit.SECONDS);
        }
    }
    
    /**
     * Marks the given entity as primary with no confidence check, overriding what updateState
     * would pick.
     */
    public void setPrimaryEntity(String conversationId, String entityId, String entityName, String entityType) {
        ConversationState state = getOrCreate(conversationId);
        state.addEntityMention(entityId, entityName, entityType, true);
        
        if (stateMap != null) {
            stateMap.put(conversationId, state, STATE_TTL_SECONDS, TimeUnit.SECONDS);
        }
    }
    
    public void clear(String conversationId) {
        if (conversationId != null && stateMap != null) {
            stateMap.remove(conversationId);
        }
    }
    
    /**
     * True only for a stored state that also reports context, so an entry created by getOrCreate
     * with no mentions yet can still count as absent.
     */
    public boolean hasState(String conversationId) {
        if (conversationId == null || stateMap == null) {
            return false;
        }
        ConversationState state = stateMap.get(conversationId);
        return state != null && state.hasContext();
    }
    
    /**
     * Reads through get, so nothing is created: an unknown id or a missing map gives null.
     */
    public String getPrimaryEntityId(String conversationId) {
        ConversationState state = get(conversationId);
        return state != null ? state.getPrimaryEntityId() : null;
    }
    
    public String getPrimaryEntityName(String conversationId) {
        ConversationState state = get(conversationId);
        return state != null ? state.getPrimaryEntityName() : null;
    }

    // Decodes the class's string table: each chunk is XOR-ed with a fixed seed and a 7-entry key
    static {
        // Runs once when the class loads. The first chunk is 22 chars long; after each chunk, the
        // next char gives the next chunk's length. Each char is XORed with 57 combined with a key
        // that repeats every 7 positions; at index 8, 8 % 7 is 1, the key is 39, and 57 ^ 39 is
        // 30. Three entries are built.
        final String[] decoded = new String[3];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char chunkLength = '\u0016';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            while (true) {
                if (chars.length <= index) {
                    decoded[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    STRINGS = decoded;
                    CONVERSATION_STATE_MAP = STRINGS[1];
                    break outer;
                }
                int key;
                switch (index % 7) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 80;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 120;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (57 ^ key));
                index++;
            }
        }
    }
}
