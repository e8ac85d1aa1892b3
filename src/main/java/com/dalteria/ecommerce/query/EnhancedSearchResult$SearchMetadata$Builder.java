package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSearchResult$SearchMetadata$Builder {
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

   public EnhancedSearchResult$SearchMetadata$Builder() {
      this.queryType = DEFAULTS[0];
      this.searchStrategy = DEFAULTS[1];
      this.filters = new ArrayList<>();
      this.constraintConfidence = 1.0;
   }

   public EnhancedSearchResult$SearchMetadata$Builder totalResults(int total) {
      this.totalResults = total;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder returnedResults(int returned) {
      this.returnedResults = returned;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder searchTimeMs(long ms) {
      this.searchTimeMs = ms;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder queryType(String type) {
      this.queryType = type;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder searchStrategy(String strategy) {
      this.searchStrategy = strategy;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder addFilter(String filter) {
      this.filters.add(filter);
      return this;
   }

   public EnhancedSearchResult$SearchMetadata$Builder constraintConfidence(double conf) {
      this.constraintConfidence = conf;
      return this;
   }

   public EnhancedSearchResult$SearchMetadata build() {
      return new EnhancedSearchResult$SearchMetadata(this.totalResults, this.returnedResults, this.searchTimeMs, this.queryType, this.searchStrategy, this.filters, this.constraintConfidence);
   }
}
