package com.dalteria.ecommerce.index;

import java.util.List;

/**
 * Record for paginated bulk index results.
 */
public record ProductEntityIndexer$PaginatedResult(
    List<String> items,
    int offset,
    int limit,
    int count,
    long totalHits,
    boolean hasMore
) {}
