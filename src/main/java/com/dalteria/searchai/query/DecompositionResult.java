/*
 * Immutable holder for the outcome of one query decomposition: the product and document
 * constraints, whether the query counts as a product query, the effective query text and
 * constraint filter, and the time taken. toSummaryMap uses the product flag to choose which
 * constraint set it summarizes.
 */
package com.dalteria.searchai.query;

import com.dalteria.ecommerce.query.QueryConstraints;
import com.dalteria.kg.query.DocumentQueryConstraints;

import java.util.Map;

/**
 * Result of query decomposition containing both product constraints and document constraints.
 */
public class DecompositionResult {
    private final QueryConstraints productConstraints;
    private final DocumentQueryConstraints documentConstraints;
    private final boolean productQuery;
    private final String effectiveQuery;
    private final String constraintFilter;
    private final long durationMs;

    /**
     * Package-private, so only code in this package creates results. Any of the reference fields
     * may be null, and toSummaryMap tolerates that.
     */
    DecompositionResult(QueryConstraints productConstraints,
                        DocumentQueryConstraints documentConstraints,
                        boolean productQuery,
                        String effectiveQuery,
                        String constraintFilter,
                        long durationMs) {
        this.productConstraints = productConstraints;
        this.documentConstraints = documentConstraints;
        this.productQuery = productQuery;
        this.effectiveQuery = effectiveQuery;
        this.constraintFilter = constraintFilter;
        this.durationMs = durationMs;
    }

    /** Get product constraints. */
    public QueryConstraints getProductConstraints() {
        return productConstraints;
    }

    /** Get document constraints. */
    public DocumentQueryConstraints getDocumentConstraints() {
        return documentConstraints;
    }

    /** Check if this is a product query. */
    public boolean isProductQuery() {
        return productQuery;
    }

    /** Get the effective query. */
    public String getEffectiveQuery() {
        return effectiveQuery;
    }

    /** Get the constraint filter. */
    public String getConstraintFilter() {
        return constraintFilter;
    }

    /** Get the time taken for decomposition in milliseconds. */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Get a summary of the decomposed constraints.
     */
    public Map<String, Object> toSummaryMap() {
        // Product constraints are used only when the query is flagged as a product query and they
        // are present; otherwise the document constraints are used.
        if (isProductQuery() && productConstraints != null) {
            return productConstraints.toSummaryMap();
        }
        // When neither constraint set is present, the summary is an immutable empty map.
        return documentConstraints != null ? documentConstraints.toSummaryMap() : Map.of();
    }
}
