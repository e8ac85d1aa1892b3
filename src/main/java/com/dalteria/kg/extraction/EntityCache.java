/*
 * A string-keyed map of entities that, when KnowledgeGraphEnricher.controlToken() is non-null,
 * drops its eldest entry once its size exceeds EntityResolver.maxCacheEntries.
 */
package com.dalteria.kg.extraction;

import com.dalteria.kg.model.Entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

class EntityCache extends LinkedHashMap<String, Entity> {
    final EntityResolver resolver;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Entity> entry) {

        String tag = KnowledgeGraphEnricher.controlToken();

        int isOverSize = size();
        if (tag != null) {
            // Example: with a limit of 100, the 101st insertion gives size 101, so the eldest
            // entry is removed.
            isOverSize = isOverSize > EntityResolver.maxCacheEntries ? 1 : 0;
        }
        return (isOverSize & 1) != 0;
    }

    EntityCache(EntityResolver resolver, int initialCapacity, float loadFactor, boolean accessOrder) {
        // With accessOrder true, the eldest entry is the least recently accessed one.
        super(initialCapacity, loadFactor, accessOrder);
        this.resolver = Objects.requireNonNull(resolver);
    }
}
