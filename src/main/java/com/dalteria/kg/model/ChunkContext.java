package com.dalteria.kg.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a chunk's position within its source document.
 * These fields are stored with each chunk's document and
 * enable provenance tracking.
 */
public record ChunkContext(
        // Chunk identification
        String chunkId,
        String documentId,
        String documentUrl,
        int collectionId,
        String collectionName,
        String sourceType,

        // Document metadata (inherited from source)
        String sourceFormat,
        Instant documentDate,
        Instant indexedAt,

        // Enrichment
        List<String> topics,
        String sentiment,
        String intent,
        String language,

        // Position within source document
        int chunkIndex,
        int totalChunks,
        String previousChunkId,
        String nextChunkId,

        // Linked entities and triples
        List<String> entityIds,
        List<String> tripleIds
) {

    // Document field names, stored encoded and decoded once at class load
    private static final String[] FIELD_NAMES;

    static {
        // Each decoded name goes into the next slot of this 38-entry array, so the packed parts
        // must number exactly 38: more parts throw ArrayIndexOutOfBoundsException, and fewer leave
        // null slots that later lookups would use as keys.
        String[] decoded = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first part of each packed string has a fixed length set here. Every later part is
        // preceded by one char holding its length, which is read at pos and then skipped by the
        // pos++ before substring.
        char partLength = '\n';
        int pos = -1;
        outer:
        while (true) {
            // Phase -1 walks the first packed string with key 1, and each continue outer restarts
            // here for its next part.
            int key = 1;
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
                    // When the first string runs out, the walk moves to the second packed string
                    // with its own first-part length, then key 87 and phase 0. Phase 0 ends the
                    // loop once that string is exhausted.
                    packed = "";
                    packedLength = "".length();
                    partLength = '\b';
                    pos = -1;
                }
                key = 87;
                phase = 0;
                pos++;
                part = packed.substring(pos, pos + partLength);
            }
        }
        FIELD_NAMES = decoded;
    }

    /**
     * XORs each char with key ^ mask, where mask cycles through seven values by position; for key
     * 1 at position 0 that is 1 ^ 101 = 100. Interning lets equal names share one String instance.
     */
    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 17;
                    break;
                case 4:
                    mask = 89;
                    break;
                case 5:
                    mask = 94;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Converts this context to a document field map.
     */
    public Map<String, Object> toDocument() {
        // A HashMap is used because several values here may be null, such as documentDate and the
        // optional strings, and Map.of would reject them.
        Map<String, Object> doc = new HashMap<>();
        doc.put(FIELD_NAMES[36], chunkId);
        doc.put(FIELD_NAMES[24], documentId);
        doc.put(FIELD_NAMES[22], documentUrl);
        doc.put(FIELD_NAMES[28], collectionId);
        doc.put(FIELD_NAMES[26], collectionName);
        doc.put(FIELD_NAMES[35], sourceType);
        doc.put(FIELD_NAMES[9], sourceFormat);
        // documentDate is optional and written as null when absent. indexedAt must be non-null
        // because toString is called on it directly, and both become ISO-8601 strings via
        // Instant.toString.
        doc.put(FIELD_NAMES[32], documentDate != null ? documentDate.toString() : null);
        doc.put(FIELD_NAMES[33], indexedAt.toString());
        // Null lists are stored as empty lists so readers of this map get a list for these keys.
        doc.put(FIELD_NAMES[19], topics != null ? topics : List.of());
        doc.put(FIELD_NAMES[16], sentiment);
        doc.put(FIELD_NAMES[25], intent);
        doc.put(FIELD_NAMES[20], language);
        doc.put(FIELD_NAMES[5], chunkIndex);
        doc.put(FIELD_NAMES[27], totalChunks);
        doc.put(FIELD_NAMES[13], previousChunkId);
        doc.put(FIELD_NAMES[15], nextChunkId);
        doc.put(FIELD_NAMES[23], entityIds != null ? entityIds : List.of());
        doc.put(FIELD_NAMES[0], tripleIds != null ? tripleIds : List.of());
        return doc;
    }

    /**
     * Creates a ChunkContext from a document source map.
     */
    public static ChunkContext fromDocument(Map<String, Object> doc) {
        // A missing date key yields a null documentDate. A present one must be a String that
        // Instant.parse accepts, otherwise a ClassCastException or DateTimeParseException is
        // thrown.
        Object dateObj = doc.get(FIELD_NAMES[2]);
        Instant docDate = dateObj != null ? Instant.parse((String) dateObj) : null;

        // Integer fields are read through Number, so Integer, Long or Double values all work. A
        // missing collection id, chunk index or total throws NullPointerException on unboxing,
        // indexedAt is required, and missing list keys default to empty immutable lists.
        return new ChunkContext(
                (String) doc.get(FIELD_NAMES[6]),
                (String) doc.get(FIELD_NAMES[1]),
                (String) doc.get(FIELD_NAMES[12]),
                ((Number) doc.get(FIELD_NAMES[10])).intValue(),
                (String) doc.get(FIELD_NAMES[29]),
                (String) doc.get(FIELD_NAMES[4]),
                (String) doc.get(FIELD_NAMES[21]),
                docDate,
                Instant.parse((String) doc.get(FIELD_NAMES[7])),
                (List<String>) doc.getOrDefault(FIELD_NAMES[17], List.of()),
                (String) doc.get(FIELD_NAMES[14]),
                (String) doc.get(FIELD_NAMES[34]),
                (String) doc.get(FIELD_NAMES[37]),
                ((Number) doc.get(FIELD_NAMES[3])).intValue(),
                ((Number) doc.get(FIELD_NAMES[30])).intValue(),
                (String) doc.get(FIELD_NAMES[31]),
                (String) doc.get(FIELD_NAMES[11]),
                (List<String>) doc.getOrDefault(FIELD_NAMES[8], List.of()),
                (List<String>) doc.getOrDefault(FIELD_NAMES[18], List.of())
        );
    }

    /**
     * Creates a new ChunkContext with added entity IDs.
     */
    public ChunkContext withEntityIds(List<String> newEntityIds) {
        // Copies the current ids, then appends each new id not yet present, keeping first-seen
        // order; existing [a, b] plus [b, c, c] gives [a, b, c]. newEntityIds must not be null,
        // and the contains check makes this quadratic in list size.
        List<String> merged = new ArrayList<>(entityIds != null ? entityIds : List.of());
        for (String id : newEntityIds) {
            if (!merged.contains(id)) {
                merged.add(id);
            }
        }
        return new ChunkContext(chunkId, documentId, documentUrl, collectionId,
                collectionName, sourceType, sourceFormat, documentDate, indexedAt,
                topics, sentiment, intent, language, chunkIndex, totalChunks,
                previousChunkId, nextChunkId, merged, tripleIds);
    }

    /**
     * Creates a new ChunkContext with added triple IDs.
     */
    public ChunkContext withTripleIds(List<String> newTripleIds) {
        // Same merge as withEntityIds, applied to triple ids; the entity ids pass through
        // unchanged.
        List<String> merged = new ArrayList<>(tripleIds != null ? tripleIds : List.of());
        for (String id : newTripleIds) {
            if (!merged.contains(id)) {
                merged.add(id);
            }
        }
        return new ChunkContext(chunkId, documentId, documentUrl, collectionId,
                collectionName, sourceType, sourceFormat, documentDate, indexedAt,
                topics, sentiment, intent, language, chunkIndex, totalChunks,
                previousChunkId, nextChunkId, entityIds, merged);
    }

    /**
     * Returns true if this chunk has adjacent chunks available for expansion.
     */
    public boolean hasAdjacentChunks() {
        // Either neighbour is enough, so a chunk that has only a next id still counts.
        return previousChunkId != null || nextChunkId != null;
    }

    /**
     * Returns true if this is the first chunk in the document.
     */
    public boolean isFirstChunk() {
        return chunkIndex == 0;
    }

    /**
     * Returns true if this is the last chunk in the document.
     */
    public boolean isLastChunk() {
        // Indexes are zero-based, so with totalChunks 5 the last chunk has index 4.
        return chunkIndex == totalChunks - 1;
    }

    /**
     * Equality and hashing use chunkId only, replacing the record's component-wise versions. Two
     * contexts for the same chunk with different linked ids are therefore equal and collapse to
     * one entry in a set or as a map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChunkContext that = (ChunkContext) o;
        return Objects.equals(chunkId, that.chunkId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chunkId);
    }
}
