package com.dalteria.kg.conversation.model;

/** How a mention in a query was tied to a knowledge graph entity. */
public enum ResolutionMethod {
    /** The entity's name or alias was found as written. */
    EXACT_MATCH,
    /** The entity was found by a search on the mention. */
    FUZZY_MATCH,
    /** A pronoun or reference pointed to an entity mentioned before. */
    COREFERENCE,
    /** The conversation's current subject was carried over to a query naming none. */
    CONTEXT_CARRYOVER
}
