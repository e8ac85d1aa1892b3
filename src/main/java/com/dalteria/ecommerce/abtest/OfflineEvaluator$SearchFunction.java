package com.dalteria.ecommerce.abtest;

import java.util.List;

/**
 * SearchFunction - Functional interface for searching with a configuration
 */
@FunctionalInterface
public interface OfflineEvaluator$SearchFunction {
        List<String> search(String query, ProductSearchConfig config);
}
