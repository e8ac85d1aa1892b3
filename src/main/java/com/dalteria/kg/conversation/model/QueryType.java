/*
 * Lists the query kinds, each flagged by whether knowledge graph facts help answer it; only
 * procedural and general queries are flagged false.
 */
package com.dalteria.kg.conversation.model;

/** Kinds of conversational queries, for choosing how the knowledge graph is used. */
public enum QueryType {
    FACTUAL(true),
    COMPARATIVE(true),
    EXPLORATORY(true),
    PROCEDURAL(false),
    TEMPORAL(true),
    AGGREGATION(true),
    CONTINUATION(true),
    GENERAL(false);

    /** Token read by the conversation models' guards: set (non-null) in normal operation. */
    private static volatile String guard = "";

    /**
     * Fixed per constant at declaration and never changed afterwards.
     */
    private final boolean benefitsFromKG;

    QueryType(boolean benefitsFromKG) {
        this.benefitsFromKG = benefitsFromKG;
    }

    /** Whether facts about entities and their relations help to answer this kind of query. */
    public boolean benefitsFromKG() {
        return benefitsFromKG;
    }

    public static String getGuard() {
        return guard;
    }

    public static void setGuard(String value) {
        guard = value;
    }
}
