package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSearchResult$SearchAlternatives$Builder {
   private List<EnhancedSearchResult$AlternativeProduct> budgetAlternatives;
   private List<EnhancedSearchResult$AlternativeProduct> sizeAlternatives;
   private List<EnhancedSearchResult$AlternativeProduct> featureAlternatives;
   private List<EnhancedSearchResult$AlternativeProduct> relaxedResults;
   private List<String> suggestionList;

   public EnhancedSearchResult$SearchAlternatives$Builder() {
      this.budgetAlternatives = new ArrayList<>();
      this.sizeAlternatives = new ArrayList<>();
      this.featureAlternatives = new ArrayList<>();
      this.relaxedResults = new ArrayList<>();
      this.suggestionList = new ArrayList<>();
   }

   public EnhancedSearchResult$SearchAlternatives$Builder addBudgetAlternative(EnhancedSearchResult$AlternativeProduct p) {
      this.budgetAlternatives.add(p);
      return this;
   }

   public EnhancedSearchResult$SearchAlternatives$Builder addSizeAlternative(EnhancedSearchResult$AlternativeProduct p) {
      this.sizeAlternatives.add(p);
      return this;
   }

   public EnhancedSearchResult$SearchAlternatives$Builder addFeatureAlternative(EnhancedSearchResult$AlternativeProduct p) {
      this.featureAlternatives.add(p);
      return this;
   }

   public EnhancedSearchResult$SearchAlternatives$Builder addRelaxedResult(EnhancedSearchResult$AlternativeProduct p) {
      this.relaxedResults.add(p);
      return this;
   }

   public EnhancedSearchResult$SearchAlternatives$Builder addSuggestion(String suggestion) {
      this.suggestionList.add(suggestion);
      return this;
   }

   public EnhancedSearchResult$SearchAlternatives build() {
      return new EnhancedSearchResult$SearchAlternatives(this.budgetAlternatives, this.sizeAlternatives, this.featureAlternatives, this.relaxedResults, this.suggestionList);
   }
}
