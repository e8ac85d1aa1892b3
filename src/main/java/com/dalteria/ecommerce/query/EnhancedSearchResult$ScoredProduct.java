package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductEntity$EnrichmentData;
import com.dalteria.ecommerce.model.ProductEntity$ProductData;
import com.dalteria.index.SBLogger;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$ScoredProduct(@JsonProperty("productId") String productId, @JsonProperty("entityId") String entityId, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("brand") String brand, @JsonProperty("category") String category, @JsonProperty("price") Double price, @JsonProperty("salePrice") Double salePrice, @JsonProperty("currency") String currency, @JsonProperty("rating") Double rating, @JsonProperty("reviewCount") Integer reviewCount, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("productUrl") String productUrl, @JsonProperty("availability") String availability, @JsonProperty("gender") String gender, @JsonProperty("features") List<String> features, @JsonProperty("useCases") List<String> useCases, @JsonProperty("matchScore") double matchScore, @JsonProperty("relevanceScore") double relevanceScore, @JsonProperty("explanation") EnhancedSearchResult$MatchExplanation explanation, @JsonProperty("scoreBreakdown") Map<String, Object> scoreBreakdown) {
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

   public EnhancedSearchResult$ScoredProduct(String productId, String entityId, String name, String description, String brand, String category, Double price, Double salePrice, String currency, Double rating, Integer reviewCount, String imageUrl, String productUrl, String availability, String gender, List<String> features, List<String> useCases, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation) {
      this(productId, entityId, name, description, brand, category, price, salePrice, currency, rating, reviewCount, imageUrl, productUrl, availability, gender, features, useCases, matchScore, relevanceScore, explanation, null);
   }

   public static EnhancedSearchResult$ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation) {
      return from(entity, matchScore, relevanceScore, explanation, null);
   }

   public static EnhancedSearchResult$ScoredProduct from(ProductEntity entity, double matchScore, double relevanceScore, EnhancedSearchResult$MatchExplanation explanation, Map<String, Object> scoreBreakdown) {
      ProductEntity$ProductData data = entity.productData();
      ProductEntity$EnrichmentData enrichment = entity.enrichment();
      EnhancedSearchResult$ScoredProduct product = new EnhancedSearchResult$ScoredProduct(data != null && data.sku() != null ? data.sku() : entity.entityId(), entity.entityId(), entity.name(), entity.description(), enrichment != null ? enrichment.inferredBrand() : null, enrichment != null ? enrichment.productType() : null, data != null ? data.price() : null, data != null ? data.salePrice() : null, data != null ? data.currency() : DEFAULT_CURRENCY, data != null ? data.rating() : null, data != null ? data.reviewCount() : null, data != null ? data.imageUrl() : null, data != null ? data.productUrl() : null, data != null ? data.availability() : null, enrichment != null ? enrichment.gender() : null, enrichment != null ? enrichment.extractedFeatures() : List.of(), enrichment != null ? enrichment.extractedUseCases() : List.of(), matchScore, relevanceScore, explanation, scoreBreakdown);
      if (SBLogger.getStrings() == null) {
         EnhancedSearchResult.setGuardState(new int[1]);
      }

      return product;
   }
}
