package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.ecommerce.model.ProductEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public record EnhancedSearchResult$AlternativeProduct(@JsonProperty("productId") String productId, @JsonProperty("name") String name, @JsonProperty("price") Double price, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("reason") String reason) {
   public static EnhancedSearchResult$AlternativeProduct from(ProductEntity entity, String reason) {
      return new EnhancedSearchResult$AlternativeProduct(entity.entityId(), entity.name(), entity.productData() != null ? entity.productData().price() : null, entity.productData() != null ? entity.productData().imageUrl() : null, reason);
   }
}
