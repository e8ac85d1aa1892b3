/*
 * Maps entity names taken from text to one shared entity record per collection, checking a
 * per-collection in-memory cache, then the entity index by exact name, then the index by embedding
 * similarity, and creating a new entity only when all three miss. resolveEntities feeds each
 * mention through resolveEntity, which stores every result in the cache and records its key as
 * touched. persistEntities later bulk-writes the touched entries to the index. New entities and
 * added mentions exist only in memory until then, so clearCache before persistEntities discards
 * them.
 */
package com.dalteria.kg.extraction;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.index.EntityIndexer;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.model.EntityType;
import com.dalteria.searchai.search.EmbeddingModelSingleton;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves and deduplicates entities using embedding similarity.
 */
public class EntityResolver {
    private static final SBLogger logger;

    private final EntityIndexer entityIndexer;
    private final EmbeddingModel embeddingModel;
    private final double similarityThreshold;

    /**
     * Set from a system property read at class load, defaulting to 20000 and never below 1000; a
     * property value of 500 gives 1000.
     */
    static final int maxCacheEntries;

    private static final String[] stringTable;

    // Decodes the encoded string table, then sets up the logger and cache limit.
    static {
        // Nine slots are filled, one per decoded segment; indices 0 to 8 are read by the log
        // messages, the logger name, the cache property name and the name-cleaning pattern.
        String[] decoded = new String[9];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int segmentLength = '!';
        int key = 102;
        boolean secondBlob = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 34;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\u001d';
            pos = -1;
            key = 71;
            secondBlob = true;
        }
        stringTable = decoded;
        logger = LogManager.getLogger(stringTable[5]);
        maxCacheEntries = Math.max(1000, Integer.getInteger(stringTable[7], 20000).intValue());
    }

    /**
     * Each collection gets its own map, ordered by access so that reads refresh an entry. Once a
     * put makes the size exceed maxCacheEntries, the least recently used entry is dropped. The
     * synchronized wrapper lets concurrent resolve calls share one map.
     */
    private Map<String, Entity> createLruCache() {
        return Collections.synchronizedMap(new LinkedHashMap<String, Entity>(1024, 0.75f, true){

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entity> eldest) {
                return this.size() > maxCacheEntries;
            }
        });
    }

    /**
     * Keys are collected so that persistEntities writes only entries touched since the last
     * persist, not the whole cache.
     */
    private void recordKey(int collectionId, String key) {
        this.keysByCollection.computeIfAbsent(collectionId, integer -> ConcurrentHashMap.newKeySet()).add(key);
    }
    /**
     * Collection id to that collection's LRU map, keyed by entity type value plus lower-cased
     * normalized name.
     */
    private final Map<Integer, Map<String, Entity>> entityCache = new ConcurrentHashMap();
    /**
     * Collection id to the cache keys touched since the last persist; cleared by persistEntities
     * and clearCache.
     */
    private final Map<Integer, Set<String>> keysByCollection = new ConcurrentHashMap();

    public EntityResolver(EntityIndexer entityIndexer) {
        this.entityIndexer = entityIndexer;
        this.embeddingModel = EmbeddingModelSingleton.getInstance();
        // Fixed minimum similarity a stored entity needs in order to absorb a new name in the
        // embedding step.
        this.similarityThreshold = 0.85;
    }

    /**
     * Returns null when the name normalizes to empty; otherwise every path records a mention of
     * sourceChunkId and caches the result. Lookups stop at the first hit, so the costly embedding
     * call runs only after both the cache and the exact index lookup miss.
     */
    public Entity resolveEntity(String entityName, EntityType entityType, int collectionId, String collectionName, String sourceChunkId) throws IOException {
        String normalizedName = this.normalizeName(entityName);
        if (normalizedName.isEmpty()) {
            return null;
        }
        // Lower-casing makes names that differ only in case share an entry within the same type.
        String cacheKey = entityType.getValue() + "" + normalizedName.toLowerCase();
        Map<String, Entity> collectionCache = this.entityCache.computeIfAbsent(collectionId, k -> this.createLruCache());
        Entity cached = collectionCache.get(cacheKey);
        if (cached != null) {
            // withNewMention returns an entity that is put back under the same key, so the cache
            // holds the version with the added mention.
            collectionCache.put(cacheKey, cached = cached.withNewMention(sourceChunkId));
            this.recordKey(collectionId, cacheKey);
            return cached;
        }
        Optional<Entity> existingOpt = this.entityIndexer.findEntity(normalizedName, entityType, collectionId);
        if (existingOpt.isPresent()) {
            Entity existing = existingOpt.get();
            cached = existing.withNewMention(sourceChunkId);
            collectionCache.put(cacheKey, cached);
            this.recordKey(collectionId, cacheKey);
            return cached;
        }
        float[] embedding = this.embed(normalizedName + " " + entityType.getValue());
        // Asks for up to three matches at or above the threshold and uses only the first.
        List<Entity> similarEntities = this.entityIndexer.findSimilarEntities(embedding, entityType, collectionId, this.similarityThreshold, 3);
        if (!similarEntities.isEmpty()) {
            Entity best = similarEntities.get(0);
            cached = best.withNewMention(sourceChunkId);
            // A fuzzy match under a different name keeps the caller's raw spelling as an alias; a
            // match that differs only in case adds no alias.
            if (!normalizedName.equalsIgnoreCase(best.canonicalName())) {
                cached = cached.withAlias(entityName);
            }
            collectionCache.put(cacheKey, cached);
            this.recordKey(collectionId, cacheKey);
            logger.debug(stringTable[6] + entityName + stringTable[2] + best.canonicalName() + "");
            return cached;
        }
        // A new entity starts with the raw name as its only alias, a mention count of 1, the
        // embedding computed above, and equal creation and update times. It is not written to the
        // index here.
        Entity newEntity = new Entity(Entity.generateEntityId(normalizedName, entityType, collectionId), normalizedName, entityType, List.of(entityName), embedding, collectionId, collectionName, 1, List.of(sourceChunkId), Instant.now(), Instant.now());
        collectionCache.put(cacheKey, newEntity);
        this.recordKey(collectionId, cacheKey);
        logger.debug(stringTable[1] + normalizedName + stringTable[4] + entityType.getValue() + "");
        return newEntity;
    }

    /**
     * Skips mentions whose names normalize to empty and keeps the order of the rest.
     */
    public List<Entity> resolveEntities(List<ExtractedEntityMention> extractedEntities, int collectionId, String collectionName, String sourceChunkId) throws IOException {
        ArrayList<Entity> resolved = new ArrayList<Entity>();
        for (ExtractedEntityMention extracted : extractedEntities) {
            Entity entity = this.resolveEntity(extracted.name(), extracted.type(), collectionId, collectionName, sourceChunkId);
            if (entity == null) continue;
            resolved.add(entity);
        }
        return resolved;
    }

    public void persistEntities(int collectionId) throws IOException {
        Map<String, Entity> collectionCache = this.entityCache.get(collectionId);
        if (collectionCache == null || collectionCache.isEmpty()) {
            return;
        }
        // Removing the key set first means a second call with no new resolutions writes nothing.
        Set<String> keys = this.keysByCollection.remove(collectionId);
        if (keys == null || keys.isEmpty()) {
            return;
        }
        ArrayList<Entity> toIndex = new ArrayList<Entity>(keys.size());
        for (String key : keys) {
            Entity entity = collectionCache.get(key);
            // Keys whose entries were evicted from the LRU map have no entity left and are
            // skipped.
            if (entity == null) continue;
            toIndex.add(entity);
        }
        if (toIndex.isEmpty()) {
            return;
        }
        this.entityIndexer.bulkIndexEntities(toIndex);
        logger.info(stringTable[3] + toIndex.size() + stringTable[0] + collectionId);
    }

    /**
     * Writes straight to the index without touching the cache or the touched-key set.
     */
    public void persistEntity(Entity entity) throws IOException {
        this.entityIndexer.indexEntity(entity);
    }

    /**
     * Drops both the cached entities and the pending keys, so unpersisted changes for this
     * collection are lost.
     */
    public void clearCache(int collectionId) {
        this.entityCache.remove(collectionId);
        this.keysByCollection.remove(collectionId);
    }

    public void clearAllCaches() {
        this.entityCache.clear();
    }

    private float[] embed(String text) {
        // The input is the normalized name, a space, then the type value, so the same name under
        // different types gets different vectors.
        Embedding embedding = this.embeddingModel.embed(text).content();
        return embedding.vector();
    }

    /**
     * After trimming and replacing pattern matches with spaces, any result shorter than two
     * characters becomes empty, which resolveEntity treats as no entity. Otherwise only the first
     * character is upper-cased and the rest is left as is.
     */
    private String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name.trim();
        normalized = normalized.replaceAll(stringTable[8], " ");
        if (normalized.length() < 2) {
            return "";
        }
        if (normalized.length() > 0) {
            normalized = Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Scans the cached entities of the collection in a linear pass by id, then falls back to the
     * index, returning null when neither has it.
     */
    public Entity getEntity(String entityId, int collectionId) throws IOException {
        Map<String, Entity> collectionCache = this.entityCache.get(collectionId);
        if (collectionCache != null) {
            for (Entity entity : collectionCache.values()) {
                if (!entity.entityId().equals(entityId)) continue;
                return entity;
            }
        }
        return this.entityIndexer.getEntity(entityId).orElse(null);
    }

    /**
     * Entity mention as extracted from text (before resolution).
     */
    public record ExtractedEntityMention(String name, EntityType type) {
    }
}
