package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSearchResult$MatchExplanation$Builder {
   private String summary;
   private List<EnhancedSearchResult$ConstraintMatch> matchedConstraints;
   private List<EnhancedSearchResult$ConstraintMatch> partialMatches;
   private List<EnhancedSearchResult$ConstraintMatch> unmetConstraints;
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

   public EnhancedSearchResult$MatchExplanation$Builder() {
      this.matchedConstraints = new ArrayList<>();
      this.partialMatches = new ArrayList<>();
      this.unmetConstraints = new ArrayList<>();
      this.kgInsights = new ArrayList<>();
      this.fit = FIT_VALUES[0];
   }

   public EnhancedSearchResult$MatchExplanation$Builder summary(String summary) {
      this.summary = summary;
      return this;
   }

   public EnhancedSearchResult$MatchExplanation$Builder addMatch(EnhancedSearchResult$ConstraintMatch match) {
      this.matchedConstraints.add(match);
      return this;
   }

   public EnhancedSearchResult$MatchExplanation$Builder addPartial(EnhancedSearchResult$ConstraintMatch match) {
      this.partialMatches.add(match);
      return this;
   }

   public EnhancedSearchResult$MatchExplanation$Builder addUnmet(EnhancedSearchResult$ConstraintMatch match) {
      this.unmetConstraints.add(match);
      return this;
   }

   public EnhancedSearchResult$MatchExplanation$Builder addInsight(String insight) {
      this.kgInsights.add(insight);
      return this;
   }

   public EnhancedSearchResult$MatchExplanation$Builder overallFit(String fit) {
      this.fit = fit;
      return this;
   }

   public EnhancedSearchResult$MatchExplanation build() {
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

      return new EnhancedSearchResult$MatchExplanation(this.summary, this.matchedConstraints, this.partialMatches, this.unmetConstraints, this.kgInsights, this.fit);
   }
}
