package com.dalteria.ecommerce.query;

import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.index.SBLogger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;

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
    @JsonProperty("metadata") SearchMetadata metadata,
    @JsonProperty("alternatives") SearchAlternatives alternatives,
    @JsonProperty("facets") Map<String, List<FacetValue>> facets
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
    public static Builder builder() {
        return new Builder();
    }

    public static void setGuardState(int[] state) {
        EnhancedSearchResult.guardState = state;
    }

    public static int[] getGuardState() {
        return guardState;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ScoredProduct(@JsonProperty("productId") String productId, @JsonProperty("entityId") String entityId, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("brand") String brand, @JsonProperty("category") String category, @JsonProperty("price") Double price, @JsonProperty("salePrice") Double salePrice, @JsonProperty("currency") String currency, @JsonProperty("rating") Double rating, @JsonProperty("reviewCount") Integer reviewCount, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("productUrl") String productUrl, @JsonProperty("availability") String availability, @JsonProperty("gender") String gender, @JsonProperty("features") List<String> features, @JsonProperty("useCases") List<String> useCases, @JsonProperty("matchScore") double matchScore, @JsonProperty("relevanceScore") double relevanceScore, @JsonProperty("explanation") MatchExplanation explanation, @JsonProperty("scoreBreakdown") Map<String, Object> scoreBreakdown) {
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

       public ScoredProduct(String productId, String entityId, String name, String description, String brand, String category, Double price, Double salePrice, String currency, Double rating, Integer reviewCount, String imageUrl, String productUrl, String availability, String gender, List<String> features, List<String> useCases, double matchScore, double relevanceScore, MatchExplanation explanation) {
          this(productId, entityId, name, description, brand, category, price, salePrice, currency, rating, reviewCount, imageUrl, productUrl, availability, gender, features, useCases, matchScore, relevanceScore, explanation, null);
       }

       public static ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, MatchExplanation explanation) {
          return from(entity, matchScore, relevanceScore, explanation, null);
       }

       public static ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, MatchExplanation explanation, Map<String, Object> scoreBreakdown) {
          ProductEntity.ProductData data = entity.productData();
          ProductEntity.EnrichmentData enrichment = entity.enrichment();
          ScoredProduct product = new ScoredProduct(data != null && data.sku() != null ? data.sku() : entity.entityId(), entity.entityId(), entity.name(), entity.description(), enrichment != null ? enrichment.inferredBrand() : null, enrichment != null ? enrichment.productType() : null, data != null ? data.price() : null, data != null ? data.salePrice() : null, data != null ? data.currency() : DEFAULT_CURRENCY, data != null ? data.rating() : null, data != null ? data.reviewCount() : null, data != null ? data.imageUrl() : null, data != null ? data.productUrl() : null, data != null ? data.availability() : null, enrichment != null ? enrichment.gender() : null, enrichment != null ? enrichment.extractedFeatures() : List.of(), enrichment != null ? enrichment.extractedUseCases() : List.of(), matchScore, relevanceScore, explanation, scoreBreakdown);
          if (SBLogger.getStrings() == null) {
             EnhancedSearchResult.setGuardState(new int[1]);
          }

          return product;
       }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AlternativeProduct(@JsonProperty("productId") String productId, @JsonProperty("name") String name, @JsonProperty("price") Double price, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("reason") String reason) {
       public static AlternativeProduct from(ProductEntity entity, String reason) {
          return new AlternativeProduct(entity.entityId(), entity.name(), entity.productData() != null ? entity.productData().price() : null, entity.productData() != null ? entity.productData().imageUrl() : null, reason);
       }
    }

    public static class Builder {
       private String queryText;
       private String semanticQueryText;
       private QueryConstraints constraintSet;
       private List<EnhancedSearchResult.ScoredProduct> productList = new ArrayList<>();
       private SearchMetadata metadataValue;
       private SearchAlternatives alternativeSet = SearchAlternatives.empty();
       private Map<String, List<FacetValue>> facetMap = new LinkedHashMap<>();

       public Builder query(String query) {
          this.queryText = query;
          return this;
       }

       public Builder semanticQuery(String semanticQuery) {
          this.semanticQueryText = semanticQuery;
          return this;
       }

       public Builder constraints(QueryConstraints constraints) {
          this.constraintSet = constraints;
          return this;
       }

       public Builder products(List<EnhancedSearchResult.ScoredProduct> products) {
          this.productList = products;
          return this;
       }

       public Builder addProduct(EnhancedSearchResult.ScoredProduct product) {
          this.productList.add(product);
          return this;
       }

       public Builder metadata(SearchMetadata metadata) {
          this.metadataValue = metadata;
          return this;
       }

       public Builder alternatives(SearchAlternatives alternatives) {
          this.alternativeSet = alternatives;
          return this;
       }

       public Builder facets(Map<String, List<FacetValue>> facets) {
          this.facetMap = facets;
          return this;
       }

       public Builder addFacet(String facetName, List<FacetValue> values) {
          this.facetMap.put(facetName, values);
          return this;
       }

       public EnhancedSearchResult build() {
          return new EnhancedSearchResult(this.queryText, this.semanticQueryText != null ? this.semanticQueryText : (this.constraintSet != null ? this.constraintSet.toSemanticQuery() : null), this.constraintSet, this.productList, this.metadataValue, this.alternativeSet, this.facetMap);
       }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ConstraintMatch(@JsonProperty("constraint") String constraint, @JsonProperty("type") String type, @JsonProperty("expected") String expected, @JsonProperty("actual") String actual, @JsonProperty("matched") boolean matched, @JsonProperty("details") String details) {
       public static ConstraintMatch matched(String type, String constraint, String expected, String actual) {
          return new ConstraintMatch(constraint, type, expected, actual, true, null);
       }

       public static ConstraintMatch partial(String type, String constraint, String expected, String actual, String details) {
          return new ConstraintMatch(constraint, type, expected, actual, false, details);
       }

       public static ConstraintMatch unmet(String type, String constraint, String expected, String actual) {
          return new ConstraintMatch(constraint, type, expected, actual, false, null);
       }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record FacetValue(@JsonProperty("value") String value, @JsonProperty("count") int count, @JsonProperty("selected") boolean selected) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MatchExplanation(@JsonProperty("summary") String summary, @JsonProperty("matchedConstraints") List<ConstraintMatch> matchedConstraints, @JsonProperty("partialMatches") List<ConstraintMatch> partialMatches, @JsonProperty("unmetConstraints") List<ConstraintMatch> unmetConstraints, @JsonProperty("kgInsights") List<String> kgInsights, @JsonProperty("overallFit") String overallFit) {
       public static MatchExplanation.Builder builder() {
          return new MatchExplanation.Builder();
       }

        public static class Builder {
           private String summary;
           private List<ConstraintMatch> matchedConstraints;
           private List<ConstraintMatch> partialMatches;
           private List<ConstraintMatch> unmetConstraints;
           private List<String> kgInsights;
           private String fit;
           private static final String[] FIT_VALUES;

           static {
              // Decodes the fit values
              String[] decoded = new String[6];
              int index = 0;
              String packed = "";
              int packedLength = "".length();
              char chunkLength = '\u0007';
              int offset = -1;
              int key = 32;
              boolean lastPart = false;
              while (true) {
                 offset++;
                 char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                 for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                       case 0:
                          mask = 37;
                          break;
                       case 1:
                          mask = 42;
                          break;
                       case 2:
                          mask = 110;
                          break;
                       case 3:
                          mask = 32;
                          break;
                       case 4:
                          mask = 17;
                          break;
                       case 5:
                          mask = 120;
                          break;
                       default:
                          mask = 63;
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
                    FIT_VALUES = decoded;
                    break;
                 }
                 packed = "";
                 packedLength = "".length();
                 chunkLength = '\u0007';
                 offset = -1;
                 key = 79;
                 lastPart = true;
              }
           }

           public Builder() {
              this.matchedConstraints = new ArrayList<>();
              this.partialMatches = new ArrayList<>();
              this.unmetConstraints = new ArrayList<>();
              this.kgInsights = new ArrayList<>();
              this.fit = FIT_VALUES[0];
           }

           public Builder summary(String summary) {
              this.summary = summary;
              return this;
           }

           public Builder addMatch(ConstraintMatch match) {
              this.matchedConstraints.add(match);
              return this;
           }

           public Builder addPartial(ConstraintMatch match) {
              this.partialMatches.add(match);
              return this;
           }

           public Builder addUnmet(ConstraintMatch match) {
              this.unmetConstraints.add(match);
              return this;
           }

           public Builder addInsight(String insight) {
              this.kgInsights.add(insight);
              return this;
           }

           public Builder overallFit(String fit) {
              this.fit = fit;
              return this;
           }

           public MatchExplanation build() {
              if (FIT_VALUES[4].equals(this.fit) || this.fit == null) {
                 double total = (double)(this.matchedConstraints.size() + this.partialMatches.size() + this.unmetConstraints.size());
                 if (total <= 0.0) {
                    this.fit = FIT_VALUES[1];
                 } else {
                    double ratio = (double)this.matchedConstraints.size() / total;
                    if (ratio >= 0.9) {
                       this.fit = FIT_VALUES[2];
                    } else if (ratio >= 0.7) {
                       this.fit = FIT_VALUES[5];
                    } else if (ratio >= 0.5) {
                       this.fit = FIT_VALUES[4];
                    } else {
                       this.fit = FIT_VALUES[3];
                    }
                 }
              }

              return new MatchExplanation(this.summary, this.matchedConstraints, this.partialMatches, this.unmetConstraints, this.kgInsights, this.fit);
           }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SearchAlternatives(@JsonProperty("ifBudgetFlexible") List<AlternativeProduct> ifBudgetFlexible, @JsonProperty("ifSizeFlexible") List<AlternativeProduct> ifSizeFlexible, @JsonProperty("ifFeatureFlexible") List<AlternativeProduct> ifFeatureFlexible, @JsonProperty("relaxedSearch") List<AlternativeProduct> relaxedSearch, @JsonProperty("suggestions") List<String> suggestions) {
       public static SearchAlternatives empty() {
          return new SearchAlternatives(List.of(), List.of(), List.of(), List.of(), List.of());
       }

       public static SearchAlternatives.Builder builder() {
          return new SearchAlternatives.Builder();
       }

        public static class Builder {
           private List<AlternativeProduct> budgetAlternatives;
           private List<AlternativeProduct> sizeAlternatives;
           private List<AlternativeProduct> featureAlternatives;
           private List<AlternativeProduct> relaxedResults;
           private List<String> suggestionList;

           public Builder() {
              this.budgetAlternatives = new ArrayList<>();
              this.sizeAlternatives = new ArrayList<>();
              this.featureAlternatives = new ArrayList<>();
              this.relaxedResults = new ArrayList<>();
              this.suggestionList = new ArrayList<>();
           }

           public Builder addBudgetAlternative(AlternativeProduct p) {
              this.budgetAlternatives.add(p);
              return this;
           }

           public Builder addSizeAlternative(AlternativeProduct p) {
              this.sizeAlternatives.add(p);
              return this;
           }

           public Builder addFeatureAlternative(AlternativeProduct p) {
              this.featureAlternatives.add(p);
              return this;
           }

           public Builder addRelaxedResult(AlternativeProduct p) {
              this.relaxedResults.add(p);
              return this;
           }

           public Builder addSuggestion(String suggestion) {
              this.suggestionList.add(suggestion);
              return this;
           }

           public SearchAlternatives build() {
              return new SearchAlternatives(this.budgetAlternatives, this.sizeAlternatives, this.featureAlternatives, this.relaxedResults, this.suggestionList);
           }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SearchMetadata(@JsonProperty("totalResults") int totalResults, @JsonProperty("returnedResults") int returnedResults, @JsonProperty("searchTimeMs") long searchTimeMs, @JsonProperty("queryType") String queryType, @JsonProperty("searchStrategy") String searchStrategy, @JsonProperty("filtersApplied") List<String> filtersApplied, @JsonProperty("constraintConfidence") double constraintConfidence) {
       public static SearchMetadata.Builder builder() {
          return new SearchMetadata.Builder();
       }

        public static class Builder {
           private int totalResults;
           private int returnedResults;
           private long searchTimeMs;
           private String queryType;
           private String searchStrategy;
           private List<String> filters;
           private double constraintConfidence;
           private static final String[] DEFAULTS;

           static {
              // Decodes the default query type and search strategy
              String[] decoded = new String[2];
              int index = 0;
              String packed = "";
              int packedLength = "".length();
              char chunkLength = '\u000e';
              int offset = -1;
              while (true) {
                 offset++;
                 char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                 for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                       case 0:
                          mask = 114;
                          break;
                       case 1:
                          mask = 44;
                          break;
                       case 2:
                          mask = 64;
                          break;
                       case 3:
                          mask = 88;
                          break;
                       case 4:
                          mask = 52;
                          break;
                       case 5:
                          mask = 122;
                          break;
                       default:
                          mask = 66;
                          break;
                    }
                    chars[j] = (char) (chars[j] ^ (40 ^ mask));
                 }
                 decoded[index++] = new String(chars).intern();
                 if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    continue;
                 }
                 DEFAULTS = decoded;
                 break;
              }
           }

           public Builder() {
              this.queryType = DEFAULTS[0];
              this.searchStrategy = DEFAULTS[1];
              this.filters = new ArrayList<>();
              this.constraintConfidence = 1.0;
           }

           public Builder totalResults(int total) {
              this.totalResults = total;
              return this;
           }

           public Builder returnedResults(int returned) {
              this.returnedResults = returned;
              return this;
           }

           public Builder searchTimeMs(long ms) {
              this.searchTimeMs = ms;
              return this;
           }

           public Builder queryType(String type) {
              this.queryType = type;
              return this;
           }

           public Builder searchStrategy(String strategy) {
              this.searchStrategy = strategy;
              return this;
           }

           public Builder addFilter(String filter) {
              this.filters.add(filter);
              return this;
           }

           public Builder constraintConfidence(double conf) {
              this.constraintConfidence = conf;
              return this;
           }

           public SearchMetadata build() {
              return new SearchMetadata(this.totalResults, this.returnedResults, this.searchTimeMs, this.queryType, this.searchStrategy, this.filters, this.constraintConfidence);
           }
        }
    }
}
