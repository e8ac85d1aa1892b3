package com.dalteria.ecommerce.model;

import com.dalteria.index.SBLogger;
import com.dalteria.util.DateTimeUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Components are passed by position in the canonical constructor, Builder.build and fromDocument,
 * so any reordering here must be repeated in all three.
 */
public record ProductRelationship(
    String relationshipId,
    String sourceId,
    ProductEntityType sourceType,
    String sourceName,
    ProductRelationshipType relationshipType,
    String targetId,
    ProductEntityType targetType,
    String targetName,
    RelationshipMetadata metadata,
    RelationshipEvidence evidence,
    String col,
    Instant createdAt
) {
    /**
     * Generate relationship ID from source, type, and target.
     */
    public static String generateRelationshipId(String sourceId, ProductRelationshipType type, String targetId) {
        // Deterministic: the same source id, relationship type and target id always give the same
        // id, so adding an identical edge again yields the same key; a null type throws
        // NullPointerException.
        return sourceId + "" + type.getValue() + "" + targetId;
    }

    /**
     * Convert to document format for storage.
     */
    public Map<String, Object> toDocument() {
        Map<String, Object> doc = new HashMap<>();
        // Read once so every branch below sees the same flag value.
        int[] flags = ProductEntity.getFlags();

        doc.put(KEYS[23], this.relationshipId);
        doc.put(KEYS[36], this.sourceId);
        doc.put(KEYS[8], this.sourceType.getValue());
        doc.put(KEYS[28], this.sourceName);
        doc.put(KEYS[12], this.relationshipType.getValue());
        doc.put(KEYS[35], this.targetId);
        doc.put(KEYS[21], this.targetType.getValue());
        doc.put(KEYS[20], this.targetName);
        
        // Nested metadata, nested evidence and col are written only when flags are non-null;
        // otherwise the document holds just the flat identity fields and the timestamp.
        if (flags != null) {
            if (metadata != null) {
                Map<String, Object> metaMap = new HashMap<>();
                metaMap.put(KEYS[7], metadata.confidence());
                metaMap.put(KEYS[26], metadata.strength());
                metaMap.put(KEYS[4], metadata.source());
                metaMap.put(KEYS[31], metadata.bidirectional());
                // A null reasoning is left out of the map instead of being stored as a null value.
                if (metadata.reasoning() != null) metaMap.put(KEYS[2], metadata.reasoning());
                doc.put(KEYS[3], metaMap);
            }

            if (evidence != null) {
                Map<String, Object> evidenceMap = new HashMap<>();
                evidenceMap.put(KEYS[0], evidence.coPurchaseCount());
                evidenceMap.put(KEYS[43], evidence.coViewCount());
                evidenceMap.put(KEYS[5], evidence.reviewMentions());
                evidenceMap.put(KEYS[14], evidence.manualCurated());
                evidenceMap.put(KEYS[11], evidence.sourceChunkIds());
                doc.put(KEYS[19], evidenceMap);
            }

            doc.put(KEYS[34], this.col);
        }
        // With flags set, a missing createdAt falls back to the current UTC time string; with
        // flags null, createdAt must be non-null or toString throws NullPointerException.
        doc.put(KEYS[25], flags != null ? (this.createdAt == null ? DateTimeUtils.nowUtcString() : this.createdAt.toString()) : this.createdAt.toString());
        
        return doc;
    }

    /**
     * Create ProductRelationship from a stored document.
     */
    @SuppressWarnings("unchecked")
    public static ProductRelationship fromDocument(Map<String, Object> doc) {
        int[] flags = ProductEntity.getFlags();
        String relationshipId = (String) doc.get(KEYS[9]);
        String sourceId = (String) doc.get(KEYS[24]);
        ProductEntityType sourceType = ProductEntityType.fromValue((String) doc.get(KEYS[32]));
        String sourceName = (String) doc.get(KEYS[27]);
        ProductRelationshipType relationshipType = ProductRelationshipType.fromValue((String) doc.get(KEYS[18]));
        String targetId = (String) doc.get(KEYS[33]);
        ProductEntityType targetType = ProductEntityType.fromValue((String) doc.get(KEYS[42]));
        String targetName = (String) doc.get(KEYS[16]);

        RelationshipMetadata metadata = null;
        // Metadata is rebuilt when flags are null or the KEYS[17] entry is present; with flags set
        // the nested map comes from KEYS[3], otherwise from that entry itself, and a null map
        // throws NullPointerException.
        Object metaObj = doc.get(KEYS[17]);
        if (flags == null || metaObj != null) {
            Map<String, Object> metaMap = (Map<String, Object>) (flags != null ? doc.get(KEYS[3]) : metaObj);
            // Absent confidence and strength default to 0.5 and bidirectional to false; source and
            // reasoning stay null when missing.
            metadata = new RelationshipMetadata(
                metaMap.get(KEYS[22]) != null ? ((Number) metaMap.get(KEYS[7])).doubleValue() : 0.5,
                metaMap.get(KEYS[6]) != null ? ((Number) metaMap.get(KEYS[26])).doubleValue() : 0.5,
                (String) metaMap.get(KEYS[41]),
                metaMap.get(KEYS[1]) != null ? (Boolean) metaMap.get(KEYS[31]) : false,
                (String) metaMap.get(KEYS[39])
            );
        }

        RelationshipEvidence evidence = null;
        Object evObj = doc.get(KEYS[30]);
        // Same pattern as metadata: counts default to 0, manualCurated to false and sourceChunkIds
        // to an immutable empty list.
        if (flags == null || evObj != null) {
            Map<String, Object> evidenceMap = (Map<String, Object>) (flags != null ? doc.get(KEYS[19]) : evObj);
            evidence = new RelationshipEvidence(
                evidenceMap.get(KEYS[10]) != null ? ((Number) evidenceMap.get(KEYS[0])).intValue() : 0,
                evidenceMap.get(KEYS[15]) != null ? ((Number) evidenceMap.get(KEYS[43])).intValue() : 0,
                evidenceMap.get(KEYS[13]) != null ? ((Number) evidenceMap.get(KEYS[5])).intValue() : 0,
                evidenceMap.get(KEYS[29]) != null ? (Boolean) evidenceMap.get(KEYS[14]) : false,
                (List<String>) (evidenceMap.get(KEYS[37]) != null ? evidenceMap.get(KEYS[11]) : List.of())
            );
        }

        String col = (String) doc.get(KEYS[38]);
        Object createdAtObj = doc.get(KEYS[40]);
        Instant createdAt;
        // With flags set, an absent timestamp entry gives a null createdAt; with flags null the
        // value is parsed directly, and Instant.parse throws on null or on text that is not an
        // ISO-8601 instant.
        if (flags != null) {
            createdAt = createdAtObj == null ? null : Instant.parse((String) doc.get(KEYS[25]));
        } else {
            createdAt = Instant.parse((String) createdAtObj);
        }

        
        ProductRelationship result = new ProductRelationship(
            relationshipId,
            sourceId,
            sourceType,
            sourceName,
            relationshipType,
            targetId,
            targetType,
            targetName,
            metadata,
            evidence,
            col,
            createdAt
        );
        if (SBLogger.getStrings() == null)
        {
        	ProductEntity.setFlags(new int[4]);
        }
        return result;
    }

    /**
     * Convert to human-readable text for display.
     */
    public String toReadableString() {
        return sourceName + " " + relationshipType.getValue().replace("", " ") + " " + targetName;
    }

    /**
     * Create a builder for constructing ProductRelationship instances.
     */
    public static Builder builder() {
        // Each call returns a fresh builder preloaded with default metadata, empty evidence and
        // the current instant.
        return new Builder();
    }

    private static final String[] KEYS;
    static {
        String[] keys = new String[44];
        // The first unpack returns the next free slot, so the second call appends its names right
        // after the first batch in the 44-slot array.
        int count = unpack("", 17, 113, keys, 0);
        unpack("", 11, 26, keys, count);
        KEYS = keys;
    }

    // Each packed string holds chunks, each followed by the length of the next one.
    private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
        // pos starts at -1 so the increment at the loop top lands on the first chunk and
        // afterwards skips each length character. With firstLength 3: the chunk is chars 0 to 2,
        // char 3 holds the next length n, and the next chunk spans 4 to 3+n.
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            out[index++] = decode(packed.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= packed.length()) {
                return index;
            }
            // The length is the character's numeric code, not a digit, so a single character can
            // describe a chunk longer than 9.
            chunkLength = packed.charAt(pos);
        }
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = switch (i % 7) {
                case 0 -> 57;
                case 1 -> 11;
                case 2 -> 116;
                case 3 -> 37;
                case 4 -> 77;
                case 5 -> 91;
                default -> 87;
            };
            // Each character is XORed with key ^ mask, the mask cycling through seven values by
            // position; index 9 uses the third mask since 9 % 7 = 2. XOR is its own inverse, so
            // applying the same routine again restores the input.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
         * Builder for ProductRelationship.
         */
        public static class Builder {
            private String relationshipId;
            private String sourceId;
            private ProductEntityType sourceType;
            private String sourceName;
            private ProductRelationshipType relationshipType;
            private String targetId;
            private ProductEntityType targetType;
            private String targetName;
            /**
             * Defaults let a caller set only the identity fields; confidence, strength and
             * reasoning below edit this default copy.
             */
            private RelationshipMetadata metadata = RelationshipMetadata.defaultMetadata();
            private RelationshipEvidence evidence = RelationshipEvidence.empty();
            private String col;
            /**
             * Captured when the builder is created, not when build is called.
             */
            private Instant createdAt = Instant.now();

            public Builder sourceId(String s) { this.sourceId = s; return this; }
            public Builder sourceType(ProductEntityType t) { this.sourceType = t; return this; }
            public Builder sourceName(String n) { this.sourceName = n; return this; }
            public Builder relationshipType(ProductRelationshipType t) { this.relationshipType = t; return this; }
            public Builder targetId(String t) { this.targetId = t; return this; }
            public Builder targetType(ProductEntityType t) { this.targetType = t; return this; }
            public Builder targetName(String n) { this.targetName = n; return this; }
            public Builder metadata(RelationshipMetadata m) { this.metadata = m; return this; }
            public Builder evidence(RelationshipEvidence e) { this.evidence = e; return this; }
            public Builder col(String c) { this.col = c; return this; }
            public Builder createdAt(Instant c) { this.createdAt = c; return this; }
            /**
             * confidence, strength and reasoning each replace metadata with a copy differing in
             * one field, so a later metadata(...) call discards them, and they throw
             * NullPointerException if metadata was set to null.
             */
            public Builder confidence(double c) {
                this.metadata = new RelationshipMetadata(
                    c, metadata.strength(), metadata.source(), metadata.bidirectional(), metadata.reasoning());
                return this;
            }
            public Builder strength(double s) {
                this.metadata = new RelationshipMetadata(
                    metadata.confidence(), s, metadata.source(), metadata.bidirectional(), metadata.reasoning());
                return this;
            }
            public Builder reasoning(String r) {
                this.metadata = new RelationshipMetadata(
                    metadata.confidence(), metadata.strength(), metadata.source(), metadata.bidirectional(), r);
                return this;
            }

            public ProductRelationship build() {
                // With flags null the id is always regenerated from source, type and target; with
                // flags set it is generated only when none was assigned.
                if (ProductEntity.getFlags() == null || relationshipId == null)
                {
                	this.relationshipId = ProductRelationship.generateRelationshipId(sourceId, relationshipType, targetId);
                }
                return new ProductRelationship(
                    relationshipId, sourceId, sourceType, sourceName,
                    relationshipType, targetId, targetType, targetName,
                    metadata, evidence, col, createdAt
                );
            }
        }

    /**
         * Evidence supporting the relationship.
         */
        public record RelationshipEvidence(
            int coPurchaseCount,
            int coViewCount,
            int reviewMentions,
            boolean manualCurated,
            List<String> sourceChunkIds
        ) {
            /**
             * Default empty evidence.
             */
            public static RelationshipEvidence empty() {
                // Zero counts, not curated, and an immutable empty chunk list.
                return new RelationshipEvidence(0, 0, 0, false, List.of());
            }

            /**
             * Create evidence from behavioral data.
             */
            public static RelationshipEvidence fromBehavior(int copurchase, int coview) {
                // Review mentions stay 0 and the evidence is not marked as curated.
                return new RelationshipEvidence(copurchase, coview, 0, false, List.of());
            }

            /**
             * Create manually curated evidence.
             */
            public static RelationshipEvidence manual() {
                // Only the curated flag is set; all counts are 0.
                return new RelationshipEvidence(0, 0, 0, true, List.of());
            }
        }

    /**
         * Metadata about the relationship.
         */
        public record RelationshipMetadata(
            double confidence,
            double strength,
            String source,
            boolean bidirectional,
            String reasoning
        ) {
            /**
             * Default metadata.
             */
            public static RelationshipMetadata defaultMetadata() {
                // Confidence 0.8, strength 0.5, the third source label, one-directional, no
                // reasoning.
                return new RelationshipMetadata(0.8, 0.5, SOURCES[2], false, null);
            }

            /**
             * Create metadata for embedding-based relationship.
             */
            public static RelationshipMetadata fromEmbedding(double similarity) {
                // The similarity score serves as both confidence and strength, and the edge is
                // marked bidirectional.
                return new RelationshipMetadata(similarity, similarity, SOURCES[3], true, null);
            }

            /**
             * Create metadata for LLM-detected relationship.
             */
            public static RelationshipMetadata fromLLM(double confidence, String reasoning) {
                // The model's confidence doubles as strength; the edge is one-directional and
                // keeps the given reasoning.
                return new RelationshipMetadata(confidence, confidence, SOURCES[0], false, reasoning);
            }

            /**
             * Create metadata from behavioral data.
             */
            public static RelationshipMetadata fromBehavior(double strength) {
                // Fixed confidence 0.9 with the caller's strength, marked bidirectional.
                return new RelationshipMetadata(0.9, strength, SOURCES[1], true, null);
            }

            /**
             * Source labels chosen by index in the factory methods above, filled the same way as
             * KEYS.
             */
            private static final String[] SOURCES;
            static {
                String[] sources = new String[4];
                // Each batch starts with a 3-character chunk and its own key; the second call
                // appends after the slot count returned by the first.
                int count = unpack("", 3, 27, sources, 0);
                unpack("", 3, 69, sources, count);
                SOURCES = sources;
            }

            // Each packed string holds chunks, each followed by the length of the next one.
            private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
                // Same chunk layout as the outer unpack: chunk, then one character giving the next
                // chunk's length.
                int chunkLength = firstLength;
                int pos = -1;
                while (true) {
                    pos++;
                    out[index++] = decode(packed.substring(pos, pos + chunkLength), key);
                    pos += chunkLength;
                    if (pos >= packed.length()) {
                        return index;
                    }
                    chunkLength = packed.charAt(pos);
                }
            }

            private static String decode(String chunk, int key) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // These masks differ from the outer decode's, so the two routines cannot stand
                    // in for each other.
                    int mask = switch (i % 7) {
                        case 0 -> 3;
                        case 1 -> 54;
                        case 2 -> 73;
                        case 3 -> 102;
                        case 4 -> 1;
                        case 5 -> 97;
                        default -> 105;
                    };
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                return new String(chars).intern();
            }
        }
}
