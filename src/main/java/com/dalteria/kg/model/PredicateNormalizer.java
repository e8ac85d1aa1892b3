/*
 * Converts predicates between a lower-case underscore form for storage and a spaced form for
 * display.
 */
package com.dalteria.kg.model;

import java.util.Locale;

/** Brings triple predicates to one form ("Works For", "works-for" → "works_for") and back to display text ("works for"). */
public final class PredicateNormalizer {

    private PredicateNormalizer() {
    }

    public static String normalize(String predicate) {
        if (predicate == null) {
            return "";
        }
        // camelCase boundaries get an underscore before lower-casing, then each run of non-letters
        // and non-digits becomes one underscore: "worksFor Org" gives "works_for_org".
        String normalized = predicate.trim()
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "_");
        // Trimming the edge underscores turns "-works-" into "works" and punctuation-only input
        // into an empty string.
        return normalized.replaceAll("^_+|_+$", "");
    }

    public static String toDisplayFormat(String normalizedPredicate) {
        return normalizedPredicate == null ? "" : normalizedPredicate.replace('_', ' ').trim();
    }
}
