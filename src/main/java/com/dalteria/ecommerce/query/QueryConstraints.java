package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Extracted constraints from a user's natural language e-commerce query.
 * This record represents structured metadata extracted from conversational queries.
 *
 * @param productType   Primary product type
 * @param productCategory High-level category
 * @param brand         Extracted brand if mentioned
 * @param gender        Target gender/demographic
 * @param colors        Extracted color preferences
 * @param features      Product features/keywords extracted from query
 * @param requiredFeatures Features that must be present
 * @param preferredFeatures Features that are preferred
 * @param excludedFeatures Features to exclude
 * @param priceRange    Price constraints
 * @param size          Size constraints with normalization
 * @param useCase       Primary use case
 * @param useCases      Multiple use cases for complex queries
 * @param activity      Specific activity context from query
 * @param context       Environmental and situational context
 * @param inferredRequirements List of inferred attribute requirements
 * @param sortBy        Sort preference
 * @param excludeTerms  Terms to exclude from search results
 * @param originalQuery The original user query
 * @param confidence    Confidence score of the extraction
 * @param queryType     Type of query detected
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints(
        @JsonProperty("productType") String productType,
        @JsonProperty("productCategory") String productCategory,
        @JsonProperty("brand") String brand,
        @JsonProperty("gender") String gender,
        @JsonProperty("colors") List<String> colors,
        @JsonProperty("features") List<String> features,
        @JsonProperty("requiredFeatures") List<String> requiredFeatures,
        @JsonProperty("preferredFeatures") List<String> preferredFeatures,
        @JsonProperty("excludedFeatures") List<String> excludedFeatures,
        @JsonProperty("priceRange") QueryConstraints$PriceRange priceRange,
        @JsonProperty("size") QueryConstraints$SizeConstraint size,
        @JsonProperty("useCase") String useCase,
        @JsonProperty("useCases") List<String> useCases,
        @JsonProperty("activity") String activity,
        @JsonProperty("context") QueryConstraints$QueryContext context,
        @JsonProperty("inferredRequirements") List<QueryConstraints$InferredRequirement> inferredRequirements,
        @JsonProperty("sortBy") String sortBy,
        @JsonProperty("excludeTerms") List<String> excludeTerms,
        @JsonProperty("originalQuery") String originalQuery,
        @JsonProperty("confidence") Double confidence,
        @JsonProperty("queryType") QueryConstraints$QueryType queryType
) {
    private static final String[] strings;

    static {
        String[] decoded = new String[28];
        int count = decode(decoded, 0, "", '\u0006', 31);
        decode(decoded, count, "", '\u0004', 40);
        strings = decoded;
    }

    /**
     * Decodes the length-prefixed entries of an encoded block into the target array,
     * starting at the given index. Returns the next free index.
     */
    private static int decode(String[] target, int index, String data, int firstLength, int key) {
        int length = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 27;
            case 1:
                return 90;
            case 2:
                return 38;
            case 3:
                return 6;
            case 4:
                return 65;
            case 5:
                return 44;
            default:
                return 59;
        }
    }

    /**
     * Create constraints with all fields initialized to defaults.
     */
    public static QueryConstraints empty() {
        return new QueryConstraints(
                null, null, null, null,
                List.of(), List.of(), List.of(),
                List.of(), List.of(), QueryConstraints$PriceRange.empty(),
                QueryConstraints$SizeConstraint.empty(), null, List.of(), null,
                QueryConstraints$QueryContext.empty(), List.of(),
                null, List.of(), null, null,
                QueryConstraints$QueryType.PRODUCT_SEARCH
        );
    }

    /**
     * Create constraints from JSON node; falls back to empty constraints on failure.
     */
    public static QueryConstraints fromJson(JsonNode node) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.treeToValue(node, QueryConstraints.class);
        } catch (Exception e) {
            return empty();
        }
    }

    /**
     * Builder for QueryConstraints.
     */
    public static QueryConstraints$Builder builder() {
        return new QueryConstraints$Builder();
    }

    /**
     * Check if any meaningful constraints were extracted.
     */
    public boolean hasConstraints() {
        return productType != null
                || gender != null
                || colors != null && !colors.isEmpty()
                || features != null && !features.isEmpty()
                || priceRange != null && priceRange.hasConstraint()
                || size != null && size.hasConstraint()
                || useCase != null
                || context != null && context.hasContext();
    }

    /**
     * Get all feature-related fields (features + required + preferred).
     */
    public List<String> getAllFeatures() {
        List<String> allFeatures = new ArrayList<>();
        if (requiredFeatures != null) allFeatures.addAll(requiredFeatures);
        if (features != null) allFeatures.addAll(features);
        if (preferredFeatures != null) allFeatures.addAll(preferredFeatures);
        return new ArrayList<>(new LinkedHashSet<>(allFeatures)); // Remove duplicates
    }

    /**
     * Convert constraints to a semantic query string.
     * Combines extracted attributes into a single query text.
     */
    public String toSemanticQuery() {
        StringBuilder sb = new StringBuilder();

        // Gender/demographic context
        if (gender != null && !QueryConstraints.strings[23].equals(gender)) {
            sb.append(gender).append(QueryConstraints.strings[18]);
        }

        // Color preferences
        if (colors != null && !colors.isEmpty()) {
            sb.append(String.join(" ", colors)).append(" ");
        }

        // Product type
        if (productType != null) {
            sb.append(productType);
        }

        // Features
        if (features != null && !features.isEmpty()) {
            sb.append(" ").append(String.join(" ", features));
        }

        // Use case context
        if (useCase != null) {
            sb.append(QueryConstraints.strings[17]).append(useCase);
        }

        // Context information
        if (context != null) {
            // Environment
            if (context.environment() != null) sb.append(" ").append(context.environment());

            // Weather conditions
            List<String> weatherConditions = context.weatherConditions();
            if (weatherConditions != null && !weatherConditions.isEmpty()) {
                sb.append(QueryConstraints.strings[26]).append(String.join(" ", context.weatherConditions())).append(QueryConstraints.strings[8]);
            }
        }

        // Exclusions
        List<String> allExclusions = new ArrayList<>();
        if (excludeTerms != null) allExclusions.addAll(excludeTerms);
        if (excludedFeatures != null) allExclusions.addAll(excludedFeatures);
        if (!allExclusions.isEmpty()) {
            sb.append(QueryConstraints.strings[4]).append(String.join(QueryConstraints.strings[1], allExclusions));
        }

        return sb.toString().trim();
    }

    /**
     * Convert to a summary map.
     */
    public Map<String, Object> toSummaryMap() {
        Map<String, Object> summary = new LinkedHashMap<>();
        if (productType != null) summary.put(QueryConstraints.strings[13], productType);
        if (brand != null) summary.put(QueryConstraints.strings[11], brand);
        if (gender != null) summary.put(QueryConstraints.strings[21], gender);
        if (colors != null && !colors.isEmpty()) summary.put(QueryConstraints.strings[0], colors);
        if (features != null && !features.isEmpty()) summary.put(QueryConstraints.strings[16], features);
        if (priceRange != null && priceRange.hasConstraint()) {
            summary.put(QueryConstraints.strings[25], Map.of(
                QueryConstraints.strings[15], priceRange.min() != null ? priceRange.min() : QueryConstraints.strings[2],
                QueryConstraints.strings[19], priceRange.max() != null ? priceRange.max() : QueryConstraints.strings[3]
            ));
        }
        if (size != null && size.hasConstraint()) {
            summary.put(QueryConstraints.strings[14], Map.of(
                QueryConstraints.strings[22], size.gender() != null ? size.gender() : QueryConstraints.strings[10],
                QueryConstraints.strings[12], size.size() != null ? size.size() : QueryConstraints.strings[24]
            ));
        }
        if (useCase != null) summary.put(QueryConstraints.strings[9], useCase);
        if (context != null && context.hasContext()) {
            Map<String, Object> contextMap = new LinkedHashMap<>();
            if (context.location() != null) contextMap.put(QueryConstraints.strings[20], context.location());
            if (context.season() != null) contextMap.put(QueryConstraints.strings[6], context.season());
            if (context.weatherConditions() != null && !context.weatherConditions().isEmpty())
                contextMap.put(QueryConstraints.strings[7], context.weatherConditions());
            summary.put(QueryConstraints.strings[27], contextMap);
        }
        if (inferredRequirements != null && !inferredRequirements.isEmpty()) {
            summary.put(QueryConstraints.strings[5],
                inferredRequirements.stream()
                    .map(r -> r.attribute() + " " + r.operator() + " " + r.value())
                    .toList());
        }
        return summary;
    }
}
