package com.dalteria.ecommerce.query;

import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.index.SBLogger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Enhanced search result with full constraint analysis and match explanations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult(
    @JsonProperty("query") String query,
    @JsonProperty("semanticQuery") String semanticQuery,
    @JsonProperty("extractedConstraints") QueryConstraints constraints,
    @JsonProperty("products") List<ScoredProduct> products,
    @JsonProperty("metadata") EnhancedSearchResult$SearchMetadata metadata,
    @JsonProperty("alternatives") EnhancedSearchResult$SearchAlternatives alternatives,
    @JsonProperty("facets") Map<String, List<EnhancedSearchResult$FacetValue>> facets
) {

    // Shared guard state, set by ScoredProduct.from
    private static int[] guardState;
    private static final String[] KEYS;

    static {
        // Decodes the response map keys
        String[] decoded = new String[14];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\b';
        int offset = -1;
        setGuardState(null);
        int key = 10;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 24;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                KEYS = decoded;
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\r';
            offset = -1;
            key = 119;
            lastPart = true;
        }
    }

    /**
     * Converts the result to a Map for JSON serialization.
     */
    public Map<String, Object> toResponseMap() {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(KEYS[8], query);
        if (semanticQuery != null && !semanticQuery.isBlank()) {
            response.put(KEYS[12], semanticQuery);
        }
        if (constraints != null) {
            response.put(KEYS[4], constraints.toSummaryMap());
        }
        response.put(KEYS[0], products.stream().map(p -> {
            Map<String, Object> productMap = new LinkedHashMap<>();
            productMap.put(KEYS[7], p.productId());
            productMap.put(KEYS[10], p.name());
            productMap.put(KEYS[5], p.price());
            productMap.put(KEYS[6], p.rating());
            productMap.put(KEYS[11], p.imageUrl());
            productMap.put(KEYS[2], p.matchScore());
            productMap.put(KEYS[9], p.explanation());
            return productMap;
        }).toList());
        if (metadata != null) {
            response.put(KEYS[3], metadata);
        }
        if (alternatives != null && !alternatives.suggestions().isEmpty()) {
            response.put(KEYS[13], alternatives);
        }
        if (facets != null && !facets.isEmpty()) {
            response.put(KEYS[1], facets);
        }
        return response;
    }

    /**
     * Builder for EnhancedSearchResult.
     */
    public static EnhancedSearchResult$Builder builder() {
        return new EnhancedSearchResult$Builder();
    }

    public static void setGuardState(int[] state) {
        EnhancedSearchResult.guardState = state;
    }

    public static int[] getGuardState() {
        return guardState;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ScoredProduct(@JsonProperty("productId") String productId, @JsonProperty("entityId") String entityId, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("brand") String brand, @JsonProperty("category") String category, @JsonProperty("price") Double price, @JsonProperty("salePrice") Double salePrice, @JsonProperty("currency") String currency, @JsonProperty("rating") Double rating, @JsonProperty("reviewCount") Integer reviewCount, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("productUrl") String productUrl, @JsonProperty("availability") String availability, @JsonProperty("gender") String gender, @JsonProperty("features") List<String> features, @JsonProperty("useCases") List<String> useCases, @JsonProperty("matchScore") double matchScore, @JsonProperty("relevanceScore") double relevanceScore, @JsonProperty("explanation") EnhancedSearchResult$MatchExplanation explanation, @JsonProperty("scoreBreakdown") Map<String, Object> scoreBreakdown) {
       private static final String DEFAULT_CURRENCY;

       static {
          // Decodes the fallback currency
          char[] chars = "".toCharArray();
          for (int j = 0; j < chars.length; j++) {
             int mask;
             switch (j % 7) {
                case 0:
                   mask = 112;
                   break;
                case 1:
                   mask = 52;
                   break;
                case 2:
                   mask = 87;
                   break;
                case 3:
                   mask = 70;
                   break;
                case 4:
                   mask = 103;
                   break;
                case 5:
                   mask = 110;
                   break;
                default:
                   mask = 106;
                   break;
             }
             chars[j] = (char) (chars[j] ^ (37 ^ mask));
          }
          DEFAULT_CURRENCY = new String(chars).intern();
       }

       public ScoredProduct(String productId, String entityId, String name, String description, String brand, String category, Double price, Double salePrice, String currency, Double rating, Integer reviewCount, String imageUrl, String productUrl, String availability, String gender, List<String> features, List<String> useCases, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation) {
          this(productId, entityId, name, description, brand, category, price, salePrice, currency, rating, reviewCount, imageUrl, productUrl, availability, gender, features, useCases, matchScore, relevanceScore, explanation, null);
       }

       public static ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation) {
          return from(entity, matchScore, relevanceScore, explanation, null);
       }

       public static ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation, Map<String, Object> scoreBreakdown) {
          ProductEntity.ProductData data = entity.productData();
          ProductEntity.EnrichmentData enrichment = entity.enrichment();
          ScoredProduct product = new ScoredProduct(data != null && data.sku() != null ? data.sku() : entity.entityId(), entity.entityId(), entity.name(), entity.description(), enrichment != null ? enrichment.inferredBrand() : null, enrichment != null ? enrichment.productType() : null, data != null ? data.price() : null, data != null ? data.salePrice() : null, data != null ? data.currency() : DEFAULT_CURRENCY, data != null ? data.rating() : null, data != null ? data.reviewCount() : null, data != null ? data.imageUrl() : null, data != null ? data.productUrl() : null, data != null ? data.availability() : null, enrichment != null ? enrichment.gender() : null, enrichment != null ? enrichment.extractedFeatures() : List.of(), enrichment != null ? enrichment.extractedUseCases() : List.of(), matchScore, relevanceScore, explanation, scoreBreakdown);
          if (SBLogger.getStrings() == null) {
             EnhancedSearchResult.setGuardState(new int[1]);
          }

          return product;
       }
    }
}
