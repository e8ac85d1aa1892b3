package com.dalteria.ecommerce.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.util.DateTimeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable model of a product-related entity, convertible to and from an index document map.
 * <p>
 * The entityId is built deterministically from entityType + collection + normalized name,
 * so the same entity always gets the same ID.
 */
public record ProductEntity(
    String entityId,
    ProductEntityType entityType,
    String name,
    String normalizedName,
    List<String> aliases,
    String description,
    float[] embedding,
    ProductData productData,
    EnrichmentData enrichment,
    String col,
    String colname,
    Instant createdAt,
    Instant updatedAt
) {

    // Field keys and patterns, stored encoded and decoded once at class load.
    private static final String[] STRINGS;

    static {
        // The array is sized for both batches: the second decode starts at the index the first one
        // returned, so the two batches together must fit in 72 slots or the write throws
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[72];
        int count = decodeStrings("", '\u0012', 42, decoded, 0);
        decodeStrings("", '\u0016', 74, decoded, count);
        STRINGS = decoded;
    }

    /** Flags shared by the product model; null while none are set. */
    private static int[] flags;

    /**
     * The flags live in a static field shared by every entity, not stored per record; the getter
     * returns the same array reference the setter stored, so a caller that changes its elements
     * changes the shared state.
     */
    public static int[] getFlags() {
        return flags;
    }

    public static void setFlags(int[] value) {
        flags = value;
    }

    // --- Static helpers ---

    /**
     * Generate a deterministic entity ID from type + collection + name.
     */
    public static String generateEntityId(ProductEntityType type, String name, String col) {
        // A null name throws NullPointerException here. The name is lowercased and trimmed, then
        // two pattern removals run in order, so the second pattern sees the output of the first.
        String normalized = name.toLowerCase().trim().replaceAll(STRINGS[16], "")
            .replaceAll(STRINGS[30], "");
        // When nothing is left after cleanup, a fixed fallback segment is used so the ID never
        // ends in an empty name part.
        if (normalized.isEmpty()) normalized = STRINGS[2];
        return type.getValue() + "" + col + "" + normalized;
    }

    /**
     * Generate a deterministic product entity ID from product ID + collection.
     */
    public static String generateProductEntityId(String productId, String col) {
        return STRINGS[3] + col + "" + productId;
    }

    /**
     * Normalize entity name: lowercase, then trim whitespace. A null name becomes an empty string.
     */
    public static String normalizeName(String name) {
        // Only lowercases and trims, with none of the pattern removals in generateEntityId, so
        // normalizedName and the name part of the ID can differ; for example, " Blue Shirt "
        // becomes "blue shirt".
        if (name == null) return "";
        return name.toLowerCase().trim();
    }

    // --- Serialization ---

    /**
     * Convert to a document map for indexing.
     */
    public Map<String, Object> toDocument() {
        // A HashMap gives no key order, and the base fields below are stored even when null, so
        // readers get explicit null entries for them.
        Map<String, Object> doc = new HashMap<>();
        doc.put(STRINGS[9], entityId);
        doc.put(STRINGS[21], entityType.getValue());
        doc.put(STRINGS[69], name);
        doc.put(STRINGS[18], normalizedName);
        doc.put(STRINGS[22], aliases);
        doc.put(STRINGS[10], description);

        // The array is stored as is, while fromDocument reads this key back as a List of Number
        // and converts each element with floatValue.
        if (embedding != null) {
            doc.put(STRINGS[36], embedding);
        }

        // Only non-null commerce fields go into the nested map, but the nested map is still added,
        // possibly empty, whenever productData exists.
        if (productData != null) {
            Map<String, Object> pd = new HashMap<>();
            if (productData.sku() != null) pd.put(STRINGS[31], productData.sku());
            if (productData.price() != null) pd.put(STRINGS[38], productData.price());
            if (productData.salePrice() != null) pd.put(STRINGS[42], productData.salePrice());
            if (productData.currency() != null) pd.put(STRINGS[49], productData.currency());
            if (productData.availability() != null) pd.put(STRINGS[6], productData.availability());
            if (productData.rating() != null) pd.put(STRINGS[51], productData.rating());
            if (productData.reviewCount() != null) pd.put(STRINGS[20], productData.reviewCount());
            if (productData.imageUrl() != null) pd.put(STRINGS[19], productData.imageUrl());
            if (productData.productUrl() != null) pd.put(STRINGS[41], productData.productUrl());
            if (productData.customFields() != null) pd.put(STRINGS[64], productData.customFields());
            doc.put(STRINGS[15], pd);
        }

        // The four extracted lists are written even when null. Colors are written only when
        // non-empty, and the enrichment date is formatted in UTC through DateTimeUtils.
        if (enrichment != null) {
            Map<String, Object> e = new HashMap<>();
            e.put(STRINGS[71], enrichment.extractedFeatures());
            e.put(STRINGS[50], enrichment.extractedUseCases());
            e.put(STRINGS[0], enrichment.extractedPersonas());
            e.put(STRINGS[70], enrichment.extractedTechnologies());
            if (enrichment.productType() != null) e.put(STRINGS[56], enrichment.productType());
            if (enrichment.gender() != null) e.put(STRINGS[35], enrichment.gender());
            if (enrichment.extractedColors() != null && !enrichment.extractedColors().isEmpty()) {
                e.put(STRINGS[54], enrichment.extractedColors());
            }
            if (enrichment.inferredBrand() != null) e.put(STRINGS[23], enrichment.inferredBrand());
            if (enrichment.sentimentScore() != null) e.put(STRINGS[13], enrichment.sentimentScore());
            if (enrichment.qualityScore() != null) e.put(STRINGS[68], enrichment.qualityScore());
            if (enrichment.enrichmentDate() != null) {
                e.put(STRINGS[37], DateTimeUtils.formatForElasticsearch(enrichment.enrichmentDate().atZone(DateTimeUtils.UTC)));
            }
            doc.put(STRINGS[7], e);
        }

        doc.put(STRINGS[25], col);
        doc.put(STRINGS[46], colname);
        // Missing timestamps are filled with the current time at each call, so serializing the
        // same entity twice can give different values. Present ones use Instant.toString, which is
        // ISO-8601 text that Instant.parse in fromDocument accepts.
        doc.put(STRINGS[67], createdAt != null ? createdAt.toString() : DateTimeUtils.nowUtcString());
        doc.put(STRINGS[29], updatedAt != null ? updatedAt.toString() : DateTimeUtils.nowUtcString());

        return doc;
    }

    /**
     * Create a ProductEntity from a document map.
     */
    @SuppressWarnings("unchecked")
    public static ProductEntity fromDocument(Map<String, Object> doc) {
        // Missing keys give null fields, but a value of the wrong type throws ClassCastException.
        String entityId = (String) doc.get(STRINGS[33]);
        ProductEntityType type = ProductEntityType.fromValue((String) doc.get(STRINGS[58]));
        String name = (String) doc.get(STRINGS[48]);
        String normalizedName = (String) doc.get(STRINGS[39]);
        // When absent, aliases become an immutable empty list, unlike the mutable list the Builder
        // starts with.
        List<String> aliases = doc.get(STRINGS[11]) != null ?
            (List<String>) doc.get(STRINGS[22]) : List.of();
        String description = (String) doc.get(STRINGS[32]);

        float[] embedding = null;
        // Any Number element converts; for example, [0.5, 1, 2.25] holding a Double, an Integer
        // and a Double becomes {0.5f, 1.0f, 2.25f}.
        if (doc.get(STRINGS[34]) != null) {
            List<Number> rawEmb = (List<Number>) doc.get(STRINGS[36]);
            embedding = new float[rawEmb.size()];
            for (int i = 0; i < rawEmb.size(); i++) {
                embedding[i] = rawEmb.get(i).floatValue();
            }
        }

        ProductData productData = null;
        // Numbers are read through the Number interface, so an Integer price of 20 from a parser
        // becomes 20.0. When absent, customFields default to an immutable empty map.
        if (doc.get(STRINGS[60]) != null) {
            Map<String, Object> pd = (Map<String, Object>) doc.get(STRINGS[15]);
            productData = new ProductData(
                (String) pd.get(STRINGS[28]),
                pd.get(STRINGS[55]) != null ? ((Number) pd.get(STRINGS[38])).doubleValue() : null,
                pd.get(STRINGS[17]) != null ? ((Number) pd.get(STRINGS[42])).doubleValue() : null,
                (String) pd.get(STRINGS[43]),
                (String) pd.get(STRINGS[26]),
                pd.get(STRINGS[65]) != null ? ((Number) pd.get(STRINGS[51])).doubleValue() : null,
                pd.get(STRINGS[66]) != null ? ((Number) pd.get(STRINGS[20])).intValue() : null,
                (String) pd.get(STRINGS[4]),
                (String) pd.get(STRINGS[8]),
                pd.get(STRINGS[5]) != null ?
                    (Map<String, Object>) pd.get(STRINGS[64]) : Map.of()
            );
        }

        EnrichmentData enrichment = null;
        // Each list field goes through parseStringList, so a missing or non-list value yields an
        // empty list instead of a cast failure.
        if (doc.get(STRINGS[47]) != null) {
            Map<String, Object> e = (Map<String, Object>) doc.get(STRINGS[7]);
            enrichment = new EnrichmentData(
                parseStringList(e.get(STRINGS[61])),
                parseStringList(e.get(STRINGS[44])),
                parseStringList(e.get(STRINGS[27])),
                parseStringList(e.get(STRINGS[1])),
                (String) e.get(STRINGS[40]),
                (String) e.get(STRINGS[53]),
                parseStringList(e.get(STRINGS[52])),
                (String) e.get(STRINGS[62]),
                e.get(STRINGS[14]) != null ?
                    ((Number) e.get(STRINGS[13])).doubleValue() : null,
                e.get(STRINGS[59]) != null ?
                    ((Number) e.get(STRINGS[68])).doubleValue() : null,
                e.get(STRINGS[63]) != null ?
                    Instant.parse((String) e.get(STRINGS[37])) : null
            );
        }

        // The timestamps must be ISO-8601 instant text; malformed text makes Instant.parse throw
        // DateTimeParseException.
        String col = (String) doc.get(STRINGS[57]);
        String colName = (String) doc.get(STRINGS[24]);
        Instant createdAt = doc.get(STRINGS[12]) != null ?
            Instant.parse((String) doc.get(STRINGS[67])) : null;
        Instant updatedAt = doc.get(STRINGS[45]) != null ?
            Instant.parse((String) doc.get(STRINGS[29])) : null;

        return new ProductEntity(entityId, type, name, normalizedName, aliases, description,
            embedding, productData, enrichment, col, colName, createdAt, updatedAt);
    }

    /**
     * Parse a stored list of strings. Only List values are accepted; anything else yields an empty list.
     * Non-string and blank items are skipped, and items holding a JSON array are expanded
     * into their non-blank text elements.
     */
    @SuppressWarnings("unchecked")
    private static List<String> parseStringList(Object rawValue) {
        // Null and non-list input both give an immutable empty list, while list input gives a new
        // mutable ArrayList.
        if (rawValue == null) return List.of();

        if (!(rawValue instanceof List)) return List.of();

        List<Object> rawList = (List<Object>) rawValue;
        List<String> result = new ArrayList<>(rawList.size());
        // Non-String items are dropped silently. Each trimmed string is tried as JSON: "[\"x\", \"
        // y \", 3]" adds "x" and "y" and skips the number, while "42" parses to a number node, not
        // an array, so "42" is kept whole.
        for (Object item : rawList) {
            if (item instanceof String s) {
                String trimmed = s.trim();
                if (trimmed.isEmpty()) continue;
                if (trimmed.startsWith("") && trimmed.endsWith("")) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode node = mapper.readTree(trimmed);
                        if (node.isArray()) {
                            for (JsonNode child : node) {
                                if (child.isTextual()) {
                                    String val = child.asText().trim();
                                    if (!val.isEmpty()) result.add(val);
                                }
                            }
                            // Skips adding the raw string, so an empty JSON array adds nothing.
                            continue;
                        }
                    } catch (Exception ignored) {
                        // Not valid JSON, use as-is
                    }
                }
                // Reached when parsing fails or when the JSON is not an array.
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Decode length-prefixed chunks of an encoded blob into the target array, starting at the given index.
     * Returns the index after the last decoded string.
     */
    private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int index) {
        // The first chunk length comes from the parameter, and every later length is read from the
        // character that follows the previous chunk. Because pos starts at -1 and is incremented
        // first, each chunk begins just after its length character. Trace with firstLength n: the
        // chunk is [0, n), pos becomes n, the character at n gives m, and the next chunk is [n+1,
        // n+1+m). Decoding stops once pos reaches the end.
        int length = encoded.length();
        int pos = -1;
        int chunkLength = firstLength;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The mask slot uses i, the position inside the chunk, so the seven-slot cycle
                // restarts with every chunk.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            // Interning makes equal decoded keys share one String instance.
            target[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = encoded.charAt(pos);
        }
    }

    /**
     * Slot 6, the only remaining value of i % 7, falls to the default branch.
     */
    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 116;
            case 1:
                return 89;
            case 2:
                return 95;
            case 3:
                return 21;
            case 4:
                return 27;
            case 5:
                return 49;
            default:
                return 89;
        }
    }

    // --- Builder ---

    public static Builder builder() {
        return new Builder();
    }

    // --- Builder class ---

    public static class Builder {
        private String entityId;
        private ProductEntityType entityType;
        private String name;
        private String normalizedName;
        private List<String> aliases = new ArrayList<>();
        private String description;
        private float[] embedding;
        private ProductData productData;
        private EnrichmentData enrichment;
        private String col;
        private String colname;
        private Instant createdAt;
        private Instant updatedAt;

        public Builder entityId(String entityId) { this.entityId = entityId; return this; }
        public Builder entityType(ProductEntityType entityType) { this.entityType = entityType; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder normalizedName(String normalizedName) { this.normalizedName = normalizedName; return this; }
        /**
         * Stores the given reference, so passing null replaces the empty default.
         */
        public Builder aliases(List<String> aliases) { this.aliases = aliases; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder embedding(float[] embedding) { this.embedding = embedding; return this; }
        public Builder productData(ProductData productData) { this.productData = productData; return this; }
        public Builder enrichment(EnrichmentData enrichment) { this.enrichment = enrichment; return this; }
        public Builder col(String col) { this.col = col; return this; }
        public Builder colname(String colname) { this.colname = colname; return this; }
        public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
        public Builder updatedAt(Instant updatedAt) { this.updatedAt = updatedAt; return this; }

        /**
         * build can be called repeatedly; the records it makes share the builder's aliases list
         * and embedding array rather than copies.
         */
        public ProductEntity build() {
            return new ProductEntity(
                entityId, entityType, name, normalizedName, aliases, description,
                embedding, productData, enrichment, col, colname,
                createdAt, updatedAt
            );
        }
    }

    /** Commerce data of a product entity. */
    public record ProductData(
        String sku,
        Double price,
        Double salePrice,
        String currency,
        String availability,
        Double rating,
        Integer reviewCount,
        String imageUrl,
        String productUrl,
        Map<String, Object> customFields
    ) {
    }

    /** What the enrichment (LLM) found in a product. */
    public record EnrichmentData(
        List<String> extractedFeatures,
        List<String> extractedUseCases,
        List<String> extractedPersonas,
        List<String> extractedTechnologies,
        String productType,
        String gender,
        List<String> extractedColors,
        String inferredBrand,
        Double sentimentScore,
        Double qualityScore,
        Instant enrichmentDate
    ) {
    }
}
