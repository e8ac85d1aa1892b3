package com.dalteria.kg.query;

import com.dalteria.kg.index.EntityIndexer$FacetCount;

import java.util.List;

/**
 * Knowledge graph facets.
 */
public record GraphQueryService$KgFacets(
    List<EntityIndexer$FacetCount> entityTypes,
    List<String> topics,
    List<String> predicates
) {}
