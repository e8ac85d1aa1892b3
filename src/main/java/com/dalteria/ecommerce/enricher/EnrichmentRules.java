/*
 * Stateless, null-tolerant helpers for the enricher: cutting the JSON object out of an LLM answer,
 * reading trimmed de-duplicated string lists from it, cosine similarity of embeddings, the price
 * and rating tests for alternatives and upgrades, and a case-insensitive overlap test for term
 * lists.
 */
package com.dalteria.ecommerce.enricher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of product enrichment: reading the LLM's facts, embedding similarity, and when two products are
 * alternatives or one is an upgrade of the other.
 */
final class EnrichmentRules {

    private EnrichmentRules() {
    }

    /** The JSON object of an LLM answer, possibly wrapped in other text; empty when there is none. */
    static JSONObject parseFacts(String answer) {
        // Taking the first '{' and the last '}' drops prose around the object: "Facts: {"a":1}
        // done" yields {"a":1}.
        int start = answer == null ? -1 : answer.indexOf('{');
        int end = answer == null ? -1 : answer.lastIndexOf('}');
        try {
            // end <= start covers a missing closing brace or one before the first opening;
            // malformed JSON throws a JSONException, a RuntimeException, and also yields an empty
            // object.
            return start < 0 || end <= start ? new JSONObject() : new JSONObject(answer.substring(start, end + 1));
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    /**
     * Items are trimmed, blank ones dropped and exact repeats skipped with first order kept; a
     * missing key or a non-array value gives an empty list.
     */
    static List<String> list(JSONObject facts, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = facts.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty() && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    static double cosine(float[] a, float[] b) {
        // Null, empty or differently sized vectors give 0 instead of an exception.
        if (a == null || b == null || a.length != b.length || a.length == 0) {
            return 0;
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            // The products are float multiplications widened to double only when added.
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector gives 0 rather than NaN. Example: {1,0} and {1,1} give dot 1, na 1, nb 2,
        // so 1/sqrt(2) ≈ 0.707.
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** Both prices known and the other within the tolerance (a fraction) of the first. */
    static boolean isAlternativePrice(Double price, Double other, double tolerance) {
        // With price 100 and tolerance 0.3, any other from 70 to 130 qualifies; a price of 0 or
        // below never does.
        return price != null && other != null && price > 0 && Math.abs(other - price) <= price * tolerance;
    }

    /** The other costs more, at most twice as much, and is rated at least as well when both are rated. */
    static boolean isUpgrade(Double price, Double rating, Double otherPrice, Double otherRating) {
        // With price 50, otherPrice must be above 50 and at most 100; ratings count only when both
        // exist, so 4.0 against 3.9 fails.
        return price != null && otherPrice != null && otherPrice > price && otherPrice <= price * 2
                && (rating == null || otherRating == null || otherRating >= rating);
    }

    static boolean shares(List<String> a, List<String> b) {
        // True when any element of a equals any element of b ignoring case; an empty list on
        // either side gives false.
        return a != null && b != null && a.stream().anyMatch(x -> b.stream().anyMatch(x::equalsIgnoreCase));
    }
}
