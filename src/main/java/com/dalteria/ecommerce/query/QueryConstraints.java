package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
        @JsonProperty("priceRange") PriceRange priceRange,
        @JsonProperty("size") SizeConstraint size,
        @JsonProperty("useCase") String useCase,
        @JsonProperty("useCases") List<String> useCases,
        @JsonProperty("activity") String activity,
        @JsonProperty("context") QueryContext context,
        @JsonProperty("inferredRequirements") List<InferredRequirement> inferredRequirements,
        @JsonProperty("sortBy") String sortBy,
        @JsonProperty("excludeTerms") List<String> excludeTerms,
        @JsonProperty("originalQuery") String originalQuery,
        @JsonProperty("confidence") Double confidence,
        @JsonProperty("queryType") QueryType queryType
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
                List.of(), List.of(), PriceRange.empty(),
                SizeConstraint.empty(), null, List.of(), null,
                QueryContext.empty(), List.of(),
                null, List.of(), null, null,
                QueryType.PRODUCT_SEARCH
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
    public static Builder builder() {
        return new Builder();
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

    /**
     * Builder for QueryConstraints.
     */
    public static class Builder {
        private String productType;
        private String productCategory;
        private String brand;
        private String gender;
        private List<String> colors = new ArrayList<>();
        private List<String> features = new ArrayList<>();
        private List<String> requiredFeatures = new ArrayList<>();
        private List<String> preferredFeatures = new ArrayList<>();
        private List<String> excludedFeatures = new ArrayList<>();
        private PriceRange priceRange = PriceRange.empty();
        private SizeConstraint size = SizeConstraint.empty();
        private String useCase;
        private List<String> useCases = new ArrayList<>();
        private String activity;
        private QueryContext context = QueryContext.empty();
        private List<InferredRequirement> inferredRequirements = new ArrayList<>();
        private String sortBy;
        private List<String> excludeTerms = new ArrayList<>();
        private String originalQuery;
        private Double confidence;
        private QueryType queryType = QueryType.PRODUCT_SEARCH;
        private static final String[] strings;

        static {
            String[] decoded = new String[2];
            decode(decoded, "", '\u0003', 97);
            strings = decoded;
        }

        /**
         * Decodes the length-prefixed entries of an encoded block into the target array.
         */
        private static void decode(String[] target, String data, int firstLength, int key) {
            int index = 0;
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
                    return;
                }
                length = data.charAt(position);
            }
        }

        private static int mask(int position) {
            switch (position % 7) {
                case 0:
                    return 77;
                case 1:
                    return 125;
                case 2:
                    return 34;
                case 3:
                    return 37;
                case 4:
                    return 50;
                case 5:
                    return 106;
                default:
                    return 51;
            }
        }

        public Builder productType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder productCategory(String productCategory) {
            this.productCategory = productCategory;
            return this;
        }

        public Builder brand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder colors(List<String> colors) {
            this.colors = colors != null ? colors : List.of();
            return this;
        }

        public Builder features(List<String> features) {
            this.features = features != null ? features : List.of();
            return this;
        }

        public Builder addFeature(String feature) {
            this.features.add(feature);
            return this;
        }

        public Builder requiredFeatures(List<String> requiredFeatures) {
            this.requiredFeatures = requiredFeatures != null ? requiredFeatures : List.of();
            return this;
        }

        public Builder preferredFeatures(List<String> preferredFeatures) {
            this.preferredFeatures = preferredFeatures != null ? preferredFeatures : List.of();
            return this;
        }

        public Builder excludedFeatures(List<String> excludedFeatures) {
            this.excludedFeatures = excludedFeatures != null ? excludedFeatures : List.of();
            return this;
        }

        public Builder priceRange(PriceRange priceRange) {
            this.priceRange = priceRange != null ? priceRange : PriceRange.empty();
            return this;
        }

        public Builder priceMax(Double max) {
            this.priceRange = new PriceRange(null, max, strings[1], null);
            return this;
        }

        public Builder priceRange(Double min, Double max) {
            this.priceRange = new PriceRange(min, max, strings[0], null);
            return this;
        }

        public Builder size(SizeConstraint size) {
            this.size = size != null ? size : SizeConstraint.empty();
            return this;
        }

        public Builder size(String gender, String size) {
            this.size = new SizeConstraint(gender, size, null, null, List.of());
            return this;
        }

        public Builder useCase(String useCase) {
            this.useCase = useCase;
            return this;
        }

        public Builder useCases(List<String> useCases) {
            this.useCases = useCases != null ? useCases : List.of();
            return this;
        }

        public Builder activity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder context(QueryContext context) {
            this.context = context != null ? context : QueryContext.empty();
            return this;
        }

        public Builder inferredRequirements(List<InferredRequirement> inferredRequirements) {
            this.inferredRequirements = inferredRequirements != null ? inferredRequirements : List.of();
            return this;
        }

        public Builder addInferredRequirement(InferredRequirement requirement) {
            this.inferredRequirements.add(requirement);
            return this;
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder excludeTerms(List<String> excludeTerms) {
            this.excludeTerms = excludeTerms != null ? excludeTerms : List.of();
            return this;
        }

        public Builder originalQuery(String originalQuery) {
            this.originalQuery = originalQuery;
            return this;
        }

        public Builder confidence(Double confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder queryType(QueryType queryType) {
            this.queryType = queryType;
            return this;
        }

        public QueryConstraints build() {
            return new QueryConstraints(
                productType, productCategory, brand, gender,
                colors, features, requiredFeatures, preferredFeatures, excludedFeatures,
                priceRange, size, useCase, useCases, activity, context, inferredRequirements,
                sortBy, excludeTerms, originalQuery, confidence, queryType
            );
        }
    }

    /**
     * Inferred requirement from contextual reasoning.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record InferredRequirement(
            @JsonProperty("attribute") String attribute,
            @JsonProperty("operator") String operator,
            @JsonProperty("value") String value,
            @JsonProperty("unit") String unit,
            @JsonProperty("reasoning") String reasoning,
            @JsonProperty("confidence") Double confidence
    ) {
        /**
         * Create an inferred requirement with default confidence.
         */
        public static InferredRequirement of(String attribute, String operator, String value, String reasoning) {
            return new InferredRequirement(attribute, operator, value, null, reasoning, 0.8);
        }
    }

    /**
     * Price range constraint.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PriceRange(@JsonProperty("min") Double min, @JsonProperty("max") Double max, @JsonProperty("currency") String currency, @JsonProperty("budgetLevel") PriceRange.BudgetLevel budgetLevel) {
        private static final String defaultCurrency = decode("", 117);

        /**
         * Decodes an encoded string with the given key.
         */
        private static String decode(String data, int key) {
            char[] chars = data.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            return new String(chars).intern();
        }

        private static int mask(int position) {
            switch (position % 7) {
                case 0:
                    return 98;
                case 1:
                    return 108;
                case 2:
                    return 3;
                case 3:
                    return 7;
                case 4:
                    return 42;
                case 5:
                    return 48;
                default:
                    return 112;
            }
        }

        public static PriceRange empty() {
            return new PriceRange(null, null, defaultCurrency, null);
        }

        public boolean hasConstraint() {
            return min != null || max != null;
        }

        /** Price level a query asks for without amounts ("cheap", "premium"); an unknown value read from JSON is none. */
        public enum BudgetLevel {
            BUDGET, MID_RANGE, PREMIUM, LUXURY;

            @JsonCreator
            public static BudgetLevel fromValue(String value) {
                if (value != null) {
                    String wanted = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
                    for (BudgetLevel level : values()) {
                        if (level.name().equals(wanted)) {
                            return level;
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Query context for environmental and situational factors.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record QueryContext(
            @JsonProperty("location") String location,
            @JsonProperty("locationType") String locationType,
            @JsonProperty("season") String season,
            @JsonProperty("month") String month,
            @JsonProperty("weatherConditions") List<String> weatherConditions,
            @JsonProperty("temperature") TemperatureRange temperature,
            @JsonProperty("environment") String environment,
            @JsonProperty("occasion") String occasion,
            @JsonProperty("travelContext") String travelContext
    ) {
        public static QueryContext empty() {
            return new QueryContext(null, null, null, null, List.of(), null, null, null, null);
        }

        public boolean hasContext() {
            return location != null || season != null || month != null
                    || weatherConditions != null && !weatherConditions.isEmpty()
                    || environment != null || occasion != null;
        }
    }

    /** What a product query asks for; an unknown value read from JSON is a product search. */
    public enum QueryType {
        PRODUCT_SEARCH, COMPARISON, RECOMMENDATION, INFORMATIONAL;

        @JsonCreator
        public static QueryType fromValue(String value) {
            if (value != null) {
                String wanted = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
                for (QueryType type : values()) {
                    if (type.name().equals(wanted)) {
                        return type;
                    }
                }
            }
            return PRODUCT_SEARCH;
        }
    }

    /**
     * Size constraint with normalization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SizeConstraint(@JsonProperty("gender") String gender, @JsonProperty("size") String size, @JsonProperty("sizeType") String sizeType, @JsonProperty("normalized") String normalized, @JsonProperty("sizeRange") List<String> sizeRange) {
        private static final String[] strings;

        static {
            String[] decoded = new String[25];
            int count = decode(decoded, 0, "", '\u0003', 13);
            decode(decoded, count, "", '\u0002', 116);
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
                    return 30;
                case 1:
                    return 117;
                case 2:
                    return 75;
                case 3:
                    return 90;
                case 4:
                    return 21;
                case 5:
                    return 119;
                default:
                    return 64;
            }
        }

        public static SizeConstraint empty() {
            return new SizeConstraint(null, null, null, null, List.of());
        }

        public boolean hasConstraint() {
            return size != null || gender != null;
        }

        /**
         * Get all related size codes for matching.
         * Returns the size range, the normalized code, or codes derived from the size.
         */
        public List<String> getNormalizedSizeCodes() {
            if (sizeRange != null && !sizeRange.isEmpty()) {
                return sizeRange;
            }
            if (normalized != null) {
                return List.of(normalized);
            }
            if (size == null) {
                return List.of();
            }
            return normalizeSizes(size, gender);
        }

        /**
         * Expand a size into the related size codes.
         */
        private static List<String> normalizeSizes(String size, String gender) {
            String lowerSize = size.toLowerCase().trim();
            List<String> result = new ArrayList<>();

            if (lowerSize.contains(strings[3]) || lowerSize.equals("")) {
                result.addAll(List.of("", strings[9], "", ""));
                return result;
            }

            if (lowerSize.contains(strings[21]) || lowerSize.equals("")) {
                result.addAll(List.of("", strings[22], "", strings[23]));
                return result;
            }

            if (lowerSize.contains(strings[5]) || lowerSize.equals("")) {
                result.addAll(List.of("", strings[6], strings[18], strings[7]));
                return result;
            }

            if (lowerSize.contains(strings[16]) || lowerSize.contains(strings[10]) || lowerSize.equals(strings[11])) {
                result.addAll(List.of(strings[12], strings[20], strings[19], strings[24], strings[15]));
                return result;
            }

            if (lowerSize.contains(strings[4]) || lowerSize.equals(strings[13]) || lowerSize.equals(strings[14])) {
                result.addAll(List.of(strings[0], strings[8], strings[1], strings[17], strings[2]));
                return result;
            }

            // Otherwise keep the original size
            result.add(size);

            return result;
        }
    }

    /**
     * Temperature range.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TemperatureRange(
            @JsonProperty("min") Integer minFahrenheit,
            @JsonProperty("max") Integer maxFahrenheit,
            @JsonProperty("description") String description
    ) {
        public static TemperatureRange empty() {
            return new TemperatureRange(null, null, null);
        }
    }
}
