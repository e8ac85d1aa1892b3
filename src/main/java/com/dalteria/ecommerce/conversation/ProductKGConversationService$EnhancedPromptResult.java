package com.dalteria.ecommerce.conversation;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductRelationship;

import java.util.List;

/**
 * Result container for enhanced prompt generation.
 */
public record ProductKGConversationService$EnhancedPromptResult(boolean success, String enhancedPrompt, ProductQueryClassifier.ProductQueryClassification classification, List<ProductEntity> products, List<ProductContext> contexts, List<ProductRelationship> relationships, String errorMessage) {

   public static ProductKGConversationService$EnhancedPromptResult success(String prompt, ProductQueryClassifier.ProductQueryClassification classification, List<ProductEntity> products, List<ProductContext> contexts, List<ProductRelationship> relationships) {
      return new ProductKGConversationService$EnhancedPromptResult(true, prompt, classification, products, contexts, relationships, null);
   }

   public static ProductKGConversationService$EnhancedPromptResult failure(String errorMessage) {
      return new ProductKGConversationService$EnhancedPromptResult(false, null, null, List.of(), List.of(), List.of(), errorMessage);
   }

   public static ProductKGConversationService$EnhancedPromptResult failureWithClassification(String errorMessage, ProductQueryClassifier.ProductQueryClassification classification) {
      return new ProductKGConversationService$EnhancedPromptResult(false, null, classification, List.of(), List.of(), List.of(), errorMessage);
   }

   public List<String> getProductNames() {
      return this.products != null?this.products.stream().map(ProductEntity::name).toList():List.of();
   }
}
