package com.dalteria.ecommerce.enricher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of embedding vectors. Eviction on put keeps at most
 * {@code MAX_EMBEDDING_CACHE_SIZE} vectors resident.
 */
class LruEmbeddingCache extends LinkedHashMap<String, float[]> {
    LruEmbeddingCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, float[]> eldest) {
        String flag = ProductKGEnricher.getFlag();
        int sz = size();
        if (flag != null) {
            sz = sz > ProductKGEnricher.MAX_EMBEDDING_CACHE_SIZE ? 1 : 0;
        }
        return (sz & 1) != 0;
    }
}
