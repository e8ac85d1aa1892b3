/*
 * Holds an extracted entity with its aliases, embedding vector, mention count and source chunk
 * ids, and converts it to and from a string-keyed document map whose keys the static initializer
 * decodes into FIELD_NAMES at class load. generateEntityId derives a repeatable id from name, type
 * and collection, and equality uses that id alone. withNewMention and withAlias return updated
 * copies with a fresh updatedAt, leaving the original unchanged.
 */
package com.dalteria.kg.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a named entity extracted from documents:
 * canonical name, type, aliases, embedding, mention count and source chunks.
 */
public record Entity(
        String entityId,
        String canonicalName,
        EntityType entityType,
        List<String> aliases,
        float[] embedding,
        int collectionId,
        String collectionName,
        int mentionCount,
        List<String> sourceChunkIds,
        Instant createdAt,
        Instant updatedAt
) {

    // Document field names, stored encoded and decoded once at class load
    private static final String[] FIELD_NAMES;

    static {
        // Sized for 22 decoded names, filled in order: first from one packed string with key 7,
        // then from a second with key 15. In each string, every part after the first is prefixed
        // by a char giving its length.
        String[] decoded = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\r';
        int pos = -1;
        outer:
        while (true) {
            int key = 7;
            int phase = -1;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            while (true) {
                decoded[count++] = decode(part, key);
                pos += partLength;
                if (phase == 0) {
                    if (pos >= packedLength) {
                        break outer;
                    }
                    partLength = packed.charAt(pos);
                } else {
                    if (pos < packedLength) {
                        partLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    partLength = '\n';
                    pos = -1;
                }
                key = 15;
                phase = 0;
                pos++;
                part = packed.substring(pos, pos + partLength);
            }
        }
        FIELD_NAMES = decoded;
    }

    /**
     * Same position-cycled XOR as in ChunkContext, but with this class's seven masks; for key 7 at
     * position 0 the char is XORed with 7 ^ 93 = 90.
     */
    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 57;
                    break;
                case 4:
                    mask = 51;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Generates a deterministic entity ID based on canonical name + type + collection.
     */
    public static String generateEntityId(String canonicalName, EntityType type, int collectionId) {
        // The name is lowercased and trimmed so case and surrounding spaces don't change the id,
        // then joined to the type value and collection id with no separator. The result is the
        // 32-bit String hashCode in hex, so a negative hash prints as eight two's-complement
        // digits. canonicalName and type must be non-null.
        String key = canonicalName.toLowerCase().trim() + "" + type.getValue() + "" + collectionId;
        return Integer.toHexString(key.hashCode());
    }

    /**
     * Converts to a document map.
     */
    public Map<String, Object> toDocument() {
        // Map.ofEntries rejects null values, so embedding, canonicalName, collectionName, entityId
        // and both timestamps must be non-null or this throws NullPointerException. The returned
        // map is immutable.
        return Map.ofEntries(
                Map.entry(FIELD_NAMES[10], entityId),
                Map.entry(FIELD_NAMES[9], canonicalName),
                Map.entry(FIELD_NAMES[6], entityType.getValue()),
                Map.entry(FIELD_NAMES[1], aliases != null ? aliases : List.of()),
                Map.entry(FIELD_NAMES[14], embedding),
                Map.entry(FIELD_NAMES[21], collectionId),
                Map.entry(FIELD_NAMES[13], collectionName),
                Map.entry(FIELD_NAMES[0], mentionCount),
                Map.entry(FIELD_NAMES[4], sourceChunkIds != null ? sourceChunkIds : List.of()),
                Map.entry(FIELD_NAMES[5], createdAt.toString()),
                Map.entry(FIELD_NAMES[15], updatedAt.toString())
        );
    }

    /**
     * Creates an Entity from a document map.
     */
    public static Entity fromDocument(Map<String, Object> doc) {
        // Embedding arrives as a list of doubles; convert it to float[]
        @SuppressWarnings("unchecked")
        List<Double> embList = (List<Double>) doc.get(FIELD_NAMES[19]);
        // A missing embedding key throws NullPointerException here, and elements that are not
        // Double fail with ClassCastException on get.
        float[] embedding = new float[embList.size()];
        for (int i = 0; i < embList.size(); i++) {
            embedding[i] = embList.get(i).floatValue();
        }

        // Type parsing is delegated to EntityType.fromString. Count and collection id are read
        // through Number, and both timestamps must be present as strings Instant.parse accepts.
        return new Entity(
                (String) doc.get(FIELD_NAMES[7]),
                (String) doc.get(FIELD_NAMES[17]),
                EntityType.fromString((String) doc.get(FIELD_NAMES[12])),
                (List<String>) doc.getOrDefault(FIELD_NAMES[11], List.of()),
                embedding,
                ((Number) doc.get(FIELD_NAMES[18])).intValue(),
                (String) doc.get(FIELD_NAMES[8]),
                ((Number) doc.get(FIELD_NAMES[16])).intValue(),
                (List<String>) doc.getOrDefault(FIELD_NAMES[2], List.of()),
                Instant.parse((String) doc.get(FIELD_NAMES[3])),
                Instant.parse((String) doc.get(FIELD_NAMES[20]))
        );
    }

    /**
     * Creates a new entity with an additional mention.
     */
    public Entity withNewMention(String chunkId) {
        // The chunk id is added only once, but mentionCount rises on every call; count 2 with
        // chunks [c1] and withNewMention(c1) gives count 3 and chunks [c1].
        List<String> newChunkIds = new ArrayList<>(sourceChunkIds != null ? sourceChunkIds : List.of());
        if (!newChunkIds.contains(chunkId)) {
            newChunkIds.add(chunkId);
        }
        return new Entity(entityId, canonicalName, entityType, aliases, embedding,
                collectionId, collectionName, mentionCount + 1, newChunkIds,
                createdAt, Instant.now());
    }

    /**
     * Creates a new entity with an additional alias.
     */
    public Entity withAlias(String alias) {
        List<String> newAliases = new ArrayList<>(aliases != null ? aliases : List.of());
        // An alias is skipped if it is already listed (a case-sensitive check) or if it matches
        // the canonical name ignoring case. updatedAt is refreshed even when nothing is added, and
        // a null alias throws at equalsIgnoreCase.
        if (!newAliases.contains(alias) && !alias.equalsIgnoreCase(canonicalName)) {
            newAliases.add(alias);
        }
        return new Entity(entityId, canonicalName, entityType, newAliases, embedding,
                collectionId, collectionName, mentionCount, sourceChunkIds,
                createdAt, Instant.now());
    }

    /**
     * Identity rests on entityId alone, so entities that differ in aliases, counts or embedding
     * are equal whenever their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entity entity = (Entity) o;
        return Objects.equals(entityId, entity.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId);
    }
}
