package com.dalteria.ecommerce.abtest;

/**
 * Result of assigning a search to an A/B test variant.
 */
public record ProductABTestManager$ProductABTestAssignment(
        String testId,
        String testName,
        String variant,
        ProductSearchConfig config,
        String collectionId) {}
