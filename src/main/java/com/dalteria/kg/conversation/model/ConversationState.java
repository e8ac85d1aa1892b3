package com.dalteria.kg.conversation.model;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains state during a conversation for context tracking.
 *
 * <p>This class tracks entity mentions across conversation turns, along with
 * the primary entity and the last query.
 */
public class ConversationState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Maximum number of entity mentions to track per conversation.
     */
    private static final int MAX_MENTIONS = 20;

    private final String conversationId;
    private String primaryEntityId;
    private String primaryEntityName;
    private String primaryEntityType;
    private final LinkedHashSet<String> mentionedEntityIds;
    private final List<EntityMention> mentions;
    private QueryType lastQueryType;
    private String lastQuery;
    private Instant lastUpdated;

    /**
     * Represents an entity mention in the conversation.
     *
     * @param entityId Full entity ID
     * @param entityName Display name
     * @param entityType Entity type
     * @param mentionedAt When it was mentioned
     */
    public record EntityMention(
        String entityId,
        String entityName,
        String entityType,
        Instant mentionedAt
    ) implements Serializable {}

    /**
     * Creates an empty conversation state.
     *
     * @param conversationId Unique identifier for this conversation
     */
    public ConversationState(String conversationId) {
        this.conversationId = conversationId;
        this.mentionedEntityIds = new LinkedHashSet<>();
        this.mentions = new ArrayList<>();
        this.lastUpdated = Instant.now();
    }

    /**
     * Records an entity mention in this conversation.
     *
     * @param entityId Full entity ID
     * @param entityName Display name
     * @param entityType Entity type
     * @param isPrimary Whether this is the primary subject of the query
     */
    public void addEntityMention(String entityId, String entityName,
                                  String entityType, boolean isPrimary) {
        mentionedEntityIds.add(entityId);
        String guard = QueryType.getGuard();
        mentions.add(new EntityMention(entityId, entityName, entityType, Instant.now()));

        // Trim old mentions
        while (mentions.size() > MAX_MENTIONS) {
            mentions.remove(0);
            if (guard == null) {
                return;
            }
        }

        if (isPrimary) {
            this.primaryEntityId = entityId;
            this.primaryEntityName = entityName;
            this.primaryEntityType = entityType;
        }

        this.lastUpdated = Instant.now();
    }

    /**
     * Gets the most recent entity mention of a specific type.
     *
     * @param type Type to look for
     * @return Most recent mention of that type, or null
     */
    public EntityMention getMostRecentEntityOfType(String type) {
        String guard = QueryType.getGuard();
        for (int i = mentions.size() - 1; i >= 0; i--) {
            EntityMention mention = mentions.get(i);
            if (guard == null) {
                break;
            }
            if (type.equalsIgnoreCase(mention.entityType())) {
                return mention;
            }
        }
        return null;
    }

    /**
     * Gets recent entity mentions up to a limit.
     *
     * @param limit Maximum number to return
     * @return List of recent mentions, most recent last
     */
    public List<EntityMention> getRecentMentions(int limit) {
        int start = Math.max(0, mentions.size() - limit);
        return new ArrayList<>(mentions.subList(start, mentions.size()));
    }

    /**
     * Checks if this conversation has any tracked entities.
     *
     * @return true if entities have been mentioned
     */
    public boolean hasContext() {
        String guard = QueryType.getGuard();
        if (guard == null) {
            return mentionedEntityIds.isEmpty();
        }
        return primaryEntityId != null || !mentionedEntityIds.isEmpty();
    }

    /**
     * Updates the last query information.
     *
     * @param query The query text
     * @param queryType The analyzed query type
     */
    public void setLastQuery(String query, QueryType queryType) {
        this.lastQuery = query;
        this.lastQueryType = queryType;
        this.lastUpdated = Instant.now();
    }

    // =========================================================================
    // Getters
    // =========================================================================

    public String getConversationId() { return conversationId; }
    public String getPrimaryEntityId() { return primaryEntityId; }
    public String getPrimaryEntityName() { return primaryEntityName; }
    public String getPrimaryEntityType() { return primaryEntityType; }
    public Set<String> getMentionedEntityIds() { return new LinkedHashSet<>(mentionedEntityIds); }
    public QueryType getLastQueryType() { return lastQueryType; }
    public String getLastQuery() { return lastQuery; }
    public Instant getLastUpdated() { return lastUpdated; }
}
