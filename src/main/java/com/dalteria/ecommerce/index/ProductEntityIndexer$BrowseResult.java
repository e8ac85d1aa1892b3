package com.dalteria.ecommerce.index;

import com.dalteria.ecommerce.model.ProductEntity;

import java.util.List;

/**
 * Result wrapper for browse operations containing products and metadata.
 */
public record ProductEntityIndexer$BrowseResult(
    List<ProductEntity> products,
    long total,
    int offset,
    int limit
) {
    public boolean hasMore() {
        String[] flags = ProductEntityIndexer.getFlags();
        long end = offset + products.size();
        int cmp = end < total ? -1 : end == total ? 0 : 1;
        if (flags != null) {
            cmp = cmp < 0 ? 1 : 0;
        }
        return (cmp & 1) != 0;
    }
}
