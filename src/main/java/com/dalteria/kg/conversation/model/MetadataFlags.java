package com.dalteria.kg.conversation.model;

/**
 * Flags indicating which metadata to include in answers.
 *
 * @param includeTitle   Include document title in answer
 * @param includeSection Include section context
 * @param includeTopics  Include detected topics
 * @param includeDate    Include document date
 */
public record MetadataFlags(
    boolean includeTitle,
    boolean includeSection,
    boolean includeTopics,
    boolean includeDate
) {
    /**
     * Checks if any metadata should be included.
     */
    public boolean hasAny() {
        return includeTitle || includeSection || includeTopics || includeDate;
    }
}
