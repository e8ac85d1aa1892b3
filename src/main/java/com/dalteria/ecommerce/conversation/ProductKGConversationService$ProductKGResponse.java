package com.dalteria.ecommerce.conversation;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;

import java.util.List;
import java.util.Map;

/**
 * Response container for product KG queries.
 */
public record ProductKGConversationService$ProductKGResponse(String response, ProductQueryType queryType, List<ProductEntity> products, List<ProductContext> contexts, double confidence, Map<String, Object> metadata) {

   public List<String> getProductNames() {
      return this.products.stream().map(ProductEntity::name).toList();
   }
}
