package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnhancedSearchResult$Builder {
   private String queryText;
   private String semanticQueryText;
   private QueryConstraints constraintSet;
   private List<EnhancedSearchResult.ScoredProduct> productList = new ArrayList<>();
   private EnhancedSearchResult$SearchMetadata metadataValue;
   private EnhancedSearchResult$SearchAlternatives alternativeSet = EnhancedSearchResult$SearchAlternatives.empty();
   private Map<String, List<EnhancedSearchResult$FacetValue>> facetMap = new LinkedHashMap<>();

   public EnhancedSearchResult$Builder query(String query) {
      this.queryText = query;
      return this;
   }

   public EnhancedSearchResult$Builder semanticQuery(String semanticQuery) {
      this.semanticQueryText = semanticQuery;
      return this;
   }

   public EnhancedSearchResult$Builder constraints(QueryConstraints constraints) {
      this.constraintSet = constraints;
      return this;
   }

   public EnhancedSearchResult$Builder products(List<EnhancedSearchResult.ScoredProduct> products) {
      this.productList = products;
      return this;
   }

   public EnhancedSearchResult$Builder addProduct(EnhancedSearchResult.ScoredProduct product) {
      this.productList.add(product);
      return this;
   }

   public EnhancedSearchResult$Builder metadata(EnhancedSearchResult$SearchMetadata metadata) {
      this.metadataValue = metadata;
      return this;
   }

   public EnhancedSearchResult$Builder alternatives(EnhancedSearchResult$SearchAlternatives alternatives) {
      this.alternativeSet = alternatives;
      return this;
   }

   public EnhancedSearchResult$Builder facets(Map<String, List<EnhancedSearchResult$FacetValue>> facets) {
      this.facetMap = facets;
      return this;
   }

   public EnhancedSearchResult$Builder addFacet(String facetName, List<EnhancedSearchResult$FacetValue> values) {
      this.facetMap.put(facetName, values);
      return this;
   }

   public EnhancedSearchResult build() {
      return new EnhancedSearchResult(this.queryText, this.semanticQueryText != null ? this.semanticQueryText : (this.constraintSet != null ? this.constraintSet.toSemanticQuery() : null), this.constraintSet, this.productList, this.metadataValue, this.alternativeSet, this.facetMap);
   }
}
