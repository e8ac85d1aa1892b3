package com.dalteria.kg.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a subject-predicate-object triple in the knowledge graph.
 */
public record Triple(
    String tripleId,
    String subjectId,
    String subjectName,
    EntityType subjectType,
    String predicate,
    String objectId,
    String objectName,
    EntityType objectType,
    float[] tripleEmbedding,
    double confidence,
    int collectionId,
    String collectionName,
    List<String> sourceChunkIds,
    Instant createdAt,
    Instant updatedAt
) {
    /** Decoded string table used for keys and messages. */
    private static final String[] STRINGS;

    /**
     * Create a triple ID from subject, predicate, object, and collection.
     */
    public static String generateTripleId(String subjectId, String predicate, String objectId, int collectionId) {
        // The predicate is normalized first, so two spellings that normalize alike give the same
        // ID for the same subject, object and collection.
        String input = subjectId + "" + PredicateNormalizer.normalize(predicate) + "" + objectId + "" + collectionId;
        try {
            // The digest algorithm name comes from the string table.
            MessageDigest digest = MessageDigest.getInstance(STRINGS[14]);
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are kept, giving a 16-character lowercase hex ID.
            return HexFormat.of().formatHex(hash, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(STRINGS[10], e);
        }
    }

    /**
     * Get the normalized predicate.
     */
    public String getNormalizedPredicate() {
        return PredicateNormalizer.normalize(this.predicate);
    }

    /**
     * Get the display format of the predicate.
     */
    public String getDisplayPredicate() {
        // The display form is built from the normalized predicate, so it follows the canonical
        // spelling rather than the raw input.
        return PredicateNormalizer.toDisplayFormat(PredicateNormalizer.normalize(this.predicate));
    }

    /**
     * Convert to a human-readable string.
     */
    public String toReadableString() {
        // Uses the raw predicate as stored, not its normalized form.
        return String.format(STRINGS[25], subjectName, predicate, objectName);
    }

    /**
     * Convert to a document map.
     */
    public Map<String, Object> toDocument() {
        // Normalized once and reused for both the stored predicate and its display form.
        String normalizedPredicate = PredicateNormalizer.normalize(predicate);
        // Map.ofEntries throws NullPointerException on any null value, so every field except
        // sourceChunkIds must be non-null here. Timestamps are written with Instant.toString in
        // ISO-8601 form, which Instant.parse in fromDocument reads back.
        return Map.ofEntries(
                Map.entry(STRINGS[15], tripleId),
                Map.entry(STRINGS[30], subjectId),
                Map.entry(STRINGS[2], subjectName),
                Map.entry(STRINGS[1], subjectType.getValue()),
                Map.entry(STRINGS[31], normalizedPredicate),
                Map.entry(STRINGS[8], PredicateNormalizer.toDisplayFormat(normalizedPredicate)),
                Map.entry(STRINGS[18], objectId),
                Map.entry(STRINGS[21], objectName),
                Map.entry(STRINGS[26], objectType.getValue()),
                Map.entry(STRINGS[3], tripleEmbedding),
                Map.entry(STRINGS[16], confidence),
                Map.entry(STRINGS[6], collectionId),
                Map.entry(STRINGS[17], collectionName),
                Map.entry(STRINGS[28], sourceChunkIds != null ? sourceChunkIds : List.of()),
                Map.entry(STRINGS[23], createdAt.toString()),
                Map.entry(STRINGS[0], updatedAt.toString())
        );
    }

    /**
     * Create a triple from a document map.
     */
    @SuppressWarnings("unchecked")
    public static Triple fromDocument(Map<String, Object> doc) {
        // The embedding is expected as a list of Double values; if the entry is absent, size()
        // throws NullPointerException.
        List<Double> embedding = (List<Double>) doc.get(STRINGS[29]);
        float[] embeddingArray = new float[embedding.size()];
        for (int i = 0; i < embedding.size(); i++) {
            // Each value is narrowed from double to float.
            embeddingArray[i] = embedding.get(i).floatValue();
        }
        // Confidence and collection ID are read through Number, so either integer or floating
        // values work. Source chunks default to an empty list when the key is absent.
        return new Triple(
                (String) doc.get(STRINGS[11]),
                (String) doc.get(STRINGS[12]),
                (String) doc.get(STRINGS[20]),
                EntityType.fromString((String) doc.get(STRINGS[22])),
                (String) doc.get(STRINGS[4]),
                (String) doc.get(STRINGS[27]),
                (String) doc.get(STRINGS[9]),
                EntityType.fromString((String) doc.get(STRINGS[7])),
                embeddingArray,
                ((Number) doc.get(STRINGS[19])).doubleValue(),
                ((Number) doc.get(STRINGS[13])).intValue(),
                (String) doc.get(STRINGS[33]),
                (List<String>) doc.getOrDefault(STRINGS[24], List.of()),
                Instant.parse((String) doc.get(STRINGS[32])),
                Instant.parse((String) doc.get(STRINGS[5]))
        );
    }

    /**
     * Create a new triple with an additional source chunk.
     */
    public Triple withSourceChunk(String chunkId) {
        // Copies the list so this triple's list is never changed; a null list starts the copy
        // empty.
        List<String> newChunkIds = this.sourceChunkIds != null ? new ArrayList<>(this.sourceChunkIds) : new ArrayList<>();
        // A chunk ID already present is not added again, so repeated calls with the same chunk
        // leave the list unchanged.
        if (!newChunkIds.contains(chunkId)) {
            newChunkIds.add(chunkId);
        }
        return new Triple(
                tripleId,
                subjectId,
                subjectName,
                subjectType,
                predicate,
                objectId,
                objectName,
                objectType,
                tripleEmbedding,
                confidence,
                collectionId,
                collectionName,
                newChunkIds,
                createdAt,
                Instant.now()
        );
    }

    /**
     * Create a new triple with updated confidence.
     */
    public Triple withUpdatedConfidence(double newConfidence) {
        // The new confidence is the mean of the old and given values: 0.8 updated with 0.4 becomes
        // 0.6. Each later call halves the weight of all earlier values.
        return new Triple(
                tripleId,
                subjectId,
                subjectName,
                subjectType,
                predicate,
                objectId,
                objectName,
                objectType,
                tripleEmbedding,
                (this.confidence + newConfidence) / 2.0,
                collectionId,
                collectionName,
                sourceChunkIds,
                createdAt,
                Instant.now()
        );
    }

    /**
     * Equality depends on tripleId alone, replacing the record's component-wise equality, which
     * would compare the float[] embedding by reference. Two copies with different confidence or
     * chunks but the same ID are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Triple triple = (Triple) o;
        return Objects.equals(tripleId, triple.tripleId);
    }

    /**
     * Hashes only tripleId, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tripleId);
    }

    static {
        // One slot for each of the 34 table entries.
        String[] decoded = new String[34];
        int count = 0;
        String table = "";
        int tableLength = "".length();
        // Sets the length of the first entry; each later length is read from the table itself.
        char chunkLength = '\n';
        int offset = -1;
        int stage = -1;
        int key = 82;
        // Two packed tables: the first is decoded with key 82, the second with key 8
        while (true) {
            // Moves past the length character to the start of the entry.
            offset++;
            char[] chars = table.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven values by position within the entry and is
                // combined with the current stage key.
                switch (j % 7) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Jumps past the entry; the character found there gives the next entry's length.
            if ((offset += chunkLength) < tableLength) {
                chunkLength = table.charAt(offset);
                continue;
            }
            // Stops after the second table is finished.
            if (stage == 0) {
                break;
            }
            // Resets the position state and switches the key before decoding the second table.
            table = "";
            tableLength = "".length();
            chunkLength = '\n';
            offset = -1;
            stage = 0;
            key = 8;
        }
        // Publishes the filled table once the initializer has finished.
        STRINGS = decoded;
    }
}
