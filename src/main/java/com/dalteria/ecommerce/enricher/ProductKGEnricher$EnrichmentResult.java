package com.dalteria.ecommerce.enricher;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductRelationship;

import java.util.List;

/**
 * Enrichment result containing all extracted entities and relationships.
 */
public record ProductKGEnricher$EnrichmentResult(
    ProductEntity productEntity,
    List<ProductEntity> extractedEntities,
    List<ProductRelationship> relationships,
    ProductContext context
) {}
