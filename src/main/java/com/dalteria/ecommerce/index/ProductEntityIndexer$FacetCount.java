package com.dalteria.ecommerce.index;

/**
 * Facet count for browse filter options.
 */
public record ProductEntityIndexer$FacetCount(
    String value,
    long count
) {}
