package com.dalteria.kg.query;

import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.Triple;

import java.util.List;

/**
 * Result of graph traversal.
 */
public record GraphQueryService$GraphTraversalResult(
    List<Entity> entities,
    List<Triple> triples
) {}
