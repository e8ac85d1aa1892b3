package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for QueryConstraints.
 */
public class QueryConstraints$Builder {
    private String productType;
    private String productCategory;
    private String brand;
    private String gender;
    private List<String> colors = new ArrayList<>();
    private List<String> features = new ArrayList<>();
    private List<String> requiredFeatures = new ArrayList<>();
    private List<String> preferredFeatures = new ArrayList<>();
    private List<String> excludedFeatures = new ArrayList<>();
    private QueryConstraints$PriceRange priceRange = QueryConstraints$PriceRange.empty();
    private QueryConstraints$SizeConstraint size = QueryConstraints$SizeConstraint.empty();
    private String useCase;
    private List<String> useCases = new ArrayList<>();
    private String activity;
    private QueryConstraints$QueryContext context = QueryConstraints$QueryContext.empty();
    private List<QueryConstraints$InferredRequirement> inferredRequirements = new ArrayList<>();
    private String sortBy;
    private List<String> excludeTerms = new ArrayList<>();
    private String originalQuery;
    private Double confidence;
    private QueryConstraints$QueryType queryType = QueryConstraints$QueryType.PRODUCT_SEARCH;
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

    public QueryConstraints$Builder productType(String productType) {
        this.productType = productType;
        return this;
    }

    public QueryConstraints$Builder productCategory(String productCategory) {
        this.productCategory = productCategory;
        return this;
    }

    public QueryConstraints$Builder brand(String brand) {
        this.brand = brand;
        return this;
    }

    public QueryConstraints$Builder gender(String gender) {
        this.gender = gender;
        return this;
    }

    public QueryConstraints$Builder colors(List<String> colors) {
        this.colors = colors != null ? colors : List.of();
        return this;
    }

    public QueryConstraints$Builder features(List<String> features) {
        this.features = features != null ? features : List.of();
        return this;
    }

    public QueryConstraints$Builder addFeature(String feature) {
        this.features.add(feature);
        return this;
    }

    public QueryConstraints$Builder requiredFeatures(List<String> requiredFeatures) {
        this.requiredFeatures = requiredFeatures != null ? requiredFeatures : List.of();
        return this;
    }

    public QueryConstraints$Builder preferredFeatures(List<String> preferredFeatures) {
        this.preferredFeatures = preferredFeatures != null ? preferredFeatures : List.of();
        return this;
    }

    public QueryConstraints$Builder excludedFeatures(List<String> excludedFeatures) {
        this.excludedFeatures = excludedFeatures != null ? excludedFeatures : List.of();
        return this;
    }

    public QueryConstraints$Builder priceRange(QueryConstraints$PriceRange priceRange) {
        this.priceRange = priceRange != null ? priceRange : QueryConstraints$PriceRange.empty();
        return this;
    }

    public QueryConstraints$Builder priceMax(Double max) {
        this.priceRange = new QueryConstraints$PriceRange(null, max, strings[1], null);
        return this;
    }

    public QueryConstraints$Builder priceRange(Double min, Double max) {
        this.priceRange = new QueryConstraints$PriceRange(min, max, strings[0], null);
        return this;
    }

    public QueryConstraints$Builder size(QueryConstraints$SizeConstraint size) {
        this.size = size != null ? size : QueryConstraints$SizeConstraint.empty();
        return this;
    }

    public QueryConstraints$Builder size(String gender, String size) {
        this.size = new QueryConstraints$SizeConstraint(gender, size, null, null, List.of());
        return this;
    }

    public QueryConstraints$Builder useCase(String useCase) {
        this.useCase = useCase;
        return this;
    }

    public QueryConstraints$Builder useCases(List<String> useCases) {
        this.useCases = useCases != null ? useCases : List.of();
        return this;
    }

    public QueryConstraints$Builder activity(String activity) {
        this.activity = activity;
        return this;
    }

    public QueryConstraints$Builder context(QueryConstraints$QueryContext context) {
        this.context = context != null ? context : QueryConstraints$QueryContext.empty();
        return this;
    }

    public QueryConstraints$Builder inferredRequirements(List<QueryConstraints$InferredRequirement> inferredRequirements) {
        this.inferredRequirements = inferredRequirements != null ? inferredRequirements : List.of();
        return this;
    }

    public QueryConstraints$Builder addInferredRequirement(QueryConstraints$InferredRequirement requirement) {
        this.inferredRequirements.add(requirement);
        return this;
    }

    public QueryConstraints$Builder sortBy(String sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public QueryConstraints$Builder excludeTerms(List<String> excludeTerms) {
        this.excludeTerms = excludeTerms != null ? excludeTerms : List.of();
        return this;
    }

    public QueryConstraints$Builder originalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
        return this;
    }

    public QueryConstraints$Builder confidence(Double confidence) {
        this.confidence = confidence;
        return this;
    }

    public QueryConstraints$Builder queryType(QueryConstraints$QueryType queryType) {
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
