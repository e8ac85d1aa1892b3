package com.dalteria.ecommerce.model;

/**
     * Metadata about the relationship.
     */
    public record ProductRelationship$RelationshipMetadata(
        double confidence,
        double strength,
        String source,
        boolean bidirectional,
        String reasoning
    ) {
        /**
         * Default metadata.
         */
        public static ProductRelationship$RelationshipMetadata defaultMetadata() {
            return new ProductRelationship$RelationshipMetadata(0.8, 0.5, SOURCES[2], false, null);
        }

        /**
         * Create metadata for embedding-based relationship.
         */
        public static ProductRelationship$RelationshipMetadata fromEmbedding(double similarity) {
            return new ProductRelationship$RelationshipMetadata(similarity, similarity, SOURCES[3], true, null);
        }

        /**
         * Create metadata for LLM-detected relationship.
         */
        public static ProductRelationship$RelationshipMetadata fromLLM(double confidence, String reasoning) {
            return new ProductRelationship$RelationshipMetadata(confidence, confidence, SOURCES[0], false, reasoning);
        }

        /**
         * Create metadata from behavioral data.
         */
        public static ProductRelationship$RelationshipMetadata fromBehavior(double strength) {
            return new ProductRelationship$RelationshipMetadata(0.9, strength, SOURCES[1], true, null);
        }

        private static final String[] SOURCES;
        static {
            String[] sources = new String[4];
            int count = unpack("", 3, 27, sources, 0);
            unpack("", 3, 69, sources, count);
            SOURCES = sources;
        }

        // Each packed string holds chunks, each followed by the length of the next one.
        private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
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
