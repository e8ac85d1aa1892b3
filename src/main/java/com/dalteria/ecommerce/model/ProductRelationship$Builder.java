package com.dalteria.ecommerce.model;

import java.time.Instant;

/**
     * Builder for ProductRelationship.
     */
    public class ProductRelationship$Builder {
        private String relationshipId;
        private String sourceId;
        private ProductEntityType sourceType;
        private String sourceName;
        private ProductRelationshipType relationshipType;
        private String targetId;
        private ProductEntityType targetType;
        private String targetName;
        private ProductRelationship$RelationshipMetadata metadata = ProductRelationship$RelationshipMetadata.defaultMetadata();
        private ProductRelationship$RelationshipEvidence evidence = ProductRelationship$RelationshipEvidence.empty();
        private String col;
        private Instant createdAt = Instant.now();

        public ProductRelationship$Builder sourceId(String s) { this.sourceId = s; return this; }
        public ProductRelationship$Builder sourceType(ProductEntityType t) { this.sourceType = t; return this; }
        public ProductRelationship$Builder sourceName(String n) { this.sourceName = n; return this; }
        public ProductRelationship$Builder relationshipType(ProductRelationshipType t) { this.relationshipType = t; return this; }
        public ProductRelationship$Builder targetId(String t) { this.targetId = t; return this; }
        public ProductRelationship$Builder targetType(ProductEntityType t) { this.targetType = t; return this; }
        public ProductRelationship$Builder targetName(String n) { this.targetName = n; return this; }
        public ProductRelationship$Builder metadata(ProductRelationship$RelationshipMetadata m) { this.metadata = m; return this; }
        public ProductRelationship$Builder evidence(ProductRelationship$RelationshipEvidence e) { this.evidence = e; return this; }
        public ProductRelationship$Builder col(String c) { this.col = c; return this; }
        public ProductRelationship$Builder createdAt(Instant c) { this.createdAt = c; return this; }
        public ProductRelationship$Builder confidence(double c) {
            this.metadata = new ProductRelationship$RelationshipMetadata(
                c, metadata.strength(), metadata.source(), metadata.bidirectional(), metadata.reasoning());
            return this;
        }
        public ProductRelationship$Builder strength(double s) {
            this.metadata = new ProductRelationship$RelationshipMetadata(
                metadata.confidence(), s, metadata.source(), metadata.bidirectional(), metadata.reasoning());
            return this;
        }
        public ProductRelationship$Builder reasoning(String r) {
            this.metadata = new ProductRelationship$RelationshipMetadata(
                metadata.confidence(), metadata.strength(), metadata.source(), metadata.bidirectional(), r);
            return this;
        }

        public ProductRelationship build() {
            if (ProductEntity.getFlags() == null || relationshipId == null)
            {
            	this.relationshipId = ProductRelationship.generateRelationshipId(sourceId, relationshipType, targetId);
            }
            return new ProductRelationship(
                relationshipId, sourceId, sourceType, sourceName,
                relationshipType, targetId, targetType, targetName,
                metadata, evidence, col, createdAt
            );
        }
    }
