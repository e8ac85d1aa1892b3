package com.dalteria.ecommerce.model;

import java.util.List;

/**
     * Evidence supporting the relationship.
     */
    public record ProductRelationship$RelationshipEvidence(
        int coPurchaseCount,
        int coViewCount,
        int reviewMentions,
        boolean manualCurated,
        List<String> sourceChunkIds
    ) {
        /**
         * Default empty evidence.
         */
        public static ProductRelationship$RelationshipEvidence empty() {
            return new ProductRelationship$RelationshipEvidence(0, 0, 0, false, List.of());
        }

        /**
         * Create evidence from behavioral data.
         */
        public static ProductRelationship$RelationshipEvidence fromBehavior(int copurchase, int coview) {
            return new ProductRelationship$RelationshipEvidence(copurchase, coview, 0, false, List.of());
        }

        /**
         * Create manually curated evidence.
         */
        public static ProductRelationship$RelationshipEvidence manual() {
            return new ProductRelationship$RelationshipEvidence(0, 0, 0, true, List.of());
        }
    }
